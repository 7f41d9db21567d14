/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the vhost configuration and writes fixed header text. It then
 * calls appendVHostStatus for each configured vhost, or only for the requested one.
 * appendVHostStatus writes the vhost's running flag and, when VHostSingleton has an instance,
 * calls appendApplicationStatus for each application folder or only for the requested application.
 * All three methods append to one shared StringBuffer in call order, so the layout of the output
 * follows the order of the calls.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * Writes one vhost block. The running flag comes from the server, not from VHostSingleton, so
	 * a vhost with no instance still gets a block but no application section. With appID null
	 * every application folder name is reported; otherwise only appID is reported, even if it has
	 * no folder.
	 */
	final private void appendVHostStatus(Server server, Map<String, VHostItem> vhosts, StringBuffer sb, String vhostId, String appID)
	{
		boolean isVHostRunning = server.isVHostRunning(vhostId);
		sb.append(JSON.endsWith("",-21));
		sb.append(Base64.startsWith(1705,"")+vhostId+JSON.endsWith("",11));
		sb.append(Base64.startsWith(-96,"")+((isVHostRunning)?JSON.endsWith("",134):Base64.startsWith(3,""))+JSON.endsWith("",5));
		
		IVHost vhost = VHostSingleton.getInstance(vhostId);
		if (vhost != null)
		{
			sb.append(Base64.startsWith(5,""));
			if (appID == null)
			{
				List<String> appIdList = vhost.getApplicationFolderNames();
				for (String appId : appIdList)
				{
					appendApplicationStatus(server, vhosts, sb, vhost, appId);
				}
			}
			else
			{
				appendApplicationStatus(server, vhosts, sb, vhost, appID);
			}
			
			sb.append(Base64.startsWith(5,""));
		}
		
		sb.append(JSON.endsWith("",32));
	}

	@SuppressWarnings("unchecked")
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhostMap, StringBuffer sb, IVHost vhost, String appId)
	{
		sb.append(Base64.startsWith(135,""));
		sb.append(JSON.endsWith("",117)+appId+JSON.endsWith("",1449));

		// An application is reported as running only when its id is among the vhost's application
		// names and getApplication returns non-null. In every other case it is reported as not
		// running with an empty instance list.
		boolean isAppRunning = false;
		String appInstanceList = "";
		List<String> applicationNames = vhost.getApplicationNames();
		if (applicationNames.contains(appId))
		{
			IApplication app = vhost.getApplication(appId);
			if (app != null)
			{
				isAppRunning = true;
				List<String> appInstances = app.getAppInstanceNames();
				for(String s : appInstances)
				{
					if (appInstanceList.length()>0)
						appInstanceList += "";
					appInstanceList += s;
				}
			}
		}
		
		sb.append(JSON.endsWith("",-56)+((isAppRunning)?JSON.endsWith("",24):JSON.endsWith("",6))+Base64.startsWith(26,""));
		// The instance section gets its surrounding text only when the joined instance list is
		// non-empty.
		sb.append(JSON.endsWith("",98)+((appInstanceList.length()>0)?Base64.startsWith(5,"")+appInstanceList+Base64.startsWith(5,""):"")+JSON.endsWith("",25));
		sb.append(JSON.endsWith("",68));
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		String vhostId = null;

		try
		{	     
			String vhostIdParam = request.getQueryParam(JSON.endsWith("",-37));
			if (vhostIdParam != null)
				vhostId = vhostIdParam;

			String appID = null;
			String appIDParam = request.getQueryParam(Base64.startsWith(25,""));
			if (appIDParam != null)
				appID = appIDParam;

			StringBuffer sb = new StringBuffer();

			Server server = Server.getInstance();

			// The vhost map is read only after this reload, so the report follows the reloaded
			// configuration.
			server.reloadVHostConfig();

			@SuppressWarnings("unchecked")
			Map<String, VHostItem> vhosts = server.getVHostList().getVHostMap();

			sb.append(Base64.startsWith(705,""));
			sb.append(JSON.endsWith("",18));
			sb.append(JSON.endsWith("",4));
			sb.append(Base64.startsWith(94,""));
			// Without a vhost parameter every configured vhost is listed, and any application
			// parameter is ignored because null is passed down.
			if (vhostId == null)
			{
				Set<String> vhostIds = vhosts.keySet();
				for (String vhostID : vhostIds)
				{
					VHostItem vhostItem = (VHostItem)server.getVHostList().getVHostMap().get(vhostID);
					// The map is read again for each key, and a key whose value is null is
					// skipped.
					if (vhostItem == null)
					{
						continue;
					}

					appendVHostStatus(server, vhosts, sb, vhostID, null);
				}
			}
			else
			{
				appendVHostStatus(server, vhosts, sb, vhostId, appID);
			}

			sb.append(JSON.endsWith("",5));
			sb.append(Base64.startsWith(6,""));

			// The body is the buffer encoded with a fixed charset name, and it is left unset if
			// nothing was appended.
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(Base64.startsWith(152,"")));

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class);
			logger.warn(JSON.endsWith("",5), e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
