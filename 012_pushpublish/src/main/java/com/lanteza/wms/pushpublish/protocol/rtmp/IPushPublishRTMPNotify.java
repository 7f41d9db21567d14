/*
 * Callbacks an RTMP push publisher makes to its listeners, grouped into connection lifecycle,
 * replies to remote calls, the publish handler's play step, and socket session events. Every
 * callback receives the holder of the outgoing connection it concerns, with its net connection,
 * socket session and streams.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

/**
 * Listener of an RTMP push publisher (PushPublishRTMP.addListener): the steps of each outgoing connection,
 * the answers of the remote server and the state of the session.
 */
public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession sessionHolder);
	/**
	 * Reply callbacks pass the call that was sent and the AMF list the remote server answered
	 * with, so a listener can read its result or error.
	 */
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onFCPublish(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onFCAnnounce(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onConnect(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onStreamCreate(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult);
	/**
	 * Receives the publish handler's output stream and result array at its play step.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession sessionHolder, OutputStream out, long[] result);
	/**
	 * Socket-level events of the holder's session, separate from the remote call replies above.
	 */
	public void onSessionIdle(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession sessionHolder);
	/**
	 * onValidateSession announces a check of the session, and onValidateSessionResult reports its
	 * outcome as a boolean.
	 */
	public void onValidateSession(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession sessionHolder, boolean valid);
	/**
	 * Creation and teardown of the push publisher session that uses this connection.
	 */
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession sessionHolder);
}
