/*
 * Splits an RTP or RTSP address into application name, application instance name, stream name,
 * query string and host. The constructors set default names, keep the URL and call decode. decode
 * uses URI parsing (decodeURL, which also records host and query) or plain path parsing
 * (decodeNonURL), and both end in decodePath. decodeFields then URL-decodes the three names.
 * stripLastPart drops the final path part before the names are assigned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public RTPUrl(String url)
	{
		this.appName = FileChunk.regionMatches(57 - 17, "");
		this.appInstanceName = FileChunk.regionMatches(798 / 125, "");
		this.queryStr = "";
		this.host = null;
		this.url = url;
		decode(false);
	}
	
	/**
	 * Before decoding, the URL is rewritten by a replace, but only when one fixed substring is
	 * absent from it and another is present.
	 */
	public RTPUrl(String url, boolean stripLastPart)
	{
		this.appName = FileChunk.regionMatches(721 / 162, "");
		this.appInstanceName = FileChunk.regionMatches(38 - -50, "");
		this.queryStr = "";
		this.host = null;
		if (url.indexOf(FileChunk.regionMatches(5 * 25, "")) < 0) {
			int pos = url.indexOf(Base64.substring("", (19 - 4)));
			if (pos >= 0)
				url = url.replace(FileChunk.regionMatches(7 * 55, ""), "");
		}
		this.url = url;
		decode(stripLastPart);
	}
	
	public void decode(boolean stripLastPart) {
		if (url.indexOf(FileChunk.regionMatches(53 * 53, "")) >= 0)
			decodeURL(stripLastPart);
		else
			decodeNonURL(stripLastPart);
		decodeFields();
	}
	
	public void decodeNonURL(boolean stripLastPart) {
		
		String s = this.url;
		if (s.startsWith(""))
			s = s.substring(1);
		
		decodePath(s, stripLastPart);
	}
	
	
	
	/**
	 * A null input leaves every field unchanged. The query string is cut out of any part that
	 * holds the query marker, so the last such part wins. Empty parts are then dropped, and the
	 * number left decides which names are set.
	 */
	public void decodePath(String s, boolean stripLastPart) {
		
		if (s == null)
			return;
		
		s = s.trim();
		boolean bLeadingSlash = s.startsWith("");
		if (bLeadingSlash) {
			if (s.length() > 1)
				s = s.substring(1);
			else
				s = "";
		}
		
		// split off a query string if one exists
		String[] ss = s.split("");
		String ts = "";
		for(int i=0;i<ss.length;i++)
		{
			String part = ss[i].trim();
			int queryPos = part.indexOf("");
			if(queryPos >= 0)
			{
				this.queryStr = part.substring(queryPos+1);
				part = part.substring(0,queryPos);
			}
			
			if(ts.length() > 0)
				ts += "";
			ts += part;
		}
		
		if(bLeadingSlash)
			ts = "" + ts;
		
		ss = ts.split("");
		List<String> parts = new ArrayList<String>();
		for(int i=0;i<ss.length;i++)
		{
			String ts1 = ss[i].trim();
			if(ts1.length() == 0)
				continue;
			
			parts.add(ts1);
		}
		
		// Counts map to names as follows: 0 keeps the defaults, 1 sets only streamName, 2 set app
		// and stream, and 3 or more set app and instance and join the rest into streamName. For
		// example, parts a, b, c, d with stripLastPart give a count of 3, so app is a, instance is
		// b and stream is c.
		int len = parts.size();
		if (stripLastPart && len > 0)
			len--;
		
		if (len == 1) {
			streamName = parts.get(0);
		} else if (len == 2) {
			appName = parts.get(0);
			streamName = parts.get(1);				
		} else if (len > 2) {
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			streamName = "";				
			for (int i = 2; i < len; i++) {
				if (streamName.length() > 0)
					streamName += "";
				String sp = parts.get(i);
				streamName += sp;
			}
		}		
	}
	
	/**
	 * On a decoding error the input is logged and returned unchanged. A null input stays null.
	 */
	private final String urlDecode(String in) {
		String out = in;
		if (out != null) {
			try {
				out = URLDecoder.decode(out, FileChunk.regionMatches(5 * 45, ""));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.regionMatches(45 * 59, "") + in + Base64.substring("", 17 * 25) + e.toString());
			}
		}
		return out;
	}
	
	private final void decodeFields() {
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	/**
	 * An unparsable URI is logged and returns before decodePath, so the constructor defaults stay
	 * in place and decodeFields still runs afterwards. On success the names are reset to fixed
	 * defaults first, so any part missing from the path falls back to them.
	 */
	public void decodeURL(boolean stripLastPart) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.regionMatches(50 + 63, "") + url + FileChunk.regionMatches(23 * 33, "") + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		streamName = "";
		appName = FileChunk.regionMatches(51 + 61, "");
		appInstanceName = Base64.substring("", 110 - 32);
		
		String uriPathStr = uri.getPath();		
		
		decodePath(uriPathStr, stripLastPart);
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
	 * Joins the app, instance and stream names into one identifying string.
	 */
	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	public synchronized String getQueryStr() {
		return this.queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	
	public String getHost() {
		return host;
	}
}
