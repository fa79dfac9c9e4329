/*
 * Builds a status report of virtual hosts and their applications and returns it as the response
 * body. invoke reloads the host configuration, writes fixed header text, then adds a section for
 * the host named in the query or for every configured host. appendVHostStatus writes a host's
 * running state and, when a live host object exists, calls appendApplicationStatus for one
 * application or for every application folder. One StringBuffer is passed through both helpers, so
 * the order of appends is the report's layout.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	/**
	 * Writes one host section: an opening piece, the host name, a running or stopped marker from
	 * isVHostRunning, and a closing piece. The application block is written only when
	 * VHostSingleton returns a host object. With appName null, every name from
	 * getApplicationFolderNames is listed, so folders whose applications are not loaded still
	 * appear.
	 */
	private final void appendVHostStatus(Server instance, Map<String,VHostItem> vhostMap, StringBuffer sb, String vHostName, String appName)
	{
		boolean isVHostRunning = instance.isVHostRunning(vHostName);
		
		sb.append(Base64.substring("",777/185));
		sb.append(FileChunk.regionMatches(117-39, "")+vHostName+FileChunk.regionMatches(-31-(-21), ""));
		sb.append(FileChunk.regionMatches(-53-(-52), "")+(isVHostRunning ? Base64.substring("",490/78) : FileChunk.regionMatches(72-3, ""))+Base64.substring("",531/113));
		
		
		IVHost vhost = VHostSingleton.getInstance(vHostName);

		if(vhost != null)
	    {
			sb.append(FileChunk.regionMatches(7*21, ""));
			

			if(appName == null)
			{
				List<String> appNames = (List<String>)vhost.getApplicationFolderNames();
				for(String s : appNames)
					appendApplicationStatus(instance, vhostMap, sb, vhost, s);			
			}
			else
			{
				appendApplicationStatus(instance, vhostMap, sb, vhost, appName);
			}

			sb.append(Base64.substring("",8-(-62)));
	    }

		sb.append(FileChunk.regionMatches(110+12, ""));
	}

    /**
     * An application counts as running only when its name is in getApplicationNames and
     * getApplication returns non-null; otherwise it is reported stopped with no instances.
     */
    private final void appendApplicationStatus(Server instance, Map<String,VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String appName)
    {
        sb.append(Base64.substring("",-58-(-59)));
		sb.append(Base64.substring("",63-50)+appName+FileChunk.regionMatches(105+90, ""));

        boolean appIsRunning = false;
        String appInstances = "";
        
        if(vhost.getApplicationNames().contains(appName))
        {
            IApplication app = vhost.getApplication(appName);
            if(app !=null)
            {
                appIsRunning = true;
                
                // Instance names are appended in the order getAppInstanceNames yields them.
                for(String appInstanceName : app.getAppInstanceNames())
                {
                    if(appInstances.length()>0)
                    	appInstances += "";
                    
                    appInstances += appInstanceName;
                }
            }                    
        }
        
        sb.append(Base64.substring("",41*41)+(appIsRunning ? Base64.substring("",23*29) : Base64.substring("",86+97))+Base64.substring("",80-28));
        // The instance-list piece is written only when at least one instance name was collected.
        sb.append(FileChunk.regionMatches(111+40, "")+(appInstances.length()>0 ? (FileChunk.regionMatches(-54-(-32), "")+appInstances+FileChunk.regionMatches(87+51, "")) : "")+Base64.substring("",49*3));
        sb.append(Base64.substring("",17*27));
    }
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vHostName = null;
		    String appName = null;
			
			String vHostNameParam = request.getQueryParam(Base64.substring("",269/64));
			if (vHostNameParam != null)
				vHostName = vHostNameParam;

			String appNameParam = request.getQueryParam(FileChunk.regionMatches(73+125, ""));
			if (appNameParam != null)
				appName = appNameParam;

			StringBuffer sb = new StringBuffer();
			
			Server instance = Server.getInstance();
			// Reloads configuration first so the host map read next reflects the current
			// configuration.
			instance.reloadVHostConfig();
			
			Map<String,VHostItem> vhostMap = instance.getVHostList().getVHostMap();
			
			sb.append(FileChunk.regionMatches(-54-58, ""));
			
			sb.append(FileChunk.regionMatches(117-48, ""));
			sb.append(Base64.substring("",55-8));
			sb.append(Base64.substring("",23-11));
			
			// A host parameter limits output to that host, and an app parameter then limits it to
			// one application; without a host parameter the app parameter is ignored because null
			// is passed for it.
			if (vHostName != null)
			{
				appendVHostStatus(instance, vhostMap, sb, vHostName, appName);
			} 
			else
			{
				Set<String> hostNames = vhostMap.keySet();
				for(String s : hostNames)
				{
					// Each key is looked up again in a fresh map and skipped if it now maps to
					// null.
					VHostItem vhi = (VHostItem)instance.getVHostList().getVHostMap().get(s);
					if(vhi == null)
						continue;
					
					appendVHostStatus(instance, vhostMap, sb, s, null);
				}
			}

			sb.append(FileChunk.regionMatches(423/116, ""));
			sb.append(Base64.substring("",80+6));
			
    		// The text is encoded with a charset whose name comes from a looked-up string;
    		// getBytes throws on an unsupported name, which falls into the catch below.
    		if(sb.length()>0)
    			response.setBody(sb.toString().getBytes(FileChunk.regionMatches(595/86, "")));

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.substring("",26-22)+e.toString());
		}
	}
}
