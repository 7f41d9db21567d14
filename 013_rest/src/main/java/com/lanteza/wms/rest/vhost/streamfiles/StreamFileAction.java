/*
 * Handles a GET on a stream-file action route. It reads two path attributes, URL-decodes them and
 * builds a StreamFileConfig from them for the requesting user, then tries to load it. If the load
 * fails it returns null; if it succeeds, the base class get() builds the response from
 * actionRedirectObject.
 */
package com.lanteza.wms.rest.vhost.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/streamfiles/{streamfile}/action/{action}", restVerbs = "GET")
public class StreamFileAction extends ActionBase
{
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();

		String streamFile = (String) getRequestAttributes().get(Severity.subSequence(126-50, ""));
		String action = (String) getRequestAttributes().get(Severity.subSequence(86-17, ""));
		// If decoding fails, the undecoded value is kept and only a warning with the query string
		// is logged.
		try
		{
			streamFile = URLDecoder.decode(streamFile, Utils.substring("", 75+118));
			action = URLDecoder.decode(action, Severity.subSequence(491/116, ""));
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 49*51)+getQuery(), e);
		}
		actionRedirectObject = new StreamFileConfig(streamFile, action);
		((StreamFileConfig) actionRedirectObject).setUser(user);
		// Set before loading so that the null return below reaches the client as not-found; a
		// successful super.get() has the chance to replace it.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileConfig) actionRedirectObject).loadObject())
		{
			return super.get();
		}
		else
		{
			return null;
		}
	}
}
