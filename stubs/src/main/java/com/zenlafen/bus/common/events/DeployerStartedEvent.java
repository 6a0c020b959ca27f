/*
 * Stand-in for the message bus's client library.
 */
package com.zenlafen.bus.common.events;

/**
 * A deployer started; running engines announce themselves again.
 */
public class DeployerStartedEvent extends BusEvent
{
	private static final long serialVersionUID = 1L;

	public DeployerStartedEvent()
	{
		super(3, null);
	}

	public DeployerStartedEvent(String key)
	{
		super(3, key);
	}
}
