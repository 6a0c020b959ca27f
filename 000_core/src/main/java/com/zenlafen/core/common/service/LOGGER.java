/*
 * Static logger with one shared level, INFO by default. Each public method checks the level before
 * it calls write, which puts a timestamp, a level tag, the thread name, the class name and the
 * message on one line of System.out.
 */
package com.zenlafen.core.common.service;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The engine's logger: writes one line per message to System.out. Info lines are written at
 * TRACE and INFO, warnings up to WARN, errors always; the force* methods write whatever the level.
 */
public final class LOGGER
{
	public enum LogLevel { TRACE, INFO, WARN, ERROR }

	/**
	 * Volatile, so a level set on one thread is seen by the others.
	 */
	private static volatile LogLevel m_logLevel = LogLevel.INFO;

	private LOGGER()
	{}

	public static void setLogLevel(LogLevel logLevel)
	{
		m_logLevel = logLevel;
		// The level change itself is always written, whatever the new level is.
		write("INFO", LOGGER.class.getName(), "log level[" + logLevel + "]");
	}

	public static boolean isInfo()
	{
		// The enum order is TRACE, INFO, WARN, ERROR, so TRACE or INFO lets info lines through; at
		// WARN, info lines are dropped and warnings still pass.
		return (m_logLevel.compareTo(LogLevel.INFO) <= 0);
	}

	public static void info(String className, String message)
	{
		if (isInfo())
			write("INFO", className, message);
	}

	public static void warn(String className, String message)
	{
		if (m_logLevel.compareTo(LogLevel.WARN) <= 0)
			write("WARN", className, message);
	}

	public static void error(String className, String message)
	{
		write("ERROR", className, message);
	}

	public static void forceInfo(String className, String message)
	{
		write("INFO", className, message);
	}

	public static void forceWarn(String className, String message)
	{
		write("WARN", className, message);
	}

	public static void logStackTrace(Throwable t)
	{
		// Locking System.out keeps the error line and its stack trace together for any writer that
		// also locks System.out.
		synchronized (System.out)
		{
			write("ERROR", LOGGER.class.getName(), String.valueOf(t));
			t.printStackTrace(System.out);
		}
	}

	private static void write(String level, String className, String message)
	{
		// A new SimpleDateFormat is made on each call, since that class is not thread-safe and
		// write runs on any thread.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + className + " : " + message);
	}
}
