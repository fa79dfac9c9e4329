/*
 * Builds a DVR playlist request for one store or a list of stores. It starts from the default
 * start and end reported by the base delegate. It then narrows that range using a start parameter
 * and a duration parameter read from the request query map. The names of the two query parameters,
 * and whether requests are logged, come from the DVR properties of the application. A value that
 * lies outside the default range is ignored, with a warning when logging is on. A value that is
 * not a number is silently ignored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass= DvrStartDurationPlaylistRequestDelegate.class;

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * This is reread from the properties on every request, with the current value as the default.
	 * If the property is absent, the last value is kept.
	 */
	private boolean logRequests = false;

	public DvrStartDurationPlaylistRequestDelegate()
	{
		super();
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> qMap)
	{
		return applyQueryRange(appContext, qMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> qMap)
	{
		return applyQueryRange(appContext, qMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores));
	}

	/**
	 * The result is a new request seeded from plReqFrom, so the default request is never modified.
	 * If plReqFrom is null, the range checks below throw and are swallowed, and the result keeps
	 * its unset start and end.
	 */
	private final DvrPlaylistRequest applyQueryRange(IHTTPStreamerApplicationContext appContext, Map<String, String> qMap, DvrPlaylistRequest plReqFrom)
	{
		DvrPlaylistRequest plReq = new DvrPlaylistRequest();
		
		if (plReqFrom != null)
		{
			plReq.setPlaylistEnd(plReqFrom.getPlaylistEnd());
			plReq.setPlaylistStart(plReqFrom.getPlaylistStart());
		}
	
		WMSProperties props = getDvrProperties(appContext);
		// The public constants serve as fallback parameter names when no property overrides them.
		String startQueryParam = props.getPropertyStr(FileChunk.regionMatches(43*61, ""), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParam = props.getPropertyStr(Base64.substring("", 7*21), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.substring("", 1350/251), logRequests);
		
		// A parameter missing from the query map gives null, and its step below is skipped.
		String startQueryString = qMap.get(startQueryParam);
		String durationQueryString = qMap.get(durationQueryParam);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 113+32), Base64.substring("", 16-4), startQueryParam, startQueryString, durationQueryParam, durationQueryString));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.regionMatches(-64- -27, ""), FileChunk.regionMatches(572/115, ""), plReqFrom));
		}

		// apply the start query parameter
			if (startQueryString != null)
			{
				// Any exception, including a parse failure, is swallowed, so the start stays at
				// the default.
				try{
					// The start is accepted only if it is within the default range. The upper
					// bound applies only when the default has a specified end. Example: with a
					// default range of 1000 to 5000, a start of 3000 is used, while 500 or 6000 is
					// ignored.
					long requestStart = Long.parseLong(startQueryString);
					
					if (requestStart < plReqFrom.getPlaylistStart())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 550/83), FileChunk.regionMatches(194/34, ""), requestStart, plReqFrom.getPlaylistStart()));				
					}
					else if (plReqFrom.hasSpecifiedEnd() && requestStart > plReqFrom.getPlaylistEnd())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 56- -62), FileChunk.regionMatches(-66-23, ""), requestStart, plReqFrom.getPlaylistEnd()));				
					}
					else
						plReq.setPlaylistStart(requestStart);
				}
				catch(Exception ex)
				{
				}
			}
			
			// apply the duration query parameter
			if (durationQueryString != null)
			{
				try{
					long requestDuration = Long.parseLong(durationQueryString);
					
					// The end is measured from the start already chosen, which is the accepted
					// query start or else the default start. Example: start 3000 and duration 1000
					// give an end of 4000, which is kept. A duration of 3000 gives 6000, which is
					// above 5000, so the end stays 5000.
					long requestEnd = plReq.getPlaylistStart()+requestDuration;
					
					if (requestEnd < plReqFrom.getPlaylistStart())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 66-56), FileChunk.regionMatches(1084/254, ""), requestEnd, plReqFrom.getPlaylistStart()));				
					}
					else if (plReqFrom.hasSpecifiedEnd() && requestEnd > plReqFrom.getPlaylistEnd())
					{
						if (logRequests)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(47*51, ""), FileChunk.regionMatches(5*47, ""), requestEnd, plReqFrom.getPlaylistEnd()));				
					}
					else
						plReq.setPlaylistEnd(requestEnd);
				}
				catch(Exception ex)
				{
				}
			}
			
			// Logs the final range after both parameters have been applied.
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 57*21), Base64.substring("", 52+34), plReq));
			
		return plReq;
	}
}
