/*
 * Shared text helpers: they strip HTML tags and entities, split or replace HTML breaks and
 * newlines, wrap text to a maximum line length, and format WebVTT cues, times and timestamp maps.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers shared by the timed text converters: HTML breaks and tags, line wrapping and
 * WebVTT cue formatting.
 */
public class TimedTextConversionUtils
{
	/**
	 * Matches <br>, <br/> and spaced or upper-case forms, as well as \n and \r\n.
	 */
	private static final Pattern HTML_BREAK = Pattern.compile("<\\s*br\\s*/?\\s*>|\\r?\\n", Pattern.CASE_INSENSITIVE);
	private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

	public static String removeHtml(String text)
	{
		if (text == null)
			return null;
		// Tags go first, and &amp; is decoded last so that "&amp;lt;" becomes "&lt;", not "<".
		return HTML_TAG.matcher(text).replaceAll("").replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
	}

	public static String replaceHtmlBreaks(String text, String replacement)
	{
		if (text == null)
			return null;
		return HTML_BREAK.matcher(text).replaceAll(replacement);
	}

	public static List<String> breakOnHtmlBreaks(String text)
	{
		List<String> parts = new ArrayList<String>();
		if (text == null)
			return parts;
		// The -1 limit keeps trailing empty parts, so "a<br>" gives "a" and "".
		for (String part : HTML_BREAK.split(text, -1))
			parts.add(part);
		return parts;
	}

	/**
	 * Cuts at the last space within maxLen, or hard-cuts at maxLen when there is none; e.g. "hello
	 * big world" with maxLen 8 gives "hello", "big", "world". maxLen must be positive, and null
	 * gives one empty line.
	 */
	public static List<String> breakTextIntoLines(String text, int maxLen)
	{
		List<String> lines = new ArrayList<String>();
		String line = text == null ? "" : text.trim();
		while (line.length() > maxLen)
		{
			int cut = line.lastIndexOf(' ', maxLen);
			if (cut <= 0)
			{
				lines.add(line.substring(0, maxLen).trim());
				line = line.substring(maxLen).trim();
			}
			else
			{
				lines.add(line.substring(0, cut).trim());
				line = line.substring(cut + 1).trim();
			}
		}
		lines.add(line);
		return lines;
	}

	public static String formatWebVTTCaption(TimedTextWebVTT entry)
	{
		if (entry == null)
			return null;
		String text = entry.getText() == null ? "" : entry.getText();
		return formatWebVTTTime(entry.getStartTime()) + " --> " + formatWebVTTTime(entry.getEndTime()) + "\n" + text + "\n\n";
	}

	public static String getWebVTTTimeMap(long timecode)
	{
		// Milliseconds times 90 give the 90 kHz MPEG-TS clock: 1000 gives 90000.
		return "X-TIMESTAMP-MAP=MPEGTS:" + (timecode * 90) + ",LOCAL:" + formatWebVTTTime(timecode);
	}

	public static String formatWebVTTTime(long millis)
	{
		if (millis < 0)
			millis = 0;
		// Negative values become zero, and hours do not wrap: 3723004 gives 01:02:03.004.
		return String.format("%02d:%02d:%02d.%03d", millis / 3600000, (millis / 60000) % 60, (millis / 1000) % 60, millis % 1000);
	}
}
