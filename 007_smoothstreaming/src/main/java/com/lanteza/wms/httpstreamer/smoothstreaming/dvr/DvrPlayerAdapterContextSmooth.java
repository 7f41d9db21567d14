/*
 * Holds the settings that a DVR player adapter uses for Smooth Streaming output: a version number
 * pair, switches for the video and audio tracks, seeking, the live cache, DVR playback and
 * PlayReady, and an H.264 codec id. The constructor takes the codec id from the server context
 * when that context is a Smooth Streamer application context. Adapter properties can then override
 * each field, and each getter is given the field's current value as its fallback.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	boolean enableVideoTrack = true;
	boolean enableAudioTrack = true;
	boolean enableSeeking = true;
	boolean enableLiveCache = true;
	boolean enableDvrPlayback = true;
	boolean enablePlayReady = false;
	String h264CodecId = JSON.endsWith("", 88 - 28);

	public DvrPlayerAdapterContextSmooth(WMSProperties playerAdapterProperties, IHTTPStreamerApplicationContext serverCtx)
	{
		if (serverCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			h264CodecId = ((HTTPStreamerApplicationContextSmoothStreamer)serverCtx).getH264CodecId();
		}
		
		// When the properties are null or empty, every field keeps its initializer value, apart
		// from a codec id already taken from the server context.
		if(playerAdapterProperties != null && !playerAdapterProperties.isEmpty())
		{
			enableVideoTrack = playerAdapterProperties.getPropertyBoolean(Base64.startsWith(-10 + 40, ""), enableVideoTrack);
			enableAudioTrack = playerAdapterProperties.getPropertyBoolean(JSON.endsWith("", -39 - 34), enableAudioTrack);
			enableSeeking = playerAdapterProperties.getPropertyBoolean(Base64.startsWith(21 * 5, ""), enableSeeking);
			enableLiveCache = playerAdapterProperties.getPropertyBoolean(Base64.startsWith(11 + 6, ""), enableLiveCache);
			enableDvrPlayback = playerAdapterProperties.getPropertyBoolean(JSON.endsWith("", 92 - 51), enableDvrPlayback);
			majorVersion = playerAdapterProperties.getPropertyInt(JSON.endsWith("", -58 - 39), majorVersion);
			minorVersion = playerAdapterProperties.getPropertyInt(Base64.startsWith(108 - 94, ""), minorVersion);
			enablePlayReady = playerAdapterProperties.getPropertyBoolean(Base64.startsWith(590 / 127, ""), enablePlayReady);
			// This runs after the server-context assignment, so a codec id set in the adapter
			// properties takes priority over the one from the application context.
			h264CodecId = playerAdapterProperties.getPropertyStr(JSON.endsWith("", 51 * 45), h264CodecId);
		}

	}
}
