/*
 * Writes one datagram through a MINA session on the acceptor's bound local address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoSession;

// sends from the transport's bound local address; the remote is the configured one or the last sender heard
public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	private IoAcceptor acceptor = null;
	private SocketAddress localAddress = null;

	public RTPUDPTransportMinaSession(IoAcceptor acceptor, SocketAddress localAddress, IoSession session)
	{
		this.acceptor = acceptor;
		this.localAddress = localAddress;
		this.session = session;
	}

	@Override
	public void write(byte[] buffer, int offset, int length, SocketAddress address)
	{
		IoSession ioSession = session;
		// A given address that differs from the stored session's remote gets a new acceptor
		// session for this write only; the stored session is kept.
		if (address != null && (ioSession == null || !address.equals(ioSession.getRemoteAddress())))
			ioSession = acceptor.newSession(address, localAddress);
		if (ioSession == null)
			return;
		// The slice is copied into an array of exactly length bytes, since wrapping the caller's
		// whole array would send all of it.
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);
		ioSession.write(ByteBuffer.wrap(data));
	}
}
