/*
 * Callbacks, one for each RTSP method a session can receive, from DESCRIBE to TEARDOWN. Each is
 * handed the session, the parsed request and the response messages for that request. A listener
 * therefore sees the request and the reply being built at the point that method is handled.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
