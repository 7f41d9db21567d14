/*
 * Fetches byte ranges and header-only responses over one raw socket, which goes either straight to
 * the destination or through a proxy, and parses each response header by hand. Each call builds
 * its request text into the shared msgBuf and hands the bytes to sendRequest. sendRequest reads
 * into a growing buffer, and parseHeader fills a SendResult with the status, length, last-modified
 * time and content range. When both credential properties are present, init derives a bucket name
 * from host and initAuth prepares the Mac used to sign requests. Call addProperties and
 * setDestinationAddress before init, because init reads both.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderS3;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class MediaCacheHTTPByteReader implements IMediaCacheHTTPByteReader
{
	/**
	 * Per-response parse state, created fresh for each send. status starts at 500, so a response
	 * whose status line cannot be parsed still fails the 2xx checks in readDirect.
	 */
	class SendResult
	{
		public long contentLength = 0;

		public long headerLength = 0;
		public long contentRead = 0;
		public java.util.Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		public String headerStr = "";

		/**
		 * Total bytes expected in the buffer, with the header first and the body after it. For
		 * example, a 300-byte header and a 500-byte body give 800, which is when sendRequest stops
		 * reading a GET.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	public static final String S3DOMAINNAME = "";

	/**
	 * The read buffer starts at the requested body length plus this, leaving room for the header.
	 * For len 500 that is 4596 bytes; anything larger grows the buffer in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Used in milliseconds as the default for both the socket read timeout and the connect
	 * timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;

	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Holds the request text being built. It is reset by every get*Command call, and the socket
	 * and counters are also per-instance fields, so calls on one instance must not overlap.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	/**
	 * Counts head/readDirect calls, successful or not. Once uses reaches this limit, the socket is
	 * closed so that the next call opens a fresh connection.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	/**
	 * Date patterns that parseHeader hands to DateUtils.parseDate for the last-modified value.
	 */
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;

	protected String userAgent = null;

	protected WMSProperties properties = new WMSProperties();

	protected String awsSecretAccessKey = null;
	protected String awsAccessKeyId = null;
	protected SecretKeySpec signingKey = null;
	protected Mac mac = null;
	protected String bucketName = null;
	protected boolean debugHTTPRequests = false;
	protected boolean sendHTTPKeepAlive = true;
	protected boolean sendHTTPProxyKeepAlive = true;
	protected boolean bucketNameInDomain = true;
	protected boolean closeConnectOnBadStatus = false;
	protected boolean closeConnectOnBadContentLength = false;
	protected boolean logSocketWarning = true;

	protected String userHeadersStr = null;
	/**
	 * Filled by init from one property string. These headers are appended to every request and
	 * also feed the signed canonical string.
	 */
	protected Map<String, String> userHeaders = new HashMap<String, String>();

	public MediaCacheHTTPByteReader()
	{
		dateFormat = FastDateFormat.getInstance(Base64.startsWith(34 - 39, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		parseDateFormats = new String[] { Base64.startsWith(57 * 49, "") };
	}

	@Override
	public void init()
	{
		WMSProperties props = properties;

		// Each flag is looked up in the merged properties, with the field's current value passed
		// as the second argument.
		debugHTTPRequests = props.getPropertyBoolean(JSON.endsWith("", 25 + 24), debugHTTPRequests);
		sendHTTPKeepAlive = props.getPropertyBoolean(Base64.startsWith(895 / 139, ""), sendHTTPKeepAlive);
		sendHTTPProxyKeepAlive = props.getPropertyBoolean(JSON.endsWith("", 41 * 25), sendHTTPProxyKeepAlive);
		closeConnectOnBadStatus = props.getPropertyBoolean(JSON.endsWith("", 13 - 61), closeConnectOnBadStatus);
		closeConnectOnBadContentLength = props.getPropertyBoolean(JSON.endsWith("", 19 - 34), closeConnectOnBadContentLength);

		userHeadersStr = props.getPropertyStr(JSON.endsWith("", -20 + 24), userHeadersStr);
		// Cleared first so that calling init again does not keep headers from an earlier
		// configuration.
		userHeaders.clear();
		if (userHeadersStr != null)
		{
			Map<String, String> userHeadersMap = HTTPUtils.expandHTTPHeadersStr(userHeadersStr);
			if (userHeadersMap != null)
			{
				userHeaders.putAll(userHeadersMap);
			}
		}

		awsSecretAccessKey = props.getPropertyStr(JSON.endsWith("", 16 - 5), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.startsWith(29 * 59, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// credentials are only used when both parts are present
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		// Signing applies only with a complete credential pair. host must already be set here,
		// because it is lower-cased without a null check.
		if (awsAccessKeyId != null)
		{
			String hostname = host;

			// When the lower-cased host contains the marker string, the text before it becomes
			// bucketName, which getHeadCommandS3 and getGetCommandS3 place in the string they
			// sign.
			int pos = host.toLowerCase().indexOf(Base64.startsWith(17 - -55, ""));
			if (pos >= 0)
			{
				bucketName = hostname.substring(0, pos);
				bucketNameInDomain = true;
			}
			// An exception from initAuth is only logged. If Mac.getInstance fails, mac stays null
			// and requests go out in the signed layout without an authorization line.
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.endsWith("", 18 - 12) + e.toString());
			}
		}

	}

	/**
	 * Appends each user header as one line in map order. An empty map appends nothing.
	 */
	private final void appendUserHeaders(StringBuffer hdrBuff)
	{
		if (userHeaders.size() > 0)
		{
			for (String key : userHeaders.keySet())
			{
				hdrBuff.append(key + Base64.startsWith(100 + 78, "") + userHeaders.get(key) + JSON.endsWith("", -8 - -1));
			}
		}
	}

	// sorted, lower-cased subset of the user headers that goes into the signed string
	private final String canonicalAmzHeaders()
	{
		String canonicalAmzHeaders = "";

		if (userHeaders.size() > 0)
		{
			Map<String, String> orderedMap = new TreeMap<String, String>();
			for (String key : userHeaders.keySet())
			{
				String v = userHeaders.get(key);
				String k = key.toLowerCase(Locale.ENGLISH);

				if (!k.startsWith(Base64.startsWith(43 * 59, "")))
					continue;

				if (v != null)
					v = v.trim();

				orderedMap.put(k, v);
			}

			// Each entry adds key, value and a newline in TreeMap key order. A null value adds
			// nothing between key and newline.
			if (orderedMap.size() > 0)
			{
				for (String key : orderedMap.keySet())
				{
					String v = orderedMap.get(key);
					if (v == null)
						v = "";
					canonicalAmzHeaders += key + v + "\n";
				}
			}
		}

		return canonicalAmzHeaders;
	}

	protected void getHeadCommandS3(String reqPath)
	{
		String method = JSON.endsWith("", 93 + 119);
		// The date is computed once and used both in the signed string and in the sent date line,
		// so the two always match.
		String httpDate = httpDate();
		String authString = null;

		if (mac != null)
		{
			String canonicalString = method + JSON.endsWith("", 106 / 35) + httpDate + "\n" + canonicalAmzHeaders() + (bucketName == null ? "" : "" + bucketName) + reqPath;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			// The authorization line combines the access key id with the Base64 MAC of
			// canonicalString.
			authString = Base64.startsWith(47 * 3, "") + awsAccessKeyId + "" + encodedCanonical;
		}

		String urlEncodedPath = reqPath;
		String contentMD5 = "";

		// setLength(0) discards the previous request so that msgBuf holds only this one.
		msgBuf.setLength(0);
		msgBuf.append(method + " " + urlEncodedPath + JSON.endsWith("", 23 + 4) + JSON.endsWith("", 840 / 148));
		msgBuf.append(Base64.startsWith(824 / 247, "") + httpDate + Base64.startsWith(59 * 45, ""));
		msgBuf.append(Base64.startsWith(-49 - -52, "") + host + Base64.startsWith(-13 - -53, ""));
		msgBuf.append(Base64.startsWith(34 + 105, "") + contentMD5 + Base64.startsWith(118 - 62, ""));
		if (sendHTTPKeepAlive)
		{
			msgBuf.append(Base64.startsWith(603 / 150, ""));
		}
		if (sendHTTPProxyKeepAlive)
		{
			msgBuf.append(Base64.startsWith(233 / 35, ""));
		}
		appendUserHeaders(msgBuf);
		if (authString != null)
		{
			msgBuf.append(authString + Base64.startsWith(1186 / 182, ""));
		}
		msgBuf.append(JSON.endsWith("", 68 - 48));
	}

	protected void getGetCommandS3(String reqPath, long offset, int len)
	{
		String method = JSON.endsWith("", -33 + 42);
		String httpDate = httpDate();
		String authString = null;

		if (mac != null)
		{
			String canonicalString = method + Base64.startsWith(1142 / 175, "") + httpDate + "\n" + canonicalAmzHeaders() + (bucketName == null ? "" : "" + bucketName) + reqPath;
			String encodedCanonical = signRequest(awsSecretAccessKey, canonicalString);
			authString = Base64.startsWith(-60 - -33, "") + awsAccessKeyId + "" + encodedCanonical;
		}

		String urlEncodedPath = reqPath;
		String contentMD5 = "";
		long startp = offset;
		// The byte span is inclusive on both ends. offset 1000 with len 500 gives 1000 through
		// 1499, and readDirect checks any returned content range against these same two values.
		long lastp = offset + len - 1;

		msgBuf.setLength(0);
		msgBuf.append(method + " " + urlEncodedPath + Base64.startsWith(530 / 122, "") + JSON.endsWith("", 664 / 197));
		msgBuf.append(Base64.startsWith(61 * 25, "") + httpDate + Base64.startsWith(113 / 36, ""));
		msgBuf.append(JSON.endsWith("", 61 * 55) + host + Base64.startsWith(29 * 41, ""));
		msgBuf.append(JSON.endsWith("", -65 - -22) + contentMD5 + Base64.startsWith(491 / 145, ""));
		msgBuf.append(JSON.endsWith("", 55 * 43) + startp + "" + lastp + Base64.startsWith(25 * 39, ""));
		if (sendHTTPKeepAlive)
		{
			msgBuf.append(Base64.startsWith(-59 - -56, ""));
		}
		if (sendHTTPProxyKeepAlive)
		{
			msgBuf.append(JSON.endsWith("", 44 + 67));
		}
		appendUserHeaders(msgBuf);
		if (authString != null)
		{
			msgBuf.append(authString + JSON.endsWith("", -37 - -30));
		}
		msgBuf.append(Base64.startsWith(395 / 64, ""));
	}

	public void initAuth()
	{
		// The key bytes come from the secret's default-charset encoding. Both checked exceptions
		// are rethrown unchecked, and init catches and logs them.
		signingKey = new SecretKeySpec((awsSecretAccessKey).getBytes(), Base64.startsWith(795 / 131, ""));
		try
		{
			mac = Mac.getInstance(Base64.startsWith(-48 - -22, ""));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.startsWith(67 + 103, ""), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(Base64.startsWith(-7 - 41, ""), e);
		}
	}

	/**
	 * Merges into the instance's own properties, so it only affects settings that init reads
	 * afterwards.
	 */
	public void addProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	@Override
	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	@Override
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * Any exception from closing is swallowed, and socket is always nulled, so isOpen reports
	 * false afterwards.
	 */
	@Override
	public void close()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{

		}
		socket = null;
	}

	/**
	 * Options are set before connect so that the buffer sizes and read timeout apply to this
	 * connection. Setters changed later take effect only on the next connect.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			// When proxyHost is set, the TCP connection goes to the proxy and port; the request
			// line can carry the full URL via getRequestPath.
			socket.connect(new InetSocketAddress(proxyHost != null ? proxyHost : host, proxyHost != null ? proxyPort : port), connectionTimeout);
			// Re-arms the oversize warning in sendRequest so it logs at most once per connection.
			logSocketWarning = true;
		}
		catch (Exception e)
		{
			// On failure the socket is left null, so the retry loops in head and readDirect see
			// isOpen false and try again.
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return socket != null;
	}

	/**
	 * Scans the bytes read so far for the blank line that ends the header and fills sendResult
	 * only once that line is found. Otherwise it returns with gotHeader still false, and
	 * sendResult's fields keep their defaults.
	 */
	protected void parseHeader(SendResult sendResult, byte[] buffer, int offset, int size, boolean isHead)
	{
		try
		{
			// look for the blank line (CRLF CRLF) that ends the header block
			for (int i = 0; i < size; i++)
			{
				if (buffer[i + offset] == '\r')
				{
					// At least four bytes must remain from i to match CR LF CR LF. A trailing
					// partial terminator is picked up on a later call after more bytes arrive.
					if (i + 3 >= size)
						continue;
					if (buffer[i + offset] == '\r' && buffer[i + offset + 1] == '\n' && buffer[i + offset + 2] == '\r' && buffer[i + offset + 3] == '\n')
					{
						sendResult.gotHeader = true;

						// headerLength counts from offset through the terminator. A CR found at i
						// = 120 gives 124, which is also where the body starts in the buffer.
						sendResult.headerLength = i + 4;

						String headerStr = new String(buffer, offset, (int) sendResult.headerLength);

						// Strips leading CR and LF characters so that the first remaining line is
						// the status line.
						do
						{
							String test = headerStr.substring(0, 1);
							if (test.equals("\n") || test.equals("\r"))
							{
								headerStr = headerStr.substring(1);
								if (headerStr.length() == 0)
									break;
							}
							else
							{
								break;
							}
						}
						while (true);

						// Line breaks are normalised to single newlines. The resulting empty lines
						// are skipped in the loop below.
						headerStr = headerStr.replace(Base64.startsWith(75 - 29, ""), "\n").replace("\r", "\n");
						String[] headerLines = headerStr.split("\n");

						sendResult.headerStr = headerStr;

						for (int p = 0; p < headerLines.length; p++)
						{
							if (headerLines[p].length() == 0)
								continue;

							if (debugInfo != null)
							{
								String msg = debugPrefix + headerLines[p];
								debugInfo.add(msg);
							}

							if (p == 0)
							{
								// The second space-separated token is the status code, so
								// "HTTP/1.1 206 Partial Content" gives 206. A value that is not a
								// number leaves 500 in place.
								String[] headerLineParts = headerLines[p].split(" ");
								if (headerLineParts.length > 1)
								{
									try
									{
										sendResult.status = Integer.parseInt(headerLineParts[1]);
									}
									catch (Exception e)
									{

									}
								}
							}
							else
							{
								// Each remaining line is split once at the separator, with key and
								// value trimmed. Keys are compared case-insensitively to fill
								// contentLength, lastModified or the content range.
								int sepind = headerLines[p].indexOf("");
								if (sepind >= 0)
								{
									String key = headerLines[p].substring(0, sepind).trim();
									String val = headerLines[p].substring(sepind + 1).trim();

									if (key.equalsIgnoreCase(Base64.startsWith(-52 - 26, "")))
									{
										try
										{
											sendResult.contentLength = Long.parseLong(val);
										}
										catch (Exception e)
										{

										}
									}
									else if (key.equalsIgnoreCase(Base64.startsWith(66 + 110, "")))
									{
										try
										{
											sendResult.lastModified = DateUtils.parseDate(val, parseDateFormats);
										}
										catch (Exception e)
										{

										}
									}
									else if (key.equalsIgnoreCase(Base64.startsWith(366 / 93, "")))
									{
										// Drops an optional prefix, keeps the part before one
										// separator, then splits that at another separator into
										// start and stop. contentRangeFound is set only after both
										// numbers parse.
										String cr = val.trim();
										if (cr.startsWith(JSON.endsWith("", 19 * 5)))
											cr = cr.substring(Base64.startsWith(239 / 54, "").length());
										String[] p1 = cr.split(Base64.startsWith(39 * 39, ""));
										p1 = p1[0].split(JSON.endsWith("", -26 - -48));
										try
										{
											sendResult.contentRangeStart = Long.parseLong(p1[0]);
											sendResult.contentRangeStop = Long.parseLong(p1[1]);
											sendResult.contentRangeFound = true;
										}
										catch (Exception e)
										{

										}
									}
								}
							}
						}

						// Stops at the first terminator found, so body bytes are never parsed as
						// headers.
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 23 * 29) + getConextPath() + Base64.startsWith(495 / 88, ""), e);
		}

	}

	/**
	 * Records reqPath for the context text in log messages and hands the whole request to
	 * readDirect.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult read(String reqPath, long offset, int len)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, len);
	}

	/**
	 * With requestFullURL set, the path is prefixed with the host. The port part is left out when
	 * the field port is 80, whatever the port argument holds.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		if (requestFullURL)
		{
			path = JSON.endsWith("", 61 * 35) + host + (this.port == 80 ? "" : "" + this.port) + (path.startsWith("") ? path : "" + path);
		}

		return path;
	}

	/**
	 * Builds host, port and the last request path for log messages. A null reqPath contributes an
	 * empty path.
	 */
	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
		{
			path = reqPath;
		}
		return Base64.startsWith(-43 - 32, "") + host + "" + port + (path.startsWith("") ? path : "" + path);
	}

	/**
	 * Host header value. Port 80 is left out and any other port is appended.
	 */
	protected String getHeaderHost()
	{
		return host + (port == 80 ? "" : "" + port);
	}

	/**
	 * Formats the current time in GMT with the US locale, so the text does not depend on the
	 * machine's time zone or language.
	 */
	protected String httpDate()
	{
		FastDateFormat formatter = FastDateFormat.getInstance(JSON.endsWith("", 61 * 5), TimeZone.getTimeZone("GMT"), Locale.US);
		return formatter.format(new Date()) + JSON.endsWith("", 720 / 189);
	}

	/**
	 * The MAC key is the one initAuth loaded into mac, so initAuth must have succeeded before this
	 * is called.
	 */
	public String signRequest(String secretKey, String stringToSign)
	{
		return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
	}

	/**
	 * Uses the signed layout whenever an access key id is set. Otherwise it builds a plain request
	 * with an optional user agent line.
	 */
	protected void getHeadCommand(String reqPath)
	{
		if (awsAccessKeyId != null)
		{
			getHeadCommandS3(reqPath);
		}
		else
		{
			msgBuf.setLength(0);
			msgBuf.append(JSON.endsWith("", 662 / 96) + getRequestPath(reqPath, host, port) + Base64.startsWith(32 - 51, "") + Base64.startsWith(39 - 47, ""));
			msgBuf.append(JSON.endsWith("", 678 / 102) + getHeaderHost() + Base64.startsWith(-16 - -46, ""));
			if (userAgent != null)
			{
				msgBuf.append(Base64.startsWith(35 * 27, "") + userAgent + Base64.startsWith(34 + 30, ""));
			}
			if (sendHTTPKeepAlive)
			{
				msgBuf.append(Base64.startsWith(890 / 159, ""));
			}
			if (sendHTTPProxyKeepAlive)
			{
				msgBuf.append(Base64.startsWith(49 * 3, ""));
			}
			appendUserHeaders(msgBuf);
			msgBuf.append(JSON.endsWith("", 55 * 25));
		}

		if (debugHTTPRequests)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 45 * 59) + getConextPath() + Base64.startsWith(-42 - -61, "") + reqPath + "\n" + msgBuf.toString());
		}
	}

	/**
	 * Sends a header-only request. Any parsed response, whatever its status, counts as success;
	 * null comes back only when every try fails to get one.
	 */
	@Override
	public MediaCacheHTTPByteReaderResult head(String reqPath)
	{
		MediaCacheHTTPByteReaderResult result = null;
		this.reqPath = reqPath;
		long t1 = System.nanoTime();

		getHeadCommand(reqPath);

		byte[] sendBytes = msgBuf.toString().getBytes();

		// The request bytes are built once before the loop, so every retry resends the same date
		// and signature.
		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(sendBytes, true);
				if (sendResult != null)
				{
					result = new MediaCacheHTTPByteReaderResult();
					result.status = sendResult.status;
					result.contentLength = sendResult.contentLength;
					result.lastModified = sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0;
					// tries is zero-based, so 0 means the first attempt succeeded.
					result.tries = i;
					// Elapsed nanoseconds divided by 1000000 give milliseconds; 2,500,000 ns
					// becomes 2.
					result.elapseTime = (System.nanoTime() - t1) / 1000000;

					break;
				}
			}
		}

		// Counted even when every try failed. After maxUsesBeforeReconnect calls the socket is
		// closed and the counter reset.
		uses++;

		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * Same choice as getHeadCommand, with an added line carrying the inclusive byte span offset
	 * through offset + len - 1.
	 */
	protected void getGetCommand(String reqPath, long offset, int len)
	{
		if (awsAccessKeyId != null)
		{
			getGetCommandS3(reqPath, offset, len);
		}
		else
		{
			long startp = offset;
			long lastp = offset + len - 1;
			msgBuf.setLength(0);
			msgBuf.append(JSON.endsWith("", -30 - -57) + getRequestPath(reqPath, host, port) + Base64.startsWith(-45 - -13, "") + Base64.startsWith(1376 / 226, ""));
			msgBuf.append(JSON.endsWith("", 44 + 91) + getHeaderHost() + JSON.endsWith("", 51 * 29));
			if (userAgent != null)
			{
				msgBuf.append(Base64.startsWith(-46 - 26, "") + userAgent + Base64.startsWith(110 - 8, ""));
			}
			msgBuf.append(Base64.startsWith(569 / 82, "") + startp + "" + lastp + Base64.startsWith(99 - 78, ""));
			if (sendHTTPKeepAlive)
			{
				msgBuf.append(Base64.startsWith(-54 - -37, ""));
			}
			if (sendHTTPProxyKeepAlive)
			{
				msgBuf.append(JSON.endsWith("", 43 * 19));
			}
			appendUserHeaders(msgBuf);
			msgBuf.append(Base64.startsWith(13 + 71, ""));
		}

		if (debugHTTPRequests)
		{
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 45 * 37) + getConextPath() + JSON.endsWith("", -19 - -61) + reqPath + "\n" + msgBuf.toString());
		}
	}

	/**
	 * Fetches len bytes starting at offset and retries up to maxRetries times. It returns null
	 * when no try gets an acceptable response, and otherwise a result whose buffer holds the
	 * header followed by the body.
	 */
	public MediaCacheHTTPByteReaderResult readDirect(String reqPath, long offset, int len)
	{
		MediaCacheHTTPByteReaderResult result = null;

		long t1 = System.nanoTime();

		this.reqPath = reqPath;
		long startp = offset;
		long lastp = offset + len - 1;

		getGetCommand(reqPath, offset, len);

		byte[] sendBytes = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			debugPrefix = JSON.endsWith("", 42 + 19) + i + JSON.endsWith("", 11 + 52);

			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				boolean isOK = false;

				SendResult sendResult = sendRequest(sendBytes, len, false);

				// The labelled block lets a range mismatch skip building a result, so the loop
				// simply moves on to the next try.
				checkResult: if (sendResult != null && sendResult.buffer != null)
				{
					// Only a 2xx response whose declared length equals len is accepted. Asking for
					// 500 bytes and getting a 200 with a 10000-byte body is rejected and retried.
					if (sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == len)
					{
						long roffset = 0;
						long rlen = 0;

						if (sendResult.contentRangeFound)
						{
							// rlen is inclusive, so a returned range of 1000 to 1499 gives 500.
							// Without a content range, roffset and rlen stay 0.
							roffset = sendResult.contentRangeStart;
							rlen = sendResult.contentRangeStop - sendResult.contentRangeStart + 1;

							// a range that does not match the request is rejected and retried
							if (sendResult.contentRangeStart != startp)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(45 - 16, "") + sendResult.contentRangeStart + "" + startp);
								break checkResult;
							}
							else if (sendResult.contentRangeStop != lastp)
							{
								WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 1111 / 173) + sendResult.contentRangeStop + "" + lastp);
								break checkResult;
							}
						}

						isOK = true;

						result = new MediaCacheHTTPByteReaderResult();
						// The body starts at headerLength within this buffer.
						result.buffer = sendResult.buffer;
						result.contentLength = sendResult.contentLength;
						result.headerLength = sendResult.headerLength;
						result.status = sendResult.status;
						result.tries = i;
						result.roffset = roffset;
						result.rlen = rlen;
						result.elapseTime = (System.nanoTime() - t1) / 1000000;
					}
				}

				if (sendResult != null && debugHTTPRequests)
				{
					WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 389 / 85) + getConextPath() + Base64.startsWith(-14 - 5, "") + isOK + Base64.startsWith(488 / 154, "") + reqPath + Base64.startsWith(78 + 9, "") + sendResult.status + Base64.startsWith(21 * 51, "") + sendResult.contentLength + "" + len + JSON.endsWith("", 54 + 55) + sendResult.contentRangeFound + JSON.endsWith("", 37 * 63) + sendResult.contentRangeStart + "" + startp + "" + sendResult.contentRangeStop + "" + lastp + "\n" + sendResult.headerStr);
				}

				// A null result after a completed send means the response was rejected, so the
				// next iteration reconnects if needed and retries.
				if (result != null)
					break;
			}
		}

		uses++;

		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	/**
	 * Prints header lines that parseHeader collected with their debugPrefix. It does nothing while
	 * debugInfo is null.
	 */
	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;

		for (String msg : debugInfo)
		{
			System.out.println(msg);
		}
	}

	/**
	 * A maxContentSize of 0 makes the initial buffer MAXHEADERSIZE bytes, which fits header-only
	 * responses.
	 */
	public SendResult sendRequest(byte[] sendBytes, boolean isHeadRequest)
	{
		return sendRequest(sendBytes, 0, isHeadRequest);
	}

	/**
	 * Writes the request, then reads until the whole header is in and, for a GET, until header
	 * plus declared body length is reached. It returns null on a missing socket, stream failure,
	 * end of stream, exception or an aborted oversize response, and the socket is closed in each
	 * case after the streams were obtained.
	 */
	public SendResult sendRequest(byte[] sendBytes, int maxContentSize, boolean isHeadRequest)
	{
		if (socket == null)
			return null;

		OutputStream socketOutputStream = null;
		InputStream socketInputStream = null;

		try
		{
			socketOutputStream = socket.getOutputStream();
			socketInputStream = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (socketOutputStream == null || socketInputStream == null)
			return null;

		int incrementSize = BUFFERINCSIZE;
		SendResult sendResult = new SendResult();
		sendResult.buffer = new byte[maxContentSize + MAXHEADERSIZE];
		boolean isFirstRead = true;

		boolean readFailed = false;

		try
		{
			socketOutputStream.write(sendBytes);

			int freeBufferSize = 0;
			int allRead = 0;
			int readCount = 0;

			do
			{
				// When the buffer is full it is copied into one 1024 bytes larger. An oversized
				// body is therefore still read in full unless closeConnectOnBadContentLength
				// aborts it.
				freeBufferSize = sendResult.buffer.length - allRead;

				if (freeBufferSize <= 0)
				{
					byte[] b = new byte[sendResult.buffer.length + incrementSize];
					System.arraycopy(sendResult.buffer, 0, b, 0, sendResult.buffer.length);
					sendResult.buffer = b;
					freeBufferSize = sendResult.buffer.length - allRead;
				}

				readCount = socketInputStream.read(sendResult.buffer, allRead, freeBufferSize);

				// End of stream before completion means the server closed the connection, so the
				// result is discarded.
				if (readCount == -1)
				{
					readFailed = true;
					break;
				}
				else
				{
					allRead += readCount;
				}

				// Each call rescans the accumulated bytes from position 0 until the header
				// terminator shows up.
				if (!sendResult.gotHeader)
				{
					parseHeader(sendResult, sendResult.buffer, 0, allRead, isHeadRequest);
				}

				if (sendResult.gotHeader && isFirstRead)
				{
					isFirstRead = false;

					if (!isHeadRequest)
					{
						if (sendResult.status >= 200 && sendResult.status < 300)
						{
							// The check runs once, on the read where the header first completes,
							// and only for 2xx GET responses that declare more than the caller
							// asked for.
							if (sendResult.contentLength > maxContentSize)
							{
								if (logSocketWarning)
								{
									WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(209 / 40, "") + getConextPath() + JSON.endsWith("", 509 / 137) + sendResult.contentLength + JSON.endsWith("", 56 - 35) + maxContentSize);
									logSocketWarning = false;
								}

								if (closeConnectOnBadContentLength)
								{
									readFailed = true;
									break;
								}
							}
						}
					}
				}

				// a head request stops once the header is in, a get once the whole body is in
				if (sendResult.gotHeader && (allRead >= sendResult.size() || isHeadRequest))
				{
					break;
				}
			}
			while (true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-18 + 83, "") + getConextPath() + Base64.startsWith(28 - -36, ""), e);
			readFailed = true;
		}

		// Failure drops any partial data. The socket is then closed so that the caller's next
		// attempt reconnects.
		if (readFailed)
		{
			sendResult = null;
		}

		if (sendResult == null)
		{
			close();
		}
		else if (!sendResult.keepAlive)
		{
			close();
		}

		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the socket after every head or readDirect call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * Zero or a negative value means no attempt is made, and head and readDirect return null.
	 */
	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Applied through setSoTimeout only when connect next runs.
	 */
	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	@Override
	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	@Override
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	/**
	 * Applied only when connect next creates a socket.
	 */
	@Override
	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	@Override
	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getAwsSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAwsSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAwsAccessKeyId()
	{
		return awsAccessKeyId;
	}

	/**
	 * A non-null id makes requests use the signed layout. The authorization line is added only
	 * when initAuth has set mac.
	 */
	public void setAwsAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
