/*
 * Holds either one AMF packet with its timing, codec and key flags, or a group of child holders
 * built up through addHolder. A group takes its packet, timecodes and metadata packet from its
 * first child. It adds up packet count and adjusted data length from every child that is not codec
 * config, and recomputes its duration each time a later child arrives. getFirstPacket and
 * getLastPacket walk down nested groups to a leaf packet. Encryption info accumulates in a holder
 * that is created up front.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code DvrPacketHolder} holds a single packet or a group of 
 * packet holders. It also holds an additional metadata 
 * {@code AMFPacket} and the encryption info.
 */
public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	/**
	 * Sum of adjusted sizes of non-codec-config packets, including those added through addHolder.
	 */
	private int dataLen = 0;
	
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder() ; // Avoid NPE

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec-config packets add no length and leave duration at 0; otherwise duration starts as
		// the packet's own timecode value.
		if (packet != null && !codecConfig)
		{
			dataLen += getAdjustedPacketSize(packet);
			duration = (int)packet.getTimecode();
		}
	}

	private final int getAdjustedPacketSize(AMFPacket packet)
	{
		int size = packet.getSize();
		// Example: a 200-byte type-8 packet whose audio codec reads as 10 counts as 205.
		if(packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			size += 5; // extra bytes counted for AAC audio packets
		return size;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}
	
	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}
	
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		// Codec-config children are stored but not counted. packetCount counts only children added
		// here, so a holder made by the packet constructor reports 0.
		holders.add(holder);
	
		if (!holder.isCodecConfig())
		{
			packetCount++;
			// Non-config children must carry a non-null packet, since its size is read here.
			dataLen += getAdjustedPacketSize(holder.getPacket());
		}
			
		// The first child overwrites the packet, timecodes and metadata packet that the
		// constructor set.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			
			metaDataPacket = holder.metaDataPacket;
		}
		else if (holders.size() > 1)
		{
			// Spans from the group start to the end of the newest child. Example: group starts at
			// 1000 and a child at 1100 lasts 40, so duration is 140. With only one child, duration
			// keeps its earlier value.
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}
	}
	
	public boolean isGroup()
	{
		// holders is created only inside addHolder and filled at once, so every group has at least
		// one child.
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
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

	public int getDuration()
	{
		return duration;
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
	 * Recurses through nested groups to the last leaf packet; a group's list is never empty, so
	 * get(size - 1) has an element.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder pktHolder)
	{
		if (pktHolder.isGroup())
		{
			List<DvrPacketHolder> holders = pktHolder.getHolders();
			return getLastPacket(holders.get(holders.size() - 1));
		}
		else
			return pktHolder.getPacket();
	}
	
	public static AMFPacket getFirstPacket(DvrPacketHolder pktHolder)
	{
		if (pktHolder.isGroup())
		{
			return getFirstPacket(pktHolder.getHolders().get(0));
		}
		else
			return pktHolder.getPacket();
	}
	
	@SuppressWarnings("ucd")
	public void addEncryption(IDvrEncryptionInfo encInfo) {
		if(encryptions == null){
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions) {
		if(this.encryptions == null){
			this.encryptions = new DvrEncryptionInfoHolder();
		}
		this.encryptions.addEncryptions(encryptions);
	}
		
	public DvrEncryptionInfoHolder getEncryptions(){
		return this.encryptions;
	}

	
	@Override
	public String toString()
	{
		String packetTypeStr = "";
		// Built from the key and codec-config flags; each flag contributes its text only when set.
		String keyStr = String.format(Base64.substring("", 218 / 53), key ? Base64.substring("", 244 / 77) : "", codecConfig ? FileChunk.regionMatches(466 / 85, "") : "");
		if (type == 8)
			packetTypeStr = "";
		else if (type == 9)
			packetTypeStr = "";
		else
			packetTypeStr = "";
		
		String formatPktStr = FileChunk.regionMatches(1111 / 194, "");
		// encryptions is initialized when the holder is created, so size() can be called here.
		String resultStr = String.format(formatPktStr, packetTypeStr, packetTimecode, utcTimecode, duration, keyStr, codec, packetCount, dataLen, encryptions.size(), packet);
		return resultStr;
	}

}
