/*
 * Turns FLV-style H.264 video packets into RFC 3984 RTP payloads and describes the stream in SDP.
 * handleAMFPacket picks one of two packetizing paths on its first call, using a stream property.
 * Both paths share the saved AVCC config, which sets the width of the NAL length fields. Both
 * convert the timecode to the track timescale, build payload blocks through addPendingBlock and
 * pass each frame's blocks to writePendingBlocks in one call. The multi path also queues small NAL
 * units in pendingFragments and flushes them through emitPendingFragments. getDescribeInfo builds
 * SDP text from the codec config, or falls back to the track's frame sizes.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC3984H264 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Upper bound on a payload in bytes. NAL units larger than this are split into fragmentation
	 * units, and aggregation stops before a payload would exceed it.
	 */
	protected int maxPacketSize = 1360;
	/**
	 * Small NAL units waiting to be aggregated in the multi path. The list is emptied by
	 * emitPendingFragments before that path writes the frame.
	 */
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Chooses how the multi path splits an oversized NAL unit. When true the pieces are
	 * equal-sized; when false each piece is maxPacketSize - 2 bytes and the last one is shorter.
	 */
	protected boolean isBalanced = true;
	/**
	 * Count and total byte length of the units in pendingFragments, reset to zero after each emit.
	 */
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Last media timecode converted to track timescale units; stays -1 until a non-config frame is
	 * handled.
	 */
	protected long lastTimecode = -1;
	/**
	 * Selects handleAMFPacketSingleOptimization when true, otherwise the multi path. It can be
	 * replaced from a stream property only once, guarded by inited.
	 */
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	
	/**
	 * Set from the most recent H.264 sequence header. h264CodecConfigInfo supplies nalUnitLen, the
	 * width of each NAL length prefix.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	public RTPPacketizerRFC3984H264()
	{
		super();
		// 97 lies in the RTP dynamic payload type range. It is used in the SDP lines and passed to
		// writePendingBlocks.
		this.sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		// Only the first call reads the property, so later property changes are not picked up. If
		// the stream or its properties are null, the default of true stays.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties streamProps = stream.getProperties();
				if (streamProps != null)
					singleOptimization = streamProps.getPropertyBoolean(FileChunk.regionMatches(57 * 19, ""), singleOptimization);
			}
			inited = true;
		}
		
		if (singleOptimization)
			return handleAMFPacketSingleOptimization(outputStream, stream, track, packet, timecode);
		return handleAMFPacketMultiOptimization(outputStream, stream, track, packet, timecode);
		
	}
	
	/**
	 * Packetizes one frame NAL unit by NAL unit, aggregating small units and fragmenting large
	 * ones. Any RTCP packets sent first count toward the returned total.
	 */
	public int handleAMFPacketMultiOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int packetsSent = 0;
		packetsSent += this.rtcpSender.sendRTCP(outputStream, this, stream, track, packet, timecode);
		
		try
		{
			// Nine bytes is the five-byte tag header plus at least one four-byte length prefix.
			// Shorter packets produce only RTCP.
			if (packet.getSize() >= 9)
			{
				byte[] videoData = packet.getData();
				int videoDataSize = packet.getSize();
				int frameType = packet.getFirstByte();
				int keyType = packet.getSecondByte();
				
				int videoCodecId = FLVUtils.getVideoCodec(frameType);
				// Codec id 7 is H.264. For it, a second byte other than 1 is not a NAL unit
				// payload, and only type 0, the sequence header, is stored. Everything else that
				// FLVUtils does not report as codec config goes on to packetizing.
				if (videoCodecId == 7 && keyType != 1)
				{
					if (keyType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, videoDataSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = track.getTimescale();
					long timecodeMs = timecode + FLVUtils.getVideoTimecodeOffset(videoData);
					// Example: a timecode of 1000 ms with an offset of 40 and a 90000 timescale
					// gives 1040 * 90000 / 1000 = 93600.
					long timecodeTs = (timecodeMs * timescale)/1000;
					timecode = timecodeTs;
					lastTimecode = timecodeTs;
					
					// NAL units start after the five header bytes of the tag. Each one is preceded
					// by a length field of unitLenBytes bytes, which is 4 until a sequence header
					// has been seen.
					int naluOffset = 5;
					
					int unitLenBytes = 4;
					if (h264CodecConfigInfo != null)
						unitLenBytes = h264CodecConfigInfo.nalUnitLen;
	
					while (naluOffset + unitLenBytes <= videoDataSize)
					{
						int naluSize = BufferUtils.byteArrayToInt(videoData, naluOffset, unitLenBytes);
						naluOffset += unitLenBytes;
						
						// A zero, negative or overrunning length ends parsing. The rest of the
						// frame is dropped, but units already queued are still sent.
						if (naluSize <= 0 || naluOffset + naluSize > videoDataSize)
							break;
						
						if (naluSize > maxPacketSize)
						{
							// Send any pending fragments
							if (pendingCount > 0)
							{
								// Flushing before fragmenting keeps the output in the same order
								// as the NAL units in the frame.
								emitPendingFragments(outputStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							if (isBalanced)
							{
								// Example: naluSize 3001 with maxPacketSize 1360 gives bodySize
								// 3000, bodySlotSize 1358, numSlots 3 and balancedSlotSize 1000.
								// That yields three 1000-byte pieces instead of 1358, 1358 and
								// 284. The body excludes the original NAL header byte, and each
								// slot leaves 2 bytes for the FU indicator and FU header.
								int bodySize = naluSize - 1;
								int bodySlotSize = maxPacketSize - 2;
								int numSlots = (bodySize/bodySlotSize) + ((bodySize%bodySlotSize) > 0 ? 1 : 0);
								int balancedSlotSize = bodySize/numSlots + ((bodySize%numSlots) > 0 ? 1 : 0);
								
								// pos starts at 1 to skip the NAL header byte, because its bits
								// are carried in the two bytes written ahead of each piece.
								int pos = 1;
								byte nalType = videoData[naluOffset];
								int i = 0;
								do
								{
									// last slot
									int copyLen = balancedSlotSize;
									if (pos+copyLen > naluSize)
										copyLen = naluSize - pos;
									
									// allocate a block
									int fullSize = 12 + 2 + copyLen;
									byte[] pendingBlock = new byte[fullSize];
									addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));
									
									// The FU indicator keeps the forbidden and NRI bits (0xe0) of
									// the original header and sets type 28 (0x1c). The FU header
									// sets the start bit 0x80 on the first piece and the end bit
									// 0x40 on the piece that reaches naluSize. Its low five bits
									// hold the original type.
									pendingBlock[12+0] = (byte) ((nalType & 0xe0) | 0x1c);
									pendingBlock[12+1] = (byte) (
											(i == 0 ? 0x80 : 0) |
											((pos+copyLen == naluSize) ? 0x40 : 0) |
											(nalType & 0x1f)
										);
									
									// copy fragment to output
									System.arraycopy(videoData, naluOffset+pos, pendingBlock, 12+2, copyLen);
									i++;
									pos += copyLen;
								}
								while (pos < naluSize);
								
							}
							else // Send fixed size
							{
								//Recompute fragments
								int pos = 1;
								byte nalType = videoData[naluOffset];
								int i = 0;
								do
								{
									// last slot
									int copyLen = (maxPacketSize - 2);
									if (pos+copyLen > naluSize)
										copyLen = naluSize - pos;
									
									// allocate a block
									int fullSize = 12 + 2 + copyLen;
									byte[] pendingBlock = new byte[fullSize];
									addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));
									
									pendingBlock[12+0] = (byte) ((nalType & 0xe0) | 0x1c);
									pendingBlock[12+1] = (byte) (
											(i == 0 ? 0x80 : 0) |
											((pos+copyLen == naluSize) ? 0x40 : 0) |
											(nalType & 0x1f)
										);
									
									// copy fragment to output
									System.arraycopy(videoData, naluOffset+pos, pendingBlock, 12+2, copyLen);
									i++;
									pos += copyLen;
								}
								while (pos < naluSize);
							}
						}
						else
						{
							// if this fragment won't fit in the current frame, then send the frame.
							if (((1+(2*(pendingCount+1))+(pendingSize+naluSize)) > maxPacketSize) )
							{
								emitPendingFragments(outputStream, pendingCount, pendingSize, timecode);
								pendingCount = 0;
								pendingSize = 0;
							}
							
							// add the fragment to the pending list
							RTPPacketFragment packetFragment = new RTPPacketFragment(videoData, naluOffset, naluSize);
							pendingFragments.add(packetFragment);
							pendingCount++;
							pendingSize += naluSize;
						}

						naluOffset += naluSize;
						
						if (naluOffset >= videoDataSize)
							break;
					}
					
					// Send any pending fragments
					if (pendingCount > 0)
					{
						emitPendingFragments(outputStream, pendingCount, pendingSize, timecode);
						pendingCount = 0;
						pendingSize = 0;
					}
					
					// All blocks built for this frame are written in one call, and that call's
					// packet count is added.
					packetsSent += writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// A failure in parsing or copying is logged, and the count accumulated so far is still
			// returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(FileChunk.regionMatches(32 - 20, "")+e.toString());
			e.printStackTrace();
		}
		return packetsSent;
	}
	
	/**
	 * Turns the queued units into one block. A single unit becomes a plain single-NAL payload
	 * copied as is; two or more become a STAP-A payload. The pendingCount and pendingSize
	 * arguments size the aggregation block, so they must match the queue, and callers reset their
	 * fields afterwards.
	 */
	private final void emitPendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long timecode)
	{
		int numFragments = pendingFragments.size();
		if (numFragments > 0)
		{
            if (numFragments == 1)
            {
        		RTPPacketFragment fragment = pendingFragments.remove(0);
        		
                // allocate a block 
        		int fullSize = 12 + fragment.getLen();
    			byte[] pendingBlock = new byte[fullSize];
    			addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));
    			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pendingBlock, 12, fragment.getLen());		    				
            }
            else
            {
            	// calculate the aggregationUnit size
            	int packetSize = 1+(pendingCount*2)+pendingSize;
            	
                // allocate a block 
        		int fullSize = 12 + packetSize;
    			byte[] pendingBlock = new byte[fullSize];
    			addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));
    			
                int offset = 0;
                
                // set the aggregation unit header
                pendingBlock[12 + offset++] = (byte) 0x18;
                
                while (numFragments > 0)
                {
            		RTPPacketFragment fragment = pendingFragments.remove(0);
            		// add to block
	                BufferUtils.intToByteArray(fragment.getLen(), pendingBlock, 12+offset, 2);
	                offset +=2;
	                System.arraycopy(fragment.getBuffer(), fragment.getOffset(), pendingBlock, 12 + offset, fragment.getLen());
	                offset += fragment.getLen();
	               	numFragments--;
                }
            }            			
		}
	}

	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Returns 0 and writes nothing.
		return 0;
	}

	/**
	 * Builds the SDP media attributes for the track. If building fails, an RTPDescribeInfo is
	 * still returned with whatever text had been appended.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioConfig, AMFPacket videoConfig, int maxAudioEncoderLatency, int maxVideoEncoderLatency)
	{
		StringBuffer sdpStr = new StringBuffer();
		// maxVideoEncoderLatency is used as the clock rate when it is positive; otherwise the rate
		// is 90000.
		int timescale = maxVideoEncoderLatency > 0 ? maxVideoEncoderLatency : 90000;

		try
		{
		    String fmtpParamsStr = FileChunk.regionMatches(53 + 113, "");
		    
		    String sizeStr = null;
		    String alternateSizeStr = null;

		    double videoFramerate = 0;

		    boolean useDisplaySize = false;
		    
		    if (track != null)
		    {
		    	RTPStream rtpStream = track.getRTPStream();
		    	if (rtpStream != null)
		    	{
		    		IApplicationInstance ai = rtpStream.getAppInstance();
		    		if (ai != null)
		    		{
					    WMSProperties props = ai.getRTPProperties();
					    // A boolean RTP property of the application chooses display dimensions
					    // over coded dimensions, both from the codec config and in the track
					    // fallback.
					    useDisplaySize = props.getPropertyBoolean(Base64.substring("", -34 - -35), useDisplaySize);
		    		}
		    	}
		    }
		    
			long timecode = audioConfig == null ? 0 : audioConfig.getAbsTimecode();

		    // Seven bytes covers the tag header and the start of the AVCC record at offset 5.
		    if (videoConfig != null && videoConfig.getSize() >= 7)
		    {
				// video configuration
				H264CodecConfigParts h264Config = H264Utils.breakApartAVCC(videoConfig.getData(), 5, videoConfig.getSize()-5);
				if (h264Config != null)
				{
					try
					{
						H264CodecConfigInfo videoConfigInfo = H264Utils.decodeAVCC(videoConfig.getData(), 5);
						if (videoConfigInfo != null)
						{
						    videoFramerate = videoConfigInfo.frameRate;
						    
						    if (useDisplaySize)
						    {
						    	sizeStr = videoConfigInfo.displayWidth + "" + videoConfigInfo.displayHeight;
						    	alternateSizeStr = Base64.substring("", 328 / 56) + videoConfigInfo.displayHeight + "" + videoConfigInfo.displayWidth;
						    }
						    else
						    {
						    	sizeStr = videoConfigInfo.width + "" + videoConfigInfo.height;
						    	alternateSizeStr = FileChunk.regionMatches(-15 - -59, "") + videoConfigInfo.height + "" + videoConfigInfo.width;
						    }
						}
					}
					catch(Exception e) {}

					String profileLevelIdStr = h264Config.getProfileLevelIdStr();
				    // Each fmtp parameter is appended only when it is non-empty, and the
				    // profile-level id is upper-cased.
				    if (profileLevelIdStr.length() > 0)
						fmtpParamsStr = fmtpParamsStr+FileChunk.regionMatches(-51 - -56, "")+profileLevelIdStr.toUpperCase();
				    String parameterSetsStr = h264Config.getSpropParameterSetsStr();
				    if (parameterSetsStr.length() > 0)
					    fmtpParamsStr = fmtpParamsStr+FileChunk.regionMatches(1201 / 231, "")+parameterSetsStr;
				}
		    }

			// Track data fills only what the codec config left unset. The alternate size comes
			// from track info, and a size is built only if both frame or display dimensions are
			// positive.
			if (stream != null && (sizeStr == null || alternateSizeStr == null))
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						if (alternateSizeStr == null)
						{
							String alternateSizeStrTI = videoTrack.getTrackInfo(Base64.substring("", 70 + 13));
							if (alternateSizeStrTI != null)
								alternateSizeStr = alternateSizeStrTI;
						}
						if (sizeStr == null)
						{
							int frameWidth = videoTrack.getFrameWidth();
							int frameHeight = videoTrack.getFrameHeight();
							if (useDisplaySize)
							{
								frameWidth = videoTrack.getDisplayWidth();
								frameHeight = videoTrack.getDisplayHeight();
							}
							
							if (frameWidth > 0 && frameHeight > 0)
								sizeStr = frameWidth+""+frameHeight;
						}
					}
				}
			}
			
			int sdpTypeId = this.sdpTypeId;
			// First comes the line with the payload type and timescale, then the fmtp line. Size
			// and frame-rate lines follow only when values were found.
			sdpStr.append(Base64.substring("", 3 * 47)+sdpTypeId+FileChunk.regionMatches(76 + 29, "")+timescale+Base64.substring("", 53 * 35));
			sdpStr.append(FileChunk.regionMatches(402 / 80, "")+sdpTypeId+" "+fmtpParamsStr+FileChunk.regionMatches(817 / 139, ""));
			if (alternateSizeStr != null)
				sdpStr.append(Base64.substring("", 556 / 157)+alternateSizeStr+FileChunk.regionMatches(-49 - -52, ""));
			if (sizeStr != null)
				sdpStr.append(FileChunk.regionMatches(83 + 46, "")+sdpTypeId+" "+sizeStr+Base64.substring("", 54 + 81));
			if (videoFramerate > 0.0)
				sdpStr.append(FileChunk.regionMatches(-63 - 24, "")+videoFramerate+FileChunk.regionMatches(15 - 35, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.substring("", 429 / 66)+e.toString());
		}
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}
	
	/**
	 * Packetizes one frame as a whole. A first pass over the NAL units decides whether the entire
	 * frame fits in one STAP-A payload. A second pass builds either that payload or one packet per
	 * NAL unit.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long timecode)
	{
		int packetsSent = 0;
		packetsSent += this.rtcpSender.sendRTCP(outputStream, this, stream, track, packet, timecode);

		try
		{
			if (packet.getSize() >= 9)
			{
				byte[] videoData = packet.getData();
				int videoDataSize = packet.getSize();
				int frameType = packet.getFirstByte();
				int keyType = packet.getSecondByte();
				
				int videoCodecId = FLVUtils.getVideoCodec(frameType);
				if (videoCodecId == 7 && keyType != 1)
				{
					if (keyType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(videoData, 5, videoDataSize-5);
						h264CodecConfigInfo = H264Utils.decodeAVCC(videoData, 5);
					}
				}
				else if (!FLVUtils.isVideoCodecConfig(packet))
				{
					int timescale = track.getTimescale();
					long timecodeMs = timecode + FLVUtils.getVideoTimecodeOffset(videoData);
					long timecodeTs = (timecodeMs * timescale)/1000;
					timecode = timecodeTs;
					lastTimecode = timecodeTs;
					
					int naluOffset = 5;
					int numNALs = 0;
					int totalNALSize = 0;
					boolean hasOversizedNAL = false;
					
					int unitLenBytes = 4;
					if (h264CodecConfigInfo != null)
						unitLenBytes = h264CodecConfigInfo.nalUnitLen;
	
					// check to see if we can use STAP_A for this packet size
					int naluOffsetTest = naluOffset;
					while (naluOffsetTest + unitLenBytes <= videoDataSize)
					{
						int naluSize = BufferUtils.byteArrayToInt(videoData, naluOffsetTest, unitLenBytes);
						naluOffsetTest += unitLenBytes;
						
						if (naluSize <= 0 || naluOffsetTest + naluSize > videoDataSize)
							break;
						
						numNALs++;
						
						// add preceding size bytes as well
						totalNALSize += naluSize + 2;

						// don't use stap_a if any NAL exceeds maxPacketSize
						if (naluSize > maxPacketSize)
							hasOversizedNAL = true;
						
						naluOffsetTest += naluSize;
						
						if (naluOffsetTest >= videoDataSize)
							break;	
					}
					
					// add 1 for NAL header byte
					totalNALSize += 1;
					
					// STAP-A requires two or more units, none over maxPacketSize, and a total
					// within maxPacketSize. The total is the header byte plus each unit and its
					// two-byte length. Example: units of 20 and 600 bytes give 22 + 602 + 1 = 625,
					// which fits.
					if (hasOversizedNAL || numNALs <= 1 || totalNALSize > maxPacketSize)
					{
						// send fragments
						
						// break frame into fragments
						
						// Send packets
						while (naluOffset + unitLenBytes <= videoDataSize)
						{
							int naluSize = BufferUtils.byteArrayToInt(videoData, naluOffset, unitLenBytes);
							naluOffset += unitLenBytes;
							
							if (naluSize <= 0 || naluOffset + naluSize > videoDataSize)
								break;
							
							// A unit that fits is sent alone in its own block, with its original
							// header byte included.
							if (naluSize <= maxPacketSize)
							{
								// allocate a block 
								int fullSize = 12 + naluSize;
								byte[] pendingBlock = new byte[fullSize];
								addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));

								System.arraycopy(videoData, naluOffset, pendingBlock, 12, naluSize);
							}
							else
							{
								// Oversized units are cut into pieces of maxPacketSize - 2 bytes,
								// marked the same way as in the multi path.
								int pos = 1;
								byte nalType = videoData[naluOffset];
								int i = 0;
								do
								{
									// last slot
									int copyLen = (maxPacketSize - 2);
									if (pos+copyLen > naluSize)
										copyLen = naluSize - pos;
									
									// allocate a block
									int fullSize = 12 + 2 + copyLen;
									byte[] pendingBlock = new byte[fullSize];
									addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));
									
									pendingBlock[12+0] = (byte) ((nalType & 0xe0) | 0x1c);
									pendingBlock[12+1] = (byte) (
											(i == 0 ? 0x80 : 0) |
											((pos+copyLen >= naluSize) ? 0x40 : 0) |
											(nalType & 0x1f)
										);
									
									// copy fragment to output
									System.arraycopy(videoData, naluOffset+pos, pendingBlock, 12+2, copyLen);
									i++;
									pos += copyLen;
								}
								while (pos < naluSize);								
								
							}
							
							naluOffset += naluSize;
							
							if (naluOffset >= videoDataSize)
								break;
						}
						
					}
					else
					{
						// use STAP_A
						
						int fullSize = 12 + totalNALSize;
						// The block is sized by the first pass. The second pass reads the same
						// lengths with the same stop rules, so it fills exactly totalNALSize
						// bytes.
						byte[] pendingBlock = new byte[fullSize];
						addPendingBlock(new PendingBlock(pendingBlock, fullSize, timecode));
							
						int offset = 0;
	
						// set the aggregation unit header
						pendingBlock[12 + offset++] = (byte) 0x18;
						
						// restart at the first NAL unit
						naluOffset = 5;
						while (naluOffset + unitLenBytes <= videoDataSize)
						{
							int naluSize = BufferUtils.byteArrayToInt(videoData, naluOffset, unitLenBytes);
							naluOffset += unitLenBytes;
							
							if (naluSize <= 0 || naluOffset + naluSize > videoDataSize)
								break;
	
							BufferUtils.intToByteArray(naluSize, pendingBlock, 12+offset, 2);
							offset +=2;
							
							System.arraycopy(videoData, naluOffset, pendingBlock, 12 + offset, naluSize);
							offset += naluSize;
							naluOffset += naluSize;
							if (naluOffset >= videoDataSize)
								break;
						}
					}
			
					packetsSent += writePendingBlocks(outputStream, track, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, and the count accumulated so far is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC3984H264.class).error(Base64.substring("", 457 / 140)+e.toString());
			e.printStackTrace();
		}
		return packetsSent;
	}

}
