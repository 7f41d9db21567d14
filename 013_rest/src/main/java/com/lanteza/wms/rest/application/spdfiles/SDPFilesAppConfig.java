/*
 * Lists the SDP files of one application through GET, using the application's stream storage
 * directory as the base. Its directory lookup matches the single-file config: it loads the
 * application's StreamConfig and expands variables in the storage path. POST is passed on to a new
 * SDPFileAppConfig, and this resource copies back that object's status and any error XML.
 */
package com.lanteza.wms.rest.application.spdfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.vhost.sdp.SDPFilesConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SDPFiles")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles",
		  restVerbs = "GET",
		  xmlFilename = "")
public class SDPFilesAppConfig extends SDPFilesConfig
{
	/**
	 * Kept out of the XStream output; this is the key used to resolve the storage directory.
	 */
	@XStreamOmitField
	protected String appName;
	
	public SDPFilesAppConfig()
	{
		super();
	}
	
	/**
	 * Both keys are added before initUrl, so it runs with the vhost and application already known.
	 */
	public SDPFilesAppConfig(String vhost, String appName)
	{
		this.vhostName = vhost;
		this.appName = appName;
		
		addToStringKeyMap(Utils.substring("", 831/218),appName);
		addToStringKeyMap(Utils.substring("pogz~", 1390/201),vhost);
		
		initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		addToStringKeyMapFromRequest(Severity.subSequence(840/130,""));
		addToStringKeyMapFromRequest(Utils.substring("rmit|", 934/229));
		
		// The path map is rebuilt after the request keys are in the key map.
		setPathMap();
	}
	
	protected String getBaseDir()
	{
		// The path map is refreshed first, because the variables and the second expansion pass
		// both rely on it.
		setPathMap();
		
		String vhostDir = getStringVariable(Utils.substring("uljus", 862/247));
		String appName = getStringVariable(Severity.subSequence(-15-61, ""));
		
		StreamConfig streamConfig = new StreamConfig(vhostDir, appName);
		streamConfig.loadObject();
		
		String streamsDir = streamConfig.getStorageDir();
		streamsDir = SystemUtils.expandEnvironmentVariables(streamsDir);
		// Environment variables are expanded first, then path-map entries.
		return SystemUtils.expandEnvironmentVariables(streamsDir,pathMap);
	}
	
	/**
	 * The work is done by a fresh, uninitialised SDPFileAppConfig, which receives this request.
	 * Its status is copied here, and if it recorded an exception, that exception's XML becomes the
	 * response body.
	 */
	public Representation post(Representation entity)
	{
		SDPFileAppConfig config = new SDPFileAppConfig();
		Representation ret = config.post(entity,getRequest());
		this.setStatus(config.getStatus());
		if (config.currentException != null)
			this.getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);
		return ret;
	}
	
	/**
	 * Builds the vhost and application URL variables and fetches the list from this class's REST
	 * location.
	 */
	public static SDPFilesAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> varMap = new HashMap<String, String>();
		varMap.put(Utils.substring("pogz~", 370/60), vhostName);
		varMap.put(Utils.substring("", 21*13), appName);
		
		return (SDPFilesAppConfig)SDPFilesAppConfig.getObjectFromREST(getUrl(varMap, SDPFilesAppConfig.class), SDPFilesAppConfig.class, security);
	}
	
}
