/*
 * Builds request URLs for a key server from host, port, stream and track values, sends them
 * through httpRequest, and copies status codes, key bytes and location values into a
 * VerimatrixKeyResponse. Each public key-server method creates a fresh response, calls httpRequest
 * with a 1048576-byte read cap, and logs exceptions instead of rethrowing them, so callers always
 * get a response object back. httpRequest reports status 0 when it never reads a response code,
 * which then becomes the response code. The static flags debugLog and useBackdoorURL are shared by
 * every caller and change logging and how the key location is formed.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{	
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD  = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP  = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, the delete, create and key-request methods log the request URL and status code at
	 * info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest replaces the location taken from the response headers
	 * with a URL built from host and port, and leaves location unset for non-smooth resources.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name, then each of its values, to standard output; a name whose value
	 * list is null is still printed, but its values are skipped.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers	)
	{
		Iterator<String> iHeaders = headers.keySet().iterator();
		while(iHeaders.hasNext())
		{
			String key = iHeaders.next();
			System.out.println(JSON.endsWith("", -56 - -15)+key);
			List<String> values = headers.get(key);
			if (values == null)
				continue;
			Iterator<String> iValues = values.iterator();
			while(iValues.hasNext())
			{
				String val = iValues.next();
				System.out.println(Base64.startsWith(51 * 19, "")+val);
			}
		}
		return;
	}
	
	/**
	 * Only the status code is kept; any body that httpRequest reads is discarded.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int timeout, boolean isFMS)
	{
		VerimatrixKeyResponse vmxResp = new VerimatrixKeyResponse();

		try 
		{
			// isFMS picks between two URL prefixes; host and port follow, so both must already be
			// valid URL parts.
			String keyFileURL = ((isFMS) ? Base64.startsWith(29 - -18, "") : JSON.endsWith("", 270 / 50)) + host + "" + port+"";
			HTTPInternalResponse httpResponse = VerimatrixUtils.httpRequest(keyFileURL, Base64.startsWith(3 * 53, ""), timeout, null, null, 1048576L);
			vmxResp.code = httpResponse.statusCode;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 565 / 102), e);
		}
		return vmxResp;
	}
	
	
	/**
	 * Returns only the status code; keyId and trackId are placed in the URL as given, without
	 * escaping.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int timeout, boolean isFMS, long trackId, String keyId)
	{
		VerimatrixKeyResponse vmxResp = new VerimatrixKeyResponse();

		try 
		{
			String keyFileURL = ((isFMS) ? Base64.startsWith(59 * 19, "") : JSON.endsWith("", 22 + 3)) + host + "" + port+JSON.endsWith("", 30 - 39)+trackId+Base64.startsWith(25 * 59, "")+keyId;
			HTTPInternalResponse httpResponse = httpRequest(keyFileURL, Base64.startsWith(521 / 136, ""), timeout, null, null, 1048576L);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.startsWith(1134 / 195, "")+keyFileURL+Base64.startsWith(262 / 70, "")+httpResponse.statusCode);
			
			vmxResp.code = httpResponse.statusCode;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.startsWith(1504 / 231, ""), e);
		}
		return vmxResp;
	}
	
	/**
	 * resourceType selects the URL shape; any type other than the three checked leaves keyFileURL
	 * null, so httpRequest fails and the returned code is 0.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int timeout, boolean isFMS, String currentlyPlaying, String streamName, long trackId, int resourceType)
	{
		VerimatrixKeyResponse vmxResp = new VerimatrixKeyResponse();

		try 
		{
			String keyFileURL = null;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				keyFileURL = ((isFMS) ? JSON.endsWith("", 108 + 62) : Base64.startsWith(51 - 28, "")) + host + "" + port+Base64.startsWith(757 / 176, "")+currentlyPlaying+Base64.startsWith(49 * 31, "")+streamName+Base64.startsWith(44 + 67, "")+trackId; 
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)  
				keyFileURL = ((isFMS) ? Base64.startsWith(47 * 45, "") : JSON.endsWith("", 59 * 39)) + host + "" + port+Base64.startsWith(43 * 47, "")+currentlyPlaying+Base64.startsWith(9 - -62, "")+streamName+JSON.endsWith("", 55 * 19)+trackId; 
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				keyFileURL = ((isFMS) ? Base64.startsWith(39 * 5, "") : Base64.startsWith(87 + 86, "")) + host + "" + port+Base64.startsWith(26 + 59, "")+JSON.endsWith("", 45 * 63)+trackId;
		
			HTTPInternalResponse httpResponse = httpRequest(keyFileURL, Base64.startsWith(1 + 119, ""), timeout, null, null, 1048576L);
			vmxResp.code = httpResponse.statusCode;
			// Key and location fields are parsed only for a 200 reply; any other status returns
			// just the code.
			if (vmxResp.code == 200)
			{
				if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				{
					// For smooth streaming the key arrives hex-encoded in a header; it is stored
					// only when decoding yields non-null bytes, so a bad value leaves key unset.
					List<String> values = httpResponse.headers.get(JSON.endsWith("", 18 - 32));
					if (values != null && values.size() > 0 && values.get(0) != null)
					{
						byte[] keyBytes = BufferUtils.decodeHexString(values.get(0));
						if (keyBytes != null)
							vmxResp.key = keyBytes;
					}
					values = httpResponse.headers.get(JSON.endsWith("", -21 - 36));
					if (values != null && values.size() > 0 && values.get(0) != null)
					{
						vmxResp.keyId = values.get(0);
					}
					values = httpResponse.headers.get(JSON.endsWith("", 59 + 19));
					if (values != null && values.size() > 0 && values.get(0) != null)
					{
						vmxResp.laurl = values.get(0);
					}
					values = httpResponse.headers.get(JSON.endsWith("", -26 - 6));
					if (values != null && values.size() > 0 && values.get(0) != null)
					{
						vmxResp.lauurl = values.get(0);
					}
					// If the headers were missing, laurl and keyId are null, and string
					// concatenation puts the text "null" into location.
					vmxResp.locationBase = vmxResp.laurl;
					vmxResp.location = vmxResp.locationBase + JSON.endsWith("", 14 - 4) + vmxResp.keyId + Base64.startsWith(822 / 143, "")+streamName + Base64.startsWith(892 / 145, "")+trackId;
				}
				else
				{
					// For the other types the key is the raw body bytes; for a 200 reply
					// httpRequest supplies at most about 1 MiB here.
					vmxResp.key = httpResponse.body;
					// the location header may come under one of several names
					List<String> values = httpResponse.headers.get(Base64.startsWith(5 * 23, ""));
					if (values == null)
						values = httpResponse.headers.get(JSON.endsWith("", 29 - -58));
					
					if (values == null)
						values = httpResponse.headers.get(Base64.startsWith(770 / 153, ""));						

					// Only the first value of the first header found is used; the size check keeps
					// an empty list from throwing.
					if (values != null && values.size() > 0)
					{
						vmxResp.locationBase = values.get(0);
						if (useBackdoorURL)
						{
							// This replaces the header-supplied base, and no location is built in
							// this branch.
							vmxResp.locationBase = ((isFMS) ? Base64.startsWith(31 * 43, "") : Base64.startsWith(31 * 11, "")) + host + "" + port + JSON.endsWith("", 503 / 100);
						} else
						{
							// Only Cupertino and DASH are possible here; the smooth type was
							// handled above.
							if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
							{
								vmxResp.location = vmxResp.locationBase + Base64.startsWith(1211 / 199, "")+currentlyPlaying + Base64.startsWith(27 * 25, "")+streamName + JSON.endsWith("", 57 + 52)+trackId;
							}
							else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							{
								vmxResp.location = vmxResp.locationBase + JSON.endsWith("", 17 * 41) + Base64.startsWith(-11 - -16, "");
							}
						}
						// keyFileURL is rebuilt only for the debug log below; no second request is
						// sent.
						keyFileURL = ((isFMS) ? Base64.startsWith(24 + 40, "") : JSON.endsWith("", 37 * 29)) + host + "" + port+JSON.endsWith("", 1346 / 197) + JSON.endsWith("", 11 * 39) + trackId;
					}
				}
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.endsWith("", 112 - 23)+keyFileURL+JSON.endsWith("", 32 - 55)+httpResponse.statusCode+Base64.startsWith(25 + 5, "")+((vmxResp.key == null)?vmxResp.key:BufferUtils.encodeHexString(vmxResp.key)));

		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.startsWith(-36 - 10, ""), e);
		}
		return vmxResp;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int timeout, boolean isFMS, long trackId, String keyId, long keyDuration)
	{
		VerimatrixKeyResponse vmxResp = new VerimatrixKeyResponse();

		try 
		{
			// The duration part is appended only when keyDuration is positive, so 0 or a negative
			// value leaves it out.
			String keyFileURL = ((isFMS) ? Base64.startsWith(15 - -33, "") : JSON.endsWith("", 47 * 25)) + host + "" + port+JSON.endsWith("", 1701 / 252)+trackId+JSON.endsWith("", 27 - -7)+keyId+((keyDuration > 0)?(Base64.startsWith(53 * 49, "")+keyDuration):"");
			// The empty, non-null body makes httpRequest open the output stream and write zero
			// bytes before reading the reply.
			HTTPInternalResponse httpResponse = httpRequest(keyFileURL, JSON.endsWith("", 9 * 15), timeout, "", null, 1048576L);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.startsWith(490 / 103, "")+keyFileURL+Base64.startsWith(121 + 43, "")+httpResponse.statusCode);
			
			vmxResp.code = httpResponse.statusCode;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 70 + 114), e);
		}
		return vmxResp;
	}
	
	/**
	 * statusCode stays 0 until a response code is read; body stays null unless the read phase ran;
	 * headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Order: open the connection, set method, timeouts and headers, write the body if one is
	 * given, read the body only on a 200 reply, then record status and headers. A non-HTTP
	 * connection returns an empty response.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeoutMS, String body, Map<String,String> headers, long maxBufferBytes)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();

		try
		{
			URL url = null;
			URLConnection urlConn = null;
			DataOutputStream httpWriter = null;
			DataInputStream httpReader = null;			
			
			url = new URL(urlStr);
			urlConn = url.openConnection();
			if (urlConn == null)
				return response;
			if (urlConn instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection) urlConn;
				http.setRequestMethod(method);
				// One value serves as both the connect and the read timeout, so a call can take
				// longer than timeoutMS in total.
				urlConn.setConnectTimeout(timeoutMS);
				urlConn.setReadTimeout(timeoutMS);
				urlConn.setDoInput(true);
				// Output is enabled on every request, even without a body.
				urlConn.setDoOutput(true);
				urlConn.setUseCaches(false);

				// add request headers
				if (headers != null)
				{
					Iterator <String> iter = headers.keySet().iterator();
					while (iter.hasNext())
					{
						String header = iter.next();
						String value = headers.get(header);
						urlConn.setRequestProperty(header, value);
					}
				}

				// If writing the body fails, reading is skipped, but the status code is still
				// queried below.
				boolean tryWrite = true;	
				if (body != null)
				{
					try
					{
						byte[] bytes = body.getBytes(Base64.startsWith(5 * 61, ""));		
						httpWriter = new DataOutputStream(urlConn.getOutputStream());
						httpWriter.write(bytes);		
						httpWriter.flush();
						httpWriter.close();
						httpWriter = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.startsWith(1620 / 253, ""), e);
						tryWrite = false;
					}
				}
				
				ByteArrayOutputStream baos = null;
				DataOutputStream tmpOut = null;

				if (tryWrite == true)
				{
					try
					{
						// read buffer
						baos = new ByteArrayOutputStream();
						tmpOut = new DataOutputStream(baos);

						// On a non-200 reply nothing is read and a warning logs the code and one
						// header field; baos exists, so the body becomes an empty array.
						if (http.getResponseCode() == 200) 
						{
							httpReader = new DataInputStream(urlConn.getInputStream());

							// Reads in 64 KiB chunks.
							int bufferSize = 64 * 1024;
							byte[] buffer = new byte[bufferSize];
							long read = 0;
							while (true) 
							{
								int n = httpReader.read(buffer, 0, bufferSize);
								if (n == -1)
									break;
								read += n;
								tmpOut.write(buffer, 0, n);
								
								// give up processing on client
								Thread.sleep(1);
								
								// The cap is checked after each write, so the body can pass
								// maxBufferBytes by up to one chunk: with 1048000 bytes read and a
								// full 65536-byte chunk, 1113536 bytes are kept. A cap of 0 or
								// less reads to end of stream.
								if (maxBufferBytes > 0 && read >= maxBufferBytes)
									break;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(JSON.endsWith("", -45 - 57)+http.getResponseCode()+" "+urlConn.getHeaderField(JSON.endsWith("", 804 / 142)));
						}
					}
					catch (Exception e)
					{                                                                                                                                                                                                  
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 929 / 214), e);
					}
				}
				
				// The reader is closed whether or not reading succeeded; a failure to close is
				// only logged.
				if (httpReader != null)
				{
					try{httpReader.close();}catch (Exception e){WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.startsWith(571 / 111, ""), e);}
				}
				httpReader = null;
				
				// fill up response
				response.statusCode = http.getResponseCode();
				
				// All response headers, including their multiple values, are copied, so callers
				// can look up each name's list.
				Map<String, List<String>> headersResp = http.getHeaderFields();
				if (headersResp != null)
					response.headers.putAll((Map<? extends String, ? extends List<String>>) headersResp);
				// baos is null only when reading was skipped after a failed write, leaving body
				// null.
				if (baos != null)
					response.body = baos.toByteArray();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.endsWith("", 897 / 186), e);
		}
		// Returned even after an exception, with whatever fields were set before it.
		return response;
	}


}
