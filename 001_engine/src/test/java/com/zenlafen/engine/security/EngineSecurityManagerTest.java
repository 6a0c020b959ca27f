/*
 * Loads testapp.Probe through an ApplicationClassLoader tied to an Application for shop.store, so
 * that it runs as application code. Each test then installs an EngineSecurityManager with its own
 * arguments and asks the probe to connect, read, write, make a class loader or read the response
 * cache. The probe answers allowed or denied. The manager is removed after every test.
 */
package com.zenlafen.engine.security;

import static org.junit.Assert.assertEquals;

import com.zenlafen.core.common.application.Application;
import com.zenlafen.core.common.application.ApplicationClassLoader;
import com.zenlafen.engine.loader.impl.LoaderService;
import com.zenlafen.engine.main.EngineProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules for application code: a class of the test's own, loaded through an
 * ApplicationClassLoader for the application shop.store.
 */
public class EngineSecurityManagerTest
{
	/**
	 * Passed to the manager with a trailing slash as its temp folder; the write checks below
	 * expect writes to be allowed only under it.
	 */
	private static final String TEMP = System.getProperty("java.io.tmpdir");
	/**
	 * Set once in loadTheApplication and shared by all tests.
	 */
	private static File m_applicationPath = null;
	private static Function<String, String> m_probe = null;

	@BeforeClass
	@SuppressWarnings("unchecked")
	public static void loadTheApplication() throws Exception
	{
		// The folder and its WEB-INF/context.xml must exist before Application.initialize reads
		// them.
		m_applicationPath = new File("target/domain/shop/store").getAbsoluteFile();
		new File(m_applicationPath, "WEB-INF").mkdirs();
		Files.write(new File(m_applicationPath, "WEB-INF/context.xml").toPath(), "<context domain=\"shop\" name=\"store\"/>".getBytes());
		Application application = new Application();
		application.initialize(m_applicationPath);

		// Only target/test-classes is on this loader's path, and its parent is the platform
		// loader. testapp.Probe is therefore defined by this loader and not by the test's own
		// loader.
		ApplicationClassLoader loader = new ApplicationClassLoader(new java.net.URL[] {new File("target/test-classes").toURI().toURL()}, ClassLoader.getPlatformClassLoader(), application);
		// The probe is used only through Function, so the test never refers to the class as its
		// own loader sees it.
		m_probe = (Function<String, String>)loader.loadClass("testapp.Probe").getDeclaredConstructor().newInstance();

		// one refused connection before the manager is installed: the JDK sets up its socket messages
		// then, not later under application code
		m_probe.apply("connect " + EngineProcess.freePort());
	}

	@After
	public void removeTheManager()
	{
		// Runs after every test so that the next test, and JUnit itself, do not run under the
		// previous manager.
		System.setSecurityManager(null);
	}

	@Test
	public void socketsOnlyToWebAndMailPortsUnlessLocalAndNeverToTheSearchPorts()
	{
		install(false, Collections.<String>emptySet());
		// A refused connection still reads as allowed, because the probe reports denied only for a
		// SecurityException.
		assertEquals("allowed", m_probe.apply("connect 443"));
		assertEquals("denied", m_probe.apply("connect 8080"));

		// With a local install, 8080 is open, but 9200 and 9300 stay refused.
		install(true, Collections.<String>emptySet());
		assertEquals("allowed", m_probe.apply("connect 8080"));
		assertEquals("denied", m_probe.apply("connect 9200"));
		assertEquals("denied", m_probe.apply("connect 9300"));
	}

	@Test
	public void readsOnlyInsideItsOwnAndTheEnginesFoldersAndWritesOnlyInTemp()
	{
		install(true, Collections.<String>emptySet());
		assertEquals("allowed", m_probe.apply("read " + m_applicationPath + "/WEB-INF/context.xml"));
		assertEquals("allowed", m_probe.apply("read " + LoaderService.LIBS.getAbsolutePath() + "/some.jar"));
		// The path is given with .., which leads out of the application folder, so it must be
		// refused.
		assertEquals("denied", m_probe.apply("read " + m_applicationPath + "/../other/WEB-INF/context.xml"));
		assertEquals("denied", m_probe.apply("read /etc/hostname"));

		assertEquals("allowed", m_probe.apply("write " + TEMP + "/probe.txt"));
		// Same for temp: the .. leads out of the temp folder.
		assertEquals("denied", m_probe.apply("write " + TEMP + "/../probe.txt"));
		assertEquals("denied", m_probe.apply("write " + m_applicationPath + "/probe.txt"));
		// Removes the file the allowed write created.
		new File(TEMP, "probe.txt").delete();
	}

	@Test
	public void classLoadersAndTheResponseCacheAreRefusedOutsideTheHttpClient()
	{
		install(true, Collections.<String>emptySet());
		// Both making a URLClassLoader and reading ResponseCache are refused to application code.
		assertEquals("denied", m_probe.apply("loader"));
		assertEquals("denied", m_probe.apply("cache"));
	}

	@Test
	public void aSafeAppIsAllowedWhatOthersAreRefused()
	{
		// Even without a local install, shop.store named in the second argument may connect to
		// 8080 and read outside its folders.
		install(false, Collections.singleton("shop.store"));
		assertEquals("allowed", m_probe.apply("connect 8080"));
		assertEquals("allowed", m_probe.apply("read /etc/hostname"));
	}

	private static void install(boolean localInstall, Set<String> safeApps)
	{
		System.setSecurityManager(new EngineSecurityManager(localInstall, safeApps, TEMP + "/"));
	}
}
