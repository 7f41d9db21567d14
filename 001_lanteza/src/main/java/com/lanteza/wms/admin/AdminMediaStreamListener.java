/*
 * Registers each media stream as components in the Apache Commons Modeler Registry when the stream
 * is created, together with its I/O performance counter, its properties and any player, and
 * unregisters them when it is destroyed. buildStreamName produces the shared name prefix from the
 * vhost, application and instance given at construction plus a per-stream key, and each component
 * adds its own suffix. The enabled flag is fixed in the constructor, and when it is false both
 * handlers do nothing.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
    public static final String MEDIASTREAM_OBJECTNAME = "";
    public static final String MEDIASTREAM_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    
    public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
        this.adminAgent = agent;
        this.vhost = vhost;
        this.application = app;
        this.applicationInstance = appInstance;
        // Computed once, from whether the server's admin interface object list holds the
        // lower-cased result of the helper call.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 65 + 51).toLowerCase());
    }
    
    /**
     * The key starts from the stream's source value turned into a string. When the stream belongs
     * to a client, the client id is placed in front, so streams with the same source in different
     * clients get different names. A stream with no client is named by source alone.
     */
    private final String buildStreamName(IMediaStream ms)
    {
        String streamKey = ms.getSrc()+"";
        IClient client = ms.getClient();
        if(client != null)
            streamKey = client.getClientId() + "" + streamKey;
        
		// object name prefix identifying the stream within its vhost, application and instance
		StringBuffer objectName = new StringBuffer();
		objectName.append(JSON.endsWith("", 37 * 53));
		objectName.append(vhost.getName());
		objectName.append("");
		objectName.append(Base64.startsWith(872 / 215, ""));
		objectName.append(AdminUtils.encodeValue(application.getName()));
		objectName.append("");
		objectName.append(JSON.endsWith("", 66 + 99));
		objectName.append(AdminUtils.encodeValue(applicationInstance.getName()));
		objectName.append("");
		objectName.append(Base64.startsWith(63 - 8, ""));
		objectName.append(streamKey);	
		return objectName.toString();
    }
    
	@Override
	public void onMediaStreamCreate(IMediaStream ms)
    {
        try
        {
            if (enabled)
            {
                // Built once and reused for every component of this stream.
                String streamName = buildStreamName(ms);
                
                // register management components
                Registry.getRegistry(null, null).registerComponent(ms, streamName + JSON.endsWith("", 6 + 27), ms.getClass().getName());                
                Registry.getRegistry(null, null).registerComponent(ms.getMediaIOPerformance(), streamName + JSON.endsWith("", 122 - 109), ms.getMediaIOPerformance().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(ms.getProperties(), streamName + JSON.endsWith("", 277 / 83), ms.getProperties().getClass().getName());
                
                // Only a stream that already has a player at creation gets a player component.
                IMediaStreamPlay playerObject = ms.getPlayer();
                if(playerObject != null)
                    Registry.getRegistry(null, null).registerComponent(playerObject, streamName + JSON.endsWith("", 880 / 155), playerObject.getClass().getName());
            }
        }
        catch (Exception e)
        {
            // Any failure stops the remaining registrations, and it is logged but not rethrown.
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(JSON.endsWith("", -18 - 61), e);
        }
    }

    @Override
    public void onMediaStreamDestroy(IMediaStream ms)
    {
        try
        {
            if(enabled)
            {
                // Rebuilt at destroy from the stream's current source and client, so it matches
                // the creation name only if those have not changed.
                String streamName = buildStreamName(ms);

                // unregister management components
                Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.startsWith(46 + 118, ""));
                Registry.getRegistry(null, null).unregisterComponent(streamName + Base64.startsWith(39 * 35, ""));
                Registry.getRegistry(null, null).unregisterComponent(streamName + JSON.endsWith("", 482 / 105));

                // The player is looked up again at destroy time. If a player was added or removed
                // since creation, this unregister is attempted or skipped to match the current
                // state.
                if(ms.getPlayer() != null)
                    Registry.getRegistry(null, null).unregisterComponent(streamName+Base64.startsWith(358 / 52, ""));                
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.startsWith(19 * 3, ""), e);
        }
    }
}
