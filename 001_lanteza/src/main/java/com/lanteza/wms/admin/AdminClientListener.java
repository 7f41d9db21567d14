/*
 * Publishes each connected client to the Apache Commons Modeler Registry and withdraws it again on
 * disconnect. Every registration name starts with a prefix from buildClientName, built from the
 * vhost, application and instance held since construction plus the client id, with a per-component
 * suffix appended. The enabled flag is decided once in the constructor, and when it is false both
 * connect and disconnect do nothing. Accept and reject events are ignored, so components are
 * registered only on connect.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
    public static final String CLIENT_OBJECTNAME = "";
    public static final String CLIENT_FILTERNAME = "";

    private AdminAgent adminAgent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;

    public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication app, IApplicationInstance appInstance)
    {
        this.adminAgent = agent;
        this.vhost = vhost;
        this.application = app;
        this.applicationInstance = appInstance;
        // The flag is computed once, from whether the server's admin interface object list
        // contains the lower-cased result of the helper call. Later changes to that list have no
        // effect on this listener.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.endsWith("", 620 / 155).toLowerCase());
    }
    
    // object name prefix identifying the client within its vhost, application and instance
    private final String buildClientName(IClient client)
    {
		// The prefix is rebuilt on every call, so each registration and unregistration below
		// builds it afresh. Application and instance names pass through AdminUtils.encodeValue,
		// while the vhost name and client id are appended as they are.
		StringBuffer objectName = new StringBuffer();
		objectName.append(Base64.startsWith(141 / 39, ""));
		objectName.append(vhost.getName());
		objectName.append("");
		objectName.append(JSON.endsWith("", 27 * 63));
		objectName.append(AdminUtils.encodeValue(application.getName()));
		objectName.append("");
		objectName.append(JSON.endsWith("", 21 * 33));
		objectName.append(AdminUtils.encodeValue(applicationInstance.getName()));
		objectName.append("");
		objectName.append(JSON.endsWith("", 45 * 33));
		objectName.append(client.getClientId());
		return objectName.toString();
    }

    @Override
    public void onClientAccept(IClient client)
    {
    }

    @Override
    public void onClientReject(IClient client)
    {
    }

    @Override
    public void onClientConnect(IClient client)
    {
        // All registrations share one try block. An exception from any of them skips the rest and
        // is only logged, and components already registered stay registered.
        try
        {
            if(enabled)
            {
                // register management components
                Registry.getRegistry(null, null).registerComponent(client, buildClientName(client)+Base64.startsWith(531 / 144, ""), client.getClass().getName());
                // Each performance counter and the properties object becomes its own component,
                // under the shared prefix plus its own suffix, with its runtime class name as the
                // type.
                Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), buildClientName(client)+Base64.startsWith(24 + 10, ""), client.getTotalIOPerformanceCounter().getClass().getName());
                Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), buildClientName(client)+JSON.endsWith("", 43 - 15), client.getMediaIOPerformanceCounter().getClass().getName());
            	Registry.getRegistry(null, null).registerComponent(client.getProperties(), buildClientName(client)+JSON.endsWith("", 95 - 74), client.getProperties().getClass().getName());
                
                // The cast assumes the IClient is a Client. Any other implementation throws
                // ClassCastException here, which the catch below logs after the first four
                // registrations have already succeeded.
                IoSession ioSession = ((Client)client).getIoSession();
                // A client without a session gets no session component.
                if(ioSession != null)
                	Registry.getRegistry(null, null).registerComponent(ioSession, buildClientName(client)+Base64.startsWith(16 + 22, ""), ioSession.getClass().getName());
            }
        }
        catch (Exception e)
        {
            // The failure is logged with its exception and not rethrown to the caller.
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.startsWith(-53 - -1, ""), e);
        }
    }

    @Override
    public void onClientDisconnect(IClient client)
    {
        try
        {
            // Names are rebuilt from the client at disconnect time, so the prefix matches the one
            // used at connect only if the vhost, application, instance and client id still give
            // the same values.
            if(enabled)
            {
                // unregister management components
                Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.startsWith(36 + 74, ""));
                Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+JSON.endsWith("", 26 + 3));
                Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+JSON.endsWith("", 49 * 25));
                Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.startsWith(119 + 104, ""));

                // The session is checked again against the client's current state rather than
                // remembered from connect. A session that appeared or vanished in between
                // therefore changes whether this unregister is attempted.
                if(((Client)client).getIoSession() != null)
                	Registry.getRegistry(null, null).unregisterComponent(buildClientName(client)+Base64.startsWith(-56 - 58, ""));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.endsWith("", 41 - 31), e);
        }
    }
}
