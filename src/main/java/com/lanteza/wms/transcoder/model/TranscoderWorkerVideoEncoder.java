/*
 * Per-destination video encoder worker for a live transcoding session. It queues three kinds of
 * work item: scaled decoded frames, pass-through AMF packets and packet-sorter holders. A run loop
 * drains them one at a time. init wires the worker to shared session objects and registers the
 * output frame size. setupEncoder then creates and configures a native encoder for that size, and
 * run feeds each queued frame's buffer slot to it, applying frame skipping and key-frame forcing.
 * Encoded packets get FLV video tag headers and go either to the session's packet sorter or
 * straight to the destination's publisher, preceded by codec configuration when the destination
 * asks for it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender {

	/**
	 * Destination name; it keys the session destination, the encode session, sorter packets and
	 * the native log context.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Output frame size registered with the video session in init. setupEncoder and
	 * sendVP8CodecConfig look up its holder to get the buffer index and actual dimensions. It
	 * stays null for pass-through or disabled destinations.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Index of this encoder's scaled-frame buffer, taken from the frame size holder; -1 until
	 * setupEncoder reaches that step.
	 */
	private long frameIndex=-1;
	/**
	 * Native encoder handle filled in from videoEncoderAdd's output reference; -1 until the
	 * encoder is created.
	 */
	private long encoderId=-1;
	/**
	 * Passed as the last argument of videoEncoderSetDefaults, next to profileId.
	 */
	private long encoderDefaultValue = 0;
	private long profileId = 0;
	/**
	 * Mixed work items appended by the three add methods and removed from the head by run, so
	 * items of every kind are handled in arrival order. Always touched under lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	/**
	 * Destination codec id. It selects the codec-config and frame send paths in run, and becomes
	 * the low nibble of the H.264 tag header byte.
	 */
	private int codec = -1;
	/**
	 * Skip count configured on the destination; run adds the encode session's own skip count to
	 * it.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode encodeSession = null;
	/**
	 * Timecode of the previous non-empty H.264 frame; -1 means none has been sent yet.
	 */
	private long lastTimecode = -1;
	/**
	 * When false, run forces key frames every keyFrameInterval frames instead of following the
	 * source.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;
	
	/**
	 * Resolves the session objects for this destination and copies its settings into fields. The
	 * other methods depend on these, so init has to come first.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		super.init(liveStreamTranscoder);

		destinationName = streamDestination.getDestination().getName();
		sessionVideo = this.transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// Shares the video session's lock, so enqueueing, run and setSourceVideoParams serialize
		// with other users of sessionVideo.
		lock = sessionVideo.getLock();
		
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
				
		// Only an encoding destination needs a scaled size. Registering frameSize here is what
		// lets setupEncoder later find a holder for the same object.
		if (!passThrough && !disabled)
		{
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc());
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.streamDestination = streamDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		// The profile setting is turned into the numeric id passed to videoEncoderSetDefaults.
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		codec = streamDestination.getCodec();
		skipFrameCount = streamDestination.getSkipFrameCount();
		encodeSession = sessionVideo.getEncode(destinationName);
		
		keyFrameFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough() {
		return passThrough;
	}
	
	/**
	 * Stores source dimensions and frame rate on the shared video session. setupEncoder reads the
	 * frame rate back from there, both for the native encoder and for the encode session record.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);		
		}
	}
	
	/**
	 * Creates and configures the native encoder step by step. Each native call returns 0 on
	 * success; any other value is logged and leaves through break setup, abandoning the remaining
	 * steps.
	 */
	public void setupEncoder()	
	{
		long ret=0;
		try
		{
			// leaving this block early still marks the encode session as set up below
			setup:
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				// Without a holder there is no buffer index or actual size, so no encoder is
				// created.
				TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (encoderFrameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -10-29)+destinationName+FileChunk.regionMatches(371, "")+frameSize.toString());
					break setup;
				}

				frameIndex = encoderFrameSizeHolder.getFrameIndex();

				int[] crop = streamDestination.getCrop();
				int[] srcRect = streamDestination.getSrcRect();
				
				// A crop wins over a source rectangle when both are set. Either one is copied into
				// a long[4] for the native call, so the array must hold at least four values.
				if (crop != null)
				{
					long[] intCrop = new long[4];
					for(int n=0;n<4;n++)
						intCrop[n] = crop[n];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameIndex, intCrop);
				}
				else if (srcRect != null)
				{
					long[] intSrcRect = new long[4];
					for(int n=0;n<4;n++)
						intSrcRect[n] = srcRect[n];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameIndex, intSrcRect);
				}
				
				// Output parameter that receives the new encoder's handle.
				TranscoderLongByReference ref = new TranscoderLongByReference();
				ret = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), ref);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(121, "")+destinationName+Base64.substring("", 6)+FLVUtils.videoCodecToString(streamDestination.getCodec()));
					break setup;
				}
				encoderId = ref.value;
				// Ties the encoder id to the destination name in the session's log context, so
				// native log lines can be attributed.
				transcodingSession.addLogContextMap(Base64.substring("", 1147)+encoderId, destinationName);				
				doNativeLogging();
				
				// Defaults are applied right after creation, ahead of the specific setters that
				// follow.
				ret = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encoderDefaultValue);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -42+35)+destinationName+FileChunk.regionMatches(34, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.regionMatches(12, "")+ret);
					break setup;
				}
				
				// Uses the frame rate currently stored on sessionVideo, for example by
				// setSourceVideoParams.
				ret = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, sessionVideo.getDecoderFrameRate());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 665)+destinationName+Base64.substring("", 55)+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.regionMatches(403, "")+ret);
					break setup;
				}
				
				ret = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 1081)+destinationName+Base64.substring("", 4)+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.regionMatches(7, "")+ret);
					break setup;
				}

				// Actual width and height from the holder; the same values are recorded on the
				// encode session after initialization.
				ret = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, encoderFrameSizeHolder.getActualWidth(), encoderFrameSizeHolder.getActualHeight());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(2021, "")+destinationName+FileChunk.regionMatches(1537, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.substring("", 95)+ret);
					break setup;
				}
				
				ret = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -34)+destinationName+Base64.substring("", 16)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.substring("", 51)+ret);
					break setup;
				}
									
				ret = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 893)+destinationName+Base64.substring("", 13)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.substring("", 4)+ret);
					break setup;
				}
									
				// Custom parameters are resolved for the chosen implementation. A failure here
				// only logs, unlike the earlier steps, so initialization still proceeds.
				Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List<TranscoderNativeParameterValue> nativeEncodingParameters = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestination.getImplementation());
					if (nativeEncodingParameters != null && nativeEncodingParameters.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeParameters = nativeEncodingParameters.toArray(new TranscoderNativeParameterValue[nativeEncodingParameters.size()]);
						ret = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, nativeParameters);
						doNativeLogging();
						if (ret != 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(38, "")+destinationName+Base64.substring("", 3)+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.regionMatches(6, "")+ret);
					}
				}

				// Optional diagnostic: reads back the implementation's parameter list and logs
				// each entry's type, description, group, name and value. The cast inside the loop
				// relies on the list holding TranscoderNativeParameterHolder objects.
				if (streamDestination.isLogEncodingParameters())
				{
					List<TranscoderNativeParameterHolder> getEncodingParameters = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
					if (getEncodingParameters != null && getEncodingParameters.size() > 0)
					{
						TranscoderNativeParameterValue[] nativeGetParameters = getEncodingParameters.toArray(new TranscoderNativeParameterValue[getEncodingParameters.size()]);
						ret = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, nativeGetParameters);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 112)+destinationName+FileChunk.regionMatches(3127, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+FileChunk.regionMatches(5, "")+ret);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.substring("", 3)+destinationName+FileChunk.regionMatches(35, ""));
							for(int n=0;n<nativeGetParameters.length;n++)
							{
								TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)nativeGetParameters[n];
								logger.info(FileChunk.regionMatches(3, "")+parameter.dataTypeToString()+Base64.substring("", 5)+parameter.getDescription());
								logger.info(parameter.getGroupName()+""+parameter.getVariableName()+FileChunk.regionMatches(-40, "")+parameter.valueToString());
							}
						}
					}
				}

				// Initialization comes after every setting has been applied. Only when it succeeds
				// does the encode session get the output size and frame rate.
				ret = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(89, "")+destinationName+FileChunk.regionMatches(6, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.substring("", 5)+ret);
					break setup;
				}

				// Locks are taken in this order: sessionVideo's lock, then the encode session's
				// own lock.
				synchronized(lock)
				{
					TranscoderSessionVideoEncode encode = sessionVideo.getEncode(destinationName);
					if (encode != null)
					{
						synchronized(encode.getLock())
						{
							encode.setEncoderWidth((int)encoderFrameSizeHolder.getActualWidth());
							encode.setEncoderHeight((int)encoderFrameSizeHolder.getActualHeight());
							encode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// ret still holds the last native result before the exception, which shows how far
			// setup got.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 61)+destinationName+Base64.substring("", 4)+ret);			
		}
		
		// Reached on success, on failure and after an exception, and also for pass-through or
		// disabled destinations, which skip the block entirely. In every case the encode session
		// is marked set up and the transcoder is notified.
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(encodeSession);
	}
	
	/**
	 * Builds one summary line: destination and bitrate and, when codec info exists, codec,
	 * profile, level, coded and display size, and frame rate. For codec id 7 the profile and level
	 * go through H264Utils; otherwise they are printed as raw numbers. The line is logged only
	 * while getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = encodeSession.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.substring("", 5)+destinationName+Base64.substring("", 27));
		sb.append(Base64.substring("", -6)+streamDestination.getBitrate()+FileChunk.regionMatches(4, ""));
		if (codecInfo != null)
		{
			sb.append(FileChunk.regionMatches(43, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+FileChunk.regionMatches(107, ""));
			sb.append(Base64.substring("", 23)+(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+FileChunk.regionMatches(1, ""));
			sb.append(Base64.substring("", 6)+(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+FileChunk.regionMatches(-36, ""));
			sb.append(FileChunk.regionMatches(114, "")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+FileChunk.regionMatches(1159, ""));
			sb.append(FileChunk.regionMatches(319, "")+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+FileChunk.regionMatches(731, ""));
			sb.append(Base64.substring("", 61)+codecInfo.getFrameRate());
		}
		
		
		if (!streamDestination.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"", null, Base64.substring("", 13), "", 200, liveStreamTranscoder.getStreamName());
		}		
	}
	
	/**
	 * Each enqueue method wraps its item in a TranscoderEncodeFrameHolder, appends it under lock
	 * and calls runIfNeeded in the same critical section.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder sortHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder((sortHolder)));	
			runIfNeeded();
		}
	}
	
	public void addPassThroughPacket(AMFPacket packet) 
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));	
			runIfNeeded();
		}		
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));	
			runIfNeeded();
		}
	}

	/**
	 * Reports no work while inactive even if items are queued; run makes the same active check
	 * before dequeuing.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	
	public String getName() {
		return destinationName;
	}

	public void setName(String destinationName) {
		this.destinationName = destinationName;
	}

	/**
	 * Sends one encoded H.264 packet behind a five-byte FLV video tag header. For example,
	 * frameType 1 with codec 7 gives a first byte of 0x17, and frameType 2 gives 0x27. Once the
	 * buffer is non-empty the result is true, even if sending failed, because the inner catch only
	 * logs.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)	{
		boolean result = false;
		try
		{
			// A missing or empty buffer returns false without touching lastTimecode.
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTime = 0;
				long timecodeDelta = 0;
				if (lastTimecode >= 0)
					timecodeDelta = packet.timecode - lastTimecode;
				
				lastTimecode = packet.timecode;
				
				byte[] frame = new byte[5];
				frame[0] = (byte)((packet.frameType << 4) + codec);
				frame[1] = (byte)0x01; // NALU
				// 24-bit big-endian composition time offset, always 0 here.
				frame[2] = (byte)((compositionTime >> 16) & 0xff);
				frame[3] = (byte)((compositionTime >>  8) & 0xff);
				frame[4] = (byte)((compositionTime      ) & 0xff);
				
				try
				{
					// With a packet sorter, header and payload become two fragments of a holder
					// that names this worker as sender, filed under the destination name.
					// Otherwise they are written straight to the publisher as one tag of
					// header-plus-payload length, under the destination's lock. With no publisher
					// the frame is dropped.
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
						holder.addFragment(frame, 0, frame.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(destinationName, holder);
						
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData(frame.length+(int)packet.len, packet.timecode);
								publisher.addVideoDataInc(frame, 0,  frame.length);
								publisher.addVideoDataInc(packet.buffer, 0,  (int)packet.len);
							}
						}
					}						
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 4)+destinationName+Base64.substring("", 86)+e.toString());
				}
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(4, "")+destinationName+FileChunk.regionMatches(6, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Same routing and return rule as sendH264Frame, but with a one-byte header whose codec nibble
	 * is fixed at 8 rather than taken from codec. For example, frameType 1 gives 0x18.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] frame = new byte[1];
				frame[0] = (byte)((packet.frameType << 4) + 8);
				try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
						holder.addFragment(frame, 0, frame.length);
						holder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(destinationName, holder);
						
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData(frame.length+(int)packet.len, packet.timecode);
								publisher.addVideoDataInc(frame, 0,  frame.length);
								publisher.addVideoDataInc(packet.buffer, 0,  (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 2)+destinationName+FileChunk.regionMatches(5, "")+e.toString());
				}
				result = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(6, "")+destinationName+Base64.substring("", -22)+e.toString());
		}
		return result;
	}	

	/**
	 * Forwards the AMF packet unchanged with its absolute timecode. On the publisher path it is
	 * written with a single addVideoData call rather than start-and-append. It returns false only
	 * when an exception is caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addVideoPacket(destinationName, holder);
				
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 32)+destinationName+Base64.substring("", 10)+e.toString());
		}
		return result;
	}
	
	/**
	 * Sends no config bytes. It records codec info with id 8, using the actual output size as both
	 * coded and display size, then stores, announces and logs it. If no frame size holder exists,
	 * the dereference throws, the catch logs it and false keeps run's codec-config flag set.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet) {
		boolean result = false;
		try
		{
			MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			codecInfoVideo.setCodecId(8);
			codecInfoVideo.setVideoWidth((int)encoderFrameSizeHolder.getActualWidth());
			codecInfoVideo.setVideoHeight((int)encoderFrameSizeHolder.getActualHeight());
			codecInfoVideo.setDisplayWidth((int)encoderFrameSizeHolder.getActualWidth());
			codecInfoVideo.setDisplayHeight((int)encoderFrameSizeHolder.getActualHeight());
			
			encodeSession.setCodecInfo(codecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encodeSession, codecInfoVideo);
			logCodecInfo();
			
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(99, "")+destinationName+FileChunk.regionMatches(-45, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Derives codec configuration from an encoded packet. Parameter sets are extracted from the
	 * frame, packed into an AVCC record, then decoded back to read profile, level, sizes and frame
	 * rate. A null at any step gives false, so run tries again with the next packet. On success
	 * the codec info is stored and announced, and an FLV sequence-header tag carrying the AVCC
	 * bytes follows.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo srcConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (srcConfigInfo != null)
				{
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(srcConfigInfo);
					if (codecConfig != null)
					{
						H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig, 0);
						if (codecConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
							codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
							codecInfoVideo.setVideoWidth(codecConfigInfo.width);
							codecInfoVideo.setVideoHeight(codecConfigInfo.height);
							codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
							codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
							codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
							codecInfoVideo.setCodecConfig(codecConfig);
							
							encodeSession.setCodecInfo(codecInfoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encodeSession, codecInfoVideo);
							logCodecInfo();
							
							byte[] frame = new byte[5];
							// Frame type 1 in the high nibble, then packet type 0 and a zero
							// composition time.
							frame[0] = (byte)((1 << 4) + codec);
							frame[1] = (byte)0x00; // sequence header
							frame[2] = (byte)((0 >> 16) & 0xff);
							frame[3] = (byte)((0 >>  8) & 0xff);
							frame[4] = (byte)((0      ) & 0xff);
							
							try
							{
								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{
									TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
									holder.addFragment(frame, 0, frame.length);
									holder.addFragment(codecConfig, 0, codecConfig.length);
									packetSorterSession.addVideoPacket(destinationName, holder);
									
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(frame.length+codecConfig.length, packet.timecode);
											publisher.addVideoDataInc(frame, 0,  frame.length);
											publisher.addVideoDataInc(codecConfig, 0,  codecConfig.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(4, "")+destinationName+Base64.substring("", 245)+e.toString());
							}
							// True once the codec info is recorded, even if sending the sequence
							// header threw.
							result = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(15, "")+destinationName+Base64.substring("", 2205)+e.toString());
		}
		return result;
	}

	/**
	 * Sets the video codec id on the published stream; does nothing while the destination has no
	 * publisher.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codec);
		}						
	}
	
	/**
	 * Writes a queued sorter holder to the publisher. It opens a tag with the size reported by the
	 * fragment list and the holder's timecode, then appends each fragment in list order. Items
	 * reach here from run after addSorterPacket queued them.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
					// Raw-type cast that treats the list's internal fragments as RTPPacketFragment
					// instances.
					Iterator<RTPPacketFragment> fragmentIterator = ((List<RTPPacketFragment>)(List)holder.fragmentList.getFragmentsInternal()).iterator();
					while(fragmentIterator.hasNext())
					{
						RTPPacketFragment packetFragment = fragmentIterator.next();
						publisher.addVideoDataInc(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen());
					}
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(37, "")+destinationName+FileChunk.regionMatches(-28, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Drains the queue one item per iteration. The lock is held only while dequeuing and while
	 * deciding whether to skip a frame, so producers can enqueue during native encoding.
	 */
	public void run() {
		
		int iteration = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder holder = null;
				synchronized(lock)
				{
					boolean stop = false;
					// Stops when inactive, when the queue is empty, or when the cycle cap is
					// exceeded. The cap is tested before each dequeue with a strict greater-than,
					// so a maxCycleCount of 10 allows 11 items per run.
					if (!active || iteration > maxCycleCount)
						stop = true;
					else
					{
						if (frameQueue.size() > 0)
						{
							holder = frameQueue.remove(0);
							iteration++;
						}
						else
							stop = true;
					}
					
					if (stop)
					{
						// isRunning is cleared before calling runIfNeeded, the same call the add
						// methods make, so items still queued can lead to another run.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (holder.encoderNextFrame != null)
				{
					boolean doEncode = true;
					synchronized(lock)
					{
						// Combined skip count from destination and encode session. Frames of type
						// 1 are always encoded and reset the counter. With skipFrames 2, other
						// frames go skip, skip, encode, skip, skip, encode: the counter climbs 0
						// to 1 to 2, then resets to 0 on the encoded frame.
						int skipFrames = skipFrameCount + encodeSession.getSkipFrameCount();
						boolean keyFramesOnly = encodeSession.isKeyFramesOnly();					
						
						int framesSkipped = encodeSession.getFramesSkipped();
						if (keyFramesOnly)
						{
							// In key-frames-only mode every frame not of type 1 is dropped, and
							// the skip counter is held at 0.
							if (holder.encoderNextFrame.frameType != 1)
								doEncode = false; 
							framesSkipped = 0;
						}
						else
						{
							if (skipFrames > 0)
							{
								if (holder.encoderNextFrame.frameType != 1)
								{
									if (framesSkipped < skipFrames)
									{
										doEncode = false;
										framesSkipped++;
									}
									else
										framesSkipped = 0;
								}
								else
									framesSkipped = 0;
							}
							else
								framesSkipped = 0;
						}	
						
						// A disabled destination never encodes, yet the skip counter is still
						// stored below.
						if (disabled)
							doEncode = false;
						
						encodeSession.setFramesSkipped(framesSkipped);
					}

					if (doEncode)
					{
						try
						{
							List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
							long forceIFrame = 0;
							// forceIFrame stays 0 when key frames follow the source. Otherwise,
							// with interval 60, frame count 120 gives 1 and frame count 121 gives
							// 2.
							long frameCount = incFrameCount();
							if (!keyFrameFollowSource)
								forceIFrame = frameCount % keyFrameInterval == 0 ? 1 : 2;

							// Pending overlays are taken once and cleared. A null entry clears
							// overlay slot idx. An enabled entry loads its image and is applied
							// only when its a() check passes.
							if (streamDestination.isOverlayAvailable())
							{
								Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = streamDestination.getAndClearPendingOverlays();
								Iterator<Integer> overlayFrameIdx = overlayFrames.keySet().iterator();
								while(overlayFrameIdx.hasNext())
								{
									int idx = overlayFrameIdx.next();
									TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(idx);
									if (overlayFrame == null)
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameIndex, idx, null);									
									else if (overlayFrame.isEnabled())
									{
										overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
										TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
										if (overlayVideoFrame.a())
											nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameIndex, idx, overlayVideoFrame);										
									}
								}
							}							
							
							// The decoded frame number is reduced modulo the total encoder frame
							// count to pick a buffer slot; with 8 slots, frame 19 maps to slot 3.
							// A failing add is logged, and encoded frames are still collected.
							long ret = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, holder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameIndex, forceIFrame);							
							doNativeLogging();
							if (ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.substring("", 152)+destinationName+FileChunk.regionMatches(4, "")+ret);	
							}


							// Whatever packets the encoder returns are collected into
							// encodedFrames and sent in list order below.
							ret = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, encodedFrames);
							doNativeLogging();
							if (ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.substring("", 127)+destinationName+FileChunk.regionMatches(735, "")+ret);	
							}
							
							// Each pending frame grab reads the same buffer slot at its requested
							// width and height. Grabs that yield bytes are handed to the vhost
							// handler thread pool.
							if (streamDestination.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> pendingFrameGrabHolders = streamDestination.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder pendingFrameGrabHolder : pendingFrameGrabHolders)
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(pendingFrameGrabHolder.width);
									videoFrame.setHeight(pendingFrameGrabHolder.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, holder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameIndex, videoFrame);
									if (videoFrame.bytes != null)
									{
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(pendingFrameGrabHolder, videoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
														
							Iterator<TranscoderPacket> encodedFrameIterator = encodedFrames.iterator();
							while(encodedFrameIterator.hasNext())
							{
								TranscoderPacket packet = encodedFrameIterator.next();

								// send codec info frame
								boolean setCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								// While the destination wants codec config, the publish codec is
								// set and a config send is attempted for this packet. Success
								// clears the flag, and the same packet then goes out as a frame.
								// Failure keeps the flag and the packet is not sent. A codec other
								// than 7 or 8 clears the flag without sending config.
								if (setCodecConfig)
								{
									setPublishCodec(codec);
									switch(codec)
									{
										case 7:
											if (sendH264CodecConfig(packet))
												setCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(packet))
												setCodecConfig = false;
											break;
										default:
											setCodecConfig = false;
									}
									
									sessionDestination.setSendPublisherCodecConfigVideo(setCodecConfig);
								}

								if (!setCodecConfig)
								{
									// Only codecs 7 and 8 have a frame sender; packets for any
									// other codec are not sent.
									switch(codec)
									{
										case 7:
											sendH264Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
									}
								}
							}						
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 5)+destinationName+FileChunk.regionMatches(34, "")+e.toString());
						}
					}
					
					// Runs whether the frame was encoded, skipped or failed, because encode errors
					// are caught inside, so the scaler gets every frame index back.
					videoScalerWorker.markEncoderFrameDone(holder.encoderNextFrame.encoderNextFrame);
				}
				
				// A holder's fields are checked in order: decoded frame, then pass-through packet,
				// then sorter holder.
				if (holder.packet != null)
					sendPassThroughPacket(holder.packet);

				if (holder.sorterHolder != null)
					sendSorterHolder(holder.sorterHolder);
				
				// Runs after every dequeued item, whatever its kind.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Logging here instead of rethrowing keeps the loop going with the next queued
				// item.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", -41-49)+e.toString());
				e.printStackTrace();
			}
					
		}		
	}
	
	
}
