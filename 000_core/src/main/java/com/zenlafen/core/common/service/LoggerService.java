/*
 * Registers itself in the context's service context under ILoggerService's name on start, and
 * removes that entry on stop. Its single logger forwards info calls to LOGGER, so the shared log
 * level applies.
 */
package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.ILogger;
import com.zenlafen.core.common.interfaces.ILoggerService;
import com.zenlafen.core.common.interfaces.IService;

/**
 * Hands out a logger that writes through LOGGER.
 */
public class LoggerService implements ILoggerService, IService
{
	private static final String CLASS_NAME = LoggerService.class.getName();

	/**
	 * One instance serves every caller of getLogger.
	 */
	private ILogger m_logger = new ILogger()
	{
		public void info(String className, String message)
		{
			LOGGER.info(className, message);
		}
	};

	public void start(ZenlaFenContext context) throws ServiceException
	{
		// Registering under the interface name lets other services look it up with
		// ILoggerService.class.getName().
		context.serviceContext().register(ILoggerService.class.getName(), this);
		LOGGER.info(CLASS_NAME, "service started");
	}

	public void stop(ZenlaFenContext context) throws ServiceException
	{
		context.serviceContext().unregister(ILoggerService.class.getName());
		LOGGER.info(CLASS_NAME, "service stopped");
	}

	public ILogger getLogger()
	{
		return (m_logger);
	}
}
