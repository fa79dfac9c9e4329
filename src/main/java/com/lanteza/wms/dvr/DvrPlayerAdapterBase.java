/*
 * Shared base for DVR player adapters. It picks the stream store to serve, clamps start and end
 * times to the DVR storage window and to the manifest's closest entry starts, and checks whether a
 * manifest holds entries for a request. It also fetches live or recorded manifest entries and
 * estimates bitrate from chunk sizes and durations. Requests are converted to the manifest's time
 * scale before any manifest query. For multi-bitrate playback, dvrEntriesToShiftedEntries lays
 * manifest entries out on a playlist timeline using an alignment, which getPlaylistAlignment finds
 * through the session's alignment id.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

abstract public class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	/**
	 * Tag passed as the first format argument of the warnings logged below.
	 */
	private static final Object logTag = Base64.substring("", 49 - 33);

	/**
	 * Defaults used by isDebug and isMbrShiftDebug when the streamer properties do not set their
	 * flags.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	
	protected boolean isDebug(IHTTPStreamerApplicationContext streamerCtx)
	{
		// The streamer context's property overrides the field, and the field's value is the
		// default when the property is missing.
		return streamerCtx.getProperties().getPropertyBoolean(FileChunk.regionMatches(-60 - 33, ""), debug);
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext streamerCtx)
	{
		return streamerCtx.getProperties().getPropertyBoolean(Base64.substring("", 106 + 41), debugDvrShifted);
	}

	// DVR stream parsing
	public String determineStreamVersion(IDvrStreamManager dvrMgr, String requestStreamName)
	{
		// Store lookup order: first the store named by the request, tried only if that name parses
		// to a version (result above -1); then the default streaming store; then the
		// highest-versioned store. The result is that store's stream name, or null when the
		// manager is null or no store is found.
		String foundStreamName = null;
		IDvrStreamStore dvrStore = null;
		
		if (dvrMgr != null)
		{
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(requestStreamName) > -1)
				dvrStore = dvrMgr.getStreamStore(requestStreamName);

			if (dvrStore == null)
				dvrStore = dvrMgr.getDefaultStreamingStore();
			
			if (dvrStore == null)
				dvrStore = dvrMgr.getHighestVersionedStore();
		
			if (dvrStore != null)
				foundStreamName = dvrStore.getStreamName();
		}
		
		return foundStreamName;
	}
	
	// DVR Start Time
	protected long determineDvrStartTime(long playlistStart, IDvrStreamStore dvrStore)
	{
		// With no store there is nothing to clamp, so the requested start is returned unchanged.
		if (dvrStore == null) return playlistStart;
		
		// media type 9 = video, 8 = audio
		int mediaType = 9; 
		// Video is the default, and audio is used only for audio-only stores, so a store with
		// neither is still queried as video.
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
		{
			mediaType = 8;
		}
		
		return determineDvrStartTime(mediaType, playlistStart, dvrStore);
	}

	// DVR End Time
	protected long determineDvrEndTime(long playlistEnd, IDvrStreamStore dvrStore)
	{
		if (dvrStore == null) return playlistEnd;
		
		int mediaType = 9; 
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
		{
			mediaType = 8;
		}
		
		// Snaps the requested end onto the closest entry start time of that media type; unlike the
		// start, the end is not clamped to the storage window.
		return dvrStore.getClosestStartTime(mediaType, playlistEnd);
	}

	protected long determineDvrStartTime(int mediaType, long playlistStart, IDvrStreamStore dvrStore)
	{
		if (dvrStore == null) return playlistStart;

		// A window of zero or less means no storage limit, so the start is not clamped.
		int winDuration = dvrStore.getDvrManager().getDvrStorageWindowSeconds();
		if (winDuration > 0)
		{
			long currentTime = dvrStore.getPurgeController().getCurrentTime();
			// Earliest time still kept: a current time of 100000 with a 60-second window (60000)
			// gives 40000, so a requested start of 10000 is raised to 40000. The result is floored
			// at 0 when the window is longer than the elapsed time.
			long beginTime = currentTime - (winDuration * 1000);

			if (beginTime < 0) beginTime = 0L;
			if (playlistStart < beginTime)
			{
				playlistStart = beginTime;
			}	
		}
		
		// Snap the possibly clamped start to the closest entry start time in the store.
		long startTimeCode = dvrStore.getClosestStartTime(mediaType, playlistStart);
		
		return startTimeCode;
	}

	// Playlist Ready
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest request)
	{
		if (dvrStore == null)
			return false;

		// A store without a manager is logged and treated as not ready.
		if (dvrStore.getDvrManager() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(406 / 103, ""), logTag, dvrStore));
			return false;
		}	
		
		IDvrManifest flstore = dvrStore.getManifest();
		if (flstore == null)
			return false;

		int numEntries = 0;

		// Ensure we are never null data
		if (request == null)
		{
			// A null request is replaced by a default one with start and end at 0, which counts as
			// a live request from the beginning.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(17 + 13, ""), logTag));
			request = new DvrPlaylistRequest();
		}

		// Start and end below are read in the manifest's time scale; if conversion yields null, a
		// default request is used instead.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(flstore.getTimeMap(), request);
	
		if (dvrRequest == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(57 - 11, ""), logTag));
			dvrRequest = new DvrPlaylistRequest();
		}

		long startTS = dvrRequest.getPlaylistStart();
		long endTS = dvrRequest.getPlaylistEnd();

		// Here audio (8) is the default and video (9) wins whenever present, whereas
		// determineDvrStartTime prefers video unless the store is audio-only.
		int mediaType = 8;
		if (dvrStore.hasVideo())
		{
			mediaType = 9;
		}
		
		// Liveness comes from the unconverted request: with no end, live entries from the start
		// are counted; otherwise, recorded entries between start and end are counted. Ready means
		// at least one entry.
		if (request.isLiveRequest())
		{
			numEntries = flstore.getNumberLiveEntries(mediaType, startTS);
		}
		else
		{
			numEntries = flstore.getNumberRecordedEntries(mediaType, startTS, endTS);
		}
		
		return numEntries > 0;
	}
	
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request)
	{
		// Every store must be ready; a null or empty list is not ready, and the first store that
		// fails ends the check.
		if (CollectionUtils.isEmpty(dvrStores))
			return false;
		
		for (IDvrStreamStore dvrStore : dvrStores)
		{
			if (!isPlaylistReady(dvrStore, request))
				return false;
		}
		
		return true;
	}
	
    // Duration
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long dur = 0L;
		if (shiftedEntries != null)
		{
			int numEntries = shiftedEntries.size();
			if (numEntries > 1)
			{
				// Spans from the first entry's start to the last entry's stop, so entries 0-2000
				// and 2000-4000 give 4000; fewer than two entries give 0.
				dur = shiftedEntries.get(numEntries - 1).stop - shiftedEntries.get(0).start;
			}
		}
		return dur;
	}
	
	public int calcBitrate(IDvrStreamStore streamMgr, int mediaType, long sessionId)
	{
		// Estimates from at most five recorded entries of the session.
		List<DvrManifestEntry> entries = streamMgr.getManifest().getRecordedEntriesWithLimit(mediaType, sessionId, 5);
		return calcBitrate(entries);
	}
	
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		if (entries == null || entries.isEmpty())
			return bitrate;

		long bytes = 0L;
		long time = 0L;

		for (DvrManifestEntry entry : entries)
		{					
			// Only chunk entries supply a size and a duration; other entries are skipped.
			if (entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;

				bytes += chunkEntry.getDvrArtifact().size;
				time += chunkEntry.getDuration();
			}
		}

		// We've got time at 1000 timescale
		if (time > 0)
		{
			// Converts bytes per millisecond to bits per second: 500000 bytes over 4000 gives
			// 500000*8*1000/4000 = 1000000. A total time of 0 leaves the bitrate at 0.
			bitrate = (int)(bytes * 8L * 1000L / time);
		}
		
		return bitrate;
	}
	
	// Get Entries for this DVR area
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStore, DvrPlaylistRequest request, boolean normalizeStartTimes)
	{
		if (dvrStore == null)
			return null;
		
		// Video entries are preferred and audio-only stores use audio; a store with neither
		// returns null.
		if (dvrStore.hasVideo())
		{
			return getEntries(9, dvrStore, request, normalizeStartTimes);
		}
		else if (dvrStore.hasAudio())
		{
			return getEntries(8, dvrStore, request, normalizeStartTimes);
		}
		
		return null;
	}
	
	/**
	 * Get the manifest entries for the specified dvr request
	 * 
	 * @param mediaType -Audio or Video
	 * @param dvrStore - dvr stream store
	 * @param request - dvr request for range
	 * @param expand - determines whether you need to expand your search to the key frame
	 * @return list of manifest entries for the specified range.
	 */
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore dvrStore, DvrPlaylistRequest request, boolean expand)
	{
		if (dvrStore == null)
			return null;
		
		IDvrManifest flstore = dvrStore.getManifest();
		if (request == null)
		{
			// Without a request, every live entry from time 0 is returned.
			return flstore.getLiveEntries(mediaType, 0);
		}
		
		// Live only when the request has no end and the store itself is live, so an open-ended
		// request on a finished store falls through to the recorded queries.
		boolean isLive = request.isLiveRequest() && dvrStore.isLive();
		// Liveness is decided before conversion; the times read below are in the manifest's time
		// scale.
		request = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), request);
		long startTS = request.getPlaylistStart();
		
		// Expand start timecode as requested
		if (expand)
		{
			startTS = flstore.expandStartTime(mediaType, startTS);
		}

		if (isLive)
		{
			return flstore.getLiveEntries(mediaType, startTS);
		}
		
		if (request.hasSpecifiedEnd())
		{
			// Expand end timecode as requested
			long endTS = request.getPlaylistEnd();
			if (expand)
			{
				endTS = flstore.expandEndTime(mediaType, endTS);
			}
			
			return flstore.getRecordedEntries(mediaType, startTS, endTS);
		}
		
		// For an open-ended recorded request, entries are returned from the start onward.
		return flstore.getRecordedEntries(mediaType, startTS);
	}
	
	/**
	 * Retrieve the DVR properties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext streamerCtx)
	{
		// Never returns null: an empty property set is returned when the context, the application
		// instance or its DVR properties are missing.
		WMSProperties dvrProps = new WMSProperties();
		if (streamerCtx == null)
			return dvrProps;
		
		IApplicationInstance appInstance = streamerCtx.getAppInstance();
		if (appInstance == null)
			return dvrProps;
		
		dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
		{
			dvrProps = new WMSProperties();
			return dvrProps;
		}
		
		return dvrProps;
	}
	
	/**
	 * Builds the DvrPlaylistRequest, using a configured delegate class when one is set.
	 * 
	 * @param streamerCtx - IHTTPStreamerApplicationContext
	 * @param dvrStore - IDvrStreamStore
	 * @return DvrPlaylistRequest
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext streamerCtx, IDvrStreamStore dvrStore, Map<String, String> parameters)
	{

		// The defaults are the base delegate and an empty request. A delegate class named in the
		// DVR properties replaces the base delegate, and if the factory returns null, the empty
		// request is returned.
		DvrBasePlaylistRequestDelegate requestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProps = getDvrProperties(streamerCtx);
		String delegateClassName = dvrProps.getPropertyStr(Base64.substring("", 35 + 29), "");
		
		if (!StringUtils.isEmpty(delegateClassName))
			requestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		
		if (requestDelegate != null)
		{
			dvrRequest = requestDelegate.getDvrPlaylistRequest(streamerCtx, dvrStore, parameters);
		}
		return dvrRequest;
	}
	
	/**
	 * Builds the DvrPlaylistRequest, using a configured delegate class when one is set.
	 * 
	 * @param streamerCtx - IHTTPStreamerApplicationContext
	 * @param dvrStore - IDvrStreamStore list
	 * @return DvrPlaylistRequest
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext streamerCtx, List<IDvrStreamStore> dvrStore, Map<String, String> parameters)
	{
		// Same flow as the single-store variant, but the whole store list is passed to the
		// delegate.
		DvrBasePlaylistRequestDelegate requestDelegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		
		WMSProperties dvrProps = getDvrProperties(streamerCtx);
		String delegateClassName = dvrProps.getPropertyStr(Base64.substring("", 1109 / 189), "");
		
		if (!StringUtils.isEmpty(delegateClassName))
			requestDelegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		
		if (requestDelegate != null)
		{
			dvrRequest = requestDelegate.getDvrPlaylistRequest(streamerCtx, dvrStore, parameters);
		}
		return dvrRequest;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore dvrStore)
	{
		// Null when the store or its manager is missing.
		DvrBaseEncryptionInfoDelegate encKeys = null;
		if (dvrStore != null)
		{
			IDvrStreamManager dvrMgr = dvrStore.getDvrManager();
			if (dvrMgr != null)
			{
				encKeys = dvrMgr.getEncryptionDelegate();
			}
		}
		return encKeys;
	}
	
	/**
	 * Turns manifest entries into shifted entries carrying a store, a playlist index and a
	 * start/stop on the playlist timeline. Without an alignment, entries keep their own timecodes.
	 * With an alignment, each item either maps to one entry from an alternate store, or covers a
	 * run of master-store entries laid end to end from the item's DVR start. Entries older than
	 * the request start are filtered out.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(
			IHTTPStreamerApplicationContext streamerCtx, IDvrStreamStore masterStore,
			List<DvrManifestEntry> entries, 
			DvrPlaylistRequest request,
			DvrPlaylistAlignmentEntry alignment)
	{
		boolean debug = isMbrShiftDebug(streamerCtx);
		
		int mediaType;
		int numEntries;
		long endIndex;
		
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		
		numEntries = entries.size();
		if (numEntries > 0)
		{
			// The media type comes from the first entry, and the last entry's index bounds the run
			// covered by the final alignment item.
			mediaType = entries.get(0).type;
			endIndex = entries.get(numEntries - 1).getIndex();
			if (alignment != null) 
			{
				// Without a request, entries are filtered in packet time against a start of 0.
				IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
				long requestStart = 0L;
				
				if (request != null)
				{
					timeScale = request.getTimeScale();
					requestStart = request.getPlaylistStart();
				}
				
				DvrPlaylistAlignmentEntry.AlignerItem alignItems [] = alignment.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);
				
				if (debug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					
					for (DvrPlaylistAlignmentEntry.AlignerItem item : alignItems)
					{
						logger.info(FileChunk.regionMatches(-51 - 42, "") + item);
					}
				}

				int numAlignItems = 0;
				if (alignItems != null)
				{
					numAlignItems = alignItems.length;
					
					if (numAlignItems > 0)
					{
						// Calculate our shift
						for(int idx = 0; idx < numAlignItems; idx++)
						{
							DvrPlaylistAlignmentEntry.AlignerItem item = alignItems[idx];
							
							// An item with an alternate entry emits at most one shifted entry,
							// taken from the alternate's store, at the item's playlist index and
							// DVR start.
							DvrMbrAlternateEntry altEntry = item.altEntry;
							
							if (altEntry != null)
							{
								DvrManifestEntry controlEntry = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());
								if (controlEntry != null)
								{
									if (isEntryWithinScale(timeScale, requestStart, controlEntry))
									{
										long start = item.dvrStart;
										long stop = start + controlEntry.getDuration();
										DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altEntry.store, controlEntry, item.playlistIndex, start, stop);
										shiftedEntries.add(shiftedEntry);
									}
								}
								else
								{
									// A missing alternate entry is logged and skipped.
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 204 / 61), altEntry));
								}
							}
							else
							{
								// The last item reads master-store entries from its store index up
								// to, but not including, the last input entry's index.
								if (idx == numAlignItems - 1)
								{
									long start = item.dvrStart;
		
									// At this point we should go to the controlEntry
									long playlistIndex = item.playlistIndex;
									
									// The playlist index advances for every offset, even when an
									// entry is missing or filtered, so indexes stay in step with
									// store positions; start advances only on emitted entries, so
									// the timeline has no gaps.
									for (int offset = (int)item.storeIndex; offset < endIndex; offset++)
									{
										// Look up the control entry
										DvrManifestEntry controlEntry = masterStore.getRecordedEntryByIndex(mediaType, offset);
										if (controlEntry != null)
										{
											if (isEntryWithinScale(timeScale, requestStart, controlEntry))
												{
												long stop = start + controlEntry.getDuration();
												DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(masterStore, controlEntry, playlistIndex, start, stop);
												shiftedEntries.add(shiftedEntry);
												
												// Accounting
												start = stop;
											}
										}
										playlistIndex++;
									}
									
									playlistIndex++;
								}
								else
								{
									// Earlier items cover the gap to the next item's playlist
									// index: indexes 10 and 14 give 4 entries, read at storeIndex
									// through storeIndex+3.
									long lengthInEntries = alignItems[idx + 1].playlistIndex - item.playlistIndex; 
									long start = item.dvrStart;
		
									// At this point we should go to the controlEntry
									long playlistIndex = item.playlistIndex;
									
									for (int offset = 0; offset < lengthInEntries; offset++)
									{
										// Look up the control entry
										try
										{
											// If a lookup throws, the stack trace is printed and
											// the loop continues, and the playlist index is not
											// advanced for that offset.
											DvrManifestEntry me = masterStore.getRecordedEntryByIndex(mediaType, ((int)item.storeIndex + offset));
											if (me != null)
											{
												if (isEntryWithinScale(timeScale, requestStart, me))
													{
													long stop = start + me.getDuration();
													DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(masterStore, me, playlistIndex, start, stop);
													shiftedEntries.add(shiftedEntry);
													
													// Accounting
													start = stop;
												}
											}
											playlistIndex++;
										}
										catch(Exception x)
										{
											x.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
				
				// Checkpoint - Dump our MBR contents
				if (debug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
					
					for (DvrMbrShiftedEntry dbgEntry : shiftedEntries)
					{
						logger.info(Base64.substring("", 28 - 17) + dbgEntry);
					}
				}
			}
			else
			{
				// Without an alignment, each entry keeps its own start and stop timecodes, and its
				// index serves as the playlist index.
				endIndex = numEntries;
				
				for(int idx = 0; idx < endIndex; idx++)
				{
					DvrManifestEntry controlEntry = entries.get(idx);
					
					long start = controlEntry.getStartTimecode();
					long stop = controlEntry.getStopTimecode();
					long dvrStart = controlEntry.getIndex();
					DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(masterStore, controlEntry, dvrStart, start, stop);
					shiftedEntries.add(shiftedEntry);
				}
			}
		}
		
		return shiftedEntries;
	}
	
	/**
	 * Drops entries that lie before the request start by more than a tolerance: 100 in packet
	 * time, 1000 in UTC time. With a packet-time start of 5000, a packetTime of 4900 is kept and
	 * 4899 is dropped. Any other time scale, such as DVR time, accepts every non-null entry.
	 */
	private final boolean isEntryWithinScale(IDvrConstants.DvrTimeScale timeScale, long requestStart, DvrManifestEntry entry)
	{
		if (entry == null)
		{
			return false;
		}
		else
		{
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if ((entry.packetTime + (100)) < requestStart)
				{
					return false;			
				}
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				if ((entry.utcTime + (1000)) < requestStart)
				{
					return false;			
				}
			}
		}
		
		return true;
	}

	/**
	 * Resolves the session's alignment from its alignment id; null when the session or its DVR
	 * session info is missing.
	 */
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session)
	{
		if (session == null)
			return null;
		
		DvrSessionInfo sessionInfo = session.getDvrSessionInfo();
		if (sessionInfo == null)
			return null;
		
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(sessionInfo.getPlaylistAlignmentId());
	}
}
