/*
 * Collects one encryption entry per sample and serializes them into a single byte array, handed
 * out as one RTP fragment. Entries come either from freshly encrypted samples or from an already
 * protected track. Each add clears the cached bytes, so getFragments() and getSize() rebuild them
 * on their next call; flush() can also be called directly. Whether sub-sample counts are written
 * is decided for all entries together: once any entry has sub-samples, every entry gets a 2-byte
 * count, which is zero for entries without them. The key id, algorithm and IV length come from the
 * last added sample that named its own key.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-sample entries of a fragment's sample encryption box, one a sample in order: its IV and, when any
 * sample has them, its sub-samples (a 2-byte count, then 2-byte clear and 4-byte encrypted sizes).
 * flush() writes the entries; getFragments() hands them on.
 */
public class PlayReadySampleData
{
	/**
	 * Parallel lists indexed by sample order. A null sub-sample array means that sample has none.
	 */
	private List<byte[]> ivs = new ArrayList<byte[]>();
	private List<PlayReadySubSampleInfo[]> subSamples = new ArrayList<PlayReadySubSampleInfo[]>();
	/**
	 * Set once any entry has sub-samples and never cleared, so it also changes the layout of
	 * entries added earlier.
	 */
	private boolean hasSubSamples = false;
	private byte[] keyId = null;
	private int algorithmId = 0;
	/**
	 * Taken from the first entry's IV unless a sample names its own key. IVs of other lengths are
	 * still written at their own length.
	 */
	private int ivLen = 0;
	/**
	 * Cached serialized entries. Null means stale, which makes the next getFragments() or
	 * getSize() run flush().
	 */
	private byte[] data = null;
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	/**
	 * Adds the entry of a sample that PlayReadyUtils encrypted.
	 */
	public void add(PlayReadyEncryptionResult result)
	{
		List<PlayReadySubSampleInfo> segments = result.getSegments();
		PlayReadySubSampleInfo[] entrySubSamples = null;
		// An empty segment list counts as no sub-samples, so a sample encrypted whole stores null.
		if (segments != null && segments.size() > 0)
			entrySubSamples = segments.toArray(new PlayReadySubSampleInfo[segments.size()]);
		addEntry(result.getIv(), entrySubSamples);
	}

	/**
	 * Adds the entry of a sample of an already protected file, as its track's sample encryption boxes
	 * hold it.
	 */
	public void add(IRandomAccessReader reader, QTAtomtrak trak, long sampleNum)
	{
		PlayReadySampleInfo sampleInfo = trak.getPlayReadySampleInfo(reader, sampleNum);
		if (sampleInfo == null)
		{
			WMSLoggerFactory.getLogger(PlayReadySampleData.class).warn("PlayReadySampleData.add: no encryption entry for sample: " + sampleNum);
			// The sample is skipped, so getCount() ends up one short of the samples asked for.
			return;
		}
		if (sampleInfo.isLocalKeyId && sampleInfo.keyID != null)
		{
			keyId = sampleInfo.keyID;
			algorithmId = sampleInfo.algorithmID;
			ivLen = sampleInfo.ivSize;
		}
		addEntry(sampleInfo.iv, sampleInfo.subSample);
	}

	private void addEntry(byte[] iv, PlayReadySubSampleInfo[] entrySubSamples)
	{
		// A missing IV becomes zero length so that flush() can copy it without a null check. It
		// adds no bytes.
		if (iv == null)
			iv = new byte[0];
		if (ivLen == 0)
			ivLen = iv.length;
		ivs.add(iv);
		subSamples.add(entrySubSamples);
		if (entrySubSamples != null)
			hasSubSamples = true;
		data = null;
	}

	/**
	 * Writes the entries added so far.
	 */
	public void flush()
	{
		// Sizes are summed first so the buffer is allocated once. For example, two 8-byte IVs, the
		// first with two sub-samples and the second with none, give 8 + 2 + 12 + 8 + 2 = 32 bytes.
		int size = 0;
		for (int i = 0; i < ivs.size(); i++)
		{
			size += ivs.get(i).length;
			if (hasSubSamples)
			{
				PlayReadySubSampleInfo[] entrySubSamples = subSamples.get(i);
				size += 2 + (entrySubSamples == null ? 0 : entrySubSamples.length * 6);
			}
		}

		byte[] buffer = new byte[size];
		int pos = 0;
		for (int i = 0; i < ivs.size(); i++)
		{
			byte[] iv = ivs.get(i);
			System.arraycopy(iv, 0, buffer, pos, iv.length);
			pos += iv.length;
			if (hasSubSamples)
			{
				PlayReadySubSampleInfo[] entrySubSamples = subSamples.get(i);
				int count = (entrySubSamples == null) ? 0 : entrySubSamples.length;
				BufferUtils.intToByteArray(count, buffer, pos, 2);
				pos += 2;
				// Each sub-sample takes 6 bytes, 2 for the clear size and 4 for the encrypted
				// size, which matches the 6 counted in the size pass.
				for (int j = 0; j < count; j++)
				{
					BufferUtils.intToByteArray(entrySubSamples[j].bytesClear, buffer, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(entrySubSamples[j].bytesEncrypted, buffer, pos, 4);
					pos += 4;
				}
			}
		}

		data = buffer;
		// A new list is built on each flush, so lists handed out earlier keep the old fragment.
		// With no entries the list is empty rather than holding a zero-length fragment.
		fragments = new ArrayList<RTPPacketFragment>();
		if (data.length > 0)
			fragments.add(new RTPPacketFragment(data, 0, data.length));
	}

	private void flushIfNeeded()
	{
		if (data == null)
			flush();
	}

	/**
	 * The written entries.
	 */
	public List<RTPPacketFragment> getFragments()
	{
		flushIfNeeded();
		return fragments;
	}

	/**
	 * Size in bytes of the written entries.
	 */
	public int getSize()
	{
		flushIfNeeded();
		return data.length;
	}

	/**
	 * Number of samples.
	 */
	public int getCount()
	{
		return ivs.size();
	}

	public boolean isSubSamples()
	{
		return hasSubSamples;
	}

	/**
	 * The key id the samples name themselves, null when the track's key applies.
	 */
	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
