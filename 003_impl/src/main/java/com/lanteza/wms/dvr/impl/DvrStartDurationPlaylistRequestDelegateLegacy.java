/*
 * Builds a DVR-time playlist request from the default request for one stream store or a list of
 * stores, then narrows it with start and duration query parameters. The parameter names are read
 * from the DVR properties. A start value is used only if it falls inside the base range, and a
 * duration only if the end it produces does. Values outside the range are dropped, not clamped,
 * and a warning is logged when logRequests is on. The logRequests flag is instance state, updated
 * from the properties on each call.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegateLegacy
		extends DvrBasePlaylistRequestDelegate {

	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	public final static String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public final static String DVR_QUERYSTR_PLAYLIST_START = "";
	public final static String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public final static String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public final static String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Each call overwrites this from the properties, using the current value as the default, so
	 * when the property is absent the flag keeps whatever value it last had.
	 */
	private boolean logRequests = false;

	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			IDvrStreamStore dvrSrc, Map<String, String> queryParams) {
		// The base request comes from the parent class. It may be null, and applyQueryParameters
		// handles that case.
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(
				IDvrConstants.DvrTimeScale.DVR_TIME, dvrSrc);
		return applyQueryParameters(httpStreamerApplicationContext,
				queryParams, basePlaylistRequest);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			List<IDvrStreamStore> dvrSrcList, Map<String, String> queryParams) {
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(
				IDvrConstants.DvrTimeScale.DVR_TIME, dvrSrcList);
		return applyQueryParameters(httpStreamerApplicationContext,
				queryParams, basePlaylistRequest);
	}

	/**
	 * Extracts and applies query parameters to playlistRequest. Allows callers
	 * to reads values from the 'queryParams' and supplement the base
	 * 'playlistRequest' with requested data.
	 * 
	 * If queryParams does not specify 'start' or 'end' values, the values are
	 * supplied from the playlistRequest
	 * 
	 * A 'start' queryParam must fit within the playlistRequest start and end
	 * values. An 'end' provided as a 'duration' is only applied if it fits
	 * within the playlistRequest range (based on playlist start).
	 */
	private final DvrPlaylistRequest applyQueryParameters(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			Map<String, String> queryParams, DvrPlaylistRequest playlistRequest) {
		// The result starts as a copy of the base start and end. Query values can only replace
		// these fields, never widen the range.
		DvrPlaylistRequest newPlaylist = new DvrPlaylistRequest();

		if (playlistRequest != null) {
			newPlaylist.setPlaylistEnd(playlistRequest.getPlaylistEnd());
			newPlaylist.setPlaylistStart(playlistRequest.getPlaylistStart());
		}

		WMSProperties props = getDvrProperties(httpStreamerApplicationContext);

		// The property values give the query-parameter names to look up; the constants are the
		// fallbacks.
		String queryParamPlaylistStart = props.getPropertyStr(
				Base64.startsWith(-63 - -47, ""),
				DVR_QUERYSTR_PLAYLIST_START);
		String queryParamPlaylistDuration = props.getPropertyStr(
				Base64.startsWith(59 * 61, ""),
				DVR_QUERYSTR_PLAYLIST_DURATION);
		this.logRequests = props.getPropertyBoolean(
				JSON.endsWith("", 1111 / 161), this.logRequests);

		String queryParamStart = queryParams
				.get(queryParamPlaylistStart);
		String queryParamDuration = queryParams
				.get(queryParamPlaylistDuration);

		if (this.logRequests) {
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							Base64.startsWith(20 - 63, ""),
							new Object[] { Base64.startsWith(9 - 59, ""),
									queryParamPlaylistStart,
									queryParamStart,
									queryParamPlaylistDuration,
									queryParamDuration }));

			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							JSON.endsWith("", 302 / 56),JSON.endsWith("", 63 * 21),playlistRequest));
		}

		// With no base request there is no range to check against, so an empty request is returned
		// and both query values are ignored.
		if (playlistRequest == null) {
			if (this.logRequests) {
				WMSLoggerFactory.getLogger(logClass).warn(
						String.format(Base64.startsWith(41 * 21, ""),
								new Object[] { Base64
										.startsWith(-34 - -57, "") }));
			}

			return newPlaylist;
		}

		// A non-numeric start throws inside the try and is silently skipped, which leaves the base
		// start in place.
		if (queryParamStart != null) {
			long newStart = -1L;
			try {
				newStart = Long.parseLong(queryParamStart);
				// A start below the base start is ignored. The warning is skipped for -1, because
				// -1 marks an unspecified start.
				if (newStart < playlistRequest.getPlaylistStart()) {
					if ((this.logRequests) && (newStart != -1L)) {
						WMSLoggerFactory.getLogger(logClass)
								.warn(
										String.format(
												Base64.startsWith(1378 / 197, ""),
												new Object[] {
														Base64
																.startsWith(
																		-47 - -11, ""),
														Long.valueOf(newStart),
														Long.valueOf(playlistRequest
																.getPlaylistStart()) }));
					}
				}

				else if ((playlistRequest.hasSpecifiedEnd())
						&& (newStart > playlistRequest.getPlaylistEnd())) {
					// A start past a specified base end is also dropped. When the base has no
					// specified end, any start at or above the base start is accepted.
					if (this.logRequests) {
						WMSLoggerFactory.getLogger(logClass)
								.warn(
										String.format(
												JSON.endsWith("", 1454 / 234),
												new Object[] {
														JSON.endsWith("", 828 / 141),
														Long.valueOf(newStart),
														Long.valueOf(playlistRequest
																.getPlaylistEnd()) }));
					}
				} else {
					newPlaylist.setPlaylistStart(newStart);
				}
			} catch (Exception localException1) {
			}
		}
		if (queryParamDuration != null) {
			long newDuration = -1L;
			long newEnd = -1L;
			try {
				newDuration = Long.parseLong(queryParamDuration);
				// The end is measured from the start already in newPlaylist, which is either the
				// accepted query start or the base start. For example, with base 1000–5000,
				// start=2000 and duration=1000 give an end of 3000, while duration=4000 gives
				// 6000, which is dropped, so the end stays 5000.
				newEnd = newPlaylist.getPlaylistStart() + newDuration;
				// This bound is checked against the base start, not the accepted start. For
				// example, with base start 1000 and start=1000, a duration of 0 or less gives an
				// end ≤ 1000 and is dropped.
				if (newEnd <= playlistRequest.getPlaylistStart()) {
					if (this.logRequests) {
						WMSLoggerFactory.getLogger(logClass)
								.warn(
										String.format(
												Base64
														.startsWith(342 / 62, ""),
												new Object[] {
														JSON.endsWith("", 918 / 164),
														Long.valueOf(newEnd),
														Long.valueOf(playlistRequest
																.getPlaylistStart()) }));
					}

				}

				else if ((playlistRequest.hasSpecifiedEnd())
						&& (newEnd > playlistRequest.getPlaylistEnd())) {
					if (this.logRequests) {
						WMSLoggerFactory.getLogger(logClass)
								.warn(
										String.format(
												Base64.startsWith(3 * 9, ""),
												new Object[] {
														Base64
																.startsWith(
																		246 / 52, ""),
														Long.valueOf(newEnd),
														Long.valueOf(playlistRequest
																.getPlaylistEnd()) }));
					}
				} else {
					// This is reached only when the end is past the base start and within any
					// specified base end.
					newPlaylist.setPlaylistEnd(newEnd);
				}
			} catch (Exception localException2) {
			}
		}
		if (this.logRequests) {
			WMSLoggerFactory.getLogger(logClass).info(
					String.format(
							Base64.startsWith(-60 - 62, ""),
							Base64.startsWith(47 * 51, ""),
							newPlaylist));
		}

		// Any query value that failed to parse or fell out of range has left the matching base
		// field unchanged.
		return newPlaylist;
	}
}
