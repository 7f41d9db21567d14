/*
 * An authentication method for SIP requests of an RTP session, given the request and the
 * responses.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP extends IAuthenticate
{
	public boolean authenticateSIP(RTPSession session, SIPRequestMessage request, SIPResponseMessages responses);
}
