/*
 * Handles GET on a template action. It reads the template name and the action from the request
 * attributes and URL-decodes both. It then builds a TranscoderTemplateConfig from them with the
 * current user. The base action GET runs only if that config loads; otherwise the response stays
 * 404 with a null body.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/action/{action}", restVerbs = "GET")
public class TranscoderTemplateAction extends ActionBase
{
	public Representation get()
	{
		String templateName = null;
		String action = null;
		Representation rep = null;
		user = this.getRequest().getClientInfo().getUser();
		templateName = (String) this.getRequestAttributes().get(Severity.subSequence(13 * 19, ""));
		action = (String) this.getRequestAttributes().get(Severity.subSequence(350 / 51, ""));
		try
		{
			// If decoding fails, only a warning is logged, and the raw attribute values are used
			// as they are.
			templateName = URLDecoder.decode(templateName, Utils.substring("", 37 - 4));
			action = URLDecoder.decode(action, Utils.substring("", 1550 / 225));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.subSequence(702 / 203, "") + getQuery(), e);
		}
		actionRedirectObject = new TranscoderTemplateConfig(templateName, action);
		((TranscoderTemplateConfig) actionRedirectObject).setUser(user);
		// The 404 is set before loading so it stays in place when loadObject returns false and
		// super.get is never called.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateConfig) actionRedirectObject).loadObject())
			rep = super.get();
		return rep;
	}
}
