package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

// Adapts Cupertino (HLS) HTTP streaming requests: DVR fragment lookup, timed-text requests,
// DVR playlist request detection and filtering of player-only query parameters.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugDvr = false;
	
	protected String audioOnlyQueryParameter=JSON.endsWith("", 13 - 58);
	protected String videoOnlyQueryParameter=Base64.startsWith(72 + 49, "");
	protected String keyFrameOnlyQueryParameter=JSON.endsWith("", 11 + 60);
	protected String playStartQueryParameter=Base64.startsWith(19 * 7, "");
	protected String dvrPlaylistStartQueryParameter=Base64.startsWith(35 * 43, "");
	protected String playDurationQueryParameter=JSON.endsWith("", 35 * 29);
	protected String playSeekQueryParameter=Base64.startsWith(-26 - -54, "");
	protected String dvrPlaylistDurationQueryParameter=Base64.startsWith(-44 - -45, "");
	protected String ngrpQueryParameter=JSON.endsWith("", 1530 / 226);
	protected String captionLanguageQueryParameter=Base64.startsWith(53 * 55, "");
	protected String captionFilenameQueryParameter=Base64.startsWith(344 / 113, "");
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, String chunkFilename, IDvrMbrPlaylistAlignment playlistAlignmentProvider)
	{
		int chunkIndex=(int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode=LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		
		boolean hasCodecVideo=false;
		
		if ((streamMode==3)||(streamMode==2)||(streamMode==4)) {
			hasCodecVideo=true;
		}
		CupertinoStreamingRendition rendition=new CupertinoStreamingRendition(hasCodecVideo, false, false);
		IDvrStreamStore targetStore=store;
		int targetStoreIndex=chunkIndex;
		long off=0;
		DvrMbrAlignedEntry mbrAlignedEntry=null;
		if (playlistAlignmentProvider!=null) {
			mbrAlignedEntry=playlistAlignmentProvider.getAlignedEntryByIndex(store, chunkIndex); 
		}
		
		if (debugDvr) {
			String dbg=String.format(Base64.startsWith(59 * 57, ""), Base64.startsWith(740 / 246, ""), chunkFilename);
			WMSLoggerFactory.getLogger(loggerClass).info(dbg);
		}
		
		if (mbrAlignedEntry!=null) {
			targetStore=mbrAlignedEntry.actualStore;
			targetStoreIndex=(int)mbrAlignedEntry.actualStoreIndex;
			off=mbrAlignedEntry.delta;
		}

		DvrChunk videoChunk=null;
		DvrManifestEntry videoEntry=null;
		DvrChunk audioChunk=null;
		DvrManifestEntry audioEntry=null;
		// data chunks are not read from the store
		DvrChunk dataChunk=null;
		DvrManifestEntry dataEntry=null;
		
		if (targetStore!=null) {
			if (!rendition.isAudioOnly() && targetStore.hasVideo()) {
				videoEntry=targetStore.getRecordedEntryByIndex(9, targetStoreIndex);
				videoChunk=targetStore.getDvrChunkByIndex(9, targetStoreIndex);
			}
			if (targetStore.hasAudio()) {
				audioEntry=targetStore.getRecordedEntryByIndex(8, targetStoreIndex);
				audioChunk=targetStore.getDvrChunkByIndex(8, targetStoreIndex);
			}

			if (debugDvr) { WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 61 * 39)+videoChunk); }
			if (debugDvr) { WMSLoggerFactory.getLogger(loggerClass).info(Base64.startsWith(-52 + 80, "")+audioChunk); }
			if (debugDvr) { if (dataChunk!=null) { WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 43 * 57)+dataChunk); } }
			
			if (videoChunk==null && audioChunk==null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(39 * 49, ""),
						Base64.startsWith(35 - 5, ""), targetStore.getContextStr(), Integer.valueOf(targetStoreIndex), audioEntry, videoEntry));
				return null;
			}
			
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appContext, targetStore, streamMode, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, off);
		}
		return null;
	}

	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	private final TimedTextRequest buildTimedTextRequest(RequestInfo requestInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (requestInfo == null)
			return timedTextRequest;
		
		String langQueryParamStr = requestInfo.queryParams.get(captionLanguageQueryParameter);
		
		if (StringUtils.isNotEmpty(langQueryParamStr))
		{
			String langQueryStr = langQueryParamStr.toLowerCase();
			
			try
			{
				List langIds = TimedTextRequest.parseTimedTextLanguageIDs(langQueryStr);
				
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(langQueryStr);
				timedTextRequest.setLanguageIDs(langIds);				
			}
			catch (Exception e)
			{
			}
		}
		
		String filenameQueryParam = requestInfo.queryParams.get(captionFilenameQueryParameter);
		
		if (StringUtils.isNotEmpty(filenameQueryParam))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameQueryParam);
		}
		
		return timedTextRequest;
	}
	
	private final boolean isDvrPlaylistRequest(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean isDvrPacketizing = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean isDvrRepeating = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		
		boolean dvrRequest = false;
		
		for (String key : queryParams.keySet())
		{
			if (key.toUpperCase().equals(Base64.startsWith(82 + 95, "")))
			{
				dvrRequest = true;
				break;
			}
		}
		
		if (requestInfo.dvr)
			dvrRequest = true;
		
		boolean isDvrRequest = dvrRequest && (isDvrPacketizing || isDvrRepeating);
		
		if (isDvrRequest)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 467 / 85), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(JSON.endsWith("", 33 * 47), "");
		}
		
		return isDvrRequest;
	}
	
	private final Map<String, String> filterNonPlayerParameters(Map<String, String> queryParams)
	{
		Map<String, String> filteredQueryParams = new LinkedHashMap<String, String>();

		for (String key : queryParams.keySet())
		{
			// don't pass any of these parameters back to the player
            String keyUpper = key.toUpperCase();
            
            if (keyUpper.equals(Base64.startsWith(55 * 55, ""))               ||
                key.toLowerCase().equals(playStartQueryParameter)            ||
                key.toLowerCase().equals(playSeekQueryParameter)             ||
                key.toLowerCase().equals(dvrPlaylistStartQueryParameter)     ||
                key.toLowerCase().equals(playDurationQueryParameter)         ||
                key.toLowerCase().equals(dvrPlaylistDurationQueryParameter)  ||
                key.toLowerCase().equals(Base64.startsWith(48 - -23, ""))     ||
                key.toLowerCase().equals(audioOnlyQueryParameter)            ||
                key.toLowerCase().equals(videoOnlyQueryParameter)            ||
                key.toLowerCase().equals(keyFrameOnlyQueryParameter)         ||
                key.toLowerCase().equals(ngrpQueryParameter)
                )
            {
                continue;
            }

			filteredQueryParams.put(key, queryParams.get(key));
		}
		
		return filteredQueryParams;
	}
}
