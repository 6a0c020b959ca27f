/*
 * Registers the running engine with the directory service on its own thread. run checks the
 * context's registration switch and, if it is on, registerWithDirectory reads the machine's
 * network details from the context and writes a Machine, a JVM and an Engine record in that order.
 * The engine id built from the address parts is stored back into the context as the engine.id
 * property only after all three writes succeed. Any exception is logged and ends the attempt
 * without retry.
 */
package com.zenlafen.engine.main;

import com.zenlafen.apps.common.directory.model.Engine;
import com.zenlafen.apps.common.directory.model.JVM;
import com.zenlafen.apps.common.directory.model.Machine;
import com.zenlafen.core.common.interfaces.IDirectoryService;
import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.util.StringUtil;

public class MainRegistrationThread extends Thread implements Literals
{
	private static final String     CLASS_NAME  = MainRegistrationThread.class.getName();
	/**
	 * Set only at the end of a successful registration; stays null when registration is off or
	 * fails.
	 */
	private String                  m_engineId  = null;
	private ZenlaFenContext        m_context   = null;

	public MainRegistrationThread(ZenlaFenContext context)
	{
		m_context = context;
	}
	
	public void run()
	{
		try
		{
			if (m_context.doRegisterWithDirectory())
			{
				registerWithDirectory();
			}
		}
		catch(Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}
	
	private void registerWithDirectory()
	{
		try
		{
			String  macAddress        = m_context.getMachineInfo().getMacAddress();
			String  privateHostName   = m_context.getMachineInfo().getPrivateHostName();
			String  privateIpAddress  = m_context.getMachineInfo().getPrivateIpAddress();
			String  defaultPort       = m_context.getMachineInfo().getDefaultPort();
			String  machineType       = m_context.getMachineInfo().getMachineType();
			String  publicHostName    = m_context.getMachineInfo().getPublicHostName();
			String  publicIpAddress   = m_context.getMachineInfo().getPublicIpAddress();
			
			// The MAC address is the root of every key written below, so without it nothing is
			// registered; the other values are not checked and are passed on as they are.
			if (macAddress == null)
			{
				LOGGER.error(CLASS_NAME, "could not fetch the macaddress");
				
				return;
			}
			
			IDirectoryService directoryService = (IDirectoryService)m_context.serviceContext().getService(IDirectoryService.class.getName());
			Machine           machine          = new Machine();
			
			machine.setType(machineType);
			machine.setMacAddress(macAddress);
			machine.setPrivateIpAddress(privateIpAddress);
			machine.setPrivateHostName(privateHostName);
			machine.setPublicIpAddress(publicIpAddress);
			machine.setPublicHostName(publicHostName);
			
			directoryService.putMachine(StringUtil.normalize(macAddress), machine);
			
			JVM jvm = new JVM();
			
			jvm.setClassPath(System.getProperty("java.class.path"));
			jvm.setVendor(System.getProperty("java.vendor"));
			jvm.setVersion(System.getProperty("java.version"));
			jvm.setOsArch(System.getProperty("os.arch"));
			jvm.setOsName(System.getProperty("os.name"));
			jvm.setOsVersion(System.getProperty("os.version"));
			
			jvm.setMacAddress(macAddress);
			jvm.setIpAddress(privateIpAddress);
			jvm.setPort(defaultPort);
			jvm.setUserName(System.getProperty("user.name"));
 
			// The key is the normalized MAC, the normalized private IP and the raw port joined by
			// dots, e.g. parts A, B and 8080 give A.B.8080; the same string is later used as the
			// engine id.
			directoryService.putJvm(StringUtil.normalize(macAddress) + "." + StringUtil.normalize(privateIpAddress) + "." + defaultPort, jvm);
				
			Engine engine = new Engine();
			
			engine.setMacAddress(macAddress);
			engine.setIpAddress(privateIpAddress);
			engine.setPort(defaultPort);

			m_engineId = StringUtil.normalize(macAddress) + "." + StringUtil.normalize(privateIpAddress) + "." + defaultPort;
			
			directoryService.putEngine(m_engineId, engine);
			
			// Reached only if every put above returned without throwing, so a failure part way
			// leaves the earlier records written but no engine.id set.
			m_context.setProperty("engine.id", m_engineId);
		}
		catch(Exception e)
		{
			LOGGER.logStackTrace(e);
		}
	}
}
