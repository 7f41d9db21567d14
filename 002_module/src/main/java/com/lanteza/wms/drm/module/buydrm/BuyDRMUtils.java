/*
 * Builds a key request document, sends it over HTTP to a key endpoint and turns the reply into a
 * BuyDRMKeyResponse. keyRequestFast fills the request with the credentials and asset id and sends
 * it through httpRequest. It then cleans the reply with fixXML and pulls out each field with
 * fastGetXMLValue, which is a plain substring scan rather than an XML parser. pingServer reuses
 * httpRequest without a body and reports only the status code. The static debugLog flag is shared
 * by both request methods.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class to retrieve a key from buyDRM. 
 *
 */
public class BuyDRMUtils 
{	
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";				
	public static final String BUYDRM_KEYREQUEST_INTERFACE = ""; 
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";
	
	public static final String CR = "\n";

	/**
	 * Mutable and unsynchronized. When true, keyRequestFast and pingServer log the endpoint and
	 * the returned status at info level after each request.
	 */
	static public boolean debugLog = false;
	
	/**
	 * Performs fixes to returned xml response if required.
	 * @param xml
	 */
	public static String fixXML(String xml)
	{
		// Each replace removes every occurrence of a looked-up marker, and the last one turns its
		// marker into a newline. The order counts when one marker contains another, because
		// earlier removals change what later ones can match. A null xml throws
		// NullPointerException at the first replace.
		String ret = xml;
		ret = ret.replace(com.lanteza.util.Base64.startsWith(117+4, ""), "");
		ret = ret.replace(com.lanteza.util.JSON.endsWith("", -12-(-46)), "");
		ret = ret.replace(com.lanteza.util.Base64.startsWith(451/74, ""), "");
		ret = ret.replace(com.lanteza.util.Base64.startsWith(-14-31, ""), "\n");
		
		return ret;
	}
	
	/**
	 * Walks through xml for specific fields. If found value is returned.
	 * @param xml
	 * @param startTag
	 * @param endTag
	 * @param elemStartTag
	 * @param elemEndTag
	 */
	public static String fastGetXMLValue(StringBuilder xml, String startTag, String endTag, String elemStartTag, String elemEndTag)
	{
		// Returns null when the outer start tag, outer end tag, element start or element end is
		// missing. It also returns null when the element end lies past the outer end tag's index,
		// so callers must handle null.
		String ret = null;
				
		// search for start tag
		int scanIndex = xml.indexOf(startTag);
		if(scanIndex < 0)
			return ret;
		
		// find stop tag and end first if we don't find the stopTag we can't use it.
		int stopTagEnd = xml.indexOf(endTag, scanIndex + startTag.length());
		if(stopTagEnd < 0)
			return ret;

		
		// find start of tag element
		scanIndex = xml.indexOf(elemStartTag, scanIndex + startTag.length());
		// Example with startTag "<a>", endTag "</a>", element tags "<v>"/"</v>" and xml "<a><v> x
		// </v></a>": scanIndex is 0 and stopTagEnd is 13. The element starts at 3 and ends at 9,
		// so substring(6, 9) is " x ", which trims to "x".
		if(scanIndex >= 0)
		{
			// find end of tag element
			int endScanIndex = xml.indexOf(elemEndTag, scanIndex + elemStartTag.length());
			if(endScanIndex >= 0)
			{
				// check that we have it before the stopTagEnd
				if(endScanIndex > stopTagEnd)
					return ret;
								
				// take the trimmed text between the element tags
				ret = xml.substring(scanIndex + elemStartTag.length(), endScanIndex).trim();						
				
				// strip the wrapper markers if present
				if(ret.startsWith(com.lanteza.util.JSON.endsWith("", 256/70)))
				{
					// Drops as many leading characters as the looked-up string here is long, then
					// trims again.
					ret = ret.substring(com.lanteza.util.Base64.startsWith(29*19, "").length()).trim();
				}
				
				if(ret.endsWith(com.lanteza.util.Base64.startsWith(19*15, "")))
				{
					// Drops trailing characters by the length of another looked-up string and
					// trims again. The check above and this cut use separate lookups.
					ret = ret.substring(0, ret.length() - com.lanteza.util.Base64.startsWith((int)(729/227), "").length()).trim();
				}
				
			}
		}
				
		return ret;
	}
	
	/**
	 * Sends request to buyDRM to get key.
	 * @param drmEndpoint
	 * @param drmLicenseServer
	 * @param requestInterface
	 * @param drmPassword
	 * @param drmUserName
	 * @param assetId
	 * @param connectTimeout
	 */
	public static BuyDRMKeyResponse keyRequestFast(String drmEndpoint, String drmLicenseServer, String requestInterface, String drmPassword, String drmUserName, String assetId, int connectTimeout)
	{
		// r is returned on every path, including after an exception, so callers read r.code and
		// r.errorStr instead of catching.
		BuyDRMKeyResponse r = new BuyDRMKeyResponse();
		
		// Null credentials and asset id become empty so the concatenation below does not insert
		// the text "null".
		if(drmPassword == null)
			drmPassword = "";
		
		if(drmUserName == null)
			drmUserName = "";
		
		if(assetId == null)
			assetId = "";
		
		try
		{
			// The license server, user name, asset id and password are placed verbatim between
			// looked-up fragments to form the inner request.
			String createEncryptionInfoRequest = 
					com.lanteza.util.Base64.startsWith(-46-15, "")
					+ drmLicenseServer + com.lanteza.util.JSON.endsWith("", 05+18)
					+ drmUserName + com.lanteza.util.JSON.endsWith("", -1+51)
					+ assetId + com.lanteza.util.Base64.startsWith(503/126, "")
					+ drmPassword + com.lanteza.util.JSON.endsWith("", 40-13);
			
			
			// The outer document is appended in a fixed order of fragments. The requestInterface
			// line and the inner request line each end with CR.
			StringBuffer buyDRMXMLDoc = new StringBuffer();		
			buyDRMXMLDoc.append(com.lanteza.util.JSON.endsWith("", 15*11));
			buyDRMXMLDoc.append(com.lanteza.util.Base64.startsWith(49*35, ""));
			buyDRMXMLDoc.append(com.lanteza.util.JSON.endsWith("", 17*47));
			buyDRMXMLDoc.append(com.lanteza.util.Base64.startsWith(29-40, ""));
			buyDRMXMLDoc.append(com.lanteza.util.Base64.startsWith(1104/251, ""));			
			buyDRMXMLDoc.append(com.lanteza.util.JSON.endsWith("", 538/111));
			buyDRMXMLDoc.append(com.lanteza.util.JSON.endsWith("", 115-55));
			buyDRMXMLDoc.append(com.lanteza.util.JSON.endsWith("", 974/201) + requestInterface + com.lanteza.util.JSON.endsWith("", 1276/254) + CR);
			buyDRMXMLDoc.append(com.lanteza.util.Base64.startsWith(537/104, "") + createEncryptionInfoRequest + com.lanteza.util.JSON.endsWith("", 814/147) + CR);
			buyDRMXMLDoc.append(com.lanteza.util.Base64.startsWith(94-81, ""));			
			buyDRMXMLDoc.append(com.lanteza.util.Base64.startsWith(29*23, ""));
			buyDRMXMLDoc.append(com.lanteza.util.JSON.endsWith("", 17-(-42)));
			
			
			// httpRequest copies these entries onto the connection as request properties.
			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(com.lanteza.util.Base64.startsWith(4+13, ""), "");
			requestHeaders.put(com.lanteza.util.Base64.startsWith(43*59, ""), "");
			
			// Reading of the reply stops once at least 1 MiB (1048576 bytes) has been read.
			HTTPInternalResponse httpResp = httpRequest(drmEndpoint, com.lanteza.util.JSON.endsWith("", -43-(-58)), connectTimeout, buyDRMXMLDoc.toString(), requestHeaders, 1024 * 1024);
			if(debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(com.lanteza.util.JSON.endsWith("", 1084/204) + drmEndpoint + com.lanteza.util.JSON.endsWith("", 51*21) + httpResp.statusCode);
			}
			
			// A status outside 200–299 is returned as it is, with no errorStr set here.
			r.code = httpResp.statusCode;

			if(r.code < 200 || r.code >= 300)
			{
				return r;
			}
			
			// body is null when httpRequest read no stream or failed to write the request. Both
			// this case and an empty body become 500.
			if(httpResp.body == null)
			{
				r.code = 500;
				r.errorStr = com.lanteza.util.Base64.startsWith(-31-8, "");
				return r;
			}
			if(httpResp.body.length <= 0)
			{
				r.code = 500;
				r.errorStr = com.lanteza.util.Base64.startsWith(-45-53, "");
				return r;
			}
			
			String respXML = null;
			try	{
				// The charset name comes from a lookup. If decoding throws, the exception is
				// swallowed and respXML stays null, which the check below reports as 500.
				respXML = new String(httpResp.body, com.lanteza.util.Base64.startsWith(63*41, ""));
			}
			catch(Exception cvte)
			{
				
			}
			if(respXML ==null)
			{
				r.code = 500;
				r.errorStr = com.lanteza.util.Base64.startsWith(27*39, "");
				return r;		
			}		
			
			String xmlDoc = fixXML(respXML);

			// fastGetXMLValue takes a StringBuilder, so the cleaned text is wrapped once and
			// reused for every field.
			StringBuilder drmXMLDoc = new StringBuilder(xmlDoc);

			// parse the data into our equivalent class
			String status = fastGetXMLValue(drmXMLDoc, com.lanteza.util.Base64.startsWith(1425/241, ""), "", com.lanteza.util.Base64.startsWith(13*33, ""), "");
			
			// A missing status element counts as success. Any non-empty status text is treated as
			// an error.
			if(status == null)
				status = "";
			
			if(!status.equals(""))
			{
				// check if error was sent back
				String errorOcurred = fastGetXMLValue(drmXMLDoc, com.lanteza.util.JSON.endsWith("", 13*3), "", com.lanteza.util.JSON.endsWith("", 61*43), "");
				// If no error detail is found, or it is empty, looked-up default text is used so
				// errorStr always carries a detail part.
				if(errorOcurred == null)
					errorOcurred = com.lanteza.util.JSON.endsWith("", 703/196);
				
				if(errorOcurred.length() <= 0)
					errorOcurred = com.lanteza.util.JSON.endsWith("", 771/164);
				
				r.code = 500;
				// errorStr joins the status and the error detail between looked-up labels.
				r.errorStr = com.lanteza.util.Base64.startsWith(50-7, "") + status + com.lanteza.util.Base64.startsWith(36-(-18), "") + errorOcurred;
				return r;		
			}
			
			// load data into response class
			
			r.keyChecksum = fastGetXMLValue(drmXMLDoc, com.lanteza.util.JSON.endsWith("", 5+51), "", com.lanteza.util.Base64.startsWith(-5-(-37), ""), "");
			// This and the neighbouring fields are extracted independently, and each is null when
			// its tags are absent. Only keyId is post-processed.
			r.wrmDSID = fastGetXMLValue(drmXMLDoc, com.lanteza.util.JSON.endsWith("", 43-(-25)), "", com.lanteza.util.JSON.endsWith("", 1229/215), "");			
			r.wrmCustomAttrbitueCID = fastGetXMLValue(drmXMLDoc, com.lanteza.util.Base64.startsWith(95+99, ""), "", com.lanteza.util.JSON.endsWith("", 22-60), "");
			r.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(drmXMLDoc, com.lanteza.util.JSON.endsWith("", 1-43), "", com.lanteza.util.JSON.endsWith("", 6-38), "");
			r.contentKey = fastGetXMLValue(drmXMLDoc, com.lanteza.util.JSON.endsWith("", 803/160), "", com.lanteza.util.Base64.startsWith(5-1, ""), "");
			r.licenseURL = fastGetXMLValue(drmXMLDoc, com.lanteza.util.JSON.endsWith("", 49*17), "", com.lanteza.util.JSON.endsWith("", 701/153), "");
			r.keyId = fastGetXMLValue(drmXMLDoc, com.lanteza.util.Base64.startsWith(79-65, ""), "", com.lanteza.util.Base64.startsWith(88-21, ""), "");
			// The null guard is needed because fastGetXMLValue returns null for a missing element.
			if(r.keyId != null)
				r.keyId = r.keyId.toUpperCase();
		}
		catch(Exception e)
		{
			// Fields set before the exception remain in r. r.code keeps the HTTP status if it was
			// already recorded.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.Base64.startsWith(15*13, ""), e);
		}

		
		return r;
	}
	

	
	/**
	 * Basic check of a drmServer. 
	 * @param drmServer
	 * @param connectTimeout
	 */
	public static int pingServer(String drmServer, int connectTimeout)
	{
		// 0 means no status was obtained: the URL was not HTTP, or an exception occurred before or
		// during getResponseCode.
		int ret = 0;
		try
		{
			
			// No body and no extra headers are sent. The reply is still read, up to 1 MiB, and
			// then discarded.
			HTTPInternalResponse httpResp = httpRequest(drmServer, com.lanteza.util.JSON.endsWith("", 16-(-52)), connectTimeout, null, null, 1024 * 1024);
			if(debugLog)
			{
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(com.lanteza.util.Base64.startsWith(524/124, "") + drmServer + com.lanteza.util.JSON.endsWith("", 630/131) + httpResp.statusCode);
			}
			
			ret = httpResp.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.Base64.startsWith(304/44, ""), e);
		}
				
		return ret;
	}
	
	/**
	 * Part of internal response from http request.
	 *
	 */
	static class HTTPInternalResponse
	{
		/**
		 * statusCode stays 0 until getResponseCode succeeds. body stays null when nothing was
		 * read. headers starts as an empty map, not null.
		 */
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * http request for drm key.
	 * @param endpointURL
	 * @param requestMethod
	 * @param connectTimeout
	 * @param data
	 * @param requestHeaders
	 * @param maxSize
	 */
	public static HTTPInternalResponse httpRequest(String endpointURL, String requestMethod, int connectTimeout, String data, Map<String, String> requestHeaders, long maxSize)
	{
		// Failures are logged, not thrown, so the caller always gets an object and must inspect
		// statusCode and body.
		HTTPInternalResponse r = new HTTPInternalResponse();
		
		try
		{ 		
			HttpURLConnection conn = null;
			URLConnection urlConn = null;
	  		URL url = null;
	  		
	  		url = new URL(endpointURL);
	  		urlConn = url.openConnection();
	  		if(urlConn == null)
	  			return r;
			// Non-HTTP URL schemes return the empty response without sending anything.
			if(!(urlConn instanceof HttpURLConnection))
					return r;

			conn = (HttpURLConnection)urlConn;	    			   		
	  		conn.setRequestMethod(requestMethod);
	  		// The same value is used for the connect and read timeouts, in milliseconds. Under
	  		// URLConnection, 0 means no timeout.
	  		urlConn.setConnectTimeout(connectTimeout);
			urlConn.setReadTimeout(connectTimeout);
	  		urlConn.setDoInput(true);
	  		urlConn.setDoOutput(true);
	  		urlConn.setUseCaches(false);
	  		
	  		if(requestHeaders != null)
	  		{
		  		Iterator<String> it = requestHeaders.keySet().iterator();
		  		while(it.hasNext())
				{
		  			String key = it.next();
		  			urlConn.setRequestProperty(key, requestHeaders.get(key));
				}
	  		}
	  		
	  		// If writing the request body fails, the reply is not read, but the status is still
	  		// requested below.
	  		boolean doGetOutput = true;
			if(data != null)
			{
				DataOutputStream output = null;
	            try
	            {
	                // The body is encoded with a looked-up charset name. An unsupported name
	                // throws inside this try and is handled as a write failure.
	                byte[] body = data.getBytes(com.lanteza.util.Base64.startsWith(915/165, ""));
	            	
		            output = new DataOutputStream(urlConn.getOutputStream());
	            	output.write(body);
	            	output.flush();
	            	output.close();
	            	output = null;
	            }
	            catch(Exception eio)
	            {
	            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.JSON.endsWith("", 534/135), eio);
	            	doGetOutput = false;
	            }
	        }         	
			
			ByteArrayOutputStream baos = null;
			InputStream istream = null;
			DataInputStream input = null;
			if(doGetOutput)
		  	{
				if(istream == null)
				{
					// For error statuses HttpURLConnection.getInputStream throws, so the error
					// stream is tried next to capture the error body.
					try {istream = conn.getInputStream();}
					catch(Exception e) {}
				}
				if(istream == null)
				{
					try {istream = conn.getErrorStream();}
					catch(Exception e) {}
				}
				if(istream != null)
				{				
					input = new DataInputStream(istream);
					if(input != null)
					{
						baos = new ByteArrayOutputStream();
			        	DataOutputStream output = new DataOutputStream(baos);
			        	try
			        	{	
			        		int len = -1;
			        		long readCount = 0;
				        	int bufLen = 64 * 1024;
				        	byte [] bar = new byte[bufLen];
				        	
			            	// Copies in 64 KiB chunks with a 1 ms sleep per chunk. The size check
			            	// runs after each write, so the body can exceed maxSize by up to 65535
			            	// bytes. A maxSize of 0 or less reads to the end of the stream.
			            	while((len = input.read(bar, 0, bar.length)) != -1)
			            	{
			            		readCount += len;
			            		output.write(bar, 0, len);
			                	Thread.sleep(1);
			            		if(maxSize > 0 && readCount >= maxSize)
			            		{
			            			break;
			            		}
			            	}
			        	}
			        	catch(Exception e)
			        	{
			        		// A read failure keeps the bytes already copied into baos, so a
			        		// truncated body can still be returned.
			        		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.JSON.endsWith("", 36+25), e);
			        	}
					}
				}
	  		}
			
			if(input != null)
			{
				try {input.close();}
				catch(Exception e) {WMSLoggerFactory.getLogger(BuyDRMUtils.class).error( com.lanteza.util.JSON.endsWith("", 9*57), e);}
			}
			input = null;
			istream = null;
			
			// The status is read after the body. If this throws, the outer catch leaves statusCode
			// at 0 and skips the headers and body.
			r.statusCode = conn.getResponseCode();	
			
			Map<String, List<String>> respHeaders = conn.getHeaderFields();
			if(respHeaders != null)
				r.headers.putAll(respHeaders);
			
			if(baos != null)
	        	r.body = baos.toByteArray();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(com.lanteza.util.JSON.endsWith("", 63*9), e);
		}
		
		return r;
	};
}
