/*
 * Turns audio AMF packets into RTP packets and builds the SDP description for the track.
 * handleAMFPacket first lets rtcpSender send any RTCP that is due. It then splits the bytes after
 * the first one into chunks of at most maxPacketSize, pads each to a multiple of four, queues each
 * with addPendingBlock and writes them all through writePendingBlocks. getDescribeInfo stores the
 * timescale and channel count in fields and returns the same values in an RTPDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Upper bound on payload bytes per RTP packet, not counting the 12 header bytes or padding.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	
	/**
	 * Both stay -1 until getDescribeInfo sets them.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerSpeex()
	{
		super();
		this.sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long absTimecode)
	{
		int writeCount = 0;
		
		writeCount += this.rtcpSender.sendRTCP(outputStream, this, stream, track, amfPacket, absTimecode);
		
		try
		{
			// Packets under two bytes have no payload after the header byte and are skipped, as
			// are packets whose codec id is not 11.
			if (amfPacket.getSize() >= 2)
			{
				int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
				if (audioCodecId == 11)
				{
					byte[] data = amfPacket.getData();
					int loc = 1;
					int bytesToSend = amfPacket.getSize() - loc;
					
					int payloadLength = 0;
					
					int clockRate = track.getTimescale();
					
					// offset of the next payload byte, relative to loc
					int offset = 0;
					
					// Example: 3000 payload bytes give chunks of 1438, 1438 and 124. The do-while
					// runs at least once, and bytesToSend is at least 1 here.
					do
					{
						payloadLength = this.maxPacketSize;
						
						if (payloadLength > bytesToSend - offset)
							payloadLength = bytesToSend - offset;
					
						int padSize = 0;
						// Pads to a 4-byte boundary: 1438 % 4 is 2, so 2 pad bytes make a
						// 1452-byte buffer, while 124 needs none.
						if (payloadLength % 4 > 0)
							padSize = 4 - payloadLength % 4;
						
						// 12 byte RTP header in front of the payload
						byte[] rtpPacketBuffer = new byte[12 + payloadLength + padSize];
						int rtpPacketSize = rtpPacketBuffer.length;
						
						// Converts milliseconds to clock ticks in long arithmetic, e.g. 2000 ms at
						// 16000 gives 32000; every chunk of one AMF packet gets the same
						// timestamp.
						PendingBlock currentBlock = new PendingBlock(rtpPacketBuffer, rtpPacketSize, (absTimecode * clockRate) / 1000);
						addPendingBlock(currentBlock);
						
						System.arraycopy(data, loc + offset, rtpPacketBuffer, 12, payloadLength);

						for (int i = 0;i < padSize;i++)
						{
							// The first pad byte is 127 and the rest are 0xFF (-1 as a signed
							// byte).
							if (i == 0)
								rtpPacketBuffer[12 + payloadLength + i] = 127;
							else
								rtpPacketBuffer[12 + payloadLength + i] = -1;
						}
						
						offset += payloadLength;
					}while (offset < bytesToSend);
					
					writeCount += writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch(Exception e)
		{
			// On failure the count written so far, including any RTCP, is still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.regionMatches(687 / 177, "")+e.toString());
			e.printStackTrace();
		}
		
		return writeCount;
	}

	
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int writeCount = 0;
		return writeCount;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioConfig, AMFPacket videoConfig, int bandwidth, int timescale)
	{
		StringBuffer describeStr = new StringBuffer();

		// Mono is the default; only a set low bit in the config's first byte switches to two
		// channels.
		this.channels = 1;

		this.timescale = timescale;

		try
		{
			if (audioConfig != null)
			{
				byte data[] = audioConfig.getData();
				
				int loc = 1;
				int audioBytesLen = audioConfig.getSize() - loc;
				
				// 16000 applies only when a config packet exists and the caller gave no positive
				// timescale.
				if (this.timescale <= 0)
					this.timescale = 16000;
				
				boolean isStereo = (data[0] & 1) == 1;
				if (isStereo)
					this.channels = 2;
				
			}
			
			// If this throws, the SDP text may stay empty, but an RTPDescribeInfo is still
			// returned.
			describeStr.append(FileChunk.regionMatches(8 + 36, "")+this.sdpTypeId+Base64.substring("", 366 / 121)+this.timescale+""+this.channels+FileChunk.regionMatches(-36 - -19, ""));
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.substring("", 47 * 9)+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		
		describeInfo.setSDPStr(describeStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(this.channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);
		
		return describeInfo;
	}


}
