/*
 * Core activator. On start it creates a LoggerService, which registers itself in the context's
 * service context, and then logs; on stop it unregisters that same instance. Its fixed start
 * priority of 1 is the value compareTo uses to order it among the activators.
 */
package com.zenlafen.core.common.activator;

import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.LoggerService;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

/**
 * Starts the logger service first, so it is registered before the activators that ask for it.
 */
public class Activator implements IActivator
{
	private static final String CLASS_NAME = Activator.class.getName();
	private static final int m_startPriority = 1;
	private LoggerService m_loggerService = null;

	public void start(ZenlaFenContext context) throws ServiceException
	{
		m_loggerService = new LoggerService();
		m_loggerService.start(context);
		LOGGER.info(CLASS_NAME, "activator started");
	}

	public void stop(ZenlaFenContext context) throws ServiceException
	{
		// Relies on start having run first, since m_loggerService is null until then.
		m_loggerService.stop(context);
		// forceInfo writes this line whatever the log level is.
		LOGGER.forceInfo(CLASS_NAME, "activator stopped");
	}

	public int getStartPriority()
	{
		return (m_startPriority);
	}

	/**
	 * Lower start priorities sort first.
	 */
	public int compareTo(Object obj)
	{
		// Against an activator of priority 5 this returns a negative number, so this one sorts
		// first; an argument that is not an IActivator makes the cast throw ClassCastException.
		return (Integer.compare(m_startPriority, ((IActivator)obj).getStartPriority()));
	}
}
