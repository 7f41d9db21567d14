/*
 * Frames HTTP requests on the command interface port. The decoder waits for the blank line that
 * ends the headers and for the whole body given by the content length, then emits one request
 * message. The encoder writes each response's bytes as one buffer. getDecoder and getEncoder
 * return the same two instances on every call.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;

import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The codec of the command interface's port (server.CommandInterface): HTTP requests in as
 * CommandInterfaceRequestMessage, CommandInterfaceResponseMessage out as HTTP responses.
 */
public class CommandInterfaceCodecFactory implements ProtocolCodecFactory
{
	class RequestDecoder extends CumulativeProtocolDecoder
	{
		protected boolean doDecode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
		{
			int start = in.position();
			int end = -1;
			// i + 3 < limit keeps all four bytes of the CRLFCRLF check in range; absolute get(i)
			// leaves the position where it was.
			for (int i = start; i + 3 < in.limit(); i++)
			{
				if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
				{
					end = i;
					break;
				}
			}
			// Returning false with the position unchanged makes CumulativeProtocolDecoder keep the
			// bytes and call again when more arrive.
			if (end < 0)
				return false;

			// The header text runs from the start up to, but not including, the terminating
			// CRLFCRLF.
			byte[] headerBytes = new byte[end - start];
			in.get(headerBytes);
			CommandInterfaceRequestMessage request = new CommandInterfaceRequestMessage(new String(headerBytes, StandardCharsets.ISO_8859_1));
			int contentLength = request.getContentLength();
			// The body is incomplete, so rewind to re-parse the headers next time. Example:
			// terminator at 100..103, Content-Length 20, limit 115: 115 - 104 = 11 < 20, so wait.
			if (in.limit() - (end + 4) < contentLength)
			{
				in.position(start);
				return false;
			}
			// Skips the four terminator bytes so the body read starts at its first byte.
			in.position(end + 4);
			if (contentLength > 0)
			{
				byte[] body = new byte[contentLength];
				in.get(body);
				request.setBody(body);
			}
			out.write(request);
			// Returning true makes the base decoder call again if bytes remain, so back-to-back
			// requests in one read are each decoded.
			return true;
		}
	}

	class ResponseEncoder extends ProtocolEncoderAdapter
	{
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
		{
			byte[] bytes = ((CommandInterfaceResponseMessage)message).toBytes();
			ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
			buffer.put(bytes);
			// flip sets the limit to the bytes put and the position to 0, so the whole response is
			// written.
			buffer.flip();
			out.write(buffer);
		}
	}

	private ProtocolDecoder decoder = new RequestDecoder();
	private ProtocolEncoder encoder = new ResponseEncoder();

	public ProtocolDecoder getDecoder() throws Exception
	{
		return decoder;
	}

	public ProtocolEncoder getEncoder() throws Exception
	{
		return encoder;
	}
}
