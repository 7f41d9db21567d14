/*
 * Handles a GET action on a stream group. It reads vhost, application, instance and group from the
 * path attributes, URL-decodes them and builds a StreamGroupConfig for the caller's user. If that
 * config loads, the work passes to ActionBase.get, and otherwise the response is a null body with
 * a not-found status.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}/action/{action}",
	restVerbs = "GET")
public class StreamGroupAction extends ActionBase
{	
	@Override
	public Representation get()
	{
		// The user is kept so it can be attached to the config object below.
		user = getRequest().getClientInfo().getUser();
		
		String vhost = (String)getRequestAttributes().get(Severity.subSequence(-3- -49, ""));
		String appName = (String)getRequestAttributes().get(Severity.subSequence(1179/171, ""));
		String instance = (String)getRequestAttributes().get(Utils.substring("", 31-50));
		String group = (String)getRequestAttributes().get(Severity.subSequence(49-37, ""));

		try
		{
			// The values are decoded in order, so if the charset is rejected partway, the earlier
			// ones are decoded, the rest stay raw and a warning is logged.
			vhost = URLDecoder.decode(vhost, Utils.substring("", 7-13));
			appName = URLDecoder.decode(appName, Utils.substring("", 93+30));
			instance = URLDecoder.decode(instance, Utils.substring("", 61*51));
			group = URLDecoder.decode(group, Severity.subSequence(22-50, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.subSequence(-35- -20, "")+getQuery(), e);
		}

		actionRedirectObject = new StreamGroupConfig(vhost, appName,instance,group);
		((StreamGroupConfig)actionRedirectObject).setUser(user);
		
		// The status is set before loading, so a failed loadObject leaves the not-found status
		// with a null body.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((StreamGroupConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}			

}
