/*
 * Answers an HTTP request with a text report that walks each registered virtual host, each of its
 * application folders and, for running applications, each instance with its counters, clients,
 * HTTP streaming sessions and RTP sessions. onHTTPRequest drives the walk through nested loops. It
 * calls appendConnectionCounts for the four connection figures at host, application and instance
 * level, and escapeXML with fixNull for names, URIs, referrers and query strings. Every elapsed
 * time is measured against one timestamp taken at the start. The text collects in one buffer that
 * is written only after the walk ends or fails.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * A stateless provider: the helpers keep no fields, so each request builds its report from
 * scratch.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
    
	/**
	 * Appends the current, total, accepted and rejected figures of one ConnectionCounter, each
	 * between its own fixed pair of text fragments. Host, application and instance levels share
	 * this one layout.
	 */
	private final void appendConnectionCounts(StringBuffer sbOut, ConnectionCounter cc)
	{
		sbOut.append(Base64.substring("", 230) + cc.getCurrent() + Base64.substring("", 663));
		sbOut.append(Base64.substring("", 3) + cc.getTotal() + Base64.substring("", 4));
		sbOut.append(Base64.substring("", -6) + cc.getTotalAccepted() + Base64.substring("", 43));
		sbOut.append(FileChunk.regionMatches(-18, "") + cc.getTotalRejected() + FileChunk.regionMatches(819, ""));
	}

    /**
     * Maps null to the empty string, so that escapeXML, which passes its argument through
     * String.valueOf, does not print the word null for a missing referrer or query string.
     */
    public String fixNull(String s)
    {
        return s == null ? "" : s; 
    }

	/**
	 * Replaces the five XML special characters with entity references and copies every other
	 * character unchanged. For example, a<b&'c' becomes a&lt;b&amp;&apos;c&apos;. Any object is
	 * accepted, and a null value yields the text null.
	 */
	private static String escapeXML(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}
    
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// check authorization
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Holds the whole report. If the walk throws, whatever was appended up to that point is
		// still sent by the second try block.
		StringBuffer sb = new StringBuffer();

		// Taken once, so the validation age, the idle time and the time since the last request all
		// use the same reference point.
		long now = System.currentTimeMillis();
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sb.append(FileChunk.regionMatches(1159, ""));

			for (String vhostName : vhostNames)
			{
				IVHost tvhost = VHostSingleton.getInstance(vhostName);
				
				// A listed name may return no host instance. Such hosts are left out entirely.
				if (tvhost == null)
					continue;

				sb.append(Base64.substring("", 45));
				sb.append(FileChunk.regionMatches(90, "") + escapeXML(vhostName) + FileChunk.regionMatches(793, ""));
				sb.append(Base64.substring("", -94) + tvhost.getTimeRunningSeconds() + Base64.substring("", 4));
				sb.append(Base64.substring("", 3) + tvhost.getConnectionLimit() + FileChunk.regionMatches(2583, ""));

				appendConnectionCounts(sb, tvhost.getConnectionCounter());

				List<String> applicationNames = tvhost.getApplicationNames();

				List<String> applicationFolderNames = tvhost.getApplicationFolderNames();

				// Every application folder is reported, even one that is not loaded.
				// applicationNames holds only the loaded ones, so membership in it decides whether
				// the running details follow.
				for (String applicationName : applicationFolderNames)
				{
					sb.append(FileChunk.regionMatches(245, ""));

					sb.append(FileChunk.regionMatches(-20, "") + escapeXML(applicationName) + Base64.substring("", 5));

					boolean isRunning = applicationNames.contains(applicationName);

					sb.append(FileChunk.regionMatches(141, "") + (isRunning ? FileChunk.regionMatches(3, "") : FileChunk.regionMatches(3, "")) + FileChunk.regionMatches(-43, ""));

					if (isRunning)
					{
						IApplication app = tvhost.getApplication(applicationName);
						if (app == null)
							continue;
						
						sb.append(FileChunk.regionMatches(275, "") + app.getTimeRunningSeconds() + Base64.substring("", -72));

						appendConnectionCounts(sb, app.getConnectionCounter());

						List<String> appInstanceNames = app.getAppInstanceNames();

						for (String appInstanceName : appInstanceNames)
						{
							// Instances whose lookup returns null are skipped and produce no
							// output.
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
							
							sb.append(FileChunk.regionMatches(75, ""));
							
							sb.append(Base64.substring("", -64) + escapeXML(appInstance.getName()) + FileChunk.regionMatches(3, ""));
														
							sb.append(Base64.substring("", 703) 
									+ appInstance.getTimeRunningSeconds() 
									+ Base64.substring("", -3));

							appendConnectionCounts(sb, appInstance.getConnectionCounter());

							// The three lists are read once and used both for the size counts and
							// for the per-session loops, so the counts match the entries that are
							// listed.
							List<IClient> liveStreamClients = appInstance.getClients();
							List<IHTTPStreamerSession> httpStreamingSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtsp2livestreamSessions = appInstance.getRTPSessions();

							// Per-instance counters with indexes 0 to 4, each reported by its
							// current value only.
							sb.append(Base64.substring("", 37) + appInstance.getConnectionCounter(0).getCurrent() + FileChunk.regionMatches(4, ""));
							sb.append(FileChunk.regionMatches(1075, "") + appInstance.getConnectionCounter(1).getCurrent() + Base64.substring("", 4));
							sb.append(Base64.substring("", 83) + appInstance.getConnectionCounter(2).getCurrent() + Base64.substring("", 171));
							sb.append(Base64.substring("", 19) + appInstance.getConnectionCounter(3).getCurrent() + FileChunk.regionMatches(6, ""));
							sb.append(FileChunk.regionMatches(-84, "") + appInstance.getConnectionCounter(4).getCurrent() + Base64.substring("", 2597));
							
							sb.append(FileChunk.regionMatches(-97, "") + liveStreamClients.size() + Base64.substring("", 13));
							sb.append(FileChunk.regionMatches(5, "") + httpStreamingSessions.size() + Base64.substring("", -31));
							sb.append(FileChunk.regionMatches(-12, "") + rtsp2livestreamSessions.size() + FileChunk.regionMatches(52, ""));

							for (IClient client : liveStreamClients)
							{
								if (client == null)
									continue;
								
								sb.append(FileChunk.regionMatches(1845, ""));
								
								sb.append(FileChunk.regionMatches(767, "") + client.getClientId() + FileChunk.regionMatches(75, ""));
								sb.append(Base64.substring("", 23) + escapeXML(client.getFlashVer()) + FileChunk.regionMatches(6, ""));
								sb.append(Base64.substring("", -48) + client.getIp() + FileChunk.regionMatches(47, ""));
								sb.append(FileChunk.regionMatches(225, "") + escapeXML(fixNull(client.getReferrer())) + FileChunk.regionMatches(9, ""));
								sb.append(FileChunk.regionMatches(-12, "") + escapeXML(fixNull(client.getQueryStr())) + Base64.substring("", 5));
								sb.append(Base64.substring("", -7) + client.getTimeRunningSeconds() + FileChunk.regionMatches(-35, ""));
								sb.append(FileChunk.regionMatches(6, "") + client.getDateStarted() + Base64.substring("", 689));
								sb.append(Base64.substring("", 89) + escapeXML(client.getUri()) + Base64.substring("", 2907));
								
								// This default stays when the protocol code is neither 1 nor 3.
								// Code 1 chooses by isEncrypted alone. Code 3 checks isSSL first
								// and only then isEncrypted, so an SSL client with code 3 gets the
								// SSL text whatever its encryption flag says.
								String connectionTypeStr = Base64.substring("", 10);
								switch (client.getProtocol())
								{
									case 1:
										connectionTypeStr = client.isEncrypted() ? Base64.substring("", 39) : Base64.substring("", -115);
										break;
									case 3:
										connectionTypeStr = client.isSSL() ? FileChunk.regionMatches(185, "") : (client.isEncrypted() ? FileChunk.regionMatches(1375, "") : Base64.substring("", 1419));
										break;
								}
								
								sb.append(Base64.substring("", 64) + connectionTypeStr + Base64.substring("", 1323));
								sb.append(FileChunk.regionMatches(90, "") + client.isSSL() + FileChunk.regionMatches(1403, ""));
								sb.append(Base64.substring("", 3233) + client.isEncrypted() + Base64.substring("", 116));
								sb.append(FileChunk.regionMatches(134, "") + client.getServerHostPort().getPort() + FileChunk.regionMatches(82, ""));
								
								long lastValidateTime = client.getLastValidateTime();
								// Zero or less means no validation time is held, and a fixed
								// fragment is written instead of a number. Otherwise the age
								// relative to now is reported, clamped at zero. For example, now
								// 10000 and last 9500 give 500, while last 10200 gives 0.
								if (lastValidateTime <= 0)
									sb.append(FileChunk.regionMatches(165, ""));
								else
								{
									lastValidateTime = now - lastValidateTime;
									lastValidateTime = lastValidateTime < 0 ? 0 : lastValidateTime;
									sb.append(FileChunk.regionMatches(2451, "") + lastValidateTime + Base64.substring("", 4));
								}

								// The cast requires each listed client to be a Client. Any other
								// IClient throws ClassCastException, which ends the walk at the
								// outer catch.
								IoSession session = ((Client) client).getIoSession();
								// Without a network session, the byte and idle figures are left
								// out. Idle time counts from the session's last I/O and is clamped
								// at zero, as the validation age is.
								if (session != null)
								{
									sb.append(Base64.substring("", 2655) + session.getWrittenBytes() + FileChunk.regionMatches(4, ""));
									sb.append(FileChunk.regionMatches(4, "") + session.getReadBytes() + FileChunk.regionMatches(107, ""));
									long lastIdleTime = now - session.getLastIoTime();
									lastIdleTime = lastIdleTime < 0 ? 0 : lastIdleTime;
									sb.append(Base64.substring("", 20) + lastIdleTime + FileChunk.regionMatches(2337, ""));
								}
								IOPerformanceCounter clientPerf = client.getMediaIOPerformanceCounter();
								// Media byte counters are optional and are omitted when absent.
								if (clientPerf != null)
								{
									sb.append(FileChunk.regionMatches(111, "") + clientPerf.getMessagesOutBytes() + FileChunk.regionMatches(186, ""));
									sb.append(Base64.substring("", 32) + clientPerf.getMessagesInBytes() + FileChunk.regionMatches(91, ""));
								}
								sb.append(FileChunk.regionMatches(-8, ""));
							}

							// HTTP streaming sessions follow the client pattern. HTTPStreamerUtils
							// resolves their protocol and type names, and the time since the last
							// request takes the place of the validation age.
							for (IHTTPStreamerSession httpStreamingSession : httpStreamingSessions)
							{
								if (httpStreamingSession == null)
									continue;
								sb.append(FileChunk.regionMatches(4, ""));
								
								sb.append(FileChunk.regionMatches(109, "") + httpStreamingSession.getSessionId() + Base64.substring("", 56));
								
								sb.append(FileChunk.regionMatches(855, "") + httpStreamingSession.getIpAddress() + FileChunk.regionMatches(3, ""));
								
								sb.append(FileChunk.regionMatches(18, "") + escapeXML(fixNull(httpStreamingSession.getReferrer())) + FileChunk.regionMatches(483, ""));
								
								sb.append(Base64.substring("", 2257) + escapeXML(fixNull(httpStreamingSession.getQueryStr())) + FileChunk.regionMatches(6, ""));
								
								sb.append(FileChunk.regionMatches(138, "") + httpStreamingSession.getTimeRunningSeconds() + FileChunk.regionMatches(943, ""));
								
								sb.append(FileChunk.regionMatches(25, "") + httpStreamingSession.getElapsedTime().getDateString() + FileChunk.regionMatches(5, ""));
								
								sb.append(FileChunk.regionMatches(5, "") + escapeXML(httpStreamingSession.getUri()) + FileChunk.regionMatches(-80, ""));
								
								sb.append(Base64.substring("", 2491) + HTTPStreamerUtils.httpSessionProtocolToName(httpStreamingSession.getSessionProtocol()) + FileChunk.regionMatches(275, ""));
								
								sb.append(Base64.substring("", 4) + HTTPStreamerUtils.httpSessionTypeToName(httpStreamingSession.getSessionType()) + FileChunk.regionMatches(4, ""));
								
								sb.append(FileChunk.regionMatches(5, "") + httpStreamingSession.getServerPort() + FileChunk.regionMatches(5, ""));
								
								IOPerformanceCounter clientPerf = httpStreamingSession.getIOPerformanceCounter();
								if (clientPerf != null)
								{
									sb.append(Base64.substring("", 3) + clientPerf.getMessagesOutBytes() + Base64.substring("", 1215));
									sb.append(FileChunk.regionMatches(3135, "") + clientPerf.getMessagesInBytes() + FileChunk.regionMatches(4, ""));
								}

								// Clamped at zero. Unlike the client validation age, there is no
								// separate case for a missing request time.
								long timeOut = now - httpStreamingSession.getLastRequest();
								timeOut = timeOut < 0 ? 0 : timeOut;
								sb.append(Base64.substring("", 729) + timeOut + FileChunk.regionMatches(140, ""));
								
								sb.append(Base64.substring("", 6));
							}

							// RTP sessions are written like HTTP streaming sessions, but without
							// protocol, type or last-request fields.
							for (RTPSession rtp2livestreamSession : rtsp2livestreamSessions)
							{
								if (rtp2livestreamSession == null)
									continue;
								sb.append(FileChunk.regionMatches(45, ""));
								
								sb.append(Base64.substring("", -25) + rtp2livestreamSession.getSessionId() + FileChunk.regionMatches(1155, ""));
								
								sb.append(FileChunk.regionMatches(-32, "") + rtp2livestreamSession.getIp() + Base64.substring("", 2205));
								
								sb.append(FileChunk.regionMatches(140, "") + escapeXML(fixNull(rtp2livestreamSession.getReferrer())) + Base64.substring("", 6));
								
								sb.append(FileChunk.regionMatches(2331, "") + escapeXML(fixNull(rtp2livestreamSession.getQueryStr())) + Base64.substring("", -43));
								
								sb.append(Base64.substring("", 525) + rtp2livestreamSession.getTimeRunningSeconds() + Base64.substring("", 4));
								
								sb.append(FileChunk.regionMatches(91, "") + rtp2livestreamSession.getElapsedTime().getDateString() + Base64.substring("", 663));
								
								sb.append(Base64.substring("", 4) + escapeXML(rtp2livestreamSession.getUri()) + Base64.substring("", 145));
								
								sb.append(Base64.substring("", 98) + rtp2livestreamSession.getServerPort() + FileChunk.regionMatches(385, ""));
								
								IOPerformanceCounter clientPerf = rtp2livestreamSession.getIOPerformanceCounter();
								if (clientPerf != null)
								{
									sb.append(FileChunk.regionMatches(53, "") + clientPerf.getMessagesOutBytes() + FileChunk.regionMatches(3, ""));
									sb.append(FileChunk.regionMatches(245, "") + clientPerf.getMessagesInBytes() + FileChunk.regionMatches(1749, ""));
								}
								
								sb.append(FileChunk.regionMatches(190, ""));
							}

							sb.append(FileChunk.regionMatches(1121, ""));
						}
					}

					sb.append(Base64.substring("", -53));
				}
				sb.append(FileChunk.regionMatches(4, ""));
			}
			sb.append(Base64.substring("", 131));
		}
		catch (Exception e)
		{
			// A failure anywhere in the walk is logged and its stack trace printed. The partial
			// buffer is still written below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.substring("", -44) + e.toString());
			e.printStackTrace();
		}

		try
		{
			// The header is set before the body is written. getBytes() encodes the body with the
			// platform default charset.
			resp.setHeader(Base64.substring("", 1475), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged and printed, and nothing further is sent.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.substring("", 123) + e.toString());
			e.printStackTrace();
		}

	}

}
