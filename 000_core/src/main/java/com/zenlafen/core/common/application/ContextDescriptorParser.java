package com.zenlafen.core.common.application;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Parses an application's context.xml: &lt;context domain="..." name="..."/&gt;.
 */
public class ContextDescriptorParser
{
	private String m_domain = null;
	private String m_context = null;

	/**
	 * Any IOException is wrapped in a ServiceException. An empty file or a missing attribute
	 * leaves the value null.
	 */
	public void parse(File descriptor) throws ServiceException
	{
		try
		{
			byte[] bytes = Files.readAllBytes(descriptor.toPath());
			// Both values come from the first context element.
			m_domain = XMLUtil.extractAttribute(bytes, "context", "domain");
			m_context = XMLUtil.extractAttribute(bytes, "context", "name");
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * The domain as written, null when missing.
	 */
	public String getDomain()
	{
		return (m_domain);
	}

	/**
	 * The context name, null when missing.
	 */
	public String getContext()
	{
		return (m_context);
	}
}
