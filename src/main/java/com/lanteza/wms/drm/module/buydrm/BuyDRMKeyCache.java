/*
 * Resolves PlayReady key information for a stream request and keeps it in an in-memory map. The
 * request identifier is mapped to an alias, either by the module's stream-name-to-key-info
 * callback or by the module's stream map file. On a cache miss, the alias is parsed into key id,
 * content id and media id, and any generated or substituted values are filled in. The key service
 * is then called and the result is cached. Every access to the map happens under the lock taken
 * from the module. trim() evicts entries unused past the timeout, and clearCache() empties the
 * map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	
	/**
	 * Indexes into the array returned by parseAlias; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	    
	/**
	 * Keyed by the hash key built in lookupKey; read and written only while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds an entry may go unread before trim removes it; the constructor replaces this
	 * initial value with the module's, and a value of zero or less stops lookupKey from storing
	 * new entries.
	 */
	private int cacheTimeout = 1800000;
	/**
	 * Replaced by the module's own lock in the constructor, so cache access is serialized with
	 * everything else the module guards with that object.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Copies the lock, debug flag, timeout and app instance once, so later changes made on the
	 * module are not seen here.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Status stays STATUS_UNKNOWN when there is no map-file registry, map-file pointer or map
	 * file, or when the alias is blank. STATUS_NOMAPENTRY means no mapping was found and
	 * STATUS_ERROR means an id could not be resolved. STATUS_KEYREQUESTFAILURE covers a null or
	 * non-2xx service reply, and STATUS_SUCCESS a cache hit or an accepted reply.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String identifier, HTTPStreamerSessionSmoothStreamer httpStreamerSession, String streamName)
	{
		BuyDRMKeyCacheResponse keyCacheResponse = new BuyDRMKeyCacheResponse();
		
		BuyDRMKeyInfo bdki = null;
		BuyDRMStreamNameMapMatch streamMapMatch = null;
		
		// look for key map match
		IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo = module.getStreamNameToKeyInfo();
		// The callback takes precedence over map files; its BuyDRMKeyInfo's toString becomes the
		// alias that parseAlias later splits, and wildcardMatches stays null on this path.
		if(getStreamNameToKeyInfo != null)
		{
			bdki = getStreamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, identifier, httpStreamerSession);
			if(bdki == null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse;
			}
			
			streamMapMatch = new BuyDRMStreamNameMapMatch();
			streamMapMatch.pattern = identifier;
			streamMapMatch.alias = bdki.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles buyDRMStreamNameMapFiles = BuyDRMStreamNameMapFiles.getInstance();
			
			if(buyDRMStreamNameMapFiles == null)
				return keyCacheResponse;
			
			if(module.getStreamMapFilePtr() == null)
				return keyCacheResponse;
			
			BuyDRMStreamNameMapFile streamMapFile = buyDRMStreamNameMapFiles.getMapFile(module.getStreamMapFilePtr());

			if(streamMapFile == null)
				return keyCacheResponse;
			
			streamMapMatch = streamMapFile.findMap(identifier);
			
			if(streamMapMatch == null)
			{
				keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyCacheResponse; 
			}
		}
		
		// look for key cached
		String hashKey = streamName + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + identifier + "" + streamMapMatch.alias;
		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(1439 / 235, "") + this.appInstance.getContextStr() + Base64.substring("", 59 - 22) + hashKey);

		// Taken before the lookup; a hit refreshes the entry's timecode under the lock so trim
		// treats it as recently used, and a new entry is stamped with the same value.
		long timecode =  System.currentTimeMillis();
		BuyDRMKeyCacheEntry buyDRMKeyCacheEntry = null;

		synchronized(lock)
		{
			buyDRMKeyCacheEntry = entries.get(hashKey);
			if(buyDRMKeyCacheEntry!=null)
				buyDRMKeyCacheEntry.timecode = timecode;
		}
		
		if(buyDRMKeyCacheEntry != null)
		{
			keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyCacheResponse.setKeyInfo(buyDRMKeyCacheEntry.getKeyInfo());
			keyCacheResponse.setContentId(buyDRMKeyCacheEntry.getContentId());
			keyCacheResponse.setMediaId(buyDRMKeyCacheEntry.getMediaId());

			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(32 + 98, "") + this.appInstance.getContextStr() + FileChunk.regionMatches(-8 - 18, "") + buyDRMKeyCacheEntry.getKeyInfo().getKeyIdAsString() + FileChunk.regionMatches(116 + 105, "") + buyDRMKeyCacheEntry.getContentId() + Base64.substring("", 41 + 63) + buyDRMKeyCacheEntry.getMediaId());

			return keyCacheResponse;
		}
		else
		{
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.substring("", 53 * 59) + this.appInstance.getContextStr() + Base64.substring("", 100 - 70));

			// do a lookup
			String entryData[] = parseAlias(streamMapMatch.alias);
			
			if(entryData != null)
			{

				if(debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(29 - -51, "") + this.appInstance.getContextStr() + Base64.substring("", 27 - 4) + entryData[0] + Base64.substring("", 1250 / 198) + entryData[1] + FileChunk.regionMatches(125 + 71, "") + entryData[2]);

				// generated random ids are never cached
				boolean generatedKeyID = false;
				
				// One marker replaces the key id with the module's shared-secret id for this
				// identifier, and another with a random id that also marks the result as
				// uncacheable. A third marker is rejected as an error before any service call.
				if(entryData[ALIASMATCH_KEYID].indexOf(FileChunk.regionMatches(51 * 51, ""))>=0)
					entryData[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, identifier));
				else if(entryData[ALIASMATCH_KEYID].indexOf(FileChunk.regionMatches(117 + 99, ""))>=0)
				{
					entryData[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, identifier));
					generatedKeyID = true;
				}
				else if(entryData[ALIASMATCH_KEYID].indexOf(Base64.substring("", 39 * 25))>=0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(FileChunk.regionMatches(-55 - 46, "") + entryData[ALIASMATCH_KEYID]);
					return keyCacheResponse;
				}

				
				// Resolved after the key id, so the copy marker picks up the final key id rather
				// than an unresolved marker.
				if(entryData[ALIASMATCH_CONTENTID].indexOf(Base64.substring("", 35 - 43))>=0)
					entryData[ALIASMATCH_CONTENTID] = entryData[ALIASMATCH_KEYID];
				else if(entryData[ALIASMATCH_CONTENTID].indexOf(FileChunk.regionMatches(51 * 17, ""))>=0)
					entryData[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, identifier));
				else if(entryData[ALIASMATCH_CONTENTID].indexOf(Base64.substring("", 31 * 37))>=0)
				{
					entryData[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, identifier));
					generatedKeyID = true;
				}
				else if(entryData[ALIASMATCH_CONTENTID].indexOf(FileChunk.regionMatches(1 + 46, ""))>=0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(FileChunk.regionMatches(-44 - 46, "") + entryData[ALIASMATCH_CONTENTID]);
					return keyCacheResponse;
				}


				// The media id is expanded against a copy of the module env map, extended with the
				// identifier and the resolved key id. It also gets the identifier's path parts
				// numbered from 1 (or the whole identifier when there is no delimiter) and the
				// wildcard captures numbered from 1. For example, with a "/" delimiter, "a/b/c"
				// yields three numbered parts.
				if(entryData[ALIASMATCH_MEDIAID].indexOf(Base64.substring("", 46 + 89))>=0)
				{
					Map envMap = module.copyEnvMap();
					envMap.put(Base64.substring("", 418 / 94), identifier);
					envMap.put(Base64.substring("", 101 + 115), entryData[ALIASMATCH_KEYID]);
					String pathDelimiter = module.getPathDelimiter();
					int pos = identifier.indexOf(pathDelimiter);
					
					if(pos>=0)
					{
						// split path and copy parts to env vars
						String idparts[] = identifier.split("" + pathDelimiter + "");
						for(int i=0;i<idparts.length;i++)
							envMap.put(Base64.substring("", 23 * 9) + (i + 1), idparts[i]);
					}
					else
						envMap.put(Base64.substring("", 122 + 123), identifier);
	
					if(streamMapMatch.wildcardMatches != null)
					{
						int wcount = 0;
						for(String wcMatch : streamMapMatch.wildcardMatches)
						{
							envMap.put(Base64.substring("", 870 / 159) + (wcount + 1), wcMatch);
							wcount++;
						}
					}
					
					entryData[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(entryData[ALIASMATCH_MEDIAID], envMap);
				}

				// A marker still present after expansion means the media id could not be built, so
				// the request is refused with STATUS_ERROR instead of being sent.
				int pos = entryData[ALIASMATCH_MEDIAID].indexOf(FileChunk.regionMatches(849 / 154, ""));

				if(pos>=0)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyCacheResponse.setStatusStr(FileChunk.regionMatches(-55 - 23, "") + entryData[ALIASMATCH_MEDIAID]);
					return keyCacheResponse;
				}
				
				if(debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(75 + 90, "") + this.appInstance.getContextStr() + Base64.substring("", 23 + 122) + entryData[0] + FileChunk.regionMatches(55 * 39, "") + entryData[1] + Base64.substring("", 21 * 33) + entryData[2] + Base64.substring("", 356 / 55) + HTTPStreamerUtils.urlEncode(entryData[2]));

				int requestTimeout = module.getRequestTimeout();
				
				// The media id is URL-encoded for the request, while the key id and content id go
				// as resolved.
				BuyDRMKeyResponse buyDRMKeyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(entryData[ALIASMATCH_MEDIAID]), entryData[ALIASMATCH_KEYID], entryData[ALIASMATCH_CONTENTID], requestTimeout);

				if(buyDRMKeyResponse == null)
				{
					keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					keyCacheResponse.setStatusStr(FileChunk.regionMatches(549 / 180, ""));
					return keyCacheResponse;
				}
				else
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(19 * 41, "") + this.appInstance.getContextStr() + FileChunk.regionMatches(23 - 36, "") + buyDRMKeyResponse.toString());

					// Only 2xx codes are accepted: checksum and content key are Base64-decoded and
					// the key id is hex-decoded into the PlayReadyKeyInfo.
					if(buyDRMKeyResponse.getCode() >= 200 && buyDRMKeyResponse.getCode() < 300)
					{

						PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
						keyInfo.setChecksum(Base64.decode(buyDRMKeyResponse.getKeyChecksum()));
						keyInfo.setKeyId(BufferUtils.decodeHexString(buyDRMKeyResponse.getKeyId().replace("", "")));
						keyInfo.setLicenseURL(buyDRMKeyResponse.getLicenseURL());
						keyInfo.setContentKey(Base64.decode(buyDRMKeyResponse.getContentKey()));
						
						keyCacheResponse.setKeyInfo(keyInfo);
						keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
						keyCacheResponse.setContentId(entryData[ALIASMATCH_CONTENTID]);
						keyCacheResponse.setMediaId(entryData[ALIASMATCH_MEDIAID]);
						
						// The entry is stored after the service call without rechecking the map,
						// so concurrent misses for one hash key each call the service and the last
						// put wins.
						if(!generatedKeyID && cacheTimeout>0)
						{
							
							buyDRMKeyCacheEntry = new BuyDRMKeyCacheEntry();
							buyDRMKeyCacheEntry.setContentId(entryData[ALIASMATCH_CONTENTID]);
							buyDRMKeyCacheEntry.setMediaId(entryData[ALIASMATCH_MEDIAID]);
							buyDRMKeyCacheEntry.setKeyInfo(keyInfo);
							buyDRMKeyCacheEntry.setTimecode(timecode);

							synchronized(lock)
							{
								entries.put(hashKey, buyDRMKeyCacheEntry);
							}
							
						}

					}
					else
					{
						keyCacheResponse.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyCacheResponse.setStatusStr(Base64.substring("", 120 / 39) + buyDRMKeyResponse.getCode() + FileChunk.regionMatches(-31 - -48, "") + buyDRMKeyResponse.getErrorStr());
						return keyCacheResponse;
					}
				}
				
			}
			
		}
		
		return keyCacheResponse;
	}

	
	
	/**
	 * Trims the alias and strips one leading and one trailing character when both wrapper markers
	 * are present. It then splits the rest into key/value pairs and matches keys
	 * case-insensitively to the three fields. Pairs with no separator, or with the separator
	 * first, are skipped, and unknown keys are ignored. A later duplicate overwrites an earlier
	 * one. Fields not named keep their defaults, and null is returned when nothing is left after
	 * trimming.
	 */
	private final String[] parseAlias(String alias)
	{
		String entryData[] = null;
		
		if(alias != null)
		{
			alias = alias.trim();
			if(alias.length()>0)
			{
				if(alias.startsWith("") && alias.endsWith(""))
				{
					alias = alias.substring(1, alias.length()-1);
					alias = alias.trim();			
				}
				
				if(alias.length()>0)
				{
					entryData = new String[ALIASMATCH_TOTAL];
					entryData[ALIASMATCH_KEYID] = "";
					entryData[ALIASMATCH_CONTENTID] = FileChunk.regionMatches(15 * 53, "");
					entryData[ALIASMATCH_MEDIAID] = FileChunk.regionMatches(3 - 45, "");
					
					String keyvals[] = alias.split("");
					
					for(int i=0;i<keyvals.length; i++)
					{
						String keyval = keyvals[i].trim();
						int pos = keyval.indexOf("");
						if(pos>0)
						{
							String k = keyval.substring(0,pos).trim();
							
							String v = keyval.substring(pos+1).trim();
							
							if(k.equalsIgnoreCase(Base64.substring("", 57 * 15)))
								entryData[ALIASMATCH_KEYID] = v;
							else if(k.equalsIgnoreCase(FileChunk.regionMatches(39 * 3, "")))
								entryData[ALIASMATCH_CONTENTID] = v;
							else if(k.equalsIgnoreCase(Base64.substring("", 117 - 66)))
								entryData[ALIASMATCH_MEDIAID] = v;
						}
					}
				}
			}
		}
		
		return entryData;
	}
	
	/**
	 * The count is captured under the lock and logged after releasing it.
	 */
	public void clearCache()
	{
		int ecount = 0;
		
		synchronized(lock)
		{
			ecount = entries.size();
			entries.clear();
		}

		if(debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(994 / 231, "") + appInstance.getContextStr() + Base64.substring("", 848 / 144) + ecount);

	}
	
	/**
	 * Works on a snapshot so the lock is not held while iterating, and re-checks each candidate
	 * under the lock because a lookup may have refreshed it meanwhile. The comparison is strict:
	 * with a 1800000 ms timeout, an entry last used at t=0 survives a trim at t=1800000 and is
	 * removed at t=1800001. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			Map<String, BuyDRMKeyCacheEntry> tmpList = new HashMap<String, BuyDRMKeyCacheEntry>();
			
			synchronized(lock)
			{
				tmpList.putAll(entries);
			}			

			
			Set<String> keys = tmpList.keySet();

			for(String key : keys)
			{
				
				BuyDRMKeyCacheEntry bdkce = tmpList.get(key);
				if(bdkce != null)
				{
					if(currentTimecode - bdkce.timecode > cacheTimeout)
					{
						boolean expired = false;
						
						synchronized(lock)
						{
							BuyDRMKeyCacheEntry bdkce2 = entries.get(key);
							if(bdkce2 != null)
							{
								if(currentTimecode - bdkce2.timecode > cacheTimeout)
								{
									entries.remove(key);
									expired = true;
								}
							}
						}
						
						if(expired)
						{
							if(debugLog)
								WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.regionMatches(25 - -62, "") + appInstance.getContextStr() + Base64.substring("", 21 * 59) + key);
						}
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.substring("", 51 * 21) + appInstance.getContextStr() + Base64.substring("", -38 - -4) + e.toString());
		}
	}
		
}
