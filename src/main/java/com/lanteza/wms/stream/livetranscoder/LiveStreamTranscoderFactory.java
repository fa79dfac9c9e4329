/*
 * Creates and initializes a live transcoder for a stream by loading and instantiating the class
 * named in the transcoder item. The application instance is notified before and after init, so its
 * listeners see the object first uninitialized and then ready. Exceptions are logged rather than
 * passed to the caller.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream,LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder transcoderInstance = null;
		
		try
		{
			String streamName = stream.getName();
			String transcoderName = transcoderItem.getName();
			String baseClass = transcoderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				
			
			Class<?> transcoderOBJ = Class.forName(baseClass);
			if (transcoderOBJ == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(835 / 180, "")+baseClass);
				return transcoderInstance;
			}

			// This needs an accessible no-argument constructor, and the cast throws if the class
			// does not implement ILiveStreamTranscoder; either case reaches the catch and returns
			// null.
			transcoderInstance = (ILiveStreamTranscoder) transcoderOBJ.newInstance();
			if (transcoderInstance == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 784 / 181)+baseClass);
				return transcoderInstance;
			}

			appInstance.notifyLiveStreamTranscoderCreate(transcoderInstance,stream);
			transcoderInstance.init(streamName, transcoderName, appInstance,transcoderItem);
			appInstance.notifyLiveStreamTranscoderInit(transcoderInstance,stream);
		}
		catch (Exception e) 
		{
			// A failure in the notify calls or in init leaves transcoderInstance set, so the
			// caller then gets that instance back, not null.
			if (e instanceof LicensingException)
			{
				String msg = RTMPRequestAdapter.fN(ModuleConnect.getN(171));
				msg = msg.replace(FileChunk.regionMatches(47 - -26, ""), stream.getContextStr()); 
				WMSLoggerFactory.getLogger(null).error(msg);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(28 + 39, "")+e.toString());
			}
		}
		    	  
		return transcoderInstance;
	}
}
