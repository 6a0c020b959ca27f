/*
 * Stand-in for the message bus's client library: connects to the bus server stand-in
 * (com.zenlafen.bus.common.server.BusServer) over a socket of serialized events.
 */
package com.zenlafen.bus.common.client;

import com.zenlafen.bus.common.events.BusEvent;
import com.zenlafen.bus.common.interfaces.IBusClientCallback;
import com.zenlafen.bus.common.interfaces.IBusEvent;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * One link to the bus. A reader thread hands each delivered event to the callback and clears
 * the connected flag when the link drops.
 */
public class BusClient
{
	private static final String CLASS_NAME = BusClient.class.getName();
	private Socket m_socket = null;
	private ObjectOutputStream m_oos = null;
	private volatile boolean m_connected = false;

	/**
	 * Connects to the bus; a refused connection is logged and leaves isConnected false.
	 */
	public synchronized void connect(String host, String port, final IBusClientCallback callback)
	{
		close();
		try
		{
			final Socket socket = new Socket(host, Integer.parseInt(port));
			m_oos = new ObjectOutputStream(socket.getOutputStream());
			m_oos.flush();
			final ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
			m_socket = socket;
			m_connected = true;

			Thread reader = new Thread(new Runnable()
			{
				public void run()
				{
					read(socket, ois, callback);
				}
			}, "BUS_CLIENT_READER");
			reader.setDaemon(true);
			reader.start();
		}
		catch (IOException | RuntimeException e)
		{
			LOGGER.warn(CLASS_NAME, "bus host[" + host + "] port[" + port + "] not reachable: " + e.getMessage());
			close();
		}
	}

	public boolean isConnected()
	{
		return (m_connected);
	}

	public void subscribe(IBusEvent event) throws ServiceException
	{
		send(event, BusEvent.SUBSCRIBE);
	}

	public void publish(IBusEvent event) throws ServiceException
	{
		send(event, BusEvent.PUBLISH);
	}

	private synchronized void send(IBusEvent event, int eventType) throws ServiceException
	{
		if (!m_connected)
			throw new ServiceException("not connected to the bus");

		try
		{
			((BusEvent)event).setEventType(eventType);
			m_oos.writeUnshared(event);
			m_oos.reset();
			m_oos.flush();
		}
		catch (IOException e)
		{
			close();
			throw new ServiceException(e);
		}
	}

	private void read(Socket socket, ObjectInputStream ois, IBusClientCallback callback)
	{
		try
		{
			while (true)
				callback.call((IBusEvent)ois.readObject());
		}
		catch (Exception e)
		{
			LOGGER.warn(CLASS_NAME, "bus link closed: " + e);
		}
		synchronized (this)
		{
			if (m_socket == socket)
				close();
		}
	}

	private synchronized void close()
	{
		m_connected = false;
		try
		{
			if (m_socket != null)
				m_socket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
		m_socket = null;
	}
}
