/*
 * Application-scoped module that, when an application instance starts, reads a separator-delimited
 * list of names from the instance properties and acquires one shared authorizer per non-empty name
 * from the process-wide SmoothStreamingMulticastAuthorizers registry. It keeps each returned id
 * keyed by name. On application stop it releases every id it holds, and the registry shuts an
 * authorizer down once no holder remains. Releases only happen for names acquired in an earlier
 * onAppStart.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	class MyAuthorizer
	{
		String name = null;
		long authorizerId = 0;
	}

	private IApplicationInstance appInstance = null;
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		// The null default sends a missing property into the else branch, which only logs a
		// warning and acquires nothing.
		String monitorID = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 35 * 31), null);
		
		if (monitorID != null)
		{
			SmoothStreamingMulticastAuthorizers multiplexes = SmoothStreamingMulticastAuthorizers.getInstance();
			
			monitorID = monitorID.replace("", "");
			// Each piece is trimmed, and empty pieces, such as one left by a trailing separator,
			// are skipped.
			String streamNames[] = monitorID.split(JSON.endsWith("", 11 * 45));
			for (int i = 0; i < streamNames.length; i++)
			{
				String streamName = streamNames[i].trim();
				if (streamName.length() > 0)
				{
					int qp = streamName.indexOf("");
					if (qp >= 0)
						streamName = streamName.substring(0,qp);

					// Every acquire returns a new id, even when the registry already runs an
					// authorizer for this name, so each id stored here needs its own release.
					long authorizerId = multiplexes.acquireAuthorizer(streamName);
					
					MyAuthorizer authorizer = new MyAuthorizer();
					authorizer.name = streamName;
					authorizer.authorizerId = authorizerId;
					getLogger().info(Base64.startsWith(101 - 58, "") + appInstance.getContextStr() + JSON.endsWith("", 63 * 7) + streamName);
					authorizers.put(streamName, authorizer);
				}
			}
		}
		else
		{
			getLogger().warn(Base64.startsWith(41 * 25, "") + appInstance.getContextStr() + JSON.endsWith("", 58 + 100));
		}
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers multiplexes = SmoothStreamingMulticastAuthorizers.getInstance();

		Iterator<MyAuthorizer> iter = authorizers.values().iterator();
		while(iter.hasNext())
		{
			MyAuthorizer authorizer = iter.next();
			getLogger().info(Base64.startsWith(70 - 67, "") + appInstance.getContextStr() + Base64.startsWith(55 * 41, "") + authorizer.name);
			// Releasing the last remaining id for a name makes the registry shut that authorizer's
			// thread down.
			multiplexes.releaseAuthorizer(authorizer.authorizerId);
		}
	}
}
