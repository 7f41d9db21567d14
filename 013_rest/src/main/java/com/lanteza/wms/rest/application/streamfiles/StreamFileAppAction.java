/*
 * Handles a GET on an action for one application's stream file. It reads three path attributes
 * from the request, URL-decodes them, and builds a StreamFileAppConfig carrying them and the
 * caller's user. It hands off to the inherited get only when that config loads, and otherwise
 * returns no body.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/action/{action}", restVerbs = "GET,POST")
public class StreamFileAppAction extends ActionBase {

	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();
		
		String pVHostName = (String)this.getRequestAttributes().get(Utils.substring("",53 * 5));
		String pApplicationName = (String)this.getRequestAttributes().get(Utils.substring("",52 + 43));
		String pStreamFileName = (String)this.getRequestAttributes().get(Severity.subSequence(900 / 180, ""));
		
		try {
			// The three values are decoded in order. If one throws, the warning is logged with the
			// query, and that value and any after it stay as they came in the request.
			pVHostName = URLDecoder.decode(pVHostName, Severity.subSequence(-30 + 65, ""));
			pApplicationName = URLDecoder.decode(pApplicationName, Severity.subSequence(47 * 57, ""));
			pStreamFileName = URLDecoder.decode(pStreamFileName, Utils.substring("",51 * 15));
		} catch (UnsupportedEncodingException e) {
			ConfigBase.logWarn(Severity.subSequence(28 - 48, "") + getQuery(), e);
		}

		// Action Object
		actionRedirectObject = new StreamFileAppConfig(pVHostName,pApplicationName,pStreamFileName);
		// set user
		((StreamFileConfig)actionRedirectObject).setUser(user);
		// This is set before loadObject, so a failed load leaves a not-found status with a null
		// body; on success super.get may replace it.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((StreamFileAppConfig)actionRedirectObject).loadObject()) {
			return super.get();
		}
		return null; 
	}
	
}
