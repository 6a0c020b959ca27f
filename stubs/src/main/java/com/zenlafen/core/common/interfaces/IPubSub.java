/*
 * Stand-in for the pub/sub service's interface, another product's: only the stand-in
 * com.zenlafen.pubsub.LocalPubSub implements it.
 */
package com.zenlafen.core.common.interfaces;

import com.zenlafen.pubsub.PubSubConfig;

/**
 * A publish/subscribe service, set up from its configuration.
 */
public interface IPubSub
{
	IPubSub initialize(PubSubConfig config) throws Exception;
}
