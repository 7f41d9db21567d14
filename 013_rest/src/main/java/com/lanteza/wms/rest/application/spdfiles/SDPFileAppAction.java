/*
 * Handles action requests on one SDP file of an application. It reads the vhost, application and
 * file name from the request attributes and URL-decodes them. A name that is not a bare file name
 * gets a not-found status. Otherwise it builds an SDPFileAppConfig for the file and hands off to
 * the base action's get only if that file exists.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}/action/{action}",
		  restVerbs = "GET,POST")
public class SDPFileAppAction extends ActionBase
{
	public SDPFileAppAction()
	{
		super();
	}
	
	@Override
	public Representation get()
	{
		// The client user is stored on the action and later passed to the config object, so it is
		// read before anything else.
		user = getRequest().getClientInfo().getUser();
		
		String vhost = (String)getRequestAttributes().get(Severity.subSequence(643/124, ""));
		String appName = (String)getRequestAttributes().get(Severity.subSequence(33*11, ""));
		String sdpfile = (String)getRequestAttributes().get(Utils.substring("", -25- -11));
		
		try
		{
			// If decoding fails, the error is only logged along with the query, and the three
			// values stay as they arrived.
			vhost = URLDecoder.decode(vhost, Utils.substring("", 63*23));
			appName = URLDecoder.decode(appName, Severity.subSequence(35-24, ""));
			sdpfile = URLDecoder.decode(sdpfile, Utils.substring("", 923/204));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 477/70)+getQuery(),e);
		}
		
		// The name is checked before any config object is built, so a value such as "a/x.sdp"
		// never reaches file lookup.
		if (!isPlainFileName(sdpfile))
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		
		actionRedirectObject = new SDPFileAppConfig(vhost, appName, sdpfile);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		
		// Not-found is set before loading, so when the file is missing the method returns null
		// with that status already in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		if (((SDPFileAppConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}

		return null;
	}
	
	/**
	 * Returns false for null, an empty string, or any name holding '/' or '\'. Otherwise it
	 * returns true only if File.getName gives back the same string, so "x.sdp" passes.
	 */
	private static boolean isPlainFileName(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
			return false;
		return new File(name).getName().equals(name);
	}
}
