/*
 * Live stream buffer that starts with a NullLiveReceiver and, when repeating is set up, may swap
 * in a receiver class named by a live stream packetizer definition. initLiveStreamRepeating goes
 * from the stream map to its application instance, virtual host and packetizer list, then looks up
 * the packetizer by name and takes its repeater receiver class name. It loads that class by
 * reflection and, if it gets an instance, makes it the live receiver and calls its init with this
 * buffer. Whenever a step fails, the method logs and returns, and the receiver that was in place
 * stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
    public MediaStreamHTTPStreamerRepeaterBuffer()
    {
    }

	/**
	 *  Starts with a null receiver until a repeater receiver is configured
	 */
    public void init(MediaStreamMap streams, int mediaStreamMapIdx, WMSProperties props)
	{
    	// Assigned before super.init, so the receiver field is already non-null while the base
    	// class sets itself up.
    	super.liveReceiver = new NullLiveReceiver();
		super.init(streams, mediaStreamMapIdx, props);
	}

    public void initLiveStreamRepeating(String streamName, String liveStreamPacketizer)
	{
    	// The base handling runs first; the lookup below can only replace the receiver after it.
    	super.initLiveStreamRepeating(streamName, liveStreamPacketizer);

    	try
    	{
	    	IApplicationInstance appInstance = getStreams().getAppInstance();
	    	// A null application instance, virtual host or packetizer list skips the rest without
	    	// any log line.
	    	if(appInstance != null)
	    	{
		    	IVHost vhost = appInstance.getVHost();
		    	if(vhost != null)
		    	{
		    		LiveStreamPacketizerList liveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
		    		if(liveStreamPacketizerList != null)
		    		{
			    		LiveStreamPacketizerItem liveStreamPacketizerItem = liveStreamPacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
			    		if(liveStreamPacketizerItem == null)
			    		{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.regionMatches(35+84,"")+liveStreamPacketizer);
		    				return;			    			
			    		}

		    			String playerClassName = liveStreamPacketizerItem.getLiveRepeaterReceiverClass();
		    			if(playerClassName == null)
		    			{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.substring("",13*61)+playerClassName);
		    				return;
		    			}
		    			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.regionMatches(27*11,"")+playerClassName);

		    			ILiveReceiver player = null;
		    			
		    			// This inner try keeps class-loading failures (class not found, no usable
		    			// constructor, a class that is not an ILiveReceiver) apart from the outer
		    			// catch; they are logged and player stays null.
		    			try
		    			{
		    				Class<?> playerClass;
							playerClass = Class.forName(playerClassName);
		    				if(playerClass == null)
		    				{
		    					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.substring("",92+11)+playerClassName);
		    					return;
		    				}

		    				player = (ILiveReceiver)playerClass.newInstance();
		    			}
		    			catch(Exception e)
		    			{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.regionMatches(-5-12,"")+e.toString());
		    			}

		    			if(player == null)
		    			{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.substring("",43-15)+playerClassName);
		    				return;
		    			}

		    			// The receiver is installed before its init runs, so this buffer already
		    			// refers to the new receiver during that call.
		    			this.liveReceiver = player;
	    				player.init(this);
		    		}
		    	}
	    	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.substring("",64-7)+e.toString());
    	}    
    	
    }
    	
}
