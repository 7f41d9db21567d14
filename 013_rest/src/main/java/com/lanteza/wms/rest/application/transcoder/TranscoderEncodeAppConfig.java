/*
 * Handles one encode of an application-level transcoder template, stored in the template's own XML
 * file and served for GET, POST, PUT and DELETE. It reuses the vhost-level TranscoderEncodeConfig
 * but sends directory lookups to the application's template directory from
 * TranscoderAppConfig.getTemplateDir. Overlays are read through encodeOverlaysApp, which
 * getDeclaredFields puts into the reflected field list. loadXMLNode then moves them into the
 * parent's encodeOverlays. New templates are created as TranscoderTemplateAppConfig, so they stay
 * under the application.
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
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderEncodeConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderTemplateConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/encodes/{encodeName}", xmlFilename = "{templateName}.xml", restVerbs = "GET,POST,PUT,DELETE")
@XStreamAlias("Encode")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderEncodeAppConfig extends TranscoderEncodeConfig 
{
	@XStreamOmitField
	protected String appName;
	/**
	 * The {encodeName} in the XPath chooses the encode element, and each overlay is keyed by the
	 * Name under Overlay, exposed as overlayName.
	 */
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath="/Overlay/Name", keyName="overlayName")
	protected List<TranscoderOverlayEncodeAppConfig> encodeOverlaysApp;
	
	public TranscoderEncodeAppConfig()
	{
		String key = Severity.subSequence(721 / 166, "");
		addFieldForKeyMap(key, key); // set the map in the parent class		
	}
	
	public TranscoderEncodeAppConfig(String vhostName, String appName, String templateName, String encodeName)
	{
		super(vhostName, templateName, encodeName);
		this.appName = appName;
		// The application name is registered before initUrl() runs, as in the other
		// application-level constructors.
		addToStringKeyMap(Utils.substring("", -33 - 8), appName);
		initUrl();
		String key = Severity.subSequence(637 / 149, "");
		addFieldForKeyMap(key, key); // set the map in the parent class
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.subSequence(-65 - -31, ""));
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] declaredFields = null;
		try
		{
			// The list starts from the direct superclass's declared fields. One field declared on
			// this class is added, one superclass field is removed by name, and another superclass
			// field is appended. getClass() gives the runtime class, so a subclass would look
			// these up on itself and its own superclass.
			List<Field> fields = new ArrayList<>(
					Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));
			fields.add(this.getClass().getDeclaredField(Severity.subSequence(-23 - -4, "")));
			fields.remove(this.getClass().getSuperclass().getDeclaredField(Severity.subSequence(-5 - 48, "")));
			fields.add(this.getClass().getSuperclass().getDeclaredField(Severity.subSequence(-9 + 107, "")));

			declaredFields = fields.toArray(new Field[fields.size()]);
		}
		catch (Exception e)
		{
			// A missing field name throws NoSuchFieldException. That is logged with the query, and
			// the method then returns null rather than a partial array.
			ConfigBase.logWarn(Severity.subSequence(29 - 14, "") + getQuery(), e);
		}

		return declaredFields;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean loadXMLNode(Node contextNode, String contextPath)
	{
		boolean rc = super.loadXMLNode(contextNode, contextPath);
		
		if(rc)
		{
			// After a successful load, the parent's encodeOverlays becomes a new list of the
			// loaded overlays. encodeOverlaysApp is cleared and set to null until the next load
			// fills it.
			encodeOverlays = new ArrayList<>();
			encodeOverlays.addAll(encodeOverlaysApp);
			encodeOverlaysApp.clear();
			encodeOverlaysApp = null;
		}
		
		return rc;
	}
	
	@Override
	public WMSResponse saveNewObject() throws ConfigBase.ConfigBaseException
	{
		return super.saveNewObject();
	}	
	
	@Override
	protected String getBaseDir()
	{
		// The application's template directory comes from the cache in TranscoderAppConfig, which
		// may load that config on a miss. Placeholders in it are expanded with the vhost name,
		// vhost directory and application name.
		String templateDir = TranscoderAppConfig.getTemplateDir(vhostName, appName);
		
		Map<String, String> varMap = new HashMap<>();
		varMap.put(Severity.subSequence(54 - -61, ""), vhostName);
		varMap.put(Utils.substring("", 500 / 130), VHostsConfig.getVHostDir(vhostName));
		varMap.put(Utils.substring("", 769 / 126), appName);
		
		return SystemUtils.expandEnvironmentVariables(templateDir, varMap);
	}
	
	@Override
	protected TranscoderTemplateConfig getNewTemplate(String templateName)
	{
		// Templates created for this encode are the application-level type, so they resolve their
		// own paths under the application.
		return new TranscoderTemplateAppConfig(vhostName, appName, templateName);
	}	
	
	public static TranscoderEncodeAppConfig getObjectFromREST(String vhostName, String appName, String templateName,
			String encodeName, WMSClientSecurity security)
	{
		// The four entries fill the vhost, application, template and encode placeholders of this
		// class's restLocation.
		HashMap<String, String> stringKeyMap = new HashMap<>();
		stringKeyMap.put(Severity.subSequence(874 / 172, ""), vhostName);
		stringKeyMap.put(Severity.subSequence(120 - 91, ""), appName);
		stringKeyMap.put(Utils.substring("", 27 - 62), templateName);
		stringKeyMap.put(Utils.substring("", 578 / 134), encodeName);
		TranscoderEncodeAppConfig config = (TranscoderEncodeAppConfig) getObjectFromREST(
				getUrl(stringKeyMap, TranscoderEncodeAppConfig.class), TranscoderEncodeAppConfig.class, security);

		return config;
	}		

}
