/*
 * Holds HLS DVR settings as public fields that start at their declared defaults. The constructor
 * overwrites each field from its cupertinoDvr property and passes the current value as the
 * fallback, so a missing key keeps the default.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Settings of the HLS DVR player adapter, read from the DVR player adapter properties.
 */
public class DvrPlayerAdapterContextCupertino
{
	public boolean allowCaching = false;
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean putEndTagBeforeChunks = false;
	public boolean useGzip = false;
	public int gzipThreshold = 4000;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty props skips all reads, so gzipThreshold stays 4000 and every flag stays
		// false.
		if (props != null && !props.isEmpty())
		{
			allowCaching = props.getPropertyBoolean("cupertinoDvrAllowCaching", allowCaching);
			forceLivePlaylist = props.getPropertyBoolean("cupertinoDvrForceLivePlaylist", forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean("cupertinoDvrForceNonLivePlaylist", forceNonLivePlaylist);
			putEndTagBeforeChunks = props.getPropertyBoolean("cupertinoDvrPutEndTagBeforeChunks", putEndTagBeforeChunks);
			useGzip = props.getPropertyBoolean("cupertinoDvrUseGzip", useGzip);
			gzipThreshold = props.getPropertyInt("cupertinoDvrGzipThreshold", gzipThreshold);
		}
	}
}
