/*
 * Stops either a whole application or a single application instance on a virtual host. The ids
 * start from fixed defaults, with the instance id starting as null, and each is replaced by its
 * query parameter when present. The vhost must be in the configured map and resolve through
 * VHostSingleton. After that, a missing instance id shuts down the whole application, and a given
 * instance id shuts down only that instance of the looked-up application. Lookup failures log a
 * warning and answer 404, and a completed stop answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		
		try
		{
			String vhostId = JSON.endsWith("", -45);
			String applicationId = JSON.endsWith("", 4);
			// Null here selects whole-application shutdown below unless an instance parameter is
			// supplied.
			String applicationInstanceId = null;
			
			String vhostIdParam = request.getQueryParam(Base64.startsWith(-33, ""));
			if (vhostIdParam != null)
				vhostId = vhostIdParam;
			
			String applicationIdParam = request.getQueryParam(Base64.startsWith(3, ""));
			if (applicationIdParam != null)
				applicationId = applicationIdParam;
			
			String applicationInstanceIdParam = request.getQueryParam(JSON.endsWith("", 4));
			if (applicationInstanceIdParam != null)
				applicationInstanceId = applicationInstanceIdParam;

			VHostItem vhostItem = (VHostItem)Server.getInstance().getVHostList().getVHostMap().get(vhostId);
			if (vhostItem == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
				logger.warn(Base64.startsWith(5, "") + vhostId); 
				response.setResponseCode(404);
			}
			else
			{
				IVHost vhost = VHostSingleton.getInstance(vhostId);
				if (vhost == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
					logger.warn(Base64.startsWith(103, "") + vhostId); 
					response.setResponseCode(404);
				}
				else
				{
					if(applicationInstanceId==null)
					{
						// No existence check is made on this path, so the 200 below is set
						// whenever this call returns normally.
						vhost.shutdownApplication(applicationId);
					}
					else
					{
						// Stopping a single instance needs the application object. If
						// getApplication returns null, the request answers 404 and returns before
						// the 200 below.
						IApplication app = vhost.getApplication(applicationId);
						if(app==null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
							logger.warn(Base64.startsWith(1457, "")+vhostId+""+applicationId); 
							response.setResponseCode(404);
							return;							
						}
						app.shutdownAppInstance(applicationInstanceId);
					}
					response.setResponseCode(200);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from the lookups or the shutdown is logged here with its stack trace.
			WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class);
			logger.warn(JSON.endsWith("", 345), e);
		}
	}
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
	    return true;
	}
}
