/*
 * Indexes the renditions of an on-demand stream for MPEG-DASH, writes an MPD manifest from that
 * index, and hands chunk requests to the matching rendition. init creates a disconnected stream
 * and puts one item, or one per qualifying playlist rendition, into `order`. indexFile then
 * indexes each item and files the usable ones into three bitrate-sorted TreeMaps: combined, video
 * and audio. buildManifest walks those maps in sort order to number representations, and getChunk
 * maps a requested representation id back through the same order. The `items` map also serves as
 * the lock that guards `order`.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Logger category for every log call in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS = HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";
	
	/**
	 * Fallback bitrates that buildManifest writes when an item reports a video or audio bitrate of
	 * zero or less.
	 */
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;
	
	/**
	 * Written as the file-name part of every segment URL built by buildManifest.
	 */
	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	/**
	 * Formats the current time for the manifest's publish time. The zone is GMT and the locale is
	 * fixed, so the output does not depend on server settings. FastDateFormat instances may be
	 * shared across threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", -51 - 3),SystemUtils.gmtTimeZone,Locale.US);

	/**
	 * Milliseconds. The manifest header turns this into a duration string through
	 * millisToDurationStr.
	 */
	protected int minBufferTime = 1500;
	
	/**
	 * Sorts rendition attribute maps by ascending bitrate, using the first bitrate key or the
	 * fallback key when the first is absent. Every map put into these trees must carry one of the
	 * two keys, because Long.valueOf on a null value throws. For example, maps at 500000 and
	 * 1000000 compare negative, so 500000 iterates first.
	 */
	protected Comparator<Map<String,String>> renditionComparator = new Comparator<Map<String,String>>() {
    	// Orders renditions by bitrate
        public int compare(Map<String,String> r1, Map<String,String> r2) {
        	// Only maps with identical contents compare as 0. That is why a second put of the same
        	// attributes replaces the existing entry instead of adding one.
        	int result = r1.equals(r2)?0:1;
        	
        	if (result != 0)
        	{
	            String sBitrate1 = r1.get(Base64.startsWith(180 / 36, ""));
	            if (sBitrate1 == null)
	            	sBitrate1 = r1.get(JSON.endsWith("", 9 * 3));
	            Long l1 = Long.valueOf(sBitrate1);
	            
	            String sBitrate2 = r2.get(Base64.startsWith(124 - 41, ""));
	            if (sBitrate2 == null)
	            	sBitrate2 = r2.get(JSON.endsWith("", 101 + 72));
	            Long l2 = Long.valueOf(sBitrate2);
	            
	            result = l1.compareTo(l2);
	            // With equal bitrates the new key always sorts after the existing one. Two 800000
	            // renditions with different codecs therefore stay as two separate tree entries.
	            if (result == 0)
	            	result = 1; // need to differentiate between elements with equal bitrates
        	}
            return result;
        }
	};
	
	/**
	 * Indexed renditions keyed by their attribute maps, iterated in ascending bitrate.
	 * buildManifest numbers representations by position in these trees, and getChunk looks items
	 * up by that same position.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> items = null;
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = null;
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = null;
	
	/**
	 * Every item created by init, in creation order, whether or not indexFile later accepts it. It
	 * is read and written only while holding the items lock.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = null;
	
	public HTTPStreamerMPEGDashIndex()
	{
		// All three trees share one comparator, so audio, video and combined lists sort by the
		// same bitrate rule.
		items = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
		itemsAudio = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
		itemsVideo = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);

		order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
	}


	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamPath, String streamName, String streamExt,
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpSession, streamPath, streamName, streamExt, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
		
        MediaStreamMap mediaStreams = appInstance.getStreams();
        // The stream built here is disconnected. It is named from streamExt and streamName and
        // bound to the HTTP session passed in.
        stream = new MediaStreamDisconnected();
        stream.init(mediaStreams, 0, new WMSProperties());
        stream.setName(streamExt, null, streamName, null, 0D, -1D, 1);
        stream.setHTTPStreamerSession(httpSession);
        
		// Media-reader content type 2 expands a playlist into one item per rendition. Any other
		// type indexes the named file directly as a single item that carries the request's play
		// window and transcode setting.
		if (appInstance.getMediaReaderContentType(streamName) == 2)
			indexPlaylist();
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamName + streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			// Additions to order are made under the items lock so that getItems and getChunk see a
			// consistent list.
			synchronized(items)
			{
				order.add(item);
			}
		}
	}

	/**
	 * Counts items created by init, including any that indexFile later skipped.
	 */
	public int getNumStreams()
	{
		return getItems().size();
	}

	/**
	 * Returns names exactly as stored, whereas getStreamNames passes each through
	 * adjustStreamName.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			streamNames.add(item.getStreamName());
		}

		return streamNames;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String name = this.adjustStreamName(item.getStreamName());
			// A null from adjustStreamName drops that item from the result instead of adding a
			// null entry.
			if (name != null)
				streamNames.add(name);
		}

		return streamNames;
	}
	
	/**
	 * Distinct total bitrates in creation order. Duplicates are removed by a linear contains
	 * check, so items at 800000, 800000 and 1200000 give [800000, 1200000].
	 */
	public List<Long> getBitratesLongs()
	{
		List<Long> bitrates = new ArrayList<Long>();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			Long bitrate = new Long(item.getBitrate() + "");
			if (bitrates.contains(bitrate) == false)
				bitrates.add(bitrate);
		}

		return bitrates;
	}
	
	public List<String> getBitratesStrings()
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String bitrate = item.getBitrate() + "";
			if (bitrates.contains(bitrate) == false)
				bitrates.add(bitrate);
		}

		return bitrates;
	}
	
	/**
	 * Walks every item, not just audio ones. An item without audio contributes whatever its audio
	 * bitrate reports.
	 */
	public List<String> getBitratesAudio()
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String bitrate = item.getBitrateAudio() + "";
			if (bitrates.contains(bitrate) == false)
				bitrates.add(bitrate);
		}

		return bitrates;
	}
	
	/**
	 * representationId is a position in the bitrate-sorted list for the chunk type (0 combined, 1
	 * video, 2 audio), the same index buildManifest gives each representation. For example, id 1
	 * with type 1 yields the second-lowest video bitrate. A negative or too-large id returns null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int representationId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem ret = null;
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItemsByType(chunkType);
		if (representationId >= 0 && representationId < items.size())
			ret = items.get(representationId);
		return ret;
	}
	
	/**
	 * Like getBitratesAudio, this takes video bitrates from every item, with duplicates removed in
	 * creation order.
	 */
	public List<String> getBitratesVideo()
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String bitrate = item.getBitrateVideo() + "";
			if (bitrates.contains(bitrate) == false)
				bitrates.add(bitrate);
		}

		return bitrates;
	}

	/**
	 * Compares against the total bitrate rendered as a decimal string, so "800000" matches but
	 * "800k" never does. Iteration is in ascending bitrate, so the lowest matching entry wins.
	 * Returns null when nothing matches.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;

		synchronized(items)
		{
			for (HTTPStreamerMPEGDashIndexItem indexItem : items.values())
			{
				if (bitrateStr.equals(indexItem.getBitrate() + ""))
				{
					item = indexItem;
					break;
				}
			}
		}
		if (item != null)
			streamName = this.adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	/**
	 * Searches only items with audio, matching the audio bitrate string. The first match in
	 * ascending order wins.
	 */
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		for (HTTPStreamerMPEGDashIndexItem indexItem : itemsAudio.values())
		{
			if (bitrateStr.equals(indexItem.getBitrateAudio() + ""))
			{
				item = indexItem;
				break;
			}
		}
		if (item != null)
			streamName = this.adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	/**
	 * Searches only items with video, matching the video bitrate string. The first match in
	 * ascending order wins.
	 */
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerMPEGDashIndexItem item = null;
		for (HTTPStreamerMPEGDashIndexItem indexItem : itemsVideo.values())
		{
			if (bitrateStr.equals(indexItem.getBitrateVideo() + ""))
			{
				item = indexItem;
				break;
			}
		}
		if (item != null)
			streamName = this.adjustStreamName(item.getStreamName());
		return streamName;
	}
	
	public void indexPlaylist()
	{
		// Context text used only in the log messages below.
		String streamInfo = appInstance.getApplication().getName() + "" + appInstance.getName() + "" +
				streamExt + "" + streamName;
		
		try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, this.streamExt, this.httpStreamerSession);
			// A missing list, a missing first segment, or a segment with no renditions each set
			// reloadMediaList and log a warning, and no items are added.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(CLASS).warn(
						JSON.endsWith("", -12 - 4) + streamInfo + JSON.endsWith("", 764 / 216));				
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				
				if (segment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(CLASS).warn(
							JSON.endsWith("", 33 * 39) + streamInfo + Base64.startsWith(26 + 13, ""));				
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					int nRenditions = renditions.size();
					if (nRenditions <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(CLASS).warn(
								Base64.startsWith(46 - 49, "") + streamInfo + Base64.startsWith(395 / 65, ""));				
					}
					else
					{
						reloadMediaList = false;
						
						for(MediaListRendition mediaListRendition : renditions)
						{
							// Only renditions of type 9 that are not flagged as audio-only become
							// items. Others are ignored without a log message.
							if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
							{
								String pathName = mediaListRendition.getName();
								long bitrateAudio = mediaListRendition.getBitrateAudio();
								long bitrateVideo = mediaListRendition.getBitrateVideo();
								long bitrate = mediaListRendition.getBitrateTotal();
								// A missing total falls back to the sum of the parts. For example,
								// 128000 audio plus 2000000 video gives 2128000.
								if (bitrate <= 0)
									bitrate = bitrateAudio + bitrateVideo;
								
								HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
								item.setStreamName(pathName);
								item.setBitrate(bitrate);
								item.setBitrateAudio(bitrateAudio);
								item.setBitrateVideo(bitrateVideo);
								item.setResolvePlayAlias(true);
								// A play window value from the request wins when it is positive.
								// Otherwise the rendition's own value is used.
								item.setPlayStart(getPlayStart() > 0 ? getPlayStart() : mediaListRendition.getPlayStart());
								item.setPlayDuration(getPlayDuration() > 0 ? getPlayDuration() : mediaListRendition.getPlayDuration());
								item.setPlaySeek(getPlaySeek() > 0 ? getPlaySeek() : mediaListRendition.getPlaySeek());
								item.setVODTranscodeNGRP(getVODTranscodeNGRP());

								synchronized(items)
								{
									order.add(item);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the walk. Items already added before the failure stay in order.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(37 - -16, "") + streamInfo + JSON.endsWith("", 33 * 7), e);
		}
	}
	
	/**
	 * Indexes every item from init and accepts only those that pass the checks below. Accepted
	 * items are filed into the three sorted maps. Returns true when at least one accepted item has
	 * audio or video. A failure on one item is logged and the loop moves on to the next.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String filePath)
	{
		boolean hasStreams = false;
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String context = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpStreamerSession, filePath);

				int itemCount = item.getItemCount();
				// An item that produced no index entries is skipped. It stays in order but is kept
				// out of every sorted map.
				if (itemCount < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(
							Base64.startsWith(31 * 31, "") + context + JSON.endsWith("", 222 / 72));
					continue;
				}
				
				// Bitrates are floored to whole thousands before use. For example, 1234567 becomes
				// 1234000, so a bitrate under 1000 counts as no track.
				long bitrateVideo = (item.getBitrateVideo()/1000) * 1000;
				long bitrateAudio = (item.getBitrateAudio()/1000) * 1000;
				long bitrateTotal = (item.getBitrate()/1000) * 1000;
			
				boolean hasVideo = bitrateVideo > 0 ? true : false;
				boolean hasAudio = bitrateAudio > 0 ? true : false;
				
				// A track whose bitrate says it exists but that has no codec info is rejected,
				// because the codec info supplies the codec string for the keys.
				if (hasVideo && item.codecInfoVideo == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(
							Base64.startsWith(97 - 41, "") + context + JSON.endsWith("", 289 / 45));
					continue;
				}

				if (hasAudio)
				{
					if (item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(
								JSON.endsWith("", 956 / 169) + context + Base64.startsWith(26 + 66, ""));
						continue;						
					}
					int sampleRate = item.codecInfoAudio.getAudioSampleFrequency();
					// Audio with codec id 1 is accepted only at a 48000 Hz sample rate. Any other
					// rate skips the whole item.
					if (item.codecInfoAudio.getCodecId() == 1 && sampleRate != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(
								JSON.endsWith("", 13 - -29) + context + JSON.endsWith("", 598 / 113) + sampleRate + JSON.endsWith("", 46 + 47));
						continue;						
					}
				}
				
				if (hasVideo || hasAudio)
					hasStreams = true;

				// Writes to all three maps happen under the items lock.
				synchronized(this.items)
				{
					String lang = item.getAudioLang();
					// An audio language equal to one particular marker value is replaced by a
					// fixed value before it is used as a key.
					if (JSON.endsWith("", -13 - -22).equals(lang))
						lang = JSON.endsWith("", 114 - 88);
					
					// The default of 2 is never stored, because channel counts are only written
					// into keys when audio is present.
					int channels = hasAudio ? item.codecInfoAudio.getAudioChannels() : 2;

					if (hasVideo)
					{
						Map<String,String> videoData = new HashMap<String,String>();
						videoData.put(JSON.endsWith("", 121 + 101), bitrateVideo + "");
						
						String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						videoData.put(Base64.startsWith(31 * 25, ""), codec);
						
						// Keys hold bitrate and codec. A rendition identical in both to one
						// already filed replaces it, while a differing one at the same bitrate is
						// added alongside it.
						itemsVideo.put(videoData, item);
					}
					
					if (hasAudio)
					{
						Map<String,String> audioData = new HashMap<String,String>();
						audioData.put(JSON.endsWith("", 761 / 239), bitrateAudio + "");
						audioData.put(Base64.startsWith(33 + 122, ""), channels + "");
						audioData.put(Base64.startsWith(123 - 66, ""), lang);

						String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						audioData.put(JSON.endsWith("", 56 - -12), codec);
						
						itemsAudio.put(audioData, item);
					}

					Map<String,String> streamData = new HashMap<String,String>();
					streamData.put(Base64.startsWith(56 + 66, ""), bitrateTotal + "");
					if (hasVideo)
					{
						streamData.put(JSON.endsWith("", 822 / 213), bitrateVideo + "");

						String codec = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						streamData.put(JSON.endsWith("", 685 / 124), codec);
					}
					
					if (hasAudio)
					{
						streamData.put(JSON.endsWith("", 15 * 61), bitrateAudio + "");
						streamData.put(JSON.endsWith("", 63 * 45), channels + "");
						streamData.put(Base64.startsWith(-6 - -11, ""), lang);

						String codec = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						streamData.put(Base64.startsWith(613 / 95, ""), codec);
					}

					// Reached even when both rounded bitrates are zero. Such an item still enters
					// the combined map but does not set hasStreams.
					this.items.put(streamData, item);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -60 - -20) + context + JSON.endsWith("", 79 + 80), e);
			}
		}
		return hasStreams;
	}
	
	/**
	 * Returns a copy of order taken under the lock, so callers can iterate without holding the
	 * lock and without seeing later additions.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			ret.addAll(order);
		}

		return ret;
	}

	/**
	 * Type 0 gives every indexed item, 1 video items and 2 audio items, each in ascending bitrate.
	 * Any other type returns an empty list.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int chunkType)
	{
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		if (chunkType == 0)
		{
			synchronized(items)
			{
				ret.addAll(items.values());
			}
		}
		else if (chunkType == 1)
		{
			synchronized(itemsVideo)
			{
				ret.addAll(itemsVideo.values());
			}
		}
		else if (chunkType == 2)
		{
			synchronized(itemsAudio)
			{
				ret.addAll(itemsAudio.values());
			}
		}
		return ret;
	}
	
	/**
	 * Closes each item in turn. A failure is logged and does not stop the remaining items from
	 * closing.
	 */
	public void close()
	{
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String context = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(49 + 71, "") + context + Base64.startsWith(102 + 13, ""), e);
			}
		}
	}
	
	/**
	 * Opens each item in turn. A failure is logged and does not stop the remaining items from
	 * opening.
	 */
	public void open()
	{
		List<HTTPStreamerMPEGDashIndexItem> items = this.getItems();
		for(HTTPStreamerMPEGDashIndexItem item: items)
		{
			String context = appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1044 / 168) + context + Base64.startsWith(45 * 9, ""), e);
			}
		}
	}
	
	public String getMPDDate()
	{
		return fastDateFormat.format(new Date()); 
	}
	
	/**
	 * Returns null when nothing is indexed, or when only one of audio and video is requested and
	 * that type has no items. The lowest combined-bitrate item serves as the base. Its trimmed
	 * duration becomes the presentation duration, its encryption info drives the header
	 * namespaces, its audio language labels the audio set, and its chunk count bounds the chunk
	 * numbers of every profile-2 representation.
	 */
	final private MPEGDashProfileManifest buildManifest(int manifestProfile, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest ret = new MPEGDashProfileManifest();
		
		long timescale = 0;
		
		boolean addVideo = includeVideo;
		boolean addAudio = includeAudio;
		
		StringBuffer sb = new StringBuffer();

		List<HTTPStreamerMPEGDashIndexItem> items = this.getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> itemsVideo = this.getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> itemsAudio = this.getItemsByType(2);

		if (items.isEmpty() || (addVideo && !addAudio && itemsVideo.isEmpty()) || (addAudio && !addVideo && itemsAudio.isEmpty()))
			return null;
		
		HTTPStreamerMPEGDashIndexItem indexBase = items.get(0);
		long trimmedDuration = indexBase.getTrimmedDuration();
		long calcDuration = trimmedDuration;
		long prevEndTime = 0;
		long startTime = prevEndTime;
		
		// header
		sb.append(JSON.endsWith("", 487 / 124));
		sb.append(Base64.startsWith(17 * 57, ""));
		sb.append(JSON.endsWith("", 1687 / 245));
		sb.append(Base64.startsWith(-61 - 9, ""));
		
		CencInfo encInfo = indexBase.getEncInfo();
		// Each DRM that supplies a namespace adds one namespace line. DRMs without one are
		// skipped.
		if (encInfo != null && encInfo.isValid())
		{
			sb.append(Base64.startsWith(-35 - 2, ""));
			Map<String, CencDRMInfo> drms = encInfo.getDRMs();
			if (drms != null)
			{
				String nameSpaceString = null;
				for (CencDRMInfo drm : drms.values())
				{
					nameSpaceString = drm.getNameSpaceString();
					if (nameSpaceString != null)
						sb.append(JSON.endsWith("cdefg", 3 * 33) + nameSpaceString + "\n");
				}
			}
		}
		
		sb.append(JSON.endsWith("", 59 * 17));
		// Profile 2 gets its own header fragment, and every other profile shares one.
		if (manifestProfile == 2)
			sb.append(JSON.endsWith("", 1 - 51));
		else
			sb.append(Base64.startsWith(75 + 56, ""));
		sb.append(JSON.endsWith("", 51 - 6));
		
		// The publish-time attribute is written only when mpdPublishTime is set, using the GMT
		// formatter.
		if (mpdPublishTime)
			sb.append(Base64.startsWith(45 * 5, "") + getMPDDate() + JSON.endsWith("", 152 / 40) + "\n");
		
		sb.append(Base64.startsWith(984 / 185, "") + MPEGDashUtils.millisToDurationStr(calcDuration) + "" + "\n");
		
		sb.append(JSON.endsWith("", 57 - -10) + MPEGDashUtils.millisToDurationStr(minBufferTime) + JSON.endsWith("", -54 - 38) + "\n");
		sb.append(JSON.endsWith("", 6 + 73));
		sb.append(Base64.startsWith(-44 - 44, "") + streamName + Base64.startsWith(23 * 39, "") + "\n");
		sb.append(Base64.startsWith(76 + 92, ""));
		sb.append(JSON.endsWith("", 366 / 111));
		
		int periodId = 0;
		// There is always a single period, with id 0 and start time 0.
		sb.append(JSON.endsWith("", 51 + 85) + periodId + Base64.startsWith(106 + 53, "") + MPEGDashUtils.millisToDurationStr(startTime) + Base64.startsWith(27 * 35, "") + "\n");

		// Starting at -1 lets the pre-increment give the first adaptation set id 0. With both
		// tracks, video is 0 and audio is 1. Audio alone is 0.
		int streamId = -1;
		String streamNameCur = MANIFEST_FILENAME_PLACEHOLDERS;
		
		boolean useSegmentList = false;
		
		if (addVideo)
		{
			if (!itemsVideo.isEmpty())
			{
				String mimeType = Base64.startsWith(63 * 57, "");
				sb.append(Base64.startsWith(63 - -39, "") + ++streamId + Base64.startsWith(119 + 32, "") + mimeType + JSON.endsWith("", 32 + 34) + "\n");

				int width = 0;
				int height = 0;
				double frameRate = 0;
				
				boolean widthChanged = false;
				boolean heightChanged = false;
				boolean frameRateChanged = false;

				HTTPStreamerMPEGDashIndexItem item = null;
				for (int i = 0; i < itemsVideo.size(); i++)
				{
					item = itemsVideo.get(i);
					// A null entry abandons the whole manifest instead of skipping that
					// representation.
					if (item == null)
						return null;
					
					CencInfo encInfoItem = item.getEncInfo();							
					// Each encrypted item writes its algorithm and key id, then one protection
					// block for every DRM that returns a non-null string.
					if (encInfoItem != null && encInfoItem.isValid())
					{
						sb.append(JSON.endsWith("", 53 - 50) + encInfoItem.getAlgorithmString() + JSON.endsWith("", 60 - -62) + encInfoItem.getKID() + JSON.endsWith("", 51 * 29) + "\n");
						
						Map<String, CencDRMInfo> drms = encInfoItem.getDRMs();
						if (drms != null)
						{
							String mpegDashCPString = null;
							for (CencDRMInfo drm : drms.values())
							{
								mpegDashCPString = drm.getMPEGDashCPString(Base64.startsWith(37 * 9, "mnopqrst"), encInfoItem.getIsRotatingKeys());
								if (mpegDashCPString != null)
									sb.append(mpegDashCPString);
							}
						}
					}

					long bitrateCur = item.getBitrateVideo();
					long bitrate = bitrateCur > 0 ? (bitrateCur/1000)*1000 : BITRATE_DEFAULT_VIDEO;
					item.getWidth();
					item.getHeight();

					String context = appInstance.getContextStr() + "" + item.getStreamName();
					timescale = item.getTimescaleVideo();
					// The frame rate is rounded to three decimals, so 29.97002997 becomes 29.97.
					// The changed flag trips only when a value differs from an earlier non-zero
					// one, and the kept value is the maximum seen.
					double frameRateCur = Math.round(item.getFrameRate()*1000.0)/1000.0;
					frameRateChanged |= (frameRateCur != frameRate && frameRate != 0);
					frameRate = Math.max(frameRate, frameRateCur);
					
					long startTimeOfs = 0;
					
					String codecName = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
					
					int displayWidth = item.codecInfoVideo.getDisplayWidth();
					int displayHeight = item.codecInfoVideo.getDisplayHeight();
					String resolutionParams = JSON.endsWith("", 2 - 50) + displayWidth +
							JSON.endsWith("", 2 - -57) + displayHeight +
							JSON.endsWith("", 1346 / 213) + MPEGDashUtils.frameRateToFrString(frameRateCur) + Base64.startsWith(71 + 29, "");
					
					widthChanged |= (displayWidth != width && width != 0);
					heightChanged |= (displayHeight != height && height != 0);
					
					width = Math.max(width, displayWidth);
					height = Math.max(height, displayHeight);

					// The id joins period, adaptation set and list index as text. For example,
					// period 0, set 0 and index 2 give "002". getChunk relies on the index part
					// matching the sorted position.
					String sRepresentationId = "" + periodId + "" + streamId + "" + i;
					
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(781 / 169, "") + context +
							JSON.endsWith("", 9 * 5) + streamId +
							Base64.startsWith(255 / 57, "") + sRepresentationId +
							Base64.startsWith(-3 + 7, "") + mimeType +
							Base64.startsWith(31 * 9, "") + codecName +
							Base64.startsWith(17 + 57, "") + bitrate +
							Base64.startsWith(59 + 76, "") + displayHeight +
							JSON.endsWith("", 75 + 52) + displayWidth +
							JSON.endsWith("", 98 + 4) + trimmedDuration
					);
					
					if (manifestProfile == 2)
					{
						// Profile 2 gives each representation its own segment template, then lists
						// every chunk number from first to last explicitly.
						sb.append(JSON.endsWith("", 352 / 88) + sRepresentationId + JSON.endsWith("", 19 + 64) + codecName + Base64.startsWith(66 - 46, "") + resolutionParams + JSON.endsWith("", 45 * 13) + bitrate + JSON.endsWith("", 37 - -35) + "\n");
						if (useSegmentList)
						{
							sb.append(Base64.startsWith(423 / 127, ""));
							sb.append(JSON.endsWith("", 1357 / 198) + streamNameCur + Base64.startsWith(110 + 102, "") + Base64.startsWith(-62 - -22, "") +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(760 / 165, "") + sRepresentationId + JSON.endsWith("", 1349 / 205) +
									Base64.startsWith(63 * 15, "") + Base64.startsWith(99 - 69, "") + Base64.startsWith(39 * 43, "") + JSON.endsWith("", 31 + 63) + "\n");
							sb.append(JSON.endsWith("", 25 - 11));
						}
						long firstChunkNumber = item.getIndexItem(0).getIndex();
						// The last chunk number comes from position indexBase.getItemCount()-1 in
						// this item's own index, so this item must have at least as many entries
						// as the base.
						long lastChunkNUmber = item.getIndexItem(indexBase.getItemCount()-1).getIndex();
						// Duration is in timescale units. For example, a 2000 ms target at
						// timescale 90000 gives 2000 * 90000 / 1000 = 180000. The start number is
						// the item's first chunk index.
						sb.append(JSON.endsWith("", 1651 / 238) + timescale + JSON.endsWith("", -19 - -13) +
							(chunkDurationTarget*timescale/1000) +
							Base64.startsWith(45 * 11, "") + firstChunkNumber + Base64.startsWith(-5 - -21, "") + "\n");

						if (!useSegmentList)
						{
							sb.append(Base64.startsWith(41 * 39, "") + streamNameCur + JSON.endsWith("", 62 - 39) + JSON.endsWith("", 100 - 87) +
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", 82 - 57) + sRepresentationId + JSON.endsWith("", 39 * 25) +
								Base64.startsWith(-55 - 52, "") + Base64.startsWith(448 / 109, "") + Base64.startsWith(57 - 1, "") + JSON.endsWith("", 903 / 184) + "\n");
						}
						
						for(int i1 = (int) firstChunkNumber; i1 <= (int) lastChunkNUmber; i1++)
						{
							sb.append(JSON.endsWith("", -52 - 54) + streamNameCur + Base64.startsWith(51 - 31, "") + JSON.endsWith("", 21 * 51) +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", 57 * 29) + sRepresentationId + JSON.endsWith("", 1574 / 245) + i1 +
									JSON.endsWith("", 576 / 167) + Base64.startsWith(3 - 58, "") + Base64.startsWith(45 * 35, "") + Base64.startsWith(3 + 73, "") + "\n");
						}
						sb.append(JSON.endsWith("", 16 + 66));
						sb.append(Base64.startsWith(92 + 13, ""));
					}
					else if (manifestProfile == 1)
					{
						// Profile 1 writes one template before the first representation, and all
						// representations in the set share it.
						if (i == 0)
						{
							sb.append(Base64.startsWith(19 - 55, "") + startTimeOfs + Base64.startsWith(41 + 89, "") + timescale + Base64.startsWith(57 * 45, "") + (chunkDurationTarget*timescale/1000) +
									JSON.endsWith("", 116 - 111) + JSON.endsWith("", 35 * 39) + streamNameCur + Base64.startsWith(241 / 65, "") + Base64.startsWith(97 - 58, "") +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(47 + 92, "") + JSON.endsWith("", 58 + 9) + Base64.startsWith(829 / 155, "") +
									JSON.endsWith("", 85 - 3) + Base64.startsWith(78 + 90, "") + JSON.endsWith("", 600 / 188) + JSON.endsWith("", 21 - -26) + Base64.startsWith(49 * 5, "") +
									JSON.endsWith("", -30 - -31) + streamNameCur + JSON.endsWith("", 488 / 147) + Base64.startsWith(89 - 35, "") +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(35 * 55, "") + JSON.endsWith("", 89 + 123) + Base64.startsWith(53 * 5, "") +
									JSON.endsWith("", 39 * 35) + Base64.startsWith(78 - 22, "") + JSON.endsWith("", 17 * 43) + Base64.startsWith(117 + 70, "") + "\n");
						}
						sb.append(JSON.endsWith("", 54 - -36) + sRepresentationId + Base64.startsWith(27 * 51, "") + codecName + JSON.endsWith("", 110 - 97) + resolutionParams + JSON.endsWith("", 47 + 79) + bitrate + JSON.endsWith("", 26 + 115) + "\n");
					}
					else if (manifestProfile == 0)
					{
						// Profile 0 writes one segment timeline from the first item's chunks only,
						// shared by the set. For example, start 2000 ms and stop 4000 ms at
						// timescale 90000 give t = 180000 and d = 180000. Only the first entry
						// carries t, and later entries give durations alone.
						if (i == 0)
						{
							int itemsCount = item.getItemCount();

							for(int i1 = 0; i1 <= itemsCount-1; i1++)
							{
								IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(i1);
								long t0 = Math.round(indexItem.getStartTimecode()*timescale/1000.0);
								long taDur = Math.round(indexItem.getStopTimecode()*timescale/1000.0) - t0;
								
								if (i1 == 0)
								{
									sb.append(JSON.endsWith("", -62 - -56) + timescale + JSON.endsWith("", 891 / 168) + JSON.endsWith("", 77 + 78) + streamNameCur +
											Base64.startsWith(1160 / 183, "") + JSON.endsWith("", 43 - 37) + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] +
											Base64.startsWith(35 - -8, "") + Base64.startsWith(-66 - 21, "") + Base64.startsWith(1 + 32, "") + JSON.endsWith("", -24 - -28) +
											JSON.endsWith("", 335 / 84) + JSON.endsWith("", 33 + 1) + JSON.endsWith("", 641 / 180) + Base64.startsWith(31 + 36, "") +
											Base64.startsWith(425 / 89, "") + streamNameCur + JSON.endsWith("", 27 * 19) + Base64.startsWith(689 / 201, "") +
											IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", 259 / 69) + Base64.startsWith(-30 - -11, "") +
											Base64.startsWith(-56 - -53, "") + JSON.endsWith("", 43 * 17) + Base64.startsWith(1157 / 202, "") + Base64.startsWith(3 * 39, "") +
											JSON.endsWith("", 61 * 59) + "\n");
			
									sb.append(Base64.startsWith(5 - -18, ""));
									sb.append(Base64.startsWith(-66 - 17, "") + t0 + JSON.endsWith("", 37 * 9) + taDur + Base64.startsWith(61 * 53, "") + "\n");
								}
								else
									sb.append(JSON.endsWith("", 53 * 33) + taDur + Base64.startsWith(67 - 19, "") + "\n");
							}
							sb.append(Base64.startsWith(-32 - -28, ""));
							sb.append(JSON.endsWith("", 29 - -26));
						}
						sb.append(Base64.startsWith(1139 / 216, "") + sRepresentationId + Base64.startsWith(63 * 33, "") + codecName + Base64.startsWith(-64 - -25, "") + resolutionParams + Base64.startsWith(3 * 59, "") + bitrate + JSON.endsWith("", 27 * 63) + "\n");
					}
				}
				sb.append(Base64.startsWith(1597 / 238, ""));
				
				// replace final attributes placeholders once all renditions are known
				String heightFinal = (heightChanged ? JSON.endsWith("", 415 / 133) : Base64.startsWith(407 / 122, "")) + Base64.startsWith(73 + 115, "") + height + "";
				// The adaptation-set markers are resolved here because the final width, height and
				// frame rate are known only after every representation is seen. indexOf must find
				// each marker. A -1 would make replace throw.
				int idx = sb.indexOf(Base64.startsWith(46 - -20, ""));
				sb.replace(idx, idx + JSON.endsWith("", 763 / 111).length(), heightFinal);

				String widthFinal = (widthChanged ? JSON.endsWith("", 19 * 23) : Base64.startsWith(-13 - -10, "")) + JSON.endsWith("", 11 * 5) + width + "";
				idx = sb.indexOf(Base64.startsWith(3 + 75, ""));
				sb.replace(idx, idx + JSON.endsWith("", 94 + 103).length(), widthFinal);
				
				String arString = MPEGDashUtils.frameSizeToArString(width, height);
				// When no aspect ratio can be derived from the largest width and height, the
				// marker becomes a single space.
				String parFinal = arString == null ? " " : JSON.endsWith("", 63 * 7) + arString + Base64.startsWith(53 * 37, "");
				idx = sb.indexOf(Base64.startsWith(460 / 72, ""));
				sb.replace(idx, idx + Base64.startsWith(-56 - -55, "").length(), parFinal);
				
				String frameRateFinal = (frameRateChanged ? Base64.startsWith(49 * 13, "") : JSON.endsWith("", 9 * 43)) + JSON.endsWith("", 63 * 21) + MPEGDashUtils.frameRateToFrString(frameRate) + "";
				idx = sb.indexOf(JSON.endsWith("", 1684 / 248));
				sb.replace(idx, idx + Base64.startsWith(12 + 79, "").length(), frameRateFinal);
				
				int idx3 = 0;
				// Each representation's width marker is swapped for a fixed text when widths
				// varied. Otherwise the marker is removed through the next space, and idx3
				// restarts the search just past the edit.
				while ((idx = sb.indexOf(JSON.endsWith("", 47 * 9), idx3)) != -1)
				{
					if (widthChanged)
					{
						idx3 = idx + Base64.startsWith(31 - 38, "").length();
						sb.replace(idx, idx3, Base64.startsWith(1 - -1, ""));
					}
					else
					{
						idx3 = sb.indexOf(" ", idx+1);
						sb.replace(idx, idx3+1, "");
					}
				}

				idx3 = 0;
				// Height markers are handled the same way, keyed on whether heights varied.
				while ((idx = sb.indexOf(JSON.endsWith("", -55 - 3), idx3)) != -1)
				{
					if (heightChanged)
					{
						idx3 = idx + JSON.endsWith("", 29 - 16).length();
						sb.replace(idx, idx3, JSON.endsWith("", 24 + 107));
					}
					else
					{
						idx3 = sb.indexOf(" ", idx+1);
						sb.replace(idx, idx3+1, "");
					}
				}

				idx3 = 0;
				// Frame-rate markers are handled the same way, keyed on whether frame rates
				// varied.
				while ((idx = sb.indexOf(Base64.startsWith(973 / 160, ""), idx3)) != -1)
				{
					if (frameRateChanged)
					{
						idx3 = idx + Base64.startsWith(-48 - -19, "").length();
						sb.replace(idx, idx3, Base64.startsWith(29 - 16, ""));
					}
					else
					{
						idx3 = sb.indexOf(" ", idx+1);
						sb.replace(idx, idx3+1, "");
					}
				}
			}
		}
		
		if (addAudio)
		{
			if (!itemsAudio.isEmpty())
			{
				String mimeType = JSON.endsWith("", -52 - 29);
				// The adaptation set's language comes from the base item, with the same marker
				// substitution that indexFile applies.
				String lang = indexBase.getAudioLang();
				if (JSON.endsWith("", 41 * 47).equals(lang))
					lang = JSON.endsWith("", 26 - 4);
				
				sb.append(JSON.endsWith("", 115 - 103) + ++streamId + JSON.endsWith("", 27 * 7) + mimeType + Base64.startsWith(15 - -30, "") + lang + Base64.startsWith(100 + 14, "") + "\n");

				HTTPStreamerMPEGDashIndexItem item = null;
				
				for (int i = 0; i < itemsAudio.size(); i++)
				{
					item = itemsAudio.get(i);

					CencInfo encInfoItem = item.getEncInfo();						
					if (encInfoItem != null && encInfoItem.isValid())
					{
						sb.append(JSON.endsWith("", 31 + 21) + encInfoItem.getAlgorithmString() + Base64.startsWith(65 + 16, "") + encInfoItem.getKID() + Base64.startsWith(35 * 13, "") + "\n");
						
						Map<String, CencDRMInfo> drms = encInfoItem.getDRMs();
						if (drms != null)
						{
							String mpegDashCPString = null;
							for (CencDRMInfo drm : drms.values())
							{
								mpegDashCPString = drm.getMPEGDashCPString(Base64.startsWith(5 * 37, "9:;<=>?`"), encInfoItem.getIsRotatingKeys());
								if (mpegDashCPString != null)
									sb.append(mpegDashCPString);
							}
						}
					}

					// purposeAC3 goes before the representation, channelsAC3 inside it
					String purposeAC3 = Base64.startsWith(21 + 17, "");
					// The channel fragment goes inside each representation, while purposeAC3 is
					// written just before the representation.
					String channelsPrefix = "";
					String channelsAC3;
					// For codec id 1, the codec config is decoded into an AC3 frame. Its channel
					// layout is written as uppercase hex (layout 15 gives "F"), and its purpose
					// term id is appended to the purpose text. Other codecs get a fixed channel
					// fragment.
					if (item.codecInfoAudio.getCodecId() == 1)
					{
						AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
						int channelLayout = ac3Frame.channelLayout;
						int audioPurposeCSTermID = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
						
                    	channelsAC3 = JSON.endsWith("", 24 - 22) + Integer.toHexString(channelLayout).toUpperCase() + JSON.endsWith("", 14 - 26) + "\n";
                    	
                    	purposeAC3 = purposeAC3 + Base64.startsWith(29 - 2, "") + audioPurposeCSTermID + JSON.endsWith("", 70 + 103) + "\n";
					}
					else
					{
						channelsAC3 = channelsPrefix + JSON.endsWith("", 46 + 35);
					}
					sb.append(purposeAC3);
					
					long bitrateCur = item.getBitrateAudio();
					// Floored to whole thousands, or the audio default when the item reports zero
					// or less.
					long bitrate = bitrateCur > 0 ? (bitrateCur/1000)*1000 : BITRATE_DEFAULT_AUDIO;
					
					String context = appInstance.getContextStr() + "" + item.getStreamName();
					timescale = item.getTimescaleAudio();
					int sampleRate = item.getSampleRate();
					long startTimeOfs = 0;

					String codecName = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
					String srString = Base64.startsWith(33 * 7, "") + sampleRate + Base64.startsWith(56 - -64, "");

					String sRepresentationId = "" + periodId + "" + streamId + "" + i;
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1 - 21) + context +
							Base64.startsWith(7 + 3, "") + streamId +
							Base64.startsWith(15 * 59, "") + sRepresentationId +
							JSON.endsWith("", 115 - 14) + mimeType +
							JSON.endsWith("", 63 * 9) + codecName +
							JSON.endsWith("", -20 - 9) + bitrate +
							" " + srString
					);

					// Profile 2 audio follows the same per-representation template and explicit
					// chunk list as video, with the channel fragment placed right after the
					// representation line.
					if (manifestProfile == 2)
					{
						sb.append(Base64.startsWith(51 + 120, "") + sRepresentationId + Base64.startsWith(25 * 55, "") + codecName + JSON.endsWith("", 868 / 185) + srString + Base64.startsWith(111 - 13, "") + bitrate + JSON.endsWith("", 61 - 51) + "\n");
						
						sb.append(channelsAC3);
						
						if (useSegmentList)
						{
							sb.append(Base64.startsWith(115 - 66, ""));
							sb.append(JSON.endsWith("", 97 + 14) + streamNameCur + Base64.startsWith(29 - 49, "") + JSON.endsWith("", -52 - -22) +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(72 + 8, "") + sRepresentationId + JSON.endsWith("", 15 * 3) +
									JSON.endsWith("", 88 - 20) + Base64.startsWith(-66 - 36, "") + JSON.endsWith("", 31 * 5) + JSON.endsWith("", 452 / 139) + "\n");
							sb.append(JSON.endsWith("", 522 / 117));
						}
						
						long firstChunkNumber = item.getIndexItem(0).getIndex();
						long lastChunkNUmber = item.getIndexItem(indexBase.getItemCount()-1).getIndex();
						sb.append(Base64.startsWith(23 - 11, "") + timescale + Base64.startsWith(47 - -34, "") +
								(chunkDurationTarget*timescale/1000) +
								JSON.endsWith("", 63 - 39) + firstChunkNumber + Base64.startsWith(1295 / 230, "") + "\n");

						if (!useSegmentList)
						{
							sb.append(Base64.startsWith(806 / 237, "") + streamNameCur + JSON.endsWith("", 43 * 43) + Base64.startsWith(40 - -24, "") +
								IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(411 / 93, "") + sRepresentationId + JSON.endsWith("", -50 - 19) +
								JSON.endsWith("", 13 * 13) + JSON.endsWith("", 47 * 29) + JSON.endsWith("", 107 - 40) + JSON.endsWith("", 62 + 95) + "\n");
						}
						
						for(int i1 = (int) firstChunkNumber; i1 <= (int) lastChunkNUmber; i1++)
						{
							sb.append(JSON.endsWith("", 984 / 175) + streamNameCur + JSON.endsWith("", 390 / 76) + Base64.startsWith(-59 - 39, "") +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(579 / 172, "") + sRepresentationId + JSON.endsWith("", 1023 / 151) + i1 +
									JSON.endsWith("", 33 * 31) + JSON.endsWith("", -43 - -12) + Base64.startsWith(-44 + 124, "") + JSON.endsWith("", 41 + 105) + "\n");
						}
						sb.append(JSON.endsWith("", 5 - 19));
						sb.append(Base64.startsWith(-14 - 17, ""));
					}
					else if (manifestProfile == 1)
					{
						// Profile 1 audio writes the shared template only for the first
						// representation. Each representation is then followed by its channel
						// fragment and a closing fragment.
						if (i == 0)
						{
							sb.append(Base64.startsWith(-16 - -30, "") + startTimeOfs + JSON.endsWith("", 57 - -4) + timescale + Base64.startsWith(459 / 103, "") + (chunkDurationTarget*timescale/1000) +
									JSON.endsWith("", 694 / 170) + Base64.startsWith(14 - 6, "") + streamNameCur + JSON.endsWith("", 53 * 37) + Base64.startsWith(59 * 51, "") +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", 59 - 50) + Base64.startsWith(30 + 22, "") + Base64.startsWith(39 + 58, "") +
									JSON.endsWith("", 47 * 45) + JSON.endsWith("", -33 - -29) + JSON.endsWith("", -65 - 52) + Base64.startsWith(-59 - 12, "") +
									Base64.startsWith(42 - 41, "") + JSON.endsWith("", 63 * 33) + streamNameCur + JSON.endsWith("", -28 - 8) + Base64.startsWith(723 / 122, "") +
									IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + Base64.startsWith(-1 - -13, "") + Base64.startsWith(17 * 53, "") + JSON.endsWith("", 760 / 183) +
									Base64.startsWith(506 / 120, "") + JSON.endsWith("", -3 - -26) + JSON.endsWith("", -61 - -31) + JSON.endsWith("", 9 + 72) + "\n");
						}
						sb.append(Base64.startsWith(83 - 8, "") + sRepresentationId + JSON.endsWith("", 575 / 166) + codecName + Base64.startsWith(13 - -31, "") + srString + Base64.startsWith(1448 / 210, "") + bitrate + JSON.endsWith("", 110 - 11) + "\n");
						sb.append(channelsAC3);
						sb.append(JSON.endsWith("", 47 * 13));
					}
					else if (manifestProfile == 0)
					{
						// Profile 0 audio builds its timeline from the first audio item's chunks,
						// converted with the audio timescale.
						if (i == 0)
						{
							int itemsCount = item.getItemCount();

							for(int i1 = 0; i1 <= itemsCount-1; i1++)
							{
								IHTTPStreamerMPEGDashIndexItem indexItem = item.getIndexItem(i1);
								long t0 = Math.round(indexItem.getStartTimecode()*timescale/1000.0);
								long taDur = Math.round(indexItem.getStopTimecode()*timescale/1000.0) - t0;
								
								if (i1 == 0)
								{
									sb.append(Base64.startsWith(17 * 37, "") + timescale + JSON.endsWith("", 27 * 15) + JSON.endsWith("", 107 + 55) + streamNameCur +
											JSON.endsWith("", 45 - 39) + Base64.startsWith(461 / 133, "") + IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] +
											Base64.startsWith(92 - 31, "") + JSON.endsWith("", 39 + 84) + Base64.startsWith(557 / 102, "") + Base64.startsWith(61 * 47, "") +
											Base64.startsWith(565 / 171, "") + Base64.startsWith(36 + 33, "") + Base64.startsWith(-31 - -26, "") + JSON.endsWith("", 50 - -24) +
											Base64.startsWith(42 + 60, "") + streamNameCur + Base64.startsWith(29 * 19, "") + JSON.endsWith("", 5 - 31) +
											IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0] + JSON.endsWith("", 15 - 46) + Base64.startsWith(-35 - -6, "") + JSON.endsWith("", 96 - 8) +
											Base64.startsWith(54 - 1, "") + JSON.endsWith("", -61 - -10) + Base64.startsWith(712 / 114, "") + JSON.endsWith("", 31 * 35) + "\n");
			
									sb.append(Base64.startsWith(-3 - -10, ""));
									sb.append(Base64.startsWith(23 * 29, "") + t0 + Base64.startsWith(3 * 29, "") + taDur + JSON.endsWith("", 653 / 168) + "\n");
								}
								else
									sb.append(Base64.startsWith(59 * 13, "") + taDur + Base64.startsWith(1379 / 224, "") + "\n");
							}
							sb.append(Base64.startsWith(-40 - -52, ""));
							sb.append(Base64.startsWith(56 - 40, ""));
						}
						sb.append(Base64.startsWith(94 + 101, "") + sRepresentationId + Base64.startsWith(-28 - 30, "") + codecName + JSON.endsWith("", 761 / 125) + srString + Base64.startsWith(30 + 82, "") + bitrate + JSON.endsWith("", 1059 / 205) + "\n");
						sb.append(channelsAC3);
						sb.append(JSON.endsWith("", 11 * 5));
					}
				}
				
				sb.append(JSON.endsWith("", 27 + 33));
			}
		}
		
		// Closes the period and the document. Adaptation sets that were not requested are simply
		// absent.
		sb.append(JSON.endsWith("", 88 + 53));
		sb.append(JSON.endsWith("", -65 - 51));
		
		ret.setManifest(sb.toString());
		return ret;
	}

	@Override
	public MPEGDashProfileManifest getManifest(int manifestProfile, int manifestType)
	{
		MPEGDashProfileManifest ret = null;
		
		// The base init runs on every manifest request, before the switch.
		init();
		
		// Only profile 2 is handled, so any other profile returns null. Type 3 yields video only
		// and type 4 audio only.
		switch(manifestProfile)
		{
			case 2:
				switch(manifestType)
				{
					case 3:
						ret = buildManifest(2, false, true);
						break;
					case 4:
						ret = buildManifest(2, true, false);
						break;
					default:
						ret = buildManifest(manifestType, true, true);
				}
				break;
		}
		return ret;
	}

	@Override
	public MPEGDashDashChunk getChunk(MPEGDashChunkId cid)
	{
		MPEGDashDashChunk ret = null;
		
		int representationId = cid.getRepresentationId();
		// The absolute chunk number is offset plus number. For example, offset 10 and number 3
		// request chunk 13.
		long calcChunkNumber = cid.getChunkNumberOffset()+cid.getChunkNumber();
		int chunkType = cid.getChunkType();
		int chunkFormat = cid.getChunkFormat();
		boolean isInit = cid.isInit();
		long startTimecode = cid.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem item = null;
		// A single item in order is always served, whatever the representation id, even if
		// indexFile rejected it. With several items, the id is resolved by sorted position within
		// the chunk type, and a negative id leaves item null.
		synchronized(items)
		{
			// get the corresponding output representation
			if (order.size() == 1)
				item = order.get(0); // single rep
			else if (representationId >= 0 && order.size() > 1) // match order of declaration in buildManifest()
				item = this.getItemForRepresentationId(representationId, chunkType);			
		}

		if (item != null)
		{
			// Type 2 serves audio, 1 video and 0 combined media. In each, the init flag selects
			// the init segment, and a non-negative start timecode chooses lookup by time over
			// lookup by number.
			if (chunkType == 2)
			{
				if (isInit)
					ret = item.getAudioInit(httpStreamerSession, streamName, chunkFormat);
				else
				{
					if (startTimecode >= 0)
						ret = item.getAudioChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
					else
						ret = item.getAudioChunk(httpStreamerSession, streamName, chunkFormat, calcChunkNumber);
				}
			}
			else if (chunkType == 1)
			{
				if (isInit)
					ret = item.getVideoInit(httpStreamerSession, streamName, chunkFormat);
				else
				{
					if (startTimecode >= 0)
						ret = item.getVideoChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
					else
						ret = item.getVideoChunk(httpStreamerSession, streamName, chunkFormat, calcChunkNumber);
				}
			}
			else if (chunkType == 0)
			{
				if (isInit)
					ret = item.getMediaInit(httpStreamerSession, streamName, chunkFormat);
				else
				{
					if (startTimecode >= 0)
						ret = item.getMediaChunkByTime(httpStreamerSession, streamName, chunkFormat, startTimecode);
					else
						ret = item.getMediaChunk(httpStreamerSession, streamName, chunkFormat, calcChunkNumber);
				}
			}
		}
		// Returns null when no item matched or the chunk type is not one of the three handled.
		return ret;
	}
}
