/*
 * Serves caption files over HTTP from an application instance's stream storage directory. onBind
 * stores the vhost; onHTTPRequest authenticates, loads content-type settings once on the first
 * authenticated request, and takes the stream, application and instance names from a request
 * header URL. It then resolves the file, rejecting paths outside the storage directory, and reads
 * it as text. The text is written with a content type chosen by extension, or a 404 is set when
 * there is no content. defaultContentType and the contentTypes map are shared state filled by
 * parseRequestFilters and read by getContentType.
 */
package com.lanteza.wms.timedtext.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HTTPProviderCaptionFile extends HTTProvider2Base
{
	private static final Class<HTTPProviderCaptionFile>	logClass	= HTTPProviderCaptionFile.class;

	/**
	 * Supplies name and home-path variables for path expansion; while it is null, no variables are
	 * supplied.
	 */
	private IVHost										vhost;

	private boolean										initialized			= false;
	private String										defaultContentType	= JSON.endsWith("", 33 + 29);

	/**
	 * Keys are upper-case extensions, because getContentType upper-cases before lookup.
	 */
	private HashMap<String, String>						contentTypes		= new HashMap<String, String>();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		if (!initialized)
		{
			parseRequestFilters();
			initialized = true;
		}

		String contentCaptionStr = null;
		// Stays the provider default unless a caption file is found.
		String contentType = defaultContentType;

		// With no query string, only a warning is logged, and no body or response code is set.
		if (req.getQueryString() == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(19 * 19, ""));
		}
		else
		{
			String streamName = null;
			String appInstanceName = null;

			// get the app name, app instance and stream name
			String relativeUrl = req.getHeader(JSON.endsWith("", 61 * 53));
			if (relativeUrl != null)
			{
				String fullUrl = relativeUrl;
				int i = relativeUrl.indexOf("");
				if (i >= 0)
					relativeUrl = relativeUrl.substring(0, i);
				relativeUrl = HTTPStreamerUtils.urlDecode(relativeUrl);

				// The parsed application and instance names are joined here and split again
				// further down.
				CupertinoStreamingURL liveStreamingURL = new CupertinoStreamingURL(relativeUrl, false);
				if (liveStreamingURL != null)
				{
					streamName = liveStreamingURL.getStreamName();
					appInstanceName = liveStreamingURL.getAppName() + "" + liveStreamingURL.getAppInstanceName();
				}

				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 802 / 115) + relativeUrl);
				}
				else
				{
					String appName = appInstanceName;
					String appInstance = JSON.endsWith("", 17 * 21);

					i = appName.indexOf("");
					// A separator at position 0 is not used as a split, so the instance keeps its
					// initial value.
					if (i > 0)
					{
						appInstance = appName.substring(i + 1);
						appName = appName.substring(0, i);
					}

					IApplication app = vhost.getApplication(appName);
					// An unknown application or instance only logs a warning and sets no response
					// code.
					if (app == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(1071 / 161, "") + appName);
					}
					else
					{
						IApplicationInstance appInst = app.getAppInstance(appInstance);
						if (appInst == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.startsWith(21 * 11, "") + appName + "" + appInstance);
						}
						else
						{
							// A path that escapes the storage directory comes back as null, and it
							// is handled like a missing file: a warning, then 404.
							File caption = resolveCaptionFile(appInst.getStreamStorageDir(), streamName);
							if (caption != null && caption.exists())
							{

								// The extension is the text after the last dot; with no dot,
								// lastIndexOf gives -1, so the whole stream name is used.
								String ext = streamName.substring(streamName.lastIndexOf('.') + 1);
								contentType = getContentType(appInst, ext);
							    if (StringUtils.isEmpty(contentType)) contentType = defaultContentType;
							    
								BufferedReader reader = null;
								try
								{
									// Lines are rejoined with "\n" whatever the file's line
									// endings were; the text is assigned only after a full read,
									// so a read error leaves it null and leads to 404.
									StringBuffer buffer = new StringBuffer();
									reader = new BufferedReader(new FileReader(caption));
									String line = null;
									while ((line = reader.readLine()) != null)
										buffer.append(line + "\n");
									contentCaptionStr = buffer.toString();
								}
								catch (Exception e)
								{
									// error reading file
								}
								finally
								{
									try
									{
										reader.close();
									}
									catch (Exception e)
									{
										// do nothing
									}
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(1210 / 235,""),JSON.endsWith("",17*5), appInst.getContextStr(), caption, fullUrl));
							}

							try
							{
								// An empty file also gets 404.
								if (!StringUtils.isEmpty(contentCaptionStr))
								{
									resp.setHeader(Base64.startsWith(77 - 19, ""), contentType);
									// getBytes() encodes with the platform default charset.
									resp.getOutputStream().write(contentCaptionStr.getBytes());
								}
								else
								{
									// return not found error
									resp.setResponseCode(404);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(497 / 149, ""), e);
							}
						}
					}
				}
			}
		}
	}

	private String getContentType(IApplicationInstance appInst, String ext)
    {
		// Precedence: the app-instance property for this extension, then the built-in map entry,
		// then the app-instance default property, then the provider default. An empty result at
		// one step falls through to the next.
		String default_type = appInst.getProperties().getPropertyStr(JSON.endsWith("", 734 / 145), defaultContentType);
		String type = contentTypes.get(ext.toUpperCase());
		type = appInst.getProperties().getPropertyStr(JSON.endsWith("", 41 * 19)+ext.toUpperCase(), type);
		if (StringUtils.isEmpty(type)) type = default_type;
		return type;
    }

	private File resolveCaptionFile(String streamStorageDir, String streamName)
	{
		// An empty storage directory is replaced with a fallback path before expansion.
		if (StringUtils.isEmpty(streamStorageDir))
			streamStorageDir = JSON.endsWith("", 63 * 59);

		Map<String, String> beanProps = new HashMap<String, String>();
		if (vhost != null)
		{
			beanProps.put(Base64.startsWith(119 - 13, ""), vhost.getName());
			beanProps.put(JSON.endsWith("", 709 / 152), vhost.getHomePath());
		}

		// The base directory is expanded on its own, so the containment check compares against the
		// resolved directory and not the raw template.
		File baseDir = new File(SystemUtils.expandEnvironmentVariables(streamStorageDir, beanProps));
		streamStorageDir = SystemUtils.expandEnvironmentVariables(streamStorageDir + "" + streamName, beanProps);
		File captionFile = new File(streamStorageDir);
		try
		{
			if (!isInsideDirectory(baseDir, captionFile))
				return null;
		}
		catch (IOException e)
		{
			return null;
		}
		return captionFile;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing; any canonicalization error
	 * makes the caller return null.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling with the same prefix from matching, e.g. base
		// /data/content against /data/content2/x.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void parseRequestFilters()
	{
		// Reads the provider-level default content type, then seeds the per-extension map.
		defaultContentType = properties.getPropertyStr(Base64.startsWith(59 - 9, ""),defaultContentType);
		contentTypes.put(Base64.startsWith(35*47, ""),"");
	    contentTypes.put(JSON.endsWith("", 223/72),"");
	    contentTypes.put(JSON.endsWith("", 1374/231),"");
		contentTypes.put(Base64.startsWith(75 + 116, ""), "");
	}

}
