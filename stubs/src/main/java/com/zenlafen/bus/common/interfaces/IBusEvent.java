/*
 * Stand-in for the message bus's client library: the engine's bus client and its events are
 * another product's, not rebuilt here.
 */
package com.zenlafen.bus.common.interfaces;

import java.io.Serializable;

/**
 * An event carried by the bus. The type says what happened, the key whom it is about, and the
 * event type what the bus is doing with it (2: delivering it to a subscriber).
 */
public interface IBusEvent extends Serializable
{
	int getType();

	String getKey();

	int getEventType();
}
