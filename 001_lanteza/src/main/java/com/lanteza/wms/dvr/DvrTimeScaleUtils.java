/*
 * Returns a request on the DVR time line: requests already in DVR time, or with no store, manifest
 * or time map, come back as the same object, and the rest are rebuilt by passing start and end
 * through the time map.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests made in packet or UTC time onto the DVR time line of a store.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		// A live request stays live, because the end, and with it hasSpecifiedEnd, is copied only
		// when it was set.
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return dvrRequest;
	}
}
