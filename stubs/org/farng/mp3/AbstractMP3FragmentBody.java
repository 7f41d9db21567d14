/*
 * Replacement for an outside library that no registry serves (ID3 tag reading): the body of one ID3v2 frame, its
 * fields by name and a short text for it. Written from its callers.
 */
package org.farng.mp3;

import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	private String briefDescription = null;
	private Map<String, Object> objects = new HashMap<String, Object>();

	public AbstractMP3FragmentBody(String briefDescription, Map<String, Object> objects)
	{
		this.briefDescription = briefDescription;
		this.objects.putAll(objects);
	}

	/**
	 * The frame's text (text, URL, comment frames) or picture description; null for other frames.
	 */
	public String getBriefDescription()
	{
		return briefDescription;
	}

	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}
}
