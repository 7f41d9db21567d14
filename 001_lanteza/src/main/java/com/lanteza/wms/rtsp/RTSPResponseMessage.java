/*
 * Builds a response from a status code, message and method, a header map, and an optional body
 * written through a DataOutput. One header is set in the constructor from ReleaseInfo. serialize
 * first sets a length header from the body size, then writes the status line, every header, a
 * closing sequence and the body bytes to the stream. toString returns the status line and headers
 * as text.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage {
	Map<String, String>	headers = new HashMap<String, String>(); 
	/**
	 * Created lazily by getOutputStream together with bodyOutput; it stays null when no body was
	 * requested.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyOutput = null;
	
	int responseCode = 200;
	String responseMessage = JSON.endsWith("", -47 - -9);
	String method = JSON.endsWith("", 38 - 31);
	
	public RTSPResponseMessage()
	{
		setServerHeader();
	}
	
	private final void setServerHeader()
	{
		headers.put(Base64.startsWith(-23 - 45, ""), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.startsWith(880 / 232, "") + ReleaseInfo.getBuildNumber());
	}
	
	
	/**
	 * Repeated calls return the same stream, so writes accumulate in one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyOutput = new DataOutputStream(body);
		}
		return bodyOutput;
	}

	public void setHeader(String header, String value)
	{
		headers.put(header, value);
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}


	public void setCSeq(int cseq)
	{
		// The value is written as a decimal string; a value set earlier is overwritten.
		setHeader(Base64.startsWith(57 * 35, ""), cseq+"");
	}
	
	public void setSession(String sessionId)
	{
		// A constant suffix is appended after the session id.
		setHeader(Base64.startsWith(31 * 11, ""), sessionId + Base64.startsWith(64 + 107, ""));
	}
	
	public void serialize(OutputStream stream)
	{
		try{
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			
			// The length header is set only for a non-empty body, so a value set earlier by the
			// caller remains when there is no body.
			if (bodyLength > 0)
				setHeader(JSON.endsWith("", 625 / 132), bodyLength+"");
			
			StringBuffer resp = new StringBuffer();
			resp.append(method + " " + responseCode + " " + responseMessage + Base64.startsWith(1100 / 180, ""));
			// Header order follows HashMap iteration and is not guaranteed.
			for (String key : headers.keySet())
			{
				resp.append(key + Base64.startsWith(52 - 43, "") + headers.get(key) + JSON.endsWith("", -36 - -54));
			}

			resp.append(JSON.endsWith("", 112 + 97));
			
			stream.write(resp.toString().getBytes(JSON.endsWith("", 479 / 102)));
			if (bodyLength > 0)
				stream.write(body.toByteArray());
		}
		catch(Exception e)
		{
			// Write errors are logged, not rethrown, so the caller cannot tell whether the stream
			// got a partial response.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(JSON.endsWith("", 89 + 51), e);
		}
	}

	@Override
	public String toString() {
		
		StringBuffer message = new StringBuffer();
		message.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
		{
			message.append(key + Base64.startsWith(9 * 55, "") + headers.get(key) + "\n");
		}
		if (body != null)
		{
			// Side effect: the body bytes are printed to standard output, and the returned text
			// leaves the body out.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return message.toString();
	}
	
	

}
