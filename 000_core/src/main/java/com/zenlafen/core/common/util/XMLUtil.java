package com.zenlafen.core.common.util;

import com.zenlafen.core.common.service.ServiceException;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads values from XML descriptors.
 */
public final class XMLUtil
{
	private XMLUtil()
	{}

	/**
	 * Returns the attribute of the first element with the given name, null when the bytes, the
	 * element or the attribute is missing.
	 */
	public static String extractAttribute(byte[] bytes, String element, String attribute) throws ServiceException
	{
		// Null or empty bytes give null rather than a parse error.
		if ((bytes == null) || (bytes.length <= 0))
			return (null);

		try
		{
			// getElementsByTagName matches the tag as written, any prefix included, in document
			// order.
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getElementsByTagName(element);
			if (nodes.getLength() <= 0)
				return (null);

			Element node = (Element)nodes.item(0);
			// getAttribute alone would give "" for a missing attribute; this keeps missing (null)
			// apart from empty ("").
			if (!node.hasAttribute(attribute))
				return (null);

			return (node.getAttribute(attribute));
		}
		catch (Exception e)
		{
			throw new ServiceException("invalid xml: " + e.getMessage(), e);
		}
	}
}
