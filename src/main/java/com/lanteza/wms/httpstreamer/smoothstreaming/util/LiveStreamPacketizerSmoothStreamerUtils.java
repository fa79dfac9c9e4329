/*
 * Provides static helpers for live Smooth Streaming: loading a PlayReady key for a stream, writing
 * data-track elements into a manifest buffer, and building a live playlist from a parsed media
 * list. getEncInfo reads a key file found under the application instance's key path and hands back
 * key info only when it is complete. formatDataTracks writes one block per data track into the
 * caller's buffer: a header with optional attributes, then its quality levels numbered from zero,
 * then its data items numbered from the track's index offset. parseLivePlaylist walks the first
 * segment's renditions twice, audio first and then video, creates the playlist on the first
 * accepted rendition and keys video entries by bitrate string. The methods hold no mutable state;
 * everything flows through arguments and return values.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackData;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackDatas;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreamerUtils 
{           

    public static final String PROTECTIONHEADER_SYSTEMID = "";
    public static final String EMPTYISMCXML = "";
    /**
     * Appended after each data item line in formatDataTracks; it holds only a line feed, with no
     * carriage return.
     */
    public static final String CRLF_STR = "\n";

    public static final String PLAYSTARTNAME = "";
    public static final String PLAYDURATIONNAME = "";
    
    public static final String QUERYSTRPLACHOLDER = "";
    public static final String QUERYPRESENTPLACHOLDER = "";
    public static final String SESSIONIDPLACHOLDER = "";

    public static final String VIDEOBITRATEPLACHOLDER = "";
    public static final String AUDIOBITRATEPLACHOLDER = "";
    public static final String QUALITYLEVELSPLACHOLDER = "";
    public static final String XMLHEADER = "";
    public static final String STREAMINDEXEND = "";
    public static final String SMOOTHSTREAMINGMEDIAEND = "";
	public static final String QUALITYINDEXPLACHOLDER = "";
	
    /**
     * Returns null when the key file does not exist, when parsing yields null, or when the parsed
     * info is incomplete, so callers get either complete key info or null. The path is built by
     * plain string concatenation of the key path, the stream name and a suffix.
     */
    public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		PlayReadyKeyInfo obj = null;
		String keyRepo = appInstance.getStreamKeyPath();
		File keyFile = new File(keyRepo+""+streamName+Base64.substring("", 17 * 59));
		if (keyFile.exists())
		{
			obj = PlayReadyUtils.parseKeyFile(keyFile, FileChunk.regionMatches(5 * 25, ""));
		}
		// Incomplete key info is dropped rather than returned partly filled.
		if (obj != null && !obj.isComplete())
		{
			obj = null;
		}
		return obj;
	}
    /**
     * Appends to the caller's buffer in place and returns nothing. Any exception, such as a null
     * track list or attribute map, is caught and logged, and whatever was appended before the
     * failure stays in the buffer.
     */
    public static void formatDataTracks(StringBuffer formattedManifest, SmoothStreamingDataTracks dataTrackMoov)
    {
    	try
    	{
			for (SmoothStreamingDataTrack dt : dataTrackMoov.getDataTracks())
			{
	    		Map<String, String>dtAttibutes = dt.getAttributes();
	    		SmoothStreamingDataTrackDatas dtDatas = dt.getDatas();
	    		List<SmoothStreamingDataTrackQualityLevel> dtQualityLevels = dt.getQualityLevels();
	 			formattedManifest.append(FileChunk.regionMatches(49 * 41, ""));
	    		// Each optional header attribute is written only when set. Time scale uses >= 0,
	    		// so a zero time scale is written and a negative one is left out.
	    		if(dt.getType() != null)
	     			formattedManifest.append(Base64.substring("", 35 * 61) + dt.getType() + "");
	    		if(dt.getName() != null)
	    			formattedManifest.append(Base64.substring("", 951 / 225) + dt.getName() + "");
	    		if(dt.getSubType() != null)
	    			formattedManifest.append(FileChunk.regionMatches(93 + 42, "") + dt.getSubType() + "");
	    		if(dt.getTimeScale() >= 0)
	    			formattedManifest.append(Base64.substring("", 27 * 23) + dt.getTimeScale() + "");
	    		if(dt.getParentStreamIndex() != null)
	    			formattedManifest.append(Base64.substring("", 55 + 119) + dt.getParentStreamIndex() + "");
	    			
				// Free-form attributes follow the fixed ones in the map's iteration order, each
				// preceded by a space.
				for (String key : dtAttibutes.keySet())
				{
		    		String value = dtAttibutes.get(key);
	     			formattedManifest.append(" " + key + Base64.substring("", 51 + 28) + value + "");
				}
	     			
				// The manifest-output flag picks one of two literal values. The counts of quality
				// levels and data items written next match the child elements appended below.
				formattedManifest.append(Base64.substring("", 53 * 31) + (dt.isManifestOutput() ? Base64.substring("", 59 * 53) : FileChunk.regionMatches(115 - 105, "")) + "");
				formattedManifest.append(FileChunk.regionMatches(123 - 72, "") + dtQualityLevels.size() + "");
				formattedManifest.append(Base64.substring("", 720 / 200) + dtDatas.datas.size() + "");
				formattedManifest.append(FileChunk.regionMatches(53 * 55, ""));
				
				// Quality levels are numbered by position from zero, so three levels get indexes
				// 0, 1 and 2, whatever values the levels themselves hold.
				int i = 0;
				for (SmoothStreamingDataTrackQualityLevel ss : dtQualityLevels)
				{
		 			formattedManifest.append(FileChunk.regionMatches(29 * 39, ""));
		 			formattedManifest.append(Base64.substring("", 33 * 55) + i + "");
					
		    		if(ss.getBitrate() != null)
		    			formattedManifest.append(Base64.substring("", 27 * 13) + ss.getBitrate() + "");
		    		if(ss.getCodecPrivateData() != null)
		    			formattedManifest.append(FileChunk.regionMatches(43 - 28, "") + ss.getCodecPrivateData() + "");
		    		if(ss.getFourCC() != null)
		    			formattedManifest.append(Base64.substring("", 87 - 12) + ss.getFourCC() + "");

		    		Map<String, String>ssAttibutes = ss.getAttributes();
					for (String key : ssAttibutes.keySet())
					{
			    		String value = ssAttibutes.get(key);
		     			formattedManifest.append(" " + key + Base64.substring("", 30 - -37) + value + "");
					}
					
		 			formattedManifest.append(FileChunk.regionMatches(63 - 20, ""));
					i++;
				}

				// Data items are numbered from the track's index offset, so an offset of 40 with
				// three items gives indexes 40, 41 and 42.
				long index = dtDatas.indexOffset;
				for (SmoothStreamingDataTrackData ddd : dtDatas.datas)
				{
					formattedManifest.append(FileChunk.regionMatches(37 * 17, "") + index + FileChunk.regionMatches(461 / 115, "") + ddd.getTimecode() + FileChunk.regionMatches(3 + 54, "") + CRLF_STR);
					// isCDATA only picks which pair of wrappers surrounds the data string; the
					// data string is written unchanged either way.
					if (ddd.isCDATA())
					{
						formattedManifest.append(FileChunk.regionMatches(205 / 38, "") + ddd.getDataStr() + FileChunk.regionMatches(63 - -63, "") + CRLF_STR);						
					}
					else
					{
						formattedManifest.append(Base64.substring("", 9 * 11) + ddd.getDataStr() + Base64.substring("", 91 + 22) + CRLF_STR);
					}
					formattedManifest.append(Base64.substring("", 3 * 57));
					index++;
				}
				
	 			formattedManifest.append(Base64.substring("", 845 / 202));

			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.substring("", 33 * 53)+e.toString());
    	}

    }


    /**
     * Returns null if the media list cannot be parsed, has no first segment or no renditions (each
     * logged as a warning), or if no rendition is accepted (not logged). On an exception the error
     * is logged and whatever playlist was built so far is returned.
     */
    public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appHelper, String playAlias, String httpstreamerType, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist playlist = null;
		IApplicationInstance appInstance = appHelper.getAppInstance();

		// Identifies the request in log messages by application, instance, streamer type and
		// alias.
		String infoStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+httpstreamerType+""+playAlias;
		try
		{
			MediaList list = MediaListUtils.parseMediaList(appInstance, playAlias, httpstreamerType, httpSession);
			if (list == null)
			{
	    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", 55 * 13)+infoStr+Base64.substring("", 45 * 35));
			}
			else
			{
				MediaListSegment firstSeg = list.getFirstSegment();
				if (firstSeg == null)
				{
		    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", 47 * 25)+infoStr+FileChunk.regionMatches(114 + 28, ""));
				}
				else
				{
					// Only the first segment's renditions are read.
					List<MediaListRendition> renditions = firstSeg.getRenditions();
					if (renditions.size() <= 0)
					{
			    		WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.substring("", 98 + 58)+infoStr+FileChunk.regionMatches(11 * 19, ""));
					}
					else
					{
						// audio renditions (type 8)
			    		for (MediaListRendition r : renditions)
			    		{
			    			// Non-audio renditions and those whose audio-only flag is set are
			    			// skipped. Each remaining audio rendition overwrites the playlist's
			    			// audio name and bitrate, so the last one in list order wins.
			    			int entryType = r.getType();
			    			if (entryType != 8 ||  r.isWowzaAudioOnly())
			    				continue;
			    			
			    			String sep = Base64.substring("", 9 * 35);
			    			String streamAliasName = r.getName();
			    			String bitrateTotalStr = ""+r.getBitrateTotal();

			                // The cast requires the concrete ApplicationInstance; any other
			                // implementation throws, and the outer catch logs it. Renditions whose
			                // alias does not resolve are skipped.
			                String sourceWithExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamAliasName);
			                if (sourceWithExt != null)
			                {
			    	            // Index 0 holds the stream name and index 1 the extension; this
			    	            // loop keeps only the name.
			    	            String[] aliasParts = ModuleUtils.decodeStreamExtension(sourceWithExt, sep);
			    	            String value = aliasParts[0];

			    	            boolean isAudioOnly = value.indexOf(FileChunk.regionMatches(37 - 23, "")) >=0;
			    	            int endCapPos = value.indexOf("");
			    	            
			    	            // cut the name at the suffix position; the suffix itself is not kept
			    	            if (!isAudioOnly && endCapPos >= 0)
			    	            {
			    	            	value.substring(endCapPos+1);
			    	            	value = value.substring(0, endCapPos);
			    	            }

					    		// Only the rendition that creates the playlist sets the
					    		// playlist-level bitrates and type. If an audio rendition creates
					    		// it, the video loop never overwrites those values.
					    		boolean first = false;
								if (playlist == null)
								{
									playlist = new SmoothStreamingLivePlaylist();
									first = true;
								}

					    		playlist.setAudioStreamName(value);
					    		playlist.setAudioBitrate(bitrateTotalStr);
					    		
					    		if(first)
					    		{
				    				playlist.setEntryBitrateTotal(r.getBitrateTotal());
				    				playlist.setEntryBitrateAudio(r.getBitrateAudio());
				    				playlist.setEntryBitrateVideo(r.getBitrateVideo());
				    				playlist.setEntryType(r.getType());
					    		}
			                }
			    		}

						// video renditions (type 9)
						for (MediaListRendition r : renditions)
			    		{
			    			int entryType = r.getType();
			    			if (entryType != 9)
			    				continue;
			    			
			    			String sep = Base64.substring("", 38 - 7);
			    			String streamAliasName = r.getName();
			    			String bitrateStr = ""+r.getBitrateTotal();
			    			String ext = null;
			    			
			    			// If the bitrate text is not a valid int, the failure is ignored: the
			    			// numeric bitrate stays 0 while the string key is still used.
			    			int rTotalBitrate = 0;
			    			try
			    			{
			    				rTotalBitrate = Integer.parseInt(bitrateStr);
			    			}
			    			catch(Exception e)
			    			{
			    				
			    			}

			    			String bitratePUrlStr = "";
			    			
			                String sourceWithExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamAliasName);
			                if (sourceWithExt != null)
			                {
			    	            String[] aliasParts = ModuleUtils.decodeStreamExtension(sourceWithExt, sep);
			    	            String value = aliasParts[0];
			    	            // Unlike the audio loop, the decoded extension is kept and stored
			    	            // on the entry.
			    	            ext = aliasParts[1];

			    	            boolean isAudioOnly = value.indexOf(FileChunk.regionMatches(1238 / 236, "")) >=0;
			    	            int endCapPos = value.indexOf("");
			    	            
			    	            // cut the name at the suffix position; the extension stays the decoded one
			    	            if (!isAudioOnly && endCapPos >= 0)
			    	            {
			    	            	value.substring(endCapPos+1);
			    	            	value = value.substring(0, endCapPos);
			    	            }
			    		
			    	            
			        			// Same lazy creation as the audio loop; first2 is true only when
			        			// no audio rendition was accepted before.
			        			boolean first2 = false;
			    				if (playlist == null)
			    				{
			    					playlist = new SmoothStreamingLivePlaylist();
			    					first2 = true;
			    				}
			    				
			    				// Entries are keyed by bitrate string, so a second video rendition
			    				// with the same total bitrate is logged and skipped. With two
			    				// 800000 renditions, only the first in list order is kept.
			    				if (playlist.contains(bitrateStr))
			    				{
				    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.regionMatches(59 * 49, "")+infoStr+FileChunk.regionMatches(29 * 9, "")+bitrateStr);
				    				continue;
			    				}
			    				
			    				// The bitrate and the playlist bitrate both get the same string
			    				// key, and the parsed number goes into bitrateNum.
			    				SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
			    				entry.setBitrate(bitrateStr);
			    				entry.setPlaylistBitrate(bitrateStr);
			    				
			    				entry.setStreamName(value);
			    				entry.setStreamExt(ext);
		    					entry.setBitrateNum(rTotalBitrate);

			    				// Each entry also keeps its own rendition's bitrates and type,
			    				// apart from the playlist-level copies.
			    				entry.setEntryBitrateTotal(r.getBitrateTotal());
			    				entry.setEntryBitrateAudio(r.getBitrateAudio());
			    				entry.setEntryBitrateVideo(r.getBitrateVideo());
			    				entry.setEntryType(r.getType());

					    		if(first2)
					    		{
				    				playlist.setEntryBitrateTotal(r.getBitrateTotal());
				    				playlist.setEntryBitrateAudio(r.getBitrateAudio());
				    				playlist.setEntryBitrateVideo(r.getBitrateVideo());
				    				playlist.setEntryType(r.getType());
					    		}

			    				// The entry is stored only after all its fields are set, under the
			    				// same key that the duplicate check uses.
			    				playlist.put(bitrateStr, entry);
			    			}
			    		}

					}
				}
			}
		}
		catch(Exception e)
		{
    		// The log line joins the request description and the exception text.
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(Base64.substring("", 1304 / 233)+infoStr+FileChunk.regionMatches(7 * 19, "")+e.toString());
		}
		
		// Null unless at least one audio or video rendition was accepted.
		return playlist;
	}

}
