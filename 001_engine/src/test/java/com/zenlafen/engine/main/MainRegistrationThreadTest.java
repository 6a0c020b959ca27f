/*
 * Builds a context with a machine type, MAC address, private IP and default port, and starts the
 * directory activator on it. It then runs MainRegistrationThread to completion while System.out is
 * captured. The checks read the directory puts printed to the captured output and the engine.id
 * property the thread sets. The doRegisterWithDirectory flag switches registration on or off.
 */
package com.zenlafen.engine.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlafen.apps.common.directory.activator.Activator;
import com.zenlafen.core.common.service.ZenlaFenContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Registration with the directory that the stubs jar's activator starts.
 */
public class MainRegistrationThreadTest
{
	@Test
	public void putsMachineJvmAndEngineWhenRegistrationIsOn() throws Exception
	{
		ZenlaFenContext context = context(true);
		String output = register(context);

		assertEquals("aabbcc001122.10005.8080", context.getProperty("engine.id"));
		assertTrue(output, output.contains("put machine[aabbcc001122] type[local] macAddress[AA:BB:CC:00:11:22]"));
		assertTrue(output, output.contains("put jvm[aabbcc001122.10005.8080]"));
		assertTrue(output, output.contains("put engine[aabbcc001122.10005.8080] macAddress[AA:BB:CC:00:11:22] ipAddress[10.0.0.5] port[8080]"));
	}

	@Test
	public void putsNothingWhenRegistrationIsOff() throws Exception
	{
		ZenlaFenContext context = context(false);
		String output = register(context);

		assertNull(context.getProperty("engine.id"));
		// No put line was printed, so none of the machine, jvm or engine records was written.
		assertTrue(output, !output.contains("put "));
	}

	private static ZenlaFenContext context(boolean doRegister) throws Exception
	{
		ZenlaFenContext context = new ZenlaFenContext();
		ZenlaFenContext.MachineInfo machineInfo = new ZenlaFenContext.MachineInfo();
		machineInfo.setMachineType("local");
		machineInfo.setMacAddress("AA:BB:CC:00:11:22");
		machineInfo.setPrivateIpAddress("10.0.0.5");
		machineInfo.setDefaultPort("8080");
		context.setMachineInfo(machineInfo);
		context.doRegisterWithDirectory(doRegister);
		// The directory is started here so that the registration thread has a directory to put
		// into.
		new Activator().start(context);
		return (context);
	}

	private static String register(ZenlaFenContext context) throws Exception
	{
		// System.out is swapped only while the thread runs and is restored in finally, so a
		// failure cannot leave later output going into the buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try
		{
			MainRegistrationThread thread = new MainRegistrationThread(context);
			thread.start();
			// join makes sure all of the thread's output is in the buffer before it is read.
			thread.join();
		}
		finally
		{
			System.setOut(out);
		}
		return (captured.toString());
	}
}
