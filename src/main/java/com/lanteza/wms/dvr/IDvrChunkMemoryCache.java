/*
 * init binds the cache to its store before use. Chunks are added and looked up by their manifest
 * chunk entry.
 */
package com.lanteza.wms.dvr;

/**
 * Keeps recently stored or read chunks of a store in memory.
 */
public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);

	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);

	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}
