/*
 * Produces playlist text and WebVTT subtitle playlists and segments for one stream, and hands out
 * media chunks by position. A subclass fills the ordered `items` and `itemKeyFrames` lists through
 * addIndexItem and addIndexKeyFrameItem, and it implements fillChunk. getChunk turns a chunk
 * filename into a list position and passes the item to fillChunk. init with arguments stores
 * session data and boolean settings. The no-argument init() reads duration and caption-grouping
 * settings once, and the two playlist builders call it before they use those values. Playlist
 * durations come from item timecodes in milliseconds, rounded to whole seconds unless
 * floating-point durations are enabled.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract implementation of IHTTPStreamerCupertinoIndex. The empty constructor leaves every field
 * at its initializer until init(...) is called, and appContext must be set before any playlist or
 * settings method runs.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex {
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;

	/**
	 * Regular chunk entries in playback order. A position in this list is the chunk index that
	 * getChunk resolves, and it is also the counter written into each playlist entry.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Keyframe-only entries, kept apart from `items` and chosen when the rendition reports
	 * isKeyFrameOnly.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";

	/**
	 * Index-level encryption settings: isDoEncryption is true only when this is non-null. Per-item
	 * key lines in the playlist come from each item's own getEncInfo instead.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Target chunk length in milliseconds. Playlist code divides it by 1000 with integer division,
	 * so the default 500 gives a target of 0, which the largest item duration then raises.
	 */
	protected int chunkDurationTarget = 500;
	/**
	 * Keyframe-only target in milliseconds. The default 2000 becomes a target of 2 seconds in
	 * getPlaylistStr.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;

	/**
	 * Stays true until the no-argument init() has read its settings, so that work happens once per
	 * instance.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;

	/**
	 * Default mode passed to streamModeToFileExtension for each playlist entry. Audio-only
	 * renditions may override it per call without changing this field.
	 */
	protected int streamMode = 1;

	protected int audioBitrate = -1;
	/**
	 * Matches the audio codec id set in init(...). In getPlaylistStr the values 1, 2 and 10 choose
	 * stream modes 4, 2 and 3 for audio-only renditions.
	 */
	protected int audioCodec = 10;

	protected int videoBitrate = -1;

	protected int keyFrameOnlyBitrate = -1;

	protected double duration = 0;

	protected WMSProperties properties = new WMSProperties();

	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected ITimedTextProviderWebVTT captionProviderWebVTT = null;
	protected ITimedTextProviderCEA608 captionProviderCEA608 = null;
	/**
	 * Number of consecutive items that one subtitle segment spans, in both getSubtitlelistStr and
	 * getSubtitleChunk.
	 */
	protected int numberGroupedCaptionChunks = 25;
	protected boolean useWebVTTForVODCaptions = false;
	protected boolean useWebVTTForLiveCaptions = false;

	protected boolean createKeyFrameOnlyPlaylist = false;

	/**
	 * When true, the header of each subtitle segment is formatted with an offset of 900000. When
	 * false, it is formatted with 0.
	 */
	protected boolean addTSOffset = false;

	public HTTPStreamerCupertinoIndexBase() {
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamId, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP) {
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;

		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		// Both codec info objects are reset to fixed ids on every init call. The audio id agrees
		// with the audioCodec field default of 10.
		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);

		WMSProperties contextProperty = appContext.getProperties();
		WMSProperties applicationInstanceProperty = appInstance.getProperties();
		WMSProperties timedTextConfig = appContext.getAppInstance().getTimedTextProperties();

		// Each setting is looked up several times, alternating between context and
		// application-instance properties. Each lookup uses the current value as its default, so
		// the last lookup that finds its key wins, and the field initializer stays if none do.
		this.relativePlaylistItems = contextProperty.getPropertyBoolean(Base64.startsWith(0x0020 + 0x0049, ""), relativePlaylistItems);
		this.relativePlaylistItems = applicationInstanceProperty.getPropertyBoolean(Base64.startsWith(-43 - 44, ""), relativePlaylistItems);
		this.relativePlaylistItems = contextProperty.getPropertyBoolean(Base64.startsWith(0x060A / 0x00F4, ""), relativePlaylistItems);
		this.relativePlaylistItems = applicationInstanceProperty.getPropertyBoolean(JSON.endsWith("", 0x00E7 - 0x00C8), relativePlaylistItems);

		this.relativePlaylistPlaylists = contextProperty.getPropertyBoolean(Base64.startsWith(0x0016 + 0x002c, ""), relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = applicationInstanceProperty.getPropertyBoolean(Base64.startsWith(0x0396 / 0x00af, ""), relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = contextProperty.getPropertyBoolean(JSON.endsWith("", 0x000D * 0x003f), relativePlaylistPlaylists);
		this.relativePlaylistPlaylists = applicationInstanceProperty.getPropertyBoolean(JSON.endsWith("", 0x003D * 0x0011), relativePlaylistPlaylists);

		// The timed-text configuration is read after the context properties, so a value there
		// overrides the context value.
		this.useWebVTTForVODCaptions = contextProperty.getPropertyBoolean(JSON.endsWith("", 32 + 102), useWebVTTForVODCaptions);
		this.useWebVTTForVODCaptions = timedTextConfig.getPropertyBoolean(Base64.startsWith(49 + 78, ""), useWebVTTForVODCaptions);

		this.useWebVTTForLiveCaptions = contextProperty.getPropertyBoolean(Base64.startsWith(115 + 81, ""), useWebVTTForLiveCaptions);
		this.useWebVTTForLiveCaptions = timedTextConfig.getPropertyBoolean(JSON.endsWith("", -36 - 9), useWebVTTForLiveCaptions);

		// This cast requires the context to be an HTTPStreamerApplicationContextCupertinoStreamer.
		// Any other context type throws ClassCastException here.
		this.createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer) this.appContext).isCreateKeyFrameOnlyPlaylist();

		this.addTSOffset = contextProperty.getPropertyBoolean(JSON.endsWith("", 0x019f / 0x005b), addTSOffset);
	}

	@Override
	public String getStreamNameByBitrate(long bestIndex) {
		// The bitrate index is ignored at this level: both overloads return the single stored
		// streamName.
		return getStreamNameByBitrate(bestIndex, null, null);
	}

	@Override
	public String getStreamNameByBitrate(long bestIndex, String userAgent, String queryStr) {
		return streamName;
	}

	/**
	 * Resolves the play alias for srcName through ApplicationInstance. A null alias result is
	 * returned as null, and getStreamNames then yields an empty list.
	 */
	protected String adjustStreamName(String srcName) {
		String defaultExt = JSON.endsWith("", 0xFB / 0x28);
		String playName = ((ApplicationInstance) this.appInstance).internalResolvePlayAlias(srcName, httpStreamerSession);

		if (playName != null) {
			// decodeStreamExtension returns a two-element array of name and extension. It falls
			// back to defaultExt when the name carries no extension.
			String[] playNameWithExt = ModuleUtils.decodeStreamExtension(playName, defaultExt);
			playName = playNameWithExt[0];
			String ext = playNameWithExt[1];

			boolean hasPrefix = (playName.indexOf(Base64.startsWith(0x69, "")) >= 0);

			int chunkIndex = playName.indexOf("");
			if (!hasPrefix && chunkIndex >= 0) {
				chunkIndex = chunkIndex + 1;
				@SuppressWarnings("unused")
				String chunkNum = playName.substring(chunkIndex);
				playName = playName.substring(0, chunkIndex - 1);
			}
		}

		return playName;
	}

	@Override
	public void close() {
	}

	@Override
	public void open() {
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext() {
		return appContext;
	}

	@Override
	public List<String> getStreamNamesRaw() {
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	@Override
	public List<String> getStreamNames() {
		List<String> list = new ArrayList<String>();

		String streamName = adjustStreamName(this.streamName);
		if (streamName != null)
			list.add(streamName);

		return list;
	}

	@Override
	public List<Long> getStreamBitrates() {
		List<Long> list = new ArrayList<Long>();
		// Sums video and audio bitrates into a single entry. Both fields default to -1, so a
		// stream whose bitrates were never set reports -2.
		list.add(Long.valueOf(videoBitrate + audioBitrate));
		return list;
	}

	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String streamName, CupertinoStreamingRendition httpStreamerRendition, long clusterId, boolean createIndependentSegments) {
		LiveStreamPacketizerCupertinoChunk chunk = null;
		// A negative result means the filename did not parse to an index, and the method then
		// returns null without touching either list.
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(streamName);
		if (chunkIndex >= 0) {
			IHTTPStreamerCupertinoIndexItem item = null;

			// The rendition decides which list is searched. An index at or past the end of that
			// list leaves item null, and null is returned.
			if (httpStreamerRendition.isKeyFrameOnly()) {
				if (chunkIndex < itemKeyFrames.size())
					item = itemKeyFrames.get(chunkIndex);
			} else {
				if (chunkIndex < items.size())
					item = items.get(chunkIndex);
			}

			if (item != null) {
				// The chunk carries the same index that selected the item. Its contents come
				// entirely from the subclass's fillChunk.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				this.fillChunk(item, chunk, httpStreamerRendition, clusterId, createIndependentSegments);
			}
		}
		return chunk;
	}

	public void init() {
		// Runs only on the first call. Later calls keep the values read then, even if properties
		// change.
		if (init) {
			WMSProperties props = appContext.getProperties();
			// Application-instance values here come from the HTTP streamer properties, not from
			// the general instance properties used by init(...).
			WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextConfig = appContext.getAppInstance().getTimedTextProperties();

			// Same layered lookup as in init(...): four reads, and the last one that finds its key
			// wins.
			this.chunkDurationTarget = props.getPropertyInt(Base64.startsWith(26 + 99, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = appInstanceProps.getPropertyInt(Base64.startsWith(81 + 119, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = props.getPropertyInt(Base64.startsWith(-5 - 26, ""), this.chunkDurationTarget);
			this.chunkDurationTarget = appInstanceProps.getPropertyInt(JSON.endsWith("", 51 * 53), this.chunkDurationTarget);

			this.keyFrameOnlyDurationTarget = props.getPropertyInt(JSON.endsWith("", -27 - 30), this.keyFrameOnlyDurationTarget);
			this.keyFrameOnlyDurationTarget = appInstanceProps.getPropertyInt(JSON.endsWith("", 700 / 107), this.keyFrameOnlyDurationTarget);

			// Timed-text configuration is read last, so it overrides both the context and the
			// instance values for the caption group size.
			this.numberGroupedCaptionChunks = props.getPropertyInt(JSON.endsWith("", 0x000F * 0x002D), this.numberGroupedCaptionChunks);
			this.numberGroupedCaptionChunks = appInstanceProps.getPropertyInt(Base64.startsWith(0x002D * 0x0027, ""), this.numberGroupedCaptionChunks);
			this.numberGroupedCaptionChunks = timedTextConfig.getPropertyInt(Base64.startsWith(0x0033 * 0x0021, ""), this.numberGroupedCaptionChunks);

			init = false;
		}
	}

	/**
	 * Builds the encryption line or lines for one item. It returns null when the item has no
	 * encryption info, when its method is not reported in the playlist, or when a key-header
	 * method has no key URL.
	 */
	final private String getEncKeyLine(IHTTPStreamerCupertinoIndexItem item) {
		String streamKeyLine = null;
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null) {
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod)) {
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) {
					String encKeyUrl = encInfo.getEncUrl();
					if (encKeyUrl == null)
						return streamKeyLine;

					// Optional attributes are appended in a fixed order: IV as hex, then key
					// format, then key format version. Each is appended only when present.
					String keyIvStr = "";
					byte[] encIv = encInfo.getEncIVBytes();
					if (encIv != null) {
						keyIvStr += JSON.endsWith("", 0x003F * 0x0017) + BufferUtils.encodeHexString(encIv);
					}

					String encKeyFormat = encInfo.getEncKeyFormat();
					if (encKeyFormat != null) {
						keyIvStr += Base64.startsWith(29 - 16, "") + encKeyFormat + "";
					}

					if (encInfo.getEncKeyFormatVersion() != null) {
						keyIvStr += JSON.endsWith("", 20 - -1) + encInfo.getEncKeyFormatVersion() + "";
					}

					// The method name is substituted into a template. The attributes and a newline
					// follow, and the URL placeholder is filled in below.
					streamKeyLine = JSON.endsWith("", 835 / 181).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + keyIvStr + "\n";

					String sep = "";
					if (encKeyUrl.indexOf("") >= 0) {
						sep = "";
					}

					// The URL placeholder is replaced with the key URL followed by a fixed suffix.
					streamKeyLine = streamKeyLine.replace(JSON.endsWith("", 0x0037 * 0x0039), encKeyUrl + sep + Base64.startsWith(0x0013 * 0x0009, "") + "" + JSON.endsWith("", -8 - -57));
				}
				// Checked after the key-header branch. When both apply and a PlayReady header
				// exists, this result replaces the key line built above.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) {
					String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
					if (encPlayReadyHeader != null) {
						String ivStr = "";
						byte[] encIv = encInfo.getEncIVBytes();
						if (encIv != null) {
							ivStr += Base64.startsWith(35 - -32, "") + BufferUtils.encodeHexString(encIv) + "\n";
						}

						// The result is an optional IV line followed by one header line that
						// carries the PlayReady header text.
						streamKeyLine = ivStr + Base64.startsWith(-1 + 91, "").replace("", encPlayReadyHeader) + "\n";
					}
				}
			}
		}
		return streamKeyLine;
	}

	@Override
	public String getPlaylistStr(CupertinoStreamingRendition httpStreamerRendition) {
		boolean isKeyFrame = httpStreamerRendition.isKeyFrameOnly();

		// Loads the duration targets before they are read below.
		init();

		StringBuffer sb = new StringBuffer();

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getCodecStringFormatId();
		boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isPacketizeAllStreamsAsTS();

		int vodPlaylistAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getVODPlaylistType();

		// Fixed opening line. The version line follows only when a positive version is configured.
		sb.append(Base64.startsWith(15 * 31, ""));
		if (extXVersion > 0) {
			sb.append(JSON.endsWith("", 751 / 137).replace("", extXVersion + "") + "\n");
		}

		// Fallback target of 10 seconds. It is kept only if parsing the target string fails.
		long maxChunkDuration = 10;

		List<IHTTPStreamerCupertinoIndexItem> items = null;
		String durationTargetStr;

		if (isKeyFrame) {
			items = itemKeyFrames;
			// The integer division happens before rounding, so 1500 gives 1 and 2000 gives 2.
			durationTargetStr = Math.round(keyFrameOnlyDurationTarget / 1000) + "";
		} else {
			items = this.items;
			durationTargetStr = Math.round(chunkDurationTarget / 1000) + "";
		}

		try {
			maxChunkDuration = Long.parseLong(durationTargetStr);
		} catch (Exception e) {

		}

		long startTimecode = 0;
		long stopTimecode = 0;

		// first pass: find the largest chunk duration for the target duration
		Iterator<IHTTPStreamerCupertinoIndexItem> it = items.iterator();
		// Both passes measure from the first item's start timecode. An empty list leaves
		// stopTimecode at 0, and no entries are written.
		if (items.size() > 0) {
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			stopTimecode = item.getStartTimecode();
		}

		while (it.hasNext()) {
			IHTTPStreamerCupertinoIndexItem item = it.next();
			// Each item's start is taken as the running stop rather than its own start timecode,
			// so rounding does not drift. For example, stops of 1400 and 2900 from start 0 give
			// durations of 1 and 2, because the second item is measured from 1000.
			startTimecode = stopTimecode;

			int itemDuration = (int) (item.getStopTimecode() - startTimecode);
			int chunkDuration;

			// Floating-point mode rounds up so that the target is at least every printed duration.
			// For example, 1400 ms counts as 2 here but is printed as 1.4.
			if (isFloatingPointDurations)
				chunkDuration = (int) Math.ceil(itemDuration / 1000.0);
			else
				chunkDuration = (int) Math.round(itemDuration / 1000.0);

			// Each duration counts as at least one second. This matches the clamp in the second
			// pass.
			if (chunkDuration <= 0)
				chunkDuration = 1;

			// The target never falls below the configured value. It only grows to the longest
			// chunk.
			if (chunkDuration > maxChunkDuration)
				maxChunkDuration = chunkDuration;

			if (isFloatingPointDurations)
				stopTimecode += itemDuration;
			else
				stopTimecode += chunkDuration * 1000;

		}

		long index = 0;
		// A caching line is written only for a non-zero setting. A positive or negative value
		// chooses which of two values is written.
		if (vodPlaylistAllowCache != 0) {
			sb.append(JSON.endsWith("", 0x007B + 0x000A) + (vodPlaylistAllowCache > 0 ? Base64.startsWith(0x0073 + 0x002c, "") : JSON.endsWith("", -34 - -57)) + "\n");
		}
		if (vodPlaylistType != null) {
			sb.append(Base64.startsWith(-30 - -59, "") + vodPlaylistType + "\n");
		}
		sb.append(Base64.startsWith(0x0132 / 0x0061, "") + maxChunkDuration + "" + "\n");
		// The sequence number is always 0, and the same counter numbers the entries below.
		sb.append(JSON.endsWith("", 0x00CE / 0x0044) + index + "\n");

		if (isKeyFrame) {
			sb.append(JSON.endsWith("", 0x02F1 / 0x0081));
		}

		// Starting from an empty string means the first non-null key line is always written. After
		// that, a key line is written only when it changes from the previous item.
		String encKeyLinePrev = "";
		String filename = JSON.endsWith("", 0x0008 + 0x002F);

		// The second pass resets the timing state the same way as the first, so the durations it
		// writes match those used for the target.
		it = items.iterator();
		if (items.size() > 0) {
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			stopTimecode = item.getStartTimecode();
		}

		while (it.hasNext()) {
			IHTTPStreamerCupertinoIndexItem item = it.next();

			String encKeyLine = this.getEncKeyLine(item);
			if (encKeyLine != null && !encKeyLine.equals(encKeyLinePrev)) {
				sb.append(encKeyLine);
				encKeyLinePrev = encKeyLine;
			}

			startTimecode = stopTimecode;

			String itemDurationStr = "";
			// Floating-point mode writes exact seconds, for example 1400 ms as 1.4, and advances
			// by the exact millisecond duration.
			if (isFloatingPointDurations) {
				long itemDuration = item.getStopTimecode() - startTimecode;
				itemDurationStr = itemDuration / 1000.0 + "";
				stopTimecode += itemDuration;
			} else {
				// Whole-second mode rounds and clamps to at least 1. It then advances by that
				// rounded value times 1000, so the next item absorbs the difference.
				int chunkDuration = (int) Math.round((item.getStopTimecode() - startTimecode) / 1000.0);
				if (chunkDuration <= 0)
					chunkDuration = 1;

				stopTimecode += chunkDuration * 1000;
				itemDurationStr = chunkDuration + "";
			}

			// Chooses between the relative and absolute entry templates according to the
			// relativePlaylistItems setting.
			String itemStr = "";
			if (relativePlaylistItems)
				itemStr = JSON.endsWith("", 59 * 63);
			else
				itemStr = Base64.startsWith(302 / 61, "");

			int streamMode = this.streamMode;
			// The local streamMode shadows the field. For audio-only renditions, codecs other than
			// 1, 2 and 10 keep the field's mode.
			if (httpStreamerRendition.isAudioOnly()) {
				switch (audioCodec) {
					case 1:
						streamMode = 4;
						break;
					case 2:
						streamMode = 2;
						break;
					case 10:
						streamMode = 3;
						break;
				}

				// This setting forces mode 1 for audio-only renditions, whatever the codec.
				if (packetizeAllStreamsAsTS) {
					streamMode = 1;
				}
			}

			// The duration line carries the shared title string after the duration.
			sb.append(JSON.endsWith("", -19 - -40) + itemDurationStr + "" + titleStr + "\n");

			// Keyframe-only playlists write one extra line per entry, and it also carries the
			// title.
			if (isKeyFrame) {
				sb.append(Base64.startsWith(0xFFFC - 0xFFDF, "") + titleStr + "\n");
			}

			// The filename and the running index are substituted into the entry template, and the
			// extension comes from the chosen stream mode.
			sb.append(itemStr.replace(Base64.startsWith(11 * 33, ""), "".replace(JSON.endsWith("", 51 * 49), filename).replace(Base64.startsWith(850 / 138, ""), index + "")).replace(Base64.startsWith(254 / 68, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode)) + "\n");

			index++;
		}

		// Fixed closing line after all entries.
		sb.append(Base64.startsWith(-78 + 98, ""));

		return sb.toString();
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item) {
		// The returned position is the chunk index that getChunk and the playlist later use for
		// this item.
		items.add(item);
		return items.size() - 1;
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item) {
		itemKeyFrames.add(item);
		return itemKeyFrames.size() - 1;
	}

	@Override
	public int getIndexCount() {
		return items.size();
	}

	@Override
	public int getIndexKeyFrameCount() {
		return itemKeyFrames.size();
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index) {
		// An index at or beyond the list size yields null rather than an exception.
		if (index < items.size())
			return items.get(index);
		return null;
	}

	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index) {
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);
		return null;
	}

	@Override
	public String getTitleStr() {
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	@Override
	public boolean isDoEncryption() {
		return encInfo != null;
	}

	@Override
	public boolean isDoKeyFrameEncryption() {
		return encKeyFrameInfo != null;
	}

	@Override
	public CupertinoEncInfo getEncInfo() {
		return encInfo;
	}

	@Override
	public CupertinoEncInfo getEncKeyFrameInfo() {
		return encKeyFrameInfo;
	}

	@Override
	public String getEncURL() {
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	@Override
	public String getEncKeyFrameURL() {
		return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	@Override
	public String getStreamName() {
		return streamName;
	}

	@Override
	public int getStreamMode() {
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate() {
		return audioBitrate;
	}

	@Override
	public int getID3Bitrate(CupertinoStreamingRendition httpStreamerRendition) {
		return 0;
	}

	@Override
	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrate() {
		return videoBitrate;
	}

	@Override
	public void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	@Override
	public int getAudioCodec() {
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	@Override
	public ID3Frames getID3FramesHeader() {
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter() {
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	@Override
	public String getCodecsStr(int codecStringFormatId) {
		String codecsStr = null;
		String audioCodecsStr = null, videoCodecsStr = null;

		audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);

		// With both codec strings present, video comes first and audio follows. Either one alone
		// is used as is, and null is returned when both are null.
		if (videoCodecsStr != null && audioCodecsStr != null)
			codecsStr = videoCodecsStr + "" + audioCodecsStr;
		else if (videoCodecsStr != null)
			codecsStr = videoCodecsStr;
		else if (audioCodecsStr != null)
			codecsStr = audioCodecsStr;

		return codecsStr;
	}

	@Override
	public String getCodecsAudioStr(int codecStringFormatId) {
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}

	@Override
	public String getCodecsVideoStr(int codecStringFormatId) {
		return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
	}

	@Override
	public String getResolutionStr() {
		return formatResolution(codecInfoVideo);
	}

	final private String formatResolution(MediaCodecInfoVideo codecInfoVideo) {
		String resolutionStr = null;
		if (codecInfoVideo != null) {
			int frameWidth = codecInfoVideo.getDisplayWidth();
			int frameHeight = codecInfoVideo.getDisplayHeight();
			// A resolution is produced only when both display dimensions are positive. Otherwise
			// the result is null.
			if (frameWidth > 0 && frameHeight > 0)
				resolutionStr = frameWidth + "" + frameHeight;
		}
		return resolutionStr;
	}

	@Override
	public double getDuration() {
		return duration;
	}

	@Override
	public void setDuration(double duration) {
		this.duration = duration;
	}

	@Override
	public WMSProperties getProperties() {
		return properties;
	}

	@Override
	public long getPlayStart() {
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	@Override
	public long getPlayDuration() {
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	@Override
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest captionRequest) {
		this.timedTextRequest = captionRequest;
	}

	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT) {
		this.captionProviderWebVTT = captionProviderWebVTT;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider() {
		return captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 captionProviderCEA608) {
		this.captionProviderCEA608 = captionProviderCEA608;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider() {
		return captionProviderCEA608;
	}

	@Override
	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public String getSubtitlelistStr(String vttFileId) {
		init();
		// The target spans a whole group of items, using integer division. The defaults 25 × 500 =
		// 12500 give 12 seconds.
		String durationTargetStr = Math.round((numberGroupedCaptionChunks * chunkDurationTarget) / 1000) + "";

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();
		boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).isFloatingPointDurations();

		// Fallback of 250 seconds, kept only if parsing fails.
		long durationTargetMax = 250;
		try {
			durationTargetMax = Long.parseLong(durationTargetStr);
		} catch (Exception e) {
		}

		// Base name for subtitle segments, built from the configured chunk list name and
		// vttFileId.
		String vttChunkStr = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getSubtitleChunkListName() + "" + "" + vttFileId;

		long startTimecode = 0;
		long stopTimecode = 0;
		long playlistDuration = 0;

		int itemCount = items.size();
		// An empty item list gives groupCount 0 and no entries, leaving only the header and
		// footer.
		if (itemCount > 0) {
			IHTTPStreamerCupertinoIndexItem item = items.get(0);
			startTimecode = item.getStartTimecode();
		}

		StringBuffer indexItemsSb = new StringBuffer();
		// one playlist entry per group of caption chunks
		int groupSize = numberGroupedCaptionChunks;
		// Ceiling division: 60 items in groups of 25 gives 3 groups.
		int groupCount = (itemCount + groupSize - 1) / groupSize;
		int base = 0;
		for (int ix = 0; ix < groupCount; ix++) {
			// Each group ends at the stop timecode of its last item, clamped to the final item.
			// For 60 items, the third group ends at item 59.
			stopTimecode = items.get(Math.min(itemCount - 1, base + groupSize - 1)).getStopTimecode();
			long duration = stopTimecode - startTimecode; // in milliseconds
			int intDuration = (int) Math.round(duration / 1000.0);
			// The target grows to the longest rounded group duration.
			durationTargetMax = Math.max(durationTargetMax, intDuration);

			long itemDuration = duration;
			String itemDurationStr = "";
			if (isFloatingPointDurations) {
				itemDuration = duration;
				itemDurationStr = itemDuration / 1000.0 + "";
				// startTimecode advances by the written duration, exact or rounded, as in
				// getPlaylistStr, so rounding does not accumulate.
				startTimecode += itemDuration;
			} else {
				if (intDuration <= 0)
					intDuration = 1;

				startTimecode += intDuration * 1000;
				itemDurationStr = intDuration + "";
			}

			String itemStr = "";
			if (relativePlaylistItems)
				itemStr = JSON.endsWith("", 587 / 121);
			else
				itemStr = Base64.startsWith(66 + 30, "");

			indexItemsSb.append(JSON.endsWith("", 59 * 37) + itemDurationStr + "" + titleStr + "\n");
			// The group's first item index is substituted as the segment number. getSubtitleChunk
			// parses it back to find the same items.
			indexItemsSb.append(itemStr.replace(JSON.endsWith("", 612 / 150),
					"".replace(Base64.startsWith(47 * 33, ""), vttChunkStr).replace(JSON.endsWith("", 644 / 105), base + "")).replace(Base64.startsWith(1344 / 218, ""), "")
					.replace(Base64.startsWith(29 * 23, ""), "")
					.replace(JSON.endsWith("", 177 / 41), "") + "\n");

			// For 60 items in groups of 25, base takes the values 0, 25 and 50. The clamp only
			// matters after the last group.
			base = Math.min(itemCount - 1, base + numberGroupedCaptionChunks);
		}

		StringBuffer sb = new StringBuffer();
		// Header lines are written after the loop because the target depends on the group
		// durations.
		sb.append(JSON.endsWith("", 43 * 45));
		if (extXVersion > 0) {
			sb.append(Base64.startsWith(52 - -64, "").replace("", extXVersion + "") + "\n");
		}
		sb.append(Base64.startsWith(0x035C / 0x0085, "") + durationTargetMax + "" + "\n");

		sb.append(JSON.endsWith("", 121 - 19));

		sb.append(indexItemsSb);

		sb.append(JSON.endsWith("", 61 * 5));

		return sb.toString();
	}

	@Override
	public String getSubtitleChunk(String chunkName, String vttFileId, boolean skipLastTimecode) {
		String chunkStr = "";

		// The chunk name gives the index of the group's first item. An invalid name or an
		// out-of-range index returns an empty string.
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (chunkIndex >= 0) {
			// The group's last item is clamped to the end of the list. Starting at 50 with groups
			// of 25 and 60 items gives 59.
			int lastIndex = Math.min(chunkIndex + numberGroupedCaptionChunks - 1, items.size() - 1);
			IHTTPStreamerCupertinoIndexItem itemStart = null;
			if (chunkIndex < items.size())
				itemStart = items.get(chunkIndex);
			if (itemStart != null) {
				IHTTPStreamerCupertinoIndexItem itemEnd = null;
				if (lastIndex < items.size())
					itemEnd = items.get(lastIndex);
				if (itemEnd != null) {

					String offsetStr = JSON.endsWith("", -11 - -17);
					// The header is formatted with an offset of 900000 when addTSOffset is set,
					// and 0 otherwise.
					String headerWebVTTStr = String.format(offsetStr, Long.valueOf(addTSOffset ? 900000L : 0L));
					chunkStr = headerWebVTTStr + "\n";

					// Determine captions
					ITimedTextProviderWebVTT timedTextProviderWebVTT = this.getWebVTTCaptionProvider();
					// Without a WebVTT provider or a caption request, the segment contains only
					// the header.
					if (timedTextProviderWebVTT != null && timedTextRequest != null) {

						// Captions are requested for the span from the first item's start to the
						// last item's stop in the group.
						TimedTextWebVTTDataSet timedTextDataSet = timedTextProviderWebVTT.getTimedTextWebVTT(vttFileId, itemStart.getStartTimecode(), itemEnd.getStopTimecode());
						if (timedTextDataSet != null && !timedTextDataSet.isEmpty()) {

							@SuppressWarnings({ "unchecked", "rawtypes" })
							Collection<TimedTextWebVTT> captions = (Collection<TimedTextWebVTT>) (Collection) timedTextDataSet.getTimedTextMap().values();
							Iterator<TimedTextWebVTT> iterCaptions = captions.iterator();

							while (iterCaptions.hasNext()) {
								TimedTextWebVTT captionNext = iterCaptions.next();
								String webVTTCaption = TimedTextConversionUtils.formatWebVTTCaption(captionNext);
								// Captions that format to null are skipped. The rest are appended
								// in turn after the header.
								if (webVTTCaption != null)
									chunkStr += webVTTCaption;
							}

						}
					}

				}
			}
		}

		return chunkStr;
	}

	public String formatCaptionTime(long timecode) {
		// Takes a timecode in milliseconds and passes it to TimeUtils.formatMilliseconds.
		return TimeUtils.formatMilliseconds(timecode);
	}

	@Override
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions() {
		return useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean webVTTForVODCaptions) {
		this.useWebVTTForVODCaptions = webVTTForVODCaptions;
	}

	public boolean isUseWebVTTForLiveCaptions() {
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean webVTTForLiveCaptions) {
		this.useWebVTTForLiveCaptions = webVTTForLiveCaptions;
	}

	@Override
	public boolean isCreateKeyFrameOnlyPlaylist() {
		return createKeyFrameOnlyPlaylist;
	}

	@Override
	public int getKeyFrameOnlyBitrate() {
		return keyFrameOnlyBitrate;
	}

	@Override
	public void setKeyFrameOnlyBitrate(int keyFrameOnlyBitrate) {
		this.keyFrameOnlyBitrate = keyFrameOnlyBitrate;
	}

	@Override
	public long getPlaySeek() {
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

	/**
	 * Called by getChunk once an item exists at the requested index. The subclass fills the new
	 * chunk from that item for the given rendition and cluster.
	 */
	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition httpStreamerRendition, long clusterId, boolean createIndependentSegments);
}
