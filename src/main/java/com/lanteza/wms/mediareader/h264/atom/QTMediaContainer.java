/*
 * Holds the movie atom and, per track id, the QTFragmentTrakData that the parser fills through
 * getFragmentTrakData while it reads the fragments. After the whole file is read, flush moves each
 * track's gathered samples into that track's sample tables. flush does nothing unless
 * setFragmented(true) was called and a movie atom is set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A whole ISO base media (MP4/QuickTime) file as QTUtils.parseQTMediaContainer reads it: its movie atom
 * and, for a fragmented file, the samples that the movie fragments add to each track.
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Insertion order decides the order in which flush visits the tracks.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Never returns null: an unknown id gets an empty entry on first request, which flush later
	 * skips.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		Integer key = new Integer(trakId);
		QTFragmentTrakData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * Once the whole file has been read: the samples of the movie fragments go into the sample tables of
	 * their tracks, and a track whose media header gave no duration gets theirs.
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;
		for (QTFragmentTrakData trakData : fragmentTrakData.values())
		{
			// Tracks with no samples, an id missing from moov, or a missing mdia, minf or stbl are
			// passed over, and their gathered data goes unused.
			if (trakData.getSampleCount() <= 0)
				continue;
			QTAtomtrak trak = moovAtom.getTrackById(trakData.getTrakId());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;
			long duration = trakData.flush(stbl);
			// A positive duration from the media header is kept; the sum of the fragment durations
			// is used only in its place.
			if (trak.getMdiaAtom().getDuration() <= 0)
				trak.getMdiaAtom().setDuration(duration);
		}
	}
}
