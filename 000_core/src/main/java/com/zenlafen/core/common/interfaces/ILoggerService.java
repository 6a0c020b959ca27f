package com.zenlafen.core.common.interfaces;

/**
 * The logger service, registered by the core activator before the other activators start.
 */
public interface ILoggerService
{
	/**
	 * LoggerService returns the same logger instance on every call.
	 */
	ILogger getLogger();
}
