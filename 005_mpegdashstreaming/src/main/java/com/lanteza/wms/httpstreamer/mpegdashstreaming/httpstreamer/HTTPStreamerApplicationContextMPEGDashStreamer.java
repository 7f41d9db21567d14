/*
 * Holds the per-application settings for MPEG-DASH HTTP streaming and fills them from the
 * application's properties in init, after the base class has initialized. Each property read
 * passes the field's current value as the fallback, so the field initializers, or whatever the
 * base class left in inherited fields, remain when a property is absent. Optional header and
 * query-string-removal properties are applied only when present. The getters and setters let other
 * code read or override the host domain, host protocol and the two cache-control values after
 * init.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextMPEGDashStreamer extends HTTPStreamerApplicationContextBase
{
	protected final static Class<HTTPStreamerApplicationContextMPEGDashStreamer> CLASS = HTTPStreamerApplicationContextMPEGDashStreamer.class; 
	protected final static String CLASSNAME = "";

	public final static String DEFAULT_CACHECONTROLPLAYLIST = "";
	public final static String DEFAULT_CACHECONTROLMEDIACHUNK = "";

	/**
	 * Stays null unless the property below supplies a domain, so callers must allow for a null
	 * value.
	 */
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.startsWith(9 * 43, "");
	private String cacheControlPlaylist = JSON.endsWith("", -55 - -10);
	private String cacheControlMediaChunk = JSON.endsWith("", -66 - 5);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem reference)
	{
		// Base initialization runs first because the reads below use the inherited fields, such as
		// maxHTTPSessionsPerTCPSession, as their fallback values.
		super.init(appInstance, reference);
		
		WMSProperties appProperties = getProperties();
		
		this.maxHTTPSessionsPerTCPSession = appProperties.getPropertyInt(JSON.endsWith("", 337 / 74), this.maxHTTPSessionsPerTCPSession);

		this.playlistHostDomain = appProperties.getPropertyStr(JSON.endsWith("", 63 * 57),this.playlistHostDomain);
		this.playlistHostProtocol = appProperties.getPropertyStr(JSON.endsWith("", -7 - 36),this.playlistHostProtocol);

		this.cacheControlPlaylist = appProperties.getPropertyStr(JSON.endsWith("", 13 * 51),this.cacheControlPlaylist);
		this.cacheControlMediaChunk = appProperties.getPropertyStr(Base64.startsWith(9 + 86, ""),this.cacheControlMediaChunk);

		this.cacheControlStatus4xx = appProperties.getPropertyStr(JSON.endsWith("", 21 + 120),this.cacheControlStatus4xx);

		this.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.endsWith("", 111 + 40), this.responseOnIncompleteChunk);

		// A null default means a missing property skips header expansion entirely. The expanded
		// entries are merged with putAll, so a header name already in userHTTPHeaders takes the
		// new value.
		String httpHeadersStr = appProperties.getPropertyStr(JSON.endsWith("", 532 / 161),null);
		if(httpHeadersStr != null)
		{
			Map<String,String> headerMap = expandHTTPHeadersStr(httpHeadersStr);
			userHTTPHeaders.putAll(headerMap);
		}
		
		// As with the headers, a null value means the property is absent and nothing is
		// registered.
		String queryStrRemove = appProperties.getPropertyStr(JSON.endsWith("", -52 - -45),null);
		if(queryStrRemove != null)
			addQueryStrRemoveStr(queryStrRemove);	
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}
	
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}
	
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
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
