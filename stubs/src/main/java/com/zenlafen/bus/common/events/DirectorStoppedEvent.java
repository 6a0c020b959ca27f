/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * A director stopped.
 */
public class DirectorStoppedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public DirectorStoppedEvent()
	{
		super(2, null);
	}

	public DirectorStoppedEvent(String key)
	{
		super(2, key);
	}
}
