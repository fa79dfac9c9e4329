/*
 * Decodes a session's incoming video packets through a native decoder and hands each decoded
 * frame, with its timecode and frame type, to the video scaler worker. handlePacket and
 * incDecoderCurrentFrame change the shared session video state under the session lock and
 * reschedule the worker. run then pops packets while a decoder frame slot is free, applies
 * key-frame filtering and calls decodePacket outside the lock. The first codec config packet
 * creates the native decoder, allocates encoder buffers and sets up the encoders, and media
 * packets are decoded only after that setup. Timing for each submitted frame waits in a FIFO until
 * the decoder reports an output frame.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo streamSource = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	/**
	 * Cleared once the first codec config packet arrives while encoders exist; while no encoders
	 * exist it stays true, so decodePacket never submits media packets.
	 */
	private boolean decoderSetupPending = true;
	/**
	 * Cleared after the first codec config packet whose native config decode did not fail, once
	 * every encoder worker has been given the source size and frame rate.
	 */
	private boolean encoderSetupPending = true;

	/**
	 * Timing of frames submitted to the native decoder, oldest first. Each reported output frame
	 * takes the head entry, so this relies on the decoder emitting frames in submission order. It
	 * is touched only from decodePacket, outside the lock.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Must run before the worker is used. The lock is taken from the session video object, so
	 * every path that shares that object synchronizes on one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates encoder buffer sets sized by the session's encoder frame total, then registers one
	 * native buffer per encoder frame size scaled to the decoded size. If creating the sets fails,
	 * nothing is registered. A single size that fails is logged and skipped, and its frame index
	 * is left unset.
	 */
	public void allocateEncoderBuffers(long dstWidth, long dstHeight)
	{
		long result = 0;

		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 33 - 55) + e.toString());
		}

		if (result != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -39 - 32) + sessionVideo.getEncoderTotalFrames());
			return;
		}

		try
		{
			List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = sessionVideo.getEncoderFrameSizes();
			for (TranscoderVideoFrameSizeHolder frameSizeHolder : encoderFrameSizes)
			{
				frameSizeHolder.calculateActualSize(dstWidth, dstHeight);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Starting at -1 means a native call that never writes the index is still treated
				// as a failure by the check below.
				frameIndex.value = -1;
				TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();

				try
				{
					result = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(320 / 62, "") + frameSizeHolder.toString() + FileChunk.regionMatches(72 - 66, "") + e.toString());
				}

				if (result != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -39 - 29) + frameSizeHolder.toString() + FileChunk.regionMatches(59 * 55, ""));
					continue;
				}
				frameSizeHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(24 - -57, "") + e.toString());
		}
	}

	/**
	 * Runs the native setup steps in order: create, set the GPU, optionally apply and read back
	 * parameters, initialize, then create the decoder frame buffers. A nonzero result is only
	 * logged, so later steps still run. It ends by logging the codec summary for the stream.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long result = 0;

			result = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSource.getFourcc());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 17 + 15) + result);
			}

			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(114 - 18, "") + result);
			}

			Map<String, String> decodingParameters = streamSource.getEncodingParameters();
			if (decodingParameters != null && decodingParameters.size() > 0)
			{
				// Parameter maps from the stream source are resolved into native values and sent
				// only when at least one resolves.
				List<TranscoderNativeParameterValue> decoderParams = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParameters, 0);
				if (decoderParams != null && decoderParams.size() > 0)
				{
					TranscoderNativeParameterValue[] parameters = new TranscoderNativeParameterValue[0];
					parameters = decoderParams.toArray(parameters);
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, parameters);
					doNativeLogging();

					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(-53 - 3, "") + result);
					}
				}
			}

			if (streamSource.isLogDecodingParameters())
			{
				// Reading the values back is only for logging, and a failed read does not stop
				// setup.
				List<TranscoderNativeParameterHolder> decoderParams = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (decoderParams != null && decoderParams.size() > 0)
				{
					TranscoderNativeParameterValue[] parameters2 = new TranscoderNativeParameterValue[0];
					parameters2 = decoderParams.toArray(parameters2);
					result = nativeSession.videoDecoderGetParameterValues(nativeObj, parameters2);
					doNativeLogging();

					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 1209 / 201) + result);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.regionMatches(267 / 66, ""));
						for (int i = 0; i < parameters2.length; i++)
						{
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder) parameters2[i];
							logger.info(FileChunk.regionMatches(61 * 51, "") + param.dataTypeToString() + Base64.substring("", 634 / 108) + param.getDescription());
							logger.info(param.getGroupName() + "" + param.getVariableName() + Base64.substring("", 45 + 101) + param.valueToString());
						}
					}
				}
			}

			result = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();

			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", -8 - -44) + result);
			}

			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 88 + 76) + result);
			}

			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			StringBuffer decoderInfoStr = new StringBuffer();

			if (codecInfo != null)
			{
				decoderInfoStr.append(FileChunk.regionMatches(63 * 7, ""));
				decoderInfoStr.append(FLVUtils.videoCodecToString(codecInfo.getCodecId()));
				decoderInfoStr.append(FileChunk.regionMatches(29 + 13, ""));

				decoderInfoStr.append(FileChunk.regionMatches(39 + 91, ""));
				// For codec id 7, profile and level are turned into text by H264Utils; other
				// codecs print the raw numbers.
				decoderInfoStr.append(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "");
				decoderInfoStr.append(Base64.substring("", 49 * 51));

				decoderInfoStr.append(FileChunk.regionMatches(82 - 65, ""));
				decoderInfoStr.append(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "");
				decoderInfoStr.append(Base64.substring("", 17 * 5));

				decoderInfoStr.append(Base64.substring("", 1335 / 204));
				decoderInfoStr.append(codecInfo.getVideoWidth() + "");
				decoderInfoStr.append("");
				decoderInfoStr.append(codecInfo.getVideoHeight() + "");
				decoderInfoStr.append(Base64.substring("", 19 * 55));

				decoderInfoStr.append(Base64.substring("", 87 + 14));
				decoderInfoStr.append(codecInfo.getDisplayWidth() + "");
				decoderInfoStr.append("");
				decoderInfoStr.append(codecInfo.getDisplayHeight() + "");
				decoderInfoStr.append(Base64.substring("", 37 + 53));

				decoderInfoStr.append(FileChunk.regionMatches(45 * 47, ""));
				decoderInfoStr.append(codecInfo.getFrameRate());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + decoderInfoStr.toString() + "", null, FileChunk.regionMatches(41 * 35, ""), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.regionMatches(456 / 79, "") + e.toString());
		}

	}

	/**
	 * Reports no work once the worker is inactive, whatever is still queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Each packet is queued under the lock before runIfNeeded, so a worker that is just stopping
	 * still sees it.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Advancing the decoder frame counter can make getDecoderNextFrame non-negative again, which
	 * run needs before it proceeds, so the worker is rescheduled here.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Handles at most maxCycleCount plus one packets per invocation, counting only packets that
	 * are actually processed. It returns when the worker is inactive, no decoder frame slot is
	 * free, or the queue is empty.
	 */
	public void run()
	{
		int count = 0;

		// errors are logged and the worker keeps running until there is no more work
		while (true)
		{
			try
			{
				while (true)
				{
					AMFPacket packet = null;
					long frameIndex = -1;
					boolean processPacket = true;

					synchronized (lock)
					{
						boolean stop = false;

						if (!active || count > maxCycleCount)
							stop = true;
						else
						{
							// A negative index means no decoder output slot is free, and run stops
							// until the counter advances.
							frameIndex = sessionVideo.getDecoderNextFrame();

							if (frameIndex < 0)
								stop = true;
							else
							{
								// While an earlier packet is still inside the decoder, nothing is
								// popped. packet stays null, and decodePacket is called only to
								// poll for output.
								if (!sessionVideo.isPacketInProcess())
								{
									TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
									if (packetHolder == null)
										stop = true;
									else
									{
										packet = packetHolder.packet;

										// codec config packets are always processed
										if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
										{
											boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
											boolean isLastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
											int frameFilter = sessionVideo.getDecoderFilter();

											// Filter 255 drops every media packet. Filter 1 passes
											// key frames and the one frame after a decoded key
											// frame. Example: key K is decoded and sets the last
											// flag true, delta D1 passes and clears it, and D2 is
											// dropped until the next key frame.
											if (frameFilter != 255 && (frameFilter != 1 || isKeyFrame || isLastKeyFrame))
											{
												// After a wait request, packets are dropped until
												// the first key frame passes the filter, and that
												// key frame ends the wait.
												if (sessionVideo.isWaitForKeyFrame())
												{
													if (isKeyFrame)
													{
														sessionVideo.setWaitForKeyFrame(false);
													}
													else
														processPacket = false;
												}
											}
											else
												processPacket = false;
										}
									}
								}

								if (!stop && processPacket)
									count++;
							}
						}

						if (stop)
						{
							// isRunning is cleared before runIfNeeded, so the base class can start
							// the worker again if work arrived in the meantime.
							isRunning = false;
							runIfNeeded();
							return;
						}
					}

					// Decoding happens outside the lock so producers can keep queuing during
					// native calls. Filtered packets have already been popped and are simply
					// discarded.
					if (processPacket)
						decodePacket(packet, frameIndex);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.substring("", 11 - 6) + e.toString());
			}
		}
	}

	/**
	 * Sends one packet to the native decoder and polls the decoder once for output. With a null
	 * packet it only polls, which run uses while an earlier packet is still in process.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try
		{
			long result = 0;
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();

			if (packet != null)
			{
				// Only packets of type 9 reach the decoder; any other type returns without
				// polling.
				if (packet.getType() != 9)
					return;

				boolean runDecoder = true;

				// Each pass-through encoder gets the raw packet. If every encoder is pass-through,
				// the frame is counted as sent and all encoder frames are marked done without
				// decoding. Config packets still go through setup below.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int nonPassThruEncoderCount = 0;
					List<TranscoderWorkerVideoEncoder> encoders = transcodingSession.getVideoEncoderWorkers();
					for (TranscoderWorkerVideoEncoder encoderWorker : encoders)
					{
						if (encoderWorker.isPassThrough())
						{
							encoderWorker.addPassThroughPacket(packet);
						}
						else
						{
							nonPassThruEncoderCount++;
						}
					}

					if (nonPassThruEncoderCount == 0)
					{
						runDecoder = false;
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
					}
				}

				boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean key = FLVUtils.isVideoKeyFrame(packet);

				// Config packets leave the last-key-frame flag untouched, so they do not affect
				// the frame filter in run.
				if (!codecConfig)
				{
					sessionVideo.setLastDecodeKeyFrame(key);
				}

				byte[] data = packet.getData();
				int bytes = packet.getSize();

				// The payload starts after a 5-byte header, and data[0] carries frame type and
				// codec. Packets of 5 bytes or fewer have nothing to decode.
				if (bytes <= 5)
				{
					return;
				}

				long baseTimecode = packet.getAbsTimecode();
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);

				long frameType = FLVUtils.getFrameType(data[0]);
				int codec = FLVUtils.getVideoCodec(data[0]);
				// The decode timecode adds the per-frame offset to the absolute time, for example
				// 1000 + 66 = 1066.
				long timecode = baseTimecode + timecodeOffset;

				if (codecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0;
					MPEG4CodecConfigInfo configInfo = null;
					switch (codec)
					{
						case 7:
						{
							H264CodecConfigInfo configInfoH264 = H264Utils.decodeAVCC(data, 5);
							if (configInfoH264 != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfoH264);

								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								// Keeps the config bytes after the 5-byte header as the codec
								// config stored in the session.
								byte[] codecConfigBytes = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfigBytes, 0, codecConfigBytes.length);

								codecInfo.setCodecId(codec);
								codecInfo.setVideoLevel(configInfoH264.levelIDC);
								codecInfo.setVideoProfile(configInfoH264.profileIDC);
								codecInfo.setVideoWidth(configInfoH264.width);
								codecInfo.setVideoHeight(configInfoH264.height);
								codecInfo.setDisplayWidth(configInfoH264.displayWidth);
								codecInfo.setDisplayHeight(configInfoH264.displayHeight);
								codecInfo.setFrameRate(configInfoH264.frameRate);
								codecInfo.setCodecConfig(codecConfigBytes);

								width = configInfoH264.displayWidth;
								height = configInfoH264.displayHeight;
								frameRate = configInfoH264.frameRate;

								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 10:
						{
							configInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (configInfo != null)
							{
								System.out.println(FileChunk.regionMatches(89 - 41, "") + configInfo.toString());
								sessionVideo.setDecoderConfigInfo(configInfo);

								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfigBytes = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfigBytes, 0, codecConfigBytes.length);

								codecInfo.setCodecId(codec);
								codecInfo.setVideoLevel(configInfo.level);
								codecInfo.setVideoProfile(configInfo.profile);
								codecInfo.setVideoWidth(configInfo.frameWidth);
								codecInfo.setVideoHeight(configInfo.frameHeight);
								codecInfo.setDisplayWidth(configInfo.displayWidth);
								codecInfo.setDisplayHeight(configInfo.displayHeight);
								codecInfo.setFrameRate(configInfo.frameRate);
								codecInfo.setCodecConfig(codecConfigBytes);

								width = configInfo.displayWidth;
								height = configInfo.displayHeight;
								frameRate = configInfo.frameRate;

								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 11:
						{
							MPEG2CodecConfigInfo configInfoMPEG2 = MPEG2Utils.decodeConfigBytes(data, 5, data.length - 5);
							if (configInfoMPEG2 != null)
							{
								sessionVideo.setDecoderConfigInfo(configInfoMPEG2);

								MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfigBytes = new byte[data.length - 5];
								System.arraycopy(data, 5, codecConfigBytes, 0, codecConfigBytes.length);

								codecInfo.setCodecId(codec);
								codecInfo.setVideoLevel(configInfoMPEG2.level);
								codecInfo.setVideoProfile(configInfoMPEG2.profile);
								codecInfo.setVideoWidth(configInfoMPEG2.frameWidth);
								codecInfo.setVideoHeight(configInfoMPEG2.frameHeight);
								codecInfo.setDisplayWidth(configInfoMPEG2.displayWidth);
								codecInfo.setDisplayHeight(configInfoMPEG2.displayHeight);
								codecInfo.setFrameRate(configInfoMPEG2.frameRate);
								codecInfo.setCodecConfig(codecConfigBytes);

								width = configInfoMPEG2.displayWidth;
								height = configInfoMPEG2.displayHeight;
								frameRate = configInfoMPEG2.frameRate;

								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						default:
							break;
					}

					// Missing or excessive frame rates fall back to the source stream frame rate.
					// Example: a parsed 120 with a maximum of 60 and a source rate of 30 becomes
					// 30, and an unmatched codec leaves 0, which also becomes the source rate.
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(68 - 12, "") + liveStreamTranscoder.getContextStr() + FileChunk.regionMatches(-12 - -60, "") + frameRate);
					}

					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxFrameRate > 0 && (frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate()))
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.regionMatches(51 + 122, "") + liveStreamTranscoder.getContextStr() + FileChunk.regionMatches(904 / 247, "") + maxFrameRate + FileChunk.regionMatches(49 * 63, "") + frameRate);
					}

					// The decoder is created and encoder buffers allocated only once, and only
					// when encoders exist. Buffers are skipped when the config gave no display
					// size.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderSetupPending)
						{
							createDecoder(codec);

							if (width > 0 && height > 0)
								allocateEncoderBuffers(width, height);

							decoderSetupPending = false;
						}

						// Every config packet is fed to the decoder, not only the first. A failure
						// returns before encoder setup, so a later config packet retries it.
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, bytes - 5);
						doNativeLogging();

						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.substring("", 99 + 26) + result);
							return;
						}
					}

					// Encoders are configured once, from the first config packet that gets here.
					if (encoderSetupPending)
					{
						List<TranscoderWorkerVideoEncoder> encoders = transcodingSession.getVideoEncoderWorkers();
						for (TranscoderWorkerVideoEncoder encoder : encoders)
						{
							encoder.setSourceVideoParams(width, height, frameRate);
							encoder.setupEncoder();
						}
						encoderSetupPending = false;
					}
				}

				if (!runDecoder)
					return;

				// Config packets and any packet that arrives before both setups are done are never
				// submitted as frames.
				if (codecConfig || decoderSetupPending || encoderSetupPending)
					return;

				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;

				// The timing entry is queued before submission so the FIFO order matches the
				// decoder's input order.
				pendingFrames.add(decodedFrame);
				result = nativeSession.videoDecoderAddFrame(nativeObj, data, 5, bytes - 5, timecode, frameType);
				doNativeLogging();

				// Keeps run from popping new packets. It then keeps calling decodePacket with null
				// until the decoder reports the input consumed.
				sessionVideo.setPacketInProcess(true);
			}

			boolean isBuffered = false;
			TranscoderLongByReference resultWarnings = new TranscoderLongByReference();

			// poll the decoder until the input is consumed, a decoded frame is handed on or it fails
			do
			{
				resultWarnings.value = 0;
				// The decoder output slot wraps around the buffer ring. For example, next frame 13
				// with 8 total frames uses slot 5.
				result = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, resultWarnings);
				doNativeLogging();

				// A failed decode releases the in-process state so run can pop the next packet.
				if (result != 0)
				{
					sessionVideo.setPacketInProcess(false);
					break;
				}

				TranscoderDecodedFrame decodedFrame = null;

				// Warning bit 1 means the input was taken, so new packets may be popped and
				// polling ends.
				if ((resultWarnings.value & 1) == 1)
				{
					sessionVideo.setPacketInProcess(false);
					isBuffered = true;
				}

				// Bits 2 and 4 together mean a frame came out. The oldest timing entry is paired
				// with it, counted as sent under the lock and given to the scaler with its slot.
				// With no pending entry, nothing is forwarded but polling still ends.
				if ((resultWarnings.value & 2) == 2 && (resultWarnings.value & 4) == 4)
				{
					if (pendingFrames.size() > 0)
						decodedFrame = pendingFrames.remove(0);

					boolean isEOF = ((resultWarnings.value & 8) == 8);

					synchronized (lock)
					{
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();

							if (videoScalerWorker != null)
							{
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
						isBuffered = true;
					}
				}
			}
			while (!isBuffered);
		}
		catch (Exception e)
		{
			// Errors are logged and the method returns. The in-process flag keeps whatever value
			// it had when the error occurred.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(6 + 21, "") + e.toString());
			e.printStackTrace();
		}
	}
}
