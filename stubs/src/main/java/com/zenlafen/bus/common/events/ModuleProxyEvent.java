/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * A module proxy message.
 */
public class ModuleProxyEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public ModuleProxyEvent()
	{
		super(12, null);
	}

	public ModuleProxyEvent(String key)
	{
		super(12, key);
	}
}
