/*
 * Collects the byte blocks that make up one output chunk of a live stream, keeping a running byte
 * total in size as blocks are appended or inserted. Alongside the blocks it carries the chunk's
 * timing, per-media packet counters, codec info, a metadata holder and encryption details, all set
 * by callers. The RTMP helpers wrap a payload in an 11-byte header block before it and a 4-byte
 * trailing size block after it. addMDATHeader prepends an 8-byte header whose length field is the
 * current size plus 8, so it has to run after every payload block is in place.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines the structure of a chunk. A chunk contains blocks (LiveStreamingSanJoseBlocks) from the media stream.
 * 
 */
public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks are kept in output order; addBlock and insertBlock add each block's len to size,
	 * while setBlockList swaps the list without recomputing size.
	 */
	private List<LiveStreamingSanJoseBlock> blocks = new ArrayList<LiveStreamingSanJoseBlock>();

	/**
	 * size is the byte total of blocks added through this class; dataSize is a separate counter
	 * changed only by setDataSize and incDataSize.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays -1 until a caller sets it, so -1 means no timecode has been assigned yet.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;

	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private boolean writePAT = true;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	
	private int streamMode = 1;
	
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;	


	private SanJoseTSHolder metaDataHolder = null;
	

	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	/**
	 * Appends a block over raw[offset, offset+len) and grows size by len.
	 */
	public void addBlock(byte raw[], int offset, int len)
	{
		this.blocks.add(new LiveStreamingSanJoseBlock(raw, offset, len));
		this.size += len;
	}

	/**
	 * Inserts before the block now at index; ArrayList shifts later blocks right and throws
	 * IndexOutOfBoundsException for an index outside 0..getBlockCount().
	 */
	public void insertBlock(int index, byte raw[], int offset, int len)
	{
		this.blocks.add(index, new LiveStreamingSanJoseBlock(raw, offset, len));
		this.size += len;
	}
	
	public int getSize()
	{
		return this.size;
	}

	/**
	 * Overwrites the running total without touching the block list, so afterwards size and the
	 * real block bytes can disagree.
	 */
	public void setSize(int size)
	{
		this.size = size;
	}

	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return this.blocks;
	}

	/**
	 * Replaces the list wholesale; size and the audio/video counters are left as they were.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blocks)
	{
		this.blocks = blocks;
	}

	public boolean isCacheable()
	{
		return this.cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}
	
	public int getBlockCount()
	{
		return this.blocks.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return this.dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		this.audioCount++;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds an 11-byte header: byte 0 is type, bytes 1-3 the low 24 bits of size big-endian,
	 * bytes 4-6 the low 24 bits of timecode big-endian, byte 7 bits 24-31 of timecode, bytes 8-10
	 * zero. For size 0x012345 and timecode 0x12345678 the bytes are type, 01 23 45, 34 56 78, 12,
	 * 00 00 00.
	 */
	public void addRTMPHeader(int type, int size, long timecode)
	{
		byte header[] = new byte[11];		
		int offset = 0;
		header[offset+0] = (byte) type;	// type
		offset++;
		header[offset+0] = (byte) (0xff&(size>>16));
		header[offset+1] = (byte) (0xff&(size>>8));
		header[offset+2] = (byte) (0xff&(size));		
		offset += 3;
		header[offset+0] = (byte) (0xff&(timecode>>16));
		header[offset+1] = (byte) (0xff&(timecode>>8));
		header[offset+2] = (byte) (0xff&(timecode));
		// The top timecode byte goes after the lower three rather than before them.
		header[offset+3] = (byte) (0xff&(timecode>>24));
		offset += 4;
		header[offset+0] = 0;
		header[offset+1] = 0;
		header[offset+2] = 0;
		offset += 3;
		this.addBlock(header, 0, header.length);
	}
	
	/**
	 * Writes size + 11 as a 4-byte big-endian value, counting the payload plus the 11-byte header;
	 * for size 100 the block is 00 00 00 6F (111).
	 */
	public void addRTMPFooter(int size)
	{
		byte footer[] = new byte[4];
		int offset = 0;
		size += 11;
		footer[offset+0] = (byte) (0xff&(size>>24));
		footer[offset+1] = (byte) (0xff&(size>>16));
		footer[offset+2] = (byte) (0xff&(size>>8));
		footer[offset+3] = (byte) (0xff&(size));
		this.addBlock(footer, 0, footer.length);
	}

	/**
	 * The length field is size + 8 with size covering every block so far, and the block goes in at
	 * index 0 so it precedes them; insertBlock then adds 8, so afterwards size matches the field.
	 * For size 1000 the field reads 1008 and size becomes 1008.
	 */
	public void addMDATHeader()
	{
		byte header[] = new byte[8];
		BufferUtils.intToByteArray(size+8, header, 0, 4);
		// Bytes 4-7 take the first four bytes of the looked-up string encoded with the platform
		// default charset.
		System.arraycopy(FileChunk.regionMatches(61 * 27, "\"40&").getBytes(), 0, header, 4, 4);
		this.insertBlock(0,header, 0, header.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}	
	
	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

}
