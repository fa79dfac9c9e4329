/*
 * Wraps another AMFPacket and pairs it with a UTC time. Nearly every accessor and mutator forwards
 * to the wrapped packet, so size, type, source, sequence, timecodes and payload all live in the
 * inner packet. Only utcTime is held by this wrapper. Changes made through the wrapper therefore
 * show up on the inner packet, and the reverse.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * Extension to the {@link AMFPacket} that wraps another packet and stores
 * an associated UTC time value.
 * 
 *
 */
public class DvrAMFPacket extends AMFPacket 
{
	/**
	 * Target of every delegating call below. It is not checked for null, so each forwarded call
	 * throws NullPointerException if it is null.
	 */
	private AMFPacket packet;
	/**
	 * The only value this wrapper keeps for itself. It is independent of the inner packet's
	 * timecode and absolute timecode.
	 */
	private long utcTime;
	
	public DvrAMFPacket(AMFPacket amfPacket, long utcTime) {
		this.packet = amfPacket;
		this.utcTime = utcTime;
	}
	
	public AMFPacket clone() 
	{
		// Clones the inner packet, not this wrapper, and wraps the result again with the same
		// utcTime, so the copy is still a DvrAMFPacket.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime() 
	{
		return utcTime;
	}
	
	public void setUtcTime(long utcTime) 
	{
		// Changes only the wrapper's time. The inner packet's timecodes are left as they are.
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket() 
	{
		return packet;
	}

	public int getSize() 
	{
		return packet.getSize();
	}

	public void setSize(int size) 
	{
		packet.setSize(size);
	}

	public void truncatePacket(int newsize) 
	{
		packet.truncatePacket(newsize);
	}

	public int getMissing() 
	{
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer data) 
	{
		packet.setDataBuffer(data);
	}

	public void setDataBuffer(byte[] data) 
	{
		packet.setDataBuffer(data);
	}

	public int addData(byte[] rawdata, int datasize, int chunksize) 
	{
		return packet.addData(rawdata, datasize, chunksize);
	}

	public int getType() 
	{
		return packet.getType();
	}

	public void setType(int type) 
	{
		packet.setType(type);
	}

	public int getSrc() 
	{
		return packet.getSrc();
	}

	public void setSrc(int src) 
	{
		packet.setSrc(src);
	}

	public long getTimecode() 
	{
		return packet.getTimecode();
	}

	/**
	 * Sets both timecodes on the inner packet in one call. getTimecode and getAbsTimecode read
	 * them back from there.
	 */
	public void setTimecodes(long timecode, long absTimecode) 
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	public long getAbsTimecode() 
	{
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	public long getSeq() 
	{
		return packet.getSeq();
	}

	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	public boolean isAudio() 
	{
		return packet.isAudio();
	}

	public boolean isVideo() 
	{
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer() 
	{
		return packet.getDataBuffer();
	}

	public byte[] getData() 
	{
		return packet.getData();
	}

	public int getFirstByte() 
	{
		return packet.getFirstByte();
	}
	
	public int getSecondByte() 
	{
		return packet.getSecondByte();
	}

	
	public int addDataEx(byte[] rawdata, int datasize, int chunksize, int firstByte) 
	{
		return packet.addDataEx(rawdata, datasize, chunksize, firstByte);
	}
	
	public String toString() 
	{
		// Passes seven values in order: the inner packet's size, type, src, seq, absolute timecode
		// and timecode, then this wrapper's utcTime.
		return String.format(Base64.substring("", 47*7),
				packet.getSize(),
				packet.getType(),
				packet.getSrc(),
				packet.getSeq(),
				packet.getAbsTimecode(),
				packet.getTimecode(),
				utcTime);
	}
}
