/*
 * Plays a live stream that a media caster supplies, and keeps the player registered with the
 * application instance's media caster stream map. init must run first: it reads the caster type,
 * the stream map and the caster definition that startPlay, switchPlay and close use later.
 * startPlay and switchPlay register the player, and close unregisters it, but only when the parent
 * stream is marked for media caster play. Both play overloads look up the live stream under a
 * caster ID and pass that stream, not the parent, to the live-play superclass.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type, which init replaces with the parent's property value when one is set;
	 * it selects the definition used for registration.
	 */
	protected String mediaCasterType=FileChunk.regionMatches(621/92,"");
	protected MediaCasterItem mediaCasterDef=null;
	protected MediaCasterStreamMap mediaCasterStreams=null;
	
	public void init(IMediaStream stream, MediaStreamMap smap) 
	{
		super.init(stream, smap);
		
		WMSProperties props = getParent().getProperties();
		// Without parent properties the default type is kept.
		if(props != null)
			mediaCasterType = props.getPropertyStr(FileChunk.regionMatches(9*29,""),mediaCasterType);
		
		IApplicationInstance appInstance = smap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged, so mediaCasterDef stays null and is passed as is to
		// later register and unregister calls.
		if(mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.regionMatches(406/132,"")+mediaCasterType);		
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.regionMatches(26+13,""));
		// Registration comes before super.startPlay, so the stream map knows the player before
		// playback begins.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.startPlay();
		
	}
    
    public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.regionMatches(1054/174,""));
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this,mediaCasterDef);
		super.switchPlay();
		
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.substring("",769/134));
		super.close();
		// Unregistration follows super.close, the reverse of the order used in startPlay and
		// switchPlay.
		if(parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this,mediaCasterDef);
	}
	
    public int play(OutputStream chunker,AMFObj startTimeObj,AMFObj lengthObj,AMFObj resetObj,long timecodeOffset[])
    {
        IMediaStream stream = getParent();
        // The lookup key is built from the stream name, its packetizer and its repeater together,
        // not from the name alone.
        String liveName = MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
        MediaStreamMap liveStreams = getParent().getStreams();
    	
        IMediaStream liveStream = liveStreams.getStream(liveName);
    	// With no matching live stream nothing is played and 0 is returned.
    	if(liveStream == null)
    		return 0;
        return super.play(liveStream,chunker,startTimeObj,lengthObj,resetObj,timecodeOffset);
    }

	public boolean play()
    {
        IMediaStream stream = getParent();
        String liveName = MediaCasterItem.getIdString(stream.getName(),stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
        MediaStreamMap liveStreams = getParent().getStreams();
    	
        IMediaStream liveStream = liveStreams.getStream(liveName);
    	// Same lookup as the overload above; a missing live stream gives false instead of starting
    	// playback.
    	if(liveStream == null)
    		return false;
    	return super.play(liveStream);
    }
}
