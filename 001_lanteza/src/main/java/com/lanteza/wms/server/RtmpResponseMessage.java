/*
 * Builds one HTTP-style response: a status code, a header map created lazily, and a body stream
 * that callers fill through getOutputStream. Three init methods supply default headers, and each
 * acts only while no map exists, so the first one called decides the defaults. setHeader,
 * removeHeader, getHeaders and setContentType fall back to the RTMPT defaults. RtmpResponseEncoder
 * reads the protocol string, code, headers, body buffers and the sendHeader, sendBody and
 * forced-length flags to produce the bytes. notifyResponseStart and notifyResponseStop call every
 * registered listener.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";
	
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	/**
	 * Stays null until the first init call, and that call's default set is the one kept.
	 */
	private Map<String, String> headers = null;
	/**
	 * Created on the first getOutputStream call; while null, both length getters return 0 and
	 * getBodyList returns a new empty list.
	 */
	private IFasterByteArrayOutputStream bodyBuffer = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid tell an explicitly set code apart from the default 200.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	/**
	 * Every access is synchronized on the list itself.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = JSON.endsWith("", 23 + 24);
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; the encoder takes any value of 0 or more as the length to
	 * advertise.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	private String rtmptHeaderServer = Base64.startsWith(43 * 31, "");
	/**
	 * Project name with its spaces removed, followed by the version; the constructor may replace
	 * it.
	 */
	private String httpHeaderServer = ReleaseInfo.getProject().replace(" ", "")+ ""+ReleaseInfo.getVersion();

	/**
	 * When Server.getInstance returns null, or the server returns null for a value, the field
	 * defaults stay in place; vhostName later chooses the body stream.
	 */
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		
		IServer server = Server.getInstance();
		if(server != null)
		{
			String rtmptHeaderServer = server.getRTMPTHeaderServer();
			if(rtmptHeaderServer != null)
				this.rtmptHeaderServer = rtmptHeaderServer;
			
			String httpHeaderServer = server.getHTTPHeaderServer();
			if(httpHeaderServer != null)
				this.httpHeaderServer = httpHeaderServer;
		}
	}
	
	/**
	 * Adds up string lengths without creating the default headers, so before any header call it
	 * counts no header lines. For example, code 200 adds 3+1, and a header with a 6-character key
	 * and an 8-character value adds 6+2+8+2=18. Null keys are skipped, and a null value leaves
	 * only its key's share.
	 */
	public int getHeaderSize()
	{
		int response = 0;
		
	
		response += protocolStr.length()+1;
		response += String.valueOf(responseCode).length()+1;
		
		String statusCode = HTTPUtils.statusCodeToStr(responseCode);
		response += statusCode.length()+2;
		
		if(headers != null)
		{
			Set<String> keys = headers.keySet();
			for(String header : keys)
			{
				if(header == null)
					continue;
				
				response += header.length()+2;
				
				String value = headers.get(header);
				if(value == null)
					continue;
				
				response += value.length()+2;
			}
		}
		
		if(sendBody && bodyBuffer != null)
		{
			// Counted only when the body is sent and exists; a 1500-byte body adds 4 for its
			// digits.
			response += JSON.endsWith("", 629 / 126).length()+String.valueOf(bodyBuffer.size()).length()+2;
		}
		
		// Fixed 4 added at the end for every response.
		response += 4;
		
		return response;
	}

	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);
		}
	}
	
	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}

	/**
	 * Copies the list under the lock and calls listeners outside it, so a listener can add or
	 * remove listeners without a concurrent-modification failure.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> responseListeners2 = null;
		synchronized(responseListeners)
		{
			responseListeners2 = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener responseListener : responseListeners2)
		{
			responseListener.onResponseWriteStart(this);
		}
	}

	/**
	 * Same snapshot-then-call pattern as notifyResponseStart.
	 */
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> responseListeners2 = null;
		synchronized(responseListeners)
		{
			responseListeners2 = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener responseListener : responseListeners2)
		{
			responseListener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Private fallback used by every header accessor; puts four entries, one of them the
	 * rtmptHeaderServer value.
	 */
	private final void initHeadersRTMPT()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.endsWith("", 6 + 106), "no-cache");
			headers.put(Base64.startsWith(21 * 41, ""), "Keep-Alive");
			headers.put(Base64.startsWith(33 * 23, ""), rtmptHeaderServer);
			headers.put(JSON.endsWith("", -3 - 2), "application/x-fcs");
		}
	}
	
	/**
	 * Takes effect only if called before any header accessor has created the map; puts four
	 * entries, one of them the httpHeaderServer value.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.startsWith(48 + 108, ""), "no-cache");
			headers.put(JSON.endsWith("", 29 * 41), "Keep-Alive");
			headers.put(JSON.endsWith("Lestfv", 23 * 57), httpHeaderServer);
			headers.put(Base64.startsWith(9 - 50, ""), "text/html");
		}
	}

	/**
	 * One entry holding httpHeaderServer; like the other init methods it does nothing once the map
	 * exists.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.startsWith(19 * 3, ""), httpHeaderServer);
		}
	}
	
	public void setHeader(String key, String value)
	{
		initHeadersRTMPT();
		// HashMap put, so an existing value under the same key is replaced.
		headers.put(key, value);
	}
	
	public void removeHeader(String key)
	{
		initHeadersRTMPT();
		headers.remove(key);
	}
	
	public Map<String, String> getHeaders()
	{
		initHeadersRTMPT();
		// Returns the live map, so changes made by a caller change what the encoder writes.
		return headers;
	}

	public void setContentType(String contentType)
	{
		initHeadersRTMPT();
		headers.put(Base64.startsWith(55 - -64, ""), contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
	
	/**
	 * Uses the output stream from the VHost that VHostSingleton returns for vhostName, or a new
	 * FasterByteArrayOutputStream(10240) when there is none.
	 */
	private final IFasterByteArrayOutputStream getBodyBuffer()
	{
		if (bodyBuffer == null)
		{
			VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
			if(vhost == null)
				bodyBuffer = new FasterByteArrayOutputStream(10240);
			else
				bodyBuffer = vhost.getOutputStream();
		}
		return bodyBuffer;
	}

	public OutputStream getOutputStream()
	{
		return getBodyBuffer();
	}
	
	public ByteBuffer getBody()
	{
		// Null until getOutputStream has been called.
		return bodyBuffer==null ? null : bodyBuffer.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// The fresh empty list means that when no body exists, the encoder's clear and add calls
		// touch nothing else.
		return bodyBuffer==null ? new ArrayList<ByteBuffer>() : bodyBuffer.getBuffers();
	}

	/**
	 * Resets the stream and then drops the reference, so the next getOutputStream fetches a new
	 * stream.
	 */
	public void clearBody()
	{
		if (bodyBuffer != null)
			bodyBuffer.reset();

		bodyBuffer = null;
	}
	
	public int getBodyLength()
	{
		return bodyBuffer == null ? 0 : bodyBuffer.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyBuffer == null ? 0 : bodyBuffer.size();
	}

	public boolean isResponseValid()
	{
		// True once the body stream was requested, even with nothing written, or once a code was
		// set explicitly.
		if (bodyBuffer != null || responseCodeSet)
			return true;
		return false;
	}
	
    public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		if(getContentLength() != getBodyLength())
		{
			// Logs an error and then dumps the body bytes through DebugUtils when the two lengths
			// differ.
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(JSON.endsWith("", 1505 / 249)+ getContentLength()+ ""+ getBodyLength());
			if(bodyBuffer != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.startsWith(-66 + 74, "")+DebugUtils.formatBytes(bodyBuffer.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean closeOnSend)
	{
		this.immediateIdle = closeOnSend;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// Null-safe comparison of protocolStr against a JSON.endsWith string.
		return protocolStr==null ? false : protocolStr.equals(JSON.endsWith("", 83 + 62));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}
	
	/**
	 * Pass -1 to clear. A value of 0 suppresses the encoder's length line.
	 */
	public void setForcedContentLength(long len)
	{
		this.forcedContentLength = len;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	/**
	 * With false, outputHeader writes nothing and encode sends only body buffers.
	 */
	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	public void setRTMPTHeaderServer(String rtmptHeaderServer)
	{
		this.rtmptHeaderServer = rtmptHeaderServer;
	}

	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	public void setHTTPHeaderServer(String httpHeaderServer)
	{
		this.httpHeaderServer = httpHeaderServer;
	}
}
