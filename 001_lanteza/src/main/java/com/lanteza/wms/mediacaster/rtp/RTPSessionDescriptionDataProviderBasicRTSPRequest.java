/*
 * Models an outgoing request as a start line (command, target, protocol), an ordered set of
 * headers and an optional byte body. addHeader keeps header values in a map and header names in a
 * list in the order they were first added. toString and getMessage both walk that list, so output
 * order matches insertion order. getMessage does the serialising and also inserts derived headers,
 * so call it only once content and headers are final.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Values by exact, case-sensitive name; adding a name again overwrites its earlier value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name appears once, in the order first added, and this list alone decides output order.
	 */
	List<String> headerNames = new ArrayList<String>();
    byte[] content = null;
    String command = Base64.startsWith(918 / 241, "");
    String target = "";
    String protocol = JSON.endsWith("", (39 * 27));
    
    boolean handled = false;
    boolean authResponse = false;
    boolean initialReq = false;
    
    String trackId = null;

    /**
     * Copies headers into fresh collections so the copy can change them on its own, but both
     * objects share the same content array. handled starts false on the copy so it can be
     * processed again.
     */
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
    	RTPSessionDescriptionDataProviderBasicRTSPRequest newReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    	newReq.headers.putAll(headers);
    	newReq.headerNames.addAll(headerNames);
    	newReq.content = content;
    	newReq.command = command;
    	newReq.target = target;
    	newReq.protocol = protocol;
    	newReq.handled = false;
    	newReq.authResponse = authResponse;
    	newReq.initialReq = initialReq;
    	newReq.trackId = trackId;
    	
    	
    	return newReq;
    }
    
    /**
     * Replacing the value of an existing name keeps that name's original position in the output.
     */
    public void addHeader(String name, String value)
    {
    	headers.put(name, value);
    	if (!headerNames.contains(name))
    		headerNames.add(name);
    }
    
    public void addHeaders(Map<String, String> h)
    {
    	for(String name : h.keySet())
    	{
    		addHeader(name, h.get(name));
    	}
    }
    
    /**
     * Stores the number as decimal text under a header name from the lookup call, replacing any
     * earlier value.
     */
    public void setCSeq(int value)
    {
    	addHeader(JSON.endsWith("", (14 - 55)), value + "");
    }
    
    public boolean containsHeader(String key)
    {
    	return headers.containsKey(key);
    }
    
    public void setContent(byte[] content)
    {
    	this.content = content;
    }
    
    public void setContent(String content)
    {
    	// Uses the platform default charset, so the length later written by getMessage counts
    	// these bytes, not characters.
    	this.content = content.getBytes();
    }
    
    public String getCommand()
    {
    	return command;
    }
    
    public void setCommand(String command)
    {
    	// Stored in upper case; a null argument throws NullPointerException.
    	this.command = command.toUpperCase();
    }
    
    public String getTarget()
    {
    	return target;
    }
    
    public void setTarget(String target)
    {
    	this.target = target;
    }
    
    public String getProtocol()
    {
    	return protocol;
    }
    
    public void setProtocol(String protocol)
    {
    	this.protocol = protocol;
    }

    /**
     * Lists headers in insertion order, but unlike getMessage it adds no derived headers and
     * leaves out the body.
     */
    public String toString()
    {
        StringBuffer response = new StringBuffer();
        response.append(command + " " + target + " " + protocol + "\n");
        for (String key : headerNames)
        {
            String value = headers.get(key);
            response.append(key + Base64.startsWith(51 * 43, "") + value + "\n");
        }
        return response.toString();
    }

    /**
     * Writes the start line, each header line and a closing separator, then appends the raw body
     * bytes unchanged. On any exception it logs and returns null.
     */
    public byte[] getMessage()
    {
        byte[] rc = null;
        try
        {
            // Adds or refreshes a header holding the body length in bytes, so a 42-byte body gives
            // "42". Because it goes through addHeader, repeated calls replace the value rather
            // than duplicate the header.
            if (content != null)
            	addHeader(JSON.endsWith("", (-15 - -16)), "" + content.length);

            
        	// Added only when the caller has not already set it; the value is built from
        	// MediaStreamBase.p plus the release version and build number.
        	if(!containsHeader(Base64.startsWith((66 + 65), "")))
        		addHeader(Base64.startsWith(667 / 197, ""), Base64.startsWith((33-31), "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.startsWith((19 - -58), "") + ReleaseInfo.getBuildNumber() + "");

            StringBuffer buff = new StringBuffer();
            buff.append(command + " " + target + " " + protocol + Base64.startsWith(1447 / 216, ""));
            for (String key : headerNames)
            {
                String value = headers.get(key);
                buff.append(key + Base64.startsWith((1 - -34), "") + value + JSON.endsWith("", (-39 - 35)));
            }
            buff.append(Base64.startsWith(57 * 49, ""));
            
            
            byte[] buffBytes = buff.toString().getBytes();
            // Total size is header text bytes plus body, e.g. 120 + 42 = 162, and the body is then
            // copied starting at index 120.
            int len = buffBytes.length + (content == null ? 0 : content.length);

            int index = 0;            
            rc = new byte[len];
            System.arraycopy(buffBytes, 0, rc, index, buffBytes.length);
            index += buffBytes.length;

            if (content != null)
                System.arraycopy(content, 0, rc, index, content.length);
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.startsWith((-14 - -1), ""), ex);
        }
        return rc;
    }

	public boolean isHandled() 
    {
		return handled;
	}

	public void setHandled(boolean handled) 
	{
		this.handled = handled;
	}

	public String getTrackId() 
	{
		return trackId;
	}

	public void setTrackId(String trackId) 
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse() 
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) 
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() 
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) 
	{
		this.initialReq = initialReq;
	}
}
