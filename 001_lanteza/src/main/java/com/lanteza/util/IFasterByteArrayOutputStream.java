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
public interface IFasterByteArrayOutputStream
{
	public void write(byte[] buf) throws IOException;
	public void write(byte[] buf, int offset, int len) throws IOException;
	public int size();
	public void reset();
	public byte[] toByteArray();
	public ByteBuffer toByteBuffer();
	public List<ByteBuffer> getBuffers();
	public void encrypt(IRTMPEncrypt encrypt, boolean skipFirstByte);
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWOWZSession();
	public void setWOWZSession(WOWZSession wowzSession);

	public static int getProtocol(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getProtocol() : 0;
	}

	public static void setProtocol(Object out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static WOWZSession getWOWZSession(OutputStream out)
	{
		return out instanceof IFasterByteArrayOutputStream ? ((IFasterByteArrayOutputStream)out).getWOWZSession() : null;
	}

	public static void setWOWZSession(Object out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(wowzSession);
	}
}
