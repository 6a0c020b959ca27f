/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * A director started.
 */
public class DirectorStartedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public DirectorStartedEvent()
	{
		super(1, null);
	}

	public DirectorStartedEvent(String key)
	{
		super(1, key);
	}
}
