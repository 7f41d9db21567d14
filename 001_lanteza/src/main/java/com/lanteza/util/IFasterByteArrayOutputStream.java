/*
 * Abstract contract for block-collecting output streams, plus static helpers that read or set the
 * protocol and WOWZ session on any stream without the caller checking its type.
 */
package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;

/**
 * A byte output stream that collects its data in blocks and hands them on to MINA without copying;
 * it also carries the wire protocol (and WOWZ session) that the bytes are written for.
 */
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract void write(byte[] buf) throws IOException;
	public abstract void write(byte[] buf, int offset, int len) throws IOException;
	public abstract int size();
	public abstract void reset();
	public abstract byte[] toByteArray();
	public abstract ByteBuffer toByteBuffer();
	public abstract List<ByteBuffer> getBuffers();
	public abstract void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
	public abstract int getProtocol();
	public abstract void setProtocol(int protocol);
	public abstract WOWZSession getWOWZSession();
	public abstract void setWOWZSession(WOWZSession wowzSession);

	public static int getProtocol(OutputStream out)
	{
		// Any other kind of stream reports protocol 0.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocol() : 0;
	}

	/**
	 * Takes any Object and does nothing unless it is one of these streams.
	 */
	public static void setProtocol(Object out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		// Any other kind of stream has no session, so null is returned.
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWOWZSession() : null;
	}

	public static void setWOWZSession(Object out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(wowzSession);
	}
}
