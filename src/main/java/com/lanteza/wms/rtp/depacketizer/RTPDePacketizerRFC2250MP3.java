/*
 * Reassembles MPEG audio frames carried in RTP with the RFC 2250 audio payload header and writes
 * each whole frame to the track with an RTCP-synced timecode. handleRTPPacket reads the 4-byte
 * payload header. A fragment offset of zero starts a new frame, sized from its decoded MPEG audio
 * header; later fragments are appended only while sequence numbers stay contiguous. The frame
 * being built, its expected size, the last sequence number and a wait-for-start flag carry over
 * between calls. RTCP packets feed rtcpHandler, whose sync state gates both writing and
 * getAdjTimecode, and startup registers this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{ 
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();  
	private RTPSequence packetSequence = new RTPSequence();	
	private long lastTimecode = -1L;  
	/**
	 * Fed each packet's 32-bit RTP timestamp; its get() value is the source of every timecode in
	 * this class.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private long lastSequence = -1L;
	/**
	 * Set until a frame start (fragment offset 0) arrives, and set again after a sequence gap;
	 * continuation fragments are dropped while it is set.
	 */
	private boolean waitingForStart = true;
	/**
	 * Total byte size of the frame being built, or -1 when no decodable frame start is pending;
	 * the frame is written once its fragments reach this size.
	 */
	private int expectedFrameSize = -1;
		
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(11 * 13, ""));
	}

	public boolean canHandle(RTPTrack track)
	{
		if(track.isAudio())
		{
			String sampleType = track.getSampleType();
			if(sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(120 - 43, "")) && track.getRTPMapType() == 14)
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtcpPacket, int offset, int len)
	{
		if(debugLog)
		{
			int showBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 23 - -46)+track.getTrackId()+""+len+Base64.substring("", 63 * 13)+DebugUtils.formatBytesShort(rtcpPacket, offset, showBytes)+"");
		}
		
		// Only RTCP from the expected SSRC reaches rtcpHandler, whose sync state gates every write
		// in handleRTPPacket.
		if(!checkRTCPSSRC(remoteAddr, track, rtcpPacket, offset, len))
			return;
			
		rtcpHandler.handleRTCPPacket(remoteAddr, track, rtcpPacket, offset, len);
    }
	
	/**
	 * Lazily creates the frame buffer stamped with the given timestamp and returns the same
	 * instance until a caller sets currentPacket to null, so the stored timecode is that of the
	 * frame's first fragment.
	 */
	private final RTPPacket getCurrentPacket(long timestamp)
	{
		if(currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
	    	currentPacket.setTimecode(timestamp);
		}
		return currentPacket;
	}
		
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] rtpPacketBuffer, int offset, int len)
	 {
		if(debugLog)
		{
			int showBytes = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.substring("", 1197 / 180)+track.getTrackId()+""+len+FileChunk.regionMatches(39 * 15, "")+DebugUtils.formatBytesShort(rtpPacketBuffer, offset, showBytes)+"");
		}

		// Receiver-report accounting sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, rtpPacketBuffer, offset, len);
		
		if(!checkRTPSSRC(remoteAddr, track, rtpPacketBuffer, offset, len))
			return;
	
		len = removeRTPPadding(rtpPacketBuffer, offset, len);
		
		packetSequence.handleRTPPacket(track, rtpPacketBuffer, offset, len);
		
		// The RTP timestamp sits in header bytes 4 to 7.
		long rtpTimestamp = BufferUtils.byteArrayToLong(rtpPacketBuffer, offset+4, 4);
		timestampRollover.set(rtpTimestamp);
		lastTimecode = timestampRollover.get();

		int sampleRate = track.getTimescale();
		
		setAudioCodecId(track, 2);

		try
		{
			// The payload starts after the 12-byte fixed RTP header plus any header extension.
			int offsetRTP = skipRTPExtensions(rtpPacketBuffer, offset, len, 12);
			int mpaPayloadHeaderOffset = 0;
			
			// first 16 bits of the payload header are reserved
			mpaPayloadHeaderOffset = mpaPayloadHeaderOffset + 2;
			
			// next 16 bits: offset in bytes of the current packet in the audio frame
			int fragmentOffset = BufferUtils.byteArrayToInt(rtpPacketBuffer, offset+offsetRTP+mpaPayloadHeaderOffset, 2);
			mpaPayloadHeaderOffset = mpaPayloadHeaderOffset + 2;
			RTPPacket rtpPacket = null;
			if(fragmentOffset > 0)
			{
				if(!waitingForStart)
				{
					// A gap, for example lastSequence 100 followed by 102, means a fragment of
					// this frame was lost, so the partial frame is abandoned until the next frame
					// start.
					if(packetSequence.longValue() != lastSequence+1)
					{
						waitingForStart=true;
					}
					else
					{
						rtpPacket = getCurrentPacket(timestampRollover.get());
					   	rtpPacket.addFragment(new RTPPacketFragment(rtpPacketBuffer, offset+offsetRTP+mpaPayloadHeaderOffset, len-(offsetRTP+mpaPayloadHeaderOffset)));
					}
				}
			}
			else
			{
				// Fragment offset 0 starts a new frame, so any partial frame is discarded and the
				// size is recomputed from the MPEG audio header at the start of the payload.
				waitingForStart = false;
				expectedFrameSize = -1;
				this.currentPacket = null;
				byte[] mpaHeaderBytes = new byte[4];
				System.arraycopy(rtpPacketBuffer, offset+offsetRTP+mpaPayloadHeaderOffset, mpaHeaderBytes, 0, mpaHeaderBytes.length);
				MP3HeaderData headerData = new MP3HeaderData();
				int header = MP3BufferedDecoder.syncHeader((byte) 0,mpaHeaderBytes, headerData);
				// If no frame sync is found, nothing is buffered and expectedFrameSize stays -1,
				// so the following fragments cannot trigger a write.
				if(header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, headerData);
					expectedFrameSize = MP3BufferedDecoder.calculateFrameSize(headerData) + 4;
				   	rtpPacket = getCurrentPacket(timestampRollover.get());
					rtpPacket.addFragment(new RTPPacketFragment(rtpPacketBuffer, offset+offsetRTP+mpaPayloadHeaderOffset, len-(offsetRTP+mpaPayloadHeaderOffset)));
				}
			}
			
			if(rtpPacket != null && expectedFrameSize != -1)
			{
				// Until RTCP time sync is available the frame is dropped rather than held, and a
				// missing-RTCP warning may be raised.
				boolean isSynced = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if(!isSynced)
				{
					this.currentPacket = null;
					expectedFrameSize = -1;
					if(!isSynced)
						checkRTCPMissingWarning();
				}
				else if(rtpPacket.getSize() >= expectedFrameSize)
				{
					long timecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), sampleRate);
					
					if(debugLog)
						rtpPacket.setDebugLog(true);
					rtpPacket.write(track, timecode);
					
					this.currentPacket = null;
					expectedFrameSize = -1;
				}				
			}
			
			// Recorded for each packet that gets this far, including dropped ones, so contiguity
			// is judged against the packet just before.
			lastSequence = packetSequence.longValue();				
	    	
		}
	   catch(Exception ex)
	    {
			WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(27 + 61, "") + ex.toString());
	    }
    }

	public void startup(RTPTrack track)
	{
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
