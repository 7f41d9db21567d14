/*
 * Holds the parts of a live stream address (scheme, host, port, application, instance and stream
 * name) and builds them from text. decodeURL splits the source into entries, may peel a stream
 * name off the tail of one entry, parses each entry with java.net.URI, picks a default port from
 * the scheme, then splits the path into application, instance and stream name. decodeSingleURL
 * runs the same steps on the whole source without splitting it. Entries whose URI has no host are
 * dropped, and failures are logged rather than thrown, so callers see null instead of an
 * exception.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	/**
	 * The scheme. isSSL and the port default in both decoders test it through isSecureScheme.
	 */
	private String method = JSON.endsWith("", -65 - -58);
	/**
	 * The port used when none is set. The decoders fall back to 1935 for non-secure schemes and to
	 * 443 for secure ones.
	 */
	private int port = 1935;

	/**
	 * These record whether a value was supplied, by a setter or by the parsed path. The fields
	 * start as empty strings, and the decoders may put a default into appInstance, so the field
	 * values alone cannot tell this.
	 */
	private boolean applicationSet = false;
	private boolean appInstanceSet = false;

	public LiveMediaStreamURL()
	{
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Lower-cases with the English locale, so the result does not depend on the default locale,
	 * then compares against two fixed scheme names. The parameter holds a scheme despite its name.
	 * A null argument throws NullPointerException, which is why isSSL checks for null first.
	 */
	private static boolean isSecureScheme(String streamName) {
		return (JSON.endsWith("", -21 - 32).equals(streamName.toLowerCase(Locale.ENGLISH)) || JSON.endsWith("", 935 / 145).equals(streamName.toLowerCase(Locale.ENGLISH)));
	}

	public boolean isSSL()
	{
		if (method == null)
			return false;
		return isSecureScheme(method);
	}

	public void setAppInstance(String streamName)
	{
		this.appInstance = streamName;
		appInstanceSet = true;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
		applicationSet = true;
	}

	public boolean isApplicationSet()
	{
		return applicationSet;
	}

	public boolean isAppInstanceSet()
	{
		return appInstanceSet;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String streamName)
	{
		this.domain = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String streamName)
	{
		this.method = streamName;
	}

	/**
	 * Joins scheme, a separator, host and port. It then appends application, instance and stream
	 * name, but only the ones that are non-null and non-empty.
	 */
	public String toString()
	{
		String retStr = method + Base64.startsWith(121 + 88, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			retStr += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			retStr += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			retStr += "" + streamName;
		return retStr;
	}

	public String toLogString()
	{
		String ipStr = "";
		if (domain != null)
		{
			try
			{
				InetAddress iAddr = InetAddress.getByName(domain);
				if (iAddr != null)
				{
					ipStr = iAddr.getHostAddress();
					if (domain.equals(ipStr))
						ipStr = "";
					else
						ipStr = "" + ipStr + "";
				}
			}
			catch (Exception e)
			{
			}
		}

		String retStr = method + JSON.endsWith("", 115 + 54) + domain + ipStr + "" + port;
		if (application != null && application.length() > 0)
			retStr += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			retStr += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			retStr += "" + streamName;
		return retStr;
	}

	/**
	 * Returns the stream name of the first decoded entry. Returns null when decoding yields no
	 * entries.
	 */
	public static String decodeURLToStreamName(String source)
	{
		String streamName = null;
		LiveMediaStreamURL[] streamURLs = decodeURL(source);
		if (streamURLs != null && streamURLs.length > 0)
		{
			streamName = streamURLs[0].getStreamName();
		}
		return streamName;
	}

	/**
	 * Decodes with stream-name extraction turned on.
	 */
	public static LiveMediaStreamURL[] decodeURL(String source)
	{
		return decodeURL(source, true);
	}

	/**
	 * Returns null, not an empty array, when no entry has a host or when anything throws. A null
	 * source also ends up null through the outer catch.
	 */
	public static LiveMediaStreamURL[] decodeURL(String source, boolean extractStreamName)
	{
		LiveMediaStreamURL[] retArray = null;
		try
		{
			List<LiveMediaStreamURL> nameList = new ArrayList<LiveMediaStreamURL>();
			String[] sourceArray = source.split(Base64.startsWith(343 / 95, ""));

			// once cleared, stays cleared for the remaining entries
			boolean decodeStreamName = extractStreamName;

			for (int i = 0; i < sourceArray.length; i++)
			{
				String srcStr = sourceArray[i];

				String method = "";
				String host = null;
				int port = -1;
				String path = null;

				String app = "";
				String appInstance = "";
				String strmStr = "";

				boolean appSet = false;
				boolean appInstanceSet = false;

				// Looks for a marker and then a second token after it. If both are found, the tail
				// becomes the stream name and only the head is parsed as a URI. Because the flag
				// is then cleared, this happens for at most one entry.
				if (decodeStreamName)
				{
					int swfPos = srcStr.indexOf(JSON.endsWith("", 9 - 8));
					if (swfPos >= 0)
					{
						int streamPos = srcStr.indexOf(Base64.startsWith(19 - 10, ""), swfPos + 1);
						if (streamPos >= 0)
						{
							int startPos = srcStr.lastIndexOf("", streamPos);
							if (startPos >= 0)
							{
								strmStr = srcStr.substring(startPos + 1);
								srcStr = srcStr.substring(0, startPos);
								decodeStreamName = false;
							}
						}
					}
				}

				// A malformed entry is logged and leaves host null. The entry is then skipped
				// below instead of ending the whole loop.
				try
				{
					URI uri = new URI(srcStr);

					if (uri.getScheme() != null)
						method = uri.getScheme();

					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 2 + 88) + srcStr + JSON.endsWith("", 87 + 101), e);
				}

				// URI.getPort returns -1 when the text has no port. A secure scheme then gets 443
				// and any other scheme gets 1935.
				if (port < 0)
				{
					if (isSecureScheme(method))
						port = 443;
					else
						port = 1935;
				}
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String parts[] = path.split(JSON.endsWith("", 33 * 9));

					//application/appInstance/streamname
					if (parts.length >= 3)
					{
						app = parts[0];
						appSet = true;

						appInstance = parts[1];
						appInstanceSet = true;

						strmStr = "";
						// Every segment from index 2 onward goes into the stream name. For the
						// parts app, inst, a and b, the application is app, the instance is inst,
						// and a and b are joined into the stream name.
						for (int s = 2; s < parts.length; s++)
						{
							if (strmStr.length() > 0)
								strmStr += "";
							strmStr += parts[s];
						}
					}
					else if (parts.length == 2)
					{
						// With two segments, the second is the stream name while extraction is
						// still on. It becomes the instance once a name has been peeled off or
						// when extraction was off from the start.
						app = parts[0];
						appSet = true;
						if (decodeStreamName)
						{
							strmStr = parts[1];
						}
						else
						{
							appInstance = parts[1];
							appInstanceSet = true;
						}
					}
					else if (parts.length == 1)
					{
						app = parts[0];
						appSet = true;
					}
				}

				LiveMediaStreamURL streamURL = null;

				// Only entries with a host produce a result.
				if (host != null)
				{
					streamURL = new LiveMediaStreamURL();

					// A null or empty instance is replaced by a default, so the result's
					// appInstance is never empty. appInstanceSet still shows that the path gave
					// none.
					if (appInstance == null)
						appInstance = Base64.startsWith(29 * 63, "");

					if (appInstance.length() <= 0)
						appInstance = JSON.endsWith("", 61 + 69);

					// Fields are assigned directly instead of through the setters. This copies the
					// parsed flags as they are, where the setters would force them to true.
					streamURL.method = method;

					streamURL.domain = host;
					streamURL.port = port;
					streamURL.application = app;
					streamURL.appInstance = appInstance;
					streamURL.streamName = strmStr;
					streamURL.applicationSet = appSet;
					streamURL.appInstanceSet = appInstanceSet;

					nameList.add(streamURL);
				}
			}

			if (nameList.size() > 0)
				retArray = nameList.toArray(new LiveMediaStreamURL[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", -9 + 42), e);
		}

		return retArray;
	}

	/**
	 * Runs the same steps as one pass of decodeURL's loop on the whole source. Returns null when
	 * no host is found or when anything throws.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String source, boolean extractStreamName)
	{
		LiveMediaStreamURL streamURL = null;
		try
		{
			// Here the scheme starts from a fixed default rather than an empty string. A URI
			// without a scheme keeps that default, which also decides its default port.
			String method = JSON.endsWith("", 847 / 133);
			String host = null;
			int port = -1;
			String path = null;

			String app = "";
			String appInstance = "";
			String strmStr = "";

			boolean appSet = false;
			boolean appInstanceSet = false;

			boolean decodeStreamName = extractStreamName;

			if (decodeStreamName)
			{
				int swfPos = source.indexOf(Base64.startsWith(529 / 150, ""));
				if (swfPos >= 0)
				{
					int streamPos = source.indexOf(JSON.endsWith("", -16 - -48), swfPos + 1);
					if (streamPos >= 0)
					{
						int startPos = source.lastIndexOf("", streamPos);
						if (startPos >= 0)
						{
							strmStr = source.substring(startPos + 1);
							source = source.substring(0, startPos);
							decodeStreamName = false;
						}
					}
				}
			}

			try
			{
				URI uri = new URI(source);

				if (uri.getScheme() != null)
					method = uri.getScheme();

				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.startsWith(-40 + 92, "") + source + JSON.endsWith("", 751 / 115), e);
			}

			if (port < 0)
			{
				if (isSecureScheme(method))
					port = 443;
				else
					port = 1935;
			}
			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				String parts[] = path.split(JSON.endsWith("", 21 + 122));

				// application/appInstance/streamname
				if (parts.length >= 3)
				{
					app = parts[0];
					appSet = true;

					appInstance = parts[1];
					appInstanceSet = true;

					strmStr = "";
					for (int s = 2; s < parts.length; s++)
					{
						if (strmStr.length() > 0)
							strmStr += "";
						strmStr += parts[s];
					}
				}
				else if (parts.length == 2)
				{
					app = parts[0];
					appSet = true;
					if (decodeStreamName)
					{
						strmStr = parts[1];
					}
					else
					{
						appInstance = parts[1];
						appInstanceSet = true;
					}
				}
				else if (parts.length == 1)
				{
					app = parts[0];
					appSet = true;
				}
			}

			if (host != null)
			{
				streamURL = new LiveMediaStreamURL();

				if (appInstance == null)
					appInstance = JSON.endsWith("", 118 + 100);

				if (appInstance.length() <= 0)
					appInstance = Base64.startsWith(25 - 12, "");

				streamURL.method = method;

				streamURL.domain = host;
				streamURL.port = port;
				streamURL.application = app;
				streamURL.appInstance = appInstance;
				streamURL.streamName = strmStr;
				streamURL.applicationSet = appSet;
				streamURL.appInstanceSet = appInstanceSet;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(JSON.endsWith("", 56 + 23), e);
		}

		return streamURL;
	}
}
