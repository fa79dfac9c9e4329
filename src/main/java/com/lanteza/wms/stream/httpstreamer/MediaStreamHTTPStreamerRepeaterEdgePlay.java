/*
 * Live play handler that ties its lifetime to a MediaCaster entry. init reads the MediaCaster type
 * from the parent stream's properties, keeping the default when there are none. It then fetches
 * the application's MediaCasterStreamMap and resolves the type to a MediaCasterItem through the
 * virtual host. startPlay and switchPlay register this player with that map before the base class
 * starts playing, and close unregisters it after the base class closes, each only when the parent
 * stream reports MediaCaster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

/**
 * Provides support for the MediaCaster service<br><br>  
 */
public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
   	/**
   	 * Default type, replaced in init when the parent stream's properties hold a value under the
   	 * key looked up there.
   	 */
   	protected String 			   	mediaCasterType    = FileChunk.regionMatches(79+87,"");
	protected MediaCasterItem 	   	mediaCasterDef     = null;
	protected MediaCasterStreamMap 	mediaCasterStreams = null;
   	
   	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		
		WMSProperties props = getParent().getProperties();
		if(props != null)
		{
			mediaCasterType = props.getPropertyStr(FileChunk.regionMatches(44-(-32),""), mediaCasterType);
		}
		
		IApplicationInstance appInstance = streams.getAppInstance();
		
		mediaCasterStreams = appInstance.getMediaCasterStreams();

		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer later.
		if(mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.substring("",28+66)+mediaCasterType);
		}
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.substring("",108+18));
		
		// Registration comes before super.startPlay, so the map holds this player before playback
		// begins.
		if(this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}
	
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.substring("",46+114));
		
		if(this.parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);

		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.substring("",11-7));
		
		// The base close runs first and the player is unregistered last, reversing the order used
		// in startPlay.
		super.close();
		
		if(this.parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
