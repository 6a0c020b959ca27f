/*
 * Stand-in for the remote logging service's interface, another product's: only the stand-in
 * com.zenlafen.remote.logging.LocalRemoteLoggingService implements it.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.remote.logging.RemoteLoggingConfig;

/**
 * A service that ships log lines elsewhere, set up from its configuration.
 */
public interface IRemoteLoggingService
{
	IRemoteLoggingService initialize(RemoteLoggingConfig config) throws Exception;
}
