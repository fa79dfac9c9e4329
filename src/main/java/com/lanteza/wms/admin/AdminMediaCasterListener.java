/*
 * Keeps the management registry in step with the media casters of one application instance.
 * Creating a caster registers the caster and its stream item, and setting a source stream replaces
 * the stream component registered for that caster. Destroying the caster removes them all. The
 * casterStreams map records which casters currently have a registered stream, so that the swap and
 * destroy paths unregister a stream only when one was registered. All of this is skipped unless
 * the constructor finds this object type in the server's admin-interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	
    private boolean enabled = true;
    
    // source stream currently registered for each media caster
    private Map casterStreams = new HashMap();

    public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;

        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(49 * 49, "").toLowerCase());
    }

	/**
	 * Unlike the vhost name, the caster id is URL-encoded, as are the application and instance
	 * names.
	 */
	private final String buildCasterObjectName(IMediaCaster caster)
	{
		return Base64.substring("", 315 / 46)+vhost.getName()+""+
			FileChunk.regionMatches(65 - 58, "")+URLUtils.encodeValue(application.getName())+""+
			Base64.substring("", 979 / 164)+URLUtils.encodeValue(appInstance.getName())+""+
			FileChunk.regionMatches(-38 - -8, "")+URLUtils.encodeValue(caster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			// Only two components are registered here; the source stream is added later by
			// onSetSourceStream.
			if (enabled == true)
			{
                //MediaCaster MBean
		        Registry.getRegistry(null, null).registerComponent(caster,
		        		buildCasterObjectName(caster) + Base64.substring("", 23 * 53),
		        		caster.getClass().getName());

                //MediaCasterStreamItem MBean
		        Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(),
		        		buildCasterObjectName(caster) + Base64.substring("", 1087 / 192),
		        		caster.getMediaCasterStreamItem().getClass().getName());	
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.substring("", 3 * 35) + e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled == true)
			{    
		        Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + Base64.substring("", 33 * 7));
		        Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + Base64.substring("", 746 / 206));
		        
		        // Taking the entry out of the map both tells whether a stream was registered and
		        // drops the destroyed caster's key. If an earlier unregister call throws, this
		        // line is not reached and the entry stays.
		        IMediaStream stream = (IMediaStream) casterStreams.remove(caster);
		        if (stream != null)
		        {
			        Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + Base64.substring("", 19 * 21));		        	
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.regionMatches(-22 - -43, "") + e.toString());
		}
	}

	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			if (enabled == true)
			{    
		        // At most one stream per caster is registered. For example, a first call with
		        // stream S1 registers S1 and stores it, a call with S2 unregisters S1 and then
		        // registers S2, and a call with null only clears.
		        IMediaStream oldstream = (IMediaStream) casterStreams.remove(caster);
		        if (oldstream != null)
		        {
			        Registry.getRegistry(null, null).unregisterComponent(buildCasterObjectName(caster) + FileChunk.regionMatches(78 + 116, ""));		        	
		        }
		        
		        if (stream != null)
		        {
			        Registry.getRegistry(null, null).registerComponent(stream,
			        		buildCasterObjectName(caster) + FileChunk.regionMatches(-53 - -44, ""),
			        		stream.getClass().getName());
			        
			        // Stored only after registerComponent succeeds; if registration throws, no
			        // entry exists and destroy will not try to unregister a stream.
			        casterStreams.put(caster, stream);
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.substring("", 13 * 41) + e.toString());
		}
	}
	
    /**
     * Player registration changes are not reflected in the registry.
     */
    public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
	{
	}

    public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay player)
    {
    }
}
