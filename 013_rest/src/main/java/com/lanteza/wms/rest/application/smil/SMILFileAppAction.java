/*
 * Serves the action endpoint for one SMIL file of an application. It reads and URL-decodes the
 * virtual host, application and file name from the request, and refuses any file name that is not
 * a single plain name. It then loads the matching SMILFileAppConfig and hands the request to
 * ActionBase.get only when that load succeeds.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILFiles")
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}/action/{action}", restVerbs="GET,POST")
public class SMILFileAppAction extends ActionBase {
	
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();			
		String vhostName = (String) getRequestAttributes().get(Utils.substring("", 1252 / 246));
		String appName = (String) getRequestAttributes().get(Severity.subSequence(-16 - 39, ""));
		String smilFileName = (String) getRequestAttributes().get(Utils.substring("", -37 - -31));
		
		try
		{
			// If the named encoding is unsupported, a warning with the query is logged and the
			// undecoded values are used as they are.
			vhostName = URLDecoder.decode(vhostName,Severity.subSequence(87 - 2, ""));
			appName = URLDecoder.decode(appName,Severity.subSequence(-17 - -21, ""));
			smilFileName = URLDecoder.decode(smilFileName,Utils.substring("", 21 + 91));
		}
		catch(UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.substring("", 21 * 59) + getQuery(), e);
		}		
		
		if (!isPlainFileName(smilFileName))
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		
		this.actionRedirectObject = new SMILFileAppConfig(vhostName,appName,smilFileName);
		((SMILFileConfig)this.actionRedirectObject).setUser(user);			
		// The status is set to 404 before loading, so a failed load returns null with that status;
		// super.get() runs only after a successful load.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if(((SMILFileConfig)this.actionRedirectObject).loadObject())
			return super.get();
		return null;
	}
	
	/**
	 * Accepts a name only if it is non-empty, contains no forward or backward slash and is
	 * unchanged by File.getName. For example, "intro.smil" passes, while "sub/intro.smil" and ""
	 * are rejected.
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
