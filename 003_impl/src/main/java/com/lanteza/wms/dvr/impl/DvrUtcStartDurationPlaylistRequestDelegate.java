package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Requests a rolling DVR playlist based on UTC start and duration.
 */
public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> selfClass = DvrUtcStartDurationPlaylistRequestDelegate.class;

	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";

	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	private boolean logRequests = false;
	private String utcFormat = Base64.startsWith(1132 / 246, "");
	private DateFormat dateFormatter = new SimpleDateFormat(Base64.startsWith(49 * 51, ""));

	private String utcTimeZone = Base64.startsWith(5 * 37, "");

	/**
	 * Default request (start and end of 0) returned whenever the request was determined as being invalid.
	 */
	private static DvrPlaylistRequest defaultRequest = null;
	static {
		defaultRequest = new DvrPlaylistRequest();
		defaultRequest.setPlaylistStart(0);
		defaultRequest.setPlaylistEnd(0);
	}

	public DvrUtcStartDurationPlaylistRequestDelegate() {
	}

	/**
	 * Build a rolling playlist request using the UTC start time, duration (length) parameters from the HTTP request.
	 *
	 * @param configCtx
	 * @param store
	 * @param queryParams
	 * @return
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext configCtx, IDvrStreamStore store, Map<String, String> queryParams) {
		return buildPlaylistRequest(configCtx, queryParams,
				getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, store)
				);
	}

	/**
	 * Build a rolling playlist request using the UTC start time, duration (length) parameters from the HTTP request.
	 *
	 * @param configCtx
	 * @param storeList
	 * @param queryParams
	 * @return
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext configCtx, List<IDvrStreamStore> storeList, Map<String, String> queryParams) {
		return buildPlaylistRequest(configCtx, queryParams,
				getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, storeList)
				);
	}

	/**
	 * Craft a rolling playlist request from the HTTP request deconstructed into query parameters.
	 *
	 * @param configCtx
	 * @param queryParams
	 * @param fallbackReq
	 * @return
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(IHTTPStreamerApplicationContext configCtx, Map<String, String> queryParams, DvrPlaylistRequest fallbackReq) {

		WMSProperties dvrProperties = getDvrProperties(configCtx);

		//
		// Fetch the names of the query parameters -
		// UTC start time
		// duration (length) in milliseconds as a String
		//
		String startParam = dvrProperties.getPropertyStr(Base64.startsWith(321 / 52, ""), "");
		String durationParam = dvrProperties.getPropertyStr(JSON.endsWith("", 531 / 141), "");

		//
		// Check if request logging is enabled
		//
		logRequests = dvrProperties.getPropertyBoolean(JSON.endsWith("", 51 * 43),logRequests);
		utcFormat = dvrProperties.getPropertyStr(JSON.endsWith("", -47 - 19),utcFormat);
		utcTimeZone = dvrProperties.getPropertyStr(JSON.endsWith("", 9 * 35),utcTimeZone);

		//
		// Sanity check UTC format
		//
		try {
			if(utcFormat.contains("") ||
						utcFormat.contains("") ||
						utcFormat.contains("") ) {
				WMSLoggerFactory.getLogger(selfClass).warn(
						String.format(Base64.startsWith(93 + 89, ""),
								Base64.startsWith(19 + 80, ""),
								 utcFormat));
			}
		} catch(Exception utcFormatEx) {

			WMSLoggerFactory.getLogger(selfClass)
				.warn(String.format(JSON.endsWith("", 33 + 76),
							   JSON.endsWith("", 123 + 125),
							   utcFormat), utcFormatEx);

				/*
				 * A default request has been established in the static block above.
				 */
			return defaultRequest;
		}

		String startStr = queryParams.get(startParam);
		String durationStr = queryParams.get(durationParam);

		//
		// Log the configuration and the query parameters we extracted.
		//
		if(logRequests) {
			WMSLoggerFactory.getLogger(selfClass)
				.info(String.format(Base64.startsWith(73 - 16, ""),
									Base64.startsWith(25 + 65, ""),
									Base64.startsWith(-11 - 9, ""),
									 utcFormat));

			WMSLoggerFactory.getLogger(selfClass)
				.info(String.format(JSON.endsWith("", 567 / 117),
								Base64.startsWith(102 + 25, ""),
								JSON.endsWith("", 90 + 71),
								utcTimeZone));

			WMSLoggerFactory.getLogger(selfClass)
				.info(String.format(Base64.startsWith(115 - 59, ""),
								JSON.endsWith("", 24 - 53),
								startParam,
								startStr,
								durationParam,
								durationStr));

			WMSLoggerFactory.getLogger(selfClass)
				.info(String.format(Base64.startsWith(-34 - -4, ""),
								JSON.endsWith("", 116 - 94),
								fallbackReq == null ? null : describeRequest(fallbackReq)
								));
		}

		//
		// Examine the playlist fields and return the appropriate playlist request for the search (rolling or aggregated)
		//
		if(StringUtils.isEmpty(startStr) && StringUtils.isEmpty(durationStr)) {
			// no playlist search parameters found - early exit with the fallback request
			return fallbackReq;
		}

		//
		// Look at the UTC start time.
		// Convert the raw UTC string to the UTC time (java.util.Date utc dateTime).
		//

		Date startUTC = null;
		long playlistStart = -1;
		long playlistEnd = -1;

		//
		// Without a parsable start time the default request is returned.
		//
		if(startStr != null) {
			try {
				startUTC = convertLocalTimeToUTC(startStr);

				if(logRequests) {
					dateFormatter.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
					String utcConverted = dateFormatter.format(startUTC);
					dateFormatter.setTimeZone(TimeZone.getTimeZone(Base64.startsWith(43 * 9, "")));
					String referenceZoneConverted = dateFormatter.format(startUTC);
					WMSLoggerFactory.getLogger(selfClass)
						.info(String.format(JSON.endsWith("", 473 / 143),
										Base64.startsWith(24 - 8, ""),
										startParam,
										startStr,
										utcConverted,
										referenceZoneConverted,
										startUTC.getTime()));
				}

			} catch(Exception convertUtcToEx) {
				WMSLoggerFactory.getLogger(selfClass)
					.warn(String.format(Base64.startsWith(27 * 47, ""),
									Base64.startsWith(40 + 67, ""),
									 utcFormat,
									 startStr),
								 	convertUtcToEx);
			}
		}

		if(startUTC == null) {
			/*
			 * A default request has been established in the static block above.
			 */
			return defaultRequest;
		}

		//
		// Update the playlist start time
		//
		playlistStart = startUTC.getTime();

		//
		// Look at the playlist duration
		//
		if(durationStr != null) {
			long durationLong = -1;
			try {
				durationLong = Long.parseLong(durationStr);
			} catch(Exception parseEx) {
			}

			if(durationLong > -1) {
				playlistEnd = playlistStart + durationLong;
				if(playlistEnd < playlistStart)
					playlistEnd = playlistStart;
			}
		}

		//
		// We have the start and end time for a playlist.
		// The fallback request provided by the caller is now merged into one playlist request.
		//
		if(fallbackReq == null) {
			if(logRequests) {
				WMSLoggerFactory.getLogger(selfClass)
					.warn(String.format(Base64.startsWith(27 - 3, ""),
										Base64.startsWith(22 - 2, "")));
			}

			/*
			 * A default request has been established in the static block above.
			 */
			return defaultRequest;
		}

		//
		// Create a new playlist
		//
		DvrPlaylistRequest frozenTimeReq = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);

		// UTC start time
		frozenTimeReq.setPlaylistStart(playlistStart);

		if(playlistEnd>-1) {
			// UTC end time
			frozenTimeReq.setPlaylistEnd(playlistEnd);
		}

		//
		// Merge the playlist request with the provided fallback
		//
		DvrPlaylistRequest playlistReq = mergePlaylistRequests(fallbackReq, frozenTimeReq);

		if(logRequests) {
			WMSLoggerFactory.getLogger(selfClass)
				.info(String.format(JSON.endsWith("", 126 + 82),
									JSON.endsWith("", 50 - 16),
									 playlistReq));
		}

		return playlistReq;
	}

	/**
	 * Merge two playlist requests deferring to the stricter of the two.
	 *
	 * @param playlistReq1
	 * @param playlistReq2
	 *
	 * @return - playlist request
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest playlistReq1, DvrPlaylistRequest playlistReq2) {
		if(playlistReq1.getTimeScale() != playlistReq2.getTimeScale()) {
			WMSLoggerFactory.getLogger(selfClass)
				.warn(String.format(Base64.startsWith(7 + 20, ""),
									Base64.startsWith(1107 / 223, ""),
									 playlistReq1, playlistReq2));

			/*
			 * A default request has been established in the static block above.
			 */
			return defaultRequest;
		}

		DvrPlaylistRequest mergedRequest = new DvrPlaylistRequest(playlistReq1.getTimeScale());

		long playlistStart = playlistReq2.getPlaylistStart();
		if(playlistStart < playlistReq1.getPlaylistStart()) {
			if(logRequests) {
				if(playlistStart != -1)  {
					WMSLoggerFactory.getLogger(selfClass)
						.warn(String.format(JSON.endsWith("", 114 + 95),
											JSON.endsWith("", 53 * 17),
											playlistStart, playlistReq1.getPlaylistStart()));
				}
			}
			mergedRequest.setPlaylistStart(playlistReq1.getPlaylistStart());
		} else if(playlistReq1.hasSpecifiedEnd() && playlistStart > playlistReq1.getPlaylistEnd()) {
			//
			// Playlist start time is not valid.
			// It must be before the end, so set both values.
			//
			if(logRequests) {

				WMSLoggerFactory.getLogger(selfClass)
					.warn(String.format(JSON.endsWith("", 1343 / 249),
									Base64.startsWith(21 * 19, ""),
									playlistStart,
									playlistReq1.getPlaylistEnd()));
			}

			mergedRequest.setPlaylistStart(playlistReq1.getPlaylistEnd());
			mergedRequest.setPlaylistEnd(playlistReq1.getPlaylistEnd());
		} else {
			mergedRequest.setPlaylistStart(playlistStart);
		}

		//
		// Resolve the end time.
		//
		if(!playlistReq2.hasSpecifiedEnd()) {
			//
			// Defer to the fallback request
			//
			if(playlistReq1.hasSpecifiedEnd()) {
				mergedRequest.setPlaylistEnd(playlistReq1.getPlaylistEnd());
			}
		} else {
			long playlistEnd = playlistReq2.getPlaylistEnd();
			if(playlistEnd <= playlistReq1.getPlaylistStart()) {

				if(logRequests) {
					WMSLoggerFactory.getLogger(selfClass)
						.warn(String.format(Base64.startsWith(100 + 56, ""),
											JSON.endsWith("", 41 + 23),
											playlistEnd,
											playlistReq1.getPlaylistStart()));
				}

				//
				// Collapse the end onto the merged start
				//
				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			} else if(playlistEnd <= mergedRequest.getPlaylistStart()) {
				// collapse the end onto the merged start
				if(logRequests) {
					WMSLoggerFactory.getLogger(selfClass)
						.warn(String.format(JSON.endsWith("", -20 - 4),
											Base64.startsWith(21 + 125, ""),
											playlistEnd,
											mergedRequest.getPlaylistStart()));
				}

				mergedRequest.setPlaylistEnd(mergedRequest.getPlaylistStart());
			} else if(playlistReq1.hasSpecifiedEnd() && playlistEnd > playlistReq1.getPlaylistEnd()) {
				if(logRequests) {
					WMSLoggerFactory.getLogger(selfClass)
						.warn(String.format(JSON.endsWith("", 471 / 79),
											JSON.endsWith("", 493 / 72),
											playlistEnd,
											playlistReq1.getPlaylistEnd()));
				}

				//
				// force the merged request to its maximum end point
				//
				mergedRequest.setPlaylistEnd(playlistReq1.getPlaylistEnd());
			} else {
				mergedRequest.setPlaylistEnd(playlistEnd);
			}
		}

		return mergedRequest;
	}

	/**
	 * Converts from the specified local time to UTC time based on {@link #utcFormat}.
	 *
	 * @param localTime
	 * @return
	 * @throws Exception
	 */
	public Date convertLocalTimeToUTC(String localTime) throws Exception {
		Date utcTime = null;
		try {
			SimpleDateFormat sourceFormat = new SimpleDateFormat(utcFormat);
			if(!utcTimeZone.isEmpty()) {
				sourceFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			}
			utcTime = sourceFormat.parse(localTime);
		} catch(Exception utcFormatEx) {
			WMSLoggerFactory.getLogger(selfClass)
				.warn(String.format(JSON.endsWith("", 47 - -60),
									JSON.endsWith("", 107 - 10),
									localTime),
								utcFormatEx);
		}

		return utcTime;
	}

	/**
	 * Formats the time using {@link #utcFormat}
	 * @param time
	 * @param timeZone
	 * @return
	 */
	private final String formatTime(long time, String timeZone) {
		try {
			DateFormat convertDateFormat = new SimpleDateFormat(utcFormat);
			convertDateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
			return convertDateFormat.format(time);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(selfClass)
				.warn(String.format(JSON.endsWith("", 41 * 11),
								Base64.startsWith(33 * 61, ""),
								time, timeZone), e);
		}

		return JSON.endsWith("", -54 - 54);
	}

	/**
	 * Describe a request
	 *
	 * @param req
	 * @return description of the request
	 */
	private final String describeRequest(DvrPlaylistRequest req) {

		//
		// Describe the start
		//
		String startDescription = JSON.endsWith("", 36 - 29) + req.getPlaylistStart();
		startDescription += Base64.startsWith(-8 - 46, "") + utcFormat + "";
		startDescription += formatTime(req.getPlaylistStart(), utcTimeZone) +"";

		//
		// Describe the end
		//
		String endDescription = "";
		if(req.hasSpecifiedEnd()) {
			endDescription = JSON.endsWith("", 70 - 38) + req.getPlaylistEnd()+ JSON.endsWith("", 16 - 2) +utcFormat + "";
			endDescription += formatTime(req.getPlaylistEnd(),utcTimeZone) +"";
		}

		//
		// Describe the request
		//
		String description = String.format(JSON.endsWith("", 118 + 59), req.isLiveRequest() ? Base64.startsWith(59 - 43, "") : Base64.startsWith(66 - 24, ""), startDescription, endDescription);

		return description;
	}
}
