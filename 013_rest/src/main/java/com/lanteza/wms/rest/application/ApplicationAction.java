/*
 * Handles GET on an application's action endpoint. Outside trade-show mode, it URL-decodes the
 * vhost and application name from the path and loads that application's configuration into
 * actionRedirectObject. It defers to ActionBase.get only when the load succeeds; otherwise it
 * returns null.
 */
package com.lanteza.wms.rest.application;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/action/{action}", restVerbs="GET")
public class ApplicationAction extends ActionBase
{
	@Override
	public Representation get()
	{
		boolean bOkay = true;
		// In trade-show mode nothing is loaded; bOkay stays true and the request goes straight to
		// super.get().
		if (!inTradeShowMode)
		{
			user = getRequest().getClientInfo().getUser();
			
			String vhost = (String) (getRequestAttributes().get(Severity.subSequence(-113, "")));
			String appName = (String) (getRequestAttributes().get(Severity.subSequence(212, "")));
	
			try
			{
				vhost = URLDecoder.decode(vhost, Utils.substring("", 17));
				appName = URLDecoder.decode(appName, Utils.substring("", 2205));
			}
			catch (UnsupportedEncodingException e)
			{
				// When decoding fails, the raw path values are kept and the request continues.
				ConfigBase.logWarn(Severity.subSequence(96, "") + appName, e);
			}
			
			actionRedirectObject = new ApplicationConfig(vhost, appName);
			((ApplicationConfig)actionRedirectObject).setUser(user);
	
			// Not found is set before loading, so that status is already in place if loadObject
			// fails and null is returned.
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			bOkay = ((ApplicationConfig)actionRedirectObject).loadObject();
		}
		
		if (bOkay)
			return super.get();
		
		return null;
	}

}
