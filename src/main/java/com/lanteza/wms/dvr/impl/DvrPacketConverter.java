/*
 * Every chunk kind takes the same path. createDvrChunk flattens the holder tree into sample
 * packets with addSamples, sizes one buffer with DvrChunkCreator, writes the moof boxes and then
 * the sample bytes into it, trims it, and fills a DvrChunk with the holder's times, bitrate,
 * encryptions and codec info. onMetadata packets take a separate path that writes a single uuid
 * box. Nothing is kept between calls, and every failure is logged and returns null, so callers
 * must read null as no chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns the packets gathered for a chunk into a stored DVR chunk: a fragment (moof with the samples'
 * trun, sdtp and duration, the DVR header and the codec info; mdat with the samples) in 100 ns units,
 * the form DvrChunkToAMFPacketParser and the HTTP streamers read back. The FLV tag header of each
 * audio and video packet is left out of the sample; codec config packets are not stored as samples.
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	private static final Class<DvrPacketConverter> logClass = DvrPacketConverter.class;

	/**
	 * Converts milliseconds to 100 ns units: 1 ms is 10,000 of them, so a start of 5,000 ms is
	 * written as 50,000,000.
	 */
	private static final long TIMESCALE_ADJUST = 10000L;

	public DvrPacketConverter()
	{
	}

	/**
	 * The three kinds differ only in name; the holder's own type decides how its packets are read.
	 */
	public DvrChunk createDvrVideoChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder videoHolder)
	{
		return createDvrChunk(startTime, chunkIndex, chunkDuration, videoHolder);
	}

	public DvrChunk createDvrAudioChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder audioHolder)
	{
		return createDvrChunk(startTime, chunkIndex, chunkDuration, audioHolder);
	}

	public DvrChunk createDvrDataChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder dataHolder)
	{
		return createDvrChunk(startTime, chunkIndex, chunkDuration, dataHolder);
	}

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long timecode, AMFPacket packet)
	{
		// No packet means no chunk; so does any failure while sizing or writing.
		if (packet == null)
			return null;

		try
		{
			byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
			int len = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, new SmoothStreamingFragmentWriterContext(), packet);

			DvrChunk chunk = new DvrChunk();
			// When the write ends short of the buffer, only the written bytes are kept. This chunk
			// carries only its DVR start and packet timecode, with no duration or bitrate.
			chunk.setBytes(len == buffer.length ? buffer : Arrays.copyOf(buffer, len));
			chunk.setDvrStart(dvrTime);
			chunk.setPacketStart(timecode);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrOnMetadataChunk: " + e.toString());
		}
		return null;
	}

	protected DvrChunk createDvrChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder holder)
	{
		// A channel with no holder gives no chunk.
		if (holder == null)
			return null;

		List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
		addSamples(holder, packets);
		// Holders with only codec config or header-only packets leave no samples, and no empty
		// fragment is written for them.
		if (packets.isEmpty())
			return null;

		try
		{
			int type = holder.getType();
			// A negative holder timecode falls back to the first sample's timecode; the fragment's
			// last timecode is that value plus the duration, e.g. 12,000 + 2,000 = 14,000.
			long firstTimecode = holder.getPacketTimecode() >= 0 ? holder.getPacketTimecode() : packets.get(0).getTimecode();

			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = packets;
			media.timescaleAdjust = TIMESCALE_ADJUST;
			media.lastTimecode = firstTimecode + chunkDuration;
			// Start and duration go into the fragment in 100 ns units, while lastTimecode stays
			// unscaled, in packet timecode units.
			media.startTimecode = startTime * TIMESCALE_ADJUST;
			media.duration = chunkDuration * TIMESCALE_ADJUST;
			media.sequenceNumber = chunkIndex;

			int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(media);
			// Gives bits per second from the media size over the duration: 250,000 bytes over
			// 2,000 ms gives 250,000 × 8 × 1,000 / 2,000 = 1,000,000. The long factor keeps the
			// product from overflowing int, and a zero duration gives 0 instead of a division by
			// zero.
			int bitrate = chunkDuration > 0 ? (int)((mdatSize * 8L * 1000L) / chunkDuration) : 0;

			byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, holder, true)];
			SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();

			int pos = 0;
			// The same context goes to every write, and this order builds the box nesting. Each
			// start is closed by its stop, mfhd and the traf contents sit inside moof, and the DVR
			// header and codec info come after traf but still inside moof.
			pos = SmoothStreamingFragmentWriter.writeStartMOOF(buffer, pos, context);
			pos = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, pos, context, media);
			pos = SmoothStreamingFragmentWriter.writeStartTRAF(buffer, pos, context);
			pos = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, pos, context, media);
			pos = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, pos, context, media);
			pos = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, pos, context, media);
			pos = SmoothStreamingFragmentWriter.writeAtomUUID(buffer, pos, context, media);
			pos = SmoothStreamingFragmentWriter.writeStopTRAF(buffer, pos, context);
			// the header's fields are read back (UUIDDvrHeaderData) as DVR start, duration and bitrate
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, context, holder, startTime, chunkDuration, bitrate);
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, context, holder.getCodecInfo(), type, holder.getCodec());
			pos = SmoothStreamingFragmentWriter.writeStopMOOF(buffer, pos, context);
			pos = SmoothStreamingFragmentWriter.writeStartMDAT(buffer, pos, context);
			// Sample bytes go into mdat in the same order as the packets listed in trun, each
			// copied from its fragment, which begins past the FLV tag header.
			for (SmoothStreamingMediaPacket packet : packets)
			{
				for (RTPPacketFragment fragment : packet.getFragmentList().getFragments())
				{
					System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, pos, fragment.getLen());
					pos += fragment.getLen();
				}
			}
			pos = SmoothStreamingFragmentWriter.writeStopMDAT(buffer, pos, context);

			DvrChunk chunk = new DvrChunk();
			// The buffer was sized before writing; if it came out larger than what was written,
			// only the written bytes are kept.
			chunk.setBytes(pos == buffer.length ? buffer : Arrays.copyOf(buffer, pos));
			chunk.setDvrStart(startTime);
			chunk.setUtcStart(holder.getUtcTimecode());
			// Packet start is taken from the holder even when its timecode was negative and
			// firstTimecode fell back to the first sample.
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setDuration(chunkDuration);
			chunk.setBitrate(bitrate);
			chunk.setEncrypts(holder.getEncryptions());
			IMediaCodecInfo codecInfo = holder.getCodecInfo();
			// Only one of video or audio codec info is set; data chunks, or any other kind of
			// codec info, set neither.
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			return chunk;
		}
		catch (Exception e)
		{
			// The error names the holder type and chunk index, and the chunk is dropped.
			WMSLoggerFactory.getLogger(logClass).error("DvrPacketConverter.createDvrChunk[" + holder.getType() + ":" + chunkIndex + "]: " + e.toString());
		}
		return null;
	}

	/**
	 * Adds a sample for each packet of the holder (and of its nested holders), in order.
	 */
	private void addSamples(DvrPacketHolder holder, List<SmoothStreamingMediaPacket> packets)
	{
		// Groups are walked depth first, so samples come out in the order the holders are nested.
		if (holder.isGroup())
		{
			for (DvrPacketHolder child : holder.getHolders())
				addSamples(child, packets);
			return;
		}

		AMFPacket packet = holder.getPacket();
		// Codec config holders and holders without a packet add no sample.
		if (packet == null || holder.isCodecConfig())
			return;

		byte[] data = packet.getData();
		int headerLen = getTagHeaderLength(holder.getType(), packet);
		// A packet no longer than its tag header has no sample bytes; for example, a 5-byte H.264
		// packet is skipped.
		if (data == null || data.length <= headerLen)
			return;

		SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
		mediaPacket.setType(holder.getType());
		mediaPacket.setTimecode(holder.getPacketTimecode());
		// Only video gets a composition offset and a frame type; a frame counts as key when either
		// the holder marks it so or its FLV header does.
		if (holder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			mediaPacket.setCTTS(FLVUtils.getVideoTimecodeOffset(packet));
			mediaPacket.setFrameType((holder.isKey() || FLVUtils.isVideoKeyFrame(packet)) ? FLVUtils.FLV_KFRAME : FLVUtils.FLV_PFRAME);
		}
		// The fragment is given the packet's array with the header skipped: a 1,000-byte AAC
		// packet gives offset 2 and length 998.
		mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(data, headerLen, data.length - headerLen));
		packets.add(mediaPacket);
	}

	/**
	 * @return the length of the FLV tag header that starts the packet's data: 5 for H.264 video
	 *         (frame/codec, packet type, composition time), 2 for AAC, 1 for other audio and video, 0 for data
	 */
	private static int getTagHeaderLength(int type, AMFPacket packet)
	{
		if (type == IVHost.CONTENTTYPE_VIDEO)
			return FLVUtils.getVideoCodec(packet) == IVHost.CODEC_VIDEO_H264 ? 5 : 1;
		if (type == IVHost.CONTENTTYPE_AUDIO)
			return FLVUtils.getAudioCodec(packet) == IVHost.CODEC_AUDIO_AAC ? 2 : 1;
		return 0;
	}
}
