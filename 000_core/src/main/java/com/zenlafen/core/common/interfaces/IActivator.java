package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

/**
 * Named in the Activator entry of a lib/ jar's manifest; Main sorts the activators and starts
 * them in order of start priority, lowest first.
 */
@SuppressWarnings("rawtypes")
public interface IActivator extends Comparable
{
	void start(ZenlaFenContext context) throws ServiceException;

	void stop(ZenlaFenContext context) throws ServiceException;

	/**
	 * Lower values start earlier; compareTo should order by this value so the sort agrees.
	 */
	int getStartPriority();
}
