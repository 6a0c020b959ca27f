/*
 * Holds the engine's settings as a Properties map, with typed state alongside. The typed state
 * covers machine facts, two registration flags, untyped pub/sub, real-time and remote logging
 * handles, the bus, and one ServiceContext. Services find each other through serviceContext;
 * LoggerService, for instance, registers itself there under its interface name. The flags start
 * false and the other fields start null until they are set.
 */
package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.IMainBus;

import java.util.Properties;

/**
 * The engine's settings (config.properties, then config_include.properties) and its shared
 * state: machine info, the registration flags, the service context and the services Main sets up.
 */
public class ZenlaFenContext extends Properties
{
	private static final long serialVersionUID = 1L;

	private String m_supported = null;
	private MachineInfo m_machineInfo = null;
	/**
	 * Both flags default to false; each is set through the boolean overload that shares the
	 * getter's name.
	 */
	private boolean m_doRegisterWithDirectory = false;
	private boolean m_doConnectToBus = false;
	/**
	 * Transient because these are live objects, not settings, so Java serialization of the context
	 * skips them and leaves them null on read.
	 */
	private transient Object m_fabricPubSub = null;
	private transient Object m_appPubSub = null;
	private transient Object m_appRealTime = null;
	private transient Object m_remoteLoggingService = null;
	private transient IMainBus m_bus = null;
	/**
	 * Created with the context, so serviceContext is never null on a constructed instance. Because
	 * the field is transient and its initializer does not run on deserialization, a deserialized
	 * copy would have null here.
	 */
	private transient ServiceContext m_serviceContext = new ServiceContext();

	public String getSupported()
	{
		return (m_supported);
	}

	public void setSupported(String supported)
	{
		m_supported = supported;
	}

	public MachineInfo getMachineInfo()
	{
		return (m_machineInfo);
	}

	public void setMachineInfo(MachineInfo machineInfo)
	{
		m_machineInfo = machineInfo;
	}

	public boolean doRegisterWithDirectory()
	{
		return (m_doRegisterWithDirectory);
	}

	/**
	 * Has the same name as the getter and is told apart from it only by the boolean argument.
	 */
	public void doRegisterWithDirectory(boolean doRegisterWithDirectory)
	{
		m_doRegisterWithDirectory = doRegisterWithDirectory;
	}

	public boolean doConnectToBus()
	{
		return (m_doConnectToBus);
	}

	public void doConnectToBus(boolean doConnectToBus)
	{
		m_doConnectToBus = doConnectToBus;
	}

	/**
	 * The pub/sub and remote logging implementations are named in the settings and live outside
	 * this library, so they are kept untyped.
	 */
	public void setFabricPubSub(Object fabricPubSub)
	{
		// Stored only as an Object reference; nothing in this class casts it or reads it back.
		m_fabricPubSub = fabricPubSub;
	}

	public void setAppPubSub(Object appPubSub)
	{
		m_appPubSub = appPubSub;
	}

	public void setAppRealTime(Object appRealTime)
	{
		m_appRealTime = appRealTime;
	}

	public void setRemoteLoggingService(Object remoteLoggingService)
	{
		m_remoteLoggingService = remoteLoggingService;
	}

	public void setBus(IMainBus bus)
	{
		m_bus = bus;
	}

	/**
	 * One ServiceContext per context, shared by every service started with it.
	 */
	public ServiceContext serviceContext()
	{
		return (m_serviceContext);
	}

	/**
	 * Facts about the machine the engine runs on.
	 */
	public static class MachineInfo
	{
		/**
		 * Every machine fact is kept as a string, the default port included, and stays null until
		 * set.
		 */
		private String m_machineType = null;
		private String m_networkHost = null;
		private String m_defaultPort = null;
		private String m_macAddress = null;
		private String m_privateHostName = null;
		private String m_privateIpAddress = null;
		private String m_publicIpAddress = null;
		private String m_publicHostName = null;

		public String getMachineType()
		{
			return (m_machineType);
		}

		public void setMachineType(String machineType)
		{
			m_machineType = machineType;
		}

		public String getNetworkHost()
		{
			return (m_networkHost);
		}

		public void setNetworkHost(String networkHost)
		{
			m_networkHost = networkHost;
		}

		public String getDefaultPort()
		{
			return (m_defaultPort);
		}

		public void setDefaultPort(String defaultPort)
		{
			m_defaultPort = defaultPort;
		}

		public String getMacAddress()
		{
			return (m_macAddress);
		}

		public void setMacAddress(String macAddress)
		{
			m_macAddress = macAddress;
		}

		public String getPrivateHostName()
		{
			return (m_privateHostName);
		}

		public void setPrivateHostName(String privateHostName)
		{
			m_privateHostName = privateHostName;
		}

		public String getPrivateIpAddress()
		{
			return (m_privateIpAddress);
		}

		public void setPrivateIpAddress(String privateIpAddress)
		{
			m_privateIpAddress = privateIpAddress;
		}

		public String getPublicIpAddress()
		{
			return (m_publicIpAddress);
		}

		public void setPublicIpAddress(String publicIpAddress)
		{
			m_publicIpAddress = publicIpAddress;
		}

		public String getPublicHostName()
		{
			return (m_publicHostName);
		}

		public void setPublicHostName(String publicHostName)
		{
			m_publicHostName = publicHostName;
		}
	}
}
