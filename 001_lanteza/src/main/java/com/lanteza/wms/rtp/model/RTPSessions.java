/*
 * Holds a vhost's RTP sessions in a map keyed by session id, with all map access synchronized on
 * this object. New ids are random non-negative ints written as decimal strings and checked against
 * the ids in use. addSession also ties the session to this vhost.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

// the RTP/RTSP sessions of a vhost by session id
public class RTPSessions
{
	private IVHost vhost = null;
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private SecureRandom random = new SecureRandom();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized String getNextSessionId()
	{
		while(true)
		{
			// RTPSession.updateLoggingValues logs the id as an int
			String sessionId = Integer.toString(random.nextInt() & Integer.MAX_VALUE);
			// Masking with Integer.MAX_VALUE clears the sign bit, so ids range from 0 to
			// 2147483647.
			if (!sessions.containsKey(sessionId))
				return sessionId;
		}
	}

	public synchronized void addSession(RTPSession rtpSession)
	{
		rtpSession.setVHost(vhost);
		sessions.put(rtpSession.getSessionId(), rtpSession);
	}

	public synchronized RTPSession getSession(String sessionId)
	{
		return sessionId == null ? null : sessions.get(sessionId);
	}

	public synchronized void removeSession(RTPSession rtpSession)
	{
		// Removes the entry only if the id still maps to this very session object, so a stale
		// session cannot remove a newer one registered under the same id.
		if (sessions.get(rtpSession.getSessionId()) == rtpSession)
			sessions.remove(rtpSession.getSessionId());
	}

	public synchronized RTPSession removeSession(String sessionId)
	{
		return sessions.remove(sessionId);
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		// Not synchronized; a null app instance makes both notify methods do nothing.
		if (appInstance != null)
			appInstance.notifyRTPSessionCreate(rtpSession);
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		if (appInstance != null)
			appInstance.notifyRTPSessionDestroy(rtpSession);
	}
}
