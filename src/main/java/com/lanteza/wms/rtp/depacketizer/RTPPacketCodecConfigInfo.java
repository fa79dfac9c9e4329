/*
 * Plain holder whose public fields stay null until set; each PPS is kept as its own array.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// H.264 parameter sets found in a frame: one SPS and its PPSs
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;
}
