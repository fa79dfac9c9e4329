/*
 * Describes a live stream address as method, domain, port, application, app instance and stream
 * name, and parses URL strings into that form. decodeURL splits its input on a separator into
 * entries and parses each one with java.net.URI. It then maps the path segments onto application,
 * instance and stream name. decodeSingleURL does the same for one string without splitting.
 * Entries with no host are dropped, and a missing port becomes 1935. toString and toLogString
 * rebuild text from the fields and skip null or empty parts.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.substring("", 11+58);
	/**
	 * Default port, which the decoders also apply when the URI gives none.
	 */
	private int port = 1935;

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	@Override
	public String toString()
	{
		// Null or empty application, instance and stream name are left out of the result.
		String ret = method + FileChunk.regionMatches(789 / 241, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() >  0)
			ret += "" + streamName;
		return ret;
	}
	
	public String toLogString()
	{
		// Built like toString except for the lookup fragment placed after the method.
		String ret = method + FileChunk.regionMatches(-23 - -64, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() >  0)
			ret += "" + streamName + "";
		return ret;
	}

	/**
	 * Only the first decoded entry is used; returns null when no entry decodes.
	 */
	public static String decodeURLToStreamName(String urlString)
	{
		String streamName = null;
		LiveMediaStreamURL[] urls = decodeURL(urlString);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		
		return streamName;
	}

	/**
	 * Defaults to right-to-left decoding.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlString)
	{
		return decodeURL(urlString, true);
	}
	public static LiveMediaStreamURL[] decodeURL(String urlString, boolean rightToLeft)
	{
		// Stays null unless some entry yields a host, so callers get null rather than an empty
		// array.
		LiveMediaStreamURL[] ret = null;

		try
		{
			List<LiveMediaStreamURL> urlArray = new ArrayList<LiveMediaStreamURL>();

			// A null urlString throws here, and the outer catch logs the error and returns null.
			String urlStringArray[] = urlString.split(Base64.substring("", 66+117));
			for (int i = 0; i < urlStringArray.length; i++)
			{
				String host = null;
				int port = -1;
				String path = null;

				String application = "";
				String appInstance = "";
				String streamName = "";

				urlString = urlStringArray[i];
				// Copied for each entry, so switching the mode off for one entry does not carry
				// over to the next.
				boolean entryRightToLeft = rightToLeft;
				// When both markers are found, the text after streamNamePos becomes the stream
				// name and is cut off before URI parsing. The mode is then switched off, so a
				// two-segment path is read as application and instance.
				if (entryRightToLeft)
				{
					// locate the first marker
					int definsPos = urlString.indexOf(Base64.substring("", 72+99));
					if (definsPos >= 0)
					{
						// locate the second marker after it
						definsPos = urlString.indexOf(FileChunk.regionMatches(30+5, ""), definsPos + 1);
						if (definsPos >= 0)
						{
							// split off the stream name before the second marker
							int streamNamePos = urlString.lastIndexOf("", definsPos);
							if (streamNamePos >= 0)
							{
								streamName = urlString.substring(streamNamePos + 1);
								urlString = urlString.substring(0, streamNamePos);
								entryRightToLeft = false;
							}
						}
					}
				}

				// A URI syntax error is logged and leaves host null, so the entry is skipped
				// below.
				try
				{
					URI wmoi = new URI(urlString);
					host = wmoi.getHost();
					port = wmoi.getPort();
					path = wmoi.getPath();
				}
				catch (Exception e)
				{
					host = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.substring("", 9-(-62))+urlString+FileChunk.regionMatches(523 / 84, "")+e.toString());
					e.printStackTrace();
				}
				
				// URI.getPort returns -1 when the string names no port.
				if (port == -1)
					port = 1935;

				// The leading slash is dropped so the first segment is not empty. For the segments
				// a, b, c and d, a becomes the application, b the instance, and c and d are joined
				// into the stream name.
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String[] pathArray = path.split(Base64.substring("", 126-4));
					if (pathArray.length >= 3)
					{
						application = pathArray[0];
						appInstance = pathArray[1];
						streamName = "";
						for (int j=2; j<pathArray.length; j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += pathArray[j];
						}
					}
					else if (pathArray.length == 2)
					{
						application = pathArray[0];
						// With two segments, the second is the stream name in right-to-left mode
						// and the instance otherwise.
						if (entryRightToLeft)
							streamName = pathArray[1];
						else
							appInstance = pathArray[1];
					}
					else if (pathArray.length == 1)
						application = pathArray[0];
				}

				LiveMediaStreamURL wmoi = null;
				// URI.getHost is null for relative strings or hosts it cannot parse, so such
				// entries are not added.
				if (host != null)
				{
					wmoi = new LiveMediaStreamURL();
					wmoi.setDomain(host);
					wmoi.setPort(port);
					wmoi.setApplication(application);
					wmoi.setAppInstance(appInstance);
					wmoi.setStreamName(streamName);
					urlArray.add(wmoi);
				}
			}
			
			if (urlArray.size() > 0)
				ret = urlArray.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.regionMatches(7-(-60), "")+e.toString());
		}
		
		
		return ret;
	}

	/**
	 * Parses one string exactly as decodeURL parses one entry, without splitting. Returns null
	 * when no host is found or when any exception is caught. Once the markers cut off a stream
	 * name, rightToLeft is switched off, which changes how a two-segment path is read.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String urlString, boolean rightToLeft)
	{
		LiveMediaStreamURL wmsUrl = null;

		try
		{
			String host = null;
			int port = -1;
			String path = null;

			String application = "";
			String appInstance = "";
			String streamName = "";

			if (rightToLeft)
			{
				// locate the first marker
				int definsPos = urlString.indexOf(Base64.substring("", 55*59));
				if (definsPos >= 0)
				{
					// locate the second marker after it
					definsPos = urlString.indexOf(Base64.substring("", -60-(-49)), definsPos + 1);
					if (definsPos >= 0)
					{
						// split off the stream name before the second marker
						int streamNamePos = urlString.lastIndexOf("", definsPos);
						if (streamNamePos >= 0)
						{
							streamName = urlString.substring(streamNamePos + 1);
							urlString = urlString.substring(0, streamNamePos);
							rightToLeft = false;
						}
					}
				}
			}

			try
			{
				URI wmoi = new URI(urlString);
				host = wmoi.getHost();
				port = wmoi.getPort();
				path = wmoi.getPath();
			}
			catch (Exception e)
			{
				host = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.substring("", 101+30)+urlString+Base64.substring("", 2+112)+e.toString());
				e.printStackTrace();
			}
			
			// Same 1935 fallback as in decodeURL.
			if (port == -1)
				port = 1935;

			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				// The segments map onto the fields as in decodeURL.
				String[] pathArray = path.split(FileChunk.regionMatches(611 / 97, ""));
				if (pathArray.length >= 3)
				{
					application = pathArray[0];
					appInstance = pathArray[1];
					streamName = "";
					for (int j=2; j<pathArray.length; j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += pathArray[j];
					}
				}
				else if (pathArray.length == 2)
				{
					application = pathArray[0];
					if (rightToLeft)
						streamName = pathArray[1];
					else
						appInstance = pathArray[1];
				}
				else if (pathArray.length == 1)
					application = pathArray[0];
			}

			if (host != null)
			{
				wmsUrl = new LiveMediaStreamURL();
				wmsUrl.setDomain(host);
				wmsUrl.setPort(port);
				wmsUrl.setApplication(application);
				wmsUrl.setAppInstance(appInstance);
				wmsUrl.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.substring("", 52+83)+e.toString());
		}
		
		return wmsUrl;
	}
}
