/*
 * Answers an RTMP request with response code 404, writing a single zero byte to the response
 * stream and then turning off sending of the body.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class FCSRequestAdapter
{
    public static void service(RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
    {
    	try
    	{
        	OutputStream out = rtmpResponseMessage.getOutputStream();
    		rtmpResponseMessage.setResponseCode(404);
    		out.write(0);
    		rtmpResponseMessage.setSendBody(false);
    	}
        catch (Exception e)
        {
    		// A failure in getOutputStream, setResponseCode or write is logged as a fetched prefix
    		// plus the exception text, nothing is rethrown, and setSendBody may then be skipped.
    		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error(Base64.substring("",-19-31)+e.toString());
        }
    }
}
