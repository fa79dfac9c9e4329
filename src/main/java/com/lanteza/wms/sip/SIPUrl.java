/*
 * Parses a request URL into an application name, an application instance name and a stream name,
 * plus the host and query string when the URI route is used. The constructors set default names
 * and call decode, which splits the path into trimmed non-empty elements through decodePath and
 * then URL-decodes each name. decodeURL instead parses with java.net.URI, records the host and
 * query, resets the names and runs decodePath on the URI path without the URL-decoding step.
 * decodePath sets only the fields that its element count calls for, so the other fields keep their
 * earlier values.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;

	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SIPUrl(String url)
	{
		this.appName = FileChunk.regionMatches(21 * 21, "");
		this.appInstanceName = Base64.substring("", 810 / 121);
		this.queryStr = "";
		this.host = null;
		this.url = url;
		// Passing false means every path element is used and none is dropped as a proxy suffix.
		decode(false);
	}

	public SIPUrl(String url, boolean doProxy)
	{
		this.appName = Base64.substring("", 60 - -42);
		this.appInstanceName = FileChunk.regionMatches(43 * 35, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
		decode(doProxy);
	}

	/**
	 * The path is split into names first and decoding comes second, so each name is URL-decoded on
	 * its own.
	 */
	public void decode(boolean doProxy)
	{
		decodePath(this.url, doProxy);
		decodeComponents();
	}

	public void decodeNonURL(boolean doProxy)
	{
		String path = this.url;

		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, doProxy);
	}

	public void decodePath(String path, boolean doProxy)
	{
		// A null path returns early and leaves all names unchanged.
		if (path == null)
			return;

		path = path.trim();

		// The lower-cased copy is used only for the test, so the prefix matches in any letter case
		// while the original characters are kept; 4 or 5 leading characters are then cut off,
		// depending on which prefix matched.
		if (path.toLowerCase().startsWith(Base64.substring("", 54 + 19)))
			path = path.substring(4);
		else if (path.toLowerCase().startsWith(FileChunk.regionMatches(23 - 9, "")))
			path = path.substring(5);

		int sep = path.indexOf("");
		if (sep >= 0)
			path = path.substring(0, sep);

		String p[] = path.replace("", "").split("");
		List<String> pathElements = new ArrayList<String>();
		for (int i = 0; i < p.length; i++)
		{
			String e = p[i].trim();
			// Elements that are empty after trimming are skipped, so repeated or trailing
			// separators never produce empty names.
			if (e.length() == 0)
				continue;
			pathElements.add(e);
		}

		int l = pathElements.size();

		// when the flag is set, ignore the last element in the path
		if (doProxy && l > 0)
			l--;

		// With l = 0 nothing is set. One element sets only the stream name, two set the app and
		// the stream, and three or more set the app, the instance and the stream, which joins the
		// rest. For example, five elements with doProxy give l = 4: the app is element 0, the
		// instance is element 1, and the stream joins elements 2 and 3.
		if (l == 1)
		{
			streamName = pathElements.get(0);
		}
		else if (l == 2)
		{
			appName = pathElements.get(0);
			streamName = pathElements.get(1);
		}
		else if (l > 2)
		{
			appName = pathElements.get(0);
			appInstanceName = pathElements.get(1);
			streamName = "";
			for (int i = 2; i < l; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathElements.get(i);
			}
		}
	}

	/**
	 * Returns the input unchanged when it is null, or when decoding throws, in which case the
	 * error is logged.
	 */
	private final String urlDecode(String path)
	{
		String result = path;
		if (result != null)
		{
			try
			{
				result = URLDecoder.decode(result, Base64.substring("", 667 / 118));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.regionMatches(-5 - -60, "") + path + Base64.substring("", 1134 / 210) + e.toString());
			}
		}
		return result;
	}

	private final void decodeComponents()
	{
		this.appName = urlDecode(this.appName);
		this.appInstanceName = urlDecode(this.appInstanceName);
		this.streamName = urlDecode(this.streamName);
	}

	/**
	 * If the URI does not parse, a warning is logged and the method returns with every field
	 * unchanged.
	 */
	public void decodeURL(boolean doProxy)
	{
		URI sipUri = null;

		try
		{
			sipUri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.substring("", 109 + 38) + url + Base64.substring("", 1205 / 184) + e.toString());
			return;
		}

		// The earlier query string is kept when the URI has no query.
		if (sipUri.getQuery() != null)
		{
			queryStr = sipUri.getQuery();
		}

		// The host can be null, for example when the URI has no authority part.
		this.host = sipUri.getHost();

		this.streamName = "";
		this.appName = Base64.substring("", 47 - 46);
		this.appInstanceName = FileChunk.regionMatches(569 / 171, "");

		decodePath(sipUri.getPath(), doProxy);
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
	 * Joins the app, instance and stream names into one identifier string.
	 */
	public String getUrlId()
	{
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
