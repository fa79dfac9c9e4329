/*
 * Turns RTP packets carrying G.711 audio into timed audio packets on a track. canHandle picks the
 * codec id from the track's sample type, and startup registers the RTCP listeners.
 * handleRTCPPacket feeds the RTCP handler that supplies time sync. handleRTPPacket checks each
 * packet, extends its timestamp and writes its payload as one audio packet, but only once that
 * sync is ready. getAdjTimecode lets the listeners convert the latest timestamp the same way.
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

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	// Extended timestamp of the latest RTP packet; it stays -1 until one arrives, which makes
	// getAdjTimecode return -1.
	private long lastTimecode = -1;

	// Sized to the 32-bit RTP timestamp field, so the stored value can keep growing across wraps.
	private RolloverLong timestampRollover = new RolloverLong(32);
    
	// Built for each RTP packet and cleared after it, so payloads from separate packets are never
	// merged.
	private RTPPacket currentPacket = null;
	private int packetCount = 0;
	private boolean firstPacketPending = true;
    private int codecId = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// Called first so that debugLog is set before it is checked below.
		super.init(rtpContext, rtpDePacketizerItem);
    	if (debugLog)
    	{
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(72 + 4, ""));
    	}
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		boolean packetizerFound = false;
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null)
			{
		        // Sets codecId as a side effect; a non-audio track or a null sample type leaves it
		        // unchanged and returns false.
		        if (sampleType.toLowerCase().startsWith(FileChunk.regionMatches(45 * 51, ""))) 
		        {
		        	// G.711 A-law
		        	codecId = 7;
		        	packetizerFound = true;
		        }
		        else if (sampleType.toLowerCase().startsWith(Base64.substring("", 53 * 13))) 
		        {
		        	// G.711 mu-law
		        	codecId = 8;
		        	packetizerFound = true;
		        }
			}
		}
        return packetizerFound;
	}

    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtpPacket, int offset, int packetLen)
    {
    	if (debugLog)
    	{
    		int packetMaxDump = Math.min(packetLen, 16);
        		WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(695 / 193, "")+rtpTrack.getTrackId()+"" + packetLen + Base64.substring("", 19 * 29) + DebugUtils.formatBytesShort(rtpPacket, offset, packetMaxDump) + "");
    	}
    	
    	// check the source address and the ssrc id
    	if (!checkRTCPSSRC(socketAddress, rtpTrack, rtpPacket, offset, packetLen))
    		return;
    	
    	// Only packets that pass the address and SSRC checks reach the RTCP handler, whose time
    	// sync handleRTPPacket depends on.
    	rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, rtpPacket, offset, packetLen);
    }
    
    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtpPacket, int offset, int packetLen)
    {
    	if (debugLog)
    	{
        	int packetMaxDump = Math.min(packetLen, 16);
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(110 + 47, "")+rtpTrack.getTrackId()+"" + packetLen + Base64.substring("", -2 - -7) + DebugUtils.formatBytesShort(rtpPacket, offset, packetMaxDump) + "");
    	}

        // handle the receiver report system event packets
        receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, rtpPacket, offset, packetLen);
    	
    	// check the source address and the ssrc id
    	if (!checkRTPSSRC(socketAddress, rtpTrack, rtpPacket, offset, packetLen))
    		return;

    	// The receiver report handler above sees every packet, even those the source check
    	// rejects. Padding is removed here so the sequence parser and the payload length see only
    	// real data.
    	packetLen = removeRTPPadding(rtpPacket, offset, packetLen);

        // parse the sequence numbers
        rtpSequence.handleRTPPacket(rtpTrack, rtpPacket, offset, packetLen);

        // check the time stamp for roll overs
    	long rtpTimestamp = BufferUtils.byteArrayToLong(rtpPacket, offset+4, 4);
        timestampRollover.set(rtpTimestamp);
        // lastTimecode keeps the extended value for getAdjTimecode.
        lastTimecode = timestampRollover.get();

        int audioTimescale = rtpTrack.getTimescale();
    	int channelCount = rtpTrack.getChannelCount();
		// A missing channel count is treated as mono.
		if (channelCount <= 0)
			channelCount = 1;
		
        // Only the first call has any effect, so the track keeps the codec id held when the first
        // packet arrives.
        setAudioCodecId(rtpTrack, codecId);

        try
        {
            // parse header, skipping any header extensions if they exist
            int readOffset = skipRTPExtensions(rtpPacket, offset, packetLen, 12);
            // The skip starts at 12, the size of the fixed RTP header; payloadOffset stays 0
            // because G.711 payloads carry no payload header.
            int payloadOffset = 0;

            // try our best to get a codecId id
            if (codecId <=0)
            {
    	        // Reached only when no codec id was set, for example if canHandle was never
    	        // called.
    	        String sampleType = rtpTrack.getSampleType();
    	        if (sampleType != null)
    	        {
    		        if (sampleType.toLowerCase().startsWith(Base64.substring("", -4 - 63))) 
    		        {
    		        	codecId = 7;
    		        }
    		        else if (sampleType.toLowerCase().startsWith(FileChunk.regionMatches(9 * 55, ""))) 
    		        {
    		        	codecId = 8;
    		        }
    	        }
            }
            
	        if (currentPacket == null)
	        {
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
	            currentPacket.setCodec(codecId);

	            // bit 0: stereo, bit 1: 16-bit samples, bits 2-3: sample rate index
	            int frameType = 2+(channelCount-1);
	            // With 1 channel at 8000 Hz, frameType stays 2; at 16000 Hz it becomes 2 | (2<<2)
	            // = 10; 2 channels at 44100 Hz give 3 | 12 = 15.
	            if (audioTimescale > 22050) 
	                frameType = (byte)(frameType | (3<<2));
	            else if (audioTimescale > 11025) 
	                frameType = (byte)(frameType | (2<<2));
	            else if (audioTimescale >  8000) 
	                frameType = (byte)(frameType | (1<<2));

	            currentPacket.setFrameType(frameType);
	            // The packet carries the extended RTP timestamp, and the sync-adjusted one is
	            // passed at write time.
	            currentPacket.setTimecode(timestampRollover.get());
	        }

        	// A 172-byte packet with no extension or padding gives 160 payload bytes, which is 20
        	// ms of G.711 at 8000 Hz.
        	int readCount = packetLen-(readOffset+payloadOffset);
			RTPPacketFragment fragment = new RTPPacketFragment(rtpPacket, offset+readOffset+payloadOffset, readCount);
			currentPacket.addFragment(fragment);
            packetCount++;
            
            boolean isTimeCodeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
            if (isTimeCodeSyncReady)
        	{
                // Converts the extended timestamp, in the track's timescale, into the RTCP-synced
                // timecode.
                long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), audioTimescale);
                if (debugLog)
                	currentPacket.setDebugLog(true);
                currentPacket.write(rtpTrack, adjTimecode);
        	}
            else if (!isTimeCodeSyncReady)
            {
            	// Until RTCP sync is ready, the packet is dropped and only the missing-RTCP
            	// warning is checked.
            	checkRTCPMissingWarning();
			}
            	

	        // Cleared whether or not the packet was written.
	        currentPacket = null;
	        packetCount = 0;
        }
        catch (Exception e)
        {
		// Errors are logged at debug level only, and the packet is lost.
		WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(-27 - -51, "")+e.toString());        	
        }
    }

    public void startup(RTPTrack rtpTrack)
    {
    	// The generic listener is registered before any listener configured through properties.
    	rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {
    	
    }

	// Returns -1 before any RTP packet or before RTCP sync is ready; otherwise it returns the
	// latest timestamp in synced form.
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (lastTimecode != -1)
		{
            boolean isTimeCodeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode);
            if (isTimeCodeSyncReady)
            {
            	adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
            }
		}
		return adjTimecode;
	}
    
}
