/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.interfaces;

/**
 * Called by the bus client with each event the bus delivers.
 */
public interface IBusClientCallback
{
	void call(IBusEvent event);
}
