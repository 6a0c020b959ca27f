package com.zenlafen.core.common.interfaces;

/**
 * A logger handed out by the logger service.
 */
public interface ILogger
{
	/**
	 * LoggerService's logger writes this only at TRACE or INFO level.
	 */
	void info(String className, String message);
}
