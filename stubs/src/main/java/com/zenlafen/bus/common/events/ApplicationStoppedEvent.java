/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * An application stopped.
 */
public class ApplicationStoppedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public ApplicationStoppedEvent()
	{
		super(8, null);
	}

	public ApplicationStoppedEvent(String key)
	{
		super(8, key);
	}
}
