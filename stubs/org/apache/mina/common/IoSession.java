/*
 * Stand-in (stubs/): MINA 1.1.7's IoSession with the members that the server's own MINA build added, as default
 * methods on what a stock session has. It replaces the served interface, so at run time the project's jar must
 * come before mina-core on the class path. The write listeners are kept in a session attribute; stock MINA
 * doesn't call them.
 */
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IoSession
{
	public static final String WRITELISTENERS = IoSession.class.getName() + ".writeListeners";

	IoService getService();
	IoServiceConfig getServiceConfig();
	IoHandler getHandler();
	IoSessionConfig getConfig();
	IoFilterChain getFilterChain();
	WriteFuture write(Object message);
	CloseFuture close();
	Object getAttachment();
	Object setAttachment(Object attachment);
	Object getAttribute(String key);
	Object setAttribute(String key, Object value);
	Object setAttribute(String key);
	Object removeAttribute(String key);
	boolean containsAttribute(String key);
	Set<String> getAttributeKeys();
	TransportType getTransportType();
	boolean isConnected();
	boolean isClosing();
	CloseFuture getCloseFuture();
	SocketAddress getRemoteAddress();
	SocketAddress getLocalAddress();
	SocketAddress getServiceAddress();
	int getIdleTime(IdleStatus status);
	long getIdleTimeInMillis(IdleStatus status);
	void setIdleTime(IdleStatus status, int idleTime);
	int getWriteTimeout();
	long getWriteTimeoutInMillis();
	void setWriteTimeout(int writeTimeout);
	TrafficMask getTrafficMask();
	void setTrafficMask(TrafficMask trafficMask);
	void suspendRead();
	void suspendWrite();
	void resumeRead();
	void resumeWrite();
	long getReadBytes();
	long getWrittenBytes();
	long getReadMessages();
	long getWrittenMessages();
	long getWrittenWriteRequests();
	int getScheduledWriteRequests();
	int getScheduledWriteBytes();
	long getCreationTime();
	long getLastIoTime();
	long getLastReadTime();
	long getLastWriteTime();
	boolean isIdle(IdleStatus status);
	int getIdleCount(IdleStatus status);
	long getLastIdleTime(IdleStatus status);

	// stock MINA counts idle time in whole seconds: rounded up, at least one second
	default void setIdleTimeInMillis(IdleStatus status, long idleTimeMillis)
	{
		setIdleTime(status, idleTimeMillis <= 0 ? 0 : (int)Math.max(1, (idleTimeMillis + 999) / 1000));
	}

	// write requests go out in order: the first one still queued is the one after those written; -1 when none waits
	default long getFirstWriteRequestId()
	{
		return getScheduledWriteRequests() > 0 ? getWrittenWriteRequests() : -1;
	}

	default long getMessageBytesWaiting()
	{
		return getScheduledWriteBytes();
	}

	@SuppressWarnings("unchecked")
	default void addWriteListener(Object listener)
	{
		synchronized (this)
		{
			List<Object> listeners = (List<Object>)getAttribute(WRITELISTENERS);
			if (listeners == null)
			{
				listeners = new ArrayList<Object>();
				setAttribute(WRITELISTENERS, listeners);
			}
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	default void clearWriteListeners()
	{
		removeAttribute(WRITELISTENERS);
	}
}
