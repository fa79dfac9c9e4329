/*
 * Holds the runtime state of one named instance of an application: its streams, connected clients,
 * RTP and HTTP streamer sessions, publishers, shared objects, listener sets and per-instance
 * settings. The constructor builds the stream and caster maps, copies timeouts from the virtual
 * host and then loads configuration, so any value the loader sets takes precedence over the host
 * default. Clients, RTP and HTTP streamer sessions, publishers, the running total and the touch
 * time share one read/write lock, clientsLock, and the list getters return copies taken under it.
 * Each listener set has its own monitor and is notified from a copy made inside that monitor. I/O
 * statistics are pulled from clients and sessions into one aggregate counter and seven indexed
 * counters, and departing clients and sessions add their last figures before removal.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the alias provider and the packetizer, transcoder and DVR recorder control interfaces
 * itself, and installs itself as the default for each through the fields below, so its own resolve
 * and should-decide methods apply until a setter installs a replacement.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {
	
	/**
	 * Set through fixName in the constructor, so a new instance never has an empty name; setName
	 * stores its argument as given.
	 */
	private String name = "";
	/**
	 * Created in the constructor with this instance as owner; shutdownDvrRecorders removes
	 * recorders through it and the caster start and reset methods register name groups in it.
	 */
	private MediaStreamMap streams = null; 
	private IApplication application=null;
	
	/**
	 * Default stream type that initClient copies onto each client; its starting value comes from a
	 * constant lookup.
	 */
	private String streamType = FileChunk.regionMatches(47*13, "");
	/**
	 * One property bag per subsystem; each getter returns the live object, so callers change this
	 * instance's settings in place rather than on a copy.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Copied onto a client in initClient, so changing it later affects only clients initialised
	 * afterwards.
	 */
	private boolean acceptConnection = true;
	/**
	 * Empty means not configured: the matching get*Path method then derives a default folder under
	 * the application path and creates it on demand.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	
	/**
	 * Live clients, added in initClient and removed in shutdownClient; touch it only while holding
	 * clientsLock.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running total that only grows: incremented for each client initialised, each RTP session
	 * counted and each HTTP streamer session added, and never decremented on removal.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards clients, clientCountTotal, both RTP session collections, all HTTP streamer session
	 * collections, publishers and lastTouchTime; writers take the write lock, lookups and copies
	 * the read lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();
	
	/**
	 * Non-persistent and persistent stores, picked by the persistent flag throughout; only the
	 * persistent one gets a storage folder and is loaded, in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();	
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	/**
	 * Aggregate I/O counter that clients, RTP sessions and HTTP streamer sessions add their
	 * figures into; the message getters read it as last refreshed.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Seven indexed counters: 0 is fed from clients, 1 from RTP sessions, and 2, 3 and 4 from HTTP
	 * streamer sessions of protocols 1, 0 and 2; updateIOPerformance(int) feeds nothing into 5 or
	 * 6.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];
	/**
	 * Clone of the aggregate taken on the previous addIOPerformance call, so the next call adds
	 * only the change since then; null before the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * Per-index previous snapshots for addIOPerformance(int, counter), each null until that index
	 * is first polled.
	 */
	private IOPerformanceCounter[] lastIOPerformances = new IOPerformanceCounter[7];
	/**
	 * The constructor attaches a ConnectionNotifier to it first and sets the ConnectionValidator
	 * on it only after configuration has loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	
	/**
	 * Twenty license counters, each built with its own index and sharing licenseValidator;
	 * getLicenseCounter hands them out by index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private ILicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so every connection
	 * type reported by the counter must lie in 0 to 6.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
	private IConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock milliseconds of the last client, RTP session or HTTP streamer session removal; 0
	 * until one happens, and also settable directly.
	 */
	private long clientRemoveTime=0;

	/**
	 * Two maps kept in step under the monitor of playStreamsByName: each name to the streams
	 * playing it, and each stream back to its one current name.
	 */
	private Map<String,List<IMediaStream>> playStreamsByName = new HashMap<String,List<IMediaStream>>();
	private Map<IMediaStream,String> playStreamNames = new HashMap<IMediaStream,String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	/**
	 * Holds both IMediaCasterNotify and IMediaCasterNotify2 listeners in one set; the connect and
	 * stream start/stop notices reach only the second kind.
	 */
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();
	
	private ModuleFunctions modFunctions = new ModuleFunctions(); 
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * Defaults of 6*1000, 12*1000 and 8*1000 that the constructor replaces with the virtual host's
	 * values whenever a host is present.
	 */
	private int applicationTimeout = 6*1000;
	private int pingTimeout = 12*1000;
	private int validationFrequency = 8*1000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512*1024 = 524288 by default; unlike the write limit, the constructor does not take this one
	 * from the virtual host.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	
	/**
	 * initClient pushes this to a client only when it is above 0, so the default of -1 leaves each
	 * client's own idle frequency untouched.
	 */
	private int clientIdleFrequency = -1; 
	/**
	 * Replaced by the host's RTP idle frequency in the constructor when a host is present.
	 */
	private int rtpIdleFrequency = -1;
	
	/**
	 * Access strings that initClient copies onto every new client; all start empty.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	/**
	 * Fallback returned by both the RTP publish and play getters while their own fields are still
	 * null; its value comes from a constant lookup.
	 */
	private String defaultRTPAuthenticationMethod = Base64.substring("",106-52);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	/**
	 * Starting RTP and RTSP settings (10000, 90000, 0 and 2) returned unchanged by their getters
	 * until a setter replaces them.
	 */
	private int rtpMaxRTCPWaitTime = 10000;
	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;
	private int mediacasterRTPRTSPRTPTransportMode = 2;
	
	/**
	 * Flat list of every RTP session, plus a by-name index filled only through
	 * registerPlayRTPSession; both are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String,List<RTPSession>> rtpSessionsByName = new HashMap<String,List<RTPSession>>();
	/**
	 * Flat list of every HTTP streamer session; the two arrays below split the sessions by
	 * protocol number 0 to 4 and, per protocol, by stream name. A session with a protocol outside
	 * 0 to 4 lives only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[5];
	private Map<String,List<IHTTPStreamerSession>>[] httpStreamerSessionMaps = new HashMap[5];
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Cap on how many non-existent folder levels createDirectories will walk up through; a value
	 * of zero or less turns directory creation off entirely.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw configured strings; the matching name lists below hold their parsed, trimmed entries and
	 * back the contains* checks, each list guarded by its own monitor.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	/**
	 * Points at this instance by default, so resolvePlayAlias and resolveStreamAlias below answer
	 * until setStreamNameAliasProvider installs another provider.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	/**
	 * Cache of HTTP streamer application contexts by name, filled lazily by
	 * getHTTPStreamerApplicationContext under this map's monitor.
	 */
	private Map<String,IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String,IHTTPStreamerApplicationContext>();
	
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Null until a range is added, and while it is null isRTPIncomingDatagramPortValid rejects
	 * every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges=null;
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator=null;
	
	/**
	 * -1 until touch is first called; read and written under clientsLock.
	 */
	private long lastTouchTime=-1;
	/**
	 * Default of 5000, returned by getApplicationInstanceTouchTimeout until set.
	 */
	private int applicationInstanceTouchTimeout = 5000;
	
	// RTSP/RTP settings
	private String rtspBindIpAddress = null;		// Optional 
	/**
	 * Starting values come from constant lookups and are returned unchanged by the RTSP getters
	 * until a setter replaces them.
	 */
	private String rtspConnectionIpAddress = Base64.substring("", 5*41);
	private String rtspConnectionAddressType = FileChunk.regionMatches(51-21, "");
	private String rtspOriginIpAddress = FileChunk.regionMatches(27-(-4), "");
	private String rtspOriginAddressType = Base64.substring("", 69-27);
	
	/**
	 * Copied onto each client in initClient, so changes reach only later clients.
	 */
	private boolean validateFMLEConnections = false;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	/**
	 * Null until setMediaListProvider is called.
	 */
	private IMediaListProvider mediaListProvider = null;

	/**
	 * Maps an empty name to a constant default name and returns any other name unchanged; a null
	 * name throws NullPointerException at the length call.
	 */
	static public String fixName(String name)
	{
		if(name.length() == 0) {
			name = FileChunk.regionMatches(108+1, "");
		}
		return name;
	}
	
	/**
	 * Package-private, so instances are created from within this package. The steps run in a set
	 * order: the maps and contexts that take this instance come first, then the counter arrays are
	 * filled, then host defaults are copied, then configuration is loaded, and the connection
	 * validator is attached last.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		this.name = fixName(name);
		this.application = application;
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		// The notifier forwards accept, reject and disconnect events from connectionCounter into
		// the per-type connectionCounters array.
		ConnectionNotifier n = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(n);

		// Every protocol slot gets an empty map and list here, so the session methods can index
		// slots 0 to 4 without null checks.
		for(int i=0;i<httpStreamerSessionMaps.length;i++)
			httpStreamerSessionMaps[i] = new HashMap<String,List<IHTTPStreamerSession>>();			
		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();			

		// ioPerformanceCounters and connectionCounters both have seven slots, which is why a
		// single loop fills them.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter learns its index as its type and shares the one licenseValidator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// With no virtual host the field defaults stay in place and only loadConfig can change
		// them.
		IVHost vhost = application.getVHost();
		if (vhost!=null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Runs after the host defaults are copied, so any setter the config loader calls overrides
		// them.
		loadConfig();

		connectionCounter.setConnectionValidator(connectionValidator);
	}
	
	/**
	 * Points the persistent shared object store at the instance's storage folder and loads it;
	 * getRsoStoragePath creates the default folder when no storage dir is configured. Persistent
	 * shared objects are only loaded once this has run.
	 */
	public void init()
	{
        persistentSharedObjects.setStorageDir(getRsoStoragePath());
        persistentSharedObjects.load();		
	}
	
	/**
	 * Copies the instance-wide defaults onto the client, registers it and bumps the running total
	 * under the write lock, then tells client listeners. Listeners are called after the lock is
	 * released, and by then getClients already includes the new client.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		
        client.setStreamVideoSampleAccess(streamVideoSampleAccess);
        client.setStreamAudioSampleAccess(streamAudioSampleAccess);
        client.setStreamReadAccess(streamReadAccess);        
        client.setStreamWriteAccess(streamWriteAccess);        
        client.setSharedObjectReadAccess(sharedObjectReadAccess);
        client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
        
        client.setLiveStreamPacketizerList(liveStreamPacketizerList);
        client.setLiveStreamTranscoderList(liveStreamTranscoderList);
        client.setValidateFMLEConnections(validateFMLEConnections);
        
        // Read through the getter, so a value of 0 or below leaves the client's own setting.
        if (getClientIdleFrequency()>0)
        	client.setIdleFrequency(getClientIdleFrequency());
        	
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",125-79)+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// Outside the lock, so a listener may call back into the instance without blocking on
		// clientsLock.
		notifyClientConnect(client);
	}
	
	/**
	 * Rebuilds expected bytes from ModuleConnect.lc, masking byte i with km1[(i+11) % km1.length]
	 * and km2[(i+8) % km2.length], and compares them with key byte by byte; the first difference
	 * logs an error and ends the JVM with System.exit(1). With an 8-byte km1, byte 0 uses km1[3]
	 * and byte 5 uses km1[0]. key must be at least as long as ModuleConnect.lc or the comparison
	 * throws.
	 */
	private static void verifyKey(byte[] key)
	{
		// recompute the expected key and exit when it differs
		byte[] rc = new byte[ModuleConnect.lc.length];
		
		// rc is a working copy, so the XOR steps below leave ModuleConnect.lc itself unchanged.
		System.arraycopy(ModuleConnect.lc, 0, rc, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(79-64, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("",21*7));
		byte[] km1 = bi1.toByteArray();
		byte[] km2 = bi2.toByteArray();
		
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			rc[i] ^= km1[(i+11)%km1.length];
			rc[i] ^= km2[(i+8)%km2.length];
			if (key[i]!=rc[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(59*11, ""));
				System.exit(1);					
			}
		}
	}
	
	/**
	 * Tears a client down in a fixed order: module disconnect callbacks, client listeners, shared
	 * object membership, the client list, I/O statistics, then the connection counter and
	 * clientRemoveTime. Each stage has its own try block, so a failure in one is logged and the
	 * later stages still run.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions!=null)
				modFunctions.onDisconnect(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(-52-60, "")+ex.toString());
		}
		
		try {
			// Listeners run before the client leaves the list and the shared objects, so they can
			// still see it registered.
			notifyClientDisconnect(client);
		}
		catch(Exception ex)	{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",-31-46)+ex.toString());
		}
		
		try
		{
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",45*31)+ex.toString());
		}
		
		// Write lock because this mutates the list that getClients and updateIOPerformance copy
		// under the read lock.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",755/153)+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// The client is already out of the list here, so updateIOPerformance no longer reaches it;
		// this adds its final figures to the aggregate and to counter 0, the client slot.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(-19-47, "")+ex.toString());
		}

		try
		{
			// key starts as a copy of ModuleConnect.lc with byte i XORed with km[(i+11) %
			// km.length].
			byte[] rc=null;
			byte[] key = new byte[ModuleConnect.lc.length];
			
			System.arraycopy(ModuleConnect.lc, 0, key, 0, ModuleConnect.lc.length);
			
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("",-32-(-6)));
			byte[] km = bi.toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= km[(i+11)%km.length];

			// The disconnect runs under the virtual host's application write lock, the same lock
			// disconnectAllClients holds while it kills clients.
			WMSReadWriteLock appLock = getVHost().getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), key);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(41*35, "")+ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// Checks key as it stands after the disconnect call against verifyKey's own expected
			// bytes, which ends the process on any difference.
			verifyKey(key);
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(-36-3, "")+ex.toString());
		}
		
		// Stamped last, after every stage above has run or failed.
		clientRemoveTime = System.currentTimeMillis();
	}
	
	/**
	 * Snapshots the client list under the read lock, then kills each client through the virtual
	 * host by id, all while holding the host's application write lock. clientsLock is released
	 * before any kill starts, and a failure for one client is logged while the loop moves on to
	 * the next.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			List<IClient> clientsList = new ArrayList<IClient>();

			this.clientsLock.readLock().lock();
			try
			{
				clientsList.addAll(this.clients);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(27*63, "")+ex.toString());
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}
			
			for(IClient client : clientsList)
			{
				// The snapshot can hold null entries only if something added null to clients; they
				// are skipped rather than killed.
				if (client==null)
					continue;
				try
				{
					vhost.killClient(client.getClientId());
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(227/41, "")+client.getClientId()+Base64.substring("",827/142)+ex.toString());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("",863/183)+ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Stops every media caster stream, removes DVR recorders for all current streams, then runs
	 * the module stop callback and sends unload notices for every module, in that order.
	 */
	public void shutdown(boolean isApplicationShutdown, boolean isServerShutdown)
	{
		mediaCasterStreams.shutdown(true);	// true - shutdown
		shutdownDvrRecorders();
		this.getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Asks the stream map to remove a DVR recorder under the name of every stream it currently
	 * lists.
	 */
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> dvrStreams = streams.getStreams();
		for(IMediaStream dvrStream : dvrStreams)
		{
			String streamName = dvrStream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * Picks a configuration source in order: the local file at the application's config path if it
	 * exists, else the bootstrap configuration URL with the host name, a constant value and the
	 * application name appended by URLUtils.appendParamsToUrl, else it logs an error and loads
	 * nothing. The URL branch calls getVHost, so it needs the application to have a host.
	 */
	private final void loadConfig() {
		String configPath = application.getConfigPath();
		File config = new File(configPath);
		if(config.exists() == true) {
			ApplicationUtils.loadConfigFile(ApplicationInstance.this, URLUtils.pathToFileURL(configPath));
		}
		else if(Bootstrap.getConfigURL() != null) {
			ApplicationUtils.loadConfigFile(ApplicationInstance.this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					Base64.substring("",-36-(-16))
					+ URLUtils.encodeValue(getVHost().getName())+FileChunk.regionMatches(37*49, "")
					+ URLUtils.encodeValue(FileChunk.regionMatches(60-27, ""))
					+FileChunk.regionMatches(390/61, "")
					+getApplication().getName()
			));
		}
		else {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",23*37)+configPath);
		}
	}
	
	/**
	 * Sends a load notice to module listeners for every entry in the module list, walking its key
	 * set.
	 */
	public void notifyModuleLoadAll()
	{
		for(String name : (Set<String>)this.moduleList.getModuleItems().keySet())
		{
			ModuleItem modItem = this.moduleList.getModuleItem(name);
			notifyModuleLoad(modItem);
		}
	}

	/**
	 * Mirror of notifyModuleLoadAll, used at the end of shutdown.
	 */
	public void notifyModuleUnloadAll()
	{
		for(String name : (Set<String>)this.moduleList.getModuleItems().keySet())
		{
			ModuleItem modItem = this.moduleList.getModuleItem(name);
			notifyModuleUnload(modItem);
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	/**
	 * Asks the application every time rather than caching, so it reflects whatever host the
	 * application holds now.
	 */
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * Returns the configured storage dir as stored when set. Otherwise derives P/S/N, where P is
	 * the application path, S a constant subfolder and N the instance name, and creates each level
	 * with mkdir if it does not exist yet. The derived path is rebuilt on every call and never
	 * written back into streamStorageDir.
	 */
	public String getStreamStoragePath()
	{
		String streamDir = streamStorageDir;
		if(streamDir.length() == 0) {
			String appDir = application.getApplicationPath()+File.separatorChar+Base64.substring("",344/103);
			File dir = null;

			try
			{
				dir = new File(appDir);
				// mkdir makes only one level, so the subfolder is created before the instance
				// folder below it.
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",123-81)+ex.toString());
			}

			streamDir = appDir+File.separatorChar+name;
			try
			{
				dir = new File(streamDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",29*61)+ex.toString());
			}
		}
		return streamDir;
	}
	
	/**
	 * Same derivation as getStreamStoragePath, with its own constant subfolder and the
	 * streamKeyDir setting.
	 */
	public String getStreamKeyPath()
	{
		String streamKeyDir = this.streamKeyDir;
		if(streamKeyDir.length() == 0) {
			String appDir = application.getApplicationPath()+File.separatorChar+Base64.substring("",13*59);
			File dir = null;

			try
			{
				dir = new File(appDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(25*9, "")+ex.toString());
			}

			streamKeyDir = appDir+File.separatorChar+name;
			try
			{
				dir = new File(streamKeyDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(49+80, "")+ex.toString());
			}
		}
		return streamKeyDir;
	}
	
	/**
	 * Same derivation again for the persistent shared object folder; init passes the result to the
	 * persistent store.
	 */
	public String getRsoStoragePath()
	{
		String storageDir = rsoStorageDir;
		if(storageDir.length() == 0) {
			String appDir = application.getApplicationPath()+File.separatorChar+Base64.substring("",1232/220);
			File dir = null;

			try
			{
				dir = new File(appDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(102-100, "")+ex.toString());
			}

			storageDir = appDir+File.separatorChar+name;
			try
			{
				dir = new File(storageDir);
				if (!dir.exists())
					dir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(137/33, "")+ex.toString());
			}
		}
		return storageDir;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	/**
	 * Exposes the shared lock so callers can hold it across several reads; holding its write lock
	 * also blocks every session, publisher and touch operation in this class.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Counts only clients registered through initClient, not RTP or HTTP streamer sessions.
	 */
	public int getClientCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clients.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",98+114)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Returns the ever-growing total, which also includes RTP and HTTP streamer sessions.
	 */
	public int getClientCountTotal()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clientCountTotal;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(42-(-13), "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds one to the running total without registering any client or session.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(1136/177, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a fresh list: changing it does not touch the instance, and it does not follow later
	 * connects or disconnects.
	 */
	public List<IClient> getClients()
	{
		List<IClient> clientsCopy = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			clientsCopy.addAll(clients);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",615/141)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return clientsCopy;
	}

	public IClient getClient(int index)
	{
		IClient client=null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",1438/236));
		return client;
	}
	
	/**
	 * Looks the id up through the virtual host rather than in this instance's own client list.
	 */
	public IClient getClientById(int id)
	{
		IClient c = getVHost().getClient(id);
		return c;
	}
	
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}
	
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent?persistentSharedObjects:sharedObjects;
	}

	/**
	 * Listener sets are HashSets, so adding the same listener twice keeps one entry and the order
	 * of notification is not defined.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(this.liveStreamPacketizerListeners)
		{
			this.liveStreamPacketizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(this.liveStreamPacketizerListeners)
		{
			this.liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also an IDvrStreamManager is reported only to DVR stream manager
	 * listeners, never to packetizer listeners. Others go to a copy of the listener set taken
	 * under its monitor; callbacks run outside the monitor, so a listener can add or remove
	 * listeners during its call. An exception thrown by one listener stops the remaining ones and
	 * reaches the caller.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		ArrayList<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized(this.liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same routing as the create notice: DVR stream managers go only to their own listeners.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		ArrayList<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized(this.liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Same routing again; for a DVR stream manager the streamName argument is not passed on.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		ArrayList<ILiveStreamPacketizerActionNotify> listenersCopy = null;
		synchronized(this.liveStreamPacketizerListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.liveStreamPacketizerListeners);
		}
		for(ILiveStreamPacketizerActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(this.liveStreamTranscoderListeners)
		{
			this.liveStreamTranscoderListeners.add(listener);
		}
	}
	
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(this.liveStreamTranscoderListeners)
		{
			this.liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * Unlike the packetizer notices, every transcoder goes to all transcoder listeners without any
	 * type routing, using the same copy-then-call pattern.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenersCopy = null;
		synchronized(this.liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(this.liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : listenersCopy)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenersCopy = null;
		synchronized(this.liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(this.liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : listenersCopy)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenersCopy = null;
		synchronized(this.liveStreamTranscoderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamTranscoderNotify>(this.liveStreamTranscoderListeners);
		}
		for(ILiveStreamTranscoderNotify listener : listenersCopy)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(this.mediaReaderListeners)
		{
			this.mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(this.mediaReaderListeners)
		{
			this.mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Media reader notices all follow the same pattern: copy the set under its monitor, then call
	 * each listener outside it.
	 */
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		ArrayList<IMediaReaderActionNotify> listenersCopy = null;
		synchronized(this.mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderCreate(mediaReader);
		}
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenersCopy = null;
		synchronized(this.mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderInit(mediaReader, stream);
		}
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenersCopy = null;
		synchronized(this.mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderOpen(mediaReader, stream);
		}
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenersCopy = null;
		synchronized(this.mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenersCopy = null;
		synchronized(this.mediaReaderListeners)
		{
			listenersCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}
		for(IMediaReaderActionNotify listener : listenersCopy)
		{
			listener.onMediaReaderClose(mediaReader, stream);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Stores into the same set as the IMediaCasterNotify overload; the connect and stream notices
	 * test each listener's type when they fire.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners are removed through this method too, since they sit in the
	 * same IMediaCasterNotify set.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(this.mediaCasterListeners)
		{
			this.mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Reaches every registered caster listener, whichever of the two interfaces it was added
	 * through.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			listener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			listener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			listener.onRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			listener.onUnRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			listener.onSetSourceStream(mediaCaster, stream);
		}
	}

	/**
	 * Only listeners implementing IMediaCasterNotify2 get this callback; plain IMediaCasterNotify
	 * listeners are skipped without any error.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenersCopy = null;
		synchronized(this.mediaCasterListeners)
		{
			listenersCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}
		for(IMediaCasterNotify listener : listenersCopy)
		{
			if (listener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
		}
	}
		
	public void addClientListener(IClientNotify listener)
	{
		synchronized(this.clientListeners)
		{
			this.clientListeners.add(listener);
		}
	}
	
	public void removeClientListener(IClientNotify listener)
	{
		synchronized(this.clientListeners)
		{
			this.clientListeners.remove(listener);
		}
	}
	
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(this.mediaWriterListeners)
		{
			this.mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(this.mediaWriterListeners)
		{
			this.mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Fans a write-complete notice out to a copy of the writer listener set.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File destFile)
	{
		ArrayList<IMediaWriterActionNotify> listenersCopy = null;
		synchronized(this.mediaWriterListeners)
		{
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}
		for(IMediaWriterActionNotify listener : listenersCopy)
		{
			listener.onWriteComplete(stream, destFile);
		}
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metadata)
	{
		ArrayList<IMediaWriterActionNotify> listenersCopy = null;
		synchronized(this.mediaWriterListeners)
		{
			listenersCopy = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}
		for(IMediaWriterActionNotify listener : listenersCopy)
		{
			listener.onFLVAddMetadata(stream, metadata);
		}
	}

	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(this.moduleListeners)
		{
			this.moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(this.moduleListeners)
		{
			this.moduleListeners.remove(listener);
		}
	}
	
	/**
	 * Called for each module by notifyModuleLoadAll and notifyModuleUnloadAll, and usable for a
	 * single module.
	 */
	public void notifyModuleLoad(ModuleItem modItem)
	{
		ArrayList<IModuleNotify> listenersCopy = null;
		synchronized(this.moduleListeners)
		{
			listenersCopy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}
		for(IModuleNotify listener : listenersCopy)
		{
			listener.onModuleLoad(modItem);
		}
	}
	
	public void notifyModuleUnload(ModuleItem modItem)
	{
		ArrayList<IModuleNotify> listenersCopy = null;
		synchronized(this.moduleListeners)
		{
			listenersCopy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}
		for(IModuleNotify listener : listenersCopy)
		{
			listener.onModuleUnload(modItem);
		}
	}

	/**
	 * Called from initClient after registration, so listeners already find the client in
	 * getClients().
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listenersCopy = null;
		synchronized(this.clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener : listenersCopy)
		{
			listener.onClientConnect(client);
		}
	}
	
	/**
	 * Called from shutdownClient before the client leaves the list and the shared objects.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listenersCopy = null;
		synchronized(this.clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener : listenersCopy)
		{
			listener.onClientDisconnect(client);
		}
	}
	
	/**
	 * Fans an accept notice out to a copy of the client listener set; reject below works the same
	 * way.
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listenersCopy = null;
		synchronized(this.clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener : listenersCopy)
		{
			listener.onClientAccept(client);
		}
	}
	
	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listenersCopy = null;
		synchronized(this.clientListeners)
		{
			listenersCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}
		for(IClientNotify listener : listenersCopy)
		{
			listener.onClientReject(client);
		}
	}

	/**
	 * Delegates to the stream map, which keeps its own listener set separate from the ones in this
	 * class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		this.streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		this.streams.removeMediaStreamListener(listener);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		// The local variable shadows the field, so the persistent flag alone picks which store
		// receives the listener.
		ISharedObjects sharedObjects = persistent?persistentSharedObjects:this.sharedObjects;
		sharedObjects.addSharedObjectListener(listener);
	}
	
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects sharedObjects = persistent?persistentSharedObjects:this.sharedObjects;
		sharedObjects.removeSharedObjectListener(listener);
	}
	
	/**
	 * Copies the client, RTP and HTTP streamer collections under one read lock, then, outside the
	 * lock, asks each member to add its figures into the aggregate counter. Empty collections are
	 * skipped without making a copy. The aggregate itself is returned, not a clone.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionCopy = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size()>0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}
			
			if (rtpSessions.size()>0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size()>0)
			{
				httpStreamerSessionCopy = new ArrayList<IHTTPStreamerSession>();
				httpStreamerSessionCopy.addAll(httpStreamerSessions);
			}
		
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",35*45)+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy!=null)
		{
			// Every entry in clients is cast to Client, so a client of another IClient type would
			// throw ClassCastException here.
			for(IClient client : clientsCopy)
			{
				((Client)client).addIOPerformance(ioPerformanceCounter);
			}
		}

		if (httpStreamerSessionCopy!=null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionCopy)
			{
				session.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionsCopy!=null)
		{
			for(RTPSession session : rtpSessionsCopy)
			{
				session.addIOPerformance(ioPerformanceCounter);
			}
		}
				
		return ioPerformanceCounter;
	}
	
	/**
	 * Refreshes one indexed counter from the collection that feeds it: 0 from clients, 1 from RTP
	 * sessions, and 2, 3 and 4 from HTTP streamer sessions of protocols 1, 0 and 2. For 5 or 6
	 * nothing is copied and the counter is returned as it stands; an index outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException at the array read.
	 */
	public IOPerformanceCounter updateIOPerformance(int counter)
	{
		List<IClient> clientsCopy = null;
		List<RTPSession> rtpSessionsCopy = null;
		List<IHTTPStreamerSession> httpStreamerSessionCopy = null;

		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[counter];
		
		clientsLock.readLock().lock();
		try
		{
			if(counter == 0 && clients.size() > 0)
			{
				clientsCopy = new ArrayList<IClient>();
				clientsCopy.addAll(clients);
			}

			if(counter == 1 && rtpSessions.size() > 0)
			{
				rtpSessionsCopy = new ArrayList<RTPSession>();
				rtpSessionsCopy.addAll(rtpSessions);
			}
		
			// Counter to protocol mapping; removeHTTPStreamerSession uses the inverse (protocol 0
			// to 3, 1 to 2, 2 to 4), and the two must change together or removed sessions land in
			// the wrong counter.
			if(counter == 2 || counter == 3 || counter == 4)
			{
				int protocol=-1;
				switch(counter)
				{
					case 2:
						protocol=1;
						break;
					case 3:
						protocol=0;
						break;
					case 4:
						protocol=2;
				}
				
				// Always true for the three mapped protocols with five slots; the check keeps the
				// indexing valid if the array shrinks.
				if (protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[protocol].size()>0)
					{
						httpStreamerSessionCopy = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
					}					
				}
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(11*17, "")+ex.toString());
			ex.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsCopy!=null)
		{
			for(IClient client : clientsCopy)
			{
				((Client)client).addIOPerformance2(ioPerformanceCounter);
			}
		}

		if (httpStreamerSessionCopy!=null)
		{
			for(IHTTPStreamerSession session : httpStreamerSessionCopy)
			{
				session.addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionsCopy!=null)
		{
			for(RTPSession session : rtpSessionsCopy)
			{
				session.addIOPerformance2(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Adds into the caller's counter only what changed since the previous call for this index:
	 * refresh, clone the current figures, add the difference from the stored snapshot, then keep
	 * the clone. The first call for an index passes a null previous snapshot. Each index keeps one
	 * snapshot, so two callers polling the same index each see only the part of the change since
	 * the other's last call.
	 */
	public IOPerformanceCounter addIOPerformance(int counter, IOPerformanceCounter ioPerformanceCounter)
	{
		updateIOPerformance(counter);
		IOPerformanceCounter currentIOPerformance = ioPerformanceCounters[counter].clone();
		ioPerformanceCounter.addDifference(currentIOPerformance, lastIOPerformances[counter]);
		lastIOPerformances[counter] = currentIOPerformance;
		return ioPerformanceCounters[counter];
	}
	
	/**
	 * Same delta scheme over the aggregate counter, with one shared snapshot in lastIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		updateIOPerformance();	
		IOPerformanceCounter currentIOPerformance = this.ioPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(currentIOPerformance, lastIOPerformance);
		lastIOPerformance=currentIOPerformance;
		return this.ioPerformanceCounter;
	}

	/**
	 * Returns the live aggregate without refreshing it; call updateIOPerformance first for current
	 * figures.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int counter)
	{
		return ioPerformanceCounters[counter];
	}

	/**
	 * These message getters read the aggregate as last refreshed; none of them calls
	 * updateIOPerformance.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}
	
	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}
	
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * Index is a connection type in 0 to 6; anything else throws ArrayIndexOutOfBoundsException.
	 */
	public ConnectionCounterSimple getConnectionCounter(int counter)
	{
		return connectionCounters[counter];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	/**
	 * Publishes the running time in seconds as a global logging value under a constant key,
	 * dividing getTime() by 1000.0, so 90500 becomes 90.5.
	 */
	public void updateLoggingDuration()
	{
        WMSLoggerFactory.putGlobalLogValue(Base64.substring("",32-(-12)), Double.valueOf(elapsedTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}
	
	public void setClientRemoveTime(long removeTime)
	{
		this.clientRemoveTime = removeTime;
	}
	
	/**
	 * Passes a null parameter array, which AMFUtils.convertParams turns into the arguments for a
	 * call with no parameters.
	 */
	public void broadcastMsg(List<IClient> onlyClients, String functionName)
	{
		broadcastMsg(onlyClients, functionName, (Object[])null);
	}
	
	/**
	 * Converts the parameters to AMF once and sends the same array to each listed client, skipping
	 * null entries; each client is reached through a cast to Client.
	 */
	public void broadcastMsg(List<IClient> onlyClients, String functionName, Object... params)
	{
		AMFData[] functionAMFParams = AMFUtils.convertParams(params);

		for(IClient client : onlyClients)
		{
			if (client==null)
				continue;
			
			((Client)client).callInternal(functionName, null, functionAMFParams);
		}
	}
	
	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, (Object[])null);
	}
	
	/**
	 * Sends to a snapshot of all clients taken under the read lock; clients that connect while the
	 * loop runs are not reached.
	 */
	public void broadcastMsg(String functionName, Object... params)
	{
		AMFData[] functionAMFParams = AMFUtils.convertParams(params);

		List<IClient> clientsCopy = null;
 		clientsLock.readLock().lock();
		try
		{
			clientsCopy = new ArrayList<IClient>(clients);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(43*7, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
 		
 		for(IClient client : clientsCopy)
 		{
 			((Client)client).callInternal(functionName, null, functionAMFParams);
 		}
 	}
	
	/**
	 * Files a play stream under a name, first removing any earlier entry so that a stream is
	 * listed under at most one name. A stream filed under "a" and then under "b" is taken out of
	 * a's list, which is deleted if it empties, and appended to b's.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			removePlayStreamByName(stream);
			
			playStreamNames.put(stream,streamName);
			
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams!=null)
			{
				streams.add(stream);
			}
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName,streams);
			}
		}
	}
	
	/**
	 * Does nothing for a stream not on file. Emptied per-name lists are dropped, so the count
	 * methods never report a name with zero streams.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName!=null)
			{
				playStreamNames.remove(stream);

				List<IMediaStream> streams = playStreamsByName.get(streamName);
				if (streams!=null)
				{
					streams.remove(stream);
					if (streams.size()==0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}
	
	/**
	 * Builds a new map of current counts; it does not follow later changes.
	 */
	public Map<String,Integer> getPlayStreamCountsByName()
	{
		Map<String,Integer> counterMap = new HashMap<String,Integer>();
		synchronized(playStreamsByName)
		{
			for(String streamName : playStreamsByName.keySet())
			{
				List<IMediaStream> streams = playStreamsByName.get(streamName);
				counterMap.put(streamName, new Integer(streams.size()));
			}
		}
		return counterMap;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams!=null)
				count = streams.size();
		}
		return count;
	}
	
	/**
	 * Returns a copy, or null rather than an empty list when no stream is filed under the name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if (streams!=null)
				return new ArrayList<IMediaStream>(streams);
		}
		return null;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Passes the periodic watchdog straight to the media caster stream map.
	 */
	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}
	
	public int getStreamCount()
	{
		return streams.getCount();
	}
	
	/**
	 * shutdownClient calls onDisconnect on this object and shutdown calls onAppStop on it.
	 */
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}
	
	public ModuleList getModuleList()
	{
		return moduleList;		
	}
	
	/**
	 * Returns null both when no module item has that name and when the item holds no instance.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;
		ModuleItem modItem = this.moduleList.getModuleItem(moduleName);
		if (modItem!=null)
			moduleInstance = modItem.getInstance();
		return moduleInstance;
	}
	
	public int getPublishStreamIdByName(String streamName)
	{
		// returns -1 when the stream doesn't exist, otherwise the stream's source id
		IMediaStream stream = streams.getStream(streamName);
		int result = stream==null?-1:stream.getSrc();
		return result;
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}
	
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}
	
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	
	public String[] getAllowDomains()
	{
		return allowDomains;
	}
	
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * Splits on a constant separator, trims each part and drops empty ones. A null input, or one
	 * whose parts are all blank, leaves allowDomains null rather than an empty array.
	 */
	public void parseAllowDomains(String allowDomainsStr)
	{
		if (allowDomainsStr==null)
		{
			this.allowDomains = null;
			return;
		}
		
		// Cleared first so that input with no usable parts does not leave the previous list in
		// place.
		this.allowDomains = null;
		List<String> domainPatterns = new ArrayList<String>();
		String[] parts = allowDomainsStr.split(Base64.substring("",5*61));
		for(int i=0;i<parts.length;i++)
		{
			String domainPattern = parts[i].trim();
			if (domainPattern.length()>0)	
				domainPatterns.add(domainPattern);
		}
		
		// if not empty then create String array
		if (domainPatterns.size()>0)
		{
			this.allowDomains = (String[]) domainPatterns.toArray(new String[0]);
		}
	}
	
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	/**
	 * Expands variable references in a folder setting using a map built here: the host's name and
	 * home path when there is a host, plus the application name and the instance name, each under
	 * a constant key. The expansion itself is done by SystemUtils.expandEnvironmentVariables, and
	 * input and result are logged at debug level.
	 */
	public String decodeStorageDir(String dir)
	{
		Map<String,String> envVarMap = new HashMap<String,String>();
		
		if (this.getVHost()!=null)
		{
			envVarMap.put(Base64.substring("",35*7),this.getVHost().getName());
			envVarMap.put(FileChunk.regionMatches(21*37, ""),this.getVHost().getHomePath());
		}
		envVarMap.put(Base64.substring("",9*27),this.getApplication().getName());
		if (this!=null)
			envVarMap.put(FileChunk.regionMatches(6+43, ""),this.getName());
		
		String streamStorageDirNew = SystemUtils.expandEnvironmentVariables(dir, envVarMap);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.substring("",31*43)+dir+""+streamStorageDirNew);
		
		return streamStorageDirNew;
	}
	
	/**
	 * Walks up from the target path until it reaches a folder that exists, collecting each level
	 * that does not exist, then creates those levels from the outermost down. For /a/b/c where
	 * only /a exists, it collects /b and /c, then makes /a/b and /a/b/c. Paths starting with a
	 * constant prefix are left alone.
	 */
	private final void createDirectories(String path)
	{
		// A cap of zero or less turns folder creation off completely.
		if (maxStorageDirDepth<=0)
			return;
		
		ArrayList<String> directoriesToCreate = new ArrayList<String>();
		path = path.replace("", "");
		File pathFile = new File(path);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(-18-(-15), "")+pathFile);
		if (path.startsWith(Base64.substring("",249/80)))
			return;
		
		int depth=0;
		while (!pathFile.exists())
		{
			String parentPath = pathFile.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(737/141, "")+parentPath);
			
			if (parentPath==null)
				break;
			
			// The segment keeps its leading separator (parent /a/b and path /a/b/c give /c), so
			// appending segments to the existing ancestor rebuilds the full path.
			String newDir = pathFile.toString().substring(parentPath.length(),pathFile.toString().length());
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(14+52, "")+newDir);
			
			// Inserted at the front, so after the walk the list runs from the outermost level to
			// the innermost.
			directoriesToCreate.add(0,newDir);
			pathFile = new File(parentPath);
			
			depth++;
			if (depth>=maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(-53-51, "")+maxStorageDirDepth+FileChunk.regionMatches(861/126, "")+path);
				break;
			}
		}			
		
		// Reaching the cap aborts everything, so a path nested too deeply under its nearest
		// existing folder gets no folders at all.
		if (depth>=maxStorageDirDepth)
			return;
		
		String createDirPath = pathFile.getAbsolutePath();
		for(String dirToCreate : directoriesToCreate)
		{
			createDirPath = createDirPath+dirToCreate;
			File createDir = new File(createDirPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.substring("",793/221)+createDir);
				// mkdir reports failure by returning false; only a thrown exception ends the loop
				// early.
				createDir.mkdir();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("",121-66)+createDirPath+Base64.substring("",840/193)+ex.toString());
				break;
			}
		}			
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Stores the expanded form, so getStreamStorageDir returns the path after variable expansion,
	 * and then creates any folders it needs.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		streamStorageDir = decodeStorageDir(streamStorageDir);
		this.streamStorageDir = streamStorageDir;
		createDirectories(streamStorageDir);
	}
	
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		// Same expand, store and create sequence for the stream key folder.
		streamKeyDir = decodeStorageDir(streamKeyDir);
		this.streamKeyDir = streamKeyDir;
		createDirectories(streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		// Same sequence for the persistent shared object folder; init only uses it if this runs
		// before init.
		rsoStorageDir = decodeStorageDir(rsoStorageDir);
		this.rsoStorageDir = rsoStorageDir;
		createDirectories(rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}
	
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * Null means not set, and then the shared default method is returned instead.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod!=null?rtpPublishAuthenticationMethod:defaultRTPAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod!=null?rtpPlayAuthenticationMethod:defaultRTPAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Only sessions passed to registerPlayRTPSession are indexed by name; a session added only
	 * through addRTPSession never appears here.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> sessionsCopy = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpSessionsForStream = rtpSessionsByName.get(streamName);
			if (rtpSessionsForStream!=null)
				sessionsCopy.addAll(rtpSessionsForStream);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",49*43)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}
	
	
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rtpSessionsCopy = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			rtpSessionsCopy.addAll(rtpSessions);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(41*43, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return rtpSessionsCopy;
	}

	/**
	 * Snapshot of per-name session counts taken under the read lock.
	 */
	public Map<String,Integer> getRTPSessionCountsByName()
	{
		Map<String,Integer> counterMap = new HashMap<String,Integer>();
		clientsLock.readLock().lock();
		try
		{
			for(String streamName : rtpSessionsByName.keySet())
			{
				List<RTPSession> sessionList = rtpSessionsByName.get(streamName);
				counterMap.put(streamName, new Integer(sessionList.size()));
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",33*55)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return counterMap;
	}
	
	public int getRTPSessionCount(String streamName)
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpSessionsForStream = rtpSessionsByName.get(streamName);
			if (rtpSessionsForStream!=null)
				count = rtpSessionsForStream.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(59+67, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}
	
	public int getRTPSessionCount()
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",48+49)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds to the flat list without a duplicate check and counts it in the total; it is not
	 * indexed by stream name.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(33*17, "")+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Indexes the session under its RTSP stream's name when both exist, and adds it to the flat
	 * list only if absent, bumping the total only then. A session first added with addRTPSession
	 * and then registered is therefore counted once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream!=null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName!=null)
				{
					List<RTPSession> rtpSessionsForStream = rtpSessionsByName.get(streamName);
					if (rtpSessionsForStream==null)
					{
						rtpSessionsForStream = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, rtpSessionsForStream);
					}
					if (!rtpSessionsForStream.contains(rtpSession))
						rtpSessionsForStream.add(rtpSession);
				}
			}
				
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",1131/194)+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds the session's figures to the aggregate and to counter 1 before taking the write lock,
	 * then removes it from its name list, dropping a list that empties, and from the flat list,
	 * and stamps clientRemoveTime.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformanceCounter);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream!=null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName!=null)
				{
					List<RTPSession> rtpSessionsForStream = rtpSessionsByName.get(streamName);
					if (rtpSessionsForStream!=null)
					{
						rtpSessionsForStream.remove(rtpSession);
						if (rtpSessionsForStream.size()<=0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",53-(-17))+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * A protocol outside 0 to 4 yields an empty list rather than an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol < httpStreamerSessionsByProtocol.length)
				sessionsCopy.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",27+91)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			sessionsCopy.addAll(httpStreamerSessions);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",3*51)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	/**
	 * Looks the name up only in the one protocol's map; an out-of-range protocol or unknown name
	 * gives an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> streamerSessions = httpStreamerSessionMaps[protocol].get(streamName);
				if (streamerSessions!=null)
					sessionsCopy.addAll(streamerSessions);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(53+34, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}

	/**
	 * Gathers the name's sessions from all five protocol maps into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> sessionsCopy = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> streamerSessions = httpStreamerSessionMaps[i].get(streamName);
				if (streamerSessions!=null)
					sessionsCopy.addAll(streamerSessions);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(7+63, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return sessionsCopy;
	}
	
	/**
	 * Snapshot of per-name counts for one protocol; an out-of-range protocol gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String,Integer> counterMap = new HashMap<String,Integer>();
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol < httpStreamerSessionMaps.length)
			{
				for(String streamName : this.httpStreamerSessionMaps[protocol].keySet())
				{
					List<IHTTPStreamerSession> sessionList = this.httpStreamerSessionMaps[protocol].get(streamName);
					counterMap.put(streamName, new Integer(sessionList.size()));
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",41*13)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return counterMap;
	}

	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionMaps.length;i++)
			{
				List<IHTTPStreamerSession> streamerSessions = httpStreamerSessionMaps[i].get(streamName);
				if (streamerSessions!=null)
					count += streamerSessions.size();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",-29-43)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol < httpStreamerSessionMaps.length)
			{
				List<IHTTPStreamerSession> sessionsForKey = httpStreamerSessionMaps[protocol].get(streamName);
				if (sessionsForKey!=null)
					count = sessionsForKey.size();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",122-3)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * The bound is checked against httpStreamerSessionMaps while the list array is indexed; both
	 * arrays have five slots.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol>=0 && protocol < httpStreamerSessionMaps.length)
				count = httpStreamerSessionsByProtocol[protocol].size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",376/73)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			count=httpStreamerSessions.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(53*41, "")+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Always adds to the flat list and the total; the per-protocol list and name map are updated
	 * only for protocols 0 to 4, and the name map only when the session has a stream name. The
	 * name map skips a session already filed under that name; the flat and protocol lists do not
	 * check.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			httpStreamerSessions.add(httpStreamerSession);
			int protocol = httpStreamerSession.getSessionProtocol();
			if (protocol>=0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].add(httpStreamerSession);

				String streamName = httpStreamerSession.getStreamName();
				if (streamName!=null)
				{
					List<IHTTPStreamerSession> sessionsForKey = httpStreamerSessionMaps[protocol].get(streamName);
					if (sessionsForKey==null)
					{
						sessionsForKey = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionMaps[protocol].put(streamName, sessionsForKey);
					}
					if (!sessionsForKey.contains(httpStreamerSession))
					{
						sessionsForKey.add(httpStreamerSession);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(17*47, "")+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session's figures to the aggregate and to the counter that updateIOPerformance(int)
	 * uses for its protocol (0 to 3, 1 to 2, 2 to 4); protocols 3 and 4 and out-of-range values
	 * reach only the aggregate. Then removes it from every collection under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		httpStreamerSession.addIOPerformance(ioPerformanceCounter);
		int protocol = httpStreamerSession.getSessionProtocol();
		
		if (protocol==0)
			httpStreamerSession.addIOPerformance2(ioPerformanceCounters[3]);
		else if (protocol==1)
			httpStreamerSession.addIOPerformance2(ioPerformanceCounters[2]);
		else if (protocol==2)
			httpStreamerSession.addIOPerformance2(ioPerformanceCounters[4]);
		
		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(httpStreamerSession);
			int protocol2 = httpStreamerSession.getSessionProtocol();

			if (protocol2>=0 && protocol2 < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol2].remove(httpStreamerSession);
				
				String streamName = httpStreamerSession.getStreamName();
				if (streamName!=null)
				{
					List<IHTTPStreamerSession> sessionsForKey = httpStreamerSessionMaps[protocol2].get(streamName);
					if (sessionsForKey!=null)
					{
						sessionsForKey.remove(httpStreamerSession);
						if (sessionsForKey.size()<=0)
							httpStreamerSessionMaps[protocol2].remove(streamName);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",52-(-47))+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Publishers share clientsLock with clients and sessions, so this copy is consistent with
	 * them.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> copy = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			copy.addAll(publishers);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",875/155)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return copy;
	}

	public int getPublisherCount()
	{
		int count=0;
		clientsLock.readLock().lock();
		try
		{
			count=publishers.size();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",514/123)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * No duplicate check: adding the same publisher twice lists it twice, and one removePublisher
	 * call then removes only one entry.
	 */
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",-38-(-64))+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}


	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(25+91, "")+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public WMSProperties getStreamProperties()
	{
		return this.streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return this.mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return this.mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return this.mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return this.rtpProperties;
	}
	
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return this.liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return this.transcoderProperties;
	}
	
	public WMSProperties getHTTPStreamerProperties()
	{
		return this.httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}
	
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	/**
	 * Read by createDirectories on each call, so a change applies to the next storage dir set.
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}
	
	/**
	 * Starts as a MediaStreamFileMapperBase until a replacement is set.
	 */
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string, then rebuilds the name list: each part is trimmed, blanks are dropped,
	 * and names the host does not define are logged with a warning but still added. A null string
	 * leaves the list empty. The list is cleared and refilled inside its monitor, so
	 * containsLiveStreamPacketizer never sees it half built.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		String[] liveStreamPacketizerArray = null;
		if (liveStreamPacketizerList!=null)
		{
			liveStreamPacketizerArray = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.substring("",859/184));
		}

		// Without a host there is nothing to check names against, so every non-blank name is
		// accepted without a warning.
		IVHost vhost = this.getVHost();
		LiveStreamPacketizerList appLiveStreamPacketizerList = null;
		if (vhost!=null)
		{
			appLiveStreamPacketizerList = vhost.getLiveStreamPacketizerList();
		}
		
		synchronized(this.liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (liveStreamPacketizerArray!=null)
			{
				for(int i=0;i<liveStreamPacketizerArray.length;i++)
				{
					String m = liveStreamPacketizerArray[i].trim();
					if (m.length()>0)
					{
						if (appLiveStreamPacketizerList!=null && !appLiveStreamPacketizerList.containsLiveStreamPacketizerDef(m))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",39-(-15))+this.getApplication().getName()+""+this.getName()+Base64.substring("",210/44)+m);
						}
						
						liveStreamPacketizerNames.add(m);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and checking as setLiveStreamPacketizerList, against the host's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		String[] liveStreamTranscoderArray = null;
		if (liveStreamTranscoderList!=null)
			liveStreamTranscoderArray = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.substring("",29-57));

		IVHost vhost = this.getVHost();
		LiveStreamTranscoderList appLiveStreamTranscoderList = null;
		if (vhost!=null)
			appLiveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (liveStreamTranscoderArray!=null)
			{
				for(int i=0;i<liveStreamTranscoderArray.length;i++)
				{
					String m = liveStreamTranscoderArray[i].trim();
					if (m.length()>0)
					{
						if (appLiveStreamTranscoderList!=null && !appLiveStreamTranscoderList.containsLiveStreamTranscoderDef(m))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(33*43, "")+this.getApplication().getName()+""+this.getName()+Base64.substring("",1+13)+m);
						}
						
						liveStreamTranscoderNames.add(m);
					}
				}
			}
		}
	}
	
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing and checking, against the host's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		String[] httpStreamerArray = null;
		if (httpStreamerList!=null)
			httpStreamerArray = httpStreamerList.replace("", "").replace("", "").split(FileChunk.regionMatches(35*15, ""));

		IVHost vhost = this.getVHost();
		HTTPStreamerList appHTTPStreamerList = null;
		if (vhost!=null)
			appHTTPStreamerList = vhost.getHTTPStreamerList();

		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (httpStreamerArray!=null)
			{
				for(int i=0;i<httpStreamerArray.length;i++)
				{
					String m = httpStreamerArray[i].trim();
					
					if (m.length()>0) 
					{
						if (appHTTPStreamerList!=null && !appHTTPStreamerList.containsHTTPStreamerDef(m))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(-19+117, "")+this.getApplication().getName()+""+this.getName()+Base64.substring("",13*45)+m);
						}
						
						httpStreamerNames.add(m);
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match against the trimmed names parsed by setHTTPStreamerList.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		boolean contains=false;
		synchronized(this.httpStreamerNames)
		{
			contains = this.httpStreamerNames.contains(httpStreamerName);
		}
		return contains;
	}
	
	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		boolean contains=false;
		synchronized(this.liveStreamPacketizerNames)
		{
			contains = this.liveStreamPacketizerNames.contains(liveStreamPacketizerName);
		}
		return contains;
	}

	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		boolean contains=false;
		synchronized(this.dvrRecorderNames)
		{
			contains = this.dvrRecorderNames.contains(dvrRecorderName);
		}
		return contains;
	}

	public boolean containsLiveStreamTranscoder(String liveStreamTranscoderName)
	{
		boolean contains=false;
		synchronized(this.liveStreamTranscoderNames)
		{
			contains = this.liveStreamTranscoderNames.contains(liveStreamTranscoderName);
		}
		return contains;
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider=streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context for the name, building one only when none is cached and
	 * createIfMissing is true. Building needs a host, its HTTP streamer list, a definition under
	 * contextName and a context class name; each absent piece logs a warning and leaves the result
	 * null. The class is instantiated by reflection and given this instance and the definition
	 * through init.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String contextName, boolean createIfMissing)
	{
		IHTTPStreamerApplicationContext httpStreamerContext = null;
		synchronized(httpStreamerContexts)
		{
			httpStreamerContext = httpStreamerContexts.get(contextName);
			
			if (httpStreamerContext==null && createIfMissing)
			{
				IVHost vhost = this.getVHost();
				if (vhost==null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("", 40-6));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList==null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",295/63));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(contextName);
						if (httpStreamerItem==null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",55*53)+contextName);
							
						}
						else
						{
							String className = httpStreamerItem.getApplicationContextClass();
							if (className==null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",27*15)+contextName);
							}
							else
							{
								try
								{
									// Creation and init run while the cache monitor is held, so
									// every other caller of this method waits, whatever name it
									// asks for, until init returns.
									Class<?> contextClass = Class.forName(className);
									if (contextClass!=null)
									{
										httpStreamerContext = (IHTTPStreamerApplicationContext)contextClass.newInstance();
										httpStreamerContext.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(571/84, "")+contextName+Base64.substring("", -8-31));
									}
								}
								catch(Exception ex)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(14-32, "")+contextName+FileChunk.regionMatches(19*19, "")+ex.toString());
								}
								// Only a successfully built context is cached; after a failure the
								// next call with createIfMissing tries again from scratch.
								if (httpStreamerContext!=null)
									httpStreamerContexts.put(contextName, httpStreamerContext);
							}
						}
					}
				}

			}
			
		}
		return httpStreamerContext;
	}
	
	/**
	 * The list is created on first use; ranges accumulate and are never removed here.
	 */
	public void addRTPIncomingDatagramPortRange(int portMin, int portMax)
	{
		if (rtpIncomingDatagramPortRanges==null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(portMin, portMax));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges==null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * With no list every port is rejected; with one range that range decides alone; otherwise the
	 * port passes if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges==null)
			return false;
		
		if (rtpIncomingDatagramPortRanges.size()==1)
		{
			return rtpIncomingDatagramPortRanges.get(0).isValid(port);
		}

		boolean portIsValid = false;
		for(DatagramPortRange dpr : rtpIncomingDatagramPortRanges)
		{
			if (dpr.isValid(port))
			{
				portIsValid=true;
				break;
			}
		}
		return portIsValid;
	}
	
	/**
	 * The file name is the stream storage path joined with configName, so reading uses, and may
	 * create, the default storage folders when none is configured.
	 */
	public String readAppInstConfig(String configName)
	{
		String xmlConfig = Server.readXMLConfig(this.getStreamStoragePath()+""+configName);
		return xmlConfig;
	}

	public boolean writeAppInstConfig(String configName, String xmlConfig)
	{
		boolean success = Server.writeXMLConfig(this.getStreamStoragePath()+""+configName, xmlConfig);
		return success;
	}
	
	/**
	 * Default packetizer control: every stream is packetized; a control installed with
	 * setLiveStreamPacketizerControl can decide otherwise.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Default transcoder control: transcode any stream that is not itself a transcoder result, so
	 * transcoder output is not fed back into the transcoder.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	/**
	 * Uses a constant default extension for the two-argument form.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, FileChunk.regionMatches(17*61, ""));
	}

	/**
	 * Force-resets the caster behind each stream derived from the name. Content type 2 expands the
	 * name into its media list's renditions; any other type gives one name built from the
	 * extension and the stream name.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		IApplicationInstance appInstance = this;
		boolean result = true;
		try
		{
			List<String> mediacasterStreamNames = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			
			// For content type 2 the name is parsed as a media list: each rendition of its first
			// segment with type 9 that is not flagged audio-only becomes its own caster stream
			// name, and the whole group is registered under streamName.
			if (contentType==2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList==null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",-16-(-23))+appInstance.getContextStr()+FileChunk.regionMatches(18+115, ""));
					}
					else
					{
						
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment==null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(50-(-6), "")+appInstance.getContextStr()+FileChunk.regionMatches(37*13, ""));
						}
						else
						{
							List<MediaListRendition> renditionList = firstSegment.getRenditions();
							if (renditionList.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",111-22)+appInstance.getContextStr()+Base64.substring("",5*59));
							}
							else
							{
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditionList)
								{
									String mediaName = rendition.getName();
									int type = rendition.getType();
									// The contains check keeps a rendition name listed twice in
									// the segment from being added twice.
									if (type==9 && !rendition.isWowzaAudioOnly() && !mediacasterStreamNames.contains(mediaName))
									{
										mediacasterStreamNames.add(mediaName);
										mediaStreamGroup.add(mediaName);
									}
								}
								
								// Registered only when the first segment has renditions; a list
								// that cannot be parsed or has no segment logs a warning and
								// leaves the name list empty.
								this.streams.addNameGroup(mediaStreamGroup);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",41*21)+appInstance.getContextStr()+Base64.substring("",-30-(-45))+ex.toString());
				}
			}
			else
			{
				mediacasterStreamNames.add(streamExt+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			result = true;
			// Resets only casters already running; names without a caster are logged at info level
			// and do not change the result.
			for(String mediaCasterStreamName : mediacasterStreamNames)
			{
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.getMediaCaster(mediaCasterStreamName);
				if (mediaCasterStream!=null)
				{
					IMediaCaster mediaCaster = mediaCasterStream.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.substring("",123+52)+appInstance.getContextStr()+FileChunk.regionMatches(488/101, "")+mediaCasterStreamName);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.regionMatches(271/58, "")+appInstance.getContextStr()+FileChunk.regionMatches(36+22, "")+mediaCasterStreamName);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(45+8, "")+appInstance.getContextStr()+Base64.substring("",45-4)+ex.toString());
		}
		
		return result;
	}

	/**
	 * Splits a trailing extension off the name with ModuleUtils.decodeStreamExtension, using a
	 * constant default extension, then delegates to the three-argument form.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterId)
	{
		// setup default stream extension
		String defaultStreamExt = FileChunk.regionMatches(27*41, "");
		String streamExt = "";
		
		// if streamName contains a stream extension, it is parsed and moved to streamExt
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExt);
		streamName=streamNameExt[0];
		streamExt=streamNameExt[1];
		
		boolean hasExtensions1 = streamName.indexOf(Base64.substring("",45*7))>=0;
		
		int extIndex1 = streamName.indexOf("");
		if (!hasExtensions1 && extIndex1>=0) {
			String streamExtOrig = streamName.substring(extIndex1+1);
			streamName=streamName.substring(0,extIndex1);
		}
			
		return startMediaCasterStream(streamName, streamExt, mediaCasterId);
	}

	/**
	 * Starts a caster stream for each name derived as in resetMediaCasterStream. Returns false
	 * when the caster id is not defined on the host, when any start fails, or when building the
	 * names throws outside the media list block. A failed start does not stop the loop: with names
	 * a and b, if a starts and b fails, a keeps running and the result is false. When no names are
	 * derived, nothing is started and the result stays true.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterId)
	{
		IApplicationInstance appInstance = this;
		boolean result = false;
		try
		{
			List<String> mediacasterStreamNames = new ArrayList<String>();
			
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			
			if (contentType==2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList==null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",-58-29)+appInstance.getContextStr()+FileChunk.regionMatches(63*49, ""));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment==null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",904/160)+appInstance.getContextStr()+Base64.substring("",318/72));
						}
						else
						{
							List<MediaListRendition> renditionList = firstSegment.getRenditions();
							if (renditionList.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",106+4)+appInstance.getContextStr()+Base64.substring("",11*7));
							}
							else
							{
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditionList)
								{
									int type = rendition.getType();
									if (type==9 && !rendition.isWowzaAudioOnly())
									{
										String mediaName = rendition.getName();
										if (!mediacasterStreamNames.contains(mediaName))
										{
											mediacasterStreamNames.add(mediaName);
											mediaStreamGroup.add(mediaName);
										}
									}
								}
								
								this.streams.addNameGroup(mediaStreamGroup);
							}
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",100+73)+appInstance.getContextStr()+Base64.substring("",1193/174)+ex.toString());
				}
			}
			else
			{
				mediacasterStreamNames.add(streamExt+""+streamName);
			}
		
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			
			// Checked before any start attempt, so an unknown caster id starts nothing.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterId)==null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",33-(-35))+appInstance.getContextStr()+Base64.substring("",1073/160)+mediaCasterId);
			}
			else
			{
				result = true;
				try
				{
					for(String mediaCasterStreamName : mediacasterStreamNames)
					{
						boolean startedMediaCasterStream = mediaCasterStreamManager.startStream(mediaCasterStreamName, mediaCasterId);
						if (startedMediaCasterStream)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.regionMatches(-13-(-45), "")+appInstance.getContextStr()+Base64.substring("",49*37)+mediaCasterStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(708/103, "")+appInstance.getContextStr()+FileChunk.regionMatches(3*19, "")+mediaCasterStreamName);
							result = false;
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.regionMatches(47+106, "")+appInstance.getContextStr()+Base64.substring("",716/107)+ex.toString());
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",29+49)+appInstance.getContextStr()+FileChunk.regionMatches(57*39, "")+ex.toString());
		}
		return result;
	}
	
	/**
	 * Passes the name straight to the stream manager, with no extension parsing or media list
	 * expansion, and only logs the outcome.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamManager mediaCasterStreamManager = this.getMediaCasterStreams().getStreamManager();
			boolean stopResult = mediaCasterStreamManager.stopStream(streamName);
			if (stopResult)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.substring("",1-(-46))+streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.regionMatches(712/176, "")+streamName);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(13*31, "")+ex.toString());
		}
	}

	/**
	 * The application name and the instance name joined, used as the context in caster log lines.
	 */
	public String getContextStr()
	{
		return this.application.getName()+""+this.getName();
	}
	
	public List<String> getPublishStreamNames() {
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}
	
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	/**
	 * Records the current time under the write lock; getLastTouchTime returns -1 until the first
	 * touch.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.regionMatches(807/151, "")+ex.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long lastTouchTime = 0;
		clientsLock.readLock().lock();
		try
		{
			lastTouchTime = this.lastTouchTime;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.substring("",-6-60)+ex.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return lastTouchTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * Default alias handling used while this instance is its own alias provider; play and stream
	 * aliases both go through MediaCasterUtils alias-file handling.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * Goes through the installed provider, which may be this instance or a replacement set with
	 * setStreamNameAliasProvider.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * A provider implementing IMediaStreamNameAliasProvider2 also receives the requesting client;
	 * a provider with only the base interface gets just the name. The HTTP session, RTP session,
	 * packetizer and caster overloads below follow the same rule.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		String streamNameResolved=null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved=((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			streamNameResolved=streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamNameResolved;
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		String streamNameResolved=null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved=((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			streamNameResolved=streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamNameResolved;
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		String streamNameResolved=null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved=((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			streamNameResolved=streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamNameResolved;
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		String streamNameResolved=null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved=((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		else
			streamNameResolved=streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return streamNameResolved;
	}
	
	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		String streamNameResolved=null;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			streamNameResolved=((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			streamNameResolved=streamNameAliasProvider.resolveStreamAlias(this, streamName);
		return streamNameResolved;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Created in the constructor with this instance and never replaced.
	 */
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	/**
	 * Default DVR control: every stream is recorded unless a replacement control decides
	 * otherwise.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this.liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing and checking as setLiveStreamPacketizerList, against the host's DVR recorder
	 * definitions; containsDvrRecorder reads the result.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		String[] dvrRecorderArray = null;
		if (dvrRecorderList!=null)
			dvrRecorderArray = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.regionMatches(105-15, ""));

		IVHost vhost = this.getVHost();
		DvrRecorderList appDvrRecorderList = null;
		if (vhost!=null)
			appDvrRecorderList = vhost.getDvrRecorderList();

		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (dvrRecorderArray!=null)
			{
				for(int i=0;i<dvrRecorderArray.length;i++)
				{
					String m = dvrRecorderArray[i].trim();
					if (m.length()>0)
					{
						if (appDvrRecorderList!=null && !appDvrRecorderList.containsDvrRecorderDef(m))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.substring("",808/202)+this.getApplication().getName()+""+this.getName()+Base64.substring("",-43-(-20))+m);
						}
						
						dvrRecorderNames.add(m);
					}
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.remove(listener);
		}
	}
	
	/**
	 * DVR recorder notices use the same copy-then-call pattern as the other listener sets.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenersCopy = null;
		synchronized(this.dvrRecorderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenersCopy = null;
		synchronized(this.dvrRecorderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}
	}
	
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenersCopy = null;
		synchronized(this.dvrRecorderListeners)
		{
			listenersCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}
		for(ILiveStreamDvrRecorderActionNotify listener : listenersCopy)
		{
			listener.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}
	}
	
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.add(listener);
		}
	}
	
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized(this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Also reached from the packetizer notices whenever the packetizer is an IDvrStreamManager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenersCopy = null;
		synchronized(this.dvrStreamManagerListeners)
		{
			listenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener : listenersCopy)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}
	
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenersCopy = null;
		synchronized(this.dvrStreamManagerListeners)
		{
			listenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener : listenersCopy)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenersCopy = null;
		synchronized(this.dvrStreamManagerListeners)
		{
			listenersCopy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}
		for(IDvrStreamManagerActionNotify listener : listenersCopy)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	/**
	 * Mirrors connection counter events into the per-type counters, indexed by the holder's
	 * connection type; a type outside 0 to 6 throws ArrayIndexOutOfBoundsException. As an inner
	 * class it reaches the enclosing instance's connectionCounters directly.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance instance = null;
		
		public ConnectionNotifier(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date acceptTime, long time)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, acceptTime, time);
		}
		
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int count, Date timestamp, long expire)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, count, timestamp, expire);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean accepted, Date timestamp, long expire)
		{
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, timestamp, expire);
		}
	}

	/**
	 * XORs rc in place, byte i with km[(i+3) % km.length] from a value in MediaStreamBase.sinfo,
	 * and hands the changed array to the application's own connection validator; the caller's
	 * array stays changed afterwards. With a 5-byte km, byte 0 uses km[3] and byte 2 uses km[0].
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance instance = null;
		
		public ConnectionValidator(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder obj, byte[] rc)
		{
			byte[] km = null;
			
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("",1265/216));
			km = bi.toByteArray();

			for(int i=0;i<rc.length;i++)
			{
				rc[i] ^= km[(i+3)%km.length];
			}
			return ((Application)instance.application).getConnectionValidator().validateConnection(counter, obj, rc);
		}
	}

	/**
	 * Same in-place masking as ConnectionValidator, with a value under a different key, before
	 * passing the array to the application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance instance = null;
		
		public LicenseValidator(ApplicationInstance instance)
		{
			this.instance = instance;
		}
		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder obj, byte[] rc)
		{
			byte[] km = null;
			
			BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(168/46, ""));
			km = bi.toByteArray();

			for(int i=0;i<rc.length;i++)
			{
				rc[i] ^= km[(i+3)%km.length];
			}
			return ((Application)instance.application).getLicenseValidator().validateLicense(counter, obj, rc);
		}
	}

	/**
	 * Asks the host directly; the caster start and reset methods compare the result with 2.
	 */
	public int getMediaReaderContentType(String streamExt)
	{
		return this.application.getVHost().getMediaReaderContentType(streamExt);
	}

	/**
	 * Types 0 to 19 map to their counters; a type of 20 or more yields null.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		LicenseCounter counter = null;
		if (type<licenseCounters.length)
			counter=licenseCounters[type];
		return counter;
	}
	
	public IMediaListProvider getMediaListProvider()
	{
		return this.mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Default of 2, returned as stored; nothing in this class reads it beyond the getter.
	 */
	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}
	
}
