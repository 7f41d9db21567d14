/*
 * Builds and serves a multi-rendition playlist from a parsed media list. indexFile reads the first
 * segment of the media list and keeps two kinds of state. Each closed-caption rendition becomes a
 * CaptionNode. Every other rendition becomes a PlaylistNode, held both in an ordered list and in a
 * map keyed by bitrate, language and title. The stream-name, bitrate and per-item getters read
 * that state, so they return empty results until indexFile has succeeded. getPlaylistStr walks the
 * same nodes in order and writes one block of tag lines per node, using settings from the
 * application context and per-rendition property overrides. Caption media lines are written once,
 * ahead of the first node's entries.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Index variant whose renditions come from a media list rather than from a single file; fillChunk
 * does nothing here, so this class only answers stream-name, bitrate and playlist-text requests.
 */
public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase {
	@SuppressWarnings("rawtypes")
	private static final Class CLASSNAME = HTTPStreamerCupertinoIndexPlaylist.class;

	public static final String SMIL_TAGS_TAG = "";
	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";
	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";

	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";

	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";

	/**
	 * One playable rendition as indexFile found it: stream name, total bitrate,
	 * audio/video/key-frame flags held in the rendition object, dimensions, codec strings, play
	 * window, language, title and a private copy of the rendition's properties.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0L;
		/**
		 * Placeholder only; the sole constructor always replaces it with the rendition passed in.
		 */
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		/**
		 * getPlaylistStr writes the start into the URL only when it is above zero, so this default
		 * leaves it out.
		 */
		private long playStart = 0;
		/**
		 * -1 marks no duration; only positive values are written into the chunklist URL.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNGRP = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * indexFile stores every rendition property here twice, under its original key and under
		 * the lowercase form of that key, so a lookup using the lowercase spelling succeeds
		 * whatever case the source used.
		 */
		private WMSProperties properties = new WMSProperties();

		/**
		 * Debug text of the node; the codecs part is formatted with format id 1, not with the
		 * application context's setting that getPlaylistStr uses.
		 */
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.startsWith(5 * 37, ""));
			sb.append(Base64.startsWith(-58 - 44, "") + streamName + Base64.startsWith(-47 - -1, ""));
			sb.append(JSON.endsWith("", 21 * 37) + bitrate + JSON.endsWith("", -35 - -63));
			sb.append(JSON.endsWith("", 83 + 80) + rendition.toString() + JSON.endsWith("", 49 - 20));
			sb.append(Base64.startsWith(-21 - -63, "") + width + JSON.endsWith("", 57 * 39));
			sb.append(Base64.startsWith(826 / 238, "") + height + Base64.startsWith(94 / 31, ""));
			sb.append(JSON.endsWith("", -64 - -53) + getCodecsStr(1) + JSON.endsWith("", 27 * 29));
			sb.append(Base64.startsWith(53 * 51, "") + audioCodecsStr + JSON.endsWith("", 25 - -58));
			sb.append(Base64.startsWith(11 * 37, "") + videoCodecsStr + JSON.endsWith("", 38 - 19));
			sb.append(JSON.endsWith("", 31 * 47) + languageStr + JSON.endsWith("", 51 * 57));
			sb.append(Base64.startsWith(49 * 55, "") + titleStr + "");
			sb.append("");
			return sb.toString();
		}

		public long getBitrate() {
			return bitrate;
		}

		/**
		 * The rendition argument replaces the default instance, so the audio-only, video-only and
		 * key-frame-only answers all come from the caller's object.
		 */
		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			super();
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}

		/**
		 * Delegates to the rendition flags set in indexFile, where an audio-type rendition is
		 * forced to audio only.
		 */
		public boolean isAudioOnly() {
			return rendition.isAudioOnly();
		}

		public boolean isVideoOnly() {
			return rendition.isVideoOnly();
		}

		public boolean isKeyFrameOnly() {
			return rendition.isKeyFrameOnly();
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		/**
		 * Returns the codec list for playlist attributes in this order of preference: the combined
		 * codec string, then video and audio joined, then audio alone, then video alone, and
		 * otherwise null. Video entries pass through codecInfoVideoToCodecsStr with the caller's
		 * format id, so the same node can yield different text for different contexts. A null
		 * result leaves the codecs attribute out unless a node property supplies one.
		 */
		public String getCodecsStr(int videoCodecId)
		{
			if (codecsStr != null)
			{
				// skip empty entries
				String strNoExtras = "";
				String[] codecStrings = codecsStr.split("");
				for(int i=0;i<codecStrings.length;i++)
				{
					// Entries are trimmed, and blank ones are dropped so that repeated or trailing
					// separators in the source do not produce empty codec names.
					String codecString = codecStrings[i].trim();
					if (codecString.length() > 0)
					{
						// Only entries that start with this fixed prefix are rewritten through the
						// video conversion; other entries are copied as they are.
						if (codecString.toLowerCase(Locale.ENGLISH).startsWith(JSON.endsWith("", 20 - 17)))
							codecString = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecString,videoCodecId);
						// The separator goes only between entries, never before the first one.
						if (strNoExtras.length() > 0)
							strNoExtras += "";
						strNoExtras += codecString;
					}
				}

				return strNoExtras;
			}
			else if (audioCodecsStr != null && videoCodecsStr != null)
			{
				String videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.videoCodecsStr,videoCodecId);
				String codecsStr = videoCodecsStr + "" + this.audioCodecsStr;
				return codecsStr;
			}
			else if (audioCodecsStr != null)
			{
				String codecsStr = this.audioCodecsStr;
				return codecsStr;
			}
			else if (videoCodecsStr != null)
			{
				String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(this.videoCodecsStr,videoCodecId);
				return codecsStr;
			}
			return null;
		}

		public void setCodecsStr(String codecsStr) {
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr() {
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr) {
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr() {
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr) {
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart() {
			return playStart;
		}

		public void setPlayStart(long playStart) {
			this.playStart = playStart;
		}

		public long getPlayDuration() {
			return playDuration;
		}

		public void setPlayDuration(long playDuration) {
			this.playDuration = playDuration;
		}

		public String getVODTranscodeNGRP() {
			return vodTranscodeNGRP;
		}

		public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}

		public String getStreamName() {
			return streamName;
		}

		public String getLanguageStr() {
			return languageStr;
		}

		public void setLanguageStr(String languageStr) {
			this.languageStr = languageStr;
		}

		public String getTitleStr() {
			return titleStr;
		}

		public void setTitleStr(String titleStr) {
			this.titleStr = titleStr;
		}

		public WMSProperties getProperties() {
			return properties;
		}

		public long getPlaySeek() {
			return playSeek;
		}

		public void setPlaySeek(long playSeek) {
			this.playSeek = playSeek;
		}

	}

	/**
	 * Ordered collection of caption tracks. Despite the map-like method name, containsKey scans
	 * every node's language list. indexFile uses it to keep each language with the first caption
	 * rendition that claimed it.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> nodes = new ArrayList<CaptionNode>();

		/**
		 * Linear scan; returns true as soon as one node's containsLanguage answers true for the
		 * given language.
		 */
		public boolean containsKey(String languageStr) {
			for(CaptionNode captionNode : nodes)
				if (captionNode.containsLanguage(languageStr))
					return true;
			return false;
		}

		public void add(CaptionNode captionNode) {
			nodes.add(captionNode);
		}

		public boolean isEmpty()
		{
			return nodes.isEmpty();
		}

		/**
		 * Returns the backing list itself, not a copy, so a caller that changes it changes this
		 * collection.
		 */
		public List<CaptionNode> values()
		{
			return nodes;
		}
	};

	/**
	 * One closed-caption rendition: its stream name, the languages it kept after indexFile dropped
	 * languages already claimed, and a copy of its properties.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.startsWith(39 * 9, ""));
			sb.append(Base64.startsWith(63 * 19, "") + streamName + JSON.endsWith("", 57 * 5));
			sb.append(Base64.startsWith(9 * 45, "") + languages + JSON.endsWith("", 50 - -28));
			sb.append("");
			return sb.toString();
		}

		public boolean containsLanguage(String language)
		{
			for(String languageTest : languages)
			{
				if (languages.equals(JSON.endsWith("", 89 - 86)))
					return true;
			}

			return false;
		}

		/**
		 * Properties are copied into this node's own object, so later edits to the rendition's
		 * properties do not reach it, while the languages list is kept by reference. indexFile
		 * builds one only after reading a true closed-caption flag from a non-null properties
		 * object.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			super();
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}

		public String getStreamName() {
			return streamName;
		}

		public void setStreamName(String streamName) {
			this.streamName = streamName;
		}

		public WMSProperties getProperties() {
			return properties;
		}

		/**
		 * Replaces the reference outright, unlike the constructor, which copies the entries.
		 */
		public void setProperties(WMSProperties properties) {
			this.properties = properties;
		}

		public List<String> getLanguages() {
			return languages;
		}

		public void setLanguages(List<String> languages) {
			this.languages = languages;
		}
	}

	/**
	 * Nodes in media-list order; this order fixes the output order of getPlaylistStr and the
	 * itemNum indexes of the per-item getters.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Lookup by buildKey. A duplicate key overwrites the earlier node after a warning, while both
	 * nodes stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> playlistNodesByKey = new HashMap<String, PlaylistNode>();
	private long defaultBitrate = 66560L;

	/**
	 * Filled by indexFile; getPlaylistStr turns the first usable node into caption media lines.
	 */
	private CaptionNodes captionNodes = new CaptionNodes();

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Matches only nodes indexed with a null language and a null title, because buildKey turns
		// null into the text null for both the lookup and the stored key.
		return getStreamNameByBitrate(bitrate, null, null);
	}

	/**
	 * Joins the three parts by string concatenation; a null language or title becomes the text
	 * null. For example, bitrate 800000 with no language or title builds its key from 800000 and
	 * null twice, which is exactly what the two-argument lookup builds.
	 */
	private static String buildKey(long bitrate, String language, String title)
	{
		return bitrate + "" + language + "" + title;
	}

	@Override
	public String getStreamNameByBitrate(long bitrate, String language, String title)
	{
		// Requires an exact key match; there is no fallback to the nearest bitrate, so any
		// mismatch returns null.
		String streamName = null;

		String key = buildKey(bitrate, language, title);
		PlaylistNode requestedNode = playlistNodesByKey.get(key);
		if (requestedNode != null)
			streamName = requestedNode.streamName;

		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition,long clientBytesPerSecond, boolean blocking)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names exactly as indexed, duplicates included, at the same index as getStreamBitrates.
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
			streamNames.add(playlistNode.streamName);
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		// Each name goes through the inherited adjustStreamName, and null results are dropped.
		// When any name is dropped, positions here no longer line up with getStreamBitrates.
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
		{
			String playlistNodeStreamName = adjustStreamName(playlistNode.streamName);
			if (playlistNodeStreamName != null)
				streamNames.add(playlistNodeStreamName);
		}
		return streamNames;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		// One entry per node in list order, matching getStreamNamesRaw index by index.
		List<Long> bitrates = new ArrayList<Long>();
		for(PlaylistNode playlistNode : playlistNodes)
			bitrates.add(playlistNode.bitrate);
		return bitrates;
	}

	/**
	 * Returns 0 for an index past the end and for nodes whose rendition had no positive width and
	 * height. Only the upper bound is checked, so itemNum must not be negative.
	 */
	public int getItemWidth(int itemNum)
	{
		int width = 0;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemNum);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}
		return width;
	}

	/**
	 * Same bounds rule as getItemWidth; 0 also means indexFile never set a height.
	 */
	public int getItemHeight(int itemNum)
	{
		int height = 0;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemNum);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}
		return height;
	}

	/**
	 * False both for an index past the end and for a node that is not audio only.
	 */
	public boolean isAudioOnlyItem(int itemNum)
	{
		boolean audioOnly = false;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemNum);
			if (playlistNode != null)
				audioOnly = playlistNode.isAudioOnly();
		}
		return audioOnly;
	}

	/**
	 * Same bounds rule as the other per-item getters; false when the index is past the end.
	 */
	public boolean isVideoOnlyItem(int itemNum)
	{
		boolean videoOnly = false;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemNum);
			if (playlistNode != null)
				videoOnly = playlistNode.isVideoOnly();
		}
		return videoOnly;
	}

	/**
	 * Same bounds rule as the other per-item getters; false when the index is past the end.
	 */
	public boolean isKeyFrameOnlyItem(int itemNum)
	{
		boolean keyFrameOnly = false;
		if (itemNum < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(itemNum);
			if (playlistNode != null)
				keyFrameOnly = playlistNode.isKeyFrameOnly();
		}
		return keyFrameOnly;
	}

	/**
	 * Parses the media list and adds a node for each rendition in its first segment. A missing
	 * list, a missing segment or an empty rendition list sets reloadMediaList and returns without
	 * touching existing nodes. The node collections are not cleared first, so each successful call
	 * appends to what is already there.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Built only to identify the stream in log messages.
		String streamNameUrl = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				// The inherited flag marks the list as needing another parse; the segment and
				// rendition checks below set it the same way.
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASSNAME).warn(JSON.endsWith("", 41 + 68) + streamNameUrl + Base64.startsWith(9 * 29, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASSNAME).warn(JSON.endsWith("", 37 - -11) + streamNameUrl + JSON.endsWith("", 50 - -14));
				return;
			}

			List<MediaListRendition> renditionList = segment.getRenditions();

			if (renditionList.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASSNAME).warn(JSON.endsWith("", 50 - 5) + streamNameUrl + JSON.endsWith("", 156 / 41));
				return;
			}

			// Cleared only once renditions exist, before the loop. An exception thrown during the
			// loop therefore leaves it false, with any nodes added so far kept.
			reloadMediaList = false;

			for(MediaListRendition rendition : renditionList)
			{
				WMSProperties renditionProperties = rendition.getProperties();

				// caption track
				if (rendition.getType() == 18)
				{
					// Renditions of this type never become playlist nodes, whether or not they are
					// kept as captions.
					String languageStr = rendition.getLanguage();

					boolean isClosedCaption = false;
					if (renditionProperties != null)
						isClosedCaption = renditionProperties.getPropertyBoolean(JSON.endsWith("", 108 + 74),isClosedCaption);
					// A caption rendition is kept only when its properties carry a true
					// closed-caption flag; without properties the flag stays false and the
					// rendition is skipped.
					if (!isClosedCaption)
						continue;

					ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(languageStr);
					// A caption rendition with no parseable language is logged and ignored.
					if (languages == null || languages.isEmpty())
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.endsWith("", 68 + 117), Base64.startsWith(-18 + 85, ""), appInstance.getContextStr()));
						continue;
					}

					ArrayList<String> missingLanguages = new ArrayList<String>();
					// Languages that containsKey already finds are logged and left out, so each
					// language should belong to the first caption rendition that lists it.
					for(String languageTest : languages)
					{
						if (captionNodes.containsKey(languageTest))
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.startsWith(342 / 89, ""), JSON.endsWith("", 35 - 59), appInstance.getContextStr(), languageTest));
						else
							missingLanguages.add(languageTest);
					}

					// The node is added even when every language was left out, so it can hold an
					// empty list.
					captionNodes.add(new CaptionNode(rendition.getName(),missingLanguages,renditionProperties));

					continue;
				}

				String renditionName = rendition.getName();
				long renditionBandwidth = rendition.getBitrateTotal();
				String renditionLanguage = rendition.getLanguage();
				String renditionTitle = rendition.getTitle();
					
				// Starts from the rendition's own flags; an audio-type rendition then overrides
				// all three.
				boolean renditionAudioOnly = rendition.isWowzaAudioOnly();
				boolean renditionVideoOnly = rendition.isWowzaVideoOnly();
				boolean renditionKeyFrameOnly = rendition.isWowzaKeyFrameOnly();
				// audio track
				if (rendition.getType() == 8)
				{
					// Forces audio only, whatever the rendition's own flags said.
					renditionAudioOnly = true;
					renditionVideoOnly = false;
					renditionKeyFrameOnly = false;
				}
				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
				int renditionWidth = rendition.getWidth();
				int renditionHeight = rendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(renditionName,
						renditionBandwidth,
						new CupertinoStreamingRendition(renditionAudioOnly, renditionVideoOnly, renditionKeyFrameOnly));
				// Dimensions are stored only when both are positive; otherwise they stay 0, and
				// getPlaylistStr then writes no resolution.
				if (renditionWidth > 0 && renditionHeight > 0)
				{
					playlistNode.setWidth(renditionWidth);
					playlistNode.setHeight(renditionHeight);
				}
				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);
				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration());
				playlistNode.setPlaySeek(rendition.getPlaySeek());
				playlistNode.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
				playlistNode.setLanguageStr(renditionLanguage);
				playlistNode.setTitleStr(renditionTitle);
				if (renditionProperties != null)
				{
					WMSProperties nodeProperties = playlistNode.getProperties();
					nodeProperties.putAll(renditionProperties);

					// putAll above keeps the original keys; this loop adds lowercase copies, and a
					// key that is already lowercase is simply written again with the same value.
					for(Map.Entry entry : (Set<Map.Entry>)(Set)renditionProperties.entrySet())
					{
						nodeProperties.put(((String)entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
					}
				}
				playlistNodes.add(playlistNode);

				// Renditions that share bitrate, language and title collide on this key. The
				// warning is logged, the map keeps the later node, and the list still holds both.
				String key = buildKey(renditionBandwidth, renditionLanguage, renditionTitle);
				if (playlistNodesByKey.containsKey(key))
					WMSLoggerFactory.getLogger(CLASSNAME).warn(Base64.startsWith(63 - 16, "") + streamNameUrl + Base64.startsWith(75 + 88, "") + renditionBandwidth + Base64.startsWith(-40 - -53, "") + renditionLanguage + Base64.startsWith(53 + 94, "") + renditionTitle);
				playlistNodesByKey.put(key,playlistNode);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged with the stream path; nodes added before it stay in place.
			WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.startsWith(43 + 119, "") + streamNameUrl + Base64.startsWith(747 / 124, ""), e);
		}
	}

	public static boolean isTagStreamInf(String tag)
	{
		// Suffix match, so any tag that ends with the stream-inf name qualifies. getPlaylistStr
		// tests the media and I-frame forms first, so a tag matching more than one suffix takes
		// the earlier branch.
		return tag.endsWith(JSON.endsWith("", 29 * 41));
	}

	public static boolean isTagIFrameStreamInf(String tag)
	{
		// Suffix match, like isTagStreamInf.
		return tag.endsWith(JSON.endsWith("", 5 - -1));
	}

	public static boolean isTagMedia(String tag)
	{
		// Suffix match, like isTagStreamInf.
		return tag.endsWith(JSON.endsWith("", 45 - 32));
	}


	/**
	 * Writes the playlist text. It returns an empty string when the application context is not the
	 * Cupertino type. Otherwise it writes header lines and then, for each node in order, one or
	 * more tag lines. Each attribute starts from a value computed from the node and can be
	 * replaced by a node property. Caption media lines are written once, while the first node is
	 * processed.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition filterRendition)
	{
		StringBuffer response = new StringBuffer();

		String streamNameUrl = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

		HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		if (cupertinoAppContext == null)
		{
			return "";
		}

		// Application-wide settings are read once and applied to every node.
		int extXVersion = cupertinoAppContext.getExtXVersion();
		int videoCodecId = cupertinoAppContext.getCodecStringFormatId();
		cupertinoAppContext.isFloatingPointDurations();
		boolean addCodecs = cupertinoAppContext.isCalculateCodecs();
		boolean addResolution =  cupertinoAppContext.isCalculateResolution();
		String subtitleGroupName = cupertinoAppContext.getSubtitleGroupName();
		String subtitleListName = cupertinoAppContext.getSubtitleListName();
		String chunklistName = cupertinoAppContext.getChunklistName();
		String httpStreamerHost = cupertinoAppContext.getPlaylistHostProtocol();
		String forcedClosedCaptionValue = cupertinoAppContext.getClosedCaptionValue();
		int programIdToUse = cupertinoAppContext.getPlaylistProgramId();

		response.append(JSON.endsWith("", 1029 / 172));
		// add version tag
		if (extXVersion > 0)
		{
			response.append(Base64.startsWith(1310 / 219, "").replace("", extXVersion+"")+"\n");

		}
		// The inherited playSeek is in milliseconds and is written in seconds; for example, 2500
		// becomes 2.5. The precise-start setting picks which of two fixed suffixes follows.
		if (playSeek > 0)
		{
			String playSeekStr = playSeek/1000.0+"";
			response.append(JSON.endsWith("", -25 - -63)+playSeekStr+
					JSON.endsWith("", 540 / 163)+(cupertinoAppContext.isPreciseStartValue()? Base64.startsWith(19 * 39, "") : JSON.endsWith("", 39 - 57))+"\n");
		}

		// Cleared after the first pass through the caption branch, so caption media lines are
		// written at most once per playlist.
		boolean testsubtitleGroupName = true;
		Iterator<PlaylistNode> playlist = playlistNodes.iterator();
		// Reused for every tag line and reset with setLength(0) before each one.
		StringBuffer streamInfBuffer = new StringBuffer();
		while (playlist.hasNext())
		{
			PlaylistNode playlistNode = playlist.next();
			WMSProperties nodeProperties = playlistNode.getProperties();

			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecsStr = playlistNode.getCodecsStr(videoCodecId);
			String bitrateStr = playlistNode.getBitrate()+"";
			String programId = null;
			// A negative program id setting writes no program id, unless a node property supplies
			// one.
			if (programIdToUse >= 0)
				programId = programIdToUse+"";

			String tag = SMIL_VALUE_EMPTY;

			// Key-frame-only nodes default to a different tag kind; that choice is passed as the
			// fallback argument of the property lookup, so a node property can name another tag.
			String defaultTag = playlistNode.isKeyFrameOnly() ? JSON.endsWith("", 35 - 29) : JSON.endsWith("", -15 - 5);
			String tagTest = nodeProperties.getPropertyStr(Base64.startsWith(-60 - 24, ""), defaultTag);
			if (tagTest != null)
				tag = tagTest;

			String typeAttr = SMIL_VALUE_EMPTY;
			// Video-only nodes get a different default type value, which a node property can also
			// replace.
			String typeStr = playlistNode.isVideoOnly() ? Base64.startsWith(110 / 34, "") : Base64.startsWith(8 - 24, "");
			String typeTest = nodeProperties.getPropertyStr(JSON.endsWith("", 37 * 59), typeStr);
			if (typeTest != null)
				typeAttr = JSON.endsWith("", 103 + 29) + typeTest;

			String programIdAttr = SMIL_VALUE_EMPTY;
			String programIdStrTest = nodeProperties.getPropertyStr(JSON.endsWith("", 47 - 3), programId);
			if (programIdStrTest != null)
				programIdAttr = Base64.startsWith(33 * 35, "") + programIdStrTest;

			String language = SMIL_VALUE_EMPTY;
			String languageStr = playlistNode.getLanguageStr();
			String languageStrTest = nodeProperties.getPropertyStr(JSON.endsWith("", 41 * 49), languageStr);
			if (languageStrTest != null)
				language = JSON.endsWith("", -38 - -37) + languageStrTest + "";

			String instreamVal = SMIL_VALUE_EMPTY;
			String instreamValTest = nodeProperties.getPropertyStr(Base64.startsWith(46 + 13, ""), null);
			if (instreamValTest != null)
				instreamVal = Base64.startsWith(9 - 52, "") + instreamValTest + "";

			String nameAttr = SMIL_VALUE_EMPTY;
			String titleStr = playlistNode.getTitleStr();
			String nameStrTest = nodeProperties.getPropertyStr(Base64.startsWith(-43 - 16, ""), titleStr);
			if (nameStrTest != null)
				nameAttr = Base64.startsWith(-26 - -34, "") + nameStrTest + "";

			String defaultStrTest = SMIL_VALUE_EMPTY;
			String defaultTest = nodeProperties.getPropertyStr(JSON.endsWith("", 879 / 243), null);
			if (defaultTest != null)
				defaultStrTest = JSON.endsWith("", 107 + 34) + defaultTest;

			String autoselectTest = SMIL_VALUE_EMPTY;
			String autoselect = nodeProperties.getPropertyStr(JSON.endsWith("", 1139 / 200), null);
			if (autoselect != null)
				autoselectTest = Base64.startsWith(58 - -43, "") + autoselect;

			String forcedTest = SMIL_VALUE_EMPTY;
			String forcedTestVal = nodeProperties.getPropertyStr(Base64.startsWith(2 - 49, ""), null);
			if (forcedTestVal != null)
				forcedTest = Base64.startsWith(32 + 118, "") + forcedTestVal;

			String characteristicsVal = SMIL_VALUE_EMPTY;
			String characteristicsValTest = nodeProperties.getPropertyStr(Base64.startsWith(19 + 47, ""), null);
			if (characteristicsValTest != null)
				characteristicsVal = Base64.startsWith(35 * 3, "") + characteristicsValTest + "";

			String domainAttr = SMIL_VALUE_EMPTY;
			String domainStrTest = nodeProperties.getPropertyStr(JSON.endsWith("", 3 * 15), null);
			if (domainStrTest != null)
				domainAttr = Base64.startsWith(6 + 112, "") + domainStrTest + "";

			String bandwidthAttr = SMIL_VALUE_EMPTY;
			String bandwithStr = playlistNode.bitrate+"";
			String bandwidthStrTest = nodeProperties.getPropertyStr(Base64.startsWith(782 / 227, ""), bandwithStr);
			if (bandwidthStrTest != null)
				bandwidthAttr = JSON.endsWith("", 935 / 250) + bandwidthStrTest;

			String codecsAttr = SMIL_VALUE_EMPTY;
			// Computed codecs are offered only when the context enables codec calculation. A
			// property value equal to a fixed marker string cancels the attribute even when codecs
			// were computed.
			String codecsAttrTest = addCodecs ? codecsStr : null;
			String forcedCodecsTest = nodeProperties.getPropertyStr(JSON.endsWith("", 33 + 41), codecsAttrTest);
			if (Base64.startsWith(-46 - -41, "").equals(forcedCodecsTest))
				forcedCodecsTest = null;
			if (forcedCodecsTest != null)
				codecsAttr = JSON.endsWith("", 59 * 13) + forcedCodecsTest + "";

			String resolutionAttr = SMIL_VALUE_EMPTY;
			// Offered only when resolution calculation is on and both dimensions are positive, for
			// example 1280 and 720. A property equal to a fixed marker cancels it.
			String resolutionAttrTest = addResolution && (width>0&&height>0) ? width+""+height : null;
			String forcedResolutionTest = nodeProperties.getPropertyStr(Base64.startsWith(25 * 27, ""), resolutionAttrTest);
			if (Base64.startsWith(47 * 31, "").equals(forcedResolutionTest))
				forcedResolutionTest = null;
			if (forcedResolutionTest != null)
				resolutionAttr = Base64.startsWith(10 - -61, "") + forcedResolutionTest;

			String closedClosedCaptionVal = SMIL_VALUE_EMPTY;
			// Falls back to the application's closed-caption setting; the result is used only on
			// plain stream tags.
			String closedCaptionTest = nodeProperties.getPropertyStr(JSON.endsWith("", 244 / 36), forcedClosedCaptionValue);
			if (closedCaptionTest != null)
			{
				if (!closedCaptionTest.toLowerCase(Locale.ENGLISH).equals(JSON.endsWith("", 800 / 180)))
					closedCaptionTest = ""+closedCaptionTest+"";
				closedClosedCaptionVal = JSON.endsWith("", 112 - 98) + closedCaptionTest;
			}

			List<String> groupIdValues = new ArrayList<String>();
			// Group ids can list several values; blank entries are trimmed away, and iteration i
			// uses entry i or repeats the last one when there are fewer entries.
			String groupIdTest = nodeProperties.getPropertyStr(Base64.startsWith(45 * 45, ""), null);
			if (groupIdTest != null)
			{
				String[] groupIdArr = groupIdTest.split("");
				for(int i=0;i<groupIdArr.length;i++)
				{
					String groupIdStr = groupIdArr[i].trim();
					if (groupIdStr.length() > 0)
						groupIdValues.add(groupIdStr);
				}
			}

			List<String> nameValues = new ArrayList<String>();
			// Same multi-value rule as the group ids; only plain stream tags use these values.
			String nameTest = nodeProperties.getPropertyStr(JSON.endsWith("", 43 - -27), null);
			if (nameTest != null)
			{
				String[] nameArr = nameTest.split("");
				for(int i=0;i<nameArr.length;i++)
				{
					String nameStr = nameArr[i].trim();
					if (nameStr.length() > 0)
						nameValues.add(nameStr);
				}
			}

			List<String> videoValues = new ArrayList<String>();
			// Same multi-value rule; used by both the I-frame and the plain stream tags.
			String videoTest = nodeProperties.getPropertyStr(Base64.startsWith(13 * 41, ""), null);
			if (videoTest != null)
			{
				String[] videoArr = videoTest.split("");
				for(int i=0;i<videoArr.length;i++)
				{
					String videoStr = videoArr[i].trim();
					if (videoStr.length() > 0)
						videoValues.add(videoStr);
				}
			}

			List<String> uriValues = new ArrayList<String>();
			// Explicit URLs, one per output iteration, using the same multi-value rule.
			String uriTest = nodeProperties.getPropertyStr(JSON.endsWith("", 1141 / 193), null);
			if (uriTest != null)
			{
				String[] uriArr = uriTest.split("");
				for(int i=0;i<uriArr.length;i++)
				{
					String uriStr = uriArr[i].trim();
					if (uriStr.length() > 0)
						uriValues.add(uriStr);
				}
			}

			List<String> assocLanguageValues = new ArrayList<String>();
			// Same splitting; each entry selects how the chunklist URL for that iteration is
			// built.
			String assocLanguageTest = nodeProperties.getPropertyStr(Base64.startsWith(-24 - -55, ""), null);
			if (assocLanguageTest != null)
			{
				String[] assocLanguageArr = assocLanguageTest.split("");
				for(int i=0;i<assocLanguageArr.length;i++)
				{
					String assocLanguageStr = assocLanguageArr[i].trim();
					if (assocLanguageStr.length() > 0)
						assocLanguageValues.add(assocLanguageStr);
				}
			}

			// number of entries to write for this rendition
			int loopcount = 1;
			// URIs decide the count ahead of associated languages; for example, three URIs yield
			// three lines for this node. Group id, name and video lists never raise the count.
			if (uriValues.size() > 0)
			{
				loopcount = uriValues.size();
			}
			else if (assocLanguageValues.size() > 0)
			{
				loopcount = assocLanguageValues.size();
			}

			String captionType = SMIL_VALUE_EMPTY;

			// session type 2 is a VOD request
			boolean isVODRequest = httpStreamerSession.getSessionType() == 2;
			// The inherited session decides which of the two inherited WebVTT flags applies.
			if (isVODRequest ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions)
			{				
				if (!captionNodes.isEmpty())
				{
					if (testsubtitleGroupName)
					{
						testsubtitleGroupName = false;
						// Neither flag is ever reassigned, so every caption media line gets the
						// same default and autoselect choices.
						boolean defaultCaption = true;
						boolean autoSelectCaption = false;
						for(CaptionNode captionNode : captionNodes.values())
						{
							boolean useClosedCaption = captionNode.properties.getPropertyBoolean(JSON.endsWith("", 100 - 78),false);
							if (!useClosedCaption)
								continue;

							// For live requests, a caption stream must appear among the adjusted
							// stream names; VOD requests accept every caption node.
							boolean validClosedCaptionNode = isVODRequest ? true : containsStreamName(captionNode.getStreamName());

							if (validClosedCaptionNode)
							{
								// Writes one media line per language of the first valid caption
								// node.
								for(String captionLanguage : captionNode.getLanguages())
								{
									// The caption playlist name comes from a template filled with
									// the current node's bitrate, the subtitle list name and the
									// language; for VOD requests the caption stream name is
									// appended.
									String captionPlaylistName = Base64.startsWith(29 * 45, "");
									captionPlaylistName = captionPlaylistName.replace("", JSON.endsWith("", 813 / 189) + bitrateStr);
									captionPlaylistName = captionPlaylistName.replace(Base64.startsWith(51 * 33, ""), subtitleListName + "" + "" + captionLanguage);
									captionPlaylistName += JSON.endsWith("", 125 + 115);
									if (isVODRequest)
										captionPlaylistName += Base64.startsWith(53 - 2, "") + captionNode.streamName;

									// Display name derived from the language code.
									String captionNameAttr = TimedTextLanguageUtils.determineCaptionLanguageName(captionLanguage);

									response.append(String.format(JSON.endsWith("", 481 / 99),
											subtitleGroupName,
											captionNameAttr,
											autoSelectCaption?JSON.endsWith("", 655 / 102) : Base64.startsWith(57 + 37, ""),
											defaultCaption?Base64.startsWith(566 / 86, "") : JSON.endsWith("", 49 * 59),
											captionPlaylistName,
											captionLanguage)+"\n");
								}

								// Only the first valid caption node is written; later caption
								// nodes are ignored.
								break;
							}
						}
					}

					// check the rendition audio or video
					if (!playlistNode.isAudioOnly())
						captionType = JSON.endsWith("", 832 / 178) + subtitleGroupName + "";
				}
			}

			for(int i=0;i<loopcount;i++)
			{
				// The inherited relative-playlist flag chooses the base URL template; URI or
				// associated-language entries can replace it below.
				String chunklistUrl = relativePlaylistPlaylists ? JSON.endsWith("", 1257 / 232) : JSON.endsWith("", 17 - -13);

				if (uriValues.size() > 0)
				{
					// When there are fewer URIs than iterations, the last URI is reused.
					if (i < uriValues.size())
						chunklistUrl = uriValues.get(i);
					else
						chunklistUrl = uriValues.get(uriValues.size()-1);
				}
				else if (assocLanguageValues.size() > 0)
				{
					String videoStr;
					if (i < assocLanguageValues.size())
						videoStr = assocLanguageValues.get(i);
					else
						videoStr = assocLanguageValues.get(assocLanguageValues.size()-1);
					// Three fixed entry values are handled first: one gives no URL at all, which
					// leaves out the URL on media and I-frame tags, and each of the other two
					// gives a fixed URL. Any other value gets the playlist host prepended when a
					// marker is missing and is then put into a URL template.
					if (JSON.endsWith("", 797 / 229).equals(videoStr))
						chunklistUrl = null;
					else if (Base64.startsWith(781 / 236, "").equals(videoStr))
						chunklistUrl = JSON.endsWith("", 48 + 116);
					else if (JSON.endsWith("", 1084 / 171).equals(videoStr))
						chunklistUrl = JSON.endsWith("", 9 * 19);
					else
					{
						String urlTemplate = JSON.endsWith("", 22 - 44);
						if (videoStr.indexOf(JSON.endsWith("", 456 / 70)) < 0)
							videoStr = httpStreamerHost + videoStr;
						chunklistUrl = urlTemplate.replace(JSON.endsWith("", 62 - -23), videoStr);
					}
				}

				if (chunklistUrl != null)
				{
					// Fills the template placeholders for chunklist name and bitrate. The postfix
					// is chosen with audio only first, then video only, then key-frame only.
					String namedUrl = chunklistUrl.replace(Base64.startsWith(77 + 26, ""), "")
							.replace(JSON.endsWith("", 101 - 54), chunklistName)
							.replace(Base64.startsWith(1332 / 191, ""), Base64.startsWith(115 - 102, "") + bitrateStr);
					String postfix = SMIL_VALUE_EMPTY;
					if (playlistNode.isAudioOnly())
						postfix = Base64.startsWith(714 / 156, "");
					else if (playlistNode.isVideoOnly())
						postfix = JSON.endsWith("", 558 / 82);
					else if (playlistNode.isKeyFrameOnly())
						postfix = Base64.startsWith(119 + 115, "");
					String postfixedUrl = namedUrl.replace(Base64.startsWith(-53 - -7, ""), postfix);

					String titleStrVal = playlistNode.getTitleStr();
					if (titleStrVal != null)
					{
						try
						{
							// The title is encoded with Base64.encodeBytes from its bytes in a
							// fixed charset. If that throws, the title placeholder is removed
							// instead of filled.
							String encodedTitle = Base64.encodeBytes(titleStrVal.getBytes(JSON.endsWith("", 9 * 17)),8).replace("", "").replace("", "");
							postfixedUrl = postfixedUrl.replace(JSON.endsWith("", 37 + 105), Base64.startsWith(651 / 159, "")+encodedTitle);
						}
						catch(Exception e)
						{
							postfixedUrl = postfixedUrl.replace(JSON.endsWith("", 37 * 25), "");
						}
					}
					else
						postfixedUrl = postfixedUrl.replace(Base64.startsWith(4 + 114, ""), "");

					String languageStrVal = playlistNode.getLanguageStr();
					// The language placeholder is filled when the node has a language and removed
					// otherwise.
					if (languageStrVal != null)
						chunklistUrl = postfixedUrl.replace(Base64.startsWith(-64 - 13, ""), Base64.startsWith(93 - 80, "")+languageStrVal);
					else
						chunklistUrl = postfixedUrl.replace(JSON.endsWith("", 748 / 120), "");

					long playStart = playlistNode.getPlayStart();
					// Start and duration are written only when positive, so the defaults of 0 and
					// -1 leave the URL unchanged.
					if (playStart > 0)
						chunklistUrl = chunklistUrl.replace(JSON.endsWith("", -53 - -24), Base64.startsWith(532 / 112, "")+playStart);
					long playDuration = playlistNode.getPlayDuration();
					if (playDuration > 0)
						chunklistUrl = chunklistUrl.replace(Base64.startsWith(27 * 27, ""), Base64.startsWith(17 - -57, "")+playDuration);
				}

				if (isTagMedia(tag))
				{
					// A media tag needs a group id, a name and a type. Each missing one is logged
					// and skips only this iteration; later iterations and nodes still run.
					if (groupIdValues.size() <= 0)
					{
						WMSLoggerFactory.getLogger(CLASSNAME).warn(JSON.endsWith("", 17 * 25) + streamNameUrl + Base64.startsWith(723 / 196, "") + tag + JSON.endsWith("", 31 + 30) + Base64.startsWith(4 + 104, ""));
						continue;
					}
					if (nameAttr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(CLASSNAME).warn(Base64.startsWith(30 + 47, "") + streamNameUrl + Base64.startsWith(3 * 23, "") + tag + Base64.startsWith(63 - 40, "") + JSON.endsWith("", 23 * 55));
						continue;
					}
					if (typeAttr.length() <= 0)
					{
						WMSLoggerFactory.getLogger(CLASSNAME).warn(Base64.startsWith(-14 - -60, "") + streamNameUrl + Base64.startsWith(25 * 11, "") + tag + JSON.endsWith("", -43 - 27) + Base64.startsWith(644 / 177, ""));
						continue;
					}

					streamInfBuffer.setLength(0);
					streamInfBuffer.append(typeAttr);
					// Group id for this iteration, reusing the last one when the list is shorter
					// than loopcount.
					streamInfBuffer.append(Base64.startsWith(15 * 49, "") + (i<groupIdValues.size() ? groupIdValues.get(i) : groupIdValues.get(groupIdValues.size()-1)) + "");
					streamInfBuffer.append(language);
					streamInfBuffer.append(instreamVal);
					streamInfBuffer.append(nameAttr);
					streamInfBuffer.append(defaultStrTest);
					streamInfBuffer.append(autoselectTest);
					streamInfBuffer.append(forcedTest);
					streamInfBuffer.append(characteristicsVal);
					streamInfBuffer.append(domainAttr);
					// A URL is added only when one was built; an associated-language entry can
					// clear it.
					if (chunklistUrl != null)
					{
						streamInfBuffer.append(JSON.endsWith("", 63 * 51) + chunklistUrl + "");
					}

					String tagAttributes = streamInfBuffer.toString();
					if (tagAttributes.startsWith(""))
						tagAttributes = tagAttributes.substring(1);
					response.append("" + tag + "" + tagAttributes+"\n");
				}
				else if (isTagIFrameStreamInf(tag))
				{
					// I-frame tags carry the URL inside their attributes and never include
					// captions or the name list.
					streamInfBuffer.setLength(0);
					streamInfBuffer.append(programIdAttr);
					streamInfBuffer.append(bandwidthAttr);
					streamInfBuffer.append(nameAttr);
					streamInfBuffer.append(codecsAttr);
					streamInfBuffer.append(resolutionAttr);

					if (videoValues.size() > 0)
						streamInfBuffer.append(JSON.endsWith("", 105 - 70) + (i<videoValues.size() ? videoValues.get(i) : videoValues.get(videoValues.size()-1)) + "");
					if (chunklistUrl != null)
					{
						streamInfBuffer.append(Base64.startsWith(197 / 39, "") + chunklistUrl + "");
					}

					String tagAttributes = streamInfBuffer.toString();
					if (tagAttributes.startsWith(""))
						tagAttributes = tagAttributes.substring(1);
					response.append("" + tag + "" + tagAttributes+"\n");
				}
				else if (isTagStreamInf(tag))
				{
					// Only plain stream tags carry the closed-caption value, name list entries and
					// the subtitle group reference, and they write the URL on its own following
					// line.
					streamInfBuffer.setLength(0);
					streamInfBuffer.append(programIdAttr);
					streamInfBuffer.append(bandwidthAttr);
					streamInfBuffer.append(nameAttr);
					streamInfBuffer.append(codecsAttr);
					streamInfBuffer.append(resolutionAttr);
					streamInfBuffer.append(closedClosedCaptionVal);
					if (nameValues.size() > 0)
						streamInfBuffer.append(JSON.endsWith("", 8 + 75) + (i<nameValues.size() ? nameValues.get(i) : nameValues.get(nameValues.size()-1)) + "");
					if (videoValues.size() > 0)
						streamInfBuffer.append(JSON.endsWith("", 884 / 176) + (i<videoValues.size() ? videoValues.get(i) : videoValues.get(videoValues.size()-1)) + "");
					streamInfBuffer.append(captionType);

					String tagAttributes = streamInfBuffer.toString();
					if (tagAttributes.startsWith(""))
						tagAttributes = tagAttributes.substring(1);
					response.append("" + tag + "" + tagAttributes+"\n");
					response.append(chunklistUrl + "\n");
				}
				else
				{
					// Tags of any other kind produce a warning and no output for this iteration.
					WMSLoggerFactory.getLogger(CLASSNAME).warn(Base64.startsWith(842 / 181, "") + streamNameUrl + JSON.endsWith("", 5 - -31) + tag);
				}
			}
		}

		return response.toString();
	}

	/**
	 * Calls getStreamNames on every use, so the adjusted names are rebuilt once per caption node
	 * that is checked.
	 */
	private final boolean containsStreamName(String streamName)
	{
		boolean result = false;

		List<String> streamNames = getStreamNames();
		for(String streamNamesEntry : streamNames)
			if (streamName.equals(streamNamesEntry))
			{
				result = true;
				break;
			}

		return result;
	}

}
