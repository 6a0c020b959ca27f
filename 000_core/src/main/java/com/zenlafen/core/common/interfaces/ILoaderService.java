package com.zenlafen.core.common.interfaces;

/**
 * The loader: tells its subscribers of each application it registers or unregisters.
 */
public interface ILoaderService
{
	/**
	 * The subscriber's register and unregister are called for each application.
	 */
	void subscribe(ILoaderSubscriber subscriber);
}
