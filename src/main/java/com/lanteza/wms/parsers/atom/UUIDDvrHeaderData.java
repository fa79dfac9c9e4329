/*
 * Holds DVR header values, four long timestamps, an int duration and bitrate, and a
 * DvrEncryptionInfoHolder, and renders them all in one formatted string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public long dvrStart = 0;
	public long realStart = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public int duration = 0;
	public int bitrate = 0;
	/**
	 * Kept by reference as passed; nothing here checks it for null.
	 */
	public DvrEncryptionInfoHolder encrypts;
	
	public UUIDDvrHeaderData(long dvrStart,long realStart,long packetStart,long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}
	
	public String toString()
	{
		// Arguments follow field declaration order, so the format string from Base64.substring
		// must take seven values in this order.
		return String.format(Base64.substring("",434/127), dvrStart,realStart,packetStart,packetStart90,duration,bitrate, this.encrypts);
	}
}
