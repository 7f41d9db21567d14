/*
 * Tracks a virtual host's sessions in the order they were added, each with its add time and
 * whether notifySessionOpen has marked it identified, and reports write and read backlog figures
 * over them. Sessions are keyed as plain Objects; only MINA IoSession instances count toward the
 * figures. The methods that change or list the map are synchronized on it, while the figure
 * methods work on the snapshot that getSessions returns, so sessions added or removed meanwhile do
 * not disturb an iteration.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.ServerHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * The network sessions of a virtual host: when each was added, whether it was identified
 * (its first message opened it as a protocol), and the write and read backlog over them.
 */
public class VHostSessionMap
{
	/**
	 * Per-session record; addTime is taken when the holder is built, that is, in addSession.
	 */
	class SessionHolder
	{
		long addTime = System.currentTimeMillis();
		boolean identified = false;
	}

	private VHost vhost = null;
	/**
	 * A LinkedHashMap keeps insertion order, so listings return the oldest sessions first.
	 */
	private Map<Object, SessionHolder> sessions = new LinkedHashMap<Object, SessionHolder>();

	public VHostSessionMap(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Adding a session again replaces its holder, which restarts its clock and clears its
	 * identified flag.
	 */
	public synchronized void addSession(Object session)
	{
		sessions.put(session, new SessionHolder());
	}

	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		// A session that was never added has no holder and is ignored; the protocol and the client
		// play no part here.
		SessionHolder holder = sessions.get(session);
		if (holder != null)
			holder.identified = true;
	}

	public synchronized void removeSession(Object session)
	{
		sessions.remove(session);
	}

	public synchronized List getSessions()
	{
		// Returns a copy, so callers may iterate it without holding this map's lock.
		return new ArrayList<Object>(sessions.keySet());
	}

	// sessions that were not identified within the timeout
	public synchronized List getUnidentifiedSessions(int timeout)
	{
		List<Object> unidentified = new ArrayList<Object>();
		long currentTime = System.currentTimeMillis();
		for (Map.Entry<Object, SessionHolder> entry : sessions.entrySet())
		{
			// The timeout is in milliseconds and the test is strict: with a timeout of 10000, a
			// session added at 0 is listed at 10001 but not at 10000.
			if (!entry.getValue().identified && currentTime - entry.getValue().addTime > timeout)
				unidentified.add(entry.getKey());
		}
		return unidentified;
	}

	private List<IoSession> getIoSessions()
	{
		List<IoSession> ioSessions = new ArrayList<IoSession>();
		// Iterates the synchronized snapshot, so the lock is held only while the keys are copied.
		for (Object session : getSessions())
		{
			if (session instanceof IoSession)
				ioSessions.add((IoSession)session);
		}
		return ioSessions;
	}

	private IoSession getMaxWriteSession()
	{
		IoSession maxSession = null;
		for (IoSession session : getIoSessions())
		{
			// The strict comparison keeps the first session on ties; with no IoSession the result
			// is null.
			if (maxSession == null || session.getScheduledWriteBytes() > maxSession.getScheduledWriteBytes())
				maxSession = session;
		}
		return maxSession;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		IoSession session = getMaxWriteSession();
		// 0 when there is no IoSession.
		return session == null ? 0 : session.getScheduledWriteBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		IoSession session = getMaxWriteSession();
		// -1 when there is no IoSession or the busiest session has no session info attribute.
		RtmpSessionInfo sessionInfo = session == null ? null : (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		return sessionInfo == null ? -1 : sessionInfo.getClientId();
	}

	public long getScheduledWriteSessions()
	{
		long count = 0;
		for (IoSession session : getIoSessions())
		{
			// Counts sessions that have at least one write request pending, not the requests
			// themselves.
			if (session.getScheduledWriteRequests() > 0)
				count++;
		}
		return count;
	}

	public long getScheduledWriteRequests()
	{
		long requests = 0;
		for (IoSession session : getIoSessions())
			requests += session.getScheduledWriteRequests();
		return requests;
	}

	public long getScheduledWriteBytes()
	{
		long bytes = 0;
		for (IoSession session : getIoSessions())
			bytes += session.getScheduledWriteBytes();
		return bytes;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		// Starts at 0, so the result is 0 when there are no sessions.
		for (IoSession session : getIoSessions())
			maxBytes = Math.max(maxBytes, getWaitingReadBytes(session));
		return maxBytes;
	}

	public long getWaitingReadBytes()
	{
		long bytes = 0;
		for (IoSession session : getIoSessions())
			bytes += getWaitingReadBytes(session);
		return bytes;
	}

	private long getWaitingReadBytes(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		// A session without a session info attribute counts as 0 waiting bytes.
		return sessionInfo == null ? 0 : sessionInfo.getMessageQueueBytes();
	}
}
