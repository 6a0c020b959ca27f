/*
 * Binds an application to an exploded context folder. initialize reads WEB-INF/context.xml through
 * ContextDescriptorParser, keeps the domain and context name that file gives, and keeps the
 * folder's absolute path. The getters return null until initialize has run.
 */
package com.zenlafen.core.common.application;

import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.service.ServiceException;

import java.io.File;

/**
 * The plain application binding: an exploded context and the domain and context names its
 * context.xml gives.
 */
public class Application implements IApplication
{
	private String m_domain = null;
	private String m_applicationContext = null;
	private String m_applicationPath = null;

	public void initialize(File contextDirectory) throws ServiceException
	{
		// The WEB-INF/config path is tried only when the first file does not exist; if neither
		// exists, the parser's read fails and that surfaces as a ServiceException.
		File contextFile = new File(contextDirectory, "WEB-INF" + File.separator + "context.xml");
		if (!contextFile.exists())
			contextFile = new File(contextDirectory, "WEB-INF" + File.separator + "config" + File.separator + "context.xml");

		ContextDescriptorParser parser = new ContextDescriptorParser();
		parser.parse(contextFile);

		// Either value is null when context.xml lacks that attribute.
		m_domain = parser.getDomain();
		m_applicationContext = parser.getContext();
		m_applicationPath = contextDirectory.getAbsolutePath();
	}

	public String getDomain()
	{
		return (m_domain);
	}

	public String getApplicationContext()
	{
		return (m_applicationContext);
	}

	public String getApplicationPath()
	{
		return (m_applicationPath);
	}
}
