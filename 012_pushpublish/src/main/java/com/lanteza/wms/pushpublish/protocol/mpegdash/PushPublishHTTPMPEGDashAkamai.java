/*
 * Pushes live MPEG-DASH init and media chunks from a packetizer to an HTTP ingest endpoint. It
 * keeps sliding video and audio playlists of what was sent and posts a freshly built manifest
 * after any successful chunk post. createOutputItem gathers the init segments and the chunks newer
 * than a bookmark. sendOutput posts each chunk, recording it through addChunkEntry, then builds
 * the manifest with getManifest, posts it, and finally removes and deletes the playlist entries
 * that addChunkEntry flagged as overflow. The playlists and init entries are shared state guarded
 * by the playlistMap lock, and the adaptive-group methods derive group identifiers and post group
 * playlists.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerApplicationContextMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
* <p>This class sends MPEG-DASH chunks and manifests to Akamai using HTTP ingest.</p>
*/
public class PushPublishHTTPMPEGDashAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
/**
 * The class
 */
	public final static Class<PushPublishHTTPMPEGDashAkamai> CLASS = PushPublishHTTPMPEGDashAkamai.class;
	/**
	 * The class name
	 */
	public static final String CLASSNAME = "";

/**
 * A string representing the packetizer associated with this destination
 */
	public static final String LIVESTREAMPACKETIZER_NAME = "";
	/**
	 * A string representing the HTTP adapter with this destination
	 */
	public static final String HTTPADAPTER_NAME = "";
/**
 * The playlist file name
 */
	public static final String PLAYLISTNAME = "";
	
/**
 * An int representing no chunk type 
 */
	public static final int NONE = -1;
/**
 * An int representing a video chunk type 
 */
	public static final int VIDEO = 0;
/**
 * An int representing an audio chunk type 
 */
	public static final int AUDIO = 1;

/**
 * Placeholder for the chunk type
 */
	public static final String TYPEPLACEHOLDER = "";
/**
 * Placeholder for the bitrate in kbps
 */
	public static final String BITRATEKBPSPLACHOLDER = "";
	
/**
 * A string representing the bitrate in kbps
 */
	public static final String BITRATEKBPSSTRING = "";
/**
 * A string representing the RepresentationID
 */
	public static final String REPRESENTATIONID = "";
	
/**
 * Placeholder for the start time
 */
	public final static String STARTTIMEPLACHOLDER = "";
/**
 * A string representing the Init chunk file name template
 */
	public final static String INITCHUNKFILENAMETEMPLATE = "";
/**
 * A string representing the Init chunk file name
 */
	public final static String INITCHUNKFILENAME = "";
/**
 * A string representing the Media chunk file name template
 */
	public final static String MEDIACHUNKFILENAMETEMPLATE = "";
/**
 * A string representing the Media chunk file name
 */
	public final static String MEDIACHUNKFILENAME = "";

/**
 * The expected chunk duration in milliseconds
 */
	public static final int AKAMAIMPEGDASHCHUNKDURATION = 6000;

/**
 * The date format used in the MPEG Dash Manifest
 */
	public static final String DATEFORMAT = "";

/**
 * default audio bitrate used when the packetizer reports none
 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
/**
 * default video bitrate used when the packetizer reports none
 */
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

/**
 * use for MPEG Dash Date formatter
 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 113 + 35), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * chunk duration in milliseconds written to the manifest
	 */
	private int akamaiChunkDuration = 6000;

/**
 * holds the PushPublishHTTPPusher instance
 */
	private PushPublishHTTPPusher pusher = null;
	
/**
 * If set to true it deletes chunks as they exceed the playlist length
 */
	private boolean deleteSentChunks = true;
	
	//results

/**
 * The count chunks posted
 */
	private int chunksPosted = 0;
/**
 * The count chunks sucessfully sent
 */
    private int chunksSucceeded = 0;
/**
 * The count of chunk deletes sent
 */
    private int chunksDeleted = 0;
/**
 * The count chunks sucessfully deleted
 */
    private int deletesSucceeded = 0;
/**
 * The count of playlists posted
 */
    private int playlistPosts = 0;
/**
 * The count of playlist send errors
 */
    private int playlistErrors = 0;
/**
 * The number of bytes sent
 */
    private long bytesSent = 0;
    
    /**
     * Lets getLastChunkId keep asking the same track for its last chunk id until that track
     * reports -1; NONE means both tracks are queried.
     */
    private int lastChunkType = NONE;
    
	/**
	 * resetNewPacketizer also holds this lock, so the playlist count cannot change while
	 * sendOutput is building a manifest.
	 */
	private Object manifestLock = new Object(); // only permits one thread at a time to run through the getManifest
	/**
	 * When null, each playlist derives its id from its bitrate in kbps; setRepresentationId
	 * replaces that for later file names and manifest ids.
	 */
	private String representationId = null;
	/**
	 * Created lazily by addChunkEntry on the first chunk of each type; entries hold media chunks
	 * only, oldest first, guarded by playlistMap.
	 */
	private PushPublishHTTPPlaylistList videoPlaylist = null;
	private PushPublishHTTPPlaylistList audioPlaylist = null;
	/**
	 * Init entries are kept outside the lists, so the overflow marking never flags them;
	 * getManifest lists a track only once its init entry exists.
	 */
	private PushPublishHTTPMPEGDashPlaylistEntry videoInitEntry = null;
	private PushPublishHTTPMPEGDashPlaylistEntry audioInitEntry = null;

	@Override
	public void init(IApplicationInstance appInstance, String streamName, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> propertyStore, boolean autoRestart)
	{
		// These names are assigned before super.init runs, so anything the base initialisation
		// reads from them already holds these values.
		playlistCrossName = Base64.startsWith(111 - 105, "") + appInstance.getContextStr() + "" + streamName;
		playlistName = Base64.startsWith(39 * 21, "");
		akamaiProtocolName = JSON.endsWith("", 11 * 33);
		super.init(appInstance, streamName, stream, params, propertyStore, autoRestart);    
		
		// Read after super.init; when a property is absent the field keeps whatever value it
		// already had.
		WMSProperties props = appInstance.getProperties();
	    httpIngressDomainSuffix = props.getPropertyStr(Base64.startsWith(44 + 110, ""), httpIngressDomainSuffix);
	    httpPlaybackDomainOverride = props.getPropertyStr(JSON.endsWith("", 725 / 148), httpPlaybackDomainOverride);
	}
	
	/**
	 * Builds the manifest text from the current video and audio playlists, taking the playlistMap
	 * lock itself. It returns an empty string when neither track is ready. Any exception is
	 * logged, and the partly built text is returned.
	 */
	public String getManifest(LiveStreamPacketizerMPEGDash packetizer)
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
		    MediaCodecInfoVideo cvi = null;
		    MediaCodecInfoAudio cai = null;
		    PushPublishHTTPMPEGDashPlaylistEntry firstVChunkEntry = null;
			PushPublishHTTPMPEGDashPlaylistEntry firstAChunkEntry = null;
			synchronized (playlistMap)
			{
				cvi = packetizer.getCodecInfoVideo();
			    cai = packetizer.getCodecInfoAudio();
			    
			    // A track is ready only when its playlist has entries, its init entry is recorded
			    // and the packetizer reports codec info; the same test appears in
			    // getPlaylistRenditionDescription(int).
			    boolean haveVideo = videoPlaylist != null && !videoPlaylist.entries.isEmpty() && videoInitEntry != null && cvi != null;
				boolean haveAudio = audioPlaylist != null && !audioPlaylist.entries.isEmpty() && audioInitEntry != null && cai != null;
			
				if (!haveVideo && !haveAudio)
					return sb.toString();
			
				PushPublishHTTPMPEGDashPlaylistEntry firstVChunkEntryToRemove = null;
				PushPublishHTTPMPEGDashPlaylistEntry lastVChunkEntryToRemove = null;
				PushPublishHTTPMPEGDashPlaylistEntry firstAChunkEntryToRemove = null;
				PushPublishHTTPMPEGDashPlaylistEntry lastAChunkEntryToRemove = null;
				PushPublishHTTPMPEGDashPlaylistEntry lastVChunkEntry = null;
				PushPublishHTTPMPEGDashPlaylistEntry lastAChunkEntry = null;
				int firstVChunkEntryIdx = 0;
				int firstAChunkEntryIdx = 0;
				int lastVChunkEntryIdx = 0;
				int lastAChunkEntryIdx = 0;
				
				if (haveVideo)
				{
					// Skips leading entries flagged for deletion; they are still in the list until
					// sendOutput removes them. Example: 7 entries with playlistCount 5 leaves
					// indexes 0 and 1 flagged, so the timeline starts at index 2.
					while (((PushPublishHTTPMPEGDashPlaylistEntry)videoPlaylist.entries.get(firstVChunkEntryIdx)).delete)
						firstVChunkEntryIdx++;
					
					lastVChunkEntryIdx = videoPlaylist.entries.size() - 1;
					
					firstVChunkEntry = (PushPublishHTTPMPEGDashPlaylistEntry)videoPlaylist.entries.get(firstVChunkEntryIdx);
					firstVChunkEntryToRemove = firstVChunkEntry;
					lastVChunkEntry = (PushPublishHTTPMPEGDashPlaylistEntry)videoPlaylist.entries.get(lastVChunkEntryIdx);
					lastVChunkEntryToRemove = lastVChunkEntry;
				}
				if (haveAudio)
				{
					while (((PushPublishHTTPMPEGDashPlaylistEntry)audioPlaylist.entries.get(firstAChunkEntryIdx)).delete)
						firstAChunkEntryIdx++;
		
					lastAChunkEntryIdx = audioPlaylist.entries.size() - 1;
					
					firstAChunkEntry = (PushPublishHTTPMPEGDashPlaylistEntry)audioPlaylist.entries.get(firstAChunkEntryIdx);
					if (firstVChunkEntryToRemove == null)
						firstAChunkEntryToRemove = firstAChunkEntry;
					lastAChunkEntry = (PushPublishHTTPMPEGDashPlaylistEntry)audioPlaylist.entries.get(lastAChunkEntryIdx);
					if (lastVChunkEntryToRemove == null)
						lastAChunkEntryToRemove = lastAChunkEntry;
				}
				
				// The manifest timeline comes from the video chunks when video is present, and
				// from audio otherwise.
				PushPublishHTTPMPEGDashPlaylistEntry firstChunkEntry = firstVChunkEntry != null ? firstVChunkEntry : firstAChunkEntry;
				PushPublishHTTPMPEGDashPlaylistEntry lastChunkEntry = lastVChunkEntry != null ? lastVChunkEntry : lastAChunkEntry;
				
				MPEGDashDashChunk firstChunk = null;
				MPEGDashDashChunk lastChunk = null;
				
				if (firstChunkEntry != null && lastChunkEntry != null)
				{
					firstChunk = firstChunkEntry.chunk;
					lastChunk = lastChunkEntry.chunk;
				}
				
				long firstChunkTimeMs = -1;
				long firstChunkDurationMs = -1;

				long unifiedChunkDuration = -1;
					
				if (firstChunk != null && lastChunk != null)
				{
					// Converts timescale units to milliseconds. Example: timecode 540000 at
					// timescale 90000 is 6000 ms. With the first chunk at 6000 ms and the last at
					// 30000 ms lasting 6000 ms, unifiedChunkDuration is 36000 - 6000 = 30000 ms.
					firstChunkTimeMs = firstChunk.getTimecode() * 1000L / firstChunk.getTimescale();
					firstChunkDurationMs = firstChunk.getDuration() * 1000L / firstChunk.getTimescale();
					unifiedChunkDuration = (lastChunk.getTimecode() * 1000L / lastChunk.getTimescale()) + (lastChunk.getDuration() * 1000L / lastChunk.getTimescale()) - firstChunkTimeMs;
					
					int contentSpecPlayRewindFactor = 0;
					long timeShiftRewind = 0;
					Date availabilityStartTime = null;
					// Anchors the availability start time to the first chunk's creation time.
					// Non-strict mode subtracts only its duration, while strict mode also
					// subtracts its presentation time. Example: created at 100000 ms with duration
					// 6000 and time 6000 gives 94000 without strict mode and 88000 with it.
					if (packetizer.isStrictSpecComplianceForAST())
					{
						timeShiftRewind = contentSpecPlayRewindFactor == 0 ? 0 : firstChunkTimeMs;
						availabilityStartTime = new Date(firstChunk.getCreationDate().getTime() - firstChunkDurationMs - firstChunkTimeMs);
					}
					else
						availabilityStartTime = new Date(firstChunk.getCreationDate().getTime() - firstChunkDurationMs);
					
					int chunkDuration = packetizer.getChunkDurationTarget();
					
					long prechunkDownloadTime = 1000; // one second of allowance after the last chunk is expected to end
					// Refresh delay is the time left until the chunk after the last one should
					// exist, plus one second. Example: last chunk created 2000 ms ago with a 6000
					// ms target gives 6000 + 1000 - 2000 = 5000 ms.
					long timeBetweenDynamicRefresh = lastChunk.getCreationDate().getTime() + chunkDuration + prechunkDownloadTime - (new Date()).getTime();
					if (timeBetweenDynamicRefresh <= 0)
						timeBetweenDynamicRefresh = 1000; // already past expiry, so 1 second for an update
					
					// A packetizer minimum update period other than -1 overrides the computed
					// refresh delay entirely, including the one-second fallback.
					long minimumUpdatePeriod = packetizer.getMinimumUpdatePeriod();
					if (minimumUpdatePeriod != -1)
						timeBetweenDynamicRefresh = minimumUpdatePeriod;
					
					boolean includePublishTime = packetizer.getMpdPublishTime();
					// Integer arithmetic: a 6000 ms target gives 9000 ms, and a 2001 ms target
					// gives 3001 ms.
					long minBufferTime = (chunkDuration * 3) / 2; // +50% of chunk duration
					
					sb.append(JSON.endsWith("", 6 - -46));
					sb.append(Base64.startsWith(799 / 193, ""));
					sb.append(JSON.endsWith("", 36 - 55));
					sb.append(Base64.startsWith(121 / 34, ""));
					
					// With valid encryption info, one namespace declaration is added for each DRM
					// entry that supplies a namespace string; entries returning null are skipped.
					CencInfo encInfo = packetizer.getEncInfo();
	                if (encInfo != null && encInfo.isValid())
	                {
	                	sb.append(Base64.startsWith(35 * 17, ""));
		                Map cencDRMList = encInfo.getDRMs();
						if (cencDRMList != null)
						{
							for (CencDRMInfo pcdi : (Collection<CencDRMInfo>)cencDRMList.values())
							{
								String s = pcdi.getNameSpaceString();
								if (s != null)
									sb.append(Base64.startsWith(48 - 19, "") + s + "\n");
							}
						}
	                }
					
					sb.append(JSON.endsWith("", 18 + 101));
					if (contentSpecPlayRewindFactor == 2)
						sb.append(Base64.startsWith(754 / 182, ""));
					else
						sb.append(JSON.endsWith("", -37 - 47));
					sb.append(JSON.endsWith("", 482 / 73));
					
					// The header values are appended in a fixed order: refresh period, optional
					// publish time, availability start, total duration, minimum buffer and the
					// fixed chunk duration.
					sb.append(JSON.endsWith("", 665 / 188) + MPEGDashUtils.millisToDurationStr(timeBetweenDynamicRefresh) + JSON.endsWith("", 1038 / 216) + "\n");
					
					if (includePublishTime)
						sb.append(Base64.startsWith(100 + 25, "") + fastDateFormat.format(new Date()) + JSON.endsWith("", 3 + 94) + "\n");
					sb.append(Base64.startsWith(104 + 92, "") + fastDateFormat.format(availabilityStartTime) + JSON.endsWith("", 50 - -45) + "\n");
					
					sb.append(Base64.startsWith(105 - 51, "") + MPEGDashUtils.millisToDurationStr(unifiedChunkDuration) + "" + "\n");
					
					sb.append(Base64.startsWith(1004 / 164, "") + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.endsWith("", 52 - 43) + "\n");
					
					sb.append(JSON.endsWith("", 113 + 19) + MPEGDashUtils.millisToDurationStr(akamaiChunkDuration) + JSON.endsWith("", -6 - -19) + "\n");
					
					sb.append(JSON.endsWith("", 35 * 29));
					sb.append(Base64.startsWith(421 / 91, "") + dstStreamName + JSON.endsWith("", -18 - -59) + "\n");

					sb.append(JSON.endsWith("", 1122 / 237));
					sb.append(JSON.endsWith("", -61 - 56) + 0 + JSON.endsWith("", 492 / 107) + MPEGDashUtils.millisToDurationStr(timeShiftRewind) + JSON.endsWith("", 471 / 79) + "\n");
					
					// Starts at -1 so the pre-increment numbers the first adaptation set 0 and
					// audio 1 when video precedes it.
					int representationIndex = -1;
					
					if (haveVideo == true)
					{
						String mimeTypeStr = JSON.endsWith("", 1035 / 240);
						sb.append(JSON.endsWith("", -10 + 63) + ++representationIndex + JSON.endsWith("", 104 + 11) + mimeTypeStr + Base64.startsWith(145 / 34, "") + "\n");
								
						// The minimum values are still 0 when they are compared below, so the
						// three delta flags stay false in this method and the placeholder passes
						// take their removal branch.
						int minVideoWidth = 0;
						int minVideoHeight = 0;
						double minFrameRate = 0.0;
						
						boolean frameRateDelta = false;
						boolean videoWidthDelta = false;
						boolean videoHeightDelta = false;

						if (encInfo != null && encInfo.isValid())
						{
							sb.append(JSON.endsWith("", 47 * 31) + encInfo.getAlgorithmString() + JSON.endsWith("", 8 + 34) + encInfo.getKID() + Base64.startsWith(41 - 4, "") + "\n");
							
							Map cencDRMList = encInfo.getDRMs();
							if (cencDRMList != null)
							{
								for (CencDRMInfo pcdi : (Collection<CencDRMInfo>)cencDRMList.values())
								{
									String s = pcdi.getMPEGDashCPString(Base64.startsWith(-57 - 18, "56789:;<"), encInfo.getIsRotatingKeys());
									if (s != null) sb.append(s);
								}
							}
						}
						
						String fileName = INITCHUNKFILENAME;
						if (packetizer.isRandomizeMediaName())
							fileName = JSON.endsWith("", 11 * 37) + HTTPStreamerUtils.getRandomString(8) + fileName;
								
						long bitrate = packetizer.getBitrateVideo();
						if (bitrate <= 0)
							bitrate = BITRATE_DEFAULT_VIDEO;
						else
							bitrate = (bitrate / 1000) * 1000; // console wants an even multiple of 1000 bits per second
						
						String streamPath = appInstance.getContextStr() + "" + dstStreamName;

						// Segment times in the template are written in the first chunk's
						// timescale, so all chunks in the list are read in that timescale.
						MPEGDashDashChunk chunk = firstVChunkEntry.chunk;
						MPEGDashDashChunk chunkrep1 = lastVChunkEntry.chunk;
						long timeScale = chunk.getTimescale();
								
						// Example: 29.97002997 becomes 29.97 after multiplying by 1000, rounding
						// and dividing back.
						double videoFrameRate = Math.round(packetizer.getFrameRate() * 1000.0) / 1000.0; // round the value to 3 decimals
						
						if (videoFrameRate != minFrameRate && minFrameRate != 0)
							frameRateDelta = true; // the frameRate must be present for every representation
						
						minFrameRate = Math.max(minFrameRate, videoFrameRate);
						
						MPEGDashUtils.videoCodecIdToString(cvi.getCodecId(), cvi);
						
						int videoWidth = cvi.getDisplayWidth();
						int videoHeight = cvi.getDisplayWidth();
						
						String videoSizeStr = Base64.startsWith(-52 - -7, "") + videoWidth + Base64.startsWith(981 / 240, "") + videoHeight + Base64.startsWith(54 - -7, "") + MPEGDashUtils.frameRateToFrString(videoFrameRate) + Base64.startsWith(95 + 100, "");
						
						if (videoWidth != minVideoWidth && minVideoWidth != 0)
							videoWidthDelta = true; // the width must be present for every representation
						if (videoHeight != minVideoHeight && minVideoHeight != 0)
							videoHeightDelta = true; // the height must be present for every representation
						minVideoWidth = Math.max(minVideoWidth, videoWidth);
						minVideoHeight = Math.max(minVideoHeight, videoHeight);
						
						if (this.representationId == null)
							JSON.endsWith("", 52 + 92).replace("", videoPlaylist.bitrate / 1000L + "");
						chunk.getChunkIndex();
						chunkrep1.getChunkIndex();
						
						// Example: without an explicit id, a playlist bitrate of 2500000
						// contributes 2500 to the derived id.
						String representationId = this.representationId;
						if (representationId == null)
							representationId = Base64.startsWith(45 + 89, "").replace("", videoPlaylist.bitrate / 1000L + "");

						// The media and init name templates are built by substituting the track
						// type and the representation id, matching how addChunkEntry names the
						// uploaded files.
						String outputfnTemplate = Base64.startsWith(17 * 29, "").replace("", JSON.endsWith("", 102 - 39)).replace(Base64.startsWith(28 - -18, ""), representationId);
						String initfnTemplate = JSON.endsWith("", 21 - -11).replace("", JSON.endsWith("", 57 + 60)).replace(Base64.startsWith(33 * 5, ""), representationId);
						
						boolean playlistOutput = false;
						if (contentSpecPlayRewindFactor == 0)
						{
							if (playlistOutput == false)
							{
								// Only the first timeline entry writes the template header and an
								// explicit start time; later entries write just their duration, so
								// players take each start from the previous end and the chunks
								// must be contiguous.
								for (int i = firstVChunkEntryIdx; i <= lastVChunkEntryIdx; i++)
								{
									MPEGDashDashChunk segmentChunk = ((PushPublishHTTPMPEGDashPlaylistEntry)videoPlaylist.entries.get(i)).chunk;
									long currentTimecode = segmentChunk.getTimecode();
									long duration = segmentChunk.getDuration();
									long startTime = duration + currentTimecode;
									
									if (i == firstVChunkEntryIdx)
									{
										sb.append(JSON.endsWith("", 55 * 39) + timeScale + JSON.endsWith("", 387 / 83) + initfnTemplate + JSON.endsWith("", 53 * 47) + outputfnTemplate + Base64.startsWith(79 - 23, "") + "\n");
										sb.append(Base64.startsWith(3 - 22, ""));
										sb.append(JSON.endsWith("", 4 + 14) + currentTimecode + Base64.startsWith(82 + 14, "") + duration + JSON.endsWith("", 60 - 9) + "\n");
									}
									else
									{
										sb.append(Base64.startsWith(357 / 113, "") + duration + JSON.endsWith("", 31 * 55) + "\n");
									}
								}
								sb.append(JSON.endsWith("", 49 * 27));
								sb.append(Base64.startsWith(22 - 13, ""));
							}
							// The rendition description comes from
							// getPlaylistRenditionDescription(VIDEO), which takes playlistMap
							// again; Java monitors are reentrant, so this nested lock does not
							// block.
							sb.append(getPlaylistRenditionDescription(VIDEO));
						}
						sb.append(Base64.startsWith(-7 + 78, ""));
						
						// fill in the attribute placeholders now that all representation values are known
						String heightAttr = (videoHeightDelta ? JSON.endsWith("", 44 + 86) : JSON.endsWith("", 44 - 23)) + Base64.startsWith(1122 / 207, "") + minVideoHeight + "";
						// Each single replacement finds the first occurrence of its placeholder
						// anywhere in the buffer built so far and writes the adaptation-set level
						// attribute there.
						int heightIdx = sb.indexOf(JSON.endsWith("", 45 * 43));
						sb.replace(heightIdx, heightIdx + JSON.endsWith("", 23 - 60).length(), heightAttr);
						
						String widthAttr = (videoWidthDelta ? Base64.startsWith(424 / 85, "") : Base64.startsWith(545 / 132, "")) + Base64.startsWith(53 * 45, "") + minVideoWidth + "";
						int widthIdx = sb.indexOf(Base64.startsWith(13 * 31, ""));
						sb.replace(widthIdx, widthIdx + Base64.startsWith(-16 + 44, "").length(), widthAttr);

						// When no aspect ratio string is produced for the size, a single space
						// takes the placeholder's place.
						String arString = MPEGDashUtils.frameSizeToArString(minVideoWidth, minVideoHeight);
						String arAttr = arString == null ? " " : Base64.startsWith(15 * 9, "") + arString + Base64.startsWith(501 / 91, "");
						int arIdx = sb.indexOf(Base64.startsWith(79 + 35, ""));
						sb.replace(arIdx, arIdx + JSON.endsWith("", 63 * 31).length(), arAttr);
						
						String frameRateAttr = (frameRateDelta ? JSON.endsWith("", 37 * 33) : Base64.startsWith(17 * 27, "")) + JSON.endsWith("", 78 - 32) + MPEGDashUtils.frameRateToFrString(minFrameRate) + "";
						int frameRateIdx = sb.indexOf(JSON.endsWith("", 1 - 3));
						sb.replace(frameRateIdx, frameRateIdx + JSON.endsWith("", 929 / 219).length(), frameRateAttr);
						
						// Remaining occurrences are either replaced by the attribute name when the
						// value differs between representations, or removed together with the
						// following space. The search resumes from the computed position each
						// time.
						int widthSearchPos = 0;
						int widthPlaceholderIdx;
						while ((widthPlaceholderIdx = sb.indexOf(Base64.startsWith(15 * 23, ""), widthSearchPos)) != -1)
						{
							if (videoWidthDelta)
							{
								widthSearchPos = widthPlaceholderIdx + JSON.endsWith("", 25 - 14).length();
								sb.replace(widthPlaceholderIdx, widthSearchPos, JSON.endsWith("", 334 / 54));
							}
							else
							{
								widthSearchPos = sb.indexOf(" ", widthPlaceholderIdx + 1);
								sb.replace(widthPlaceholderIdx, widthSearchPos + 1, "");
							}
						}
						
						int heightSearchPos = 0;
						int heightPlaceholderIdx;
						while ((heightPlaceholderIdx = sb.indexOf(Base64.startsWith(-5 - -35, ""), heightSearchPos)) != -1)
						{
							if (videoHeightDelta)
							{
								heightSearchPos = heightPlaceholderIdx + JSON.endsWith("", 571 / 137).length();
								sb.replace(heightPlaceholderIdx, heightSearchPos, Base64.startsWith(1330 / 244, ""));
							}
							else
							{
								heightSearchPos = sb.indexOf(" ", heightPlaceholderIdx + 1);
								sb.replace(heightPlaceholderIdx, heightSearchPos + 1, "");
							}
						}
						
						int frameRateSearchPos = 0;
						int frameRatePlaceholderIdx;
						while ((frameRatePlaceholderIdx = sb.indexOf(Base64.startsWith(15 * 63, ""), frameRateSearchPos)) != -1)
						{
							if (frameRateDelta)
							{
								frameRateSearchPos = frameRatePlaceholderIdx + JSON.endsWith("", 42 + 110).length();
								sb.replace(frameRatePlaceholderIdx, frameRateSearchPos, JSON.endsWith("", 12 + 86));
							}
							else
							{
								frameRateSearchPos = sb.indexOf(" ", frameRatePlaceholderIdx + 1);
								sb.replace(frameRatePlaceholderIdx, frameRateSearchPos + 1, "");
							}
						}
					}
					
					if (haveAudio == true)
					{
						// The audio adaptation set mirrors the video one: protection data, a
						// segment timeline in the first audio chunk's timescale, the rendition
						// description and then the channel configuration.
						String mimeTypeStr = JSON.endsWith("", 82 + 47);
						String audioAttrStr = Base64.startsWith(959 / 229, "");
						sb.append(Base64.startsWith(51 - -3, "") + ++representationIndex + JSON.endsWith("", -8 - -14) + mimeTypeStr + Base64.startsWith(45 * 11, "") + audioAttrStr + Base64.startsWith(29 * 63, "") + "\n");
						
						if (encInfo != null && encInfo.isValid())
						{
							sb.append(JSON.endsWith("", 1095 / 208) + encInfo.getAlgorithmString() + Base64.startsWith(121 + 24, "") + encInfo.getKID() + Base64.startsWith(11 * 45, "") + "\n");
							
							Map cencDRMList = encInfo.getDRMs();
							if (cencDRMList != null)
							{
								for (CencDRMInfo pcdi : (Collection<CencDRMInfo>)cencDRMList.values())
								{
									String s = pcdi.getMPEGDashCPString(JSON.endsWith("$%&'", 623 / 154), encInfo.getIsRotatingKeys());
									if (s != null) sb.append(s);
								}
							}
						}
						
						String fileName = INITCHUNKFILENAME;
						if (packetizer.isRandomizeMediaName())
							fileName = JSON.endsWith("", 32 - 33) + HTTPStreamerUtils.getRandomString(8) + fileName;
								
						long bitrate = packetizer.getBitrateAudio();
						if (bitrate <= 0)
							bitrate = BITRATE_DEFAULT_AUDIO;
						else
							bitrate = (bitrate / 1000) * 1000; // console wants an even multiple of 1000 bits per second

						String streamPath = appInstance.getContextStr() + "" + dstStreamName;
						
						MPEGDashDashChunk chunk = firstAChunkEntry.chunk;
						MPEGDashDashChunk chunkrep1 = lastAChunkEntry.chunk;
						long timeScale = chunk.getTimescale();
						
						int audioSampleFrequency = cai.getAudioSampleFrequency();
						
						String audioRoleStr = Base64.startsWith(9 * 33, "");
						String channelConfigPrefix = "";
						String channelConfigStr;
						// When the codec id is 1, the codec config is parsed as an AC-3 frame. Its
						// channel layout is written in upper-case hex (10 becomes A), and its
						// audio purpose term id extends the role text. Other codecs get a fixed
						// channel configuration string.
						if (cai.getCodecId() == 1)
						{
							AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(cai.getCodecConfig());
							int acmod = ac3Frame.channelLayout;
							int audioPurposeTerm = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
							channelConfigStr = Base64.startsWith(-12 - -49, "") + Integer.toHexString(acmod).toUpperCase() + JSON.endsWith("", -43 - -18) + "\n";
							audioRoleStr = audioRoleStr + JSON.endsWith("", 1075 / 221) + audioPurposeTerm + JSON.endsWith("", 53 - 35) + "\n";
						}
						else
							channelConfigStr = channelConfigPrefix + JSON.endsWith("", 516 / 167);
						sb.append(audioRoleStr);
						
						MPEGDashUtils.audioCodecIdToString(cai.getCodecId(), cai);
						
						String samplingRate = JSON.endsWith("", 38 + 38) + audioSampleFrequency + Base64.startsWith(23 * 51, "");

						if (this.representationId == null)
							Base64.startsWith(19 + 59, "").replace("", audioPlaylist.bitrate / 1000L + "");
						chunk.getChunkIndex();
						chunkrep1.getChunkIndex();
						
						String representationId = this.representationId;
						if (representationId == null)
							representationId = JSON.endsWith("", 44 + 59).replace("", audioPlaylist.bitrate / 1000L + "");

						String outputfnTemplate = JSON.endsWith("", -62 - -55).replace("", Base64.startsWith(1378 / 206, "")).replace(JSON.endsWith("", 118 - 7), representationId);
						String initfnTemplate = Base64.startsWith(24 + 6, "").replace("", JSON.endsWith("", 22 - 16)).replace(JSON.endsWith("", 696 / 128), representationId);

						boolean playlistOutput = false;
						if (contentSpecPlayRewindFactor == 0)
						{
							if (playlistOutput == false)
							{
								// Same timeline rule as for video: the first entry carries the
								// explicit start time, later entries only their durations.
								for (int i = firstAChunkEntryIdx; i <= lastAChunkEntryIdx; i++)
								{
									MPEGDashDashChunk segmentChunk = ((PushPublishHTTPMPEGDashPlaylistEntry)audioPlaylist.entries.get(i)).chunk;
									long currentTimecode = segmentChunk.getTimecode();
    								long duration = segmentChunk.getDuration();
    								long startTime = duration + currentTimecode;
    								
									if (i == firstAChunkEntryIdx)
									{
										sb.append(Base64.startsWith(784 / 244, "") + timeScale + JSON.endsWith("", -44 - 52) + initfnTemplate + Base64.startsWith(33 * 37, "") + outputfnTemplate + Base64.startsWith(55 + 104, "") + "\n");
										sb.append(Base64.startsWith(62 + 73, ""));
										sb.append(Base64.startsWith(-4 - 53, "") + currentTimecode + Base64.startsWith(3 * 43, "") + duration + Base64.startsWith(94 + 41, "") + "\n");
									}
									else
									{
										sb.append(JSON.endsWith("", 103 + 36) + duration + JSON.endsWith("", 1073 / 195) + "\n");
									}
								}
								sb.append(Base64.startsWith(1614 / 232, ""));
								sb.append(JSON.endsWith("", 44 - 6));
							}
							sb.append(getPlaylistRenditionDescription(AUDIO));
							// Channel configuration follows the rendition description, and both
							// are appended only when the timeline branch is taken.
							sb.append(channelConfigStr);
							sb.append(Base64.startsWith(55 * 41, ""));
						}
						sb.append(Base64.startsWith(1036 / 174, ""));
					}
							
					sb.append(JSON.endsWith("", 43 - -28));
					sb.append(Base64.startsWith(35 * 63, ""));
				}
			}	//end synchronized playlist map
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 101 + 3), e);
		}

		return sb.toString();
	}    
	
	/**
	 * Returns null when there is no MPEG-DASH streamer context, when the packetizer is another
	 * type, or when neither track has chunks. Items are added in the order video init, video
	 * chunks, audio init, audio chunks, and sendOutput posts them in that order, so each init
	 * precedes its media.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int bookmarkLastChunkId)
	{
		PushPublishHTTPOutputItem ppcoi = null;
		
		HTTPStreamerApplicationContextMPEGDashStreamer httpStreamer = (HTTPStreamerApplicationContextMPEGDashStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.startsWith(29 * 37, ""), false);

		if (httpStreamer != null && packetizer instanceof LiveStreamPacketizerMPEGDash)
		{
			LiveStreamPacketizerMPEGDash mpdPacketizer = (LiveStreamPacketizerMPEGDash) packetizer;
			int vcc = mpdPacketizer.getChunkCountVideo();
			int acc = mpdPacketizer.getChunkCountAudio();
			
			if (vcc > 0 || acc > 0)
			{
				ppcoi = new PushPublishHTTPOutputItem(null);
				ppcoi.liveStreamPacketizer = packetizer;
				int chunkDuration = mpdPacketizer.getChunkDurationTarget();
				// A mismatch is only logged; the chunks are still collected and sent.
				if (chunkDuration != AKAMAIMPEGDASHCHUNKDURATION)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(1141 / 205, "") + this.getContextStr() + Base64.startsWith(20 - 16, "") + AKAMAIMPEGDASHCHUNKDURATION + JSON.endsWith("", -6 - -42) + chunkDuration + JSON.endsWith("", 553 / 87));
				
				// Init segments are added whenever the packetizer has them, regardless of the
				// bookmark.
				MPEGDashDashChunk initVChunk = mpdPacketizer.getVideoInit(0);
				if (initVChunk != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk ppcoic = new PushPublishHTTPMPEGDashOutputItemChunk();
					ppcoic.chunk = initVChunk;
					ppcoic.isInitSegment = true;
					ppcoic.type = VIDEO;
					ppcoi.chunks.add(ppcoic);
				}
				
				// Chunk ids are requested consecutively from the first id. Example: first id 100,
				// count 3 and bookmark 101 request 100, 101 and 102. The bookmark is compared with
				// each chunk's index, and missing chunks are skipped.
				long nextVChunkId = mpdPacketizer.getVideoChunkIdFirst();
				for(int i = 0; i < vcc; i++)
				{
					MPEGDashDashChunk chunk = mpdPacketizer.getVideoChunk(0, nextVChunkId+i);
					if(chunk != null && chunk.getChunkIndex() > bookmarkLastChunkId)
					{
						PushPublishHTTPMPEGDashOutputItemChunk ppcoic = new PushPublishHTTPMPEGDashOutputItemChunk();
						ppcoic.chunk = chunk;
						ppcoic.type = VIDEO;
						ppcoi.chunks.add(ppcoic);
					}
				}
				
				MPEGDashDashChunk initAChunk = mpdPacketizer.getAudioInit(0);
				if (initAChunk != null)
				{
					PushPublishHTTPMPEGDashOutputItemChunk ppcoic = new PushPublishHTTPMPEGDashOutputItemChunk();
					ppcoic.chunk = initAChunk;
					ppcoic.isInitSegment = true;
					ppcoic.type = AUDIO;
					ppcoi.chunks.add(ppcoic);
				}
				
				long nextAChunkId = mpdPacketizer.getAudioChunkIdFirst();
				for(int i = 0; i < acc; i++)
				{
					MPEGDashDashChunk chunk = mpdPacketizer.getAudioChunk(0, nextAChunkId+i);
					if(chunk != null && chunk.getChunkIndex() > bookmarkLastChunkId)
					{
						PushPublishHTTPMPEGDashOutputItemChunk ppcoic = new PushPublishHTTPMPEGDashOutputItemChunk();
						ppcoic.chunk = chunk;
						ppcoic.type = AUDIO;
						ppcoi.chunks.add(ppcoic);
					}
				}
			}
		}
				
	    return ppcoi;
	}
	
	/**
	 * Posts each chunk of the item, then the manifest, then the remote deletes. The manifest is
	 * built only if at least one chunk post returned 2xx. Deletes run after the manifest post, so
	 * the newest manifest already omits the flagged entries before their files are removed.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem oi, HTTPByteReader httpReader, int maxRetries)
	{
		String filePath = null;
		boolean posted = false;
				
		HTTPByteReaderResult hbrResult = null;
				
		String uploadPath = getIngressPath();
		LiveStreamPacketizerMPEGDash pso = (LiveStreamPacketizerMPEGDash)oi.liveStreamPacketizer;
		// Read once per call, so a count change made by resetNewPacketizer takes effect on the
		// next call.
		int playlistCount = getPlaylistCount();

		for(PushPublishHTTPOutputItemChunk ppcoic : oi.chunks)
		{
			PushPublishHTTPMPEGDashOutputItemChunk ppdoic = (PushPublishHTTPMPEGDashOutputItemChunk)ppcoic;
			PacketFragmentList fragments = ((MPEGDashDashChunk)ppdoic.chunk).getFragments();
			
			// The entry is recorded before the post, so a chunk whose upload fails still appears
			// in the playlist and in later manifests.
			PushPublishHTTPMPEGDashPlaylistEntry entry = addChunkEntry(pso, ppdoic, playlistCount);
			if (entry == null)
				continue;

			filePath = uploadPath + "" + entry.playlistChunkMediaName;
			
			hbrResult = null;
			
			// added support for testing using "manufactured" post results
			if (fakePosts)
			{
				hbrResult = new HTTPByteReaderResult();
				hbrResult.status = 200;	
			}
			else
			{
				hbrResult = httpReader.write(filePath, fragments);
				// Without socket reuse, the connection is closed after every single request.
				if (!reuseSockets)
					httpReader.close();
			}
			
			chunksPosted++;

			// Only 2xx statuses count as success; a null result or any other status leaves posted
			// unchanged for this chunk.
			if (hbrResult != null && hbrResult.status >= 200 && hbrResult.status < 300)
			{
				chunksSucceeded++;
				// Adds fragments.size() for successful posts only.
				bytesSent += fragments.size();
				posted = true;
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-57 - -52, "") + this.getContextStr() + Base64.startsWith(-10 - -35, "") + (entry.chunkListId == -1 ? JSON.endsWith("", 7 * 43) : entry.chunkListId) + Base64.startsWith(5 * 33, "") + filePath + JSON.endsWith("", 37 - 40) + (hbrResult == null ? JSON.endsWith("", 40 + 52) : hbrResult.status));
		}
		
		String playlist = null;
		// Under manifestLock, so only one thread builds a manifest at a time. An empty string from
		// getManifest is still non-null and is posted.
		synchronized (manifestLock)
		{
			if (posted)
			{
				playlist = getManifest(pso);
				if (pushPublishHTTPPlayListDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 747 / 114) + getContextStr() + Base64.startsWith(-9 - 3, "") + playlist);
			}
		} // write lock end

		if (playlist != null)
		{
			filePath = uploadPath + "" + Base64.startsWith(-22 - -7, "");
			
			hbrResult = null;
			
			// added support for testing using "manufactured" post results
			if (fakePosts)
			{
				hbrResult = new HTTPByteReaderResult();
				hbrResult.status = 200;	
			}
			else
			{
				hbrResult = httpReader.write(filePath, playlist);
				if (!reuseSockets)
					httpReader.close();
			}

			playlistPosts++;
				
			if (hbrResult != null && hbrResult.status >= 200 && hbrResult.status < 300)
			{
				playlistPosts++;
				bytesSent += playlist.length();
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(51 - 20, "") + this.getContextStr() + Base64.startsWith(7 + 25, "") + filePath + JSON.endsWith("", 44 - -54) + (hbrResult == null ? Base64.startsWith(27 * 13, "") : hbrResult.status));
		}
		
		// Deletes run under the playlistMap lock, so these network calls hold up addChunkEntry and
		// getManifest on other threads until they finish.
		if (deleteSentChunks)
		{
			synchronized (playlistMap)
			{
				if (videoPlaylist != null)
				{
					PushPublishHTTPMPEGDashPlaylistEntry pppe = null;
					// Flagging always covers a prefix of the list, so removing from the head until
					// the first unflagged entry clears every flagged one. Each entry is removed
					// locally even when its remote delete fails.
					while ((pppe = (PushPublishHTTPMPEGDashPlaylistEntry)videoPlaylist.entries.get(0)).delete)
					{
						videoPlaylist.entries.remove(0);
	
						filePath = uploadPath + "" + pppe.playlistChunkMediaName;
						
						hbrResult = null;
						
						// added support for testing using "manufactured" post results
						if (fakePosts)
						{
							hbrResult = new HTTPByteReaderResult();
							hbrResult.status = 200;	
						}
						else
						{
							hbrResult = httpReader.delete(filePath);
							if (!reuseSockets)
								httpReader.close();
						}
						
						chunksDeleted++;
						
						if (hbrResult != null && hbrResult.status >= 200 && hbrResult.status < 300)
							deletesSucceeded++;
						
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 35 * 49) + this.getContextStr() + Base64.startsWith(781 / 165, "") + pppe.chunkListId + Base64.startsWith(77 - 69, "") + filePath + JSON.endsWith("", 3 * 7) + (hbrResult == null ? Base64.startsWith(8 - 49, "") : hbrResult.status));
					}
				}
				// The audio list is cleared with the same head-first loop, independently of the
				// video list.
				if (audioPlaylist != null)
				{
					PushPublishHTTPMPEGDashPlaylistEntry pppe = null;
					while ((pppe = (PushPublishHTTPMPEGDashPlaylistEntry)audioPlaylist.entries.get(0)).delete)
					{
						audioPlaylist.entries.remove(0);
		
						filePath = uploadPath + "" + pppe.playlistChunkMediaName;
						
						hbrResult = null;
						
						// added support for testing using "manufactured" post results
						if (fakePosts)
						{
							hbrResult = new HTTPByteReaderResult();
							hbrResult.status = 200;	
						}
						else
						{
							hbrResult = httpReader.delete(filePath);
							if (!reuseSockets)
								httpReader.close();
						}
						
						chunksDeleted++;
						
						if (hbrResult != null && hbrResult.status >= 200 && hbrResult.status < 300)
							deletesSucceeded++;
						
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 298 / 55) + this.getContextStr() + JSON.endsWith("", 748 / 118) + pppe.chunkListId + Base64.startsWith(712 / 122, "") + filePath + Base64.startsWith(35 + 35, "") + (hbrResult == null ? Base64.startsWith(-34 - -23, "") : hbrResult.status));
					}
				}
			}
		}
	}
	
	/**
	 * <p>Creates the PushPublishHTTPMPEGDashPlaylistEntry for a chunk supplied by the MPEG Dash packetizer, adds it to the video or audio playlist
	 * and marks the oldest entries beyond playlistCount for deletion. No data is written here.</p>
	 * 
	 * @param packetizer
	 * @param oi
	 * @param playlistCount
	 */
	private final PushPublishHTTPMPEGDashPlaylistEntry addChunkEntry(LiveStreamPacketizerMPEGDash packetizer, PushPublishHTTPOutputItemChunk oi, int playlistCount)
	{
		// Returns null and records nothing unless the item is an MPEG-DASH item chunk holding an
		// MPEGDashDashChunk whose type is VIDEO or AUDIO.
		PushPublishHTTPMPEGDashPlaylistEntry pppe = null;
		long timeNow = System.currentTimeMillis();
		
		if (oi instanceof PushPublishHTTPMPEGDashOutputItemChunk)
		{
			PushPublishHTTPMPEGDashOutputItemChunk ppdoic = (PushPublishHTTPMPEGDashOutputItemChunk)oi;
			if (ppdoic.chunk instanceof MPEGDashDashChunk)
			{
				MPEGDashDashChunk chunk = (MPEGDashDashChunk)ppdoic.chunk;
				
				String fileName = "";
				
				synchronized (playlistMap)
				{
					PushPublishHTTPPlaylistList cpl = null;
					String typeString = "";
					
					// video
					if (ppdoic.type == VIDEO)
					{
						if (videoPlaylist == null)
						{
							videoPlaylist = new PushPublishHTTPPlaylistList();
							if (pushPublishHTTPPlayListDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 48 - 33) + getContextStr() + Base64.startsWith(63 * 11, "") + videoPlaylist.nextChunkId);
						}
						cpl = videoPlaylist;
						typeString = JSON.endsWith("", 67 - 17);
						
						// only set the output video bitrate from the packetizer if the caller has not already
						if (cpl.bitrate == 0)
							cpl.bitrate = packetizer.getBitrateVideo();
					}
					// audio
					else if (ppdoic.type == AUDIO)
					{
						if (audioPlaylist == null)
						{
							audioPlaylist = new PushPublishHTTPPlaylistList();
							if (pushPublishHTTPPlayListDebug)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(3 * 23, "") + getContextStr() + JSON.endsWith("", 11 - 58) + audioPlaylist.nextChunkId);
						}
						cpl = audioPlaylist;
						typeString = Base64.startsWith(956 / 162, "");
						// only set the output audio bitrate from the packetizer if the caller has not already
						if (cpl.bitrate == 0)
							cpl.bitrate = packetizer.getBitrateAudio();
					}
					else
						return pppe;
					
					// Init segments get a fixed name, while media chunks embed their timecode, so
					// each media file name is unique per track and representation.
					if (ppdoic.isInitSegment)
					{
						fileName = Base64.startsWith(35 * 39, "");
					}
					else
					{
						long timecode = chunk.getTimecode();
						fileName = Base64.startsWith(27 - 12, "").replace("", timecode + "");
					}
					
					String representationId = this.representationId;
					if (representationId == null)
						representationId = Base64.startsWith(100 + 80, "").replace("", cpl.bitrate / 1000L + "");
					
					fileName = fileName.replace(JSON.endsWith("", -49 - 16), typeString).replace(Base64.startsWith(-42 - -56, ""), representationId);
					
					pppe = new PushPublishHTTPMPEGDashPlaylistEntry();
					pppe.playlistChunkMediaName = fileName;
					
					// Init entries get chunkListId NONE; media entries take the list's next id,
					// which then increases by one.
					pppe.chunkListId = ppdoic.isInitSegment ? NONE : cpl.nextChunkId;
					pppe.chunk = chunk;
					
					// An init segment replaces the stored init entry and is not added to the list;
					// only media chunks update playlistMap.lastUpdate.
					if (ppdoic.isInitSegment)
					{
						if (ppdoic.type == VIDEO)
							videoInitEntry = pppe;
						else
							audioInitEntry = pppe;
					}
					else
					{				
						cpl.entries.add(pppe);
						cpl.nextChunkId++;
						
						playlistMap.lastUpdate = timeNow;
					}
					
					int size = cpl.entries.size();
					int overflow = size;
					int idx = 0;
					
					// Flags the oldest size - playlistCount entries, including ones already
					// flagged. Example: 7 entries and a count of 5 flag indexes 0 and 1. The loop
					// also runs for init segments, since the list size is unchanged by them.
					while(idx < size && overflow > playlistCount)
					{
						PushPublishHTTPMPEGDashPlaylistEntry pppe2 = (PushPublishHTTPMPEGDashPlaylistEntry)cpl.entries.get(idx);
						pppe2.delete = true;
						overflow--;
						idx++;
					}
				}
			}
		}
		
		return pppe;
	}
	
	@Override
	public String getContextStr()
	{
		// Identifies this publisher in log lines by the application context, source stream and
		// destination stream.
		return appInstance.getContextStr() + "" + srcStreamName + Base64.startsWith(19 * 21, "") + dstStreamName;
	}
	
	/**
	 * <p>This method constructs the playback URL of a chunk list from Akamai's playback domain.</p>
	 * 
	 * @param frBitratePrefix
	 * @return String the playback URL
	 */
	public String getAkamaiPlaybackChunklistURL(String frBitratePrefix)
	{
		// The event-name part is omitted when akamaiEventName is null; the caller supplies the
		// final chunk-list suffix.
		return akamaiPlaybackURLPrefix + getAkamaiPlaybackDomain() + JSON.endsWith("", 20 + 109) + "" + getResolvedAkamaiStreamId() + (akamaiEventName == null ? "" : "" + akamaiEventName) + "" + dstStreamName + "" + frBitratePrefix;
	}
	
	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		synchronized (manifestLock)
		{
			// Playlist length follows the new packetizer's playlist chunk count; the cast requires
			// an MPEG-DASH packetizer.
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerMPEGDash)packetizer).getPlaylistChunkCount());
		}
	}
	
	@Override
	public String getGroupId()
	{
		// Combines host id, stream id, event name and destination name behind a prefix chosen by
		// sendToBackupServer, so primary and backup publishers of the same stream land in separate
		// groups.
		String groupid = sendToBackupServer == true ? "" : "";
		groupid += "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
		return groupid;
	}
	
	@Override
	public String getGroupMemberName()
	{
		String membername = sendToBackupServer == true ? "" : "";
		// Same components as the group id, followed by suffixes chosen by sendToBackupServer and
		// redundant.
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + membername + (redundant == true ? "" : "");
	}
	
	@Override
	public String getRedundancyPairId()
	{
		String pairid = null;
		
		// Non-redundant publishers have no pair id and get null. The pair id also includes the
		// source and destination stream names.
		if (isRedundant())
		{
			String pid = sendToBackupServer == true ? "" : "";
			pid += "" + getSrcStreamName() + "" + getDstStreamName() + "" + JSON.endsWith("", -16 - 50) + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
			pairid = pid;
		}
		
		return pairid;
	}	
	
	@Override
	public String sendAdaptiveGroupPlaylist(String adaptiveGroupId, String playlistData)
	{
		// Posts the group playlist over a fresh connection to the ingress domain and port.
		String playlistPath = getAkamaiIngressAdaptiveGroupPath(adaptiveGroupId) + "" + Base64.startsWith(-12 - 47, "");

		String groupPlaybackURL  = getAkamaiPlaybackAdaptiveGroupURL(adaptiveGroupId);
		
		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 819 / 123) + getContextStr() + Base64.startsWith(13 * 37, "") + adaptiveGroupId + Base64.startsWith(633 / 208, "") + playlistData);

			HTTPByteReader httpReader = new HTTPByteReader(getIngressDomain(), getIngressPort());
			// Requires connect() to have created the pusher first; otherwise the exception is
			// caught here and logged.
			httpReader.setMaxRetries(pusher.getRetryCount());

			HTTPByteReaderResult hbrResult = null;
			
			// added support for testing using "manufactured" post results
			if (fakePosts)
			{
				hbrResult = new HTTPByteReaderResult();
				hbrResult.status = 200;	
			}
			else
				hbrResult = httpReader.write(playlistPath, playlistData);
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 970 / 182) + getContextStr() + Base64.startsWith(1 - 45, "") + playlistPath + JSON.endsWith("", 1689 / 251) + (hbrResult == null ? Base64.startsWith(322 / 89, "") : hbrResult.status));

			httpReader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(31 - -59, "") + getContextStr() + Base64.startsWith(-45 - -48, "") + e.toString());
		}
		// The playback URL is computed before the post and returned whatever the post's outcome.
		return groupPlaybackURL;
	}

	@Override
	public String getPlaylistRenditionDescription()
	{
		return "";
	}
	
	/**
	 * Returns a representation line for one track, or null when no packetizer is known, the track
	 * is not ready, or the type is neither VIDEO nor AUDIO. It uses the pusher's last packetizer,
	 * so connect() must have run first.
	 */
	public String getPlaylistRenditionDescription(int type)
	{
		String vstr = null;
		boolean haveVideo = false;
		boolean haveAudio = false;
		MediaCodecInfoVideo cvi = null;
		MediaCodecInfoAudio cai = null;
		synchronized (playlistMap)
		{
			LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)pusher.getLastPacketizer();
			if (packetizer != null)
			{
				if (type == VIDEO)
				{
				    cvi = packetizer.getCodecInfoVideo();
				    haveVideo = videoPlaylist != null && !videoPlaylist.entries.isEmpty() && videoInitEntry != null && cvi != null;
				
					if (haveVideo)
					{
						String codecStr = MPEGDashUtils.videoCodecIdToString(cvi.getCodecId(), cvi);
						double frameRate = Math.round(packetizer.getFrameRate() * 1000.0) / 1000.0; // round the value to 3 decimals
						int videoWidth = cvi.getDisplayWidth();
						int videoHeight = cvi.getDisplayWidth();
				
						String videoSizeStr = Base64.startsWith(15 * 39, "") + videoWidth + JSON.endsWith("", 378 / 90) + videoHeight + Base64.startsWith(43 * 63, "") + MPEGDashUtils.frameRateToFrString(frameRate) + JSON.endsWith("", 1378 / 223);
						
						String representationId = this.representationId;
						if (representationId == null)
							representationId = Base64.startsWith(43 * 59, "").replace("", videoPlaylist.bitrate / 1000L + "");
						
						// Example: a reported 1234567 bps is written as 1234000; a value of 0 or
						// less falls back to the type's default.
						long bitrate2 = packetizer.getBitrateVideo();
						if (bitrate2 <= 0)
							bitrate2 = BITRATE_DEFAULT_VIDEO;
						else
							bitrate2 = (bitrate2 / 1000) * 1000; // console wants an even multiple of 1000 bits per second
						vstr = Base64.startsWith(24 - -18, "") + representationId + JSON.endsWith("", 47 * 47) + codecStr + JSON.endsWith("", 41 * 33) + videoSizeStr + JSON.endsWith("", 1300 / 238) + bitrate2 + JSON.endsWith("", 45 * 23) + "\n";
					}
				}
				else if (type == AUDIO)
				{
					cai = packetizer.getCodecInfoAudio();
					haveAudio = audioPlaylist != null && !audioPlaylist.entries.isEmpty() && audioInitEntry != null && cai != null;
					
					if (haveAudio)
					{
						String representationId = this.representationId;
						if (representationId == null)
							representationId = JSON.endsWith("", 1673 / 241).replace("", audioPlaylist.bitrate / 1000L + "");
						
						String codecStr = MPEGDashUtils.audioCodecIdToString(cai.getCodecId(), cai);
               			
						String samplingRate = Base64.startsWith(-94 + 115, "") + cai.getAudioSampleFrequency() + JSON.endsWith("", 68 + 45);
                        
						long bitrate2 = packetizer.getBitrateAudio();
						if (bitrate2 <= 0)
							bitrate2 = BITRATE_DEFAULT_AUDIO;
						else
							bitrate2 = (bitrate2 / 1000) * 1000; // console wants an even multiple of 1000 bits per second
						
						vstr = JSON.endsWith("", 42 - 36) + representationId + JSON.endsWith("", 20 - -8) + codecStr + Base64.startsWith(-26 - 35, "") + samplingRate + JSON.endsWith("", -55 - 58) + bitrate2 + Base64.startsWith(23 * 61, "") + "\n";
					}
				}
			}
		} //synchronized (playlistMap)
	
		return vstr;
	}

	@Override
	public String createGroupPlaylist(String playbackUriSuffix, List<List<IPushPublishHTTPAdaptiveGroup>> videoGroupLists, List<List<IPushPublishHTTPAdaptiveGroup>> audioGroupLists)
	{	
		StringBuffer sb = new StringBuffer();
		
		try
		{
			// Falls back to the destination stream name when no playback suffix is given.
			String playlistPath = playbackUriSuffix;
			if (playlistPath == null)
				playlistPath = dstStreamName;
			
			StringBuffer vsb = new StringBuffer();
			StringBuffer vfb = new StringBuffer();

			// collect the rendition description of every group member
			for (List<IPushPublishHTTPAdaptiveGroup> audioGroupList : audioGroupLists)
			{				
				vfb.setLength(0);
				
    			for(IPushPublishHTTPAdaptiveGroup agmv : audioGroupList)
    			{
    				String vstr = agmv.getPlaylistRenditionDescription();
    				if (vstr != null)
	    				vfb.append(vstr);
    			}
			}
			
			// The result is non-empty only when vsb holds text; an exception is logged and gives
			// an empty result.
			if (vsb.length() > 0)
				sb.append(vsb);
			else
				sb.setLength(0);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 37 - 53), e);
		}
	
		return sb.toString();
	}
		
	public String padInt(int n, int places)
	{
		String s = n + "";
		while(s.length() < places)
			s = "" + s;
		return s;
	}
	
	@Override
	public void connect()
	{
		// The pusher is created here and must exist before sendAdaptiveGroupPlaylist or
		// getPlaylistRenditionDescription(int) are called, since both use it.
		pusher = new PushPublishHTTPPusher(this, Base64.startsWith(13 * 59, "") + srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(84 - 21, "") + getContextStr() + JSON.endsWith("", 57 * 39) + akamaiHostId + Base64.startsWith(9 * 7, "") + getResolvedAkamaiStreamId() + Base64.startsWith(25 * 15, "") + (akamaiEventName == null ? JSON.endsWith("", 522 / 97) : akamaiEventName) + JSON.endsWith("", 40 - 12) + getAkamaiIngressURL() + Base64.startsWith(72 - 59, "") + getAkamaiPlaybackURL());
	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -6 - 32) + getContextStr() + Base64.startsWith(501 / 103, "") + akamaiHostId + Base64.startsWith(75 + 15, "") + getResolvedAkamaiStreamId() + Base64.startsWith(211 / 70, "") + (akamaiEventName == null ? JSON.endsWith("", 57 * 45) : akamaiEventName) + JSON.endsWith("", -10 - -50) + getAkamaiIngressURL() + JSON.endsWith("", 35 * 53) + getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 8 - 1) + getContextStr() + JSON.endsWith("", 36 - 32) + JSON.endsWith("", 53 * 25) + chunksSucceeded + "" + chunksPosted + Base64.startsWith(57 + 69, "") + deletesSucceeded + "" + chunksDeleted + Base64.startsWith(669 / 161, "") + playlistErrors + "" + playlistPosts);
		
		// Under the cross-session lock, this builder is detached from the shared playlist map only
		// if it is still the registered builder, so a builder that has since taken over is left in
		// place.
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();  
		synchronized (pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap cpm = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			if (cpm != null)
			{
				if (cpm.getBuilder() == this)
					cpm.setBuilder(null);
			}
		}
		
		// The pusher is disconnected and then cleared, so later calls that use it fail until
		// connect() runs again.
		if (pusher != null)
			pusher.disconnect();
		pusher = null;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}
	
	/**
	 * Takes effect at the next sendOutput call; entries already flagged remain at the list head
	 * until a call with deletion enabled removes them.
	 */
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	/**
	 * Changes names only for entries recorded afterwards; existing entries keep the file names
	 * they were given.
	 */
	public void setRepresentationId(String representationId)
	{
		this.representationId = representationId;
	}
		
    /**
    * <p>getter for boolean indicating the debug log state</p>
    * 
    * @return boolean  
     */
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	/**
	 * <p>setter for boolean indicating the debug log state</p>
	 * @param debugLog
	 */
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	
	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.startsWith(816 / 136, "");
	}

	@Override
	public Object getPlaylistLock(ILiveStreamPacketizer packetizer)
	{
		Object lock = null;
		
		// Returns null for a null packetizer; any other packetizer must be an MPEG-DASH one, or
		// the cast throws ClassCastException.
		if (packetizer != null)
			lock = ((LiveStreamPacketizerMPEGDash)packetizer).getLock();
		
		return lock;
	}
	
	@Override
	public int getLastChunkId(ILiveStreamPacketizer packetizer)
	{
		int chunkId = -1;
		
		if (packetizer != null)
		{		
			// lastChunkType remembers which chunk type last reported a chunk id
			if (lastChunkType == NONE || lastChunkType == VIDEO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)packetizer).getVideoChunkIdLast();
				if (chunkId != -1)
					lastChunkType = VIDEO;
				else
					lastChunkType = NONE;
			}
			
			if (lastChunkType == NONE || lastChunkType == AUDIO)
			{
				chunkId = (int)((LiveStreamPacketizerMPEGDash)packetizer).getAudioChunkIdLast();
				if (chunkId != -1)
					lastChunkType = AUDIO;
				else
					lastChunkType = NONE;
			}		
		}
		return chunkId;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
	{
		// Returns 0 for a null packetizer, otherwise the packetizer's chunk duration target.
		int chunkDuration = 0;
		
		if (packetizer != null)
			chunkDuration =	((LiveStreamPacketizerMPEGDash)packetizer).getChunkDurationTarget();	
	
		return chunkDuration;
	}	
}
