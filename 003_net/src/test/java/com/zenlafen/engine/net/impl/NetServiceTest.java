/*
 * Starts the core activator on a new context so that a logger service exists, then sets the net
 * configuration and include properties and starts the net activator. Checks use plain sockets
 * against the ports, plus the service context's entry for INetService, which is present while the
 * service runs and gone after a stop. A second test shows that a reactor class that cannot be
 * found fails the start with a ServiceException.
 */
package com.zenlafen.engine.net.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenlafen.core.common.interfaces.INetService;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.engine.net.activator.Activator;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;

/**
 * The net service as its activator starts it, after the core activator's logger service.
 */
public class NetServiceTest
{
	private ZenlaFenContext m_context = null;

	@Before
	public void startLoggerService() throws Exception
	{
		m_context = new ZenlaFenContext();
		ZenlaFenContext.MachineInfo machineInfo = new ZenlaFenContext.MachineInfo();
		machineInfo.setNetworkHost("localhost");
		m_context.setMachineInfo(machineInfo);
		new com.zenlafen.core.common.activator.Activator().start(m_context);
	}

	@Test
	public void startsOneServerPerSelectorWithTheIncludeOverrides() throws Exception
	{
		// One port for the plain selector in the settings, one for the include that replaces it,
		// and one for ssl.
		int configuredPlain = freePort(), includedPlain = freePort(), ssl = freePort();
		m_context.setProperty("com.zenlafen.engine.net.configuration", "{\"reactorServer\":\"com.zenlafen.core.nio.reactor.ReactorServer\","
			+ "\"serializers\":[{\"name\":\"json\",\"className\":\"com.zenlafen.core.common.serializer.json.JSONSerializerImpl\"}],"
			+ "\"mimeTypes\":[\"image/png\"],"
			+ "\"selectors\":[{\"port\":\"" + configuredPlain + "\",\"encrypt\":\"plain\"},{\"port\":\"" + ssl + "\",\"encrypt\":\"ssl\"}]}");
		// The plain port include replaces the selector's port. The empty ssl includes leave the
		// ssl selector as configured, which its port accepting a connection shows.
		m_context.setProperty("com.zenlafen.engine.net.include.plain.port", Integer.toString(includedPlain));
		m_context.setProperty("com.zenlafen.engine.net.include.ssl.port", "");
		m_context.setProperty("com.zenlafen.engine.net.include.ssl.host", "");
		// Server type include for the reactor; the second test shows that blocking leaves the
		// configured class in place.
		m_context.setProperty("com.zenlafen.engine.reactor.include.server.type", "synchronous");

		Activator activator = new Activator();
		activator.start(m_context);
		assertNotNull(m_context.serviceContext().getService(INetService.class.getName()));

		new Socket("localhost", includedPlain).close();
		new Socket("localhost", ssl).close();
		try
		{
			new Socket("localhost", configuredPlain).close();
			// Reached only if something accepted a connection on the plain port from the settings.
			fail("the plain port of the settings was replaced");
		}
		catch (IOException e)
		{
			// nothing listens there
		}

		activator.stop(m_context);
		assertNull(m_context.serviceContext().getService(INetService.class.getName()));

		// the stopped servers let go of their ports, so the service starts again on them
		activator.start(m_context);
		new Socket("localhost", includedPlain).close();
		activator.stop(m_context);
	}

	@Test
	public void anUnknownServerTypeKeepsTheConfiguredClassAndAMissingClassFailsTheStart() throws Exception
	{
		// The reactorServer class cannot be found, and the blocking server type keeps it as named,
		// so the start must fail with the class in its message.
		m_context.setProperty("com.zenlafen.engine.net.configuration", "{\"reactorServer\":\"com.zenlafen.core.nio.missing.ReactorServer\","
			+ "\"selectors\":[{\"port\":\"" + freePort() + "\",\"encrypt\":\"plain\"}]}");
		m_context.setProperty("com.zenlafen.engine.reactor.include.server.type", "blocking");

		try
		{
			new Activator().start(m_context);
			fail("started without a server class");
		}
		catch (ServiceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("com.zenlafen.core.nio.missing.ReactorServer"));
		}
		// A failed start leaves no INetService registered.
		assertNull(m_context.serviceContext().getService(INetService.class.getName()));
	}

	private static int freePort() throws IOException
	{
		// The socket closes on return, so only the port number is kept.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return (socket.getLocalPort());
		}
	}
}
