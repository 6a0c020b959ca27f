package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.IService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services of one engine, registered under their interface names.
 */
public class ServiceContext
{
	/**
	 * ConcurrentHashMap takes no null keys or values, so a null name or service throws
	 * NullPointerException.
	 */
	private Map<String, IService> m_serviceMap = new ConcurrentHashMap<String, IService>();

	public void register(String name, IService service)
	{
		// A second register under the same name replaces the first.
		m_serviceMap.put(name, service);
	}

	public void unregister(String name)
	{
		m_serviceMap.remove(name);
	}

	/**
	 * Returns the service registered under the name, null when there is none.
	 */
	public IService getService(String name)
	{
		return (m_serviceMap.get(name));
	}
}
