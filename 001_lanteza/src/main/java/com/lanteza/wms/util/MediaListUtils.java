/*
 * Finds a SMIL file for a stream under the application instance's stream storage path and parses
 * it into a MediaList. parseMediaList stores named meta elements as properties and turns each
 * switch element into a segment, or the first body element when there are none. Each video, ref,
 * audio or textstream child of a segment becomes a rendition built from its attributes and param
 * values. The file lookup rejects names that resolve outside the storage folder, and the number
 * parsers fall back to zero on bad input.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Media lists (multi bitrate stream groups) read from SMIL files in the application instance's
 * content folder: each switch element of the body is a segment, its video, audio and textstream
 * elements the renditions (src, system-bitrate, width, height, system-language, title, begin,
 * dur, and param elements audioBitrate, videoBitrate, audioCodecId, videoCodecId).
 */
public class MediaListUtils
{
	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String resolvedName, IHTTPStreamerSession httpSession)
	{
		// Uses the resolved name when given, otherwise the stream name, and adds no extension.
		File file = getMediaListFile(appInstance, resolvedName != null ? resolvedName : streamName, null);
		return file != null && file.isFile();
	}

	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		File file = getMediaListFile(appInstance, streamName, streamExt);
		if (file == null || !file.isFile())
			return null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so the parser does not
			// pull in external content named in the file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = factory.newDocumentBuilder().parse(file);

			MediaList mediaList = new MediaList();
			mediaList.setName(streamName);
			// Meta elements are found anywhere in the document; one without a name attribute is
			// skipped.
			NodeList metas = doc.getElementsByTagName("meta");
			for (int i = 0; i < metas.getLength(); i++)
			{
				Element meta = (Element)metas.item(i);
				if (meta.hasAttribute("name"))
					mediaList.getProperties(true).put(meta.getAttribute("name"), meta.getAttribute("content"));
			}

			NodeList switches = doc.getElementsByTagName("switch");
			// With no switch elements, the children of the first body element form one segment; a
			// file with neither gives a media list with no segments.
			if (switches.getLength() == 0)
			{
				NodeList bodies = doc.getElementsByTagName("body");
				if (bodies.getLength() > 0)
					mediaList.addSegment(parseSegment((Element)bodies.item(0)));
			}
			// Switch elements anywhere in the document each become one segment, in document order.
			for (int i = 0; i < switches.getLength(); i++)
				mediaList.addSegment(parseSegment((Element)switches.item(i)));
			return mediaList;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList: " + file, e);
		}
		return null;
	}

	private static MediaListSegment parseSegment(Element parent)
	{
		MediaListSegment segment = new MediaListSegment();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node node = children.item(i);
			// Only direct child elements are read; text, comments and elements nested deeper are
			// passed over.
			if (!(node instanceof Element))
				continue;
			Element element = (Element)node;
			String tag = element.getTagName();
			int type = 0;
			// ref elements are treated like video, and any other tag is skipped.
			if (tag.equals("video") || tag.equals("ref"))
				type = 9;
			else if (tag.equals("audio"))
				type = 8;
			else if (tag.equals("textstream"))
				type = 18;
			else
				continue;

			MediaListRendition rendition = new MediaListRendition();
			rendition.setType(type);
			rendition.setName(element.getAttribute("src"));
			// A missing attribute reads as an empty string, which getInt turns into 0.
			rendition.setBitrateTotal(getInt(element.getAttribute("system-bitrate")));
			rendition.setSize(getInt(element.getAttribute("width")), getInt(element.getAttribute("height")));
			if (element.hasAttribute("system-language"))
				rendition.setLanguage(element.getAttribute("system-language"));
			if (element.hasAttribute("title"))
				rendition.setTitle(element.getAttribute("title"));
			rendition.setPlayStart(getMillis(element.getAttribute("begin")));
			rendition.setPlayDuration(getMillis(element.getAttribute("dur")));

			// getElementsByTagName searches all descendants, so param elements nested deeper under
			// the rendition count too.
			NodeList params = element.getElementsByTagName("param");
			for (int j = 0; j < params.getLength(); j++)
			{
				Element param = (Element)params.item(j);
				String name = param.getAttribute("name");
				String value = param.getAttribute("value");
				// The four known param names fill their own fields; any other name goes into the
				// rendition properties, e.g. a param lang with value en is stored as lang=en.
				if (name.equals("audioBitrate"))
					rendition.setBitrateAudio(getInt(value));
				else if (name.equals("videoBitrate"))
					rendition.setBitrateVideo(getInt(value));
				else if (name.equals("audioCodecId"))
					rendition.setAudioCodecId(value);
				else if (name.equals("videoCodecId"))
					rendition.setVideoCodecId(value);
				else
					rendition.getProperties(true).put(name, value);
			}
			segment.addRendition(rendition);
		}
		return segment;
	}

	private static File getMediaListFile(IApplicationInstance appInstance, String streamName, String streamExt)
	{
		if (streamName == null)
			return null;
		String name = streamName;
		// The extension is added unless the name already ends with it, e.g. with extension smil
		// both a and a.smil give a.smil.
		if (streamExt != null && !name.endsWith("." + streamExt))
			name += "." + streamExt;
		String storagePath = appInstance.getStreamStoragePath();
		File file = new File(storagePath, name);
		try
		{
			// The canonical path must lie inside the storage folder, so names that use .. or links
			// to reach elsewhere give null; the trailing separator keeps a sibling folder whose
			// name starts with the same text from matching.
			if (!file.getCanonicalPath().startsWith(new File(storagePath).getCanonicalPath() + File.separator))
				return null;
		}
		catch (Exception e)
		{
			// A path whose canonical form cannot be resolved also gives null.
			return null;
		}
		return file;
	}

	private static int getInt(String value)
	{
		try
		{
			// Null or empty gives 0, surrounding spaces are trimmed, and non-numeric text gives 0.
			return value == null || value.length() == 0 ? 0 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	// SMIL clock value in seconds, optionally with an "s" unit
	private static long getMillis(String value)
	{
		try
		{
			if (value == null || value.length() == 0)
				return 0;
			value = value.trim();
			// A trailing s is dropped before parsing and the result is truncated to whole
			// milliseconds, e.g. 2.5s gives 2500 and 1.2345 gives 1234; a form such as 00:01:30
			// fails to parse and gives 0.
			if (value.endsWith("s"))
				value = value.substring(0, value.length() - 1);
			return (long)(Double.parseDouble(value) * 1000.0);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
