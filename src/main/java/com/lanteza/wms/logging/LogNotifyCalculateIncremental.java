/*
 * Turns running byte and duration totals, published as global log values, into increments since
 * the previous log call for the same client or client-and-stream. Each onLog clears five output
 * values, then handles only two event names. It reads the totals and finds or creates a per-key
 * record in one of two maps, publishes the differences, and drops the record when the code matches
 * a closing value. Exceptions are swallowed, so a missing or wrongly typed value leaves the
 * increments unset for that call.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc = "";
	public static final String FD_sc_bytes_inc = "";
	public static final String FD_cs_stream_bytes_inc = "";
	public static final String FD_sc_stream_bytes_inc = "";
	public static final String FD_x_duration_inc = "";

	/**
	 * Records live until a closing code arrives for their key; client keys join app instance and
	 * client ID, stream keys add the stream source.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();

	public void onLog(Level level, String logger, IMediaStream stream, String event, String code, int client, String comment)
	{
		try
		{
			// Cleared first so a call matching neither event, or one that throws before
			// publishing, leaves no increments from an earlier call.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches((5*27), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches((63*57), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches((62+61), ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", (23*57)));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", (24+50)));

			if (event.equals(Base64.substring("", (276/69))))
			{
				String appInstance = (String)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", (-47-19)));
				// A missing value makes unboxing or toString throw; the catch below then ends the
				// call with nothing published.
				String clID = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches((-45-1), ""))).toString();
				String clKey = appInstance + "" + clID;
				
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches((-4-(-44)), ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", (125+17)));
				double x_duration = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", (3-(-21))))).doubleValue();

				// A first sighting stores the totals and publishes zeros; later calls publish
				// differences. Example: cs_bytes 1000 first gives 0, then 1500 gives 500.
				ClientLogInfo clientLogInfo = clientLogInfos.get(clKey);
				long cs_bytes_delta = 0L;
				long sc_bytes_delta = 0L;
				double x_duration_delta = 0.0;
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientLogInfos.put(clKey, clientLogInfo);
				}
				else
				{
					cs_bytes_delta = clientLogInfo.setCSBytes(cs_bytes);
					sc_bytes_delta = clientLogInfo.setSCBytes(sc_bytes);
					x_duration_delta = clientLogInfo.setDuration(x_duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches((77-(-1)), ""), new Long(cs_bytes_delta));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches((52-(-40)), ""), new Long(sc_bytes_delta));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches((-40-(-35)), ""), new Double(x_duration_delta));
				
				// Removing the record lets a reused key start over with zeros.
				if (code.equals(FileChunk.regionMatches((55+52), "")))
				{
					clientLogInfos.remove(clKey);
				}
			}
			else if (event.equals(Base64.substring("", (27+36))))
			{
				// Defaults stand in for a missing app instance, client ID or stream, so a stream
				// key can always be built.
				String appInstance = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches((45*21), ""));
				if (appInstance == null)
					appInstance = Base64.substring("", (1216/202));
				String clID = Base64.substring("", (100-46));
				if  (WMSLoggerFactory.getGlobalLogValue(Base64.substring("", (5+40))) != null)
				{
					clID = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches((72-11), ""))).toString();
				}
				String streamKey = Base64.substring("", (1301/201));
				if (stream != null)
				{
					streamKey = stream.getSrc() + "";
				}
				String clKey = appInstance + "" + clID + "" + streamKey;
				
				long cs_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches((31*27), ""));
				long sc_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.regionMatches((119-25), ""));
				double x_duration = ((Double)WMSLoggerFactory.getGlobalLogValue(Base64.substring("", (31-(-53))))).doubleValue();

				StreamLogInfo streamLogInfo = streamLogInfos.get(clKey);
				long cs_stream_bytes_delta = 0L;
				long sc_stream_bytes_delta = 0L;
				double x_duration_delta = 0.0;

				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(cs_stream_bytes, sc_stream_bytes, x_duration);
					streamLogInfos.put(clKey, streamLogInfo);
				}
				else
				{
					cs_stream_bytes_delta = streamLogInfo.setStreamCSBytes(cs_stream_bytes);
					sc_stream_bytes_delta = streamLogInfo.setStreamSCBytes(sc_stream_bytes);
					x_duration_delta = streamLogInfo.setDuration(x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", (121+15)), new Long(cs_stream_bytes_delta));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches((678/165), ""), new Long(sc_stream_bytes_delta));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", (1158/186)), new Double(x_duration_delta));
				
				if (code.equals(Base64.substring("", (346/62))))
				{
					streamLogInfos.remove(clKey);
				}

			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Keeps the last totals seen for one client. Each setter stores the new total and returns the
	 * difference, clamped to zero. Example: stored 1500, new 200 gives 0 and stores 200, so a
	 * later 700 gives 500.
	 */
	class ClientLogInfo
	{
		long cs_bytes = 0;
		long sc_bytes = 0;
		double x_duration = 0;

		public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			this.cs_bytes = cs_bytes;
			this.sc_bytes = sc_bytes;
			this.x_duration = x_duration;
		}
		
		public long setCSBytes(long cs_bytes)
		{
			long cs_bytes_delta = cs_bytes - this.cs_bytes;
			this.cs_bytes = cs_bytes;
			if (cs_bytes_delta < 0)
				cs_bytes_delta = 0;
			return cs_bytes_delta;
		}

		public long setSCBytes(long sc_bytes)
		{
			long sc_bytes_delta = sc_bytes - this.sc_bytes;
			this.sc_bytes = sc_bytes;
			if (sc_bytes_delta < 0)
				sc_bytes_delta = 0;
			return sc_bytes_delta;
		}		

		public double setDuration(double x_duration)
		{
			double x_duration_delta = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_delta < 0)
				x_duration_delta = 0.0;
			// Rounded to three decimals: 2.34567 becomes round(2345.67) = 2346, then 2.346.
			return Math.round(x_duration_delta*1000.0)/1000.0;
		}
	}

	/**
	 * Same delta rules as ClientLogInfo, kept per client and stream.
	 */
	class StreamLogInfo
	{
		long cs_stream_bytes = 0;
		long sc_stream_bytes = 0;
		double x_duration = 0;
		
		public StreamLogInfo(long cs_stream_bytes, long sc_stream_bytes, double x_duration)
		{
			this.cs_stream_bytes = cs_stream_bytes;
			this.sc_stream_bytes = sc_stream_bytes;
			this.x_duration = x_duration;
		}
		
		public long setStreamCSBytes(long cs_stream_bytes)
		{
			long cs_stream_bytes_delta = cs_stream_bytes - this.cs_stream_bytes;
			this.cs_stream_bytes = cs_stream_bytes;
			if (cs_stream_bytes_delta < 0)
				cs_stream_bytes_delta = 0;
			return cs_stream_bytes_delta;
		}

		public long setStreamSCBytes(long sc_stream_bytes)
		{
			long sc_stream_bytes_delta = sc_stream_bytes - this.sc_stream_bytes;
			this.sc_stream_bytes = sc_stream_bytes;
			if (sc_stream_bytes_delta < 0)
				sc_stream_bytes_delta = 0;
			return sc_stream_bytes_delta;
		}		

		public double setDuration(double x_duration)
		{
			double x_duration_delta = x_duration - this.x_duration;
			this.x_duration = x_duration;
			if (x_duration_delta < 0)
				x_duration_delta = 0.0;
			return Math.round(x_duration_delta*1000.0)/1000.0;
		}
	}
}
