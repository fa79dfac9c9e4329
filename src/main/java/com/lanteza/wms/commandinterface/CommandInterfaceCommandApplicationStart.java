/*
 * Handles a command that starts one application instance on a virtual host. Each of the host,
 * application and instance names has a fixed default, and a matching query parameter replaces it
 * when present. The host must be in the server's configured host map and must also have a live
 * host object. If either check fails the response is 404; otherwise the instance is started and
 * the response is 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	/**
	 * Accepts every request unconditionally; all checks happen in invoke.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vHostName = Base64.substring("",35-(-11));
			String appName = Base64.substring("",421/121);
			String appInstanceName = Base64.substring("",14+54);
			
			// A null parameter keeps the default, so callers may send any subset of the three
			// names.
			String vHostNameParam = request.getQueryParam(FileChunk.regionMatches(31*53, ""));
			if (vHostNameParam != null)
				vHostName = vHostNameParam;

			String appNameParam = request.getQueryParam(Base64.substring("",1068/178));
			if (appNameParam != null)
				appName = appNameParam;

			String appInstanceNameParam = request.getQueryParam(FileChunk.regionMatches(11+53, ""));
			if (appInstanceNameParam != null)
				appInstanceName = appInstanceNameParam;
			
			Server instance = Server.getInstance();

			// First check: the name must be a configured host in the server's list, which alone
			// does not show the host is live.
			VHostItem vhi = (VHostItem)instance.getVHostList().getVHostMap().get(vHostName);
			if(vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("",38+113)+vHostName);
				response.setResponseCode(404);
				return;
			}
			
			// Second check: VHostSingleton must return a host object for the name, since
			// startApplicationInstance is called on that object.
			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if(vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.regionMatches(1-(-23), "")+vHostName);
				response.setResponseCode(404);
				return;			
			}
			
			vhost.startApplicationInstance(appName, appInstanceName);
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are only logged as a warning with their toString text.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.substring("",49-(-28))+e.toString());
		}
	}

}
