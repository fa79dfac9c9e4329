/*
 * Keeps one QTFragmentMfhdData per track id, created on first request and held in insertion order,
 * so offsets are handed out in the order the fragments came. Once the mdat offset is known,
 * setMdatFileOffset walks the fragments whose runs were waiting for it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A movie fragment (moof, ISO 14496-12): where its data starts in the file and the state of each of its
 * track fragments, in the order they came.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		Integer key = new Integer(trakId);
		QTFragmentMfhdData data = fragmentTrakData.get(key);
		// The first request for a track id creates its entry, so later calls return the same
		// object.
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * The data of the runs that named no offset follows from the start of the media data atom, track
	 * fragment after track fragment.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData mfhdData : fragmentTrakData.values())
		{
			// Fragments whose runs had explicit offsets are skipped.
			if (!mfhdData.doFileoffset)
				continue;
			// Each fragment's pending chunks take offsets from where the previous fragment ended,
			// and the returned offset feeds the next one.
			offset = mediaContainer.getFragmentTrakData(mfhdData.trakId).addPendingChunkFileOffsets(offset);
			// Cleared so that a second call does not place the same runs again.
			mfhdData.doFileoffset = false;
		}
	}
}
