/*
 * Stand-in for the cloud platform library, another product's.
 */
package com.zenlafen.platform.common.models;

/**
 * Facts about one machine.
 */
public class Metadata
{
	private String m_machineType = null;
	private String m_networkHost = null;
	private String m_macAddress = null;
	private String m_privateHostName = null;
	private String m_privateIpAddress = null;
	private String m_publicIpAddress = null;
	private String m_publicHostName = null;

	public Metadata(String machineType, String networkHost, String macAddress, String hostName, String ipAddress)
	{
		m_machineType = machineType;
		m_networkHost = networkHost;
		m_macAddress = macAddress;
		m_privateHostName = hostName;
		m_privateIpAddress = ipAddress;
		m_publicHostName = hostName;
		m_publicIpAddress = ipAddress;
	}

	public String getMachineType()
	{
		return (m_machineType);
	}

	public String getNetworkHost()
	{
		return (m_networkHost);
	}

	public String getMacAddress()
	{
		return (m_macAddress);
	}

	public String getPrivateHostName()
	{
		return (m_privateHostName);
	}

	public String getPrivateIpAddress()
	{
		return (m_privateIpAddress);
	}

	public String getPublicIpAddress()
	{
		return (m_publicIpAddress);
	}

	public String getPublicHostName()
	{
		return (m_publicHostName);
	}
}
