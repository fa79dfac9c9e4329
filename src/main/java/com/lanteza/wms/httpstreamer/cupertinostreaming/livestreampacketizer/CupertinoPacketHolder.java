/*
 * Wraps a single AMFPacket with its timecodes, codec, type and flags, or serves as a group of such
 * holders. The first holder added to a group supplies the group's packet and timecodes, and each
 * later one updates the group's duration. dataLen is a running byte total that excludes codec
 * config packets and adds 5 bytes for each AAC audio packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	/**
	 * For a group, this is the first child's packet, copied in by addHolder.
	 */
	private AMFPacket packet = null;
	private List<CupertinoPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	/**
	 * Only set for groups: it is the span from the first child's timecode to the latest child's.
	 */
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig=false;
	private boolean key=false;
	/**
	 * Counts only the non-config children added through addHolder; the packet given to a
	 * constructor is not counted.
	 */
	private int packetCount=0;
	private boolean forceFlush=false;
	private int dataLen=0;
	private IMediaCodecInfo codecInfo=null;

	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if(packet!=null)
		{
			this.dataLen +=computeDataLen(packet);
		}
	}

	/**
	 * Codec config packets add nothing to dataLen.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		
		if(packet!=null && !codecConfig)
		{
			this.dataLen +=computeDataLen(packet);
		}
	}
		
	private final int computeDataLen(AMFPacket inPacket)
	{
		// For example, a 200-byte AAC audio packet counts as 205, while a 200-byte video packet
		// counts as 200.
		int len = inPacket.getSize();
		// audio packets (type 8) with AAC (codec id 10) count 5 extra bytes
		if(inPacket.getType()==8 && FLVUtils.getAudioCodec(inPacket)==10)
		{
			len+=5;
		}
		return len;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * A config child is stored but adds neither to the count nor to dataLen. It can still be
	 * first, and then it supplies the group's packet and timecodes. With a first timecode of 1000
	 * and a new child at 1066, duration becomes 66.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if(holders==null)
			holders = new ArrayList<CupertinoPacketHolder>();

		holders.add(holder);
		
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen +=computeDataLen(holder.getPacket());
		}

		if(holders.size()==1)
		{
			this.packet = holder.packet;
			this.timecode = holder.timecode;
			this.timecode90 = holder.timecode90;
		}
		else if(holders.size()>1)
		{
			this.duration = (int)(holder.timecode-timecode);
		}

	}

	/**
	 * True as soon as holders has been created, which happens only in addHolder.
	 */
	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount ;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec=codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type=type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean isCodecConfig)
	{
		this.codecConfig=isCodecConfig;
	}
	
	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean isKey)
	{
		this.key=isKey;
	}
	
	public boolean isForceFlush()
	{
		return forceFlush;
	}
	
	public void setForceFlush(boolean isForceFlush)
	{
		this.forceFlush=isForceFlush;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the accumulated total instead of adding to it.
	 */
	public void setDataLen(int len)
	{
		this.dataLen=len;
	}
	
	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}
	
	
	public void setCodecInfo(IMediaCodecInfo info)
	{
		codecInfo=info;
	}


	public String toString()
	{
		// The format receives ten values in a fixed order, from type through dataLen, so they must
		// match the format string's placeholders.
		return String.format(Base64.substring("", 1604 / 238), type, codec,codecConfig,key,timecode,timecode90, duration,packetCount,forceFlush,dataLen);
	}
}
