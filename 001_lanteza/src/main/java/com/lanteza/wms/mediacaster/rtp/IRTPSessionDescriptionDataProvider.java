/*
 * Supplies an RTP media caster with a stream's session description after init, is told when the
 * RTP session starts and stops, and is polled through doIdle.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(RTPMediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int openIndex, IRTPSessionDescriptionSessionHandler sessionHandler, RTPMediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
	// true holds the media caster's stream timeout off
	public boolean doIdle(RTPMediaCaster mediaCaster);
}
