/*
 * Builds an RTP destination from the inherited hostname and port, and asks RTPUtils to start a
 * session that pushes srcStreamName of appInstance to it. disconnect stops that session, and
 * resetConnection runs both steps in turn.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.util.RTPUtils;

/**
 * Push publisher that sends the source stream over RTP to hostname:port through an RTP session of the server
 * (RTPUtils.startRTPPull).
 */
public class PushPublishRTP extends PushPublishBase
{
	public static final Class<PushPublishRTP> CLASS = PushPublishRTP.class;

	protected RTPDestination mRtpDestination = null;
	protected RTPPushPublishSession rtpPushSession = null;

	public PushPublishRTP()
	{
		pushPublishType = 2;
	}

	public RTPDestination getmRtpDestination()
	{
		return mRtpDestination;
	}

	public void connect()
	{
		RTPDestination destination = new RTPDestination();
		destination.setHost(hostname);
		destination.setStreamPort(port);
		mRtpDestination = destination;

		// A null session is only logged; rtpPushSession then stays null, and disconnect has
		// nothing to stop.
		rtpPushSession = RTPUtils.startRTPPull(appInstance, srcStreamName, destination);
		if (rtpPushSession == null)
			WMSLoggerFactory.getLogger(CLASS).warn("PushPublishRTP.connect[" + getContextStr() + "]: RTP session not started: " + destination);
	}

	public void disconnect()
	{
		if (rtpPushSession != null)
			RTPUtils.stopRTPPull(rtpPushSession);
		// Cleared so that a second disconnect does not stop the same session again.
		rtpPushSession = null;
	}

	public void resetConnection()
	{
		disconnect();
		connect();
	}
}
