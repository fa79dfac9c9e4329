/*
 * Registers each shared object of one application instance as a managed component in the Commons
 * Modeler registry when it is created, and unregisters it when it is destroyed. The registry name
 * is built from the virtual host name, the URL-encoded application and instance names, a
 * persistent-or-temporary segment and the shared object's name, and each event appends its own
 * suffix to that base. Connect and disconnect events are ignored. Whether anything is registered
 * is decided once, at construction, from the server's admin interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String SHAREDOBJECT_FILTERNAME = ""; //$NON-NLS-1$
	
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Evaluated only here, so later changes to the server's admin interface object list do not
		// change what this listener does.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(765 / 210, "").toLowerCase()); //$NON-NLS-1$
	}

	private final String buildObjectName(ISharedObject so)
	{
		StringBuilder objName = new StringBuilder();
		objName.append(FileChunk.regionMatches(-48 - -47, "")); //$NON-NLS-1$
		objName.append(vhost.getName());
		objName.append(""); //$NON-NLS-1$
		objName.append(Base64.substring("", 1079 / 178)); //$NON-NLS-1$
		// Application and instance names are URL-encoded before being appended, while the vhost
		// and shared object names are appended as they are.
		objName.append(URLUtils.encodeValue(application.getName()));
		objName.append(""); //$NON-NLS-1$
		objName.append(FileChunk.regionMatches(480 / 155, "")); //$NON-NLS-1$
		objName.append(URLUtils.encodeValue(applicationInstance.getName()));
		objName.append(""); //$NON-NLS-1$
		// Persistent and non-persistent objects get different segments, so two shared objects with
		// the same name but different persistence build different registry names.
		objName.append(so.isPersistent()?FileChunk.regionMatches(38 + 11, ""):FileChunk.regionMatches(597 / 109, "")); //$NON-NLS-1$ //$NON-NLS-2$
		objName.append(so.getName());
		return objName.toString();
	}

	// ISharedObjectNotify
	
	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				// Nothing is stored at create time, so destroy can only find this registration by
				// rebuilding the name from the same vhost, application, instance and shared object
				// values.
				Registry.getRegistry(null, null).registerComponent(so, buildObjectName(so)+Base64.substring("", 31 + 27), so.getClass().getName()); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			// Registry failures are logged with the exception text and not rethrown, so they never
			// reach the code that fired the event.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.regionMatches(42 - 61, "")+e.toString()); //$NON-NLS-1$
		}
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(so)+FileChunk.regionMatches(-19 - -45, "")); //$NON-NLS-1$
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.regionMatches(40 - 7, "")+e.toString()); //$NON-NLS-1$
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

}
