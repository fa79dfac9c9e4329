/*
 * Public fields with no accessors. QTAtomtrak.getPlayReadySampleInfo returns these objects.
 * PlayReadySampleData.add uses algorithmID, ivSize and keyID only when isLocalKeyId is set and
 * keyID is non-null.
 */
package com.lanteza.wms.drm.playready;

/**
 * The encryption of one sample of an already protected file: its IV, its sub-samples and, where the
 * fragment names its own key, the algorithm, IV size and key id.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}
