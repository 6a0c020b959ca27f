/*
 * A bean for the monitor's list of deactivated applications; the setter keeps the caller's list
 * itself, and it is null until set.
 */
package com.zenlafen.core.common.model;

import java.util.List;

/**
 * The monitor's list of deactivated applications.
 */
public class ActivationCollection
{
	private List<ActivationNode> m_nodes = null;

	public List<ActivationNode> getNodes()
	{
		return (m_nodes);
	}

	public void setNodes(List<ActivationNode> nodes)
	{
		m_nodes = nodes;
	}
}
