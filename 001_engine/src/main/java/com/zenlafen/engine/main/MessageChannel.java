/*
 * Holds the state of a socket connection that exchanges serialized Java objects: the socket, its
 * two object streams, the host, the port and a connected flag.
 */
package com.zenlafen.engine.main;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class MessageChannel
{
	private ObjectOutputStream	m_channelOOS		= null;
	private ObjectInputStream	m_channelOIS		= null;
	private Socket				m_channel			= null;
	private boolean				m_channelConnected	= false;
	private String				m_host				= null;
	private int					m_port				= -1;
	
	public MessageChannel()
	{}
}
