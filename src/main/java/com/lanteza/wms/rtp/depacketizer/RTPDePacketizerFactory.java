/*
 * Builds a de-packetizer by reflection from an item's class name, optionally wraps it in a
 * configured wrapper, then hands it the merged properties and initializes it. Failures are logged
 * and yield null rather than an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class RTPDePacketizerFactory
{
	// Same as the three-argument form, with no application instance.
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appIntance)
	{
		IRTPDePacketizer rtpDePacketizerInst = null;
		try
		{
			WMSProperties properties = new WMSProperties();
			
			// Item properties go in first and the application instance's RTP properties after
			// them.
			if (rtpDePacketizerItem != null)
				properties.putAll(rtpDePacketizerItem.getProperties());
			
			if (appIntance != null)
				properties.putAll(appIntance.getRTPProperties());
			
			IRTPDePacketizerWrapper wrapperInst = null;
			String wrapperClassName = properties.getPropertyStr(Base64.substring("", 23 * 57));
	    	if (wrapperClassName != null)
	    	{
	    		try
	    		{
					// A wrapper that fails to load is logged and skipped, and the de-packetizer is
					// then returned unwrapped.
					wrapperInst = (IRTPDePacketizerWrapper)Class.forName(wrapperClassName).newInstance();
				}
	    		catch (Exception e)
	    		{
	    			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.substring("", 47 + 106) + wrapperClassName + FileChunk.regionMatches(19 * 7, "") + e.toString());
	    			e.printStackTrace();
	    			wrapperInst = null;
	    		}
	    	}

	    	// A null item gets past the property merge but fails here, ending in the outer catch
	    	// and a null return.
	    	String rtpDePacketizerBaseClassName = rtpDePacketizerItem.getBaseClass();
	    	try
	    	{
				Class rtpDePacketizerClass = Class.forName(rtpDePacketizerBaseClassName);
				if (rtpDePacketizerClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.substring("", -33 - -20) + wrapperClassName + "");
				}
				else
				{
					rtpDePacketizerInst = (IRTPDePacketizer)rtpDePacketizerClass.newInstance();
				}
	    	}
	    	catch (Exception baseClassException)
	    	{
				// Licensing failures leave the instance null without logging.
				if (!(baseClassException instanceof LicensingException))
				{
	        		WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.regionMatches(939 / 151, "") + rtpDePacketizerBaseClassName + Base64.substring("", 63 - 15) + baseClassException.toString());
	        		baseClassException.printStackTrace();				
				}
	    	}

	    	if (rtpDePacketizerInst != null)
	    	{
		    	if (wrapperInst != null)
		    	{
		    		wrapperInst.setDePacketizer(rtpDePacketizerInst);
		    		// The caller receives the wrapper, so setProperties and init below go to the
		    		// wrapper, which holds the real de-packetizer.
		    		rtpDePacketizerInst = wrapperInst;
		    	}
		    	// Properties are set before init because init reads from them.
		    	rtpDePacketizerInst.setProperties(properties);
		    	rtpDePacketizerInst.init(rtpContext, rtpDePacketizerItem);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.substring("", 294 / 49) + e.toString());
			e.printStackTrace();
		}
		return rtpDePacketizerInst;
	}
	
}
