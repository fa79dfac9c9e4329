/*
 * Follows each virtual host's lifecycle, exposing its internals as managed components and
 * attaching per-vhost admin listeners. On create it attaches an idle worker listener. On init, if
 * enabled, it registers the vhost, its watchdog thread, IO scheduler, thread pools, IO performance
 * and connection counters, properties and each stream type's definition and properties, and it
 * then attaches application and acceptor listeners. On shutdown completion it unregisters a fixed
 * set of names plus the per-stream-type names, and detaches the three listeners. The three maps,
 * keyed by vhost, link attach to detach and are only read or changed under this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify 
{

	public static final String VHOST_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String VHOST_FILTERNAME = ""; //$NON-NLS-1$
	
	private AdminAgent agent = null;
	/**
	 * Keyed by vhost, it holds the exact listener instance added in init, so shutdown can remove
	 * that same instance.
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	/**
	 * Filled in create rather than init, so idle worker listeners are attached even when
	 * registration is disabled here; each one checks its own enabled flag.
	 */
	private Map idleWorkerListeners = new HashMap();
	private boolean enabled = true;

	public AdminVHostListener(AdminAgent agent)
    {
    	this.agent = agent;
 		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(10 - -59, "").toLowerCase()); //$NON-NLS-1$
   }
 	
	private final String buildObjectName(IVHost vhost)
	{
		StringBuilder objName = new StringBuilder();
		// Base name shared by every registration for this vhost; each component appends its own
		// suffix.
		objName.append(Base64.substring("", 281 / 57)); //$NON-NLS-1$
		objName.append(vhost.getName());
		return objName.toString();
	}

	@Override
	public void onVHostCreate(IVHost vhost)
	{
		try 
		{
			// The maps are plain HashMaps, so every put and remove is serialized on this
			// listener's lock.
			synchronized(this)
			{
				AdminVHostIdleWorkerListener vhostIdleWorkerListener = new AdminVHostIdleWorkerListener(agent,vhost);
				idleWorkerListeners.put(vhost, vhostIdleWorkerListener);
				vhost.addIdleWorkerListener(vhostIdleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.regionMatches(900 / 178, "")+e.toString()); //$NON-NLS-1$
		}
	}
	
	@Override
	public void onVHostInit(IVHost vhost)
	{
		try 
		{
			if (enabled)
			{
				String name = buildObjectName(vhost);
				Registry.getRegistry(null, null).registerComponent(vhost, name+FileChunk.regionMatches(95 - 74, ""), vhost.getClass().getName()); //$NON-NLS-1$
				
				// The cast to VHost throws ClassCastException for any other IVHost implementation,
				// and that aborts the rest of init, including the listener attachment below.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), name+Base64.substring("", 24 + 102), ((VHost)vhost).getWatchDogThread().getClass().getName()); //$NON-NLS-1$

				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), name+Base64.substring("", 33 * 55), vhost.getIOScheduler().getClass().getName()); //$NON-NLS-1$
				
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), name+Base64.substring("", 7 - -43), vhost.getHandlerThreadPool().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), name+Base64.substring("", 528 / 83), vhost.getTransportThreadPool().getClass().getName()); //$NON-NLS-1$
				
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), name+Base64.substring("", -53 - 52), vhost.getIoPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				// Besides the aggregate counter, counters at indexes 0 to 4 are each registered
				// under their own suffix, and the same is done for connection counters below.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), name+Base64.substring("", 1455 / 224), vhost.getIoPerformanceCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), name+Base64.substring("", 39 * 39), vhost.getIoPerformanceCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), name+FileChunk.regionMatches(1 - 30, ""), vhost.getIoPerformanceCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), name+Base64.substring("", -1 - -26), vhost.getIoPerformanceCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), name+Base64.substring("", 55 - -30), vhost.getIoPerformanceCounter(3).getClass().getName()); //$NON-NLS-1$
				
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), name+FileChunk.regionMatches(55 * 35, ""), vhost.getProperties().getClass().getName()); //$NON-NLS-1$

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), name+Base64.substring("", 64 - 29), vhost.getConnectionCounter().getClass().getName()); //$NON-NLS-1$
				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), name+Base64.substring("", 17 * 25), vhost.getConnectionCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), name+FileChunk.regionMatches(6 - 29, ""), vhost.getConnectionCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), name+Base64.substring("", 9 * 9), vhost.getConnectionCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), name+FileChunk.regionMatches(919 / 151, ""), vhost.getConnectionCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), name+FileChunk.regionMatches(49 * 29, ""), vhost.getConnectionCounter(3).getClass().getName()); //$NON-NLS-1$
				
				StreamList streamTypes = vhost.getStreamTypes();
				// A vhost with no stream list simply skips the per-type registrations.
				if (streamTypes != null)
				{
					List streamTypeList = streamTypes.getStreamTypeNames();
					for(int i=0; i<streamTypeList.size(); i++)
					{
						String streamType = (String)streamTypeList.get(i);
						StreamItem streamDef = streamTypes.getStreamDef(streamType);
						
						// Each stream type yields two registrations, its definition and its
						// properties, with the type name placed between a prefix and a suffix;
						// with two stream types, for example, the loop makes four registrations.
						Registry.getRegistry(null, null).registerComponent(streamDef, name+FileChunk.regionMatches(7 - 25, "")+streamType+FileChunk.regionMatches(2 + 80, ""), streamDef.getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
							
						Registry.getRegistry(null, null).registerComponent(streamDef.getProperties(), name+FileChunk.regionMatches(639 / 192, "")+streamType+FileChunk.regionMatches(904 / 214, ""), streamDef.getProperties().getClass().getName()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}	
			}
			
			// Runs whether or not registration is enabled, but only if nothing above threw,
			// because it shares the same try block.
			synchronized(this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);
				
				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.substring("", 1113 / 163)+e.toString()); //$NON-NLS-1$
		}
	}

	@Override
	public void onVHostClientConnect(IVHost vhost,IClient client, RequestFunction function, AMFDataList arguments)
	{
	}

	@Override
	public void onVHostShutdownStart(IVHost vhost)
	{
	}
	
	@Override
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try 
		{
			if (enabled)
			{
				String name = buildObjectName(vhost);
				// Unregisters by name only, base name plus a fixed suffix, then the
				// per-stream-type names below; a failure on any name stops the remaining removals
				// and also skips listener detachment, because all of it shares one try block.
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(21 * 13, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(58 - 19, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 83 + 67)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(43 - 44, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", -7 - -56)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 396 / 123)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 55 - 36)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 19 - 30)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 49 + 97)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(507 / 124, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(111 + 125, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(57 * 15, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(7 + 39, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 19 * 25)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", 80 + 53)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(25 * 3, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(-35 - -51, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(481 / 151, "")); //$NON-NLS-1$
				
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List streamTypeList = streamTypes.getStreamTypeNames();
					for(int i=0; i<streamTypeList.size(); i++)
					{
						String streamType = (String)streamTypeList.get(i);
						// Stream types are read again at shutdown, so only types still listed at
						// this point are unregistered.
						Registry.getRegistry(null, null).unregisterComponent(name+FileChunk.regionMatches(39 - -60, "")+streamType+FileChunk.regionMatches(10 - 53, "")); //$NON-NLS-1$ //$NON-NLS-2$
						Registry.getRegistry(null, null).unregisterComponent(name+Base64.substring("", -21 + 127)+streamType+FileChunk.regionMatches(6 + 111, "")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener vhostIdleWorkerListener = null;

			// Entries are removed while holding the lock, but the vhost calls below run outside
			// it; remove returns null for a vhost that was never added, and the null checks skip
			// those.
			synchronized(this)
			{
				applicationListener = (AdminApplicationListener)applicationListeners.remove(vhost);
				acceptorListener = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				vhostIdleWorkerListener = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);
			
			if (vhostIdleWorkerListener != null)
				vhost.removeIdleWorkerListener(vhostIdleWorkerListener);

			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.regionMatches(1003 / 158, "")+e.toString()); //$NON-NLS-1$
		}
	}

}
