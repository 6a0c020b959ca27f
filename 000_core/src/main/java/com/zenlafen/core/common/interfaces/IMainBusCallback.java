package com.zenlafen.core.common.interfaces;

/**
 * Called with each bus event of a type it subscribed to.
 */
public interface IMainBusCallback
{
	/**
	 * The event arrives typed as Object, as it was published.
	 */
	void call(Object event);
}
