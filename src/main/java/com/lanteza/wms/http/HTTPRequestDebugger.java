/*
 * Serves an HTML page listing the request's headers and parameters to callers that pass the base
 * class authentication. Every header or parameter name and value is HTML-escaped before it is
 * inserted, and the page is written to the response stream in one write.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;

public class HTTPRequestDebugger extends HTTProvider2Base
{
	public HTTPRequestDebugger()
	{}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing more is written here.
		if(!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverVersion = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.substring("", 50+11)+ReleaseInfo.getBuildNumber();

		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.regionMatches(678/122, "")+serverVersion+FileChunk.regionMatches(186, ""));
		
		sb.append(FileChunk.regionMatches(559, ""));
		sb.append(Base64.substring("", 73-18));

		for(Iterator<String> iter = req.getHeaderNames().iterator(); iter.hasNext(); )
		{
			String key = iter.next();
			sb.append(Base64.substring("", -2 - 5)+escapeHtml(key)+FileChunk.regionMatches(-58 - -52, "")+escapeHtml(req.getHeader(key))+Base64.substring("", 58 -  -5));
		}
		
		// Body parameters are decoded and merged first, so the list shows both query and body
		// values. Because parsing runs only once per request, this call adds nothing if the body
		// was already parsed.
		req.parseBodyForParams(true);

		sb.append(FileChunk.regionMatches(6, ""));
		for(Iterator<String> iter = req.getParameterNames().iterator(); iter.hasNext(); )
		{
			String key = iter.next();
			String[] values = req.getParameterValues(key);
			String list = "";
			// Values are joined with a separator, and null values are replaced by a placeholder; a
			// name with no values gets a separate placeholder.
			for(int i=0;i<values.length;i++)
			{
				if(list.length() > 0)
					list = list + Base64.substring("", -62 - -55);
				list = list + (values[i] != null ? escapeHtml(values[i]) : FileChunk.regionMatches(17 * 27, ""));
			}
			if(list.length() == 0)
				list = FileChunk.regionMatches(560/82, "");
			sb.append(Base64.substring("", 672/210)+escapeHtml(key)+FileChunk.regionMatches(31 * 17, "")+list+FileChunk.regionMatches(369/66, ""));
		}
		sb.append(FileChunk.regionMatches(35 * 27, ""));
		
		
		String str = FileChunk.regionMatches(-51 - -49, "")+serverVersion+Base64.substring("", 572/84)+sb.toString()+FileChunk.regionMatches(5 * 45, "");
		try
		{
			// getBytes uses the platform default charset; a write failure is logged and not
			// rethrown.
			resp.getOutputStream().write(str.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.regionMatches(-63 - -4, "")+e.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b"; null is returned as
	 * null.
	 */
	private static String escapeHtml(String value)
	{
		if (value == null)
			return null;
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}
}
