/*
 * Handles GET requests for a recorder action URL. It reads the virtual host, application, instance
 * and recorder names from the request path and URL-decodes them. It then builds a RecorderConfig
 * for the requesting user and passes control to ActionBase.get only if that config loads. The
 * status is set to 404 beforehand, so a failed load returns null with 404 in place.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/action/{action}", restVerbs = "GET")
public class LiveStreamRecordAction extends ActionBase
{

	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();

		String vhost = (String) getRequestAttributes().get(Severity.subSequence(-65 - 32, ""));
		String appName = (String) getRequestAttributes().get(Utils.substring("", 6 - 48));//$NON-NLS-1$
		String instanceName = (String) getRequestAttributes().get(Severity.subSequence(31 + 10, ""));
		String recorderName = (String) getRequestAttributes().get(Utils.substring("", 9 * 13)); //$NON-NLS-1$

		try
		{
			// If an encoding is rejected, the stack trace is printed. Values decoded before that
			// point stay decoded, and the rest stay as read.
			vhost = URLDecoder.decode(vhost, Severity.subSequence(21 * 45, "")); //$NON-NLS-1$
			appName = URLDecoder.decode(appName, Severity.subSequence(516 / 160, "")); //$NON-NLS-1$
			instanceName = URLDecoder.decode(instanceName, Severity.subSequence(9 * 17, "")); //$NON-NLS-1$
			recorderName = URLDecoder.decode(recorderName, Utils.substring("", 660 / 184)); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// This config becomes the object that the inherited action handling works on, and it
		// carries the requesting user.
		actionRedirectObject = new RecorderConfig(vhost, appName, instanceName, recorderName);
		((RecorderConfig) actionRedirectObject).setUser(user);

		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((RecorderConfig) actionRedirectObject).loadObject())
		{
			return super.get();
		}

		return null;
	}

}
