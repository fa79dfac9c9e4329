/*
 * Describes one member of a stream name group. From the template's destination and the live
 * session's publisher, it works out which codecs the member carries and whether it is ready.
 * getAudioCodec and geVideoCodec resolve a pass-through track to the session's source codec.
 * checkRediness records the member in the given collector when its destination is missing, when it
 * is not publishing yet, or when it still has a codec config to send. The name is looked up fresh
 * on each call, so renaming a member changes which destination these methods consult.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

/**
 * A member of a stream name group: the name of a destination of the template and the rendition
 * that describes it in the group's media list. isAudio and isVideo say which of the
 * destination's tracks the member carries.
 */
public class TranscoderStreamNameGroupMember
{
	/**
	 * Guards name and the isAudio/isVideo snapshot taken in checkRediness. setLock lets a group
	 * share one monitor across all its members.
	 */
	protected Object lock = new Object();
	protected String name = null;
	protected MediaListRendition mediaListRendition = new MediaListRendition();

	/**
	 * Both flags are public and default to true, so a member counts every track its destination
	 * defines. checkRediness reads them under the lock.
	 */
	public boolean isAudio = true;
	public boolean isVideo = true;

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	/**
	 * The audio codec the member's destination publishes: the source's when it passes audio through.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(getName());
		// Returns -1 when the destination is unknown or carries no audio, so callers can tell an
		// absent track from a real codec id.
		if (destination == null || destination.getAudio() == null)
			return -1;
		if (destination.isAudioPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	/**
	 * The video codec the member's destination publishes: the source's when it passes video through.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		TranscoderStreamDestination destination = transcodingStream.getDestination(getName());
		if (destination == null || destination.getVideo() == null)
			return -1;
		if (destination.isVideoPassThru())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	/**
	 * The member is ready once its destination publishes and each of its tracks has a codec:
	 * an encoded track once its codec config went out, a passed-through one once the published
	 * stream knows its codec.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		String memberName = getName();
		// The session and the template are both keyed by the member name. A missing session
		// destination, publisher or stream all lead to not ready.
		TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberName);
		TranscoderStreamDestination destination = transcodingStream.getDestination(memberName);
		Publisher publisher = sessionDestination == null ? null : sessionDestination.getPublisher();
		IMediaStream stream = publisher == null ? null : publisher.getStream();
		if (stream == null || destination == null)
		{
			rediness.setNotReady(memberName);
			return;
		}

		boolean audio = false;
		boolean video = false;
		synchronized(lock)
		{
			audio = isAudio;
			video = isVideo;
		}

		boolean ready = true;
		// A track counts only when the member carries it and the destination defines it. With
		// neither counting, the member is ready as soon as its stream exists. Example: an audio
		// pass-through track whose publish codec id is still -1 makes ready false, and the member
		// is recorded.
		if (audio && destination.getAudio() != null)
		{
			if (destination.isAudioPassThru())
				ready = ready && stream.getPublishAudioCodecId() != -1;
			else
				ready = ready && !sessionDestination.isSendPublisherCodecConfigAudio();
		}
		if (video && destination.getVideo() != null)
		{
			if (destination.isVideoPassThru())
				ready = ready && stream.getPublishVideoCodecId() != -1;
			else
				ready = ready && !sessionDestination.isSendPublisherCodecConfigVideo();
		}

		// Ready members add nothing, so the collector ends up holding only the failures.
		if (!ready)
			rediness.setNotReady(memberName);
	}
}
