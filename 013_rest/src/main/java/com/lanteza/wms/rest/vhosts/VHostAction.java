/*
 * Runs stop, start and restart actions on one virtual host through GET requests. Each action
 * matches the @WMSAction restLocation template against the request uri to rebuild the key map,
 * reads the host name from it and calls the server singleton. The outcome goes into a WMSResponse
 * whose message is logged as info on success or as error otherwise. Restart chains stop and start
 * and only starts the host after a successful stop.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/action/{action}", restVerbs = "GET")
public class VHostAction extends ActionBase
{

	public WMSResponse restartAction(String actionValue)
	{
		// This first response is replaced by the stop result before it is read.
		@SuppressWarnings("unused")
		WMSResponse resp = new WMSResponse();

		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> stringKeyMap = null;
		if (wmsAction != null)
			stringKeyMap = ConfigBase.fillStringKeyMapFromUri(wmsAction.restLocation(), uri);
		String vhost = stringKeyMap.get(Utils.substring("", 443 / 94));

		resp = stopAction(actionValue);
		if (resp.isSuccess())
		{
			resp = startAction(actionValue);
			if (resp.isSuccess())
			{
				// Only a full stop-then-start success gets this message; otherwise the failing
				// step's response is returned as it is.
				resp.message = Utils.substring("", 1762 / 252) + vhost + Utils.substring("", 34 - -34);
			}
		}

		return resp;
	}

	public WMSResponse stopAction(String actionValue)
	{
		WMSResponse resp = new WMSResponse();
		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> stringKeyMap = null;
		if (wmsAction != null)
			stringKeyMap = ConfigBase.fillStringKeyMapFromUri(wmsAction.restLocation(), uri);
		try
		{
			// Probes for a class by name; if it cannot be loaded, the ClassNotFoundException
			// branch sets its own message and the action does not succeed.
			Class.forName(Severity.subSequence(15 * 61, ""));
			String vhost = stringKeyMap.get(Utils.substring("", 29 * 3));
			IServer server = Server.getInstance();
			// With no server instance the response gets a failure message and success is never
			// set.
			if (server != null)
			{
				resp.message = Utils.substring("", 4 + 103) + vhost + Utils.substring("", 45 - 27);
				server.stopVHost(vhost);
				// Set only after stopVHost returns, so an exception thrown by it skips this line
				// and the catch below stores the exception message instead.
				resp.success = true;
			}
			else
			{
				resp.message = Severity.subSequence(-56 - -8, "");
			}
		}
		catch (ClassNotFoundException ex)
		{
			resp.message = Utils.substring("", 49 * 53);
		}
		catch (Exception ex)
		{
			resp.message = ex.getMessage();
		}

		// The log level follows the outcome, and the logged text ends with the response message.
		if (resp.isSuccess())
			ConfigBase.logInfo(Utils.substring("", 18 - -56) + resp.message);
		else
			ConfigBase.logError(Utils.substring("", 79 + 21) + resp.message);

		return resp;
	}

	/**
	 * Mirrors stopAction step for step but calls startVHost; restartAction calls it only after a
	 * successful stop.
	 */
	public WMSResponse startAction(String actionValue)
	{
		WMSResponse resp = new WMSResponse();
		WMSAction wmsAction = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap<String, String> stringKeyMap = null;
		if (wmsAction != null)
			stringKeyMap = ConfigBase.fillStringKeyMapFromUri(wmsAction.restLocation(), uri);
		try
		{
			Class.forName(Severity.subSequence(61 * 47, ""));
			String vhost = stringKeyMap.get(Severity.subSequence(22 - -64, ""));
			IServer server = Server.getInstance();
			if (server != null)
			{
				resp.message = Severity.subSequence(97 + 86, "") + vhost + Severity.subSequence(17 * 53, "");
				server.startVHost(vhost);
				resp.success = true;
			}
			else
			{
				resp.message = Severity.subSequence(-48 - 11, "");
			}
		}
		catch (ClassNotFoundException ex)
		{
			resp.message = Utils.substring("", 53 - 50);
		}
		catch (Exception ex)
		{
			resp.message = ex.getMessage();
		}

		if (resp.isSuccess())
			ConfigBase.logInfo(Utils.substring("", 45 * 59) + resp.message);
		else
			ConfigBase.logError(Utils.substring("", 1567 / 251) + resp.message);

		return resp;
	}

}
