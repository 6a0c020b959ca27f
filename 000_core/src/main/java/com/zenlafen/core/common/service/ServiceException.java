/*
 * Checked exception with constructors for a message, a cause, or both; the engine's parsers and
 * services wrap their I/O and XML failures in it.
 */
package com.zenlafen.core.common.service;

/**
 * Checked exception thrown by the engine's services.
 */
public class ServiceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceException(String message)
	{
		super(message);
	}

	public ServiceException(Throwable cause)
	{
		super(cause);
	}

	public ServiceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
