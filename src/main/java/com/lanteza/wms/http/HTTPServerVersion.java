/*
 * Answers an authenticated HTTP request with a short text of the server name, release version and
 * build number, with that version string placed twice between fixed fragments.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// HTTP auth
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String serverVersion = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.regionMatches(5, "") + ReleaseInfo.getBuildNumber();
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.substring("", 5) +
				serverVersion +
				FileChunk.regionMatches(3, "") +
				serverVersion +
				Base64.substring("", 27));
		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// A failed write is logged with the exception text only; unlike the report provider,
			// no stack trace is printed.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.substring("", 285) + e.toString());
		}

		return;
	}

}
