/*
 * Gathers a segment's blocks in order, keeping size equal to the sum of their lengths. Alongside
 * them it keeps the metadata set while the segment is built: start and duration, per-kind
 * counters, encryption settings, stream mode and codec info. It only stores what it is given;
 * nothing here checks the counters or works them out.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One media segment: the blocks (MPEG-TS packets, or packed audio) that a segment request is answered with.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	/**
	 * Blocks are held by reference and their arrays are not copied.
	 */
	private List<LiveStreamingCupertinoBlock> blocks = new ArrayList<LiveStreamingCupertinoBlock>();

	/**
	 * Bytes across all blocks. dataSize is separate and grows only through incDataSize.
	 */
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays -1 until a start timecode is set.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private boolean newCodecInfo = false;

	/**
	 * Empty, not null, until it is set.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	/**
	 * Defaults to 1, the mode whose chunks are MPEG-TS.
	 */
	private int streamMode = 1;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] raw, int offset, int len)
	{
		blocks.add(new LiveStreamingCupertinoBlock(raw, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Returns the live list. Blocks added through it do not update size, unlike those added with
	 * addBlock or setBlockList.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blocks;
	}

	/**
	 * Replaces the list and recounts size from scratch; an empty list gives 0.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		this.blocks = blocks;
		int newSize = 0;
		for(LiveStreamingCupertinoBlock block : blocks)
			newSize += block.getLen();
		size = newSize;
	}

	public int getBlockCount()
	{
		return blocks.size();
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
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
		return dataSize;
	}

	/**
	 * Adds to the running total. The chunker passes in the holders' dataLen, so this counts source
	 * payload bytes while size counts written bytes.
	 */
	public void incDataSize(int dataSize)
	{
		this.dataSize += dataSize;
	}

	/**
	 * The chunker calls this once per audio group it writes, not once per frame.
	 */
	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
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

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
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
}
