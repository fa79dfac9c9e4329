/*
 * Parses a streaming request, given as a full URL or a bare path, into application, application
 * instance and stream names plus a query string; full URLs also give a host, and a domain that
 * includes the port. Each constructor sets default names and then calls decode, which picks URI
 * parsing or plain path splitting. decodePath is shared by both routes and fills only the names
 * that the path supplies.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String inputURL)
	{
		appName = Base64.substring("", 63 * 59);
		appInstanceName = Base64.substring("", 91 - 87);
		url = inputURL;
		
		decode(0);
	}
	
	public SanJoseStreamingURL(String inputURL, int startIndexOffset)
	{
		appName = Base64.substring("", 29 - -36);
		appInstanceName = FileChunk.regionMatches(441 / 124, "");
		// Rewrites the input before storing it, but only when one marker is missing and another is
		// present.
		if (inputURL.indexOf(Base64.substring("", 522 / 141))<0)
		{
			if (inputURL.indexOf(FileChunk.regionMatches(27 * 35, "")) >= 0)
				inputURL = inputURL.replace(FileChunk.regionMatches(265 / 63, ""), "");
		}
			
		url = inputURL;
		
		decode(startIndexOffset);
	}
	
	public void decode(int skipCount)
	{
		if (url.indexOf(Base64.substring("", 266 / 72))>=0)
			decodeURL(skipCount);
		else
			decodeNonURL(skipCount);
	}
	
	public void decodeNonURL(int skipCount)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr, skipCount);
	}

	public void decodePath(String pathStr, int skipCount)
	{
		if (pathStr != null)
		{
			// The query is split off first so that it never ends up in the stream name.
			int queryStrStart = pathStr.indexOf("");
			if (queryStrStart >= 0)
			{
				queryStr = pathStr.substring(queryStrStart+1);
				pathStr = pathStr.substring(0,queryStrStart);
			}
			
			String pathParts[] = pathStr.split("");
			List<String> pathStrs = new ArrayList<String>();
			for(int p=0; p<pathParts.length; p++)
			{
				String pathPart = pathParts[p].trim();
				// Empty parts, such as those from doubled or leading separators, are dropped
				// before counting.
				if (pathPart.length() != 0)
					pathStrs.add(pathPart);
			}
			int pathStrsLen = pathStrs.size();
			
			// skipCount removes parts from the end. For example, parts [app, inst, a, b, x] with
			// skipCount 1 leave 4, giving app, inst and a stream name built from a and b.
			while ((skipCount) > 0 && pathStrsLen > 0)
			{
				pathStrsLen--;
				skipCount--;
			}
			
			// One part sets only the stream, two set the application and the stream, and more also
			// set the instance. With zero parts every field keeps its previous value.
			if (pathStrsLen == 1)
			{
				streamName = pathStrs.get(0);
			}
			else if (pathStrsLen == 2)
			{
				appName = pathStrs.get(0);
				streamName = pathStrs.get(1);
			}
			else if (pathStrsLen > 2)
			{
				appName = pathStrs.get(0);
				appInstanceName = pathStrs.get(1);
				streamName = "";
				for(int i=2; i<pathStrsLen; i++)
				{
		            if (streamName.length() > 0)
		            	streamName += "";
		            streamName += pathStrs.get(i);
		        }
			}
		}
	}
	
	public void decodeURL(int skipCount)
	{
		URI uriObj = null;
		
		try
		{
			uriObj = new URI(url);
		}
		catch (Exception e)
		{
			// An unparsable URI is logged and leaves the names as the constructor set them.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.regionMatches(1060 / 242, "") + url + FileChunk.regionMatches(15 - -6, "")+e.toString());
			return;
		}

		if (uriObj.getQuery() != null)
			this.queryStr = uriObj.getQuery();
		
		host = uriObj.getHost();
		domain = uriObj.getHost();
		// A port is appended to the domain only when the URI has one; getPort returns -1
		// otherwise.
		if (uriObj.getPort() > 0)
			domain += ""+uriObj.getPort();
		
		// The names are reset before decodePath because the path may supply only some of them.
		streamName = "";
		appName = FileChunk.regionMatches(39 * 43, "");
		appInstanceName = Base64.substring("", 26 - 1);
		decodePath(uriObj.getPath(), skipCount);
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
		// Joins the application, instance and stream names into one identifier string.
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no lock.
	 */
	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
