/*
 * Contract for the per-application settings of an HTTP streamer. It is initialised with an
 * application instance and a streamer item, then exposes properties, a repeater media caster
 * definition, a session limit per TCP session, a 4xx cache-control value, user headers and a
 * query-string filter.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

import java.util.Map;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public WMSProperties getProperties();
	public String getStreamTypeStr();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public int getMaxHTTPSessionsPerTCPSession();
	public String getCacheControlStatus4xx();
	public int getResponseOnIncompleteChunk();
	public Map<String, String> getUserHTTPHeaders();
	public Map<String, String> filterQueryStr(Map<String, String> queryMap);
}
