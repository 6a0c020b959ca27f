/*
 * Stand-in for the pub/sub library's configuration, another product's.
 */
package com.zenlafen.pubsub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Names the IPubSub class to create and the process it speaks for.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PubSubConfig
{
	private String m_className = null;
	private String m_processName = null;

	public String getClassName()
	{
		return (m_className);
	}

	public void setClassName(String className)
	{
		m_className = className;
	}

	public String getProcessName()
	{
		return (m_processName);
	}

	public void setProcessName(String processName)
	{
		m_processName = processName;
	}
}
