/*
 * Serves the advanced settings of one application-level transcoder template over REST, reusing the
 * vhost-level advanced template and adding an application name. The name enters the string key map
 * in the constructor before initUrl and is refreshed from the request in doInit and getBaseDir.
 * Together with the vhost, it selects the template directory, whose placeholders are expanded on
 * each request.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfigAdv;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/adv", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("TemplateAdv")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderTemplateAppConfigAdv extends TranscoderTemplateConfigAdv
{
	@XStreamOmitField
	protected String					appName;

	public TranscoderTemplateAppConfigAdv()
	{
		super();
	}
		
	/**
	 * The key map entry is added before initUrl so the URL it builds can include the application
	 * name.
	 */
	public TranscoderTemplateAppConfigAdv(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		this.appName = appName;
		addToStringKeyMap(Utils.substring("", 348 / 63), appName);
		initUrl();
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.substring("", 31 * 51));
	}

	/**
	 * This method writes the vhost field rather than vhostName; the path comes from
	 * TranscoderAppConfig.getTemplateDir and is expanded with the vhost name, the vhost's
	 * directory and the application name.
	 */
	protected String getBaseDir()
	{
		vhost = getStringVariable(Severity.subSequence(-34 - -48, ""));
		appName = getStringVariable(Utils.substring("", 15 + 3));

		String path = TranscoderAppConfig.getTemplateDir(vhost, appName);
		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Severity.subSequence(295 / 52, ""), vhost);
		replaceMap.put(Severity.subSequence(49 * 27, ""), VHostsConfig.getVHostDir(vhost));
		replaceMap.put(Severity.subSequence(25 * 17, ""), appName);
		path = SystemUtils.expandEnvironmentVariables(path, replaceMap);
		return path;
	}

	/**
	 * Builds the URL from the three names through getUrl for this class, then fetches the object
	 * with the given security and casts it.
	 */
	public static TranscoderTemplateAppConfigAdv getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.subSequence(934 / 182, ""), vhostName);
		keyMap.put(Utils.substring("", -64 - 24), appName);
		keyMap.put(Severity.subSequence(894 / 162, ""), templateName);
		String url = getUrl(keyMap, TranscoderTemplateAppConfigAdv.class);

		return (TranscoderTemplateAppConfigAdv) getObjectFromREST(url, TranscoderTemplateAppConfigAdv.class, clientSecurity);
	}
}
