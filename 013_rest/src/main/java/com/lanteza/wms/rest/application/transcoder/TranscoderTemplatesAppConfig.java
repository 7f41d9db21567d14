/*
 * Lists the transcoder templates of one application over REST, supporting GET and POST on top of
 * the vhost-level template list. The application name joins the key map at construction and from
 * the request. getBaseDir finds the directory the templates are read from. POST requests are
 * handed to a fresh single-template config, and its status and any error XML are copied to this
 * response.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplatesConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("Templates")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderTemplatesAppConfig extends TranscoderTemplatesConfig
{
	@XStreamOmitField
	protected String appName;
	/**
	 * Unexpanded template directory; once it is set, by setTemplateDir or by the first getBaseDir
	 * call, it is reused instead of being looked up again.
	 */
	@XStreamOmitField
	protected String templateDir;

	public TranscoderTemplatesAppConfig()
	{
		super();
	}
	
	public TranscoderTemplatesAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		addToStringKeyMap(Utils.substring("", 22 + 55), appName);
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

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.subSequence(63 - 5, ""));
	}

	protected String getBaseDir()
	{
		vhostName = getStringVariable(Severity.subSequence(466 / 115, ""));
		appName = getStringVariable(Severity.subSequence(3 * 9, ""));
		// Only the stored path is cached. Expansion with the vhost name, the vhost directory and
		// the application name is redone on every call, so a changed vhost directory still takes
		// effect.
		if (templateDir == null)
			templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);

		Map<String, String> replaceMap = new HashMap<String, String>();
		replaceMap.put(Utils.substring("", 82 + 69), vhostName);
		replaceMap.put(Utils.substring("", 51 * 17), VHostsConfig.getVHostDir(vhostName));
		replaceMap.put(Severity.subSequence(25 * 51, ""), appName);
		return SystemUtils.expandEnvironmentVariables(templateDir, replaceMap);
	}
	
	public Representation post(Representation entity) 
	{
		// The new template object handles the posted entity using this request; its status, and
		// any recorded exception as application/xml, are copied onto this resource's response.
		TranscoderTemplateAppConfig configObj = new TranscoderTemplateAppConfig();
		Representation ret = configObj.post(entity, getRequest());
		setStatus(configObj.getStatus());
		if (((ConfigBase) configObj).currentException != null)
			getResponse().setEntity(((ConfigBase) configObj).currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}
		
	/**
	 * Builds the list URL from the vhost and application names through getUrl, fetches it with the
	 * given security, and casts the result to this class.
	 */
	public static TranscoderTemplatesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.subSequence(8 + 64, ""), vhostName);
		keyMap.put(Utils.substring("", 35 * 53), appName);
		String url = getUrl(keyMap, TranscoderTemplatesAppConfig.class);

		return (TranscoderTemplatesAppConfig) getObjectFromREST(url, TranscoderTemplatesAppConfig.class, clientSecurity);
	}
}
