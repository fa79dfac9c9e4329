/*
 * Splits a Smooth Streaming request, given as a full URL or a bare path, into app name, app
 * instance name, stream name, query string and host. The constructors seed the default app and
 * instance names, then call decode. decode either parses a URI or strips a leading character from
 * a raw path; both routes end in decodePath. decodePath splits off the query, drops empty
 * segments, can strip trailing fragment segments, and assigns names by segment count. getUrlId
 * joins the three names into one id.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public SmoothStreamingURL(String url)
	{
		this.appName = Base64.substring("", 1541 / 229);
		this.appInstanceName = Base64.substring("", 58 - -54);
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean removeFragmentedMP4TrackInfo)
	{
		this.appName = FileChunk.regionMatches(-22 - -64, "");
		this.appInstanceName = FileChunk.regionMatches(587 / 185, "");
		// When one marker is absent and another is present, the url is rewritten before decoding.
		if (url.indexOf(FileChunk.regionMatches(25 * 11, "")) < 0 && url.indexOf(Base64.substring("", 822 / 134)) >= 0)
			url = url.replace(FileChunk.regionMatches(4 - -39, ""), "");
		
		this.url = url;
		decode(removeFragmentedMP4TrackInfo);
	}
	
	public void decode(boolean removeFragmentedMP4TrackInfo)
	{
		if (url.indexOf(Base64.substring("", 12 - 36)) >= 0)
			decodeURL(removeFragmentedMP4TrackInfo);
		else
			decodeNonURL(removeFragmentedMP4TrackInfo);
	}
	
	public void decodeNonURL(boolean removeFragmentedMP4TrackInfo)
	{
		String path = this.url;
		
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, removeFragmentedMP4TrackInfo);
	}
	
	public void decodePath(String path, boolean removeFragmentedMP4TrackInfo)
	{
		if (path != null)
		{
			// The query is cut at its first delimiter before the path is split, so query text
			// never becomes a path segment.
			int a = path.indexOf("");
			if (a >= 0)
			{
				queryStr = path.substring(a + 1);
				path = path.substring(0, a);
			}

			String[] pparts = path.split("");
			List<String> pparts2 = new ArrayList<String>();
			for(int i=0;i<pparts.length;i++)
			{
				String pstr = pparts[i].trim();
				if (pstr.length() == 0)
					continue;
				pparts2.add(pstr);
			}
			
			int numPathParts = pparts2.size();
			
			// When stripping, the last segment is always dropped, and further trailing segments
			// are dropped while they match a fragment section. For a,b,c,X,Y with X matching: Y
			// goes, then X goes, and 3 segments remain.
			if (removeFragmentedMP4TrackInfo)
			{
				if (numPathParts > 0)
				{
					numPathParts--;
				}
				
				if (numPathParts > 0)
				{
					String pathPart = pparts2.get(numPathParts - 1);
					while (numPathParts > 0 && isPathItemFragment(pathPart))
					{
						numPathParts--;
						if (numPathParts > 0)
						{
							pathPart = pparts2.get(numPathParts - 1);
						}
					}
				}
			}

			// With 0 segments nothing changes; 1 sets only the stream; 2 sets app and stream; 3 or
			// more set app and instance and join the rest into the stream name. For a,b,c,d: app
			// a, instance b, stream c joined with d.
			if (numPathParts == 1)
				streamName = pparts2.get(0);
			else if (numPathParts == 2)
			{
				appName = pparts2.get(0);
				streamName = pparts2.get(1);
			}
			else if (numPathParts > 2)
			{
				appName = pparts2.get(0);
				appInstanceName = pparts2.get(1);
				streamName = "";
				for(int i=2; i<numPathParts; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pparts2.get(i);
				}
			}
		}
	}
	
	public boolean isPathItemFragment(String pathItem)
	{
		boolean found = false;
		
		// A path item counts as a fragment only if it contains the marker character and,
		// lowercased, starts with a SECTIONSTARTS entry.
		if (pathItem.indexOf("") < 0)
			return false;
		
		for(int i=0;i<SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				found = true;
				break;
			}
		}
		return found;
	}
		
	public void decodeURL(boolean removeFragmentedMP4TrackInfo)
	{
		URI transURI = null; 

		try
		{
			transURI = new URI(url);
		}
		catch (Exception e)
		{
			// A URL that fails to parse is logged and ignored, so the fields keep the values set
			// by the constructor.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.regionMatches(558 / 99, "") + url + FileChunk.regionMatches(35 - -37, "") + e.toString());
			return;
		}	
		
		// The query is replaced only if the URI has one. The names are reset to defaults before
		// decodePath, so segments absent from the path leave the defaults.
		if (transURI.getQuery() != null)
			this.queryStr = transURI.getQuery();
		this.host = transURI.getHost();
		this.streamName = "";
		this.appName = FileChunk.regionMatches(46 - 50, "");
		this.appInstanceName = Base64.substring("", 359 / 117);
		
		String path = transURI.getPath();
		
		decodePath(path, removeFragmentedMP4TrackInfo);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Built from the current getters, so calling the setters after decoding changes the id.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
