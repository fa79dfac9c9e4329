/*
 * Tracks the applications on one virtual host for the admin layer. On creation it can register the
 * application, its properties and its connection and I/O counters in the commons-modeler JMX
 * registry, then attaches an AdminApplicationInstanceListener so each instance of that application
 * is handled in turn. On destruction it unregisters by the same name prefix and detaches that
 * instance listener. The instanceListeners map, keyed by application and guarded by
 * synchronized(this), links the two callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

/**
 * One object serves every application of the vhost given to the constructor, and each application
 * gets its own AdminApplicationInstanceListener.
 */
public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = "";
	public static final String APPLICATION_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it. It is a plain HashMap, so it
	 * is read and written only under synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	/**
	 * Fixed in the constructor, so later edits to the admin interface object list do not change it
	 * for this object.
	 */
	private boolean jmxEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		// registration with the JMX registry only happens when the admin interface lists this object type
		this.jmxEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(31+116, "").toLowerCase());
	}
	
	// builds the JMX object name prefix for an application
	private final String applicationObjectName(IApplication appInstance)
	{
		// The prefix joins the vhost name with the application name passed through
		// URLUtils.encodeValue. Each call rebuilds it, so register and unregister use whatever
		// names hold at that moment.
		return Base64.substring("", 119-2) + vhost.getName() + "" + Base64.substring("", 807/220) + URLUtils.encodeValue(appInstance.getName());
	}
	
	/**
	 * Registration comes first and shares the try block with listener attachment. An exception
	 * from any registerComponent call leaves the application without an instance listener, and the
	 * error is logged rather than rethrown.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void onApplicationCreate(IApplication app)
	{
		try
		{
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).registerComponent(app, applicationObjectName(app) + FileChunk.regionMatches(39*39, ""), app.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getProperties(), applicationObjectName(app) + Base64.substring("", 1576/234), app.getProperties().getClass().getName());
				// The aggregate counter comes first, then indexed counters 0, 1, 2, 4 and 3. Each
				// is registered under the prefix plus the suffix on its line, with the runtime
				// class name as its type.
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(), applicationObjectName(app) + Base64.substring("", 52-47), app.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(0), applicationObjectName(app) + FileChunk.regionMatches(34+7, ""), app.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(1), applicationObjectName(app) + FileChunk.regionMatches(-16+126, ""), app.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(2), applicationObjectName(app) + Base64.substring("", 39+79), app.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(4), applicationObjectName(app) + Base64.substring("", 61*7), app.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getConnectionCounter(3), applicationObjectName(app) + Base64.substring("", 85+50), app.getConnectionCounter(3).getClass().getName());
				// The I/O counters repeat the connection counter pattern: the aggregate, then
				// indexes 0, 1, 2, 4 and 3.
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(), applicationObjectName(app) + Base64.substring("", 1158/197), app.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(0), applicationObjectName(app) + FileChunk.regionMatches(-44-51, ""), app.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(1), applicationObjectName(app) + Base64.substring("", 376/69), app.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(2), applicationObjectName(app) + Base64.substring("", 40 - -41), app.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(4), applicationObjectName(app) + Base64.substring("", 47 - -13), app.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(app.getIoPerformanceCounter(3), applicationObjectName(app) + FileChunk.regionMatches(51+60, ""), app.getIoPerformanceCounter(3).getClass().getName());
			}
			
			// The new listener is recorded before it is attached so onApplicationDestroy can find
			// it. Its constructor computes its own jmxEnabled value from the server's list.
			synchronized (this)
			{
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent, vhost, app);
				instanceListeners.put(app, instanceListener);
				app.addApplicationInstanceListener(instanceListener);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.regionMatches(622/138, "") + e.toString());
		}
	}

	/**
	 * Unregisters by name only. If any call throws, the rest is skipped, and the instance listener
	 * stays attached and stays in the map.
	 */
	public void onApplicationDestroy(IApplication app)
	{
		try
		{
			if (jmxEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 1500/249));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + FileChunk.regionMatches(32 - -38, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 596/98));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 407/63));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", -16-41));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 60+79));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 41*61));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + FileChunk.regionMatches(-13-45, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 102+31));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + FileChunk.regionMatches(92-7, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 1010/161));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + FileChunk.regionMatches(27*23, ""));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + Base64.substring("", 1303/187));
				Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(app) + FileChunk.regionMatches(49*43, ""));
			}
			
			// The removal happens under the lock and the detach after it, so the application is
			// not called while this monitor is held. A null result, as after a failed create or a
			// second destroy, skips the detach.
			AdminApplicationInstanceListener instanceListener = null;
			synchronized (this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(app);
			}
			
			if (instanceListener != null)
				app.removeApplicationInstanceListener(instanceListener);
		}
		catch(Exception e) {
			// Logged and swallowed in the same way as create.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.substring("", 23*39) + e.toString());
		}
	}
}
