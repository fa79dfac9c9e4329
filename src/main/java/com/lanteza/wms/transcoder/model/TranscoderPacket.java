/*
 * Mutable carrier for one transcoded packet: buffer and length, packet type, timecode and offset,
 * frame type, and audio sample rate and channel count, all public fields with no behavior.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public int type = 0;
	public long timecode = 0;
	public long timecodeOffset = 0L;
	
	public int frameType = 0;
	
	public int sampleRate = 0;
	public int channels = 0;
	
}
