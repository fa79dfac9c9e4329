/*
 * Runs the server's life cycle under runLock, with running and stopped keeping start and stop to
 * one each per run. Vhosts are started and stopped by name, and runningVHosts keeps a name from
 * being started twice. Each vhost's host ports are bound to MINA socket acceptors that carry the
 * RTMP codec, the write-listener filter and, optionally, SSL. doWatchdog folds each vhost's I/O
 * counters into the server-wide totals, keeping the last snapshot per vhost so only the change
 * since the previous pass is added.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.support.WriteListenerFilter;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: loads its configuration through ServerUtils, starts the command interface, the admin
 * agent, its server listeners and each vhost of its VHostList, binds the vhosts' host ports and
 * stops again in the reverse order.
 */
public class Server implements IServer
{
	public static final String GUID_FILENAME = "Server.guid";
	public static final String CONFIG_FILENAME = "Server.xml";

	public static ILogNotify logNotifier = null;

	/**
	 * Set by the constructor, so getInstance returns the most recently built Server.
	 */
	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private VHostList vhostList = new VHostList();
	/**
	 * Names of vhosts started and not yet stopped, locked on itself. startVHost checks it, so a
	 * second start of the same name does nothing and returns true.
	 */
	private Set<String> runningVHosts = new HashSet<String>();
	// VHost.addAcceptor keeps the acceptor and the handler under one key, so the acceptors to unbind are kept here
	private Map<HostPort, IoAcceptor> boundAcceptors = new HashMap<HostPort, IoAcceptor>();

	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;

	private AdminAgent adminAgent = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private String[] userAgents = null;
	private List<String> adminInterfaceObjectList = new ArrayList<String>();

	/**
	 * Read once in start; values below 1 are raised to 1 there.
	 */
	private int coreTransportPoolSize = 20;
	private int coreHandlerPoolSize = 20;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per counter id, IVHost.COUNTER_TOTAL in all, each summed over every vhost by
	 * doWatchdog.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	/**
	 * Last counter snapshot of each vhost, so doWatchdog adds only what changed since its previous
	 * pass. stopVHost drops a vhost's entries from both maps.
	 */
	private Map<String, IOPerformanceCounter> lastVHostCounters = new HashMap<String, IOPerformanceCounter>();
	private Map<String, IOPerformanceCounter[]> lastVHostCounterSets = new HashMap<String, IOPerformanceCounter[]>();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	private LicenseCounter[] licenseCounters = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
	private Set<Object> liveStreamTranscoders = new HashSet<Object>();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private Properties dynamicLogProperties = null;
	private Set<String> loadedLogContexts = new HashSet<String>();

	private String serverGUID = null;
	private String adminGUID = null;
	/**
	 * New for every process, unlike serverGUID and adminGUID, which persist in Server.guid.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	/**
	 * Reset by start; updateLoggingDuration measures from it.
	 */
	private long startTime = System.currentTimeMillis();

	private ServerWatchdog watchdog = null;
	/**
	 * Guards running and stopped, and is the monitor waitForStop waits on.
	 */
	private Object runLock = new Object();
	/**
	 * running is true from start until stopServer has finished. stopped marks that a stop has
	 * begun, so a second stopServer returns at once.
	 */
	private boolean running = false;
	private boolean stopped = false;

	public Server()
	{
		// the request adapters read MINA buffers through array(): heap buffers
		org.apache.mina.common.ByteBuffer.setUseDirectBuffers(false);
		// Every counter slot is filled here, so the counter getters never return null for a valid
		// id.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each licence counter gets its own type index and the shared validator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}

		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);

		// Done last, so the instance is fully built before getInstance or VHostSingleton can hand
		// it out.
		instance = this;
		VHostSingleton.setServer(this);
	}

	public static Server getInstance()
	{
		return instance;
	}

	// start and stop

	/**
	 * Starts the server and returns when its vhosts are up; stopServer (or the command
	 * interface's stop command) stops it again.
	 */
	public void start()
	{
		// Only the first start of a run goes on. A second call while running returns at once,
		// without waiting for startup to finish.
		synchronized (runLock)
		{
			if (running)
				return;
			// stopped is cleared so that a stopServer after this start is honoured.
			running = true;
			stopped = false;
		}

		startTime = System.currentTimeMillis();
		// The config is loaded before listeners hear onServerCreate and before the pools, command
		// interface and admin agent are created, so whatever it sets is in place for them.
		loadConfig();
		loadGUIDs();
		notifyServerCreate();
		notifyServerConfigLoaded();

		clientIdGenerator.init(properties);
		udpPortSharingManager.init(this);

		transportThreadPool = new ThreadPool(null, "ServerTransport-");
		// Math.max keeps a configured size of 0 or below from giving an empty pool; for example, 0
		// becomes 1.
		transportThreadPool.init(Math.max(1, coreTransportPoolSize));
		handlerThreadPool = new ThreadPool(null, "ServerHandler-");
		handlerThreadPool.init(Math.max(1, coreHandlerPoolSize));

		// Started after the pools, since its acceptor runs its I/O on the transport pool.
		startCommandInterface();

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		// Vhost config is read only now, after the admin agent has started. Each name is then
		// started in turn, and a vhost that fails is stopped by startVHost while the rest go on.
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		watchdog = new ServerWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();

		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + runningVHosts.size() + " vhost(s)");
		// Listeners hear onServerInit only after every vhost has been tried and the watchdog is
		// running.
		notifyServerInit();
	}

	/**
	 * Blocks until the server has stopped.
	 */
	public void waitForStop()
	{
		synchronized (runLock)
		{
			// Looping guards against spurious wakeups; the notifyAll at the end of stopServer ends
			// the wait.
			while (running)
			{
				try
				{
					runLock.wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt restores the flag and returns, even though the server may still
					// be running.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public boolean isRunning()
	{
		synchronized (runLock)
		{
			return running;
		}
	}

	public void stopServer()
	{
		synchronized (runLock)
		{
			// Returns if the server was never started or a stop has already begun. running stays
			// true until the very end, so waiters keep waiting through the whole shutdown.
			if (!running || stopped)
				return;
			stopped = true;
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server stopping");
		notifyServerShutdownStart();

		// The command interface goes first, so no new commands arrive while vhosts are stopping.
		stopCommandInterface();

		List<String> vhostNames = null;
		synchronized (runningVHosts)
		{
			// Copied under the lock because stopVHost removes names from the set while this loop
			// runs.
			vhostNames = new ArrayList<String>(runningVHosts);
		}
		for (String vhostName : vhostNames)
			stopVHost(vhostName);

		if (watchdog != null)
		{
			watchdog.halt();
			watchdog.interrupt();
			watchdog = null;
		}

		if (adminAgent != null)
		{
			adminAgent.shutdown();
			adminAgent = null;
		}

		udpPortSharingManager.shutdown();

		// The pools are terminated after everything that submits work to them has stopped, and the
		// handler pool before the transport pool.
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();

		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");

		synchronized (runLock)
		{
			// Cleared only now, so isRunning stays true and waitForStop blocks until shutdown is
			// complete; after this, start can run again.
			running = false;
			runLock.notifyAll();
		}
	}

	public void loadConfig()
	{
		// The path is the config home followed by conf and Server.xml. A missing file only logs a
		// warning, and the defaults stay.
		String configPath = Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separator + "conf" + File.separator + CONFIG_FILENAME;
		if (new File(configPath).exists())
			ServerUtils.loadConfigFile(this, configPath);
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server configuration missing: " + configPath);
	}

	/**
	 * The server's and the command interface's GUIDs, kept in conf/Server.guid and made on the
	 * first start.
	 */
	private void loadGUIDs()
	{
		File guidFile = new File(Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separator + "conf" + File.separator + GUID_FILENAME);
		Properties guids = new Properties();
		// A missing or unreadable file leaves guids empty, so both GUIDs are made fresh below.
		if (guidFile.exists())
		{
			try (InputStream in = new FileInputStream(guidFile))
			{
				guids.load(in);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: " + e.toString());
			}
		}

		serverGUID = guids.getProperty("serverGUID");
		adminGUID = guids.getProperty("adminGUID");
		// When both were found, nothing is written back.
		if (serverGUID != null && adminGUID != null)
			return;

		// Only the missing one is made, so an existing serverGUID survives even when adminGUID has
		// to be created.
		if (serverGUID == null)
			serverGUID = UUID.randomUUID().toString();
		if (adminGUID == null)
			adminGUID = UUID.randomUUID().toString();
		guids.setProperty("serverGUID", serverGUID);
		guids.setProperty("adminGUID", adminGUID);

		// The file is written only when conf exists as a directory. Otherwise the new GUIDs last
		// for this run only and are made again on the next start.
		if (guidFile.getParentFile() != null && guidFile.getParentFile().isDirectory())
		{
			try (OutputStream out = new FileOutputStream(guidFile))
			{
				guids.store(out, null);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.loadGUIDs: " + e.toString());
			}
		}
	}

	// command interface

	private void startCommandInterface()
	{
		HostPort hostPort = commandInterfaceHostPort;
		// No host port, or a port of 0 or below, leaves the command interface off.
		if (hostPort == null || hostPort.getPort() <= 0)
			return;

		try
		{
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);

			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// The MANUAL thread model keeps MINA from adding its own executor filter, since the
			// acceptor's I/O already runs on the transport pool.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));

			// A single I/O processor serves the command interface.
			SocketAcceptor acceptor = new SocketAcceptor(1, new ExecutorExecutor(transportThreadPool.getExecutor()));
			acceptor.bind(toSocketAddress(hostPort), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface bound: " + hostPort.toString());
		}
		catch (Exception e)
		{
			// A bind failure is logged, and the server carries on without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface[" + hostPort.toString() + "]: " + e.toString());
		}
	}

	private void stopCommandInterface()
	{
		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}
	}

	private static InetSocketAddress toSocketAddress(HostPort hostPort)
	{
		// A null address binds the wildcard address on the port.
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	// vhosts

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		// a server without a vhosts file keeps the vhosts it was given
		if (Bootstrap.getVHostsXMLURL() != null)
			vhostList.reloadConfig();
	}

	public boolean isVHostRunning(String vhostName)
	{
		synchronized (runningVHosts)
		{
			return runningVHosts.contains(vhostName);
		}
	}

	public boolean startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// An unknown name returns false without touching runningVHosts.
		if (vhostItem == null)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.startVHost: vhost not found: " + vhostName);
			return false;
		}

		synchronized (runningVHosts)
		{
			// An already running vhost counts as success. The name is claimed before the slow
			// start below, so a concurrent call for the same name returns here.
			if (runningVHosts.contains(vhostName))
				return true;
			runningVHosts.add(vhostName);
		}

		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
			vhost.setConnectionLimit(vhostItem.getConnectionLimit());
			// Item properties are added over whatever the vhost already holds, and a matching key
			// takes the item's value.
			vhost.getProperties().putAll(vhostItem.getProperties());

			String homePath = vhostItem.getConfigDir();
			// A blank config dir falls back to the server's config home.
			if (homePath == null || homePath.trim().length() == 0)
				homePath = Bootstrap.getServerHome(Bootstrap.CONFIGHOME);
			VHostSingleton.init(vhostName, homePath);

			bindHostPorts(vhost);
			WMSLoggerFactory.getLogger(Server.class).info("VHost started: " + vhostName);
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "]: " + e.toString());
			// On failure the vhost is stopped, which releases its name and unbinds any ports bound
			// so far; the caller gets false.
			stopVHost(vhostName);
			return false;
		}
	}

	public void stopVHost(String vhostName)
	{
		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost != null)
				unbindHostPorts(vhost);

			VHostSingleton.shutdown(vhostName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.stopVHost[" + vhostName + "]: " + e.toString());
			// If shutdown throws, the vhost is removed from VHostSingleton instead. The
			// bookkeeping below runs either way.
			VHostSingleton.remove(vhostName);
		}

		synchronized (runningVHosts)
		{
			runningVHosts.remove(vhostName);
		}
		synchronized (lastVHostCounters)
		{
			// Dropping the last snapshots means the next doWatchdog pass treats this vhost as new
			// if it runs again.
			lastVHostCounters.remove(vhostName);
			lastVHostCounterSets.remove(vhostName);
		}
		WMSLoggerFactory.getLogger(Server.class).info("VHost stopped: " + vhostName);
	}

	private void bindHostPorts(VHost vhost)
	{
		// Copied so the admin interface port can be appended without changing the vhost's own
		// list.
		List<HostPort> hostPorts = new ArrayList<HostPort>(vhost.getHostPortsList().getHostPorts());
		if (vhost.getAdminInterfaceHostPort() != null)
			hostPorts.add(vhost.getAdminInterfaceHostPort());

		// Each port is bound on its own. A failure, including an SSL context that can't be made,
		// is logged and the loop goes on with the next port.
		for (HostPort hostPort : hostPorts)
		{
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			try
			{
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				hostPort.configureSocketAcceptor(config);
				// The codec is added after the host port's own filters, and WriteListenerFilter
				// follows it.
				config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				WriteListenerFilter.install(config.getFilterChain());
				if (sslConfig != null)
				{
					// a context that can't be made (no key store, wrong password) leaves the port unbound
					SSLFilter sslFilter = new SSLFilter(WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm()));
					if (sslConfig.getCipherSuites() != null)
						sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
					if (sslConfig.getProtocols() != null)
						sslFilter.setEnabledProtocols(sslConfig.getProtocols());
					// SSL goes to the front of the chain, so the codec sees decrypted bytes.
					config.getFilterChain().addFirst("sslFilter", sslFilter);
				}

				ServerHandler serverHandler = new ServerHandler(vhost.getName(), sslConfig != null, hostPort, this);
				ThreadPool handlerPool = vhost.getHandlerThreadPool();
				IoHandlerAdapter handler = serverHandler;
				// With a vhost handler pool, the ServerHandler is wrapped in ServerHandlerThreaded
				// with that pool's executor; without one it is bound directly.
				if (handlerPool != null)
					handler = new ServerHandlerThreaded(serverHandler, handlerPool.getExecutor());

				// A processor count below 1 is raised to 1. The I/O threads come from the vhost's
				// transport pool.
				SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
				acceptor.bind(toSocketAddress(hostPort), handler, config);
				// The port is marked unsuspended only after bind has succeeded.
				hostPort.setSuspended(false);
				vhost.addAcceptor(hostPort, acceptor, handler);
				synchronized (boundAcceptors)
				{
					// Kept here as well, so unbindHostPorts can find by port the acceptor this
					// server bound.
					boundAcceptors.put(hostPort, acceptor);
				}

				// HTTP providers hear of the bind only once the port is bound, and null entries
				// are skipped.
				for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				{
					if (httpProvider != null)
						httpProvider.onBind(vhost, hostPort);
				}
				WMSLoggerFactory.getLogger(Server.class).info("Host port bound: " + vhost.getName() + " " + hostPort.toString());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPorts[" + vhost.getName() + " " + hostPort.toString() + "]: " + e.toString());
			}
		}
	}

	private void unbindHostPorts(VHost vhost)
	{
		Map acceptors = vhost.getAcceptors();
		for (Object key : acceptors.keySet())
		{
			HostPort hostPort = (HostPort)key;
			synchronized (boundAcceptors)
			{
				// The acceptor this server bound is unbound first. The vhost's own map for the
				// port is then searched, and any acceptor found there is unbound too.
				IoAcceptor acceptor = boundAcceptors.remove(hostPort);
				if (acceptor != null)
					acceptor.unbindAll();
			}
			Map acceptorMap = (Map)acceptors.get(hostPort);
			if (acceptorMap != null)
			{
				for (Object value : acceptorMap.values())
				{
					if (value instanceof IoAcceptor)
						((IoAcceptor)value).unbindAll();
				}
			}

			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			{
				if (httpProvider != null)
					httpProvider.onUnbind(vhost, hostPort);
			}
			// The port is marked suspended after its providers have heard onUnbind, and is then
			// dropped from the vhost.
			hostPort.setSuspended(true);
			vhost.removeAcceptor(hostPort);
		}
	}

	public void doWatchdog()
	{
		clientIdGenerator.doIdle();

		// Works from VHostSingleton's names, so every vhost it holds is counted whether or not
		// runningVHosts lists it.
		for (Object name : VHostSingleton.getVHostNames())
		{
			String vhostName = (String)name;
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				continue;

			// Shares the lock with stopVHost's cleanup, so a stopping vhost's snapshots aren't put
			// back in the middle of a pass.
			synchronized (lastVHostCounters)
			{
				// Cloned so the stored snapshot stays fixed while the vhost keeps counting.
				// addDifference gets the new snapshot and the previous one, which is null on a
				// vhost's first pass.
				IOPerformanceCounter current = vhost.updateIOPerformance().clone();
				ioPerformanceCounter.addDifference(current, lastVHostCounters.get(vhostName));
				lastVHostCounters.put(vhostName, current);

				IOPerformanceCounter[] lastSet = lastVHostCounterSets.get(vhostName);
				if (lastSet == null)
				{
					// A vhost's first pass gets a fresh array, so every slot's previous snapshot
					// is null.
					lastSet = new IOPerformanceCounter[ioPerformanceCounters.length];
					lastVHostCounterSets.put(vhostName, lastSet);
				}
				for (int i = 0; i < ioPerformanceCounters.length; i++)
				{
					IOPerformanceCounter currentSet = vhost.updateIOPerformance(i).clone();
					ioPerformanceCounters[i].addDifference(currentSet, lastSet[i]);
					lastSet[i] = currentSet;
				}
			}
		}
	}

	// listeners

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	private List<IServerNotify> copyServerListeners()
	{
		// Notifications loop over a copy, so a listener may add listeners while it is being
		// called; those added take part from the next event.
		synchronized (serverListeners)
		{
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private void notifyServerCreate()
	{
		for (IServerNotify listener : copyServerListeners())
			listener.onServerCreate(this);
	}

	private void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : copyServerListeners())
		{
			// Only listeners that also implement IServerNotify2 get this event.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private void notifyServerInit()
	{
		for (IServerNotify listener : copyServerListeners())
			listener.onServerInit(this);
	}

	private void notifyServerShutdownStart()
	{
		for (IServerNotify listener : copyServerListeners())
			listener.onServerShutdownStart(this);
	}

	private void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : copyServerListeners())
			listener.onServerShutdownComplete(this);
	}

	// configuration files

	public static String readXMLConfig(String path)
	{
		try
		{
			File file = new File(path);
			// Returns null for a missing path or a directory, and for a read error, which is
			// logged; otherwise the file is read as UTF-8.
			if (!file.isFile())
				return null;
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		try
		{
			File file = new File(path);
			// Missing parent directories are made, and the file is replaced whole with the UTF-8
			// bytes; any failure is logged and gives false.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	// licence: no key is made for this build, so nothing below decodes one and every check refuses

	/**
	 * The sessions of one licence type that the licence client reports; with no key nothing counts them.
	 */
	public static class LicenseSessionTracker
	{
		/**
		 * @return { current, peak, total } since the last call; the location bytes are left as they
		 * are, as no key decodes them
		 */
		public synchronized long[] getAndClear(byte[] location)
		{
			return new long[] { 0, 0, 0 };
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] key)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("No licence: licensed use refused");
			return false;
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] key)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("No licence: connection refused");
			return false;
		}
	}

	/**
	 * Checks a licence key typed on the console. No key is made for this build: none is accepted.
	 */
	public static boolean decodeSS(String key)
	{
		WMSLoggerFactory.getLogger(Server.class).warn("Licence key not accepted");
		return false;
	}

	/**
	 * Decodes the licence information that the licence key holds. With no key there is nothing to
	 * decode, and the result holds no licensed feature.
	 */
	public static String fS(byte[] input, String key)
	{
		return "";
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		// licenseType must lie from 0 to IVHost.LICENSECOUNTER_TOTAL minus 1; any other value
		// throws ArrayIndexOutOfBoundsException.
		return licenseTrackers[licenseType];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public void registerLiveStreamTranscoder(Object liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			// A set, so registering the same transcoder twice keeps a single entry.
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public void unregisterLiveStreamTranscoder(Object liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	// accessors

	public WMSProperties getProperties()
	{
		return properties;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public HostPort getCommandInterfaceHostPort()
	{
		return commandInterfaceHostPort;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int counterId)
	{
		return ioPerformanceCounters[counterId];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int counterId)
	{
		return connectionCounters[counterId];
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
		synchronized (loadedLogContexts)
		{
			// New properties clear the loaded marks, so each context reports not loaded once more
			// and is set up again from them.
			loadedLogContexts.clear();
		}
	}

	/**
	 * @return true where the log context was already set up; the first call for a context marks
	 * it as set up and returns false
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized (loadedLogContexts)
		{
			return !loadedLogContexts.add(contextName);
		}
	}

	public void updateLoggingDuration()
	{
		// Seconds since start as a double; for example, 90500 ms gives 90.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double((System.currentTimeMillis() - startTime) / 1000.0));
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}
}
