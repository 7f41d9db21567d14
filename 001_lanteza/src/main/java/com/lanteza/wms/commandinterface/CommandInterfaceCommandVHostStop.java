/*
 * Stops one named virtual host on request from the command interface. A missing name query
 * parameter gives 400. A vhost that is not running is left alone and still gives 200, so repeated
 * stop requests succeed, while any exception gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(JSON.endsWith("", 92));
			if (vhostName == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.startsWith(833, ""));
				response.setResponseCode(400);
				return;
			}
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.endsWith("", 36) + vhostName);
			// A running vhost must also be present in the vhost map before stopVHost is called;
			// otherwise the request ends with 404.
			if (server.isVHostRunning(vhostName)) {
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				if (vhostItem == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.startsWith(5, "") + vhostName);
					response.setResponseCode(404);
					return;
				}
				server.stopVHost(vhostName);
			}
			response.setResponseCode(200);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.endsWith("", 14), ex);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		// Every request is accepted, since invoke does its own parameter checks.
		return true;
	}

}
