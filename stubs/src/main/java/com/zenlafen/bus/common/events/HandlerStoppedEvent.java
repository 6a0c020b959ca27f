/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * A handler stopped.
 */
public class HandlerStoppedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public HandlerStoppedEvent()
	{
		super(9, null);
	}

	public HandlerStoppedEvent(String key)
	{
		super(9, key);
	}
}
