/*
 * REST resource that lists a virtual host's applications and creates new ones. A static cache
 * keyed by vhost name, then by application folder name, holds loaded ApplicationConfig objects and
 * is filled once per vhost by initApplicationInfoCache. loadObject rebuilds the sorted list of
 * AppShortObject summaries from that cache. The update and delete helpers let callers replace one
 * entry or patch one of its sub-configurations without reloading. POST is handed to a fresh
 * ApplicationConfig.
 */
package com.lanteza.wms.rest.application;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.application.drm.DRMConfig;
import com.lanteza.wms.rest.application.dvr.DVRConfig;
import com.lanteza.wms.rest.application.modules.ModulesConfig;
import com.lanteza.wms.rest.application.stream.StreamConfig;
import com.lanteza.wms.rest.application.transcoder.TranscoderAppConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Applications")
@WMSConfig(restLocation="/v1/{server}/vhosts/{vhost}/applications", restVerbs="GET,POST", xmlFilename="")
public class ApplicationsConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhost;

	/**
	 * XStream writes each entry as a repeated Application element with no wrapper, and Jackson
	 * writes them as an "applications" array. JsonAutoDetect NONE limits JSON output to annotated
	 * members.
	 */
	@JsonProperty("applications")
	@XStreamImplicit(itemFieldName="Application")
	private List<AppShortObject> applications = new ArrayList<AppShortObject>();

	/**
	 * Static, so all instances share it. It is only filled when a vhost is first requested; later
	 * changes reach it only through the update and delete helpers.
	 */
	@XStreamOmitField
	protected static HashMap<String, HashMap<String, ApplicationConfig>> applicationInfoCache = new HashMap<String, HashMap<String, ApplicationConfig>>();

	public ApplicationsConfig()
	{
	}

	public ApplicationsConfig(String vhost)
	{
		this.vhost = vhost;
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.subSequence(184, ""));
		this.vhost = getStringVariable(Severity.subSequence(17, ""));
	}

	public List<AppShortObject> getApplicationsList()
	{
		return this.applications;
	}

	public void setApplicationsList2(List<AppShortObject> applications)
	{
		this.applications = applications;
	}

	@Override
	public String getFilename()
	{
		// The listing is not backed by a single file; loadObject builds it from the cache.
		return null;
	}

	@Override
	public boolean loadObject()
	{
		// Falls back to the request variable when the object was built without a vhost and doInit
		// did not set one.
		if (this.vhost == null)
		{
			this.vhost = getStringVariable(Severity.subSequence(6, "pogz~"));
		}
		initApplicationInfoCache(vhost);
		applications.clear();
		// Null when the vhost could not be found while initializing the cache; the list is then
		// left empty and false is returned.
		HashMap appInfos = applicationInfoCache.get(vhost);
		if (appInfos == null)
			return false;

		// The keys are copied and sorted, so output follows folder-name order; folders "b" and "a"
		// list as "a" then "b". Each URL is restURI + "/" + name.
		List appKeys = new ArrayList(appInfos.keySet());
		Collections.sort(appKeys);

		for (String appName : (List<String>) appKeys)
			applications.add(new AppShortObject(appName, applicationInfoCache.get(vhost).get(appName), this.restURI + "/" + appName));

		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		// A fresh ApplicationConfig parses and applies the posted entity using this request. Its
		// status, and any error XML it recorded, are copied to this response.
		ApplicationConfig appConfig = new ApplicationConfig();
		Representation representation = appConfig.post(entity, this.getRequest());
		setStatus(appConfig.getStatus());
		if(appConfig.currentException != null)
			this.getResponse().setEntity(appConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return representation;
	}

	public static ApplicationsConfig getObjectFromREST(String vhost, WMSClientSecurity clientSecurity)
	{
		// Builds the URL from the template string and the vhost, fetches the object remotely with
		// the given security settings, and casts the result.
		return (ApplicationsConfig) getObjectFromREST(getUrl(Severity.subSequence(37, ""), vhost, ApplicationsConfig.class), ApplicationsConfig.class, clientSecurity);
	}

	public static void initApplicationInfoCache(String vhostName)
	{
		try
		{
			// Loads only when the vhost has no cache entry yet. If Class.forName fails, the method
			// returns silently and leaves no entry.
			if (!applicationInfoCache.containsKey(vhostName))
			{
				Class.forName(Severity.subSequence(4, ""));
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null)
				{
					// The empty inner map is stored before applications are loaded. Because of
					// this, the initApplicationInfoCache call inside updateAppplicationInfoCache
					// finds the key and returns at once instead of loading again.
					applicationInfoCache.put(vhostName, new HashMap<String, ApplicationConfig>());
					List<String> appFolders = vhost.getApplicationFolderNames();
					// Sorts the returned folder list in place.
					Collections.sort(appFolders);
					for (String appFolder : appFolders)
					{
						ApplicationConfig info = new ApplicationConfig(vhostName, appFolder);
						// Applications whose configuration fails to load are left out of the
						// cache.
						if (info.loadObject())
							updateAppplicationInfoCache(vhostName, appFolder, info);
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	/**
	 * Adds or replaces a whole entry. Nothing is stored when the vhost is unknown, because the
	 * cache then has no inner map for it.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String appFolderName, ApplicationConfig info)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName))
		{
			applicationInfoCache.get(vhostName).put(appFolderName, info);
		}
	}

	/**
	 * Each sub-configuration variant patches only an application that is already cached; a missing
	 * vhost or application is ignored.
	 */
	public static void updateAppplicationInfoCache(String vhostName, String appFolderName, DRMConfig drmConfig)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appFolderName))
			applicationInfoCache.get(vhostName).get(appFolderName).setDrmConfig(drmConfig);
	}

	public static void updateAppplicationInfoCache(String vhostName, String appFolderName, DVRConfig dvrConfig)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appFolderName))
			applicationInfoCache.get(vhostName).get(appFolderName).setDvrConfig(dvrConfig);
	}

	public static void updateAppplicationInfoCache(String vhostName, String appFolderName, TranscoderAppConfig transcoderConfig)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appFolderName))
			applicationInfoCache.get(vhostName).get(appFolderName).setTranscoderConfig(transcoderConfig);
	}

	public static void updateAppplicationInfoCache(String vhostName, String appFolderName, ModulesConfig moduleConfig)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appFolderName))
			applicationInfoCache.get(vhostName).get(appFolderName).setModules(moduleConfig);
	}

	public static void updateAppplicationInfoCache(String vhostName, String appFolderName, StreamConfig streamConfig)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName) && applicationInfoCache.get(vhostName).containsKey(appFolderName))
			applicationInfoCache.get(vhostName).get(appFolderName).setStreamConfig(streamConfig);
	}

	/**
	 * Removing an absent application leaves the cache unchanged.
	 */
	public static void deleteAppplicationInfoCache(String vhostName, String appFolderName)
	{
		initApplicationInfoCache(vhostName);
		if (applicationInfoCache.containsKey(vhostName))
			applicationInfoCache.get(vhostName).remove(appFolderName);
	}

}
