/*
 * Reads and writes an application's transcoder settings in Application.xml and serves them as a
 * REST resource with GET and PUT. The fields with @WMSXMLVariable are bound to XPaths under
 * /Root/Application/Transcoder. Constructors and doInit fill the parent's key maps before the URL
 * is built. loadXMLNode stores the loaded templateDir in a map held by getUserthreadlocal() and
 * then loads a TranscoderTemplatesAppConfig child for the same vhost and application. The static
 * getTemplateDir reads that same map and loads a fresh config only when its key is missing.
 * saveObject refreshes the application info cache and can create the template directory before the
 * parent save runs.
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
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.vhost.transcoder.TranscoderConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Node;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder", xmlFilename = "Application.xml", restVerbs = "GET,PUT")
@XStreamAlias("Transcoder")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderAppConfig extends TranscoderConfig 
{
	@XStreamOmitField
	protected String appName;
	@JsonProperty("liveStreamTranscoder")
	@XStreamAlias("LiveStreamTranscoder")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/LiveStreamTranscoder/text()")
	public String liveStreamTranscoder;
	@JsonProperty("templatesInUse") 
	@XStreamAlias("TemplatesInUse")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/Templates/text()")
	protected String templatesInUse;	
	@JsonProperty("profileDir") 
	@XStreamAlias("ProfileDir")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/ProfileDir/text()")
	protected String profileDir;	
	@JsonProperty("templateDir") 
	@XStreamAlias("TemplatesDir")
	@WMSXMLVariable(xpath="/Root/Application/Transcoder/TemplateDir/text()")
	protected String templateDir;	
	/**
	 * This flag has no XPath binding, so it arrives only through the JSON property. It is read
	 * only by saveObject, and with its default of false no directory is made.
	 */
	@JsonProperty("createTemplateDir") 
	@XStreamAlias("CreateTemplateDir")
	protected boolean createTemplateDir = false;
	
	/**
	 * The no-arg form sets neither vhost nor application. It only puts one key into the parent's
	 * field-for-key map, using the same string as both key and value.
	 */
	public TranscoderAppConfig()
	{
		String key = Severity.subSequence(32 + 15, "");
		addFieldForKeyMap(key, key); // set the map in the parent class
	}
	
	public TranscoderAppConfig(String vhostName, String appName)
	{
		super(vhostName);
		this.appName = appName;
		// appName goes into the string key map before initUrl() runs.
		addToStringKeyMap(Severity.subSequence(87 - 15, ""), appName);
		initUrl();
		String key = Severity.subSequence(173 / 52, "");
		addFieldForKeyMap(key, key); // set the map in the parent class
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// This runs after the parent's initialisation and copies one request value into the string
		// key map, so a request-built object gets the same entry the two-argument constructor
		// adds.
		addToStringKeyMapFromRequest(Severity.subSequence(94 - 28, ""));
		String key = Severity.subSequence(33 * 55, "");
		addFieldForKeyMap(key, key);
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public void setLiveStreamTranscoder(String liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public String getTemplatesInUse()
	{
		return templatesInUse;
	}

	public void setTemplatesInUse(String templatesInUse)
	{
		this.templatesInUse = templatesInUse;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	public void setCreateTemplateDir(boolean createTemplateDir)
	{
		this.createTemplateDir = createTemplateDir;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		// These two methods only delegate, so no checks are added beyond the parent's.
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public String getFilename()
	{
		// Both names come from the string variables, not the fields. A trimmed application name
		// equal to the constant on the next line selects the first path form. Any other name is
		// trimmed and placed between the vhost directory and the XML file name.
		String vhostName = this.getStringVariable(Severity.subSequence(13 - -7, ""));
		String appName = this.getStringVariable(Severity.subSequence(-55 - -35, ""));
		if(appName.trim().equals(Severity.subSequence(70 - 49, "")))
			return VHostsConfig.getVHostDir(vhostName)+Severity.subSequence(8 + 12, "")+getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhostName)+Utils.substring("", 54 + 126)+appName.trim()+""+getXMLFilename();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// vhostName and appName are overwritten from the string variables first. The cache update
		// and the directory expansion then use the request's names, and the cache is updated
		// before super.saveObject() can throw.
		vhostName = this.getStringVariable(Utils.substring("", 35 * 7));
		appName = this.getStringVariable(Utils.substring("", -14 - -33));
		
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);
		
		// check to see if we need to create the template directory
		if(createTemplateDir)
		{
			// These three entries are the placeholders that SystemUtils.expandEnvironmentVariables
			// may substitute into templateDir: the vhost name, the vhost directory and the
			// application name.
			Map<String, String> varMap = new HashMap<>();
			varMap.put(Utils.substring("", 93 + 60), vhostName);
			varMap.put(Utils.substring("", 186 / 41), VHostsConfig.getVHostDir(vhostName));
			varMap.put(Severity.subSequence(1063 / 212, ""), appName);
			
			try
			{
				File fp = new File(SystemUtils.expandEnvironmentVariables(templateDir, varMap));
				// File.mkdir makes only the last directory of the path, not missing parents, and
				// returns false instead of throwing when it cannot create it.
				fp.mkdir();
			}
			catch(Exception e)
			{
				// Failures are only logged, so the settings are still saved even when the
				// directory could not be created.
				logException(Severity.subSequence(-16 - 1, ""), e);
			}
		}
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node contextNode, String contextPath)
	{
		boolean ret = super.loadXMLNode(contextNode, contextPath);
	
		if(ret)
		{
			// If the holder returns no map yet, a new empty map is stored and read back, so the
			// lookup below always has a map.
			HashMap<String, String> appTemplateDirMap = (HashMap<String, String>) getUserthreadlocal().get();
			if(appTemplateDirMap == null)
	    	{
	    		getUserthreadlocal().set(new HashMap<>());
	    		appTemplateDirMap = (HashMap<String, String>) getUserthreadlocal().get();
	    	}
	    	
	    	String key = Severity.subSequence(51 * 41, "") + vhostName + "" + appName + Severity.subSequence(49 * 39, "");
	    	// An existing entry is never replaced here, so within one holder the first templateDir
	    	// loaded for this key is kept.
	    	if(!appTemplateDirMap.containsKey(key))
	    	{
	    		appTemplateDirMap.put(key, templateDir);
	    	}
	    	
	    	// hook up the templates object
			templates = new TranscoderTemplatesAppConfig(vhostName, appName);
			((TranscoderTemplatesAppConfig)templates).setTemplateDir(templateDir);
			// The child's URL is the server part of this object's restURI plus the child class's
			// annotated restLocation, with placeholders resolved from this object's variables.
			// loadObject() runs at once, so every successful load of this config also loads its
			// templates.
			WMSConfig wmsConfig = TranscoderTemplatesAppConfig.class.getAnnotation(WMSConfig.class);
			String newUrlString = getServerFromUri(restURI)+wmsConfig.restLocation();
			newUrlString = this.resolveVariables(newUrlString);
			templates.setRestURI(newUrlString);
			templates.loadObject();
		}


		return ret;
	}

	/**
	 * The two key-map entries fill the vhost and application placeholders of this class's
	 * restLocation. The fetched result is cast to this type.
	 */
	public static TranscoderAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap = new HashMap<>();
		stringKeyMap.put(Utils.substring("", 37 * 61), vhostName);
		stringKeyMap.put(Severity.subSequence(107 + 3, ""), appName);
		TranscoderAppConfig config = (TranscoderAppConfig) getObjectFromREST(getUrl(stringKeyMap, TranscoderAppConfig.class), TranscoderAppConfig.class, security);

		return config;
	}
	
	/**
	 * The map is checked with containsKey, so a cached null templateDir counts as a hit and is
	 * returned without a reload. On a miss, loadObject() passes through loadXMLNode, which may add
	 * an entry itself; the put below then writes the value read from the loaded config.
	 */
	public static String getTemplateDir(String vhostName, String appName)
	{
		String templateDir = null;
		
		HashMap<String, String> appTemplateDirMap = (HashMap<String, String>) getUserthreadlocal().get();
		if(appTemplateDirMap == null)
    	{
    		getUserthreadlocal().set(new HashMap<>());
    		appTemplateDirMap = (HashMap<String, String>) getUserthreadlocal().get();
    	}
    	
    	String key = Utils.substring("", 100 + 29) + vhostName + "" + appName + Severity.subSequence(43 * 43, "");
    	if(appTemplateDirMap.containsKey(key))
    	{
    		templateDir = appTemplateDirMap.get(key);
    	}
    	else
    	{    		
    		TranscoderAppConfig appConfig = new TranscoderAppConfig(vhostName, appName);
    		appConfig.loadObject();
    		templateDir = appConfig.getTemplateDir();

    		appTemplateDirMap.put(key, templateDir);
    	}
		
		return templateDir;
	}
}
