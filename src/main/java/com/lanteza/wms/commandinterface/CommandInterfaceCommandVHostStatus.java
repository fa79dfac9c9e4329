/*
 * Answers a command-interface request with the status of virtual hosts. invoke reloads the
 * server's vhost configuration, then builds text in a StringBuffer from fixed fragments. With no
 * name parameter it lists every configured vhost with its running state; with a name it reports
 * that one vhost. The text goes back as the body with code 200, an unknown name gets 404, and any
 * exception gets 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	public CommandInterfaceCommandVHostStatus()
	{		
	}
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{		
		try
		{		
			Server server = Server.getInstance();
			
			// Config is reloaded before the map is read, so the map below and later lookups come
			// from the reloaded list.
			server.reloadVHostConfig();
			Map<String, VHostItem > map = server.getVHostList().getVHostMap();

			StringBuffer buf = new StringBuffer();
			String vhostName = request.getQueryParam(Base64.substring("", -36 - -45));
			
			// Only a missing parameter selects the all-vhosts listing; any value, even an empty
			// one, selects the single-vhost report.
			if (vhostName == null)
			{
				buf.append(Base64.substring("", -59 - 54));
				buf.append(Base64.substring("", 347 / 53));
				buf.append(FileChunk.regionMatches(864 / 202, ""));
				buf.append(FileChunk.regionMatches(806 / 146, ""));
				Set<String> set = map.keySet();
				for(String k: set)
				{
					// Each key is looked up again in a freshly fetched map, and keys whose value
					// is null are skipped, so they add no fragment to the listing.
					VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(k);
					if (vhost == null)
						continue;
					
					// The running state is asked of the server by name rather than read from the
					// VHostItem, and it picks one of two fixed fragments for this entry.
					boolean isVhostRunning = server.isVHostRunning(k);
					buf.append(FileChunk.regionMatches(58 - 15, ""));
					buf.append(FileChunk.regionMatches(44 + 19, "")+k+Base64.substring("", 31 + 20));
					buf.append(FileChunk.regionMatches(57 - -35, "") + (isVhostRunning?FileChunk.regionMatches(42 - -37, ""):Base64.substring("", 47 * 55)) + FileChunk.regionMatches(1382 / 204, ""));
					buf.append(FileChunk.regionMatches(-64 - -55, ""));
				}
				buf.append(FileChunk.regionMatches(35 * 61, ""));
				buf.append(FileChunk.regionMatches(88 + 35, ""));
				
			}
			else
			{
				VHostItem vhost = (VHostItem)server.getVHostList().getVHostMap().get(vhostName);
				// An unknown name logs a warning and returns with 404 before any body is set, so
				// the 200 below is not reached.
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.regionMatches(382 / 123, "")+vhostName);
					response.setResponseCode(404);
					return;
				}
				
				boolean isVhostRunning = server.isVHostRunning(vhostName);
				buf.append(FileChunk.regionMatches(19 * 23, ""));
								
				buf.append(FileChunk.regionMatches(673 / 191, ""));
				buf.append(FileChunk.regionMatches(112 - 76, ""));
				buf.append(FileChunk.regionMatches(562 / 88, ""));
				buf.append(Base64.substring("", 102 + 82));
				buf.append(FileChunk.regionMatches(70 - 62, "") + vhostName + Base64.substring("", -53 - -11));
				buf.append(FileChunk.regionMatches(62 + 99, "") + (isVhostRunning?Base64.substring("", 11 * 47):Base64.substring("", 1048 / 159)) + Base64.substring("", 13 * 41));
				buf.append(FileChunk.regionMatches(39 * 33, ""));
				buf.append(Base64.substring("", -3 - 10));
				buf.append(FileChunk.regionMatches(1230 / 243, ""));
			}
			
			// An empty buffer leaves the body unset; otherwise the text is encoded with a named
			// charset before being attached.
			if (buf.length() > 0)
				response.setBody(buf.toString().getBytes(Base64.substring("", -22 - 17)));
			
			response.setResponseCode(200);				
		}
		catch(Exception ex)
		{
			// Exceptions from the reload, the lookups or the encoding all land here and are
			// answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.substring("", 61 * 17) + ex.toString());
			response.setResponseCode(500);
		}		
		
	}


	/**
	 * Accepts every request without inspecting it.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
