/*
 * Callback contract a listener implements to hear about a live stream transcoder's life: set-up,
 * template loading, shutdown and stream reset, the measured source bitrates, and each destination
 * and encode session as it is created, initialized and set up. It also reports the codec info
 * found for decoding and encoding, and each stream name group as it is registered or removed.
 * Every callback gets the transcoder as its first argument, so one listener can serve several
 * transcoders.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Listener for a live stream transcoder's steps (LiveStreamTranscoder.addActionListener).
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * The only callback that is given the stream name, transcoder name, application instance and
	 * item; a listener that needs them in later callbacks has to keep them itself.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);
	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);
	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);
	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);
	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);
	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Each bitrate arrives in its own callback as a long, with no session argument.
	 */
	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long videoBitrate);
	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long audioBitrate);

	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);
	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);
	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);
	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);
	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);
	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Unlike the decode callbacks, these name the encode session that the codec info belongs to.
	 */
	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);
	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Decode codec info comes with no session argument, only the transcoder and the info.
	 */
	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);
	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup streamNameGroup);
}
