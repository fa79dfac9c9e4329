/*
 * Live play handler that starts with a NullLivePlayer and, when repeating is set up, may swap in a
 * player class named by a live stream packetizer definition. initLiveStreamRepeating goes from the
 * parent stream to its application instance, virtual host and packetizer list, then looks up the
 * packetizer by name and takes its repeater player class name. It loads that class by reflection
 * and, if it gets an instance, makes it the player and calls its init with this handler's parent
 * stream and stream map. Whenever a step fails, the method logs and returns, and the player that
 * was in place stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
   	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
    	// Assigned before super.init, so the player field is already non-null while the base class
    	// sets itself up.
    	super.player = new NullLivePlayer();
		super.init(parent, streams);
	}

	/**
	 *  Live packetizer service support 
	 */
	public void initLiveStreamRepeating(String streamName, String liveStreamPacketizer)
	{
		// The base handling runs first; the lookup below can only replace the player after it.
		super.initLiveStreamRepeating(streamName, liveStreamPacketizer);

    	try
    	{
	    	// Reaches the application through the parent stream, so init must have run first; a
	    	// null application instance, virtual host or packetizer list skips the rest without
	    	// any log line.
	    	IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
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
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.regionMatches(60+62,"")+liveStreamPacketizer);
		    				return;			    			
			    		}

		    			String playerClassName = liveStreamPacketizerItem.getLiveRepeaterPlayerClass();
		    			if(playerClassName == null)
		    			{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.substring("",1096/254)+playerClassName);
		    				return;
		    			}
		    			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.regionMatches(32+91,"")+playerClassName);

		    			ILivePlayer player = null;
		    			
		    			// This inner try keeps class-loading failures (class not found, no usable
		    			// constructor, a class that is not an ILivePlayer) apart from the outer
		    			// catch; they are logged and player stays null.
		    			try
		    			{
		    				Class<?> playerClass;
							playerClass = Class.forName(playerClassName);
		    				if(playerClass == null)
		    				{
		    					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.substring("",-6-59)+playerClassName);
		    					return;
		    				}

		    				player = (ILivePlayer)playerClass.newInstance();
		    			}
		    			catch(Exception e)
		    			{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.regionMatches(273/40,"")+e.toString());
		    			}

		    			if(player == null)
		    			{
		    				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.substring("",415/76)+playerClassName);
		    				return;
		    			}

		    			// The player is installed before its init runs; it receives the parent
		    			// stream and stream map that init stored, not this handler itself.
		    			this.player = player;
	    				player.init(this.parent, this.streams);
		    		}
		    	}
	    	}
    	}
    	catch(Exception e)
    	{
			// Any other exception in the chain above is logged here, and the player that was in
			// place stays.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.regionMatches(19*21,"")+e.toString());
    	}
	}
	
}
