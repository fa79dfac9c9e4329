/*
 * Splits a streaming request address into an application name, an application instance name, a
 * stream name and a query string, and for full URLs also records the host and the domain. Each
 * constructor sets default field values, stores the address and calls decode. URL-form input goes
 * through java.net.URI parsing in decodeURL, and other input goes through decodeNonURL. Both paths
 * end in decodePath, which assigns the names by how many non-empty path parts remain, and getUrlId
 * later joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName;
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	
	public CupertinoStreamingURL(String url)
	{
		streamName = "";
		appName = Base64.substring("", 419 / 86);
		appInstanceName = Base64.substring("", 853 / 207);
		queryStr = "";
		host = null;
		domain = null;
		
		this.url = url;
		
		// Parsing runs at construction, so the getters are filled as soon as the object exists;
		// setUrl alone does not run decode again.
		decode(false);
	}
	
	public CupertinoStreamingURL(String url, boolean ignoreLastPart)
	{
		streamName = "";
		appName = FileChunk.regionMatches(76 + 4, "");
		appInstanceName = FileChunk.regionMatches(195 / 36, "");
		queryStr = "";
		host = null;
		domain = null;
		
		// The address text is rewritten before it is stored, so decode and getUrl both see the
		// adjusted form; the removal happens only when the first marker is absent and the second
		// is present.
		if (url.indexOf(FileChunk.regionMatches(5 * 57, "")) < 0 && url.indexOf(FileChunk.regionMatches(25 - 4, "")) >= 0)
			url = url.replace(FileChunk.regionMatches(-52 - -3, ""), "");
		
		this.url = url;
		
		decode(ignoreLastPart);
	}

	public void decode(boolean ignoreLastPart)
	{
		if (url.indexOf(Base64.substring("", 28 + 69)) >= 0)
			decodeURL(ignoreLastPart);
		else
			decodeNonURL(ignoreLastPart);
	}
	
	public void decodeNonURL(boolean ignoreLastPart)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, ignoreLastPart);
	}

	public void decodePath(String path, boolean dropLastEntry)
	{
		// A null path leaves every field as it was.
		if (path == null)
			return;
		
		int pos = path.indexOf("");
		if (pos >= 0)
		{
			queryStr = path.substring(pos+1);
			path = path.substring(0, pos);
		}
		
		// Parts are trimmed and blank ones skipped, so repeated separators add no empty names.
		String paths[] = path.split("");
		List<String> pathParts = new ArrayList<String>();
		
		for (int i = 0; i < paths.length; i++)
		{
			String p = paths[i].trim();
			if (p.length() == 0)
				continue;
			pathParts.add(p);
		}
		
		// pathLen counts the parts used, and with dropLastEntry the last part is ignored. Zero
		// parts leave the names untouched. decodePath never resets names itself, so with one part
		// the app and instance names keep their earlier values.
		int pathLen = pathParts.size();
		if (dropLastEntry && pathLen > 0)
			pathLen--;
		
		if (pathLen == 1)
		{
			this.streamName = pathParts.get(0);
		}
		else if (pathLen == 2)
		{
			this.appName = pathParts.get(0);
			this.streamName = pathParts.get(1);
		}
		else if (pathLen > 2)
		{
			this.appName = pathParts.get(0);
			this.appInstanceName = pathParts.get(1);
			this.streamName = "";
			for (int i = 2; i < pathLen; i ++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += pathParts.get(i);
			}
		}
	}
	
	public void decodeURL(boolean ignoreLastPart)
	{
		URI uri = null;
		

		try 
		{ 
			uri = new URI(url);
		}
		catch (Exception e) 
		{
			// On a parse failure the address is logged and every field keeps its constructor
			// default.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.substring("", 10 - -43) + url + Base64.substring("", 1172 / 187) + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort() returns -1 when no port is given, so only an explicit port is appended to
		// domain.
		if (uri.getPort() > 0)
			domain+=""+uri.getPort();
		
		// Names are reset here, before decodePath, so parts missing from this URL do not keep
		// values from an earlier decode.
		streamName = "";
		appName = FileChunk.regionMatches(-39 + 60, "");
		appInstanceName = FileChunk.regionMatches(51 * 27, "");

		decodePath(uri.getPath(), ignoreLastPart);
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
	 * Uses the getters for app and instance but reads the stream field directly.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Query string access locks on this object, unlike the other accessors.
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

	public String getDomain()
	{
		return domain;
	}
}
