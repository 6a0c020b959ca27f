/*
 * Stand-in for the directory service's record, another product's: the fields the engine sets.
 */
package com.zenlafen.apps.common.directory.model;

/**
 * An engine in a JVM.
 */
public class Engine
{
	private String m_macAddress = null;
	private String m_ipAddress = null;
	private String m_port = null;

	public void setMacAddress(String macAddress)
	{
		m_macAddress = macAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		m_ipAddress = ipAddress;
	}

	public void setPort(String port)
	{
		m_port = port;
	}

	public String toString()
	{
		return ("macAddress[" + m_macAddress + "]" + " ipAddress[" + m_ipAddress + "]" + " port[" + m_port + "]");
	}
}
