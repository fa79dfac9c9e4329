/*
 * The constructor reads the tables of trak's stbl, checks that they are enough to locate samples,
 * counts the samples and stands on sample 0. locate alone computes the per-sample fields, and
 * setSample, moveNext and movePrev all go through it. An unindexed cursor walks table entries
 * outward from its current entries, which is cheap for neighbouring samples; an indexed one
 * binary-searches prebuilt arrays of each entry's first sample. copy shares the tables but gets
 * its own position.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Cursor over the samples of one track (ISO 14496-12 sample tables of its stbl atom): the decode time
 * (stts), composition offset (ctts), sample description and chunk (stsc), file position (stco/co64, stsz),
 * size (stsz) and sync flag (stss) of the sample it stands on. Samples are counted from 0 here, the tables
 * count them from 1. Moving to the next or previous sample walks the tables from where the cursor stands;
 * an indexed cursor also keeps the first sample of each table entry to find any sample directly.
 */
public class QTMediaCursor implements Cloneable
{
	/**
	 * Stays 0 without a media header, and the cursor then has no samples.
	 */
	private long timescale = 0;
	private long sampleCount = 0;
	/**
	 * When positive, every sample has this size and the stsz table is not read.
	 */
	private long fixedSampleSize = 0;

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer cttsValues = null;
	/**
	 * Null means every sample is a sync sample.
	 */
	private IFastLongBuffer syncSamples = null;
	private IFastLongBuffer chunkOffsets = null;

	// indexed cursors: first sample of each stts, ctts and stsc entry, first decode time of each stts entry
	private long[] sttsFirstSamples = null;
	private long[] sttsFirstTimes = null;
	private long[] cttsFirstSamples = null;
	private long[] stscFirstSamples = null;

	// position
	private long sample = -1;
	private boolean atEnd = false;
	/**
	 * Current stts entry with its first sample and first decode time; unindexed walks update these
	 * incrementally, and ctts and stsc keep the same kind of state.
	 */
	private int sttsEntry = 0;
	private long sttsFirst = 0;
	private long sttsTime = 0;
	private int cttsEntry = 0;
	private long cttsFirst = 0;
	private int stscEntry = 0;
	private long stscFirst = 0;
	private long chunk = -1;
	/**
	 * -1 when the chunk number falls outside the chunk offset table.
	 */
	private long fileLoc = -1;
	private int size = 0;
	private long timecode = 0;
	private int ctts = 0;
	private int sampleDesc = 0;

	public QTMediaCursor(QTAtomtrak trak, boolean indexed)
	{
		QTAtomstbl stbl = null;
		if (trak != null && trak.getMdiaAtom() != null)
		{
			timescale = trak.getMdiaAtom().getTimescale();
			if (trak.getMdiaAtom().getMinfAtom() != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			sampleSizes = stbl.getSampleSizes();
			sampleToChunk = stbl.getSampleToChunk();
			cttsValues = stbl.getCttsValues();
			syncSamples = stbl.getSyncSamples();
			chunkOffsets = stbl.getChunkOffsets();
			fixedSampleSize = stbl.getSampleSize();
		}
		// An empty ctts or stss is treated as absent, so an empty stss makes every sample a sync
		// sample.
		if (cttsValues != null && cttsValues.length() <= 0)
			cttsValues = null;
		if (syncSamples != null && syncSamples.length() <= 0)
			syncSamples = null;

		// If any needed table or the timescale is missing, sampleCount stays 0 and the cursor is
		// always at end.
		boolean usable = timescale > 0 && timeToSample != null && timeToSample.length() > 0 && sampleToChunk != null && sampleToChunk.length() > 0
				&& chunkOffsets != null && chunkOffsets.length() > 0 && (fixedSampleSize > 0 || sampleSizes != null);
		if (usable)
		{
			// The count comes from the stsz entries when sizes vary, and otherwise from the sum of
			// the stts counts.
			if (fixedSampleSize <= 0)
				sampleCount = sampleSizes.length();
			else
			{
				for (int e = 0; e < timeToSample.length(); e++)
					sampleCount += sttsCount(e);
			}
		}
		if (indexed && sampleCount > 0)
			buildIndexes();
		if (sampleCount > 0)
			locate(0);
	}

	private void buildIndexes()
	{
		int n = timeToSample.length();
		// Running sums: stts entries (3 samples, delta 10) and (2, delta 20) give first samples
		// {0,3} and first times {0,30}.
		sttsFirstSamples = new long[n];
		sttsFirstTimes = new long[n];
		long first = 0;
		long time = 0;
		for (int e = 0; e < n; e++)
		{
			sttsFirstSamples[e] = first;
			sttsFirstTimes[e] = time;
			first += sttsCount(e);
			time += sttsCount(e) * sttsDelta(e);
		}

		if (cttsValues != null)
		{
			n = cttsValues.length();
			cttsFirstSamples = new long[n];
			first = 0;
			for (int e = 0; e < n; e++)
			{
				cttsFirstSamples[e] = first;
				first += cttsCount(e);
			}
		}

		n = sampleToChunk.length();
		stscFirstSamples = new long[n];
		first = 0;
		for (int e = 0; e < n; e++)
		{
			stscFirstSamples[e] = first;
			// The last stsc entry runs to the end of the track, and stscSamples needs a following
			// entry, so no span is summed for it.
			if (e < n - 1)
				first += stscSamples(e);
		}
	}

	private long sttsCount(int e)
	{
		return timeToSample.get(e, 0) & 0xFFFFFFFFL;
	}

	private long sttsDelta(int e)
	{
		return timeToSample.get(e, 1) & 0xFFFFFFFFL;
	}

	private long cttsCount(int e)
	{
		return cttsValues.get(e, 0) & 0xFFFFFFFFL;
	}

	private long stscFirstChunk(int e)
	{
		return sampleToChunk.get(e, 0) & 0xFFFFFFFFL;
	}

	private long stscSamplesPerChunk(int e)
	{
		// At least 1, so the divisions in locate never divide by zero.
		return Math.max(1, sampleToChunk.get(e, 1) & 0xFFFFFFFFL);
	}

	// samples of the chunks of stsc entry e (not the last)
	private long stscSamples(int e)
	{
		// For entries starting at chunks 1 and 3 with 2 samples per chunk, the first entry covers
		// 4 samples.
		return (stscFirstChunk(e + 1) - stscFirstChunk(e)) * stscSamplesPerChunk(e);
	}

	private int sizeOf(long s)
	{
		return fixedSampleSize > 0 ? (int)fixedSampleSize : sampleSizes.get((int)s);
	}

	// last entry whose first sample (or time) is at or before value
	private static int entryOf(long[] firsts, long value)
	{
		// mid rounds up so that low always advances; for firsts {0,3,8}, value 5 gives 1, value 8
		// gives 2, and anything below 3 gives 0.
		int low = 0;
		int high = firsts.length - 1;
		while (low < high)
		{
			int mid = (low + high + 1) >>> 1;
			if (firsts[mid] <= value)
				low = mid;
			else
				high = mid - 1;
		}
		return low;
	}

	// stands the cursor on sample s (0 <= s < sampleCount)
	private void locate(long s)
	{
		// The previous position is saved before it is overwritten, for the sequential file offset
		// shortcut below.
		long prevSample = sample;
		long prevChunk = chunk;
		long prevFileLoc = fileLoc;
		int prevSize = size;

		// decode time
		if (sttsFirstSamples != null)
		{
			sttsEntry = entryOf(sttsFirstSamples, s);
			sttsFirst = sttsFirstSamples[sttsEntry];
			sttsTime = sttsFirstTimes[sttsEntry];
		}
		else
		{
			// Walks back while s lies before the entry, then forward while s lies past it; the
			// last entry takes any samples beyond the table's total.
			while (sttsEntry > 0 && s < sttsFirst)
			{
				sttsEntry--;
				sttsFirst -= sttsCount(sttsEntry);
				sttsTime -= sttsCount(sttsEntry) * sttsDelta(sttsEntry);
			}
			int n = timeToSample.length();
			while (sttsEntry < n - 1 && s >= sttsFirst + sttsCount(sttsEntry))
			{
				sttsFirst += sttsCount(sttsEntry);
				sttsTime += sttsCount(sttsEntry) * sttsDelta(sttsEntry);
				sttsEntry++;
			}
		}
		// With entries (3,10) and (2,20), sample 4 is in entry 1 (first 3, time 30), giving 30 +
		// 1*20 = 50.
		timecode = sttsTime + (s - sttsFirst) * sttsDelta(sttsEntry);

		// composition offset
		ctts = 0;
		if (cttsValues != null)
		{
			if (cttsFirstSamples != null)
			{
				cttsEntry = entryOf(cttsFirstSamples, s);
				cttsFirst = cttsFirstSamples[cttsEntry];
			}
			else
			{
				while (cttsEntry > 0 && s < cttsFirst)
				{
					cttsEntry--;
					cttsFirst -= cttsCount(cttsEntry);
				}
				int n = cttsValues.length();
				while (cttsEntry < n - 1 && s >= cttsFirst + cttsCount(cttsEntry))
				{
					cttsFirst += cttsCount(cttsEntry);
					cttsEntry++;
				}
			}
			// A sample beyond the samples the ctts table covers keeps offset 0.
			if (s < cttsFirst + cttsCount(cttsEntry))
				ctts = cttsValues.get(cttsEntry, 1);
		}

		// chunk and sample description
		if (stscFirstSamples != null)
		{
			stscEntry = entryOf(stscFirstSamples, s);
			stscFirst = stscFirstSamples[stscEntry];
		}
		else
		{
			while (stscEntry > 0 && s < stscFirst)
			{
				stscEntry--;
				stscFirst -= stscSamples(stscEntry);
			}
			int n = sampleToChunk.length();
			while (stscEntry < n - 1 && s >= stscFirst + stscSamples(stscEntry))
			{
				stscFirst += stscSamples(stscEntry);
				stscEntry++;
			}
		}
		long samplesPerChunk = stscSamplesPerChunk(stscEntry);
		long entryChunk = stscFirstChunk(stscEntry) - 1;
		// With entries at chunks 1 (2 per chunk) and 3 (3 per chunk), sample 5 is in entry 1
		// (first sample 4, entryChunk 2), giving chunk 2 + (5-4)/3 = 2, whose first sample is 4.
		chunk = entryChunk + (s - stscFirst) / samplesPerChunk;
		long chunkFirstSample = stscFirst + (chunk - entryChunk) * samplesPerChunk;
		// Stored 0-based, one less than the table's index.
		sampleDesc = (int)(sampleToChunk.get(stscEntry, 2) & 0xFFFFFFFFL) - 1;

		// position in the file
		size = sizeOf(s);
		// The next sample in the same chunk starts where the previous one ended; any other sample
		// takes its chunk's offset plus the sizes of the samples before it in that chunk.
		if (chunk == prevChunk && s == prevSample + 1 && prevFileLoc >= 0)
			fileLoc = prevFileLoc + prevSize;
		else if (chunk >= 0 && chunk < chunkOffsets.length())
		{
			fileLoc = chunkOffsets.get((int)chunk);
			for (long k = chunkFirstSample; k < s; k++)
				fileLoc += sizeOf(k);
		}
		else
			fileLoc = -1;

		sample = s;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		// Also true for a cursor that has no samples, or that was never located or has moved past
		// the last sample.
		return atEnd || sampleCount <= 0 || sample < 0 || sample >= sampleCount;
	}

	public void setAtEnd(boolean atEnd)
	{
		this.atEnd = atEnd;
	}

	public void setSample(long s)
	{
		atEnd = false;
		if (sampleCount <= 0)
			return;
		if (s < 0)
			s = 0;
		// Past the end the cursor does not call locate, so timecode, size and the other fields
		// keep the previous sample's values.
		if (s >= sampleCount)
			sample = sampleCount;
		else if (s != sample)
			locate(s);
	}

	/**
	 * Stands the cursor on sample number sampleNumber, counted from 1 as the sample tables and hint
	 * samples count them; false where the track has no such sample.
	 */
	public boolean moveToSample(int sampleNumber)
	{
		if (sampleNumber < 1 || sampleNumber > sampleCount)
			return false;
		setSample(sampleNumber - 1);
		return true;
	}

	public void moveNext()
	{
		if (isAtEnd())
			return;
		if (sample + 1 >= sampleCount)
			sample = sampleCount;
		else
			locate(sample + 1);
	}

	public void movePrev()
	{
		if (sampleCount <= 0)
			return;
		// Stepping back from the first sample sets atEnd with sample still 0, and moveNext then
		// does nothing until setSample clears atEnd; from past the end, min brings the cursor to
		// the last sample.
		if (sample <= 0)
			atEnd = true;
		else
			locate(Math.min(sample, sampleCount) - 1);
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getCTTS()
	{
		return ctts;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	public int getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isSyncSample()
	{
		if (syncSamples == null)
			return true;
		// The table counts from 1, hence sample + 1; the binary search relies on stss being in
		// ascending order.
		return syncSamples.binarySearch(sample + 1) >= 0;
	}

	/**
	 * Decode time of sample s; the end of the track for s equal to the sample count, -1 for no sample.
	 */
	public long sampleToTimecode(long s)
	{
		// Ignores the cursor position; s beyond the table is extended with the last entry's delta,
		// so with (3,10) and (2,20), s = 5 gives 30 + 2*20 = 70.
		if (sampleCount <= 0 || s < 0)
			return -1;
		int e = 0;
		long first = 0;
		long time = 0;
		if (sttsFirstSamples != null)
		{
			e = entryOf(sttsFirstSamples, s);
			first = sttsFirstSamples[e];
			time = sttsFirstTimes[e];
		}
		else
		{
			int n = timeToSample.length();
			while (e < n - 1 && s >= first + sttsCount(e))
			{
				first += sttsCount(e);
				time += sttsCount(e) * sttsDelta(e);
				e++;
			}
		}
		return time + (s - first) * sttsDelta(e);
	}

	/**
	 * The last sample whose decode time is at or before timecode.
	 */
	public long timecodeToSample(long timecode)
	{
		if (sampleCount <= 0)
			return -1;
		if (timecode <= 0)
			return 0;
		int n = timeToSample.length();
		int e = 0;
		long first = 0;
		long time = 0;
		if (sttsFirstTimes != null)
		{
			e = entryOf(sttsFirstTimes, timecode);
			first = sttsFirstSamples[e];
			time = sttsFirstTimes[e];
		}
		else
		{
			// An entry is left once timecode reaches the end of its time span.
			while (e < n - 1 && timecode >= time + sttsCount(e) * sttsDelta(e))
			{
				first += sttsCount(e);
				time += sttsCount(e) * sttsDelta(e);
				e++;
			}
		}
		long delta = sttsDelta(e);
		// An entry with delta 0 yields its first sample.
		long s = first + (delta > 0 ? (timecode - time) / delta : 0);
		// Within an inner entry the result is held to that entry: with (3,10) and (2,20), timecode
		// 25 gives 2 and timecode 45 gives 3 + 15/20 = 3.
		if (e < n - 1)
			s = Math.min(s, first + sttsCount(e) - 1);
		return Math.max(0, Math.min(s, sampleCount - 1));
	}

	/**
	 * A sync sample near sample s: seekMode 1 the last at or before it, 2 the first at or after it (else the
	 * last before), 3 the nearer of the two.
	 */
	public long findKeySample(long s, int seekMode)
	{
		if (sampleCount <= 0 || s < 0)
			return -1;
		if (s >= sampleCount)
			s = sampleCount - 1;
		if (syncSamples == null)
			return s;
		// Found means sample s is itself a sync sample.
		int idx = syncSamples.binarySearch(s + 1);
		if (idx >= 0)
			return s;
		// A negative result is read as -(insertion point)-1; for sync samples {1,11,21} and s = 14
		// the insertion point is 2, giving before 10 and after 20 (0-based).
		int ins = -idx - 1;
		long before = ins > 0 ? syncSamples.get(ins - 1) - 1 : -1;
		long after = ins < syncSamples.length() ? syncSamples.get(ins) - 1 : -1;
		switch (seekMode)
		{
			case 2:
				return after >= 0 ? after : before;
			case 3:
				if (before < 0)
					return after;
				if (after < 0)
					return before;
				// In the example, 14-10 = 4 <= 20-14 = 6, so 10 is chosen; a tie also goes to the
				// earlier sample.
				return (s - before) <= (after - s) ? before : after;
			default:
				return before >= 0 ? before : after;
		}
	}

	public int getKeyFrameCount()
	{
		// Without stss every sample counts as a key frame.
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.length();
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		if (syncSamples == null)
			return index;
		return syncSamples.get(index) - 1;
	}

	public long getTotalTrackSize()
	{
		if (fixedSampleSize > 0)
			return fixedSampleSize * sampleCount;
		long total = 0;
		for (int s = 0; s < sampleCount; s++)
			total += sampleSizes.get(s) & 0xFFFFFFFFL;
		return total;
	}

	/**
	 * Negative, zero or positive as the decode time of this cursor's sample is before, at or after other's.
	 */
	public int compareTime(QTMediaCursor other)
	{
		// Cross-multiplies to compare across timescales without dividing: 180000 at 90000 and
		// 88200 at 44100 give equal products, so 0.
		long a = timecode * other.timescale;
		long b = other.timecode * timescale;
		return a < b ? -1 : (a > b ? 1 : 0);
	}

	public QTMediaCursor copy()
	{
		try
		{
			// Object.clone is shallow: the copy shares the tables and index arrays but has its own
			// position fields.
			return (QTMediaCursor)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	// takes over the position of a cursor over the same track
	public void copyFrom(QTMediaCursor other)
	{
		// Only position fields are copied, so the other cursor's entry numbers must refer to this
		// cursor's tables.
		sample = other.sample;
		atEnd = other.atEnd;
		sttsEntry = other.sttsEntry;
		sttsFirst = other.sttsFirst;
		sttsTime = other.sttsTime;
		cttsEntry = other.cttsEntry;
		cttsFirst = other.cttsFirst;
		stscEntry = other.stscEntry;
		stscFirst = other.stscFirst;
		chunk = other.chunk;
		fileLoc = other.fileLoc;
		size = other.size;
		timecode = other.timecode;
		ctts = other.ctts;
		sampleDesc = other.sampleDesc;
	}
}
