/*
 * parse reads zenlafen.xml into memory, and parseDefaultApplicationType then takes the type
 * attribute of the first application element from those bytes.
 */
package com.zenlafen.core.common.application;

import com.zenlafen.core.common.service.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.zenlafen.core.common.util.XMLUtil;

/**
 * Parses an application's zenlafen.xml: &lt;application type="..."/&gt;.
 */
public class ZenlaFenDescriptorParser
{
	/**
	 * Null before parse, in which case the type comes back null.
	 */
	private byte[] m_bytes = null;

	public void parse(File descriptor) throws ServiceException
	{
		try
		{
			m_bytes = Files.readAllBytes(descriptor.toPath());
		}
		catch (IOException e)
		{
			throw new ServiceException(e);
		}
	}

	/**
	 * The application type, null when the descriptor names none.
	 */
	public String parseDefaultApplicationType()
	{
		try
		{
			return (XMLUtil.extractAttribute(m_bytes, "application", "type"));
		}
		catch (ServiceException e)
		{
			// Malformed XML also gives null, the same as a missing type, so callers cannot tell
			// the two apart.
			return (null);
		}
	}
}
