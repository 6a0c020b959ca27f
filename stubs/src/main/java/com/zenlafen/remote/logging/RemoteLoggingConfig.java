/*
 * Stand-in for the remote logging library's configuration, another product's.
 */
package com.zenlafen.remote.logging;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Names the IRemoteLoggingService class to create.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class RemoteLoggingConfig
{
	private String m_className = null;

	public String getClassName()
	{
		return (m_className);
	}

	public void setClassName(String className)
	{
		m_className = className;
	}
}
