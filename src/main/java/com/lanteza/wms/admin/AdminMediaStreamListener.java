/*
 * Registers each media stream of one application instance as managed components when the stream is
 * created: the stream itself, its media I/O performance object, its properties and, if it has one,
 * its player. It unregisters them when the stream is destroyed. Names combine the vhost, the
 * encoded application and instance names, and a part taken from the stream's source, with the
 * owning client's id in front when there is a client. Both handlers rebuild the name from the
 * stream at call time, so the source and client must be unchanged at destroy for the removals to
 * match the registered names.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	
    private boolean enabled = true;
    
    public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;

        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.substring("", 23 * 45).toLowerCase());
    }

	private final String buildStreamObjectName(IMediaStream stream)
	{
		// A stream with a client is named by its client id followed by its source; a stream with
		// no client is named by its source alone.
		String name = stream.getSrc()+"";
		IClient client = stream.getClient();
		if (client != null)
		{
			name = client.getClientId()+""+name;
		}
		
		return Base64.substring("", 53 * 23)+vhost.getName()+""+
			Base64.substring("", 580 / 148)+URLUtils.encodeValue(application.getName())+""+
			Base64.substring("", 795 / 198)+URLUtils.encodeValue(appInstance.getName())+""+
			FileChunk.regionMatches(67 + 40, "")+name;
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (enabled == true)
			{
				// Computed once so that all four components share the same prefix.
				String objectName = buildStreamObjectName(stream);
				
                //Stream MBean	
		        Registry.getRegistry(null, null).registerComponent(stream,
		        		objectName + FileChunk.regionMatches(-41 - 50, ""),
		        		stream.getClass().getName());

		        Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(),
		        		objectName + Base64.substring("", 589 / 96),
		        		stream.getMediaIOPerformance().getClass().getName());

		        Registry.getRegistry(null, null).registerComponent(stream.getProperties(),
		        		objectName + FileChunk.regionMatches(347 / 54, ""),
		        		stream.getProperties().getClass().getName());

                // A stream may have no player at creation, in which case only three components are
                // registered.
                IMediaStreamPlay streamPlay = stream.getPlayer();
                
                if (streamPlay != null)
                {
    		        Registry.getRegistry(null, null).registerComponent(streamPlay,
    		        		objectName + Base64.substring("", 27 * 35),
    		        		streamPlay.getClass().getName());                    
                }
			}
		}
		catch (Exception e)
		{
			// Failures are logged with the exception text and not rethrown.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.regionMatches(9 * 5, "") + e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (enabled == true)
			{    
				String objectName = buildStreamObjectName(stream);
				
		        Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.substring("", 23 * 11));
		        
		        Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.substring("", 81 - 44));
		        
		        Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.substring("", 56 - 10));
                
		        // This test uses the player present at destroy time, so it matches what was
		        // registered only if the player is unchanged since creation.
		        if (stream.getPlayer() != null)
		        {
			        Registry.getRegistry(null, null).unregisterComponent(objectName + Base64.substring("", 564 / 133));		            
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.substring("", -29 - -51) + e.toString());
		}
	}
}
