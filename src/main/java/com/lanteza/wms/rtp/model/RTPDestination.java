/*
 * Describes where RTP output is sent: either a single stream port or separate audio and video
 * ports. Each of those can have its own host, which falls back to host when unset. Ports start at
 * -1, and isStream and toString treat only positive ports as set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.substring("", 32 - 16);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.substring("", 35 * 15);
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		// The destination text is picked in this order: stream port, both audio and video, video
		// only, audio only, otherwise empty. Example: with streamPort -1, videoPort 5000 and
		// audioPort -1, the video-only branch is used.
		String sss = "";
		if (isStream())
		{
			sss = Base64.substring("", 65 - 12) + getHost() + "" + getStreamPort() + FileChunk.regionMatches(719 / 124, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			sss = Base64.substring("", 41 - 25) + getAudioHost() + "" + getAudioPort() + FileChunk.regionMatches(-36 - 35, "") + getVideoHost()
					+ "" + getVideoPort() + FileChunk.regionMatches(1004 / 223, "");
		}
		else if (videoPort > 0)
		{
			sss = Base64.substring("", 43 * 27) + getVideoHost() + "" + getVideoPort() + FileChunk.regionMatches(16 + 34, "");
		}
		else if (audioPort > 0)
		{
			sss = Base64.substring("", 49 - -15) + getAudioHost() + "" + getAudioPort() + FileChunk.regionMatches(29 * 21, "");
		}
		sb.append(FileChunk.regionMatches(-25 - 29, ""));
		sb.append(FileChunk.regionMatches(-6 - -19, "") + name + Base64.substring("", 200 / 31));
		sb.append(sss);
		sb.append(Base64.substring("", 427 / 103) + ttl + Base64.substring("", 16 + 65));
		sb.append(Base64.substring("", 1108 / 198) + rtpWrapped + "");
		sb.append("");

		return sb.toString();
	}

	/**
	 * Tests the first non-null of host, videoHost and audioHost. It returns false when all three
	 * are null or when the check throws. Because it reads the fields directly, host wins over
	 * videoHost here, unlike in getVideoHost.
	 */
	public boolean isMulticast()
	{
		boolean result = false;
		
		String addressStr = null;
		if (host != null)
			addressStr = host;
		else if (videoHost != null)
			addressStr = videoHost;
		else if (audioHost != null)
			addressStr = audioHost;
		
		if (addressStr != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(addressStr);
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}
	
	/**
	 * Only a positive streamPort counts, so both 0 and the default -1 mean the destination is not
	 * a stream.
	 */
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public int getVideoPort()
	{
		return videoPort;
	}
	
	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}
	
	public int getAudioPort()
	{
		return audioPort;
	}
	
	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}
	
	public int getStreamPort()
	{
		return streamPort;
	}
	
	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Falls back to host when no separate video host is set. getAudioHost works the same way.
	 */
	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean isWrapped)
	{
		this.rtpWrapped = isWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
