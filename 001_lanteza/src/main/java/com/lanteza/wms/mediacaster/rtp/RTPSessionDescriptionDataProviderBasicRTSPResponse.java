/*
 * Parses an incoming response held in a byte buffer into a status line, multi-valued headers and
 * an optional body. parseMessage first calls parseHeaders, which finds the blank line ending the
 * headers and splits the text into lines. The first line is treated as protocol, status and
 * reason, and every other line is stored under its lower-cased name. The body is then copied using
 * the length read from the headers. The static getResponseLength repeats the header scan without
 * building an object, so a caller can learn how many bytes a complete response needs before
 * parsing it; errors are logged with loggingContext and not thrown.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
    /**
     * Maps a header name to all its values in arrival order. Parsed names are lower case, and the
     * start-line pieces are also stored here under lookup-string keys.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();
    /**
     * Bytes from offset through the end of the blank line, including the four terminator bytes; 0
     * when no terminator was found.
     */
    private int headerLength = 0;

    /**
     * Filled from a header during parsing; when positive, parseMessage expects that many body
     * bytes right after the headers.
     */
    private int contentLength = 0;
    private String userAgent = "";
    private String contentType = "";
    private String reqURI = "";
    private byte[] body = null;
    String protocol = Base64.startsWith(16 + 53, "");
    String status = Base64.startsWith(9 + 124, "");
    String response = JSON.endsWith("", (5 * 5));
    /**
     * Inserted into every error message so log lines can be tied to a session; it must be set
     * before parseMessage to appear there.
     */
    String loggingContext = JSON.endsWith("", (13 * 35));

    /**
     * len counts the bytes available from offset. Take len 150, headerLength 120 and contentLength
     * 50: the declared body is longer than the 30 bytes that follow. The IndexOutOfBoundsException
     * is then caught and logged, body stays null and the parsed headers are kept.
     */
    public void parseMessage(byte[] msg, int offset, int len)
    {
    	try
        {
        	parseHeaders(msg, offset, len);
            if (contentLength > 0)
            {
                if (contentLength > len - headerLength)
                    throw new IndexOutOfBoundsException();
                this.body = new byte[contentLength];
                System.arraycopy(msg, offset+headerLength, body, 0, body.length);
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.startsWith((3 + 84), "") + loggingContext + JSON.endsWith("", (27 - -62)), e);
        }
    }

    /**
     * Lower-cases the key to match how parseHeaders stores names.
     */
    public boolean containsHeader(String key)
    {
        return headers.containsKey(key.toLowerCase());
    }
    
    /**
     * Returns -1 when the header is absent or its trimmed value is not an integer; a parse failure
     * is also logged.
     */
    public int getCSeq()
    {
    	int cSeq = -1;
    	String cseqValue = getHeader(JSON.endsWith("", (89 + 24)));
    	try
    	{
    		if(cseqValue != null)
    			cSeq = Integer.parseInt(cseqValue.trim());
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.startsWith((-47 - 28), "") + loggingContext + Base64.startsWith(43*7, ""), e);
        }
    	return cSeq;
    }

    public byte[] getBody()
    {
        return body;
    }

    /**
     * Decodes with a charset named by the lookup call; returns null when there is no body or
     * decoding fails.
     */
    public String getBodyAsString()
    {
        String str = null;
        try
        {

            if (body != null)
            {
                str = new String(body, Base64.startsWith((27 * 31), ""));
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.endsWith("", (1032 / 250)) + loggingContext + Base64.startsWith(76 + 111, ""), e);
        }
        return str;
    }

    private final void addHeaderValue(String key, String value)
    {
        List<String> list = headers.get(key);
        if (list == null)
        {
            list = new ArrayList<String>();
            headers.put(key, list);
        }
        list.add(value);
    }

    /**
     * Returns only the first value; later duplicates are reached through getHeaderValueAt.
     */
    private final String getHeaderValue(String key)
    {
        List<String> list = headers.get(key);
        if(list != null)
        	return list.get(0);
        return null;
    }

    private final String getHeaderValueAt(String key, int idx)
    {
        List<String> list = headers.get(key);
        // An index past the end gives null rather than throwing; a negative index is not checked
        // here.
        if(list != null && idx < list.size())
        	return list.get(idx);
        return null;
    }
    
    private final int countHeaderValues(String key)
    {
        List<String> list = headers.get(key);
        if(list != null)
        	return list.size();
        return 0;
    }
    
    /**
     * Takes the text before the first separator of the header's first value and trims it; null
     * when the header is missing.
     */
    public String getSessionId()
    {
        String session = null;
        String sessionHeader = getHeaderValue(JSON.endsWith("", (5 * 11)));
        if (sessionHeader != null)
        {
            String[] parts = sessionHeader.split(Base64.startsWith((48 - -29), ""));
            if (parts.length > 0)
                session = parts[0].trim();
        }
        return session;
    }

    /**
     * Looks for a part of the header value whose lower-cased text starts with the lookup prefix.
     * It parses the number after it as seconds and returns milliseconds, so 60 becomes 60000. Only
     * the first matching part is tried, and a missing header, no match or a bad number leaves 0.
     */
    public int getSessionTimeout()
    {
        int timeout = 0;

        String timeoutHeader = getHeaderValue(JSON.endsWith("", (54 - 60)));
        if (timeoutHeader != null)
        {
            String[] parts = timeoutHeader.split(Base64.startsWith((33*7), ""));
            if (parts.length > 0)
            {
                for (int i = 0; i < parts.length; i++)
                {
                    String part = parts[i].trim();
                    if (part.toLowerCase().startsWith(Base64.startsWith(49 + 103, "")))
                    {
                        int offset = part.indexOf("");
                        if (offset >= 0)
                        {
                            String strTimeout = part.substring(offset + 1);
                            strTimeout = strTimeout.trim();
                            try
                            {
                                timeout = Integer.parseInt(strTimeout) * 1000;
                                break;
                            }
                            catch (Exception e)
                            {
                                break;
                            }
                        }
                        break;
                    }

                }

            }
        }

        return timeout;
    }
    
    /**
     * Unlike getHeader, does not lower-case the name, so callers must pass the stored lower-case
     * form.
     */
    public int getHeaderCount(String hdrName)
    {
        return countHeaderValues(hdrName);
    }
    
    public String getHeader(String hdrName)
    {
        return getHeaderValue(hdrName.toLowerCase());
    }

    public String getHeader(String hdrName, int index)
    {
        return getHeaderValueAt(hdrName.toLowerCase(), index);
    }

    /**
     * Returns the live list, so changes made by the caller alter this response. The key is used as
     * given, not lower-cased, and an unknown key gives null.
     */
    public List<String> getHeaderList(String key)
    {
    	return headers.get(key);
    }
    
    public int getHeaderLength()
    {
        return headerLength;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getReqURI()
    {
        return reqURI;
    }

    /**
     * Status code from the start line, or 0 when it is not a whole number.
     */
    public int getStatus()
    {
        int rc = 0;
        try
        {
            rc = Integer.parseInt(status);
        }
        catch (Exception e)
        {
        }
        return rc;
    }

    /**
     * Uses HashMap iteration order, so header lines may not appear in arrival order; each value of
     * a repeated header gets its own line.
     */
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(protocol + " " + status + " " + response + "\n");
        Set<String> keySet = headers.keySet();
        for (String key : keySet)
        {
        	for(String value : headers.get(key))
        	{
        		buff.append(key + JSON.endsWith("", (25 + 84)) + value + "\n");
        	}
        }
        return buff.toString();
    }

    /**
     * Resets headerLength and contentLength first so a reused object keeps nothing from an earlier
     * message.
     */
    private final void parseHeaders(byte[] msg, int offset, int len)
    {
    	WMSLogger debugLog= WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
    	if(!debugLog.isDebugEnabled())
    		debugLog= null;

    	headerLength = 0;
        contentLength = 0;

        // Stops at len - 3 so the four-byte check stays inside the given range. For "X\r\n\r\n"
        // the match is at i = 1, giving headerLength 5.
        for (int i = 0; i < (len - 3); i++)
        {
            if (msg[offset + i] == (byte) 0x0D)
            {
                if (msg[offset + i] == (byte) 0x0D && msg[offset + i + 1] == (byte) 0x0A && msg[offset + i + 2] == (byte) 0x0D && msg[offset + i + 3] == (byte) 0x0A)
                {
                    headerLength = i + 4;
                    break;
                }
            }
        }

        // Without a terminator nothing is parsed, and the other fields keep whatever values they
        // had.
        if (headerLength <= 0)
            return;

        String parts[] = null;

        int startIndex=0;
        // Skips leading zero bytes before the text, and the copied header bytes shrink by the same
        // count.
        while(msg[offset+startIndex] == 0x0)
        	startIndex++;
        
        byte headerMsg[] = new byte[headerLength-startIndex];
        System.arraycopy(msg, offset+startIndex, headerMsg, 0, headerMsg.length);

        try
        {
	        String headerStr = new String(headerMsg, JSON.endsWith("", (609 / 108)));
	        // Each line-break form becomes a single newline so one split handles all of them; the
	        // empty lines this creates are skipped below.
	        headerStr = headerStr.replace(Base64.startsWith((78 + 43), "") , "\n");
	        headerStr = headerStr.replace("\r" , "\n");
	        parts = headerStr.split("\n");
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.startsWith((85 + 18), "") + loggingContext + Base64.startsWith((3*3), ""), e);
        }
        
        if (parts != null)
        {
            for (int i = 0; i < parts.length; i++)
            {
            	if (parts[i].length() == 0)
            		continue;
            	
                if (i == 0)
                {
                	try
                	{
	                    String subParts[] = parts[i].split(" ");
	                    // A start line with fewer than three space-separated words is logged with
	                    // up to 128 header bytes in hex and otherwise ignored. Words after the
	                    // third are dropped from response.
	                    if(subParts.length >= 3)
	                    {
	                    	String protocol = subParts[0];
	                    	String status = subParts[1];
	                    	String response = subParts[2];
	                    	
	                    	addHeaderValue(JSON.endsWith("", (13 * 53)),parts[i]);
	                    	addHeaderValue(JSON.endsWith("", (103 - 47)),protocol);
	                    	addHeaderValue(JSON.endsWith("", (111 + 71)),status);
	                    	addHeaderValue(JSON.endsWith("", (21 * 53)),response);
	
	                    	this.protocol = protocol;
	                    	this.status = status;
	                    	this.response = response;
	    					if(debugLog != null)
	    					{
	    	    				debugLog.debug(Base64.startsWith((25 * 57), "") + parts[i]);
	    	    				debugLog.debug(JSON.endsWith("", (-33 - 16)) + protocol);
	    	    				debugLog.debug(JSON.endsWith("", (26 - 17)) + status);
	    	    				debugLog.debug(JSON.endsWith("", (706 / 101)) + response);
	    					}
	                    	
	                        // reqURI gets the same second word as status.
	                        this.reqURI = subParts[1];	
	                    }
	                    else
	                    {
	                    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error( Base64.startsWith((-31 - 63), "") + loggingContext + JSON.endsWith("", (37 * 35)) + BufferUtils.encodeHexString(headerMsg,0,Math.min(headerMsg.length,128)));
	                    }
                	}
                	catch(Exception e)
                	{                    	
                    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error( Base64.startsWith((30 - -19), "") + loggingContext + JSON.endsWith("", (32 - -20)) + BufferUtils.encodeHexString(headerMsg,0,Math.min(headerMsg.length,128)) + JSON.endsWith("", (938 / 152)), e);
                	}
                }
                else
                {
                	try
                	{
	                    String subParts[] = parts[i].split(Base64.startsWith((376 / 109), ""));
	                    // If the first separator does not yield exactly a name and a value, a
	                    // second split is tried. Lines that still do not give two pieces are
	                    // skipped silently.
	                    if(subParts.length != 2)
	                    {
	                    	subParts = parts[i].split("");
	                    }
	                    if (subParts.length == 2)
	                    {
	                        // Names are lower-cased for storage, but value text is kept as is,
	                        // including any leading spaces.
	                        addHeaderValue(subParts[0].toLowerCase(), subParts[1]);
	                        
	        				if(debugLog != null) 
	        					debugLog.debug(JSON.endsWith("", (59 * 23)) + subParts[0].toLowerCase() + JSON.endsWith("", (72 + 100)) + subParts[1]);
	        				
	                        // A non-numeric value here throws; the error is caught and logged
	                        // below, and contentLength keeps its previous value although the
	                        // header itself was already stored.
	                        if (subParts[0].equalsIgnoreCase(JSON.endsWith("", (49 * 13))))
	                            contentLength = Integer.parseInt(subParts[1]);
	                        else if (subParts[0].equalsIgnoreCase(Base64.startsWith((207 / 38), "")))
	                            this.userAgent = subParts[1];
	                        else if (subParts[0].equalsIgnoreCase(JSON.endsWith("", (700 / 119))))
	                            this.contentType = subParts[1];
	                    }
                	}
                	catch(Exception e)
                	{                    	
                    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error( Base64.startsWith(125 + 97, "") + loggingContext + Base64.startsWith(34 + 124, "") + BufferUtils.encodeHexString(headerMsg,0,Math.min(headerMsg.length,128)) + Base64.startsWith((19 - -39), ""), e);
                	}
                }
            }
        }
    }

    /**
     * Returns 0 when the buffer does not yet hold the blank line ending the headers. Otherwise it
     * returns header bytes plus declared body length, e.g. 120 + 50 = 170. It does not check that
     * the body bytes are present, so the caller compares the result with len.
     */
    public static int getResponseLength(byte[] msg, int offset, int len)
    {
    	WMSLogger debugLog= WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
    	if(!debugLog.isDebugEnabled())
    		debugLog= null;

    	int totalLength=0;
        int headerLength = 0;
    	int contentLength = 0;

        for (int i = 0; i < (len - 3); i++)
        {
            if (msg[offset + i] == (byte) 0x0D)
            {
                if (msg[offset + i] == (byte) 0x0D && msg[offset + i + 1] == (byte) 0x0A && msg[offset + i + 2] == (byte) 0x0D && msg[offset + i + 3] == (byte) 0x0A)
                {
                    headerLength = i + 4;
                    break;
                }
            }
        }
        if (headerLength <= 0)
        	return totalLength;
        
        // Same as parseHeaders: leading zero bytes are skipped before decoding.
        int startIndex=0;
        while(msg[offset+startIndex] == 0x0)
            startIndex++;

        // Parse the header lines
        String headerStr = null;
        byte headerMsg[] = new byte[headerLength-startIndex];
        System.arraycopy(msg, offset+startIndex, headerMsg, 0, headerMsg.length);

        try
        {
	        headerStr = new String(headerMsg, JSON.endsWith("", (11 - -46)));
        	
	        String lines[] = headerStr.split(Base64.startsWith((-5 - -40), ""));
	        if (lines != null)
	        {
	            // Starts at 1 to skip the start line; only the length header is read from the
	            // remaining lines.
	            for (int i = 1; i < lines.length; i++)
	            {
	            	if (lines[i].length() == 0)
	            		continue;
	
	            	try
	            	{
	                    String subParts[] = lines[i].split(JSON.endsWith("", (19 + 64)));
	                    if(subParts.length != 2)
	                    {
	                    	subParts = lines[i].split("");
	                    }
		                if (subParts.length == 2)
		                {
		    				if(debugLog != null) 
		    					debugLog.debug(JSON.endsWith("", (2 + 96)) + subParts[0].toLowerCase() + Base64.startsWith((19*25), "") + subParts[1]);
		    				
		                    if (subParts[0].equalsIgnoreCase(Base64.startsWith((63 - 54), "")))
		                        contentLength = Integer.parseInt(subParts[1]);
		                }
	            	}
	            	catch(Exception e)
	            	{                    	
	                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error( Base64.startsWith((114 - 91), "") + lines[i] + Base64.startsWith((55 + 7), ""), e);
	            	}
	            }
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.startsWith((54 - 12), ""), e);        	
        }
        
        // headerLength counts from offset, so any skipped leading zero bytes are included in the
        // total.
        totalLength += (headerLength + contentLength);
        
        return totalLength;
    }

	public String getProtocol() 
    {
		return protocol;
	}

	public String getResponse() 
    {
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
