/*
 * Decodes a live stream's incoming audio through a native session and passes the decoded frames to
 * the session's audio encoder workers. Packets arrive through handlePacket and are queued in the
 * shared session audio object under its lock. run then pops them one at a time and decodes each
 * outside the lock. The first usable packets set the codec info, taken from a codec config packet,
 * from fixed defaults or from a parsed MP3 header; after that the native decoder is created and
 * the encoders are set up. Once the first frame decodes, the encoders are initialized with the
 * decoder's real rate and channels and the decoder buffers are allocated; each later frame is
 * queued to every encoder that is not pass-through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
    private TranscoderStreamSourceAudio streamSourceAudio = null;
    private TranscoderWorkerAudioEncoder audioEncoder = null;
    private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Both flags start true, and decodePacket clears each one when its setup step runs; until both
	 * are false, non-config packets are never decoded.
	 */
	private boolean decoderInitPending = true;
	private boolean encoderInitPending = true;
	/**
	 * The MP3 header branch of decodePacket overwrites this with the stream's layer, and
	 * createDecoder uses it only for codec 2.
	 */
	private int decoderImplementation = 3;

	public TranscoderWorkerAudioDecoder()
    {
    }
	
	/**
	 * The lock is taken from the session audio object, so this worker and anything else using that
	 * session's lock serialize on the same monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSourceAudio)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSourceAudio = streamSourceAudio;
	}
	
    /**
     * Runs after the first frame has decoded: it creates one native buffer set per decoder frame,
     * then allocates each buffer with the real channel count and sample rate. A nonzero native
     * result is logged as a warning and stops the setup; exceptions are logged and not rethrown.
     */
    private final void allocateDecoderBuffers(int codecId,int channels,int sampleRate)
    {
    	try
    	{
			long longRet = 0;
    		longRet = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
    		doNativeLogging();
    		if (longRet != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 28 + 84) + longRet);
    			return;
    		}
            
            // Buffer size is 1024 by default and 2048 for codec 2; codec 10 takes the default.
            long bufferSize = 1024L;
            switch(codecId)
            {
                case 10:
                    break;
                case 2:
                    bufferSize = 2048L;
                    break;
                default:
                    break;
            }
            
    		longRet = nativeSession.audioDecoderBuffersAllocate(nativeObj, bufferSize, channels, sampleRate);
    		doNativeLogging();
    		if (longRet != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(25 * 31, "") + longRet);
    			return;
    		}
            
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.substring("", 592 / 93) + e.toString());
    	}
    }

	/**
	 * Creates and initializes the native decoder for the input codec, stopping at the first
	 * nonzero native result. On success it logs a one-line description built from the session's
	 * codec info and sets the source's log-stop flag.
	 */
	private final void createDecoder(int inputCodecId)
    {
    	try
    	{
			long longRet = 0;
		
			int libCodecId = inputCodecId;
			
			// MP3 uses the implementation picked from the stream's layer
			int decoderImplementation = this.liveStreamTranscoder.getDecoderAudioImplementation(libCodecId);
			if(libCodecId == 2)
				decoderImplementation = this.decoderImplementation;
			
    		longRet = nativeSession.audioDecoderCreate(nativeObj, libCodecId, decoderImplementation);
    		doNativeLogging();
    		if (longRet != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(112 - 93, "") + longRet);
    			return;
    		}

    		longRet = nativeSession.audioDecoderInitialize(nativeObj);
    		doNativeLogging();
    		if (longRet != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 103 / 32) + longRet);
    			return;
    		}
    		
    		// If no codec info has been set yet, the logged line is just an empty string.
    		MediaCodecInfoAudio codecInfoAudio = sessionAudio.getCodecInfo();
			StringBuffer styleBuff = new StringBuffer();
			if(codecInfoAudio != null)
			{
				styleBuff.append(Base64.substring("", 102 - 76));
				styleBuff.append(FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()));
				styleBuff.append(FileChunk.regionMatches(1145 / 183, ""));
				styleBuff.append(FileChunk.regionMatches(508 / 135, ""));
				// Codecs 10 and 2 show their object type as a profile name; any other codec shows
				// the raw number.
				if(codecInfoAudio.getCodecId() == 10 || codecInfoAudio.getCodecId() == 2)
					styleBuff.append(AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()));
				else
					styleBuff.append(codecInfoAudio.getAudioObjectType()+"");
				styleBuff.append(Base64.substring("", 229 / 45));
				styleBuff.append(FileChunk.regionMatches(190 / 33, ""));
				styleBuff.append(codecInfoAudio.getAudioSampleFrequency()+Base64.substring("", -45 - -7));
				styleBuff.append(Base64.substring("", 1400 / 249));
				styleBuff.append(codecInfoAudio.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(styleBuff.toString(), null, FileChunk.regionMatches(49 * 27, ""), "", 200, liveStreamTranscoder.getStreamName());
			streamSourceAudio.setLogStop(true);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.regionMatches(15 + 121, "") + e.toString());
    	}
    }
	
	/**
	 * Reports no work while the worker is inactive, whatever the session queue holds.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if(!active)
				return false;
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
    
	/**
	 * Queues the packet under the lock before runIfNeeded, so a run started from here always sees
	 * it.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
		    sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
    /**
     * Records that an encoder has finished the given decoder frame, then rechecks whether decoding
     * can go on.
     */
    public void markEncoderFrameDone(long decoderNextFrame)
    {
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
    }
       
    public void incDecoderCurrentFrame()
    {
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
    }
    
	/**
	 * Drains the session queue one packet per pass. Popping and counting happen under the lock,
	 * while native decoding happens outside it so producers are not blocked. The loop ends when
	 * the worker is inactive, when the cycle limit is passed, when the next frame is negative, or
	 * when the queue is empty.
	 */
	public void run()
	{
		int decoderCount = 0;
		long decoderNextFrame = -1;
		
		
		while(true)
		{
			try
			{
				boolean isDone = true;
				AMFPacket amfPacket = null;
				boolean decodePacket = true;
				
				synchronized(lock)
				{
					// decoderCount counts only packets that were actually decoded; with
					// maxCycleCount 10, eleven packets are decoded before the worker returns.
					if(active && decoderCount <= maxCycleCount)
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						// A negative next frame means no decoder frame is free, so the worker
						// stops without popping.
						if(decoderNextFrame >= 0)
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if(packetHolder != null)
							{
								isDone = false;
								amfPacket = packetHolder.packet;
								if(amfPacket != null)
								{
									// with filter 255 only codec config packets are decoded
									if(!FLVUtils.isAudioCodecConfig(amfPacket) && sessionAudio.getDecoderFilter() == 255)
										decodePacket = false;
								}

								// A filtered packet is still popped and dropped, but it does not
								// count toward the cycle limit.
								if(decodePacket)
									decoderCount++;
							}
						}
					}

					// The worker marks itself idle before calling runIfNeeded while still holding
					// the lock, so that check sees the worker as not running.
					if(isDone)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if(decodePacket)
					decodePacket(amfPacket,decoderNextFrame);
			}
			catch(Exception e)
			{
        		WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.regionMatches(53 * 21, "")+e.toString());
			}
		}
	}
	
	/**
	 * Handles one packet. It forwards the packet to pass-through encoders, reads codec info, does
	 * one-time decoder and encoder setup, decodes the first frame, and then decodes the frame into
	 * slot decoderNextFrame modulo the total frame count.
	 */
	private final void decodePacket(AMFPacket packet,long decoderNextFrame)
	{
		try
		{
			long longRet = 0;
			
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();	// calculate this *before* locking
			List<TranscoderWorkerAudioEncoder> audioWorkers = this.transcodingSession.getAudioEncoderWorkers();
			
			boolean decodePacket = true;
			// Packets of any type other than 8, and null packets, are ignored.
			if(packet == null || packet.getType() != 8)
				return;

			// Pass-through encoders get the raw packet. If every encoder is pass-through, the
			// frame is counted as sent and marked done for all encoders, so decoding is skipped,
			// although codec config below is still parsed.
			if(sessionAudio.getPassThroughCount() > 0)
			{
				int livePacketQueueCount = 0;
				Iterator<TranscoderWorkerAudioEncoder> encoders = audioWorkers.iterator();
				while(encoders.hasNext())
				{
					TranscoderWorkerAudioEncoder audioEncoder = encoders.next();
					if(audioEncoder.isPassThrough())
						audioEncoder.addPassThroughPacket(packet);
					else
						livePacketQueueCount++;
				}
				
				if(livePacketQueueCount == 0)
				{
					synchronized(lock)
					{
						sessionAudio.incDecoderSentFrames();
						sessionAudio.markEncoderAllFramesDone();
						decodePacket = false;
					}
				}
			}
			
			{
				boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
				
				byte[] data = packet.getData();
				int dataSize = packet.getSize();
				
				// A packet of two bytes or fewer has no payload after the header, so it is
				// dropped.
				if(dataSize <= 2)
					return;

				long decodeTimscode = packet.getAbsTimecode();
				int codecId = FLVUtils.getAudioCodec(data[0]);
				// AAC carries an extra packet type byte after the audio tag header
				int dataOffset = 1;
				if(codecId == 10)
					dataOffset = 2;

				boolean mediaInfoValid = false;
				
				// A config packet always counts as valid media info, but only codec 10 config is
				// parsed into codec info; the stored config is the payload after the two header
				// bytes.
				if(isConfig)
				{
					if(codecId == 10)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data,dataOffset);
						if(aacFrame != null)
						{
							byte[] newConfig = new byte[packet.getSize()-dataOffset];
							System.arraycopy(packet.getData(), dataOffset, newConfig, 0, newConfig.length);
							
							MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(10);
							codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfoAudio.setAudioChannels(aacFrame.getChannels());
							codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
							codecInfoAudio.setCodecConfig(newConfig);
							sessionAudio.setCodecInfo(codecInfoAudio);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
						}
					}
					
					mediaInfoValid = true;
				}
				else if(decoderInitPending || encoderInitPending)
				{
					switch(codecId)
					{
						// Codec 11 gets fixed values: mono, 16000 Hz and 320 samples per frame.
						case 11:
						{
			                MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			                codecInfoAudio.setCodecId(codecId);
			                codecInfoAudio.setAudioObjectType(1);
			                codecInfoAudio.setAudioSamplesPerFrame(320);
			                codecInfoAudio.setAudioChannels(1);
			                codecInfoAudio.setAudioSampleFrequency(16000);
			                sessionAudio.setCodecInfo(codecInfoAudio);
			                liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
			                mediaInfoValid = true;
			                break;
						}
						
			            // Codecs 7 and 8 start as mono 16000 Hz with 1024 samples per frame; the
			            // real rate and channels come from the decoder after the first frame.
			            case 7:
			            case 8:
						{
			                MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			                codecInfoAudio.setCodecId(codecId);
			                codecInfoAudio.setAudioObjectType(0);
			                codecInfoAudio.setAudioSamplesPerFrame(1024);
			                codecInfoAudio.setAudioChannels(1);
			                codecInfoAudio.setAudioSampleFrequency(16000);
			                sessionAudio.setCodecInfo(codecInfoAudio);
			                liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
			                mediaInfoValid = true;
			                break;
						}
			                
			            case 2:
			            {
			            	// The MP3 header is read from bytes 1 to 4, so at least five bytes are
			            	// needed; a zero frame size from the sync means no valid header and no
			            	// codec info.
			            	if(packet.getSize() < 5)
			                {
			            		break;
			                }
			            	byte[] chunkHeader = new byte[4];
			            	MP3HeaderData mp3HeaderData = new MP3HeaderData();
			            	
	        			    System.arraycopy(packet.getData(), 1,chunkHeader,0,4);
	        			    int frameSize = MP3BufferedDecoder.syncHeader((byte) 0, chunkHeader, mp3HeaderData);
	        			    if(frameSize == 0)
	        			    {
			            		break;
	        			    }
	        			    MP3BufferedDecoder.decodeHeader(frameSize, 0, mp3HeaderData);
	            			int channels = 2;
	        			    // Mode 3 gives one channel; modes 0 to 2, and any other value, keep
	        			    // two.
	        			    switch (mp3HeaderData.h_mode) 
	        			    {
		        			    case 0:
		        			    case 1:
		        			    case 2:
		        			    	channels = 2;
		        			    	break;
		        			    	
		        			    case 3:
		        			    	channels = 1;
		        			    	break;
	        			    }
	        			    
			                MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			                codecInfoAudio.setCodecId(codecId);
			                codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer) );
			                codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
			                codecInfoAudio.setAudioChannels(channels);
			                codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
			                // This layer becomes the decoder implementation passed to
			                // createDecoder for codec 2.
			                decoderImplementation=mp3HeaderData.h_layer;
			                sessionAudio.setCodecInfo(codecInfoAudio);
			                liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
			                mediaInfoValid = true;
		                    break;
			            }
					}
				}
				
	            // Returning only here lets a pass-through-only session still record codec info
	            // from the packet.
	            if(!decodePacket)
	            	return;

				if(mediaInfoValid)
	            {
					longRet = 0;

                    // The decoder is created only when there are encoders, but the pending flag is
                    // cleared either way. A failed config decode returns early and leaves the flag
                    // set, so the next valid packet tries again.
                    if(decoderInitPending)
                    {
                    	if(sessionAudio.getEncoderCount() > 0)
                    	{
                    		createDecoder(codecId);
                    		
                    		if(isConfig)
                            {
                    			longRet = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, data, dataOffset, dataSize-dataOffset);
                        		doNativeLogging();
                        		if (longRet != 0)
                        		{
                        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 61 * 7) + longRet);
                        			return;
                        		}
                            }
                    	}
                        
                        decoderInitPending = false;
                    }
                    
                    if(encoderInitPending)
                    {
                        for(Iterator<TranscoderWorkerAudioEncoder>it=audioWorkers.iterator();it.hasNext();)
                        {
                        	TranscoderWorkerAudioEncoder audioEncoderWorker = it.next();
                        	audioEncoderWorker.setupEncoder();
                        }
                        encoderInitPending = false;
                    }
	            }
	            
				
				// Config packets never reach frame decoding, and neither does any packet while
				// setup is pending or when there are no encoders.
				if(isConfig || decoderInitPending || encoderInitPending || sessionAudio.getEncoderCount() <= 0)
					return;
				
				longRet = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
				doNativeLogging();
				if (longRet == 0)
	        	{
					longRet = 0;
					
					// G.711 streams get a config block with the RTP timescale and channel count
					if(codecId == 8 || codecId == 7)
					{
						byte[] cDataConfig = new byte[9];
						
						int sampleRate = 8000;
						int channel = 1;
						
						String streamName = this.liveStreamTranscoder.getStreamName();
						if(streamName != null)
						{
							IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
							if(stream != null)
							{
								RTPStream udpRTPStream = stream.getRTPStream();
								if(udpRTPStream != null)
								{
									RTPTrack audioTrack = udpRTPStream.getAudioTrack();
									if(audioTrack != null)
									{
										sampleRate = audioTrack.getTimescale();
									}
								}
							}
						}
						
						int pos = 0;
						cDataConfig[pos++] = 1;
						BufferUtils.intToByteArray(sampleRate, cDataConfig, pos, 4);
						pos+=4;
						BufferUtils.intToByteArray(channel, cDataConfig, pos, 4);
						pos+=4;
						
						longRet = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, cDataConfig, 0,  cDataConfig.length);
					}
					else
					{
						longRet = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, data, dataOffset, dataSize-dataOffset);
					}

					doNativeLogging();
	        		if (longRet != 0)
	        		{
	        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 10 + 46) + longRet);
	        			return;
	        		}
    	    		
	        		longRet = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
	        		// Only when the native side reports the first frame as decoded do the encoders
	        		// get initialized with its real rate and channels, followed by the buffer
	        		// allocation; every encoder worker is initialized, pass-through ones included.
	        		if(longRet != 0)
	        		{
				        TranscoderLongByReference pRef = new TranscoderLongByReference();
					        	
	        			nativeSession.audioDecoderGetSampleRate(nativeObj, pRef);
	            		doNativeLogging();
	            		int frequency = (int) pRef.value;
	    					
				        TranscoderLongByReference channelsRef = new TranscoderLongByReference();
	        			nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
	            		doNativeLogging();
	            		int channels = (int) channelsRef.value;
	            		
	            		for(Iterator<TranscoderWorkerAudioEncoder>it=audioWorkers.iterator();it.hasNext();)
	                    {
	                    	TranscoderWorkerAudioEncoder audioEncoderWorker = it.next();
	                    	audioEncoderWorker.initializeEncoder(channels, frequency);
	                    }
	            		
	            		allocateDecoderBuffers(codecId,channels, frequency);
	            		sessionAudio.setDecoderAudioInfo(channels, frequency);
	        		}
	        	}
				
				// If the first frame is still not reported as decoded, this packet produced no
				// frame and the method stops.
				if(longRet == 0)
					return;

				// The slot wraps the frame number into the buffer count: frame 9 with 4 total
				// frames decodes into slot 1.
				longRet = nativeSession.audioDecoderDecodeFrame(nativeObj, data, dataOffset, dataSize-dataOffset, decodeTimscode, decoderNextFrame % decoderTotalFrames);
				doNativeLogging();
				if (longRet != 0)
				{
        			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 55 * 45) + longRet);
					return;
				}
				
				// Each non-pass-through encoder gets one frame entry, and the session records how
				// many encoders must finish this frame; with three encoders where one is
				// pass-through, the counter is 2.
				synchronized(lock)
				{
					sessionAudio.incDecoderSentFrames();
					int frameCounter = 0;
	    			Iterator<TranscoderWorkerAudioEncoder>it=audioWorkers.iterator();
	    			while(it.hasNext())
	    			{
	    				TranscoderWorkerAudioEncoder audioEncoder = it.next();
	    				if(audioEncoder.isPassThrough())
	    					continue;
	    				frameCounter++;
	    				TranscoderDecodedFrame encoderFrame = new TranscoderDecodedFrame();
	    				encoderFrame.decoderNextFrame = decoderNextFrame;
	    				audioEncoder.addEncoderFrame(encoderFrame);
	    			}
	    			
					if(frameCounter > 0)
						sessionAudio.addEncoderFrameCounter(decoderNextFrame, frameCounter);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 15 + 15) + e.toString());
			e.printStackTrace();
		}
	}
}
