/*
 * Mirrors the life of each application instance into the admin layer. When an instance is created,
 * it can publish the instance, its properties, its connection and I/O counters and its stream
 * manager as components in the commons-modeler JMX registry. It then attaches one admin listener
 * each for clients, media streams, shared objects, modules and media casters. Destroy undoes both
 * halves: it unregisters by the same name prefix and detaches whatever listeners it finds in its
 * maps. The five maps, keyed by the instance object, are the state the two callbacks share, and
 * they are touched only inside synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves every instance of the single application passed to the constructor, whose name
 * goes into each object name it builds.
 */
public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds, per application instance, the listener attached to it so destroy can detach
	 * exactly that object. They are plain HashMaps, so every put and remove goes through
	 * synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * Read once in the constructor, so a later change to the server's admin interface object list
	 * does not affect a listener that already exists.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		// registration with the JMX registry only happens when the admin interface lists this object type
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(320/87, "").toLowerCase());
	}
	
	// builds the JMX object name prefix for an application instance
	private final String instanceObjectName(IApplicationInstance appInstance)
	{
		// The prefix joins the vhost name, the application name and the instance name passed
		// through URLUtils.encodeValue. It is rebuilt on every call, so register and unregister
		// each use whatever names hold at that moment.
		return FileChunk.regionMatches(1497/228, "") + vhost.getName() + "" + FileChunk.regionMatches(5*27, "") + application.getName() + "" + Base64.substring("", 55 - -36) + URLUtils.encodeValue(appInstance.getName());
	}
	
	/**
	 * Registration runs before any listener is attached, and both sit in one try block. An
	 * exception from any registerComponent call, say the fourth, skips the remaining registrations
	 * and leaves the instance with no admin listeners. The error is only logged, never rethrown.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		try
		{
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(appInstance, instanceObjectName(appInstance) + FileChunk.regionMatches(787/182, ""), appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(), instanceObjectName(appInstance) + Base64.substring("", 7*7), appInstance.getProperties().getClass().getName());
				// The aggregate counter is registered first, then counters for indexes 0, 1, 2, 4
				// and 3 in that order. Each goes under the prefix plus the suffix on its line, and
				// its type is given as the runtime class name.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), instanceObjectName(appInstance) + FileChunk.regionMatches(116+11, ""), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), instanceObjectName(appInstance) + FileChunk.regionMatches(74+21, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), instanceObjectName(appInstance) + Base64.substring("", -53 - -15), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), instanceObjectName(appInstance) + FileChunk.regionMatches(-58 - -32, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), instanceObjectName(appInstance) + Base64.substring("", 1052/207), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), instanceObjectName(appInstance) + FileChunk.regionMatches(37*7, ""), appInstance.getConnectionCounter(3).getClass().getName());
				// The I/O performance counters follow the same pattern: the aggregate first, then
				// indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), instanceObjectName(appInstance) + FileChunk.regionMatches(121+123, ""), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), instanceObjectName(appInstance) + Base64.substring("", 379/108), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), instanceObjectName(appInstance) + Base64.substring("", 61*13), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), instanceObjectName(appInstance) + Base64.substring("", 11*35), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), instanceObjectName(appInstance) + Base64.substring("", 11*29), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), instanceObjectName(appInstance) + Base64.substring("", -45-8), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), instanceObjectName(appInstance) + Base64.substring("", 23*17), appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
			
			// The lock covers the map updates and listener attachment, not the registry calls
			// above. Each listener is put into its map before it is added to the instance, so a
			// destroy running afterwards finds it.
			synchronized (this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent, vhost, application, appInstance);
				clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent, vhost, application, appInstance);
				mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent, vhost, application, appInstance);
				sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same shared-object listener is added once with false and once with true, and
				// destroy removes it for both flag values.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, appInstance);
				moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, appInstance);
				mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch(Exception e) {
			// The exception's toString is appended to the logged message and the exception is
			// swallowed, so the code that created the instance carries on.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.substring("", 42 - -64) + e.toString());
		}
	}
	
	/**
	 * Unregisters by name alone, so it needs none of the registered objects. If any unregister
	 * call throws, the rest is skipped, and every listener stays attached and stays in its map.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", 57*23));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", 967/152));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", 45*41));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", 29*5));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", -28+115));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + FileChunk.regionMatches(16 - -53, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + FileChunk.regionMatches(108+14, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", -31 - -52));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", 120-13));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", -44+59));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + FileChunk.regionMatches(458/99, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + FileChunk.regionMatches(59-19, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", -28-38));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + FileChunk.regionMatches(197/55, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance) + Base64.substring("", 11*13));
			}
			
			// Declared outside the lock so all five removals happen together under it, while the
			// calls back into appInstance run after the monitor is released.
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			synchronized (this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(appInstance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(appInstance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(appInstance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(appInstance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(appInstance);
			}
			
			// A null means no listener was recorded for this instance, for example when create
			// failed before its synchronized block or destroy already ran once, and that detach is
			// skipped.
			if (clientListener != null)
				appInstance.removeClientListener(clientListener);
			
			if (mediaStreamListener != null)
				appInstance.removeMediaStreamListener(mediaStreamListener);
			
			if (moduleListener != null)
				appInstance.removeModuleListener(moduleListener);
			
			if (mediaCasterListener != null)
				appInstance.removeMediaCasterListener(mediaCasterListener);
			
			// Both flag values are removed, matching the two adds made in create.
			if (sharedObjectListener != null) {
				appInstance.removeSharedObjectListener(sharedObjectListener, false);
				appInstance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch(Exception e) {
			// Logged and swallowed in the same way as create, so a failed teardown does not
			// propagate to the caller.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.substring("", 114+28) + e.toString());
		}
	}
}
