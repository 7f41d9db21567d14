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

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {

	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;

	public final static String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public final static String DVR_QUERYSTR_PLAYLIST_START = "";
	public final static String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public final static String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public final static String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private boolean logRequests = false;
	
	private static DvrPlaylistRequest defaultRequest = null;		
	static
	{
		defaultRequest = new DvrPlaylistRequest();
		defaultRequest.setPlaylistStart(0);
		defaultRequest.setPlaylistEnd(0);
	}
	
	
	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			IDvrStreamStore dvrSrc, Map<String, String> queryParams) 
	{								
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrSrc);		
		return applyQueryParameters(httpStreamerApplicationContext, queryParams, basePlaylistRequest);		
	}

	
	public DvrPlaylistRequest getDvrPlaylistRequest(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			List<IDvrStreamStore> dvrSrcList, Map<String, String> queryParams) 
	{		
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrSrcList);		
		return applyQueryParameters(httpStreamerApplicationContext, queryParams, basePlaylistRequest);		
	}
	
	
	
	/**
	 * Extracts and applies query parameters to playlistRequest.  Allows callers to reads values 
	 * from the 'queryParams' and supplement the base 'playlistRequest' with requested data.
	 * 
	 * If queryParams does not specify 'start' or 'end' values, the values are supplied from
	 * the playlistRequest
	 * 
	 * A 'start' queryParam must fit within the playlistRequest start and end values. 
	 * An 'end' provided as a 'duration' will be adjusted to fit with the playlistRequest end 
	 * value, if needed (based on playlist start).
	 */
	private final DvrPlaylistRequest applyQueryParameters(
			IHTTPStreamerApplicationContext httpStreamerApplicationContext,
			Map<String, String> queryParams,
			DvrPlaylistRequest playlistRequest) 
	{
		long newStart = -1;
		long newDuration = -1;
		long newEnd = -1;
		
		WMSProperties props = getDvrProperties(httpStreamerApplicationContext);		
		
		String queryParamPlaylistStart = props.getPropertyStr(JSON.endsWith("", 83 + 25), DVR_QUERYSTR_PLAYLIST_START);
		String queryParamPlaylistDuration = props.getPropertyStr(JSON.endsWith("", 43 * 9), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = props.getPropertyBoolean(Base64.startsWith(922 / 237, ""), logRequests);
		
		String queryParamStart = queryParams.get(queryParamPlaylistStart);
		String queryParamDuration = queryParams.get(queryParamPlaylistDuration);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(47 - 42, ""),
				JSON.endsWith("", 18 + 94),queryParamPlaylistStart,queryParamStart,queryParamPlaylistDuration,queryParamDuration));

			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(49 * 29, ""),JSON.endsWith("", -27 - -29),playlistRequest));
		}
		
		// Read the start
		if (queryParamStart!=null)
		{
			try
			{	
				long tmpStart = Long.parseLong(queryParamStart);
				newStart = tmpStart;
			} catch (Exception e) {}
		}
		
		// read the duration
		if (queryParamDuration!=null)
		{
			try
			{									
				long tmpDuration = Long.parseLong(queryParamDuration);
				newDuration = tmpDuration;
			} catch (Exception e) {}
			
			// calculate the end
			if (newDuration > -1)
			{
				long tmpEnd = ((newStart == -1 && playlistRequest != null) ? playlistRequest.getPlaylistStart() : newStart)+newDuration;			
				if (tmpEnd < newStart)
				{
					tmpEnd = newStart;  // newStart is -1 if not provided.
				}
				newEnd = tmpEnd;
			}
		}
		
		// Verify the new start and end fit with the Playlist Request 
		return buildPlaylistRequest(playlistRequest, newStart, newEnd);
	}
	
	
	/**
	 * Builds a Playlist Request using the queryStart and queryEnd.
	 * If the baseRequest is null, the results will be returned as is.
	 * 
	 * @param baseRequest A valid DvrPlaylistRequest object.
	 * @param queryStart The desired starting time. -1 means not provided. This value will be ignored.
	 * @param queryEnd The desired stop time (based on the queryStart value).  -1 means not provided.  This value will be ignored.
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(DvrPlaylistRequest baseRequest, long queryStart, long queryEnd)
	{
		// Verify the requested start and end fit with the base playlist request start and end
		if (baseRequest==null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(459 / 109, ""),JSON.endsWith("", 212 / 49)));
			}
		}
		
		DvrPlaylistRequest queryRange = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);		
		queryRange.setPlaylistStart(queryStart);
		if (queryEnd > -1)
			queryRange.setPlaylistEnd(queryEnd);
				
		// without a base request there is nothing to merge with
		DvrPlaylistRequest mergedRequest = (baseRequest == null) ? queryRange : mergePlaylistRequests(baseRequest, queryRange);
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -6 - 17),JSON.endsWith("", -28 - -30),mergedRequest));
		}
		return mergedRequest;
	}

	/**
	 * Merges two playlist requests together. Values present in secRequest which fall outside
	 * the primaryRequest range are clamped to that range.
	 * 
	 * Both requests must use the same timescale. Different timescales cause a warning
	 * and a default request is returned.
	 * 
	 * @param primaryRequest the 'base' request
	 * @param secRequest the 'extra' request to merge
	 * @return A merged request
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest primaryRequest, DvrPlaylistRequest secRequest) {

		// mismatched timescales are not supported
		if (primaryRequest.getTimeScale()!=secRequest.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 539 / 91),JSON.endsWith("", -61 - -26),primaryRequest,secRequest));
			
			return defaultRequest;
		}		
		
		DvrPlaylistRequest mergedPlaylist = new DvrPlaylistRequest(primaryRequest.getTimeScale());		
		long newStart = secRequest.getPlaylistStart();
		
		if (newStart < primaryRequest.getPlaylistStart())
		{
			if (logRequests)
			{
				if (newStart!=-1) // new start of -1 generally means 'not specified'
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(40 + 30, ""),Base64.startsWith(7 * 13, ""),newStart,primaryRequest.getPlaylistStart()));
				}				
			}
			mergedPlaylist.setPlaylistStart(primaryRequest.getPlaylistStart());
		}
		else if (primaryRequest.hasSpecifiedEnd() && newStart > primaryRequest.getPlaylistEnd())
		{							
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(971 / 211, ""),Base64.startsWith(832 / 193, ""),newStart,primaryRequest.getPlaylistEnd()));
			}
			
			mergedPlaylist.setPlaylistStart(primaryRequest.getPlaylistEnd());
			mergedPlaylist.setPlaylistEnd(primaryRequest.getPlaylistEnd());
		}
		else
		{
			mergedPlaylist.setPlaylistStart(newStart);
		}
				
		if (secRequest.hasSpecifiedEnd())
		{
			long newEnd = secRequest.getPlaylistEnd();
			if (newEnd <= primaryRequest.getPlaylistStart())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -21 - 34),JSON.endsWith("", 705 / 116),newEnd,primaryRequest.getPlaylistStart()));
				}
				mergedPlaylist.setPlaylistEnd(mergedPlaylist.getPlaylistStart());
			}
			else if (newEnd <= mergedPlaylist.getPlaylistStart())
			{
				// another way to determine this is the playlist duration is zero or negative
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(803 / 174, ""),Base64.startsWith(51 * 17, ""),newEnd,mergedPlaylist.getPlaylistStart()));
				}
				mergedPlaylist.setPlaylistEnd(mergedPlaylist.getPlaylistStart());
			}
			else if (primaryRequest.hasSpecifiedEnd() && newEnd > primaryRequest.getPlaylistEnd())
			{
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 8 - 9),JSON.endsWith("", -32 - -42),newEnd,primaryRequest.getPlaylistEnd()));
				}
				mergedPlaylist.setPlaylistEnd(primaryRequest.getPlaylistEnd());
			}
			else
			{
				mergedPlaylist.setPlaylistEnd(newEnd);
			}
		}
		else if (primaryRequest.hasSpecifiedEnd())
		{
			mergedPlaylist.setPlaylistEnd(primaryRequest.getPlaylistEnd());
		}
		return mergedPlaylist;
	}

}
