/*
 * Parses a fragment request URL into a session id, bitrate, start timecode, segment and fragment
 * numbers, play start, play duration and query string. Fields that are absent or unparsable keep
 * their defaults: 0, null or empty, with play duration -1. The only way to obtain a filled
 * instance is parseURL; afterwards the values are read through getters, and a few can also be set.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	private long playDuration = -1;
	private String queryStr = "";
	
	public static SanJoseFragmentId parseURL(String url, boolean useSegment)
	{
		String playMode = null;
		SanJoseFragmentId fragmentId = new SanJoseFragmentId();

		// Segment parsing is done first because the segment trailer is cut off the URL before the
		// path is read.
		if (useSegment)
		{
			// check for trailer
			int trailerIndex = url.lastIndexOf("");
			if (trailerIndex < 0)
			{
				return fragmentId;
			}
			
			String trailerStr = url.substring(trailerIndex+1).trim();
			url = url.substring(0,trailerIndex);
			String trailerValues[] = trailerStr.split(FileChunk.regionMatches(77 + 74, "")); 
			if (trailerValues.length >= 1 && trailerValues[0].length()>3)
			{
				try
				{
					// The first three characters of the first value are skipped as its prefix, and
					// a number that does not parse leaves segmentId at 0.
					fragmentId.segmentId = Long.parseLong(trailerValues[0].substring(3));
				}
				catch (Exception e)
				{
				}
			}
			if (trailerValues.length >= 2 && trailerValues[1].length()>3)
			{
				try
				{
					// Four characters are skipped here, so a value only four characters long
					// yields an empty string, fails to parse, and leaves fragmentId at 0.
					fragmentId.fragmentId = Long.parseLong(trailerValues[1].substring(4));
				}
				catch (Exception e)
				{
				}
			}
		}
		
		int index;
		
		// Strips trailing separators one at a time so that the last real path part is the one
		// taken as the play mode. The empty-length check stops the loop on a fully stripped URL.
		for (;;)
		{
			if (url.length() == 0 || !url.endsWith(""))
				break;
				
			index = url.lastIndexOf("");
			url = url.substring(0,index);
		}
		
		index = url.lastIndexOf("");
		if (index >= 0)
		{
			playMode = url.substring(index+1);
            if ((index = playMode.lastIndexOf("")) >= 0)
            {
            	String modeValues[] = playMode.substring(0,index).split(""); 
            	// Each value is parsed in its own try, so a bad number skips only that value and
            	// the loop goes on to the rest. The prefixes are tested in order, and the first
            	// match wins.
            	for(int j=0; j<modeValues.length;j++)
            	{
            		String modeValueStr = modeValues[j].trim();
            		if (modeValueStr.length() > 0)
            		{
            			try
            			{
	            			if (modeValueStr.startsWith(""))
	            			{
	            				fragmentId.sessionId = modeValueStr.substring(1);
	            			}
	            			else if (modeValueStr.startsWith(""))
	            			{
	            				fragmentId.bitrate=Integer.parseInt(modeValueStr.substring(1));
	            			}
	            			else if (modeValueStr.startsWith(""))
	            			{
	            				fragmentId.startTimecode = Long.parseLong(modeValueStr.substring(1));
	            			}
	            			else if (modeValueStr.startsWith(Base64.substring("", 535 / 146)))
	            			{
	            				// The play start and play duration prefixes are two characters
	            				// long, while the others are one.
	            				fragmentId.playStart = Long.parseLong(modeValueStr.substring(2));
	            			}
	            			else if (modeValueStr.startsWith(Base64.substring("", 873 / 150)))
	            			{
	            				fragmentId.playDuration = Long.parseLong(modeValueStr.substring(2));
	            			}
	            			else if (modeValueStr.startsWith(""))
	            			{
	            				// The query value is Base64 text with some characters replaced
	            				// before decoding. A decode that returns null leaves queryStr
	            				// empty, and so does a failed charset conversion.
	            				byte queryBytes[] = Base64.decode(modeValueStr.substring(1).replace("", "").replace("", ""));
	            				if (queryBytes != null)
	            				{
	            					try
	            					{
	                					fragmentId.queryStr = new String(queryBytes, Base64.substring("", 63 - 26));
	            					}
	            					catch(Exception e)
	            					{
	            						fragmentId.queryStr = "";
	            					}
	            				}
	            			}
            			}
            			catch (Exception e)
						{}
            		}
            	}
            }
		}
    	return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Only the session, bitrate, segment, fragment and start timecode are shown; the play
		// range and the query are left out.
		StringBuffer str = new StringBuffer();
		str.append(Base64.substring("", 1515 / 233));
		str.append(FileChunk.regionMatches(23 * 57, "")+sessionId+"");
		str.append(FileChunk.regionMatches(63 * 3, "")+bitrate+"");
		str.append(Base64.substring("", 6 + 50)+segmentId+"");
		str.append(FileChunk.regionMatches(756 / 189, "")+fragmentId+"");
		str.append(FileChunk.regionMatches(21 * 63, "")+startTimecode+"");
		str.append("");
		return str.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
}
