/*
 * Keeps the named application instances of one virtual host, creating each on first lookup and
 * unloading it on shutdown or when the watchdog finds it idle past its timeouts. Every read or
 * change of the instance map goes through the vhost's application read/write lock: readers copy
 * names or values out and release it, while create and unload hold the write lock. IO totals are
 * refreshed by adding in each instance's counters, and callers' rate counters receive the
 * difference from the previous snapshot. Inner notifiers attached to each new instance forward
 * connection and license events into this object's counters and check a transformed key byte by
 * byte, exiting the process on a mismatch.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Keys are names after ApplicationInstance.fixName. The map is guarded by the vhost
	 * application lock, not by this object.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set itself. Notifications iterate a copy, so a listener that
	 * registers or unregisters during a callback does not change the current round.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Application-wide IO totals. updateIOPerformance adds each live instance's counters here, and
	 * unloadInstance adds a departing instance's counters before removing it.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	/**
	 * Indexed directly by the caller's type argument with no bounds check, so a type outside 0..6
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private IOPerformanceCounter ioCounters[] = new IOPerformanceCounter[7];
	/**
	 * Snapshot from the previous addIOPerformance call, used as the baseline for the next
	 * difference. It is null before the first call.
	 */
	private IOPerformanceCounter lastIoCounter = null;
	private IOPerformanceCounter lastIoCounters[] = new IOPerformanceCounter[7];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type. getLicenseCounter returns null for a type of 20 or more, but
	 * LicenseNotifier indexes this array directly.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Same length as ioCounters, which lets the constructor fill both arrays in one loop.
	 * ConnectionNotifier indexes it by the holder's connection type.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[7];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	public static byte[] getX()
	{
		return KeyData.key;
	}

	/**
	 * Both arrays start full of nulls, so these loops must finish before any counter getter is
	 * used. Each license counter gets its own index and the shared licenseValidator, which was
	 * created during field initialization.
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		for (int x = 0; x < ioCounters.length; x++)
		{
			ioCounters[x] = new IOPerformanceCounter();
			connectionCounters[x] = new ConnectionCounterSimple();
		}

		for (int x = 0; x < licenseCounters.length; x++)
		{
			licenseCounters[x] = new LicenseCounter(x);
			licenseCounters[x].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * The names are copied first because unloadInstance removes map entries, and removing while
	 * iterating the key set would throw ConcurrentModificationException. The write lock is held
	 * for the whole pass, so the nested write-lock calls in getAppInstance and unloadInstance rely
	 * on the lock letting the same thread acquire it again.
	 */
	public void shutdown(boolean reconnect)
	{
		List<String> appInstanceNames = new ArrayList<String>();

		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.writeLock().lock();
		try
		{
			for (String key : appInstances.keySet())
				appInstanceNames.add(new String(key));

			for (String key : appInstanceNames)
			{
				// getAppInstance creates any instance it does not find. These names were read from
				// the map under this same write lock.
				IApplicationInstance appInstance = getAppInstance(key);

				// The logging context is cleared before and after each unload, so one instance's
				// context does not carry into the next one's log lines.
				VHostUtils.clearLoggingContext();

				if (appInstance != null)
					unloadInstance(appInstance, reconnect);

				VHostUtils.clearLoggingContext();
			}
			appInstanceNames.clear();
		}
		catch (Exception e)
		{
			// An exception ends the remaining unloads. The finally block still releases the lock.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches((18 - 1) * (18 - 1), "") + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Unlike removeAppInstance, this disconnects all clients before unloading, and it normalizes
	 * the name first. An unknown name does nothing; it never creates an instance.
	 */
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.writeLock().lock();
		try
		{
			name = ApplicationInstance.fixName(name);
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(name);

			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				unloadInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", -23 - -13) + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		// Stays 0 if reading the size throws.
		int instanceCount = 0;

		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.readLock().lock();
		try
		{
			instanceCount = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(20 - -58, "") + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.readLock().unlock();
		}

		return instanceCount;
	}

	/**
	 * Returns a fresh list copied under the read lock, so the caller may keep or change it without
	 * holding the lock. It can be stale as soon as it is returned.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> appInstanceNames = new ArrayList<String>();
		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.readLock().lock();
		try
		{
			appInstanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(18 - 16, "") + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.readLock().unlock();
		}
		return appInstanceNames;
	}

	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Unloads without disconnecting clients and with reconnect set to false.
		unloadInstance(appInstance, false);
	}

	/**
	 * The order matters. The instance's IO counters go into the application totals first, so its
	 * traffic stays counted after it is gone. Then it is shut down and listeners are told, and
	 * only then is it removed from the map. If shutdown or a listener throws, the removal is
	 * skipped and the instance stays in the map.
	 */
	private final void unloadInstance(IApplicationInstance appInstance, boolean reconnect)
	{
		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.writeLock().lock();
		try
		{
			String name = appInstance.getName();

			((ApplicationInstance) appInstance).addIOPerformance(ioCounter);

			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + name, null, FileChunk.regionMatches(-38 - -18, ""), "", 200, name);

			appInstance.shutdown(reconnect, true);
			notifyApplicationInstanceDestroy(appInstance);

			appInstances.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(111 + 81, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			appWMSReadWriteLock.writeLock().unlock();
		}
	}

	/**
	 * Works in two phases. Names are copied under the read lock, then each instance is checked
	 * under its own write-lock acquisition, so other threads can take the lock between instances.
	 * The current time is read once, so every instance is measured against the same moment.
	 */
	public void doWatchdog()
	{
		List<String> appInstanceNames = new ArrayList<String>();

		long currentTimeMillis = System.currentTimeMillis();

		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.readLock().lock();
		try
		{
			appInstanceNames.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", -27 - -35) + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.readLock().unlock();
		}

		for (String key : appInstanceNames)
		{
			IApplicationInstance appInstance = null;
			boolean unloaded = false;

			VHostUtils.clearLoggingContext();

			appWMSReadWriteLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(key);

				if (appInstance != null)
				{
					// The instance's clients lock is taken while the application write lock is
					// held, so the lock order is application first, then clients.
					WMSReadWriteLock wl = appInstance.getClientsLockObj();

					long clientRemoveTime = 0;
					int clientCount = 0;
					int clientCountTotal = 0;
					long mediaCasterCount = 0;
					long rtpSessionCount = 0;
					long httpSessionCount = 0;

					long lastTouchTime = 0;
					int applicationInstanceTouchTimeout = 0;
					long timeSinceLastTouch = 0;
					long applicationTimeout = 0;

					long publisherCount = 0;

					long timeAppIdle = 0;

					wl.writeLock().lock();
					try
					{
						clientCount = appInstance.getClientCount();
						clientCountTotal = appInstance.getClientCountTotal();

						clientRemoveTime = ((ApplicationInstance) appInstance).getClientRemoveTime();
						mediaCasterCount = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessionCount = appInstance.getRTPSessionCount();
						httpSessionCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						applicationInstanceTouchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						timeSinceLastTouch = currentTimeMillis - lastTouchTime;
						timeAppIdle = currentTimeMillis - clientRemoveTime;
						applicationTimeout = appInstance.getApplicationTimeout();

						// unload only an idle instance whose application timeout has elapsed and that was not touched recently
						if (clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0 && publisherCount == 0)
						{
							// clientCountTotal > 0 means an instance that never had a client is
							// not unloaded here. Example: with applicationTimeout 60000,
							// clientRemoveTime 1000000 and the current time 1070000, timeAppIdle
							// is 70000, which is greater than 60000, so the test passes.
							if (clientCountTotal > 0 && applicationTimeout > 0 && (clientRemoveTime > 0) && (timeAppIdle > applicationTimeout))
							{
								// A negative lastTouchTime skips the touch test. Otherwise, with a
								// touch timeout of 5000, an instance touched 3000 ms ago is kept
								// for a later pass.
								if (lastTouchTime < 0 || (timeSinceLastTouch > applicationInstanceTouchTimeout))
								{
									unloadInstance(appInstance, false);
									unloaded = true;
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 29 * 17) + e.toString());
					}
					finally
					{
						wl.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(53 * 45, "") + e.toString());
			}
			finally
			{
				appWMSReadWriteLock.writeLock().unlock();
			}

			// The instance's own watchdog runs after both locks are released, and only when this
			// pass did not unload it.
			if (appInstance != null)
			{
				if (!unloaded)
					((ApplicationInstance) appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// The path is the vhost home, then a fixed string, then the application name. mkdir
		// creates only the last directory, not missing parents. A failure is logged and the path
		// is still returned.
		String path = vhost.getHomePath() + Base64.substring("", 1447 / 207) + name;
		try
		{
			File file = new File(path);
			if (!file.exists())
				file.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 31 - 18) + e.toString());
		}

		return path;
	}

	public String getConfigPath()
	{
		// If the application-specific path is missing, this falls back to a path under the vhost
		// home that does not contain the name. Nothing is created here.
		String path = vhost.getHomePath() + FileChunk.regionMatches(894 / 243, "") + name + FileChunk.regionMatches(1038 / 163, "");

		File file = new File(path);
		if (!file.exists())
		{
			path = vhost.getHomePath() + Base64.substring("", 17 * 21);
		}

		return path;
	}

	public boolean isAppInstanceLoaded(String key)
	{
		boolean isLoaded = false;
		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.readLock().lock();
		try
		{
			// The key is checked as given, without fixName, so it must already be in normalized
			// form to match. This never creates an instance.
			isLoaded = appInstances.containsKey(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 470 / 75) + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.readLock().unlock();
		}
		return isLoaded;
	}

	/**
	 * Get-or-create under the write lock. A new instance is put in the map before it is
	 * initialized, and listener and module callbacks run while the write lock is held. If a later
	 * step throws, the exception is logged and the instance, already in the map, is still
	 * returned.
	 */
	public IApplicationInstance getAppInstance(String name)
	{
		name = ApplicationInstance.fixName(name);

		IApplicationInstance appInstance = null;

		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(name);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(name, this);
				appInstances.put(name, appInstance);

				WMSLoggerFactory.initContextLogging(appInstance);

				ConnectionNotifier connNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connNotifier);

				// One LicenseNotifier is attached per license index, up to licenseCounters.length.
				// The new instance must have a license counter for each of those indexes.
				for (int x = 0; x < licenseCounters.length; x++)
				{
					LicenseNotifier licNotifier = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(x).addLicenseListener(licNotifier);
				}

				((ApplicationInstance) appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);

				notifyApplicationInstanceCreate(appInstance);

				((ApplicationInstance) appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + name, null, Base64.substring("", 61 * 23), "", 200, name);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", 1489 / 243) + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.writeLock().unlock();
		}

		return appInstance;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			this.instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			this.instanceListeners.remove(listener);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// The listener set is copied under its monitor and the callbacks are made outside it, so a
		// slow listener does not block add or remove.
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : listeners)
			listener.onApplicationInstanceCreate(appInstance);
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for (IApplicationInstanceNotify listener : listeners)
			listener.onApplicationInstanceDestroy(appInstance);
	}

	// IO Counters
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debug = false;
		List<ApplicationInstance> list = null;
		// The instance list is copied under the read lock, and each instance then adds into
		// ioCounter without that lock held.
		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.readLock().lock();
		try
		{
			list = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.regionMatches(23 * 53, "") + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.readLock().unlock();
		}

		if (list != null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.regionMatches(25 * 63, "") + list.size());

			for (ApplicationInstance appInstance : list)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.regionMatches(60 - 3, "") + appInstance.getName());
				appInstance.addIOPerformance(ioCounter);
			}
		}

		return ioCounter;
	}

	public IOPerformanceCounter updateIOPerformance(int type)
	{
		// Same as the untyped refresh, but it fills only the counter for this type, which must be
		// 0..6.
		List<ApplicationInstance> list = null;
		WMSReadWriteLock appWMSReadWriteLock = vhost.getApplicationLock();
		appWMSReadWriteLock.readLock().lock();
		try
		{
			list = new ArrayList(appInstances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.substring("", -3 - 30) + e.toString());
		}
		finally
		{
			appWMSReadWriteLock.readLock().unlock();
		}

		if (list != null)
		{
			for (ApplicationInstance appInstance : list)
				appInstance.addIOPerformance(type, ioCounters[type]);
		}

		return ioCounters[type];
	}

	// Rates
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioCounter)
	{
		// Refreshes the totals, clones a snapshot, and passes the snapshot and the previous
		// baseline to addDifference on the caller's counter. The clone is needed because ioCounter
		// keeps changing; stored as the baseline itself, it would always equal the current value.
		updateIOPerformance();
		IOPerformanceCounter thisCounters = (IOPerformanceCounter) this.ioCounter.clone();
		ioCounter.addDifference(thisCounters, lastIoCounter);
		lastIoCounter = thisCounters;
		return this.ioCounter;
	}

	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioCounter)
	{
		updateIOPerformance(type);
		// Each type keeps its own baseline in lastIoCounters, so rates for different types do not
		// interfere.
		IOPerformanceCounter thisCounters = (IOPerformanceCounter) ioCounters[type].clone();
		ioCounter.addDifference(thisCounters, lastIoCounters[type]);
		lastIoCounters[type] = thisCounters;
		return ioCounters[type];
	}

	public long getMessagesInCount()
	{
		// These message getters read ioCounter as of the last update; none of them refreshes it
		// first.
		return ioCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		// No bounds check here, unlike getLicenseCounter.
		return connectionCounters[type];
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
		return uptimeTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// getTime is divided by 1000.0, so the stored Double keeps the fractional part.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 6 - -14), new Double(uptimeTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioCounters[type];
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		// Only the upper bound is checked, so a negative type throws.
		if (type < licenseCounters.length)
			return licenseCounters[type];
		else
			return null;
	}

	// application config
	public String readAppConfig(String name)
	{
		// getConfigPath may return the shared fallback path when the application's own file is
		// missing. A write can then target that fallback as well.
		return Server.readXMLConfig(this.getConfigPath());
	}

	public boolean writeAppConfig(String name, String config)
	{
		return Server.writeXMLConfig(this.getConfigPath(), config);
	}

	/**
	 * Created with the instance's connection counter. Each event hands a fresh copy of expectedKey
	 * to the aggregate counter, updates the per-type counter, and then runs verifyKey on the copy.
	 * Because copies are used, expectedKey itself is never altered.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte expectedKey[] = null;

		public ConnectionNotifier(Application app)
		{
			this.app = app;

			expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

			byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 65 + 52))).toByteArray();
			for (int x = 0; x < expectedKey.length; x++)
			{
				// Each byte is XORed with the sinfo key bytes, cycling from offset 11. Example:
				// with a 4-byte skey, byte 0 uses skey[3] here, while verifyKey uses skey[0] for
				// the same byte.
				expectedKey[x] = (byte) (expectedKey[x] ^ skey[(x + 11) % skey.length]);
			}
		}

		private final void verifyKey(byte[] key)
		{
			byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(61 * 3, ""))).toByteArray();
			for (int x = 0; x < ModuleConnect.lc.length; x++)
			{
				// The caller's array is changed in place, one byte at a time. The first byte that
				// differs logs and ends the process with System.exit(1), leaving later bytes
				// untouched.
				key[x] = (byte) (key[x] ^ skey[(x + 8) % skey.length]);
				if (key[x] != expectedKey[x])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(44 - 39, "") + key[x] + "" + expectedKey[x]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date uptime, long msuptime)
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			// The aggregate counter is updated before verification, so the counts have already
			// changed even if verifyKey then exits.
			app.connectionCounter.incrementAccept(connectionHolder, uptime, msuptime, key);
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, uptime, msuptime);
			verifyKey(key);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date uptime, long msuptime)
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(connectionHolder, reason, uptime, msuptime, key);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, uptime, msuptime);
			verifyKey(key);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean success, Date uptime, long msuptime)
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			app.connectionCounter.decrement(connectionHolder, success, uptime, msuptime, key);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, success, uptime, msuptime);
			verifyKey(key);
		}

	}

	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;

		public ConnectionValidator(Application app)
		{
			this.app = app;
		}

		/**
		 * Each byte of the caller's key is XORed in place with skey from offset 8, then the check
		 * is delegated to the vhost's validator. The cast throws ClassCastException if the vhost
		 * is not a VHost.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] key)
		{
			byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 36 + 109))).toByteArray();
			for (int x = 0; x < key.length; x++)
			{
				key[x] = (byte) (key[x] ^ skey[(x + 8) % skey.length]);
			}

			return ((VHost) app.vhost).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, key);
		}
	}

	/**
	 * Same key pattern as ConnectionNotifier, but only licenseCounters at the event's license type
	 * is updated. That type must be below 20, or the array access throws.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] expectedKey = null;

		public LicenseNotifier(Application app)
		{
			this.app = app;

			expectedKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedKey, 0, ModuleConnect.lc.length);

			byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 52 + 113))).toByteArray();
			for (int x = 0; x < expectedKey.length; x++)
			{
				expectedKey[x] = (byte) (expectedKey[x] ^ skey[(x + 11) % skey.length]);
			}
		}

		private final void verifyKey(byte[] key)
		{
			byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 39 + 114))).toByteArray();
			for (int x = 0; x < ModuleConnect.lc.length; x++)
			{
				key[x] = (byte) (key[x] ^ skey[(x + 8) % skey.length]);
				if (key[x] != expectedKey[x])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.substring("", 85 + 91) + key[x] + "" + expectedKey[x]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date uptime, long msuptime)
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			app.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder, uptime, msuptime, key);
			verifyKey(key);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date uptime, long msuptime)
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			app.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder, reason, uptime, msuptime, key);
			verifyKey(key);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean success, Date uptime, long msuptime)
		{
			byte[] key = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedKey, 0, key, 0, ModuleConnect.lc.length);
			app.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder, success, uptime, msuptime, key);
			verifyKey(key);
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;

		public LicenseValidator(Application app)
		{
			this.app = app;
		}

		/**
		 * streamName is XORed in place with skey from offset 8 before delegating, so the caller's
		 * array no longer holds its original bytes.
		 */
		public boolean validateLicense(LicenseCounter connectionCounter, LicenseHolder licenseHolder, byte[] streamName)
		{
			byte[] skey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 105 + 107))).toByteArray();
			for (int x = 0; x < streamName.length; x++)
			{
				streamName[x] = (byte) (streamName[x] ^ skey[(x + 8) % skey.length]);
			}

			return ((VHost) app.vhost).getLicenseValidator().validateLicense(connectionCounter, licenseHolder, streamName);
		}
	}

	/**
	 * getX returns this array itself, not a copy, so every caller shares it.
	 */
	static class KeyData
	{
		static byte[] key = new byte[0];
	}
}
