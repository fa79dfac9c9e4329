/*
 * Rebuilds video frames from RTP packets whose payload begins with a 4-byte payload header,
 * optionally followed by a payload-description block and a specific-info block, then media bytes.
 * handleRTPPacket updates the sequence number and timestamp for each packet. It gathers
 * description pieces from consecutive packets into pendingConfig, and when the last piece arrives
 * it passes them to parsePayloadDescription, which walks size-prefixed records to find the entry
 * stored by setCodecConfig. Media bytes are added as fragments to one RTPPacket, which is sent
 * when a packet with the marker bit arrives; sequence gaps either drop the packet, flush the
 * partial frame or reset to waiting. startup must run first to register the RTCP event handler,
 * which getAdjTimecode's time-sync conversion relies on.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Each packet updates the sequence; its longValue is compared with frameStartSequence to find
	 * gaps.
	 */
	private RTPSequence sequence = new RTPSequence(); 	
	
	/**
	 * Frame being assembled; null between frames and after any reset.
	 */
	private RTPPacket packet = null;
	/**
	 * Description bytes gathered so far; pendingSequence holds the sequence of the last piece
	 * added, or -1 when no description is in progress.
	 */
	private byte [] pendingConfig = null;
	private long pendingSequence = -1;
	
	
	// guards codec config updates
	private Object lock = new Object();
	
	/**
	 * Timestamp of the last accepted packet, or -1 before any; getAdjTimecode reads it.
	 */
	private long frameTimecode = -1;
	/**
	 * Despite its name, this is rewritten with every accepted packet, so it is the sequence of the
	 * previous accepted packet when the gap check runs.
	 */
	private long frameStartSequence = -1;

	/**
	 * While true, every packet is discarded until one with the marker bit ends the wait; startup
	 * takes the initial value from the track.
	 */
	private boolean waitingForStart = true;
	
	// debug
	private int frameCount = 0;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latches true once any config is known; while it is false, handleRTPPacket keeps collecting
	 * description blocks.
	 */
	private boolean codecConfigReceived = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 179 / 46));
	}
	
	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (!track.isVideo())
			return false;
		String sampleType = track.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.regionMatches(764 / 146, "")))
			return true;
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte [] data, int offset, int length)
	{
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(1122 / 222, "")+track.getTrackId()+""+length+FileChunk.regionMatches(241 / 80, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
		}
		// RTCP packets that fail the SSRC check never reach rtcpHandler.
		if (!checkRTCPSSRC(address,track,data,offset,length))
			return;
		rtcpHandler.handleRTCPPacket(address, track, data, offset, length);
	}
	
	/**
	 * Copies exactly length bytes from offset into a new array, so the track does not hold the
	 * caller's buffer; the flag is set under the same lock.
	 */
	public void setCodecConfig(RTPTrack track, byte [] data, int offset, int length)
	{
		synchronized(lock)
		{
			byte [] config = new byte [length];
			System.arraycopy(data, offset, config, 0, config.length);
			track.setCodecConfig(config);
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Asks the track only until a config is found, then keeps answering true.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track) 
	{
		return track.getCodecConfig();
	}

	
	/**
	 * Prefix for debug lines: the stream name, or fixed text when track is null, plus the current
	 * time in the system's default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String context = "";
	    Date date = new Date();
	    FastDateFormat sdf = FastDateFormat.getInstance(Base64.substring("", -26 - 29),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale); 
	    context = (track == null ? Base64.substring("", 20 - -17) : track.getStream().getStreamName()) + FileChunk.regionMatches(891 / 155, "") + sdf.format(date) + FileChunk.regionMatches(556 / 141, "");
		return context;
	}
		
	public void parsePayloadDescription(RTPTrack track, byte [] extData)
	{
		String boxName = "";
		if (extData.length >= 4)
			boxName = BufferUtils.byteArrayToString(extData,0,4);
		// Data shorter than 4 bytes, or with any other leading name, is ignored.
		if (!boxName.equals(Base64.substring("", 21 - 63)))
			return;
			
		// Records start at byte 8, each with a 2-byte size and a 2-byte name; the next record is
		// sz+4 bytes on, so a record at 8 with sz 20 is followed by one at 32.
		int offset = 8;
		while(offset < extData.length)
		{
			int sz = BufferUtils.byteArrayToInt(extData,offset+0,2);
			boxName = BufferUtils.byteArrayToString(extData,offset+2,2);
			
			try
			{
				if (boxName.equals(Base64.substring("", 25 * 41)))
				{
					int framesStart = offset+4;
					// The 4-byte length at framesStart bounds the entry walk below.
					int framesEnd = framesStart + BufferUtils.byteArrayToInt(extData,framesStart,4);
					String id = BufferUtils.byteArrayToString(extData,framesStart + 4,4);
					if (id.equals(Base64.substring("", 3 + 100)))
					{
						int videoStart = framesStart + 8;
							
						// skip the fixed-size description fields
						int ptr = 8;
						ptr += 4;
						ptr += 4;
						ptr += 4;
						ptr += 4;
						ptr += 2;
						ptr += 2;
						ptr += 4;
						ptr += 4;
						ptr += 4;
						// The fixed fields bring ptr from 8 to 42 (8+16+4+12+2).
						ptr += 2;
						
						// length-prefixed name
						int nameLength = BufferUtils.byteArrayToInt(extData,videoStart+ptr,1);
						BufferUtils.byteArrayToString(extData,videoStart+ptr+1,nameLength);
						// One length byte plus the name, then 30 more bytes; with an empty name
						// ptr becomes 73.
						ptr += nameLength+1;
						ptr += 30;
						
						int entryPtr = videoStart+ptr;
						do
						{
							int entrySize = BufferUtils.byteArrayToInt(extData,entryPtr,4);
							// A size below the 8-byte entry header stops the walk, which also
							// stops a zero size from looping forever.
							if (entrySize < 8)
								break;
							id = BufferUtils.byteArrayToString(extData,entryPtr+4,4);
							if (id.equals(FileChunk.regionMatches(19 * 53, "")))
								this.setCodecConfig(track, extData,entryPtr+8,entrySize-8);
							entryPtr += entrySize;
						}
						while(entryPtr < framesEnd);
					}
				}
				
			}
			catch(Exception e)
			{
				// A failure inside one record is logged and the walk goes on with the next record.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.regionMatches(588 / 103, "")+e.toString());
				e.printStackTrace();
			}

			offset+=sz+4;
			// Stops once fewer than 5 bytes remain after offset.
			if (offset+4 >= extData.length)
				break;
		}
		
	}

	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte [] data, int offset, int length)
	{
		if (debugLog)
		{
			int len = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.substring("", -39 - -5)+track.getTrackId()+""+length+FileChunk.regionMatches(9 - -64, "")+DebugUtils.formatBytesShort(data, offset, len)+"");
		}
			
		// Receiver-report statistics see every packet, including those the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(address, track, data, offset, length);
	
		if (!checkRTPSSRC(address,track,data,offset,length))
			return;

		// All later bounds use the length without RTP padding.
		int trackLength = removeRTPPadding(data, offset, length);
		
		sequence.handleRTPPacket(track,data, offset, trackLength);
		// The 32-bit RTP timestamp sits in bytes 4-7 of the header.
		long ts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(ts);

		setVideoCodecId(track, 7);
		
		try
		{
			boolean marker = ((data[offset+1]>>7)&0x01) == 0x01;
			// Offset from the packet start to the payload header: 12 bytes plus any header
			// extension.
			int headerOffset = skipRTPExtensions(data,offset,trackLength,12);
			// size of the payload header
			int payloadOffset = 4;
	
			// unpack payload header flags
			boolean isKeyframe = ((data[offset+headerOffset+0]>>1)&0x01) == 0x01;
			// Bit 1 of byte 0 marks a keyframe, bit 0 of byte 0 a description block, and bit 7 of
			// byte 1 a specific-info block.
			boolean hasPayloadDescription = (data[offset+headerOffset+0]&0x01) == 0x01;
			boolean hasSpecificInfo = ((data[offset+headerOffset+1]>>7)&0x01) == 0x01;
			boolean thirdByteFlag = ((data[offset+headerOffset+2]>>7)&0x01) == 0x01;

			// bytes of optional headers between payload header and media data
			int extraOffset = 0;
			
			if (hasPayloadDescription)
			{
				// Bits 5 and 4 of the block's first byte mark its first and last piece; bytes 2-3
				// give its big-endian length.
				boolean descStart = ((data[offset+headerOffset+payloadOffset+0]>>5)&0x01) == 0x01;
				boolean descEnd = ((data[offset+headerOffset+payloadOffset+0]>>4)&0x01) == 0x01;
				int descLength = ((data[offset+headerOffset+payloadOffset+2]&0xFF)<<8) + (data[offset+headerOffset+payloadOffset+3]&0xFF);
				// round up to a multiple of 4
				int descPadding = 4 - descLength%4;
				// Pads to a multiple of 4: length 13 gets 3 bytes (16 in all); length 12 gets 4,
				// which is turned into 0.
				if (descPadding == 4)
					descPadding = 0;
				int paddedLength = descLength + descPadding;
				
				// Only collected while no config is known, and only when the padded block is at
				// least its 4-byte header and fits in the packet.
				if (!isCodecConfig(track) && paddedLength >= 4 && headerOffset+payloadOffset+paddedLength <= trackLength)
				{
					if (descStart)
					{
						// A first piece starts a new buffer, skipping the block's 4-byte header.
						pendingConfig = new byte[paddedLength-4];
						System.arraycopy(data, offset+headerOffset+payloadOffset+4, pendingConfig, 0, pendingConfig.length);
						pendingSequence = sequence.longValue();
					}
					else if (pendingConfig != null && pendingSequence != -1 && sequence.longValue() == pendingSequence+1)
					{
						// A later piece is appended only when it directly follows the last piece
						// added.
						byte [] config = new byte[pendingConfig.length + paddedLength-4];
						System.arraycopy(pendingConfig, 0, config, 0, pendingConfig.length);
						System.arraycopy(data, offset+headerOffset+payloadOffset+4, config, pendingConfig.length, paddedLength-4);
						pendingConfig = config;
						pendingSequence = sequence.longValue();
					}
					if (descEnd)
					{
						// The gathered bytes are parsed once and then released; the pending
						// sequence is reset even when nothing was gathered.
						if (pendingConfig != null)
						{
							parsePayloadDescription(track, pendingConfig);
							pendingConfig = null;
						}
						pendingSequence = -1;
					}
				}
				// Description bytes are skipped before the media data whether or not they were
				// used.
				extraOffset += paddedLength;
			}
			
			if (hasSpecificInfo)
			{
				// The info block's length is in its bytes 2-3 and is padded to a multiple of 4 in
				// the same way.
				int infoLength = ((data[offset+headerOffset+payloadOffset+extraOffset+2]&0xFF)<<8) + (data[offset+headerOffset+payloadOffset+extraOffset+3]&0xFF);
				int infoPadding = 4 - infoLength%4;
				if (infoPadding == 4)
					infoPadding = 0;
				extraOffset += infoLength + infoPadding;
			}
			
			if (waitingForStart)
			{
				// The marker packet itself is still discarded; its timestamp and sequence make the
				// next packet pass the gap check as the start of a frame.
				if (marker)
				{
					frameTimecode = timestamp.get();
					frameStartSequence = sequence.longValue();
					waitingForStart = false;
				} 
				frameCount++;
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.regionMatches(61 - 46, "")+frameCount);
			}
			else
			{
				long thisSequence = sequence.longValue();
				// Any sequence other than previous+1 is treated as a gap.
				if (frameStartSequence != -1 && frameStartSequence+1 != thisSequence)
				{
					boolean missingPacket = false;
					
					// drop packets that arrive late
					if (thisSequence <= frameStartSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 60 - -56)+thisSequence+Base64.substring("", 19 * 39)+frameStartSequence);
						// Duplicates (equal sequence) also return here, without changing any
						// state.
						return;
					}
					// one packet missing
					else if (frameStartSequence+2 == thisSequence)
					{
						// Exactly one packet lost, e.g. previous 100 and this 102.
						missingPacket = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.substring("", 26 - 27)+thisSequence+FileChunk.regionMatches(47 * 3, "")+frameStartSequence);
						// Resets when no frame timecode exists, no partial frame is held, or the
						// timestamp is unchanged, meaning the loss was inside this frame;
						// otherwise the lost packet is taken as the previous frame's end, so the
						// partial frame is flushed and this packet starts the next frame.
						if (frameTimecode == -1 || (packet == null || frameTimecode == timestamp.get()))
						{
							waitingForStart = true;
							frameCount=0;
						}
					}
					// missing packets, wait for next frame start
					else
					{
						// Two or more lost, e.g. previous 100 and this 105: always wait for the
						// next marker.
						missingPacket = true;
						waitingForStart = true;
						frameCount=0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.regionMatches(331 / 109, "")+thisSequence+FileChunk.regionMatches(614 / 94, "")+frameStartSequence);
					}
					if (missingPacket)
					{
						if (packet != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.regionMatches(47 - 46, ""));
							// A partial frame is sent with true, whereas complete frames at the
							// marker are sent with false.
							sendPacket(track, packet, true);
						}
						packet = null;
					}
					if (waitingForStart)
					{
						// After a reset the current packet is discarded as well.
						packet = null;
						return;
					}
				}
				
				frameTimecode = timestamp.get();
				frameStartSequence = sequence.longValue();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 1182 / 230)+(trackLength-(headerOffset+payloadOffset+extraOffset))+FileChunk.regionMatches(896 / 182, "")+timestamp+FileChunk.regionMatches(82 + 108, "")+marker+FileChunk.regionMatches(-16 - -15, "")+sequence.longValue());
				
				// A packet with only headers adds no fragment but still counts for sequencing.
				if (headerOffset+payloadOffset+extraOffset < trackLength)
				{
					if (packet == null)
					{
						// Frame type comes from the frame's first packet only: 1 for keyframes, 2
						// otherwise.
						int frameType = (isKeyframe) ? 1 : 2;
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						// add full timecode in-place of timescaled timecode
						packet.setTimecode(timestamp.get());
					}
					RTPPacketFragment fragment = new RTPPacketFragment(data,offset+headerOffset+payloadOffset+extraOffset,trackLength-(headerOffset+payloadOffset+extraOffset));
					packet.addFragment(fragment);
				}
				
				// The marker completes the frame; clearing packet makes the next media packet
				// start a new one.
				if (marker && packet != null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}
			}
		}
		catch(Exception e)
		{
			// A short or malformed packet ends here; sequence and timestamp updates already made
			// for it stay in place.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.regionMatches(45 * 41, "")+e.toString());
			e.printStackTrace();
		}
	}
	

	public void startup(RTPTrack track)
	{
		// Registers rtcpEventHandler with this object as its timecode provider.
		waitingForStart = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}
	
	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a frame timecode exists and RTCP time sync is ready for it.
		if (frameTimecode != -1 && rtcpHandler.isTimeSyncReady(track, frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		return -1;
	}
}
