/*
 * Holds the per-request state that the San Jose index variants share: the application context and
 * instance, the requested stream name and extension, the HTTP streamer session and a play window.
 * Setup takes two steps. init with arguments stores these values, and init() with no arguments
 * then reads the chunk duration target from properties once. adjustStreamName resolves a play
 * alias through the application instance and keeps only the name part of the result. Subclasses
 * are left to fill the stream field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until init() has read the properties, so any later call to init() does nothing.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default target, used whenever none of the four property lookups in init() finds a value.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * 1024*64+1024 = 66560, exposed through get/setMaxSMILFileSize; nothing in this class checks a
	 * size against it.
	 */
	protected long maxFileSize = 1024*64+1024;
	protected long playStart = 0;
	protected long playDuration = -1;
	
	/**
	 * appContext must be non-null, since its application instance is fetched here; parms is not
	 * stored.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String parms, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}

	/**
	 * Returns null when alias resolution yields null; otherwise returns the name part from
	 * decodeStreamExtension, and the extension part is not kept.
	 */
	protected String adjustStreamName(String streamName)
	{
		String result = null;
		
		String splitChar = Base64.substring("", 51-16);
		
		// The cast throws ClassCastException if appInstance is some other IApplicationInstance
		// implementation.
		result = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (result != null)
		{
			
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(result, splitChar);
			result = streamNameExt[0];
			String ext = streamNameExt[1];
			boolean isAdvancedSecureTokenPresent = result.indexOf(Base64.substring("", 59-14))>=0;
			if (!isAdvancedSecureTokenPresent)
			{
				String streamParameters = "";
				int paramPoint = result.indexOf(streamParameters);
				if (paramPoint>=0)
				{
					streamParameters = result.substring(paramPoint + 1);
					result = result.substring(0, paramPoint);
				}
			}
		}
		
		return result;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Each lookup passes the current value as its default, so a later lookup that finds its key
	 * overrides an earlier one. For example, if the application properties set the first key to
	 * 6000 and nothing else is set, the result is 6000.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties props = appContext.getProperties();
			WMSProperties httpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = props.getPropertyInt(Base64.substring("", 7+47), chunkDurationTarget);
			chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.substring("", 57-10), chunkDurationTarget);

			chunkDurationTarget = props.getPropertyInt(FileChunk.regionMatches(73+66, ""), chunkDurationTarget);
			chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.regionMatches(-21-50, ""), chunkDurationTarget);
										
			init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	/**
	 * Pairs an integer index with a cached content string.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String content = null;
		
		public ABSTCacheItem(int index,String content)
		{
			this.index = index;
			this.content = content;
		}
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Returns its argument unchanged; a subclass can override it to transform text.
	 */
	public String xmlCleanStr(String str)
	{
		return str;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
}
