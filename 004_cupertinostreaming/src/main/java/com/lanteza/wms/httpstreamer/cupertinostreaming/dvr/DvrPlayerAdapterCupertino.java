/*
 * Builds DVR playlists and media chunks for the Cupertino streamer from DVR stream store entries.
 * A playlist request is converted to the DVR time scale, turned into manifest entries, shifted
 * against an optional multi-bitrate alignment, and written as a text playlist: header values,
 * optional key and discontinuity lines, then one duration line and one chunk URL per entry.
 * convertDvrChunks takes the stored video and audio chunks for one segment and turns them into AMF
 * packets. It merges and sorts them, snaps audio timestamps to sample boundaries, groups audio
 * frames, and feeds everything into a DvrCupertinoTSPacketizer whose output chunk it returns. The
 * only shared mutable state is the per-instance lock and a static encryptor error counter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Prefix passed as the first argument to every log format string in this class.
	 */
	private static final Object logPrefix = Base64.startsWith( (831 / 208), "");	

	/**
	 * Per-instance monitor held while an encryption method is set on a CupertinoEncInfo and an
	 * encryptor is created and initialised for it.
	 */
	private Object lock = new Object();	
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext) {
		// Debug comes from three layers, each overriding the one before: the base class value,
		// then an HTTP streamer property, then a DVR property of the application instance when one
		// exists.
		boolean debug = super.isDebug(httpContext);
		if(httpContext != null) {
			debug = httpContext.getProperties().getPropertyBoolean(Base64.startsWith( (53 * 61), ""), debug);
			if(httpContext.getAppInstance() != null)
				debug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.startsWith( (22 - 45), ""), debug);
		}
		return debug;
	}

	/**
	 * Single-rendition entry point. It resolves manifest entries for the request and hands them to
	 * the list-based overload. Its forceLivePlaylistReloads flag is passed into that overload's
	 * isMBRRequest parameter, which chooses the chunk extension.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, boolean forceLivePlaylistReloads, DvrPlaylistRequest req, IDvrMbrPlaylistAlignment alignment) {
		if(dvrStreamStore == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith( (-42 - 43), ""), logPrefix, dvrStreamStore));
			return null;			
		}
		
		// This logging runs after the null check, so getContextStr is only called on a present
		// store.
		if(isDebug(httpContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith( (447 / 135), ""), logPrefix, dvrStreamStore.getContextStr(), req));
		
		if(req == null)
			return null;
		
		// The request is compared against manifest entries in the DVR time scale, so it is
		// converted through the manifest time map first. The unconverted request is still passed
		// on, because the playlist builder reads its live flag and start time.
		DvrPlaylistRequest convertedReq = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), req);
		
		try {
			// The third argument is passed as true here and as false in the multi-bitrate path; no
			// playlist is produced when no entries come back.
			List<DvrManifestEntry> dvrEntries = getEntries(dvrStreamStore, convertedReq, true);
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(httpContext, dvrStreamStore, forceLivePlaylistReloads, dvrEntries, req, alignment);

		} catch (Exception e) {
			// Any exception from entry lookup or playlist building is logged with the store
			// context and turned into a null result.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", ( (359 + 10) / 82)), logPrefix, dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Multi-bitrate entry point. The entry lookup used depends on forceLivePlaylistReloads, and
	 * both branches end in the same list-based overload with the original request.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, boolean forceLivePlaylistReloads, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment) {
		if(isDebug(httpContext))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", (61 * 59)), logPrefix, dvrStreamStore.getContextStr(), playlistRequest));
		
		if(dvrStreamStore == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", (12 + 56)), logPrefix, dvrStreamStore));
			return null;			
		}
		
		DvrPlaylistRequest convertedReq = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore.getManifest().getTimeMap(), playlistRequest);
		
		try {
			List<DvrManifestEntry> dvrEntries = null;
			if(forceLivePlaylistReloads) {
				// With live reloads forced, entries are fetched through the getEntries overload
				// that takes an extra leading argument of 8; otherwise the three-argument form
				// below is used.
				dvrEntries = getEntries(8, dvrStreamStore, convertedReq, false);
				if(dvrEntries == null || dvrEntries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(httpContext, dvrStreamStore, forceLivePlaylistReloads, dvrEntries, playlistRequest, dvrMbrPlaylistAlignment);
			}
			
			dvrEntries = getEntries(dvrStreamStore, convertedReq, false);
			if(dvrEntries == null || dvrEntries.isEmpty())
				return null;
			
			return getAbsolutePlaylist(httpContext, dvrStreamStore, forceLivePlaylistReloads, dvrEntries, playlistRequest, dvrMbrPlaylistAlignment);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith( (84), ""), logPrefix, dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Writes the playlist text for already-resolved entries. It returns null when there are no
	 * entries, no request, or no shifted entries, and also when any step throws. A common case of
	 * throwing is httpContext not being an HTTPStreamerApplicationContextCupertinoStreamer, since
	 * it is cast to that type below.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, boolean isMBRRequest, List<DvrManifestEntry> dvrEntries, DvrPlaylistRequest playlistReq, IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment) {
		
		try {
			if(dvrEntries == null || dvrEntries.isEmpty()) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith( (33 * 51), ""), logPrefix));
				return null;			
			}
			
			if(playlistReq == null)
				return null;			

			boolean isLiveStream = playlistReq.isLiveRequest();
			DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
			if(dvrStreamStore != null) {
				// A playlist is live only when the request asks for live and the store itself is
				// live; with no store, the request flag alone decides.
				isLiveStream = isLiveStream && dvrStreamStore.isLive();
				
				if(dvrMbrPlaylistAlignment != null)
					dvrPlaylistAlignmentEntry = dvrMbrPlaylistAlignment.get(dvrStreamStore.getStreamName());
			}
			
			//force live or non-live playlist
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(httpContext);
			// The adapter context flags override the computed value, and forceLivePlaylist wins
			// when both flags are set.
			if(dvrAdapterContext.forceLivePlaylist)
				isLiveStream = true;
			else if(dvrAdapterContext.forceNonLivePlaylist)
				isLiveStream = false;				

			// Entries are mapped onto shifted entries, which may be realigned against other
			// renditions. An empty result means nothing can be listed, and the failure is only
			// logged in detail when the MBR debug setting asks for it.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, dvrStreamStore, dvrEntries, playlistReq, dvrMbrPlaylistAlignment);
			if(CollectionUtils.isEmpty(shiftedEntries)) {
				if(isMbrDebugOnEmptyShiftedEntries(httpContext))
					logDetailsWhenShiftingFails(dvrStreamStore, dvrEntries, playlistReq, dvrMbrPlaylistAlignment);
				
				return null;				
			}
			
			// The index of the first shifted entry becomes the sequence value written in the
			// header; it stays 0 when that first element is null.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			int minIndex = 0;
			if(firstEntry != null)
				minIndex = (int)firstEntry.index;
			
			int entryMaxDurationSeconds = getMaxEntryDurationSeconds(shiftedEntries);
			
			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isPacketizeAllStreamsAsTS();
			String PlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).getDVRPlaylistType();
			
			//GET PLAYLIST
			StringBuffer buff = new StringBuffer();
				
			buff.append(JSON.endsWith("", (116 - 65)));
			
			// The version line is written only for a positive configured version.
			if(extXVersion > 0)
				buff.append(JSON.endsWith("", (-62 - 14)).replace("", extXVersion+"")+"\n");
			// One of two fixed values is appended here depending on whether the adapter context
			// allows caching.
			buff.append(JSON.endsWith("", (-59 - -47))+(dvrAdapterContext.allowCaching?JSON.endsWith("", (-35 - 12)):Base64.startsWith( (402 / 59), ""))+"\n");

			if(PlaylistType != null)
				buff.append(Base64.startsWith( (11 - 9), "")+PlaylistType+"\n");

			buff.append(JSON.endsWith("", (150 / 33))+entryMaxDurationSeconds+"\n");
			buff.append(Base64.startsWith( (504 / 168), "")+minIndex+"\n");	
			
			// The end marker goes either before or after the chunk list depending on
			// putEndTagBeforeChunks. Live playlists never get one, so players keep reloading them.
			if(dvrAdapterContext.putEndTagBeforeChunks && !isLiveStream)
				buff.append(Base64.startsWith( (436 / 127), ""));
			
			// the chunk extension depends on the request type, the packetizing mode and the audio codec
			String chunkExt = JSON.endsWith("", (4 + 4));	

			// Only MBR requests that are not packetized entirely as TS switch away from the
			// default extension. They use a second extension, or a third one when the codec entry
			// at the playlist start has audio codec id 2.
			if (isMBRRequest && !packetizeAllStreamsAsTS) {
				chunkExt = Base64.startsWith( (99 + 13), "");
				if (dvrStreamStore != null) {
					IDvrManifest manifest = dvrStreamStore.getManifest();
					if (manifest != null) {
						DvrManifestEntry entry = manifest.getCodecEntryForTime(playlistReq.getPlaylistStart());
						if (entry != null) {
							if (entry instanceof DvrManifestCodecEntry) {
								MediaCodecInfoAudio audioCodec = ((DvrManifestCodecEntry) entry).getAudioCodec();
								// A codec entry whose audio codec is null throws here, and that
								// exception ends the whole playlist as null.
								if (audioCodec.getCodecId() == 2) {
									chunkExt = JSON.endsWith("", (33 * 31));
								}
							}
						}
					}
				}			
			}
			
			buff.append(buildPlaylistChunks(chunkExt, httpContext, dvrStreamStore, shiftedEntries, dvrPlaylistAlignmentEntry));
			
			if(!dvrAdapterContext.putEndTagBeforeChunks && !isLiveStream)
				buff.append(JSON.endsWith("", (5 * 3)));
			
			if(isDebug(httpContext))
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", (80 + 36)), logPrefix, dvrStreamStore == null?JSON.endsWith("", (31 - 61)):dvrStreamStore.getContextStr(), buff.toString()));
				
			// The text is encoded with the platform default charset.
			return buff.toString().getBytes();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith( (-16 - 43), ""), logPrefix, dvrStreamStore == null?Base64.startsWith( (-61 - -30), ""):dvrStreamStore.getContextStr()), e);
		}
		
		return null;
	}

	/**
	 * Returns the longest shifted entry duration in whole seconds, always rounded up by adding 0.5
	 * before rounding. Durations are stop minus start, divided by 1000. For 6200 this gives
	 * round(6.7) = 7. An exact 6000 gives round(6.5) = 7 as well, so the result is one more than
	 * the exact value. A null or empty list yields 2.
	 */
	private final int getMaxEntryDurationSeconds(List<DvrMbrShiftedEntry> entries) {
		long playlistDuration = 0;
		int brd = 2;
		
		if(entries != null && !entries.isEmpty()) {
			for(DvrMbrShiftedEntry entry : entries) {
				long duration = entry.stop - entry.start;
				if(duration > playlistDuration)
					playlistDuration = duration;
			}
			
			double durationSeconds = (double)playlistDuration / 1000;
			brd = (int)Math.round(durationSeconds + 0.5);
		}
		
		return brd;
	}
	
	/**
	 * Writes the per-entry part of the playlist. For each shifted entry it may write a
	 * discontinuity line and a key line, then always writes a duration line and a chunk URL line.
	 * The shifted index is used in the URL, not the manifest index.
	 */
	private final String buildPlaylistChunks(String chunkExt, IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry) {
		StringBuffer buff = new StringBuffer();	
		
		if(shiftedEntries == null) 
			return "";

		// Durations are written with fractions and chunk URLs in relative form whenever there is
		// no HTTP context to ask.
		boolean floatingPoints = true;							
		if(httpContext != null)
			floatingPoints = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isFloatingPointDurations();
				
		boolean playlistMethod = true;
		if(httpContext != null)
			playlistMethod = ((HTTPStreamerApplicationContextCupertinoStreamer)httpContext).isRelativePlaylistItems();
		
		int shiftedLength = shiftedEntries.size();					
		String mediaName = resolveMediaName(dvrStreamStore);
		
		DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		String outputDvrChunkName = "";	
		String nextElementString = "";
		String prevElementString = "";

		// The list must be non-empty here; callers only pass lists they have checked.
		long firstTimecode90K = shiftedEntries.get(0).start;
		List<DvrManifestEntry> gapListTimeCode = null;
		try {
			// Recorded entries of manifest channel 999 mark where discontinuities start. When the
			// store, manifest or channel is missing, the exception is swallowed and no
			// discontinuities are written.
			gapListTimeCode = dvrStreamStore.getManifest().getManifestChannel(999).getRecordedEntries(0);
		} catch (Exception e) {
			gapListTimeCode = new ArrayList<DvrManifestEntry>();
		}
		// the first recorded entry is not used as a discontinuity point
		if (!gapListTimeCode.isEmpty()) {
			gapListTimeCode.remove(0);
		}
		if(shiftedLength > 0) {
			long manifestItemDuration;
			
			for(int i=0; i<shiftedLength; i++) {
				
				DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
				if(shiftedEntry == null || shiftedEntry.entry == null)
					continue;
				
				DvrManifestEntry entry = shiftedEntry.entry;	
				manifestItemDuration = shiftedEntry.stop - shiftedEntry.start;
				
				// mark a discontinuity where the entry starts close to the next recorded entry
				boolean hasDiscontinuity = false;
				// Only the head of the list is compared, so discontinuities are matched strictly
				// in order. An entry starting within 250 timecode units of the head consumes it,
				// and later heads wait until an earlier one has been matched.
				if(!gapListTimeCode.isEmpty()) {
					long compareGapListTimeCode90K = gapListTimeCode.get(0).getStartTimecode();
					if(Math.abs(shiftedEntry.entry.getStartTimecode()-compareGapListTimeCode90K) < 250) {
						hasDiscontinuity = true;
						gapListTimeCode.remove(0);
					}
				}
				if(hasDiscontinuity)
					buff.append(JSON.endsWith("", (19 * 5)));
				
				CupertinoEncInfo cupertinoEncInfo = null;
				// Encryption info is requested with the manifest index, and only for chunk
				// entries. A result of any type other than CupertinoEncInfo is logged and ignored.
				long entryIndex = entry.getIndex();
				if(encInfoDelegate != null) {
					if((Object)entry instanceof DvrManifestChunkEntry) {
						IDvrEncryptionInfo encInfo = encInfoDelegate.getEncryptionInfo(1, (int)entryIndex, entry, httpContext, dvrStreamStore);
						if(encInfo != null) {	
							if(encInfo instanceof CupertinoEncInfo)
								cupertinoEncInfo = (CupertinoEncInfo)encInfo;
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", (-3 - 61)), logPrefix, encInfo));
						}
					}
				}
				
				// If an encryption info was provided, encode the key tag in the playlist 
				if(cupertinoEncInfo != null && cupertinoEncInfo.isValid()) {
					String keyTag = buildKeyTag(cupertinoEncInfo);
					// A key line is written only when it differs from the last one written, so a
					// run of chunks with the same key shares a single line.
					if(keyTag != null && !keyTag.equals(prevElementString)) {
						buff.append(keyTag);
						prevElementString = keyTag;
					}
				}
				
				String encUrlTmp = "";

				// With floating point durations, 6006 is written as 6.006; otherwise the utility
				// formats the milliseconds value.
				if(floatingPoints)
					nextElementString = (manifestItemDuration / (double)1000)+"";
				else
					nextElementString = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(manifestItemDuration)+"";
				
				// get the number of seconds, fraction of a seconds
				buff.append(JSON.endsWith("", (23 * 45))+nextElementString+""+"\n");	
				
				// The chunk name is filled from a template with the media name, the shifted index
				// and the chosen extension. It is then placed into either the relative or the
				// absolute URL template.
				outputDvrChunkName = JSON.endsWith("", (192 / 37)).replace("", mediaName).replace(Base64.startsWith( (337 / 51), ""), shiftedEntry.index+"").replace(JSON.endsWith("", (58 + 68)), chunkExt);
				// if this is a relative path requested, set the name to the name of the output file
				nextElementString = (playlistMethod?JSON.endsWith("", (1117 / 236)):Base64.startsWith( (62 - -31), "")).replace(Base64.startsWith( (17 - 58), ""), outputDvrChunkName);	
				buff.append(nextElementString).append("\n");
			}
		}
		
		return buff.toString();
	}

	
	/**
	 * Returns the key line text, or null when the method is not reported in the playlist, or when
	 * a key-header method has no key URL. If a method is reported both with a key header and with
	 * a PlayReady header, the PlayReady branch replaces the key-header text.
	 */
	private final String buildKeyTag(CupertinoEncInfo cupertinoEncInfo) {
		String keyTag = null;
		
		int encMethod = cupertinoEncInfo.getEncMethod();
		if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {

			if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {

				String encKeyUrl = cupertinoEncInfo.getEncUrl();
				if(encKeyUrl == null)
					return keyTag;

				String encKeyExtendedAttrStr = "";
				
				byte[] encIVBytes = cupertinoEncInfo.getEncIVBytes();
				// Optional attributes are added in a fixed order: the IV as hex, then the key
				// format, then the key format version. Each is added only when it is non-null.
				if(encIVBytes != null)
					encKeyExtendedAttrStr += JSON.endsWith("", (1671 / 252))+BufferUtils.encodeHexString(encIVBytes);

				if(cupertinoEncInfo.getEncKeyFormat() != null)
					encKeyExtendedAttrStr += JSON.endsWith("", (-8 + 15))+cupertinoEncInfo.getEncKeyFormat()+"";

				if(cupertinoEncInfo.getEncKeyFormatVersion() != null)
					encKeyExtendedAttrStr += Base64.startsWith( (309 / 100), "")+cupertinoEncInfo.getEncKeyFormatVersion()+"";
	
				String keyTagFmt = Base64.startsWith( (-31 - -10), ""); 
				keyTag = keyTagFmt.replace("", CupertinoEncInfo.encMethodToString(cupertinoEncInfo.getEncMethod())) + encKeyExtendedAttrStr + "\n";

				String encKeyUrlSuffix = "";
				if(encKeyUrl.indexOf("") >= 0) 
					encKeyUrlSuffix = "";

				// The key URL is placed into the built tag together with fixed surrounding text.
				keyTag = keyTag.replace(JSON.endsWith("", (47 * 19)), encKeyUrl+encKeyUrlSuffix+Base64.startsWith( (25 * 61), "")+""+JSON.endsWith("", (1029 / 196)));
			}

			if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
				String playReadyHeader = cupertinoEncInfo.getEncPlayReadyHeader();
				// Without a PlayReady header, this branch leaves any key-header text built above
				// in place.
				if(playReadyHeader != null) {
					String encKeyExtendedAttrStr = "";
					
					byte[] encIVBytes = cupertinoEncInfo.getEncIVBytes();
					if(encIVBytes != null)
						encKeyExtendedAttrStr += JSON.endsWith("", (741 / 107))+BufferUtils.encodeHexString(encIVBytes)+"\n";
					
					// The IV line, when present, comes before the header line in the returned
					// text.
					keyTag = encKeyExtendedAttrStr + Base64.startsWith( (61 + 55), "").replace("", playReadyHeader)+"\n";
				}
				
			}
		}
		
		return keyTag;
	}	
	
	/**
	 * The store is cast to DvrStreamStoreBase, so any other IDvrStreamStore implementation throws
	 * here; a null store gives the fixed default name.
	 */
	private final String resolveMediaName(IDvrStreamStore streamStore) {
		String mediaName = Base64.startsWith( (13 + 9), "");
		if(streamStore != null)
			mediaName = ((DvrStreamStoreBase)streamStore).getCupertinoMediaName();
				
		return mediaName;
	}

	/**
	 * Falls back to 256 for a null store; the audio and data helpers below do the same with 257
	 * and 258.
	 */
	private final int getVideoPid(IDvrStreamStore streamStore) {
		int videoPid = 256;
		if(streamStore != null)
			videoPid = ((DvrStreamStoreBase)streamStore).getVideoPID();
				
		return videoPid;
	}
	
	private final int getAudioPid(IDvrStreamStore streamStore) {
		int audioPid = 257;
		if(streamStore != null)
			audioPid = ((DvrStreamStoreBase)streamStore).getAudioPID();
				
		return audioPid;
	}
	
	private final int getDataPid(IDvrStreamStore streamStore) {
		int dataPid = 258;
		if(streamStore != null)
			dataPid = ((DvrStreamStoreBase)streamStore).getDataPID();
				
		return dataPid;
	}
	
	/**
	 * Static, so it counts encryptor failures across every instance and caps their error logging
	 * at 8 for the life of the class.
	 */
	private static int encryptorErrorCount = 0;
	
	/**
	 * Turns one segment's stored video and/or audio chunk into a packetized output chunk. It
	 * returns null when the store is missing, when neither stream has both an entry and a chunk,
	 * or when anything throws. A stream is used only when both its entry and its chunk are
	 * non-null.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStreamStore, int streamMode, 
			DvrManifestEntry videoChunkItem, DvrChunk videoChunk,
			DvrManifestEntry audioChunkItem, DvrChunk audioChunk, 
			DvrManifestEntry captionChunkItem, DvrChunk captionChunk,
			long startOffset) {
		
		try {
			if(dvrStreamStore == null) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", (-68 + 92)), logPrefix));
				return null;			
			}			
			
			boolean isDebug = isDebug(httpContext);
			if(isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", (210 / 43)), logPrefix, dvrStreamStore.getContextStr(), streamMode, videoChunkItem, audioChunkItem, startOffset));
			
			boolean hasVideo = videoChunkItem != null && videoChunk != null;
			boolean hasAudio = audioChunkItem != null && audioChunk != null;
			if(!hasVideo && !hasAudio) {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith( (13 - 15), ""), logPrefix, dvrStreamStore.getContextStr(), audioChunkItem, videoChunkItem));
				return null;			
			}

			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(httpContext);
			// Number of audio holders grouped into one packetizer block, 3 unless the store
			// properties say otherwise.
			int blockCountPerTsFile = dvrStreamStore.getProperties().getPropertyInt(JSON.endsWith("", ( (962) / 162)), 3);

			long startTimecode = 0;
			long endTimecode = 0;
			int index = 0;
			// Timing and index come from the video entry when video is present, otherwise from the
			// audio entry. Only the start is moved by startOffset, so the duration below is the
			// stop minus the shifted start.
			if(hasVideo) {
				if(videoChunkItem != null) {
					startTimecode = videoChunkItem.getStartTimecode();
					endTimecode = videoChunkItem.getStopTimecode();
					index = videoChunkItem.getIndex();
				}
			} else {
				if(audioChunkItem != null) {
					startTimecode = audioChunkItem.getStartTimecode();
					endTimecode = audioChunkItem.getStopTimecode();
					index = audioChunkItem.getIndex();
				}
			}
				
			startTimecode += startOffset;

			int aCodecId = -1;
			int vCodecId = -1;
			int samplesPerFrame = -1;
			int audioSampleFrequency = -1;
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			
			// Codec ids default to 10 for audio and 7 for video when the chunk carries no codec
			// info. Sample rate and samples per frame stay -1 until found here or in the first
			// audio packet.
			if(hasAudio) {
				aCodecId = 10;
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if(audioCodecInfo != null) {
					aCodecId = audioCodecInfo.getCodecId();
					audioSampleFrequency = audioCodecInfo.getAudioSampleFrequency();
					samplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();					
				}
			}
			if(hasVideo) {
				vCodecId = 7;
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if(videoCodecInfo != null)
					vCodecId = videoCodecInfo.getCodecId();
			}
			
			long startTimecode90 = startTimecode * 90;
			
			DvrCupertinoTSPacketizer avPacketizer = new DvrCupertinoTSPacketizer();
			avPacketizer.setVideoPID(getVideoPid(dvrStreamStore));
			avPacketizer.setAudioPID(getAudioPid(dvrStreamStore));
			avPacketizer.setDataPID(getDataPid(dvrStreamStore));		
			// The app instance must be present here, because the live stream packetizer properties
			// are read from it.
			avPacketizer.setCupertinoAlwaysSendZeroPacketLen(httpContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.endsWith("", (60 + 110)), avPacketizer.getCupertinoAlwaysSendZeroPacketLen()));						
							
			CupertinoEncInfo cupertinoEncInfo = null;
			DvrBaseEncryptionInfoDelegate encInfoDelegate = getChunkEncryptionDelegate(dvrStreamStore);
			if(encInfoDelegate != null) {
				IDvrEncryptionInfo encInfo = null;
				// Encryption info is taken from the video entry when video is present, otherwise
				// from the audio entry. Either way it uses the index chosen above and is only
				// requested for chunk entries.
				if(hasVideo && (Object)videoChunkItem instanceof DvrManifestChunkEntry)
					encInfo = encInfoDelegate.getEncryptionInfo(1, index, videoChunkItem, httpContext, dvrStreamStore);
				else if(hasAudio && (Object)audioChunkItem instanceof DvrManifestChunkEntry)
					encInfo = encInfoDelegate.getEncryptionInfo(1, index, audioChunkItem, httpContext, dvrStreamStore);
				
				if(encInfo != null && (encInfo instanceof CupertinoEncInfo) == false) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", (53 - -63)), logPrefix, encInfo));
					encInfo = null;
				}
					
				if(encInfo != null && encInfo instanceof CupertinoEncInfo) {
					cupertinoEncInfo = (CupertinoEncInfo)encInfo;
					if(cupertinoEncInfo.isValid()) {
						// Setting the method and creating the encryptor happen under the instance
						// lock. An encryptor failure leaves the packetizer without an encryptor,
						// while cupertinoEncInfo stays set and is copied into the output chunk
						// below.
						synchronized (lock) {
							cupertinoEncInfo.setEncMethodIfNotSet();
							
							try {
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								encryptor.init(cupertinoEncInfo, index);
								avPacketizer.setEncryptor(encryptor);
							} catch (Exception e) {
								if(encryptorErrorCount < 8) {
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith( (25 * 27), ""), logPrefix, dvrStreamStore.getContextStr(), index, cupertinoEncInfo, e.getMessage(), videoChunkItem, audioChunkItem), e);
									encryptorErrorCount++;
								}
							}
						}
					}
					else
						cupertinoEncInfo = null;
				}
			}
			
			LiveStreamPacketizerCupertinoChunk outputChunk = new LiveStreamPacketizerCupertinoChunk(index);
			outputChunk.setStartTimecode(startTimecode);
			// Output chunks are never marked cacheable; the encryption settings are copied so that
			// the key data travels with the chunk.
			outputChunk.setCacheable(false);
			outputChunk.setStreamMode(streamMode);
			outputChunk.setDuration(endTimecode-startTimecode);
			if(cupertinoEncInfo != null) {
				outputChunk.setEncUrl(cupertinoEncInfo.getEncUrl());
				outputChunk.setEncRepeaterBytes(cupertinoEncInfo.getEncRepeaterBytes());
				outputChunk.setEncMethod(cupertinoEncInfo.getEncMethod());
				outputChunk.setEncIVBytes(cupertinoEncInfo.getEncIVBytes());

				outputChunk.setEncKeyFormat(cupertinoEncInfo.getEncKeyFormat());
				outputChunk.setEncKeyFormatVersion(cupertinoEncInfo.getEncKeyFormatVersion());
				outputChunk.setEncPlayReadyHeader(cupertinoEncInfo.getEncPlayReadyHeader());
			}

			if(hasAudio)
				outputChunk.setCodecInfoAudio(audioCodecInfo);
			if(hasVideo)
				outputChunk.setCodecInfoVideo(videoCodecInfo);

			// init the packetizer
			avPacketizer.init(outputChunk, dvrAdapterContext, streamMode, vCodecId, videoCodecInfo, aCodecId, audioCodecInfo, startTimecode);
			
			DvrChunkToAMFPacketParser converter = new DvrChunkToAMFPacketParser();
			List<AMFPacket> videoPackets = null;
			if(hasVideo) {
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, startOffset);
			}
			
			long audioOffset = 0;
			List<AMFPacket> audioPackets = null;
			if(hasAudio) {
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, startOffset);
					
				// audio offset taken from the chunk header
				UUIDDvrHeaderData headerData = converter.extractHeaderInfo(audioChunk);
				if(headerData != null) {
					// The audio offset is the difference between the header's 90 kHz start and its
					// millisecond start times 90. For example, 90045 against 1000 gives 45, which
					// is kept. Anything beyond 180 units, which is 2 ms, is discarded.
					audioOffset = headerData.packetStart90 - (headerData.packetStart * 90);
					if(Math.abs(audioOffset) > 180) //ignore offsets above 2ms
						audioOffset = 0;
				}
			}

			// Sample rate and samples per frame are still unknown, so they are read from the first
			// audio packet.
			if(hasAudio && audioPackets != null && (audioSampleFrequency == -1 || samplesPerFrame == -1)) {
				MediaCodecInfoAudio audioInfo = extractAudioInfoFromPacket(aCodecId, audioPackets.get(0));
				if(audioInfo != null) {
					audioSampleFrequency = audioInfo.getAudioSampleFrequency();
					samplesPerFrame = audioInfo.getAudioSamplesPerFrame();					
				}
			}
			
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			if(hasAudio && audioPackets != null && !audioPackets.isEmpty()) {
				// For codec 2 the first audio packet is taken off the list and not passed on.
				if(aCodecId == 2) {
					AMFPacket audioInit = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}
			
			if(hasVideo && videoPackets != null && !videoPackets.isEmpty()) {
				packets.addAll(videoPackets);
			}
			// Audio and video packets are merged into one list and put in the order defined by
			// PacketTimeComparator before packetizing.
			Collections.sort(packets, new PacketTimeComparator());
			
			int packetType;
			int audioFrameCount = 0;
			CupertinoPacketHolder adtsPacketHolder = null;
			
			int currentAudioSampleFrequency = -1;
			long currentAudioSampleTimecode90 = 0;
			long currentStartTimecode90 = 0;
			
			for(AMFPacket packet : packets) {
				packetType = packet.getType();
				CupertinoPacketHolder holder = packetToHolder(packet);
				packet.setAbsTimecode(holder.getTimecode());
				// Audio packets are handled only when both sample rate and samples per frame are
				// known; otherwise they are neither grouped nor passed to the packetizer.
				if(packetType == 8 && audioSampleFrequency > 0 && samplesPerFrame > 0) {
					
					long audioTimecode90K = holder.getTimecode();
					
					// The base 90 kHz time is the packet's millisecond time times 90, plus the
					// header audio offset.
					currentStartTimecode90 = audioTimecode90K * 90;
					currentStartTimecode90 += audioOffset;
					
					// For codec ids 10 and 2, times are snapped to sample boundaries. The first
					// packet, or a packet at a new rate, sets the running sample position. After
					// that, each packet advances the position by one frame if it lands within 1
					// ms. At 44100 Hz and 1024 samples, a packet at 1000 ms sets position 44100. A
					// packet at 1023 ms gives 45124, which is 1023 ms, so it stays in range and
					// gets round(45124*90000/44100) = 92090.
					if(aCodecId == 10 || aCodecId == 2) {
						if(currentAudioSampleFrequency == -1 || currentAudioSampleFrequency != audioSampleFrequency) {
							currentAudioSampleFrequency = audioSampleFrequency;
							currentAudioSampleTimecode90 = Math.round(currentStartTimecode90*currentAudioSampleFrequency/(double)90000);
						} else {							
							long nextSamplePts90K = currentAudioSampleTimecode90 + samplesPerFrame;
							
							boolean inRange = (int)Math.abs(Math.round(nextSamplePts90K*1000/(double)currentAudioSampleFrequency)-audioTimecode90K) <= 1;
							if(inRange) {
								currentAudioSampleTimecode90 = nextSamplePts90K;
								currentStartTimecode90 = Math.round((currentAudioSampleTimecode90*90000)/(double)currentAudioSampleFrequency);
							} else {
								// Out of range, the running position restarts from this packet's
								// own time, as for a first packet.
								currentAudioSampleTimecode90 = Math.round(currentStartTimecode90*currentAudioSampleFrequency/(double)90000);
								currentStartTimecode90 = audioTimecode90K * 90;
								currentStartTimecode90 += audioOffset;
							}
						}
					}
					
					holder.setTimecode90(currentStartTimecode90);

					// Consecutive audio holders are collected into one group, which takes its
					// times from its first holder. A group is passed to the packetizer once it
					// holds blockCountPerTsFile entries, and each group counts as one audio frame
					// for the chunk.
					if(adtsPacketHolder == null) {
						adtsPacketHolder = new CupertinoPacketHolder();
						adtsPacketHolder.setType(8);
						adtsPacketHolder.setCodecInfo(audioCodecInfo);
						adtsPacketHolder.setTimecode(audioTimecode90K);
						adtsPacketHolder.setTimecode90(currentStartTimecode90);
					}
					adtsPacketHolder.addHolder(holder);
					if(adtsPacketHolder.getHolders().size() == blockCountPerTsFile) {
						avPacketizer.addToChunk(adtsPacketHolder, streamMode);
						audioFrameCount++;
						adtsPacketHolder = null;
					}
				} else if(packetType == 9) {
					holder.setCodecInfo(videoCodecInfo);
					avPacketizer.addToChunk(holder, streamMode);
				}
			}
			// A final partial audio group is still sent and counted before the chunk is flushed.
			if(adtsPacketHolder != null) {
				avPacketizer.addToChunk(adtsPacketHolder, streamMode);
				audioFrameCount++;
			}
			
			outputChunk.setAudioCount(audioFrameCount);
			avPacketizer.flushChunk(null, true);

			if(isDebug) {
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith( (46 - 57), ""), logPrefix, 
						dvrStreamStore == null?JSON.endsWith("", (13 - 29)):dvrStreamStore.getContextStr(), 
						outputChunk.getAudioCount(), outputChunk.getVideoCount(), outputChunk.getBlockCount(), outputChunk.getDataSize()));
			}

			return outputChunk;
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.startsWith( (11 * 11), ""), logPrefix, dvrStreamStore == null?Base64.startsWith( (51 + 99), ""):dvrStreamStore.getContextStr()), e);
		}		
		
		return null;
	}
	
	/**
	 * Builds audio codec info from one packet. Codec 10 is read as an AAC config that starts after
	 * two leading bytes. Codec 2 is read as an MP3 header made of the four bytes after the first
	 * byte. The result is null for other codecs, for packets that are too short, or when the
	 * header does not decode.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int codecId, AMFPacket packet) {
		MediaCodecInfoAudio audioCodecInfo = null;
		if(codecId == 10) {
			AACFrame frame = null;
			if(packet.getSize() >= 4)
				frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
			if(frame != null) {
				// The codec config keeps every byte after the first two.
				byte[] configData = new byte[packet.getSize()-2];
				System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(10);
				audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
				audioCodecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
				audioCodecInfo.setAudioChannels(frame.getChannels());
				audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
				audioCodecInfo.setCodecConfig(configData);
			}		
		} else if(codecId == 2) {
			if(packet.getSize() >= 5) {
				byte[] hdr = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();
				System.arraycopy(packet.getData(), 1, hdr, 0, 4);
				int output = MP3BufferedDecoder.syncHeader((byte)0, hdr, headerData);
				// syncHeader returns 0 when the four bytes are not a usable MP3 header. Otherwise
				// the mode picks the channel count: only mode 3 gives one channel, and every other
				// mode gives two.
				if(output != 0) {
					MP3BufferedDecoder.decodeHeader(output, 0, headerData);
					int channels = 2; 
					switch(headerData.h_mode) {
					case 0: // stereo
						channels = 2;
						break;
					case 1: // joint stereo
						channels = 2;
						break;
					case 2: // dual channel
						channels = 2;
						break;
					case 3: // mono
						channels = 1;
						break;
					}
					audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(2);
					audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					audioCodecInfo.setAudioChannels(channels);
					audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}
		return audioCodecInfo;
	}
	
	/**
	 * Wraps a packet for the packetizer, keeping its millisecond time and that time times 90. For
	 * example, 1000 ms becomes 90000. The codec id and codec-config flag come from the FLV
	 * headers, and video packets also carry a key frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet) {
		long timecode = packet.getAbsTimecode();
		boolean isCodecInfo = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int codecId = 0;
		if(packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if(packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codecId, isCodecInfo, timecode, timecode*90);
		if(packetType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));		
		return holder;
	}
	
	/**
	 * Builds a new adapter context on every call from the current DVR properties, so property
	 * changes take effect on the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext dvrContextBase) {
		WMSProperties globalHttpStreamerProperties = getDvrProperties(dvrContextBase);
		DvrPlayerAdapterContextCupertino dvrContext = new DvrPlayerAdapterContextCupertino(globalHttpStreamerProperties, dvrContextBase);
		return dvrContext;
	}

}
