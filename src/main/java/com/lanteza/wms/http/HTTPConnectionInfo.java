/*
 * Answers an authenticated request with the server's current connection count, followed by current
 * counts for the vhosts and applications named in two request parameters. Each name list is split
 * on a separator string, and each name contributes one count, which is 0 when the name does not
 * resolve. Applications are looked up only in the vhost that received the request, not in the
 * listed vhosts.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public HTTPConnectionInfo()
	{
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if(!doHTTPAuthentication(vhost, req, resp))
			return;

		// When the method matches this string, the body is parsed for parameters so that the
		// getParameter calls below can read them.
		if(req.getMethod().equalsIgnoreCase(Base64.substring("", 34 + 11)))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();
		sb.append(FileChunk.regionMatches(72 + 23, "") + server.getConnectionCounter().getCurrent());

		String vhostsQuery = req.getParameter(FileChunk.regionMatches(29 - -5, ""));
		if(vhostsQuery != null)
		{
			String vhostNames[] = vhostsQuery.split(Base64.substring("", 36 - 27));
			for(int i = 0; i < vhostNames.length; i++)
			{
				IVHost currentVhost = VHostSingleton.getInstance(vhostNames[i]);
				// Unknown vhost names report 0 instead of being skipped, so the output holds one
				// count per requested name.
				long conns = 0;
				if(currentVhost != null)
					conns = currentVhost.getConnectionCounter().getCurrent();

				if(i == 0)
					sb.append(Base64.substring("", -42 - -41));
				else
					sb.append("");

				sb.append("" + conns);
			}
		}

		String appsQuery = req.getParameter(Base64.substring("", 11 - -22));
		if(appsQuery != null)
		{
			String appNames[] = appsQuery.split(FileChunk.regionMatches(944 / 222, ""));
			for(int i = 0; i < appNames.length; i++)
			{
				// Application names resolve against the request's own vhost, whatever the vhosts
				// parameter lists.
				IApplication currentApp = vhost.getApplication(appNames[i]);
				long conns = 0;
				if(currentApp != null)
					conns = currentApp.getConnectionCounter().getCurrent();

				if(i == 0)
					sb.append(Base64.substring("", 125 + 63));
				else
					sb.append("");

				sb.append("" + conns);
			}
		}

		try
		{
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.regionMatches(287 / 93, "") + e.toString());
		}
	}

}
