/*
 * Test harness that builds a temporary deploy tree and gathers settings, include settings and JVM
 * flags through chained calls. start writes them into conf/ and launches Main in a child process.
 * A daemon thread copies the child's merged output into m_lines, which waitFor and indexOf poll.
 * stop sends the child TERM, and exitCode waits for the child to end.
 */
package com.zenlafen.engine.main;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs Main in a process of its own, as deploy/start.sh does, in a temporary deploy folder whose
 * lib/ holds the jars of this test's class path; collects what it prints.
 */
public class EngineProcess
{
	final File m_deploy;
	/**
	 * A synchronized list, because the reader thread appends to it while test threads scan it.
	 */
	final List<String> m_lines = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> m_settings = new ArrayList<String>();
	private final List<String> m_includes = new ArrayList<String>();
	private final List<String> m_jvmFlags = new ArrayList<String>();
	private Process m_process = null;

	EngineProcess(String mainConfiguration) throws IOException
	{
		// A fresh temporary folder per instance, so separate engine processes do not share queue
		// or domain contents.
		m_deploy = Files.createTempDirectory("engine").toFile();
		for (String folder : new String[] {"conf", "lib", "queue", "domain", "archive", "clone", "packages", "module"})
			new File(m_deploy, folder).mkdirs();
		setting("com.zenlafen.engine.main.configuration", mainConfiguration);
		// These defaults are added first, and a test's own setting calls append after them, so
		// setting the same key again puts it twice in config.properties.
		setting("com.zenlafen.engine.loader.configuration", "{\"applicationBindings\":[{\"type\":\"web\",\"applicationBinding\":\"com.zenlafen.core.common.application.Application\"}]}");
		setting("com.zenlafen.engine.scanner.configuration", "{\"interval\":\"1\",\"descriptors\":[\".war\"],\"doCheckForDeactivate\":\"true\"}");
		// The port is probed now and then released, for the engine to bind later.
		setting("com.zenlafen.engine.net.configuration", "{\"reactorServer\":\"com.zenlafen.core.nio.reactor.ReactorServer\",\"selectors\":[{\"port\":\"" + freePort() + "\",\"encrypt\":\"plain\"}]}");
	}

	EngineProcess setting(String key, String value)
	{
		m_settings.add(key + "=" + value);
		return (this);
	}

	EngineProcess include(String key, String value)
	{
		m_includes.add(key + "=" + value);
		return (this);
	}

	EngineProcess jvmFlag(String flag)
	{
		m_jvmFlags.add(flag);
		return (this);
	}

	/**
	 * Starts the engine; with activators false, lib/ stays empty.
	 */
	EngineProcess start(boolean activators) throws IOException
	{
		// The files are written only here, so every setting and include must be added before
		// start; config_include.properties is written only when there are includes.
		write("conf/config.properties", m_settings);
		if (!m_includes.isEmpty())
			write("conf/config_include.properties", m_includes);

		String classPath = System.getProperty("java.class.path");
		for (String entry : classPath.split(File.pathSeparator))
		{
			File jar = new File(entry);
			// Only .jar entries are copied, so class folders stay on the -cp path but out of lib/.
			// Two class path jars with the same file name make Files.copy throw, because it does
			// not replace an existing file.
			if (activators && jar.getName().endsWith(".jar"))
				Files.copy(jar.toPath(), new File(m_deploy, "lib/" + jar.getName()).toPath());
		}

		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("--add-exports");
		command.add("java.base/sun.net=ALL-UNNAMED");
		// Permits the engine to install a security manager at run time on JDKs that refuse it by
		// default.
		command.add("-Djava.security.manager=allow");
		command.add("-Dcom.zenlafen.system.deploy.directory=" + m_deploy.getAbsolutePath());
		command.add("-Dcom.zenlafen.system.start.mode=cl");
		command.addAll(m_jvmFlags);
		command.add("-cp");
		command.add(classPath);
		command.add("com.zenlafen.engine.main.Main");
		// Runs in the deploy folder with stderr merged into stdout, so one reader sees all the
		// output.
		m_process = new ProcessBuilder(command).directory(m_deploy).redirectErrorStream(true).start();

		// Draining the output keeps the child from blocking once its output pipe is full.
		Thread reader = new Thread(() -> {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(m_process.getInputStream())))
			{
				String line;
				while ((line = br.readLine()) != null)
					m_lines.add(line);
			}
			catch (IOException e)
			{
				// process gone
			}
		});
		// A daemon thread, so a reader that is still running does not keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		return (this);
	}

	/**
	 * Waits for a line holding the text and returns its index.
	 */
	int waitFor(String text) throws InterruptedException
	{
		// Polls every 100 ms for up to 30 seconds; on timeout the error carries all the output
		// gathered so far.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end)
		{
			int index = indexOf(text);
			if (index >= 0)
				return (index);
			Thread.sleep(100);
		}
		throw new AssertionError("no line with[" + text + "] in\n" + String.join("\n", m_lines));
	}

	int indexOf(String text)
	{
		// Holding the list's lock stops the reader from adding lines between the size and get
		// calls.
		synchronized (m_lines)
		{
			for (int i = 0; i < m_lines.size(); i++)
			{
				if (m_lines.get(i).contains(text))
					return (i);
			}
		}
		return (-1);
	}

	/**
	 * Sends the process a TERM signal, as Ctrl-C would an INT, and returns its exit code.
	 */
	int stop() throws InterruptedException
	{
		// through the handle, which leaves the output stream open for what the shutdown hook prints
		m_process.toHandle().destroy();
		return (exitCode());
	}

	int exitCode() throws InterruptedException
	{
		// Fails the test if the process has not ended within 30 seconds.
		assertTrue("engine still running", m_process.waitFor(30, TimeUnit.SECONDS));
		// Gives the reader thread a moment to add the last lines printed before the exit.
		Thread.sleep(200);
		return (m_process.exitValue());
	}

	private void write(String name, List<String> lines) throws IOException
	{
		try (PrintWriter pw = new PrintWriter(new FileWriter(new File(m_deploy, name))))
		{
			for (String line : lines)
				pw.println(line);
		}
	}

	public static int freePort() throws IOException
	{
		// Port 0 asks the system for any free port, and the socket is closed on return so the
		// engine can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return (socket.getLocalPort());
		}
	}
}
