/*
 * Starts a virtual host named by a required query parameter. A missing name answers 400, and a
 * host that is already running answers 200 with nothing else done. Otherwise the configuration is
 * reloaded: an unknown name answers 404, and a known one is started and answered 200. Any
 * exception is logged and answered with 500.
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

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server instance = Server.getInstance();

			String vHostName = request.getQueryParam(Base64.substring("",45*23));
			if(vHostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.regionMatches(-13-14, ""));
				response.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(Base64.substring("",49-33)+vHostName);
			
			// Reload and lookup happen only for hosts that are not running, so startVHost is
			// always checked against freshly reloaded configuration.
			if(!instance.isVHostRunning(vHostName))
			{
				instance.reloadVHostConfig();
				
				VHostItem vhi = (VHostItem)instance.getVHostList().getVHostMap().get(vHostName);
				if(vhi == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.regionMatches(12+97, "")+vHostName);
					response.setResponseCode(404);
					return;
				}
				
				instance.startVHost(vHostName);
			}
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Failures are logged and also answered with 500, so the caller sees an error code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.regionMatches(623/128, "")+e.toString());
			response.setResponseCode(500);
		}
	}
}
