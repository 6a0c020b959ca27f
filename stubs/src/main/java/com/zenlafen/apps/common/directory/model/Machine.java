/*
 * Stand-in for the directory service's record, another product's: the fields the engine sets.
 */
package com.zenlafen.apps.common.directory.model;

/**
 * A machine, keyed by its normalized MAC address.
 */
public class Machine
{
	private String m_type = null;
	private String m_macAddress = null;
	private String m_privateIpAddress = null;
	private String m_privateHostName = null;
	private String m_publicIpAddress = null;
	private String m_publicHostName = null;

	public void setType(String type)
	{
		m_type = type;
	}

	public void setMacAddress(String macAddress)
	{
		m_macAddress = macAddress;
	}

	public void setPrivateIpAddress(String privateIpAddress)
	{
		m_privateIpAddress = privateIpAddress;
	}

	public void setPrivateHostName(String privateHostName)
	{
		m_privateHostName = privateHostName;
	}

	public void setPublicIpAddress(String publicIpAddress)
	{
		m_publicIpAddress = publicIpAddress;
	}

	public void setPublicHostName(String publicHostName)
	{
		m_publicHostName = publicHostName;
	}

	public String toString()
	{
		return ("type[" + m_type + "]" + " macAddress[" + m_macAddress + "]" + " privateIpAddress[" + m_privateIpAddress + "]" + " privateHostName[" + m_privateHostName + "]" + " publicIpAddress[" + m_publicIpAddress + "]" + " publicHostName[" + m_publicHostName + "]");
	}
}
