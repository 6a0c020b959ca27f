/*
 * Stand-in for the analytics engine, another product's: keeps its folder and its running
 * instance, and collects nothing.
 */
package com.zenlafen.core.analytic.engine;

import com.zenlafen.core.analytic.common.EngineConfiguration;
import com.zenlafen.core.common.service.LOGGER;

import java.io.File;

/**
 * The analytics engine of this process.
 */
public class Engine
{
	private static final String CLASS_NAME = Engine.class.getName();
	private static Engine m_instance = null;
	private File m_directory = null;

	private Engine(File directory)
	{
		m_directory = directory;
	}

	public static synchronized void start(String directory, EngineConfiguration configuration)
	{
		File folder = new File(directory);
		folder.mkdirs();
		m_instance = new Engine(folder);
		LOGGER.forceInfo(CLASS_NAME, "analytics started[" + folder.getAbsolutePath() + "]");
	}

	public static synchronized Engine instance()
	{
		return (m_instance);
	}

	public void stop()
	{
		synchronized (Engine.class)
		{
			m_instance = null;
		}
		LOGGER.forceInfo(CLASS_NAME, "analytics stopped[" + m_directory.getAbsolutePath() + "]");
	}
}
