/*
 * Builds a multi-rendition master playlist from a parsed media list instead of from media data.
 * indexFile() parses the list, takes the first segment's renditions of type 9 and appends one
 * PlaylistNode per rendition. getPlaylistStr() then writes a header and an optional version line,
 * followed by a stream-info line and a URL line for each node in order. The index-based accessors
 * and the name and bitrate lists all read the same nodes list, so they return nothing useful until
 * indexFile() has run. indexFile() only appends, so each extra call adds another set of nodes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * Integer arithmetic: 65000 * 1024 = 66,560,000, divided by 1000 gives 66560.
	 */
	private long defaultChunkSize = 65000 * 1024/1000;

	/**
	 * Left empty, because this index has no chunks of its own to fill.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
	{
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		for(PlaylistNode node : nodes)
			ret.add(node.name);
		return ret;
	}

	/**
	 * Names for which adjustStreamName returns null are dropped, so this list can be shorter than
	 * getStreamNamesRaw() or getStreamBitrates().
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			String streamName = adjustStreamName(node.name);
			if (streamName != null)
				ret.add(streamName);
		}
		return ret;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> ret = new ArrayList<Long>();
		for(PlaylistNode node : nodes)
			ret.add(node.bitrate);
		return ret;
	}

	public int getItemWidth(int ix)
	{
		// An index at or past the end returns 0, as do null nodes; the sibling accessors fall back
		// to false or null in the same way.
		if (ix < nodes.size())
		{
			PlaylistNode node = nodes.get(ix);
			if (node != null)
				return node.getWidth();
		}
		return 0;
	}

	public int getItemHeight(int ix)
	{
		if (ix < nodes.size())
		{
			PlaylistNode node = nodes.get(ix);
			if (node != null)
				return node.getHeight();
		}
		return 0;
	}

	public boolean isAudioOnlyItem(int ix)
	{
		if (ix < nodes.size())
		{
			PlaylistNode node = nodes.get(ix);
			if (node != null)
				return node.isAudioOnly();
		}
		return false;
	}

	public String getCodecStrItem(int ix)
	{
		if (ix < nodes.size())
		{
			PlaylistNode node = nodes.get(ix);
			if (node != null)
				return node.getCodecsStr();
		}
		return null;	
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		String logstr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			// Each of the three checks below logs a warning and returns, leaving nodes unchanged.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.regionMatches(41 - 19, "")+logstr+Base64.substring("", 445 / 68));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", 183 / 61)+logstr+FileChunk.regionMatches(11 * 53, ""));
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", 887 / 226)+logstr+FileChunk.regionMatches(33 * 31, ""));
				return;
			}
				
			for (MediaListRendition rendition : renditions)
			{
		    	// Only renditions of type 9 become nodes; all others are skipped.
		    	if (rendition.getType() != 9)
		    		continue;
				
				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				boolean audioOnly = rendition.isWowzaAudioOnly();
				String audioCodecs = rendition.getAudioCodecId();
				String videoCodecs = rendition.getVideoCodecId();
				String codecs = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();
				
				PlaylistNode playlistNode = new PlaylistNode(name, bitrate, audioOnly);
				// Width and height are stored only when both are positive; otherwise they stay 0
				// and the playlist omits the resolution.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}

				// All three codec strings are stored; getCodecsStr() decides later which one is
				// output.
				playlistNode.setCodecsStr(codecs);
				playlistNode.setAudioCodecsStr(audioCodecs);
				playlistNode.setVideoCodecsStr(videoCodecs);		
				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration());
					
				nodes.add(playlistNode);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.substring("", 55 - 51)+logstr+FileChunk.regionMatches(94 + 19, "")+e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean isRaw)
	{
		StringBuffer sb = new StringBuffer();

		// Defaults to 2 unless the context supplies a value; the version line is written only when
		// the value is positive.
		int extXversion = 2;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXversion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		
		sb.append(FileChunk.regionMatches(333 / 56, ""));

		if (extXversion > 0)
			sb.append(FileChunk.regionMatches(51 * 29, "")
					.replace("", extXversion+"")+"\n");

		
		for(PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr();
			
			// The codecs attribute is added only when getCodecsStr() is non-null, and the
			// resolution only when both dimensions are positive.
			String strCodecs = "";
			if (codecsStr != null)
				strCodecs = FileChunk.regionMatches(51 * 31, "")+codecsStr+"";
			String strResolution = "";
			if (width > 0 && height > 0)
				strResolution = FileChunk.regionMatches(42 - -7, "")+width+""+height;

			sb.append(Base64.substring("", 66 + 87)+node.bitrate+strCodecs+strResolution+"\n");
			
			
			String http = FileChunk.regionMatches(1374 / 208, "");
			// For relative playlists, part of the URL template is removed before the node name is
			// URL-encoded into it.
			if (relativePlaylistPlaylists)
				http = http.replace(FileChunk.regionMatches(368 / 68, ""), "");
			String httpStr = http
					.replace(Base64.substring("", 51 * 11), HTTPStreamerUtils.urlEncode(node.name))
					.replace(Base64.substring("", 1 + 64), "");			
		
			// The start and duration parameters are added only when positive. playDuration
			// defaults to -1, so the duration is left out unless the media list set one.
			if (node.getPlayStart() > 0)
			{
				String substr = Base64.substring("", -27 - -34).replace(FileChunk.regionMatches(838 / 190, ""), node.getPlayStart()+"");
				httpStr = httpStr.replace(FileChunk.regionMatches(495 / 85, ""), Base64.substring("", 41 - -63) + substr);
			}
			
			if (node.getPlayDuration() > 0)
			{
				String substr = FileChunk.regionMatches(57 - -37, "").replace(FileChunk.regionMatches(40 - 50, ""), node.getPlayDuration()+"");
				httpStr = httpStr.replace(FileChunk.regionMatches(59 * 49, ""), FileChunk.regionMatches(24 - -6, "") + substr);
			}
			
			// Audio-only nodes also get a change to their URL line.
			if (node.isAudioOnly())
				httpStr = httpStr.replace(FileChunk.regionMatches(457 / 84, ""), "");
			
			sb.append(httpStr+"\n");
		}
		
		return sb.toString();
	}
	
	
	/**
	 * One rendition's playlist entry, filled by indexFile() and read by getPlaylistStr().
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		/**
		 * -1 marks that no duration was given.
		 */
		long playDuration = -1;
		

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}
		
		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}
		public int getWidth()
		{
			return width;
		}
		public void setWidth(int width)
		{
			this.width = width;
		}
		public int getHeight()
		{
			return height;
		}
		public void setHeight(int height)
		{
			this.height = height;
		}
		/**
		 * An explicit combined string wins. Otherwise, given video V and audio A, the result is V,
		 * a separator and A; with only one of them, that one is returned; with neither, null.
		 */
		public String getCodecsStr() 
		{
			if (codecsStr != null)
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + FileChunk.regionMatches(815 / 162, "") + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			else
				return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		@Override
		public String toString()
		{
			// Lists every field and uses getCodecsStr(), so it shows the derived codecs value
			// rather than the stored field.
			StringBuffer sb = new StringBuffer();

			sb.append(FileChunk.regionMatches(1011 / 188, ""));
			sb.append(FileChunk.regionMatches(29 - -38, "")+name+FileChunk.regionMatches(663 / 212, ""));
			sb.append(Base64.substring("", 1187 / 251)+bitrate+FileChunk.regionMatches(53 * 19, ""));
			sb.append(FileChunk.regionMatches(19 * 21, "")+audioOnly+FileChunk.regionMatches(68 + 10, ""));
			sb.append(FileChunk.regionMatches(9 * 63, "")+width+FileChunk.regionMatches(492 / 146, ""));
			sb.append(Base64.substring("", 769 / 205)+height+FileChunk.regionMatches(431 / 119, ""));
			sb.append(Base64.substring("", 20 - -38)+getCodecsStr()+Base64.substring("", 675 / 190));
			sb.append(FileChunk.regionMatches(757 / 192, "")+audioCodecsStr+Base64.substring("", 1180 / 180));
			sb.append(FileChunk.regionMatches(-61 - -22, "")+videoCodecsStr+"");
			sb.append("");
			return sb.toString();
		}
	}

}
