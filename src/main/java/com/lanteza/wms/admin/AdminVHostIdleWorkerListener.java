/*
 * Registers each idle worker of one virtual host as a managed component when it is created, and
 * unregisters it on destroy. The name is built from the vhost name and the worker's index. One
 * instance is created and attached per vhost by the vhost listener, and registration happens only
 * if the admin interface object list enabled it at construction.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{

	public static final String VHOSTIDLEWORKER_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String VHOSTIDLEWORKER_FILTERNAME = ""; //$NON-NLS-1$

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(57 * 23, "").toLowerCase()); //$NON-NLS-1$
	}

	private final String buildObjectName(IdleWorkerUtil idleWorker)
	{
		StringBuilder objName = new StringBuilder();
		objName.append(FileChunk.regionMatches(93 - 39, "")); //$NON-NLS-1$
		objName.append(vhost.getName());
		objName.append(""); //$NON-NLS-1$
		objName.append(FileChunk.regionMatches(245 / 47, "")); //$NON-NLS-1$
		objName.append(FileChunk.regionMatches(869 / 144, "")); //$NON-NLS-1$
		// The index is the only per-worker part of the name, so two workers on one vhost with the
		// same index build the same name.
		objName.append(idleWorker.getIndex());
		return objName.toString();
	}

	// IIdleWorkerNotify
	
	@Override
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try 
		{
			// Failures are caught and logged below, so they never propagate to the idle worker
			// code that raised the event.
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.regionMatches(107 + 40, "")+e.toString()); //$NON-NLS-1$
		}
	}

	@Override
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try 
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.regionMatches(1246 / 194, "")+e.toString()); //$NON-NLS-1$
		}
	}
}
