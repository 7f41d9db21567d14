/*
 * Exposes an application's DVR settings as a REST resource that supports GET and PUT, with XStream
 * element names and Jackson JSON names on each field. Most fields are tied to Application.xml by
 * their WMSXMLProperty or WMSXMLVariable annotations. licenseType and inUse are filled in from the
 * thread's server status while the XML loads. Saving first resets vhost and appName from stored
 * variables and refreshes the application info cache, then hands off to the base save.
 * getObjectFromREST builds the URL from vhost and appName and fetches the object through the base
 * client call.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.ApplicationsConfig;
import com.lanteza.wms.rest.server.ServerStatusConfig;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@XStreamAlias("DVR")
@WMSConfig(restVerbs="GET,PUT", restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr", xmlFilename="Application.xml")
@JsonAutoDetect(JsonMethod.NONE)
public class DVRConfig extends ApplicationConfigBase
{
	/**
	 * Has no WMSXML annotation, so it is not read from Application.xml. loadXMLNode sets it from
	 * the server status.
	 */
	@XStreamAlias("LicenseType")
	@JsonProperty(value="licenseType")
	protected String licenseType;
	/**
	 * Like licenseType, this is set in loadXMLNode from the server status and is not bound to the
	 * XML file.
	 */
	@XStreamAlias("InUse")
	@JsonProperty(value="inUse")
	protected boolean inUse;
	/**
	 * Sits under the Manager root, not under DVR, and defaults to false when the property is
	 * absent.
	 */
	@XStreamAlias("DVREnable")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVREnable", defaultValue="false")
	@JsonProperty(value="dvrEnable")
	protected boolean dvrEnable;
	/**
	 * This field and the next four are bound to the text content of child elements of
	 * /Root/Application/DVR by xpath, not stored as named properties.
	 */
	@XStreamAlias("Recorders")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Recorders/text()")
	@JsonProperty(value="recorders")
	protected String recorders;
	@XStreamAlias("Store")
	@WMSXMLVariable(xpath="/Root/Application/DVR/Store/text()")
	@JsonProperty(value="store")
	protected String store;
	@XStreamAlias("WindowDuration")
	@WMSXMLVariable(xpath="/Root/Application/DVR/WindowDuration/text()")
	@JsonProperty(value="windowDuration")
	protected int windowDuration;
	@XStreamAlias("StorageDir")
	@WMSXMLVariable(xpath="/Root/Application/DVR/StorageDir/text()")
	@JsonProperty(value="storageDir")
	protected String storageDir;
	@XStreamAlias("ArchiveStrategy")
	@WMSXMLVariable(xpath="/Root/Application/DVR/ArchiveStrategy/text()")
	@JsonProperty(value="archiveStrategy")
	protected String archiveStrategy;
	/**
	 * This is a Manager-level property, like dvrEnable.
	 */
	@XStreamAlias("DVROnlyStreaming")
	@WMSXMLProperty(root="/Root/Application/Manager", name="DVROnlyStreaming", defaultValue="false")
	@JsonProperty(value="dvrOnlyStreaming")
	protected boolean dvrOnlyStreaming;
	/**
	 * Defaults to true, while the other boolean properties in this class default to false.
	 */
	@XStreamAlias("StartRecordingOnStartup")
	@WMSXMLProperty(root="/Root/Application/DVR", name="startRecordingOnStartup", defaultValue="true")
	@JsonProperty(value="startRecordingOnStartup")
	protected boolean startRecordingOnStartup;
	@XStreamAlias("DVREncryptionSharedSecret")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrEncryptionSharedSecret", defaultValue="")
	@JsonProperty(value="dvrEncryptionSharedSecret")
	protected String dvrEncryptionSharedSecret;
	@XStreamAlias("DVRMediaCacheEnabled")
	@WMSXMLProperty(root="/Root/Application/DVR", name="dvrMediaCacheEnabled", defaultValue="false")
	@JsonProperty(value="dvrMediaCacheEnabled")
	protected boolean dvrMediaCacheEnabled;
	@XStreamAlias("HTTPRandomizeMediaName")
	@WMSXMLProperty(root="/Root/Application/DVR", name="httpRandomizeMediaName", defaultValue="false")
	@JsonProperty(value="httpRandomizeMediaName")
	protected boolean httpRandomizeMediaName;

	public DVRConfig()
	{
		super();
	}

	public DVRConfig(String vhost, String appName)
	{
		super(vhost, appName);
	}
	
	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	public boolean isInUse()
	{
		return inUse;
	}

	public void setInUse(boolean inUse)
	{
		this.inUse = inUse;
	}
	
	public boolean isDvrEnable()
	{
		return dvrEnable;
	}

	public void setDvrEnable(boolean dvrEnable)
	{
		this.dvrEnable = dvrEnable;
	}

	public String getRecorders()
	{
		return recorders;
	}

	public void setRecorders(String recorders)
	{
		this.recorders = recorders;
	}

	public String getStore()
	{
		return store;
	}

	public void setStore(String store)
	{
		this.store = store;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public boolean isDvrOnlyStreaming()
	{
		return dvrOnlyStreaming;
	}

	public void setDvrOnlyStreaming(boolean dvrOnlyStreaming)
	{
		this.dvrOnlyStreaming = dvrOnlyStreaming;
	}

	public boolean isStartRecordingOnStartup()
	{
		return startRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean startRecordingOnStartup)
	{
		this.startRecordingOnStartup = startRecordingOnStartup;
	}

	public String getDvrEncryptionSharedSecret()
	{
		return dvrEncryptionSharedSecret;
	}

	public void setDvrEncryptionSharedSecret(String dvrEncryptionSharedSecret)
	{
		this.dvrEncryptionSharedSecret = dvrEncryptionSharedSecret;
	}

	public boolean isDvrMediaCacheEnabled()
	{
		return dvrMediaCacheEnabled;
	}

	public void setDvrMediaCacheEnabled(boolean dvrMediaCacheEnabled)
	{
		this.dvrMediaCacheEnabled = dvrMediaCacheEnabled;
	}

	public boolean isHttpRandomizeMediaName()
	{
		return httpRandomizeMediaName;
	}

	public void setHttpRandomizeMediaName(boolean httpRandomizeMediaName)
	{
		this.httpRandomizeMediaName = httpRandomizeMediaName;
	}

	/**
	 * Adds no DVR-specific rules; validity is decided entirely by the base class.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// vhost and appName are overwritten from stored string variables before anything else, so
		// the cache update and the base save both use these values rather than the constructor's.
		this.vhost = getStringVariable(Severity.subSequence(-24 - -39, ""));
		this.appName = getStringVariable(Utils.substring("", 1283 / 236));
		
		// The cache is refreshed before super.saveObject runs, so it already holds this object
		// even if the save then throws.
		ApplicationsConfig.updateAppplicationInfoCache(this.vhost, this.appName, this);
		return super.saveObject();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String name)
	{		
		try
		{
			// Probes for a class by name. If the class is absent, the catch skips the license
			// lookup, leaving licenseType null and inUse false on a fresh object, but the XML
			// still loads below.
			Class.forName(Severity.subSequence(49 + 119, ""));
			// Server status is taken from a per-thread object, so it reflects whatever was stored
			// for the current thread.
			ServerStatusConfig serverStatusConfig = ServerStatusConfig.getThreadLocalObject();
			// A licensed server supplies its own license type; otherwise a fixed string from Utils
			// is stored instead.
			if(serverStatusConfig.isDvrLicensed())
				licenseType = serverStatusConfig.getLicenseType();
			else
				licenseType = Utils.substring("", 15 - 44);
			inUse = serverStatusConfig.isDvrInUse();
		}
		catch (ClassNotFoundException e)
		{
			
		}
		
		// Runs on both paths, so the XML-bound fields load whether or not the license lookup
		// happened.
		return super.loadXMLNode(node, name);
	}

	public static DVRConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		// The two keys fill the placeholders of the restLocation template when getUrl builds the
		// request path.
		HashMap<String, String> urlVariables = new HashMap<String, String>();
		urlVariables.put(Utils.substring("", 88 + 59), vhost);
		urlVariables.put(Utils.substring("", 94 + 61), appName);
		
		return (DVRConfig)getObjectFromREST(getUrl(urlVariables, DVRConfig.class), DVRConfig.class, security);
	}
}
