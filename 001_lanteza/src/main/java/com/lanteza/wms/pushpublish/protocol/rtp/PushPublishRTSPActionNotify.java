/*
 * Implements every RTSP action callback for one push publishing module. Only the DESCRIBE callback
 * does work: it passes the session, request and response unchanged to module.onRTPDescribe. All
 * other callbacks leave the request and response untouched.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.module.ModulePushPublish;
import com.lanteza.wms.rtp.model.IRTSPActionNotify;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Hands the RTSP DESCRIBE of a session to the push publishing module, which points the stream of a
 * multicast RTP push at its destination.
 */
public class PushPublishRTSPActionNotify implements IRTSPActionNotify
{
	/**
	 * Set once by the constructor; onDescribe calls it without a null check, so a null module
	 * fails there.
	 */
	private ModulePushPublish module = null;

	public PushPublishRTSPActionNotify(ModulePushPublish module)
	{
		this.module = module;
	}

	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
		module.onRTPDescribe(rtpSession, req, resp);
	}

	/**
	 * This and the remaining callbacks are empty, so those RTSP methods get no handling from this
	 * class.
	 */
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}

	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp)
	{
	}
}
