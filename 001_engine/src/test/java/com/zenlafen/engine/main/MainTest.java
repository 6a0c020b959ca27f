/*
 * Starts the engine as separate processes through EngineProcess, each given a JSON machine
 * description and, where a test needs them, include overrides, settings and JVM flags. The tests
 * then read the process output. waitFor returns an int position for a marker line, which the tests
 * compare to check the order of events. A start that should fail is checked through exit code 255
 * and a message in the output.
 */
package com.zenlafen.engine.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

/**
 * Main as the start script runs it, in a process of its own.
 */
public class MainTest
{
	/**
	 * Left unclosed on purpose: tests close it with a brace or first append more fields.
	 */
	private static final String LOCAL = "{\"type\":\"local\",\"defaultPort\":\"8080\",\"logLevel\":\"INFO\",\"doRegisterWithDirectory\":\"true\"";

	@Test
	public void startsTheActivatorsInPriorityOrderAndStopsThemAtShutdown() throws Exception
	{
		// start is given false only in the test that expects an empty lib folder to end the start.
		EngineProcess engine = new EngineProcess(LOCAL + "}").start(true);
		engine.waitFor("DNS TTL: 30");

		int core = engine.waitFor("core.common.activator.Activator : activator started");
		int directory = engine.waitFor("directory.activator.Activator : activator started");
		// The core activator starts before the directory, and the directory starts before the
		// loader and net activators. The directory activator's start priority is 2.
		assertTrue(core < directory);
		assertTrue(directory < engine.waitFor("loader.activator.Activator : activator started"));
		assertTrue(directory < engine.waitFor("net.activator.Activator : activator started"));
		engine.waitFor("put engine[");
		// indexOf, not waitFor: the line must already be in the output by the time the engine
		// record has been put.
		assertTrue(engine.indexOf("setSecurityManager has been called by com.zenlafen.engine.main.Main") >= 0);

		engine.stop();
		engine.waitFor("core.common.activator.Activator : activator stopped");
		engine.waitFor("directory.activator.Activator : activator stopped");
		engine.waitFor("loader.activator.Activator : activator stopped");
		// The net activator's stop shows up as the service's stop line, not as an activator line.
		engine.waitFor("NetService : service stopped");
	}

	@Test
	public void includeSettingsOverrideAndExcludedActivatorsAreNotStarted() throws Exception
	{
		// The excludes list drops the net activator. The includes override the log level, given
		// with spaces around it that the expected output shows trimmed, and switch security off.
		EngineProcess engine = new EngineProcess("{\"type\":\"local\",\"logLevel\":\"ERROR\",\"excludes\":[\"com.zenlafen.engine.net.activator.Activator\"]}")
			.include("com.zenlafen.engine.include.log.level", " TRACE ")
			.include("com.zenlafen.engine.include.security", "false")
			.start(true);
		engine.waitFor("DNS TTL: 30");

		engine.waitFor("log level[TRACE]");
		engine.waitFor("NOT installing security manager");
		engine.waitFor("loader.activator.Activator : activator started");
		// -1 means no output line mentions the net package at all.
		assertEquals(-1, engine.indexOf("com.zenlafen.engine.net"));
		engine.stop();
	}

	@Test
	public void anEmptyLibFolderEndsTheStart() throws Exception
	{
		EngineProcess engine = new EngineProcess(LOCAL + "}").start(false);
		// The process ends on its own; exitCode waits for that ending and returns its code.
		assertEquals(255, engine.exitCode());
		engine.waitFor("Invalid activator list");
	}

	@Test
	public void pubSubRemoteLoggingAndAnalyticsAreSetUpAndAnalyticsStopsBeforeTheActivators() throws Exception
	{
		int port = EngineProcess.freePort();
		// Both pub-sub configs and remote logging name classes to load by name. Analytics is
		// switched on by its flag and gets its interval through a separate setting.
		EngineProcess engine = new EngineProcess(LOCAL + ",\"doCollectAnalytics\":\"true\""
				+ ",\"fabricPubSubConfig\":{\"className\":\"com.zenlafen.pubsub.LocalPubSub\"}"
				+ ",\"appPubSubConfig\":{\"className\":\"com.zenlafen.pubsub.LocalPubSub\",\"processName\":\"apps\"}"
				+ ",\"remoteLoggingConfig\":{\"className\":\"com.zenlafen.remote.logging.LocalRemoteLoggingService\"}}")
			.setting("com.zenlafen.analytic.engine.configuration", "{\"interval\":\"60\"}")
			.include("com.zenlafen.engine.net.include.plain.port", Integer.toString(port))
			.start(true);
		engine.waitFor("DNS TTL: 30");

		// The fabric process name is built from Engine, the local host name and the plain port
		// given through the include.
		engine.waitFor("pubsub initialized process[Engine:" + InetAddress.getLocalHost().getHostName() + ":" + port + "]");
		engine.waitFor("pubsub initialized process[apps]");
		engine.waitFor("remote logging initialized");
		// The analytics folder is analytic under the process's deploy folder.
		engine.waitFor("analytics started[" + engine.m_deploy.getAbsolutePath() + "/analytic]");

		engine.stop();
		// Both waits return positions, so analytics is checked to stop before the first activator
		// stop line.
		assertTrue(engine.waitFor("analytics stopped") < engine.waitFor("activator stopped"));
	}

	@Test
	public void badSettingsEndTheStart() throws Exception
	{
		// Three processes start before any check, and each must end with 255 and print its own
		// reason.
		EngineProcess unknownType = new EngineProcess("{\"type\":\"cloud\"}").start(true);
		EngineProcess missingClass = new EngineProcess(LOCAL + ",\"fabricPubSubConfig\":{\"className\":\"com.zenlafen.pubsub.Missing\"}}").start(true);
		EngineProcess encrypted = new EngineProcess(LOCAL + "}").jvmFlag("-Dcom.zenlafen.system.deploy.encrypted=true").start(true);

		assertEquals(255, unknownType.exitCode());
		unknownType.waitFor("unknown metadata type[cloud]");
		assertEquals(255, missingClass.exitCode());
		missingClass.waitFor("ClassNotFoundException: com.zenlafen.pubsub.Missing");
		assertEquals(255, encrypted.exitCode());
		encrypted.waitFor("are not supported");
	}
}
