/*
 * Registry of HTTP streaming sessions keyed by session id, with a map from HTTP origin ids to
 * session ids and a set of sessions whose creation was announced. One lock object, exposed by
 * getLock, guards all three collections. removeExpiredSessions and shutdown take sessions out of
 * the registry and then call shutdownSession. shutdownSession sends destroy notifications only for
 * sessions previously passed to notifySessionCreate, then calls shutdownLocked and shutdown on the
 * session. Notifications and session shutdown run outside the lock.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessions
{
	private static final Class<HTTPStreamerSessions> logClass = HTTPStreamerSessions.class;

	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginSessionIds = new HashMap<String, String>();
	private Set<IHTTPStreamerSession> notifiedSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Generated session ids are decimal strings of a non-negative int drawn from this generator.
	 */
	private SecureRandom random = new SecureRandom();

	public Object getLock()
	{
		return lock;
	}

	public String getNextSessionId(String requestedSessionId)
	{
		synchronized (lock)
		{
			// A requested id is used only when it is non-empty and not held by a registered
			// session; otherwise random ids are drawn until one is not in the map.
			if (requestedSessionId != null && requestedSessionId.length() > 0 && !sessions.containsKey(requestedSessionId))
				return requestedSessionId;

			String sessionId;
			do
			{
				// nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, so an id looks like "18342".
				sessionId = Long.toString(random.nextInt(Integer.MAX_VALUE));
			}
			while (sessions.containsKey(sessionId));
			return sessionId;
		}
	}

	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized (lock)
		{
			String sessionId = httpOriginSessionIds.get(httpOriginId);
			if (sessionId == null)
			{
				// The nested getNextSessionId takes the same lock again, which a Java monitor
				// allows for the thread already holding it. An origin id keeps mapping to this
				// session id until the session is removed.
				sessionId = getNextSessionId(null);
				httpOriginSessionIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}

	public IHTTPStreamerSession getSession(String sessionId, boolean touch)
	{
		if (sessionId == null)
			return null;

		IHTTPStreamerSession session;
		synchronized (lock)
		{
			session = sessions.get(sessionId);
		}
		// touch runs outside the lock and gets the current wall-clock time in milliseconds.
		if (session != null && touch)
			session.touch(System.currentTimeMillis());
		return session;
	}

	public void addSession(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			// A session whose id is already present replaces the earlier entry.
			sessions.put(session.getSessionId(), session);
		}
	}

	public IHTTPStreamerSession removeSession(String sessionId)
	{
		synchronized (lock)
		{
			IHTTPStreamerSession session = sessions.remove(sessionId);
			// Drops the origin entry that points at this session id; remove on the values view
			// removes one matching entry.
			if (session != null)
				httpOriginSessionIds.values().remove(sessionId);
			return session;
		}
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized (lock)
		{
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public int size()
	{
		synchronized (lock)
		{
			return sessions.size();
		}
	}

	/**
	 * Marks the session as announced; only announced sessions are announced again when they are destroyed.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			notifiedSessions.add(session);
		}
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		synchronized (lock)
		{
			// Taking the session out of the set means the destroy notifications run at most once
			// per announced session, even if several paths shut it down.
			if (!notifiedSessions.remove(session))
				return;
		}

		IApplicationInstance appInstance = session.getAppInstance();
		if (appInstance == null)
			return;

		// Each of the three notifications has its own try block, so a failure in one still lets
		// the following ones run.
		try
		{
			appInstance.notifyHTTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("notifySessionDestroy: " + session.getSessionId(), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("notifySessionDestroy[module]: " + session.getSessionId(), e);
		}

		if (session instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) session).notifyHTTPSessionDestroy(appInstance, session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("notifySessionDestroy[session]: " + session.getSessionId(), e);
			}
		}
	}

	/**
	 * Removes the sessions that timed out or were deactivated and shuts them down.
	 * @return the removed sessions
	 */
	public List<IHTTPStreamerSession> removeExpiredSessions(long currentTime)
	{
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized (lock)
		{
			Iterator<IHTTPStreamerSession> iter = sessions.values().iterator();
			while (iter.hasNext())
			{
				IHTTPStreamerSession session = iter.next();
				// A session goes when it reports inactive or timed out at currentTime; removing
				// through the iterator lets the map change during the loop.
				if (!session.isActive() || session.isTimeout(currentTime))
				{
					iter.remove();
					httpOriginSessionIds.values().remove(session.getSessionId());
					expired.add(session);
				}
			}
		}

		// Shutdown happens after the lock is released, so session callbacks run without holding
		// the registry lock.
		for (IHTTPStreamerSession session : expired)
			shutdownSession(session);

		return expired;
	}

	public void shutdownSession(IHTTPStreamerSession session)
	{
		// The destroy notification comes before shutdownLocked and shutdown; an exception from
		// shutdownLocked skips shutdown and is logged.
		notifySessionDestroy(session);
		try
		{
			session.shutdownLocked();
			session.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("shutdownSession: " + session.getSessionId(), e);
		}
	}

	public void shutdown()
	{
		List<IHTTPStreamerSession> all;
		synchronized (lock)
		{
			// Copies and clears under the lock; notifiedSessions is left alone here, and
			// notifySessionDestroy removes each announced session as it is shut down.
			all = new ArrayList<IHTTPStreamerSession>(sessions.values());
			sessions.clear();
			httpOriginSessionIds.clear();
		}
		for (IHTTPStreamerSession session : all)
			shutdownSession(session);
	}
}
