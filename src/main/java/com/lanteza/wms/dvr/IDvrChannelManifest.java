/*
 * Contract for one channel's entries, keyed by integer index through getIndexMap, with the
 * channel's own DVR time and a byte form that deserialize reads back from either an array or a
 * buffer.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The entries of one type (channel) of a DVR manifest, by index and by start time.
 */
public interface IDvrChannelManifest
{
	public void addToManifest(DvrManifestEntry entry);

	public int getType();

	public long getDvrTime();

	public void setDvrTime(long dvrTime);

	public Map<Integer, DvrManifestEntry> getIndexMap();

	public byte[] serialize(boolean metaOnly);

	public void deserialize(byte[] data);

	public void deserialize(ByteBuffer buffer);
}
