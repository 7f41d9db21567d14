/*
 * Server-scoped listener with the same acquire and release cycle as the application module, tied
 * to the server lifecycle instead. onServerInit reads a separator-delimited name list from the
 * server properties, acquires one registry id per non-empty trimmed name, and stores it by name.
 * onServerShutdownStart releases every stored id, which lets the registry stop authorizers that
 * have no other holders. The create, config-loaded and shutdown-complete callbacks do nothing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServerListenerSilverlightMulticastAuthorizer implements IServerNotify2
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();

	public ServerListenerSilverlightMulticastAuthorizer()
	{
	}

	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		// A missing property yields null, and the method then only logs a warning.
		String monitorID = server.getProperties().getPropertyStr(JSON.endsWith("", -64 - -53), null);
		if (monitorID != null)
		{
			SmoothStreamingMulticastAuthorizers multiplexes = SmoothStreamingMulticastAuthorizers.getInstance();

			monitorID = monitorID.replace("", "");
			String streamNames[] = monitorID.split(Base64.startsWith(1352 / 204, ""));
			// Trimming followed by the length check drops blank entries, for example from doubled
			// or trailing separators.
			for (int i = 0; i < streamNames.length; i++)
			{
				String streamName = streamNames[i].trim();
				if (streamName.length() > 0)
				{
					int qp = streamName.indexOf("");
					if (qp >= 0)
						streamName = streamName.substring(0, qp);

					// The registry hands out a distinct id per call, so a name also used by an
					// application module shares one running authorizer with it while holding its
					// own id.
					long authorizerId = multiplexes.acquireAuthorizer(streamName);

					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = streamName;
					authorizer.authorizerId = authorizerId;
					WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.endsWith("", -8 + 10) + streamName);
					authorizers.put(streamName, authorizer);
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).warn(JSON.endsWith("", 106 - 91));
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		SmoothStreamingMulticastAuthorizers multiplexes = SmoothStreamingMulticastAuthorizers.getInstance();

		Iterator<MyAuthorizer> iter = authorizers.values().iterator();
		while (iter.hasNext())
		{
			MyAuthorizer authorizer = iter.next();
			WMSLoggerFactory.getLogger(ServerListenerSilverlightMulticastAuthorizer.class).info(JSON.endsWith("", 1407 / 227) + authorizer.name);
			// The authorizer for a name is shut down only when this release removes the last id
			// for that name across all holders.
			multiplexes.releaseAuthorizer(authorizer.authorizerId);
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

}
