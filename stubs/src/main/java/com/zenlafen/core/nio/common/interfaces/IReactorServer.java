/*
 * Stand-in for the reactor library, another product's.
 */
package com.zenlafen.core.nio.common.interfaces;

import com.zenlafen.core.common.interfaces.INetSubscriber;
import com.zenlafen.core.common.service.ServiceException;
import com.zenlafen.core.nio.reactor.ReactorSelector;

import java.util.List;

/**
 * A network server for one selector.
 */
public interface IReactorServer
{
	void initialize(List<INetSubscriber> subscriberList, ReactorSelector selector) throws ServiceException;

	void shutdown();
}
