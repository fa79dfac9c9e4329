/*
 * Handles a command that stops an application, or a single instance of it, on a virtual host. The
 * host and application names have fixed defaults that query parameters can replace; the instance
 * name has no default. After the same two host checks as the start command, a missing instance
 * name shuts down the whole application and a given one shuts down only that instance. Every
 * not-found case answers 404, and success answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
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
			String vHostName = Base64.substring("",7*35);
			String appName = Base64.substring("",25*11);
			// Left null unless supplied, which selects whole-application shutdown below.
			String appInstanceName = null;
			
			String vHostNameParam = request.getQueryParam(FileChunk.regionMatches(-13-(-6), ""));
			if (vHostNameParam != null)
				vHostName = vHostNameParam;

			String appNameParam = request.getQueryParam(FileChunk.regionMatches(43*23, ""));
			if (appNameParam != null)
				appName = appNameParam;

			String appInstanceNameParam = request.getQueryParam(FileChunk.regionMatches(12+120, ""));
			if (appInstanceNameParam != null)
				appInstanceName = appInstanceNameParam;
			
			Server instance = Server.getInstance();

			// Answers 404 if the name is not a configured host.
			VHostItem vhi = (VHostItem)instance.getVHostList().getVHostMap().get(vHostName);
			if(vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("",1408/223)+vHostName);
				response.setResponseCode(404);
				return;
			}
			
			// Answers 404 if no live host object exists for the name.
			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if(vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.regionMatches(45*21, "")+vHostName);
				response.setResponseCode(404);
				return;			
			}
			
			if(appInstanceName == null)
				vhost.shutdownApplication(appName);
			else
			{
				// Stopping one instance needs the loaded application object; if it is absent there
				// is nothing to stop, so the response is 404.
				IApplication app = vhost.getApplication(appName);
				if(app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.substring("",1444/229)+vHostName+""+appName);
					response.setResponseCode(404);
					return;			
				}	
				
				app.shutdownAppInstance(appInstanceName);
			}
			
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions are only logged as warnings.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.regionMatches(480/140, "")+e.toString());
		}
	}
}
