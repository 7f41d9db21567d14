/*
 * Stand-in (stubs/): MINA 1.1.7's SocketSessionConfig plus the read buffer size setting of the server's own MINA
 * build. Stock MINA sizes each session's read buffer itself, so the setting is only kept (per config object).
 * It replaces the served interface: the project's jar must come before mina-core on the class path.
 */
package org.apache.mina.transport.socket.nio;

import java.util.Map;
import java.util.WeakHashMap;

import org.apache.mina.common.IoSessionConfig;

public interface SocketSessionConfig extends IoSessionConfig
{
	public static final Map<SocketSessionConfig, Integer> READBUFFERSIZES = new WeakHashMap<SocketSessionConfig, Integer>();

	boolean isReuseAddress();
	void setReuseAddress(boolean reuseAddress);
	int getReceiveBufferSize();
	void setReceiveBufferSize(int receiveBufferSize);
	int getSendBufferSize();
	void setSendBufferSize(int sendBufferSize);
	int getTrafficClass();
	void setTrafficClass(int trafficClass);
	boolean isKeepAlive();
	void setKeepAlive(boolean keepAlive);
	boolean isOobInline();
	void setOobInline(boolean oobInline);
	int getSoLinger();
	void setSoLinger(int soLinger);
	boolean isTcpNoDelay();
	void setTcpNoDelay(boolean tcpNoDelay);

	default int getReadBufferSize()
	{
		synchronized (READBUFFERSIZES)
		{
			Integer size = READBUFFERSIZES.get(this);
			return size == null ? 1024 : size.intValue();
		}
	}

	default void setReadBufferSize(int readBufferSize)
	{
		synchronized (READBUFFERSIZES)
		{
			READBUFFERSIZES.put(this, readBufferSize);
		}
	}
}
