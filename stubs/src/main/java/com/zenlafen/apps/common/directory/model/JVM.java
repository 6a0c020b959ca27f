/*
 * Stand-in for the directory service's record, another product's: the fields the engine sets.
 */
package com.zenlafen.apps.common.directory.model;

/**
 * A JVM on a machine.
 */
public class JVM
{
	private String m_classPath = null;
	private String m_vendor = null;
	private String m_version = null;
	private String m_osArch = null;
	private String m_osName = null;
	private String m_osVersion = null;
	private String m_macAddress = null;
	private String m_ipAddress = null;
	private String m_port = null;
	private String m_userName = null;

	public void setClassPath(String classPath)
	{
		m_classPath = classPath;
	}

	public void setVendor(String vendor)
	{
		m_vendor = vendor;
	}

	public void setVersion(String version)
	{
		m_version = version;
	}

	public void setOsArch(String osArch)
	{
		m_osArch = osArch;
	}

	public void setOsName(String osName)
	{
		m_osName = osName;
	}

	public void setOsVersion(String osVersion)
	{
		m_osVersion = osVersion;
	}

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

	public void setUserName(String userName)
	{
		m_userName = userName;
	}

	public String toString()
	{
		return ("classPath[" + m_classPath + "]" + " vendor[" + m_vendor + "]" + " version[" + m_version + "]" + " osArch[" + m_osArch + "]" + " osName[" + m_osName + "]" + " osVersion[" + m_osVersion + "]" + " macAddress[" + m_macAddress + "]" + " ipAddress[" + m_ipAddress + "]" + " port[" + m_port + "]" + " userName[" + m_userName + "]");
	}
}
