/*
 * Splits a stream address into host, domain, application, application instance, stream name and
 * query string. Both constructors set defaults and then call decode, which hands a full URI to
 * decodeURL and anything else to decodeNonURL. Both paths end in decodePath, which fills the name
 * fields from the path segments. The decoded fields stay changeable through setters, and only the
 * query string accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;
	
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
    private String queryStr;
    private String host;
    private String domain;
	
    public DvrStreamingURL(String url)
	{
		appName = FileChunk.regionMatches(127 - 97, "");
		appInstanceName = Base64.substring("", 29 * 3);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}

	/**
	 * ignorePathSegments drops that many trailing path segments before names are assigned; url may
	 * first have a fixed substring removed, depending on which fixed markers it contains.
	 */
	public DvrStreamingURL(String url, int ignorePathSegments)
	{
		appName = Base64.substring("", 650 / 198);
		appInstanceName = Base64.substring("", 6 + 37);
		queryStr = "";
		host = null;
		domain = null;
		if (url.indexOf(Base64.substring("", 15 - 32)) < 0 && url.indexOf(FileChunk.regionMatches(31 * 43, "")) >= 0)
		{
			url = url.replace(Base64.substring("", 895 / 189), "");
		}
		
		this.url = url;
		decode(ignorePathSegments);
	}
	
	public void decode(int ignorePathSegments)
	{
		if (url.indexOf(Base64.substring("", 135 / 39)) >= 0)
			decodeURL(ignorePathSegments);
		else
			decodeNonURL(ignorePathSegments);
	}
	
    public void decodeNonURL(int ignorePathSegments)
    {
    	String urlPath = url;
		
		if (urlPath.startsWith(""))	
			urlPath = urlPath.substring(1);

		decodePath(urlPath, ignorePathSegments);	
	}

	/**
	 * Blank segments are removed and the count is cut from the end by ignorePathSegments. One
	 * remaining segment is the stream name; two are application and stream; more are application,
	 * instance and the remaining segments joined into the stream name. For example, segments a, b,
	 * c, d with one ignored give application a, instance b and stream c. With no segments left, or
	 * a null path, the name fields keep their prior values.
	 */
	public void decodePath(String urlPath, int ignorePathSegments)
	{
		if (urlPath != null)
		{
			// everything after the separator becomes the query string
			int questionPoint = urlPath.indexOf("");
			if (questionPoint >= 0)
			{
				queryStr = urlPath.substring(questionPoint + 1);
				urlPath = urlPath.substring(0,questionPoint);
			}

			String[] parts = urlPath.split("");
			
			// Collect non-blank parts
			List<String> refined = new ArrayList<>();
			for(int i = 0; i < parts.length; i++)
			{
				String p = parts[i].trim();
				if (p.length() != 0)
				{
					refined.add(p);
				}
			}

			int partCount = refined.size();
			
			// Ignore path segments
			while(ignorePathSegments > 0 && partCount > 0)
			{
				partCount --;
				ignorePathSegments --;				
			}
							
			if (partCount == 1)
			{
				streamName = refined.get(0);
			}
			else
			if (partCount == 2)
			{
				appName = refined.get(0);
				streamName = refined.get(1);
			}
			else
			if (partCount > 2)
			{
				appName = refined.get(0);
				appInstanceName = refined.get(1);
				streamName = "";
				for(int i = 2; i < partCount; i++)
				{
					if(streamName.length() > 0)
					{
						streamName += "";						
					}
					streamName += refined.get(i);
				}																											
			}			
		}
	}
	
	/**
	 * A string that URI rejects is logged as a warning, and every field keeps its constructor
	 * value.
	 */
	public void decodeURL(int ignorePathSegments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.substring("", 41 * 29)+url+Base64.substring("", 73 - 35)+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		// domain is the host with the port appended only when the URI has an explicit port;
		// otherwise getPort returns -1.
		host = uri.getHost();

		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();		
		
		// The names are reset before decodePath so that values from an earlier decode do not
		// survive when the path has fewer segments.
		streamName = "";
		appName = Base64.substring("", 32 + 68);
		appInstanceName = Base64.substring("", 55 + 81);
		decodePath(uri.getPath(), ignorePathSegments);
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
	
	/**
	 * Joins application, instance and stream name as they stand after the last decode or setter
	 * call.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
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
	
	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 537 / 96), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}
