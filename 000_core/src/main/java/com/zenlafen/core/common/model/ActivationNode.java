package com.zenlafen.core.common.model;

/**
 * One domain and context in the monitor's activation list.
 */
public class ActivationNode
{
	/**
	 * Domain and context together name one application, as IApplication's getDomain and
	 * getApplicationContext do.
	 */
	private String m_domain = null;
	private String m_context = null;

	public String getDomain()
	{
		return (m_domain);
	}

	public void setDomain(String domain)
	{
		m_domain = domain;
	}

	public String getContext()
	{
		return (m_context);
	}

	public void setContext(String context)
	{
		m_context = context;
	}
}
