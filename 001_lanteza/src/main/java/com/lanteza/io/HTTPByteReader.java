/*
 * Builds an HTTP/1.1 request in msgBuf, writes it to one socket and reads the reply into a
 * SendResult. Reading stops once the header has arrived, or once the header plus Content-Length
 * body bytes have arrived. The public calls head, read, write and delete each set reqPath, rebuild
 * msgBuf with a get...Command method and then call execute, so msgBuf and socket are state shared
 * by every call. execute reconnects when the socket is not open and repeats sendRequest until a
 * result comes back. sendRequest closes the socket on failure or when the reply ends keep-alive,
 * so the next try reconnects.
 */
package com.lanteza.io;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * HTTP/1.1 client on one (kept alive) socket: HEAD and byte range GET of a remote file, POST and DELETE for
 * the HTTP push publishers. Each request is tried up to maxRetries times, reconnecting in between.
 * When proxyHost is set the socket goes to it and requests carry the absolute URL.
 */
public class HTTPByteReader
{
	/**
	 * Milliseconds, used both as the connect timeout and as the socket read timeout; a read that
	 * waits longer throws, and sendRequest logs that and returns null.
	 */
	public static final int TIMEOUT = 10000;

	/**
	 * One reply as read off the socket: buffer starts with the raw header (headerLength bytes)
	 * followed by as much of the body as was read; status stays 500 when the status line has no
	 * parseable code.
	 */
	public static class SendResult
	{
		public int status = 500;
		public byte[] buffer = null;
		public long headerLength = 0;
		public long contentLength = 0;
		public long lastModified = -1;
		public boolean gotHeader = false;
		/**
		 * Cleared by an HTTP/1.0 status line, set again by a Connection header other than close,
		 * and cleared for a chunked reply whose body was wanted; sendRequest closes the socket
		 * when it is false.
		 */
		public boolean keepAlive = true;

		/**
		 * Total bytes the reply should take, e.g. a 300 byte header with Content-Length 65536
		 * gives 65836; sendRequest reads until tailOffset reaches this.
		 */
		public long size()
		{
			return headerLength + contentLength;
		}
	}

	protected String host = null;
	protected int port = 80;
	/**
	 * When non-empty, the socket connects to this host, on the same port field that the target
	 * uses.
	 */
	protected String proxyHost = null;
	protected String userAgent = null;
	/**
	 * Only used to label log messages through getConextPath.
	 */
	protected String reqPath = null;
	protected int maxRetries = 3;
	protected Socket socket = null;
	/**
	 * Holds the request text; each get...Command method clears it first, and execute encodes it as
	 * ISO-8859-1.
	 */
	protected StringBuffer msgBuf = new StringBuffer();

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	protected boolean useProxy()
	{
		return proxyHost != null && proxyHost.length() > 0;
	}

	protected String getRequestPath(String filePath, String host, int port)
	{
		if (useProxy())
			return "http://" + host + ":" + port + filePath;
		return filePath;
	}

	protected String getConextPath()
	{
		return host + ":" + port + (reqPath == null ? "" : reqPath);
	}

	protected void appendHeaders()
	{
		msgBuf.append("Host: " + host + ":" + port + "\r\n");
		if (userAgent != null)
			msgBuf.append("User-Agent: " + userAgent + "\r\n");
		msgBuf.append("Connection: keep-alive\r\n");
	}

	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);
		msgBuf.append("HEAD " + getRequestPath(path, host, port) + " HTTP/1.1\r\n");
		appendHeaders();
		msgBuf.append("\r\n");
	}

	protected void getGetCommand(String path, long offset, int length)
	{
		msgBuf.setLength(0);
		msgBuf.append("GET " + getRequestPath(path, host, port) + " HTTP/1.1\r\n");
		appendHeaders();
		// The range end is inclusive, so offset 1000 and length 500 ask for bytes=1000-1499.
		msgBuf.append("Range: bytes=" + offset + "-" + (offset + length - 1) + "\r\n");
		msgBuf.append("\r\n");
	}

	protected void getCommand(String verb, String path, long contentLength)
	{
		msgBuf.setLength(0);
		msgBuf.append(verb + " " + getRequestPath(path, host, port) + " HTTP/1.1\r\n");
		appendHeaders();
		// DELETE goes out with Content-Length: 0, declaring an empty body.
		msgBuf.append("Content-Length: " + contentLength + "\r\n");
		msgBuf.append("\r\n");
	}

	public boolean isOpen()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * The old socket is always dropped first; on a connect failure this logs and leaves socket
	 * null, so isOpen stays false and execute uses up that try without sending.
	 */
	protected void reconnect()
	{
		close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSoTimeout(TIMEOUT);
			socket.connect(new InetSocketAddress(useProxy() ? proxyHost : host, port), TIMEOUT);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPByteReader.class).error("HTTPByteReader.reconnect[" + getConextPath() + "]: " + e.toString());
			close();
		}
	}

	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Looks for CR LF CR LF inside buffer[offset, offset+length); if it is not there yet, returns
	 * with gotHeader false so sendRequest keeps reading. Otherwise headerLength counts up to and
	 * including that blank line.
	 */
	protected void parseHeader(SendResult result, byte[] buffer, int offset, int length, boolean stopOnHeader)
	{
		int end = -1;
		for (int i = offset; i + 3 < offset + length; i++)
		{
			if (buffer[i] == '\r' && buffer[i + 1] == '\n' && buffer[i + 2] == '\r' && buffer[i + 3] == '\n')
			{
				end = i + 4;
				break;
			}
		}
		if (end < 0)
			return;

		result.gotHeader = true;
		result.headerLength = end - offset;
		String[] lines = new String(buffer, offset, end - offset, StandardCharsets.ISO_8859_1).split("\r\n");
		// The code is the second space-separated token, e.g. HTTP/1.1 206 Partial Content gives
		// 206.
		String[] statusLine = lines[0].split(" ");
		if (statusLine.length > 1)
		{
			try
			{
				result.status = Integer.parseInt(statusLine[1]);
			}
			catch (Exception e)
			{
			}
		}
		if (lines[0].startsWith("HTTP/1.0"))
			result.keepAlive = false;
		boolean chunked = false;
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			// Lines with no name before a colon are skipped; a repeated header overwrites the
			// earlier value.
			if (colon <= 0)
				continue;
			String key = lines[i].substring(0, colon).trim();
			String value = lines[i].substring(colon + 1).trim();
			if (key.equalsIgnoreCase("Content-Length"))
			{
				try
				{
					result.contentLength = Long.parseLong(value);
				}
				catch (Exception e)
				{
				}
			}
			else if (key.equalsIgnoreCase("Transfer-Encoding"))
				chunked = value.toLowerCase(Locale.US).contains("chunked");
			else if (key.equalsIgnoreCase("Connection"))
				result.keepAlive = !value.equalsIgnoreCase("close");
			else if (key.equalsIgnoreCase("Last-Modified"))
			{
				try
				{
					// Turns the HTTP date form (day, date, time, zone) into epoch milliseconds; on
					// a parse failure lastModified stays -1.
					SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					result.lastModified = format.parse(value).getTime();
				}
				catch (Exception e)
				{
				}
			}
		}
		// a chunked body is not read here, so the socket cannot be reused after it
		if (chunked && !stopOnHeader)
			result.keepAlive = false;
	}

	public SendResult sendRequest(byte[] inBuf, int chunkSize, boolean stopOnHeader)
	{
		return sendRequest(inBuf, null, chunkSize, stopOnHeader);
	}

	/**
	 * Returns null without sending when there is no socket. The buffer starts at chunkSize plus
	 * 4096, so a range reply of chunkSize body bytes and a header of up to 4096 bytes fits without
	 * growing.
	 */
	protected SendResult sendRequest(byte[] inBuf, PacketFragmentList body, int chunkSize, boolean stopOnHeader)
	{
		if (socket == null)
			return null;

		SendResult result = new SendResult();
		result.buffer = new byte[chunkSize + 4096];
		try
		{
			OutputStream socketOut = socket.getOutputStream();
			InputStream socketIn = socket.getInputStream();
			socketOut.write(inBuf);
			if (body != null)
			{
				for (IPacketFragment fragment : body.getFragments())
					socketOut.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
			}
			socketOut.flush();

			int tailOffset = 0;
			// HEAD passes stopOnHeader because its reply announces a length but carries no body;
			// other requests read until header plus Content-Length bytes are in.
			while (!result.gotHeader || (tailOffset < result.size() && !stopOnHeader))
			{
				// A full buffer grows to the known total once the header is parsed, else to twice
				// its size, never by less than 1024 and never above Integer.MAX_VALUE - 8; e.g.
				// chunkSize 0 gives 4096, and a 200 byte header with Content-Length 10000 grows it
				// to 10200.
				if (tailOffset >= result.buffer.length)
				{
					long want = result.gotHeader ? result.size() : result.buffer.length * 2L;
					byte[] newBuffer = new byte[(int)Math.min(Integer.MAX_VALUE - 8, Math.max(want, result.buffer.length + 1024))];
					System.arraycopy(result.buffer, 0, newBuffer, 0, tailOffset);
					result.buffer = newBuffer;
				}
				int count = socketIn.read(result.buffer, tailOffset, result.buffer.length - tailOffset);
				// The peer closed before the reply was complete; null closes the socket and lets
				// execute retry.
				if (count == -1)
				{
					result = null;
					break;
				}
				tailOffset += count;
				if (!result.gotHeader)
				{
					// Reparses from the buffer start after every read, since the header can arrive
					// split across reads.
					parseHeader(result, result.buffer, 0, tailOffset, stopOnHeader);
					// A negative length, or one whose total would not fit in an array, ends the
					// request with a null result.
					if (result.gotHeader && !stopOnHeader && (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - 8 - result.headerLength))
					{
						result = null;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPByteReader.class).error("HTTPByteReader.sendRequest[" + getConextPath() + "]: " + e.toString());
			result = null;
		}

		if (result == null || !result.keepAlive)
			close();
		return result;
	}

	/**
	 * Encodes msgBuf once and tries up to maxRetries times, returning null with nothing sent when
	 * maxRetries is 0 or less; an open kept-alive socket is reused without reconnecting.
	 */
	protected SendResult execute(PacketFragmentList body, int chunkSize, boolean stopOnHeader)
	{
		byte[] inBytes = msgBuf.toString().getBytes(StandardCharsets.ISO_8859_1);
		SendResult result = null;
		for (int i = 0; i < maxRetries && result == null; i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
				result = body == null ? sendRequest(inBytes, chunkSize, stopOnHeader) : sendRequest(inBytes, body, chunkSize, stopOnHeader);
		}
		return result;
	}

	/**
	 * Returns {status, Content-Length, Last-Modified in ms or -1}, or null when every try failed.
	 */
	public long[] head(String path)
	{
		reqPath = path;
		getHeadCommand(path);
		SendResult result = execute(null, 0, true);
		if (result == null)
			return null;
		return new long[] {result.status, result.contentLength, result.lastModified};
	}

	public HTTPByteReaderResult read(String path, long offset, int length)
	{
		reqPath = path;
		getGetCommand(path, offset, length);
		return toResult(execute(null, length, false));
	}

	public HTTPByteReaderResult write(String path, String data)
	{
		PacketFragmentList body = new PacketFragmentList();
		// The body is the UTF-8 bytes, so Content-Length counts bytes, not characters.
		body.addPacketFragment(new PacketFragment(data.getBytes(StandardCharsets.UTF_8)));
		return write(path, body);
	}

	public HTTPByteReaderResult write(String path, PacketFragmentList body)
	{
		reqPath = path;
		// Content-Length is the sum of the fragment lengths, matching what sendRequest writes
		// fragment by fragment after the header.
		long length = 0;
		for (IPacketFragment fragment : body.getFragments())
			length += fragment.getLen();
		getCommand("POST", path, length);
		return toResult(execute(body, 0, false));
	}

	public HTTPByteReaderResult delete(String path)
	{
		reqPath = path;
		getCommand("DELETE", path, 0);
		return toResult(execute(null, 0, false));
	}

	/**
	 * lastModified and keepAlive are not carried over, and a null reply stays null.
	 */
	protected HTTPByteReaderResult toResult(SendResult sendResult)
	{
		if (sendResult == null)
			return null;
		HTTPByteReaderResult result = new HTTPByteReaderResult();
		result.status = sendResult.status;
		result.buffer = sendResult.buffer;
		result.headerLength = sendResult.headerLength;
		result.contentLength = sendResult.contentLength;
		return result;
	}
}
