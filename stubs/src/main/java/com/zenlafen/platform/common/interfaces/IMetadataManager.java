/*
 * Stand-in for the cloud platform library, another product's.
 */
package com.zenlafen.platform.common.interfaces;

import com.zenlafen.platform.common.models.Metadata;

/**
 * Reads the metadata of the machine the engine runs on.
 */
public interface IMetadataManager
{
	Metadata getMetadata(String type) throws Exception;
}
