/*
 * Computes the time range of a DVR playlist request from the manifests of one or more stream
 * stores, in a chosen time scale; the public entry points always use DVR time. For a single store
 * the start is the first entry of its video track, or of its audio track when it has no video, and
 * the end is set only when the store is no longer live. For a list of stores the single-store
 * result of each is combined into the range they all share, and one live store makes the whole
 * request live. The base delegate ignores the query parameters and the application context, and
 * offers getDvrProperties to subclasses.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Builds the DVR playlist request of an HTTP request. The base delegate asks for everything the
 * stores hold: from their first entry on, and up to their last entry when they are no longer live.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	/**
	 * The query parameters and the application context are not used here, so every request the
	 * base delegate returns is in DVR time.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> queryParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> queryParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		// Without a store or a manifest, the request is returned as constructed, with no start or
		// end set.
		if (streamStore == null || streamStore.getManifest() == null)
			return request;

		IDvrManifest manifest = streamStore.getManifest();
		// The range follows one track only: video (type 9) when the store has video, otherwise
		// audio (type 8).
		int trackType = streamStore.hasVideo() ? 9 : 8;

		DvrManifestEntry first = manifest.getFirstEntry(trackType);
		if (first != null)
			request.setPlaylistStart(getStartTime(timeScale, first));

		// Only a store that is not live gets an end, which is the last recorded entry's start plus
		// its duration; for example, a start of 60000 and a duration of 2000 give an end of 62000.
		if (!streamStore.isLive())
		{
			DvrManifestEntry last = manifest.getLastRecordedEntry(trackType);
			if (last != null)
				request.setPlaylistEnd(getStartTime(timeScale, last) + last.getDuration());
		}
		return request;
	}

	/**
	 * The range that all the stores hold: the latest first entry to the earliest last entry; live when any store is live.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (streamStores == null || streamStores.isEmpty())
			return request;

		// The sentinels let the first store set both bounds through max and min, whatever its
		// values are.
		boolean live = false;
		long start = Long.MIN_VALUE;
		long end = Long.MAX_VALUE;
		for (IDvrStreamStore streamStore : streamStores)
		{
			DvrPlaylistRequest storeRequest = getDefaultPlaylistRequest(timeScale, streamStore);
			// The latest first entry wins; stores starting at 1000 and at 3000 give a start of
			// 3000.
			start = Math.max(start, storeRequest.getPlaylistStart());
			if (storeRequest.isLiveRequest())
				live = true;
			else
				end = Math.min(end, storeRequest.getPlaylistEnd());
		}

		request.setPlaylistStart(start);
		if (!live)
			request.setPlaylistEnd(Math.max(start, end));
		return request;
	}

	/**
	 * PACKET_TIME and UTC_TIME pick the matching start of the entry; every other scale, DVR_TIME
	 * included, uses the start timecode.
	 */
	protected static long getStartTime(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return entry.getPacketStartTime();
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return entry.getUtcStartTime();
		return entry.getStartTimecode();
	}

	/**
	 * Never returns null: when the context, its application instance or that instance's DVR
	 * properties are missing, a newly constructed WMSProperties is returned instead.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = null;
		if (appContext != null)
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance != null)
				props = appInstance.getDvrProperties();
		}
		return props == null ? new WMSProperties() : props;
	}
}
