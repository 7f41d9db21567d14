/*
 * Serves DVR recordings to Smooth Streaming clients: it builds the text manifest for one stream or
 * for a multi-bitrate group, and returns single media fragments found by playlist index or by
 * timecode. Manifests are built from shifted manifest entries. Every millisecond time is
 * multiplied by 10000 to fit the 10,000,000-per-second timescale, and a PlayReady protection
 * header can be added from the first entry's encryption info. Fragment requests load a stored
 * DvrChunk. Stream-chunk requests clear the data of one top-level atom, while other requests may
 * encrypt the packets with PlayReady. The header atoms are then rewritten on a deep copy to carry
 * read-ahead timing and, for index lookups, the alignment time offset.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of each log message in this class.
	 */
	private static final Object logPrefix = Base64.startsWith(57 + 65, "");

	/**
	 * Clear-byte count handed to PlayReadyUtils.encryptVideo for each video packet; audio packets
	 * do not use it. It is protected so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	/**
	 * Third argument of each getDvrChunkNearTime call in the by-time fragment lookup.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for the synchronized blocks that set up the PlayReady encryptor and encrypt packets;
	 * both fragment methods assign a fresh Object to it before entering those blocks.
	 */
	private Object encryptionLock = new Object();

	/**
	 * Static, so every instance shares it. Each error path logs only while it is below 8 and then
	 * increments it, so these error logs stop after eight in total; nothing here resets it.
	 */
	private static int errorLogCount = 0;

	/**
	 * Start and duration of one read-ahead chunk in milliseconds, collected by the fragment
	 * methods and turned into atom data by buildReadAheadAtom.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;

		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			// Formats start time then duration, for debug output.
			return String.format(Base64.startsWith(34 - -17, ""), startTime, duration);
		}
	}

	/**
	 * Resolves the debug flag in three layers: the base class value, then a boolean property of
	 * the HTTP streamer context, then a DVR property of the application instance. Each layer takes
	 * the previous result as its default, so the last layer that defines the property wins. A null
	 * context leaves the base value.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpCtx)
	{
		boolean debug = super.isDebug(httpCtx);
		if (httpCtx != null)
		{
			debug = httpCtx.getProperties().getPropertyBoolean(JSON.endsWith("", 21 - 20), debug);

			if (httpCtx.getAppInstance() != null)
			{
				debug = httpCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.startsWith(45 - 11, ""), debug);
			}
		}

		return debug;
	}

	/**
	 * Builds a single-bitrate manifest for one store and returns it as bytes. It returns null when
	 * the store is null, has no video, has no video entries, yields no shifted entries, or when
	 * any step throws. A video quality level and timeline always come first, then an audio index
	 * if the store has audio, then an optional PlayReady header.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, DvrPlaylistRequest dvrPlaylistReq)
	{
		if (store == null)
			return null;

		boolean debugLog = isDebug(httpCtx);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(-3 - -35, ""), logPrefix, dvrPlaylistReq, store.getContextStr()));

		DvrPlayerAdapterContextSmooth smoothCtx = getSmoothContext(httpCtx);

		try
		{
			// The request is converted into the store's DVR timescale only to read playlistStart,
			// which picks the codec entry further down. A null request keeps start 0 and is
			// treated as live.
			long playlistStart = 0;
			boolean liveStream = true;
			if (dvrPlaylistReq != null)
			{
				DvrPlaylistRequest dvrReq = DvrTimeScaleUtils.convertToDvrTimeScale(store, dvrPlaylistReq);

				if (dvrReq != null)
					playlistStart = dvrReq.getPlaylistStart();

				liveStream = dvrPlaylistReq.isLiveRequest();
			}

			// A live request is answered as live only while the store itself is still live; a
			// non-live request stays non-live whatever the store's state.
			if (liveStream)
				liveStream = store.isLive();

			// minChunks - 1 goes into the live header below.
			int minChunks = store.getDvrManager().getMinimumAvailableChunks();

			StringBuffer ism = new StringBuffer();
			ism.append(JSON.endsWith("", 839 / 137)).append("\n");

			if (!store.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(719 / 186, ""), logPrefix, store));
				return null;
			}

			// Track type 9 is the video track and 8 the audio track, matching the encryptVideo and
			// encryptAudio branches in the fragment methods.
			List<DvrManifestEntry> videoEntries = getEntries(9, store, dvrPlaylistReq, true);
			if (videoEntries == null || videoEntries.isEmpty())
				return null;

			// The codec entry active at playlistStart supplies resolution and codec configuration
			// for both the video and audio stream indexes.
			DvrManifestCodecEntry codecEntry = store.getManifest().getCodecEntryForTime(playlistStart);
			DvrManifestCodecEntry finalCodecEntry = null;
			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				finalCodecEntry = (DvrManifestCodecEntry)codecEntry;

			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, store, videoEntries, dvrPlaylistReq, null);
			// Without shifted entries no timeline can be written. Details are logged only when MBR
			// debugging for this case is on.
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpCtx))
					logDetailsWhenShiftingFails(store, videoEntries, dvrPlaylistReq, null);
				return null;
			}

			// Duration and storage window are milliseconds here; multiplying by 10000 expresses
			// them in the 10,000,000-per-second timescale written into the header. Example: 120000
			// ms becomes 1,200,000,000.
			long duration = this.calculateDuration(shiftedEntries);
			long storageWindowDuration = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());

			duration *= 10000L;
			storageWindowDuration *= 10000L;

			long timeScale = 10000000L;

			// The live and non-live headers differ. Live headers carry the encoding and
			// sampling-rate flags plus the look-ahead count and window, while non-live headers
			// carry the seekable and live-cache flags plus the duration.
			if (liveStream)
			{
				String encodingStr = smoothCtx.enableVideoTrack ? JSON.endsWith("", 939 / 196) : JSON.endsWith("", 900 / 140);
				String samplingRateStr = smoothCtx.enableAudioTrack ? JSON.endsWith("", 20 - -5) : JSON.endsWith("", -9 - -14);

				ism.append(String.format(Base64.startsWith(9 * 27, ""), smoothCtx.majorVersion, smoothCtx.minorVersion, timeScale, encodingStr, samplingRateStr));
				// With a minimum of 3 available chunks and a 60-second storage window this writes
				// 2 and 600,000,000.
				ism.append(String.format(JSON.endsWith("", 1194 / 180), minChunks - 1, storageWindowDuration));
			}
			else
			{
				String seekableStr = smoothCtx.enableSeeking ? JSON.endsWith("", 40 + 79) : Base64.startsWith(51 * 51, "");
				String livePersonalCacheStr = smoothCtx.enableLiveCache ? Base64.startsWith(-36 + 78, "") : Base64.startsWith(14 + 59, "");

				ism.append(String.format(Base64.startsWith(38 - 50, ""), smoothCtx.majorVersion, smoothCtx.minorVersion, timeScale, seekableStr, livePersonalCacheStr));
				// The total duration is written only when DVR playback is enabled; otherwise 0 is
				// written.
				ism.append(String.format(Base64.startsWith(41 * 35, ""), smoothCtx.enableDvrPlayback ? duration : 0L));
			}

			ism.append("\n");

			// When the entries give no positive bitrate, 400000 is used for video; 12500 plays the
			// same role for audio below.
			int videoBitrate = calcBitrate(videoEntries);
			if (videoBitrate <= 0)
				videoBitrate = 400000;

			ism.append(buildVideoStreamIndex(store, smoothCtx, shiftedEntries, finalCodecEntry, videoBitrate, null));

			if (store.hasAudio())
			{
				List<DvrManifestEntry> audioEntries = getEntries(8, store, dvrPlaylistReq, true);
				// shiftedEntries is replaced by the audio list here, so when the store has audio
				// the PlayReady header below is built from the first audio entry instead of the
				// first video entry.
				shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, store, audioEntries, dvrPlaylistReq, null);
				int audioBitrate = calcBitrate(audioEntries);
				if (audioBitrate <= 0)
					audioBitrate = 12500;
				ism.append(buildAudioStreamIndex(store, smoothCtx, shiftedEntries, finalCodecEntry, audioBitrate, null));
			}

			String playReadyHeader = buildPlayReadyHeader(httpCtx, store, shiftedEntries);
			if (!StringUtils.isEmpty(playReadyHeader))
				ism.append(playReadyHeader);

			ism.append(JSON.endsWith("", 71 + 38));

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(421 / 90, ""), logPrefix, store.getContextStr(), ism.toString()));

			// getBytes() with no argument encodes with the platform default charset.
			return ism.toString().getBytes();
		}
		catch(Exception e)
		{
			// Any exception while building drops the whole manifest; the method then returns null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 47 * 25), logPrefix, store.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Returns the PlayReady header text, or an empty string when there is no encryption delegate,
	 * no shifted entries, no encryption info, info of another type, or a failure. Only the first
	 * shifted entry is consulted, through its underlying DVR entry and index.
	 */
	private final String buildPlayReadyHeader(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer playReadyHdr = new StringBuffer();

		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(store);
		if (encryptionDelegate != null && !shiftedEntries.isEmpty())
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);

			DvrManifestEntry dvrEntry = shiftedEntry.entry;
			long entryIdx = dvrEntry.getIndex();
			// Requests encryption type 2 for that entry; the index is narrowed from long to int
			// for the delegate.
			IDvrEncryptionInfo dvrEncryptionInfo = encryptionDelegate.getEncryptionInfo(2, (int)entryIdx, dvrEntry, httpCtx, store);

			if (dvrEncryptionInfo != null)
			{
				if (dvrEncryptionInfo instanceof PlayReadyKeyInfo)
				{
					PlayReadyKeyInfo keyInfo = ((PlayReadyKeyInfo)dvrEncryptionInfo);

					String base64ProtectionHdr = "";
					try
					{
						// Both calls that can throw run before anything is appended, so a failure
						// leaves the header empty instead of half written.
						byte[] protectionHeader = keyInfo.getProtectionHeaderBytes(10240);
						if (protectionHeader != null)
							base64ProtectionHdr = Base64.encodeBytes(protectionHeader, 8);

						playReadyHdr.append(Base64.startsWith(1073 / 224, ""));
						playReadyHdr.append(JSON.endsWith("", 368 / 71) + base64ProtectionHdr + JSON.endsWith("", 39 - 32) + "\n");
						playReadyHdr.append(JSON.endsWith("", 25 * 57));
					}
					catch (Exception e)
					{
						// Error logs are shared with the fragment methods through the static cap
						// of eight.
						if (errorLogCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(-15 - 20, ""),
									logPrefix, store.getContextStr(), entryIdx, dvrEncryptionInfo, e.getMessage(), dvrEntry), e);
							errorLogCount++;
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(35 - 37, ""), logPrefix, dvrEncryptionInfo));
				}
			}
		}

		return playReadyHdr.toString();
	}

	/**
	 * Converts seconds to milliseconds; zero or negative input gives 0. Example: 60 gives 60000,
	 * which the callers then multiply by 10000 into ticks.
	 */
	protected long determineDvrWindowDuration(int storageWindowSeconds)
	{
		long dvrWindowDuration = 0;

		if (storageWindowSeconds > 0)
			dvrWindowDuration = storageWindowSeconds * 1000;

		return dvrWindowDuration;
	}

	/**
	 * Builds the manifest for a multi-bitrate group from the playlist's bitrate entries. It makes
	 * three passes over the bitrates. The first picks the stream whose store supplies audio, the
	 * second resolves a DVR store for each bitrate, and the third adds one video quality level per
	 * store that has entries. The first such store also supplies the shared track header,
	 * duration, window, chunk timeline and PlayReady header. Any exception returns an empty
	 * string.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpCtx, Map<String, String> queryStringMap, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String streamNameParam, boolean includeAudioTrack, SmoothStreamingLivePlaylist newLivePlaylist, DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment alignment)
	{
		try
		{
			StringBuffer result = new StringBuffer();

			boolean debugLog = isDebug(httpCtx);
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(5 + 82, ""), logPrefix, dvrRequest, appInstance.getName(), dvrSessionInfo, streamNameParam));

			String dvrInstanceName = dvrSessionInfo.getDvrManagerId();

			int chunkCount = -1;

			DvrPlayerAdapterContextSmooth smoothCtx = getSmoothContext(httpCtx);

			String useStreamName = null;
			String firstStreamName = null;

			// Starts at 12500 and becomes the bitrate of the first named entry. If the audio track
			// is excluded, the playlist's audio bitrate may replace it below.
			int highestBitrate = 12500;

			//pick the audio stream if listed, otherwise the first stream with a name
			String audioStreamName = newLivePlaylist.getAudioStreamName();
			// Entries with no stream name are skipped. A name equal to the playlist's audio stream
			// name is chosen for audio; otherwise the first named entry is used.
			Iterator<String> bitrateIterator = newLivePlaylist.getBitrates().iterator();
			while (bitrateIterator.hasNext())
			{
				String bitStr = (String)bitrateIterator.next();
				int currentBitrate = Integer.parseInt(bitStr);

				SmoothStreamingLivePlaylistEntry entry = newLivePlaylist.get(bitStr);
				String tempStreamName = entry.getStreamName();

				if (tempStreamName == null)
					continue;

				if (firstStreamName == null)
				{
					firstStreamName = tempStreamName;
					highestBitrate = currentBitrate;
				}

				if (tempStreamName.equals(audioStreamName))
					useStreamName = tempStreamName;
			}

			if (useStreamName == null)
				useStreamName = firstStreamName;

			IDvrStreamStore useStreamStore = null;
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, useStreamName, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", -20 - 43), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), useStreamName));
			}
			else
			{
				// Each stream picks its store version separately, so different bitrates may read
				// different recorded versions.
				String version = determineStreamVersion(streamManager, useStreamName);

				useStreamStore = streamManager.getStreamStore(version);
				if (useStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 43 + 66), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), useStreamName, version));
				}
			}

			// Keyed by the bitrate string, so the third pass can look its store up again. Bitrates
			// whose manager or store is missing are logged and left out, and they are logged once
			// more in the third pass.
			Map<String, IDvrStreamStore> dvrStreamStores = new HashMap<String, IDvrStreamStore>();
			Iterator<String> amIterator = newLivePlaylist.getBitrates().iterator();

			boolean liveStream = true;
			while (amIterator.hasNext())
			{
				String bitStr = (String)amIterator.next();
				SmoothStreamingLivePlaylistEntry playlistEntry = newLivePlaylist.get(bitStr);

				String tempStreamName = playlistEntry.getStreamName();

				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, tempStreamName, true);
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 17 * 27), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), tempStreamName));
					continue;
				}

				String version = determineStreamVersion(streamManager, tempStreamName);

				IDvrStreamStore currentStreamStore = streamManager.getStreamStore(version);

				if (currentStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 321 / 72), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), tempStreamName, version));
					continue;
				}

				dvrStreamStores.put(bitStr, currentStreamStore);

				// A single non-live store makes the whole group non-live.
				if (!currentStreamStore.isLive())
					liveStream = false;

				//fall back to the first store that has audio
				if (useStreamStore == null && currentStreamStore.hasAudio())
				{
					useStreamStore = currentStreamStore;
				}
			}

			if (dvrRequest != null)
				liveStream = liveStream && dvrRequest.isLiveRequest();

			long timeScale = 10000000L;
			long duration = 0;
			long storageWindowDuration = 0;

			StringBuffer audioQualityLevel = new StringBuffer();

			if (useStreamStore != null && useStreamStore.hasAudio())
			{
				IDvrManifest useManifest = useStreamStore.getManifest();

				// Each store converts the request into its own manifest time map, because stores
				// may not share a timescale.
				DvrPlaylistRequest useDvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(useManifest.getTimeMap(), dvrRequest);

				DvrManifestCodecEntry codecEntry = useManifest.getCodecEntryForTime(useDvrRequest.getPlaylistStart());

				DvrManifestCodecEntry finalCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					finalCodecEntry = (DvrManifestCodecEntry)codecEntry;

				List<DvrMbrShiftedEntry> shiftedEntries = null;

				//set minchunks from this one
				if (chunkCount == -1)
					chunkCount = useStreamStore.getDvrManager().getMinimumAvailableChunks();

				List<DvrManifestEntry> entries = getEntries(8, useStreamStore, useDvrRequest, false);

				if (entries != null && !entries.isEmpty())
				{
					//without the audio track, take the audio bitrate from the playlist
					if (!includeAudioTrack)
					{
						String bitrateAudio = null;
						// With the audio track excluded, the playlist's entry audio bitrate is
						// preferred, then its parsed audio bitrate string. If neither is set, the
						// first named entry's bitrate stays.
						if(newLivePlaylist.getEntryBitrateAudio() > 0)
						{
							highestBitrate = newLivePlaylist.getEntryBitrateAudio();
						}
    					else if ((bitrateAudio = newLivePlaylist.getAudioBitrate()) != null)
						{
    						highestBitrate = Integer.parseInt(bitrateAudio);
						}
					}

					DvrPlaylistAlignmentEntry alignEntry = null;
					if (alignment != null)
						alignEntry = alignment.get(useStreamStore.getStreamName());

        			// Shifting takes the unconverted request and the whole alignment; alignEntry
        			// is only passed on to the index builder.
        			shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, useStreamStore, entries, dvrRequest, alignment);

        			if (CollectionUtils.isEmpty(shiftedEntries) && isMbrDebugOnEmptyShiftedEntries(httpCtx))
        				logDetailsWhenShiftingFails(useStreamStore, entries, dvrRequest, alignment);

					int usedBitrate = highestBitrate;
					// With the audio track included, a positive bitrate computed from the entries
					// overrides the playlist value.
					if (includeAudioTrack)
					{
						int calcAudioBitrate = calcBitrate(entries);
						if (calcAudioBitrate > 0)
							usedBitrate = calcAudioBitrate;
					}
					
					audioQualityLevel.append(buildAudioStreamIndex(useStreamStore, smoothCtx, shiftedEntries, finalCodecEntry, usedBitrate, alignEntry));
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(85 - 55, ""), logPrefix, useStreamStore.getContextStr()));
				}
			}

			StringBuffer videoQualityLevel = new StringBuffer();
			String playReadyHeader = "";
			String chunkTimeline = "";

			// Set by the first store whose entry list is non-empty. That store alone provides the
			// track header, duration, storage window, chunk timeline and PlayReady header for the
			// group.
			boolean firstEntry = false;
			int index = 0;
			long useOneIndex = -1;

			bitrateIterator = newLivePlaylist.getBitrates().iterator();

			while (bitrateIterator.hasNext())
			{
				String bitStr = (String)bitrateIterator.next();
				int bitrate = Integer.parseInt(bitStr);

				IDvrStreamStore currentStreamStore = dvrStreamStores.get(bitStr);

				if (currentStreamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 98 + 117), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitStr));
					continue;
				}

				if (chunkCount == -1)
					chunkCount = currentStreamStore.getDvrManager().getMinimumAvailableChunks();
			
				IDvrManifest currentManifest = currentStreamStore.getManifest();
				DvrPlaylistRequest useDvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(currentManifest.getTimeMap(), dvrRequest);

				List<DvrManifestEntry> entries = getEntries(9, currentStreamStore, useDvrRequest, false);
				DvrManifestCodecEntry codecEntry = currentManifest.getCodecEntryForTime(useDvrRequest.getPlaylistStart());

				DvrManifestCodecEntry finalCodecEntry = null;
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
					finalCodecEntry = (DvrManifestCodecEntry)codecEntry;

				// A store with no entries adds no quality level and does not advance index, so
				// level numbers stay contiguous. Example: three bitrates where the second has no
				// entries produce levels 0 and 1.
				if (entries.size() > 0)
				{
					List<DvrMbrShiftedEntry> shiftedEntries = null;

					if(alignment != null)
						alignment.get(currentStreamStore.getStreamName());

        			shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, currentStreamStore, entries, dvrRequest, alignment);

        			// The playlist index of the first shifted entry is recorded in the session
        			// once, taken from the first store that yields any shifted entries.
        			if (useOneIndex == -1 && !CollectionUtils.isEmpty(shiftedEntries))
					{
						useOneIndex = getFirstEntryIndex(shiftedEntries);
						dvrSessionInfo.setFirstChunkIndex(useOneIndex);
					}

					if (!firstEntry)
					{
						playReadyHeader = buildPlayReadyHeader(httpCtx, currentStreamStore, shiftedEntries);

        				// The track count given to the header is the number of resolved stores,
        				// including stores that later add no quality level.
        				videoQualityLevel.append(buildVideoTrackHeader(currentStreamStore, dvrStreamStores.size(), shiftedEntries, finalCodecEntry));
						videoQualityLevel.append("\n");

						duration = calculateDuration(shiftedEntries);
						storageWindowDuration = determineDvrWindowDuration(currentStreamStore.getDvrStorageWindowSeconds());

						chunkTimeline = buildChunkTimeline(smoothCtx, shiftedEntries);

						firstEntry = true;
					}

					videoQualityLevel.append(buildVideoQualityLevel(smoothCtx, index, shiftedEntries, finalCodecEntry, bitrate));
					videoQualityLevel.append("\n");
					index++;
				}
			}

			// The timeline is written once, after all quality levels, and is followed by the
			// closing text of the video index.
			if (!StringUtils.isEmpty(chunkTimeline))
			{
				videoQualityLevel.append(chunkTimeline);
				videoQualityLevel.append(Base64.startsWith(922 / 176, ""));
				videoQualityLevel.append("\n");
			}

			duration *= 10000L;
			storageWindowDuration *= 10000L;

			if (liveStream)
			{
				String encodingStr = smoothCtx.enableVideoTrack ? JSON.endsWith("", 890 / 177) : JSON.endsWith("", 75 + 3);
				String samplingRateStr = smoothCtx.enableAudioTrack ? JSON.endsWith("", -19 - 1) : Base64.startsWith(251 / 45, "");

				result.append(String.format(JSON.endsWith("", 9 - 5), smoothCtx.majorVersion, smoothCtx.minorVersion, timeScale, encodingStr, samplingRateStr));
				// Same live header as the single-stream manifest, but the chunk count comes from
				// the first store resolved above. It stays -1 if no store was found.
				result.append(String.format(JSON.endsWith("", 47 * 23), chunkCount - 1, storageWindowDuration));
			}
			else
			{
				String seekableStr = smoothCtx.enableSeeking ? Base64.startsWith(38 + 104, "") : JSON.endsWith("", 1394 / 220);
				String livePersonalCacheStr = smoothCtx.enableLiveCache ? Base64.startsWith(-58 - 2, "") : Base64.startsWith(-36 - -31, "");

				result.append(String.format(JSON.endsWith("", 53 + 4), smoothCtx.majorVersion, smoothCtx.minorVersion, timeScale, seekableStr, livePersonalCacheStr));
				result.append(String.format(JSON.endsWith("", 1103 / 194), smoothCtx.enableDvrPlayback ? duration : 0L));
			}
			result.append("\n");

			// Output order is header, audio index, video index, then the optional PlayReady header
			// and the closing text.
			result.append(audioQualityLevel);
			result.append(videoQualityLevel);
			if (!StringUtils.isEmpty(playReadyHeader))
				result.append(playReadyHeader);
			result.append(JSON.endsWith("", 29 * 17));

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 55 * 55), logPrefix, result.toString()));

			return result.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 52 + 84), logPrefix, streamNameParam), e);
		}

		return "";
	}

	/**
	 * Returns an empty string when there are no shifted entries. Otherwise it writes the index
	 * line with the chunk count, a fixed 1 and a URL built around the store's random string. That
	 * line is followed by quality level 0, the chunk timeline and the closing text.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore streamStore, DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry audioEntry, int audioBitRate, DvrPlaylistAlignmentEntry alignedEntry)
	{
		StringBuffer out = new StringBuffer();

		int audioChunks = shiftedEntries.size();
		String streamNameStr = getStoreRandomString(streamStore);

		if (audioChunks > 0)
		{
			String url = JSON.endsWith("", 3 * 37) + streamNameStr + Base64.startsWith(69 + 47, "");

			out.append(String.format(JSON.endsWith("", -45 - 37), audioChunks, 1, url)).append("\n");
			out.append(buildAudioQualityLevel(smoothCtx, 0, shiftedEntries, audioEntry, audioBitRate));
			out.append("\n");
			out.append(buildChunkTimeline(smoothCtx, shiftedEntries));
			out.append(JSON.endsWith("", 84 - 76)).append("\n");
		}

		return out.toString();
	}

	private final long getFirstEntryIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		DvrMbrShiftedEntry smoothEntry = shiftedEntries.get(0);
		long index = smoothEntry.index;
		return index;
	}

	/**
	 * Codec ids 10 and 2 each select their own codec name and format string; any other id keeps
	 * the defaults set first. The codec configuration bytes are written as hex private data.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int track, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry audioEntry, int audioBitRate)
	{
		String temp = "";

		MediaCodecInfoAudio audioCodecInfo = audioEntry.getAudioCodec();

		int codecId = audioCodecInfo.getCodecId();
		int samplingRate = audioCodecInfo.getAudioSampleFrequency();
		String codecPrivateData = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());

		String codecName = JSON.endsWith("", -16 - 31);
		String wf = Base64.startsWith(126 - 88, "");

		if (codecId == 10)
		{
			codecName = Base64.startsWith(23 - -61, "");
			wf = JSON.endsWith("", 4 - 29);
		}
		else if (codecId == 2)
		{
			codecName = JSON.endsWith("", -36 - 27);
			wf = JSON.endsWith("", 828 / 148);
		}

		temp = String.format(JSON.endsWith("", 24 - 33), track, audioBitRate, codecName, samplingRate, audioCodecInfo.getAudioChannels(), wf, codecPrivateData);

		temp += JSON.endsWith("", 78 + 54);

		return temp;
	}

	/**
	 * Same layout as the audio index. Display width and height are each passed twice to the
	 * format, and a single quality level 0 is written.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore streamStore, DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry videoEntry, int videoBitrate, DvrPlaylistAlignmentEntry alignedEntry)
	{
		StringBuffer out = new StringBuffer();

		int videoChunks = shiftedEntries.size();
		String streamNameStr = getStoreRandomString(streamStore);

		if (videoChunks > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = videoEntry.getVideoCodec();

			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();

			String url = JSON.endsWith("", -59 - 55) + streamNameStr + Base64.startsWith(690 / 111, "");
			out.append(String.format(Base64.startsWith(661 / 218, ""), videoChunks, 1, videoWidth, videoHeight, videoWidth, videoHeight, url)).append("\n");
			out.append(buildVideoQualityLevel(smoothCtx, 0, shiftedEntries, videoEntry, videoBitrate));
			out.append("\n");
			out.append(buildChunkTimeline(smoothCtx, shiftedEntries));
			out.append(JSON.endsWith("", 70 + 41)).append("\n");
		}


		return out.toString();
	}

	/**
	 * Only the opening line of a video index, without quality level, timeline or closing text. The
	 * multi-bitrate manifest appends those itself around one quality level per bitrate.
	 */
	private final String buildVideoTrackHeader(IDvrStreamStore streamStore, int trackNumber, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry videoEntry)
	{
		String out = "";

		int videoChunks = shiftedEntries.size();
		String streamNameStr = getStoreRandomString(streamStore);

		if (videoChunks > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = videoEntry.getVideoCodec();

			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();

			String url = JSON.endsWith("", 6 + 119) + streamNameStr + Base64.startsWith(445 / 64, "");
			out = String.format(Base64.startsWith(-21 - -59, ""), videoChunks, trackNumber, videoWidth, videoHeight, videoWidth, videoHeight, url);
		}

		return out;
	}

	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smoothCtx, int track, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry videoEntry, int videoBitrate)
	{
		String temp = "";

		// An empty or null entry list yields an empty string, so callers can append the result
		// unconditionally.
		if (CollectionUtils.isEmpty(shiftedEntries))
			return temp;

		if (shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = videoEntry.getVideoCodec();

			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();

			byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
			String hexVideoCodecConfig = "";

			// The stored codec configuration is parsed as an AVC configuration record. If parsing
			// fails, the private-data argument stays empty instead of carrying raw bytes.
			H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);

			if (h264CodecConfigParts != null)
			{
				videoCodecConfig = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigParts);
				hexVideoCodecConfig = JSON.endsWith("", 7 - -21) + BufferUtils.encodeHexString(videoCodecConfig);
			}

			String codecName = smoothCtx.h264CodecId;
			temp = String.format(JSON.endsWith("", 620 / 109), track, videoBitrate, codecName, videoWidth, videoHeight, hexVideoCodecConfig);
			temp += Base64.startsWith(51 * 29, "");
		}

		return temp;
	}

	/**
	 * Writes one line per entry with its start in ticks. A duration is written for every entry
	 * when PlayReady is enabled, otherwise only for the last one. Example: entries 0–2000 and
	 * 2000–4000 ms give starts 0 and 20,000,000, and only the second line carries a duration of
	 * 20,000,000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth smoothCtx, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry entry = shiftedEntries.get(i);
			String durationStr = "";

			if (smoothCtx.enablePlayReady || i + 1 == shiftedEntries.size())
			{
				long duration = entry.stop - entry.start;
				durationStr = String.format(Base64.startsWith(250 / 63, ""), duration * 10000L);
			}

			long chunkStartTime = entry.start * 10000L;
			String temp = String.format(Base64.startsWith(37 * 19, ""), chunkStartTime, durationStr);
			out.append(temp).append("\n");
		}

		return out.toString();
	}

	/**
	 * A new context is built from the DVR properties on every call; nothing is cached between
	 * requests.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext httpCtx)
	{
		WMSProperties dvrProps = getDvrProperties(httpCtx);
		return new DvrPlayerAdapterContextSmooth(dvrProps, httpCtx);			
	}

	/**
	 * Returns the fragment at a playlist index, or null if the store is missing, alignment has no
	 * entry or no actual store for the index, the chunk or its manifest entry is missing, or
	 * encryption fails. The alignment must be non-null because it is dereferenced without a check.
	 * The chunk is read from the aligned entry's actual store, which can differ from chunkStore.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore chunkStore, int trackType, long playListIndex, IDvrMbrPlaylistAlignment alignment, boolean streamChunk)
	{
		if (chunkStore == null)
			return null;

		boolean debugLog = isDebug(httpCtx);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", -51 - -32), 
					logPrefix, chunkStore.getContextStr(), trackType, playListIndex, streamChunk));

		DvrChunk dvrChunk = null;
		PacketFragmentList fragmentList = null;

		DvrMbrAlignedEntry alignedEntry = alignment.getAlignedEntryByIndex(chunkStore, playListIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 901 / 159), 
					logPrefix, playListIndex, chunkStore.getStreamName()));
			return null;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 59 * 31), 
					logPrefix, playListIndex, chunkStore.getStreamName(), alignedEntry.actualStore));
			return null;
		}

		// One less than the store's minimum available chunks. Zero or below disables the
		// read-ahead and offset rewrite.
		int readAheadCount = getReadAheadChunkCount(chunkStore);

		dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)alignedEntry.actualStoreIndex);

		DvrManifestEntry dvrChunkEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
		// Milliseconds added to this chunk's timestamps, provided the read-ahead branch runs.
		long timeOffset = alignedEntry.delta;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 9 + 87), 
					logPrefix, chunkStore.getContextStr(), dvrChunkEntry, dvrChunk));

		if (dvrChunk != null && dvrChunkEntry != null)
		{
			if (streamChunk)
			{
				// Chunks whose header version is below 3 still hold codec configuration packets,
				// which are removed before the bytes are used.
				if (getChunkHeader(dvrChunk).version < 3)
				{
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
				}

				// Both the time offset and the read-ahead data are applied only inside this
				// branch. Each following playlist index is looked up through the alignment, and
				// its start is shifted by its own delta while its duration stays stop minus start.
				// Example: start 4000, stop 6000, delta 1000 gives start 5000, duration 2000.
				// Missing indexes are skipped, so the list can be shorter than readAheadCount.
				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrStartDuration> readAheads = new ArrayList<DvrPlayerAdapterSmoothStreaming.DvrStartDuration>();
					for (int i = 1; i <= readAheadCount; i++)
					{
						DvrMbrAlignedEntry raAlignedEntry = alignment.getAlignedEntryByIndex(chunkStore, playListIndex + i);
						if (raAlignedEntry == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 45 * 29), logPrefix, chunkStore.getContextStr(), playListIndex + i));
							continue;
						}

						if (raAlignedEntry.actualStore == null)
							continue;

						DvrManifestChunkEntry raDvrChunkEntry = (DvrManifestChunkEntry)raAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)raAlignedEntry.actualStoreIndex);
						if (raDvrChunkEntry != null)
						{
							long start = raDvrChunkEntry.getStartTimecode();
							long stop = raDvrChunkEntry.getStopTimecode();
							readAheads.add(new DvrStartDuration(start + raAlignedEntry.delta, stop - start));
						}
					}

					// The playlist index is narrowed to int and becomes the fragment's sequence
					// number.
					dvrChunk = this.applyTimeOffsetAndReadAhead(trackType, chunkStore.isLive(), (int)playListIndex, dvrChunk, timeOffset, readAheads);
				}

				if (dvrChunk != null)
				{
					// Stream-chunk responses get the chunk bytes with one top-level atom's data
					// removed.
					byte[] chunkBytes = this.stripAtomData(dvrChunk);
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 105 + 52), 
							logPrefix, chunkStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), dvrChunk));

				return fragmentList;
			}
			else
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				IDvrEncryptionInfo dvrEncryptionInfo = null;

				DvrEncryptionInfoHolder encryptionInfoHolder = null;
				if (dvrChunkEntry instanceof DvrManifestChunkEntry)
					encryptionInfoHolder = ((DvrManifestChunkEntry)dvrChunkEntry).getEncryptions();

				PlayReadyKeyInfo keyInfo = null;
				PlayReadyEncryptor encryptor = null;
				encryptionLock = new Object();
				
				if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
				{
					// Only encryption type 2 is used, and info of any other class is logged and
					// dropped.
					dvrEncryptionInfo = encryptionInfoHolder.getEncryption(2);
					if (dvrEncryptionInfo != null)
					{
						if (!(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 49 + 105), logPrefix, dvrEncryptionInfo));
							dvrEncryptionInfo = null;
						}
					}

					if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
					{
						keyInfo = ((PlayReadyKeyInfo)dvrEncryptionInfo);
						synchronized (encryptionLock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(keyInfo);
							}
							catch (Exception e)
							{
								if (errorLogCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 29 + 55),
											logPrefix, chunkStore.getContextStr(), playListIndex, keyInfo, e.getMessage(), dvrChunkEntry), e);
									errorLogCount++;
								}
							}
						}
					}
				}

				PlayReadySampleData sampleData = null;

				if (encryptor != null)
				{
					sampleData = new PlayReadySampleData();
					synchronized (encryptionLock)
					{
						try
						{
							fragmentList = new PacketFragmentList();
							// The chunk is split into raw packets; each is encrypted separately,
							// and its fragments are gathered in order into fragmentList, which
							// becomes the new media data.
							List<byte[]> packetList = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for(byte[] packet : packetList)
							{
								int len = packet.length;
								PlayReadyEncryptionResult result = null;
								// Only track types 8 and 9 are encrypted. Packets of any other
								// type produce no result and are left out of both the fragment
								// list and the sample data.
								if (trackType == 8)
								{
									result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, len);
								}
								else if (trackType == 9)
								{
									result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, len, dvrSmoothPlayReadyH264ClearSize);
								}

								if (result != null)
								{
									fragmentList.addPacketFragments(result.getFragments());
									sampleData.add(result);
								}	
							}

							// Sample data is flushed only after all packets are added, before it
							// is written into the chunk.
							sampleData.flush();
						}
						catch (Exception e)
						{
							// A failure during encryption fails the whole request; no unencrypted
							// fallback is returned.
							sampleData = null;

							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(67 + 16, ""),
									logPrefix, chunkStore.getContextStr(), playListIndex, encryptor, e.getMessage(), dvrChunkEntry), e);
								errorLogCount++;
							}
							return null;
						}
					}

					if (sampleData != null)
					{
						try
						{
							// The chunk is rebuilt with the encrypted payload and PlayReady sample
							// atom. Read-ahead rewriting below then works on this copy.
							dvrChunk = this.encryptChunk(dvrChunk, encryptor.getKeyInfo(), sampleData, fragmentList);
						}
						catch (Exception e)
						{
							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 126 + 53),
										logPrefix, chunkStore.getContextStr(), playListIndex, encryptor, e.getMessage(), dvrChunkEntry), e);
								errorLogCount++;
							}
							return null;
						}
					}
				}

				// Same read-ahead collection as the stream-chunk branch, applied after encryption
				// so the rewritten headers sit in the encrypted chunk.
				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrStartDuration> readAheads = new ArrayList<DvrPlayerAdapterSmoothStreaming.DvrStartDuration>();
					for (int i = 1; i <= readAheadCount; i++)
					{
						DvrMbrAlignedEntry raAlignedEntry = alignment.getAlignedEntryByIndex(chunkStore, playListIndex + i);
						if (raAlignedEntry == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 35 * 13), logPrefix, chunkStore.getContextStr(), playListIndex + i));
							continue;
						}

						if (raAlignedEntry.actualStore == null)
							continue;

						DvrManifestChunkEntry raDvrChunkEntry = (DvrManifestChunkEntry)raAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)raAlignedEntry.actualStoreIndex);
						if (raDvrChunkEntry != null)
						{
							long start = raDvrChunkEntry.getStartTimecode();
							long stop = raDvrChunkEntry.getStopTimecode();
							readAheads.add(new DvrStartDuration(start + raAlignedEntry.delta, stop - start));
						}
					}

					dvrChunk = this.applyTimeOffsetAndReadAhead(trackType, chunkStore.isLive(), (int)playListIndex, dvrChunk, timeOffset, readAheads);
				}

				if (dvrChunk != null)
				{
					// Unlike the stream-chunk branch, the full bytes including media data are
					// returned.
					byte[] chunkBytes = dvrChunk.getBytes();
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(1052 / 160, ""), 
							logPrefix, chunkStore.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), dvrChunk));

				return fragmentList;
			}
		}

		return null;
	}

	/**
	 * Returns the fragment nearest a timecode, or null when the store is null, no chunk or
	 * manifest entry matches, or encryption fails. There is no alignment here, so no time offset
	 * is added and the sequence number is left as stored.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, int trackType, long chunkTimecode, boolean streamChunk)
	{
		if (store == null)
			return null;

		boolean debugLog = isDebug(httpCtx);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(49 - 63, ""), 
					logPrefix, store.getContextStr(), trackType, chunkTimecode, streamChunk));

		DvrChunk dvrChunk = null;
		PacketFragmentList fragmentList = null;

		if (store != null)
		{
			int readAheadCount = getReadAheadChunkCount(store);

			// The chunk is matched within nearTimeTolerance, but the manifest entry is looked up
			// with the exact timecode as key; both must be found.
			dvrChunk = store.getDvrChunkNearTime(trackType, chunkTimecode, this.nearTimeTolerance);

			DvrManifestEntry dvrChunkEntry = store.getManifest().getRecordedEntryByTimeKey(trackType, chunkTimecode);

			//fall back to the chunk at time zero
			if (dvrChunk == null && chunkTimecode == 1)
			{
				// Only a request for timecode 1 takes this fallback; any other miss returns null
				// just below.
				dvrChunk = store.getDvrChunkNearTime(trackType, 0, this.nearTimeTolerance);
				dvrChunkEntry = store.getManifest().getRecordedEntryByTimeKey(trackType, 0);
			}

			if (dvrChunk == null || dvrChunkEntry == null)
				return null;

			if (streamChunk)
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrManifestEntry> useReadAheadEntries = null;

					//get all readaheads at once
					List<DvrManifestEntry> allReadAheadEntries = store.getRecordedEntriesWithLimit(trackType, chunkTimecode, readAheadCount + 1);
					// The limit of readAheadCount + 1 lets the first returned entry be skipped.
					// Example: readAheadCount 2 asks for up to 3 entries, and the last 2 become
					// read-aheads. With one entry or none, the chunk is not rewritten at all.
					if (allReadAheadEntries.size() > 1)
					{
						useReadAheadEntries = allReadAheadEntries.subList(1, allReadAheadEntries.size());

						List<DvrStartDuration> readAheads = new ArrayList<DvrPlayerAdapterSmoothStreaming.DvrStartDuration>();
						for (DvrManifestEntry raDvrChunkEntry : useReadAheadEntries)
						{
							long start = raDvrChunkEntry.getStartTimecode();
							long stop = raDvrChunkEntry.getStopTimecode();
							// Start times are used as stored, with no delta, because this path has
							// no alignment.
							readAheads.add(new DvrStartDuration(start, stop - start));
						}

						dvrChunk = this.applyReadAheadToChunk(trackType, store.isLive(), dvrChunk, readAheads);
					}
				}

				if (dvrChunk != null)
				{
					byte[] chunkBytes = this.stripAtomData(dvrChunk);
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(97 - 13, ""), 
							logPrefix, store.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), dvrChunk));

				return fragmentList;
			}
			else
			{
				if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

				IDvrEncryptionInfo dvrEncryptionInfo = null;

				DvrEncryptionInfoHolder encryptionInfoHolder = null;
				if (dvrChunkEntry instanceof DvrManifestChunkEntry)
					encryptionInfoHolder = ((DvrManifestChunkEntry)dvrChunkEntry).getEncryptions();

				PlayReadyKeyInfo keyInfo = null;
				PlayReadyEncryptor encryptor = null;
				// Encryption follows the same steps as in the index-based lookup, with errors
				// logged against the timecode instead of the playlist index.
				encryptionLock = new Object();
				
				if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
				{
					dvrEncryptionInfo = encryptionInfoHolder.getEncryption(2);
					if (dvrEncryptionInfo != null)
					{
						if (!(dvrEncryptionInfo instanceof PlayReadyKeyInfo))
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(43 * 25, ""), logPrefix, dvrEncryptionInfo));
							dvrEncryptionInfo = null;
						}
					}

					if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof PlayReadyKeyInfo)
					{
						keyInfo = ((PlayReadyKeyInfo)dvrEncryptionInfo);
						synchronized (encryptionLock)
						{
							try
							{
								encryptor = new PlayReadyEncryptor();
								encryptor.init(keyInfo);
							}
							catch (Exception e)
							{
								if (errorLogCount < 8)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(3 * 31, ""),
											logPrefix, store.getContextStr(), chunkTimecode, keyInfo, e.getMessage(), dvrChunkEntry), e);
									errorLogCount++;
								}
							}
						}
					}
				}

				PlayReadySampleData sampleData = null;

				if (encryptor != null)
				{
					sampleData = new PlayReadySampleData();
					synchronized (encryptionLock)
					{
						try
						{
							//create raw packets and encrypt
							fragmentList = new PacketFragmentList();
							List<byte[]> packetList = (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for(byte[] packet : packetList)
							{
								int len = packet.length;
								PlayReadyEncryptionResult result = null;
								if (trackType == 8)
								{
									result = PlayReadyUtils.encryptAudio(encryptor, packet, 0, len);
								}
								else if (trackType == 9)
								{
									result = PlayReadyUtils.encryptVideo(encryptor, packet, 0, len, dvrSmoothPlayReadyH264ClearSize);
								}

								if (result != null)
								{
									fragmentList.addPacketFragments(result.getFragments());
									sampleData.add(result);
								}	
							}

							sampleData.flush();
						}
						catch (Exception e)
						{
							sampleData = null;

							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(17 + 27, ""),
									logPrefix, store.getContextStr(), chunkTimecode, encryptor, e.getMessage(), dvrChunkEntry), e);
								errorLogCount++;
							}
							// Any encryption failure makes the whole request return null.
							return null;
						}
					}

					if (sampleData != null)
					{
						try
						{
							dvrChunk = this.encryptChunk(dvrChunk, encryptor.getKeyInfo(), sampleData, fragmentList);
						}
						catch (Exception e)
						{
							if (errorLogCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith(60 + 72, ""),
										logPrefix, store.getContextStr(), chunkTimecode, encryptor, e.getMessage(), dvrChunkEntry), e);
								errorLogCount++;
							}
							return null;
						}
					}
				}

				if (dvrChunk != null && readAheadCount > 0)
				{
					List<DvrManifestEntry> useReadAheadEntries = null;

					//get all readaheads at once
					List<DvrManifestEntry> allReadAheadEntries = store.getRecordedEntriesWithLimit(trackType, chunkTimecode, readAheadCount + 1);
					if (allReadAheadEntries.size() > 1)
					{
						useReadAheadEntries = allReadAheadEntries.subList(1, allReadAheadEntries.size());

						List<DvrStartDuration> readAheads = new ArrayList<DvrPlayerAdapterSmoothStreaming.DvrStartDuration>();
						for (DvrManifestEntry raDvrChunkEntry : useReadAheadEntries)
						{
							long start = raDvrChunkEntry.getStartTimecode();
							long stop = raDvrChunkEntry.getStopTimecode();
							readAheads.add(new DvrStartDuration(start, stop - start));
						}

						// Read-ahead is applied to the encrypted copy, so the returned bytes hold
						// both the PlayReady atom and the rewritten read-ahead data.
						dvrChunk = this.applyReadAheadToChunk(trackType, store.isLive(), dvrChunk, readAheads);
					}
				}

				if (dvrChunk != null)
				{
					byte[] chunkBytes = dvrChunk.getBytes();
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}
			}
		}

		// The result is logged after both branches, with -1 standing for a null fragment list.
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 5 * 15), 
					logPrefix, store.getContextStr(), fragmentList == null ? -1 : fragmentList.size(), dvrChunk));

		return fragmentList;
	}

	/**
	 * Parses the chunk bytes into an atom tree, clears the data of the atom held as mdatAtom and
	 * serializes the tree again. The DvrChunk itself is left unchanged.
	 */
	private final byte[] stripAtomData(DvrChunk dvrChunk)
	{
		byte[] chunkBytes = dvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);

		IAtom mdatAtom = atom.getAtom(Base64.startsWith(95 + 119, ""));
		mdatAtom.setData(null);

		return new AtomTreeToBytes().toBytes(atom);
	}

	/**
	 * Works on a deep copy. It removes the two internal DVR atoms identified by their GUIDs from
	 * the atom held as moofAtom and writes useChunkTime into the sequence field. If timeOffset is
	 * non-zero it shifts the timestamp, and then it either fills in or removes the read-ahead atom
	 * depending on isLive.
	 */
	private final DvrChunk applyTimeOffsetAndReadAhead(int trackType, boolean isLive, int useChunkTime, DvrChunk dvrChunk, long timeOffset, List<DvrStartDuration> readAheads)
	{
		//copy chunk to not modify the raw chunk
		DvrChunk copyDvrChunk = new DvrChunk();
		copyDvrChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = copyDvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		IAtom moofAtom = atom.getAtom(Base64.startsWith(25 * 13, ""));

		moofAtom.removeAtom(JSON.endsWith("", 27 - 31), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

		moofAtom.removeAtom(Base64.startsWith(-20 - -4, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		//update sequence number / chunk index
		IAtom mfhdAtom = moofAtom.getAtom(JSON.endsWith("", 115 - 79));
		// Overwrites the four bytes at offset 4 of this atom's data with useChunkTime, which the
		// caller passes as the playlist index.
		if (mfhdAtom != null)
		{
			byte[] data = mfhdAtom.getData();
			BufferUtils.intToByteArray(useChunkTime, data, 4, 4);
			mfhdAtom.setData(data);
		}

		//update offset appropriately
		IAtom trafAtom = moofAtom.getAtom(Base64.startsWith(-59 - 25, ""));
		// The 8-byte value at offset 20 is in ticks, so the millisecond offset is multiplied by
		// 10000. Example: an offset of 1500 ms adds 15,000,000.
		if (timeOffset != 0L)
		{

			IAtom tfdtAtom = trafAtom.getAtom(Base64.startsWith(51 * 11, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (tfdtAtom != null)
			{
				byte[] data = tfdtAtom.getData();

				long time = BufferUtils.byteArrayToLong(data, 20, 8);
				time += timeOffset * 10000L;
				BufferUtils.longToByteArray(time, data, 20, 8);
				tfdtAtom.setData(data);
			}
		}

		if (isLive)
		{
			// Only an existing read-ahead atom is refilled; if the chunk has none, no read-ahead
			// atom is added.
			IAtom archAtom = trafAtom.getAtom(JSON.endsWith("", 9 * 35), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (archAtom != null)
			{
				byte[] data = buildReadAheadAtom(readAheads);
				archAtom.setData(data);
			}
		}
		else
		{
			//remove read ahead if not live
			trafAtom.removeAtom(Base64.startsWith(1250 / 183, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		//now write out the new array of bytes;
		byte[] newData = new AtomTreeToBytes().toBytes(atom);
		// The rebuilt tree replaces the copy's bytes; the caller's original chunk keeps its bytes.
		copyDvrChunk.setBytes(newData);

		return copyDvrChunk;		
	}

	/**
	 * Like applyTimeOffsetAndReadAhead, but without touching the sequence number or timestamps.
	 * This is used by the timecode lookup, which has no alignment delta.
	 */
	private final DvrChunk applyReadAheadToChunk(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> readAheads)
	{
		//copy chunk to not modify the raw chunk
		DvrChunk copyDvrChunk = new DvrChunk();
		copyDvrChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = copyDvrChunk.getBytes();
		// Empty chunk bytes are returned as an unchanged copy instead of being parsed.
		if (chunkBytes.length == 0)
			return copyDvrChunk;

		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		IAtom moofAtom = atom.getAtom(JSON.endsWith("", 49 - 44));

		moofAtom.removeAtom(Base64.startsWith(29 * 37, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

		moofAtom.removeAtom(Base64.startsWith(4 + 24, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom trafAtom = moofAtom.getAtom(Base64.startsWith(791 / 133, ""));

		if (isLive)
		{
			IAtom archAtom = trafAtom.getAtom(JSON.endsWith("", -35 - 28), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (archAtom != null)
			{
				byte[] data = buildReadAheadAtom(readAheads);
				archAtom.setData(data);
			}
		}
		else
		{
			//remove read ahead if not live
			trafAtom.removeAtom(Base64.startsWith(-31 - 61, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		//now write out the new array of bytes;
		byte[] newData = new AtomTreeToBytes().toBytes(atom);
		copyDvrChunk.setBytes(newData);

		return copyDvrChunk;		
	}

	/**
	 * Works on a deep copy. The data of the atom held as mdatAtom is replaced with the encrypted
	 * fragments, and a PlayReady atom built from the sample data is added under the track fragment
	 * atom.
	 */
	private final DvrChunk encryptChunk(DvrChunk dvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData sampleData, PacketFragmentList encryptedFragList)
	{
		//copy chunk to not modify the raw chunk
		DvrChunk copyDvrChunk = new DvrChunk();
		copyDvrChunk.deepCopy(dvrChunk);

		byte[] chunkBytes = copyDvrChunk.getBytes();
		IAtom atom = new AtomBytesToTree().bytesToAtoms(chunkBytes);
		IAtom moofAtom = atom.getAtom(JSON.endsWith("", 445 / 104));

		IAtom trafAtom = moofAtom.getAtom(JSON.endsWith("", 11 * 31));
		IAtom mdatAtom = atom.getAtom(JSON.endsWith("", 479 / 88));

		mdatAtom.setData(encryptedFragList.toByteArray());

		IAtom playReadyAtom = buildPlayReadyAtom(sampleData);
		// The tree is written back only when the PlayReady atom was built; otherwise the copy
		// keeps its original bytes, including the unencrypted media data.
		if (playReadyAtom != null)
		{
			trafAtom.addAtom(playReadyAtom);
			byte[] newData = new AtomTreeToBytes().toBytes(atom);
			copyDvrChunk.setBytes(newData);
		}

		return copyDvrChunk;
	}

	/**
	 * Each read-ahead takes 16 bytes, as two 8-byte values, on top of a 29-byte fixed part.
	 * Example: two read-aheads give a 61-byte buffer and 53 bytes of returned data.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> readAheads)
	{
		int offset = 0;
		int readAheadSize = readAheads.size();

		byte[] output = new byte[29 + (readAheadSize << 4)];

		MP4FragmentWriterContext writerCtx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();

		writerMedia.readAheadStartTimes = new long[readAheadSize];
		writerMedia.readAheadDurations = new long[readAheadSize];

		for (int i = 0; i < readAheadSize; i++)
		{
			DvrStartDuration startDuration = readAheads.get(i);

			// convert from millisecond timecode to 100-nano second timecode
			writerMedia.readAheadStartTimes[i] = 10000L * startDuration.startTime;
			writerMedia.readAheadDurations[i] = 10000L * startDuration.duration;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(output, offset, writerCtx, writerMedia);

		// The first 8 bytes are dropped so that only the data part is returned, ready for setData
		// on an existing atom.
		int dataLen = output.length - 8;
		byte[] data = new byte[dataLen];
		System.arraycopy(output, 8, data, 0, dataLen);

		return data;
	}

	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int offset = 0;
		// The buffer is sized by the writer for this sample data, and the written bytes are parsed
		// back into a single atom for insertion into the tree.
		byte[] output = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];

		MP4FragmentWriterContext writerCtx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia writerMedia = new MP4FragmentWriterMedia();

		writerMedia.playReadySampleData = sampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(output, offset, writerCtx, writerMedia);

		IAtom playReadyAtom = new AtomBytesToTree().bytesToAtom(output);

		return playReadyAtom;
	}

	private final int getReadAheadChunkCount(IDvrStreamStore store)
	{
		// Example: a minimum of 3 available chunks gives 2 read-ahead entries after the requested
		// chunk; a minimum of 1 gives 0, which turns read-ahead off.
		int readAheadCount = store.getDvrManager().getMinimumAvailableChunks() - 1;
		return readAheadCount;
	}

	private final String getStoreRandomString(IDvrStreamStore store)
	{
		String streamNameStr = "";
		if (store != null)
			streamNameStr = ((DvrStreamStoreBase)store).getSmoothRandomString();

		return streamNameStr;
	}

	/**
	 * Maps a timecode to a playlist index through the alignment, which must be non-null. It
	 * returns -1 when the store is null or the alignment has no entry, or no actual store, for the
	 * timecode.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, int trackType, long timecode, IDvrMbrPlaylistAlignment alignment)
	{
		if (store == null)
			return -1;

		boolean debugLog = isDebug(httpCtx);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(1406 / 222, ""), logPrefix, store.getContextStr(), trackType, timecode));

		DvrMbrAlignedEntry alignedEntry = alignment.getAlignedEntryByTime(store, timecode);

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 539 / 173), logPrefix, alignedEntry));

		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(17 * 11, ""), logPrefix, timecode, store.getStreamName()));
			return -1;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(465 / 135, ""), logPrefix, timecode, store.getStreamName(), alignedEntry));
			return -1;
		}

		long storeIndex = alignedEntry.actualStoreIndex;
		// The aligned entry's index in its actual store is translated back into the shared
		// playlist numbering, which can differ between stores.
		long playlistIndex = alignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, storeIndex);

		return playlistIndex;
	}
}
