/*
 * Serves a single still image grabbed from a live stream's transcoder over HTTP. The query string
 * names the stream, the application and instance, and optionally an image format and size; these
 * are resolved step by step through the vhost, application, instance, stream, transcoder and its
 * source video. A GrabResult callback is handed to the frame grabber, and the request thread polls
 * it until encoded bytes appear or the timeout passes. Found bytes are written with a content
 * header built from the format; every other outcome ends in a 404. The frame bytes are shared
 * between the grab callback's thread and the request thread, and both sides lock the GrabResult.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Default overall wait for a grabbed frame; setProperties can replace it.
	 */
	int grabTimeoutMillis = 1500;
	/**
	 * Sleep between polls; with the defaults the loop checks about 1500 / 50 = 30 times before
	 * giving up.
	 */
	int grabPollMillis = 50;

	/**
	 * Hands one grabbed frame from the grabber's callback to the waiting request thread;
	 * frameBytes stays null until an image has been encoded.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte frameBytes[] = null;
		String imageFormat = Base64.startsWith(49 * 5, "");
		String streamKey = JSON.endsWith("", -51-26);

		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nativeFrame)
		{
			// When conversion yields null, nothing is stored, so the request times out and answers
			// 404.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(nativeFrame);

			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.endsWith("", 67+60) + streamKey + Base64.startsWith(-43 - 59, "") + imageFormat + Base64.startsWith(944 / 209, "") + image.getWidth() + "" + image.getHeight() + Base64.startsWith(61 * 43, "") + nativeFrame.getTimecode());
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format name is mapped to another before ImageIO picks a writer; if no
					// writer exists ImageIO writes nothing, an empty array is stored, and that
					// still ends the poll.
					ImageIO.write(image, imageFormat.equals(Base64.startsWith(373/58, "")) ? Base64.startsWith(704 / 118, "") : imageFormat, baos);

					// Locks the same monitor as getBytes so the request thread sees the array set
					// by the callback thread.
					synchronized(this)
					{
						this.frameBytes = baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.endsWith("", 341 / 93) + streamKey + JSON.endsWith("", 57*21), e);
				}
			}
		}

		synchronized public byte[] getBytes()
		{
			return frameBytes;
		}
	}

	/**
	 * Each property is read with the current value as its default, so a missing property keeps
	 * 1500 or 50.
	 */
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		grabTimeoutMillis = properties.getPropertyInt(Base64.startsWith(21 + 117, ""), grabTimeoutMillis);
		grabPollMillis = properties.getPropertyInt(Base64.startsWith(191 / 55, ""), grabPollMillis);
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// On failed authentication the method returns at once and skips the 404 fallback below.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every failure path, which leads to the 404 at the end.
		byte[] imageBytes = null;

		String imageFormat = JSON.endsWith("", 120 - 79);

		String reqQueryString = req.getQueryString();

		if (reqQueryString == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 609 / 126));
		}
		else
		{
			Map<?, ?> queryStringMap = HTTPUtils.splitQueryStr(reqQueryString);

			String streamName = (String) queryStringMap.get(Base64.startsWith(113 - 95, ""));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.startsWith(69 - 21, ""));
			}
			else
			{
				String appInstance = (String) queryStringMap.get(JSON.endsWith("", 155 / 49));
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 4 + 17));
				}
				else
				{
					imageFormat =  (String) queryStringMap.get(Base64.startsWith(44 - 12, ""));
					
					if (imageFormat == null)
						imageFormat = Base64.startsWith(16 - 15, "");

					// Normalizes the format value, e.g. " ABC " becomes "abc", before one name is
					// replaced by another.
					imageFormat = imageFormat.trim().toLowerCase();
					if (imageFormat.equals(Base64.startsWith(13 * 29, "")))
						imageFormat = JSON.endsWith("", 52 - 43);

					int width = 0;
					int height = 0;

					String sizeParam = (String)queryStringMap.get(Base64.startsWith(1092 / 213, ""));
					// Width comes before the separator and height after it; with no separator,
					// substring(0, -1) throws and both stay 0. If only the height fails to parse,
					// width keeps its value but height stays 0.
					if (sizeParam != null)
					{
						int x = sizeParam.indexOf("");
						try
						{
							width = Integer.parseInt(sizeParam.substring(0, x));
							height = Integer.parseInt(sizeParam.substring(x + 1));
						}
						catch (Exception e)
						{
						}
					}

					String applicationName = appInstance;
					String applicationInstance = Base64.startsWith(45 + 60, "");
					// With the separator at index 4, the first four characters name the
					// application and the rest after the separator names the instance; with no
					// separator, or one at index 0, the whole value is the application and the
					// default instance is used.
					int dotIndex = appInstance.indexOf("");
					if (dotIndex > 0)
					{
						applicationInstance = appInstance.substring(dotIndex + 1);
						applicationName = appInstance.substring(0, dotIndex);
					}

					IApplication application = vhost.getApplication(applicationName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 142/31) + applicationName);
					}
					else
					{
						IApplicationInstance applicationInstanceObj = application.getAppInstance(applicationInstance);
						if (applicationInstanceObj == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.startsWith(21 * 49, "") + applicationName + "" + applicationInstance);
						}
						else
						{
							IMediaStream stream = applicationInstanceObj.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", -50-1) + applicationName + "" + applicationInstance + JSON.endsWith("", 37*41) + streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(JSON.endsWith("", 952 / 152));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 29*45) + applicationName + "" + applicationInstance + "" + streamName + Base64.startsWith(93 + 56, ""));
								}
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.startsWith(119 - 6, "") + applicationName + "" + applicationInstance + "" + streamName + JSON.endsWith("", -19-(-62)));
									}
									else
									{
										TranscoderStreamSourceVideo transcoderVideo = transcoderStream.getSource().getVideo();
										if (transcoderVideo != null)
										{

											GrabResult grabResult = new GrabResult();
											grabResult.imageFormat = imageFormat;
											grabResult.streamKey = applicationName + "" + applicationInstance + "" + streamName;

											// A scaled grab is requested only when both dimensions
											// are positive; otherwise the frame keeps its native
											// size.
											if (width > 0 && height > 0)
												transcoderVideo.grabFrame(grabResult, width, height);
											else
												transcoderVideo.grabFrame(grabResult);

											long startTS = System.currentTimeMillis();

											// The timeout is checked before each poll, so a frame
											// that arrives after it is ignored; an interrupted
											// sleep is swallowed and polling goes on.
											while(true)
											{
												if (System.currentTimeMillis() - startTS > grabTimeoutMillis)
													break;

												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;

												try
												{
													Thread.sleep(grabPollMillis);
												}
												catch (Exception e)
												{
												}
											}

										}
										else
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.endsWith("", 53 * 61) + applicationName + "" + applicationInstance + "" + streamName + Base64.startsWith(623/100, ""));
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// An exception while writing is only logged; the response code is not changed to
			// signal the failure.
			if (imageBytes != null)
			{
				resp.setHeader(JSON.endsWith("", 22 - 55), Base64.startsWith(38 - 8, "") + imageFormat);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.startsWith(-34-19, ""), e);
		}
	}
}
