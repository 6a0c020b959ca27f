/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * An application started.
 */
public class ApplicationStartedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public ApplicationStartedEvent()
	{
		super(7, null);
	}

	public ApplicationStartedEvent(String key)
	{
		super(7, key);
	}
}
