/*
 * Carries MP3 frames from AMF packets as RTP MPEG audio. Each frame, after its FLV header byte, is
 * split into fragments behind a 4-byte payload header whose last two bytes hold the fragment's
 * byte offset in the frame. getDescribeInfo reads the first MP3 header of the config packet with
 * the JavaZoom decoder to get sample rate and channel count for the SDP text. The timescale and
 * channels fields are set only there; handleAMFPacket times packets with the RTP track's
 * timescale.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    /**
     * Limit on payload header plus MP3 data per packet, excluding the 12-byte RTP header.
     */
    protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int bytesWritten = 0;

		bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, absTimecode);

		try
		{
			if (amfPacket.getSize() < 2)
				return bytesWritten;

			int header1 = amfPacket.getFirstByte();
			int audioCodecId = FLVUtils.getAudioCodec(header1);
			if (audioCodecId == 2) // MP3
			{
				byte[] data = amfPacket.getData();

				// Data starts after the single FLV header byte.
				int mp3PacketOffset = 1;
				int mp3PacketLen = amfPacket.getSize() - mp3PacketOffset;

				// e.g. 500 ms at 90000 gives 45000; every fragment of a frame shares this
				// timestamp.
				long rtpTimecode = absTimecode * rtpTrack.getTimescale() / 1000;

				int fragmentSize;
				int fragmentOffset = 0;

				do
				{
					// 4 byte MPEG audio payload header follows the 12 byte RTP header
					fragmentSize = (maxPacketSize - 4);
					// A 3000-byte frame gives fragments of 1356, 1356 and 288 bytes at offsets 0,
					// 1356 and 2712.
					if (fragmentSize > mp3PacketLen - fragmentOffset)
						fragmentSize = mp3PacketLen - fragmentOffset;

					int pendingBlockSize = 12 + 4 + fragmentSize;
					byte[] pendingBlockData = new byte[pendingBlockSize];
					addPendingBlock(new PendingBlock(pendingBlockData, pendingBlockSize, rtpTimecode));

					// Bytes 14-15 hold the fragment offset; bytes 12-13 stay zero.
					BufferUtils.intToByteArray(fragmentOffset, pendingBlockData, 12 + 2, 2);
					System.arraycopy(data, mp3PacketOffset + fragmentOffset, pendingBlockData, 12 + 4, fragmentSize);

					fragmentOffset += fragmentSize;
				}
				while (fragmentOffset < mp3PacketLen);

				bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.regionMatches(-37 - 29, "") + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	/**
	 * Stores the timescale argument and resets channels. The MP3 header supplies the rate only
	 * when that argument is not positive.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioSpecificConfigPacket, AMFPacket videoSpecificConfigPacket, int trackId, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		channels = 0;
		this.timescale = timescale;
		try
		{
			if (audioSpecificConfigPacket != null)
			{
				byte[] data = audioSpecificConfigPacket.getData();

				int mp3PacketOffset = 1;
				int mp3PacketLen = audioSpecificConfigPacket.getSize() - mp3PacketOffset;

				byte[] mp3Packet = new byte[4];
				// Needs at least five bytes; a shorter packet throws, and the exception is caught
				// before any SDP text is appended.
				System.arraycopy(data, mp3PacketOffset, mp3Packet, 0, mp3Packet.length);
				javazoom.jl.decoder.buffered.MP3HeaderData headerData = new MP3HeaderData();
				// A zero result means no header was found, leaving timescale and channels as
				// already set.
				int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Packet, headerData);
				if (mp3Header != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3Header, 0, headerData);
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(headerData);
					
					channels = 0;
					// Modes 0-2 map to 2 channels and mode 3 to 1; any other value leaves 0.
					switch (headerData.h_mode)
					{
						case 0: // stereo
							channels = 2;
							break;
						case 1: // joint stereo
							channels = 2;
							break;
						case 2: // dual channel
							channels = 2;
							break;
						case 3: // single channel
							channels = 1;
							break;
					}
				}
			}

			// Combines payload type, rate and channel count with fixed text into the SDP line.
			sb.append(Base64.substring("", 126 - 14) + sdpTypeId + FileChunk.regionMatches(17 * 23, "") + this.timescale + "" + channels + Base64.substring("", 102 + 116));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.regionMatches(509 / 163, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

}
