package com.zenlafen.core.common.util;

/**
 * Settings given to the engine process as system properties.
 */
public final class ConfigUtil
{
	private ConfigUtil()
	{}

	public static String getFabricDomain()
	{
		// Null when the process was started without this system property.
		return (System.getProperty("com.zenlafen.system.fabric.domain"));
	}
}
