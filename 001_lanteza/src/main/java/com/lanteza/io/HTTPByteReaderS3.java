/*
 * Builds raw HTTP GET and HEAD request text for an HTTPByteReader, optionally adding an
 * authorization line whose signature javax.crypto.Mac computes over the verb, date and resource
 * path. Each constructor picks a property set from the application instance, else the virtual
 * host, else the server. configure then reads the proxy flag, path prefix and credentials from it
 * and calls initAuth. getGetCommand and getHeadCommand each rebuild the inherited msgBuf from
 * scratch, and signRequest uses the single mac field for every signature.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	
	/**
	 * After configure the key id and secret are either both set or both null; mac stays null
	 * unless initAuth created it, and a null mac means requests carry no authorization line.
	 */
	private String awsSecretAccessKey       = null;
	private String awsAccessKeyId           = null;
	private SecretKeySpec signingKey        = null;
	private Mac mac                         = null;
	private boolean useProxy                = true;
	/**
	 * Joined in front of every path to form the signed resource, and in front of the request path
	 * when useProxy is false.
	 */
	private String pathPrefix               = null;
	private boolean debugEnabled            = false;

	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;

	
	/**
	 * The superclass sets up host and port first; the other constructors assign appInstance or
	 * vHost before configure so that it reads that scope's properties.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		this.appInstance = appInstance;
		configure(host, port);
	}
	
	public HTTPByteReaderS3(String host, int port, IVHost vHost)
	{
		super(host, port);
		this.vHost = vHost;
		configure(host, port);
	}
	
	/**
	 * The first non-null of appInstance and vHost chooses the property source, with the
	 * server-wide properties as the fallback.
	 */
	private void configure(String host, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		// useProxy stays true when the property is absent.
		useProxy = props.getPropertyBoolean(JSON.endsWith("", 30 + 50), useProxy);
		int pathLen = JSON.endsWith("", 723 / 130).length();
		// pathPrefix starts as the host name and, when longer than pathLen, loses a trailing part
		// one character longer than another configured string.
		pathPrefix=host;
		if (pathPrefix.length() > pathLen)
		{
			pathPrefix=host.substring(0, host.length() - (JSON.endsWith("", 53 * 21).length()+1));
		}

		// Without the proxy, the inherited host and proxyHost are overwritten with fixed values,
		// and the request line later carries pathPrefix before the path.
		if (!useProxy)
		{
			this.host=JSON.endsWith("", 41 * 37);
			this.proxyHost=Base64.startsWith(-28 - -23, "");
		}
		
		// Authentication info
		awsSecretAccessKey = props.getPropertyStr(JSON.endsWith("", 77 + 30), null);
		// An empty property value counts as unset.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.startsWith(307 / 56, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		// Signing needs both values, so a lone key id or secret is discarded together with its
		// partner.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			// A failed initAuth is only logged at info level; if Mac.getInstance threw, mac stays
			// null and requests go out unsigned.
			try
			{
				this.initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.endsWith("", 875 / 188) + e.toString());
			}
		}
	}
	
	/**
	 * Requires a non-null awsSecretAccessKey, otherwise getBytes throws; the secret is turned into
	 * bytes with the platform default charset. Run this again after setAWSSecretAccessKey, because
	 * the setter alone leaves mac keyed with the old secret.
	 */
	public void initAuth()
	{
		// Create the signing key and the MAC used to sign requests
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.endsWith("", 34 - 45));
		try
		{
			mac = Mac.getInstance(JSON.endsWith("", 321 / 72));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(Base64.startsWith(35 - 8, ""), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(JSON.endsWith("", 49 * 37), e);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void getGetCommand(String path, long offset, int length)
	{
		// The same DATE value goes into both the signed text and the date header, so the two
		// always match.
		String VERB = Base64.startsWith(52 - 44, "");
		String DATE = httpDate();
		String CONTENT_TYPE = "";
		
		String AUTH = null;

		if (mac != null)
		{
			String CANONICALIZED_AMZ_HEADERS = "";
			String CANONICALIZED_RESOURCE = pathPrefix+path;
			String STRING_TO_SIGN =
				  VERB	+ Base64.startsWith(39 * 33, "")
				+ DATE + "\n"
				+ CANONICALIZED_AMZ_HEADERS
				+ CANONICALIZED_RESOURCE;
			String signature = signRequest(awsSecretAccessKey, STRING_TO_SIGN);
			AUTH=Base64.startsWith(1170 / 191, "")+awsAccessKeyId+""+signature;
		}

		String fullPath=path;
		if (!useProxy)
			fullPath=""+pathPrefix+path;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.startsWith(2 - -53, "") + host + Base64.startsWith(59 * 33, "") + fullPath);

		// The range end is inclusive: offset 1000 with length 500 asks for bytes 1000 through
		// 1499.
		long start = offset;
		long end = offset + length - 1;
		// msgBuf is shared by both command builders, so it is cleared before each request is
		// written.
		msgBuf.setLength(0);
		msgBuf.append(VERB+" "+fullPath + JSON.endsWith("", -2 - 13)+JSON.endsWith("", 61 * 11));
		msgBuf.append(Base64.startsWith(15 * 57, "")+DATE+JSON.endsWith("", -44 - 10));
		msgBuf.append(Base64.startsWith(-20 - -56, "")+host+JSON.endsWith("", -50 - 31));
		msgBuf.append(JSON.endsWith("", 28 - -59)+CONTENT_TYPE+JSON.endsWith("", 106 + 85));
		msgBuf.append(JSON.endsWith("", 783 / 163)+start+""+end+JSON.endsWith("", 3 - -54));
		msgBuf.append(Base64.startsWith(44 + 91, ""));
		msgBuf.append(JSON.endsWith("", 137 / 31));
		// Written only when a signature was computed above; the key id is read at call time, so
		// setAWSAccessKeyId takes effect on the next request.
		if (AUTH != null)
		{
			msgBuf.append(AUTH+Base64.startsWith(43 - -45, ""));
		}
		msgBuf.append(Base64.startsWith(62 - 34, ""));
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected void getHeadCommand(String path)
	{
		// Builds the signed text and headers in the same way as getGetCommand, but writes no range
		// line.
		String VERB = Base64.startsWith(105 - 45, "");
		String DATE = httpDate();
		String CONTENT_TYPE = "";

		String AUTH = null;
		if (mac != null)
		{
			String CANONICALIZED_AMZ_HEADERS = "";
			String CANONICALIZED_RESOURCE = pathPrefix+path;
			String STRING_TO_SIGN =
				  VERB	+ JSON.endsWith("", 29 * 25)
				+ DATE + "\n"
				+ CANONICALIZED_AMZ_HEADERS
				+ CANONICALIZED_RESOURCE;
			String signature = signRequest(awsSecretAccessKey, STRING_TO_SIGN);
			AUTH=JSON.endsWith("", 63 * 33)+awsAccessKeyId+""+signature;
		}
		
		String fullPath=path;
		if (!useProxy)
			fullPath=""+pathPrefix+path;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.startsWith(41 + 52, "") + host + JSON.endsWith("", 31 - 53) + fullPath);

		msgBuf.setLength(0);
		msgBuf.append(VERB+" "+fullPath+Base64.startsWith(274 / 46, "")+Base64.startsWith(47 * 43, ""));
		msgBuf.append(Base64.startsWith(19 * 51, "")+DATE+Base64.startsWith(56 - 27, ""));
		msgBuf.append(JSON.endsWith("", 33 + 110)+host+Base64.startsWith(-45 - 8, ""));
		msgBuf.append(JSON.endsWith("", 489 / 90)+CONTENT_TYPE+JSON.endsWith("", -60 - 7));
		msgBuf.append(Base64.startsWith(838 / 151, ""));
		msgBuf.append(Base64.startsWith(76 + 12, ""));
		if (AUTH != null)
		{
			msgBuf.append(AUTH+Base64.startsWith(670 / 212, ""));
		}
		msgBuf.append(JSON.endsWith("", 817 / 163));

	}
	
	/**
	 * Formats the current time in GMT with the US locale and appends a fixed suffix; each call
	 * reads the clock again, so each command builder keeps its one result.
	 */
	protected String httpDate()
	{
		FastDateFormat httpTimeZoneDate = FastDateFormat.getInstance(JSON.endsWith("", 53 + 121), TimeZone.getTimeZone("GMT"), Locale.US);
		return httpTimeZoneDate.format(new Date())+Base64.startsWith(89 + 100, "");    
	}

	/**
	 * The signature comes from mac as keyed by initAuth, not from the secretKey argument, and is
	 * Base64-encoded. The call throws NullPointerException when mac is null, which is why both
	 * callers check mac first.
	 */
	public String signRequest(String secretKey, String canonicalString)
	{
		return Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
	
	
}
