/*
 * Mirrors each client's connection lifetime into the Apache Commons Modeler registry. On connect
 * it registers the client, its total and media I/O counters, its properties and, when present, its
 * MINA session, each under a name built from the virtual host, application, instance and client
 * id. On disconnect it unregisters the names it rebuilds for the same client. A flag computed once
 * in the constructor decides whether either handler does anything at all.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;

    /**
     * Set once in the constructor, so later changes to the server's admin object list do not
     * affect this listener.
     */
    private boolean enabled = true;
    
    public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;

        // components are only registered when this object type is listed for the admin interface
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(13 * 13, "").toLowerCase());
    }

	/**
	 * Builds the shared name prefix from fixed segments, the vhost name as is, the URL-encoded
	 * application and instance names, and the client id; every component name of one client starts
	 * with this prefix.
	 */
	private final String buildClientObjectName(IClient client)
	{
        return FileChunk.regionMatches(67 + 88, "") +
         vhost.getName() + "" + FileChunk.regionMatches(3 + 83, "") +
         URLUtils.encodeValue(application.getName()) + "" + Base64.substring("", 28 + 12) +
         URLUtils.encodeValue(appInstance.getName()) + "" + FileChunk.regionMatches(25 * 45, "") +
         client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (enabled == true)
			{
		        // Each component's type is its runtime class name. Calls are not rolled back, so
		        // an exception part way leaves the earlier components registered, and the error is
		        // only logged.
		        Registry.getRegistry(null, null).registerComponent(client,
		        		buildClientObjectName(client) + FileChunk.regionMatches(43 * 13, ""),
		        		client.getClass().getName());

		        Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(),
		        		buildClientObjectName(client) + FileChunk.regionMatches(25 + 94, ""),
		        		client.getTotalIOPerformanceCounter().getClass().getName());

		        Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(),
		        		buildClientObjectName(client) + FileChunk.regionMatches(331 / 76, ""),
		        		client.getMediaIOPerformanceCounter().getClass().getName());

		        Registry.getRegistry(null, null).registerComponent(client.getProperties(),
		        		buildClientObjectName(client) + FileChunk.regionMatches(58 + 115, ""),
		        		client.getProperties().getClass().getName());

                // The cast requires the IClient to be a Client; any other implementation throws
                // ClassCastException, which the catch below logs.
                IoSession session = ((Client)client).getIoSession();            
                
                // A client may have no I/O session; then no session component is registered, and
                // the disconnect handler checks the same condition before removing one.
                if (session != null)
                {
    		        Registry.getRegistry(null, null).registerComponent(session,
    		        		buildClientObjectName(client) + Base64.substring("", 3 + 6),
    		        		session.getClass().getName());
                }
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so a registry failure never stops the connect
			// notification.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.substring("", -7 + 36) + e.toString());
		}
	}

    /**
     * Accept and reject need no registry changes.
     */
    public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{		
			if (enabled == true)
			{    
		        // Each removal is a separate call; if one throws, the names after it, including
		        // the session's, stay registered.
		        Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + FileChunk.regionMatches(141 / 39, ""));
		        Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.substring("", 124 - 60));
		        Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.substring("", -5 - -26));
		        Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.substring("", -2 - -16));
                
		        if (((Client)client).getIoSession() != null)
		        {
			        Registry.getRegistry(null, null).unregisterComponent(buildClientObjectName(client) + Base64.substring("", 63 * 33));
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.substring("", -19 - -16) + e.toString());
		}
	}
}
