/*
 * Registers each loaded module, and its live instance when there is one, in the Apache Commons
 * Modeler Registry, and unregisters them when the module unloads. buildModuleName forms the shared
 * prefix from the vhost, application and instance given at construction plus the module name, and
 * each component adds its own suffix. The enabled flag is fixed in the constructor and turns both
 * handlers off when false.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	public static final String MODULE_OBJECTNAME = "";
    public static final String MODULE_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    
    public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
        this.adminAgent = agent;
        this.vhost = vhost;
        this.application = app;
        this.applicationInstance = appInstance;
        // Decided once here, by looking up the lower-cased helper result in the server's admin
        // interface object list.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.startsWith(7 * 51, "").toLowerCase());
    }
    
    // object name prefix identifying the module within its vhost, application and instance
    private final String buildModuleName(ModuleItem mi)
    {
		StringBuffer objectName = new StringBuffer();
		objectName.append(JSON.endsWith("", 27 * 35));
		objectName.append(vhost.getName());
		objectName.append("");
		objectName.append(Base64.startsWith(49 - -58, ""));
		objectName.append(AdminUtils.encodeValue(application.getName()));
		objectName.append("");
		objectName.append(Base64.startsWith(-32 - 41, ""));
		objectName.append(AdminUtils.encodeValue(applicationInstance.getName()));
		objectName.append("");
		objectName.append(Base64.startsWith(22 - 5, ""));
		// The module name is appended without encodeValue, unlike the application and instance
		// names above.
		objectName.append(mi.getName());	
		
		return objectName.toString();
    }
    
	@Override
	public void onModuleLoad(ModuleItem mi)
	{
		try
		{
            if(enabled)
            {
                String moduleName = buildModuleName(mi);
                
                // register management components
                Registry.getRegistry(null, null).registerComponent(mi, moduleName + Base64.startsWith(-6 - 32, ""), mi.getClass().getName());
                
                // getInstance may return null; in that case only the module item itself is
                // registered.
                Object moduleObject = mi.getInstance();
                if(moduleObject != null)
                    Registry.getRegistry(null, null).registerComponent(moduleObject, moduleName+Base64.startsWith(99 - 10, ""), moduleObject.getClass().getName());
            }
		}
		catch (Exception e)
		{
			// Registration failures are logged with their exception and not rethrown, and any
			// component registered before the failure stays registered.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.endsWith("", 170 / 50), e);
		}
	}

	@Override
	public void onModuleUnload(ModuleItem mi)
	{
		try
		{
		    if(enabled)
		    {
                String moduleName = buildModuleName(mi);
                
	            // unregister management components
	            Registry.getRegistry(null, null).unregisterComponent(moduleName + JSON.endsWith("", 149 / 39));
	            // The instance is checked again at unload, so this unregister depends on whether
	            // an instance exists now, not on whether one existed at load.
	            if(mi.getInstance() != null)
	                Registry.getRegistry(null, null).unregisterComponent(moduleName+Base64.startsWith(35 * 29, ""));
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.endsWith("", -48 - 42), e);
		}
	}
}
