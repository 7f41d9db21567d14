/*
 * Serves the list of stream name groups for one application's transcoder template, adding an
 * application name to the vhost-level list. GET rebuilds the list from the loaded application
 * template as name-and-link entries, and POST passes the body to a single-group config that
 * creates the group. The app name reaches the key map through the constructor or doInit, and
 * getObjectFromREST fills the URL pattern and fetches a remote copy.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderStreamNameGroupsConfig;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Encodes") 
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/streamnamegroups",
restVerbs="GET,POST", xmlFilename="")
public class TranscoderStreamNameGroupsAppConfig extends TranscoderStreamNameGroupsConfig
{
	@XStreamOmitField
	protected String appName;

	public TranscoderStreamNameGroupsAppConfig()
	{
		super();
		
		// Registers the key field returned by Utils.substring under its own name, matching what
		// the argument constructor does.
		String keyName = Utils.substring("", -13);
		addFieldForKeyMap(keyName, keyName);
	}
	
	public TranscoderStreamNameGroupsAppConfig(String vhostName, String appName, String templateName)
	{
		super(vhostName, templateName);
		
		this.appName = appName;
		// Placed before initUrl() so the URL built there has the application segment available.
		this.addToStringKeyMap(Utils.substring("", 475), appName);
		initUrl();
		
		String keyName = Utils.substring("", -4);
		addFieldForKeyMap(keyName, keyName);
	}

	
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.subSequence(3, "")); 
	}

	@Override
	public boolean loadObject()
	{
		// Loads the whole application template for the same vhost, app and template names; true is
		// returned whatever that load reports.
		TranscoderTemplateAppConfig ctx = new TranscoderTemplateAppConfig(this.vhostName, this.appName, this.templateName);
		ctx.loadObject();
		
		// Clearing first keeps repeated loads from adding the same groups twice.
		this.streamNameGroups.clear();
			
		// Each link is restURI followed directly by the group name; for example, restURI
		// .../streamnamegroups/ and group all give .../streamnamegroups/all.
		for(TranscoderStreamNameGroupConfig s : ctx.getStreamNameGroups())
			this.streamNameGroups.add(new ShortObject(s.groupName, restURI + "" + s.groupName));

		return true;
	}

	
	@Override
	public Representation post(Representation entity)
	{
		// A fresh single-group config handles the body with the current request. Its status
		// becomes this response's status, and a recorded exception replaces the response body with
		// that exception's XML.
		TranscoderStreamNameGroupAppConfig inst = new TranscoderStreamNameGroupAppConfig();
		Representation rep = inst.post(entity, getRequest());
		setStatus(inst.getStatus());

		if(inst.currentException != null)
			getResponse().setEntity(inst.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return rep;
	}

	public static TranscoderStreamNameGroupsAppConfig getObjectFromREST(String vhostName, String appName, String templateName, WMSClientSecurity clientSecurity)
	{
		// The three names fill the placeholders of the REST location; getUrl builds the URI, and
		// ConfigBase fetches the object and it is cast back.
		Map<String,String> map = new HashMap<String,String>();
		map.put(Severity.subSequence(3, ""), vhostName);
		map.put(Severity.subSequence(779, ""), appName);
		map.put(Severity.subSequence(1827, ""), templateName);

		String mappedRestURI = getUrl(map, TranscoderStreamNameGroupsAppConfig.class);
		
		return (TranscoderStreamNameGroupsAppConfig)ConfigBase.getObjectFromREST(mappedRestURI, TranscoderStreamNameGroupsAppConfig.class, clientSecurity);				
	}
}
