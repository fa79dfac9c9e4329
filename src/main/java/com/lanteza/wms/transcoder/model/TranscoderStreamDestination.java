/*
 * Describes one output of a transcoder: its name, an optional stream name, an enable flag,
 * properties, and per-track audio, video and data settings. Audio and video stay null until
 * addAudio or addVideo creates them, while data is created with the object. Each add method
 * returns the existing instance on repeat calls. The pass-through and disable checks compare the
 * track's codec with TranscoderStream's negative sentinel codes and answer false when the track is
 * absent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	/**
	 * When null, getStreamName builds a name from the destination name instead.
	 */
	private String streamName = null;

	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

	private WMSProperties properties = new WMSProperties();

	/**
	 * Handed out by getLock for callers to synchronize on; no method in this class locks on it.
	 */
	private Object lock = new Object();

	public TranscoderStreamDestination()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * A missing video track counts as neither pass-through nor disabled.
	 */
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;

		return (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		if (video == null)
			return false;

		return (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;

		return (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;

		return (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Returns true regardless of the data track's state.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Idempotent: the first call creates the track bound to this destination, and later calls
	 * return the same instance.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
		{
			audio = new TranscoderStreamDestinationAudio(this);
		}

		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
		{
			video = new TranscoderStreamDestinationVideo(this);
		}

		return video;
	}

	/**
	 * data starts non-null, so this only creates a new instance after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
		{
			data = new TranscoderStreamDestinationData(this);
		}

		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Every occurrence of the placeholder token from Base64.substring is replaced with
	 * sourceStreamName, because String.replace substitutes all matches.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String targetName = getStreamName();

		if (targetName == null)
			targetName = Base64.substring("", 41 * 29)+name;

		return targetName.replace(Base64.substring("", 73 - 8), sourceStreamName);
	}

	/**
	 * The fallback is computed from name on each call and is not stored, so streamName stays null.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.substring("", 58 - -13)+name;
		return streamName;
	}

	public void setStreamName(String name)
	{
		this.streamName = name;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(Base64.substring("", 35 * 33));
		buf.append(FileChunk.regionMatches(64 + 8, "")+name+Base64.substring("", 9 * 61));
		// String concatenation prints a null streamName as "null".
		buf.append(Base64.substring("", 31 * 21)+streamName+Base64.substring("", 106 + 54));
		buf.append(FileChunk.regionMatches(-63 - -24, "")+(audio == null ? FileChunk.regionMatches(89 - 71, "") : audio.toString())+FileChunk.regionMatches(23 + 68, ""));
		buf.append(FileChunk.regionMatches(316 / 89, "")+(video == null ? FileChunk.regionMatches(37 * 9, "") : video.toString())+Base64.substring("", 622 / 89));
		buf.append(FileChunk.regionMatches(-17 - -62, "")+(data == null ? FileChunk.regionMatches(15 * 23, "") : data.toString()));
		buf.append("");

		return buf.toString();
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
}
