/*
 * Exposes each loaded module of one application instance in the management registry. On load it
 * registers the module item and, if the module has an instance object, that object too; on unload
 * it removes both by rebuilding their names. The application and instance names are URL-encoded in
 * the name, while the module name is appended as is. Nothing is done unless the constructor finds
 * this object type in the server's admin-interface object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
    public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance appInstance = null;
	
    private boolean enabled = true;

    public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
    {
        this.adminAgent = adminAgent;
        this.vhost = vhost;
        this.application = application;
        this.appInstance = appInstance;

        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.regionMatches(113 + 108, "").toLowerCase());
    }

	private final String buildModuleObjectName(ModuleItem moduleItem)
	{
		return FileChunk.regionMatches(601 / 97, "") +
			vhost.getName() + "" +
			FileChunk.regionMatches(80 - 3, "")+URLUtils.encodeValue(application.getName()) + "" +
			Base64.substring("", 329 / 48) +URLUtils.encodeValue(appInstance.getName()) + "" +
			FileChunk.regionMatches(21 * 27, "") + moduleItem.getName();
	}

	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (enabled == true)
			{
                //ModuleItem MBean	
		        Registry.getRegistry(null, null).registerComponent(moduleItem,
		        		buildModuleObjectName(moduleItem) + FileChunk.regionMatches(116 - 88, ""),
		        		moduleItem.getClass().getName());

                // The instance can be any object; its registry type is its runtime class name.
                Object instanceObject = moduleItem.getInstance();
                
                if (instanceObject != null)
                {
    		        Registry.getRegistry(null, null).registerComponent(instanceObject,
    		        		buildModuleObjectName(moduleItem) + FileChunk.regionMatches(56 + 23, ""),
    		        		instanceObject.getClass().getName());                    
                }
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, so a failed registration does not stop the module from
			// loading.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.substring("", 45 * 59) + e.toString());
		}
	}

	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (enabled == true)
			{    
                //ModuleItem MBean	
		        Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem) + FileChunk.regionMatches(201 / 39, ""));
                
		        // The instance is checked again at unload; a module whose instance appeared or
		        // vanished after load is removed based on its state now.
		        if (moduleItem.getInstance() != null)
		        {
			        Registry.getRegistry(null, null).unregisterComponent(buildModuleObjectName(moduleItem) + Base64.substring("", 63 - -45));		            
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.substring("", 65 + 109) + e.toString());
		}
	}
}
