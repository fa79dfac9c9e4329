/*
 * Turns Sorenson Spark video frames from AMF packets into H.263 bitstreams and splits each into
 * RTP packets with a 2-byte payload header. handleAMFPacket re-encodes the picture header, copies
 * the rest of the frame bit for bit, then cuts the bytes into chunks of at most maxPacketSize
 * including the payload header. getDescribeInfo produces the SDP text, with a 90000 clock when
 * none is given.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Limit on payload header plus frame data per packet, excluding the 12 bytes reserved for the
	 * RTP header.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;

	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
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
			int header2 = amfPacket.getSecondByte();
			int videoCodecId = FLVUtils.getVideoCodec(header1);
			if (videoCodecId == 2) // Sorenson Spark
			{
				int videoFrameType = FLVUtils.getFrameType(header1);
				// Frames of type 3 are dropped without output.
				if (videoFrameType == 3)
					return bytesWritten;

				byte[] src = amfPacket.getData();

				int srcLength = amfPacket.getSize() - 1;
				byte[] bitBufferArr = new byte[srcLength + 20];

				// The reader is bounded by the whole packet; skip(8) passes the FLV header byte.
				BitReader br = new BitReader(src, 1 + srcLength);
				BitWriter bw = new BitWriter(bitBufferArr);

				br.skip(8);

				H263Utils.encodeH263Header(bw, H263Utils.decodeSorensonSparkHeader(br));

				// Copies the remaining bits 32 at a time, with a shorter final read.
				while (br.remaining() > 0)
				{
					int bits = 32;
					if (bits > br.remaining())
						bits = br.remaining();
					int b = br.getInt(bits);
					bw.putInt(bits, b);
				}

				// Integer conversion to the track clock, e.g. 40 ms at 90000 gives 3600.
				long rtpTimecode = absTimecode * rtpTrack.getTimescale() / 1000;

				int chunkOffset = 0;
				// Rounds the bit count up to whole bytes, e.g. 8001 bits gives 1001 bytes.
				int bitBufferArrLen = bw.count() / 8 + (bw.count() % 8 > 0 ? 1 : 0);

				int payloadHeaderSize = 2;

				// With 1436 data bytes per packet, a 3000-byte frame becomes chunks of 1436, 1436
				// and 128. do-while emits at least one packet.
				do
				{
					int chunkLen = maxPacketSize - payloadHeaderSize;
					if (chunkLen > bitBufferArrLen - chunkOffset)
						chunkLen = bitBufferArrLen - chunkOffset;

					int pendingBlockSize = 12 + payloadHeaderSize + chunkLen;
					byte[] pendingBlockData = new byte[pendingBlockSize];

					addPendingBlock(new PendingBlock(pendingBlockData, pendingBlockSize, rtpTimecode));
					// The first payload header byte is 4 only on the frame's first chunk; the
					// second byte stays zero.
					pendingBlockData[12] = (byte) (chunkOffset == 0 ? 4 : 0);
					System.out.println(Base64.substring("", 43 - 4) + chunkOffset + "" + chunkLen + "" + bitBufferArrLen + "" + bitBufferArr.length);
					System.arraycopy(bitBufferArr, chunkOffset, pendingBlockData, 12 + payloadHeaderSize, chunkLen);

					chunkOffset += chunkLen;
				}
				while (chunkOffset < bitBufferArrLen);

				bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.regionMatches(63 * 49, "") + e.toString());
			e.printStackTrace();
		}

		return bytesWritten;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int bytesWritten = 0;
		return bytesWritten;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoSpecificConfigPacket, AMFPacket audioSpecificConfigPacket, int trackId, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		// A non-positive clock argument falls back to 90000.
		if (timescale <= 0)
			timescale = 90000;
		try
		{
			int videoTypeId = sdpTypeId;
			sb.append(Base64.substring("", -17 + 62) + videoTypeId + FileChunk.regionMatches(1033 / 180, "") + timescale + FileChunk.regionMatches(-66 - 18, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.regionMatches(55 * 35, "") + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sb.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

}
