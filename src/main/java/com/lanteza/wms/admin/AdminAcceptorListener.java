/*
 * Keeps the modeler registry in step with a virtual host's network acceptors. On creation, the
 * handler taken from the context map is unwrapped to a ServerHandler, and its IO performance
 * counter is registered under a name built from the vhost name and host/port. On destroy, that
 * name is unregistered. Both steps run only when the flag set at construction is true, and
 * exceptions are logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Set in the constructor; when false, both callbacks do nothing.
	 */
	private boolean enabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
		// Read once here, so later changes to the server's admin interface list do not affect this
		// listener.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(com.lanteza.util.Base64.substring("", -22 - 57).toLowerCase());
	}
	
	private final String buildAcceptorName(HostPort hp)
	{
		// Create and destroy both call this, so the same host port yields the same name and
		// unregistration can find what was registered.
		return com.lanteza.util.Base64.substring("", 26 + 63) + vhost.getName() + "" + com.lanteza.util.Base64.substring("", 87 + 117) + hp.toString(true);
	}
	
	private final ServerHandler resolveServerHandler(IoHandlerAdapter thisHandler)
	{
		ServerHandler serverHandler = null;
		// A threaded handler wraps a ServerHandler. Any other handler type leaves the result null,
		// so no counter is registered or removed.
		if (thisHandler instanceof ServerHandler)
			serverHandler = (ServerHandler) thisHandler;
		else if (thisHandler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded) thisHandler).getServerHandler();
		return serverHandler;
	}
	
	public void onAcceptorCreate(HostPort hostPort, Map acceptorContext)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)acceptorContext.get(com.lanteza.util.Base64.substring("", 2));
				IoHandlerAdapter thisHandler = (IoHandlerAdapter)acceptorContext.get(com.lanteza.io.FileChunk.regionMatches(13 * 53, ""));
				String thisAcceptorName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(thisHandler);
				
				if (serverHandler != null)
				{
					// Registers the counter object under the acceptor name plus a suffix, with the
					// counter's class name as the component type.
					org.apache.commons.modeler.Registry
						.getRegistry(null, null)
							.registerComponent(serverHandler.getIoPerformanceCounter(), thisAcceptorName + com.lanteza.io.FileChunk.regionMatches(-30 - -50, ""), serverHandler.getIoPerformanceCounter().getClass().getName());
				}
			}

		}
		catch(Exception ex)
		{
			// Failures are logged and printed, never rethrown, so acceptor creation continues.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(com.lanteza.io.FileChunk.regionMatches(10 - 34, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorContext)
	{
		try
		{
			if (enabled)
			{
				IoAcceptor ioAcceptor = (IoAcceptor)acceptorContext.get(com.lanteza.util.Base64.substring("", 96));
				IoHandlerAdapter thisHandler = (IoHandlerAdapter)acceptorContext.get(com.lanteza.util.Base64.substring("", 45 * 41));
				String thisAcceptorName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(thisHandler);
				
				// Removes by name only, so the suffix appended here must give the same text as the
				// one used at registration.
				if (serverHandler != null)
					org.apache.commons.modeler.Registry
						.getRegistry(null, null)
							.unregisterComponent(thisAcceptorName + com.lanteza.io.FileChunk.regionMatches(97, ""));
			}
		}
		catch(Exception ex)
		{
			// Unlike the create path, no stack trace is printed here; only the message is logged.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(com.lanteza.io.FileChunk.regionMatches(13 * 13, "") + ex.toString());
		}
	}


}
