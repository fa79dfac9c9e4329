/*
 * Public mutable fields with tfhd-style defaults: description index 1 and every other field 0.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The state of one track fragment (traf) while QTUtils reads it: the track fragment header (tfhd) defaults
 * and where this fragment's samples start in the track.
 */
public class QTFragmentMfhdData
{
	/**
	 * The track id this state belongs to, as given to the constructor.
	 */
	public int trakId = 0;

	// track sample number of the first sample of this fragment, and samples of its runs so far
	public long startSampleOffset = 0;
	public long trunSampleOffset = 0;

	// tfhd fields
	public long base_data_offset = 0;
	/**
	 * Sample description indexes count from 1, so 1 is the first description.
	 */
	public int sample_description_index = 1;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;

	// a run whose data offset is only known once the mdat atom has been found
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
