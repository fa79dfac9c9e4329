/*
 * Gathers one track's fragment samples in parallel growable arrays (duration, size, composition
 * offset), plus sync sample numbers and one chunk record per run, and flush encodes them as sample
 * table buffers. For each sample the caller calls addTimeToSample first; addSampleSize and addCTTS
 * then fill in that same last sample. Once a run's samples are in, addChunk records the run, and
 * its file offset comes later from addChunkFileOffset or addPendingChunkFileOffsets. currentSample
 * is a separate counter that only the caller advances.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

import java.util.Arrays;

/**
 * The samples of one track gathered from the track runs (trun) of all movie fragments of a fragmented file.
 * flush writes them into the track's sample tables (stts, stsz, stsc, stco, stss, ctts) as a plain file has
 * them, so that the track is read the same way. Each run is one chunk.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * Changed only by incCurrentSample; no other method here reads or changes it.
	 */
	private long currentSample = 0;

	/**
	 * Indexed by 0-based sample number; only the first sampleCount entries are valid, and
	 * ensureSampleCapacity keeps the three arrays the same length.
	 */
	private int[] durations = new int[64];
	private int[] sizes = new int[64];
	private int[] cttsOffsets = new int[64];
	private int sampleCount = 0;
	/**
	 * Set once any nonzero offset is added and never cleared; while false, flush writes no ctts
	 * table.
	 */
	private boolean hasCTTS = false;

	/**
	 * 0-based sample numbers in call order, possibly unsorted and repeated; flush sorts them and
	 * drops repeats.
	 */
	private long[] syncSamples = new long[16];
	private int syncCount = 0;

	// per chunk: first sample, sample count, sample description index (from 1), file offset (-1 until known)
	private long[] chunkFirstSample = new long[16];
	private int[] chunkSampleCount = new int[16];
	private int[] chunkSampleDesc = new int[16];
	private long[] chunkOffsets = new long[16];
	/**
	 * Number of valid entries in the four chunk arrays, which always grow together.
	 */
	private int chunkCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Opens a new sample whose size and offset stay 0 until addSampleSize or addCTTS sets them.
	 */
	public void addTimeToSample(int duration)
	{
		ensureSampleCapacity();
		durations[sampleCount] = duration;
		sizes[sampleCount] = 0;
		cttsOffsets[sampleCount] = 0;
		sampleCount++;
	}

	// the size and composition offset of the sample whose duration was added last
	public void addSampleSize(int size)
	{
		// With no sample added yet, the size is dropped.
		if (sampleCount > 0)
			sizes[sampleCount - 1] = size;
	}

	public void addCTTS(int offset)
	{
		if (sampleCount > 0)
			cttsOffsets[sampleCount - 1] = offset;
		if (offset != 0)
			hasCTTS = true;
	}

	public void addSyncSample(long sample)
	{
		// Doubles the array when it is full, so appends cost amortised constant time.
		if (syncCount >= syncSamples.length)
		{
			long[] tmp = new long[syncSamples.length * 2];
			System.arraycopy(syncSamples, 0, tmp, 0, syncCount);
			syncSamples = tmp;
		}
		syncSamples[syncCount++] = sample;
	}

	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		if (chunkCount >= chunkOffsets.length)
		{
			int len = chunkOffsets.length * 2;
			long[] firsts = new long[len];
			int[] counts = new int[len];
			int[] descs = new int[len];
			long[] offsets = new long[len];
			System.arraycopy(chunkFirstSample, 0, firsts, 0, chunkCount);
			System.arraycopy(chunkSampleCount, 0, counts, 0, chunkCount);
			System.arraycopy(chunkSampleDesc, 0, descs, 0, chunkCount);
			System.arraycopy(chunkOffsets, 0, offsets, 0, chunkCount);
			chunkFirstSample = firsts;
			chunkSampleCount = counts;
			chunkSampleDesc = descs;
			chunkOffsets = offsets;
		}
		// The run's samples must already have been added: with 10 samples so far and a run of 4,
		// the run starts at sample 6.
		chunkFirstSample[chunkCount] = this.sampleCount - sampleCount;
		chunkSampleCount[chunkCount] = sampleCount;
		// A description index of 0 or below is stored as 1.
		chunkSampleDesc[chunkCount] = sampleDescIndex <= 0 ? 1 : sampleDescIndex;
		// -1 marks the offset as unknown until addChunkFileOffset or addPendingChunkFileOffsets
		// sets it.
		chunkOffsets[chunkCount] = -1;
		chunkCount++;
	}

	// file offset of the chunk added last
	public void addChunkFileOffset(long offset)
	{
		if (chunkCount > 0)
			chunkOffsets[chunkCount - 1] = offset;
	}

	/**
	 * Gives the chunks whose offset is not yet known consecutive offsets from dataOffset on, in the order of
	 * their runs; returns the offset after their data.
	 */
	public long addPendingChunkFileOffsets(long dataOffset)
	{
		long offset = dataOffset;
		for (int c = 0; c < chunkCount; c++)
		{
			// Chunks with a known offset neither move nor advance the running offset; for example,
			// pending runs of 100+50 and 30 bytes from 1000 get 1000 and 1150, and 1180 is
			// returned.
			if (chunkOffsets[c] >= 0)
				continue;
			chunkOffsets[c] = offset;
			for (int s = 0; s < chunkSampleCount[c]; s++)
				offset += sizes[(int)chunkFirstSample[c] + s];
		}
		return offset;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	/**
	 * Writes the gathered samples into the sample tables of stbl; returns the track duration in its timescale.
	 */
	public long flush(QTAtomstbl stbl)
	{
		// Sum of all durations read as unsigned 32-bit values, returned as the track duration.
		long duration = 0;

		// stts: runs of equal durations
		byte[] buf = new byte[sampleCount * 8];
		int entries = 0;
		for (int s = 0; s < sampleCount; s++)
		{
			duration += durations[s] & 0xFFFFFFFFL;
			// A duration equal to the last entry's delta raises that entry's count instead of
			// opening a new entry.
			if (entries > 0 && BufferUtils.byteArrayToInt(buf, (entries - 1) * 8 + 4, 4) == durations[s])
				BufferUtils.intToByteArray(BufferUtils.byteArrayToInt(buf, (entries - 1) * 8, 4) + 1, buf, (entries - 1) * 8, 4);
			else
			{
				BufferUtils.intToByteArray(1, buf, entries * 8, 4);
				BufferUtils.intToByteArray(durations[s], buf, entries * 8 + 4, 4);
				entries++;
			}
		}
		stbl.setTimeToSample(intTable(buf, entries * 8, 8));

		// stsz
		buf = new byte[sampleCount * 4];
		for (int s = 0; s < sampleCount; s++)
			BufferUtils.intToByteArray(sizes[s], buf, s * 4, 4);
		// A sample size of 0 means each sample's size is taken from the table that follows.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(buf, buf.length, 4));

		// stsc and co64: one entry and one offset per run
		buf = new byte[chunkCount * 12];
		byte[] offsetBuf = new byte[chunkCount * 8];
		for (int c = 0; c < chunkCount; c++)
		{
			BufferUtils.intToByteArray(c + 1, buf, c * 12, 4);
			BufferUtils.intToByteArray(chunkSampleCount[c], buf, c * 12 + 4, 4);
			BufferUtils.intToByteArray(chunkSampleDesc[c], buf, c * 12 + 8, 4);
			// A chunk whose offset is still unknown is written with offset 0.
			BufferUtils.longToByteArray(Math.max(chunkOffsets[c], 0), offsetBuf, c * 8, 8);
		}
		stbl.setSampleToChunk(intTable(buf, buf.length, 12));
		// Offsets are stored as 8-byte entries.
		FastLongDirect offsets = new FastLongDirect();
		offsets.setEntrySize(8);
		offsets.setDataSize(8);
		offsets.setData(offsetBuf);
		stbl.setChunkOffsets(offsets);

		// stss: sample numbers from 1; no table where no run marked its sync samples (all are)
		if (syncCount > 0)
		{
			// trun flags and sdtp may both mark a sample
			Arrays.sort(syncSamples, 0, syncCount);
			buf = new byte[syncCount * 4];
			int count = 0;
			for (int i = 0; i < syncCount; i++)
			{
				// Repeats sit next to each other after the sort and are skipped, so count can be
				// below syncCount; copyOf trims the buffer to the written entries.
				if (i > 0 && syncSamples[i] == syncSamples[i - 1])
					continue;
				// Stored numbers are 0-based; the table counts from 1.
				BufferUtils.intToByteArray((int)syncSamples[i] + 1, buf, count * 4, 4);
				count++;
			}
			FastLongDirect sync = new FastLongDirect();
			sync.setEntrySize(4);
			sync.setDataSize(4);
			sync.setData(Arrays.copyOf(buf, count * 4));
			stbl.setSyncSamples(sync);
		}

		// ctts: runs of equal offsets
		if (hasCTTS)
		{
			// Uses the same run-length encoding as stts, over the composition offsets.
			buf = new byte[sampleCount * 8];
			entries = 0;
			for (int s = 0; s < sampleCount; s++)
			{
				if (entries > 0 && BufferUtils.byteArrayToInt(buf, (entries - 1) * 8 + 4, 4) == cttsOffsets[s])
					BufferUtils.intToByteArray(BufferUtils.byteArrayToInt(buf, (entries - 1) * 8, 4) + 1, buf, (entries - 1) * 8, 4);
				else
				{
					BufferUtils.intToByteArray(1, buf, entries * 8, 4);
					BufferUtils.intToByteArray(cttsOffsets[s], buf, entries * 8 + 4, 4);
					entries++;
				}
			}
			stbl.setCttsValues(intTable(buf, entries * 8, 8));
		}
		return duration;
	}

	/**
	 * Copies only when the used length is below the buffer length; each field is 4 bytes and each
	 * entry is entrySize bytes.
	 */
	private static FastIntDirect intTable(byte[] buf, int len, int entrySize)
	{
		byte[] data = buf;
		if (len != buf.length)
		{
			data = new byte[len];
			System.arraycopy(buf, 0, data, 0, len);
		}
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	private void ensureSampleCapacity()
	{
		// All three arrays double together, so an index valid in one is valid in the others.
		if (sampleCount < durations.length)
			return;
		int len = durations.length * 2;
		int[] tmp = new int[len];
		System.arraycopy(durations, 0, tmp, 0, sampleCount);
		durations = tmp;
		tmp = new int[len];
		System.arraycopy(sizes, 0, tmp, 0, sampleCount);
		sizes = tmp;
		tmp = new int[len];
		System.arraycopy(cttsOffsets, 0, tmp, 0, sampleCount);
		cttsOffsets = tmp;
	}
}
