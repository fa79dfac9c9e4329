/*
 * Builds one segment in a single pass over the packets. It writes the header for the chunk's
 * stream mode, then audio in groups, video only in TS mode and data packets as ID3 tags, and it
 * flushes any unfinished audio group before the footer. The one CupertinoTSPacketizer is kept
 * across calls, so its continuity counters and AAC config carry from segment to segment, and
 * fillChunk calls on one chunker must not overlap.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Fills a VOD chunk from the packets a media reader read for it: the segment header, the ID3 header frames, the
 * audio (in groups of audioGroupCount frames), video and data packets, then the ID3 footer frames.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Packets per audio group. With a value of 1 or less, each audio packet is written on its own.
	 */
	private int audioGroupCount = 3;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean isAudioOnly,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3Header, ID3Frames id3Footer)
	{
		// The setters only change this object, so the settings reach the packetizer here, on every
		// call.
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);

		int streamMode = chunk.getStreamMode();
		// The segment start on the 90 kHz clock: the first packet's timecode, or the chunk's start
		// times 90 when there are no packets. For example, a start of 2000 gives 180000.
		long startTimecode90 = packets.isEmpty() ? chunk.getStartTimecode() * 90 : packets.get(0).getTimecode90();

		// Audio-only modes begin with the ID3 timestamp tag in place of a PAT and PMT.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec));
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(startTimecode90));

		// Header ID3 frames are stamped with the segment start.
		if (enableDataEvents)
			addBlock(chunk, dataToBytes(tsPacketizer, streamMode, id3Header, startTimecode90));

		CupertinoPacketHolder audioGroup = null;
		long lastTimecode90 = startTimecode90;
		for(CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;

			int type = packet.getType();
			holder.setType(type);
			holder.setTimecode(packet.getAbsTimecode());
			// lastTimecode90 follows the latest packet and later stamps the footer.
			lastTimecode90 = holder.getTimecode90();

			switch(type)
			{
				case 8:
					holder.setCodec(FLVUtils.getAudioCodec(packet));
					holder.setCodecConfig(FLVUtils.isAudioCodecConfig(packet));
					// A group takes the codec and timecodes of its first packet, and configs join
					// groups and count toward their size. With a count of 3, seven audio packets
					// go out as 3 and 3 here, and the last one after the loop.
					if (audioGroup == null)
						audioGroup = new CupertinoPacketHolder(null, 8, holder.getCodec(), false, holder.getTimecode(), holder.getTimecode90());
					audioGroup.addHolder(holder);
					if (audioGroup.getPacketCount() >= audioGroupCount)
					{
						addAudio(tsPacketizer, streamMode, chunk, audioGroup);
						audioGroup = null;
					}
					break;

				case 9:
					// Video is dropped from audio-only chunks.
					if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
						break;
					holder.setCodec(FLVUtils.getVideoCodec(packet));
					holder.setCodecConfig(FLVUtils.isVideoCodecConfig(packet));
					holder.setKey(FLVUtils.isVideoKeyFrame(packet));
					// A config only primes the packetizer; it adds no block and no count.
					if (holder.isCodecConfig())
					{
						tsPacketizer.videoCodecConfigIngest(packet);
						break;
					}
					byte[] videoBytes = tsPacketizer.videoPacketToTS(holder);
					// The counts rise only when bytes actually came out.
					if (videoBytes != null)
					{
						chunk.incVideoCount();
						if (holder.isKey())
							chunk.incVideoKeyCount();
						addBlock(chunk, videoBytes);
						chunk.incDataSize(holder.getDataLen());
					}
					break;

				case 15:
				case 18:
					// The VOD listener fills the frames. If it adds none, dataToBytes returns null
					// and no block is added.
					if (enableDataEvents)
					{
						ID3Frames id3Frames = new ID3Frames();
						if (appCtx != null)
							appCtx.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, isAudioOnly, packet, id3Frames);
						addBlock(chunk, dataToBytes(tsPacketizer, streamMode, id3Frames, holder.getTimecode90()));
					}
					break;

				default:
					break;
			}
		}

		// Flushes a group that never reached audioGroupCount.
		if (audioGroup != null)
			addAudio(tsPacketizer, streamMode, chunk, audioGroup);

		// Footer frames take the last packet's timecode.
		if (enableDataEvents)
			addBlock(chunk, dataToBytes(tsPacketizer, streamMode, id3Footer, lastTimecode90));
	}

	private final void addAudio(CupertinoTSPacketizer tsPacketizer, int streamMode, LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup)
	{
		byte[] audioBytes = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			audioBytes = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			audioBytes = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			audioBytes = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());

		if (audioBytes != null)
		{
			// One count per group, not per frame.
			chunk.incAudioCount();
			addBlock(chunk, audioBytes);
			chunk.incDataSize(audioGroup.getDataLen());
		}
	}

	private final byte[] dataToBytes(CupertinoTSPacketizer tsPacketizer, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;

		// Packed audio takes the bare tag and ignores timecode90; TS mode wraps the tag in a PES
		// packet on the data PID.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			return tsPacketizer.dataPacketsToMP3(id3Frames);
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			return tsPacketizer.dataPacketsToAAC(id3Frames);
		return tsPacketizer.dataPacketsToTS(id3Frames, timecode90);
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes)
	{
		// Null or empty output is skipped, so a missing header, group or set of frames leaves no
		// block behind.
		if (bytes != null && bytes.length > 0)
			chunk.addBlock(bytes, 0, bytes.length);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
}
