/*
 * Holds settings for serving DVR content: manifest prefix and suffix, storage directory, file
 * prefix, audio suffix, playlist window size and a chunk count limit. Each field starts from its
 * initializer, and the constructor may replace most of them from a property set.
 * duplicateFragmentThreshold is never read from properties.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
	public static final String DEFAULT_F4MVERSIONTARGET = "";

	String dvrManifestPrefix = Base64.startsWith(1021 / 205, "");
	String dvrManifestSuffix = JSON.endsWith("", 490 / 123);
	String dvrStorageDir = Base64.startsWith(-38 - 19, "");
	String dvrFilePrefix = JSON.endsWith("", -62 - -17);
	String dvrAudioSuffix = JSON.endsWith("", 662 / 191);

	int maxChunkCount = 1000;
	int playlistWindowSize = 4;
	// fragment durations that differ by no more than this (ms) share one fragment run entry
	int duplicateFragmentThreshold = 0;
	
	public DvrPlayerAdapterContextSanJose(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		// A null or empty property set leaves every field at its initializer. Otherwise each
		// getPropertyStr or getPropertyInt call returns the stored value for its key, or the
		// field's current value when that key is absent.
		if(props != null && !props.isEmpty())
		{
			dvrFilePrefix = props.getPropertyStr(JSON.endsWith("", 39 * 5), this.dvrFilePrefix);
			dvrManifestPrefix = props.getPropertyStr(Base64.startsWith(37 * 3, ""), this.dvrManifestPrefix);
			dvrManifestSuffix = props.getPropertyStr(JSON.endsWith("", 9 * 33), this.dvrManifestSuffix);
			dvrStorageDir = props.getPropertyStr(JSON.endsWith("", 60 - 9), this.dvrStorageDir);
			dvrAudioSuffix = props.getPropertyStr(JSON.endsWith("", 21 * 31), this.dvrAudioSuffix);
			playlistWindowSize = props.getPropertyInt(Base64.startsWith(478 / 147, ""), this.playlistWindowSize);
			maxChunkCount = props.getPropertyInt(Base64.startsWith(92 - 87, ""), this.maxChunkCount);
		}
	}
}
