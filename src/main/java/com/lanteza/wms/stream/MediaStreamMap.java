/*
 * Keeps the registry of media streams for one application instance: streams keyed by a 64-bit
 * index that packs an owner id above a per-owner stream id, a table from stream name to publisher,
 * named stream groups, live packetizers, DVR recorders and per-stream license holders. Stream
 * slots are reserved by getNextStreamIndex, filled by the getStream overloads with create set, and
 * emptied by the removeStream overloads through destroyStream, which also drops and releases the
 * stream's license holders. streamLock guards the stream and license tables, while streamNamesLock
 * guards names, groups and the group id counter. Packetizers, recorders and listeners are each
 * guarded by synchronizing on their own collection. Playback notifications find the streams
 * playing a name and queue response messages on each connected client.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lookups and creations hold each lock only briefly. Module hooks, listener callbacks and stream
 * shutdowns run after the lock is released, so callbacks that call back into this map do not block
 * on a lock this class still holds.
 */
public class MediaStreamMap {
    private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;
	/**
	 * Equals 65536, one past the largest value getNextStreamIndex() can return, since that method
	 * masks its counter with 0xffff.
	 */
	public static final int	MAXSTREAMINDEX = 0x00010000;
	
	/**
	 * Keyed by the packed index: the owner id shifted left 32 bits plus the stream id, or the bare
	 * stream id when there is no owner. For example, client id 3 and stream id 5 give 12884901888
	 * + 5 = 12884901893. A key mapped to null is a slot reserved by getNextStreamIndex but not yet
	 * filled, so readers must skip nulls.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Maps a stream name to the stream currently publishing it. setStreamName and clearStreamName
     * write it; getStream(String) and notifyPlayUnpublish read it.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * License holders per stream, keyed first by the same packed index as streams and then by
     * license config index. Guarded by streamLock and removed together with the stream in
     * destroyStream.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();		
    /**
     * License holders per packetizer instance, also guarded by streamLock and emptied in
     * removeLiveStreamPacketizer.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();		
	/**
	 * Both group tables stay null until initNameGroups runs under the names write lock; readers
	 * return null while they are unset.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id for name groups. Starts at 1, is guarded by streamNamesLock, and is shared by
     * getNextNameGroupId and addNameGroup, so ids from both paths come from one sequence.
     */
    protected long nameGroupId = 1;
    
    /**
     * Guards streams, streamLicenses and packetizerLicenses. Exposed through getStreamListLock.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Guards streamNames, both name group tables and nameGroupId. Exposed through
     * getStreamNameLock.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

	/**
	 * Counter for clientless stream ids. getNextStreamIndex() uses only its low 16 bits.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	/**
	 * Packetizers keyed by packetizer name followed by stream name. The map itself is the monitor
	 * for every access, and getLiveStreamPacketizerLock hands it out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders, keyed like packetizers (recorder name, then stream name) and synchronized on
	 * the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
    
	public MediaStreamMap(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	/**
	 * Returned so callers can hold the same lock this class uses around the stream and license
	 * tables while they work on several entries.
	 */
	public WMSReadWriteLock getStreamListLock() {
		return streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock() {
		return streamNamesLock;
	}
	
	/**
	 * Copies the name keys under the read lock, so later publishes do not change the returned
	 * list. Returns null only if the copy throws, since the exception is logged rather than
	 * rethrown.
	 */
	public List<String> getPublishStreamNames() {
		List<String> streamNameList = null;
        streamNamesLock.readLock().lock();
		try {
			streamNameList = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(35 * 53, "")+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
		return streamNameList;
	}
	
	/**
	 * Snapshot taken under the read lock, so the caller can iterate it without holding streamLock.
	 */
	public List<IMediaStream> getStreams() {
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
		try {
			Collection<IMediaStream> c = streams.values();
			streamList.addAll(c);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(57 * 7, "")+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		
		// drop null entries from the copied list
		for(int i = streamList.size()-1; i >= 0; i--) {
			IMediaStream mediaStream = streamList.get(i);
			if (mediaStream == null)
				streamList.remove(i);
		}
		
		return streamList;		
	}
	
	public IMediaStream getStream(IClient client, int streamId) {
		return getStream(client, streamId, false);
	}

	/**
	 * Looks a stream up by its bare id with no owner bits, so it addresses the same keys as
	 * getNextStreamIndex() and removeStream(int). On a miss it builds a stream of the given type
	 * and stores it under that id, overwriting a reserved null slot.
	 */
	public IMediaStream getStreamClientless(int streamId, String streamType) {
		Long lstreamId = new Long(streamId);
		IMediaStream mediaStream = null;
        streamLock.readLock().lock();
		try {
			mediaStream = streams.get(lstreamId);                
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(19 + 89, "")+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		
		if (mediaStream == null){
			mediaStream = MediaStreamFactory.createStream(streamType, this, streamId);
       		streamLock.writeLock().lock();
			try {
				streams.put(lstreamId,mediaStream);
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(-33 - -38, "")+e.toString());
			}
			finally {
	            streamLock.writeLock().unlock();
			}
			
		}
		
        // The module onStreamCreate hook runs first, then the listeners, both outside streamLock.
        if (appInstance != null)
        {
        	appInstance.getModFunctions().onStreamCreate(mediaStream);
        	notifyMediaStreamCreate(mediaStream);
        }
        
		return mediaStream;		
	}
	
	/**
	 * Finds or creates the stream a client addresses by streamId. The key packs the client id into
	 * the upper 32 bits, so the same streamId from two clients names two different streams.
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean create) {
		IMediaStream mediaStream = null;
		long streamIndex = streamId;
		if (client != null)
			streamIndex = streamIndex + (((long)client.getClientId()) << 32);
		
		Long lstreamIndex = new Long(streamIndex);
        streamLock.readLock().lock();
		try {
			mediaStream = streams.get(lstreamIndex);
		
			// Without create, the result comes from the client's own stream cache, replacing the
			// shared map lookup. The cache is synchronized on itself.
			if (!create) {
				Map<Long,IMediaStream> clientStreams = ((Client)client).getStreamCache();
				synchronized (clientStreams) {
					mediaStream = clientStreams.get(lstreamIndex);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 54 + 8)+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		
		// The stream is built outside the lock. The put then overwrites whatever the key holds,
		// including the null placed by getNextStreamIndex(IClient).
		if (mediaStream == null && create) {
			// This default type is used unless the client reports its own.
			String streamType = FileChunk.regionMatches(120 + 51, "");
			String clientStreamType = client == null ? null : client.getStreamType();
			if (clientStreamType != null) {
				streamType = clientStreamType;
			}
			
			mediaStream = MediaStreamFactory.createStream(streamType, this, streamId);
	    	streamLock.writeLock().lock();
	    	try {
	    		streams.put(lstreamIndex,mediaStream);
	        }
	    	catch (Exception e) {
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", -49 - 44)+e.toString());
	        }
	    	finally {
	            streamLock.writeLock().unlock();
	        }
	    	
	    	// The new stream inherits the client's buffer time, packetizer list and transcoder
	    	// list. It is then registered with the client, linked back to it, and added to the
	    	// client's cache so later lookups without create find it.
	    	if (client != null) {
				mediaStream.setBufferTime(client.getBufferTime());
				mediaStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				mediaStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
			
				((Client)client).registerStream(mediaStream);
				mediaStream.setClient(client);
				
				Map<Long,IMediaStream> clientStreams = ((Client)client).getStreamCache();
				synchronized (clientStreams) {
					clientStreams.put(lstreamIndex,mediaStream);
				}
			}
	    	
            // Hooks fire only for a newly created stream, and only after both the map and the
            // client cache hold it.
            if (appInstance != null) {
            	appInstance.getModFunctions().onStreamCreate(mediaStream);
            	notifyMediaStreamCreate(mediaStream);
            }
		}
		
		return mediaStream;
	}
	
	public IMediaStream getStream(INetConnection nc,int streamId) {
		return getStream(nc, streamId, false);
	}
	
	/**
	 * Uses the same packing as the client overload, but with the net connection id in the upper
	 * bits. Without a connection, the stream comes from a class loaded by name rather than from
	 * the factory, and its id is set with setSrc.
	 */
	public IMediaStream getStream(INetConnection nc,int streamId, boolean create) {
		IMediaStream mediaStream = null;
		long streamIndex = streamId;
		if (nc != null) {
			streamIndex = streamIndex + (((long)nc.getNetConnectionId()) << 32); 
		}
		
		Long lstreamIndex = new Long(streamIndex);
        streamLock.readLock().lock();
		try {
			mediaStream = streams.get(lstreamIndex);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 61 * 5)+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		
		if (mediaStream == null && create) {
			
			if (nc != null) {
				String streamType = FileChunk.regionMatches(345 / 85, "");
				String ncStreamType = nc.getStreamType();
				if (ncStreamType != null)
					streamType = ncStreamType;
				
				mediaStream = MediaStreamFactory.createStream(streamType, this, streamId);
			}
			else {
				try {
					Class<?> clazz = Class.forName(Base64.substring("", 45 * 15));
					if (clazz != null)
						mediaStream = (IMediaStream)clazz.newInstance();
				}
				catch (Exception e) {
				}		
				
				mediaStream.setSrc(streamId);
			}
			
			// The map entry is written under the write lock first; registration with the
			// connection and the module hook follow after unlocking.
			streamLock.writeLock().lock();
			try {
				streams.put(lstreamIndex,mediaStream);
	        }
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", -19 - -32)+e.toString());
	        }
			finally {
	            streamLock.writeLock().unlock();
	        }
			
			if (nc != null) {
				nc.registerStream(mediaStream);
			}
			
            if (appInstance != null) {
            	{
            		appInstance.getModFunctions().onStreamCreate(mediaStream);
            	}
            }
		}
		
		return mediaStream;
	}
	
	/**
	 * Returns the stream publishing under name, or null when no stream holds it.
	 */
	public IMediaStream getStream(String name) {
		IMediaStream mediaStream = null;
        streamNamesLock.readLock().lock();
		try {
			mediaStream = streamNames.get(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 1425 / 213)+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
		
		return mediaStream;
	}
	
	/**
	 * Replaces any earlier stream for the name, so the last caller wins.
	 */
	public void setStreamName(IMediaStream mediaStream,String name) {
        streamNamesLock.writeLock().lock();
		try {
			streamNames.put(name,mediaStream);
        }
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(29 * 13, "")+e.toString());
        }
		finally {
            streamNamesLock.writeLock().unlock();
        }
	}
	
	/**
	 * Removes the entry whatever stream holds it; the two-argument form removes it only for a
	 * matching stream.
	 */
	public void clearStreamName(String name) {
        streamNamesLock.writeLock().lock();
        try {
			streamNames.remove(name);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(57 * 39, "")+e.toString());
		}
		finally {
            streamNamesLock.writeLock().unlock();
		}
	}
	
	/**
	 * Rebuilds the packed index from the stream's src id and, when it has a client, that client's
	 * id shifted into the upper 32 bits. With no client, the bare id is returned.
	 */
	public long streamToIndex(IMediaStream mediaStream) {
		long streamIndex = mediaStream.getSrc();
		IClient client = mediaStream.getClient();
		if (client != null) {
			streamIndex = streamIndex + (((long)client.getClientId()) << 32);
		}
		return streamIndex;
	}	
	
	/**
	 * Removes the name only when it still points at a stream with the same packed index as
	 * mediaStream. A stream that stopped publishing therefore cannot remove an entry that a newer
	 * publisher has since taken.
	 */
	public void clearStreamName(String name, IMediaStream mediaStream) {
        streamNamesLock.writeLock().lock();
		try {
			IMediaStream namedStream = streamNames.get(name);
			if (namedStream != null)
			{
				if (streamToIndex(mediaStream) ==  streamToIndex(namedStream))
					streamNames.remove(name);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(-66 - 47, "")+e.toString());
		}
		finally {
            streamNamesLock.writeLock().unlock();
		}
	}	
	
	/**
	 * Finds the lowest free stream id for the connection, starting at 1, and reserves it by
	 * mapping its packed key to null. For example, with ids 1 and 2 already present, the loop
	 * returns 3 and leaves (connection id << 32) + 3 mapped to null until getStream fills it.
	 */
	public int getNextStreamIndex(INetConnection nc) {
		int streamIndex = 0;
		for(;;) {
			streamIndex++;
			Long lstreamIndex = new Long((((long)nc.getNetConnectionId()) << 32) + streamIndex);
            streamLock.readLock().lock();
			try
			{
				// A cheap check under the read lock rejects ids already in use without blocking
				// other readers.
				if (streams.containsKey(lstreamIndex))
					lstreamIndex = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(-10 - -51, "")+e.toString());
			}
			finally {
                streamLock.readLock().unlock();
			}
			
			if (lstreamIndex != null) {
            	streamLock.writeLock().lock();
				try {
					// Checked again under the write lock, because another thread may have claimed
					// the same key between the two lock sections. Only the thread whose put runs
					// gets to return the id.
					if (streams.containsKey(lstreamIndex))
						lstreamIndex = null;
					else
						streams.put(lstreamIndex, null);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 888 / 159)+e.toString());
				}
				finally {
	                streamLock.writeLock().unlock();
				}
				if (lstreamIndex != null) {
					return streamIndex;					
				}
			}
		}
	}

	/**
	 * Same reservation scheme keyed by the client id; removeStream(IClient, int) later frees the
	 * slot.
	 */
	public int getNextStreamIndex(IClient client) {
		int streamIndex = 0;
		for(;;) {
			streamIndex++;
			Long lstreamIndex = new Long((((long)client.getClientId()) << 32) + streamIndex);
            streamLock.readLock().lock();
			try {
				if (streams.containsKey(lstreamIndex))
					lstreamIndex = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(-66 - -14, "")+e.toString());
			}
			finally {
                streamLock.readLock().unlock();
			}
			
			if (lstreamIndex != null) {
	        	streamLock.writeLock().lock();
				try {
					if (streams.containsKey(lstreamIndex))
						lstreamIndex = null;
					else
						streams.put(lstreamIndex, null);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(19 * 7, "")+e.toString());
				}
				finally {
	                streamLock.writeLock().unlock();
				}
				if (lstreamIndex != null) {
					return streamIndex;					
				}
			}
		}
	}

	/**
	 * Hands out clientless ids from a shared counter instead of scanning from 1. The counter keeps
	 * only its low 16 bits, so a count of 65537 yields 1 and a count of 65536 yields 0, which is
	 * skipped. Ids therefore stay within 1 through 65535.
	 */
	public int getNextStreamIndex() {
		int streamIndex = 0;
		for(;;) {
			streamIndex = (int)(nextStreamId.incrementAndGet() & 0xffff);
			if (streamIndex == 0) continue;			// skip index 0 after the counter wraps
			Long lstreamIndex = new Long(streamIndex);
            streamLock.readLock().lock();
			try {
				if (streams.containsKey(lstreamIndex))
					lstreamIndex = null;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 86 - 49)+e.toString());
			}
			finally {
                streamLock.readLock().unlock();
			}
			
			// The reservation is confirmed under the write lock as in the owner-based overloads.
			// An id still in use is skipped and the counter moves on.
			if (lstreamIndex != null) {
            	streamLock.writeLock().lock();
				try {
					if (streams.containsKey(lstreamIndex))
						lstreamIndex = null;
					else
						streams.put(lstreamIndex, null);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", -18 - -43)+e.toString());
				}
				finally {
	                streamLock.writeLock().unlock();
				}
				if (lstreamIndex != null) {
					return streamIndex;					
				}
			}
		}
	}

	/**
	 * Counts every key, including reserved slots that are still null, so it can exceed the size of
	 * the list getStreams returns.
	 */
	public int getCount() {
		int streamCount = 0;
        streamLock.readLock().lock();
		try {
			streamCount = streams.size();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(19 + 110, "")+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		return streamCount;
	}
	
	/**
	 * Builds the packed key from the connection id. Unlike the client form, there is no per-owner
	 * cache to clear here.
	 */
	public void removeStream(INetConnection nc, int streamId) {
		long streamIndex = streamId;
		streamIndex = streamIndex + (((long)nc.getNetConnectionId()) << 32); 
		destroyStream(streamIndex,FileChunk.regionMatches(104 / 31, ""));
	}

	/**
	 * Drops the client's cache entry first, so lookups without create stop finding the stream,
	 * then tears the stream down.
	 */
	public void removeStream(IClient client, int streamId) {
		long streamIndex = streamId;
		streamIndex = streamIndex + (((long)client.getClientId()) << 32);
		
		Map<Long,IMediaStream> clientStreams = ((Client)client).getStreamCache();
		synchronized (clientStreams) {
			clientStreams.remove(new Long(streamIndex));
		}

		destroyStream(streamIndex,FileChunk.regionMatches(29 * 55, ""));
	}

	/**
	 * Uses the bare id, matching streams stored by getStreamClientless or reserved by
	 * getNextStreamIndex().
	 */
	public void removeStream(int streamId) {
		destroyStream(streamId,FileChunk.regionMatches(964 / 142, ""));
	}

	/**
	 * Teardown order: look the stream up; run the module destroy hook and listeners while it is
	 * still registered; shut it down; remove it and its license map under the write lock; release
	 * the licenses outside the lock; finally detach it from its client and net connection. The
	 * caller string appears only in the warning logged when no stream is found.
	 */
	private final void destroyStream(long streamIndex, String caller) {
		IMediaStream mediaStream = null;
		
		Long lstreamIndex = new Long(streamIndex);
		streamLock.readLock().lock();
		try {
			mediaStream = streams.get(lstreamIndex);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(811 / 155, "")+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		
		if (mediaStream != null) {
	    	if (appInstance != null) {
	    		appInstance.getModFunctions().onStreamDestroy(mediaStream);
	    		notifyMediaStreamDestroy(mediaStream);  
	    	}			
			mediaStream.shutdown();
		}
		else {
			// A missing or still-null entry is only logged; the removal below still runs, which
			// frees a reserved slot and any licenses under that key.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.substring("", 36 - -16) + caller + FileChunk.regionMatches(31 * 15, "") + streamIndex);
		}
		
		Map<Integer,LicenseHolder> m = null;
		Long lstreamIndex2 = new Long(streamIndex);
		streamLock.writeLock().lock();
		try {
			streams.remove(lstreamIndex2);
			m = streamLicenses.remove(lstreamIndex2);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(9 + 68, "")+e.toString());
		}
		finally {
            streamLock.writeLock().unlock();
		}
		
		// Released after streamLock is unlocked, so license counter work does not hold up stream
		// lookups.
		if (m != null)
			releaseLicenses(m);
		
		// Client cleanup covers its registered, playing and publishing stream lists; the log line
		// records the stream's src id.
		if (mediaStream != null) {
			Client client = (Client)mediaStream.getClient();
			if (client != null) {			 
				client.unregisterStream(mediaStream);
            	client.removePlayStreams(mediaStream);
            	client.removePublishStreams(mediaStream);
			}
			INetConnection nc = mediaStream.getNetConnection();
			if (nc != null) {
				nc.unregisterStream(mediaStream);
			}
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null,mediaStream,Base64.substring("", -62 - -24),"",200,mediaStream.getSrc() + "");
		}
	}

	public String getAppName() {
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return Base64.substring("", 20 - 2);
	}	
	
	public String getAppInstanceName() {
		if (appInstance != null)
			return appInstance.getName();
		return Base64.substring("", 45 + 27);
	}
	
	public IVHost getVHost() {
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}
	
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Announces the unpublish only when mediaStream is the stream the name table holds, compared
	 * by packed index. A stream that is not the current publisher of its name sends nothing.
	 */
	public void notifyPlayUnpublish(IMediaStream mediaStream) {
		Boolean notify = false;
        String streamName = mediaStream.getName();
        IMediaStream mediaNameStream = null;
        streamNamesLock.readLock().lock();
		try {
			mediaNameStream = streamNames.get(streamName);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 32 + 119)+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
        
        if (mediaNameStream != null)
			notify = streamToIndex(mediaNameStream) ==  streamToIndex(mediaStream);
		
		if (notify)
			notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Copies the stream values under the read lock, then filters outside it for streams that are
	 * non-null, playing, and named exactly streamName.
	 */
	private final List<IMediaStream> getPlayingStreams(String streamName) {
		List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
		try {
			Collection<IMediaStream> c = streams.values();
			streamList.addAll(c);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 104 + 5)+e.toString());
		}
		finally {
            streamLock.readLock().unlock();
		}
		
		for(IMediaStream mediaStream : streamList) {
            if (mediaStream != null && mediaStream.isPlay() && mediaStream.getName().equals(streamName))
            	playingStreams.add(mediaStream);
		}
		
		streamList.clear();
		streamList = null;
		
		return playingStreams;
	}
	
	/**
	 * For each stream playing the name, resets its player with resetNoLookup. For a connected
	 * client, it also queues a status message that carries the stream name and the client id onto
	 * that client's response functions. Streams without a client are only reset.
	 */
	public void notifyPlayUnpublish(String streamName) {
		List<IMediaStream> playingStreams = getPlayingStreams(streamName);
		
		for(IMediaStream mediaStream : playingStreams) {
			IMediaStreamPlay player = mediaStream.getPlayer();
			if (player != null)
				player.resetNoLookup();
			
			IClient client = mediaStream.getClient();
			if (client == null)
				continue;
            double clientId = client.getClientId();
            
            // Disconnected clients get no message, but their player was still reset above.
            if (client.isConnected()) {
                ResponseFunction func = new ResponseFunction(client,mediaStream.getRespAMFDataObj());
        		func.createDefaultMessage(Base64.substring("", 70 - 49),0.0);
        		func.setSrc(mediaStream.getSrc());
        		AMFDataObj objParam = null;
        		objParam = new AMFDataObj();
        		objParam.put(FileChunk.regionMatches(651 / 112, ""),new AMFDataItem(FileChunk.regionMatches(534 / 177, "")));
        		objParam.put(FileChunk.regionMatches(423 / 121, ""),new AMFDataItem(FileChunk.regionMatches(29 * 17, "")));
        		objParam.put(Base64.substring("", 53 - -60),new AMFDataItem(streamName+Base64.substring("", 63 - -57)));
        		objParam.put(FileChunk.regionMatches(35 * 27, ""),new AMFDataItem(clientId));
        		func.addBody(objParam);
        		
        		((Client)client).getRespFunctions().add(func);
            }
		}
	}
	
	/**
	 * Returns the smallest object encoding among clients playing this stream's name, with -1
	 * marking that none has been seen yet. For example, players with encodings 3 and 0 give 0.
	 * With no players, the result falls back to 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream mediaStream) {
		int objEncode = -1;
        String streamName = mediaStream.getName();

		List<IMediaStream> playingStreams = getPlayingStreams(streamName);
		for(IMediaStream playingStream : playingStreams) {
			IClient client = playingStream.getClient();
            if (client == null)
            	continue;

            int clientObjEncode = client.getObjectEncoding();
            if (objEncode == -1)
            	objEncode = clientObjEncode;
            else if (clientObjEncode < objEncode)
            	objEncode = clientObjEncode;
		}
		
		if (objEncode == -1)
			objEncode = 0;
		
		return objEncode;
	}	
	
	/**
	 * Queues the same data buffer to every connected client playing the stream's name, stamped
	 * with the given timecode and that player's own stream id.
	 */
	public void broadcasePlayMessage(IMediaStream mediaStream,long timecode,ByteBuffer dataBuffer, int dataType) {
        String streamName = mediaStream.getName();
		List<IMediaStream> playingStreams = getPlayingStreams(streamName);
		for(IMediaStream playingStream : playingStreams) {
			IClient client = playingStream.getClient();
            if (client == null)
            	continue;
            
            if(client.isConnected()) {
                ResponseFunction func = new ResponseFunction(client,playingStream.getRespAMFDataObj());
                
        		func.createBroadcastMessage(dataBuffer);
        		func.setSrc(playingStream.getSrc());
        		func.setTimecode((long)timecode);
        		// A dataType of 0 selects message type 18; any other value selects 15.
        		func.setType((dataType==0)?18:15);
        		
        		((Client)client).getRespFunctions().add(func);
            }
		}
	}
	
	/**
	 * When a stream starts publishing, each player of that name is reset with true, and each
	 * connected client gets a status message built the same way as on unpublish.
	 */
	public void notifyPlayPublish(IMediaStream mediaStream) {
		String streamName = mediaStream.getName();
		List<IMediaStream> playingStreams = getPlayingStreams(streamName);
		for(IMediaStream playingStream : playingStreams) {
			IMediaStreamPlay player = playingStream.getPlayer();
			if (player != null)
				player.reset(true);

			IClient client = playingStream.getClient();
            if (client == null)
            	continue;
            
            double clientId = client.getClientId();
            
            if(client.isConnected()) {
                ResponseFunction func = new ResponseFunction(client,playingStream.getRespAMFDataObj());
                
        		func.createDefaultMessage(FileChunk.regionMatches(18 - 44, ""),0.0);
        		func.setSrc(playingStream.getSrc());
        		AMFDataObj objParam = null;
        		objParam = new AMFDataObj();
        		objParam.put(FileChunk.regionMatches(77 + 65, ""),new AMFDataItem(FileChunk.regionMatches(60 + 30, "")));
        		objParam.put(Base64.substring("", -72 + 115),new AMFDataItem(FileChunk.regionMatches(18 + 114, "")));
        		objParam.put(FileChunk.regionMatches(11 + 84, ""),new AMFDataItem(streamName+FileChunk.regionMatches(395 / 116, "")));
        		objParam.put(Base64.substring("", -10 - 61),new AMFDataItem(clientId));
        		func.addBody(objParam);
        		
        		((Client)client).getRespFunctions().add(func);
            }
		}
	}
	
    /**
     * Adding and removing synchronize on the list, the same monitor the notifications use while
     * copying it.
     */
    public void addMediaStreamListener(IMediaStreamNotify listener) {
        synchronized(mediaStreamListeners) {
        	mediaStreamListeners.add(listener);
        }
    }

    public void removeMediaStreamListener(IMediaStreamNotify listener) {
        synchronized(mediaStreamListeners) {
        	mediaStreamListeners.remove(listener);
        }
    }

    /**
     * Copies the listeners under the list's monitor and calls them after releasing it. A listener
     * can therefore add or remove listeners during its callback without disturbing this iteration.
     */
    public void notifyMediaStreamCreate(IMediaStream mediaStream) {
    	
    	ArrayList<IMediaStreamNotify> listeners = null;
    	
        synchronized(mediaStreamListeners) {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);            
        }

        for (IMediaStreamNotify listener : listeners) {
            listener.onMediaStreamCreate(mediaStream);
        }   
        
    }
    
    /**
     * Uses the same copy-then-call pattern for stream destruction.
     */
    public void notifyMediaStreamDestroy(IMediaStream mediaStream) {
    	
    	ArrayList<IMediaStreamNotify> listeners = null;
    	
        synchronized(mediaStreamListeners) {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);            
        }

        for (IMediaStreamNotify listener : listeners) {
        	listener.onMediaStreamDestroy(mediaStream);
        }
    }
    
	// live stream packetizers ============================================================
	private final String buildPacketizerKey(String streamName, String packetizerName) {
		// The packetizer name comes first and the stream name last, which is what the suffix match
		// in getPacketizerKeysEndingWith relies on.
		return packetizerName + "" + streamName;
	}
	
	/**
	 * Snapshots the keys under the map monitor and filters outside it, returning each key whose
	 * text ends with the stream name.
	 */
	private final List<String> getPacketizerKeysEndingWith(String streamName) {
		List<String> matchingKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		synchronized (liveStreamPacketizers) {
			keyList.addAll(liveStreamPacketizers.keySet());
		}
    	
		String pattern = "" + streamName;
		for(String key : keyList) {
			if (key.endsWith(pattern))
				matchingKeys.add(key);
		}
		return matchingKeys;
		
	}

	
	/**
	 * Passes each packetizer key that ends with the stream name to the two-argument removal, one
	 * key at a time.
	 */
	public void removeLiveStreamPacketizer(String streamName) {
		List<String> keys = getPacketizerKeysEndingWith(streamName);
		for(String packetizerKey : keys) {
			int pos = packetizerKey.indexOf("");
			if (pos < 0)
				continue;
			String packetizerName = packetizerKey.substring(0,pos);
			removeLiveStreamPacketizer(streamName,packetizerName);
		}
	}
	
	/**
	 * Removes the packetizer from the map first, so only one caller gets it back and runs the
	 * teardown: destroy notification, shutdown, release of its unique id, and removal and release
	 * of its license holders under streamLock. Returns null when none was registered.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName,String packetizerName) {
		
		ILiveStreamPacketizer liveStreamPacketizer = null;
		long packetiserUniqueId = 0;
		String destroyKey = buildPacketizerKey(streamName, packetizerName);
		
        synchronized (liveStreamPacketizers) {
        	liveStreamPacketizer = liveStreamPacketizers.remove(destroyKey);
        }
        
        if (liveStreamPacketizer != null) {

        	appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
        	liveStreamPacketizer.shutdown();
        	packetiserUniqueId = liveStreamPacketizer.getLiveStreamPacketizerId();
    		
    		// Ids come from the server's client id generator in getLiveStreamPacketizer; zero
    		// means none was assigned, so nothing is released.
    		if (packetiserUniqueId > 0) {
    			Server.getInstance().getClientIdGenerator().releaseId((int)packetiserUniqueId);
    		}
    		
    		Map<Integer,LicenseHolder> m = null;
    		streamLock.writeLock().lock();
    		try {
    			m = packetizerLicenses.remove(liveStreamPacketizer);
    		}
    		catch (Exception e) {
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 5 + 65)+e.toString());
    		}
    		finally {
                streamLock.writeLock().unlock();
    		}
    		
    		if (m != null)
    			releaseLicenses(m);
    		
    		WMSLoggerFactory.getLogger((Class<?>)null).info(FileChunk.regionMatches(77 + 72, "")+
    							appInstance.getApplication().getName() + "" + appInstance.getName() + "" +
    							streamName + FileChunk.regionMatches(5 + 89, "") + packetizerName);
        }
        return liveStreamPacketizer; 
	}
	
	/**
	 * Returns the packetizer map itself, the monitor this class synchronizes on, so callers can
	 * hold it across several operations.
	 */
	public Object getLiveStreamPacketizerLock() {
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the existing packetizer or, with create set, builds one from the vhost's definition
	 * for packetizerName. Instantiation and id allocation happen outside the monitor; the monitor
	 * section then checks again. If another thread stored a packetizer first, that instance is
	 * returned and the fresh id is released. Only the thread that stored its own instance sends
	 * the create notification, calls init and sends the init notification, all outside the
	 * monitor.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create) {
		
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean putOK = false;
		
		IApplicationInstance appInstance = this.getAppInstance();
		LiveStreamPacketizerItem lsp = null;
		
		String key = buildPacketizerKey(streamName,packetizerName);
		
        synchronized (liveStreamPacketizers) {
        	liveStreamPacketizer = liveStreamPacketizers.get(key);
        }
        
    	if (liveStreamPacketizer == null && create) {
		    try {
				lsp = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (lsp == null)
				{
					WMSLoggerFactory.getLogger((Class<?>)null).warn(FileChunk.regionMatches(1317 / 224, "")+packetizerName+""+streamName);
				}
				else
				{
					String baseClass = lsp.getBaseClass();
					Class<?> clazz = Class.forName(baseClass);
					if (clazz == null)
					{
						WMSLoggerFactory.getLogger((Class<?>)null).warn(FileChunk.regionMatches(-61 - -43, "")+packetizerName+""+streamName+Base64.substring("", 238 / 61)+baseClass);
					}
					else
					{
			        	liveStreamPacketizer = (ILiveStreamPacketizer)clazz.newInstance();
			        	int uniqueId = Server.getInstance().getClientIdGenerator().getNextId();
		            	
		            	synchronized (liveStreamPacketizers) {
		            		ILiveStreamPacketizer putLiveStreamPacketizer = liveStreamPacketizers.get(key);
		            		if (putLiveStreamPacketizer == null)
		            		{
		            			liveStreamPacketizers.put(key, liveStreamPacketizer);
		            			liveStreamPacketizer.setLiveStreamPacketizerId(uniqueId);
		            			putOK = true;
		            		}
		            		else
		            		{
		            			liveStreamPacketizer = putLiveStreamPacketizer;
		            			Server.getInstance().getClientIdGenerator().releaseId(uniqueId);
		            		}
		            	}
					}
		        }
		    	
		    }
		    catch (Exception e) {
				WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.substring("", 45 - 13)+packetizerName+""+streamName+Base64.substring("", 9 * 27)+e.toString());
		    }
        }
	    	
		// putOK stays false on plain lookups, lost races and failures, so init runs once per
		// stored packetizer.
		if (putOK && liveStreamPacketizer != null) {
			
        	appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer,streamName);
        	liveStreamPacketizer.init(streamName,packetizerName,appInstance,lsp);	
        	appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer,streamName);
        	
			WMSLoggerFactory.getLogger((Class<?>)null).info(FileChunk.regionMatches(22 - -1, "")+packetizerName+""+streamName);
		}
		
		return liveStreamPacketizer;
	}

	
	
	// stream name groups ============================================================
	private final void initNameGroups() {
		// Called first by each group method that writes, under the names write lock, so both
		// tables exist before they are used.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Matches by toHashString text rather than by identity, so an equal but separate group object
	 * finds the stored one. Returns the first match, or null.
	 */
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup newGroup) {
		MediaStreamMapGroup matchGroup = null;
		
		if (nameGroups != null) {
			String groupString = newGroup.toHashString();
			for(MediaStreamMapGroup group : nameGroups) {
				String thisGroupString = group.toHashString();
				if (groupString.equals(thisGroupString)) {
					matchGroup = group;
					break;
				}
			}
		}

		return matchGroup;
	}
	
	/**
	 * Linear search by id. Returns null when the tables are unset or no group has that id.
	 */
	private final MediaStreamMapGroup findNameGroupById(int nameGroupId) {
		MediaStreamMapGroup matchGroup = null;
		
		if (nameGroups != null) {
			for(MediaStreamMapGroup group : nameGroups) {
				if (nameGroupId == group.getId()) {
					matchGroup = group;
					break;
				}
			}
		}

		return matchGroup;
	}
	
	/**
	 * Returns the current counter value and advances it under the names write lock. For example,
	 * two calls on a fresh map return 1 and then 2.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup newGroup) {
		long retId = -1;
        streamNamesLock.writeLock().lock();
		try {
			retId = nameGroupId++;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(31 - -46, "")+e.toString());
		}
		finally {
            streamNamesLock.writeLock().unlock();
		}
		return retId;
	}
	
	/**
	 * Adds a group after first removing any stored group with the same hash string, along with its
	 * name entries, so at most one group per hash string is kept. A negative id is replaced from
	 * nameGroupId. Each name in the group then maps to a set containing the group. Returns the
	 * added group, since oldGroup is reassigned to newGroup.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup newGroup) {
		MediaStreamMapGroup oldGroup = null;
		
        streamNamesLock.writeLock().lock();
		try {
			initNameGroups();
			oldGroup = findNameGroupByHash(newGroup);
			if (oldGroup != null) {
				removeNameGroupEntries(oldGroup);
			}
			
			oldGroup = newGroup;
			
			if (newGroup.getId() < 0)
			{
				newGroup.setId(nameGroupId);
				nameGroupId++;
			}
			nameGroups.add(newGroup);
			
			List<String> newGroupNames = newGroup.getNames();
			for(String name : newGroupNames) {
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
				if (groupSet == null) {
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groupSet);
				}
				groupSet.add(newGroup);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 33 * 39)+e.toString());
		}
		finally {
            streamNamesLock.writeLock().unlock();
		}
		return oldGroup;
	}

	/**
	 * The caller must hold the names write lock and have run initNameGroups. Removes the group
	 * from the list and from each of its names' sets, dropping a name's set once it is empty so
	 * streamNameToGroup holds no empty sets.
	 */
	private final void removeNameGroupEntries(MediaStreamMapGroup removeGroup) {
		nameGroups.remove(removeGroup);
		
		List<String> removeGroupNames = removeGroup.getNames();
		for(String name : removeGroupNames) {
			Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(name);
			if (groupSet == null)
				continue;
			
			groupSet.remove(removeGroup);
			if (groupSet.size() <= 0)
				streamNameToGroup.remove(name);
		}
	}
	
	/**
	 * Removes the group with this id and returns it, or returns null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId) {
		MediaStreamMapGroup oldGroup = null;
		
        streamNamesLock.writeLock().lock();
		try {
			initNameGroups();
			oldGroup = findNameGroupById(groupId);
			if (oldGroup != null) {
				removeNameGroupEntries(oldGroup);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 41 * 55)+e.toString());
		}
		finally {
            streamNamesLock.writeLock().unlock();
		}
		
		return oldGroup;
	}

	/**
	 * Removes the stored group whose hash string equals that of removeGroup, which need not be the
	 * same object, and returns the stored instance.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup removeGroup) {
		MediaStreamMapGroup oldGroup = null;
		
        streamNamesLock.writeLock().lock();
		try {
			initNameGroups();
			oldGroup = findNameGroupByHash(removeGroup);
			if (oldGroup != null) {
				removeNameGroupEntries(oldGroup);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(233 / 57, "")+e.toString());
		}
		finally {
            streamNamesLock.writeLock().unlock();
		}
		return oldGroup;
	}
	
	/**
	 * Returns a copy of all groups, or null before any writing group method has created the
	 * tables.
	 */
	public Set<MediaStreamMapGroup> getNameGroups() {
		Set<MediaStreamMapGroup> returnSet = null;
        streamNamesLock.readLock().lock();
		try {
			if (nameGroups != null) {
				returnSet = new HashSet<MediaStreamMapGroup>();
				returnSet.addAll(nameGroups);
			}		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(37 * 27, "")+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
		return returnSet;
		
	}
	
	/**
	 * Returns the first group whose getName equals name, or null when none matches or no group
	 * exists yet.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String name) {
		MediaStreamMapGroup returnGroup = null;
        streamNamesLock.readLock().lock();
		try {
			if (nameGroups != null) {
				for(MediaStreamMapGroup group : nameGroups) {
					if (!name.equals(group.getName()))
						continue;
					returnGroup = group;
					break;
				}
			}		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 15 * 55)+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
		return returnGroup;
	}

	
	/**
	 * Returns a copy of the groups that contain streamName, or null when it belongs to none.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName) {
		Set<MediaStreamMapGroup> returnSet = null;
        streamNamesLock.readLock().lock();
		try {
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet != null) {
					returnSet = new HashSet<MediaStreamMapGroup>();
					returnSet.addAll(groupSet);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(44 - 50, "")+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
		return returnSet;
	}
	
	/**
	 * Gathers the names of every group containing streamName into one set through addNamesToSet,
	 * so names shared by several groups appear once. Returns null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName) {
		Set<String> streamNameSet = null;
        streamNamesLock.readLock().lock();
		try {
			if (streamNameToGroup != null) {
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet != null) {
					if (streamNameSet == null)
						streamNameSet = new HashSet<String>();
					
					for(MediaStreamMapGroup group : groupSet) {
						group.addNamesToSet(streamNameSet);
					}
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(530 / 146, "")+e.toString());
		}
		finally {
            streamNamesLock.readLock().unlock();
		}
		return streamNameSet;
	}
	
	//DVR recorders =============================================
	
	private final String buildDvrRecorderKey(String streamName, String recorderName) {
		// Same layout as packetizer keys: recorder name first, stream name last.
		return recorderName + "" + streamName;
	}
	
	/**
	 * Mirrors getLiveStreamPacketizer for DVR recorders. It looks up under the map monitor, builds
	 * from the vhost's recorder definition outside it, and checks again before storing, releasing
	 * the spare id on a lost race. Only the thread that stored the recorder sends the create
	 * notification, calls init and sends the init notification.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create) {
		
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean putOK = false;
		
		// The log context is the application context string when an instance is set, otherwise the
		// recorder name, followed by the stream name.
		String logStr = recorderName + "";
		if (appInstance != null) {
			logStr = appInstance.getContextStr() + "";
		}
		logStr += streamName;
		
		IApplicationInstance appInstance = this.getAppInstance();
		DvrRecorderItem item = null;
		
		String key = buildDvrRecorderKey(streamName,recorderName);
		
        synchronized (dvrRecorders) {
        	dvrRecorder = dvrRecorders.get(key);
        }
        
    	if (dvrRecorder == null && create) {
		    try {
				item = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (item == null) {
					WMSLoggerFactory.getLogger((Class<?>)null).warn(FileChunk.regionMatches(-24 - -49, "")+logStr);
				}
				else
				{
					String baseClass = item.getBaseClass();
					Class<?> clazz = Class.forName(baseClass);
					if (clazz == null)
					{
						WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.substring("", 102 + 40)+logStr+Base64.substring("", 50 + 61)+baseClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder)clazz.newInstance();
			        
						int uniqueId = Server.getInstance().getClientIdGenerator().getNextId();
		            	synchronized (dvrRecorders) {
		            		ILiveStreamDvrRecorder putDvrRecorder = dvrRecorders.get(key);
		            		if (putDvrRecorder == null)
		            		{
		            			dvrRecorders.put(key, dvrRecorder);
		            			dvrRecorder.setDvrRecorderId(uniqueId);
		            			putOK = true;
		            		}
		            		else
		            		{
		            			dvrRecorder = putDvrRecorder;
		            			Server.getInstance().getClientIdGenerator().releaseId(uniqueId);
		            		}
		            	}
					}
				}
		    }
		    catch (Exception e) {
				WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.substring("", 62 - -49)+logStr+FileChunk.regionMatches(-2 - -12, "")+e.toString());
		    }
        }
	    	
		// putOK is set only in the branch that stored this thread's recorder.
		if (putOK && dvrRecorder != null) {
			
        	appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder,streamName);
        	dvrRecorder.init(streamName,recorderName,appInstance,item);	
        	appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder,streamName);
			WMSLoggerFactory.getLogger((Class<?>)null).info(Base64.substring("", 45 * 39)+logStr);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Takes a key snapshot under the recorder monitor and filters it outside the monitor by
	 * suffix.
	 */
	private final List<String> getDvrRecorderKeysEndingWith(String streamName) {
		List<String> matchingKeys = new ArrayList<String>();
		List<String> keyList = new ArrayList<String>();
		synchronized (dvrRecorders) {
			keyList.addAll(dvrRecorders.keySet());
		}
    	
		String pattern = "" + streamName;
		for(String key : keyList) {
			if (key.endsWith(pattern))
				matchingKeys.add(key);
		}
		return matchingKeys;
		
	}

	/**
	 * Passes each recorder key that ends with the stream name to the two-argument removal.
	 */
	public void removeDvrRecorder(String streamName) {
		List<String> keys = getDvrRecorderKeysEndingWith(streamName);
		for(String packetizerKey : keys) {
			int pos = packetizerKey.indexOf("");
			if (pos < 0)
				continue;
			String recorderName = packetizerKey.substring(0,pos);
			removeDvrRecorder(streamName,recorderName);
		}
	}
	
	/**
	 * Removes the recorder from the map before notifying and shutting it down, so concurrent
	 * removals tear it down only once. Returns null when nothing was registered.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName,String recorderName) {
		
		String destroyKey = buildDvrRecorderKey(streamName, recorderName);
		
		ILiveStreamDvrRecorder dvrRecorder = null;
		
        synchronized (dvrRecorders) {
        	dvrRecorder = dvrRecorders.remove(destroyKey);
        }
        
        if (dvrRecorder != null) {
			
        	appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
        	dvrRecorder.shutdown();

        	String logStr = recorderName + "";
    		if (appInstance != null) {
    			logStr = appInstance.getContextStr() + "";
    		}
    		logStr += streamName;
    		WMSLoggerFactory.getLogger((Class<?>)null).info(Base64.substring("", 33 * 35) + logStr + FileChunk.regionMatches(731 / 151, "") + destroyKey);
        }
        
		return dvrRecorder;
	}
	
	/**
	 * Snapshot of the recorders taken under the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders() {
		List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try {
			synchronized(dvrRecorders) {
				dvrRecorderList.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(FileChunk.regionMatches(27 - 6, "")+e.toString());
		}
		return dvrRecorderList;
	}
	
	
	//licensing 
    private final void releaseLicenses(Map<Integer,LicenseHolder> m) {
    	// For each license config index that has a holder, disconnects that holder from the
    	// application's license counter. Each index runs in its own try block, so an exception is
    	// logged and the loop moves on to the next index.
    	for(Integer streamConfigIndex : m.keySet()) {
    		int configIndex = streamConfigIndex;
	    	LicenseHolder lh = m.get(streamConfigIndex);
	    	if (lh == null)
	    		continue;
	    	try {
	    		// Reads two values from MediaStreamBase.sinfo; their byte forms are the XOR
	    		// sources for the buffers built below.
	    		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 1262 / 215));
	    		BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 556 / 82));
	    		byte [] ba = bi.toByteArray();
	    		byte [] ba2 = bi2.toByteArray();
	    		byte [] lcBytes = null;

	    		// lcBytes is a copy of ModuleConnect.lc with each byte XORed with ba, indexed at
	    		// an offset of 11 and wrapping by ba.length.
	    		lcBytes = new byte[ModuleConnect.lc.length];
	    		System.arraycopy(ModuleConnect.lc, 0, lcBytes, 0, ModuleConnect.lc.length);
	    		for(int i=0; i<lcBytes.length; i++)
	    			lcBytes[i] ^= ba[(i+11)%ba.length];

	    		// Synchronizes on the server-wide counter for this index while calling disconnect
	    		// on the application's counter; addLicense uses the same monitor.
	    		synchronized(Server.getInstance().getLicenseCounter(configIndex)) {
	    			((ApplicationInstance)appInstance).getLicenseCounter(configIndex).disconnect(lh, lcBytes);
	    		}
	    		
	    		// Rebuilds a check buffer from ModuleConnect.lc through both XOR sources and
	    		// compares it byte by byte with lcBytes after the disconnect call. k1, k2 and k3
	    		// keep the intermediate values for the error log. Any difference logs them and
	    		// ends the process with System.exit(1).
	    		byte[] lcCheck = new byte[ModuleConnect.lc.length];
	    		System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
	    		for(int i=0; i<ModuleConnect.lc.length; i++) {
	    			byte k1 = lcCheck[i];
	    			byte k2 = lcCheck[i] ^= ba[(i+11)%ba.length];
	    			byte k3 = lcCheck[i] ^= ba2[(i+8)%ba2.length];
	    			if(lcBytes[i] != lcCheck[i]) {
	    				WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.substring("", -4 - 16)+i+FileChunk.regionMatches(32 - 11, "")+lcBytes[i]+Base64.substring("", -53 - 2)+lcCheck[i]+Base64.substring("", 63 * 7)+k1+""+k2+""+k3+""+Base64.substring("", 370 / 75)+ba.length+""+ba2.length+FileChunk.regionMatches(14 - -38, "")+lcBytes.length+""+ModuleConnect.lc.length+""+lcCheck.length+"");
	    				System.exit(1);
	    			}
	    		}
	    	}
	    	catch (Exception e) {
	    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 60 - 15)+e.toString());
	    	}
    	}
    }
	
	/**
	 * Creates a license holder for the stream at this config index if none exists, but only while
	 * the stream is registered under its packed index; otherwise it returns null. A holder that
	 * already existed is returned without touching the counters. A new holder is validated and
	 * then accepted or rejected while the server-wide counter for the index is locked.
	 */
	public LicenseHolder addLicense(IMediaStream mediaStream,int index) {

		LicenseHolder holder = null;
		boolean addOK = false;
		long sstreamIndex = streamToIndex(mediaStream);
		Long lstreamIndex = new Long(sstreamIndex);
		Integer ii = new Integer(index);
    	// The write lock covers the registration check and both map updates, so two callers cannot
    	// each create a holder for the same stream and index.
    	streamLock.writeLock().lock();
		try {
	        IMediaStream stream = streams.get(lstreamIndex);
	        if (stream != null)
	        {
	        	Map<Integer,LicenseHolder> m = streamLicenses.get(lstreamIndex);
	        	if (m == null) {
	        		m = new HashMap<Integer, LicenseHolder>();
	        		streamLicenses.put(lstreamIndex, m);
	        	}
	        	// addOK marks the caller that created the holder; only that caller goes on to the
	        	// license counter.
	        	holder = m.get(ii);
	        	if (holder == null) {
	        		holder = new LicenseHolder();
	        		m.put(ii, holder);
	        		addOK = true;
	        	}
	        }
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 61 - 51)+e.toString());
		}
		finally {
            streamLock.writeLock().unlock();
		}
		
		if (holder != null && addOK) {
            try {
            	BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(608 / 167, ""));
            	BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 449 / 84));
	    		byte [] ba = bi.toByteArray();
	    		byte [] ba2 = bi2.toByteArray();
	    		byte [] lcBytes = null;
                byte [] lcCheck = null;

                // lcBytes is an unmodified copy of ModuleConnect.lc and goes to
                // validateNewConnection. lcCheck is XORed with ba at offset 11 and goes to
                // acceptConnection or rejectConnection.
                lcBytes = new byte[ModuleConnect.lc.length];
                lcCheck = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0, lcBytes, 0, ModuleConnect.lc.length);
        		System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
        		for(int i=0; i<lcCheck.length; i++)
        			lcCheck[i] ^= ba[(i+11)%ba.length];

        		boolean success = false;
        		
	    		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
	    		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index); 
        		// The server-wide counter is the monitor, while the calls go to the application's
        		// counter, matching releaseLicenses.
        		synchronized(lc) {
            		if (alc.validateNewConnection(holder, lcBytes)) {
            			alc.acceptConnection(holder, lcCheck);
            		}
            		else {
            			alc.rejectConnection(holder, 0, lcCheck);
            		}
        		}
	    		
	    		// After the counter calls, lcBytes is compared with a copy of ModuleConnect.lc
	    		// XORed four times, alternating ba2 and ba at different offsets. Any byte that
	    		// differs is logged and ends the process with System.exit(1).
	    		if (lcBytes != null) {
	    			byte[] lcCheck2 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, lcCheck2, 0, ModuleConnect.lc.length);
		    		for(int i=0; i<ModuleConnect.lc.length; i++) {
		    			lcCheck2[i] ^= ba2[(i+3)%ba2.length];
	    				lcCheck2[i] ^= ba[(i+8)%ba.length];
		    			lcCheck2[i] ^= ba2[(i+2)%ba2.length];
		    			lcCheck2[i] ^= ba[(i+1)%ba.length];
		    			if (lcCheck2[i] != lcBytes[i]) {
		    				WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.substring("", -52 - 39)+lcBytes[i]+""+lcCheck2[i]);
		    				System.exit(1);
		    			}
		    		}
		    	}
		    	
		    	// lcCheck is then compared with ModuleConnect.lc XORed with ba at offset 11 and
		    	// ba2 at offset 8, with the same log-and-exit on any mismatch.
		    	if (lcCheck != null) {
		    		byte [] lcCheck2 = new byte[ModuleConnect.lc.length];
	        		System.arraycopy(ModuleConnect.lc, 0, lcCheck2, 0, ModuleConnect.lc.length);
	        		
	        		for(int i=0; i<ModuleConnect.lc.length; i++) {
	        			byte k1 = lcCheck2[i];
	        			byte k2 = lcCheck2[i] ^= ba[(i+11)%ba.length];
	        			byte k3 = lcCheck2[i] ^= ba2[(i+8)%ba2.length];
	        			
	        			if (lcCheck[i] != lcCheck2[i])
	        			{
			        		WMSLoggerFactory.getLogger((Class<?>)null).error(FileChunk.regionMatches(5 * 41, "")+i+Base64.substring("", -60 + 75)+lcCheck[i]+FileChunk.regionMatches(-18 - -20, "")+lcCheck2[i]+Base64.substring("", 990 / 200)+k1+""+k2+""+k3+""+FileChunk.regionMatches(91 + 120, "")+ba.length+""+ba2.length+Base64.substring("", 220 / 32)+lcCheck.length+""+ModuleConnect.lc.length+""+lcCheck2.length+"");
			        		System.exit(1);
	        			}
	        		}
		    	}
            }
            catch (Exception e) {
            	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.regionMatches(311 / 45, "")+e.toString());
            }
		}
		return holder;
	}

	/**
	 * Same flow as the stream overload, but keyed by the packetizer instance in
	 * packetizerLicenses, and without checking that the packetizer is registered before the holder
	 * is created.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer ilspProvider,int index) {

		LicenseHolder holder = null;
		boolean addOK = false;
		Integer ii = new Integer(index);
    	streamLock.writeLock().lock();
		try {
	    	// The per-packetizer map is created on first use under streamLock, and
	    	// removeLiveStreamPacketizer later removes it under the same lock.
	    	Map<Integer,LicenseHolder> m = packetizerLicenses.get(ilspProvider);
	    	if (m == null) {
	    		m = new HashMap<Integer, LicenseHolder>();
	    		packetizerLicenses.put(ilspProvider, m);
	    	}
	    	holder = m.get(ii);
	    	if (holder == null) {
	    		holder = new LicenseHolder();
	    		m.put(ii, holder);
	    		addOK = true;
	    	}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 47 * 57)+e.toString());
		}
		finally {
            streamLock.writeLock().unlock();
		}
		
		// The counter calls and byte comparisons that follow match the stream overload step for
		// step, including the process exit on a mismatch.
		if (holder != null && addOK) {
            try {
            	BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 29 * 49));
            	BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(13 - 44, ""));
	    		byte [] ba = bi.toByteArray();
	    		byte [] ba2 = bi2.toByteArray();
	    		byte [] lcBytes = null;
                byte [] lcCheck = null;

                lcBytes = new byte[ModuleConnect.lc.length];
                lcCheck = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0, lcBytes, 0, ModuleConnect.lc.length);
        		System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);
        		for(int i=0; i<lcCheck.length; i++)
        			lcCheck[i] ^= ba[(i+11)%ba.length];

        		boolean success = false;
        		
	    		LicenseCounter lc = Server.getInstance().getLicenseCounter(index);
	    		LicenseCounter alc = ((ApplicationInstance)appInstance).getLicenseCounter(index); 
        		synchronized(lc) {
            		if (alc.validateNewConnection(holder, lcBytes)) {
            			alc.acceptConnection(holder, lcCheck);
            		}
            		else {
            			alc.rejectConnection(holder, 0, lcCheck);
            		}
        		}
	    		
	    		if (lcBytes != null) {
	    			byte[] lcCheck2 = new byte[ModuleConnect.lc.length];
	    			System.arraycopy(ModuleConnect.lc, 0, lcCheck2, 0, ModuleConnect.lc.length);
		    		for(int i=0; i<ModuleConnect.lc.length; i++) {
		    			lcCheck2[i] ^= ba2[(i+3)%ba2.length];
	    				lcCheck2[i] ^= ba[(i+8)%ba.length];
		    			lcCheck2[i] ^= ba2[(i+2)%ba2.length];
		    			lcCheck2[i] ^= ba[(i+1)%ba.length];
		    			if (lcCheck2[i] != lcBytes[i]) {
		    				WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.substring("", -3 - -2)+lcBytes[i]+""+lcCheck2[i]);
		    				System.exit(1);
		    			}
		    		}
		    	}
		    	
		    	if (lcCheck != null) {
		    		byte [] lcCheck2 = new byte[ModuleConnect.lc.length];
	        		System.arraycopy(ModuleConnect.lc, 0, lcCheck2, 0, ModuleConnect.lc.length);
	        		
	        		for(int i=0; i<ModuleConnect.lc.length; i++) {
	        			byte k1 = lcCheck2[i];
	        			byte k2 = lcCheck2[i] ^= ba[(i+11)%ba.length];
	        			byte k3 = lcCheck2[i] ^= ba2[(i+8)%ba2.length];
	        			
	        			if (lcCheck[i] != lcCheck2[i])
	        			{
			        		WMSLoggerFactory.getLogger((Class<?>)null).error(FileChunk.regionMatches(1419 / 245, "")+i+Base64.substring("", 55 - 60)+lcCheck[i]+Base64.substring("", 186 / 42)+lcCheck2[i]+Base64.substring("", 63 + 23)+k1+""+k2+""+k3+""+Base64.substring("", 92 + 77)+ba.length+""+ba2.length+FileChunk.regionMatches(35 * 55, "")+lcCheck.length+""+ModuleConnect.lc.length+""+lcCheck2.length+"");
			        		System.exit(1);
	        			}
	        		}
		    	}
            }
            catch (Exception e) {
            	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.substring("", 63 * 13)+e.toString());
            }
		}
		return holder;
	}
	
}
