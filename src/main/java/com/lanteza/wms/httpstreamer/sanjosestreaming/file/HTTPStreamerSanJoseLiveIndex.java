/*
 * Provides the live variant of the index. init builds a disconnected media stream named after the
 * request. When the extension's content type is 2, it also builds a list of renditions from a
 * parsed media list. Each qualifying rendition becomes a live index item, stored both in a map
 * keyed by its bitrate string and in a list that keeps insertion order. Names and bitrates are
 * reported in list order, and bitrateStrToStreamName looks an item up by key. The playlist, chunk
 * and ABST methods return null, and open, close and indexFile do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate's decimal string, for example 800000 becomes "800000". When two
	 * renditions share a bitrate, the map keeps the later one while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
	

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String parms, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, parms, streamExt, streamName,playStart,playDuration);

		MediaStreamMap streams = appInstance.getStreams();			
		// Assigned to the inherited stream field, so getStream() returns this disconnected stream.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);
	
		int contentType = appInstance.getMediaReaderContentType(streamExt);
		// Only content type 2 is indexed; any other type leaves both collections empty.
		if (contentType == 2)
			indexPlaylist();
	}

	/**
	 * path is used only in log messages. A null media list, a missing first segment or an empty
	 * rendition list each log a warning and return with nothing added. Any exception is logged as
	 * an error.
	 */
	public void indexPlaylist()
	{
		String appName = appInstance.getApplication().getName();
		String path = appName + "" + appInstance.getName() + "" + streamExt+"" + streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.regionMatches(62-22, "") + path + FileChunk.regionMatches(-47-23, ""));
				return;
			}
			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{	
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.substring("", -22+64)+path + FileChunk.regionMatches(436/100, ""));
				return;
			}
			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			int renditionCount = renditions.size();
			if (renditionCount <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.regionMatches(-65-61, "") + path + FileChunk.regionMatches(45*49, ""));
				return;
			}
							
			for(int i=0;i<renditionCount;i++)
			{
				MediaListRendition rendition = renditions.get(i);
				
				// Only renditions of type 9 that are not audio-only become items.
				if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
				{
					String streamName = rendition.getName();
					long bitrate = rendition.getBitrateTotal();

					HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
					item.setStreamName(streamName);
					item.setBitrate(bitrate);
					
					// Locking on items keeps each map entry and its list entry added together.
					synchronized(items)
					{
						items.put(bitrate+"", item);
						order.add(item);
					}
				}
			}
			
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.regionMatches(31*51, "") + path + FileChunk.regionMatches(25*39, "") + e.toString());
		}

	}
	
	/**
	 * Returns names exactly as stored, without alias resolution.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
		
	}

	/**
	 * Names go through adjustStreamName and null results are dropped. The list can therefore be
	 * shorter than getBitrates(), and positions then no longer line up.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String newStreamName = adjustStreamName(item.getStreamName());
			if (newStreamName != null)
				streamNames.add(newStreamName);
		}
		return streamNames;
		
	}
		
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for(HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			bitrates.add(new Long(item.getBitrate()));
		}
		return bitrates;
		
	}
	
	@SuppressWarnings("unused")
	public String getPlaylistStr()
	{
		return null;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public void close()
	{
	}

	public void open()
	{
	}
		
	@SuppressWarnings("unused")
	public LiveStreamPacketizerSanJoseChunk getChunk(int idx, long chunkIdx)
	{
		return null;
	}

	/**
	 * bitrateStr must match the stored decimal string exactly. Returns null when no item has that
	 * key or when alias resolution yields null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	@SuppressWarnings("unused")
	public byte[] getABSTData(String sequenceNumber)
	{
		return null;
	}

}
