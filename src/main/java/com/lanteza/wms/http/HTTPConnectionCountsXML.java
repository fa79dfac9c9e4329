/*
 * Builds a report of connection counts, I/O byte rates and per-stream session counts by walking
 * each resolvable vhost, application, application instance and stream, then writes it to the
 * response in one piece after authentication. A property or a query parameter switches to a flat
 * mode that skips the server, vhost, application and instance sections and emits one record per
 * stream carrying its vhost, application and instance names. Per-stream totals are summed through
 * MyCounter and accumulateCount. If building fails, the error is logged and whatever was built so
 * far is still written.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, each wrapped in its own fixed
	 * prefix and suffix strings.
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
	{
		sb.append(Base64.substring("", -11 - -46) + cc.getCurrent() + Base64.substring("", 686 / 186));
		sb.append(FileChunk.regionMatches(725 / 236, "") + cc.getTotal() + Base64.substring("", 1321 / 219));
		sb.append(FileChunk.regionMatches(25 + 4, "") + cc.getTotalAccepted() + FileChunk.regionMatches(-43 - 3, ""));
		sb.append(Base64.substring("", 14 - -14) + cc.getTotalRejected() + FileChunk.regionMatches(15 * 45, ""));
	}

	/**
	 * Appends the incoming and outgoing message byte rates, each wrapped in its own prefix and
	 * suffix strings.
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioPerfCounter)
	{
		sb.append(FileChunk.regionMatches(1328 / 251, "") + ioPerfCounter.getMessagesInBytesRate() + FileChunk.regionMatches(53 * 33, ""));
		sb.append(Base64.substring("", 108 + 106) + ioPerfCounter.getMessagesOutBytesRate() + Base64.substring("", -59 - -20));
	}

	/**
	 * A mutable holder that lets accumulateCount add into one total across several calls. A new
	 * one is made for each stream, so totals never carry over between streams.
	 */
	class MyCounter
	{
		int total = 0;
	}

	// returns the count (0 when absent) and adds it to the running total
	private final int accumulateCount(Integer countObj, MyCounter counter)
	{
		// Example: counts of 3, absent, 2, 0 and 1 return 3, 0, 2, 0 and 1 and leave total at 6.
		int count = countObj == null ? 0 : countObj.intValue();
		counter.total += count;
		return count;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!this.doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer sb = new StringBuffer();

		Map<String, String> nvp = HTTPUtils.splitQueryStr(req.getQueryString());
		// appsOnly starts from the property, which defaults to false. If the query key is present
		// it is forced on whatever its value, so the parameter can never turn it off.
		boolean appsOnly = properties.getPropertyBoolean(FileChunk.regionMatches(51 * 43, ""), false);
		if (nvp.containsKey(Base64.substring("", 57 * 61)))
			appsOnly = true;

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			sb.append(FileChunk.regionMatches(51 * 17, ""));

			IServer server = Server.getInstance();
            // Server-wide counters are written only in full mode.
            if( !appsOnly ) {
			    appendConnectionCounts(sb, server.getConnectionCounter());
			    appendIoPerformanceCounts(sb, server.getIoPerformanceCounter());
            }
            
			for (String vhostName : vhostNames)
			{
				IVHost currentVhost = VHostSingleton.getInstance(vhostName);
                // Names that do not resolve to a vhost are skipped entirely, including their
                // applications.
                if( currentVhost == null )
                    continue;
                
				if( !appsOnly )
                {
    				sb.append(FileChunk.regionMatches(43 * 31, ""));
    
    				// Names are URL-encoded with a charset name from Base64.substring before being
    				// placed in the output.
    				sb.append(FileChunk.regionMatches(29 * 37, "") + URLEncoder.encode(vhostName, Base64.substring("", 27 * 7)) + Base64.substring("", 119 + 123));
    				sb.append(Base64.substring("", 13 * 55) + currentVhost.getTimeRunningSeconds() + Base64.substring("", 241 / 52));
    				sb.append(Base64.substring("", 119 + 10) + currentVhost.getConnectionLimit() + FileChunk.regionMatches(37 * 23, ""));
    				appendConnectionCounts(sb, currentVhost.getConnectionCounter());
    				appendIoPerformanceCounts(sb, currentVhost.getIoPerformanceCounter());
                }

				List<String> appNames = currentVhost.getApplicationNames();
				for (String appName : appNames)
				{
					IApplication app = currentVhost.getApplication(appName);
                    if( app == null )
                        continue;

					if( !appsOnly )
					{
    					sb.append(Base64.substring("", -12 - -37));
    
    					sb.append(Base64.substring("", 399 / 64) + URLEncoder.encode(appName, FileChunk.regionMatches(3 * 53, "")) + Base64.substring("", 41 - 35));
    					sb.append(FileChunk.regionMatches(-18 - 14, ""));
    					sb.append(Base64.substring("", 47 * 15) + app.getTimeRunningSeconds() + FileChunk.regionMatches(1671 / 240, ""));
    					appendConnectionCounts(sb, app.getConnectionCounter());
    					appendIoPerformanceCounts(sb, app.getIoPerformanceCounter());
					}
					for (String appInstanceName : app.getAppInstanceNames())
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
	                    if( appInstance == null )
	                        continue;

	                    if( !appsOnly )
	                    {
                            sb.append(FileChunk.regionMatches(5 + 9, ""));
                            
                            sb.append(FileChunk.regionMatches(35 * 61, "") + URLEncoder.encode(appInstance.getName(), Base64.substring("", 50 - 13)) + Base64.substring("", 7 + 41));
                            sb.append(FileChunk.regionMatches(628 / 194, "") + appInstance.getTimeRunningSeconds() + Base64.substring("", 63 * 19));
                            appendConnectionCounts(sb, appInstance.getConnectionCounter());
                            appendIoPerformanceCounts(sb, appInstance.getIOPerformanceCounter());
	                    }
                        
						Map<String, Integer> playCountsByName = appInstance.getPlayStreamCountsByName();
						// The arguments 0, 1 and 2 give three separate per-name session maps, held
						// in the variables named for them.
						Map<String, Integer> liveHttpCountsByName =appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> iphoneCountsByName = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> liveVideoOnDemandCountsByName = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpCountsByName = appInstance.getRTPSessionCountsByName();

						List<String> publishStreamNames = appInstance.getStreams().getPublishStreamNames();

						// The union of publishing streams and the keys of every count map, so a
						// stream gets a record if it is published or has any session. The HashSet
						// drops duplicates, so each name yields exactly one record per instance,
						// in no fixed order.
						Set<String> allUniqueStreamNames = new HashSet<String>();
						allUniqueStreamNames.addAll(publishStreamNames);
						allUniqueStreamNames.addAll(playCountsByName.keySet());
						allUniqueStreamNames.addAll(liveHttpCountsByName.keySet());
						allUniqueStreamNames.addAll(iphoneCountsByName.keySet());
						allUniqueStreamNames.addAll(liveVideoOnDemandCountsByName.keySet());
						allUniqueStreamNames.addAll(rtpCountsByName.keySet());

						for (String streamName : allUniqueStreamNames)
						{
							MyCounter mycnt = new MyCounter();

							if( appsOnly ) 
							{
								// Counts are fetched into locals before any output. They are
								// written in a different order from the fetch order, which only
								// matters for reading the output, since the total depends on all
								// five.
								int iPlayCnt = accumulateCount(playCountsByName.get(streamName), mycnt);
								int iHttpIphoneLiveCnt = accumulateCount(iphoneCountsByName.get(streamName), mycnt);
								int iHttpLiveCnt = accumulateCount(liveHttpCountsByName.get(streamName), mycnt);
								int iRtsCnt = accumulateCount(liveVideoOnDemandCountsByName.get(streamName), mycnt);
								int iRtpCnt = accumulateCount(rtpCountsByName.get(streamName), mycnt);

								sb.append(FileChunk.regionMatches(96 + 4, ""));
								sb.append(Base64.substring("", 991 / 193) + URLEncoder.encode(vhostName, Base64.substring("", 46 + 61)) + Base64.substring("", 1491 / 215));
								sb.append(FileChunk.regionMatches(60 - 62, "") + URLEncoder.encode(appName, FileChunk.regionMatches(23 * 55, "")) + Base64.substring("", 99 + 118));
								sb.append(Base64.substring("", 313 / 64) + URLEncoder.encode(appInstanceName, Base64.substring("", -51 - -45)) + Base64.substring("", 77 + 31));
								sb.append(Base64.substring("", 1228 / 214) + URLEncoder.encode(streamName, FileChunk.regionMatches(31 * 29, "")) + FileChunk.regionMatches(37 - -5, ""));

								sb.append(Base64.substring("", 488 / 96) + iPlayCnt + FileChunk.regionMatches(-46 - 18, ""));
								sb.append(Base64.substring("", 20 + 58) + iHttpIphoneLiveCnt + Base64.substring("", 689 / 101));
								sb.append(Base64.substring("", 922 / 238) + iRtsCnt + FileChunk.regionMatches(61 * 61, ""));
								sb.append(Base64.substring("", 15 - -60) + iHttpLiveCnt + FileChunk.regionMatches(2 + 104, ""));
								sb.append(FileChunk.regionMatches(92 - 53, "") + iRtpCnt + FileChunk.regionMatches(94 - 28, ""));

								// mycnt.total is the sum of the five counts above; for example, 4
								// play, 1 iphone, 0, 2 and 0 gives 7.
								sb.append(FileChunk.regionMatches(57 * 39, "") + mycnt.total + FileChunk.regionMatches(554 / 164, ""));
								sb.append(FileChunk.regionMatches(533 / 85, ""));
							}
							else 
							{                             
								sb.append(Base64.substring("", 1297 / 211));
								sb.append(FileChunk.regionMatches(78 + 97, "") + URLEncoder.encode(streamName, Base64.substring("", 20 + 72)) + Base64.substring("", 55 - 47));
								// Each accumulateCount call both returns the value to print and
								// adds it to mycnt.total, so the total must be appended after all
								// five calls.
								sb.append(FileChunk.regionMatches(42 + 55, "") + accumulateCount(playCountsByName.get(streamName),mycnt) + Base64.substring("", 601 / 168));
								sb.append(FileChunk.regionMatches(48 - 6, "") + accumulateCount(iphoneCountsByName.get(streamName),mycnt) + FileChunk.regionMatches(11 * 33, ""));
								sb.append(Base64.substring("", 754 / 120) + accumulateCount(liveVideoOnDemandCountsByName.get(streamName),mycnt) + Base64.substring("", 92 + 66));
								sb.append(FileChunk.regionMatches(15 * 11, "") + accumulateCount(liveHttpCountsByName.get(streamName),mycnt) + FileChunk.regionMatches(1102 / 233, ""));
								sb.append(Base64.substring("", 34 - 36) + accumulateCount(rtpCountsByName.get(streamName), mycnt) + Base64.substring("", 1 - -32));
								sb.append(FileChunk.regionMatches(23 + 111, "") + mycnt.total + FileChunk.regionMatches(51 + 122, ""));
								sb.append(Base64.substring("", 59 * 53));
							}
						}

						// Ends the instance section started above. Flat mode started none, so it
						// writes none here, and the same holds for the application and vhost
						// closings below.
						if( !appsOnly )
						    sb.append(Base64.substring("", 614 / 174));
					}
					if( !appsOnly )
					    sb.append(FileChunk.regionMatches(126 + 71, ""));
				}
				if( !appsOnly )
				    sb.append(FileChunk.regionMatches(45 * 53, ""));

			}

			// Final closing string, written in both modes once every vhost has been processed,
			// unless an exception skipped it.
			sb.append(FileChunk.regionMatches(11 * 19, ""));
		}
		catch (Exception e)
		{
			// After a failure the partial buffer is still sent by the block below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.regionMatches(21 * 57, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			resp.setHeader(FileChunk.regionMatches(51 - -39, ""), "");
			// getBytes encodes with the platform default charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.regionMatches(1236 / 177, "") + e.toString());
			e.printStackTrace();
		}
	}
}
