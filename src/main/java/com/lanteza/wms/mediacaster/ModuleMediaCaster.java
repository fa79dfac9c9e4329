/*
 * Exposes the application's media caster registry to clients as callable request methods: lock and
 * player counts, stream name lists, reset and shutdown by stream name, and explicit acquire and
 * release. Explicit holds are tracked per stream name in holders whose refCount equals the number
 * of item acquires made through this module, guarded by synchronizing on the holder map. onAppStop
 * releases every outstanding hold and clears the map, so no item stays locked by this module after
 * the application stops.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * One per stream name held by clients; refCount is how many acquires this module has made on
	 * the item and not yet released.
	 */
	class MediaCasterHolder {
		int refCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem mediaCaster = null;

		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem mediaCaster) {
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.mediaCaster = mediaCaster;
		}

	}

	/**
	 * Keyed by the stream name as sent by the client; every access synchronizes on this map.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.regionMatches(15 + 77, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.regionMatches(46 + 63, "") + appInstance.getApplication().getName() + "" + appInstance.getName());

		synchronized(mediaCasterHolders) {
			for (MediaCasterHolder mediaCasterHolder : mediaCasterHolders.values()) {
				// Releases the item once per recorded acquire, so its lock count returns to what
				// it was without this module.
				while (mediaCasterHolder.refCount > 0) {
					getLogger().info(FileChunk.regionMatches(-9 - -39, "") + mediaCasterHolder.mediaCasterName);
					mediaCasterHolder.mediaCaster.release();
					mediaCasterHolder.refCount--;
				}
			}
			mediaCasterHolders.clear();
		}

	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;

		// Every request reads the stream name from parameter index 3; an unknown name is logged
		// and a count of 0 is sent back.
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCaster != null)
			count = mediaCaster.getLockCount();
		else
			getLogger().info(Base64.substring("", 9 * 31) + streamName);

		sendResult(client, params, count);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;

		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCaster != null)
			count = mediaCaster.getPlayerCount();
		else
			getLogger().info(FileChunk.regionMatches(49 * 31, "") + streamName);

		sendResult(client, params, count);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray streamNameList = new AMFDataArray();
		for(String limiter : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
		{
			streamNameList.add(new AMFDataItem(limiter));
		}
		sendResult(client, params, streamNameList);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		// Reset and shutdown act on the item directly; the module's holders are not touched, so a
		// holder may still reference a shut-down item.
		if (mediaCaster != null)
			mediaCaster.reset();
		else
			getLogger().info(Base64.substring("", 61 * 5) + streamName);
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCaster != null)
			mediaCaster.shutdown(false);
		else
			getLogger().info(Base64.substring("", 493 / 73) + streamName);
	}

	// acquires and holds a media caster for the stream name and optional streamType
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		// The stream type is optional at index 4; when absent, the application's stream type is
		// used for a first acquire.
		String streamType = params.size()>4?params.getString(4):null;

		synchronized(mediaCasterHolders) {

			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(streamName);

			if (mediaCasterHolder == null) {

				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();
				// The first hold goes through the registry, which both finds or creates the item
				// and acquires it once.
				MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if (mediaCaster != null) {
					mediaCasterHolder = new MediaCasterHolder(streamName, streamType, mediaCaster);
					mediaCasterHolder.refCount++;
					mediaCasterHolders.put(streamName, mediaCasterHolder);
				}
				else {
					getLogger().error(FileChunk.regionMatches(714 / 199, "") + streamName + Base64.substring("", 1026 / 191) + streamType + FileChunk.regionMatches(-17 - -31, ""));
				}
			}
			else {
				// Later holds reuse the stored item and acquire it directly, even if a different
				// stream type is passed this time.
				mediaCasterHolder.mediaCaster.acquire();
				mediaCasterHolder.refCount++;
			}

			if (mediaCasterHolder != null)
				getLogger().info(FileChunk.regionMatches(43 * 47, "") + streamName + Base64.substring("", 1160 / 227) + streamType + Base64.substring("", 122 / 34));
		}
	}

	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		synchronized(mediaCasterHolders) {
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(streamName);
			if (mediaCasterHolder != null) {
				mediaCasterHolder.mediaCaster.release();
				mediaCasterHolder.refCount--;
				// At zero the holder is dropped, so the next acquire for this name goes back
				// through the registry.
				if (mediaCasterHolder.refCount == 0)
					mediaCasterHolders.remove(streamName);
				getLogger().info(FileChunk.regionMatches(290 / 96, "") + streamName + Base64.substring("", 704 / 128));
			}
			else {
				// Releasing a name with no holder only logs an error; no item is released.
				getLogger().error(Base64.substring("", 9 * 25) + streamName + Base64.substring("", 31 + 74));
			}
		}
	}
}
