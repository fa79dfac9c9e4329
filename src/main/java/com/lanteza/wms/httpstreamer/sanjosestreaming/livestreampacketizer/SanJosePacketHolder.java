/*
 * Holds one media packet queued for packetizing: the AMF packet, its type, codec, timecode, config
 * and key flags, plus an optional metadata packet and codec info. The constructor seeds dataLen
 * with the packet's size only for non-config packets, so codec configuration data is not counted
 * as payload; setDataLen can overwrite it later. toString reports the main fields for logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class SanJosePacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;

	private long timecode = 0L;
	/**
	 * duration and packetCount are never assigned in this class, so their getters return 0.
	 */
	private int duration = 0;

	private int codec = 0;
	private int type = 0;

	private boolean codecConfig = false;
	private boolean key = false;

	private int packetCount = 0;

	private boolean forceFlush = false;

	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;

	public SanJosePacketHolder()
	{
	}

	public SanJosePacketHolder(AMFPacket packet, int type, int codec,
			boolean codecConfig, long timecode)
	{
		super();
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		// dataLen starts at 0, so this leaves it equal to the packet size, or 0 for a null or
		// config packet.
		if ((this.packet != null) && !codecConfig)
			this.dataLen += packet.getSize();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Formats type, codec, one of two strings picked by codecConfig, timecode and dataLen into a
	 * looked-up format string.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 5*63), type, codec,
				(codecConfig ? Base64.substring("", 1063/155) : Base64.substring("", 9+23)), timecode, dataLen); //$NON-NLS-1$
	}

}
