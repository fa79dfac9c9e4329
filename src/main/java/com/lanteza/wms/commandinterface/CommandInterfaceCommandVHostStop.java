/*
 * Stops a virtual host named by a request query parameter. A missing parameter is answered with
 * 400. Otherwise the server is asked whether that vhost runs and, if it does, the vhost is
 * stopped. A vhost that is not running is left alone and still gets 200, and any exception is
 * logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public CommandInterfaceCommandVHostStop()
	{		
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{		
		try
		{		
			Server server = Server.getInstance();
			
			String vhostName = request.getQueryParam(FileChunk.regionMatches(51 * 13, ""));
			// Absence of the parameter is the only input check; an empty value is passed on
			// unchanged.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.substring("", 370 / 84));
				response.setResponseCode(400);
				return;
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.substring("", 45 * 15) + vhostName);
			
			// Stopping is skipped when the vhost is not running, so repeating the command on an
			// already stopped vhost still returns 200.
			boolean isVhostRunning = server.isVHostRunning(vhostName);
			if (isVhostRunning)
			{
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.regionMatches(1061 / 237, "")+vhostName);
					response.setResponseCode(404);
				}
				
				server.stopVHost(vhostName);
			}
			
			response.setResponseCode(200);				
		}
		catch(Exception ex)
		{
			// Exceptions from the running check or from stopVHost end here and replace any earlier
			// response code with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.regionMatches(-25 - -54, "") + ex.toString());
			response.setResponseCode(500);
		}		
		
	}


	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
