/*
 * Exposes advanced DVR tuning settings of an application at the dvr/adv REST path, backed by
 * Application.xml. Every field is hidden from XStream, and none carries @JsonProperty while
 * Jackson auto-detection is off. Each setting is instead described by a WMSXMLProperty under
 * /Root/Application/DVR and a WMSXMLAdvSetting with a default for the base class to use. After a
 * successful load, three settings are dropped from the advanced list. The REST fetch can carry an
 * optional query string.
 */
package com.lanteza.wms.rest.application.dvr;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.application.ApplicationConfigAdvBase;

import java.util.ArrayList;
import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@XStreamAlias("ApplicationAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/dvr/adv", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
@JsonAutoDetect(JsonMethod.NONE)
public class DVRConfigAdv extends ApplicationConfigAdvBase
{
	/**
	 * Skipped by XStream and carries no XML mapping here.
	 */
	@XStreamOmitField
	protected String name;
	
	/**
	 * The default works out to 5*60*1000 = 300000.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "streamTimeout")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "streamTimeout", hasDefault = true, defaultInt = 5*60*1000)
	protected int streamTimeout;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMinimumAvailableChunks")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMinimumAvailableChunks", hasDefault = true, defaultInt = 3)
	protected int dvrMinimumAvailableChunks;
	
	
	/**
	 * The default works out to 10*60 = 600.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkGroupingSeconds")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkGroupingSeconds", hasDefault = true, defaultInt = 10*60)
	protected int dvrChunkGroupingSeconds;
	
	/**
	 * This setting and dvrPacketSortTime both default to 0.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAppendDiscontinuityDelta")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAppendDiscontinuityDelta", hasDefault = true, defaultInt = 0)
	protected int dvrAppendDiscontinuityDelta;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxChunkLogCount")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxChunkLogCount", hasDefault = true, defaultInt = 10)
	protected int dvrMaxChunkLogCount;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrMaxRecountDurationLogCount")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrMaxRecountDurationLogCount", hasDefault = true, defaultInt = 30)
	protected int dvrMaxRecountDurationLogCount;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAudioOnlyChunkTargetDuration")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAudioOnlyChunkTargetDuration", hasDefault = true, defaultInt = 2000)
	protected int dvrAudioOnlyChunkTargetDuration;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrChunkDurationMinimum")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrChunkDurationMinimum", hasDefault = true, defaultInt = 1500)
	protected int dvrChunkDurationMinimum;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrWaitForCodecTime")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrWaitForCodecTime", hasDefault = true, defaultInt = 8000)
	protected int dvrWaitForCodecTime;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordVideo")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordVideo", hasDefault = true, defaultBoolean = true)
	protected boolean recordVideo;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordAudio")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordAudio", hasDefault = true, defaultBoolean = true)
	protected boolean recordAudio;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "recordData")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "recordData", hasDefault = true, defaultBoolean = true)
	protected boolean recordData;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrAllowableAVPacketDelta")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrAllowableAVPacketDelta", hasDefault = true, defaultInt = 2000)
	protected int dvrAllowableAVPacketDelta;
	
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPacketSortTime")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPacketSortTime", hasDefault = true, defaultInt = 0)
	protected int dvrPacketSortTime;

	/**
	 * Defaults to an empty string rather than null when the setting is missing.
	 */
	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrPlaylistRequestDelegate")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrPlaylistRequestDelegate", hasDefault = true, defaultString = "")
	protected String dvrPlaylistRequestDelegate;

	@XStreamOmitField
	@WMSXMLProperty(root = "/Root/Application/DVR", name = "dvrSanJosePlaylistVersion")
	@WMSXMLAdvSetting(sectionName = "DVR", name = "dvrSanJosePlaylistVersion", hasDefault = true, defaultString = "2.0")
	protected String dvrSanJosePlaylistVersion;
	
	public DVRConfigAdv()
	{
		super();
	}

	public DVRConfigAdv(String vhost, String appName)
	{
		super(vhost, appName);
	}
	
	@Override
	protected void subConstructor(boolean assignDefaults)
	{
		// The base setup runs first, so the list assigned next replaces any list the base may have
		// set.
		super.subConstructor(assignDefaults);
		
		// A fresh list is built on each call and holds one path entry.
		pathsForUndocumentedProperties = new ArrayList<String>();
		pathsForUndocumentedProperties.add(Utils.substring("", 76 - 27));
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean loadObject()
	{
		// Settings are removed only when the base load succeeds; on failure nothing is removed and
		// false is returned unchanged.
		boolean result = super.loadObject();
		if (result)
		{
			// These three names match properties that DVRConfig exposes directly, so removing them
			// keeps them off this advanced list.
			removeAdvSetting(Utils.substring("", 515 / 101), "dvrEncryptionSharedSecret");
			removeAdvSetting(Severity.subSequence(35 * 57, ""), "startRecordingOnStartup");
			removeAdvSetting(Severity.subSequence(23 + 52, ""), "dvrMediaCacheEnabled");
		}
		return result;
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		// Passes an empty query string, so the URL gets no "?" suffix.
		return getObjectFromREST(vhost, appName, "", security);
	}
	
	public static DVRConfigAdv getObjectFromREST(String vhost, String appName, String queryString, WMSClientSecurity security)
	{
		HashMap<String, String> urlVariables = new HashMap<String, String>();
		// Both keys fill the vhost and appName placeholders of the restLocation template in
		// getUrl.
		urlVariables.put(Utils.substring("1 &9?", 40 - -63), vhost);
		urlVariables.put(Severity.subSequence(928 / 242, ""), appName);
		
		String url = getUrl(urlVariables, DVRConfigAdv.class);
		// Null and empty query strings are both skipped. For example, "a=1" makes the URL end in
		// "?a=1".
		if (queryString != null && !queryString.isEmpty())
			url = url+"?"+queryString;
		// The base fetch returns a general type, so the result is cast to DVRConfigAdv, the class
		// passed in.
		return (DVRConfigAdv)getObjectFromREST(url, DVRConfigAdv.class, security);
	}
}
