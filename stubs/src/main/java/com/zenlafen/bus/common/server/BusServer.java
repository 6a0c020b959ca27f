/*
 * Stand-in for the message bus server, another product's: keeps each connection's subscribed
 * event types and forwards every published event to the other connections subscribed to its type.
 * Start it with: java -cp 'lib/*' com.zenlafen.bus.common.server.BusServer <port>
 */
package com.zenlafen.bus.common.server;

import com.zenlafen.bus.common.events.BusEvent;
import com.zenlafen.core.common.service.LOGGER;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bus, listening on the loopback address.
 */
public class BusServer
{
	private static final String CLASS_NAME = BusServer.class.getName();
	private ServerSocket m_serverSocket = null;
	private List<Connection> m_connectionList = new CopyOnWriteArrayList<Connection>();

	public BusServer(int port) throws IOException
	{
		m_serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public void start()
	{
		Thread acceptor = new Thread(new Runnable()
		{
			public void run()
			{
				accept();
			}
		}, "BUS_SERVER");
		acceptor.start();
		LOGGER.forceInfo(CLASS_NAME, "bus listening on port[" + m_serverSocket.getLocalPort() + "]");
	}

	/**
	 * Stops listening and drops every connection.
	 */
	public void close() throws IOException
	{
		m_serverSocket.close();
		for (Connection connection : m_connectionList)
			connection.close();
	}

	private void accept()
	{
		try
		{
			while (true)
			{
				Connection connection = new Connection(m_serverSocket.accept());
				m_connectionList.add(connection);
				new Thread(connection, "BUS_CONNECTION").start();
			}
		}
		catch (IOException e)
		{
			LOGGER.forceInfo(CLASS_NAME, "bus stopped");
		}
	}

	private void forward(Connection sender, BusEvent event)
	{
		for (Connection connection : m_connectionList)
		{
			if ((connection != sender) && connection.m_typeSet.contains(event.getType()))
				connection.deliver(event);
		}
	}

	private class Connection implements Runnable
	{
		private Socket m_socket = null;
		private ObjectOutputStream m_oos = null;
		private Set<Integer> m_typeSet = ConcurrentHashMap.newKeySet();

		Connection(Socket socket) throws IOException
		{
			m_socket = socket;
			m_oos = new ObjectOutputStream(socket.getOutputStream());
			m_oos.flush();
		}

		public void run()
		{
			LOGGER.forceInfo(CLASS_NAME, "connected[" + m_socket.getRemoteSocketAddress() + "]");
			try
			{
				ObjectInputStream ois = new ObjectInputStream(m_socket.getInputStream());
				while (true)
				{
					BusEvent event = (BusEvent)ois.readObject();
					if (event.getEventType() == BusEvent.SUBSCRIBE)
					{
						m_typeSet.add(event.getType());
						LOGGER.info(CLASS_NAME, "subscribe[" + m_socket.getRemoteSocketAddress() + "] type[" + event.getType() + "]");
					}
					else
					{
						LOGGER.forceInfo(CLASS_NAME, "publish[" + m_socket.getRemoteSocketAddress() + "] " + event);
						forward(this, event);
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.forceInfo(CLASS_NAME, "disconnected[" + m_socket.getRemoteSocketAddress() + "]");
			}
			close();
		}

		synchronized void deliver(BusEvent event)
		{
			try
			{
				event.setEventType(BusEvent.DELIVER);
				m_oos.writeUnshared(event);
				m_oos.reset();
				m_oos.flush();
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			m_connectionList.remove(this);
			try
			{
				m_socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	public static void main(String[] args) throws IOException
	{
		new BusServer(Integer.parseInt(args[0])).start();
	}
}
