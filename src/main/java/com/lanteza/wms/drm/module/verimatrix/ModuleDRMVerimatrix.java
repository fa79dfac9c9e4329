/*
 * Encrypts Apple HLS (Cupertino) chunks for VOD and live streams with keys fetched through
 * VerimatrixUtils from a configured key server. onAppStart loads settings, builds the
 * stream-to-resource mapper and the pre-fetch cache, and starts a background pinger; onAppStop
 * stops the cache and the pinger. The two chunk hooks keep a VerimatrixSession in the index or
 * packetizer properties, map the stream to a resource, pick a key position from the chunk index,
 * and fetch keys from the cache. When ifFailFakeKey is set and no key can be had, chunks get
 * random key bytes and failLicenseURL instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*
 * Encrypts Cupertino (HLS) chunks for live and VOD streams with keys
 * obtained from a Verimatrix key server.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * Public string constants; none of them is read inside this class.
	 */
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Key length in bytes used for every placeholder and random fallback key.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false; 
	protected boolean useBackdoorURL = false; 
	protected String serverIpAddress = null;
	/**
	 * Key server port used when the application properties give none.
	 */
	protected int serverPort = 12684;
	protected boolean serverSecure = false; 
	/**
	 * When true, chunks that get no server key are given random key bytes and failLicenseURL so
	 * they are still encrypted.
	 */
	protected boolean ifFailFakeKey = false; 
	protected String failLicenseURL = FileChunk.regionMatches(9 + 30, "");
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Rotation period applied to resources whose own rotateInterval is negative; it is in the same
	 * unit as the chunk duration targets, and 0 means no rotation.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Position count given to resources whose own positionCount is negative.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, a VOD key position comes from the numeric HTTP session id instead of the chunk
	 * index.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, the first hook call for an index or packetizer asks the server to create the
	 * resource key file.
	 */
	protected boolean callCreate = false; 
	protected String streamToResourceMapperPath = Base64.substring("", 15 * 33);
	protected String cupertinoLiveStreamPacketizer = FileChunk.regionMatches(7 * 25, "");
	
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Fetches and caches keys; getKey and preFetchKey delegate to it, and ping trims it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Last ping result; it stays true if no ping ever runs or every ping throws.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress and serverAvailable, and the applied flag and key bytes of VOD chunk
	 * keys.
	 */
	protected Object lock = new Object();
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Chunk durations read in loadProperties; fillInResource divides the rotate interval by them.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	/**
	 * Created in loadProperties, so the fallback key paths depend on onAppStart having run.
	 */
	protected Random rnd = null;
	
	/**
	 * Refuses to build the module unless a license check passes: a string is derived from values
	 * in MediaStreamBase.sinfo, and it must contain two expected substrings.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
        try
        {
            String value1=(String)MediaStreamBase.sinfo.get("");
            BigInteger value3 = (BigInteger)MediaStreamBase.sinfo.get("");
            byte[] ta= value3.toByteArray();
            String s1 = RTMPRequestAdapter.fS(ta, value1);
            // Both checks must find their substring; a missing one throws at once.
            if (s1.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.substring("", 61 * 49)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            
            if (s1.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.substring("", 191 / 51)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
            	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch (LicensingException le)
        {
            throw le;
        }
        catch (Exception ex)
        {
          // Any other failure, such as a missing sinfo entry or a failed cast, is also reported as
          // a LicensingException.
          throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
      
	}
	
	/**
	 * Properties must be loaded before the pinger starts, because the pinger interval and server
	 * address come from them.
	 */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		getLogger().info(Base64.substring("", 107 + 85)+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadProperties();
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance) 
	{
		getLogger().info(Base64.substring("", 683 / 118)+appInstance.getContextStr()+"");
		// The cache is deactivated before the pinger stops, so a late ping only trims an inactive
		// cache.
		preFetchCache.deactivate();
		stopPinger();
	}

	/**
	 * VOD hook, called with a numeric reason. Reason 1 optionally creates the key file and records
	 * the key URL for position 0. Reason 2 puts a key URL and placeholder bytes into the chunk's
	 * encryption info. Reason 3 replaces the placeholder with the real key bytes.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo cupertinoEncInfo, long chunkIndex, int chunkHookReason)
	{
		// The first call for this index creates the session state, sets its token and stores it in
		// the index properties; later calls reuse it.
		VerimatrixSession sessionProp = (VerimatrixSession)cupertinoIndex.getProperties().get(FileChunk.regionMatches(25 * 27, ""));
		if (sessionProp == null)
		{
			sessionProp = new VerimatrixSession();
			sessionProp.token = FileChunk.regionMatches(96 - 29, "");
			cupertinoIndex.getProperties().put(FileChunk.regionMatches(488 / 100, ""), sessionProp);

			// A license is added once per new session state, and only when the HTTP session has a
			// stream.
			IMediaStream stream = httpSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// The mapper may return null for an unmapped stream; every reason branch then only logs,
		// or falls back to a fake key.
		VerimatrixResourceToStream resourceProps = streamToResource(cupertinoIndex.getStreamName(), httpSession);
		String sessionId = httpSession.getStreamName();
		
		switch (chunkHookReason)
		{
			case 1:
				if (resourceProps != null)
				{
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(FileChunk.regionMatches(20 - -63, "")+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(63 * 59, "") +
								     ((VerimatrixResource)resourceProps).id+Base64.substring("", -54 - 10)+resourceProps.positionCount+Base64.substring("", 43 * 59)+sessionProp.token);			
						createKey(((VerimatrixResource)resourceProps).id, resourceProps.positionCount, sessionProp.token);
					}
					
					// The key URL always comes from position 0; positions only vary in the
					// per-chunk URLs built under reason 2.
					long position = 0;
					VerimatrixResource resource = getKey(((VerimatrixResource)resourceProps).id, position, sessionProp.token);
					if (resource != null)
					{
						sessionProp.keyUrl = resource.keyUrl;
						getLogger().info(FileChunk.regionMatches(-49 - 30, "")+appInstance.getContextStr()+""+sessionId+Base64.substring("", 27 * 33)+resource.keyUrl);			
					}
					else
					{
						// Without a resource the session keeps a null keyUrl, so reason 2 takes
						// its fallback branch for every chunk.
						getLogger().warn(FileChunk.regionMatches(37 * 13, "")+appInstance.getContextStr()+""+sessionId+FileChunk.regionMatches(43 * 37, "")+position+Base64.substring("", 440 / 84));
					}
				}
				else
				{
					getLogger().warn(Base64.substring("", 792 / 230)+appInstance.getContextStr()+""+sessionId+FileChunk.regionMatches(5 * 49, ""));
				}
				break;
				
			case 2:
			{
				boolean needsKey = false;
				// A chunk can get a key URL only after reason 1 has stored keyUrl for this
				// session.
				if (resourceProps != null && sessionProp.keyUrl != null)
				{
					if (vodPerSessionKeys)
					{
						// In per-session mode a key is issued once, when the session state is new,
						// because needsKey starts true and is then cleared.
						needsKey = sessionProp.needsKey;
					}
					else
					{
						// With rotation, a key is issued on every vodChunks-th chunk counting from
						// 1. For example, with vodChunks 3, chunks 1, 4 and 7 need keys, and a
						// pending needsKey also forces one.
						needsKey = (resourceProps.rotateInterval > 0) ? (((chunkIndex-1) % resourceProps.vodChunks) == 0) || sessionProp.needsKey : sessionProp.needsKey;				
					}

					if (needsKey)
					{
						long position = 0;
						if (vodPerSessionKeys)
						{
							int intSessionId=0;
							// A session id that is not a number leaves intSessionId at 0, so
							// position 0 is used.
							try{intSessionId = Integer.parseInt(httpSession.getSessionId());}catch(Exception ex){}
							// For example, session id "17" with positionCount 4 gives position 1.
							position = intSessionId % resourceProps.positionCount;
						}
						else
						{
							// For example, with vodChunks 3 and positionCount 2, chunks 1 to 3 use
							// position 0, chunks 4 to 6 use position 1, and chunk 7 wraps back to
							// 0.
							position = (resourceProps.rotateInterval > 0) ? ((chunkIndex-1)/resourceProps.vodChunks) % resourceProps.positionCount : 0;			
						}
						
						// placeholder key bytes, the real key is set when the chunk response is built
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						// The player-facing key URL combines the session keyUrl, resource id,
						// token and position, joined by fixed literal pieces.
						String urlKeyStr = sessionProp.keyUrl+FileChunk.regionMatches(690 / 148, "") + ((VerimatrixResource)resourceProps).id + Base64.substring("", 1092 / 195) + sessionProp.token + FileChunk.regionMatches(9 * 19, "") + position;
										
						// This record travels with the encryption info to reason 3, which uses it
						// to fetch the matching key.
						VerimatrixKey keyProp = new VerimatrixKey();
						keyProp.applied=false;
						keyProp.resourceId = ((VerimatrixResource)resourceProps).id;
						keyProp.token = sessionProp.token;
						keyProp.position = position;
					    
						cupertinoEncInfo.setEncUrl(urlKeyStr);
						cupertinoEncInfo.setEncKeyBytes(keyBytes);
						cupertinoEncInfo.getProperties().setProperty(FileChunk.regionMatches(-46 - -54, ""), keyProp);
						// Clearing needsKey makes later chunks in per-session mode, or chunks off
						// a rotation boundary, reuse the key set here.
						sessionProp.needsKey = false;
						sessionProp.hasKey = true;

						if (debugLog)
							getLogger().info(Base64.substring("", 29 * 23)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(31 - 25, "")+ ((VerimatrixResource)resourceProps).id+FileChunk.regionMatches(630 / 185, "")+ position +FileChunk.regionMatches(75 - 25, "") + urlKeyStr);						
					}
				}
				else
				{
					getLogger().warn(Base64.substring("", 680 / 135)+appInstance.getContextStr()+""+sessionId+FileChunk.regionMatches(603 / 95, ""));
					// The fallback key here is random bytes from the shared SecureRandom, locked
					// because one instance serves all sessions.
					if (ifFailFakeKey)
					{
						byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
						synchronized (rnd)
						{
							rnd.nextBytes(keyBytes);	
						}

						cupertinoEncInfo.setEncUrl(failLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(keyBytes);
					    getLogger().warn(FileChunk.regionMatches(981 / 217, "")+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(55 + 118, "") + failLicenseURL);													
					}
				}
			}	
				break;
		
			// Reason 3 only acts on encryption info that reason 2 tagged with a VerimatrixKey.
			case 3:
			{
				if (resourceProps != null)
				{
					// Without this record, such as after the fake-key path, the chunk keeps
					// whatever key it already has.
					VerimatrixKey keyProp = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(FileChunk.regionMatches(-11 - 35, ""));
					if (keyProp != null)
					{
						boolean iffail = true;
						boolean needsKey = false;

						// The applied flag is read under the lock so that a key already set is not
						// fetched again.
						synchronized (lock)
						{
							needsKey = keyProp.applied == false;
						}
						if (needsKey)
						{
							VerimatrixResource resource = getKey(keyProp.resourceId, keyProp.position, keyProp.token);
							if (resource != null)
							{
								// A resource with null keyBytes counts as a failure and leaves
								// iffail true.
								if (resource.keyBytes == null)
								{
									getLogger().warn(Base64.substring("", 582 / 134)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(43 * 59, "")+keyProp.position +Base64.substring("", 49 * 23));
								}
								else
								{
									// Key bytes and the applied flag change together under the
									// lock, so a reader seeing applied also sees the real key.
									synchronized (lock)
									{
										cupertinoEncInfo.setEncKeyBytes(resource.keyBytes);
										keyProp.applied = true;
									}
									
									iffail = false;
									if (debugLog)
										getLogger().info(Base64.substring("", 809 / 134)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(19 * 59, "") + keyProp.resourceId +Base64.substring("", 509 / 132) + keyProp.position);
									// With rotation, the next position is fetched ahead so the
									// next boundary finds it in the cache; the modulo wraps it, so
									// position 3 of 4 pre-fetches 0.
									if (resourceProps.rotateInterval > 0)
										preFetchKey(((VerimatrixResource)resourceProps).id, (keyProp.position + 1) % resourceProps.positionCount, sessionProp.token);
								}
							}
							else
							{
								getLogger().warn(Base64.substring("", 2 + 72)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(-33 + 121, "")+keyProp.position + Base64.substring("", 1030 / 185));
							}
							
							// On failure, the fallback replaces both the URL and the key bytes,
							// and marks the key applied so later calls do not retry it.
							if (iffail && ifFailFakeKey)
							{
								byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
								synchronized (rnd)
								{
									rnd.nextBytes(keyBytes);									
								}

								synchronized (lock)
								{
									cupertinoEncInfo.setEncUrl(failLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(keyBytes);
									keyProp.applied = true;
								}
								
							    getLogger().warn(Base64.substring("", 339 / 108)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+FileChunk.regionMatches(1399 / 205, "") + failLicenseURL);												
							} 
						}
					}
				}
			}
				break;
		}				
	}

	
	/**
	 * Live hook. Reason 1 optionally creates the key file; reason 3 sets the chunk's key URL and
	 * bytes straight from the cached resource. Session state is per packetizer, so every chunk of
	 * a live stream shares one token and one rotation schedule.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String sessionId, CupertinoEncInfo cupertinoEncInfo, long chunkIndex, int chunkHookReason)
	{
		// The first call for a packetizer creates its session state, stores it in the packetizer
		// properties and adds a license.
		VerimatrixSession sessionProp = (VerimatrixSession)livePacketizer.getProperties().get(Base64.substring("", 50 - 43));
		if (sessionProp == null)
		{
			sessionProp = new VerimatrixSession();
			sessionProp.token = FileChunk.regionMatches(25 * 39, "");
			livePacketizer.getProperties().put(FileChunk.regionMatches(-65 - 13, ""), sessionProp);
			appInstance.getStreams().addLicense(livePacketizer, 6);
		}
		
		// Here the mapper gets the session id and the packetizer instead of an HTTP session.
		VerimatrixResourceToStream resourceProps = streamToResource(sessionId, livePacketizer);
		switch (chunkHookReason)
		{
			case 1:			
				if (resourceProps != null)
				{
					if (callCreate)
					{
						if (debugLog)
						{
							getLogger().info(Base64.substring("", 438 / 72)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+Base64.substring("", -20 - 63)+ ((VerimatrixResource)resourceProps).id+Base64.substring("", 33 - -12) + resourceProps.positionCount +FileChunk.regionMatches(1302 / 222, "") + sessionProp.token);
						}
						createKey(((VerimatrixResource)resourceProps).id, resourceProps.positionCount, sessionProp.token);
					}
				}
				else
				{
					getLogger().warn(Base64.substring("", 999 / 229)+appInstance.getContextStr()+""+sessionId+FileChunk.regionMatches(126 + 100, ""));
				}
				break;

			// Reason 3 covers both the key choice and the fallback.
			case 3:
			{
				boolean needsKey = false;
				boolean iffail = true;
				if (resourceProps != null)
				{
					// With liveChunks 2, chunks 1, 3 and 5 fetch keys; a failed fetch sets
					// needsKey, so the following chunk retries even off a boundary.
					needsKey = (resourceProps.rotateInterval > 0) ? (((chunkIndex-1) % resourceProps.liveChunks) == 0) || sessionProp.needsKey : sessionProp.needsKey;				
					if (needsKey)
					{
						// For example, chunk 5 with liveChunks 2 and positionCount 2 gives
						// ((5-1)/2)%2 = 0.
						long position = (resourceProps.rotateInterval > 0) ? ((chunkIndex-1)/resourceProps.liveChunks) % resourceProps.positionCount : 0;
						VerimatrixResource resource = getKey(((VerimatrixResource)resourceProps).id, position, sessionProp.token);
						if (resource == null)
						{
						    getLogger().warn(FileChunk.regionMatches(-19 - -22, "")+appInstance.getContextStr()+""+sessionId+""+chunkIndex+Base64.substring("", -15 - 11) + position +Base64.substring("", 683 / 105));
							// A missing resource leaves the chunk without a key from this call and
							// asks for a retry on the next chunk.
							sessionProp.needsKey = true;
						}
						else if (resource.encUrl == null || resource.keyBytes == null)
						{
						    getLogger().warn(Base64.substring("", 7 - 50)+appInstance.getContextStr()+""+sessionId+""+chunkIndex+Base64.substring("", -45 - -54) + position +Base64.substring("", 1044 / 246) + resource.encUrl+"" + resource.keyBytes);
							// A resource missing its URL or its bytes is treated like a failed
							// fetch.
							sessionProp.needsKey = true;
						}
						else
						{
							// A live resource carries its own encUrl, unlike VOD, where the URL is
							// built from the session keyUrl.
							cupertinoEncInfo.setEncUrl(resource.encUrl);
							cupertinoEncInfo.setEncKeyBytes(resource.keyBytes);
							sessionProp.needsKey = false;
							sessionProp.hasKey = true;
							iffail = false;
							// The next position is pre-fetched so the following rotation boundary
							// is served from the cache.
							if (resourceProps.rotateInterval > 0)
								preFetchKey(((VerimatrixResource)resourceProps).id, (position + 1) % resourceProps.positionCount, sessionProp.token);

							if (debugLog)
							    getLogger().info(FileChunk.regionMatches(70 + 25, "")+appInstance.getContextStr()+""+sessionId+""+chunkIndex+Base64.substring("", 59 - 20)+ ((VerimatrixResource)resourceProps).id+FileChunk.regionMatches(49 * 37, "")+ position + Base64.substring("", 406 / 77)+resource.encUrl);
						}
					}
				}
									
				// The fake key is used only while the packetizer has never received a real key;
				// once hasKey is true, failures add no fallback.
				if (iffail && !sessionProp.hasKey && ifFailFakeKey)
				{
					byte[] keyBytes = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(keyBytes);	
					}

					cupertinoEncInfo.setEncUrl(failLicenseURL);
					cupertinoEncInfo.setEncKeyBytes(keyBytes);
				    getLogger().warn(FileChunk.regionMatches(48 + 31, "")+appInstance.getContextStr()+""+sessionId+""+chunkIndex+Base64.substring("", 568 / 105) + failLicenseURL);													
				} 
			}
				break;
		}		
	}
	
	/*
	 * Server helper methods
	 */
	private final boolean hasServerAddress()
	{
		// The address is read under the lock, as isServerAvailable reads it.
		synchronized (lock)
		{
			return serverIpAddress != null;				
		}
	}
	
	/**
	 * True only when an address is configured and the last completed ping got a 2xx response.
	 */
	public boolean isServerAvailable()
	{
		synchronized (lock)
		{
			return serverIpAddress != null && serverAvailable;				
		}
	}
	
	/*
	 * Helper methods
	 */
	private final void loadProperties()
	{	
	    // This SecureRandom is created before any chunk hook can use rnd for fallback keys.
	    rnd = new SecureRandom();
	    
		WMSProperties appProps = appInstance.getProperties();
        // Each setting keeps the field's default when the application property is absent.
        serverIpAddress = appProps.getPropertyStr(Base64.substring("", 25 * 53), serverIpAddress);
        serverPort = appProps.getPropertyInt(Base64.substring("", -44 - 26), serverPort);
        serverSecure = appProps.getPropertyBoolean(Base64.substring("", 76 + 72), serverSecure);
        
        // With no address, ping does nothing and isServerAvailable stays false.
        if (serverIpAddress==null)
        	getLogger().warn(Base64.substring("", 3 * 47)+appInstance.getContextStr()+FileChunk.regionMatches(39 - -39, ""));
        
        requestTimeout = appProps.getPropertyInt(Base64.substring("", -95 + 100), requestTimeout);
        pingTimeout = appProps.getPropertyInt(FileChunk.regionMatches(27 * 53, ""), pingTimeout);
        pingInterval = appProps.getPropertyInt(FileChunk.regionMatches(-7 - 48, ""), pingInterval);
        ifFailFakeKey = appProps.getPropertyBoolean(Base64.substring("", 665 / 220), ifFailFakeKey);
        failLicenseURL = appProps.getPropertyStr(FileChunk.regionMatches(39 * 13, ""), failLicenseURL);
        callCreate = appProps.getPropertyBoolean(FileChunk.regionMatches(81 - 6, ""), callCreate);
        keyRotateInterval = appProps.getPropertyInt(Base64.substring("", 398 / 69), keyRotateInterval);
        defaultPositionCount = appProps.getPropertyInt(FileChunk.regionMatches(-33 - 47, ""), defaultPositionCount);
        vodPerSessionKeys = appProps.getPropertyBoolean(FileChunk.regionMatches(40 + 76, ""), vodPerSessionKeys);     
        cupertinoLiveStreamPacketizer = appProps.getPropertyStr(Base64.substring("", 23 * 59), cupertinoLiveStreamPacketizer);
        // Both chunk targets must be read before any resource is filled in, because fillInResource
        // divides by them.
        liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
        vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
        
        debugLog = appProps.getPropertyBoolean(FileChunk.regionMatches(49 - -60, ""), debugLog);
        useBackdoorURL = appProps.getPropertyBoolean(Base64.substring("", 107 - 85), useBackdoorURL);
        // These flags are only ever switched on here, and they are static in VerimatrixUtils, so
        // one application enabling them affects all others.
        if (debugLog)
        	VerimatrixUtils.debugLog = true;
        if (useBackdoorURL)
        	VerimatrixUtils.useBackdoorURL = true;
        
        // first try to load mapper from app property
        String mapperClassName = appProps.getPropertyStr(FileChunk.regionMatches(-7 - 60, ""), null);
        if (mapperClassName != null)
        {
        	try 
        	{
        		Class cls = Class.forName(mapperClassName);
        		if (cls != null)
        		{
        			// The class needs a public no-argument constructor; any failure here is
        			// logged, and the built-in mapper is used instead.
        			streamToResourceMapper = (IVerimatrixStreamToResourceMapper)cls.newInstance();
        		}
        		else
        			getLogger().warn(FileChunk.regionMatches(482 / 125, "")+appInstance.getContextStr()+Base64.substring("", -43 - 42)+mapperClassName);						
			} 
        	catch (Exception e) 
			{
			    getLogger().error(Base64.substring("", -15 - -1)+appInstance.getContextStr()+Base64.substring("", -64 - 1)+e.toString());						
			}        	
        }
        
        // Otherwise use built-in mapper
        if (streamToResourceMapper == null)
        {
            // The map path may hold variables filled from the virtual host name and home path and
            // the application and instance names.
            VerimatrixStreamToResourceMapper tmp = new VerimatrixStreamToResourceMapper();
	        streamToResourceMapperPath = appProps.getPropertyStr(Base64.substring("", 74 + 53), streamToResourceMapperPath);
	        Map<String, String> metaMap = new HashMap<String, String>();
	        metaMap.put(FileChunk.regionMatches(61 - -30, ""), appInstance.getVHost().getName());
	        metaMap.put(Base64.substring("", 10 + 29), appInstance.getVHost().getHomePath());
	        metaMap.put(Base64.substring("", -56 - -55), appInstance.getApplication().getName());
	        metaMap.put(Base64.substring("", 19 * 19), appInstance.getName());
	        
	        streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, metaMap);
	        tmp.setMapPath(streamToResourceMapperPath);
	        streamToResourceMapper = tmp;
        }
				        
        // setup pre-fetching cache
        preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
        // Cached keys are trimmed after one and a half rotation periods; for example, an interval
        // of 20000 gives 30000.
        preFetchCache.setTrimTimeout(keyRotateInterval*3/2);
        
        // The mapper is initialised last, after the map path is set.
        if (streamToResourceMapper != null)
        	streamToResourceMapper.init(appInstance);
 	}
	
    public void startPinger()
    {
    	// With a non-positive interval no pinger runs, so serverAvailable keeps its last value and
    	// the cache is never trimmed by ping.
    	if (pingInterval > 0)
    	{
	        pinger = new VerimatrixPinger();
	        pinger.setName(Base64.substring("", -31 - -52));
	        pinger.setDaemon(true);
	        pinger.setModule(this);
	        pinger.setInterval(pingInterval);
	        pinger.start();
    	}
    }

    public void stopPinger()
    {
    	if (pinger != null)
    		pinger.doStop();
        // The field is cleared even when no pinger existed, so a later startPinger starts fresh.
        pinger = null;
    }
	
	public void ping()
	{	
		// Without an address no request is sent, but the cache is still trimmed below.
		if (hasServerAddress())
		{
			try 
			{
				VerimatrixKeyResponse response = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized (lock)
				{
					// Only a completed ping changes availability; a thrown exception leaves the
					// previous value.
					serverAvailable = response.code >= 200 && response.code < 300;				
				}
			} 
			catch (Exception e) 
			{
			}
		}
		
		// Trimming runs on every ping, and its errors are swallowed so the pinger keeps running.
		try
		{
			preFetchCache.trim();			
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Returns the server response, or null if the request threw.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionToken)
	{
		VerimatrixKeyResponse response = null;
		try 
		{
			response = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionToken, positionCount);
		} 
		catch (Exception e) 
		{
		}
		return response;
	}
	
	public void preFetchKey(long resourceId, long resourcePosition, String sessionToken)
	{
		preFetchCache.preFetchKey(resourceId, resourcePosition, sessionToken);
	}
	
	/**
	 * Keys come from the pre-fetch cache; callers treat a null result as a failed fetch.
	 */
	public VerimatrixResource getKey(long resourceId, long resourcePosition, String sessionToken)
	{
		return preFetchCache.getKey(resourceId, resourcePosition, sessionToken);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream mapInfo = null;
		
		// Only non-null mappings are filled with defaults and chunk counts.
		mapInfo = streamToResourceMapper.streamToResource(streamName, httpSession);
		if (mapInfo != null)
		{
			fillInResource(mapInfo);
		}
		
		return mapInfo;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer)
	{
		VerimatrixResourceToStream mapInfo = null;
		
		mapInfo = streamToResourceMapper.streamToResource(streamName, livePacketizer);
		if (mapInfo != null)
		{
			fillInResource(mapInfo);
		}

		return mapInfo;
	}
	
	/**
	 * Replaces negative position counts and rotate intervals with the module defaults, then
	 * converts the rotate interval into a chunk count for live and for VOD. For example, an
	 * interval of 30000 with a target of 10000 gives 3 chunks, and an interval of 5000 gives 0,
	 * which is raised to 1.
	 */
	public void fillInResource(VerimatrixResourceToStream resource) 
    {
 		if (resource.positionCount < 0)
 			resource.positionCount = defaultPositionCount;
 		if (resource.rotateInterval < 0)
 			resource.rotateInterval = keyRotateInterval;
 		
 		// With no rotation both counts stay 0; the hooks only divide by them when rotateInterval
 		// is positive.
 		resource.liveChunks = 0;
 		resource.vodChunks = 0;

 		if (resource.rotateInterval > 0)
 		{
	 		resource.liveChunks = resource.rotateInterval / liveChunkDurationTarget;
	 		if (resource.liveChunks <= 0)
	 			resource.liveChunks= 1;

	 		resource.vodChunks = resource.rotateInterval / vodChunkDurationTarget;
	 		if (resource.vodChunks <= 0)
	 			resource.vodChunks = 1;
 		}              
    }
	
	/**
	 * Per-chunk record linking VOD reason 2 to reason 3.
	 */
	class VerimatrixKey
	{
		/**
		 * Set once real or fallback key bytes have been put into the chunk's encryption info.
		 */
		boolean applied = false;
		long resourceId = -1;
		long position = 0;
		String token = null;
	}
	
	/**
	 * Per-index or per-packetizer state shared across all of its chunks.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;
		String token = null;
		/**
		 * Starts true, so the first chunk handled always gets a key, even off a rotation boundary.
		 */
		boolean needsKey = true;
		boolean hasKey = false;
	}
}
