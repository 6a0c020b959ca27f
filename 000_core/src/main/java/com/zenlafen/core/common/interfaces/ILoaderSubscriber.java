package com.zenlafen.core.common.interfaces;

/**
 * Told by the loader of each application it registers or unregisters.
 */
public interface ILoaderSubscriber
{
	/**
	 * The application's getters give its domain, context and path.
	 */
	void register(IApplication application);

	void unregister(IApplication application);
}
