/*
 * Runs a BusServer on a free local port, a peer BusClient subscribed to the engine's event types,
 * and a MainBusThread built from a context holding a host name and default port. Both sides record
 * every event they receive as its type and key, in lists that the waits poll. The test therefore
 * checks each step by waiting up to 20 seconds for a recorded string, not by fixed sleeps. It also
 * closes the server and starts a new one on the same port to see the thread reconnect.
 */
package com.zenlafen.engine.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlafen.bus.common.client.BusClient;
import com.zenlafen.bus.common.events.ApplicationStartedEvent;
import com.zenlafen.bus.common.events.DeployerStartedEvent;
import com.zenlafen.bus.common.events.EngineStartedEvent;
import com.zenlafen.bus.common.events.EngineStoppedEvent;
import com.zenlafen.bus.common.interfaces.IBusEvent;
import com.zenlafen.bus.common.server.BusServer;
import com.zenlafen.core.common.service.ZenlaFenContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The engine's bus link against the bus stand-in on localhost, with a second bus client beside it.
 */
public class MainBusThreadTest
{
	/**
	 * Filled on the bus clients' callback threads and read by the test thread; record locks each
	 * list while adding.
	 */
	private final List<String> m_peerEvents = new ArrayList<String>();
	private final List<String> m_engineEvents = new ArrayList<String>();

	@Test
	public void announcesItselfPassesEventsOnAndReconnects() throws Exception
	{
		// The port is chosen first so that a new server can be started on the same port later,
		// which is where the engine thread has to reconnect.
		int port = EngineProcess.freePort();
		BusServer bus = new BusServer(port);
		bus.start();
		BusClient peer = connectPeer(port);

		ZenlaFenContext context = new ZenlaFenContext();
		ZenlaFenContext.MachineInfo machineInfo = new ZenlaFenContext.MachineInfo();
		machineInfo.setPrivateHostName("enginehost");
		machineInfo.setDefaultPort("8080");
		context.setMachineInfo(machineInfo);
		// Host and port are passed as strings. The thread is a daemon so that a failed test does
		// not keep the JVM alive.
		MainBusThread busThread = new MainBusThread("localhost", Integer.toString(port), "1", context);
		busThread.setDaemon(true);
		busThread.start();
		// The expected key joins the private host name and the default port set above, so a match
		// shows the announcement came from this context.
		waitFor(() -> m_peerEvents.contains("5 enginehost:8080"));

		// events of a subscribed type reach the engine's callbacks
		waitFor(() -> busThread.isBusConnected());
		// The subscription is made only once isBusConnected reports true. Its callback records
		// into m_engineEvents, which the final size check reads.
		busThread.subscribe(new ApplicationStartedEvent(), event -> record(m_engineEvents, event));
		peer.publish(new ApplicationStartedEvent("shop.store"));
		waitFor(() -> m_engineEvents.contains("7 shop.store"));

		// a deployer that starts makes the engine announce itself again
		peer.publish(new DeployerStartedEvent());
		// Counts exact matches, because the second announcement adds a second equal string that
		// contains alone could not tell from the first.
		waitFor(() -> m_peerEvents.stream().filter(e -> e.equals("5 enginehost:8080")).count() == 2);

		// The peer sees this because connectPeer subscribed it to ApplicationStartedEvent.
		busThread.publish(new ApplicationStartedEvent("from.engine"));
		waitFor(() -> m_peerEvents.contains("7 from.engine"));

		// the bus goes away and comes back
		bus.close();
		// The thread must notice the lost server before a new server on the same port can show the
		// reconnect.
		waitFor(() -> !busThread.isBusConnected());
		bus = new BusServer(port);
		bus.start();
		waitFor(() -> busThread.isBusConnected());

		// A new peer connects to the new server so that the shutdown announcement has a subscriber
		// there.
		peer = connectPeer(port);
		busThread.shutdown();
		waitFor(() -> m_peerEvents.contains("6 enginehost:8080"));
		// Exactly one: the engine's own from.engine event is of a subscribed type but did not come
		// back to its callback.
		assertEquals(1, m_engineEvents.size());
		bus.close();
	}

	private BusClient connectPeer(int port) throws Exception
	{
		BusClient peer = new BusClient();
		// Events arrive on the client's thread and are recorded into m_peerEvents.
		peer.connect("localhost", Integer.toString(port), event -> record(m_peerEvents, event));
		assertTrue(peer.isConnected());
		peer.subscribe(new EngineStartedEvent());
		peer.subscribe(new EngineStoppedEvent());
		peer.subscribe(new ApplicationStartedEvent());
		// let the bus take the subscriptions before the engine publishes
		Thread.sleep(300);
		return (peer);
	}

	private static void record(List<String> events, Object event)
	{
		synchronized (events)
		{
			// Type, a space and key; for example, an ApplicationStartedEvent for shop.store gives
			// its type followed by " shop.store".
			events.add(((IBusEvent)event).getType() + " " + ((IBusEvent)event).getKey());
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The condition is polled every 50 ms. The assertion fails the test once 20 seconds pass
		// with the condition still false.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}
}
