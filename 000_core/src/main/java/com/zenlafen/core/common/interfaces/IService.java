package com.zenlafen.core.common.interfaces;

import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.common.service.ZenlaFenContext;

/**
 * A service the engine starts and stops.
 */
public interface IService
{
	/**
	 * LoggerService registers itself in the context's service context here.
	 */
	void start(ZenlaFenContext context) throws ServiceException;

	void stop(ZenlaFenContext context) throws ServiceException;
}
