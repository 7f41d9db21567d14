/*
 * Sessions create one per DVR playback and then read or update it on later requests. The
 * stream-name-to-version map is the only part guarded by a lock, so its lookups and puts can come
 * from several threads; the other fields are plain, unsynchronized fields.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR state an HTTP session keeps between requests: the DVR manager (packetizer) it plays from,
 * the stream versions chosen for its streams, its playlist request and its multi-bitrate alignment.
 */
public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	/**
	 * Always non-null and owned by this object; every access below locks on the map itself.
	 */
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * Stays -1 until setFirstChunkIndex stores a real index.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// The caller's entries are copied into this object's own map, so later changes to the
		// passed map do not show up here; a null map just leaves it empty.
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	/**
	 * @param useNameIfUnmapped return the stream name itself when no version was chosen for it
	 */
	public String getStreamVersionName(String streamName, boolean useNameIfUnmapped)
	{
		String versionName;
		// Only the map read is locked; the fallback below runs on the local copy.
		synchronized (streamVersions)
		{
			versionName = streamVersions.get(streamName);
		}
		// For example, with no version mapped for "cam1", passing true returns "cam1" and passing
		// false returns null.
		if (versionName == null && useNameIfUnmapped)
			versionName = streamName;
		return versionName;
	}

	public boolean hasStreamVersion(String streamName)
	{
		synchronized (streamVersions)
		{
			return streamVersions.containsKey(streamName);
		}
	}

	public void putStreamVersionMapping(String streamName, String streamVersionName)
	{
		synchronized (streamVersions)
		{
			// A later mapping for the same stream name replaces the earlier one.
			streamVersions.put(streamName, streamVersionName);
		}
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest)
	{
		this.playlistRequest = playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
}
