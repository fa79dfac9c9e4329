/*
 * Creates a recorder from a DvrRecorderItem by loading the named class reflectively with its
 * no-argument constructor. Construction is wrapped in create and init notifications to the
 * stream's application instance.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	/**
	 * Any exception is logged and swallowed, including a missing class, a class not implementing
	 * ILiveStreamDvrRecorder, or a LicensingException from the constructor. If failure comes after
	 * instantiation, the created instance is still returned.
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder instance = null;

		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = dvrRecorderItem.getName();
			String baseClassName = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			Class baseClass = Class.forName(baseClassName);
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(75 - 47, "") + baseClassName);
				return null;
			}

			instance = (ILiveStreamDvrRecorder) baseClass.newInstance();
			if (instance == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 55 + 15) + baseClassName);
				return null;
			}

			// Listeners see the instance before init() runs and again afterwards.
			appInstance.notifyLiveStreamDvrRecorderCreate(instance, streamName);

			instance.init(streamName, dvrRecorderName, appInstance, dvrRecorderItem);

			appInstance.notifyLiveStreamDvrRecorderInit(instance, streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 390 / 112) + e.toString());
		}

		return instance;
	}
}
