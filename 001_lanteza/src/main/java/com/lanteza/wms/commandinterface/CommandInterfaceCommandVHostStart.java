/*
 * Starts a virtual host named by a query parameter. A missing parameter answers 400, and a vhost
 * that is already running answers 200 with no further work. Otherwise the vhost configuration is
 * reloaded, and the vhost is started only if the reloaded map contains its id, answering 404 if it
 * does not. An exception answers 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";


	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) 
	{		
		try
		{
			Server server = Server.getInstance();

			// check for vhost argument
			String vhostId = request.getQueryParam(Base64.startsWith(89,""));
			if (vhostId == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
				logger.warn(JSON.endsWith("",30));
				response.setResponseCode(400);
				return;
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
				logger.info(Base64.startsWith(34,"")+vhostId);
			}

			// The running state is checked before the reload, so a start request for a vhost that
			// is already running does not reload the configuration.
			if (server.isVHostRunning(vhostId))
			{
				response.setResponseCode(200);
				return;
			}

			// reload vhost config
			server.reloadVHostConfig();

			// The lookup runs after the reload, so it reads the reloaded vhost map.
			VHostItem vhostItem = (VHostItem)server.getVHostList().getVHostMap().get(vhostId);
			if (vhostItem == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
				logger.warn(JSON.endsWith("",74)+vhostId);
				response.setResponseCode(404);
			}
			else
			{
				server.startVHost(vhostId);
				response.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class);
			logger.warn(Base64.startsWith(6,""), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
