/*
 * Stand-in for the reactor library, another product's: keeps the blob mime types.
 */
package com.zenlafen.core.nio.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mime types the reactor serves as binary blobs.
 */
public final class MimeTypes
{
	private static final Set<String> m_blobMimeTypeSet = ConcurrentHashMap.newKeySet();

	private MimeTypes()
	{}

	public static void setBlobMimeType(String mimeType)
	{
		m_blobMimeTypeSet.add(mimeType);
	}
}
