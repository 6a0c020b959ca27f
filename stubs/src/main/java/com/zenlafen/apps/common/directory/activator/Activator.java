/*
 * Stand-in for the directory service's activator: starts the in-memory directory stand-in.
 */
package com.zenlafen.apps.common.directory.activator;

import com.zenlafen.apps.common.directory.service.DirectoryService;
import com.zenlafen.core.common.interfaces.IActivator;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

/**
 * Starts the directory after the logger service and before the loader and net services.
 */
public class Activator implements IActivator
{
	private static final String CLASS_NAME = Activator.class.getName();
	private static final int m_startPriority = 2;
	private DirectoryService m_directoryService = null;

	public void start(ZenlaFenContext context) throws ServiceException
	{
		m_directoryService = new DirectoryService();
		m_directoryService.start(context);
		LOGGER.info(CLASS_NAME, "activator started");
	}

	public void stop(ZenlaFenContext context) throws ServiceException
	{
		m_directoryService.stop(context);
		LOGGER.forceInfo(CLASS_NAME, "activator stopped");
	}

	public int getStartPriority()
	{
		return (m_startPriority);
	}

	public int compareTo(Object obj)
	{
		return (Integer.compare(m_startPriority, ((IActivator)obj).getStartPriority()));
	}
}
