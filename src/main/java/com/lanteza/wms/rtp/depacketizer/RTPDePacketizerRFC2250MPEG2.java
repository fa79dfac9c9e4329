/*
 * Rebuilds MPEG video pictures carried in RTP with the RFC 2250 video payload header and writes
 * each picture to the track. Packets that share one RTP timestamp form a picture. When a packet
 * with a new timestamp arrives, handleRTPPacket first flushes the buffered picture, sending codec
 * config extracted from it the first time config is found, and then starts a new picture. For each
 * packet it strips the 4-byte MPEG video header and any extension, sets the frame type from the
 * picture coding type, and appends the rest once RTCP time sync is ready. startup registers this
 * object as timecode provider with rtcpHandler, which also drives getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence packetSequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
   	private long lastTimecode = -1L;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Stays true until the first timestamp change; the group buffered before that change is
	 * discarded without being written.
	 */
	private boolean firstPacket = true;
	/**
	 * Codec config found in a flushed picture; once set it is reused when formatting every later
	 * picture.
	 */
	private byte[] codecConfigBytes = null;
	/**
	 * Cleared after the config is pushed to the track, so the config is sent at most once.
	 */
	private boolean codecConfigPending = true;
	private String dumpFilePath = FileChunk.regionMatches(-29 - 23, "");
	/**
	 * When set, init deletes the file at dumpFilePath, and the payload bytes of each written
	 * picture are appended to that file.
	 */
	private boolean dumpEnabled = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(127 - 39, ""));

		if(dumpEnabled)
		{
			try
			{
		    	File f = new File(dumpFilePath);
		    	if(f.exists())
		    		f.delete();
		    } catch(Exception ex) {}
		}
	}

	public boolean canHandle(RTPTrack track)
	{
		if(track.isVideo())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.substring("", -66 - 56)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtcpPacket, int offset, int len)
	{
		if(debugLog)
		{
			int showBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 96 + 118)+track.getTrackId()+""+len+Base64.substring("", 30 - 42)+DebugUtils.formatBytesShort(rtcpPacket, offset, showBytes)+"");
		}
		
		// Only RTCP from the expected SSRC reaches rtcpHandler, whose sync state gates every
		// append and getAdjTimecode.
		if(!checkRTCPSSRC(remoteAddr, track, rtcpPacket, offset, len))
			return;
			
		rtcpHandler.handleRTCPPacket(remoteAddr, track, rtcpPacket, offset, len);
    }

	/**
	 * Lazily creates the picture buffer stamped with the given timestamp; the same instance is
	 * returned until currentPacket is set to null on a timestamp change.
	 */
	private final RTPPacket getCurrentPacket(long timestamp)
	{
		if(currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
	    	currentPacket.setTimecode(timestamp);
		}
		return currentPacket;
	}

	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtpPacketBuffer, int offset, int len)
	 {
		if(debugLog)
		{
			int showBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 72 - 17)+track.getTrackId()+""+len+FileChunk.regionMatches(45 * 25, "")+DebugUtils.formatBytesShort(rtpPacketBuffer, offset, showBytes)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddr, track, rtpPacketBuffer, offset, len);
		
		if(!checkRTPSSRC(remoteAddr, track, rtpPacketBuffer, offset, len))
			return;
			
		len = removeRTPPadding(rtpPacketBuffer, offset, len);
		
		packetSequence.handleRTPPacket(track, rtpPacketBuffer, offset, len);
		
		long rtpTimestamp = BufferUtils.byteArrayToLong(rtpPacketBuffer, offset+4, 4);
		timestampRollover.set(rtpTimestamp);
		lastTimecode = timestampRollover.get();
		
		int sampleRate = track.getTimescale();
		
		setVideoCodecId(track, 11);
		// A value that differs from the buffered picture's timecode marks that picture as
		// complete.
		long timecode = timestampRollover.get();

		if(currentPacket != null)
		{
			if(currentPacket.getTimecode() != timecode)
			{
				// break on timecode change 
    			if(!firstPacket)
    			{
    				// The buffered picture is written at its own timestamp, not at the timestamp
    				// of the packet that triggered the flush.
    				long convertedTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), sampleRate);
    				
    				if(codecConfigBytes == null)
    		    	{
    		    		// Extraction is retried on every flush until some picture yields config
    		    		// bytes.
    		    		codecConfigBytes = MPEG2Utils.extractCodecBytes(currentPacket);
						if(codecConfigBytes != null)
						{
							MPEG2CodecConfigInfo codecInfo = MPEG2Utils.decodeConfigBytes(codecConfigBytes, 0, codecConfigBytes.length);
							if(codecInfo != null)
								WMSLoggerFactory.getLogger(null).info(Base64.substring("", 368 / 99)+codecInfo.toString());
						}    		    		
    		    	}
    		    	
    		    	// Runs at most once, at the timecode of the first flushable picture after
    		    	// config is known, so the config record comes before that picture's data.
    		    	if(codecConfigBytes != null && codecConfigPending)
    		    	{
    		    		track.setCodecConfig(codecConfigBytes);	    			
    		    		track.getStream().resetSentMetadataFlag();	    			
    		    		RTPUtils.writeCodecConfig(track, 11, convertedTimecode, codecConfigBytes);
    		    		codecConfigPending = false;
    		    	}    		    	
    		    	
   		    		// A picture is written only when config is known and formatPacket succeeds;
   		    		// otherwise it is dropped.
   		    		boolean isFormatted = MPEG2Utils.formatPacket(currentPacket, codecConfigBytes);
   		    		
    		    	if(codecConfigBytes != null && isFormatted)
    		    	{
						currentPacket.write(track, convertedTimecode);

						if(dumpEnabled)
						{
							try
							{
								File f = new File(dumpFilePath);
								// The file is reopened for each picture and appended to by seeking
								// to its end; any I/O error is ignored.
								RandomAccessFile rf = new RandomAccessFile(f, Base64.substring("", 31 - -54));
								rf.seek(rf.length());
								for(RTPPacketFragment fragment : currentPacket.getFragments())
									rf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
								rf.close();
							}
							catch(Exception ex) {}
						}
    		    	}
    			}
    			firstPacket = false;
				// Cleared so the current packet starts a new picture carrying its own timecode.
				currentPacket = null;
			}
		}
		
		// The new picture exists even if the header parse below returns early, so grouping by
		// timestamp stays intact.
		if(currentPacket == null)
			currentPacket = getCurrentPacket(timecode);
		
		try
		{
			int offsetRTP = skipRTPExtensions(rtpPacketBuffer, offset, len, 12);
			int mpvPayloadHeaderOffset = 0;

			// T bit of the first header byte signals an extension header
			boolean extFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>2)&1) == 1;
			mpvPayloadHeaderOffset++;

			// the second header byte (temporal reference) is skipped
			if(offsetRTP + ++mpvPayloadHeaderOffset < len)
			{
				// The third byte holds the AN, N, S, B and E flags in bits 7 to 3 and the picture
				// coding type in bits 2 to 0. Each pre-increment check moves to the next byte and
				// confirms it lies inside the packet.
				boolean aFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>7)&1) == 1;
				boolean nFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>6)&1) == 1;
				boolean sFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>5)&1) == 1;
				boolean bFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>4)&1) == 1;
				boolean eFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>3)&1) == 1;
				int picCode = rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset] & 7;

				if(offsetRTP + ++mpvPayloadHeaderOffset < len)
				{
					// The fourth byte holds the backward and forward full-pel flags and their
					// 3-bit f_codes.
					boolean backwardFullPelFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>7)&1) == 1;
					int backwardFCode = (rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>4) & 7;
					boolean forwardFullPelFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]>>3)&1) == 1;
					int forwardFCode = rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset] & 7;

					if(offsetRTP + ++mpvPayloadHeaderOffset < len)
					{
						if(extFlag)
						{
							// With T set, an extension follows; bit 6 of its first byte flags
							// extension data, and bit 6 of its fourth byte flags a second 4-byte
							// block.
							boolean extDataFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset+0]>>6)&1) == 1;
							boolean extBlockFlag = ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset+3]>>6)&1) == 1;

							mpvPayloadHeaderOffset = mpvPayloadHeaderOffset + 4;
							// Any extension that reaches or passes the packet end drops this
							// packet's payload.
							if(offsetRTP+mpvPayloadHeaderOffset >= len)
								return;

							if(extBlockFlag)
							{
								mpvPayloadHeaderOffset = mpvPayloadHeaderOffset + 4;
								if(offsetRTP+mpvPayloadHeaderOffset >= len)
									return;
							}

							if(extDataFlag)
							{
								// extension data length is given in 32-bit words
								mpvPayloadHeaderOffset = mpvPayloadHeaderOffset + ((rtpPacketBuffer[offset+offsetRTP+mpvPayloadHeaderOffset]&0xFF)<<2);
								if(offsetRTP+mpvPayloadHeaderOffset >= len)
									return;
							}
						}

						if(currentPacket != null)
						{
							// Picture coding type 1 gives frame type 1, types 3 and 4 give frame
							// type 3, and anything else keeps 2; the last packet of a picture sets
							// the final value.
							int frameType = 2;
							if(picCode == 1)
								frameType = 1;			
							else if(picCode == 3 || picCode == 4)
								frameType = 3;
							currentPacket.setFrameType(frameType);
							
							// Before RTCP sync the payload is not kept, but the picture object
							// still exists and is flushed on the next timestamp change.
							boolean isSynced = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
							if(!isSynced)
							{
								if(!isSynced)
									checkRTCPMissingWarning();
							}
							else
							{
								// Bytes left after the header and extensions; a header-only packet
								// adds nothing.
								int pLen = len-(offsetRTP+mpvPayloadHeaderOffset);
								if(pLen>0)
									currentPacket.addFragment(new RTPPacketFragment(rtpPacketBuffer, offset+offsetRTP+mpvPayloadHeaderOffset, pLen));
							}
						}
					}
				}
			}
		}
	   catch(Exception ex)
	    {
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 503 / 156) + ex.toString());
	    }
    }

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);	
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns the latest RTP timestamp converted to track time once RTCP sync is ready, or -1
	 * before any packet has arrived or before sync.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if( lastTimecode != -1L && rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return -1L;
	}

}
