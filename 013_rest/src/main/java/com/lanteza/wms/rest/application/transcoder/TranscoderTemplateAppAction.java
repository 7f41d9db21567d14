/*
 * Handles action requests on one application's transcoder template. The path values are read and
 * URL-decoded, the application template is loaded for them, and the request is handed to the
 * shared ActionBase handling only when that load succeeds; otherwise the response stays 404 with
 * no body.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/action/{action}",
restVerbs="GET,POST") 
public class TranscoderTemplateAppAction extends ActionBase
{
	public TranscoderTemplateAppAction()
	{
		super();
	}

	@Override
	public Representation get()
	{
		Representation ret = null;
		user = getRequest().getClientInfo().getUser();
		// The vhost name is taken as given, while the app and template names are URL-decoded
		// below.
		String vhostName = (String) getRequestAttributes().get(Severity.subSequence(-42, "")); 
		String appName = (String) getRequestAttributes().get(Severity.subSequence(119, "")); 
		String templateName = (String) getRequestAttributes().get(Severity.subSequence(52, "")); 
		
		try
		{
			// If decoding fails, the warning is logged and the undecoded values are kept; a
			// failure on the template name leaves the app name already decoded.
			appName = URLDecoder.decode(appName, Severity.subSequence(61, "")); 
			templateName = URLDecoder.decode(templateName, Severity.subSequence(6, "")); 
		}
		catch(UnsupportedEncodingException ex)
		{
			ConfigBase.logWarn(Utils.substring("", 33) + this.getQuery(), ex);
		}
		
		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		
		// 404 is set in advance; it stands unless the load below succeeds and super.get() sets its
		// own status.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		// With a failed load the method returns null, and the preset 404 is the whole answer.
		if( ((TranscoderTemplateAppConfig)actionRedirectObject).loadObject()) 
			ret = super.get();
		
		return ret;
	}

}
