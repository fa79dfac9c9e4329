/*
 * Keeps the per-application registry of media caster stream items, keyed by an id string built
 * from stream name, packetizer and repeater, plus a second map from a per-player source key to the
 * id that player is currently attached to. Both maps are read and written only under the
 * application instance's clients read/write lock, while slower calls into items (watchdog,
 * shutdown) run after the lock is released, on a snapshot. The acquire methods resolve or create
 * an entry through getOrCreateStreamItem and then acquire it; release, remove and the watchdog
 * take entries out again. registerPlayer and unregisterPlayer move a player between items and keep
 * the source-key map in step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maintains references to all instances of the {@link com.lanteza.wms.mediacaster.MediaCasterStreamItem}.
 */
public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Id string to item; at most one item per id, and a lookup may replace an entry whose item is
	 * no longer valid.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a player source key from getPlaySrcKey to the id of the item that player was last
	 * registered with; keys of zero or below are never stored.
	 */
	private Map<Long, String> streamSrcMediaCasters = new HashMap<Long, String>();
	/**
	 * Not owned by this map: it is the application instance's clients lock, so every operation
	 * here contends with other users of that lock.
	 */
	private WMSReadWriteLock lock = null;
	/**
	 * Created during field initialization, which runs before the constructor body sets
	 * applicationInstance and lock.
	 */
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only inside getOrCreateStreamItem under the write lock, and each new item is
	 * constructed with the new value, so consecutive creations get 1, 2, 3 and so on.
	 */
	private long itemCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance) {
		this.applicationInstance = applicationInstance;
		lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance() {
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		// A read lock is enough because the map is only sized here; on an exception the count
		// stays 0 and is still returned.
		lock.readLock().lock();
		try {
			count = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 118 + 53) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Validate that our media casting instances are still valid
	 *
	 * MediaCasterStreamItem.doWatchdog() is called outside of the locks.
	 */
	public void doWatchdog()
	{
		// Stays null if the snapshot fails, in which case no item is checked.
		List<MediaCasterStreamItem> mediaCastList = null;

		lock.readLock().lock();

		try
		{
			// Snapshot copy so that each item's own watchdog runs without holding the lock.
			mediaCastList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 1252 / 211) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if (mediaCastList != null) {
			// The validator, when set, is told before and after the pass, bracketing every item
			// check.
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();

			if (mediaCasterValidator != null)
			 mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);

			for(MediaCasterStreamItem mediaCaster : mediaCastList)
			{
				// An item whose watchdog returns true is collected for removal; removal is
				// deferred until the pass finishes and the write lock is taken.
				if (mediaCaster.doWatchdog())
					removeList.add(mediaCaster);
			}

			if (mediaCasterValidator != null)
			 mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}

		if (removeList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem removeStream : removeList)
				{
					String mediaCasterId = removeStream.getMediaCasterId();
					MediaCasterStreamItem mediaCaster = mediaCasters.get(mediaCasterId);
					if (mediaCaster != null)
					{
						// Between the snapshot and now, getOrCreateStreamItem may have replaced an
						// invalid item with a new one under the same id; comparing unique ids
						// keeps that newer entry in place.
						if (mediaCaster.getUniqueId() == removeStream.getUniqueId())
						{
							mediaCasters.remove(mediaCasterId);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(45 * 45, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Destroys the entire contents of this object.
	 */
	public void shutdown(boolean appShutdown)
	{
		List<MediaCasterStreamItem> mediaCastList = null;

		// The write lock makes copy and clear one step, so no caller can get an item from the map
		// after this point.
		lock.writeLock().lock();
		try
		{
			mediaCastList = new ArrayList<MediaCasterStreamItem>();
			mediaCastList.addAll(mediaCasters.values());
			mediaCasters.clear();
			// The player source map is emptied too, so later lookups by source key return null.
			streamSrcMediaCasters.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 36 - 31) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (mediaCastList != null)
		{
			// Items are shut down after the lock is released; each failure is logged and the loop
			// goes on to the next item.
			for(MediaCasterStreamItem mediaCaster : mediaCastList)
			{
				try
				{
					mediaCaster.shutdown(appShutdown);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 45 * 33) + e.toString());
				}
			}
		}
	}

	/**
	 * Builds the same id form as buildIdString, taking the name, packetizer and repeater from the
	 * play's parent stream.
	 */
	private final String getPlayIdString(IMediaStreamPlay play, MediaCasterItem mediaCasterItem)
	{
		IMediaStream stream = play.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String buildIdString(String baseStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		return MediaCasterItem.getIdString(baseStreamName, liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * Returns a list of stream names.
	 * @return StreamNames
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> names = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			names.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(52 - 34, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return names;
	}

	/**
	 * Returns the existing entry if it is still valid; a missing or invalid one is replaced by a
	 * freshly initialized item, so this method creates entries even when called only to look one
	 * up.
	 */
	private final MediaCasterStreamItem getOrCreateStreamItem(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCaster = null;
		// Check and insert happen under one write lock, so two callers asking for the same id get
		// the same item.
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
			if (mediaCaster != null) {
				if (!mediaCaster.isValid())
					mediaCaster = null;
			}

			if (mediaCaster == null)
			{
				itemCounter++;
				mediaCaster = new MediaCasterStreamItem(itemCounter);
				mediaCaster.init(mediaCasterId, streamExt, mediaCasterItem, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(mediaCasterId, mediaCaster);
			}
		}
		catch(Exception e)
		{
			// On an exception whatever was assigned so far is returned, which may be null; callers
			// check for null before using it.
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(34 + 98, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return mediaCaster;
	}

	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		// Looks up the name as given with no packetizer or repeater; unlike acquire, no stream
		// extension is decoded first.
		return getMediaCaster(streamName, null, null);
	}

	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Read-only lookup: unlike acquire it never creates an entry and does not change the
		// item's lock count.
		String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(120 + 26, "") + mediaCasterId + Base64.substring("", 62 - 1) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Goes through the stream type path with a null type, so the application's default stream
		// type picks the media caster definition.
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null,(String) null);
	}

	public MediaCasterStreamItem acquire(String fullStreamName, MediaCasterItem mediaCasterItem) {
		// Uses the given definition directly, without consulting the stream types.
		return acquire(fullStreamName, null, null, mediaCasterItem);
	}

	public MediaCasterStreamItem acquire(String fullStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem mediaCaster = null;

		String defaultStreamExt = FileChunk.regionMatches(869 / 130, "");
		String cupertinoAlias = "";

		// Splits the full name into base name and extension, falling back to the default
		// extension; only the base name is part of the id.
		String[] nameParts = ModuleUtils.decodeStreamExtension(fullStreamName, defaultStreamExt);

		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		boolean isCupertinoAlias = streamName.indexOf(FileChunk.regionMatches(59 * 55, "")) >= 0;
		int cupIdx = streamName.indexOf(cupertinoAlias);
		if (!isCupertinoAlias && cupIdx>=0)
		{
			cupertinoAlias = streamName.substring(cupIdx+1);
			streamName = streamName.substring(0, cupIdx);
		}

		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);

		// Null is returned only if creation failed; otherwise the item's lock count is raised
		// before it is handed back.
		mediaCaster = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);

		if (mediaCaster != null)
		{
			mediaCaster.acquire();
		}

		return mediaCaster;
	}

	public MediaCasterStreamItem acquireAndRelease(String fullStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem mediaCaster = null;

		String defaultStreamExt = Base64.substring("", 51 * 3);
		String cupertinoAlias = "";

		String[] nameParts = ModuleUtils.decodeStreamExtension(fullStreamName, defaultStreamExt);

		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		boolean isCupertinoAlias = streamName.indexOf(Base64.substring("", 19 + 28)) >= 0;
		int cupIdx = streamName.indexOf(cupertinoAlias);
		if (!isCupertinoAlias && cupIdx>=0)
		{
			cupertinoAlias = streamName.substring(cupIdx+1);
			streamName = streamName.substring(0, cupIdx);
		}

		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);

		mediaCaster = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);

		if (mediaCaster != null)
		{
			// Same lookup as acquire, but the item is told to acquireAndRelease instead of
			// acquire.
			mediaCaster.acquireAndRelease();
		}

		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String fullStreamName, String streamType)
	{
		return acquire(fullStreamName, null, null, streamType);
	}

	public MediaCasterStreamItem acquire(String fullStreamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCaster = null;

		String defaultStreamExt = FileChunk.regionMatches(35 * 27, "");
		String cupertinoAlias = "";

		String[] nameParts = ModuleUtils.decodeStreamExtension(fullStreamName, defaultStreamExt);

		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		boolean isCupertinoAlias = streamName.indexOf(FileChunk.regionMatches(34 + 89, "")) >= 0;
		int cupIdx = streamName.indexOf(cupertinoAlias);
		if (!isCupertinoAlias && cupIdx>=0)
		{
			cupertinoAlias = streamName.substring(cupIdx+1);
			streamName = streamName.substring(0, cupIdx);
		}

		String mediaCasterId = null;
		IVHost vhost = applicationInstance.getVHost();

		// A null type falls back to the application's stream type.
		if (streamType == null)
			streamType = applicationInstance.getStreamType();

		WMSProperties props = null;

		// The stream type definition's properties name the media caster definition to use; when
		// the type is unknown this logs and returns null.
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(804 / 118, "") + streamType);
			return mediaCaster;
		}
		else
		{
			props = streamItem.getProperties();
			if (props != null)
				mediaCasterId = props.getPropertyStr(FileChunk.regionMatches(9 - -51, ""), mediaCasterId);
		}

		if (mediaCasterId == null) {
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(246 / 69, "") + streamType);
			return mediaCaster;
		}

		// Missing definition logs the name and returns null, so no item is created for an
		// unconfigured caster.
		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId);

		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", -60 - 52) + mediaCasterId);
			return mediaCaster;
		}

		// From here mediaCasterId is the registry key built from the base stream name, not the
		// definition name.
		mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);

		mediaCaster = getOrCreateStreamItem(mediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);

		if (mediaCaster != null)
		{
			mediaCaster.acquire();
		}

		return mediaCaster;
	}

	public void release(MediaCasterStreamItem mediaCaster)
	{
		// Only lowers the item's lock count; the entry stays in the map.
		mediaCaster.release();
	}

	public void release(MediaCasterStreamItem mediaCaster, boolean doRemove)
	{
		boolean removeStream = false;

		lock.writeLock().lock();
		try
		{
			mediaCaster.release();
			// An item is taken out only when removal is asked for and no holders remain after this
			// release.
			if(doRemove && mediaCaster.getLockCount()==0)
			{
				mediaCaster.setValid(false);
				// This will prevent the stream from ever handing out another reference to itself
				mediaCasters.remove(mediaCaster.getMediaCasterId());
				// shut down after leaving the lock
				removeStream = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(88 - 29, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (removeStream)
		{
			// Shutdown runs outside the lock, after the entry is already gone from the map.
			mediaCaster.shutdown(false);
		}
	}

	public void remove(MediaCasterStreamItem mediaCaster)
	{
		lock.writeLock().lock();
		try
		{
			// Removes whatever is stored under this item's id, without the unique id check that
			// doWatchdog makes.
			mediaCasters.remove(mediaCaster.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.regionMatches(43 + 120, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long streamSrc) {
		// Keys of zero or below, such as the -1 from getPlaySrcKey for a missing play or stream,
		// never match and give null.
		if (streamSrc<=0)
			return null;

		String mediaCasterId = null;
		lock.readLock().lock();
		try
		{
			mediaCasterId = streamSrcMediaCasters.get(Long.valueOf(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 770 / 163) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterId;
	}

	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId) {
		// Non-positive keys are ignored, matching the lookup rule above.
		if (streamSrc<=0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcMediaCasters.put(Long.valueOf(streamSrc), mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 52 + 101) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrc) {

		if (streamSrc<=0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcMediaCasters.remove(Long.valueOf(streamSrc));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.substring("", 21 * 23) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Combines the stream source with the client id in the upper 32 bits, e.g. src 5 and client id
	 * 2 give 2 << 32 + 5 = 8589934597; without a client the key is the source alone, and without a
	 * play or parent stream it is -1.
	 */
	private final long getPlaySrcKey(IMediaStreamPlay play)
	{
		long key = -1;

		if (play != null)
		{
			IMediaStream stream = play.getParent();
			if (stream != null)
			{
				long clientKey = 0;

				key = stream.getSrc();

				IClient client = stream.getClient();
				if (client != null)
				{
					clientKey = client.getClientId();
					key += (clientKey << 32);
				}
			}
		}
		return key;
	}

	/**
	 * Either side null counts as not equal, so a player with no recorded id is always treated as
	 * changed.
	 */
	private final boolean isEqualNonNull(String first, String second)
	{
		if (first == null)
			return false;

		if (second == null)
			return false;

		return first.equals(second);
	}

	public void registerPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterItem) {
		long streamSrcKey = getPlaySrcKey(play);
		// Null if the player was never registered or its key is not positive.
		String oldMediaCasterId = streamSrcToMediaCaster(streamSrcKey);
		String newMediaCasterId = getPlayIdString(play, mediaCasterItem);

		String streamExt = play.getParent().getExt();
		String liveStreamPacketizer = play.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = play.getParent().getLiveStreamRepeater();

		// Nothing changes when the player is already registered with the same id.
		if(!isEqualNonNull(oldMediaCasterId, newMediaCasterId)) {

			MediaCasterStreamItem mediaCaster = null;

			if (oldMediaCasterId != null) {
				// The old item is resolved through getOrCreateStreamItem, so if it has gone from
				// the map a new one is created under the old id just to unregister the player.
				mediaCaster = getOrCreateStreamItem(oldMediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCaster != null) {
					mediaCaster.unregisterPlayer(play);
				}
			}

			mediaCaster = getOrCreateStreamItem(newMediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCaster != null) {
				mediaCaster.registerPlayer(play);
			}

			// Recorded last, so the source map points to the item the player was just registered
			// with.
			addStreamSrcToMediaCaster(streamSrcKey, newMediaCasterId);

		}
	}

	public void unregisterPlayer(IMediaStreamPlay play, MediaCasterItem mediaCasterItem) {
		long streamSrc = getPlaySrcKey(play);

		// Resolves the item from the play's current stream rather than the recorded source
		// mapping, creating it if absent.
		MediaCasterStreamItem mediaCaster = getOrCreateStreamItem(getPlayIdString(play, mediaCasterItem), play.getParent().getExt(), mediaCasterItem, play.getParent().getLiveStreamPacketizer(), play.getParent().getLiveStreamRepeater());

		if (mediaCaster != null) {
			mediaCaster.unregisterPlayer(play);
		}

		// The source mapping is cleared regardless of whether an item was found.
		clearStreamSrcToMediaCaster(streamSrc);
	}

}
