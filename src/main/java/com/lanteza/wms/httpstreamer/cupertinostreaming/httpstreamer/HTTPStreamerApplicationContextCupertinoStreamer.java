/*
 * Holds per-application streaming settings and relays video-on-demand lifecycle events to
 * registered listeners. init runs the base initialization, then overwrites each setting from the
 * application properties, with the field's current value as the fallback, and finally derives
 * calculatePlaylistBitrates. Listeners live in one set that is guarded by synchronizing on the set
 * itself. Every notify method takes a snapshot copy under that lock, then calls each listener
 * outside it, logging any exception and carrying on with the rest. Plain getters and setters
 * expose the settings to the rest of the streamer and do not re-read properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value of extXVersion, kept when the matching property is absent.
	 */
	public static final int EXTXVERSIONDEFAULT = 2;

	private boolean autoCreateMultibitratePlaylist = false;
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true; 
	private boolean calculatePlaylistBitrates = true; 
	private boolean calculateCodecs = true; 
	private boolean calculateResolution = true; 
	/**
	 * The doubled semicolon is an empty declaration and has no effect.
	 */
	private boolean relativePlaylistPlaylists = true;; 
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = true;
	
    /**
     * Field initializers act as defaults: init passes each one as the fallback for its property,
     * so a missing property leaves these numbers in place.
     */
    private int defaultVideoBitrate = 250000;
    private int defaultAudioBitrate = 64000;
    /**
     * Both maxima start at 0 and stay 0 unless a property sets them.
     */
    private int maxCalulatedAudioBitrate = 0;
    private int maxCalulatedVideoBitrate = 0;
    private int bitrateAdjustmentFactor = 110;
    
    /**
     * Stays null unless a property supplies a value.
     */
    private String playlistHostDomain = null;
    private String playlistHostProtocol = Base64.substring("", 33*63);

	/**
	 * A HashSet, so registering the same listener twice keeps one entry and dispatch order is not
	 * the order of registration.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance applicationInstance, HTTPStreamerItem applicationConfig)
	{
		// Base initialization runs before any property is read through getProperties().
		super.init(applicationInstance, applicationConfig);
		
    	WMSProperties appProperties = getProperties();
    	// Each read replaces the field only when the property exists; otherwise the current value
    	// is passed back as the default.
    	this.defaultVideoBitrate = appProperties.getPropertyInt(FileChunk.regionMatches(31+65, ""), this.defaultVideoBitrate);
    	this.maxCalulatedVideoBitrate = appProperties.getPropertyInt(Base64.substring("", 27+8), this.maxCalulatedVideoBitrate);
    	this.defaultAudioBitrate = appProperties.getPropertyInt(Base64.substring("", -16-(-25)), this.defaultAudioBitrate);
    	this.maxCalulatedAudioBitrate = appProperties.getPropertyInt(Base64.substring("", 457/88), this.maxCalulatedAudioBitrate);
    	this.bitrateAdjustmentFactor = appProperties.getPropertyInt(FileChunk.regionMatches(81+94, ""), this.bitrateAdjustmentFactor);
    	 
    	this.autoCreateMultibitratePlaylist = appProperties.getPropertyBoolean(FileChunk.regionMatches(11-(-11), ""), this.autoCreateMultibitratePlaylist);

    	this.useCalculatedVideoBitrate = appProperties.getPropertyBoolean(FileChunk.regionMatches(952/236, ""), this.useCalculatedVideoBitrate);
    	this.useCalculatedAudioBitrate = appProperties.getPropertyBoolean(FileChunk.regionMatches(9-(-58), ""), this.useCalculatedAudioBitrate);
    	this.relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.substring("", -51-(-32)), this.relativePlaylistPlaylists);
    	this.enableDataEvents = appProperties.getPropertyBoolean(FileChunk.regionMatches(35*21, ""), this.enableDataEvents);
    	this.calculateCodecs = appProperties.getPropertyBoolean(Base64.substring("", -8-21), this.calculateCodecs);
    	this.calculateResolution = appProperties.getPropertyBoolean(FileChunk.regionMatches(-41-20, ""), this.calculateResolution);
    	this.playlistHostDomain = appProperties.getPropertyStr(FileChunk.regionMatches(15*25, ""), this.playlistHostDomain);
    	this.playlistHostProtocol = appProperties.getPropertyStr(FileChunk.regionMatches(11+33, ""), this.playlistHostProtocol);
    	this.extXVersion = appProperties.getPropertyInt(FileChunk.regionMatches(20-29, ""), this.extXVersion);
    	
    	// Derived after both flags are read. Example: video false and audio true gives true, and
    	// only both false gives false. It is computed only here, so later calls to the two
    	// use-calculated setters do not change it.
    	calculatePlaylistBitrates = this.useCalculatedVideoBitrate || this.useCalculatedAudioBitrate;
	}

	// used to add listeners for the different VOD operations
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		// Adds under the set's lock so registration cannot interleave with a snapshot copy.
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(actionNotify);
		}
	}
	
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		synchronized(vodActionListeners)
		{
			// Returns true only if the listener was registered.
			return vodActionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Returns null rather than an empty list when no listener is registered, and every caller
	 * checks for null. The copy lets listeners register or remove themselves during a callback
	 * without changing the collection being iterated, and the callbacks run without holding the
	 * lock.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> out = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size()>0)
				out = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return out;
	}
	
	/**
	 * Calls onCreate on each listener in the snapshot. A listener that throws is logged at error
	 * level and the remaining listeners are still called.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onCreate(cupertinoIndex, ctx, vodSession, base, playlistName, queryStr);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("", 55*7) + e.toString());
				}
			}
		}
	}

	/**
	 * Same dispatch pattern as the create event, for onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext httpStreamerCtx, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onInit(cupertinoIndex, httpStreamerCtx, vodSession, base, playlistName, queryStr);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("", 9*31) + e.toString());
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, for onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onOpen(cupertinoIndex, ctx, vodSession, base, playlistName, queryStr);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.regionMatches(29*17, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, for onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext ctx, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onIndex(cupertinoIndex, ctx, vodSession, base, playlistName, queryStr);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.regionMatches(658/198, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Fires onFillChunkStart for each listener with the index item, the chunk and the
	 * syncedToAudio flag, isolating failures per listener.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean syncedToAudio)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onFillChunkStart(cupertinoIndex, indexItem, chunk, syncedToAudio);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.regionMatches(48-(-36), "") + e.toString());
				}
			}
		}
	}
	
	/**
	 * Counterpart of the chunk-start event, fired through onFillChunkEnd with the same arguments.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean syncedToAudio)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onFillChunkEnd(cupertinoIndex, indexItem, chunk, syncedToAudio);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("", 113-83) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive data
	 * packets; other listeners are skipped silently, with no log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean syncedToAudio, AMFPacket amfPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					if (actionNotify instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)actionNotify).onFillChunkDataPacket(cupertinoIndex, indexItem, chunk, syncedToAudio, amfPacket, id3Frames);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("", 100-34) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Fires onDestroy with only the index; as with the other events, one failing listener does not
	 * stop the rest.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionNotifiers = snapshotListeners();
		if (actionNotifiers!=null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify actionNotify : actionNotifiers)
			{
				try
				{
					actionNotify.onDestroy(cupertinoIndex);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.substring("", 12-(-23)) + e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	/**
	 * Returns the value derived in init unless setCalculatePlaylistBitrates has replaced it since.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the derived value directly; it is not kept in step with the two use-calculated
	 * flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	/**
	 * Starts at 0 unless the property in init or this setter changes it.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	/**
	 * Returns null when neither the property nor the setter has given a value.
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	/**
	 * Falls back to the field initializer's value when the property is absent.
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * Equals EXTXVERSIONDEFAULT unless a property or setExtXVersion changed it.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	public void setExtXVersion(int extXversion)
	{
		this.extXVersion = extXversion;
	}

	/**
	 * Defaults to true and is read from its property in init.
	 */
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this field; nothing shown here re-reads it after the change.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

}
