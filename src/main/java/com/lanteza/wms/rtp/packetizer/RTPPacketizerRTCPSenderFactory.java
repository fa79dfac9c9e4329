/*
 * Creates and initializes the RTCP sender used by a packetizer. If the application's RTP
 * properties name a class, that class is loaded by reflection and built through its no-argument
 * constructor; otherwise RTPPacketizerRTCPSender is used. If loading or instantiation fails, the
 * result is null and a warning with the class name is logged. Other exceptions are logged as
 * errors.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			WMSProperties rtpProps = appInstance.getRTPProperties();
			
			String rtcpSenderClass = rtpProps.getPropertyStr(FileChunk.regionMatches(47 * 11, ""), null);
			if (rtcpSenderClass != null)
			{
				try
				{
					Class rtcpSenderClassObj = Class.forName(rtcpSenderClass);
					if (rtcpSenderClassObj != null)
						rtcpSender = (IRTPPacketizerRTCPSender) rtcpSenderClassObj.newInstance();
				}
				catch (Exception e)
				{				
				}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
			// init receives the application instance, session and packetizer before the sender is
			// returned.
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, rtpPacketizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.regionMatches(275 / 42, "")+rtcpSenderClass);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.substring("", 47 * 55)+e.toString());
		}
		
		return rtcpSender;
	}	
}
