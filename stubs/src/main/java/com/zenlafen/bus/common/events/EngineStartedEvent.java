/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * An engine started: its host, its port (the key is host:port) and what it supports.
 */
public class EngineStartedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;
	private String m_supported = null;

	public EngineStartedEvent()
	{
		super(5, null);
	}

	public EngineStartedEvent(String host, String port, String supported)
	{
		super(5, host + ":" + port);
		m_supported = supported;
	}

	public String toString()
	{
		return (super.toString() + " supported[" + m_supported + "]");
	}
}
