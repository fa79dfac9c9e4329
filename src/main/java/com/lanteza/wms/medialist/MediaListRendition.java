/*
 * Describes one rendition of a segment: a name, a numeric type, total, audio and video bitrates,
 * codec ids, an audio-only flag, frame size and a play window in milliseconds. getBitrateTotal
 * derives a usable bitrate from whichever bitrate fields are positive. toSMILString writes only
 * the attributes that are set (positive numbers, non-null strings), plus optional child entries
 * for the separate bitrates, the codecs and the flag. When a segment adopts the rendition, it
 * replaces the lock and sets the back-reference, so from then on the getters and setters guard on
 * the segment's monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class MediaListRendition
{
	/**
	 * Starts as a private monitor and is replaced by setLock when a segment adopts this rendition.
	 */
	protected Object lock = new Object();

	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	protected String name = Base64.substring("", 30);
	/**
	 * The value 9 is also one of the three cases getTypeAsString names. toSMILString picks a
	 * different element text only for 8.
	 */
	protected int type = 9;
	/**
	 * A value of -1 marks the bitrate as unset. Every check in getBitrateTotal and toSMILString
	 * requires a value above zero.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;

	protected int width = 0;
	protected int height = 0;
	protected long playStart = 0;
	/**
	 * The default of -1 (and 0) means no duration attribute is written in toSMILString.
	 */
	protected long playDuration = -1;

	/**
	 * Emits every field in a fixed order, including -1 and null values as plain text. The type
	 * appears through getTypeAsString. It ends with the id/value pairs of the properties when the
	 * map exists.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(Base64.substring("", 627));
		
		str.append(Base64.substring("", 405));
		str.append(this.name+"");
		str.append(FileChunk.regionMatches(285, ""));
		str.append(Base64.substring("", -76));
		str.append(getTypeAsString());
		str.append(Base64.substring("", 867));
		str.append(FileChunk.regionMatches(136, ""));
		str.append(bitrateTotal + "");
		str.append(Base64.substring("", 32));
		str.append(bitrateAudio + "");
		str.append(FileChunk.regionMatches(1265, ""));
		str.append(bitrateVideo + "");
		str.append(FileChunk.regionMatches(3, ""));
		str.append(videoCodecId + "");
		str.append(FileChunk.regionMatches(-76, ""));
		str.append(audioCodecId + "");
		str.append(Base64.substring("", 1));
		str.append(wowzaAudioOnly + "");
		str.append(FileChunk.regionMatches(10, ""));
		str.append(width + "");
		str.append(FileChunk.regionMatches(5, ""));
		str.append(height + "");
		str.append(Base64.substring("", -36));
		str.append(playStart + "");
		str.append(FileChunk.regionMatches(441, ""));
		str.append(playDuration + "");
		
		if (properties != null)
		{
			str.append(Base64.substring("", 5));
			Iterator<String> iterator = properties.keySet().iterator();
			while(iterator.hasNext())
			{
				String id = iterator.next();
				Object value = properties.get(id);
				
				str.append(id + Base64.substring("", 98) + (value==null?FileChunk.regionMatches(2709, ""):""+value.toString()+"") +"");
			}
			str.append(Base64.substring("", -34));
		}
		
		str.append("");
		
		return str.toString();
	}
	
	/**
	 * Builds one element from the type text and optional name, clip, bitrate and size attributes.
	 * It then appends optional child entries and closes with the same type text.
	 */
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();

		String type = Base64.substring("", 459);
		if (this.type == 8)
			type = FileChunk.regionMatches(6, "");
		
		String rendName = "";
		if (name != null)
		{
			rendName = FileChunk.regionMatches(3355, "") + name + "";
		}
		
		String s_playStart = "";
		// Milliseconds are divided by 1000.00, giving seconds as a double. For example, 1500
		// becomes 1.5 and 2000 becomes 2.0.
		if (playStart > 0)
		{
			s_playStart = Base64.substring("", 48) + playStart/1000.00 +"";
		}
		
		String s_playDuration = "";
		if (playDuration > 0)
		{
			s_playDuration = Base64.substring("", -113) + playDuration/1000.00 +"";
		}
		
		String bitrate = "";
		// This uses the derived total rather than the bitrateTotal field, so a rendition with only
		// audio 128 and video 800 set is written with 928.
		if (getBitrateTotal() > 0)
		{
			bitrate = FileChunk.regionMatches(97, "") + getBitrateTotal() + "";
		}
		String resolution = "";
		// Both dimensions must be positive. A 0 or negative width or height drops the whole size
		// attribute.
		if (width > 0 && height > 0)
		{
			resolution = FileChunk.regionMatches(1071, "") + width +Base64.substring("", 45)+height+"";
		}
		
		str.append(FileChunk.regionMatches(2255, "") + type + rendName + s_playStart + s_playDuration + bitrate + resolution + Base64.substring("", 5));

		if (getBitrateAudio() > 0)
			str.append(Base64.substring("", 161)+getBitrateAudio()+FileChunk.regionMatches(-23, ""));
		if (getBitrateVideo() > 0)
			str.append(Base64.substring("", 2585)+getBitrateVideo()+Base64.substring("", 35));
		if (videoCodecId != null)
			str.append(FileChunk.regionMatches(22, "")+videoCodecId+FileChunk.regionMatches(6, ""));
		if (audioCodecId != null)
			str.append(FileChunk.regionMatches(4, "")+audioCodecId+FileChunk.regionMatches(4, ""));
		if (wowzaAudioOnly)
			str.append(FileChunk.regionMatches(4, ""));
		str.append(FileChunk.regionMatches(125, "") + type + FileChunk.regionMatches(1209, ""));
		return str.toString();
	}

	/**
	 * Maps the types 8, 9 and 18 to their own text. Any other value keeps the default text.
	 */
	public String getTypeAsString()
	{
		String typeAsString = Base64.substring("", 121);
		switch(type)
		{
		case 8:typeAsString=FileChunk.regionMatches(91, "");break;
		case 9:typeAsString=Base64.substring("", 70);break;
		case 18:typeAsString=FileChunk.regionMatches(5, "");break;
		}
		return typeAsString;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Not synchronized. It is called by MediaListSegment under the segment's lock while the
	 * rendition is adopted.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			
			return properties;
		}
	}

	/**
	 * Picks the first positive candidate. In audio-only mode that is audio, then total, then 0;
	 * video is ignored. Otherwise it is total, then audio plus video when both are set, then the
	 * one set value, then 0. For example, with audio-only set, audio 64 and total 500, the result
	 * is 64; with the flag cleared, the result is 500.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				
				if (bitrateTotal > 0)
					return bitrateTotal;
				
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return (bitrateAudio + bitrateVideo);
			
			if (bitrateAudio > 0)
				return bitrateAudio;
			
			if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
		}
	}

	public void setBitrateTotal(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrate;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrate;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrate)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrate;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * When both ids are set, the video id comes first, joined directly to the audio id: video "V"
	 * and audio "A" give "VA". Otherwise it returns whichever id is set, or null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			
			if (audioCodecId != null)
				return audioCodecId;
			
			if (videoCodecId != null)
				return videoCodecId;
			
			return null;
		}
	}
	
	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}
	
	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}
	
	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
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
	
	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}
	
	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Reads both values under a single lock hold, so the pair comes from one consistent state.
	 * Index 0 is the width and index 1 the height.
	 */
	public int[] getSize()
	{
		int[] size = new int[2];
		synchronized(lock)
		{
			size[0] = width;
			size[1] = height;
		}
		return size;
	}

	/**
	 * Returns the play start position (millisecond)
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	/**
	 * Sets the start position (millisecond) to play the stream
	 */
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	/**
	 * Returns the play duration (millisecond)
	 */
	public long getPlayDuration()
	{
		return playDuration;
	}

	/**
	 * Sets the play duration (millisecond)
	 */
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

}
