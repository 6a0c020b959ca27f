/*
 * Stand-in for the cloud platform library, another product's.
 */
package com.zenlafen.platform.common.interfaces;

import com.zenlafen.platform.common.literals.Types;

/**
 * The platform: hands out a metadata manager per metadata type.
 */
public interface IContext
{
	IMetadataManager getMetadataManager(Types.MetadataType type);
}
