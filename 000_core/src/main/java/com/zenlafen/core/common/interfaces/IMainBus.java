package com.zenlafen.core.common.interfaces;

/**
 * The engine's link to the message bus.
 */
public interface IMainBus
{
	void subscribe(Object event, IMainBusCallback callback);

	/**
	 * Callbacks subscribed to this event's type are called with it.
	 */
	void publish(Object event);
}
