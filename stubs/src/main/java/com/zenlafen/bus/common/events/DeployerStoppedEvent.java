/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * A deployer stopped.
 */
public class DeployerStoppedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public DeployerStoppedEvent()
	{
		super(4, null);
	}

	public DeployerStoppedEvent(String key)
	{
		super(4, key);
	}
}
