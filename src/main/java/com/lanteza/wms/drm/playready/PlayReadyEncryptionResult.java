/*
 * Holds what encrypting one sample produced: the IV, the sample bytes as a fragment list that
 * callers fill in order through getFragments(), and the sub-sample runs. addSegment() appends one
 * clear/encrypted pair at a time.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One sample encrypted by PlayReadyUtils: the sample's bytes (clear and encrypted runs in order), the IV it
 * was encrypted with and, for video, its sub-samples.
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Pairs keep call order, and PlayReadySampleData.add copies that order unchanged into the
	 * sample's entry.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		segments.add(new PlayReadySubSampleInfo(bytesClear, bytesEncrypted));
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
