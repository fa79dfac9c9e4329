/*
 * Groups the source-side video and audio settings with the source's properties. init points both
 * parts back to this object; the stream argument passed to it is not kept.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * The source side of a transcoder template: the decoding settings of the source's video and
 * audio and the source's properties.
 */
public class TranscoderStreamSource
{
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private WMSProperties properties = new WMSProperties();

	public void init(TranscoderStream stream)
	{
		video.init(this);
		audio.init(this);
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Only video and audio appear in the text; the properties are left out.
	 */
	public String toString()
	{
		return "{video:" + video.toString() + ", audio:" + audio.toString() + "}";
	}
}
