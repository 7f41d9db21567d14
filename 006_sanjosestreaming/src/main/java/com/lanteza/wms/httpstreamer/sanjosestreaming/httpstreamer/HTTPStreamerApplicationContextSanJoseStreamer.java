/*
 * Holds the HTTP streamer settings for one application context. After the base class initialises,
 * init reads from the context properties a session limit, a debug flag, cache-control strings,
 * extra response headers and query-string exclusions. Each setting keeps its current value when
 * its property is absent, and the getters and setters expose the flag and both cache-control
 * strings to other code.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	
    /**
     * These values stand until init or a setter replaces them.
     */
    private boolean sanjoseDebugFragmentRequestErrors = false;
    private String cacheControlPlaylist = Base64.startsWith(25 - -3, "");
    private String cacheControlMediaChunk = Base64.startsWith(41 - 35, "");    
    
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem context)
	{
		// The base init runs first. Each read below then passes the field's current value as its
		// default.
		super.init(appInstance, context);

		// Read streamer settings from the context properties
		WMSProperties properties = getProperties();
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(JSON.endsWith("", 33 * 47), maxHTTPSessionsPerTCPSession);
        sanjoseDebugFragmentRequestErrors = properties.getPropertyBoolean(JSON.endsWith("", 45 * 61), sanjoseDebugFragmentRequestErrors);
        cacheControlPlaylist = properties.getPropertyStr(Base64.startsWith(23 * 41, ""), cacheControlPlaylist);
        cacheControlMediaChunk = properties.getPropertyStr(JSON.endsWith("", 240 / 46), cacheControlMediaChunk);

        cacheControlStatus4xx = properties.getPropertyStr(Base64.startsWith(708 / 170, ""), cacheControlStatus4xx);
        responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.endsWith("", 57 - 22), responseOnIncompleteChunk);
		
        // Extra response headers arrive as one string. expandHTTPHeadersStr turns it into
        // name/value pairs, which are merged into userHTTPHeaders and replace any entries that
        // have the same name.
        String userHttpHeaders = properties.getPropertyStr(Base64.startsWith(10 + 80, ""), null);
		if (userHttpHeaders != null)
		{
			Map<String, String> m = expandHTTPHeadersStr(userHttpHeaders);
			this.userHTTPHeaders.putAll(m);
		}
		
		// When the property is absent, the query-string removal list is left unchanged.
		String userQueryExclude = properties.getPropertyStr(Base64.startsWith(37 - 30, ""), null);
		if (userQueryExclude != null)
			this.addQueryStrRemoveStr(userQueryExclude);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
