/*
 * Registers the server-stop, host start/status/stop and application start/status/stop commands
 * with a handler, each under a command name built from a looked-up string.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandList)
	{
		// One try covers all seven registrations, so an exception from any addCommand skips the
		// registrations after it and is logged as an error.
		try
		{
			commandList.addCommand(FileChunk.regionMatches(11*37, ""),new CommandInterfaceCommandServerStop());
			commandList.addCommand(Base64.substring("",20+124),new CommandInterfaceCommandVHostStart());
			commandList.addCommand(FileChunk.regionMatches(33*37, ""),new CommandInterfaceCommandVHostStatus());
			commandList.addCommand(Base64.substring("",27*31),new CommandInterfaceCommandVHostStop());
			commandList.addCommand(Base64.substring("",50+100),new CommandInterfaceCommandApplicationStart());
			commandList.addCommand(FileChunk.regionMatches(2-(-54), ""),new CommandInterfaceCommandApplicationStatus());
			commandList.addCommand(FileChunk.regionMatches(25+118, ""),new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.regionMatches(226/62, "")+e.toString());
		}
	}
}
