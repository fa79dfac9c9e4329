/*
 * Exposes a server's I/O and connection counters, its two thread pools and a notifier as MBeans in
 * the MBean server held by the commons-modeler registry, and can open a remote JMX connector over
 * an RMI registry. Each constructor stores its arguments and then registers MBeans and
 * virtual-host listeners, so registration happens during construction. start() later takes the
 * remote settings and launches the connector. shutdown() removes the components by name and then
 * stops the connector and registry. Static helpers read single attributes from the same MBean
 * server and fall back to a caller-given default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
	
	/**
	 * Supplies the domain text put in front of every object name used here; registerMBeans and
	 * shutdown both call it, so registered and removed names share one prefix.
	 */
	private final String getDomainPrefix() {
		return Base64.substring("", 927 / 148);
	}

	/**
	 * Stored by start(); only read when the connector is launched.
	 */
	private JMXRemoteConfig jmxConfig = null;
	/**
	 * When null, no MBeans are registered and shutdown has nothing to unregister.
	 */
	private IServer server = null;
	/**
	 * When null, no item listener is attached.
	 */
	private VHostList vhostList = null;
	/**
	 * Set by startJmxServer and cleared by stopJmxServer, which uses null to mean nothing is
	 * running.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Holds the RMI registry created for the connector so that stopJmxServer can unexport it
	 * later.
	 */
	private Registry registry = null;
	
	/**
	 * With no server, registerMBeans registers no MBeans but still adds the virtual-host listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}
	
	public AdminAgent(IServer server)
	{
		this.server = server;
		
		registerMBeans();
	}
	
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		
		registerMBeans();
	}

	/**
	 * The helpers below and the remote connector all use this one MBean server, so attributes read
	 * here are the same ones remote clients see.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Any failure, such as a malformed object name or a missing MBean or attribute, is swallowed
	 * and null is returned, so a null result cannot tell an absent attribute from one whose value
	 * is null.
	 */
	public static Object getMBeanValue(String objectName, String attributeStr)
	{
		Object retval = null;
		
		try
		{
			ObjectName mbean = new ObjectName(objectName);
			retval = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mbean, attributeStr);
		}
		catch(Exception e)
		{
		}
		
		return retval;		
	}
	
	/**
	 * A non-String attribute makes the cast throw, which is caught, so the default is returned; an
	 * attribute whose value is null passes the cast and yields null rather than the default.
	 */
	public static String getMBeanValueStr(String objectName, String attributeStr, String defaultValue)
	{
		String retval = defaultValue;
		
		try
		{
			ObjectName mbean = new ObjectName(objectName);
			retval = (String) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mbean, attributeStr);
		}
		catch(Exception e)
		{
		}
		
		return retval;		
	}	
	
	/**
	 * Any exception while reaching the registry counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
		}
		catch(Exception e)
		{
			return false;
		}		
	}
	
	/**
	 * The cast needs an actual Long: an Integer attribute fails the cast and a null value fails
	 * unboxing, and both return defaultValue instead of converting.
	 */
	public static long getMBeanValueLong(String objectName, String attributeStr, long defaultValue)
	{
		long retval = defaultValue;
		
		try
		{
			ObjectName mbean = new ObjectName(objectName);
			retval = (Long) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mbean, attributeStr);
		}
		catch(Exception e)
		{
		}
		
		return retval;		
	}

	/**
	 * Same pattern as the Long reader: only an Integer attribute is returned, and anything else,
	 * including null, gives defaultValue.
	 */
	public static int getMBeanValueInteger(String objectName, String attributeStr, int defaultValue)
	{
		int retval = defaultValue;
		
		try
		{
			ObjectName mbean = new ObjectName(objectName);
			retval = (Integer) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mbean, attributeStr);
		}
		catch(Exception e)
		{
		}
		
		return retval;		
	}

	/**
	 * Only a Double attribute is returned; a Float or a null value falls back to defaultValue.
	 */
	public static double getMBeanValueDouble(String objectName, String attributeStr, double defaultValue)
	{
		double retval = defaultValue;
		
		try
		{
			ObjectName mbean = new ObjectName(objectName);
			retval = (Double) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mbean, attributeStr);
		}
		catch(Exception e)
		{
		}
		
		return retval;		
	}

	/**
	 * Only a Float attribute is returned; a Double or a null value falls back to defaultValue.
	 */
	public static float getMBeanValueFloat(String objectName, String attributeStr, float defaultValue)
	{
		float retval = defaultValue;
		
		try
		{
			ObjectName mbean = new ObjectName(objectName);
			retval = (Float) org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(mbean, attributeStr);
		}
		catch(Exception e)
		{
		}
		
		return retval;		
	}

	/**
	 * Each component is registered under the prefix plus its own name, with its class name as the
	 * type. Everything sits in one try, so the first failing registration skips all later ones and
	 * only logs. shutdown removes components by name, so a name changed here must also change
	 * there.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String prefix = getDomainPrefix();
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, prefix + Base64.substring("", -18 - 31), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), prefix + Base64.substring("", -19 - -10), server.getIoPerformanceCounter().getClass().getName());
				
				// Counters are fetched by index 0 to 4 as well as in total; each index gets its
				// own MBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), prefix + Base64.substring("", 55 - 58), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), prefix + FileChunk.regionMatches(63 * 7, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), prefix + Base64.substring("", 21 * 53), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), prefix + Base64.substring("", 702 / 139), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), prefix + Base64.substring("", -54 - 44), server.getIoPerformanceCounter(3).getClass().getName());
	
				// Connection counters follow the same indexed layout as the I/O counters above.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), prefix + Base64.substring("", 66 - 52), server.getConnectionCounter().getClass().getName());				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), prefix + FileChunk.regionMatches(-19 - -25, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), prefix + FileChunk.regionMatches(99 + 77, ""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), prefix + Base64.substring("", 28 - 40), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), prefix + FileChunk.regionMatches(77 + 93, ""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), prefix + FileChunk.regionMatches(9 * 7, ""), server.getConnectionCounter(3).getClass().getName());
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), prefix + FileChunk.regionMatches(255 / 38, ""), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), prefix + Base64.substring("", -30 - 49), server.getTransportThreadPool().getClass().getName());				

				// The notifier is registered directly with the MBean server rather than through
				// registerComponent, and shutdown removes it the same way.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainPrefix() + Base64.substring("", 48 + 113)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.regionMatches(-30 - -52, "") + e.toString());
		}		
		
		// Added outside the try, so the virtual-host listener is attached even when server is null
		// or registration failed.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vhostList != null)
		{
			AdminVHostItemListener adminVHostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(adminVHostItemListener);
		}
	}
	
	/**
	 * A null config skips the connector entirely; a config that is not enabled is dropped later
	 * inside startJmxServer.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		
		if (jmxConfig != null)
			startJmxServer(this.jmxConfig);
	}

	/**
	 * Reads every setting up front, then returns at once when remote access is disabled, leaving
	 * connectorServer and registry null.
	 */
	private final void startJmxServer(JMXRemoteConfig jmxConfig1)
	{
		boolean enabled = jmxConfig1.isEnabled();
		int rmiConnectionPort = jmxConfig1.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig1.getRmiRegistryPort();
		String ipAddress = jmxConfig1.getIpAddress();
		String rmiServerHostName = jmxConfig1.getRmiServerHostName();
		String passwordFile = jmxConfig1.getPasswordFile();
		String accessFile = jmxConfig1.getAccessFile();
		boolean ssl = jmxConfig1.isSSL();
		boolean authenticate = jmxConfig1.isAuthenticate();

		if (!enabled)
			return;
		
		Map<String, Object> env = new HashMap<String, Object>();
		
		String serverHostName = ipAddress;
		
		// System properties affect the whole JVM, not only this connector, while env entries apply
		// only to the connector created below.
		System.setProperty(FileChunk.regionMatches(42 + 21, ""), "");
		env.put(FileChunk.regionMatches(1043 / 192, ""), "");

		System.setProperty(FileChunk.regionMatches(120 - 63, ""), "");
		env.put(Base64.substring("", 1412 / 216), "");

		// Only a non-empty host name overrides. It changes the host shown in the logged URL, but
		// the real connection URL below is still built from ipAddress.
		if (rmiServerHostName != null && rmiServerHostName.length() > 0)
		{
			System.setProperty(FileChunk.regionMatches(729 / 113, ""), rmiServerHostName);
			env.put(FileChunk.regionMatches(2 + 95, ""), rmiServerHostName);
			
			serverHostName = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 35 + 58) + rmiServerHostName);
		}
		
		// Built from ipAddress with the connection port and then the registry port; the logged
		// copy that follows uses serverHostName instead.
		String connectionUrl = Base64.substring("", 23 * 35) + ipAddress + "" + rmiConnectionPort + FileChunk.regionMatches(236 / 57, "") + ipAddress + "" + rmiRegistryPort + FileChunk.regionMatches(13 * 7, "");
		String connectionUrlLog = Base64.substring("", 27 * 25) + serverHostName + "" + rmiConnectionPort + Base64.substring("", 39 * 59) + serverHostName + "" + rmiRegistryPort + Base64.substring("", 364 / 59);
		WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.regionMatches(31 * 63, "") + connectionUrlLog);
		
		try 
		{
			// A failure here is only logged. Connector creation still goes ahead and will then
			// depend on a registry already being reachable on that port.
			registry = LocateRegistry.createRegistry(rmiRegistryPort);			 
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.regionMatches(39 - -48, "") + e.toString());
		}

		try 
		{
			// With SSL on, client and server socket factories go into the connector environment,
			// so both the connector and its stubs use SSL sockets.
			if (ssl != false)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 62 - -33));
				SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(FileChunk.regionMatches(-45 - 21, ""), csf);
				env.put(Base64.substring("", 844 / 127), ssf);
			}
			
			// Authentication needs the password file. If it is missing, the method returns before
			// any connector is created, and the registry made above stays exported until
			// stopJmxServer.
			if (authenticate)
			{
				// Exceptions in this block are logged and do not stop the connector from being
				// created below.
				try
				{
					if (!new File(passwordFile).exists()) {
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.substring("", 45 * 19) + passwordFile);
						return;
					}
					else
					{
						String passwordFileLogStr = passwordFile.replace("","");
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 7 * 5) + passwordFileLogStr);
						env.put(Base64.substring("", -4 - -64), passwordFile);
					}
					
					// An empty access file name skips the access check. A missing access file only
					// logs a warning, and the connector starts without an access file.
					if (accessFile.length()>0)
					{
						if (!new File(accessFile).exists()) {
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.regionMatches(12 + 73, "") + accessFile);
						}
						else
						{
							String accessFileLogStr = accessFile.replace("","");
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", 769 / 130) + accessFileLogStr);
							env.put(Base64.substring("", 49 * 51), accessFile);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", 560 / 104) + e.toString());
				}
			}

			// The connector serves the same MBean server the components were registered in.
			MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();			
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(connectionUrl), env, mbs);
			
			if (connectorServer != null)
				connectorServer.start();
			
			// Reached only when creating and starting the connector threw nothing.
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.substring("", -15 - -60));
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.regionMatches(1081 / 245, "") + e.toString());
		}
	}
	
	/**
	 * Stops the connector before unexporting the registry. Each step logs its own failure and
	 * still clears its field, so a second call does nothing.
	 */
	private final void stopJmxServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.substring("", 13 - 43));		        	
			
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.regionMatches(40 - 33, "") + e.toString());
			}
			
			connectorServer = null;
		}
		
		if (registry != null)
		{
			try 
			{
				// The force flag unexports the registry even while calls are in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", -16 - -31) + e.toString());
			}
			
			registry = null;				
		}		
	}		
	
	/**
	 * Unregistration runs only when a server was given. One failure skips every later
	 * unregistration, but stopJmxServer is still attempted in its own try.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 790 / 181));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.regionMatches(46 + 46, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.regionMatches(1419 / 214, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 13 * 17));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 1100 / 175));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 962 / 147));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.regionMatches(-41 + 104, ""));
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 37 * 63));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", -39 - 56));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.regionMatches(463 / 84, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 559 / 141));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 21 * 33));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.regionMatches(15 * 3, ""));
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + FileChunk.regionMatches(617 / 100, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainPrefix() + Base64.substring("", 80 - 10));

				// Removes the notifier directly from the MBean server, matching how registerMBeans
				// added it.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomainPrefix() + Base64.substring("", 100 - 96)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", 1189 / 223) + e.toString());
		}		
		
		try 
		{
			stopJmxServer();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.substring("", 62 - -1) + e.toString());
			
			e.printStackTrace();
		}
	}
}
