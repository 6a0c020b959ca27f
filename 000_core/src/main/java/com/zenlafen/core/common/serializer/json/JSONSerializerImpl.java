/*
 * Turns JSON text into a Java object in two passes. It reads the text as a tree, takes the root's
 * class field as a fully qualified class name, loads that class and binds the whole tree to it.
 */
package com.zenlafen.core.common.serializer.json;

import com.zenlafen.core.common.service.ServiceException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON serializer: the top object's "class" names the Java type the rest is bound to.
 */
public class JSONSerializerImpl
{
	/**
	 * Unknown properties are ignored, so neither the class field nor any other field the target
	 * type lacks makes binding fail.
	 */
	private static final ObjectMapper m_mapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public Object deserialize(String json) throws ServiceException
	{
		try
		{
			JsonNode root = m_mapper.readTree(json);
			JsonNode className = root.get("class");
			if (className == null)
				throw new ServiceException("no class in[" + json + "]");

			return (m_mapper.readValue(root, Class.forName(className.getTextValue())));
		}
		catch (ServiceException e)
		{
			// Rethrown as is, so the no-class message is not wrapped; parse errors and unknown
			// class names become a ServiceException carrying the cause.
			throw e;
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
