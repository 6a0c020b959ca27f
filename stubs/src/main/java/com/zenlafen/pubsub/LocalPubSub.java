/*
 * Stand-in for a pub/sub service, another product's server: a local one that keeps its
 * configuration and logs its set-up.
 */
package com.zenlafen.pubsub;

import com.zenlafen.core.common.interfaces.IPubSub;
import com.zenlafen.core.common.service.LOGGER;

/**
 * A pub/sub service inside this process.
 */
public class LocalPubSub implements IPubSub
{
	private static final String CLASS_NAME = LocalPubSub.class.getName();
	private PubSubConfig m_config = null;

	public IPubSub initialize(PubSubConfig config)
	{
		m_config = config;
		LOGGER.forceInfo(CLASS_NAME, "pubsub initialized process[" + m_config.getProcessName() + "]");
		return (this);
	}
}
