/*
 * An authentication method for RTSP requests of an RTP session, given the request and the
 * responses.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IAuthenticateRTSP extends IAuthenticate
{
	public boolean authenticateRTSP(RTPSession session, RTSPRequestMessage request, RTSPResponseMessages responses);
}
