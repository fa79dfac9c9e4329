/*
 * Exposes what other components need from the running server. This covers configuration and
 * listener registration, and the shared transport and handler thread pools with the sizes they are
 * created from. It also covers server-wide and per-id I/O and connection counters, dynamic logging
 * setup and UDP port management.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public WMSProperties getProperties();

	public void addServerListener(IServerNotify serverListener);

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	public int getCoreTransportPoolSize();
	/**
	 * Server reads these sizes only when start creates the pools, so changing them after start
	 * doesn't resize running pools.
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public ThreadPool getTransportThreadPool();
	public ThreadPool getHandlerThreadPool();

	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int counterId);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int counterId);

	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public List<String> getAdminInterfaceObjectList();

	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	/**
	 * In Server the first call for a name marks it and returns false; later calls return true
	 * until setDynamicLogProperties clears the marks.
	 */
	public boolean isDynamicLogContextLoaded(String contextName);

	public UDPPortManager getUDPPortManager();
}
