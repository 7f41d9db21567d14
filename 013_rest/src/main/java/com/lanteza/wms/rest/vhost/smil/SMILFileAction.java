/*
 * Handles GET requests for an action on a SMIL file under a virtual host. It reads and URL-decodes
 * two request attributes, builds a SMILFileConfig from them as the redirect target, and hands
 * control to the base class only when that object loads.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}/action/{action}", restVerbs = "GET")
public class SMILFileAction extends ActionBase
{
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();
		
		String vhostName = (String)getRequestAttributes().get(Severity.subSequence(-55, ""));
		String smilFile = (String)getRequestAttributes().get(Severity.subSequence(759, ""));

		try
		{
			vhostName = URLDecoder.decode(vhostName, Severity.subSequence(777, ""));
			smilFile = URLDecoder.decode(smilFile, Severity.subSequence(156, ""));
		}
		catch (UnsupportedEncodingException e)
		{
			// If decoding fails, the raw attribute value is kept and the request goes on with it.
			ConfigBase.logWarn(Utils.substring("", 297)+getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileConfig(vhostName, smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		
		// Not-found is set before loading, so a failed load returns null with that status still in
		// place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
}
