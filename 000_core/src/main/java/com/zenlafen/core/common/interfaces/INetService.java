package com.zenlafen.core.common.interfaces;

/**
 * The net service: hands its subscribers to every reactor server it starts.
 */
public interface INetService
{
	/**
	 * INetSubscriber declares no methods, so any class can implement it.
	 */
	void subscribe(INetSubscriber subscriber);
}
