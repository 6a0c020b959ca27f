/*
 * Starts the loader activator on a new context whose loader settings bind the web application
 * type. A listener records each register and unregister call as a domain.context string. The tests
 * drive the loader by dropping archives or empty request files into the queue folder, or by
 * building trees under the domain folder before the start. The scanner watches for .war and .zip
 * descriptors. Each test waits on the recorded events and on the files the loader leaves behind.
 * The deploy folder is wiped before each test, and the scanner and activator are stopped after it.
 */
package com.zenlafen.engine.loader.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenlafen.core.common.interfaces.IApplication;
import com.zenlafen.core.common.interfaces.ILoaderService;
import com.zenlafen.core.common.interfaces.ILoaderSubscriber;
import com.zenlafen.core.common.interfaces.IScannerService;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.util.FileUtil;
import com.zenlafen.engine.loader.activator.Activator;
import com.zenlafen.monitor.MonitorServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The loader's jobs, through its activator as the engine starts it, with the scanner feeding it
 * from queue/ under the deploy folder the build names.
 */
public class LoaderServiceTest
{
	/**
	 * Only the web type is bound, so an application whose zenlafen.xml declares another type has
	 * no binding.
	 */
	private static final String WEB_BINDING = "[{\"type\":\"web\",\"applicationBinding\":\"com.zenlafen.core.common.application.Application\"}]";
	private ZenlaFenContext m_context = null;
	private Activator m_activator = null;
	/**
	 * Filled on the loader's threads; record locks it while adding.
	 */
	private final List<String> m_events = new ArrayList<String>();

	@Before
	public void cleanDeployFolder()
	{
		// DOMAIN's parent is the deploy folder. Deleting it and creating the four folders again
		// gives each test an empty start.
		File deploy = LoaderService.DOMAIN.getParentFile();
		FileUtil.deleteDirectory(deploy);
		for (File folder : new File[] {LoaderService.QUEUE, LoaderService.DOMAIN, LoaderService.ARCHIVE, LoaderService.CLONE})
			folder.mkdirs();
	}

	@After
	public void stopLoader() throws Exception
	{
		// m_activator stays null if no test step reached startLoader's assignment.
		if (m_activator == null)
			return;
		// the loader leaves its scanner running; stop it too, or it takes the next test's requests
		((IService)m_context.serviceContext().getService(IScannerService.class.getName())).stop(m_context);
		m_activator.stop(m_context);
	}

	@Test
	public void deploysReloadsArchivesAndClonesAWar() throws Exception
	{
		startLoader("\"doClone\":\"true\",\"doArchive\":\"true\"");

		// The descriptor declares the domain Shop, and record lowercases it, so the event reads
		// shop.store. The war leaving the queue shows it was handled.
		File war = war("store.war", "Shop", "store", "web", "index.html", "one");
		waitFor(() -> m_events.contains("register shop.store") && !war.exists());

		File context = new File(LoaderService.DOMAIN, "shop/store");
		assertEquals("one", read(new File(context, "index.html")));
		// Written with the network host and default port from the machine info set in startLoader.
		assertEquals("var G_HOST_ADDRESS='localhost';\nvar G_PORT='8080';\n", read(new File(context, "deployment.js")));
		// With doClone, a copy of the uploaded war is kept in CLONE.
		assertTrue(new File(LoaderService.CLONE, "store.war").exists());

		// a second upload of the same context, under the scanner's other descriptor, archives the
		// old tree and replaces it
		war("store.zip", "shop", "store", "web", "other.html", "two");
		// Three events: the first register, then an unregister and register for the replacement.
		waitFor(() -> m_events.size() == 3);
		assertEquals("[register shop.store, unregister shop.store, register shop.store]", m_events.toString());
		assertFalse(new File(context, "index.html").exists());
		assertEquals("two", read(new File(context, "other.html")));
		// With doArchive, exactly one zip of the old tree remains, named from the context.
		assertEquals(1, LoaderService.ARCHIVE.list((dir, name) -> name.startsWith("store.") && name.endsWith(".zip")).length);
	}

	@Test
	public void reloadsAContextWhoseDescriptorSitsInWebInfConfig() throws Exception
	{
		context("shop", "store", "<context domain=\"shop\" name=\"store\"/>", "web");
		File webInf = new File(LoaderService.DOMAIN, "shop/store/WEB-INF");
		new File(webInf, "config").mkdir();
		// The descriptor is moved into WEB-INF/config before the loader starts, so the startup
		// register shows the context was found there.
		Files.move(new File(webInf, "context.xml").toPath(), new File(webInf, "config/context.xml").toPath());
		startLoader("\"doArchive\":\"true\"");
		waitFor(() -> m_events.size() == 1);

		File war = war("store.war", "shop", "store", "web", "index.html", "two");
		waitFor(() -> !war.exists());
		assertEquals("[register shop.store, unregister shop.store, register shop.store]", m_events.toString());
		// Exactly one archive, of the old tree.
		assertEquals(1, LoaderService.ARCHIVE.list().length);
	}

	@Test
	public void removesWarsThatCannotBeDeployed() throws Exception
	{
		startLoader("\"doArchive\":\"false\"");

		// Three archives the loader refuses: one with no context.xml, one whose type has no
		// binding, and one with the domain .., which would place the context outside the domain
		// folder.
		File noContext = war("nocontext.war", null, null, "web", "index.html", "x");
		File unknownType = war("unknown.war", "shop", "unknown", "desktop", "index.html", "x");
		File outside = war("outside.war", "..", "escape", "web", "index.html", "x");
		waitFor(() -> !noContext.exists() && !unknownType.exists() && !outside.exists());
		// A short wait after the queue empties gives a late deploy time to show up before the
		// checks.
		Thread.sleep(500);

		assertFalse(new File(LoaderService.DOMAIN, "shop/unknown").exists());
		// escape would sit beside domain/ if the .. domain had been followed.
		assertFalse(new File(LoaderService.DOMAIN.getParentFile(), "escape").exists());
		assertTrue(m_events.isEmpty());
	}

	@Test
	public void startupScanRegistersValidContextsAndWipesTheRest() throws Exception
	{
		context("shop", "store", "<context domain=\"shop\" name=\"store\"/>", "web");
		// Of the trees built here, only shop.store and blog.home are valid. The others have no
		// domain attribute, a name other than their folder, an unbound type, or no descriptor, and
		// stray.txt is a plain file directly under domain/.
		context("shop", "nodomain", "<context name=\"nodomain\"/>", "web");
		context("shop", "renamed", "<context domain=\"shop\" name=\"other\"/>", "web");
		context("shop", "nobinding", "<context domain=\"shop\" name=\"nobinding\"/>", "desktop");
		new File(LoaderService.DOMAIN, "shop/nodescriptor").mkdirs();
		// The domain is BLOG in a folder named blog; the test expects it to register, and record
		// lowercases it to blog.home.
		context("blog", "home", "<context domain=\"BLOG\" name=\"home\"/>", "web");
		Files.write(new File(LoaderService.DOMAIN, "stray.txt").toPath(), "x".getBytes());

		startLoader("");
		waitFor(() -> m_events.size() == 2 && !new File(LoaderService.DOMAIN, "stray.txt").exists());

		assertTrue(m_events.contains("register shop.store"));
		assertTrue(m_events.contains("register blog.home"));
		// Two entries left in both domain folders together means the invalid trees were removed
		// and the valid ones kept.
		assertEquals(2, new File(LoaderService.DOMAIN, "shop").list().length + new File(LoaderService.DOMAIN, "blog").list().length);
	}

	@Test
	public void activateAndDeactivateRequestsFromTheQueue() throws Exception
	{
		context("shop", "store", "<context domain=\"shop\" name=\"store\"/>", "web");
		context("store", "app", "<context domain=\"store\" name=\"app\"/>", "web");
		startLoader("");
		waitFor(() -> m_events.size() == 2);

		// A request is an empty file named domain.context.action in the queue.
		request("shop.store.deactivate");
		waitFor(() -> m_events.contains("unregister shop.store"));
		request("shop.store.activate");
		waitFor(() -> m_events.size() == 4);
		// The fourth event is the register that follows the activate request.
		assertEquals("register shop.store", m_events.get(3));

		// an empty domain would name domain/ itself and wipe the domain "store": refused
		request(".store.activate");
		// Deactivating store.app, with its descriptor still on disk afterwards, shows the refused
		// request did not wipe the domain store.
		request("store.app.deactivate");
		waitFor(() -> m_events.contains("unregister store.app"));
		assertTrue(new File(LoaderService.DOMAIN, "store/app/WEB-INF/context.xml").exists());
		// Every request file has been taken from the queue, including the refused one.
		assertEquals(0, LoaderService.QUEUE.list((dir, name) -> name.endsWith("activate")).length);
	}

	@Test
	public void deactivatedApplicationsFromTheMonitorAreSkipped() throws Exception
	{
		int port = freePort();
		// The monitor is started with shop.off in its list. With doCheckForDeactivate and
		// doQueryMonitor on, the loader skips that context both at startup and when its war
		// arrives.
		HttpServer monitor = MonitorServer.start(port, new String[] {"shop.off"});
		try
		{
			context("shop", "on", "<context domain=\"shop\" name=\"on\"/>", "web");
			context("shop", "off", "<context domain=\"shop\" name=\"off\"/>", "web");
			startLoader("\"doCheckForDeactivate\":\"true\",\"doQueryMonitor\":\"true\",\"monitorHost\":\"localhost\",\"monitorPort\":\"" + port + "\"");
			waitFor(() -> m_events.contains("register shop.on"));

			File war = war("off.war", "shop", "off", "web", "index.html", "x");
			waitFor(() -> !war.exists());
			Thread.sleep(500);
			assertEquals("[register shop.on]", m_events.toString());
			// Skipped, not removed: the existing tree for shop.off stays on disk.
			assertTrue(new File(LoaderService.DOMAIN, "shop/off/WEB-INF/context.xml").exists());
		}
		finally
		{
			// A delay of 0 stops the server without waiting for open exchanges.
			monitor.stop(0);
		}
	}

	private void startLoader(String loaderSettings) throws Exception
	{
		m_context = new ZenlaFenContext();
		ZenlaFenContext.MachineInfo machineInfo = new ZenlaFenContext.MachineInfo();
		machineInfo.setNetworkHost("localhost");
		machineInfo.setDefaultPort("8080");
		m_context.setMachineInfo(machineInfo);
		// loaderSettings is spliced in before the bindings, with a comma only when it is not
		// empty. For example, an empty string leaves only applicationBindings in the object.
		m_context.setProperty("com.zenlafen.engine.loader.configuration", "{" + loaderSettings + (loaderSettings.isEmpty() ? "" : ",") + "\"applicationBindings\":" + WEB_BINDING + "}");
		// Both .war and .zip are descriptors, which lets the reload test send its second upload as
		// a .zip.
		m_context.setProperty("com.zenlafen.engine.scanner.configuration", "{\"interval\":\"1\",\"descriptors\":[\".war\",\".zip\"],\"doCheckForDeactivate\":\"true\"}");

		m_activator = new Activator();
		m_activator.start(m_context);
		((ILoaderService)m_context.serviceContext().getService(ILoaderService.class.getName())).subscribe(new ILoaderSubscriber()
		{
			public void register(IApplication application)
			{
				record("register", application);
			}

			public void unregister(IApplication application)
			{
				record("unregister", application);
			}
		});
	}

	private void record(String what, IApplication application)
	{
		synchronized (m_events)
		{
			// The domain is lowercased and the context kept as given: domain Shop and context
			// store give shop.store.
			m_events.add(what + " " + application.getDomain().toLowerCase() + "." + application.getApplicationContext());
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 100 ms and fails the test after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * Writes a .war into the queue, with a context.xml unless domain is null, and one more file.
	 */
	private static File war(String name, String domain, String context, String type, String file, String content) throws Exception
	{
		// Built beside the queue and moved in only when complete, so the scanner never sees a
		// partly written archive.
		File staging = new File(LoaderService.DOMAIN.getParentFile(), name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(staging)))
		{
			if (domain != null)
				entry(zos, "WEB-INF/context.xml", "<context domain=\"" + domain + "\" name=\"" + context + "\"/>");
			entry(zos, "WEB-INF/zenlafen.xml", "<application type=\"" + type + "\"/>");
			entry(zos, file, content);
		}
		File war = new File(LoaderService.QUEUE, name);
		Files.move(staging.toPath(), war.toPath());
		return (war);
	}

	private static void entry(ZipOutputStream zos, String name, String content) throws Exception
	{
		zos.putNextEntry(new ZipEntry(name));
		zos.write(content.getBytes("UTF-8"));
		zos.closeEntry();
	}

	private static void context(String domain, String context, String contextXml, String type) throws Exception
	{
		// Builds an installed tree directly under domain/, with the same two descriptors the war
		// helper packs.
		File webInf = new File(LoaderService.DOMAIN, domain + "/" + context + "/WEB-INF");
		webInf.mkdirs();
		Files.write(new File(webInf, "context.xml").toPath(), contextXml.getBytes("UTF-8"));
		Files.write(new File(webInf, "zenlafen.xml").toPath(), ("<application type=\"" + type + "\"/>").getBytes("UTF-8"));
	}

	private static void request(String name) throws Exception
	{
		// The file's name is the whole request; the file has no content.
		new File(LoaderService.QUEUE, name).createNewFile();
	}

	private static String read(File file) throws Exception
	{
		return (new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	private static int freePort() throws Exception
	{
		// The socket is closed on return, so only the port number is kept for the monitor to bind.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return (socket.getLocalPort());
		}
	}
}
