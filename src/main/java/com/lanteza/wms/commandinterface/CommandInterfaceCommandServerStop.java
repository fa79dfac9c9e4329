/*
 * Stops the whole server in response to a command. invoke logs the request, sets 200, and passes
 * the work to a ServerStopper thread that carries the request's session, so invoke returns before
 * shutdown begins.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	/**
	 * Background task that closes the requester's session if there is one, waits 500 ms, then
	 * calls stopServer; any failure is logged as a warning.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;
		
		public void run()
		{
			try
			{
				if(session != null)
					session.close();

				// sleep is static, so this pauses the stopper thread itself, not the thread
				// handling the request.
				Thread.currentThread().sleep(500);
				
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.regionMatches(764/117, "")+e.toString());
			}
		}
	}
	
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.substring("",47*27));
		
		response.setResponseCode(200);
		
		ServerStopper stopper = new ServerStopper();		
		// The session must be assigned before start so run can see it.
		stopper.session = request.getIoSession();
		stopper.start();
	}

}
