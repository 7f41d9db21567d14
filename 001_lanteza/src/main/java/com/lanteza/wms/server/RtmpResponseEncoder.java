/*
 * Turns RtmpResponseMessage objects into bytes for a MINA demux codec. outputHeader writes a
 * status line, every header entry and a length line into a byte buffer, and both encode paths call
 * it first. When the session's RtmpSessionInfo reports SSL, encodeExpand copies header and body
 * into one auto-expanding buffer and writes that. Otherwise encode keeps the body's buffer list,
 * puts the flipped header buffer in front, and hands the list and a byte total to FastMinaMessage.
 * Exceptions inside the try blocks are printed and swallowed.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder {
	/**
	 * Built once in the static block and holds only RtmpResponseMessage.class, so the demux codec
	 * sends only that message type to this encoder.
	 */
	private static final Set messageTypes;
	/**
	 * Written after the status line, after each header, after the length line, and once more to
	 * end the header block.
	 */
	private static final byte[] crlf;
	
	static
	{
		Set messageTypes2 = new HashSet();
		messageTypes2.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(messageTypes2);
		
		crlf = new byte[] { 13, 10 };
	}

	/**
	 * Returns the buffer position after writing, which equals the header byte count only when the
	 * buffer starts empty. With a null buf it writes into a new local auto-expanding buffer, and
	 * only the count reaches the caller.
	 */
	public static int outputHeader(RtmpResponseMessage packet, ByteBuffer buf)
	{
		if (buf == null)
		{
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}

		// This check comes after any allocation, so encode can call this unconditionally; with
		// sendHeader false the buffer stays empty and 0 is returned.
		if(packet.isSendHeader() == false)
			return 0;
		
		try 
		{
			// Every string below is encoded with the platform default charset that CharsetUtil
			// reports.
			CharsetEncoder charE = CharsetUtil.getDefaultCharset().newEncoder();
			
			buf.putString(packet.getProtocolStr()+" ", charE);
			
			buf.putString(String.valueOf(packet.getResponseCode()), charE);
			
			// HTTPUtils maps the numeric code to its status text, which is written after a space.
			String statusCode = HTTPUtils.statusCodeToStr(packet.getResponseCode());
			buf.putString(" "+statusCode, charE);
			buf.put(crlf);
			
			// getHeaders creates the default map if none exists, so a response that was never
			// given headers still carries those defaults; HashMap order means header order is not
			// fixed.
			for (Map.Entry<String, String> header : packet.getHeaders().entrySet())
			{
				buf.putString(header.getKey(), charE);
				buf.putString(JSON.endsWith("", 15 * 33), charE);
				buf.putString(header.getValue(), charE);
				buf.put(crlf);
			}
	
			// Body length is used only when the body is sent; a forced length of 0 or more then
			// overrides it.
			long contentLength = 0;
			if(packet.isSendBody())
				contentLength = packet.getBodyLength();
			else
				contentLength = 0;
			boolean addContentLength = false;
			
			long forcedContentLength = packet.getForcedContentLength();
			if(forcedContentLength >= 0)
			{
				contentLength = forcedContentLength;
				addContentLength = true;
			}
			
			// Without a forced length the line is always written, even for 0, since contentLength
			// is never negative there; with a forced length it needs a value above 0. Forced 0
			// writes no line, while an unforced empty body writes 0.
			if((addContentLength == false && contentLength >= 0) || (addContentLength == true && contentLength > 0))
			{
				buf.putString(Base64.startsWith(844 / 203, ""), charE);
				buf.putString(String.valueOf(contentLength), charE);
				buf.put(crlf);
			}
	
			// Empty line that closes the header block.
			buf.put(crlf);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return buf.position();
	}
	
	/**
	 * Single-buffer path: the buffer is sized at content length plus 1024 and auto-expands, the
	 * header goes in first and each body buffer is appended after it.
	 */
	public void encodeExpand(
			IoSession session, Object message, ProtocolEncoderOutput out)
			throws Exception {

		RtmpResponseMessage packet = (RtmpResponseMessage) message;

		ByteBuffer headerBuffer = ByteBuffer.allocate(packet.getContentLength()+1024);
		headerBuffer.setAutoExpand(true);
		
		
		try 
		{
			outputHeader(packet, headerBuffer);
			
			int total = 0;
			if(packet.isSendBody())
			{
				List<ByteBuffer> bodyBuffers = packet.getBodyList();
				for(ByteBuffer bodyBuffer : bodyBuffers)
				{
					int size = headerBuffer.limit()-headerBuffer.position();
					// put consumes the source buffer's remaining bytes and advances its position.
					headerBuffer.put(bodyBuffer);
					total += size;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Sets limit to the bytes written and position to 0 so the output reads from the start.
		headerBuffer.flip();
		out.write(headerBuffer);
	}

	public void encode(
			IoSession session, Object message, ProtocolEncoderOutput out)
			throws Exception {

		// The session must already hold an RtmpSessionInfo under this key; isSSL is called before
		// any try block.
		RtmpSessionInfo info=(RtmpSessionInfo) session.getAttribute(
				JSON.endsWith("", 7 * 31));
		
		// SSL sessions always take the copy-into-one-buffer path.
		if(info.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}
		
		try 
		{

			RtmpResponseMessage packet = (RtmpResponseMessage) message;

			ByteBuffer headerBuffer = ByteBuffer.allocate(1024);
			headerBuffer.setAutoExpand(true);
			outputHeader(packet, headerBuffer);
			
			// Counted before flip, while position still equals header bytes: for example 120
			// header bytes plus 500 body bytes gives 620.
			int total = packet.getContentLength()+headerBuffer.position();
			
			headerBuffer.flip();
			
			List<ByteBuffer> bodyBuffers = packet.getBodyList();
	
			// With the body suppressed the list is emptied, so at most the header goes out.
			if(packet.isSendBody() == false)
				bodyBuffers.clear();
			
			// Index 0 puts the header before the body; with the header suppressed only body
			// buffers are written.
			if(packet.isSendHeader())
				bodyBuffers.add(0, headerBuffer);
	
			// the header and body buffers go out as one message
			new FastMinaMessage(bodyBuffers,total).write(out);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared unmodifiable set from the static block.
	 */
	public Set getMessageTypes() {
		return messageTypes;
	}
}
