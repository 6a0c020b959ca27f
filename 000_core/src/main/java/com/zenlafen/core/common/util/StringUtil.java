package com.zenlafen.core.common.util;

/**
 * String helpers.
 */
public final class StringUtil
{
	private StringUtil()
	{}

	/**
	 * Keeps the letters and digits only, in lower case: "00:1A:2b" gives "001a2b".
	 */
	public static String normalize(String s)
	{
		if (s == null)
			return (null);

		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			// isLetterOrDigit also keeps non-ASCII letters and digits, so "Ä-1" gives "ä1".
			if (Character.isLetterOrDigit(c))
				sb.append(Character.toLowerCase(c));
		}

		return (sb.toString());
	}
}
