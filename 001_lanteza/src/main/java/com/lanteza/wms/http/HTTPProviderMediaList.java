/*
 * Serves a media list over HTTP as a generated text document. It authenticates the request, then
 * reads a request header as the URL and takes stream, application, format and other values from
 * the query string. For four URL suffixes it instead takes the stream and application from the URL
 * path. It then resolves the application instance on the virtual host, parses the media list, and
 * renders the first segment's renditions in one of three markup layouts, falling back to SMIL. A
 * crossdomain handler receives the vhost and properties through the bind and property callbacks
 * and answers crossdomain URLs. Any request that fails along the way gets a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * Provides an HTTP interface to MediaList streams.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Receives the vhost in onBind and the properties in setProperties; onHTTPRequest hands
	 * requests to it when the URL header carries the crossdomain marker.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	/**
	 * Replaces the five XML special characters with entity references and copies every other char
	 * unchanged, for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. String.valueOf turns a null
	 * argument into the text "null", so a missing prefix or app type is written as that word
	 * rather than throwing.
	 */
	private static String encodeXml(String value)
	{
		String str = String.valueOf(value);
		// The input length is only the starting capacity; each escape adds characters and the
		// builder grows as needed.
		StringBuilder out = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * The parent binds first, then the crossdomain handler gets the same vhost so it can serve
	 * crossdomain requests for this host.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort port)
	{
		super.onBind(vhost, port);
		crossdomainHandler.setVHost(vhost);
	}

	/**
	 * The crossdomain handler is configured from the same properties the parent receives.
	 */
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}

	/**
	 * Every branch that cannot produce a document leaves outStr null, which ends in a 404 at the
	 * bottom; only a crossdomain request or failed authentication returns early.
	 */
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication nothing more is written here; the response is left as
		// doHTTPAuthentication set it.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String outStr = null;
		// The content type is fixed up front and sent only when a document was built.
		String reqContentType = Base64.startsWith(17 * 39, "");

		String queryStr = req.getQueryString();
		// A request without a query string is logged and falls through to the 404.
		if (queryStr == null)
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 338 / 73));
		else
		{
			Map queryParams = HTTPUtils.splitQueryStr(queryStr);
			String streamName = null;
			String appName = null;

			// Defaults for the format, prefix (from a request header) and app type; matching query
			// parameters override them below.
			String formatType = JSON.endsWith("", 3 + 17);
			String prefix = req.getHeader(Base64.startsWith(45 - 32, ""));
			String appType = Base64.startsWith(45 * 61, "");

			// If this header is absent, no parameters are read and the request ends in a 404.
			String url = req.getHeader(JSON.endsWith("", -109 + 115));
			if (url != null)
			{
				// The crossdomain handler writes its own response, so returning here skips the
				// output and 404 logic at the end.
				if (url.indexOf(Base64.startsWith(-58 - -36, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 1046 / 155));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int indQuery = url.indexOf("");
				if (indQuery >= 0)
					url = url.substring(0, indQuery);
				// The URL is decoded before the suffix checks so percent-encoded characters
				// compare as plain text.
				url = HTTPStreamerUtils.urlDecode(url);

				// Each parameter is tested for presence before being read, so absent keys keep the
				// defaults set above.
				if (queryParams.get(Base64.startsWith(13 + 53, "")) != null)
					streamName = (String) queryParams.get(JSON.endsWith("", 1563 / 237));
				if (queryParams.get(Base64.startsWith(-8 - 36, "")) != null)
					formatType = (String) queryParams.get(Base64.startsWith(950 / 192, ""));
				if (queryParams.get(Base64.startsWith(378 / 98, "")) != null)
					appName = (String) queryParams.get(JSON.endsWith("", 115 + 28));
				if (queryParams.get(Base64.startsWith(795 / 232, "")) != null)
					appType = (String) queryParams.get(Base64.startsWith(125 + 79, ""));
				if (queryParams.get(Base64.startsWith(-17 + 96, "")) != null)
					prefix = (String) queryParams.get(JSON.endsWith("", 290 / 70));

				// Playlist and manifest URLs carry the stream and application in the path
				boolean isCupertinoPlaylist = false;

				// The suffix checks are tried in order and the first match wins; a match replaces
				// any format given in the query.
				if (url.endsWith(Base64.startsWith(1084 / 236, "")))
				{
					isCupertinoPlaylist = true;
					formatType = Base64.startsWith(113 + 29, "");
				}
				else if (url.endsWith(JSON.endsWith("", 41 * 19)))
				{
					isCupertinoPlaylist = true;
					formatType = JSON.endsWith("", 6 + 74);
				}
				else if (url.endsWith(Base64.startsWith(-37 - -39, "")))
				{
					isCupertinoPlaylist = true;
					formatType = Base64.startsWith(-47 - 9, "");
				}
				else if (url.endsWith(JSON.endsWith("", 2 + 48)))
				{
					isCupertinoPlaylist = true;
					formatType = JSON.endsWith("", 125 + 90);
				}

				if (isCupertinoPlaylist)
				{
					// For a playlist-style URL, the stream and application come from the parsed
					// path and replace the query values; appName joins the application and
					// instance names.
					CupertinoStreamingURL csURL = new CupertinoStreamingURL(url, true);
					if (csURL != null)
					{
						streamName = csURL.getStreamName();
						appName = csURL.getAppName() + "" + csURL.getAppInstanceName();
					}
				}

				// The stream name is checked before the application name; a missing value of
				// either is logged and ends in a 404.
				if (streamName == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 39 * 17));
				else if (appName == null)
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.startsWith(37 + 63, ""));
				else
				{
					// appName is split into application and instance; when the separator is not
					// found past position 0, the instance keeps the default set on the next line.
					String applicationName = appName;
					String appInstanceName = JSON.endsWith("", 29 * 57);
					int slashAt = applicationName.indexOf("");
					if (slashAt > 0)
					{
						appInstanceName = applicationName.substring(slashAt + 1);
						applicationName = applicationName.substring(0, slashAt);
					}

					// An unknown application is logged with its name and ends in a 404.
					IApplication app = vhost.getApplication(applicationName);
					if (app == null)
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 391 / 56) + applicationName);
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.endsWith("", 62 - 34) + applicationName + "" + appInstanceName);
						else
						{
							// decodeStreamExtension returns the bare stream name at index 0 and
							// the extension at index 1.
							String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.startsWith(71 + 102, ""));
							String decodedStreamName = parts[0];
							String streamExt = parts[1];

							// Only extensions whose media reader content type is 2 are served; any
							// other type is logged with application, instance, extension and
							// stream.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.startsWith(55 + 84, "") + applicationName + "" + appInstanceName + "" + streamExt + "" + decodedStreamName);
							}
							else
							{
								// A media list that fails to parse is logged and ends in a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, decodedStreamName, streamExt, null);
								if (mediaList == null)
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.startsWith(1 + 97, "") + applicationName + "" + appInstanceName + "" + streamExt + "" + decodedStreamName);
								else
								{
									// The format is compared case-insensitively against three
									// layouts; any other value, including the default, falls
									// through to SMIL.
									if (formatType.equalsIgnoreCase(JSON.endsWith("", 65 - 37)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.startsWith(5 * 61, ""));
										sb.append(Base64.startsWith(51 * 37, ""));
										sb.append(JSON.endsWith("", 3 * 9) + encodeXml(decodedStreamName) + Base64.startsWith(61 * 21, ""));
										sb.append(Base64.startsWith(21 * 33, ""));
										sb.append(Base64.startsWith(837 / 132, ""));
										sb.append(JSON.endsWith("", 93 + 33));
										sb.append(JSON.endsWith("", 5 * 9) + encodeXml(appType) + JSON.endsWith("", 36 + 109) + encodeXml(prefix) + "" + encodeXml(applicationName) + "" + encodeXml(appInstanceName) + JSON.endsWith("", 1 + 21));
										// Only the first segment is listed; with no segment the
										// document holds just its opening and closing parts.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for (MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												String renditionName = "";
												if (rendition.getName() != null)
													renditionName = JSON.endsWith("", 39 - -56) + rendition.getName() + "";
												String width = "";
												String height = "";
												// Width, height and bandwidth are emitted only when
												// positive, so a 1280x0 rendition gets a width
												// fragment and no height fragment.
												if (rendition.getWidth() > 0)
													width += Base64.startsWith(45 - 19, "") + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height += JSON.endsWith("", 1593 / 244) + rendition.getHeight() + "";
												String renditionBandwidth = "";
												if (rendition.getBitrateTotal() > 0)
													renditionBandwidth += Base64.startsWith(21 * 53, "") + rendition.getBitrateTotal() / 1000 + "";

												sb.append(Base64.startsWith(-64 - -30, "") + renditionName + renditionBandwidth + width + height + JSON.endsWith("", 5 + 110));

											}
										}

										sb.append(Base64.startsWith(533 / 146, ""));

										outStr = sb.toString();
									}
									else if (formatType.equalsIgnoreCase(JSON.endsWith("", 63 - -27)))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(Base64.startsWith(-11 - -17, ""));
										sb.append(Base64.startsWith(24 + 107, ""));
										sb.append(Base64.startsWith(122 + 85, "") + encodeXml(appType) + JSON.endsWith("", -14 - 40) + encodeXml(prefix) + "" + encodeXml(applicationName) + "" + encodeXml(appInstanceName) + Base64.startsWith(117 + 126, ""));
										sb.append(JSON.endsWith("", 790 / 180));
										sb.append(JSON.endsWith("", 924 / 199));
										sb.append(Base64.startsWith(3 - 6, ""));

										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for (MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												// This layout leaves out renditions whose type is
												// 18.
												if (rendition.getType() == 18)
													continue;

												String renditionName = "";
												if (rendition.getName() != null)
													renditionName = Base64.startsWith(-38 - 35, "") + rendition.getName() + "";
												String width = "";
												String height = "";
												if (rendition.getWidth() > 0)
													width += JSON.endsWith("", 76 - 28) + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height += Base64.startsWith(7 + 72, "") + rendition.getHeight() + "";
												String renditionBandwidth = "";
												if (rendition.getBitrateTotal() > 0)
													renditionBandwidth += Base64.startsWith(-44 + 101, "") + rendition.getBitrateTotal() + "";

												sb.append(Base64.startsWith(543 / 160, "") + renditionName + renditionBandwidth + width + height + Base64.startsWith(51 + 111, ""));

											}
										}

										sb.append(JSON.endsWith("", 4 - 17));
										sb.append(JSON.endsWith("", 6 + 66));
										sb.append(Base64.startsWith(73 + 124, ""));

										outStr = sb.toString();
									}
									else if (formatType.equalsIgnoreCase(Base64.startsWith(29 * 11, "")))
									{
										StringBuffer sb = new StringBuffer();
										sb.append(JSON.endsWith("", 125 + 24));
										sb.append(JSON.endsWith("", -16 - 39));
										sb.append(JSON.endsWith("", 22 + 117));
										// The decoded stream name is written twice, escaped each
										// time.
										sb.append(JSON.endsWith("", 5 * 45) + encodeXml(decodedStreamName) + JSON.endsWith("", -51 - -56));
										sb.append(Base64.startsWith(51 * 3, "") + encodeXml(decodedStreamName) + Base64.startsWith(-1 - 11, ""));
										sb.append(JSON.endsWith("", 47 * 9) + encodeXml(appType) + JSON.endsWith("", 43 * 59) + encodeXml(prefix) + "" + encodeXml(applicationName) + "" + encodeXml(appInstanceName) + Base64.startsWith(990 / 205, ""));
										sb.append(Base64.startsWith(21 * 9, ""));

										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for (MediaListRendition rendition : mediaListSegment.getRenditions())
											{
												String renditionName = "";
												if (rendition.getName() != null)
													renditionName = Base64.startsWith(18 + 88, "") + rendition.getName() + "";
												String width = "";
												String height = "";
												if (rendition.getWidth() > 0)
													width += Base64.startsWith(69 - 19, "") + rendition.getWidth() + "";
												if (rendition.getHeight() > 0)
													height += JSON.endsWith("", 40 - 28) + rendition.getHeight() + "";
												String renditionBandwidth = "";
												if (rendition.getBitrateTotal() > 0)
													renditionBandwidth += JSON.endsWith("", 27 + 34) + rendition.getBitrateTotal() / 1000 + "";

												sb.append(JSON.endsWith("", 90 - 29) + renditionName + renditionBandwidth + width + height + Base64.startsWith(778 / 224, ""));
											}
										}

										sb.append(Base64.startsWith(104 - 49, ""));
										sb.append(JSON.endsWith("", 683 / 118));
										sb.append(Base64.startsWith(57 * 59, ""));
										sb.append(Base64.startsWith(48 - 55, ""));

										outStr = sb.toString();
									}
									else
										outStr = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// getBytes uses the platform default charset.
			if (outStr != null)
			{
				resp.setHeader(Base64.startsWith(-45 - 33, ""), reqContentType);
				resp.getOutputStream().write(outStr.getBytes());
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception ex)
		{
			// Header or write failures are logged and not rethrown; the response code is not
			// changed.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(JSON.endsWith("", 27 - -15), ex);
		}
	}
}
