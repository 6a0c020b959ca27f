/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * An engine stopped; the key is its host:port.
 */
public class EngineStoppedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public EngineStoppedEvent()
	{
		super(6, null);
	}

	public EngineStoppedEvent(String host, String port)
	{
		super(6, host + ":" + port);
	}
}
