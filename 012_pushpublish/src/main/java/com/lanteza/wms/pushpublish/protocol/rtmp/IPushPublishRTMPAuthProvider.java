package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Authentication of an RTMP push publisher at the remote server (PushPublishRTMP.setRTMPAuthProvider):
 * it adds its parameters to the query string of the connect call and reads the answer to it.
 */
public interface IPushPublishRTMPAuthProvider
{
	public String addAuthQueryString(String queryStr);
	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
