/*
 * Stand-in for the cloud platform library, another product's.
 */
package com.zenlafen.platform.core.context;

import com.zenlafen.platform.common.interfaces.IContext;
import com.zenlafen.platform.common.interfaces.IMetadataManager;
import com.zenlafen.platform.common.literals.Types;
import com.zenlafen.platform.core.metadata.MetadataManager;

/**
 * The platform of a local install.
 */
public class Context implements IContext
{
	public static IContext newInstance()
	{
		return (new Context());
	}

	public IMetadataManager getMetadataManager(Types.MetadataType type)
	{
		return (new MetadataManager());
	}
}
