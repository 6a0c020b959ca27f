package com.zenlafen.core.common.application;

/**
 * Binds an application type, as named in zenlafen.xml, to the IApplication class that the
 * loader creates for it.
 */
public class ApplicationBinding
{
	private String m_type = null;
	/**
	 * Fully qualified name of the IApplication class created for this type.
	 */
	private String m_applicationBinding = null;

	public String getType()
	{
		return (m_type);
	}

	public void setType(String type)
	{
		m_type = type;
	}

	public String getApplicationBinding()
	{
		return (m_applicationBinding);
	}

	public void setApplicationBinding(String applicationBinding)
	{
		m_applicationBinding = applicationBinding;
	}
}
