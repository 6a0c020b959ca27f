package com.zenlafen.core.common.util;

/**
 * Reads typed values from setting strings.
 */
public final class PropertiesUtil
{
	private PropertiesUtil()
	{}

	/**
	 * Returns true or false for "true" or "false" in any case, ignoring surrounding blanks, and
	 * the default for anything else, null included.
	 */
	public static boolean getBoolean(boolean defaultValue, String value)
	{
		if (value == null)
			return (defaultValue);

		String s = value.trim();
		if (s.equalsIgnoreCase("true"))
			return (true);
		if (s.equalsIgnoreCase("false"))
			return (false);

		// "yes", "1" and "" all give the default.
		return (defaultValue);
	}
}
