/*
 * Stand-in for the datastore connector library, another product's: the address holder the
 * security manager reads ports into.
 */
package com.zenlafen.service.datastore.api;

/**
 * Datastore connector settings.
 */
public class ConnectorConfiguration
{
	/**
	 * A service's address.
	 */
	public static class ServiceAddress
	{
		private int m_port = -1;

		public int getPort()
		{
			return (m_port);
		}

		public void setPort(int port)
		{
			m_port = port;
		}
	}
}
