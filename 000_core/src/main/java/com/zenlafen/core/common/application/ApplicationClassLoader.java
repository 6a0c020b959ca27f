package com.zenlafen.core.common.application;

import com.zenlafen.core.common.interfaces.IApplication;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads an application's own code. The engine's security manager holds every class this loader
 * defines to the application's rules.
 */
public class ApplicationClassLoader extends URLClassLoader
{
	private IApplication m_application = null;

	/**
	 * Classes are looked up in the parent first, as URLClassLoader does. getApplication leads back
	 * from this loader to its application.
	 */
	public ApplicationClassLoader(URL[] urls, ClassLoader parent, IApplication application)
	{
		super(urls, parent);
		m_application = application;
	}

	public IApplication getApplication()
	{
		return (m_application);
	}
}
