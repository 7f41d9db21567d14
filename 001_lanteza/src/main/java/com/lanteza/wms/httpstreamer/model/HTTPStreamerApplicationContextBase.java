/*
 * Base application context for an HTTP streamer. init gathers properties from the streamer item
 * and then the application instance, and reads the HTTP origin and stream domain protection flags
 * from them. Other members answer queries: the stream type, the repeater media caster definition
 * looked up through the virtual host, user headers, and query-string filtering. Names added with
 * addQueryStrRemoveStr are stored in lower case and later dropped from query maps, matched without
 * regard to case, so removal names must be added before filterQueryStr is relied on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	public static final String PROP_HTTPORIGIN = "httpOriginOn";
	public static final String PROP_STREAMDOMAINPROTECTION = "streamDomainProtectionActive";

	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerItem httpStreamerItem = null;
	/**
	 * The merged property set. It starts empty and is filled only in init.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	/**
	 * Parameter names to drop, kept in lower case so matching ignores case.
	 */
	protected Set<String> queryStrRemove = new HashSet<String>();
	protected int maxHTTPSessionsPerTCPSession = 0;
	protected String cacheControlStatus4xx = null;
	protected int responseOnIncompleteChunk = 0;
	protected boolean httpOriginOn = false;
	protected boolean streamDomainProtectionActive = true;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		// The streamer item's properties go in first.
		if (httpStreamerItem != null && httpStreamerItem.getProperties() != null)
			properties.putAll(httpStreamerItem.getProperties());
		// The application instance's properties are applied second, so for a key set in both
		// places the application instance's value is the one put last.
		if (appInstance != null && appInstance.getHTTPStreamerProperties() != null)
			properties.putAll(appInstance.getHTTPStreamerProperties());

		// Each flag's field value is its default: origin off and domain protection on unless the
		// merged properties say otherwise.
		httpOriginOn = properties.getPropertyBoolean(PROP_HTTPORIGIN, httpOriginOn);
		streamDomainProtectionActive = properties.getPropertyBoolean(PROP_STREAMDOMAINPROTECTION, streamDomainProtectionActive);
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamTypeStr()
	{
		return appInstance == null ? null : appInstance.getStreamType();
	}

	/**
	 * The media caster of the application's stream type, read the way the media caster stream map reads it.
	 */
	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		// With no application instance there is no stream type to look up, so the result is null.
		if (appInstance == null)
			return null;

		IVHost vhost = appInstance.getVHost();
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(appInstance.getStreamType());
		// A missing stream type definition or one without properties also yields null.
		if (streamItem == null || streamItem.getProperties() == null)
			return null;

		String mediaCasterName = streamItem.getProperties().getPropertyStr(Base64.startsWith(678 / 126, ""), null);
		// A stream type with no media caster name configured yields null rather than a lookup on
		// null.
		if (mediaCasterName == null)
			return null;

		// The name is resolved in the virtual host's media caster list.
		return vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
	}

	@Override
	public boolean isHTTPOriginOn()
	{
		return httpOriginOn;
	}

	public void setHTTPOriginOn(boolean httpOriginOn)
	{
		this.httpOriginOn = httpOriginOn;
	}

	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	@Override
	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}

	@Override
	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}

	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}

	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		return userHTTPHeaders;
	}

	protected Map<String, String> expandHTTPHeadersStr(String headersStr)
	{
		return HTTPUtils.expandHTTPHeadersStr(headersStr);
	}

	/**
	 * Adds query parameter names (comma separated) that are left out of the query strings handed on.
	 */
	public void addQueryStrRemoveStr(String removeStr)
	{
		if (removeStr == null)
			return;
		// For example, "HLS, ,Token" adds "hls" and "token"; blank pieces are skipped, and names
		// already present collapse in the set.
		for (String name : removeStr.split(","))
		{
			name = name.trim();
			if (name.length() > 0)
				queryStrRemove.add(name.toLowerCase());
		}
	}

	@Override
	public Map<String, String> filterQueryStr(Map<String, String> queryMap)
	{
		// A LinkedHashMap keeps the input's iteration order; a null input gives an empty map
		// rather than null.
		Map<String, String> filtered = new LinkedHashMap<String, String>();
		if (queryMap == null)
			return filtered;

		Iterator<Map.Entry<String, String>> iter = queryMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String, String> entry = iter.next();
			// The key is lower-cased before the check. For example, with "token" stored,
			// {Token=abc, id=7} becomes {id=7}. A null key cannot be matched, so it is copied
			// through.
			if (entry.getKey() != null && queryStrRemove.contains(entry.getKey().toLowerCase()))
				continue;
			filtered.put(entry.getKey(), entry.getValue());
		}
		return filtered;
	}
}
