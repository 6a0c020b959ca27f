/*
 * Stand-in for the reactor library, another product's.
 */
package com.zenlafen.core.nio.reactor;

/**
 * Where one reactor server listens, and whether it encrypts ("ssl") or not ("plain").
 */
public class ReactorSelector
{
	private String m_host = null;
	private String m_port = null;
	private String m_encrypt = null;

	public String getHost()
	{
		return (m_host);
	}

	public void setHost(String host)
	{
		m_host = host;
	}

	public String getPort()
	{
		return (m_port);
	}

	public void setPort(String port)
	{
		m_port = port;
	}

	public String getEncrypt()
	{
		return (m_encrypt);
	}

	public void setEncrypt(String encrypt)
	{
		m_encrypt = encrypt;
	}
}
