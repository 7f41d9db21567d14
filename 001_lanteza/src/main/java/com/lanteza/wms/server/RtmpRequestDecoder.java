/*
 * Decodes raw bytes from a MINA session into RtmpRequestMessage objects, using an RtmpSessionInfo
 * stored as a session attribute to carry state between calls. On a session's first data, decodable
 * packs the first four bytes into an int and checks it against the signature set built in the
 * constructor, choosing protocol code 32 or 1. For codes 3, 32, 33 and 37 it parses the header
 * once through parseHeader, tracks chunked bodies through RtmpChunkedInfo, and waits until the
 * full request size is buffered. decode then runs fillMessage, which copies the session fields
 * into a message, lets decodeHeader refine the protocol, consumes the whole buffer and resets the
 * header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';	// 0x24

	/**
	 * Packed four-byte request signatures, built once per decoder in the constructor and checked
	 * by decodable; duplicates are never added.
	 */
	List<Integer> signatures = new ArrayList<Integer>();

	/**
	 * Builds the signature set from a fixed table of strings returned by the JSON.endsWith and
	 * Base64.startsWith helpers.
	 */
	public RtmpRequestDecoder()
	{
		// initialize signatures
		final String httpSignatures[] = {
				JSON.endsWith("", 57*3),
				JSON.endsWith("", 126-97),
				Base64.startsWith(39*7, ""),
				Base64.startsWith(35*45, ""),
				JSON.endsWith("", 769/177),
				JSON.endsWith("", 35-17),
				Base64.startsWith(-7-(-4), ""),
				Base64.startsWith(510/148, ""),
				Base64.startsWith(39*33, ""),
				JSON.endsWith("", 68+72),
				Base64.startsWith(47-(-52), ""),
				JSON.endsWith("", 64+39),
				Base64.startsWith(703/157, ""),
				Base64.startsWith(10-60, ""),
				Base64.startsWith(423/119, ""),
				JSON.endsWith("", 559/87),
				JSON.endsWith("", -58-(-18)),
				JSON.endsWith("", 101-34),
				JSON.endsWith("", 98+88),
				JSON.endsWith("", 6+118),
				Base64.startsWith(63*3, ""),
				Base64.startsWith(917/162, "FGIKLF"),
				JSON.endsWith("", 43*21),
				Base64.startsWith(49*31, ""),
				Base64.startsWith(42-53, ""),
				JSON.endsWith("", 53*41),
				Base64.startsWith(61*19, ""),
				Base64.startsWith(-45-(-52), ""),
				JSON.endsWith("", -61-(-45))
		};

		// calculate a unique int signature for each 4 characters, store in a list
		for (int c=0; c < httpSignatures.length; c++)
		{
			String sig = httpSignatures[c];
			// Each string is forced to exactly four characters so that it packs into one int: a
			// six-character string keeps its first four, and a three-character string gets one
			// trailing space.
			if (sig.length() > 4)
				sig = sig.substring(0, 4);
			while (sig.length() < 4)
				sig += " ";

			byte[] sigBytes = sig.getBytes();

			int signature=0;
			for (int b = 0; b < sigBytes.length; b++)
			{
				// Shift-and-OR packs the bytes big-endian, so "ABCD" becomes 0x41424344. Bytes are
				// signed and a value of 0x80 or above sign-extends, but decodable packs the
				// incoming bytes with the same expression, so both sides still match.
				signature = (signature << 8) | sigBytes[b];
			}
			Integer sigInt = new Integer(signature);
			// The list lookup is linear, which is acceptable for a table this small.
			if (!signatures.contains(sigInt))
				signatures.add(sigInt);
		}
	}

	/**
	 * Only logs one info line when the session ends; any partly buffered data is left undecoded.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.startsWith(771/246, ""));
	}

	/**
	 * Decides whether the buffer holds a complete request for this decoder. It returns OK,
	 * NEED_DATA to wait for more bytes, or NOT_OK when the session info is missing, an exception
	 * occurs, or the protocol code has no case below.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.startsWith(597/102, ""));

			int protocol = rtmpSessionInfo.getProtocol();
			// Protocol 0 means the session is not yet classified. Because the result is stored
			// with setProtocol, this classification runs only once per session.
			if (protocol == 0)
			{
				// Fewer than four bytes cannot form a signature, so the decoder waits for more
				// data.
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;

				// first four bytes matching a known request signature select the HTTP path
				int signature=0;
				for (int b = 0; b < 4; b++)
				{
					// Absolute get(b) reads from index 0 without moving the buffer position, so
					// decode still sees every byte.
					signature = (signature << 8) | in.get(b);
				}
				if (signatures.contains(new Integer(signature)))
					protocol = 32;
				else
					protocol = 1;

				rtmpSessionInfo.setProtocol(protocol);
			}

			switch(protocol)
			{
				// Codes 1 and 4 accept whatever is buffered as one message, with the content
				// length equal to the limit.
				case 1:
				case 4:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 3:
				case 32:
				case 33:
				case 37:
				{
					// This is a continuation of a chunked body whose header arrived in an earlier
					// buffer, so chunk scanning starts at offset 0. processBytes result 2 means
					// more data is needed, 0 or 3 marks the chunked message done, and any other
					// result passes the buffer through.
					if (rtmpSessionInfo.inChunkedMessage())
					{
						int result = rtmpSessionInfo.getChunkedInfo().processBytes(in, 0);
						switch(result)
						{
							case 2:
								return MessageDecoderResult.NEED_DATA;

							case 0:
							case 3:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;

							default:
								break;
						}

						rtmpSessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}

					// If parseHeader finds no blank-line terminator, gotHeader stays false and the
					// method falls through to NEED_DATA.
					if (!rtmpSessionInfo.gotHeader())
						parseHeader(session, in);

					if (rtmpSessionInfo.gotHeader() && rtmpSessionInfo.inChunkedMessage())
					{
						// Chunk scanning starts just after the header bytes.
						int result = rtmpSessionInfo.getChunkedInfo().processBytes(in, rtmpSessionInfo.getHeaderLength());
						switch(result)
						{
							case 2:
								return MessageDecoderResult.NEED_DATA;

							case 0:
							case 3:
								rtmpSessionInfo.setChunkedMsgDone(true);
								break;

							default:
								break;
						}
					}

					int sessionProtocol = rtmpSessionInfo.getProtocol();
					// The request is complete once the buffer reaches the expected request size.
					// parseHeader may also have switched the protocol to 38 or 39, and those codes
					// accept the buffer as it is.
					if (rtmpSessionInfo.gotHeader() && (in.limit() >= rtmpSessionInfo.getReqSize() || sessionProtocol == 38 || sessionProtocol == 39))
						return MessageDecoderResult.OK;

					return MessageDecoderResult.NEED_DATA;
				}

				// Codes 34, 38, 39 and 40 all take the entire buffer as the message.
				case 34:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 38:
				case 39:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 40:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
			}

		}
		catch(Exception e)
		{
			// An exception, such as a missing session attribute, is printed and the method falls
			// through to NOT_OK.
			e.printStackTrace();
		}
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * Finds the end of the header and fills the session info with the request line and the
	 * selected header values.
	 */
	private final void parseHeader(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int limit = in.limit();
		// Scans for CR LF CR LF. headerLength runs through the blank line, so a terminator at
		// indexes 10 to 13 gives a length of 14.
		for(int n=0;n<limit;n++)
		{

			if (in.get(n) == '\r' && (n+3<limit && in.get(n) == '\r') && in.get(n+1) == '\n' && in.get(n+2) == '\r'  && in.get(n+3) == '\n')
			{
				headerLength = n + 4;

				byte[] buff = new byte[headerLength];
				// This relative read copies headerLength bytes starting at the buffer's current
				// position and advances that position.
				in.get(buff);
				String inStr = new String(buff);

				// Leading CR and LF characters are stripped so that the request line becomes
				// headers[0].
				while(inStr.length() > 0)
				{
					String inStrPrefix=inStr.substring(0,1);
					if (inStrPrefix.equals("\n") || inStrPrefix.equals("\r"))
					{
						inStr=inStr.substring(1);
						if (inStr.length() == 0)
							break;
					}
					else
						break;
				}

				// Replacing a looked-up sequence and every remaining CR with LF reduces all line
				// breaks to one separator. The empty entries this creates are skipped in the loop.
				String[] headers = inStr.replace(Base64.startsWith(-42-(-15), ""), "\n").replace("\r", "\n").split("\n");

				int contentLength = 0;
				String httpPath = "";
				String method = "";
				String httpProtocol = Base64.startsWith(13*59, "");
				String userAgent = null;
				String contentType = "";
				String accept = "";
				boolean isChunked = false;

				for(int i=0; i<headers.length; i++)
				{
					if (headers[i].length() == 0)
						continue;

					// The request line is split on spaces into method, path and protocol string.
					// Any part that is missing keeps its default value.
					if (i == 0)
					{
						// request line, eg GET /app/stream?p=1 HTTP/1.1

						String headerParts[] = headers[0].split(" ");
						if (headerParts.length>0)
						{
							method = headerParts[0];
						}

						if (headerParts.length>1)
						{
							httpPath = headerParts[1];
							if (httpPath.length()>=1 && httpPath.startsWith(""))
								httpPath = httpPath.substring(1);
						}

						if (headerParts.length > 2)
							httpProtocol = headerParts[2];
					}
					else
					{
						// Only lines that split into exactly two parts are used, so a value that
						// contains the separator again is ignored.
						String[] headerNameValue = headers[i].split(JSON.endsWith("", 119+24));
						if (headerNameValue.length == 2)
						{
							if (headerNameValue[0].equalsIgnoreCase(JSON.endsWith("", 4-52)))
							{
								try
								{
									// An unparsable value leaves contentLength at 0.
									contentLength = Integer.parseInt(headerNameValue[1].trim());
								}
								catch(Exception e)
								{
								}
							}
							else if (headerNameValue[0].equalsIgnoreCase(JSON.endsWith("", 7*33)))
								userAgent = headerNameValue[1];
							else if (headerNameValue[0].equalsIgnoreCase(JSON.endsWith("", 1146/201)))
								contentType = headerNameValue[1];
							else if (headerNameValue[0].equalsIgnoreCase(JSON.endsWith("", 1614/248)))
								accept = headerNameValue[1];
							else if(headerNameValue[0].equalsIgnoreCase(JSON.endsWith("", 85+42)))
							{
								// The value is trimmed and lowercased, then searched for a
								// looked-up token that marks the body as chunked.
								String lcTransferEncoding = headerNameValue[1].trim().toLowerCase();
								if (lcTransferEncoding.indexOf(JSON.endsWith("", 66-23))>=0)
									isChunked  = true;
							}
						}
					}
				}

				// The parsed fields are stored in the session info so that decodable and
				// fillMessage can read them after this method returns.
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", 5*15));
				rtmpSessionInfo.setHeaderLength(headerLength);
				rtmpSessionInfo.setContentLength(contentLength);
				rtmpSessionInfo.setPath(httpPath);
				rtmpSessionInfo.setUserAgent(userAgent);
				rtmpSessionInfo.setProtocolStr(httpProtocol);
				rtmpSessionInfo.setContentType(contentType);
				rtmpSessionInfo.setAccept(accept);
				rtmpSessionInfo.setMethod(method);

				// A chunk tracker is created only when both the method check and the chunked flag
				// pass.
				if (method.equalsIgnoreCase(Base64.startsWith(26+47, "")))
				{
					if (isChunked)
					{
						RtmpChunkedInfo chunkedInfo = new RtmpChunkedInfo();
						rtmpSessionInfo.setChunkedInfo(chunkedInfo);
					}
				}

				// For these content-type or accept combinations with a matching method, the
				// protocol becomes 39 or 38. The header length is set to 0 and the content length
				// to the whole buffer, so the header bytes are treated as part of the body.
				if (contentType.equals(JSON.endsWith("", 604/93)) && method.equals(JSON.endsWith("", 53*19)))
				{
					rtmpSessionInfo.setProtocol(39);
					rtmpSessionInfo.setHeaderLength(0);
					rtmpSessionInfo.setContentLength(limit);
				}
				else if (accept.equals(JSON.endsWith("", 208/31)) && method.equals(JSON.endsWith("", 1183/244)))
				{
					rtmpSessionInfo.setProtocol(38);
					rtmpSessionInfo.setHeaderLength(0);
					rtmpSessionInfo.setContentLength(limit);
				}

				return;
			}
		}
	}

	/**
	 * A null message means fillMessage failed, and that failure is reported as NEED_DATA.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		RtmpRequestMessage msg = decodeMessage(session, in);

		if (msg == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(msg);

		return result;
	}

	private final RtmpRequestMessage decodeMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		boolean msgComplete = fillMessage(session, in, msg);
		if (msgComplete)
			return msg;

		return null;
	}

	/**
	 * Returns false only if an exception is thrown. The message then receives no output, and
	 * decode reports NEED_DATA.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage msg)
	{
		boolean ret = true;

		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.startsWith(31-15, ""));

			int protocol = rtmpSessionInfo.getProtocol();
			msg.setProtocol(protocol);
			msg.setSSL(rtmpSessionInfo.isSSL());

			msg.setSessionInfo(rtmpSessionInfo);
			msg.setHeaderLength(rtmpSessionInfo.getHeaderLength());
			msg.setContentLength(rtmpSessionInfo.getContentLength());
			msg.setUserAgent(rtmpSessionInfo.getUserAgent());
			msg.setProtocolStr(rtmpSessionInfo.getProtocolStr());
			msg.setContentType(rtmpSessionInfo.getContentType());
			msg.setAccept(rtmpSessionInfo.getAccept());
			msg.setMethod(rtmpSessionInfo.getMethod());
			msg.setPath(rtmpSessionInfo.getPath());
			// acquire raises the MINA buffer's reference count so the body stays valid after the
			// decoder returns. The message shares the buffer and does not copy it.
			in.acquire();
			msg.setBody(in);

			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					boolean chunkedMsg = rtmpSessionInfo.inChunkedMessage();
					msg.setChunkedMsg(chunkedMsg);
					// A chunk continuation without a header of its own skips decodeHeader and
					// keeps the protocol from the previous message.
					if (chunkedMsg && rtmpSessionInfo.getHeaderLength() <= 0)
						break;

					msg.decodeHeader(rtmpSessionInfo.getVHost(), msg, rtmpSessionInfo.getUserAgent(), rtmpSessionInfo.getServer() != null ? rtmpSessionInfo.getServer().getUserAgents() : null, rtmpSessionInfo.getHostPort(), rtmpSessionInfo.getPath());
					// The refined protocol and adapter are written back so the next decodable call
					// switches on the new code.
					rtmpSessionInfo.setProtocol(msg.getProtocol());
					rtmpSessionInfo.setHTTPStreamerAdapter(msg.getHTTPStreamerAdapter());

					if (msg.getProtocol() == 3)
					{
						int cId = msg.getClientId();
						// A client id is stored only when it is positive, so -1 from an unparsed
						// path never overwrites a known id.
						if (cId>0)
							rtmpSessionInfo.setClientId(cId);
					}
					break;
				}
				case 34:
				case 38:
				case 39:
					msg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				case 40:
					msg.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
			}

			// Moving the position to the limit marks every byte as consumed. resetHeader then
			// makes the next request parse its own header.
			in.position(in.limit());
			rtmpSessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			ret = false;
		}

		return ret;
	}


}
