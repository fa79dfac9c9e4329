/*
 * Contract for an application on a vhost that owns named application instances and reports them to
 * registered IApplicationInstanceNotify listeners. It also exposes the application's traffic
 * figures: message counts, byte counts and their rates, and the IO performance counters that those
 * figures come from. Connection and licence counting is reached through its counters and
 * validators. Its configuration text can be read and written by name. Overloads that take an int
 * type address one counter of a per-type set, next to the overall counter.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public interface IApplication
{
	public void shutdown(boolean reconnect);
	public void shutdownAppInstance(String name);
	public int getInstanceCount();
	public List<String> getAppInstanceNames();
	public void removeAppInstance(IApplicationInstance appInstance);
	public void doWatchdog();
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String key);
	public IApplicationInstance getAppInstance(String name);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	/**
	 * These carry the create and destroy events that the listeners registered above receive
	 * through IApplicationInstanceNotify.
	 */
	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance);
	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance);
	public IOPerformanceCounter updateIOPerformance();
	public IOPerformanceCounter updateIOPerformance(int type);
	/**
	 * Both forms take a counter and return an IOPerformanceCounter; the typed form targets the
	 * counter for one type, as getIoPerformanceCounter(int) does.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioCounter);
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioCounter);
	public long getMessagesInCount();
	public long getMessagesInCountRate();
	public long getMessagesOutCount();
	public long getMessagesOutCountRate();
	public long getMessagesInBytes();
	public double getMessagesInBytesRate();
	public long getMessagesOutBytes();
	public double getMessagesOutBytesRate();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int type);
	public IConnectionValidator getConnectionValidator();
	public ILicenseValidator getLicenseValidator();
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public void updateLoggingDuration();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int type);
	public LicenseCounter getLicenseCounter(int type);
	/**
	 * Configuration text is handled as a whole string per name, and writeAppConfig returns a
	 * boolean that reports the outcome.
	 */
	public String readAppConfig(String name);
	public boolean writeAppConfig(String name, String config);
}
