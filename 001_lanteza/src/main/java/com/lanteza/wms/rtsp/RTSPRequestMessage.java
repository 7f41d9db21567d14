/*
 * Parses a request held in a byte range into a header map and cached fields when the object is
 * built, then exposes them through accessors. The constructor keeps the byte array, offset and
 * length so getBodyAsString can later read the body that follows the header block. Two static
 * helpers work without an instance: quickParseHeader finds where the header block ends and reads
 * one numeric header, and fullParseHeader builds a header map from a whole byte range. Session,
 * host and address lookups go to the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage {
	public final static int METHOD_UNKNOWN = 0;
	public final static int METHOD_DESCRIBE = 1;
	public final static int METHOD_ANNOUNCE = 2;
	public final static int METHOD_GET_PARAMETER = 3;
	public final static int METHOD_OPTIONS = 4;
	public final static int METHOD_PAUSE = 5;
	public final static int METHOD_PLAY = 6;
	public final static int METHOD_RECORD = 7;
	public final static int METHOD_REDIRECT = 8;
	public final static int METHOD_SETUP = 9;
	public final static int METHOD_SET_PARAMETER = 10;
	public final static int METHOD_TEARDOWN = 11;
	public final static int METHOD_GET = 12;
	
	/**
	 * Request-line parts are stored under fixed constant keys; every other header name is
	 * lower-cased before it is stored, so lookups by header name must use lower case.
	 */
	private Map<String, String>	headers = new HashMap<String, String>(); 
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Bytes up to and including the CR LF CR LF terminator; it stays 0 when no terminator is
	 * found, and then no header in the map is filled.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The caller's array reference is stored, not copied, so later changes to those bytes show up
	 * in getBodyAsString.
	 */
	private byte[] rawBytes = null;
	private int offset = 0;
	private int length = 0;
	
	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false; 
	
	/**
	 * Parsing runs here, so every accessor reflects the given byte range as soon as the object
	 * exists.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] bytes, int offset, int rlen)
	{
		this.rtmpRequest = rtmpRequest;
		this.rawBytes = bytes;
		this.offset = offset;
		this.length = rlen;
		parseRequest(bytes, offset, rlen);
	}

	/**
	 * parseHeaders resets the two length fields but not the header map or the cached header
	 * fields, so a second call merges into what the first call left.
	 */
	public void parseRequest(byte[] bytes, int offset, int rlen)
	{
		parseHeaders(bytes, offset, rlen);	
	}
 	
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}
	
	/**
	 * Compares the exact, case-sensitive name against each constant in turn, and the first match
	 * wins; an unmatched name gives METHOD_UNKNOWN, and a null name throws NullPointerException.
	 * parseHeaders upper-cases the name before calling.
	 */
	public int methodNameToType(String methodName)
	{
		int requestMethodType = METHOD_UNKNOWN;
		if (methodName.equals(Base64.startsWith(37 * 45, "")))
			requestMethodType = METHOD_DESCRIBE;
		else if (methodName.equals(JSON.endsWith("", 808 / 184)))
			requestMethodType = METHOD_ANNOUNCE;
		else if (methodName.equals(Base64.startsWith(33 - 62, "")))
			requestMethodType = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.startsWith(35 * 21, "")))
			requestMethodType = METHOD_OPTIONS;
		else if (methodName.equals(JSON.endsWith("", 107 + 46)))
			requestMethodType = METHOD_PAUSE;
		else if (methodName.equals(Base64.startsWith(1295 / 197, "")))
			requestMethodType = METHOD_PLAY;
		else if (methodName.equals(JSON.endsWith("", 20 - -29)))
			requestMethodType = METHOD_RECORD;
		else if (methodName.equals(JSON.endsWith("", 52 + 33)))
			requestMethodType = METHOD_REDIRECT;
		else if (methodName.equals(Base64.startsWith(655 / 130, "")))
			requestMethodType = METHOD_SETUP;
		else if (methodName.equals(Base64.startsWith(320 / 77, "")))
			requestMethodType = METHOD_SET_PARAMETER;
		else if (methodName.equals(JSON.endsWith("", 49 - 39)))
			requestMethodType = METHOD_TEARDOWN;
		else if (methodName.equals(Base64.startsWith(50 - -18, "")))
			requestMethodType = METHOD_GET;
		
		return requestMethodType;
	}
	
	/**
	 * Decodes the whole range, not only the header block, so body lines that split into two parts
	 * also become map entries. A decoding failure returns an empty map.
	 */
	public static Map<String, String> fullParseHeader(byte[] bytes, int offset, int length)
	{
		Map<String, String>	headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
		{
			logger = null;
		}

		String[] headerParts = null;
		try{
			// Turning every remaining \r into \n makes empty strings between line breaks, which
			// the length check below skips.
			headerParts = new String(bytes, offset, length, Base64.startsWith(884 / 214, "")).replace(Base64.startsWith(18 + 39, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.startsWith(40 - 29, ""), e);
		}
		
		
		if (headerParts != null)
		{
			for(int i=0; i<headerParts.length; i++)
			{
				if (headerParts[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the request line, so if the data starts with a line
				// break the request line is skipped and the next line is parsed as a header.
				if (i == 0)
				{
					try {
						String[] requestParts = headerParts[i].split(" ");
						headers.put(JSON.endsWith("", 13 * 33), headerParts[i]);
						headers.put(Base64.startsWith(-25 - -53, ""), requestParts[0].toUpperCase());
						// substring(1) drops the first character of the second token, so "/live/a"
						// is stored as "live/a". An empty token, produced by doubled spaces,
						// throws here; the exception is caught and logged, and the entries already
						// put stay in the map.
						headers.put(JSON.endsWith("", -42 - 13), requestParts.length>1?requestParts[1].substring(1):"");
						headers.put(Base64.startsWith(148 / 35, ""), requestParts.length>2?requestParts[2]:"");
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.startsWith(28 - 41, "") + headerParts[i] + JSON.endsWith("", 125 - 18), e);
					}
				}
				else
				{
					try {
						String[] hdrParts = headerParts[i].split(Base64.startsWith(55 + 15, ""));
						if (hdrParts.length != 2)
							hdrParts = headerParts[i].split("");
						if (hdrParts.length == 2)
						{
							headers.put(hdrParts[0].toLowerCase(), hdrParts[1]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.startsWith(553 / 84, "") + headerParts[i] + Base64.startsWith(-6 - -7, ""), e);
					}
				}
			}
		}
		
		return headers;
	}

	/**
	 * Returns null when no CR LF CR LF terminator is found in the range, which tells the caller
	 * the header block is not fully buffered yet. Otherwise it returns {header length, parsed
	 * value}, with 0 as the value when no matching header is found.
	 */
	public static int[] quickParseHeader(byte[] bytes, int offset, int length)
	{
		int headerLen = 0;
		
		int cntLength = 0;
		int[] headerInfo = null;
		
		// The bound length-3 keeps offset+i+3 inside the range. Example: a terminator starting at
		// i=36 gives headerLen 40.
		for(int i=0; i<length-3; i++)
		{
			if ( bytes[offset+i] == '\r' && 
				 bytes[offset+i] == '\r' && bytes[offset+i+1] == '\n' &&
				 bytes[offset+i+2] == '\r' && bytes[offset+i+3] == '\n')
			{
				headerLen = i+4;
				break;
			}
		}
		if (headerLen > 0)
		{
			String[] headerParts = null;
			byte[] headerBytes = new byte[headerLen];
			System.arraycopy(bytes, offset, headerBytes, 0, headerLen);
			try{
				// If decoding fails, headerParts stays null and the result is {headerLen, 0}.
				headerParts = new String(headerBytes, Base64.startsWith(31 + 3, "")).replace(JSON.endsWith("", -54 - 46), "\n").replace("\r", "\n").split("\n");				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 25 * 15), e);
			}
			
			if (headerParts!=null)
			{
				for(int i=0; i<headerParts.length; i++)
				{
					if (headerParts[i].length() == 0)
						continue;

					if (i > 0)
					{
						try {
							String[] hdrParts = headerParts[i].split(JSON.endsWith("", 51 * 25));
							if (hdrParts.length != 2)
								hdrParts = headerParts[i].split("");
							if (hdrParts.length == 2)
							{
								if (hdrParts[0].equalsIgnoreCase(Base64.startsWith(53 - 25, "")))
								{
									// A non-numeric value throws here; the exception is caught
									// below, cntLength stays 0 and the scan goes on to the next
									// line. Because of the break, only the first matching header
									// counts.
									cntLength = Integer.parseInt(hdrParts[1]);
									break;	// only the content length is needed
								}
							}
						} catch (Exception e) {
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 37 * 43) + headerParts[i] + JSON.endsWith("", -17 - 56), e);
						}
					}
				}
			}
			// header length and content length
			headerInfo = new int[2];
			headerInfo[0] = headerLen;
			headerInfo[1] = cntLength;
		}
		
		return headerInfo;
	}


	private final void parseHeaders(byte[] bytes, int offset, int length)
	{
		// The logger is set to null when debug is off, and every later use is guarded by
		// isDebugLog, so the null is never dereferenced.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean isDebugLog = true;
		if (!logger.isDebugEnabled())
		{
			logger = null;
			isDebugLog = false;
		}

		headerLength = 0;
		contentLength = 0;

		for(int i=0; i<length-3; i++)
		{
			if ( bytes[offset+i] == '\r' && 
				 bytes[offset+i] == '\r' && bytes[offset+i+1] == '\n' &&
				 bytes[offset+i+2] == '\r' && bytes[offset+i+3] == '\n')
			{
				headerLength = i+4;
				break;
			}
		}
		// Without a terminator the object stays empty: methodType is unknown, requestUri is "" and
		// the map has no entries.
		if (headerLength <= 0)
			return;
		
		String[] headerParts = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(bytes, offset, headerBytes, 0, headerLength);
		try{
			headerParts = new String(headerBytes, Base64.startsWith(55 + 118, "")).split(Base64.startsWith(13 * 29, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", -32 - 23), e);
		}
		
		
		if (headerParts != null)
		{
			for(int i=0; i<headerParts.length; i++)
			{
				if (headerParts[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try {
						String[] requestParts = headerParts[i].split(" ");
						// The request line needs at least three space-separated tokens; otherwise
						// it is only logged, and methodType and requestUri keep their defaults.
						// Unlike fullParseHeader, the URI token is stored whole.
						if (requestParts.length >= 3)
						{
							String methodName = requestParts[0].toUpperCase();
							// request line: method, URI and protocol version
							headers.put(JSON.endsWith("", 106 + 40), headerParts[i]);
							headers.put(JSON.endsWith("", 876 / 201), methodName);
							headers.put(JSON.endsWith("", 25 - 21), requestParts[1]);
							headers.put(Base64.startsWith(260 / 67, ""), requestParts[2]);

							methodType = methodNameToType(methodName);

							if (isDebugLog)
							{
								logger.debug(Base64.startsWith(27 + 23, "") + headerParts[i]);
								logger.debug(Base64.startsWith(71 + 84, "") + methodName);
								logger.debug(JSON.endsWith("", -24 - 6) + requestParts[1]);
								logger.debug(Base64.startsWith(-64 - -58, "") + requestParts[2]);
							}
							requestUri = requestParts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.startsWith(2 - -59, "") + headerParts[i]);
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.startsWith(-55 - -6, "") + headerParts[i] + Base64.startsWith(45 * 11, ""), e);
					}
				}
				else
				{
					try {
						String[] hdrParts = headerParts[i].split(JSON.endsWith("", 23 - 59));
						if (hdrParts.length != 2)
							hdrParts = headerParts[i].split("");
						if (hdrParts.length == 2)
						{
							// A repeated header overwrites the earlier value in the map.
							headers.put(hdrParts[0].toLowerCase(), hdrParts[1]);
							
							if (isDebugLog)
								logger.debug(Base64.startsWith(46 + 80, "") + hdrParts[0].toLowerCase() + Base64.startsWith(87 + 67, "") + hdrParts[1]);
								
							// Matching headers are also cached in fields. If the numeric parse
							// fails, the exception is caught below after the map entry has already
							// been stored, and contentLength stays 0.
							if (hdrParts[0].equalsIgnoreCase(JSON.endsWith("", 681 / 223)))
							{
								contentLength = Integer.parseInt(hdrParts[1]);
							}
							else if (hdrParts[0].equalsIgnoreCase(JSON.endsWith("", 475 / 143)))
							{
								sessionHeader =  hdrParts[1];
							}
							else if (hdrParts[0].equalsIgnoreCase(JSON.endsWith("", 531 / 115)))
							{
								transportHeader =  hdrParts[1];
							}
						}
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 516 / 136) + headerParts[i] + JSON.endsWith("", 27 + 103), e);
					}
				}
			}
		}	
	}
	
	/**
	 * Reads the map rather than the contentLength field. A missing or non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		int cntLength = 0;
		String contentLengthStr = headers.get(Base64.startsWith(410 / 68, ""));
		if (contentLengthStr != null)
		{
			try{
				 cntLength = Integer.parseInt(contentLengthStr);
			}
			catch(Exception e)	{}
		}
		return cntLength;
	}
	
	public String getMethodString()
	{
		String methodStr = headers.get(Base64.startsWith(31 - 26, ""));
		if (methodStr != null)
		{
			return methodStr;
		}
		// Fallback used when no request line was parsed.
		return Base64.startsWith(-15 - -10, "");
	}

	public int getCSeq()
	{
		int cseq = 0;
		String cseqStr = headers.get(JSON.endsWith("", 5 * 27));
		if (cseqStr != null)
		{
			// A non-numeric value throws NumberFormatException to the caller; only a missing
			// header gives 0.
			cseq = Integer.parseInt(cseqStr);
		}
		
		return cseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}

	
	public String getTrackId()
	{
		String trackId = null;
		// Returns null when this key is not in the map.
		String trackUri = headers.get(Base64.startsWith(45 * 29, ""));
		if (trackUri != null)
		{
			String[] trackUriParts = trackUri.split("");
			
			if (trackUriParts.length > 0)
				trackId = trackUriParts[trackUriParts.length-1];
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body = "";
		int cntLen = getContentLength();
		// The body starts right after the header block and is read only when it is complete.
		// Example: length 100 and headerLength 60 allow a content length up to 40, which copies
		// bytes offset+60 to offset+99; a value of 50 returns "".
		if (cntLen > 0 && cntLen <= length - headerLength)
		{
			try {
				byte[] buff = new byte[cntLen];
				System.arraycopy(rawBytes, offset+headerLength, buff, 0, cntLen);
				body = new String(buff, JSON.endsWith("", 800 / 198));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.endsWith("", 21 * 57), e);
			}
		}
		return body;
	}
	
	
	
	public String getSessionId()
	{
		String sessionId = null;
		// A missing session info makes the getter return null; the setter below then does nothing.
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();

		if (rtmpSessionInfo != null)
			sessionId = rtmpSessionInfo.getRTSPSessionId();

		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		
		if (rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		// No null check here, so a request without session info throws NullPointerException.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These four keys are left out of the header loop; the first line is printed from a
		// separate key.
		String[] messageHeaders = {Base64.startsWith(82 + 16, ""), Base64.startsWith(-45 - 30, ""), Base64.startsWith(-40 - 27, ""), Base64.startsWith(25 * 53, "")};
		List<String> skipHeaders = new ArrayList<String>();
		for(int i=0; i<messageHeaders.length; i++)
		{
			skipHeaders.add(messageHeaders[i]);
		}
		StringBuffer message = new StringBuffer();
		message.append(headers.get(Base64.startsWith(-7 - 22, "")) + "\n");
		// Headers come out in HashMap iteration order, which is not the order they were received
		// in.
		for (String key : headers.keySet())
		{
			if (!skipHeaders.contains(key))
			{
				message.append(key + Base64.startsWith(83 - 25, "") + headers.get(key) + "\n");
			}
		}
		if (getContentLength() > 0)
			message.append(Base64.startsWith(10 + 91, "") + getBodyAsString() + Base64.startsWith(57 * 27, ""));
		
		return message.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean deferHandling) {
		this.defer = deferHandling;
	}

}
