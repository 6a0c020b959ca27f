/*
 * Thread that keeps the engine context and is stopped by interrupting it through shutdown; it can
 * also render a number of seconds as whole days and hours.
 */
package com.zenlafen.engine.main;

import com.zenlafen.core.common.literals.Literals;
import com.zenlafen.core.common.service.ZenlaFenContext;

public class MainMonitorThread extends Thread implements Literals
{
	private boolean		m_doRun		= true;
	private ZenlaFenContext			m_context		= null;
	private static final String             CLASS_NAME                  			= MainMonitorThread.class.getName();

	public MainMonitorThread(ZenlaFenContext context)
	{
		m_context = context;
	}

	public void run(){
	}

	public void shutdown()
	{
		interrupt();
	}
	/**
	 * Example: 90000 s gives 1 day and 25 total hours minus 24, so "1 days 1 hours"; leftover
	 * minutes are dropped.
	 */
	private String secsInDaysAndHours(long seconds)
	{
		long secondsPerDay = 24*60*60;
		long days = seconds / secondsPerDay;
		long hours = (seconds / (60*60)) - (days * 24);

		return days + " days " + hours + " hours";
	}
}
