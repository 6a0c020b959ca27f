/*
 * Stand-in for the directory service, another product's server: keeps the records in memory,
 * by key, and logs each put.
 */
package com.zenlafen.apps.common.directory.service;

import com.zenlafen.apps.common.directory.model.Engine;
import com.zenlafen.apps.common.directory.model.JVM;
import com.zenlafen.apps.common.directory.model.Machine;
import com.zenlafen.core.common.interfaces.IDirectoryService;
import com.zenlafen.core.common.interfaces.IService;
import com.zenlafen.core.common.service.LOGGER;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory directory, registered as IDirectoryService.
 */
public class DirectoryService implements IDirectoryService, IService
{
	private static final String CLASS_NAME = DirectoryService.class.getName();
	private Map<String, Object> m_recordMap = new ConcurrentHashMap<String, Object>();

	public void start(ZenlaFenContext context) throws ServiceException
	{
		context.serviceContext().register(IDirectoryService.class.getName(), this);
		LOGGER.info(CLASS_NAME, "service started");
	}

	public void stop(ZenlaFenContext context) throws ServiceException
	{
		context.serviceContext().unregister(IDirectoryService.class.getName());
		LOGGER.info(CLASS_NAME, "service stopped");
	}

	public void putMachine(String key, Machine machine)
	{
		put("machine", key, machine);
	}

	public void putJvm(String key, JVM jvm)
	{
		put("jvm", key, jvm);
	}

	public void putEngine(String key, Engine engine)
	{
		put("engine", key, engine);
	}

	private void put(String kind, String key, Object record)
	{
		m_recordMap.put(kind + ":" + key, record);
		LOGGER.forceInfo(CLASS_NAME, "put " + kind + "[" + key + "] " + record);
	}
}
