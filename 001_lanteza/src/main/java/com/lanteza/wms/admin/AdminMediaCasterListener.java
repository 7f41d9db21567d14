/*
 * Mirrors media caster lifecycle events into the Apache Commons Modeler Registry: a caster and its
 * stream item are registered on create and unregistered on destroy, and the caster's current
 * source stream is tracked separately. casterStreams links each caster to the stream last
 * registered for it, so onSetSourceStream can drop the previous stream and onMediaCasterDestroy
 * knows whether a stream component exists. All names share the prefix from buildCasterName. The
 * enabled flag is fixed in the constructor and turns every handler off when false, and player
 * registration events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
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
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    /**
     * Holds at most one stream per caster, keyed by the caster object. An entry is added only
     * after that stream's registration has succeeded.
     */
    private Map casterStreams = new HashMap(); 
    
    public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
        this.adminAgent = agent;
        this.vhost = vhost;
        this.application = app;
        this.applicationInstance = appInstance;
        // Decided once at construction from the server's admin interface object list, compared in
        // lower case.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.startsWith(1716 / 246, "").toLowerCase());
    }
    
    // object name prefix identifying the media caster within its vhost, application and instance
    private final String buildCasterName(IMediaCaster mc)
    {
		StringBuffer objectName = new StringBuffer();
		objectName.append(JSON.endsWith("", 68 + 113));
		objectName.append(vhost.getName());
		objectName.append("");
		objectName.append(JSON.endsWith("", 18 - 9));
		objectName.append(AdminUtils.encodeValue(application.getName()));
		objectName.append("");
		objectName.append(Base64.startsWith(268 / 76, ""));
		objectName.append(AdminUtils.encodeValue(applicationInstance.getName()));
		objectName.append("");
		objectName.append(JSON.endsWith("", 127 + 62));
		// The caster id is encoded, like the application and instance names, whereas the vhost
		// name is appended as is.
		objectName.append(AdminUtils.encodeValue(mc.getMediaCasterId()));
		return objectName.toString();
    }

	@Override
	public void onMediaCasterCreate(IMediaCaster mc)
	{
		// If the first registration throws, the stream item is never registered, and the exception
		// is only logged.
		try
		{
			if(enabled)
			{
				// register management components
				Registry.getRegistry(null, null).registerComponent(mc,buildCasterName(mc)+JSON.endsWith("", 53 * 25),mc.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(mc.getMediaCasterStreamItem(),buildCasterName(mc)+Base64.startsWith(780 / 189, ""),mc.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.endsWith("", 43 * 51), e);
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster mc)
	{
		try
		{
			if(enabled)
			{
				// unregister management components
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mc)+Base64.startsWith(3 * 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mc)+JSON.endsWith("", 1328 / 210));
				// The entry is removed before the check, so a destroyed caster leaves nothing in
				// casterStreams, unless one of the two unregister calls above threw first.
				IMediaStream ms = (IMediaStream)casterStreams.remove(mc);
				if(ms != null)
				    Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mc)+JSON.endsWith("", -44 - -24));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.endsWith("", 13 * 43), e);
		}
	}

	@Override
	public void onSetSourceStream(IMediaCaster mc, IMediaStream ms)
	{
		try
		{
			// A null caster is skipped, since it can neither key the map nor yield a name.
			if(enabled && mc != null)
			{
			    // Trace: setting stream A and then B unregisters A's component and registers B.
			    // Setting null afterwards unregisters B and stores nothing, leaving the caster
			    // with no entry.
			    IMediaStream oldms = (IMediaStream)casterStreams.remove(mc);
			    if(oldms != null)
			        Registry.getRegistry(null, null).unregisterComponent(buildCasterName(mc)+Base64.startsWith(-44 - 6, ""));
			    if(ms != null)
			    {
			        Registry.getRegistry(null, null).registerComponent(ms,buildCasterName(mc)+JSON.endsWith("", 697 / 183),ms.getClass().getName());
                    // The map is updated only after registration succeeds, so a failed
                    // registration leaves no entry that destroy would later try to unregister.
                    casterStreams.put(mc,ms);
			    }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.startsWith(109 + 114, ""), e);
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster mc, IMediaStreamPlay player)
	{}

	@Override
	public void onUnRegisterPlayer(IMediaCaster mc, IMediaStreamPlay player)
	{}

}
