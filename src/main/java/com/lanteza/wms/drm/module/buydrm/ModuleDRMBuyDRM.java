/*
 * Supplies PlayReady key material for Smooth Streaming VOD and live sessions by looking keys up in
 * a per-module key cache and copying them into the server's PlayReadyKeyInfo. onAppStart reads the
 * application properties, loads either a pluggable stream-name-to-key mapper class or a stream map
 * file, fills the environment map, creates the cache and starts a daemon worker built around this
 * module. The two create handlers do nothing useful until isSetupGood passes, then branch on the
 * cache response status, notify registered action listeners on success and register a license on
 * the stream. doWork trims the cache, and onAppStop stops the worker.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String CR = "\n";
	
	public static final String BUYDRM_SERVICEURL = "";
	private String serviceUrl = Base64.substring("", 1 + 2);
	private String userKey = null;
	private String serverKey = FileChunk.regionMatches(15 * 57, "");
	private String keyIdGenSharedSecret = null;
	private IApplicationInstance appInstance = null;
	private Map<String, String> envMap = new HashMap<String, String>();
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker once, before it starts; setWorkInterval only changes this field, so
	 * later changes do not reach a running worker.
	 */
	private int workInterval= 250;
	/**
	 * Default evaluates to 180 * 10000 = 1,800,000; onAppStart may override it from properties,
	 * and getCacheTimeout exposes it.
	 */
	private int cacheTimeout = 180 * 10000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, a failed lookup (status 3 or 5) still fills the key info through setFakeKey
	 * instead of leaving it untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.substring("", 21 * 47);
	private int requestTimeout = 5000;
	private int secondaryTimeout = 5000;
	/**
	 * When non-null, this mapper satisfies the stream-source check in isSetupGood in place of a
	 * stream map file.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Seeded in the constructor and, in this class, used only by keyIdGenRandom; setFakeKey uses
	 * its own SecureRandom.
	 */
	private Random random = null;
	/**
	 * Guarded by its own monitor; the notify methods copy it under that lock before calling out.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	private boolean logKeyInfo = true;

	/**
	 * Checks license data held in MediaStreamBase.sinfo before the module can exist: a string
	 * derived from two entries must contain two expected fragments, otherwise construction fails.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// license check
		try
		{
			String licensedTo = (String)MediaStreamBase.sinfo.get("");
			String x1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),licensedTo);
			
			if (x1.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.regionMatches(-2 - -9, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (x1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.substring("", 63 * 59))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception ex)
		{
			// Every exception, including the LicensingExceptions thrown just above and any cast or
			// null error from a missing entry, is turned into the same licensing failure.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// Seeding by current time means key IDs from keyIdGenRandom differ between runs.
		random = new Random(System.currentTimeMillis());
	}
	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSLogger logger = getLogger();
		logger.info(Base64.substring("", 48 - -2)+appInstance.getContextStr()+"");
		
		// Each lookup falls back to the current field value, so the field initializers act as
		// defaults when a property is absent.
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.regionMatches(12 - 58, ""),serviceUrl);
		userKey = props.getPropertyStr(Base64.substring("", 31 - 21),userKey);
		serverKey = props.getPropertyStr(FileChunk.regionMatches(474 / 155, ""),serverKey);
		debugLog = props.getPropertyBoolean(Base64.substring("", 818 / 188),debugLog);
		logKeyInfo = props.getPropertyBoolean(Base64.substring("", 487 / 75),logKeyInfo);
		pathDelimiter = props.getPropertyStr(FileChunk.regionMatches(5 * 21, ""),pathDelimiter);
		nameDelimiter = props.getPropertyStr(FileChunk.regionMatches(66 + 38, ""),nameDelimiter);
		workInterval = props.getPropertyInt(FileChunk.regionMatches(-11 + 38, ""),workInterval);
		cacheTimeout = props.getPropertyInt(Base64.substring("", 5 * 15),cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.regionMatches(19 * 33, ""),ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.substring("", 1355 / 254),failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.substring("", 1276 / 223),requestTimeout);
		secondaryTimeout = props.getPropertyInt(Base64.substring("", 71 - 30),secondaryTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(FileChunk.regionMatches(784 / 202, ""),keyIdGenSharedSecret);
		
		// Holds action-listener class names; each entry that is nonblank after trimming is
		// instantiated through addActionListener(String).
		String sActionListeners = props.getPropertyStr(Base64.substring("", -58 - -8),null);
		if (sActionListeners != null)
		{
			String atarray[] = sActionListeners.split("");
			for(int i=0;i<atarray.length;i++)
			{
				String className = atarray[i].trim();
				if (className.length() > 0)
				{
					addActionListener(className);
				}
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing user key is only logged; startup continues, and isSetupGood then rejects every
		// request.
		if (userKey == null)
		{
			logger.error(FileChunk.regionMatches(-62 - 41, ""));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Values substituted into the stream map file path by expandEnvironmentVariables below.
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Base64.substring("", 31 * 31), appInstance.getVHost().getName());
		replaceMap.put(Base64.substring("", 55 * 43), appInstance.getVHost().getHomePath());
		replaceMap.put(Base64.substring("", 7 * 5), appInstance.getApplication().getName());
		replaceMap.put(Base64.substring("", 31 * 49), appInstance.getName());
		

		// A mapper class takes precedence: when this property is set the map file branch is
		// skipped, so if instantiation fails both sources stay null and isSetupGood returns false.
		String sBuyDRMStreamNameMapperClass = props.getPropertyStr(Base64.substring("", -2 - -45));
		if (sBuyDRMStreamNameMapperClass != null)
		{
			try
			{
				Class aClass = Class.forName(sBuyDRMStreamNameMapperClass);
				if (aClass != null)
				{
					// The class needs a public no-argument constructor and must implement
					// IBuyDRMStreamNameToKeyInfo, or the cast throws and the catch below logs it.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)aClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					logger.warn(Base64.substring("", 58 - 18)+sBuyDRMStreamNameMapperClass);
				}
			}
			catch (Exception e)
			{
				logger.error(FileChunk.regionMatches(24 + 9, "")+e.toString());
			}
		}
		else
		{
			String sFileName = props.getPropertyStr(FileChunk.regionMatches(-26 - 36, ""));
			if (sFileName == null)
			{
				logger.warn(Base64.substring("", 61 - -16));
			}
			else
			{
				// Expands variables in the configured path, such as vhost home or application
				// name, using replaceMap.
				sFileName = SystemUtils.expandEnvironmentVariables(sFileName, replaceMap);
				streamMapFile = new File(sFileName);
				
				if (debugLog)
					logger.info(FileChunk.regionMatches(53 - 24, "")+streamMapFile.getAbsolutePath());
			}
		}
		
		// Loads the file through the shared BuyDRMStreamNameMapFiles instance.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);

		
		// Kept for callers of getEnvMap and copyEnvMap.
		envMap.put(Base64.substring("", 41 * 61),appInstance.getVHost().getName());
		envMap.put(Base64.substring("", 629 / 206),appInstance.getApplication().getName());
		envMap.put(FileChunk.regionMatches(19 * 9, ""),appInstance.getName());
		envMap.put(Base64.substring("", -62 - -23),appInstance.getName());

		// The cache is created before the worker starts, so doWork, which dereferences keyCache,
		// has a cache to trim.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// A daemon thread does not keep the JVM alive on shutdown.
		worker.setDaemon(true);
		worker.setName(FileChunk.regionMatches(37 * 27, ""));
		worker.start();


	}
	
	/**
	 * Derives a repeatable key ID: MD5 over the shared secret, vhost name, context string and
	 * stream name, with the first 16 bytes copied out; an MD5 digest is exactly 16 bytes, so the
	 * same inputs always yield the same ID. A null secret is concatenated as the text "null".
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance,String streamName)
	{
		byte[] md5KeyIdBytes = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+
				appInstance.getVHost().getName()+""+
				appInstance.getContextStr()+""+
				streamName);
		
		byte[] keyIdBytes = new byte[16];
		System.arraycopy(md5KeyIdBytes, 0, keyIdBytes, 0, keyIdBytes.length);
		
		return keyIdBytes;
	}
	
	/**
	 * Returns 16 random bytes from the seeded generator; the parameters are unused, so the same
	 * stream gets a different ID on each call.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance,String streamName)
	{
		byte[] keyIdBytes = new byte[16];
		random.nextBytes(keyIdBytes);
		return keyIdBytes;
	}
	
	/**
	 * Requires a service URL, user key and server key, plus at least one stream source, either the
	 * map file or the mapper.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl == null
			|| userKey == null
			|| serverKey == null
			|| (streamMapFile == null && streamNameToKeyInfo == null))
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Returns a shallow copy, so callers may change it without altering the module's map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.putAll(this.envMap);
		return envMap;
	}
	
	/**
	 * Handles VOD sessions; a session without a stream name is ignored. Statuses are handled as
	 * follows: 0 warns, 1 fills the key info, 2 logs only in debug mode, 3 and 5 warn and
	 * optionally fake a key, and any other value does nothing.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer playReadySession, PlayReadyKeyInfo playreadyKeyInfo)
	{
		
		String streamName = playReadySession.getStreamName();
		if (streamName != null)
		{
			if (!isSetupGood())
			{
				getLogger().warn(FileChunk.regionMatches(51 * 17, "")+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(120 + 48, ""));
			}
			else
			{
				// The session is passed so the cache can use it; the live handler passes null
				// instead.
				BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(
						appInstance,
						streamName,
						playReadySession,
						FileChunk.regionMatches(58 - 48, ""));
				
				if (cacheResponse == null)
				{
					getLogger().warn(FileChunk.regionMatches(289 / 70, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", 119 - 80));
				}
				else
				{
					boolean addLicense = false;
					switch(cacheResponse.getStatus())
					{
						case 0:
							getLogger().warn(FileChunk.regionMatches(55 * 63, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", 551 / 94));
							break;
						case 1:
						{
							if (debugLog)
								getLogger().info(Base64.substring("", 40 + 126)+appInstance.getContextStr()+""+streamName+Base64.substring("", 772 / 140));
							
							// Listeners get the key ID as a string with the content and media IDs,
							// not the raw content key.
							BuyDRMKeyInfo streamInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(),cacheResponse.getContentId(),cacheResponse.getMediaId());
							
							if (logKeyInfo)
							{
								StringBuffer buff = new StringBuffer();
								buff.append(FileChunk.regionMatches(-29 - -47, ""));
								buff.append(FileChunk.regionMatches(90 - 25, "")+appInstance.getVHost().getName()+Base64.substring("", 56 + 109));
								buff.append(Base64.substring("", 689 / 204)+appInstance.getContextStr()+Base64.substring("", 542 / 178));
								buff.append(FileChunk.regionMatches(96 - 1, "")+streamName+FileChunk.regionMatches(92 + 124, ""));
								buff.append(FileChunk.regionMatches(1554 / 231, "")+playReadySession.getSessionId()+FileChunk.regionMatches(43 * 43, ""));
								buff.append(Base64.substring("", 37 * 43)+streamInfo.getKeyId()+Base64.substring("", 31 * 53));
								buff.append(Base64.substring("", -47 - -49)+streamInfo.getContentId()+Base64.substring("", 25 * 57));
								buff.append(Base64.substring("", 37 * 15)+streamInfo.getMediaId()+"");
								buff.append("");
								
								getLogger().info(buff.toString());
							}

							// Listeners are notified before the key is copied into
							// playreadyKeyInfo, and a throwing listener does not stop the copy.
							notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, playReadySession, streamInfo);

							// Copies checksum, key ID, content key and license URL from the cached
							// key into the server's structure.
							playreadyKeyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
							playreadyKeyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
							playreadyKeyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());
							playreadyKeyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
							
							addLicense = true;
							break;
						}
						case 2:
							if (debugLog)
								getLogger().info(Base64.substring("", 37 * 29)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(45 * 63, ""));
							break;
						case 3:
							getLogger().warn(Base64.substring("", -26 - -21)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(33 * 25, "")+cacheResponse.getStatusStr());
							if (ifFailFakeKey)
								setFakeKey(playreadyKeyInfo);							
							break;
						case 5:
							getLogger().warn(Base64.substring("", -66 + 89)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(11 - -13, "")+cacheResponse.getStatusStr());
							if (ifFailFakeKey)
								setFakeKey(playreadyKeyInfo);
							break;
					}
					
					// Only status 1 sets addLicense; a session with no stream skips registration.
					if (addLicense)
					{
						IMediaStream stream = playReadySession.getStream();
						if (stream != null)
							stream.getStreams().addLicense(stream, 10);
					}
				}
			}
		}
	}
	
	/**
	 * Handles live streams; unlike the VOD handler there is no session, and the stream name is
	 * used without a null check.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playreadyKeyInfo)
	{
		if (!isSetupGood())
			getLogger().warn(Base64.substring("", 204 / 63)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(12 + 37, ""));
		else
		{
			// No session exists for live streams, so null is passed.
			BuyDRMKeyCacheResponse cacheResponse = keyCache.lookupKey(
					appInstance,
					streamName,
					null,
					FileChunk.regionMatches(104 + 108, ""));
			
			if (cacheResponse == null)
			{
				getLogger().warn(Base64.substring("", 19 * 29)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(37 * 55, ""));
			}
			else
			{
				boolean addLicense = false;
				switch(cacheResponse.getStatus())
				{
					case 0:
						getLogger().warn(Base64.substring("", -23 - 60)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(-27 - -17, ""));
						break;
					case 1:
					{
						if (debugLog)
							getLogger().info(Base64.substring("", 426 / 138)+appInstance.getContextStr()+""+streamName+Base64.substring("", -37 - 18));

						BuyDRMKeyInfo streamInfo = new BuyDRMKeyInfo(cacheResponse.getKeyInfo().getKeyIdAsString(),cacheResponse.getContentId(),cacheResponse.getMediaId());
						
						if (logKeyInfo)
						{
							StringBuffer buff = new StringBuffer();
							buff.append(FileChunk.regionMatches(93 + 8, ""));
							buff.append(FileChunk.regionMatches(811 / 214, "")+appInstance.getVHost().getName()+FileChunk.regionMatches(5 - 1, ""));
							buff.append(FileChunk.regionMatches(-15 - -44, "")+appInstance.getContextStr()+FileChunk.regionMatches(365 / 111, ""));
							buff.append(FileChunk.regionMatches(45 + 103, "")+streamName+FileChunk.regionMatches(481 / 72, ""));
							buff.append(Base64.substring("", -41 - -32)+streamInfo.getKeyId()+FileChunk.regionMatches(23 * 43, ""));
							buff.append(FileChunk.regionMatches(70 - 61, "")+streamInfo.getContentId()+FileChunk.regionMatches(-61 - 13, ""));
							buff.append(FileChunk.regionMatches(-44 - 12, "")+streamInfo.getMediaId()+"");
							buff.append("");
							
							getLogger().info(buff.toString());
						}

						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, streamInfo);
						
						playreadyKeyInfo.setChecksum(cacheResponse.getKeyInfo().getChecksum());
						playreadyKeyInfo.setKeyId(cacheResponse.getKeyInfo().getKeyId());
						playreadyKeyInfo.setContentKey(cacheResponse.getKeyInfo().getContentKey());
						playreadyKeyInfo.setLicenseURL(cacheResponse.getKeyInfo().getLicenseURL());
						
						addLicense = true;
						break;
					}
					case 2:
						if (debugLog)
							getLogger().info(Base64.substring("", 486 / 142)+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(342 / 89, ""));
						break;
					case 3:
						getLogger().warn(FileChunk.regionMatches(22 + 66, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", -47 - 50)+cacheResponse.getStatusStr());
						if (ifFailFakeKey)
							setFakeKey(playreadyKeyInfo);
						break;
					case 5:
						getLogger().warn(FileChunk.regionMatches(563 / 154, "")+appInstance.getContextStr()+""+streamName+Base64.substring("", 676 / 154)+cacheResponse.getStatusStr());
						if (ifFailFakeKey)
							setFakeKey(playreadyKeyInfo);
						break;
				}
				
				
				if (addLicense)
				{
					// The stream is found by name in the application's streams; if it is not
					// published yet, no license is registered.
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
						stream.getStreams().addLicense(stream, 9);
				}
			}
		}
		
	}
	
	/**
	 * Fills the key info with fresh SecureRandom values, a 16-byte key ID, a 16-byte content key
	 * and an 8-byte checksum, and points the license URL at failLicenseURL, so the stream still
	 * gets complete key material.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playreadyKeyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyIdBytes = new byte[16];
		byte[] contentKeyBytes = new byte[16];
		byte[] checksumBytes = new byte[8];
		
		random.nextBytes(keyIdBytes);
		random.nextBytes(contentKeyBytes);
		random.nextBytes(checksumBytes);
		
		playreadyKeyInfo.setKeyId(keyIdBytes);
		playreadyKeyInfo.setContentKey(contentKeyBytes);
		playreadyKeyInfo.setChecksum(checksumBytes);
		playreadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Trims expired or excess entries from the cache; it needs onAppStart to have created
	 * keyCache.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	/**
	 * Drops every cached key, so later lookups must fetch again.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Stops the worker and nulls it, so a second call does nothing; the cache is left in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
			
		}
		
		return true;
	}

	/**
	 * Exposes the module's monitor so other classes can synchronize on the same object.
	 */
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceURL)
	{
		this.serviceUrl = serviceURL;
	}
	
	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}
	

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, unlike copyEnvMap; changes here affect every caller.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	/**
	 * Null when a mapper class was configured or no map file property was set.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Setting a non-null mapper satisfies isSetupGood's stream-source check; init is not called
	 * here, unlike the property path in onAppStart.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}
	
	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	
	/**
	 * Instantiates a listener by class name through its no-argument constructor; failures are
	 * logged, not thrown. Logging reads appInstance, so this must run after onAppStart has set it.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class aClass = Class.forName(className);
			if (aClass != null)
			{
				IBuyDRMStreamActionNotify actionListener = (IBuyDRMStreamActionNotify)aClass.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
			{
				getLogger().warn(FileChunk.regionMatches(631 / 138, "")+appInstance.getContextStr()+FileChunk.regionMatches(659 / 176, "")+className);
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.regionMatches(-64 - 24, "")+appInstance.getContextStr()+Base64.substring("", -39 - 10)+className+Base64.substring("", 31 - -9)+e.toString());
		}
	}
	
	/**
	 * The set ignores a listener that is already registered.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}

	/**
	 * Snapshots the listeners under the lock and calls them outside it, so a listener may add or
	 * remove listeners without a ConcurrentModificationException; each call is isolated, so one
	 * failing listener does not stop the rest.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSesssion,BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> localList = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionListeners)
		{
			localList.addAll(actionListeners);
		}
	
		for(IBuyDRMStreamActionNotify actionListener : localList)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSmoothStreamerSesssion, keyInfo);
			}
			catch(Exception e)
			{
				// listener failures are ignored
			}
		}
	}

	/**
	 * Same snapshot-then-call pattern as the VOD variant, passing the stream name instead of the
	 * session.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName,BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> localList = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionListeners)
		{
			localList.addAll(actionListeners);
		}
	
		for(IBuyDRMStreamActionNotify actionListener : localList)
		{
			try
			{
				actionListener.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e)
			{
				// listener failures are ignored
			}
		}
	}

}
