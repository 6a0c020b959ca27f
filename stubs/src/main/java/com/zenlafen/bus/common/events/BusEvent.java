/*
 * Stand-in for the message bus's client library: the base of the bus events.
 */
package com.zenlafen.bus.common.events;

import com.zenlafen.bus.common.interfaces.IBusEvent;

/**
 * A bus event. The client marks it PUBLISH or SUBSCRIBE on the way out; the bus marks it
 * DELIVER when it hands it to a subscriber.
 */
public abstract class BusEvent implements IBusEvent
{
	private static final long serialVersionUID = 1L;

	public static final int PUBLISH = 0;
	public static final int SUBSCRIBE = 1;
	public static final int DELIVER = 2;

	private int m_type = 0;
	private String m_key = null;
	private int m_eventType = PUBLISH;

	protected BusEvent(int type, String key)
	{
		m_type = type;
		m_key = key;
	}

	public int getType()
	{
		return (m_type);
	}

	public String getKey()
	{
		return (m_key);
	}

	public int getEventType()
	{
		return (m_eventType);
	}

	public void setEventType(int eventType)
	{
		m_eventType = eventType;
	}

	public String toString()
	{
		return (getClass().getSimpleName() + " type[" + m_type + "] key[" + m_key + "]");
	}
}
