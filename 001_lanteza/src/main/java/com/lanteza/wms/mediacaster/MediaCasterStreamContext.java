/*
 * Holds per-stream media caster settings (stream timeout and reconnect wait time) read from either
 * WMSProperties or JSON. A setting is set only when its key is present, so a missing key leaves
 * the field as it was. Each key is read in its own try block, so a bad value is logged and skipped
 * without stopping the other. getURI pulls a source URI from a JSON alias and returns null when
 * there is no "uri" key.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaCasterStreamContext
{
	public static final String PROP_STREAMTIMEOUT = "streamTimeout";
	public static final String PROP_RECONNECTWAITTIME = "reconnectWaitTime";

	public Unitialized<Integer> streamTimeout = new Unitialized<Integer>();
	public Unitialized<Integer> reconectWaitTime = new Unitialized<Integer>();

	public static final String PROP_URI = "uri";

	// the source URI of a stream alias given as a JSON object
	public static String getURI(JSON json)
	{
		return json.containsKey(PROP_URI) ? json.getString(PROP_URI) : null;
	}

	/**
	 * Numbers are truncated with intValue, so 2.9 becomes 2. Anything else is parsed from its
	 * trimmed text, so " 12 " becomes 12. A null value or non-numeric text throws, which
	 * loadSettings catches.
	 */
	public static int getInt(Object value)
	{
		if (value instanceof Number)
			return ((Number)value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	private static void logSettingError(String name, Exception e)
	{
		WMSLoggerFactory.getLogger(MediaCasterStreamContext.class).warn("Invalid value for stream setting: " + name, e);
	}

	public void loadSettings(WMSProperties props)
	{
		if (props == null)
			return;
		try
		{
			if (props.containsKey(PROP_STREAMTIMEOUT))
				streamTimeout.set(getInt(props.get(PROP_STREAMTIMEOUT)));
		}
		catch(Exception e)
		{
			logSettingError(PROP_STREAMTIMEOUT, e);
		}
		try
		{
			if (props.containsKey(PROP_RECONNECTWAITTIME))
				reconectWaitTime.set(getInt(props.get(PROP_RECONNECTWAITTIME)));
		}
		catch(Exception e)
		{
			logSettingError(PROP_RECONNECTWAITTIME, e);
		}
	}

	public void loadSettings(JSON props)
	{
		if (props == null)
			return;
		try
		{
			if (props.containsKey(PROP_STREAMTIMEOUT))
				streamTimeout.set(props.getInt(PROP_STREAMTIMEOUT));
		}
		catch(Exception e)
		{
			logSettingError(PROP_STREAMTIMEOUT, e);
		}
		try
		{
			if (props.containsKey(PROP_RECONNECTWAITTIME))
				reconectWaitTime.set(props.getInt(PROP_RECONNECTWAITTIME));
		}
		catch(Exception e)
		{
			logSettingError(PROP_RECONNECTWAITTIME, e);
		}
	}
}
