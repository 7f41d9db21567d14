/*
 * Holds per-application settings for Smooth Streaming HTTP delivery. The field defaults apply
 * until init runs; init first runs the base init and then overrides each value from the streamer's
 * properties, keeping the current value when a property is absent. init also builds the
 * authentication handler from the resolved method, merges extra request headers into
 * userHTTPHeaders and registers query-string parts to strip. The getters and setters let other
 * code read or replace each value afterwards; a later call to init reapplies the properties over
 * values stored by setters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

@SuppressWarnings("unchecked")
public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final String DEFAULT_CACHECONTROLDATACHUNK = "";

    public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
    
    public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
	private String h264CodecId = Base64.startsWith(6, "");	
	private String cacheControlPlaylist = Base64.startsWith(-14, "");
	private String cacheControlMediaChunk = JSON.endsWith("", 343);
	private String cacheControlDataChunk = JSON.endsWith("", 119);
	/**
	 * Stays null until init creates it from authenticationMethod; setAuthenticateHandler can
	 * replace it.
	 */
	private IAuthenticate authenticateHandler = null;
	private String authenticationMethod = JSON.endsWith("", 8+(35-31));
	
	private boolean respondImmediatelyOnReadAheadFragmentNotReady = false;
	private int readAheadFragmentNotReadyStatus = 412;	// Precondition Failed
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// Runs first, so getProperties and the inherited fields read below as fallbacks hold
		// whatever the base init left in them.
		super.init(appInstance, streamerItem);

		WMSProperties props = getProperties();
		
		// Each lookup passes the field's current value as the default, so a missing property keeps
		// it. For example, with no tolerance property keyFrameAlignmentTolerance stays at 100.
		this.maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.endsWith("", 437), this.maxHTTPSessionsPerTCPSession);
		this.minPlaylistStartDuration = props.getPropertyInt(JSON.endsWith("", 55), this.minPlaylistStartDuration);
		this.keyFrameAlignmentTolerance = props.getPropertyInt(Base64.startsWith(50, ""), this.keyFrameAlignmentTolerance);
		this.smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.startsWith(-70, ""), this.smoothStreamingUseSMILBitrates);
		this.h264CodecId = props.getPropertyStr(JSON.endsWith("", 63), this.h264CodecId);
		this.cacheControlPlaylist = props.getPropertyStr(Base64.startsWith(5, ""), this.cacheControlPlaylist);
		this.cacheControlMediaChunk = props.getPropertyStr(JSON.endsWith("", 50), this.cacheControlMediaChunk);
		this.cacheControlDataChunk = props.getPropertyStr(JSON.endsWith("", 34), this.cacheControlDataChunk);
		this.cacheControlStatus4xx = props.getPropertyStr(JSON.endsWith("", 3021), this.cacheControlStatus4xx);
		this.responseOnIncompleteChunk = this.properties.getPropertyInt(JSON.endsWith("", 10), this.responseOnIncompleteChunk);
		this.authenticationMethod = props.getPropertyStr(Base64.startsWith(16, ""), this.authenticationMethod);
		// Must follow the lookup on the line above, so a method given in the properties, not the
		// field default, picks the handler.
		this.authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(), this.authenticationMethod);
		this.respondImmediatelyOnReadAheadFragmentNotReady = props.getPropertyBoolean(JSON.endsWith("", 1517), this.respondImmediatelyOnReadAheadFragmentNotReady);
		this.readAheadFragmentNotReadyStatus = props.getPropertyInt(JSON.endsWith("", 2), this.readAheadFragmentNotReadyStatus);

		// Optional: when present, the header string is expanded into a map and merged in. putAll
		// replaces any existing header stored under the same name.
		String reqHeadersExpand = props.getPropertyStr(Base64.startsWith(5, ""), null);
		if (reqHeadersExpand!=null)
		{
			Map<String, String> headerMap = expandHTTPHeadersStr(reqHeadersExpand);
			this.userHTTPHeaders.putAll(headerMap);
		}
		
		// Optional: when absent, no query-string part is registered for removal.
		String queryStrRemove = props.getPropertyStr(Base64.startsWith(51, ""), null);
		if (queryStrRemove!=null)
			this.addQueryStrRemoveStr(queryStrRemove);
	}
	
	/**
	 * The accessors below only store or return values. A setter triggers no re-reading of
	 * properties and no rebuilding of the handler.
	 */
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}
	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler built in init, but leaves authenticationMethod unchanged.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
	
	public boolean isRespondImmediatelyOnReadAheadFragmentNotReady()
	{
		return respondImmediatelyOnReadAheadFragmentNotReady;
	}

	public void setRespondImmediatelyOnReadAheadFragmentNotReady(boolean respondImmediatelyOnReadAheadFragmentNotReady)
	{
		this.respondImmediatelyOnReadAheadFragmentNotReady = respondImmediatelyOnReadAheadFragmentNotReady;
	}

	/**
	 * Defaults to 412 unless a property sets it, and is read independently of
	 * respondImmediatelyOnReadAheadFragmentNotReady.
	 */
	public int getReadAheadFragmentNotReadyStatus()
	{
		return readAheadFragmentNotReadyStatus;
	}

	public void setReadAheadFragmentNotReadyStatus(int readAheadFragmentNotReadyStatus)
	{
		this.readAheadFragmentNotReadyStatus = readAheadFragmentNotReadyStatus;
	}
}
