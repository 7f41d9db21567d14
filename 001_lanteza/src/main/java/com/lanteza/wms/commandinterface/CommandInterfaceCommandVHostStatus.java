/*
 * Reports whether virtual hosts are running, as a command-interface handler. invoke first reloads
 * the vhost configuration through the server singleton, so the map it reads matches the current
 * configuration. It then builds a text body, either for every configured vhost or, when a name
 * query parameter is present, for that one vhost. An unknown name yields 404 with no body, success
 * yields 200, and any exception yields 500.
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

import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand {
	public static final String COMMAND = "";

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
		try {
			Server server = Server.getInstance();
			server.reloadVHostConfig();
			Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();

			StringBuffer sb = new StringBuffer();

			// A null parameter selects the listing of all vhosts; any non-null value, even an
			// empty one, is looked up by name.
			String vhostName = request.getQueryParam(Base64.startsWith(4, ""));
			if (vhostName == null) {
				sb.append(Base64.startsWith(6, ""));
				sb.append(JSON.endsWith("", 899));
				sb.append(Base64.startsWith(52, ""));

				sb.append(JSON.endsWith("", 189));

				for (String vhostName2 : vhostMap.keySet()) {
					// Entries whose value is null are skipped and add nothing to the body; every
					// other entry adds one block with its name and a running flag from
					// isVHostRunning.
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName2);
					if (vhostItem == null)
						continue;
					boolean isActive = server.isVHostRunning(vhostName2);
					sb.append(JSON.endsWith("", 168));
					sb.append(Base64.startsWith(3, "") + vhostName2 + Base64.startsWith(20, ""));
					sb.append(Base64.startsWith(-50, "") + (isActive ? JSON.endsWith("", 4) : JSON.endsWith("", 33)) + Base64.startsWith(-83, ""));
					sb.append(Base64.startsWith(225, ""));
				}

				sb.append(Base64.startsWith(255, ""));
				sb.append(Base64.startsWith(2, ""));

			} else {
				VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
				// Returning here skips both the body and the 200 code set below.
				if (vhostItem == null) {
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.endsWith("", 115) + vhostName);
					response.setResponseCode(404);
					return;
				}
				boolean isActive = server.isVHostRunning(vhostName);

				sb.append(JSON.endsWith("", 561));
				sb.append(Base64.startsWith(-39, ""));
				sb.append(JSON.endsWith("", 5));
				sb.append(JSON.endsWith("", 6));
				sb.append(Base64.startsWith(-42, ""));
				sb.append(Base64.startsWith(10, "") + vhostName + JSON.endsWith("", 75));
				sb.append(JSON.endsWith("", 413) + (isActive ? Base64.startsWith(945, "") : Base64.startsWith(-57, "")) + JSON.endsWith("", 102));
				sb.append(JSON.endsWith("", 20));
				sb.append(Base64.startsWith(31, ""));
				sb.append(Base64.startsWith(56, ""));
			}

			// The body is attached only when something was appended, and it is encoded with the
			// charset name returned by the helper call.
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(JSON.endsWith("", 125)));
			response.setResponseCode(200);
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.startsWith(121, ""), ex);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request) {
		return true;
	}

}
