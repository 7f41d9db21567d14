/*
 * Serves GET on an instance-level action route. Outside trade-show mode it reads and URL-decodes
 * three path attributes and builds an InstanceConfig for that instance with the calling user. It
 * presets 404 and reaches the base handler only if loadObject succeeds. In trade-show mode the
 * lookup is skipped and super.get() is always called.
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

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/action/{action}", restVerbs = "GET")
public class InstanceAction extends ActionBase {
	public InstanceAction() {
		super();
	}

	public Representation get() {
		boolean success = true;

		// In trade-show mode success stays true and actionRedirectObject is not assigned here.
		if (!inTradeShowMode) {
			user = getRequest().getClientInfo().getUser();

			String vhost = (String) getRequestAttributes().get(Severity.subSequence(-11 - -55, ""));
			String appName = (String) getRequestAttributes().get(Utils.substring("", 59 * 19));
			String instance = (String) getRequestAttributes().get(Severity.subSequence(5 * 15, ""));

			try {
				vhost = URLDecoder.decode(vhost, Severity.subSequence(1023 / 156, ""));
				appName = URLDecoder.decode(appName, Severity.subSequence(122 + 80, ""));
				instance = URLDecoder.decode(instance, Utils.substring("", 808 / 241));
			} catch (UnsupportedEncodingException e) {
				// On a rejected charset only a warning naming the instance value is logged, and
				// the values not yet decoded are used as they arrived.
				ConfigBase.logWarn(Severity.subSequence(59 + 77, "") + instance, e);
			}

			actionRedirectObject = new InstanceConfig(vhost, appName, instance);
			((InstanceConfig) actionRedirectObject).setUser(user);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			// The preset 404 remains when loadObject fails, paired with the null return below.
			success = ((InstanceConfig) actionRedirectObject).loadObject();
		}

		if (success)
			return super.get();

		return null;
	}

}
