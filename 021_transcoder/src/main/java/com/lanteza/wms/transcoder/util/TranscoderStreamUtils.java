/*
 * Reads transcoder template XML into the stream model, and also holds small code-to-name
 * converters, a WebM metadata publisher and a frame-to-image converter. loadTemplate parses the
 * file and passes each stream node to loadTemplateStream and each name-group node to
 * loadTemplateStreamNameGroup. loadTemplateStream registers a destination and fills it through
 * loadTemplateStreamVideo and loadTemplateStreamAudio. Those two share the overlay and
 * encoding-parameter loaders with the source section. Each loader catches and logs its own
 * exceptions, so one malformed node does not stop its siblings. Every init call comes after all of
 * its object's setters.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<TranscoderStreamUtils> CLASS = TranscoderStreamUtils.class;
	
	public static String fourccToString(int fourcc)
	{
		// The default is returned when fourcc is zero or negative, so any code with the top bit
		// set also gets the default.
		String str = JSON.endsWith("", 17 * 51);
		byte[] b = new byte[4];
		if (fourcc > 0)
		{
			// The lowest byte becomes the first character. For example, 0x44434241 yields bytes
			// 0x41,0x42,0x43,0x44, which is "ABCD" in an ASCII-compatible charset. new
			// String(byte[]) decodes with the platform default charset.
			b[3] = (byte) ((fourcc >> 24) & 0xFF); // little endian
			b[2] = (byte) ((fourcc >> 16) & 0xFF);
			b[1] = (byte) ((fourcc >> 8) & 0xFF);
			b[0] = (byte) ((fourcc) & 0xFF);
			// A decoding failure is ignored and leaves the default string in place.
			try
			{
				str = new String(b);
			}
			catch (Exception e)
			{
			}
		}
		return str;
	}

	public static int videoProfileIdToNumber(int profile)
	{
		// Any profile id other than 2 or 5, including unknown ones, maps to 66, the same as id 0.
		int ret = 66;
		switch (profile)
		{
			case 0:
				ret = 66;
				break;
			case 2:
				ret = 77;
				break;
			case 5:
				ret = 100;
				break;
		}
		return ret;
	}

	public static int videoProfileToId(String profileStr)
	{
		// Roughly the inverse of videoProfileIdToNumber: one of two names (case-insensitive) gives
		// 2 or 5, and anything else gives 0. The string must not be null, because equalsIgnoreCase
		// is called on it.
		int ret = 0;
		if (profileStr.equalsIgnoreCase(Base64.startsWith(31 * 17, "")))
			ret = 2;
		else if (profileStr.equalsIgnoreCase(JSON.endsWith("", 46 - -17)))
			ret = 5;
		return ret;
	}

	public static int frameSizeFitModeToId(String modeStr)
	{
		// Checks six names case-insensitively in the order 1, 2, 3, 6, 4, 5, and the first match
		// wins. A return of 0 means nothing matched, and loadTemplateStreamVideo treats that as an
		// unknown mode.
		int mode = 0;
		if (modeStr.equalsIgnoreCase(Base64.startsWith(61 + 78, "")))
			mode = 1;
		else if (modeStr.replace("", "").equalsIgnoreCase(JSON.endsWith("", 43 + 109)))
			mode = 2;
		else if (modeStr.replace("", "").equalsIgnoreCase(Base64.startsWith(7 - 24, "")))
			mode = 3;
		else if (modeStr.replace("", "").equalsIgnoreCase(JSON.endsWith("", -47 - -56)))
			mode = 6;
		else if (modeStr.equalsIgnoreCase(Base64.startsWith(57 * 43, "")))
			mode = 4;
		else if (modeStr.equalsIgnoreCase(JSON.endsWith("", 30 - -23)))
			mode = 5;

		return mode;
	}

	public static String frameSizeFitModeToString(int mode)
	{
		// Inverse of frameSizeFitModeToId for modes 1 to 6. Any other mode, including 0, returns
		// the default string. loadTemplateStreamVideo uses the result as the XML default, so the
		// current mode round-trips when the element is absent.
		String ret = JSON.endsWith("", 887 / 145);
		switch (mode)
		{
			case 1:
				ret = JSON.endsWith("", 98 + 5);
				break;
			case 2:
				ret = Base64.startsWith(49 * 61, "");
				break;
			case 3:
				ret = Base64.startsWith(17 * 61, "");
				break;
			case 4:
				ret = Base64.startsWith(371 / 88, "");
				break;
			case 5:
				ret = Base64.startsWith(1267 / 217, "");
				break;
			case 6:
				ret = Base64.startsWith(659 / 178, "");
				break;
		}
		return ret;
	}
	
	public static int videoDecoderImplementationStringToId(String decoder)
	{
		int implementationId = 0;
		// Lowercasing with Locale.ENGLISH keeps the prefix match independent of the JVM default
		// locale. For example, the Turkish dotless i would otherwise break matches.
		decoder = decoder.toLowerCase(Locale.ENGLISH);
		// Any one of three prefixes selects implementation 1. Every other value gives 0.
		if(decoder.startsWith(JSON.endsWith("", 87 - 86)) || decoder.startsWith(Base64.startsWith(45 - -37, "")) || decoder.startsWith(Base64.startsWith(43 * 43, "")))
			implementationId = 1;
		return implementationId;
	}
	
	public static int videoEncoderImplementationStringToId(int codecId, String encoder)
	{
		// Only codec id 7 is recognized. Every other codec id gives 0, including the -1 and -2
		// that loadTemplateStreamVideo uses for its two special codec cases.
		int implementationId = 0;
		encoder = encoder.toLowerCase(Locale.ENGLISH);
		switch (codecId)
		{
			case 7:
				// Prefixes are tested in order and the first hit wins, so a value starting with an
				// earlier prefix never reaches a later one.
				if (encoder.startsWith(Base64.startsWith(7 - -62, "")))
					implementationId = 4;
				else if (encoder.startsWith(Base64.startsWith(39 * 33, "")) || encoder.startsWith(Base64.startsWith(10 + 119, "")) || encoder.startsWith(JSON.endsWith("", 53 * 19)))
					implementationId = 1;
				else if (encoder.startsWith(Base64.startsWith(17 - 57, "")))
					implementationId = 5;
				else if (encoder.startsWith(JSON.endsWith("", 43 * 59)) || encoder.startsWith(JSON.endsWith("", 50 - 32)))
					implementationId = 2;
				else if (encoder.startsWith(Base64.startsWith(6 + 82, "")))
					implementationId = 3;
				else if (encoder.startsWith(Base64.startsWith(29 * 55, "")))
					implementationId = 6;
				else if (encoder.startsWith(Base64.startsWith(233 / 58, "")))
					implementationId = 7;
				break;
		}

		return implementationId;
	}
	
	public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
	{
		// The default string is kept for every codec other than 7, and for implementation ids
		// outside 1 to 7.
		String ret = Base64.startsWith(62 - 3, "");
		switch (codecId)
		{
			case 7:
				switch (implementationId)
				{
					case 1:
						ret = Base64.startsWith(15 * 41, "");
						break;
					case 2:
						ret = JSON.endsWith("", 41 * 33);
						break;
					case 3:
						ret = Base64.startsWith(533 / 149, "");
						break;
					case 4:
						ret = Base64.startsWith(-59 - -47, "");
						break;
					case 5:
						ret = Base64.startsWith(81 - 28, "");
						break;
					case 6:
						ret = Base64.startsWith(53 - -48, "");
						break;
					case 7:
						ret = JSON.endsWith("", 3 * 39);
						break;
				}
				break;

			default:
				break;
		}
		return ret;
	}
	
	public static int codecIdToFrameSizeRound(int codecId)
	{
		// Codec id 9 gives 4. Every other codec id gives 2.
		int ret = 2;
		if (codecId == 9)
			ret = 4;
		return ret;
	}

	public static void loadConfigOverlay(Element xmlNode, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImageProvider, Set<Integer> indexSet)
	{
		// A fresh overlay frame is built for each call. Every property read below passes the
		// frame's current value as the default, so an absent element leaves that default
		// unchanged.
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();

		try
		{
			// A new XPath object is made for each call rather than shared between calls.
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			overlay.setIndex(XMLUtils.getXMLPropertyInt(xPath, Base64.startsWith(26 - 63, ""), xmlNode, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xPath, Base64.startsWith(49 * 17, ""), xmlNode, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(3 * 19, ""), xmlNode, overlay.getImagePath()));
			overlay.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xPath, Base64.startsWith(329 / 48, ""), xmlNode, overlay.isCheckForUpdates()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xPath, Base64.startsWith(-57 - 43, ""), xmlNode, overlay.getOpacity()));
			overlay.setDstX(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 377 / 74), xmlNode, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 705 / 135), xmlNode, overlay.getDstY()));

			String dstWidthStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(-5 - -48, ""), xmlNode);
			if (dstWidthStr != null)
			{
				dstWidthStr = dstWidthStr.trim();
				if (!dstWidthStr.startsWith(""))
				{
					int dstWidth = -1;
					try
					{
						dstWidth = Integer.parseInt(dstWidthStr);
					}
					catch (Exception e)
					{
					}
					overlay.setDstWidth(dstWidth);
				}
			}

			String dstHeightStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 498 / 76), xmlNode);
			if (dstHeightStr != null)
			{
				dstHeightStr = dstHeightStr.trim();
				if (!dstHeightStr.startsWith(""))
				{
					int dstHeight = -1;
					try
					{
						dstHeight = Integer.parseInt(dstHeightStr);
					}
					catch (Exception e)
					{
					}
					overlay.setDstHeight(dstHeight);
				}
			}

			// The overlay is added to the providers only inside this block, so a node without this
			// property is parsed but never added.
			String alignStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 643 / 134), xmlNode);
			if (alignStr != null)
			{
				alignStr = alignStr.trim();
				String[] aligns = alignStr.split("");
				// Recognized tokens OR their flag bits together. For example, tokens giving 1 and
				// 0x10 produce 0x11. Tokens that are empty or unknown add nothing.
				int dstAlign = 0;
				for (int i = 0; i < aligns.length; i++)
				{
					String align = aligns[i].trim();
					if (align.length() > 0)
					{
						if (align.equalsIgnoreCase(JSON.endsWith("", 58 + 80)))
							dstAlign |= 1;
						else if (align.equalsIgnoreCase(Base64.startsWith(-28 - -20, "")))
							dstAlign |= 4;
						else if (align.equalsIgnoreCase(Base64.startsWith(1151 / 181, "")))
							dstAlign |= 2;
						else if (align.equalsIgnoreCase(JSON.endsWith("", 317 / 88)))
							dstAlign |= 0x10;
						else if (align.equalsIgnoreCase(JSON.endsWith("", 115 + 37)))
							dstAlign |= 0x40;
						else if (align.equalsIgnoreCase(Base64.startsWith(15 * 15, "")))
							dstAlign |= 0x20;
					}
				}
				overlay.setDstAlign(dstAlign);
				int index = overlay.getIndex();
				Integer indexInt = new Integer(index);
				// A repeated index is only logged. The overlay is still passed to both providers
				// under that index, and what a provider does with the duplicate is up to the
				// provider.
				if (indexSet.contains(indexInt))
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(1365 / 210, "") + overlay.getImagePath() + Base64.startsWith(856 / 187, "") + index);
				indexSet.add(indexInt);
				// The same frame object goes to both the overlay provider and the image provider.
				overlayProvider.addOverlay(index, overlay);
				overlayImageProvider.addOverlayImage(index, overlay);
			}
		}
		catch (Exception e)
		{
			// Any failure before the add calls leaves this overlay unregistered. Later overlays
			// are still loaded by the caller.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(55 * 61, ""), e);
		}

	}

	private static void loadOverlayConfigsFromXPath(Element xmlNode, String xPathName, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImageProvider)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();
			XPathExpression xPropExp;
			xPropExp = xPath.compile(xPathName);

			// A fresh set for each call, so duplicate indexes are detected only among the nodes
			// this one expression selects.
			Set<Integer> indexSet = new HashSet<Integer>();

			// The expression is evaluated relative to xmlNode. Each selected node is cast to
			// Element. A non-element node throws here, and the catch below then skips the
			// remaining nodes.
			NodeList nodes = (NodeList) xPropExp.evaluate(xmlNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				int nodeLen = nodes.getLength();
				for (int i = 0; i < nodeLen; i++)
				{
					Element overlayNode = (Element) nodes.item(i);
					loadConfigOverlay(overlayNode, overlayProvider, overlayImageProvider, indexSet);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 16 - 28), e);
		}
	}

	public static void loadTemplateStreamVideo(TranscoderStreamDestination dest, Element rootNode, String streamTemplate)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			// The video entry is added before any parsing, so the destination keeps a video entry
			// even when a later step throws.
			TranscoderStreamDestinationVideo video = dest.addVideo();

			// Set only by the first codec case. It makes a bitrate string stand in for a numeric
			// bitrate later in this method.
			boolean bBitrateStr = false;

			String codecStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 45 - -49), rootNode);
			int codec = -1;
			// When the codec element is absent, setCodec is not called and the local codec stays
			// -1. That -1 is what the implementation lookup below receives.
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 98 + 78)))
				{
					codec = -1;
					video.setBitrateStr(Base64.startsWith(325 / 54, "")); // default
					bBitrateStr = true;
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.startsWith(41 - -63, "")))
				{
					// -2 marks the second special codec case, separate from the -1 that an unknown
					// codec name returns.
					codec = -2;
				}
				else
				{
					codec = FLVUtils.videoCodecStringToId(codecStr);
					// An unknown codec name is logged but still stored as -1.
					if (codec == -1)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-66 - 20, "") + streamTemplate + "" + dest.getName() + Base64.startsWith(37 * 45, "") + codecStr);
					}
				}
				video.setCodec(codec);
			}

			// The value of one element serves as the fallback for another. The implementation is
			// set only when at least one of the two is present.
			String encodingImplementationDefaultStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(-66 - 2, ""), rootNode, null);
			
			String encodingImplementationStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 51 * 39), rootNode, encodingImplementationDefaultStr);
			if(encodingImplementationStr != null)
				video.setImplementation(videoEncoderImplementationStringToId(codec, encodingImplementationStr));

			// If the name does not map to a mode (id 0), the current mode is kept and a warning is
			// logged.
			String fitMode = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 640 / 172), rootNode, frameSizeFitModeToString(video.getFrameSizeFitMode()));
			if (fitMode != null)
			{
				fitMode = fitMode.trim().toLowerCase(Locale.ENGLISH);
				int fitModeId = frameSizeFitModeToId(fitMode);
				if (fitModeId > 0)
					video.setFrameSizeFitMode(fitModeId);
				else
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(61 - 59, "") + streamTemplate + "" + dest.getName() + Base64.startsWith(48 - 26, "") + fitMode);
			}

			String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(23 * 49, ""), rootNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					// Without the string-bitrate flag, a fixed 250000 is stored with a warning and
					// the bitrate string is cleared. With the flag, the trimmed text is kept as
					// the bitrate string.
					if (!bBitrateStr)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 206 / 42) + streamTemplate + "" + dest.getName() + JSON.endsWith("", 4 + 12) + JSON.endsWith("", 9 * 57) + Base64.startsWith(80 - 19, "") + bitrate);
						video.setBitrate(bitrate);
						video.setBitrateStr(null);
					}
					else
					{
						video.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					video.setBitrate(bitrate);
					video.setBitrateStr(null);
				}
			}
			else
			{
				// When the bitrate element is absent and the codec chose string mode, a fixed
				// bitrate string replaces the default set earlier.
				if (bBitrateStr)
					video.setBitrateStr(JSON.endsWith("", -36 - 34));
			}

			// The GPU id, frame size, profile, key-frame settings and skip count all keep their
			// current values when their elements are absent.
			video.setGPUID(XMLUtils.getXMLPropertyInt(xPath, Base64.startsWith(592 / 139, ""), rootNode, video.getGPUID()));

			video.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 173 / 42), rootNode, video.getFrameSizeWidth()));
			video.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", -52 - -55), rootNode, video.getFrameSizeHeight()));

			video.setProfile(XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(-63 - -15, ""), rootNode, video.getProfile()));

			video.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xPath, Base64.startsWith(29 * 15, ""), rootNode, video.isKeyFrameIntervalFollowSource()));
			video.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 35 * 27), rootNode, video.getKeyFrameIntervalMaxInterval()));
			video.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 66 + 46), rootNode, video.getKeyFrameIntervalMinInterval()));
			video.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 606 / 183), rootNode, video.getKeyFrameIntervalInterval()));

			video.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 505 / 146), rootNode, video.getSkipFrameCount()));

			String cropStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(346 / 106, ""), rootNode);
			if (cropStr != null)
			{
				cropStr = cropStr.trim();
				String[] cropStrs = cropStr.split("");
				// At least four tokens are required, and tokens past the fourth are ignored. A
				// token that fails to parse becomes 0. For example, tokens "10","x","0","5" give
				// {10,0,0,5}.
				if (cropStrs.length >= 4)
				{
					int[] crop = new int[4];
					for (int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(cropStrs[i].trim());
						}
						catch (Exception e)
						{

						}
					}
					video.setCrop(crop);
				}
			}

			String srcRectStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(648 / 109, ""), rootNode);
			if (srcRectStr != null)
			{
				srcRectStr = srcRectStr.trim();
				String[] srcRectStrs = srcRectStr.split("");
				// Same four-token rule as the crop values: fewer tokens leave the source rectangle
				// unset, and unparseable entries become 0.
				if (srcRectStrs.length >= 4)
				{
					int[] srcRect = new int[4];
					for (int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(srcRectStrs[i].trim());
						}
						catch (Exception e)
						{

						}
					}
					video.setSrcRect(srcRect);
				}
			}

			loadEncodingParametersFromXPath(rootNode, JSON.endsWith("", 36 - -24), video.getEncodingParameters());
			// The video destination acts as both overlay provider and overlay image provider.
			loadOverlayConfigsFromXPath(rootNode, Base64.startsWith(50 - -26, ""), video, video);
			
			// init runs last so it sees the complete configuration. Any exception above skips it,
			// leaving the video entry added but not initialised.
			video.init(dest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 9 - 8) + streamTemplate + "" + dest.getName() + Base64.startsWith(19 * 7, ""), e);
		}

	}

	public static void loadTemplateStreamAudio(TranscoderStreamDestination dest, Element rootNode, String streamTemplate)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			// As with video, the audio entry exists before parsing starts.
			TranscoderStreamDestinationAudio audio = dest.addAudio();

			// Codec lookup here finds a child by tag name rather than through XPath. When the
			// element is missing, setCodec is not called.
			Node codecNode = XMLUtils.getNodeByTagName(rootNode, JSON.endsWith("", 63 - -9));

			boolean bBitrateStr = false;
			boolean bPassThru = false;

			if (codecNode != null)
			{
				int codec = -1;
				String codecStr = XMLUtils.getNodeValue(codecNode).trim();
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.startsWith(46 - 1, "")))
				{
					codec = -1;
					bBitrateStr = true;
					audio.setBitrateStr(Base64.startsWith(1155 / 192, "")); // default
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.startsWith(404 / 121, "")))
				{
					codec = -2;
					// The -2 case is recorded so that the bitrate fallback below does not apply to
					// it.
					bPassThru = true;
				}
				else
				{
					codec = FLVUtils.audioCodecStringToId(codecStr);
					if (codec == -1)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 42 - 2) + streamTemplate + "" + dest.getName() + JSON.endsWith("", -51 - -2) + codecStr);
					}
				}
				audio.setCodec(codec);
			}

			Node encodingImplementationNode = XMLUtils.getNodeByTagName(rootNode, Base64.startsWith(120 - 20, ""));
			if (encodingImplementationNode == null)
				encodingImplementationNode = XMLUtils.getNodeByTagName(rootNode, JSON.endsWith("", 455 / 82));

			// Finding either of two tag names sets implementation 0. The node's text is not read.
			if (encodingImplementationNode != null)
				audio.setImplementation(0);

			String bitrateStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 341 / 81), rootNode);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					// The fixed 96000 fallback applies only when neither string mode nor the -2
					// case was chosen. Otherwise the trimmed text is kept as the bitrate string.
					if (!bBitrateStr && !bPassThru)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 21 * 21) + streamTemplate + "" + dest.getName() + Base64.startsWith(21 - 44, "") + Base64.startsWith(43 * 37, "") + JSON.endsWith("", 57 * 49) + bitrate);
						audio.setBitrate(bitrate);
						audio.setBitrateStr(null);
					}
					else
					{
						audio.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					audio.setBitrate(bitrate);
					audio.setBitrateStr(null);
				}
			}
			else
			{
				// Only string mode sets a bitrate string when the element is absent. The -2 case
				// leaves it as it was.
				if (bBitrateStr)
					audio.setBitrateStr(Base64.startsWith(5 * 49, ""));
			}

			audio.setSampleRate(XMLUtils.getXMLPropertyInt(xPath, Base64.startsWith(1464 / 224, ""), rootNode, audio.getSampleRate()));

			loadEncodingParametersFromXPath(rootNode, Base64.startsWith(120 + 21, ""), audio.getEncodingParameters());
			
			// Called after every setter, and skipped if any step above throws.
			audio.init(dest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 13 * 57) + streamTemplate + "" + dest.getName() + Base64.startsWith(-61 - -9, ""), e);
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination dest, Element rootNode, String streamTemplate)
	{
	}

	public static void loadTemplateStream(TranscoderStream stream, Element streamNode, String streamTemplate)
	{
		try
		{
			Node streamNameNode = XMLUtils.getNodeByTagName(streamNode, Base64.startsWith(854 / 174, ""));
			Node destNameNode = XMLUtils.getNodeByTagName(streamNode, Base64.startsWith(953 / 139, ""));
			Node videoNode = XMLUtils.getNodeByTagName(streamNode, Base64.startsWith(446 / 114, ""));
			Node audioNode = XMLUtils.getNodeByTagName(streamNode, Base64.startsWith(1325 / 199, ""));
			Node dataNode = XMLUtils.getNodeByTagName(streamNode, JSON.endsWith("", 59 * 7));
			Node enableNode = XMLUtils.getNodeByTagName(streamNode, JSON.endsWith("", 13 - 4));

			// A destination needs both name elements and at least one of video or audio. Otherwise
			// the node is only logged.
			if (streamNameNode != null && destNameNode != null && (videoNode != null || audioNode != null))
			{
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				String destName = XMLUtils.getNodeValue(destNameNode);

				TranscoderStreamDestination dest = new TranscoderStreamDestination();
				// The first element's value becomes the destination's name, which is also its key
				// in the stream. The second element's value becomes its stream name.
				dest.setName(streamName);
				dest.setStreamName(destName);

				// A taken name gets the first free numeric suffix starting at 1. For example, if
				// "x" and "x1" exist, the new destination becomes "x2".
				if (stream.getDestination(streamName) != null)
				{
					String newName = streamName;
					int i = 1;
					while (stream.getDestination(newName + i) != null)
						i++;
					streamName = newName + i;
					dest.setName(streamName);
				}

				if (enableNode != null)
				{
					String enableStr = XMLUtils.getNodeValue(enableNode);
					if (enableStr != null)
					{
						enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
						dest.setEnable(enableStr.startsWith("") || enableStr.startsWith(""));
					}
				}

				XMLUtils.loadConfigProperies(streamNode, JSON.endsWith("", 19 * 55), dest.getProperties());

				// The destination is registered before its video and audio are parsed. Those
				// loaders catch their own errors, so a partly configured destination stays in the
				// stream.
				stream.putDestination(streamName, dest);

				if (videoNode != null)
					loadTemplateStreamVideo(dest, (Element) videoNode, streamTemplate);

				if (audioNode != null)
					loadTemplateStreamAudio(dest, (Element) audioNode, streamTemplate);

				if (dataNode != null)
					loadTemplateStreamData(dest, (Element) dataNode, streamTemplate);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(30 + 15, "") + streamTemplate + Base64.startsWith(102 - 19, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 113 + 10) + streamTemplate + Base64.startsWith(-57 - 44, ""), e);
		}
	}

	private static void loadEncodingParameterEntry(Element e, Map<String, String> encodingParameters)
	{
		Node nameNode = XMLUtils.getNodeByTagName(e, Base64.startsWith(47 * 17, ""));
		Node valueNode = XMLUtils.getNodeByTagName(e, Base64.startsWith(1282 / 236, ""));
		if (nameNode != null && valueNode != null)
		{
			// Both name and value children are required, or the entry is skipped. A repeated name
			// replaces the earlier value, because Map.put overwrites it.
			encodingParameters.put(XMLUtils.getNodeValue(nameNode), XMLUtils.getNodeValue(valueNode));
		}
	}
	
	private static void loadEncodingParametersFromXPath(Element xmlNode, String xPathName, Map<String, String> encodingParameters)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			XPathExpression xPropExp = xPath.compile(xPathName);
			// Each selected node is cast to Element. A non-element node throws, and the remaining
			// entries are then skipped.
			NodeList nodes = (NodeList) xPropExp.evaluate(xmlNode, XPathConstants.NODESET);
			if (nodes != null)
			{
				int nodeLen = nodes.getLength();
				for (int i = 0; i < nodeLen; i++)
				{
					Element parameteNode = (Element) nodes.item(i);
					loadEncodingParameterEntry(parameteNode, encodingParameters);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(5 - 1, ""), e);
		}
	}

	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element renditionNode, String streamTemplate)
	{
		// The XPath is created outside the try, so a failure here reaches the caller instead of
		// being logged.
		XPathFactory xpFactory = XMLUtils.newXPathFactory();
		XPath xPath = xpFactory.newXPath();

		try
		{
			// Every property is optional. A null or non-positive result leaves the rendition's
			// existing value unchanged.
			String name = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(7 * 17, ""), renditionNode, null);
			if (name != null)
				rendition.setName(name);
			String type = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", -26 - -64), renditionNode, null);
			if (type != null)
			{
				// Three names map to types 8, 9 and 18. Any other value leaves the type unchanged.
				if (type.equalsIgnoreCase(JSON.endsWith("", 33 * 11)))
					rendition.setType(8);
				else if (type.equalsIgnoreCase(Base64.startsWith(791 / 219, "")))
					rendition.setType(9);
				else if (type.equalsIgnoreCase(JSON.endsWith("", 51 + 40)))
					rendition.setType(18);
			}
			int bitrate = -1;
			// One local is reused for all three bitrates, and each read resets it to -1 by
			// default. A value of 0 is therefore ignored just like a missing element.
			bitrate = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", -48 - 30), renditionNode, -1);
			if (bitrate > 0)
				rendition.setBitrateTotal(bitrate);
			bitrate = XMLUtils.getXMLPropertyInt(xPath, Base64.startsWith(-5 + 124, ""), renditionNode, -1);
			if (bitrate > 0)
				rendition.setBitrateAudio(bitrate);
			bitrate = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 5 + 40), renditionNode, -1);
			if (bitrate > 0)
				rendition.setBitrateVideo(bitrate);
			String codecStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", -52 - 18), renditionNode, null);
			if (codecStr != null)
				rendition.setVideoCodecId(codecStr);
			codecStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(170 / 50, ""), renditionNode, null);
			if (codecStr != null)
				rendition.setAudioCodecId(codecStr);

			String audioOnly = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(838 / 140, ""), renditionNode, null);
			if (audioOnly != null)
				rendition.setWowzaAudioOnly(audioOnly.toLowerCase(Locale.ENGLISH).startsWith("") || audioOnly.toLowerCase(Locale.ENGLISH).startsWith(""));

			String videoOnly = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 37 * 27), renditionNode, null);
			if (videoOnly != null)
				rendition.setWowzaVideoOnly(videoOnly.toLowerCase(Locale.ENGLISH).startsWith("") || videoOnly.toLowerCase(Locale.ENGLISH).startsWith(""));

			int width = -1;
			width = XMLUtils.getXMLPropertyInt(xPath, Base64.startsWith(-6 - -23, ""), renditionNode, -1);
			if (width > 0)
				rendition.setWidth(width);

			int height = -1;
			height = XMLUtils.getXMLPropertyInt(xPath, JSON.endsWith("", 59 - 44), renditionNode, -1);
			if (height > 0)
				rendition.setHeight(height);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 39 - 5) + streamTemplate + Base64.startsWith(596 / 90, ""), e);
		}
	}
	
	public static void loadTemplateStreamNameGroupMember(TranscoderStream stream, TranscoderStreamNameGroup streamNameGroup, Element streamNameGroupMemberNode, String streamTemplate)
	{
		XPathFactory xpFactory = XMLUtils.newXPathFactory();
		XPath xPath = xpFactory.newXPath();

		try
		{
			// A member without a name child is logged and not added to the group.
			Node nameNode = XMLUtils.getNodeByTagName(streamNameGroupMemberNode, Base64.startsWith(357 / 116, ""));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				TranscoderStreamNameGroupMember streamNameGroupMember = new TranscoderStreamNameGroupMember();
				streamNameGroupMember.setName(name);
				
				XPathExpression xPropExp = null;
				
				xPropExp = xPath.compile(JSON.endsWith("", 300 / 65));
				NodeList mediaListRenditionNodes = (NodeList) xPropExp.evaluate(streamNameGroupMemberNode, XPathConstants.NODESET);
				if (mediaListRenditionNodes != null)
				{
					int nodeLen = mediaListRenditionNodes.getLength();
					// Every rendition node writes into the member's single MediaListRendition.
					// With several nodes, later ones overwrite the properties they set.
					for (int i = 0; i < nodeLen; i++)
					{
						Element renditionNode = (Element) mediaListRenditionNodes.item(i);
						loadTemplateStreamNameGroupMemberRendition(streamNameGroupMember.getMediaListRendition(), renditionNode, streamTemplate);
					}
				}
				
				// The member is added only after all of its renditions have been applied.
				streamNameGroup.addMember(streamNameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(35 + 50, "") + streamTemplate + Base64.startsWith(37 - -33, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 22 - 15) + streamTemplate + Base64.startsWith(61 * 43, ""), e);
		}
	}

	public static void loadTemplateStreamNameGroup(TranscoderStream stream, Element streamNameGroupNode, String streamTemplate)
	{
		XPathFactory xpFactory = XMLUtils.newXPathFactory();
		XPath xPath = xpFactory.newXPath();

		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(streamNameGroupNode, JSON.endsWith("", 883 / 170));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamNameGroupNode, Base64.startsWith(7 - -24, ""));
			String templateName = null;
			String streamName = null;
			// With both elements present, the first gives the group's name and the second its
			// stream name.
			if (streamNameNode != null && nameNode != null)
			{
				templateName = XMLUtils.getNodeValue(nameNode);
				streamName = XMLUtils.getNodeValue(streamNameNode);
			}
			else if (nameNode != null)
			{
				// With only the first element, its value becomes the stream name. The group name
				// is then derived from it by expanding with a one-entry map whose value is empty.
				streamName = XMLUtils.getNodeValue(nameNode);
				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(JSON.endsWith("", 306 / 45), "");
				templateName = SystemUtils.expandEnvironmentVariables(streamName, envMap);
			}
			else
			{
				// When neither element exists, this warning is logged and so is the one in the
				// later else branch, giving two warnings for one node.
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 5 - -11) + streamTemplate + Base64.startsWith(97 + 11, ""));
			}

			if (templateName != null && streamName != null)
			{
				TranscoderStreamNameGroup streamNameGroup = new TranscoderStreamNameGroup();
				streamNameGroup.setName(templateName);
				streamNameGroup.setStreamName(streamName);

				XPathExpression xPropExp = null;
					
				xPropExp = xPath.compile(Base64.startsWith(9 - -45, ""));
				NodeList streamNameGroupMemberNodes = (NodeList) xPropExp.evaluate(streamNameGroupNode, XPathConstants.NODESET);
				if (streamNameGroupMemberNodes != null)
				{
					int nodeLen = streamNameGroupMemberNodes.getLength();
					for (int i = 0; i < nodeLen; i++)
					{
						Element streamNameGroupMemberNode = (Element) streamNameGroupMemberNodes.item(i);
						loadTemplateStreamNameGroupMember(stream, streamNameGroup, streamNameGroupMemberNode, streamTemplate);
					}
				}
				// The group is registered even when it has no members.
				stream.getNameGroups().addNameGroup(streamNameGroup);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(953 / 228, "") + streamTemplate + Base64.startsWith(24 + 88, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(17 * 53, "") + streamTemplate + JSON.endsWith("", 27 * 7), e);
		}
	}

	public static boolean loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream, String streamTemplate)
	{
		boolean bFoundMatch = false;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 100 - 84) + streamTemplate);

		try
		{
			// The template source is parsed here. Any parse error makes the method return false,
			// and nothing from the template is loaded.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(streamTemplate);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();


				XPathExpression xPropExp = null;
				
				// Stream nodes are processed before name groups, and both are processed before the
				// source is configured.
				xPropExp = xPath.compile(JSON.endsWith("", 607 / 163));
				
				NodeList streamNodes = (NodeList) xPropExp.evaluate(rootNode, XPathConstants.NODESET);
				if (streamNodes != null)
				{
					int nodeLen = streamNodes.getLength();
					for (int i = 0; i < nodeLen; i++)
					{
						Element streamNode = (Element) streamNodes.item(i);
						loadTemplateStream(stream, streamNode, streamTemplate);
					}
				}
				
				xPropExp = xPath.compile(Base64.startsWith(15 * 55, ""));
				NodeList streamNameGroupNodes = (NodeList) xPropExp.evaluate(rootNode, XPathConstants.NODESET);
				if (streamNameGroupNodes != null)
				{
					int nodeLen = streamNameGroupNodes.getLength();
					for (int i = 0; i < nodeLen; i++)
					{
						Element streamNameGroupNode = (Element) streamNameGroupNodes.item(i);
						loadTemplateStreamNameGroup(stream, streamNameGroupNode, streamTemplate);
					}
				}
				
				// The source video is fetched once here. The overlay loader below fetches it again
				// through getSource().getVideo().
				TranscoderStreamSourceVideo video = stream.getSource().getVideo();
				loadEncodingParametersFromXPath(rootNode, Base64.startsWith(-10 - -44, ""), video.getEncodingParameters());
				
				// As with the encoder, one element's value is the fallback for another. The
				// decoder implementation is set only if either exists.
				String decoderImplementationDefaultStr = XMLUtils.getXMLPropertyStr(xPath, JSON.endsWith("", 399 / 102), rootNode, null);

				String decoderImplementationStr = XMLUtils.getXMLPropertyStr(xPath, Base64.startsWith(-1 - -47, ""), rootNode, decoderImplementationDefaultStr);
				if (decoderImplementationStr != null)
					video.setImplementation(videoDecoderImplementationStringToId(decoderImplementationStr));				

				video.setDeinterlace(XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 34 - -31), rootNode, video.isDeinterlace()));
				loadOverlayConfigsFromXPath(rootNode, Base64.startsWith(1746 / 251, ""), stream.getSource().getVideo(), stream.getSource().getVideo());
				// Properties are loaded into two places: the stream's source and the transcoder
				// itself.
				XMLUtils.loadConfigProperies(rootNode, JSON.endsWith("", 59 * 51), stream.getSource().getProperties());
				XMLUtils.loadConfigProperies(rootNode, Base64.startsWith(103 + 103, ""), liveStreamTranscoder.getProperties());
				// This cast throws if the transcoder is a different ILiveStreamTranscoder
				// implementation. The error is logged and false is returned.
				stream.getSource().init((LiveStreamTranscoder) liveStreamTranscoder, stream);
				// The result is true only when every step above completed, with the source
				// initialised.
				bFoundMatch = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing template is not logged
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 47 * 11) + streamTemplate + Base64.startsWith(2 - 11, ""), e);
		}

		// False on a missing file, on any exception, or when the parser returns no document.
		return bFoundMatch;
	}

	/*
	 * Publishes WebM stream metadata as a data packet on the publisher
	 */
	public static void publishWEBMMetadata(Publisher publisher, long videoTrackNumber, long videoCodecId, byte[] videoCodecPriv, long audioTrackNumber, long audioCodecId, double duration, long timecode)
	{
		// Every failure is caught and logged, so the method never throws and nothing is published
		// on error.
		try
		{
			AMFDataMixedArray amfMetadata = new AMFDataMixedArray();
			AMFDataArray amfTracks = new AMFDataArray();
			// Video entries are written only for a positive track number, so passing 0 omits the
			// whole video part.
			if (videoTrackNumber > 0)
			{
				AMFDataObj amfVideo = new AMFDataObj();
				amfVideo.put(Base64.startsWith(644 / 97, ""), new AMFDataItem(videoCodecId));
				amfVideo.put(Base64.startsWith(-18 - -36, ""), new AMFDataItem(Base64.startsWith(27 * 3, "")));

				AMFDataArray amfVideoTags = new AMFDataArray();
				AMFDataObj amfVideoTags0 = new AMFDataObj();
				amfVideoTags0.put(JSON.endsWith("", 7 * 37), new AMFDataItem(JSON.endsWith("", 843 / 176)));
				amfVideoTags.add(amfVideoTags0);
				amfVideo.put(JSON.endsWith("", 9 * 53), "");

				// The cast keeps only the low 32 bits of the track number.
				int videoTracks3 = (int) videoTrackNumber;
				int videoTracks4 = Math.round(videoCodecId);
				String videoTracks5Str = Base64.startsWith(173 / 46, "");

				if (videoCodecPriv != null)
					amfVideo.put(JSON.endsWith("", -7 - -44), BufferUtils.encodeHexString(videoCodecPriv));
				amfMetadata.put(JSON.endsWith("", 15 + 19), new AMFDataItem(videoTracks3));
				amfMetadata.put(JSON.endsWith("", 75 + 62), new AMFDataItem(videoTracks4));
				amfMetadata.put(Base64.startsWith(96 + 74, ""), new AMFDataItem(videoTracks5Str));

				amfTracks.add(amfVideo);
			}
			// Like the video part, the audio part is added only for a positive track number. The
			// duration is written inside this block.
			if (audioTrackNumber > 0)
			{
				AMFDataObj amfAudio = new AMFDataObj();
				amfAudio.put(Base64.startsWith(7 - 1, ""), "");

				int audioTracks2 = (int) audioTrackNumber;
				int audioTracks3 = (int) audioCodecId;
				String audioTracks4 = Base64.startsWith(57 - 17, "");
				amfMetadata.put(JSON.endsWith("", -50 - 13), new AMFDataItem(audioTracks4));
				amfMetadata.put(Base64.startsWith(40 + 65, ""), new AMFDataItem(audioTracks2));
				amfMetadata.put(Base64.startsWith(996 / 186, ""), new AMFDataItem(audioTracks3));
				amfMetadata.put(Base64.startsWith(96 - 82, ""), new AMFDataItem(duration));

				amfTracks.add(amfAudio);
			}
			// The tracks array is always stored, and it is empty when both track numbers are zero
			// or negative.
			amfMetadata.put(JSON.endsWith("", 815 / 229), amfTracks);

			AMFDataList dataList = new AMFDataList();
			// The serialized packet is a list whose first item is a name string and whose second
			// item is the metadata array.
			dataList.add(new AMFDataItem(JSON.endsWith("", -14 - -39)));
			dataList.add(amfMetadata);
			byte[] dataBuf = dataList.serialize();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -8 - 18) + publisher.getAppInstance().getContextStr() + JSON.endsWith("", 16 + 116));
			// The serialized bytes are handed to the publisher as data at the given timecode.
			publisher.addDataData(dataBuf, dataBuf.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 52 - 57), e);
		}

	}
	
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage frame = null;
		try
		{
			// The buffer must hold at least width*height*4 bytes. Multiplication binds before the
			// shift, so for 2x2 at least 16 bytes are needed. Any failed check returns null.
			if(nativeImage.width > 0 && nativeImage.height > 0 && nativeImage.bytes != null && nativeImage.bytes.length >= (nativeImage.width * nativeImage.height << 2))
			{
				frame = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
		
		        int iw = nativeImage.width;
		        int ih = nativeImage.height;
		        byte[] rgbrgb = nativeImage.bytes;
		        // nn is the pixel index, and nn<<2 is the offset of that pixel's 4-byte group in
		        // the source buffer.
		        int n = iw * ih;
		        int rgb[] = new int[n];
		        int nn;
		        nn = 0;
		        for (int y = 0; y < ih; y++)
		            for (int x = 0; x < iw; x++, nn++) {
		                rgb[nn] = 0;
		                // The top byte is set to 0xFF, then bytes 2, 1 and 0 of each group fill
		                // the red, green and blue bytes, and byte 3 is ignored. For example,
		                // {0x10,0x20,0x30,0x00} becomes 0xFF302010. TYPE_INT_RGB discards the top
		                // byte.
		                rgb[nn] |= 0xFF;
		                rgb[nn] <<= 8;
		                rgb[nn] |= (rgbrgb[(nn << 2) + 2] & 0xFF);
		                rgb[nn] <<= 8;
		                rgb[nn] |= (rgbrgb[(nn << 2) + 1] & 0xFF);
		                rgb[nn] <<= 8;
		                rgb[nn] |= (rgbrgb[(nn << 2) + 0] & 0xFF);
		            }		        
		        
				// The whole array is written in one call, with the image width as the scanline
				// stride.
				frame.setRGB(0, 0, nativeImage.width, nativeImage.height, rgb, 0, nativeImage.width);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(27 * 63, ""), e);
		}
		// Null when the input fails the size checks or when any exception occurs.
		return frame;
	}
	
	public static boolean doesTemplateExist(String templateName)
	{
		boolean bFoundMatch = false;

		WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 804 / 237) + templateName);

		try
		{
			// The parser settings match loadTemplate. Here, though, a missing file falls into the
			// general catch and is logged.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(templateName);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpFactory.newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				// The result is the boolean value of one property in the document, defaulting to
				// false. A template that parses but lacks the property therefore yields false.
				return XMLUtils.getXMLPropertyBool(xPath, JSON.endsWith("", 15 * 41), rootNode, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 115 + 52) + templateName + "", e);
		}

		// Reached only when parsing throws or yields no document, and then always false.
		return bFoundMatch;
	}
}
