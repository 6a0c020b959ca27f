/*
 * Stand-in for a remote logging service, another product's server: a local one that logs its
 * set-up.
 */
package com.zenlafen.remote.logging;

import com.zenlafen.core.common.interfaces.IRemoteLoggingService;
import com.zenlafen.core.common.service.LOGGER;

/**
 * A remote logging service inside this process.
 */
public class LocalRemoteLoggingService implements IRemoteLoggingService
{
	private static final String CLASS_NAME = LocalRemoteLoggingService.class.getName();

	public IRemoteLoggingService initialize(RemoteLoggingConfig config)
	{
		LOGGER.forceInfo(CLASS_NAME, "remote logging initialized class[" + config.getClassName() + "]");
		return (this);
	}
}
