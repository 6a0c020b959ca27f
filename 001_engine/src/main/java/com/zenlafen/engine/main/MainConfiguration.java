/*
 * Holds engine settings read from JSON by Jackson, which matches properties through the bean
 * setters and, because unknown properties are ignored, accepts extra keys in the input. Most
 * values are kept as the raw strings given. The three on/off flags that have getters are also
 * stored as strings and turned into booleans only when read, through PropertiesUtil with false
 * passed in. Nested publish/subscribe and remote-logging blocks are held as their own config
 * objects. Every field left out of the input stays null, except the log level, which starts at
 * TRACE.
 */
package com.zenlafen.engine.main;

import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.util.PropertiesUtil;
import com.zenlafen.pubsub.PubSubConfig;
import com.zenlafen.remote.logging.RemoteLoggingConfig;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Without ignoreUnknown, an input key with no matching setter, such as a misspelled flag, would
 * make deserialization fail instead of being dropped.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MainConfiguration
{
	/**
	 * Kept as text so the input may hold any string; getDoRegisterWithDirectory converts it on
	 * each call.
	 */
	private String									m_doRegisterWithDirectory									= null;
	private String									m_doRegisterWithDeployer									= null;
	private String									m_doRegisterWithDirector									= null;
	private String									m_doConnectToBus											= null;
	private String									m_type														= null;
	private List<String>							m_excludeList												= null;
	private String									m_dataStoreName												= null;
	private String									m_defaultPort												= null;
	private String									m_key														= null;
	private String									m_busHost													= null;
	private String									m_busPort													= null;
	private String									m_busRetry													= null;
	/**
	 * The only field with a non-null default: if the input has no log level, TRACE is used.
	 */
	private LOGGER.LogLevel							m_logLevel													= LOGGER.LogLevel.TRACE;
	private String									m_supported													= null;
	private String									m_doCollectAnalytics										= null;
	/**
	 * Three separate blocks share the PubSubConfig type; each is read from its own key,
	 * fabricPubSubConfig, appPubSubConfig or appRealTimeConfig.
	 */
	private PubSubConfig							m_fabricPubSubConfig										= null;
	private PubSubConfig							m_appPubSubConfig											= null;
	private PubSubConfig							m_appRealTimeConfig											= null;
	private RemoteLoggingConfig						m_remoteLoggingConfig										= null;
	
	
	public MainConfiguration()
	{}
	
	/**
	 * Parses the stored string on every call rather than caching it, so a later
	 * setDoRegisterWithDirectory is seen at once; a null string is passed to PropertiesUtil
	 * together with false.
	 */
	public boolean getDoRegisterWithDirectory()
	{
		return (PropertiesUtil.getBoolean(false, m_doRegisterWithDirectory));
	}
	
	public boolean getDoConnectToBus()
	{
		return (PropertiesUtil.getBoolean(false, m_doConnectToBus));
	}
	
	public String getType()
	{
		return (m_type);
	}
	
	/**
	 * Returns the stored list itself, so a caller that modifies it changes this configuration;
	 * null when no excludes were given.
	 */
	public List<String> getExcludes()
	{
		return (m_excludeList);
	}
	
	public String getDataStoreName()
	{
		return (m_dataStoreName);
	}
	
	public String getDefaultPort()
	{
		return (m_defaultPort);
	}
	
	public String getKey()
	{
		return (m_key);
	}
	
	public String getBusHost()
	{
		return (m_busHost);
	}

	public String getBusPort()
	{
		return (m_busPort);
	}

	public String getBusRetry()
	{
		return (m_busRetry);
	}

	public LOGGER.LogLevel getLogLevel()
	{
		return (m_logLevel);
	}
	
	public String getSupported()
	{
		return (m_supported);
	}
	
	public boolean getDoCollectAnalytics()
	{
		return (PropertiesUtil.getBoolean(false, m_doCollectAnalytics));
	}
	
	public PubSubConfig getFabricPubSubConfig()
	{
		return (m_fabricPubSubConfig);
	}
	
	public PubSubConfig getAppPubSubConfig()
	{
		return (m_appPubSubConfig);
	}
	
	public PubSubConfig getAppRealTimeConfig()
	{
		return (m_appRealTimeConfig);
	}
	
	public RemoteLoggingConfig getRemoteLoggingConfig()
	{
		return (m_remoteLoggingConfig);
	}
	
	public void setDoRegisterWithDirectory(String doRegisterWithDirectory)
	{
		m_doRegisterWithDirectory = doRegisterWithDirectory;
	}
	
	public void setDoConnectToBus(String doConnectToBus)
	{
		m_doConnectToBus = doConnectToBus;
	}
	
	public void setType(String type)
	{
		m_type = type;
	}
	
	/**
	 * Jackson matches this property as excludes, not excludeList, because the name follows the
	 * setter.
	 */
	public void setExcludes(List<String> excludes)
	{
		m_excludeList = excludes;
	}
	
	public void setDataStoreName(String dataStoreName)
	{
		m_dataStoreName = dataStoreName;
	}
	
	public void setDefaultPort(String defaultPort)
	{
		m_defaultPort = defaultPort;
	}
	
	public void setKey(String key)
	{
		m_key = key;
	}
	
	public void setBusHost(String busHost)
	{
		m_busHost = busHost;
	}
	
	public void setBusPort(String busPort)
	{
		m_busPort = busPort;
	}
	
	public void setBusRetry(String busRetry)
	{
		m_busRetry = busRetry;
	}
	
	/**
	 * Passing null replaces the TRACE default, and getLogLevel then returns null.
	 */
	public void setLogLevel(LOGGER.LogLevel logLevel)
	{
		m_logLevel = logLevel;
	}
	
	public void setSupported(String supported)
	{
		m_supported = supported;
	}
	
	public void setDoCollectAnalytics(String doCollectAnalytics)
	{
		m_doCollectAnalytics = doCollectAnalytics;
	}
	
	public void setFabricPubSubConfig(PubSubConfig fabricPubSubConfig)
	{
		m_fabricPubSubConfig = fabricPubSubConfig;
	}
	
	public void setAppPubSubConfig(PubSubConfig appPubSubConfig)
	{
		m_appPubSubConfig = appPubSubConfig;
	}
	
	public void setAppRealTimeConfig(PubSubConfig appRealTimeConfig)
	{
		m_appRealTimeConfig = appRealTimeConfig;
	}
	
	public void setRemoteLoggingConfig(RemoteLoggingConfig remoteLoggingConfig)
	{
		m_remoteLoggingConfig = remoteLoggingConfig;
	}
}
