/*
 * Serves the playing side of DVR: picking the stream version to play, checking whether a playlist
 * is ready for one store or a list of stores, estimating bitrates from a store or from entry
 * lists, and building the playlist request from request properties.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, String dvrBaseStreamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest dvrRequest);
	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStreams, DvrPlaylistRequest dvrRequest);
	public int calcBitrate(IDvrStreamStore dvrStore, int trackType, long limit);
	public int calcBitrate(List<DvrManifestEntry> manifestEntries);
	/**
	 * The returned request carries its own time scale; DvrTimeScaleUtils can map one in packet or
	 * UTC time onto DVR time.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore, Map<String, String> props);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStoreList, Map<String, String> props);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
