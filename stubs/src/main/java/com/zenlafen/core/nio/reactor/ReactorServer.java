/*
 * Stand-in for the reactor library's server, another product's: binds the selector's host and
 * port and accepts connections until it is shut down; serving requests is the real reactor's and
 * is not rebuilt, so each connection is closed once accepted.
 */
package com.zenlafen.core.nio.reactor;

import com.zenlafen.core.common.interfaces.INetSubscriber;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.nio.common.interfaces.IReactorServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * A server listening on one selector's host and port.
 */
public class ReactorServer implements IReactorServer
{
	private static final String CLASS_NAME = ReactorServer.class.getName();
	private ServerSocket m_serverSocket = null;

	public void initialize(List<INetSubscriber> subscriberList, ReactorSelector selector) throws ServiceException
	{
		final ServerSocket serverSocket;
		try
		{
			serverSocket = new ServerSocket();
			serverSocket.bind(new InetSocketAddress(selector.getHost(), Integer.parseInt(selector.getPort())));
		}
		catch (IOException | RuntimeException e)
		{
			throw new ServiceException("could not listen on host[" + selector.getHost() + "] port[" + selector.getPort() + "]: " + e.getMessage(), e);
		}
		m_serverSocket = serverSocket;

		Thread acceptor = new Thread(new Runnable()
		{
			public void run()
			{
				while (true)
				{
					try (Socket socket = serverSocket.accept())
					{
						LOGGER.info(CLASS_NAME, "accepted[" + socket.getRemoteSocketAddress() + "]");
					}
					catch (IOException e)
					{
						return;
					}
				}
			}
		}, "REACTOR_SERVER_" + selector.getPort());
		acceptor.setDaemon(true);
		acceptor.start();

		LOGGER.forceInfo(CLASS_NAME, getClass().getName() + " listening host[" + selector.getHost() + "] port[" + selector.getPort() + "] encrypt[" + selector.getEncrypt() + "]");
	}

	/**
	 * Closes the listening socket, which ends the accepting thread.
	 */
	public void shutdown()
	{
		try
		{
			if (m_serverSocket != null)
				m_serverSocket.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}
}
