/*
 * Handles an application's advanced transcoder settings at the /transcoder/adv REST path, backed
 * by Application.xml. Nearly all loading, saving and validation is left to
 * ApplicationConfigAdvBase. The class adds one annotated integer setting and a list of paths for
 * undocumented properties. Its static helpers build the URL from the vhost and application names
 * and can append a query string.
 */
package com.lanteza.wms.rest.application.transcoder;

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

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/adv", xmlFilename = "Application.xml", restVerbs = "GET,PUT")
@XStreamAlias("TranscoderAdv")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderAppConfigAdv extends ApplicationConfigAdvBase
{
	@XStreamOmitField
	protected String name;
	/**
	 * When the stored value is absent, the annotation supplies a default of 4 in the Transcoder
	 * section. The property root lies under the MediaCaster element, not under Transcoder.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Transcoder", name = "", defaultInt = 4, hasDefault = true)
	@WMSXMLProperty(root = "/Root/Application/MediaCaster", name = "")
	protected int shoutcastMP3GroupCount;

	public TranscoderAppConfigAdv()
	{
	}

	public TranscoderAppConfigAdv(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	protected void subConstructor(boolean isNew)
	{
		super.subConstructor(isNew);
		// The list is created again after the parent's subConstructor, so any paths the parent put
		// in pathsForUndocumentedProperties are replaced by this single entry.
		pathsForUndocumentedProperties = new ArrayList<>();
		pathsForUndocumentedProperties.add(Utils.substring("", 25 * 5));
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
		return super.loadObject();
	}
	
	public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		// Passing an empty query means no suffix is added to the URL.
		return getObjectFromREST(vhostName, appName, "", security);
	}

	public static TranscoderAppConfigAdv getObjectFromREST(String vhostName, String appName, String query,
			WMSClientSecurity security)
	{
		HashMap<String, String> stringKeyMap = new HashMap<>();
		stringKeyMap.put(Severity.subSequence(108 - 33, ""), vhostName);
		stringKeyMap.put(Severity.subSequence(107 + 120, ""), appName);
		String url = getUrl(stringKeyMap, TranscoderAppConfigAdv.class);
		// A null or empty query leaves the URL unchanged. Otherwise it is appended as given, with
		// no separator added, so the caller must include any leading characters the query needs.
		if(query != null && !query.isEmpty())
			url += "" + query;
		TranscoderAppConfigAdv config = (TranscoderAppConfigAdv) getObjectFromREST(url, TranscoderAppConfigAdv.class,
				security);

		return config;
	}
}
