/*
 * Runs one virtual host of the media server: it loads the host's configuration files from disk or
 * from a remote config URL, starts the host's watchdog, thread pools, idle workers and transports,
 * and keeps the maps of live clients and loaded applications. Both maps are guarded by
 * applicationLock, and most readers copy keys or values under the read lock and do slow work such
 * as killing clients or unloading applications on the copy. Applications are created lazily by
 * getApplication and unloaded by removeIdleApplications once they have no instances. The
 * constructor builds state but starts nothing, so init must run before use, setServer must run
 * before any connection or license is validated, and shutdown undoes init. Inner notifier and
 * validator classes feed each application's connection and license events into host-wide counters
 * and enforce the host's limits.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.transport.socket.nio.SocketAcceptorSupport;
import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The client and application maps share applicationLock; the listener sets, the acceptor map, the
 * HTTP streamer adapter map and the two id counters each use their own monitor, and the numeric
 * settings are plain fields with no synchronization.
 */
public class VHost implements IVHost
{
    /**
     * Live clients keyed by client id; every read and write in this class happens while holding
     * applicationLock, the read lock for lookups and snapshots and the write lock for put and
     * remove.
     */
    private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
    /**
     * Loaded Application objects keyed by application name, guarded by applicationLock like
     * clientMap; entries are put only by getApplication and removed only by unloadApplication.
     */
    private Map applications = new HashMap();
    private ClientID clientIdGenerator = new ClientID(100);
    /**
     * getNextNetConnectionId and getNextMediaCasterId synchronize on these objects themselves, so
     * each must stay one shared instance for ids to stay distinct.
     */
    private NetConnectionID netConnectionId = new NetConnectionID(100);
    private MediaCasterID mediaCasterId = new MediaCasterID(100);
    /**
     * Milliseconds a touched client may go without a new touch before checkClientTimeout kills it;
     * it is compared with differences of System.currentTimeMillis, so 90000 is ninety seconds.
     */
    private int clientTimeout = 90000;
    private int clientIdleFrequency = 250;
    private int rtpIdleFrequency = 1000;
    private int netConnectionIdleFrequency = 3000;
    private int applicationTimeout = 6000;
    private int pingTimeout = 12000;
    private int validationFrequency = 8000;
    
    private int maximumPendingWriteBytes = 0;
    /**
     * 524288 is 512 * 1024.
     */
    private int maximumPendingReadBytes = 524288;
    private int maximumSetBufferTime = 0; 

    /**
     * Copied into idleWorkers once by init; the setters only change these fields, so later changes
     * are not forwarded to the running workers.
     */
    private int idleWorkerCount = 4;
    private int idleCheckFrequency = 100;
    private int idleMinimumWaitTime = 5;
    private int keepAliveTimeout = 2000;

    /**
     * Read once by init; a value of zero or less for either core pool means no pool is built and
     * the getters fall back to the server-wide pools.
     */
    private int coreTransportPoolSize = 100;
    private int coreHandlerPoolSize = 100;
    private int fileIOPoolSize = 20;
	/**
	 * Created and started in init and halted in shutdown, which calls halt on it directly, so
	 * shutdown expects init to have run.
	 */
	private VHostWatchdog watchdog = null;
    private HostPortList       hostPortsList = new HostPortList();
    private HostPort 	       adminInterfaceHostPort = null;
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
    private AuthenticationList authenticationList = new AuthenticationList();
   
    /**
     * Maps each HostPort to a two-entry map holding its IoAcceptor and handler, built by
     * addAcceptor; add, remove and copy synchronize on this map.
     */
    private Map acceptors = new HashMap();
    private StreamList streamTypes = new StreamList();
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();

    private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    private String name;
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;
    /**
     * Listener sets are synchronized on the set itself; the notify methods copy the set under that
     * monitor and call listeners outside it, so a listener may add or remove listeners during a
     * callback.
     */
    private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
    /**
     * Initialised by init with fileIOPoolSize and set to null at the end of shutdown, after which
     * getIOScheduler returns null.
     */
    private IOScheduler ioScheduler = new IOScheduler();
    private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Seven typed counters indexed by counterId and filled in the constructor;
     * updateIOPerformance(int) accumulates into the matching slot, so an id outside 0 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];

    /**
     * Host-wide counter fed by every application's ConnectionNotifier; ConnectionValidator
     * compares its current value with connectionLimit.
     */
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One LicenseCounter per license type 0 to 19, each wired to licenseValidator in the
     * constructor; getLicenseCounter returns null for a type of 20 or more.
     */
    private LicenseCounter[] licenseCounters = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    
    /**
     * Per-connection-type counters indexed by ConnectionHolder.getConnectionType() in
     * ConnectionNotifier; the constructor fills them in the same loop as ioPerformanceCounters,
     * which works because both arrays have seven slots.
     */
    private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];
    private ConnectionValidator		  connectionValidator = new ConnectionValidator(this);

    /**
     * Cast to Server by both validators, which call the server's own validators through it.
     */
    private IServer server = null;
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    /**
     * Zero means no host-wide connection limit; ConnectionValidator rejects only when this is
     * positive and the current count has reached it.
     */
    private int connectionLimit = 0;

    /**
     * Filled from the MP3 tag configuration in loadConfigFiles; it is public and is also handed
     * out by getMp3TagMap with no locking.
     */
    public Map mp3TagMap = new HashMap();
    
    private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
    private boolean removeApplications = true;
    private IdleWorkersUtil idleWorkers = null;

    /**
     * Tracks this host's IoSessions; killClient and killRTSPSession scan its session list to find
     * sessions by their RtmpSessionInfo attribute.
     */
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
    private String byteArrayOutputStreamBaseClassPath = "";
    /**
     * Resolved from byteArrayOutputStreamBaseClassPath by its setter; it is null when that class
     * could not be loaded, and getOutputStream then returns null.
     */
    private Class outputStreamClass = null;
    
    private RTPContext rtpContext = new RTPContext(this);
    private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
    
    private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
    private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

    private boolean shuttingDown = false;

    /**
     * Server-wide id source taken in the constructor; getClient draws new client ids from it and
     * removeClient hands them back.
     */
    private RandomIdGenerator randomIdGenerator = null;
    private Properties dynamicLogProperties = null;

    private UDPTransportManager udpTransportManager = new UDPTransportManager();
    private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
    /**
     * Adapter registry keyed by adapter id and synchronized on the map itself;
     * initHttpStreamerAdapters calls init on the adapters registered by the end of config loading.
     */
    private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
    private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
    private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
    private DvrRecorderList dvrRecorderList = new DvrRecorderList();
    private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
    private boolean startStartupStreams = true;
    private DvrStoreList dvrStoreList = new DvrStoreList();
    
    /**
     * Builds connections, idle workers and counters but starts no threads; init must be called
     * with the home path before the host serves anything, and the extension hook runs last so it
     * sees a fully built host.
     */
    public VHost(String name)
    {
    	this.name = name;
    	this.netConnectionConnection = new NetConnectionConnection(this);
        this.mediaCasterConnection = new MediaCasterConnection(this);
        
        idleWorkers = new IdleWorkersUtil();
        
        // Client ids come from the server-wide generator, so Server.getInstance() must be usable
        // before any VHost is constructed.
        randomIdGenerator = Server.getInstance().getClientIdGenerator();
        // Resolves the default output stream class at once, so getOutputStream works even if
        // configuration never sets another class.
        setByteArrayOutputStreamBaseClassPath(FileChunk.regionMatches(60 - -40, ""));
        
        for (int i = 0; i < ioPerformanceCounters.length; i++)
        {
        	ioPerformanceCounters[i] = new IOPerformanceCounter();
        	connectionCounters[i]    = new ConnectionCounterSimple();
        }
        
        // Each license counter learns its own type index and shares the one licenseValidator,
        // which applies this host's limits when a license is requested.
        for (int i = 0; i < licenseCounters.length; i++)
        {
        	licenseCounters[i] = new LicenseCounter(i);
        	licenseCounters[i].setLicenseValidator(licenseValidator);
        }

        loadExtension();
    }

    /**
     * Loads an optional extension class by name, creates it with its no-argument constructor and
     * calls its one-argument method with this host. Only after that call succeeds are the instance
     * and its class stored in properties for invokeExtension. Any failure, including the class not
     * being on the classpath, is swallowed, which leaves the properties unset and turns every
     * later invokeExtension call into a no-op.
     */
    private final void loadExtension()
    {
        try
        {
        	Class extensionClass = Class.forName(FileChunk.regionMatches(23 * 17, ""));
        	if (extensionClass != null)
        	{
        		Object extensionObj = extensionClass.newInstance();
        		if (extensionObj != null)
        		{
        			Method method = extensionClass.getMethod(Base64.substring("", 23 - -38), com.lanteza.wms.vhost.IVHost.class);
        			if (method != null)
        			{
        				// If the hook method throws, the catch below skips both puts, so nothing
        				// is stored.
        				method.invoke(extensionObj, this);
        				properties.put(FileChunk.regionMatches(1186 / 209, ""), extensionObj);
        				properties.put(FileChunk.regionMatches(31 * 3, ""), extensionClass);
        			}
        		}
        	}
        }
        catch (Exception e) 
        { 
        }
    }
    
    /**
     * Calls a public no-argument method by name on the extension stored by loadExtension. With no
     * stored class or object nothing happens; reflection errors, a missing method and exceptions
     * thrown by the method are all swallowed without logging.
     */
    private final void invokeExtension(String methodName)
    {
        try
        {
        	Class extensionClass = (Class)properties.get(Base64.substring("", 48 - -11));
        	if (extensionClass != null)
        	{
        		Object extensionObj = (Object)properties.get(FileChunk.regionMatches(392 / 64, ""));
        		if (extensionObj != null)
        		{
        			Method method = extensionClass.getMethod(methodName);
        			if (method != null)
        			{
        				method.invoke(extensionObj);
        			}
        		}
        	}
        }
        catch (Exception e) 
        { 
        }
    }

    /**
     * Forwards a lifecycle call to the extension if one was loaded; init calls this as its last
     * step.
     */
    public void initWinMedia()
    {
    	invokeExtension(FileChunk.regionMatches(-6 - 3, ""));
    }
    
    /**
     * Like initWinMedia, does nothing when no extension was loaded.
     */
    public void startWinMedia()
    {
    	invokeExtension(FileChunk.regionMatches(768 / 160, ""));
    }
    
    public void stopWinMedia()
    {
    	invokeExtension(FileChunk.regionMatches(45 * 13, ""));
    }
    
    /**
     * Must be called before any connection or license is validated, because both validators cast
     * this field to Server and call through it.
     */
    @NoMBean
    public void setServer(IServer server)
    {
        this.server = server;
    }

    @NoMBean
    public void init(String homePath)
    {
    	this.homePath = normalizeHomePath(homePath);
        loadConfigFiles();
        initLogging();
        // The watchdog runs as a daemon thread with 500 passed to its constructor, so it alone
        // will not keep the JVM running.
        VHostWatchdog watchdogThread = new VHostWatchdog(this, 500);
        this.watchdog = watchdogThread;
        watchdog.setName(FileChunk.regionMatches(147 / 45, ""));
        watchdog.setDaemon(true);
        watchdog.start();

		ioScheduler.init(fileIOPoolSize);
		
        // When the size is zero or less no pool is created here and getTransportThreadPool falls
        // back to the server-wide pool; the handler pool below follows the same rule.
        if(this.coreTransportPoolSize > 0)
        {
        	this.transportThreadPool = new ThreadPool(this, Base64.substring("", 377 / 65)+this.name);
        	this.transportThreadPool.init(this.coreTransportPoolSize);
        }
        
        if(this.coreHandlerPoolSize > 0)
        {
            this.handlerThreadPool = new ThreadPool(this, FileChunk.regionMatches(957 / 139, "")+this.name);
            this.handlerThreadPool.init(this.coreHandlerPoolSize);
        }
        
        // The idle workers take their settings from the fields as they stand after config loading,
        // then start.
        this.idleWorkers.setWorkerCount(getIdleWorkerCount());
        this.idleWorkers.setPollFreq(getIdleCheckFrequency());
        this.idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        this.idleWorkers.start();
        
        udpTransportManager.init(this);
        rtpContext.init();
        httpStreamerContext.init();
        
    	initWinMedia();
    }
    
    /**
     * Returns true when this host's home is the same location as the server home at index 1,
     * compared with File.equals, which compares abstract paths rather than canonical ones. With
     * remote URL configuration it returns false without comparing.
     */
    public boolean isHomePathAppPath()
    {
    	if (Bootstrap.isServerURLConfig())
    		return false;
    	
    	String appInstancePath = Bootstrap.getServerHome(1);
    	return new File(homePath).equals(new File(appInstancePath));
    }

    /**
     * Gives the host its own logging configuration unless its home is the server home. A log
     * config file under the host home is used when it exists; otherwise, when a remote config URL
     * is set, logging is initialised from that URL with the host name and a fixed file key as
     * parameters. With neither, nothing is done and the current logging setup stays.
     */
    private final void initLogging()
    {
    	if (isHomePathAppPath())
    		return;
    	
    	String path = homePath + File.separatorChar + FileChunk.regionMatches(26 - -56, "") + File.separatorChar + Base64.substring("", 83 + 32);
    	
    	if (new File(path).exists())
    	{
    		WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(path), this);
    	}
    	else
    	{
    		String configURL = Bootstrap.getConfigURL();
    		if (configURL != null)
    		{
	    		StringBuffer url = new StringBuffer();
	    		url.append(Base64.substring("", 103 + 114));
	    		url.append(URLUtils.encodeValue(getName()));
	    		url.append(Base64.substring("", 534 / 85));
	    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(441 / 64, "")));
	    		WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), url.toString()), this);
    		}
    	}
    }
    
    /**
     * Tears the host down in dependency order: the RTP and HTTP streaming contexts and the idle
     * workers stop first, then under the write lock every client is killed before any application
     * is unloaded, so applications shut down with none of this host's clients left. The watchdog,
     * thread pools and IO scheduler go last; getIOScheduler returns null afterwards, so shutdown
     * must be the final call on this host.
     */
    public void shutdown()
    {
    	List list = new ArrayList();
    	this.rtpContext.shutdown();
    	this.httpStreamerContext.shutdown();
    	this.idleWorkers.halt();

    	this.applicationLock.writeLock().lock();
        try
        {
        	// kill connections first
        	list.addAll(this.clientMap.keySet());
            
        	for (Iterator it = list.iterator(); it.hasNext();)
        	{
        		killClient(((Integer)it.next()).intValue());
        	}
        	list.clear();

        	// then shutdown applications
            Iterator iterator = applications.keySet().iterator();

            while (iterator.hasNext())
            {
                // Names are copied into a list so unloadApplication can remove map entries while
                // this loop runs.
                String applicationNameCopy = new String((String)iterator.next());
                list.add(applicationNameCopy);
            }

            for (Iterator it = list.iterator(); it.hasNext();)
            {
                String appName = (String) it.next();

                // Each name was taken from the map under the write lock, so the lookup finds the
                // loaded application rather than creating one.
                IApplication app = getApplication(appName);
                // The logging context is cleared before and after each unload so one application's
                // context does not carry into the next one's log lines.
                VHostUtils.clearLoggingContext();
                if (app != null)
                {
                    // Unloaded with kickClients true; unloadApplication takes the write lock
                    // again, so this thread holds it twice at that point.
                    unloadApplication(app,true);
                }
                
                VHostUtils.clearLoggingContext();
            }

            list.clear();
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(5 * 63, "") + ex.toString());
        	ex.printStackTrace();
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }

		this.watchdog.halt();

		if (this.transportThreadPool != null)
		{
			this.transportThreadPool.terminate();
			this.transportThreadPool = null;
		}
		
		if (this.handlerThreadPool != null)
		{
			this.handlerThreadPool.terminate();
			this.handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();
		
		ioScheduler = null;
    }

    /**
     * Shuts down each instance of a loaded application, then unloads the application without
     * kicking clients. A name that is not in the map does nothing, and unlike
     * startApplicationInstance this does not load the application. Errors are logged, and the
     * finally block releases the write lock in every case.
     */
    public void shutdownApplication(String appName)
    {
    	this.applicationLock.writeLock().lock();
        try
        {
            // shut down the application's instances, then the application
            Application app = (Application)applications.get(appName);
            if (app != null)
            {
                List appInstanceNames = app.getAppInstanceNames();
                for(Iterator appInstanceIterator = appInstanceNames.iterator(); appInstanceIterator.hasNext();)
                {
                	String appInstanceName = (String)appInstanceIterator.next();
                	app.shutdownAppInstance(appInstanceName);	
                }

            	unloadApplication(app,false);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(3 * 61, "") + ex.toString());
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }
    }

    public boolean startApplicationInstance(String appName)
    {
    	return startApplicationInstance(appName, null);
    }
    
    /**
     * Null names fall back to a default application name and a default instance name. Returns true
     * when getApplication yields an application and getAppInstance yields an instance;
     * getApplication loads an application whose folder exists, so this can bring up an application
     * that was not running. The write lock is held for the whole call, and getApplication takes
     * the lock again inside it.
     */
    public boolean startApplicationInstance(String appName, String appInstanceName)
    {
    	boolean rc = false;
    	this.applicationLock.writeLock().lock();
        try
        {
        	if(appName == null)
        		appName = FileChunk.regionMatches(41 * 9, "");
        	
        	if(appInstanceName == null)
        		appInstanceName = Base64.substring("", -35 - -55);

        	IApplication app = getApplication(appName);
        	if(app != null)
        	{
        	    IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
        	    if(appInstance != null)
        	    {
        	        rc = true;
        	    }
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 58 - 26) + ex.toString());
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }
        
        return rc;
    }
    
    public boolean touchApplicationInstance(String appName)
    {
    	return touchApplicationInstance(appName, null);
    }
    
    /**
     * Same lookup and defaults as startApplicationInstance, but also touches the instance it
     * finds; returns false when the application or instance cannot be obtained.
     */
    public boolean touchApplicationInstance(String appName, String appInstanceName)
    {
    	boolean rc = false;
    	this.applicationLock.writeLock().lock();
        try
        {
        	if(appName == null)
        		appName = FileChunk.regionMatches(61 - 29, "");
        	
        	if(appInstanceName == null)
        		appInstanceName = Base64.substring("", 985 / 221);

        	IApplication app = getApplication(appName);
        	if(app != null)
        	{
        	    IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
        	    if(appInstance != null)
        	    {
        	        appInstance.touch();
        	        rc = true;
        	    }
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(1 + 126, "") + ex.toString());
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }
        
        return rc;
    }
    
    /**
     * Lists application folder names from two sources: directories under the host's applications
     * root on disk, then any names the remote config service reports when a config URL is set. The
     * two lists are concatenated without removing duplicates, so a name present in both appears
     * twice; createApplication and removeApplication only test membership.
     */
    public List getApplicationFolderNames()
    {
        List list = new ArrayList();
        String rootPath = getHomePath() + Base64.substring("", 90 - 61);
        File applicationsFolder = new File(rootPath);
        if (applicationsFolder.exists())
        {
            File[] folderList = applicationsFolder.listFiles();
            for (int i = 0; i < folderList.length; i++)
            {
                File folder = folderList[i];
                if (folder.getName().startsWith(""))
                    continue;
                
                if (folder.exists() && folder.isDirectory())
                {
                    list.add(folder.getName());
                }
            }            
        }
        
        if (Bootstrap.getConfigURL() != null)
        {
    		StringBuffer url = new StringBuffer();
    		url.append(Base64.substring("", 43 - -20));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", 41 + 31));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(52 - -42, "")));
    		// The remote request carries the host name and a fixed key as URL-encoded parameters
    		// on the base config URL.
    		list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), url.toString())));
        }
        
        return list;
    }

    /**
     * Returns a snapshot of loaded application names taken under the read lock; later loads or
     * unloads do not change the returned list.
     */
    public List getApplicationNames()
    {
        List list = new ArrayList();
        this.applicationLock.readLock().lock();
        try
        {
            list.addAll(applications.keySet());
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(88 + 57, "") + ex.toString());
        }
        finally
        {
        	this.applicationLock.readLock().unlock();
        }

        return list;
    }


    /**
     * Folds the application's IO figures into the host-wide counter before it shuts down, so host
     * totals keep them after it is gone. The application then shuts down, is removed from the map
     * under the write lock, and destroy listeners are told last. Every caller in this class
     * already holds the write lock, so here it is taken again by the same thread.
     */
    private final void unloadApplication(IApplication application,boolean kickClients)
    {
    	((Application)application).addIOPerformance(ioPerformanceCounter);
        application.shutdown(kickClients);

        this.applicationLock.writeLock().lock();
        try
        {
            String applicationName = application.getName();
            applications.remove(applicationName);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(33 * 55, "") + ex.toString());
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }

        notifyApplicationDestroy(application);
    }

    /**
     * Returns the path unchanged, so init stores exactly the string it was given.
     */
    private final String normalizeHomePath(String path)
    {
        return path;
    }
    
	public String getProperty(String key)
	{
		return this.properties.getPropertyStr(key);
	}

    /**
     * Loads each configuration set in a fixed order with one rule: if the file exists under the
     * host home it is read from a file URL; otherwise, if a remote config URL is set, it is read
     * from that URL with the host name and a fixed file key as encoded parameters; otherwise the
     * missing path is logged as an error. The transcoder and DVR blocks have no error branch, so
     * their absence is silent. HTTP streamer adapters are initialised only after every file has
     * been read.
     */
    private final void loadConfigFiles()
    {
    	// The base config URL is fetched once and reused by every block below; null means no
    	// remote configuration.
    	String vhostURLPrefix = Bootstrap.getConfigURL();
    	
    	// load stream types data file
    	String path = homePath + File.separatorChar + Base64.substring("", 558 / 117) + File.separatorChar + Base64.substring("", -38 - -43);
    	if (new File(path).exists())
    		StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(Base64.substring("", 621 / 96));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(45 * 25, ""));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(946 / 138, "")));
    		StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(-43 - -19, "")+path);

    	// load media readers
    	path = homePath + File.separatorChar + Base64.substring("", 495 / 95) + File.separatorChar + Base64.substring("", -63 - -54);
    	if (new File(path).exists())
    		MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(Base64.substring("", 126 - 6));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(48 - 61, ""));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(82 + 125, "")));
    		MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(488 / 92, "")+path);
    	
    	// load media writers
    	path = homePath + File.separatorChar + FileChunk.regionMatches(678 / 151, "") + File.separatorChar + Base64.substring("", 25 * 57);
    	if (new File(path).exists())
    		MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(1138 / 253, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(66 - 1, ""));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(101 + 6, "")));
    		MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 42 - 13)+path);
    	
    	// load mp3 data file
    	path = homePath + File.separatorChar + FileChunk.regionMatches(13 + 86, "") + File.separatorChar + Base64.substring("", 114 + 72);
    	if (new File(path).exists())
    		VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(-50 - -18, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", 8 + 34));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(9 * 43, "")));
    		VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(46 + 11, "")+path);
    	
    	// load http streamers file
    	path = homePath + File.separatorChar + FileChunk.regionMatches(-16 - -47, "") + File.separatorChar + Base64.substring("", 47 * 33);
    	if (new File(path).exists())
    	{
            // Unlike the stream type, reader and writer loaders, which fill a list, this loader
            // and the ones after it receive the host itself.
            HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	}
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(681 / 163, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", -47 - -54));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(801 / 249, "")));
    		HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 18 + 4)+path);

    	// load packetizer file
    	path = homePath + File.separatorChar + FileChunk.regionMatches(2 + 1, "") + File.separatorChar + FileChunk.regionMatches(-33 - -51, "");
    	if (new File(path).exists())
    	{
            LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	}
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(35 - -40, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(376 / 63, ""));
    		url.append(URLUtils.encodeValue(Base64.substring("", 23 * 43)));
    		LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(-8 - 5, "")+path);

    	// load transcoder file
    	path = homePath + File.separatorChar + FileChunk.regionMatches(567 / 160, "") + File.separatorChar + Base64.substring("", 33 * 37);
    	if (new File(path).exists())
    	{
            LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	}
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(328 / 102, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(791 / 219, ""));
    		url.append(URLUtils.encodeValue(Base64.substring("", 1041 / 160)));
    		LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	
    	// load DVR config file
    	path = homePath + File.separatorChar + Base64.substring("", 361 / 105) + File.separatorChar + FileChunk.regionMatches(71 - 37, "");
    	if (new File(path).exists())
    	{
            DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	}
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(122 + 120, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(889 / 239, ""));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(49 * 15, "")));
    		DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	
    	// load vhost config file
    	path = homePath + File.separatorChar + Base64.substring("", 63 * 49) + File.separatorChar + Base64.substring("", 575 / 147);
    	// The host's own settings file is read after the stream, reader, writer, MP3, HTTP
    	// streamer, packetizer, transcoder and DVR files and before the media caster, RTP,
    	// authentication and startup stream files.
    	if (new File(path).exists())
    		VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(1108 / 160, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", 530 / 125));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(75 + 28, "")));
    		VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(1156 / 254, "")+path);

    	// load Mediacaster config file
    	path = homePath + File.separatorChar + Base64.substring("", 32 - -6) + File.separatorChar + FileChunk.regionMatches(7 * 5, "");
    	if (new File(path).exists())
    		MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(23 * 13, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(-2 - 20, ""));
    		url.append(URLUtils.encodeValue(Base64.substring("", 31 * 23)));
    		MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 26 + 95)+path);

    	// load RTP config file
    	path = homePath + File.separatorChar + FileChunk.regionMatches(55 * 13, "") + File.separatorChar + FileChunk.regionMatches(944 / 213, "");
    	// RTP settings are loaded into the RTP context, which init starts only after this method
    	// returns.
    	if (new File(path).exists())
    		RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(25 + 13, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(FileChunk.regionMatches(23 * 43, ""));
    		url.append(URLUtils.encodeValue(Base64.substring("", 17 + 15)));
    		RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	else 
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 61 - -32)+path);
    	
    	// authentication
    	path = homePath + File.separatorChar + Base64.substring("", 45 + 17) + File.separatorChar + FileChunk.regionMatches(52 - 22, "");
    	if (new File(path).exists())
    		AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(FileChunk.regionMatches(9 - 58, ""));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", 766 / 167));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(59 - -4, "")));
    		AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));
    	}
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(39 * 37, "")+path);

    	// startup streams
    	path = homePath + File.separatorChar + Base64.substring("", -5 - -33) + File.separatorChar + FileChunk.regionMatches(61 * 11, "");
    	if (new File(path).exists())
    		VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(path));
    	else if (vhostURLPrefix != null)
    	{
    		StringBuffer url = new StringBuffer();
    		url.append(Base64.substring("", 38 + 27));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", 214 / 41));
    		url.append(URLUtils.encodeValue(Base64.substring("", 31 - -10)));
    		VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(vhostURLPrefix, url.toString()));    		
    	}
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 1057 / 191)+path);

    	// Runs after all files are read, so adapters registered while the files were loaded get
    	// their init call here.
    	initHttpStreamerAdapters();
    }

    @NoMBean
	public StreamList getStreamTypes()
	{
		return this.streamTypes;
	}

    public int getClientTimeout()
    {
        return clientTimeout;
    }

    /**
     * Serialises increments on the shared counter object so two threads never get the same id from
     * it.
     */
    public int getNextNetConnectionId()
    {
        int id = 0;
        synchronized (netConnectionId)
        {
            id = netConnectionId.incNetConnectionID();
        }
        return id;
    }

    public int getNextMediaCasterId()
    {
        int id = 0;
        synchronized (mediaCasterId)
        {
            id = mediaCasterId.incMediaCasterID();
        }
        return id;
    }

    @NoMBean
	public IClient getClient(int clientId,boolean create)
	{
		IClient client = null;

        if(clientId == -1)
        {
    		if(create)
            {
        	    // The id is drawn before the lock is taken; the lock only covers building the
        	    // Client and putting it in the map.
        	    clientId = randomIdGenerator.getNextId();
                this.applicationLock.writeLock().lock();
                try
                {
                    client = new Client(this,clientId);
                    clientMap.put(new Integer(clientId), client);
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(63 + 85, "") + ex.toString());
                }
                finally
                {
                	this.applicationLock.writeLock().unlock();
                }
            }
        }
        else
        {
        	this.applicationLock.readLock().lock();
        	client = (IClient)clientMap.get(new Integer(clientId));
        	this.applicationLock.readLock().unlock();
        }

		return client;
	}

	@NoMBean
	public void reparentClient(IClient client)
	{
        VHost oldVHost = (VHost)client.getVHost();

        oldVHost.applicationLock.writeLock().lock();
        int clientId = client.getClientId();
        try
        {
            oldVHost.clientMap.remove(new Integer(clientId));
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 294 / 71) + ex.toString());
        }
        finally
        {
        	oldVHost.applicationLock.writeLock().unlock();
        }
        
        this.applicationLock.writeLock().lock();
        try
        {
            client.reparentClient(this);
            clientMap.put(new Integer(clientId), client);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 13 * 35) + ex.toString());
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }
	}

	@NoMBean
    public IClient getClient(int clientId) {
    	return getClient(clientId,false);
    }

    /**
     * Snapshots application names under the read lock, then for each one runs the application's
     * own watchdog and, while holding the write lock, unloads it if its instance count is zero.
     * The count is read under the same write lock that getApplication and startApplicationInstance
     * take.
     */
    private final void removeIdleApplications()
    {
        Application application = null;
        ArrayList tmpArrayList = new ArrayList();

        this.applicationLock.readLock().lock();
        tmpArrayList.addAll(applications.keySet());
        this.applicationLock.readLock().unlock();

        for (Iterator iterator = tmpArrayList.iterator(); iterator.hasNext();)
        {
            String appName = (String) iterator.next();

            // If another thread unloaded this name after the snapshot, getApplication loads it
            // again when its folder still exists.
            application = (Application)getApplication(appName);

            if (application != null)
            {
                VHostUtils.clearLoggingContext();
                
                application.doWatchdog();

                WMSReadWriteLock appLock = getApplicationLock();
                appLock.writeLock().lock();
                try
                {
                    if (application.getInstanceCount() == 0)
                    {
                        unloadApplication(application,false);
                    }
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(63 * 13, "") + ex.toString());
                }
                finally
                {
                    appLock.writeLock().unlock();
                }
                
                VHostUtils.clearLoggingContext();
            }
        }

        tmpArrayList.clear();
    }

    @NoMBean
	public void doWatchdog()
	{
		boolean logTrace = false;
		try {
	    	if (logTrace)
	    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(FileChunk.regionMatches(39 - -50, ""));
	    	checkClientTimeout();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(92 - 8, "") + e.toString()); }
	    	
		try {
	    	if (logTrace)
	    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.substring("", 49 * 13));
	    	removeIdleApplications();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(33 * 25, "") + e.toString()); }
	    	
		try {
	    	if (logTrace)
	    		com.lanteza.wms.logging.WMSLoggerFactory.getLogger(com.lanteza.wms.vhost.VHostWatchdog.class).info(Base64.substring("", -11 - -16));
	    	updateApplicationIOPerformance();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 504 / 103) + e.toString()); }
	    	
		try {
	    	getUDPTransportManager().doIdle();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(49 * 31, "") + e.toString()); }
	    	
		try {
	    	getRTPContext().doWatchdog();
		}
		catch(Exception e) { WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(72 - 70, "") + e.toString()); }
	}

    @NoMBean
    public void updateApplicationIOPerformance()
    {
        boolean useLogger = false;

        this.applicationLock.readLock().lock();
        List list = new ArrayList(applications.values());
        this.applicationLock.readLock().unlock();

        if (useLogger)
            WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.regionMatches(-42 - -38, "")+list.size());

        for (Iterator iterator = list.iterator(); iterator.hasNext();) 
        {
            Application application = (Application) iterator.next();
            if (useLogger)
                WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.regionMatches(10 + 124, "")+application.getName());
            application.updateIOPerformance();
        }
    }
    
    @NoMBean
    public void checkClientTimeout()
    {
        long now = System.currentTimeMillis();

		List killList = null;
		List tmpArrayList = new ArrayList();
		this.applicationLock.readLock().lock();
		tmpArrayList.addAll(clientMap.keySet());
		this.applicationLock.readLock().unlock();

		Client client = null;
		for (Iterator iterator = tmpArrayList.iterator(); iterator.hasNext();)
		{
			Integer clientId = (Integer) iterator.next();
			// Each lookup holds the read lock only briefly, so a client removed since the snapshot
			// yields null and is skipped.
			this.applicationLock.readLock().lock();
			client = (Client)clientMap.get(clientId);
			this.applicationLock.readLock().unlock();
			if (client != null)
		    {
		        // A touch of 0 means the client was created but never touched; it is touched now
		        // instead of being judged, which starts its timeout clock from this scan.
		        long lastTouch = client.getTouch();
		        
    			// if no touch then client has been created but not connected.  Wait until touched
		        if (!client.isWaitingForIO() && (lastTouch > 0 ) && (now - lastTouch) > clientTimeout)
                {
                    // collect timed-out clients, they are killed after the scan
		            if (killList == null)
		            {
		                killList = new ArrayList();
		            }

	                killList.add(clientId);
                }
                else if (lastTouch == 0 )
                {
                	client.touch();
                }
		    }
        }
		
		// kill all the inactive clients
		if (killList != null)
		{
    		for (Iterator iterator = killList.iterator(); iterator.hasNext();)
    		{
                int clientId = ((Integer)iterator.next()).intValue();

                applicationLock.readLock().lock();
                // Looked up again because the client may have gone since the scan; a null client
                // still goes through killClient, which then closes matching sessions and releases
                // the id.
                client = (Client)clientMap.get(Integer.valueOf(clientId));
    	        applicationLock.readLock().unlock();
    	        
    	        try
    	        {
    	        	// Sets the thread context to the client before the log line below; any failure
    	        	// is ignored so the kill still happens.
    	        	if (client != null)
    	        		client.setThreadContext();
    	        }
    	        catch(Exception e) {}
    	        
    	        WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.regionMatches(926 / 136, "")+ clientId+
        			FileChunk.regionMatches(112 + 74, ""), Base64.substring("", 49 - 12), "", 401, clientId + "");
                killClient(clientId);

    	        try
    	        {
    	        	// When this runs on a VHostWorkerThread its clear is called after each kill;
    	        	// other thread types are left alone, and any failure is ignored.
    	        	if (Thread.currentThread() instanceof VHostWorkerThread)
    	        		((VHostWorkerThread)Thread.currentThread()).clear();
    	        }
    	        catch(Exception e) {}
    		}
		}
    }

    /**
     * Scans this host's sessions for the first one whose RtmpSessionInfo attribute carries the
     * given RTSP session id and closes it, skipping sessions without that attribute. At most one
     * session is closed, and with no match only the debug line is logged. Unlike killClient, this
     * does not remove the session from sessionMap or remove any client.
     */
    public void killRTSPSession(String rtspSessionIdToKill)
    {
        try
        {
            IoSession sessionToKill = null;
        
            List sessions = sessionMap.getSessions();
            Iterator iterator = sessions.iterator();
            while(iterator.hasNext())
            {
                IoSession session = (IoSession)iterator.next();
                RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(264 / 68, ""));
                if (info == null)
                    continue;
                
                String rtspSessionId = info.getRTSPSessionId();
                if(rtspSessionId != null && rtspSessionId.equals(rtspSessionIdToKill))
                {
                    sessionToKill = session;
                    break;
                }
            }  

            WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(47 - -49, "") + rtspSessionIdToKill);
            
            if(sessionToKill != null)
                sessionToKill.close();
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 41 + 107)+ex.toString());
        }
    }
    
    /**
     * Closes and deregisters each session whose RtmpSessionInfo names this client id, then removes
     * the client itself. Matching sessions are first collected into their own list, so closing and
     * removing them does not change the list being iterated. Errors from close, removeSession and
     * removeClient are ignored, so each step runs even if an earlier one failed.
     */
    public void killClient(int clientId)
    {
        Iterator iterator = sessionMap.getSessions().iterator();
        List killList = new ArrayList();
        
        while(iterator.hasNext())
        {
            IoSession session = (IoSession)iterator.next();
            RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(Base64.substring("", -24 - -8));
            
            if (info == null)
                continue;
            
            if (info.getClientId() == clientId)
            {
                killList.add(session);
            }
        }

        iterator = killList.iterator();
        while(iterator.hasNext())
        {
            IoSession session = (IoSession)iterator.next();

        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 109 + 22) + clientId + "");

            try
            {
                session.close();
            }
            catch (Exception e1)
            {
            }
            
            try
            {
                removeSession(session);
            }
            catch (Exception e1)
            {
            }
        }

        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.substring("", 34 - -64) + clientId + ""+killList.size() + "");

        try
        {
            removeClient(clientId);
        }
        catch (Exception e1)
        {
        }
    }

    /**
     * Removes the client from the map under the write lock, hands its id back to the shared
     * generator, then shuts the client down after the lock is released, so the lock is not held
     * during client shutdown. The id is released even when no client was registered under it.
     */
    public void removeClient(int clientId)
    {
        IClient client = null;
        this.applicationLock.writeLock().lock();
        try
        {
            client = (IClient)clientMap.remove(new Integer(clientId));
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 27 * 49) + ex.toString());
        }
        finally
        {
        	this.applicationLock.writeLock().unlock();
        }
        
        randomIdGenerator.releaseId(clientId);
        
        if (client != null)
        {
            ((Client)client).shutdownClientInternal();
        }
    }

    /**
     * The size is read under the read lock, so it is a consistent count at that moment but can
     * change right after.
     */
    public int getClientCount()
    {
        int clientCount = 0;

        this.applicationLock.readLock().lock();
        clientCount = clientMap.size();
        this.applicationLock.readLock().unlock();

        return clientCount;
    }

    /**
     * Only checks the map and does not load anything, unlike getApplication; an empty name returns
     * false, while a null name throws when length is called on it.
     */
    public boolean isApplicationLoaded(String applicationName)
    {
        if (applicationName.length() == 0){
            return false;
        }

        boolean isLoaded = false;
                
    	this.applicationLock.readLock().lock();
        try 
        {
            isLoaded = applications.containsKey(applicationName);
        } 
        catch (Exception ex) 
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(78 - 15, "") + ex.toString());
        } 
        finally 
        {
        	this.applicationLock.readLock().unlock();
        }
        
        return isLoaded;
    }
    
	@NoMBean
    public IApplication getApplication(String applicationName)
    {
        IApplication application = null;

        if (applicationName.length() == 0){
            return null;
        }

        this.applicationLock.readLock().lock();

        try
        {
            application = (IApplication)(applications.get(applicationName));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 57 * 31));
        }
        finally
        {
        	this.applicationLock.readLock().unlock();
        }

        if (application == null)
        {
        	this.applicationLock.writeLock().lock();
            try
            {
                application = (IApplication)(applications.get(applicationName));

                if (application == null && applicationExists(applicationName))
                {
                    application = new Application(applicationName,this);
                    
                    applications.put(applicationName, application);
                    
                    WMSLoggerFactory.initContextLogging(application);
                	application.getConnectionCounter().addConnectionListener(new ConnectionNotifier(this));
                	// One LicenseNotifier per license type, matching the host's 20 license
                	// counters, so each application license event updates the host counter of the
                	// same type.
                	for(int i=0;i<licenseCounters.length;i++)
                	{
                		((Application)application).getLicenseCounter(i).addLicenseListener(new LicenseNotifier(this));
                	}

                    notifyApplicationCreate(application);
                }
            }
            catch (Exception e)
            {
                // The error is logged without detail, and the method still returns whatever was
                // assigned, which can be an application already put into the map before the
                // failure.
                WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(19 * 21, ""));
            }
            finally
            {
            	this.applicationLock.writeLock().unlock();
            }
        }

        return application;
    }

    /**
     * True when the host's applications root holds a directory with this name. Otherwise, when a
     * remote config URL is set, the config service is asked with the host name, a fixed key and
     * the application name as parameters, and its answer is returned.
     */
    public boolean applicationExists(String applicationName)
    {
    	String path = getHomePath() + FileChunk.regionMatches(-64 - 4, "") + applicationName;
        File appHomeFolder = new File(path);
        boolean rc = appHomeFolder.exists() && appHomeFolder.isDirectory();
        if (!rc && Bootstrap.getConfigURL() != null)
        {
    		StringBuffer url = new StringBuffer();
    		url.append(Base64.substring("", 88 + 72));
    		url.append(URLUtils.encodeValue(getName()));
    		url.append(Base64.substring("", 103 - 54));
    		url.append(URLUtils.encodeValue(FileChunk.regionMatches(5 * 59, "")));
    		url.append(FileChunk.regionMatches(135 / 35, ""));
    		url.append(applicationName);
    		rc = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), url.toString()));
        }
        return rc;
    }
    
    public String getHomePath()
    {
        return this.homePath;
    }

    @NoMBean
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public int getCoreTransportPoolSize()
	{
	    return this.coreTransportPoolSize;
	}
	
	/**
	 * Takes effect only if set before init, which is when the transport pool is created.
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
	    this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
	    return this.coreHandlerPoolSize;
	}
	
	/**
	 * Like the transport pool size, read only by init.
	 */
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
	    this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	/**
	 * Read on each checkClientTimeout pass, so a new value applies from the next scan.
	 */
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;		
	}

    @NoMBean
    public HostPortList getHostPortsList()
    {
    	return this.hostPortsList;
    }
    
    /**
     * Handing out the handler pool means callers get this host's pool or, failing that, the
     * server-wide one.
     */
    @NoMBean
    public ThreadPool getThreadPool()
    {
        return getHandlerThreadPool();
    }
    
    /**
     * Falls back to the server-wide pool when this host has none: before init, after shutdown, or
     * when the core size was zero or less at init.
     */
    @NoMBean
    public ThreadPool getTransportThreadPool()
    {
        return (this.transportThreadPool==null) ? Server.getInstance().getTransportThreadPool() : this.transportThreadPool;
    }

    /**
     * Same fallback rule as getTransportThreadPool, for the handler pool.
     */
    @NoMBean
    public ThreadPool getHandlerThreadPool()
    {
        return (this.handlerThreadPool==null) ? Server.getInstance().getHandlerThreadPool() : this.handlerThreadPool;
    }
    
    public String getName()
    {
        return this.name;
    }

    @NoMBean
    public HostPort getAdminInterfaceHostPort()
    {
    	return adminInterfaceHostPort;
    }

    @NoMBean
    public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
    {
    	this.adminInterfaceHostPort = adminInterfaceHostPort;
    }
    
    @NoMBean
    public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
    {
    	synchronized(acceptors)
    	{
    		Map map = new HashMap();
    		map.put(FileChunk.regionMatches(31 * 23, ""), acceptor);
    		map.put(Base64.substring("", -33 - 56), handler);
        	acceptors.put(hostPort, map);
        	notifyAcceptorCreate(hostPort, map);
    	}
    }
    
    @NoMBean
    public void removeAcceptor(HostPort hostPort)
    {
    	synchronized(acceptors)
    	{
    		Map map = (Map)acceptors.remove(hostPort);
    		notifyAcceptorDestroy(hostPort, map);
    	}
    }
    
    @NoMBean
    public Map getAcceptors()
    {
    	synchronized(acceptors)
    	{
    		return new HashMap(acceptors);
    	}
    }
    
    @NoMBean
    public void addIdleWorkerListener(IIdleWorkerNotify listener)
    {
        idleWorkers.addIdleWorkerListener(listener);
    }

    @NoMBean
    public void removeIdleWorkerListener(IIdleWorkerNotify listener)
    {
        idleWorkers.removeIdleWorkerListener(listener);
    }
    
    /**
     * Session bookkeeping is delegated to sessionMap, whose session list killClient and
     * killRTSPSession scan.
     */
    @NoMBean
    public void addSession(Object session)
    {
        sessionMap.addSession(session);
    }
    
    @NoMBean
    public void notifySessionOpen(Object session, int hostPort, IClient client)
    {
        sessionMap.notifySessionOpen(session, hostPort, client);
    }
    
    @NoMBean
    public void removeSession(Object session)
    {
        sessionMap.removeSession(session);
    }
    
    @NoMBean
    public List getSessions()
    {
        return sessionMap.getSessions();
    }

    public int getFileIOPoolSize()
    {
    	return fileIOPoolSize;
    }
    
    /**
     * Read only by init when the IO scheduler starts, so a later change has no effect on the
     * running scheduler.
     */
    public void setFileIOPoolSize(int fileIOPoolSize)
    {
    	this.fileIOPoolSize = fileIOPoolSize;
    }
    
    @NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}

    @NoMBean
    public MediaCasterConnection getMediaCasterConnection()
    {
        return this.mediaCasterConnection;
    }

    @NoMBean
	public void setNetConnectionConnection(NetConnectionConnection connection)
	{
		this.netConnectionConnection = connection;
	}

    public int getNetConnectionProcessorCount()
    {
        return netConnectionProcessorCount;
    }

    public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
    {
        this.netConnectionProcessorCount = netConnectionProcessorCount;
    }

    @NoMBean
    public void addApplicationListener(IApplicationNotify listener)
    {
        synchronized(applicationListeners)
        {
            applicationListeners.add(listener);
        }
    }
    
    @NoMBean
    public void removeApplicationListener(IApplicationNotify listener)
    {
        synchronized(applicationListeners)
        {
            applicationListeners.remove(listener);
        }
    }

    @NoMBean
    public void notifyApplicationCreate(IApplication application)
    {
        ArrayList listeners = null;

        synchronized(applicationListeners)
        {
            listeners = new ArrayList(applicationListeners);            
        }
        
        Iterator iterator = listeners.iterator();
        while(iterator.hasNext())
        {
            IApplicationNotify listener = (IApplicationNotify)iterator.next();
            listener.onApplicationCreate(application);
        }
    }
    
    @NoMBean
    public void notifyApplicationDestroy(IApplication application)
    {
        ArrayList listeners = null;

        synchronized(applicationListeners)
        {
            listeners = new ArrayList(applicationListeners);            
        }
        
        Iterator iterator = listeners.iterator();
        while(iterator.hasNext())
        {
            IApplicationNotify listener = (IApplicationNotify)iterator.next();
            listener.onApplicationDestroy(application);
        }
    }

    @NoMBean
    public void addAcceptorListener(IAcceptorNotify listener)
    {
        synchronized(acceptorListeners)
        {
            acceptorListeners.add(listener);
        }
    }
    
    @NoMBean
    public void removeAcceptorListener(IAcceptorNotify listener)
    {
        synchronized(acceptorListeners)
        {
            acceptorListeners.remove(listener);
        }
    }

    @NoMBean
    public void notifyAcceptorCreate(HostPort hostPort,Map acceptorMap)
    {
        ArrayList listeners = null;

        synchronized(acceptorListeners)
        {
            listeners = new ArrayList(acceptorListeners);            
        }
        
        Iterator iterator = listeners.iterator();
        while(iterator.hasNext())
        {
            IAcceptorNotify listener = (IAcceptorNotify)iterator.next();
            listener.onAcceptorCreate(hostPort,acceptorMap);
        }
    }
    
    @NoMBean
    public void notifyAcceptorDestroy(HostPort hostPort,Map acceptorMap)
    {
        ArrayList listeners = null;

        synchronized(acceptorListeners)
        {
            listeners = new ArrayList(acceptorListeners);            
        }
        
        Iterator iterator = listeners.iterator();
        while(iterator.hasNext())
        {
            IAcceptorNotify listener = (IAcceptorNotify)iterator.next();
            listener.onAcceptorDestroy(hostPort,acceptorMap);
        }
    }
    
    @NoMBean
    public IOScheduler getIOScheduler()
    {
    	return ioScheduler;
    }

    @NoMBean
    public IOPerformanceCounter updateIOPerformance()
    {
    	List applicationCopy = null;
        this.applicationLock.readLock().lock();
        try
        {
        	applicationCopy = new ArrayList(applications.values());
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(37 * 61, "") + ex.toString());
        }
        finally
        {
        	this.applicationLock.readLock().unlock();
        }
        
        if (applicationCopy != null)
        {
            for (int i = 0; i < applicationCopy.size(); i++)
            {
            	((Application)applicationCopy.get(i)).addIOPerformance(ioPerformanceCounter);
            }
        }
        
    	return ioPerformanceCounter;
    }
    
    @NoMBean
    public IOPerformanceCounter updateIOPerformance(int counterId)
    {
        List applicationCopy = null;
        this.applicationLock.readLock().lock();
        try
        {
            applicationCopy = new ArrayList(applications.values());
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 19 * 27) + ex.toString());
        }
        finally
        {
            this.applicationLock.readLock().unlock();
        }
        
        if (applicationCopy != null)
        {
            for (int i = 0; i < applicationCopy.size(); i++)
            {
            	((Application)applicationCopy.get(i)).addIOPerformance(counterId,ioPerformanceCounters[counterId]);
            }
        }
        
        return ioPerformanceCounters[counterId];
    }
    
    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter()
    {
    	return ioPerformanceCounter;
    }

    @NoMBean
    public IOPerformanceCounter getIoPerformanceCounter(int counterId)
    {
        return ioPerformanceCounters[counterId];
    }

    @NoMBean
    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;    	
    }

    @NoMBean
    public ConnectionCounterSimple getConnectionCounter(int counterId)
    {
        return connectionCounters[counterId];    	
    }

    @NoMBean
    public IConnectionValidator getConnectionValidator()
    {
    	return connectionValidator;
    }

    @NoMBean
    public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }

    public String getDateStarted()
    {
        return elapsedTimer.getDateString();
    }

    public double getTimeRunningSeconds()
    {
        return elapsedTimer.getTimeSeconds();
    }

    public String getTimeRunning()
    {
        return elapsedTimer.getTimeString();
    }

    public int getConnectionLimit()
    {
    	return this.connectionLimit;
    }

    /**
     * Read by ConnectionValidator on every validation; zero or below turns the host limit off.
     */
    public void setConnectionLimit(int limit)
    {
    	this.connectionLimit = limit;
    }

    @NoMBean
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}

    @NoMBean
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}
	
    @NoMBean
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;		
	}
    
    /**
     * Publishes the host's running time as a global log value by dividing getTime by 1000.0; for
     * example 90500 becomes 90.5.
     */
    @NoMBean
    public void updateLoggingDuration()
    {
    	WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 111 - 48), new Double(this.elapsedTimer.getTime()/1000.0));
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

	/**
	 * Exposed so other code can take the same lock around client and application map work, as
	 * removeIdleApplications and the startup stream methods do.
	 */
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

    public int getClientIdleFrequency()
    {
        return clientIdleFrequency;
    }
    
    public void setClientIdleFrequency(int clientIdleFrequency)
    {
        this.clientIdleFrequency = clientIdleFrequency;
    }

    public int getRTPIdleFrequency()
    {
        return rtpIdleFrequency;
    }
    
    public void setRTPIdleFrequency(int rtpIdleFrequency)
    {
        this.rtpIdleFrequency = rtpIdleFrequency;
    }

	public int getIdleCheckFrequency()
	{
		return this.idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return this.idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * Stores the class name and resolves it at once. The old class is cleared first, so a name
	 * that fails to load leaves outputStreamClass null and getOutputStream returns null, not an
	 * instance of the previous class.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		outputStreamClass = null;
		
    	try
    	{
    		outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(null).error(Base64.substring("", 335 / 49)+byteArrayOutputStreamBaseClassPath+Base64.substring("", 47 - -30)+ex.toString());
    	}
	}
	
	/**
	 * Creates a new instance on each call through the no-argument constructor. Returns null when
	 * no class is resolved, when instantiation fails, or when the class does not implement
	 * IFasterByteArrayOutputStream, since the ClassCastException is caught and logged.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream fbaos = null;
		
		try
		{
			if (outputStreamClass != null)
			{
				Object outputStream = outputStreamClass.newInstance();
				fbaos = (IFasterByteArrayOutputStream)outputStream; 
			}
		}
		catch(Exception ex)
		{
    		WMSLoggerFactory.getLogger(null).error(Base64.substring("", 43 * 33)+ex.toString());
		}

		return fbaos;
	}

	/**
	 * The scheduled read and write figures below come straight from sessionMap and are not stored
	 * here.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Iterates a copy of the acceptor keys, so closeHostPort cannot disturb the loop; unbind and
	 * suspend do the same work, and the flag passed to closeHostPort only changes the wording of
	 * its log lines.
	 */
	public void unbindAllHostPorts()
	{
    	for(Iterator iterator = getAcceptors().keySet().iterator(); iterator.hasNext();)
    	{
    		HostPort hostPort = (HostPort)iterator.next();
    		closeHostPort(hostPort,false);
    	}
	}
	
	/**
	 * Marks every registered HostPort suspended through closeHostPort, exactly as
	 * unbindAllHostPorts does.
	 */
	public void suspendAllHostPorts()
	{
    	for(Iterator iterator = getAcceptors().keySet().iterator(); iterator.hasNext();)
    	{
    		HostPort hostPort = (HostPort)iterator.next();
    		closeHostPort(hostPort,true);
    	}
	}
	
	/**
	 * True only when every registered HostPort is marked suspended; with no acceptors registered
	 * it returns true.
	 */
	public boolean isSuspended()
	{
		boolean rc = true;
    	for(Iterator iterator = getAcceptors().keySet().iterator(); iterator.hasNext();)
    	{
    		HostPort hostPort = (HostPort)iterator.next();
    		if(!hostPort.isSuspended())
    		{
    			rc = false;
    		}
    	}

    	return rc;
	}
	
    @NoMBean
	public void closeHostPort(HostPort hostPort,boolean isSuspend)
	{
		Map map = (Map)acceptors.get(hostPort);
		IoAcceptor acceptor = (IoAcceptor)map.get(FileChunk.regionMatches(-40 - 61, ""));
		
		Set socketAddresses = acceptor.getManagedServiceAddresses();
		for(Iterator iterator = socketAddresses.iterator(); iterator.hasNext();)
		{
			SocketAddress address = (SocketAddress)iterator.next();
			
			WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.regionMatches(669 / 180, "")+(isSuspend?FileChunk.regionMatches(43 * 33, ""):Base64.substring("", 35 * 19))+"" + getName()+ FileChunk.regionMatches(108 + 68, "") + address);
			
			try
			{
			    if(acceptor instanceof SocketAcceptor) {
				SocketAcceptor socketAcceptor = (SocketAcceptor)acceptor;
				SocketAcceptorSupport.suspend(socketAcceptor, address);
			    }
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(869 / 241, "")+(isSuspend?Base64.substring("", 682 / 143):Base64.substring("", 6 - 45))+ "" + getName() +Base64.substring("", 503 / 96) + address + Base64.substring("", 91 - 55) + ex.toString());
			}
		}

		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			for (int i = 0; i < httpProviders.size(); i++)
			{
				IHTTPProvider httpProvider = (IHTTPProvider)httpProviders.get(i);
				// Null entries in the provider list are skipped.
				if (httpProvider == null)
					continue;
				
				httpProvider.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String httpStreamerAdapterID)
	{
		synchronized(this.httpStreamerAdapters)
		{
			return this.httpStreamerAdapters.get(httpStreamerAdapterID); 
		}
	}

	public void putHTTPStreamerAdapter(String httpStreamerAdapterID, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized(this.httpStreamerAdapters)
		{
			this.httpStreamerAdapters.put(httpStreamerAdapterID, httpStreamerAdapter); 
		}
		
	}
	
    /**
     * Copies the adapters under the map's monitor and calls init outside it, so an adapter's init
     * may register further adapters; any added during the loop are not initialised by this pass.
     */
    private final void initHttpStreamerAdapters()
    {
    	List list = new ArrayList();
    	
    	synchronized(this.httpStreamerAdapters)
		{
    		list.addAll(this.httpStreamerAdapters.values());
		}

    	for(Iterator iterator = list.iterator(); iterator.hasNext();)
    	{
    		IHTTPStreamerAdapter httpStreamerAdapter = (IHTTPStreamerAdapter)iterator.next(); 
    		httpStreamerAdapter.init();
    	}
    }
    
	/**
	 * Returns a snapshot of adapter ids taken under the map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> list = new ArrayList<String>();
		synchronized(this.httpStreamerAdapters)
		{
			list.addAll(this.httpStreamerAdapters.keySet());
		}
		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return this.dvrStoreList;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}
	
	/**
	 * Entries added here are picked up by the next startStartupStreams or stopStartupStreams call.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(this.startupStreams)
		{
			this.startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each recorded startup stream, resolves its application and instance, loading them if
	 * needed, turns the configured name into one or more stream names, and asks the instance's
	 * media caster stream manager to start each one with the entry's media caster type. An entry
	 * whose application or instance cannot be obtained, or whose media caster type is not defined
	 * on this host, is skipped with a warning and the loop moves on.
	 */
	public void startStartupStreams()
	{
		for(StartupStream startupStream : this.startupStreams)
		{
			String app 				= startupStream.getApplicationName();
			String instance			= Base64.substring("", 1122 / 239);
			String mediaCaster 		= startupStream.getMediaCasterType();
			String streamPlayName	= startupStream.getStreamName();
	    	
			// When the application name contains the separator, the part after it names the
			// instance and the part before it the application; otherwise the default instance name
			// is kept.
			int i = app.indexOf("");
			if(i >= 0) 
			{
				instance = app.substring(i+1);
				app 	 = app.substring(0, i);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock appLock = getApplicationLock();
			// getApplication and getAppInstance run under the write lock, so the lookup, a
			// possible load and instance creation form one step with respect to other users of the
			// lock.
			appLock.writeLock().lock();
			try {
			    application = getApplication(app);
			    if(application != null)
			    {
			    	appInstance = application.getAppInstance(instance);
			    	if (appInstance == null)
			    	{
			    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(64 - 34, "")+app+""+instance);
			    	}
			    }
			    else
			    {
			    	WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 1102 / 253)+app+Base64.substring("", 11 * 51));
			    }
			}
			catch (Exception ex) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(49 - 7, "") + ex.toString());
			} 
			finally 
			{
				appLock.writeLock().unlock();
			}

			if (application == null || appInstance == null)
				continue;
			
	    	IApplicationInstance appInstanceCopy = appInstance;
	    	MediaStreamMap streamMap = appInstanceCopy.getStreams();
	    	
	    	boolean dynamicStream = false;
	    	String streamName = null;
	    	String streamExt = FileChunk.regionMatches(14 - 36, "");
	    	String streamAlias = "";
	    	
	    	List streamNames = new ArrayList();
	    	
			if (streamPlayName != null)
			{
				streamAlias = streamPlayName;
				// The configured name is first resolved as a play alias; if that yields null,
				// nothing below runs for this entry and no stream is started.
				streamPlayName = ((ApplicationInstance)appInstanceCopy).internalResolvePlayAlias(streamPlayName);
			}

			if (streamPlayName != null)
			{
				// The extension is split off the name, with streamExt's current value as the
				// default when the name has none.
				String []streamInfo = ModuleUtils.decodeStreamExtension(streamPlayName, streamExt);
				streamName = streamInfo[0];
				streamExt = streamInfo[1];
			
				int idx = streamName.indexOf(Base64.substring("", 94 + 118));
				// When the string searched for here is found the name counts as dynamic and keeps
				// its separator; otherwise any text after the separator is dropped from
				// streamName.
				dynamicStream = idx >= 0;
				
				idx = streamName.indexOf("");
				if (!dynamicStream && idx >= 0)
				{
					String streamInstance = streamName.substring(idx+1);
					streamName = streamName.substring(0, idx);
				}					

				int readerType = appInstanceCopy.getMediaReaderContentType(streamExt);
				// For content type 2 the stream is treated as a media list: the list is parsed and
				// a name group named after the stream is built from its first segment. Only
				// renditions whose type is 9 and whose audio-only flag is false are added, and
				// their names become the streams to start. A missing list, missing segment or
				// empty rendition list logs a warning and leaves nothing to start.
				if (readerType == 2)
				{
	            	try
	            	{
	            		WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.substring("", 10 - -40)+appInstanceCopy.getContextStr()+Base64.substring("", 28 - 9)+streamExt.toUpperCase()+Base64.substring("", 97 - 66));

	                	MediaList mediaList = MediaListUtils.parseMediaList(appInstanceCopy, streamName, streamExt, null);
	            		if(mediaList == null)
	            		{
	            			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(544 / 102, "")+appInstanceCopy.getContextStr()+FileChunk.regionMatches(-49 - -8, ""));
	            		}
	            		else
	            		{
	            			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	            			if(mediaListSegment == null)
	            			{
	            				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(19 * 7, "")+appInstanceCopy.getContextStr()+Base64.substring("", 18 + 20));
	            			}
	            			else
	            			{
	            				List renditions = mediaListSegment.getRenditions();
	    						if(renditions.size() <= 0)
	    						{
	    							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 15 * 49)+appInstanceCopy.getContextStr()+FileChunk.regionMatches(1496 / 241, ""));
	    						}
	    						else
	    						{
	    							MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
	    							mapGroup.setName(streamName);
	    							mapGroup.setMediaList(mediaList);
                                
	                                for(Iterator iter = renditions.iterator(); iter.hasNext();)
	                                {
	                                	MediaListRendition mediaListRendition = (MediaListRendition)iter.next();
	                                	int mediaType = mediaListRendition.getType();
	                                	if(mediaType == 9 && !mediaListRendition.isWowzaAudioOnly()) {
		
	                                		String mediaNameTemp = mediaListRendition.getName();
	                                		// Duplicate rendition names are dropped, so renditions
	                                		// named a, b, a start only a and b.
	                                		if(!streamNames.contains(mediaNameTemp))
	                                		{
	                                			streamNames.add(mediaNameTemp);
	                                			mapGroup.add(mediaNameTemp);
	                                		}
	                                	}
	                                }
	                                
	                                // The group is added to the instance's stream map before any
	                                // stream starts.
	                                streamMap.addNameGroup(mapGroup);
	                            }
	                        }
	                    }
	                }
	                catch(Exception ex)
	                {
	                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.substring("", 84 - 83)+appInstanceCopy.getContextStr()+FileChunk.regionMatches(414 / 115, "")+ex.toString());
	                }
				}				
				else
				{
					// For any other content type one stream is started, named by joining the
					// extension and the stream name.
					streamNames.add(streamExt+""+streamName);
				}
			}
	            
            if(streamPlayName != null)
            {
				MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
            	// The media caster type must be defined on this host; otherwise the whole entry is
            	// skipped after a warning.
            	if(getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
            	{
                	WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(-51 - -40, "")+appInstanceCopy.getContextStr()+Base64.substring("", 9 + 65)+mediaCaster);
                	continue;
            	}

                try
                {
                	for(Iterator iter = streamNames.iterator(); iter.hasNext(); )
                	{
                		String streamNameTemp = (String)iter.next();
                    	// A false result is logged as a warning and the remaining names are still
                    	// tried; an exception ends this entry's loop and is logged.
                    	boolean rc = mcStreamManager.startStream(streamNameTemp, mediaCaster);
	                    if(rc)
	                    {
	                        WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.regionMatches(-66 - -14, "")+appInstanceCopy.getContextStr()+
	                            FileChunk.regionMatches(739 / 204, "")+streamNameTemp);
	                    }
	                    else
	                    {
	                        WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(-88 + 105, "")+appInstanceCopy.getContextStr()+
	                            Base64.substring("", 121 + 97)+streamNameTemp);
	                    }
                	}
                }
                catch(Exception ex)
                {
                    WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(-55 - -40, "")+appInstanceCopy.getContextStr()+
                    		""+streamName+FileChunk.regionMatches(36 - 33, "")+ex.toString());
                }
            }
		}
	}

	/**
	 * Mirrors startStartupStreams but acts only when the application and the instance are already
	 * loaded: it removes the media list name group from the stream map instead of adding it and
	 * stops each derived stream name. The media caster type is read but not used, so stopping does
	 * not check that it is defined.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream:this.startupStreams)
		{
			String app 				= startupStream.getApplicationName();
			String instance			= Base64.substring("", 244 / 53);
			startupStream.getMediaCasterType();
			String streamPlayName	= startupStream.getStreamName();
	    	
			int i = app.indexOf("");
			if(i >= 0) 
			{
				instance = app.substring(i+1);
				app 	 = app.substring(0, i);
			}
			
			IApplication application = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock appLock = getApplicationLock();
			appLock.writeLock().lock();
			try {
			    // isApplicationLoaded and isAppInstanceLoaded are checked first so a stopped
			    // application or instance is not loaded just to stop its streams.
			    if(isApplicationLoaded(app))
			    {
				    application = getApplication(app);
				    if(application != null)
				    {
				    	if(application.isAppInstanceLoaded(instance))
				    	{
				    		appInstance = application.getAppInstance(instance);
				    	}
				    }
			    }
			}
			catch (Exception ex) 
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.regionMatches(-7 - -44, "") + ex.toString());
			} 
			finally 
			{
				appLock.writeLock().unlock();
			}
			
			if (application == null || appInstance == null)
			{
	    		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 106 + 4)+app+""+instance+Base64.substring("", 5 * 47)+streamPlayName);
				continue;
			}
			
	    	IApplicationInstance appInstanceCopy = appInstance;
	    	MediaStreamMap streamMap = appInstanceCopy.getStreams();
	    	
	    	boolean dynamicStream = false;
	    	String streamName = null;
	    	String streamExt = Base64.substring("", 64 + 56);
	    	String streamAlias = "";

	    	List streamNames = new ArrayList();
			if (streamPlayName != null)
			{
				streamAlias = streamPlayName;
				streamPlayName = ((ApplicationInstance)appInstanceCopy).internalResolvePlayAlias(streamPlayName);
			}

			if (streamPlayName != null)
			{
				String []streamInfo = ModuleUtils.decodeStreamExtension(streamPlayName, streamExt);
				streamName = streamInfo[0];
				streamExt = streamInfo[1];
			
				int idx = streamName.indexOf(FileChunk.regionMatches(107 + 14, ""));
				dynamicStream = idx >= 0;
				
				idx = streamName.indexOf("");
				if (!dynamicStream && idx >= 0)
				{
					String streamInstance = streamName.substring(idx+1);
					streamName = streamName.substring(0, idx);
				}					

				int readerType = appInstanceCopy.getMediaReaderContentType(streamExt);
				if (readerType == 2)
				{
	            	try
	            	{
	            		WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.substring("", 13 * 33)+appInstanceCopy.getContextStr()+FileChunk.regionMatches(26 + 32, "")+streamExt.toUpperCase()+Base64.substring("", 10 + 73));

	                	MediaList mediaList = MediaListUtils.parseMediaList(appInstanceCopy, streamName, streamExt, null);
	            		if(mediaList == null)
	            		{
	            			WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.regionMatches(72 + 64, "")+appInstanceCopy.getContextStr()+Base64.substring("", 1083 / 217));
	            		}
	            		else
	            		{
	            			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
	            			if(mediaListSegment == null)
	            			{
	            				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.regionMatches(-22 - -50, "")+appInstanceCopy.getContextStr()+FileChunk.regionMatches(23 * 17, ""));
	            			}
	            			else
	            			{
	            				List renditions = mediaListSegment.getRenditions();
	    						if(renditions.size() <= 0)
	    						{
	    							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.regionMatches(-48 - 62, "")+appInstanceCopy.getContextStr()+FileChunk.regionMatches(521 / 172, ""));
	    						}
	    						else
	    						{
	    							MediaStreamMapGroup mapGroup = new MediaStreamMapGroup();
	    							mapGroup.setName(streamName);
	    							mapGroup.setMediaList(mediaList);
                                
	                                for(Iterator iter = renditions.iterator(); iter.hasNext();)
	                                {
	                                	MediaListRendition mediaListRendition = (MediaListRendition)iter.next();
	                                	int mediaType = mediaListRendition.getType();
	                                	if(mediaType == 9 && !mediaListRendition.isWowzaAudioOnly()) {
		
	                                		String mediaNameTemp = mediaListRendition.getName();
	                                		if(!streamNames.contains(mediaNameTemp))
	                                		{
	                                			streamNames.add(mediaNameTemp);
	                                			mapGroup.add(mediaNameTemp);
	                                		}
	                                	}
	                                }
	                                
	                                // The group passed here is a new object rebuilt with the same
	                                // name and members as the one added at start.
	                                streamMap.removeNameGroup(mapGroup);
	                            }
	                        }
	                    }
	                }
	                catch(Exception ex)
	                {
	                    WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.regionMatches(3 * 51, "")+appInstanceCopy.getContextStr()+FileChunk.regionMatches(47 * 7, "")+ex.toString());
	                }
				}				
				else
				{
					streamNames.add(streamExt+""+streamName);
				}
			}
            
			MediaCasterStreamManager mcStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
            if(streamPlayName != null)
            {
            	for(Iterator iter = streamNames.iterator(); iter.hasNext(); )
            	{
            		String streamNameTemp = (String)iter.next();
                	// A false result is logged as a warning and the loop goes on to the next name.
                	boolean rc = mcStreamManager.stopStream(streamNameTemp);
                    if(rc)
                    {
                        WMSLoggerFactory.getLogger(VHost.class).info(Base64.substring("", 15 - 61)+app+""+instance+Base64.substring("", -1 - -42)+streamNameTemp);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 66 + 36)+app+""+instance+FileChunk.regionMatches(-37 - 30, "")+streamNameTemp);
                    }
            	}
            }
		}
	}
	
	/**
	 * Lists the entry names of the applications root on disk, files as well as folders, without
	 * consulting loaded applications or the remote config service.
	 */
	public List getApplicationNamesStatic()
	{
		List applications = new ArrayList();
        String applicationRoot = getHomePath() + FileChunk.regionMatches(23 - 44, "");
        File appRootFolder = new File(applicationRoot);

        String[] applicationList = appRootFolder.list();
        for (String application: applicationList)
        {
            if (application.startsWith(""))
            	continue;
            
            applications.add(application);
        }
        
		return applications;
	}
	
	/**
	 * Refuses a name already reported by getApplicationFolderNames, then creates the application
	 * folder, its config folder and a new XML file in the config folder, copies a template over
	 * the file and sets its elements from appType and nvrType. Returns true only when both folders
	 * and the file are newly created; mkdirs returns false for a folder that already exists, so a
	 * half-created application from an earlier attempt makes this fail. An IOException from the
	 * file steps is logged and yields false.
	 */
	public boolean createApplication(String appName,String appType,String nvrType)
	{
		if (getApplicationFolderNames().contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(-66 - -36, "") + appName+"");
			return false;
		}
		
		String destAppPath = getHomePath() + FileChunk.regionMatches(515 / 91, "") + appName+"";
		File appFolder = new File(destAppPath);
		if(appFolder.mkdirs())
		{
			String destConfAppPath = getHomePath() + Base64.substring("", 25 * 63) + appName+"";
			appFolder = new File(destConfAppPath);
			if(appFolder.mkdirs())
			{
				try
				{
					/*
					 * New xml file, copied from the template and then edited
					 */
					String newXmlFilePath = getHomePath() + FileChunk.regionMatches(71 + 84, "") + appName + Base64.substring("", 15 - 49);
					File newXmlFile = new File(newXmlFilePath);
					if(newXmlFile.createNewFile())
					{
						File pristineXmlFile = new File(getHomePath() + Base64.substring("", 116 + 123));
						FileUtils.copyFile2(pristineXmlFile, newXmlFile);
						// The template is copied over the empty file before editing, so
						// updateXMLElementValue parses the template's content.
						updateXMLElementValue(newXmlFilePath, Base64.substring("", 87 - 73), appType);
						if(nvrType == FileChunk.regionMatches(753 / 120, ""))
						{
							updateXMLElementValue(newXmlFilePath, FileChunk.regionMatches(7 * 43, ""), "");
							return true;
						}
						if(nvrType == Base64.substring("", 9 * 23))
						{
							updateXMLElementValue(newXmlFilePath, Base64.substring("", 22 - -17), "");
							return true;
						}
						updateXMLElementValue(newXmlFilePath, Base64.substring("", 78 - 33), nvrType);
						return true;
					}
					
					return false;
				}
				catch(IOException ioe)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(-29 - 29, ""));
					return false;
				}
			}
		}

		return false;
	}
	
	/**
	 * Parses the file, requires exactly one element with the given tag, replaces the value of that
	 * element's first child node and writes the whole document back to the same path. Zero or
	 * several matches, a parse error or an IO error log a warning and return false without
	 * writing. The element must have a child node, since its first child is used without a null
	 * check.
	 */
	public static boolean updateXMLElementValue(String filePath,String tagName, String newValue)
    {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	DocumentBuilder builder = null;
    	Document doc = null;
    	try
		{
			builder = factory.newDocumentBuilder();
			// external entities resolve to nothing, so the file cannot pull in outside content
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
		}
		catch (ParserConfigurationException e1)
		{
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(1267 / 214, ""));
			return false;
		}
    	
    	try
		{
			doc = builder.parse(filePath);
		}
		catch (IOException e)
		{
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(65 - 8, ""));
			return false;
		}
    	catch (SAXException s)
		{
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(331 / 68, ""));
			return false;
		}
    	
    	/*
    	 * Normalizing avoids extra tabs and spaces.
    	 */
    	doc.getDocumentElement().normalize();

    	NodeList valueList = doc.getElementsByTagName(tagName);
    	if(valueList.getLength() != 1)
    	{
    		WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.regionMatches(823 / 249, ""));
    		return false;
    	}
		
    	Node valueNode = valueList.item(0);
    	Node textNode = valueNode.getFirstChild();
    	String  oldValue = textNode.getNodeValue();
		textNode.setNodeValue(newValue);
			
		writeXmlFile(doc, filePath);

		return true;
    }
	
	/**
	 * Serialises the document to the file with a default identity Transformer; configuration and
	 * transform errors are swallowed, so the caller cannot tell whether the write happened.
	 */
	public static void writeXmlFile(Document doc, String filename) 
	{
        try {
            DOMSource source = new DOMSource(doc);
            File file = new File(filename);
            StreamResult result = new StreamResult(file);
            TransformerFactory.newInstance().newTransformer().transform(source, result);
    	} 
    	catch (TransformerConfigurationException e) {}
    	catch (TransformerException e) {}
    }
    
	/**
	 * Deletes the application folder and then its config folder, returning true only when both
	 * deletions succeed; the config folder is left alone when the first deletion fails. Names not
	 * reported by getApplicationFolderNames are refused, and a loaded application is not unloaded
	 * here.
	 */
	public boolean removeApplication(String appName)
	{
		boolean success = false;
		boolean rc = false;
		
        if (!getApplicationFolderNames().contains(appName))
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.substring("", 60 - -61) + appName+"");
            return false;
        }

        File appFolder = new File(getHomePath() + Base64.substring("", 1310 / 231) + appName + "");
        success = FileUtils.deleteDirectory(appFolder);
        if(success)
        {
        	appFolder = new File(getHomePath() + FileChunk.regionMatches(14 - -20, "") + appName + "");
        	success = FileUtils.deleteDirectory(appFolder);
        	
        	if(success)
        		rc = true;
        }
    	
       return rc;
    }

    /**
     * Appends the caller's path as-is to the host home plus a fixed prefix and reads that XML
     * through Server.readXMLConfig.
     */
    public String readVHostConfig(String path)
    {
        String vhostPath = this.getHomePath()+Base64.substring("", 96 + 31);
        vhostPath=vhostPath+path;
        
        return Server.readXMLConfig(vhostPath);
    }

    /**
     * Builds the target path the same way as readVHostConfig and returns Server.writeXMLConfig's
     * result.
     */
    public boolean writeVHostConfig(String path,String xml)
    {
        String vhostPath = this.getHomePath()+FileChunk.regionMatches(1496 / 247, "");
        vhostPath=vhostPath+path;
        
        return Server.writeXMLConfig(vhostPath,xml);
    }
    
	public VHostWatchdog getWatchDogThread()
	{
	    return this.watchdog;
	}

	/**
	 * Looks up the reader for the lowercased extension and returns its content type, or 1 when no
	 * reader is registered, so an unknown extension gives 1; a null extension throws.
	 */
	public int getMediaReaderContentType(String ext)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if(mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();
		
		return contentType;
	}

	/**
	 * Returns the counter for types 0 to 19 and null for 20 and above; a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < this.licenseCounters.length)
			return this.licenseCounters[licenseType];
		return null;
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
     * Listens on an application's connection counter and mirrors each accept, reject and
     * disconnect into the host-wide counter and the per-type counter for that connection. A key
     * derived from a shared byte array is handed to the host-wide counter with each event and
     * checked afterwards, and a mismatch stops the process.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
    	private VHost vHost = null;
    	private byte[] key = null;
    	
    	public ConnectionNotifier(VHost vHost)
    	{    		
    		this.vHost = vHost;
    		// The key is a copy of ModuleConnect.lc with each byte XORed against a mask taken from
    		// a BigInteger in MediaStreamBase.sinfo, starting at mask offset 11 and wrapping
    		// modulo the mask length; the shared array itself is not modified.
    		key = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, key, 0, key.length);
    		
        	byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(413 / 73, ""))).toByteArray();
    		for(int i=0;i<key.length;i++)
    			key[i] = (byte)(key[i] ^ maskBytes[(i+11)%maskBytes.length]);
    	}
    	
    	/**
    	 * XORs each byte of the array passed back through the counter with the same mask starting
    	 * at offset 8 and compares it with the stored key; the first mismatch logs both bytes and
    	 * calls System.exit(0), ending the JVM. The array must be at least as long as
    	 * ModuleConnect.lc.
    	 */
    	private final void verifyKey(byte[] lcBytes)
    	{
        	byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 615 / 177))).toByteArray();
    		for(int i=0;i<ModuleConnect.lc.length;i++)
    		{
    			lcBytes[i] = (byte)(lcBytes[i] ^ maskBytes[(i+8)%maskBytes.length]);
    			if(lcBytes[i] != key[i])
    			{
    	    		WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(67 + 45, "") +lcBytes[i]+"" +key[i]);
    	    		
    	    		System.exit(0);
    			}
    		}
    	}
    	
    	/**
    	 * A fresh copy of the key is passed on each event, so the counter can change it without
    	 * touching the stored key; the copy is verified after both counters are updated.
    	 */
    	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder,Date connectionDate,long elapsedTimeMsec)
    	{
    		byte[] lcBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, lcBytes, 0, lcBytes.length);
    		
    		vHost.connectionCounter.incrementAccept(connectionHolder, connectionDate,elapsedTimeMsec,lcBytes);
    		// The typed counter is chosen by the connection type, so a type outside 0 to 6 throws
    		// ArrayIndexOutOfBoundsException.
    		connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectionDate,elapsedTimeMsec);
    		
    		verifyKey(lcBytes);
    	}

    	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectReason,Date connectionDate,long elapsedTimeMsec)
    	{
    		byte[] lcBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, lcBytes, 0, lcBytes.length);
    		
    		vHost.connectionCounter.incrementReject(connectionHolder, rejectReason,connectionDate,elapsedTimeMsec,lcBytes);
    		connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason,connectionDate,elapsedTimeMsec);
    		
    		verifyKey(lcBytes);
    	}
    	
    	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rejectedConnection,Date connectionDate,long elapsedTimeMsec)
    	{
    		byte[] lcBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, lcBytes, 0, lcBytes.length);
    		
			vHost.connectionCounter.decrement(connectionHolder, rejectedConnection,connectionDate,elapsedTimeMsec,lcBytes);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, rejectedConnection,connectionDate,elapsedTimeMsec);
    		
    		verifyKey(lcBytes);
    	}
    }

    /**
     * Applies the same key copy and check as ConnectionNotifier to license events: each accept,
     * reject or disconnect on an application's license counter is applied to this host's counter
     * of the same license type.
     */
    class LicenseNotifier implements ILicenseNotify
    {
    	private VHost vHost = null;
    	private byte[] key = null;
    	
    	public LicenseNotifier(VHost vHost)
    	{    		
    		this.vHost = vHost;
    		key = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, key, 0, key.length);
    		
        	byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 9 * 51))).toByteArray();
    		for(int i=0;i<key.length;i++)
    			key[i] = (byte)(key[i] ^ maskBytes[(i+11)%maskBytes.length]);
    	}
    	
    	private final void verifyKey(byte[] lcBytes)
    	{
        	byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 23 - -29))).toByteArray();
    		for(int i=0;i<ModuleConnect.lc.length;i++)
    		{
    			lcBytes[i] = (byte)(lcBytes[i] ^ maskBytes[(i+8)%maskBytes.length]);
    			if(lcBytes[i] != key[i])
    			{
    	    		WMSLoggerFactory.getLogger(null).error(Base64.substring("", 35 * 9) +lcBytes[i]+"" +key[i]);
    	    		
    	    		System.exit(0);
    			}
    		}
    	}
    	
    	public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder,Date licenseDate,long elapsedTimeMsec)
    	{
    		byte[] lcBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, lcBytes, 0, lcBytes.length);
    		
    		// The host counter is chosen by the application counter's license type, so both track
    		// the same kind of license.
    		vHost.getLicenseCounter(counter.getLicenseType()).incrementAccept(licenseHolder, licenseDate, elapsedTimeMsec,lcBytes);
    		
    		verifyKey(lcBytes);
    	}

    	public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int rejectReason,Date licenseDate,long elapsedTimeMsec)
    	{
    		byte[] lcBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, lcBytes, 0, lcBytes.length);
    		
    		vHost.getLicenseCounter(counter.getLicenseType()).incrementReject(licenseHolder, rejectReason,licenseDate,elapsedTimeMsec,lcBytes);
    		
    		verifyKey(lcBytes);
    	}
    	
    	public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean rejectedLicense,Date licenseDate,long elapsedTimeMsec)
    	{
    		byte[] lcBytes = new byte[ModuleConnect.lc.length];
    		System.arraycopy(key, 0, lcBytes, 0, lcBytes.length);
    		
			vHost.getLicenseCounter(counter.getLicenseType()).decrement(licenseHolder, rejectedLicense,licenseDate,elapsedTimeMsec,lcBytes);
    		
    		verifyKey(lcBytes);
    	}
    }

	/**
	 * Decides whether a license of a given type may be granted. It XORs the passed bytes in place
	 * with the mask starting at offset 2, applies this host's limit for type 1, rejecting when the
	 * transcoder list's concurrent maximum is positive and the current count has reached it
	 * (maximum 4 with 4 current is rejected), then combines the result with the server validator's
	 * answer.
	 */
	class LicenseValidator implements ILicenseValidator
    {
    	private VHost vHost = null;
    	
    	public LicenseValidator(VHost vHost)
    	{
    		this.vHost = vHost;
    	}
    	
    	public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder,byte[] lcBytes)
    	{
    		boolean rc = true;
    		
        	byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(51 + 114, ""))).toByteArray();
    		for(int i=0;i<lcBytes.length;i++)
    			lcBytes[i] = (byte)(lcBytes[i] ^ maskBytes[(i+2)%maskBytes.length]);
    		
    		int licenseType = counter.getLicenseType();
    		long currentValue = vHost.getLicenseCounter(licenseType).getCurrent();
    		
    		switch(licenseType)
    		{
	    		case 1:
	    		{
	    			int maxValue = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
	    			if (maxValue > 0 && currentValue >= maxValue)
	    				rc = false;
	    		}
	    			
				break;	    			
    		}
    		
        	// The &= operator still calls the server validator when the host limit has already
        	// refused, so the server sees every request.
        	rc &= ((Server)vHost.server).getLicenseValidator().validateLicense(counter, licenseHolder, lcBytes);
    		
        	return rc;
    	}
    }
    	
	/**
	 * Validates a new connection: XORs the key bytes in place with the mask from offset 2, asks
	 * the server's connection validator, then applies the host connection limit. With a limit of
	 * 100 and 100 current connections it notifies the admin server and rejects; a limit of 0 turns
	 * this check off.
	 */
	class ConnectionValidator implements IConnectionValidator
    {
    	private VHost vHost = null;
    	
    	public ConnectionValidator(VHost vHost)
    	{
    		this.vHost = vHost;
    	}
    	
    	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder,byte[] keyBytes)
    	{
    		boolean rc = true;
    		
        	byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(832 / 177, ""))).toByteArray();
    		for(int i=0;i<keyBytes.length;i++)
    			keyBytes[i] = (byte)(keyBytes[i] ^ maskBytes [(i+2)%maskBytes.length]);
    		
        	// The server validator is asked first and its answer is kept even when the host limit
        	// also rejects; the admin notification is sent only for the host limit.
        	rc &= ((Server)vHost.server).getConnectionValidator().validateConnection(counter, connectionHolder, keyBytes);
    		
    		int maxValue = vHost.getConnectionLimit();
			if (maxValue > 0 && vHost.getConnectionCounter().getCurrent() >= maxValue)
			{
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), FileChunk.regionMatches(17 * 21, ""));
				rc = false;
			}
			
    		return rc;
    	}
    }
   
}
