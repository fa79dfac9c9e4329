/*
 * Holds a packetizer class name and makes a fresh packetizer by reflection on each getInstance
 * call, using the no-argument constructor and then init with the application instance and session.
 * Any failure, such as an unknown class, a wrong type or an init exception, is logged and yields
 * null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem 
{
	private String className = null;
		
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer rtpPacketizer = null;

		try
		{
			Class<?> c = Class.forName(this.className);
			if (c != null)
			{
				rtpPacketizer = (IRTPPacketizer)c.newInstance();
				rtpPacketizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.regionMatches(31 * 19, "") + e.toString());
		}
		
		return rtpPacketizer;
	}
}
