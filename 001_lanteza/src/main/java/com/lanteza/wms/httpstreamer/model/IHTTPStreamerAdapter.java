/*
 * Contract for an HTTP streaming adapter. It is configured through properties, a streamer item, a
 * virtual host and an id, then initialised and asked to serve requests that arrive as RTMP-layer
 * request and response messages on a MINA session. Other methods report, per application instance,
 * whether streaming is live or a repeater, resolve stream names into HTTPStreamerStreamNameParts,
 * look up the streamer application context and shut sessions down.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();
	public void setProperties(WMSProperties props);
	public HTTPStreamerItem getHTTPStreamerItem();
	public void setHTTPStreamerItem(HTTPStreamerItem item);
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void init();
	/**
	 * Receives the MINA I/O session together with the request and response messages of one
	 * exchange.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage);
	public String getAdapterName();
	public String getID();
	public void setID(String id);
	public boolean isLive(IApplicationInstance appInstance);
	public boolean isRepeater(IApplicationInstance appInstance);
	public boolean canHandle(String uri);
	public int getIdleFrequency();
	public String getRepeaterName(IApplicationInstance appInstance, String streamName);
	public String extractResolvedName(IApplicationInstance appInstance, String streamName);
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr);
	/**
	 * The second overload adds an httpOrigin flag to the same context lookup.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean httpOrigin);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	/**
	 * Takes the session, the instance, a live-repeater flag and the raw name, and returns all
	 * resolved parts as one object.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isLiveRepeater, String tmpStreamName);
	public String getHTTPDate();
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName);
	public void setThreadContext(IApplicationInstance appInstance);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamType, String resolvedName, String streamName, IHTTPStreamerSession httpStreamerSession);
	/**
	 * Receives the response and the application context to set headers on a 4xx response.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse response, IHTTPStreamerApplicationContext httpStreamerApplicationContext);
}
