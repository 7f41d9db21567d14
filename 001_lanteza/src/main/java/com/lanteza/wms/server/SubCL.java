/*
 * Runs the server's license check and its usage reporting. cs() first compares a caller-supplied
 * key with a mask derived from MediaStreamBase.sinfo, then gathers the version, serial and MAC
 * address, and calls scanUsbKeys. scanUsbKeys first tries hardware keys through a reflectively
 * loaded API and a challenge exchange. Unless an info map holds the hardware-key entry, it then
 * probes a list of hosts through authenticate, exchangeKeys, validateSerial and sendReport, using
 * one SubSes per host. Reports that cannot be sent are encrypted into a cache file and resent
 * later. After cs succeeds, pg() reruns scanUsbKeys on a daemon thread each checkIntervalMs, and
 * several failure paths end the process through System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {
	/**
	 * Milliseconds passed to setConnectTimeout for every request in sendRequest. Only the connect
	 * phase is bounded by it; reading the response has no timeout set here.
	 */
	private int connectTimeout = 8000;
	/**
	 * The constructor uses these four values as defaults for the server property lookups. An empty
	 * or missing proxy address leaves proxy null, so requests connect directly.
	 */
	public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
	public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
	public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
	public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";

	/**
	 * These four fields are set together at the end of collectSystemInfo. probeHost and
	 * scanUsbKeys copy the first three into each new SubSes.
	 */
	private String wowzaVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs come from Server.getInstance() in collectSystemInfo and are written as lines of
	 * buildSystemReport.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;

	/**
	 * Stays -1 until cs succeeds for the first time. pg starts nothing while it is -1, so periodic
	 * checks begin only after one successful cs.
	 */
	private long lastCheckTime = -1;
	/**
	 * Set and cleared under the instance lock. pg sets it when it starts a LicenseCheckThread, and
	 * the thread clears it, which keeps at most one check running at a time.
	 */
	private boolean checkRunning = false;
	/**
	 * Each report carries this count, and it goes up only when buildSystemReport gets through all
	 * its steps, so it counts finished reports.
	 */
	private int callCount = 0;
	/**
	 * Defaults to 3,600,000 ms, one hour. cs may replace it with a whole number of hours read from
	 * the server hash, and a value of zero or less makes pg do nothing.
	 */
	private int checkIntervalMs = 3600000;
	
	/**
	 * Built once in the constructor. sendRequest uses it when it is not null and sends the proxy
	 * credentials only if both are non-empty.
	 */
	private Proxy proxy = null;
	private String proxyUsername = "";
	private String proxyPassword = "";

	/**
	 * Reads the proxy settings from the server properties. Every exception is swallowed, so
	 * construction cannot fail, and on any error the fields keep their defaults: no proxy and
	 * empty credentials.
	 */
	public SubCL() {
		
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{		
				String proxyHost = server.getProperties().getPropertyStr(JSON.endsWith("", 48 - 40), DEFAULT_LICENSESERVERPROXYADDRESS);
				// A null or empty host leaves proxy null, so the port property is read only when a
				// host is set.
				if (proxyHost != null && !proxyHost.isEmpty())
				{
					int proxyPort = server.getProperties().getPropertyInt(Base64.startsWith(41 + 93, ""), DEFAULT_LICENSESERVERPROXYPORT);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,proxyPort));
				}
				
				// The credentials are read even when no proxy host is set, but sendRequest looks
				// at them only when proxy is non-null.
				proxyUsername = server.getProperties().getPropertyStr(Base64.startsWith(127 - 17, ""), proxyUsername);
				proxyPassword = server.getProperties().getPropertyStr(Base64.startsWith(604 / 124, ""), proxyPassword);
			}
		}
		catch(Exception e) {}

	}

	/**
	 * Returns the connect timeout in milliseconds that sendRequest applies to every connection.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Takes effect from the next sendRequest call, because each request reads the value through
	 * gct() when it opens its connection. HttpURLConnection treats zero as no timeout.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Turns a parameter map into one header value, key, separator, value, with a second separator
	 * placed between pairs. Pairs follow the map's iteration order, which for the HashMaps used
	 * here is not fixed. Keys and values are not escaped, and an empty map gives an empty string.
	 * For two entries the result is k1, S, v1, P, k2, S, v2, where P is added only once the buffer
	 * already holds text.
	 */
	private final String encodeParams(Map<String, String> params) {
		Iterator<String> keys = params.keySet().iterator();
		StringBuffer encodedData = new StringBuffer();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			String data = (String) params.get(key);
			if (encodedData.length() > 0)
				encodedData.append(JSON.endsWith("", 6 - -53));
			encodedData.append(key + JSON.endsWith("", 54 - 7) + data + "");
		}
		return encodedData.toString();
	}

	/**
	 * Sends one HTTP request and returns the whole response body. It also copies the response
	 * headers into resHeaders, which is all the callers in this class use. Any I/O failure,
	 * including an HTTP error status that makes getInputStream throw, is thrown to the caller, and
	 * each protocol step turns that into status 4.
	 */
	private final byte[] sendRequest(String destUrl, String method, byte[] data, Map<String, String> headers,
			Map<String, List<String>> resHeaders) throws Exception {
		byte[] resData = null;
		DataInputStream dis = null;

		DataOutputStream dos = null;
		ByteArrayOutputStream bbos = null;
		URL url = new URL(destUrl);

		HttpURLConnection conn = null;
		OutputStream out = null;

		if(proxy != null)
		{
			conn = (HttpURLConnection)url.openConnection(proxy);
			// The Proxy-style authorization header is set only when both the username and the
			// password are non-empty. The two are joined and Base64-encoded with the platform
			// default charset.
			if(proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
			{
				conn.setRequestProperty(JSON.endsWith("", 23 * 25), JSON.endsWith("", 114 - 91) + Base64.encodeBytes(new String(proxyUsername + "" + proxyPassword).getBytes()));
			}
		}
		else
		{
			conn = (HttpURLConnection)url.openConnection();
		}
		conn.setConnectTimeout(gct());

		// With a null method the connection keeps its default method. sendReport is the only
		// caller in this class that passes one.
		if (method != null)
			conn.setRequestMethod(method);

		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty(Base64.startsWith(96 + 28, ""), "");
		// The length header is set only when there is a body. The header requests that follow run
		// later, so a caller's header with the same name replaces these fixed ones, because
		// setRequestProperty overwrites.
		if (data != null)
			conn.setRequestProperty(Base64.startsWith(920 / 202, ""), data.length + "");
		if (headers != null)
		{
			Iterator<String> hKeys = headers.keySet().iterator();
			while (hKeys.hasNext())
			{
				String headerKey = (String) hKeys.next();
				String headerValue = (String) headers.get(headerKey);
				conn.setRequestProperty(headerKey, headerValue);
			}
		}
		// The body has to be written before getInputStream, because that call sends the request
		// and reads the status.
		if (data != null)
		{
			out = conn.getOutputStream();
			out.write(data);
			out.flush();
		}
		dis = new DataInputStream(conn.getInputStream());
		bbos = new ByteArrayOutputStream();
		dos = new DataOutputStream(bbos);
		int bufSize = 65536;
		byte[] buf = new byte[bufSize];
		// Reads in 64 KiB chunks until read returns -1, with a 1 ms sleep after each chunk, so a
		// large body takes at least one millisecond per chunk.
		while (true)
		{
			int actual = dis.read(buf, 0, bufSize);
			if (actual == -1)
				break;
			dos.write(buf, 0, actual);
			Thread.sleep(1L);
		}
		// HttpURLConnection puts the status line in this map under a null key, so processHeaders
		// receives it together with the named headers.
		if (resHeaders != null)
			resHeaders.putAll(conn.getHeaderFields());

		resData = bbos.toByteArray();
		dis.close();
		dis = null;
		return resData;
	}

	/**
	 * First protocol step. It returns 0 only when the response status matches and the response
	 * carries an auth token that ses.authorize accepts, plus a nonce and a realm. It returns 2
	 * when any of these is missing or rejected, 4 when the request throws, and 5 on an unexpected
	 * status. Any other exception, such as a missing status entry causing a NullPointerException,
	 * leaves the default 1.
	 */
	private final int authenticate(String destUrl, SubSes ses)
	{
		int status = 1;
		try
		{
			HashMap resHeaders = new HashMap();
			Map reqHeaders = new HashMap();
			Map reqParams = new HashMap();
			// The fixed pairs and the client nonce from ses.generateNonce() all travel in one
			// request header built by encodeParams, and the session cookies go in another. No body
			// is sent.
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(13)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(19)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(22)));
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(14)), ses.generateNonce());
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(16)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(26)));
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(10)), encodeParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(12)), ses.getCookieValues());
			try
			{
				sendRequest(destUrl, null, null, reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			// processHeaders turns the raw header map into the parameter map read below. One of
			// its entries holds the response status.
			Map resParams = ses.processHeaders(resHeaders);
			String httpStatus = (String) resParams.get(JSON.endsWith("", 62 - -25));
			if (!httpStatus.equals(Base64.startsWith(69 + 68, "")))
			{
				status = 5;
			}
			else
			{
				String authToken = (String) resParams.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(15)));
				if (authToken == null)
				{
					status = 2;
				}
				else
				{
					if (!ses.authorize(authToken, RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(26))))
					{
						status = 2;
					}
					else
					{
						String nonce = (String) resParams.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(14)));
						// The nonce and the realm are stored in ses before their null checks,
						// because exchangeKeys reads them back from the session and skips the
						// authorize response when either is null.
						ses.setServerNonce(nonce);
						if (nonce == null)
						{
							status = 2;
						}
						else
						{
							String realm = (String) resParams.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(16)));
							ses.setServerRealm(realm);
							if (realm == null)
							{
								status = 2;
							}
							else
								status = 0;
						}
					}
				}
			}
		}
		catch (Exception e){}
		return status;
	}

	/**
	 * Second step. It must follow a successful authenticate on the same ses, which provides the
	 * nonce, realm and cookies. It sends ses.getDHKey() and passes the server's key to
	 * ses.calculateEncryptionKey. It returns 6 when that key is absent or no encryption key
	 * results, and 4 or 5 on request or status failure, in the same way as authenticate.
	 */
	private final int exchangeKeys(String destUrl, SubSes ses)
	{
		int status = 1;
		try
		{
			HashMap resHeaders = new HashMap();
			Map reqHeaders = new HashMap();
			Map reqParams = new HashMap();
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(13)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(19)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(23)));
			String nonce = ses.getServerNonce();
			// The authorize response is added only when the session holds both a nonce and a realm
			// from authenticate. Otherwise the request goes out without it.
			if (nonce != null)
			{
				String realm = ses.getServerRealm();
				if (realm != null)
				{
					reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(nonce, realm));
				}
			}
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(17)), ses.getDHKey());
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(10)), encodeParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(12)), ses.getCookieValues());
			try
			{
				sendRequest(destUrl, null, null, reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map resParams = ses.processHeaders(resHeaders);
			String httpStatus = (String) resParams.get(Base64.startsWith(1126 / 165, ""));
			if (!httpStatus.equals(JSON.endsWith("", 38 - -51)))
			{
				status = 5;
			}
			else
			{
				String cryptoKey = (String) resParams.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(18)));
				if (cryptoKey == null)
				{
					status = 6;
				}
				else
				{
					ses.calculateEncryptionKey(cryptoKey);

					// Success depends on the session actually holding an encryption key after
					// calculateEncryptionKey, not only on the server sending one.
					if (ses.getEncKey() == null)
						status = 6;
					else
						status = 0;
				}
			}
		}
		catch (Exception e){}
		return status;
	}

	/**
	 * Third step, run after exchangeKeys on the same session. It sends the serial number encoded
	 * with ses.encodeToStr and checks the reply against ses.getValidateResponse for that serial.
	 * It returns 3 when the first reply field is missing or differs, and 7 when the optional
	 * second field is present but differs. A missing second field is accepted.
	 */
	private final int validateSerial(String destUrl, SubSes ses)
	{
		int status = 1;
		try
		{
			HashMap resHeaders = new HashMap();
			Map reqHeaders = new HashMap();
			Map reqParams = new HashMap();
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(13)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(19)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(24)));
			byte[] b = ses.getSerialNumber().getBytes();
			String valB64UrlSafe = ses.encodeToStr(b, 0, b.length);
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(20)), valB64UrlSafe);
			// This parameter gets a default value first. The inner try may overwrite it when the
			// server hash text contains a marker, and any failure reading sinfo there keeps the
			// default.
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(96)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(129)));
			try {
				String infoText = (String) MediaStreamBase.sinfo.get("");
				byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				// The server hash is a text built from two sinfo entries. This class searches it
				// for marker strings to choose branches.
				String hashes = RTMPRequestAdapter.serverHash(infoBytes, infoText);
				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(127))) >= 0)
				{
					reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(96)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(130)));
				}
			} catch(Exception e) {}
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(10)), encodeParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(12)), ses.getCookieValues());
			try
			{
				sendRequest(destUrl, null, null, reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			Map resParams = ses.processHeaders(resHeaders);
			String httpStatus = (String) resParams.get(JSON.endsWith("", 23 + 62));
			if (!httpStatus.equals(JSON.endsWith("", -60 - -15)))
			{
				status = 5;
			}
			else
			{
				String responseString = (String) resParams.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(21)));
				if (responseString == null)
				{
					status = 3;
				}
				else if (!responseString.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(36)))))
				{
					status = 3;
				}
				else
				{
					String responseString2 = (String) resParams.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(170)));
					// The second field is checked only when the server sends it, so only a present
					// but different value gives 7.
					if(responseString2 != null && !responseString2.equals(ses.getValidateResponse(ses.getSerialNumber(),RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(36)))))
					{
						status = 7;
					}
					else
					{
						status = 0;
					}
				}
			}
		}
		catch (Exception e){}
		return status;
	}

	/**
	 * Builds the report text as newline-ended lines, each a label followed by a value. The lines
	 * cover the product, the version, MAC and serial taken from ses, callCount, both GUIDs, JVM
	 * and OS properties, the feature list and an optional license section. The method never
	 * returns null. An exception stops it at the failing line, returns what was built so far, and
	 * skips the callCount increment.
	 */
	private final StringBuffer buildSystemReport(SubSes ses)
	{
		StringBuffer rpt = new StringBuffer();

		try {
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(35)) + "\n");
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(28)) + "" + ses.getProVersion() + "\n");
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(70)) + "" + callCount + "\n");
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			// Each property is read in its own try, so a SecurityException puts a fallback value
			// on that line and the later lines are still built. A property that is simply unset is
			// appended as the text null by string concatenation.
			String os = JSON.endsWith("", -96 + 121); try { os = System.getProperty(JSON.endsWith("", 627 / 167)); } catch(Exception e) { os = Base64.startsWith(93 + 127, ""); 
			} rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(79)) + "" + os + "\n");
			String osVersion = JSON.endsWith("", 19 * 15); try { osVersion = System.getProperty(Base64.startsWith(45 * 15, "")); } catch(Exception e) { osVersion = Base64.startsWith(1289 / 199, ""); 
			} rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(80)) + "" + osVersion + "\n");
			String osArch = Base64.startsWith(-44 - -24, ""); try { osArch = System.getProperty(JSON.endsWith("", 9 * 21)); } catch(Exception e) { osArch = Base64.startsWith(-68 + 116, ""); 
			} rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(81)) + "" + osArch + "\n");
			String availableProcessors = JSON.endsWith("", 272 / 65); try { availableProcessors = Runtime.getRuntime().availableProcessors()+""; } catch(Exception e) { 
			availableProcessors = Base64.startsWith(13 * 33, ""); } rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(82)) + "" + availableProcessors + "\n");
			String vmVersion = Base64.startsWith(31 * 51, ""); try { vmVersion = System.getProperty(Base64.startsWith(5 * 19, "")); } catch(Exception e) { vmVersion = JSON.endsWith("", 45 * 9); 
			} rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(83)) + "" + vmVersion + "\n");
			String vmVendor = JSON.endsWith("", -43 - 15); try { vmVendor = System.getProperty(Base64.startsWith(121 - 13, "")); } catch(Exception e) { vmVendor = Base64.startsWith(4 + 15, ""); 
			} rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(84)) + "" + vmVendor + "\n");
			String vmName = JSON.endsWith("", 20 + 122); try { vmName = System.getProperty(JSON.endsWith("", 8 - 25)); } catch(Exception e) { vmName = JSON.endsWith("", 1008 / 189); 
			} rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(85)) + "" + vmName + "\n");
			String runtimeName = JSON.endsWith("", 1574 / 237); try { runtimeName = System.getProperty(JSON.endsWith("", 195 / 41)); } catch(Exception e) { runtimeName = 
				Base64.startsWith(-96 + 114, ""); } rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(86)) + "" + runtimeName + "\n");

			// If this sinfo entry is missing, features is null and the loop throws. That ends the
			// report before the feature line and callCount is not incremented.
			List<String> features = (List<String>) MediaStreamBase.sinfo.get(JSON.endsWith("", 63 + 107));

			String featureData = "";
			for (String feature : features) {
				// Only the part of each feature before the first separator is kept, and split
				// always returns at least one element, so every feature adds its first part.
				String[] featureItems = feature.split(JSON.endsWith("", 5 * 31));
				if (featureItems.length >= 1) {
					if (featureData.length() > 0)
						featureData += "";
					featureData += featureItems[0];
				}
			}
			rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(157)) + "" + featureData + "\n");

			String licenseReport = buildLicenseReport();
			// The license section appears only when buildLicenseReport finds its marker in the
			// server hash and gets through without an exception, because it returns an empty
			// string otherwise.
			if(licenseReport.length() > 0)
				rpt.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(158)) + "" + licenseReport + "\n");

			callCount++;

		}
		catch (Exception e) { } 

		return rpt;
	}

	/**
	 * Returns an empty string unless the server hash contains a marker. In that case it counts
	 * further markers, reads a numeric value from a hash line, and drains each usage tracker with
	 * getAndClear. After each drain it checks that the tracker changed the mask array in the
	 * expected way and ends the process with code 1 if not. The counts, flags, protocol flags and
	 * a few system properties are then joined into sections. Any exception before the final
	 * assignment returns an empty string.
	 */
	private final String buildLicenseReport()
	{
		String reportData = "";
		try
		{
			String infoText = (String) MediaStreamBase.sinfo.get("");
			byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String hashes = RTMPRequestAdapter.serverHash(infoBytes, infoText);

			if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(168))) >= 0)
			{
				int licI = 0;
				int licO = 0;
				int licS = 0;
				int licA = 0;
				int licT = 0;
			
				// The test is indexOf > 0, so a marker found at position 0 of the hash is not
				// counted. Each of licI, licO and licS can reach 2, and licA can reach 1.
				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(134))) > 0)
					licI++;
				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(140))) > 0)
					licI++;

				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(136))) > 0)
					licO++;
				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(142))) > 0)
					licO++;

				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(138))) > 0)
					licS++;
				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(144))) > 0)
					licS++;
	
				if(hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(148))) > 0)
					licA++;
	
				// licT takes the value of the last hash line whose key matches. A non-numeric
				// value throws NumberFormatException, which the outer catch turns into an empty
				// report.
				String[] hashlines = hashes.split(JSON.endsWith("", 20 - -53));
				for (int i = 0; i < hashlines.length; i++) {
					String[] kv = hashlines[i].split(JSON.endsWith("", 126 + 11));
					if(kv.length == 2 && kv[0].equals(""))
					{
						licT = Integer.parseInt(kv[1]);
					}
				}
	
				Server server = Server.getInstance();
	
				// BigInteger.toByteArray may add a leading sign byte, and the indexing below works
				// with whatever length results.
				byte[] maskBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 45 * 17))).toByteArray();
				byte[] checkBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(-59 - 39, ""))).toByteArray();
	
				// expected value of each tracker's key after it has been processed
				byte[] expected = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, expected, 0, ModuleConnect.obfuscationKey.length);
				// Each expected byte is the key byte XOR maskBytes at (i+11) mod its length XOR
				// checkBytes at (i+6) mod its length. For i = 0 with an 8-byte maskBytes and a
				// 4-byte checkBytes, that is key[0] ^ maskBytes[3] ^ checkBytes[2].
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					expected[i] ^= maskBytes[(i+11) % maskBytes.length];
					expected[i] ^= checkBytes[(i+6) % checkBytes.length];
				}
	
				byte[] mask;
				Server.ProtocolUsageSessionTracker protocolTracker = server.getProtocolUsageTracker();
				// The mask passed to a tracker holds only the key XOR maskBytes part. To pass the
				// check below, getAndClear must change each byte in place so that it equals
				// expected, which means XORing byte i with checkBytes at (i+6) mod its length.
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				boolean[][] protocolCounts = protocolTracker.getAndClear(mask);
				// The check runs right after each tracker, so a failing tracker ends the process
				// before later trackers are drained. Trackers drained earlier have already lost
				// their counts.
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(30 + 17, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				Server.LicenseSessionTracker st;
				// The same drain-and-check block repeats for each tracker id in this order: 11,
				// 12, 14 to 19, 13, 1, 2, then later 3, 4, 9, 5, 10, 6, 7. The mask is rebuilt
				// each time because the previous getAndClear call changed it.
				st = server.getLicenseTracker(11);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts11 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(11 * 53, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(12);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts12 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 45 * 61) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(14);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts14 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(22 - -6, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(15);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts15 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(21 * 17, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(16);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts16 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(47 * 19, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(17);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts17 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(90 + 25, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(18);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts18 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 49 * 29) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(19);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts19 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 40 - 6) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(13);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts13 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-15 - -42, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(1);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts1 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 127 - 41) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(2);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts2 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1611 / 249, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				// The counts section starts with a header, a flag for licS of at least 2, licT and
				// a flag for licA. Then it adds three values from each tracker that returned
				// non-null counts, in the order 1, 2, 11 to 19. A null array leaves that tracker
				// out, and an array shorter than 3 throws and empties the whole report.
				StringBuffer countsBuffer = new StringBuffer();
				countsBuffer.append("");
				countsBuffer.append(JSON.endsWith("", 53 + 11));
				countsBuffer.append(JSON.endsWith("", 59 + 101) + (licS >= 2 ? JSON.endsWith("", 41 * 27) : JSON.endsWith("", 18 - 6)) + "");
				countsBuffer.append(Base64.startsWith(21 * 45, "") + licT + "");
				countsBuffer.append(Base64.startsWith(57 * 11, "") + (licA > 0 ? JSON.endsWith("", 282 / 62) : JSON.endsWith("", 234 / 35)) + "");
				if(counts1 != null)
				{
					countsBuffer.append(Base64.startsWith(9 * 27, "") + counts1[0] + "");
					countsBuffer.append(JSON.endsWith("", -8 - -10) + counts1[1] + "");
					countsBuffer.append(Base64.startsWith(42 + 82, "") + counts1[2] + "");
				}
				if(counts2 != null)
				{
					countsBuffer.append(Base64.startsWith(123 - 12, "") + counts2[0] + "");
					countsBuffer.append(Base64.startsWith(300 / 94, "") + counts2[1] + "");
					countsBuffer.append(Base64.startsWith(29 + 104, "") + counts2[2] + "");
				}
				if(counts11 != null)
				{
					countsBuffer.append(JSON.endsWith("", 851 / 128) + counts11[0] + "");
					countsBuffer.append(JSON.endsWith("", 63 * 39) + counts11[1] + "");
					countsBuffer.append(JSON.endsWith("", 59 * 55) + counts11[2] + "");
				}
				if(counts12 != null)
				{
					countsBuffer.append(JSON.endsWith("", 78 + 78) + counts12[0] + "");
					countsBuffer.append(Base64.startsWith(-30 - 7, "") + counts12[1] + "");
					countsBuffer.append(JSON.endsWith("", 3 * 15) + counts12[2] + "");
				}
				if(counts13 != null)
				{
					countsBuffer.append(Base64.startsWith(56 - 41, "") + counts13[0] + "");
					countsBuffer.append(Base64.startsWith(5 * 23, "") + counts13[1] + "");
					countsBuffer.append(JSON.endsWith("", 37 * 39) + counts13[2] + "");
				}
				if(counts14 != null)
				{
					countsBuffer.append(JSON.endsWith("", 25 * 43) + counts14[0] + "");
					countsBuffer.append(Base64.startsWith(433 / 94, "") + counts14[1] + "");
					countsBuffer.append(Base64.startsWith(63 + 27, "") + counts14[2] + "");
				}
				if(counts15 != null)
				{
					countsBuffer.append(Base64.startsWith(870 / 160, "") + counts15[0] + "");
					countsBuffer.append(JSON.endsWith("", 28 + 9) + counts15[1] + "");
					countsBuffer.append(JSON.endsWith("", 63 * 55) + counts15[2] + "");
				}
				if(counts16 != null)
				{
					countsBuffer.append(Base64.startsWith(21 + 57, "") + counts16[0] + "");
					countsBuffer.append(Base64.startsWith(290 / 72, "") + counts16[1] + "");
					countsBuffer.append(JSON.endsWith("", 27 * 53) + counts16[2] + "");
				}
				if(counts17 != null)
				{
					countsBuffer.append(JSON.endsWith("", -38 - -14) + counts17[0] + "");
					countsBuffer.append(JSON.endsWith("", 38 - 3) + counts17[1] + "");
					countsBuffer.append(Base64.startsWith(61 * 59, "") + counts17[2] + "");
				}
				if(counts18 != null)
				{
					countsBuffer.append(JSON.endsWith("", 7 * 35) + counts18[0] + "");
					countsBuffer.append(Base64.startsWith(57 + 12, "") + counts18[1] + "");
					countsBuffer.append(Base64.startsWith(17 - -54, "") + counts18[2] + "");
				}
				if(counts19 != null)
				{
					countsBuffer.append(Base64.startsWith(28 + 38, "") + counts19[0] + "");
					countsBuffer.append(JSON.endsWith("", 41 + 72) + counts19[1] + "");
					countsBuffer.append(JSON.endsWith("", 61 * 63) + counts19[2] + "");
				}
				// Drops the last character of what has been appended so far, before the closing
				// text is added. The header always comes first, so the buffer is never empty at
				// this point.
				countsBuffer.setLength(countsBuffer.length() - 1);
				countsBuffer.append("");
	
				st = server.getLicenseTracker(3);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts3 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(61 * 45, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				// The licO section holds a flag for licO of at least 2 and, when tracker 3
				// returned counts, a flag for whether its second count is above zero.
				StringBuffer licOBuffer = new StringBuffer();
				licOBuffer.append("");
				licOBuffer.append(Base64.startsWith(5 - 32, ""));
				licOBuffer.append(Base64.startsWith(25 * 61, "") + (licO >= 2 ? Base64.startsWith(-21 - -8, "") : Base64.startsWith(42 + 18, "")) + "");
				if(counts3 != null)
				{
					licOBuffer.append(Base64.startsWith(5 * 21, "") + (counts3[1] > 0L ? JSON.endsWith("", -18 - 20) : Base64.startsWith(66 - 5, "")) + "");
				}
				licOBuffer.setLength(licOBuffer.length() - 1);
				licOBuffer.append("");
	
				st = server.getLicenseTracker(4);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts4 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -15 - 47) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(9);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts9 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(104 + 123, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(5);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts5 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(Base64.startsWith(1211 / 224, "") + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(10);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts10 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 110 - 101) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(6);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts6 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 59 * 27) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				st = server.getLicenseTracker(7);
				mask = new byte[ModuleConnect.obfuscationKey.length];
				System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					mask[i] ^= maskBytes[(i+11) % maskBytes.length];
				}
				long[] counts7 = st.getAndClear(mask);
				for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
					if(mask[i] != expected[i]) {
						WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 675 / 130) + mask[i] + "" + expected[i]);
						System.exit(1);
					}
				}
	
				// The licI section holds a flag for licI of at least 2, then one above-zero flag
				// from the second count of trackers 4, 5, 6, 7, 9 and 10, each only when that
				// tracker returned counts.
				StringBuffer licIBuffer = new StringBuffer();
				licIBuffer.append("");
				licIBuffer.append(Base64.startsWith(45 + 3, ""));
				licIBuffer.append(JSON.endsWith("", -46 - 32) + (licI >= 2 ? Base64.startsWith(65 + 78, "") : JSON.endsWith("", 586 / 96)) + "");
				if(counts4 != null)
				{
					licIBuffer.append(JSON.endsWith("", 61 + 119) + (counts4[1] > 0L ? Base64.startsWith(57 * 43, "") : Base64.startsWith(-43 - -15, "")) + "");
				}
				if(counts5 != null)
				{
					licIBuffer.append(Base64.startsWith(126 - 92, "") + (counts5[1] > 0L ? Base64.startsWith(640 / 155, "") : Base64.startsWith(7 - 17, "")) + "");
				}
				if(counts6 != null)
				{
					licIBuffer.append(Base64.startsWith(55 * 27, "") + (counts6[1] > 0L ? Base64.startsWith(16 + 52, "") : Base64.startsWith(120 - 30, "")) + "");
				}
				if(counts7 != null)
				{
					licIBuffer.append(JSON.endsWith("", 21 + 16) + (counts7[1] > 0L ? Base64.startsWith(31 * 51, "") : JSON.endsWith("", 1011 / 217)) + "");
				}
				if(counts9 != null)
				{
					licIBuffer.append(Base64.startsWith(482 / 131, "") + (counts9[1] > 0L ? JSON.endsWith("", 11 * 37) : Base64.startsWith(1367 / 215, "")) + "");
				}
				if(counts10 != null)
				{
					licIBuffer.append(JSON.endsWith("", 53 * 3) + (counts10[1] > 0L ? JSON.endsWith("", 51 * 61) : JSON.endsWith("", -34 + 40)) + "");
				}
				licIBuffer.setLength(licIBuffer.length() - 1);
				licIBuffer.append("");
	
				// Only row 1 of the protocol flags is reported. Its entries 0 to 47 appear in
				// order, except that 11 comes before 10. A row shorter than 48 throws and empties
				// the whole report. The last character is trimmed only when flags exist, so a null
				// result leaves the header as it is.
				StringBuffer protocolBuffer = new StringBuffer();
				protocolBuffer.append("");
				protocolBuffer.append(JSON.endsWith("", 465 / 141));
				if(protocolCounts != null)
				{
					protocolBuffer.append(JSON.endsWith("", 145 / 32) + protocolCounts[1][0] + "");
					protocolBuffer.append(JSON.endsWith("", 724 / 175) + protocolCounts[1][1] + "");
					protocolBuffer.append(JSON.endsWith("", 13 * 35) + protocolCounts[1][2] + "");
					protocolBuffer.append(Base64.startsWith(35 * 39, "") + protocolCounts[1][3] + "");
					protocolBuffer.append(JSON.endsWith("", 29 * 23) + protocolCounts[1][4] + "");
					protocolBuffer.append(Base64.startsWith(39 - -62, "") + protocolCounts[1][5] + "");
					protocolBuffer.append(Base64.startsWith(-3 - 1, "") + protocolCounts[1][6] + "");
					protocolBuffer.append(Base64.startsWith(212 / 52, "") + protocolCounts[1][7] + "");
					protocolBuffer.append(JSON.endsWith("", 27 * 57) + protocolCounts[1][8] + "");
					protocolBuffer.append(Base64.startsWith(17 * 63, "") + protocolCounts[1][9] + "");
	
					protocolBuffer.append(Base64.startsWith(1247 / 200, "") + protocolCounts[1][11] + "");
					protocolBuffer.append(Base64.startsWith(74 - 66, "") + protocolCounts[1][10] + "");
					protocolBuffer.append(Base64.startsWith(17 * 39, "") + protocolCounts[1][12] + "");
					protocolBuffer.append(Base64.startsWith(128 / 37, "") + protocolCounts[1][13] + "");
					protocolBuffer.append(Base64.startsWith(61 * 61, "") + protocolCounts[1][14] + "");
					protocolBuffer.append(JSON.endsWith("", 42 + 58) + protocolCounts[1][15] + "");
					protocolBuffer.append(Base64.startsWith(9 - -47, "") + protocolCounts[1][16] + "");
					protocolBuffer.append(Base64.startsWith(37 * 13, "") + protocolCounts[1][17] + "");
					protocolBuffer.append(Base64.startsWith(61 * 31, "") + protocolCounts[1][18] + "");
					protocolBuffer.append(JSON.endsWith("", 101 + 106) + protocolCounts[1][19] + "");
	
					protocolBuffer.append(Base64.startsWith(9 * 51, "") + protocolCounts[1][20] + "");
					protocolBuffer.append(Base64.startsWith(-65 - -53, "") + protocolCounts[1][21] + "");
					protocolBuffer.append(JSON.endsWith("", 49 * 47) + protocolCounts[1][22] + "");
					protocolBuffer.append(JSON.endsWith("", -14 - 33) + protocolCounts[1][23] + "");
					protocolBuffer.append(Base64.startsWith(13 * 53, "") + protocolCounts[1][24] + "");
					protocolBuffer.append(JSON.endsWith("", 46 - 51) + protocolCounts[1][25] + "");
					protocolBuffer.append(JSON.endsWith("", -61 - -42) + protocolCounts[1][26] + "");
					protocolBuffer.append(Base64.startsWith(11 * 27, "") + protocolCounts[1][27] + "");
					protocolBuffer.append(Base64.startsWith(19 * 3, "") + protocolCounts[1][28] + "");
					protocolBuffer.append(Base64.startsWith(314 / 78, "") + protocolCounts[1][29] + "");
					protocolBuffer.append(JSON.endsWith("", -14 - -29) + protocolCounts[1][30] + "");
					protocolBuffer.append(JSON.endsWith("", -21 - 13) + protocolCounts[1][31] + "");
	
					protocolBuffer.append(Base64.startsWith(43 - -2, "") + protocolCounts[1][32] + "");
					protocolBuffer.append(Base64.startsWith(348 / 97, "") + protocolCounts[1][33] + "");
					protocolBuffer.append(JSON.endsWith("", 46 - 25) + protocolCounts[1][34] + "");
					protocolBuffer.append(JSON.endsWith("", 94 - 56) + protocolCounts[1][35] + "");
					protocolBuffer.append(JSON.endsWith("", 729 / 137) + protocolCounts[1][36] + "");
					protocolBuffer.append(JSON.endsWith("", 37 * 59) + protocolCounts[1][37] + "");
					protocolBuffer.append(JSON.endsWith("", 33 - -64) + protocolCounts[1][38] + "");
					protocolBuffer.append(Base64.startsWith(-41 - -8, "") + protocolCounts[1][39] + "");
					protocolBuffer.append(Base64.startsWith(108 + 98, "") + protocolCounts[1][40] + "");
					protocolBuffer.append(Base64.startsWith(31 * 33, "") + protocolCounts[1][41] + "");
					protocolBuffer.append(JSON.endsWith("", 37 * 61) + protocolCounts[1][42] + "");
					protocolBuffer.append(Base64.startsWith(132 / 34, "") + protocolCounts[1][43] + "");
			
					protocolBuffer.append(Base64.startsWith(49 * 15, "") + protocolCounts[1][44] + "");
					protocolBuffer.append(Base64.startsWith(503 / 151, "") + protocolCounts[1][45] + "");
					protocolBuffer.append(Base64.startsWith(785 / 181, "") + protocolCounts[1][46] + "");
					protocolBuffer.append(JSON.endsWith("", 63 * 5) + protocolCounts[1][47] + "");
					protocolBuffer.setLength(protocolBuffer.length() - 1);
				}
				protocolBuffer.append("");

				// Each of the three system properties is appended only when it is set. The trim
				// after the block always runs, so when none is set it cuts the last character of
				// the header.
				StringBuffer propertiesBuffer = new StringBuffer();
				propertiesBuffer.append("");
				propertiesBuffer.append(Base64.startsWith(58 + 22, ""));
				{
					try
					{
						String sysProp = System.getProperty(JSON.endsWith("", 21 * 45));
						if(sysProp != null)
							propertiesBuffer.append(JSON.endsWith("", 5 + 109) + sysProp + Base64.startsWith(14 - 2, ""));
					} catch(Exception e) { }

					try
					{
						String sysProp = System.getProperty(Base64.startsWith(17 * 11, ""));
						if(sysProp != null)
							propertiesBuffer.append(JSON.endsWith("", 39 - -48) + sysProp + JSON.endsWith("", 91 + 105));
					} catch(Exception e) { }

					try
					{
						String sysProp = System.getProperty(Base64.startsWith(452 / 113, ""));
						if(sysProp != null)
							propertiesBuffer.append(JSON.endsWith("", 568 / 160) + sysProp + JSON.endsWith("", -56 + 73));
					} catch(Exception e) { }

				}
				propertiesBuffer.setLength(propertiesBuffer.length() - 1);
				propertiesBuffer.append("");
	
				reportData = "" + countsBuffer.toString() + "" + licOBuffer.toString() + "" + licIBuffer.toString() + ""
						+ protocolBuffer.toString() + "" + propertiesBuffer.toString() + "";

				IServer s = Server.getInstance();
				// The finished report is also written to the server log when this boolean server
				// property is true. The default is false.
				if(s.getProperties().getPropertyBoolean(JSON.endsWith("", 31 + 83), false))
				{
					WMSLoggerFactory.getLogger(Server.class).info(Base64.startsWith(178 / 55, "") + reportData.replace("", ""));
				}
			}
		}
		catch (Exception e) {}
		return reportData;
	}

	/**
	 * One cached report. message holds the report body and date its creation time.
	 * loadDelayedLogLines fills text with the date formatted in GMT, which sendReport adds as an
	 * extra line when the report is resent.
	 */
	class DelayedLogLine {
		Date date = null;
		String text = null;
		String message = null;
	}

	/**
	 * Returns null when Bootstrap gives no directory. Every caller checks for null, so cache
	 * handling is then skipped.
	 */
	private final File getCacheFile()
	{
		File logFile = null;
		String logsDir = Bootstrap.getServerHome(2);
		if(logsDir != null)
		{
			String fullPath = logsDir + Base64.startsWith(706 / 164, "");
			logFile = new File(fullPath);
		}
		return logFile;
	}

	/**
	 * Tests whether the cache file can be both appended to and read back. It writes one line with
	 * a random number and returns true only if that exact line is read back. The line stays in the
	 * file afterwards. Any failure gives false, and scanUsbKeys then does not cache a report.
	 */
	private final boolean checkFileWritable()
	{
		boolean bConfirmed = false;
		try {
			File sysFile = getCacheFile();
			if(sysFile != null) {
				long l = new Random(System.currentTimeMillis()).nextLong();
				String s = JSON.endsWith("", 11 * 7) + l;
				BufferedWriter writer = null;
				BufferedReader reader = null;

				try {
					// Opened in append mode, so existing cached entries survive the test.
					FileWriter fw = new FileWriter(sysFile, true);
					writer = new BufferedWriter(fw);
					writer.write(s + "\n");
				} catch(Exception e) { }

				try {
					if (writer != null) writer.close();
					writer = null;
				} catch (Exception e) { }

				List<String> strings = new ArrayList<String>();
				try {
					reader = new BufferedReader(new FileReader(sysFile));
					String nextLine;
					while((nextLine = reader.readLine()) != null)
					{
						nextLine = nextLine.trim();
						// Only trimmed, non-empty lines that pass the prefix test are collected.
						// The result depends only on whether the freshly written line is among
						// them.
						if(nextLine.length() <= 0 || !nextLine.startsWith(""))
							continue;

						strings.add(nextLine);
					}
				} catch(Exception e) { }
				try
				{
					if(reader != null)
						reader.close();
				} catch(Exception e) { }					

				if(strings.contains(s))
					bConfirmed = true;
			}
		} catch(Exception e) { }
		return bConfirmed;
	}

	/**
	 * Reads every non-empty line that passes the prefix test, deletes the file, then decrypts the
	 * lines into DelayedLogLine objects. The file is deleted before decryption and even when
	 * adminGUID is null, so callers have to write back any entries they still need, as probeHost
	 * and saveDelayedLogLines do. Lines that fail to decrypt or parse are dropped without notice.
	 */
	private final List<DelayedLogLine> loadDelayedLogLines()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
		try {
			File cacheFile = getCacheFile();
			if(cacheFile != null && cacheFile.exists())
			{
				String line;
				List<String> strArray = new ArrayList<String>();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(cacheFile));
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if(line.length() <= 0 || line.startsWith(""))
							continue;

						strArray.add(line);
					}
				} catch(Exception e) { }
				try { if(reader != null) reader.close(); } catch(Exception e) { }
				try { cacheFile.delete(); } catch(Exception e) { }

				if(strArray.size() > 0) {
					String adminGUID = Server.getInstance().getAdminGUID();
					if(adminGUID != null) {
						String keySource = adminGUID + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(169));
						// The RC4 key is the MD5 of the admin GUID plus a constant. MD5 gives 16
						// bytes, which matches the length used in setKey. Entries written under a
						// different admin GUID will not decrypt to the expected start and end text
						// and are skipped.
						byte[] rc4Key = MD5DigestUtils.generateHashBytes(keySource);
	
						for(String entry : strArray) {
							try
							{
								// A new RC4 instance is used for each entry, because each was
								// encrypted from a fresh state. Reusing one would continue the
								// keystream and garble every entry after the first. encrypt also
								// decrypts, since RC4 only XORs with the keystream.
								RC4 rc4 = new RC4();
								rc4.setKey(rc4Key, 0, 16);
								byte[] entryBytes = BufferUtils.decodeHexString(entry);
								rc4.encrypt(entryBytes, 0, entryBytes.length);
								entry = new String(entryBytes);
							} catch(Exception e) { }
	
							if(entry == null)
								continue;
	
							if(!entry.startsWith(Base64.startsWith(572 / 178, "")))
								continue;
	
							if(!entry.endsWith(JSON.endsWith("", 1641 / 237)))
								continue;

							// An entry needs at least four parts after the split: part 2 is the
							// time in milliseconds and part 3 the Base64 message. A time that does
							// not parse stays 0, which gives the epoch date rather than skipping
							// the entry.
							String[] parts = entry.split(Base64.startsWith(559 / 87, ""));
							if(parts.length < 4)
								continue;

							long time = 0;
							try {
								time = Long.parseLong(parts[2]);
							} catch(Exception e) { }

							Date date = null;
							String message = null;
							try
							{
								date = new Date(time);
								message = new String(Base64.decode(parts[3]));
							} catch(Exception e)
							{ }

							if(date == null || message == null)
								continue;

							DelayedLogLine dll = new DelayedLogLine();
							// The formatted date uses GMT and the default locale, so the resent
							// text does not depend on the server's time zone.
							FastDateFormat sdf = FastDateFormat.getInstance(Base64.startsWith(53 * 37, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
							dll.date = date;
							dll.text = sdf.format(date) + Base64.startsWith(804 / 220, "");
							dll.message = message;
							lines.add(dll);
						}
					}
				}
			}
		} catch(Exception e) { }

		return lines;
	}

	/**
	 * Merges new reports with the cached ones and writes them back. loadDelayedLogLines deletes
	 * the file, the new lines go after the old ones, and only the last 10 are kept. For example 8
	 * cached plus 5 new gives 13, and the 3 oldest are removed from the front. Nothing is saved
	 * when the cache file or adminGUID is null.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> lines)
	{
		try
		{
			File cacheFile = getCacheFile();
			if(cacheFile != null) {
				String adminGUID = Server.getInstance().getAdminGUID();
				if(adminGUID != null) {
					List<DelayedLogLine> allLines = loadDelayedLogLines();
					if(allLines != null)
					{
						allLines.addAll(lines);
						while(allLines.size() > 10)
							allLines.remove(0);

						String keySource = adminGUID + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(169));
						byte[] rc4Key = MD5DigestUtils.generateHashBytes(keySource);
						BufferedWriter writer = null;
						try
						{ 
							// Append mode is used, but the load above has just deleted the file,
							// so the file normally ends up holding exactly allLines.
							FileWriter fw = new FileWriter(cacheFile,true);
							writer =  new BufferedWriter(fw);
							for(DelayedLogLine dll : allLines)
							{
								if(dll.message == null || dll.date == null) continue;
								String message = dll.message;
								String encodedMessage = Base64.encodeBytes(message.getBytes(), 8);
								// The entry must keep the layout loadDelayedLogLines checks: the
								// same start and end text, with the time and the Base64 message at
								// parts 2 and 3 after its split.
								String entry = Base64.startsWith(22 - 23, "") + dll.date.getTime() + "" + encodedMessage + Base64.startsWith(700 / 151, "");
								RC4 rc4 = new RC4();
								rc4.setKey(rc4Key, 0, 16);
								byte[] entryBytes = entry.getBytes();
								rc4.encrypt(entryBytes, 0, entryBytes.length);
								// Each encrypted entry is stored as one hex line, so raw bytes
								// never break the line-based reading.
								String hexEntry = BufferUtils.encodeHexString(entryBytes);
								writer.write(hexEntry + "\n");
							}
						} catch(Exception e) { }
						try { if(writer != null) { writer.close(); } writer = null; } catch(Exception e) { }
					}
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Adds a flag line to rbf saying whether a cached date line follows, adds that line when
	 * bHasLine is true, encodes the whole text with ses.encodeToStr and sends it as the request
	 * body. The caller's buffer is changed. It returns 0 for the expected status, 5 for another, 4
	 * when the request throws and 1 for other exceptions, such as a missing status entry.
	 */
	private final int sendReport(String url, SubSes ses, StringBuffer rbf, boolean bHasLine, String line) {
		int res = 1;
		try {
			HashMap resHeaders = new HashMap();
			Map reqHeaders = new HashMap();
			Map reqParams = new HashMap();
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(13)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(35)));
			reqParams.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(19)), RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(25)));
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(10)), encodeParams(reqParams));
			reqHeaders.put(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getNS(12)), ses.getCookieValues());
			rbf.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(159)) + "" + (bHasLine ? Base64.startsWith(7 * 15, "") : JSON.endsWith("", 40 - -27)) + "\n");
			if(bHasLine)
				rbf.append(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(160)) + "" + line + "\n");
			byte[] data = rbf.toString().getBytes();
			String b64 = ses.encodeToStr(data, 0, data.length);
			try {
				sendRequest(url, JSON.endsWith("", 33 + 110), b64.getBytes(), reqHeaders, resHeaders);
			} catch (Exception e) {
				return 4;
			}
			Map resParams = ses.processHeaders(resHeaders);
			String httpStatus = (String) resParams.get(Base64.startsWith(3 * 33, ""));
			if (!httpStatus.equals(JSON.endsWith("", 44 + 66))) {
				res = 5;
			} else {
				res = 0;
			}
		} catch (Exception e) { }
		return res;
	}

	/**
	 * Compares inKey with the key XOR the sinfo mask at (i+11) mod its length. For i = 0 and a
	 * 5-byte mask that is mask[1]. Every mismatching byte logs the license error, and unless the
	 * server hash contains a marker the process exits with code 10. An inKey shorter than the key
	 * throws ArrayIndexOutOfBoundsException to cs.
	 */
	private final void verifyIntegrity(byte[] inKey)
	{
		byte[] mask = new byte[ModuleConnect.obfuscationKey.length];
		System.arraycopy(ModuleConnect.obfuscationKey, 0, mask, 0, ModuleConnect.obfuscationKey.length);
		byte[] maskKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(885 / 199, ""))).toByteArray();
		for(int i = 0; i < mask.length; i++) {
			mask[i] ^= maskKey[(i + 11) % maskKey.length];
		}
		for(int i = 0; i < ModuleConnect.obfuscationKey.length; i++) {
			if(inKey[i] != mask[i]) {

				logLicenseError();

				String infoText = (String) MediaStreamBase.sinfo.get("");
				byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
				String hashes = RTMPRequestAdapter.serverHash(infoBytes, infoText);
				if (hashes.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(126))) < 0) {

					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -23 - -34));
					System.exit(10);
				}
			}
		}
	}

	/**
	 * Runs one scanUsbKeys call away from the caller's thread. It clears checkRunning and
	 * checkThread under the owner's lock before acting on the result, so pg can schedule the next
	 * check. Result 8 logs the trial message, and results 7 and 8 end the process with code 10.
	 * Other failures only end the thread.
	 */
	class LicenseCheckThread extends Thread {

		SubCL owner = null;

		public LicenseCheckThread(SubCL owner) { this.owner = owner; }

		@Override
		public void run()
		{
			int result = owner.scanUsbKeys();

			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}
			
			if(result == 8) 
				logTrialExpired();
			
			if(result == 7 || result == 8)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(21 * 57, ""));
				System.exit(10);
			}
		}
	}

	private LicenseCheckThread checkThread = null;

	/**
	 * Cheap enough to call often. It starts a check only when cs has succeeded once, no check is
	 * running, the interval is positive and enough time has passed. With lastCheckTime at 10:00
	 * and a one-hour interval, a call at 10:59 does nothing and a call at 11:00 starts a thread.
	 * lastCheckTime is updated when the check starts, not when it ends.
	 */
	public void pg() {
		try
		{
			long now = System.currentTimeMillis();
			synchronized(this)
			{
				if(lastCheckTime != -1 && !checkRunning && checkIntervalMs > 0 && now - lastCheckTime >= checkIntervalMs)
				{
					lastCheckTime = now;
					checkRunning = true;
					checkThread = new LicenseCheckThread(this);
					// A daemon thread does not keep the JVM alive during shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		} catch(Exception e) { }
	}

	/**
	 * Builds the failure message from decoded text parts 67 to 76. Blank parts are skipped, and
	 * each other part is printed to standard output and added with a trailing space. The text is
	 * prefixed with s, or with the status number when s is null, and the final trailing space is
	 * removed before it is logged as an error.
	 */
	private final void logFailure(int status, String s) {
		String logs = "";
		for(int i = 67; i <= 76; i++) {
			String val = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(i));
			if(val.trim().equals(""))
				continue;
			System.out.println(val);
			if(!val.endsWith(" "))
				val = val + " ";
			logs = logs + val;
		}
		String message = null;
		if(s == null)
			message = "" + status + JSON.endsWith("", 102 - 58) + logs;
		else
			message = "" + s + JSON.endsWith("", 43 * 19) + logs;
		if(message.endsWith(" "))
			message = message.substring(0, message .length() - 1);
		WMSLoggerFactory.getLogger(null).error(message);
	}

	/**
	 * Same pattern as logFailure with parts 86 to 94 and no prefix. cs calls it for statuses 3 and
	 * 7, and verifyIntegrity calls it for each mismatching key byte.
	 */
	private final void logLicenseError() {
		String logs = "";
		for(int i = 86; i <= 94; i++) {
			String val = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(i));
			if(val.trim().equals(""))
				continue;
			System.out.println(val);
			if(!val.endsWith(" "))
				val = val + " ";
			logs = logs + val;
		}
		if(logs.endsWith(" "))
			logs = logs.substring(0, logs .length() - 1);
		WMSLoggerFactory.getLogger(null).error(logs);
	}

	/**
	 * Same pattern with parts 200 to 207. It is used for result 8, both from cs and from
	 * LicenseCheckThread.
	 */
	private final void logTrialExpired() {
		String logs = "";
		for(int i = 200; i <= 207; i++) {
			String val = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(i));
			if(val.trim().equals(""))
				continue;
			System.out.println(val);
			if(!val.endsWith(" "))
				val = val + " ";
			logs = logs + val;
		}
		if(logs.endsWith(" "))
			logs = logs.substring(0, logs .length() - 1);
		WMSLoggerFactory.getLogger(null).error(logs);
	}

	/**
	 * Same pattern with parts 77 to 85. cs uses it for every failing status other than 3, 7 and 8.
	 */
	private final void logEvaluationError() {
		String logs = "";
		for(int i = 77; i <= 85; i++) {
			String val = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(i));
			if(val.trim().equals(""))
				continue;
			System.out.println(val);
			if(!val.endsWith(" "))
				val = val + " ";
			logs = logs + val;
		}
		if(logs.endsWith(" "))
			logs = logs.substring(0, logs .length() - 1);
		WMSLoggerFactory.getLogger(null).error(logs);
	}

	/**
	 * Entry point of the check. It first verifies data, which may end the process, then gathers
	 * system info and scans for keys. A server hash marker turns failures other than 3 and 7 into
	 * success, and another marker sets the check interval. On success data is XORed in place, so
	 * the caller's array changes, a copy is queued with this object, and lastCheckTime is set so
	 * that pg starts scheduling.
	 */
	public void cs(byte[] data)
	{

		verifyIntegrity(data);

		collectSystemInfo();

		int status = 0;
		status = scanUsbKeys();
		
		if(status != 0)
		{
			
			try {
				// Statuses 3 and 7 come from serial validation, so the marker cannot override
				// them. Any other nonzero result, 8 included, becomes 0 when the marker is
				// present.
				if(status != 3 && status != 7)
				{
					String infoText = (String) MediaStreamBase.sinfo.get("");
					byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
					String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);
					if(hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(126))) >= 0)
						status = 0;
				}
			} catch(Exception e) { }
		}

		try
		{
			String infoText = (String) MediaStreamBase.sinfo.get("");
			byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);

			if(hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(128))) >= 0)
			{
				int idx = hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(128)));
				// Reads the two characters that start eight after the marker's start as a number
				// of hours. For the text 04 that is tier 4, giving 4 * 3,600,000 = 14,400,000 ms.
				// Text that is not a number keeps tier 1, one hour. A hash too short for the
				// substring throws and leaves the interval unchanged. The text 00 gives 0, which
				// stops pg from scheduling.
				String ttxt = hash.substring(idx + 8, idx + 10);
				int tier = 1;
				try {
					tier = Integer.parseInt(ttxt);
				} catch(Exception e) { }
				checkIntervalMs = tier * 60 * 60 * 1000;
			}
		} catch(Exception e) { }

		if (status != 0) {

			// No exit happens here; the failure is only logged. The process exits on a failed
			// check only in LicenseCheckThread and in the integrity, system-info and date checks.
			switch(status)
			{
			case 3: 
			case 7:
				logLicenseError();
				break;
			case 8:
				logTrialExpired();
				break;
			default:
				logEvaluationError();
			}

		} else {

			byte[] bk = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 102 - 53))).toByteArray();
			// Each byte is XORed with the sinfo key at (i+8) mod its length. For i = 0 and a
			// 6-byte key that is bk[2].
			for(int i = 0; i < data.length; i++) {
				data[i] ^= bk[(i + 8) % bk.length];
			}

			Map map = (Map) MediaStreamBase.sinfo.get(Base64.startsWith(3 * 13, ""));
			if(map != null) {
				Set haves = map.keySet();
				for (Object have : haves) {
					String want = (String) have;
					if (want.equals(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(115))))
					{
						List querys = (List) map.get(want);
						byte[] cback = new byte[data.length];
						System.arraycopy(data, 0, cback, 0, data.length);

						// The byte copy and this object are added as a pair while the list's lock
						// is held, so code that locks the same list sees them side by side.
						synchronized (querys) 
						{
							querys.add(cback);
							querys.add(this);
						}
					}
				}
			}
			synchronized(this)
			{
				// Written under the lock because pg reads it under the same lock from other
				// threads.
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Builds the version string, reads the serial from sinfo, and joins every non-zero hardware
	 * address in sorted order. If an interface is null, its class is null or the address method is
	 * missing, it logs a numbered failure and exits with code 10 unless a server hash marker is
	 * present. The fields are assigned at the end even after a failure was logged.
	 */
	private final void collectSystemInfo() 
	{
		String wowzaVerRtn = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.endsWith("", 55 * 15) + ReleaseInfo.getBuildNumber();

		String serial = (String) MediaStreamBase.sinfo.get(Base64.startsWith(89 - 7, ""));
		String mac = null;
		try
		{
			// A TreeSet sorts and removes duplicates, so the joined MAC text does not depend on
			// interface order. Interfaces that give A, B, A produce A then B.
			SortedSet<String> macs = new TreeSet<String>();
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while(nis.hasMoreElements())
			{
			
				try {
					NetworkInterface ni = (NetworkInterface)nis.nextElement();
					if(ni == null) {
						// After the failure is logged (and the process is not ended), the getClass
						// call below throws on the null interface, and the inner catch skips this
						// interface.
						logFailure(1, null);
						String infoText = (String) MediaStreamBase.sinfo.get("");
						byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);
						if (hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(126))) < 0) {

							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(63 * 15, ""));
							System.exit(10);
						}
					}
					Class<?> niClass = ni.getClass(); 
					if(niClass == null) {
						logFailure(2, null);
						String infoText = (String) MediaStreamBase.sinfo.get("");
						byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);
						if (hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(126))) < 0) {

							WMSLoggerFactory.getLogger(null).error(Base64.startsWith(-16 - -50, ""));
							System.exit(10);
						}
					}
					Method niHardwareAddress = niClass.getMethod(Base64.startsWith(27 - -4, ""));
					if(niHardwareAddress == null) {
						logFailure(3, null);
						String infoText = (String) MediaStreamBase.sinfo.get("");
						byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
						String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);
						if (hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(126))) < 0) {

							WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 57 * 37));
							System.exit(10);
						}
					}
					// The hardware address is read through a reflected method looked up by name
					// rather than a direct call. An interface without an address returns null and
					// is skipped.
					byte[] b = (byte[]) niHardwareAddress.invoke(ni);

					if(b == null) continue;

					String act = null;
					boolean noMac = true;
					for(int i = 0; i < b.length; i++) {	

						int cb = (int) b[i];
						// Masking with 0xff turns signed bytes into 0 to 255, so the byte -1
						// becomes 255 and prints as FF. Values below 16, such as 10, give one hex
						// digit, A, which the next line pads.
						cb = cb & 0xff;

						// An address whose bytes are all zero counts as no address and is left
						// out.
						if(cb > 0) noMac = false;
						String hex = Integer.toHexString(cb).toUpperCase();
						if(hex.length() < 2) hex = "" + hex;
						act = i > 0 ? act + "" : "";
						act += hex;
					}
					if(!noMac) macs.add(act);
				} catch(Exception e) { }

			}
			for(String mac2 : macs)
			{
				if(mac == null)
					mac = "";
				else
					mac = mac + "";
				mac = mac + mac2;
			}
			// With no usable address at all, a fixed fallback text is used so the later report and
			// session still get a value.
			if(mac == null) {
				mac = Base64.startsWith(-5 - 29, "");
			}
		}
		catch(Exception e) {
			logFailure(6, null);
			String infoText = (String) MediaStreamBase.sinfo.get("");
			byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);
			if (hash.indexOf(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(126))) < 0) {

				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(76 + 24, ""));
				System.exit(10);
			}
		}

		wowzaVersion = wowzaVerRtn;
		macAddress = mac;
		serialNumber = serial;
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Returns a status code. It first tries hardware keys when sinfo lists them, and then, unless
	 * a second info map holds that same entry, probes the license hosts one after another. When
	 * every host stopped at stage 1 or 2 and the cache file is writable, it also caches a fresh
	 * report for a later probe. It returns 0 on success, 3 or 7 from serial validation, 8 when
	 * listed hardware keys all fail, or another probe status.
	 */
	private final int scanUsbKeys()
	{
		int status = 1;
		try {
			Map map = (Map) MediaStreamBase.sinfo.get(JSON.endsWith("", 17 * 39));
			if(map != null) {
				Set haves = map.keySet();
				for (Object have : haves) {
					String want = (String) have;
					if (want.equals(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(178))))
					{
						Object vals = map.get(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(178)));

						List valsa = (List) vals;

						class LocalUSBKey {
							String theKeyStr = null;
							String theValStr = null;
							byte[] theKeyBytes = null;
							byte[] theValBytes = null;
							int theKeyKey = 0;
						}

						// At most 10 candidates are read. The list holds groups of three, and
						// reading stops at the first group whose first element is not the expected
						// marker or when fewer than three elements remain. With 7 elements, i = 0
						// and i = 3 are read, and at i = 6 the test 9 <= 7 fails, so there are 2
						// candidates.
						LocalUSBKey[] tryThems = new LocalUSBKey[10];
						int tryThemsIdx = 0;
						for(int i = 0; i + 3 <= valsa.size() && "".equals(valsa.get(i + 0)); i += 3) {
							LocalUSBKey curKey = new LocalUSBKey();
							curKey.theKeyStr = (String) valsa.get(i + 1);
							curKey.theValStr = (String) valsa.get(i + 2);
							// An empty key string leaves theKeyBytes null and theKeyKey 0. The id
							// comparison below is then skipped and whichever key the API reports
							// first is used.
							curKey.theKeyBytes = ("".equals(curKey.theKeyStr)) ? null : BufferUtils.decodeHexString(curKey.theKeyStr); 
							curKey.theValBytes = BufferUtils.decodeHexString(curKey.theValStr);
							if(!"".equals(curKey.theKeyStr))
								curKey.theKeyKey = BufferUtils.byteArrayToInt(curKey.theKeyBytes);
							tryThems[tryThemsIdx] = curKey;
							tryThemsIdx++;
							if(tryThemsIdx >= tryThems.length) break;            
						}
						if(tryThemsIdx > 0)
						{
							for(int keyIdx = 0; keyIdx < tryThemsIdx; keyIdx++)
							{
								LocalUSBKey useThisKey = tryThems[keyIdx];

								Method platformMethod = null;
								Method homeMethod = null; 
								Method configMethod = null; 
								Method initMethod = null; 
								Method openMethod = null; 
								Method infoMethod = null; 
								Method nextMethod = null; 
								Method loginMethod = null; 
								Method closeMethod = null; 
								Method tableChallengeMethod = null; 
								Method hashChallengeMethod = null;

								boolean normalKeyUsed = false;
								Object keyApi = null;
								short[] handle = new short[1];
								long callResult = 0;
								Random random = new Random(System.currentTimeMillis());
								keyCheck:
								{
									try {
										boolean nativeOsMatch = Bootstrap.getNativeOS().startsWith(Base64.startsWith(159 / 49, ""));
										// The class to load is chosen by whether the native OS
										// name starts with a fixed prefix. A missing class or
										// method throws into the catch below, so keyApi or one of
										// the methods stays null and the checks after the catch
										// abandon this candidate.
										Class<?> keyApiClass = Class.forName(nativeOsMatch ? RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(183)) : RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(228)));
										if(keyApiClass == null)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(209)));
											break keyCheck;
										}
										keyApi = keyApiClass.newInstance();
										Class[] methodTemplate = null;
										methodTemplate = new Class[1];
										methodTemplate[0] = String.class;
										platformMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(184)), methodTemplate);
										methodTemplate = new Class[1];
										methodTemplate[0] = String.class;
										homeMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(185)), methodTemplate);
										methodTemplate = new Class[1];
										methodTemplate[0] = String.class;
										configMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(186)), methodTemplate);
										methodTemplate = new Class[0];
										initMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(187)), methodTemplate);
										methodTemplate = new Class[2];
										methodTemplate[0] = short[].class;
										methodTemplate[1] = int[].class;
										openMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(188)), methodTemplate);
										methodTemplate = new Class[3];
										methodTemplate[0] = short[].class;
										methodTemplate[1] = int[].class;
										methodTemplate[2] = int[].class;
										infoMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(189)), methodTemplate);
										methodTemplate = new Class[3];
										methodTemplate[0] = short[].class;
										methodTemplate[1] = int[].class;
										methodTemplate[2] = int[].class;
										nextMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(190)), methodTemplate);
										methodTemplate = new Class[3];
										methodTemplate[0] = short[].class;
										methodTemplate[1] = short[].class;
										methodTemplate[2] = short[].class;
										loginMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(191)), methodTemplate);
										methodTemplate = new Class[1];
										methodTemplate[0] = short[].class;
										closeMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(192)), methodTemplate);
										methodTemplate = new Class[7];
										methodTemplate[0] = short[].class;
										methodTemplate[1] = int[].class;
										methodTemplate[2] = int[].class;
										methodTemplate[3] = short[].class;
										methodTemplate[4] = short[].class;
										methodTemplate[5] = short[].class;
										methodTemplate[6] = short[].class;
										tableChallengeMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(194)), methodTemplate);
										methodTemplate = new Class[7];
										methodTemplate[0] = short[].class;
										methodTemplate[1] = int[].class;
										methodTemplate[2] = int[].class;
										methodTemplate[3] = short[].class;
										methodTemplate[4] = short[].class;
										methodTemplate[5] = short[].class;
										methodTemplate[6] = short[].class;
										hashChallengeMethod = keyApiClass.getMethod(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(195)), methodTemplate);

									} catch (Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(210)) + e.toString());
									}

									if(keyApi == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(211)));
										break keyCheck;
									}

									if(platformMethod == null || homeMethod == null || configMethod == null || initMethod == null
											|| openMethod == null || infoMethod == null || nextMethod == null || loginMethod == null
											|| closeMethod == null || tableChallengeMethod == null || hashChallengeMethod == null)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(212)));
										break keyCheck;
									}

									// Setup runs in a fixed order: platform string (native OS plus
									// architecture), server home, config text, then init. Any
									// exception logs the method that failed and abandons this
									// candidate.
									try
									{ 
											Object[] invokeArgs = new Object[1];
											invokeArgs[0] = Bootstrap.getNativeOS() + Bootstrap.getNativeArchitecture();
											platformMethod.invoke(keyApi, invokeArgs);
									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(184)) + Base64.startsWith(26 + 10, "") + e.toString());
										break keyCheck;
									}

									try
									{ 
											Object[] invokeArgs = new Object[1];
											invokeArgs[0] = Bootstrap.getServerHome(1);
											homeMethod.invoke(keyApi, invokeArgs);
									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(185)) + JSON.endsWith("", 711 / 165) + e.toString());
										break keyCheck;
									}

									try
									{ 
											Object[] invokeArgs = new Object[1];
											invokeArgs[0] = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(199));
											configMethod.invoke(keyApi, invokeArgs);
									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(186)) + JSON.endsWith("", 57 * 23) + e.toString());
										break keyCheck;
									}

									int initStatus;
									try { 
											Object result = initMethod.invoke(keyApi);
											// A null result counts as -1. Any nonzero init status
											// abandons the candidate, with a specific warning for
											// -1 through 4.
											initStatus = result == null ? -1 : ((Integer) result).intValue();
									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(187)) + Base64.startsWith(-63 - 25, "") + e.toString());
										break keyCheck;
									}

									if(initStatus != 0)
									{
										switch(initStatus)
										{
										case -1:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(218)));
											break;
										case 1:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(214)));
											break;
										case 2:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(215)));
											break;
										case 3:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(216)));
											break;
										case 4:
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(217)));
											break;
										default:
											break;
										}
										break keyCheck;
									}

									// keyId, keyInfo, handle and the challenge arrays are
									// one-element arrays, because the reflected API returns its
									// values by writing into them.
									int[] keyId = new int[1];
									int[] keyInfo = new int[2];

									short[] loginArg1 = new short[1];
									short[] loginArg2 = new short[1];
									loginArg1[0] = 17415;
									loginArg2[0] = -4036;

									byte[] keySalt = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(180)));
									byte[] valueSalt = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(181)));
									byte[] challengeTable = BufferUtils.decodeHexString(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(182)));

									try { 
											Object[] invokeArgs = new Object[2];
											invokeArgs[0] = handle;
											invokeArgs[1] = keyId;
											// The open call fills handle and keyId with the first
											// attached key. Later calls pass the same handle.
											Object result = openMethod.invoke(keyApi, invokeArgs);
											callResult = result == null ? -1L : ((Integer) result).intValue();

									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(188)) + JSON.endsWith("", 524 / 120) + e.toString());
										break keyCheck;
									}

									if(callResult != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(219)));
										break keyCheck;
									}

									try { 
											Object[] invokeArgs = new Object[3];
											invokeArgs[0] = handle;
											invokeArgs[1] = keyId;
											invokeArgs[2] = keyInfo;
											Object result = infoMethod.invoke(keyApi, invokeArgs);
											callResult = result == null ? -1L : ((Integer) result).intValue();

									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(189)) + Base64.startsWith(-62 - -17, "") + e.toString());
										break keyCheck;
									}

									if(callResult != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(220)));
										break keyCheck;
									}

									// The next call runs only when the candidate names a key id
									// and the first key found differs. tries starts at 0, so
									// ++tries <= 0 is false on the first test and next is called
									// exactly once.
									if(useThisKey.theKeyKey > 0)
									{
										if(useThisKey.theKeyKey != keyId[0])
										{
											int tries = 0;
											do {

												try { 
														Object[] invokeArgs = new Object[3];
														invokeArgs[0] = handle;
														invokeArgs[1] = keyId;
														invokeArgs[2] = keyInfo;
														Object result = nextMethod.invoke(keyApi, invokeArgs);
														callResult = result == null ? -1L : ((Integer) result).intValue();

												} catch(Exception e) {
													WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(190)) + Base64.startsWith(-65 - 55, "") + e.toString());
													break;
												}

											} while(useThisKey.theKeyKey != keyId[0] && callResult == 0 && ++tries <= 0);
										}

									}

									// a key that does not match is only reported when it is the last one to try
									if(useThisKey.theKeyKey > 0 && keyId[0] != useThisKey.theKeyKey)
									{
										// A mismatch is skipped without a message while later
										// candidates remain. For three candidates, a mismatch at
										// index 0 or 1 moves on, and at index 2 the block below
										// logs both ids in hex and gives up.
										if(keyIdx < (tryThemsIdx - 1))
											break keyCheck;
									}
									if(useThisKey.theKeyKey <= 0 || keyId[0] == useThisKey.theKeyKey || keyIdx >= (tryThemsIdx - 1))
									{
										if(useThisKey.theKeyKey > 0 && keyId[0] != useThisKey.theKeyKey)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(222)) + Integer.toHexString(keyId[0]) + Base64.startsWith(39 * 35, "") + Integer.toHexString(useThisKey.theKeyKey));	
											break keyCheck;
										}

									}

									// The key bytes are rebuilt big-endian from the id the API
									// reported, so the hash below uses the attached key's id even
									// when the candidate had no key string. An id of 0x12345678
									// gives the bytes 12, 34, 56, 78.
									useThisKey.theKeyBytes = new byte[4];
									useThisKey.theKeyBytes[0] = (byte) (((keyId[0])>>24) & 0xff);
									useThisKey.theKeyBytes[1] = (byte) (((keyId[0])>>16 ) & 0xff);
									useThisKey.theKeyBytes[2] = (byte) (((keyId[0])>> 8 ) & 0xff);
									useThisKey.theKeyBytes[3] = (byte) ((keyId[0])& 0xff); 
									useThisKey.theKeyKey = keyId[0];

									try { 
											Object[] invokeArgs = new Object[3];
											invokeArgs[0] = handle;
											invokeArgs[1] = loginArg1;
											invokeArgs[2] = loginArg2;
											Object result = loginMethod.invoke(keyApi, invokeArgs);
											callResult = result == null ? -1L : ((Integer) result).intValue();

									} catch(Exception e) {
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(191)) + Base64.startsWith(21 - 6, "") + e.toString());
										break keyCheck;
									}
									if(callResult != 0)
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(223)) + callResult);

										break keyCheck;
									}
									// Set only after login succeeds, so close runs only for
									// handles that were logged in.
									normalKeyUsed = true;

									byte[] keyHash = null;
									byte[] valueHash = null;

									try
									{
										// keyHash is the digest of the key bytes followed by
										// keySalt, and valueHash is the digest of the value bytes
										// followed by valueSalt, using the algorithm named by the
										// decoded constant. A failure leaves them null, which the
										// next block logs before abandoning.
										MessageDigest digest = MessageDigest.getInstance(JSON.endsWith("", 665 / 193));
										digest.reset();
										digest.update(useThisKey.theKeyBytes, 0, useThisKey.theKeyBytes.length);
										digest.update(keySalt, 0, keySalt.length);
										keyHash = digest.digest();
										digest.reset();
										digest.update(useThisKey.theValBytes, 0, useThisKey.theValBytes.length);
										digest.update(valueSalt, 0, valueSalt.length);
										valueHash = digest.digest();
									} catch (Exception e)
									{
									}
									int[] hashWords = null;
									if(keyHash != null && valueHash != null)
									{
										// Sixteen 16-bit words: 0 to 7 from the first 16 bytes of
										// keyHash and 8 to 15 from valueHash, taken two bytes at a
										// time. Word 3 comes from bytes 6 and 7. Both digests need
										// at least 16 bytes.
										hashWords = new int[16];
										int wordIdx = 0;
										for(int i = 0; i < 8; i++)
										{
											hashWords[wordIdx] = BufferUtils.byteArrayToInt(keyHash, i << 1, 2);
											wordIdx++;
										}
										for(int i = 0; i < 8; i++)
										{
											hashWords[wordIdx] = BufferUtils.byteArrayToInt(valueHash, i << 1, 2);
											wordIdx++;
										}
									}
									else
									{
										WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(224)));
										break keyCheck;
									}
									int[] registers = new int[8];
									int[] challengeMode = new int[1];
									int[] challengeIndex = new int[1];
									short[] challenge0 = new short[1];
									short[] challenge1 = new short[1];
									short[] challenge2 = new short[1];
									short[] challenge3 = new short[1];

									// Three rounds. Round 0 uses the table challenge on a random
									// row out of 128, each row 8 bytes, so challengeTable needs
									// 1024 bytes; row 5 reads bytes 40 to 47. Round 1 takes four
									// consecutive key-hash words starting at 0 to 4, and round 2
									// four value-hash words starting at 8 to 12, so both stay
									// inside their half.
									for(int round = 0; round < 3; round++)
									{
										// nextInt(65535) gives 0 to 65534. These four random
										// values go to the key and also seed registers 0 to 3 of
										// the local computation.
										int rand0 = random.nextInt(65535);
										int rand1 = random.nextInt(65535);
										int rand2 = random.nextInt(65535);
										int rand3 = random.nextInt(65535);
										int word0 = 0;
										int word1 = 0;
										int word2 = 0;
										int word3 = 0;
										int challengeType = 3;
										int wordIndex = 0;
										switch(round)
										{
										case 0:
											challengeType = 2;
											wordIndex = random.nextInt(128);
											word0 = BufferUtils.byteArrayToInt(challengeTable, (wordIndex << 3) + 0, 2);
											word1 = BufferUtils.byteArrayToInt(challengeTable, (wordIndex << 3) + 2, 2);
											word2 = BufferUtils.byteArrayToInt(challengeTable, (wordIndex << 3) + 4, 2);
											word3 = BufferUtils.byteArrayToInt(challengeTable, (wordIndex << 3) + 6, 2);
											break;
										case 1:
											challengeType = 3;
											wordIndex = 0 + random.nextInt(5);
											word0 = hashWords[wordIndex + 0];
											word1 = hashWords[wordIndex + 1];
											word2 = hashWords[wordIndex + 2];
											word3 = hashWords[wordIndex + 3];
											break;
										case 2:
											challengeType = 3;
											wordIndex = 8 + random.nextInt(5);
											word0 = hashWords[wordIndex + 0];
											word1 = hashWords[wordIndex + 1];
											word2 = hashWords[wordIndex + 2];
											word3 = hashWords[wordIndex + 3];
											break;
										default:
											break;
										}

										registers[0] = rand0;
										registers[1] = rand1;
										registers[2] = rand2;
										registers[3] = rand3;
										registers[4] = word0;
										registers[5] = word1;
										registers[6] = word2;
										registers[7] = word3;

										// challengeIndex tells the key which row or word offset
										// was used, and the four challenge arrays carry the random
										// values in and the key's answer back.
										challengeMode[0] = 0;
										challengeIndex[0] = wordIndex;

										challenge0[0] = (short) rand0;
										challenge1[0] = (short) rand1;
										challenge2[0] = (short) rand2;
										challenge3[0] = (short) rand3;

										try { 
												Object[] invokeArgs = new Object[7];
												invokeArgs[0] = handle;
												invokeArgs[1] = challengeMode;
												invokeArgs[2] = challengeIndex;
												invokeArgs[3] = challenge0;
												invokeArgs[4] = challenge1;
												invokeArgs[5] = challenge2;
												invokeArgs[6] = challenge3;
												Object result = null;
												switch(challengeType)
												{
												case 2:
													result = tableChallengeMethod.invoke(keyApi, invokeArgs);
													break;
												case 3:
													result = hashChallengeMethod.invoke(keyApi, invokeArgs);
													break;
												default:
													break;
												}
												callResult = result == null ? -1L : ((Integer) result).intValue();

										} catch(Exception e) {
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(194)) + JSON.endsWith("", 34 + 111) + e.toString());
											break;
										}

										if(callResult != 0)
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(225)) + callResult);
											break;
										}
										// run the same register program locally and compare with the key's answer
										byte[] program = new byte[16];
										System.arraycopy(useThisKey.theValBytes, 0, program, 0, program.length);
										// Runs 64 steps over a 16-byte program copied from the
										// start of the value bytes, which must be at least 16
										// long. Before each step the byte is XORed with valueHash,
										// so the program changes on each of the four passes. Bits
										// 2 and 3 choose add, subtract, multiply or XOR. Bits 0
										// and 1 name the target register 0 to 3, and bits 5 to 7
										// name the source 0 to 7, so bit 4 is unused. Results are
										// cut to 16 bits. For example 0x49 gives opcode 2, target
										// 1 and source 2, so r1 = r1 * r2 masked to 16 bits.
										for(int i = 0; i < 64; i++)
										{
											program[i % 16] = (byte) (program[i % 16] ^ valueHash[i % 16]);
											byte instruction = program[i % 16];
											switch((instruction>>2) & 0x03)
											{
											case 0:
												registers[(instruction & 0x03)] = (registers[(instruction & 0x03)] + registers[((instruction>>5)&0x7)]) & 0xffff;
												break;
											case 1:
												registers[(instruction & 0x03)] = (registers[(instruction & 0x03)] - registers[((instruction>>5)&0x7)]) & 0xffff;
												break;
											case 2:
												registers[(instruction & 0x03)] = (registers[(instruction & 0x03)] * registers[((instruction>>5)&0x7)]) & 0xffff;
												break;
											case 3:
												registers[(instruction & 0x03)] = (registers[(instruction & 0x03)] ^ registers[((instruction>>5)&0x7)]) & 0xffff;
												break;
											default:
												break;
											}

										}
										// Only the four target registers are compared, each as 16
										// bits, with the values the key wrote back. A difference
										// logs the round and both sets of values.
										if(((registers[0] & 0xffff) != (challenge0[0] & 0xffff)) || ((registers[1] & 0xffff) != (challenge1[0] & 0xffff)) ||
												((registers[2] & 0xffff) != (challenge2[0] & 0xffff)) || ((registers[3] & 0xffff) != (challenge3[0] & 0xffff)))
										{
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(226)) + "" + round + Base64.startsWith(9 * 27, "") + (registers[0] & 0xffff) + "" + (challenge0[0] & 0xffff) + " " +
													(registers[1] & 0xffff) + "" + (challenge1[0] & 0xffff) + " " +
													(registers[2] & 0xffff) + "" + (challenge2[0] & 0xffff) + " " +
													(registers[3] & 0xffff) + "" + (challenge3[0] & 0xffff));
											break;
										}
									}

									status = 0;
								}

								// Close runs after every candidate that got through login,
								// whatever the challenge outcome, and its failure is only logged.
								if(normalKeyUsed)
								{
										try { 
												Object[] invokeArgs = new Object[1];
												invokeArgs[0] = handle;
												Object result = closeMethod.invoke(keyApi, invokeArgs);
												callResult = result == null ? -1L : ((Integer) result).intValue();
										} catch(Exception e) {
											WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(213)) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(192)) + Base64.startsWith(50 - 23, "") + e.toString());
										}
								}

								// The first candidate that ends with status 0 stops the search, so
								// later candidates are never opened.
								if(status == 0)
									break;
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(208)));						
						}

						// On this path a status still at its default of 1 becomes 8. The break
						// stops the map scan once the hardware-key entry has been handled.
						if(status == 1)
							status = 8;
						break;
					}
				}
			}
		} catch(Exception e) {
			// Any unexpected exception is logged with its text and the method goes on to the check
			// below with the status it had.
			WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(227)) + e.toString());
		}

		try
		{
			Map map = (Map) MediaStreamBase.sinfo.get(Base64.startsWith(27 * 29, ""));
			if(map != null) {
				Set haves = map.keySet();
				for (Object have : haves) {
					String want = (String) have;
					if (want.equals(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(178))))
					{
						// When this map holds the hardware-key entry, the host probing is skipped
						// and the hardware result, or the default 1, is returned.
						return status;
					}
				}
			}
		} catch(Exception e) { }

		String checkOs = System.getProperty(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(99)));

		String hosts = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(65));
		String alts = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(66));

		// When the named system property equals a fixed value, ignoring case, a second pair of
		// host and fallback lists is used instead.
		if(checkOs != null)
		{
			if(checkOs.equalsIgnoreCase(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(100))))
			{
				hosts = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(97));
				alts = RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(98));
			}
		}

		String[] hostsArray = hosts.split(JSON.endsWith("", 33 * 23));
		String[] altsArray = alts.split(JSON.endsWith("", 62 - -38));

		boolean bAllStage1Complete = true;
		int i;
		for(i = 0; i < hostsArray.length; i++) {
			String h = null;

			try {
				// The lookup only tests that the name resolves; the name itself is kept for the
				// URL. If it fails, the fallback at the same index is used, so altsArray needs at
				// least as many entries as hostsArray or an uncaught index exception follows.
				h = Inet4Address.getByName(hostsArray[i]).getHostAddress();
				if(h != null)
					h = hostsArray[i];
			}
			catch (Exception uhe) {
				h = null;
			}

			if(h == null)
				h = altsArray[i];
			CSIResults results = new CSIResults();
			status = probeHost(h, results);
			// The flag stays true only when every probed host stopped at stage 1 or 2, that is, at
			// authenticate or key exchange.
			if(results.stage <= 0 || results.stage > 2)
				bAllStage1Complete = false;
			// Statuses 0, 3 and 7 end the loop early. Any other failure goes on to the next host.
			// If the first host returns 5 and the second returns 0, the loop stops with i = 1 and
			// nothing is cached.
			if(status == 0 || status == 3 || status == 7)
				break;
		}

		// A report is cached only when all hosts were tried, none got past key exchange, and the
		// cache file passed the write test. A later successful probeHost resends it.
		if(i == hostsArray.length && bAllStage1Complete && checkFileWritable())
		{
			SubSes ses = new SubSes();

			ses.setSerialNumber(serialNumber);
			ses.setMacAddress(macAddress);
			ses.setProVersion(wowzaVersion);

			// Building this cached report increments callCount, just as a report sent directly
			// does.
			StringBuffer sb = buildSystemReport(ses);

			if(sb != null)
			{
				List<DelayedLogLine> nldl = new ArrayList<DelayedLogLine>();
				DelayedLogLine dl = new DelayedLogLine();
				dl.message = sb.toString();
				dl.date = new Date();
				nldl.add(dl);
				saveDelayedLogLines(nldl);
			}
		}

		return status;
	}

	/**
	 * Carries the stage at which probeHost stopped back to scanUsbKeys, which uses it to decide on
	 * caching.
	 */
	class CSIResults {
		int stage = 0;
	}

	/**
	 * Runs the four steps in order on one new session, because each step needs state left by the
	 * one before. stage records where it stopped: 0 when all succeeded, 1 to 4 for the failing
	 * step. Then, whatever the outcome, a server hash marker can enable a date-window check that
	 * ends the process with code 10 when the last response header date falls outside it.
	 */
	private final int probeHost(String h, CSIResults results) {
		int status = 1;
		SubSes ses = new SubSes();
		ses.setSerialNumber(serialNumber);
		ses.setMacAddress(macAddress);
		ses.setProVersion(wowzaVersion);
		String csiUrl = JSON.endsWith("", 57 * 55) + h + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(95));

		int stage = 0;
		try {
			status = authenticate(csiUrl, ses);
			if (status != 0) {
				stage =  1;
			} else {
				status = exchangeKeys(csiUrl, ses);
				if (status != 0) {
					stage =  2;
				} else {
					status = validateSerial(csiUrl, ses);
					if (status != 0) {
						stage =  3;
					} else {
						// The load deletes the cache file, so every cached line is either sent
						// here or added to ndlls to be saved again.
						List<DelayedLogLine> dlls = loadDelayedLogLines();
						List<DelayedLogLine> ndlls = new ArrayList<DelayedLogLine>();
						for(DelayedLogLine dll : dlls)
						{
							StringBuffer sb = new StringBuffer(dll.message);

							// Cached lines are resent oldest first, each with its formatted date
							// line. Once a send fails, status stays nonzero and the later lines go
							// into ndlls without being sent.
							if(status == 0)
								status = sendReport(csiUrl, ses, sb, true, dll.text);
							else
								ndlls.add(dll);
						}
						// The fresh report is always built, which increments callCount. It is sent
						// only when every cached line went out, and is queued otherwise.
						StringBuffer sb = buildSystemReport(ses);
						if(status == 0)						
						{
							status = sendReport(csiUrl, ses, sb, false, null);
						}
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.message = sb.toString();
							dll.date = new Date();
							ndlls.add(dll);
						}
						if(ndlls.size() > 0)
							saveDelayedLogLines(ndlls);
						if (status != 0) {
							stage = 4;
						} else {
							status = 0;
						}
					}
				}
			}
		} catch (Exception e) {}

		// Set even when an exception cut the steps short, in which case it holds the last stage
		// reached.
		results.stage = stage;

		String infoText = (String) MediaStreamBase.sinfo.get("");
		byte[] infoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
		String hash = RTMPRequestAdapter.serverHash(infoBytes, infoText);
		if (hash.indexOf(JSON.endsWith("", 15 * 39)) >= 0) {
			int startDay = 0;
			int endDay = 0;
			String[] hashlines = hash.split(JSON.endsWith("", -14 - -25));
			for (int i = 0; i < hashlines.length; i++) {
				String[] kv = hashlines[i].split(Base64.startsWith(43 - -15, ""));
				if(kv.length == 2 && kv[0].equals(""))
				{
					// The window comes from the last matching hash line, as two values split from
					// one field. Each is parsed with a fixed prefix added. A value that does not
					// parse throws NumberFormatException, which is not caught here or in the host
					// loop, so it reaches the caller of scanUsbKeys.
					String[] range = kv[1].split(Base64.startsWith(26 - 16, ""));
					if(range.length == 2)
					{
						startDay = Integer.parseInt(JSON.endsWith("", 111 + 70) + range[0]);
						endDay = Integer.parseInt(JSON.endsWith("", 1087 / 243) + range[1]);
					}
				}
			}
			Date d = ses.getLastHeaderDate();
			if(d != null)
			{
				// The response date is formatted with a fixed pattern in the default time zone and
				// read as an integer, then compared inclusively. With a window of 100 to 200, a
				// day of 200 passes and 201 ends the process. A session with no header date skips
				// the check.
				int currentDay = Integer.parseInt(FastDateFormat.getInstance(JSON.endsWith("", 51 * 5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d));

				if(currentDay < startDay || currentDay > endDay)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(118)));
					System.exit(10);
				}
			}
		}
		return status;
	}
}
