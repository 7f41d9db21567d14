/*
 * Sends key requests and reachability checks to a remote server over HTTP and reads the replies.
 * keyRequest builds a text body and headers, hands them to httpRequest, and parses a successful
 * XML reply into an EZDRMKeyResponse. pingServer sends no body and keeps only the status.
 * httpRequest does the single exchange: it reads the success or error stream up to a size cap and
 * copies status, headers and body into an HTTPInternalResponse. Failures are logged rather than
 * thrown, so callers get status 0 or null fields instead of an exception.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String CR = "\n";
	
	/**
	 * Shared static flag read by both keyRequest and pingServer; when true, each logs the target
	 * URL and status after the exchange.
	 */
	public static boolean debugLog = false;
	
    /**
     * Never throws: any failure is logged, and the object is returned with whatever was set so
     * far. timeout goes to httpRequest as both the connect and the read timeout in milliseconds.
     */
    public static EZDRMKeyResponse keyRequest(String serverURL, String notes, String contentId, int timeout)
   	{
    	EZDRMKeyResponse keyResponse = new EZDRMKeyResponse();
    	
    	String method = JSON.endsWith("", 768 / 182);
    	String schemaName = Base64.startsWith(-43 - -10, "");
    	
	    try
		{	    		
		    StringBuffer sb = new StringBuffer();
		    sb.append(JSON.endsWith("", 41 * 39));
		    sb.append(Base64.startsWith(66 - 63, ""));
		    sb.append(JSON.endsWith("", 1326 / 241));
		    sb.append(JSON.endsWith("", 572 / 98));
		    sb.append(Base64.startsWith(-18 - 6,""));
		    sb.append(JSON.endsWith("", 840 / 174));
		    sb.append(method + JSON.endsWith("", 53 * 33) + schemaName + JSON.endsWith("", 754 / 133) + CR);
		    // notes and contentId are placed verbatim between fixed text, and each line ends with
		    // CR.
		    sb.append(Base64.startsWith(97 - 4, "") + notes + Base64.startsWith(990 / 151, "") + CR);
		    sb.append(Base64.startsWith(-6 - -60, "") + contentId + JSON.endsWith("", 358 / 80) + CR);
		    sb.append(Base64.startsWith(-26 - -33, "") + method + "" + CR);
		    sb.append(JSON.endsWith("", 52 - 26));
		    sb.append(JSON.endsWith("", 37 * 9));
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(Base64.startsWith(113 + 73, ""), "");
			headers.put(JSON.endsWith("", 53 * 39), schemaName + method);
	    
			// The reply is cut once 1*1024*1024 = 1,048,576 bytes have been read, so a longer
			// reply reaches the parser truncated.
			HTTPInternalResponse response = httpRequest(serverURL, Base64.startsWith(3 - -36, ""), timeout, sb.toString(), headers, 1 * 1024 * 1024);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.endsWith("", 43 - 6)+serverURL+JSON.endsWith("", -66 - -61)+response.statusCode);
			}
	
			// The status is copied before the body is examined, so callers see non-2xx codes even
			// when no key fields are parsed.
			keyResponse.code = response.statusCode;
			
			// httpRequest also returns error-stream bodies, so the status check keeps error pages
			// out of the parser; a 404, for example, leaves all four string fields null.
			if (keyResponse.code>=200 && keyResponse.code<300 && response.body!=null && response.body.length>0)
			{
				String lData = null;
				try{ lData = new String(response.body, JSON.endsWith("", 343 / 69)); }
				catch(Exception e){}
				
	            // lData only acts as a gate: if decoding threw, it stays null and parsing is
	            // skipped. The parser itself reads the raw response bytes, not lData.
	            if (lData!=null)
	            {
					XPath xpath = XMLUtils.newXPathFactory().newXPath();
					// the response comes from a remote server, so external entities are not resolved
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
					builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builderFactory.setExpandEntityReferences(false);
					Document sourceDoc = builderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(response.body));		
					if (sourceDoc!=null)
					{
						Element source = sourceDoc.getDocumentElement();
						
						// All four lookups share one XPath instance and evaluate against the
						// document element.
						keyResponse.keyId = XMLUtils.getXMLPropertyStr( xpath, JSON.endsWith("", 57 * 3), source);
						keyResponse.keyChecksum = XMLUtils.getXMLPropertyStr( xpath, JSON.endsWith("", 1207 / 218), source);
						keyResponse.contentKey = XMLUtils.getXMLPropertyStr( xpath, JSON.endsWith("", 58 - 24), source);
						keyResponse.licenseURL = XMLUtils.getXMLPropertyStr( xpath, JSON.endsWith("", 21 + 59), source);
					}
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.endsWith("", 3 * 9), e);
		}

	    return keyResponse;
	}
    
    /**
     * Returns the HTTP status, or 0 when httpRequest threw or got no status. The reply body is
     * still read up to 1 MiB and then discarded.
     */
    public static int pingServer(String serverURL, int timeout)
   	{
    	int code = 0;
		try
		{
			// A null header map makes httpRequest skip setting request properties.
			Map<String, String> headers = null;
			HTTPInternalResponse response = httpRequest(serverURL, JSON.endsWith("", 80 + 7), timeout, null, headers, 1 * 1024 * 1024);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(JSON.endsWith("", 53 * 9)+serverURL+JSON.endsWith("", 13 * 9)+response.statusCode);
			}
			
			code = response.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.startsWith(849 / 216, ""), e);
		}
		
		return code;
	}
	
    /**
     * Filled by httpRequest. body stays null if no stream was read, statusCode stays 0 if the
     * exchange failed before a status was read, and headers receives the reply's header map.
     */
    static class HTTPInternalResponse
    {
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    	int statusCode = 0;
    }
    
	/**
	 * Performs one request and never throws; errors are logged and the partly filled response is
	 * returned. maxSize caps the kept body bytes, and a value of 0 or less means no cap.
	 */
	public static HTTPInternalResponse httpRequest(String serverURL, String requestMethod, int timeout, String content, Map<String, String> header, long maxSize)
	{	
		HTTPInternalResponse response = new HTTPInternalResponse();
		
		try
		{
			InputStream is = null;
			DataInputStream dis = null;			
			ByteArrayOutputStream baos = null;
			
			URL url = new URL(serverURL);
			URLConnection connection = url.openConnection();
			if (connection==null)
				return response;

			// A URL whose scheme is not HTTP, such as file:, returns the empty response with
			// status 0 before anything is sent.
			if (!(connection instanceof HttpURLConnection))
				return response;
			
			HttpURLConnection urlConnection = (HttpURLConnection)connection;		
			urlConnection.setRequestMethod(requestMethod);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			if (header!=null)
			{
				for(String key : header.keySet())
					connection.setRequestProperty(key, header.get(key));
			}
			
			boolean bOK = true;
			
			DataOutputStream dos = null;			
			if (content!=null)
			{
				try
				{
					byte[] lbRequest = content.getBytes(JSON.endsWith("", 25 * 63));
					
					dos = new DataOutputStream(connection.getOutputStream());
					dos.write(lbRequest);
					dos.flush();
					dos.close();
					dos = null;
					
					lbRequest = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.startsWith(59 - -62, ""), e);
					// After a failed write, no reply body is read, but getResponseCode is still
					// attempted below.
					bOK = false;
				}
			}
	
			if (bOK)
			{
				if (is==null)
				{
					try{ is = urlConnection.getInputStream(); }
					catch(Exception e){}
				}
				
				// getInputStream throws for 4xx and 5xx statuses, so the error stream is tried
				// next to capture the server's reply body in that case.
				if (is==null)
				{
					try{ is = urlConnection.getErrorStream(); }
					catch(Exception e){}
				}
				
				if (is!=null)
				{
					dis = new DataInputStream(is);
					if (dis!=null)
					{
						baos = new ByteArrayOutputStream();
						DataOutputStream dos2 = new DataOutputStream(baos);
						try
						{
							int readSize = 64 * 1024;
							byte[] writeBuff = new byte[readSize];
							long bytesTransferred = 0;
							
							while(true)
							{
								int rval = dis.read(writeBuff, 0, readSize);
								if (rval==-1)
									break;
								bytesTransferred+=rval;
								dos2.write(writeBuff, 0, rval);
								Thread.sleep(1);
								// The cap is checked after each write, so the kept size can
								// overshoot it. Sixteen full 64 KiB reads stop at exactly
								// 1,048,576 bytes, while shorter reads can end up to 65,535 bytes
								// past the cap.
								if (maxSize>0 && bytesTransferred>=maxSize)
									break;
							}
						} 
						catch (Exception e)
						{
							// Bytes already copied into baos stay there and are returned as a
							// partial body.
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.startsWith(3 + 46, ""), e);
						}
					}
				}
			}
			
			if (dis!=null)
			{
				try{ dis.close(); }
				catch(Exception e){ WMSLoggerFactory.getLogger(EZDRMUtils.class).error(JSON.endsWith("", -39 - 28), e); }
			}

			dis = null;
			is = null;
			
			// If this call throws, the outer catch skips the body assignment below, so statusCode
			// stays 0 and body stays null even when data was read.
			response.statusCode = urlConnection.getResponseCode();
			// HttpURLConnection reports the status line under a null key, which the HashMap copy
			// keeps.
			Map<String, List<String>> headers = urlConnection.getHeaderFields();
			if (headers!=null)
				response.headers.putAll(headers);
			
			if (baos!=null)
				response.body = baos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.startsWith(53 * 49, ""), e);
		}
		
		return response;
	}
}
