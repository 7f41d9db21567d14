/*
 * Serves a live stream over MPEG-DASH by indexing its renditions, writing the MPD manifest text
 * and handing out init and media chunks. `init` resolves either a single live packetizer or, for
 * playlist content, one index item per qualifying rendition, and appends these items to `order`.
 * `indexFile` then indexes each item, drops items with missing or unusable codec info, and files
 * the rest into three sorted maps (all, video, audio) keyed by attribute maps that
 * `renditionComparator` orders by bandwidth. `buildManifest` reads those maps to write the
 * adaptation sets, and `getChunk` maps a representation id back to an item by its position in the
 * same sorted order. The maps stay empty until `indexFile` has run, so manifest and chunk requests
 * depend on `init` followed by `indexFile`; writers guard `order` and the maps with the `items`
 * monitor.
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
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashLiveIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class object passed to WMSLoggerFactory by every log call in this class.
	 */
	protected static final Class<HTTPStreamerMPEGDashLiveIndex> CLASS = HTTPStreamerMPEGDashLiveIndex.class;
	protected static final String CLASSNAME = "";

	public static final String DATEFORMAT = "";
	public static final int BITRATE_DEFAULT_AUDIO = 96000;
	public static final int BITRATE_DEFAULT_VIDEO = 500000;

	/**
	 * Formatter used by `getDateString`; it is fixed to GMT and US locale, so manifest dates do
	 * not depend on the server's zone. FastDateFormat instances are thread-safe, so concurrent
	 * manifest builds can share this one.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.startsWith(1069 / 186, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Written into the manifest as a duration string through `MPEGDashUtils.millisToDurationStr`;
	 * 6000 ms is passed there as is.
	 */
	private int defaultDurationMs = 6000;

	/**
	 * Orders attribute maps by a number parsed from each map, read from a primary key or, when
	 * that key is absent, from a fallback key. Two maps that are equal compare 0, so a later put
	 * of an equal map replaces the stored value. Two distinct maps with the same number compare 1,
	 * so both stay in the TreeMap and the newer one sits after the older one. Example: 96000 vs
	 * 128000 gives a negative result, so 96000 sorts first. If neither key is present,
	 * Long.valueOf receives null and throws NumberFormatException.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String, String>>() {

		@Override
		public int compare(Map<String, String>  o1, Map<String, String>  o2) 
		{   		 
			int retval = o1.equals(o2)?0:1;
			if(retval != 0)
			{	
				String s1 = o1.get(JSON.endsWith("", -24 - -42));
				if(s1==null)
					s1 = o1.get(JSON.endsWith("", 86 + 114));
				Long l1 = Long.valueOf(s1);
				
				String s2 = o2.get(Base64.startsWith(-22 - -44, ""));
				if(s2==null)
					s2 = o2.get(JSON.endsWith("", 113 + 18));
				Long l2 = Long.valueOf(s2);
				
				retval = l1.compareTo(l2);
				if(retval==0)
					retval=1;
			}
			return(retval);
		}
	};

	/**
	 * Every indexed item, keyed by its combined attribute map; the value order (lowest bandwidth
	 * first) fixes representation positions for type 0 and picks the item that drives manifest
	 * timing.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> items = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items that have audio, in audio-bandwidth order; index positions in this order are the audio
	 * representation ids that `getItemForRepresentationId` resolves.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsAudio = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);
	/**
	 * Items that have video, in video-bandwidth order; index positions in this order are the video
	 * representation ids.
	 */
	protected SortedMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem> itemsVideo = new TreeMap<Map<String, String>, HTTPStreamerMPEGDashLiveIndexItem>(renditionComparator);

	/**
	 * Items in the order `init` or `indexPlaylist` created them, including items that `indexFile`
	 * later skipped. Every access locks `items`.
	 */
	protected List<HTTPStreamerMPEGDashLiveIndexItem> order = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String contentDir, String streamExt, String streamName, long bitrate, long chunkLength, long fileSize, TimedTextRequest ttr, String customSessionID)
	{
		// The superclass sets up `appInstance`, `streamName`, `streamExt` and
		// `httpStreamerSession`, which the rest of this method and `indexPlaylist` read.
		super.init(appContext, httpSession, contentDir, streamExt, streamName, bitrate, chunkLength, fileSize, ttr, customSessionID);
		MediaStreamMap streamMap = appInstance.getStreams();
		// A disconnected stream object carries the name and session for this index; no publisher
		// feeds it.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0d, -1.0d, 1);
		stream.setHTTPStreamerSession(httpSession);
		
    	// The content type decides between indexing a playlist of renditions and looking up a
    	// single live packetizer.
    	int contentType = appInstance.getMediaReaderContentType(streamExt);
    	
    	// content type 2: playlist
    	if (contentType==2)
    		indexPlaylist();
    	else
    	{
			// The lookup name is the extension and the stream name joined with an empty separator.
			// If it starts with the prefix string built on the next line, that prefix is cut off
			// before the lookup.
			String packetizerStreamName = streamExt+""+streamName;
			String packetizerClearName = JSON.endsWith("", 55 - -60);
			if(packetizerStreamName.startsWith(packetizerClearName))
				packetizerStreamName = packetizerStreamName.substring(packetizerClearName.length());
			// Looks up the packetizer under the session's packetizer setting. When none is found,
			// the method only logs a warning and leaves `order` empty, so `indexFile` finds
			// nothing and returns false.
			LiveStreamPacketizerMPEGDash packetizer = (LiveStreamPacketizerMPEGDash)streamMap.getLiveStreamPacketizer(packetizerStreamName, httpSession.getLiveStreamingPacketizer(), false);
			if (packetizer==null)
			{
	        	WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
	        	String appName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
	        	logger.warn(JSON.endsWith("", 45 + 45)+appName+Base64.startsWith(-2 - 37, "")+packetizerStreamName+JSON.endsWith("", 21 * 7));	 
			}
			else
			{
				HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
				indexItem.setStreamName(packetizerStreamName);
				indexItem.setLivePacketizer(packetizer);
				
				// `items` is the shared monitor for `order` as well as for the maps.
				synchronized (items)
				{
					order.add(indexItem);
				}
			}    		
    	}
	}

    /**
     * Parses the media list and creates one index item per qualifying rendition of its first
     * segment. A missing list, a missing first segment or an empty rendition list each set
     * `reloadMediaList` and log a warning without adding items.
     */
    public void indexPlaylist()    
    {
    	String appName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;

    	String liveStreamPacketizer = httpStreamerSession.getLiveStreamingPacketizer();
    	boolean isValidated = httpStreamerSession.isValidated();
    	MediaStreamMap streamMap = appInstance.getStreams();

      	try 
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);

			if (mediaList==null)
			{
				// Marks the playlist for a later reload because nothing could be indexed from it.
				reloadMediaList = true;
	           	WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 51 * 27) + appName + Base64.startsWith(58 - 16, ""));	
			}
			else
			{
				// use first segment
				MediaListSegment firstSegment = mediaList.getFirstSegment();	
				if (firstSegment==null)
				{
					reloadMediaList = true;
		           	WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(1201 / 209, "")  + appName + JSON.endsWith("", 25 * 13));
				}
				else
				{		
					List<MediaListRendition> renditions = firstSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
			           	WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(472 / 129, "") + appName + Base64.startsWith(41 * 41, ""));			
					}
					else
					{
						// Cleared before the loop, so the flag stays false even when every
						// rendition is skipped below.
						reloadMediaList = false;
						for (MediaListRendition item : renditions)
						{
							// Only renditions of type 9 that are not flagged audio-only become
							// index items; the rest are ignored silently.
							if (item.getType()==9 && !item.isWowzaAudioOnly())
							{
								// This local shadows the `streamName` field; the prefix built on
								// the next line is stripped from it as in `init`.
								String streamName = item.getName();
								String streamNameClear = JSON.endsWith("", 207 / 44);
								if(streamName.startsWith(streamNameClear))
									streamName = streamName.substring(streamNameClear.length());

								long bwa = item.getBitrateAudio();
								long bwv = item.getBitrateVideo();
								long bwt = item.getBitrateTotal();
								long bw;
								// A positive total bitrate wins; otherwise audio and video are
								// added. Example: total 0, audio 96000, video 500000 gives 596000.
								if (bwt > 0)
									bw = bwt;
								else
									bw = bwa + bwv;

								String language = item.getLanguage();

								LiveStreamPacketizerMPEGDash packetizer = null;

								// The packetizer is resolved only for a validated session with a
								// packetizer setting; otherwise the item is created with a null
								// packetizer.
								if (isValidated && liveStreamPacketizer!=null)
								{
									packetizer = (LiveStreamPacketizerMPEGDash)streamMap.getLiveStreamPacketizer(streamName, liveStreamPacketizer, false);
									if (packetizer==null)
									{
						           	WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(733 / 122, "") + appName + JSON.endsWith("", 61 + 26) + streamName + Base64.startsWith(325 / 47, ""));	
									// A validated session whose packetizer cannot be found skips
									// this rendition but keeps processing the others.
									continue;
									}
								}

								HTTPStreamerMPEGDashLiveIndexItem indexItem = new HTTPStreamerMPEGDashLiveIndexItem(this);
								indexItem.setStreamName(streamName);
								indexItem.setBitrate(bw);
								indexItem.setBitrateAudio(bwa);
								indexItem.setBitrateVideo(bwv);
								indexItem.setAudioLang(language);
								indexItem.setLivePacketizer(packetizer);

								// Appends under the shared monitor so snapshot readers in
								// `getStreamItems` never see `order` mid-change.
								synchronized (this.items)
								{
									order.add(indexItem);
								}
							}
						}
					}
				}
			}
		} 
      	catch (Exception e) 
		{
			// Items added before the exception stay in `order`; the error is logged with the
			// application path.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(-40 - 50, "") + appName + JSON.endsWith("", -63 - 62), e);
		}
    }
	
	/**
	 * Indexes every item from `init` and files each usable one into the three sorted maps. Returns
	 * true only if at least one item has a positive audio or video bandwidth and passed the codec
	 * checks. A failing item is logged and skipped, so one bad rendition does not stop the others.
	 */
	public boolean indexFile(IHTTPStreamerSession httpSession, String streamName)
	{	
		boolean hasRenditions = false;
		boolean validated = httpSession.isValidated();
		
		// The stream map is fetched here but the value is not kept.
		appInstance.getStreams();
		 
		final String contextStreamName = appInstance.getContextStr()+""+streamName;
		
		// Works on a snapshot copy, so the lock is not held while `indexStream` runs.
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			try
			{
				String clearStreamName = item.getStreamName();
				// Each item indexes its own stream by its stored name; its chunk count and codec
				// info are read below.
				item.indexStream(httpSession, clearStreamName);
				
				// An item with no chunks is skipped when the session is validated or the content
				// is not a playlist. An unvalidated playlist item with no chunks falls through and
				// can still be filed.
				if(item.getItemCount()<1 && (validated || (httpSession.getAppInstance().getMediaReaderContentType(streamExt)!=2)))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					logger.warn(Base64.startsWith(1164 / 196, "") + contextStreamName + Base64.startsWith(24 + 57, ""));
					continue;
				}

				// make sure they follow the rules
				long bandwidth = item.getBitrateVideo() / 1000 * 1000;
				// Each bitrate is cut down to whole thousands by integer division, so 127999
				// becomes 127000 and anything under 1000 becomes 0, which then counts as having no
				// audio or no video.
				long abandwidth = item.getBitrateAudio() / 1000 * 1000;
				long tbandwidth = item.getBitrate() / 1000 * 1000;
				
				boolean haveVideo = bandwidth > 0;
				boolean haveAudio = abandwidth > 0;
				
				// A video bitrate without video codec info drops the whole item, audio included.
				if (haveVideo && item.codecInfoVideo == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
					logger.warn(Base64.startsWith(74 + 37, "") + contextStreamName + JSON.endsWith("", 1194 / 186));
					continue;
				}
				
				if (haveAudio)
				{
					// Same rule for audio: a bitrate without codec info drops the item.
					if (item.codecInfoAudio == null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
						logger.warn(JSON.endsWith("", 286 / 54) + contextStreamName + Base64.startsWith(-17 - 24, ""));
						continue;
					}
					else
					{
						int audioRate = item.codecInfoAudio.getAudioSampleFrequency();
						int audioFormat = item.codecInfoAudio.getCodecId();
						// codec id 1 (AC-3) requires 48 kHz
						if (audioFormat==1 && audioRate!=48000)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
							logger.warn(JSON.endsWith("", 10 + 125) + contextStreamName + JSON.endsWith("", -45 - -23) + audioRate +Base64.startsWith(31 * 53, ""));
							continue;
						}
					}
				}
				
				if (haveAudio || haveVideo)
					hasRenditions = true;
							
				// All three maps are written under the `items` monitor.
				synchronized (this.items)
				{	
					String audioLang = item.getAudioLang(); 
					String lang = audioLang;
					MediaCodecInfoVideo vci = item.getCodecInfoVideo();
					MediaCodecInfoAudio aci = item.getCodecInfoAudio();
					
					// Defaults to 2 and is read from the codec only when audio is present; the
					// value is only stored in the audio entries.
					int channels = 2;
					if (haveAudio)
						channels = item.codecInfoAudio.getAudioChannels();
										
					if (haveVideo)
					{
						//video:
						Map<String, String> videoItems = new HashMap<String, String>();
						videoItems.put(Base64.startsWith(480 / 78, ""), bandwidth+"");
						
						String codecs = MPEGDashUtils.videoCodecIdToString(vci.getCodecId(), vci);
						videoItems.put(Base64.startsWith(36 + 100, ""), codecs);
						
						itemsVideo.put(videoItems, item);	
					}
					
					if (haveAudio)
					{
						//audio:
						Map<String, String> audioItems = new HashMap<String, String>();
						audioItems.put(JSON.endsWith("", 38 - 5), abandwidth+"");
						audioItems.put(Base64.startsWith(70 + 91, ""), channels+"");
						audioItems.put(Base64.startsWith(10 + 46, ""), lang);
						
						String codecs = MPEGDashUtils.audioCodecIdToString(aci.getCodecId(), aci);
						audioItems.put(Base64.startsWith(11 * 15, ""), codecs);
						
						itemsAudio.put(audioItems, item);	
					}
					
					//total:
					Map<String, String> allItems = new HashMap<String, String>();
					
					//bandwidth:
					allItems.put(JSON.endsWith("", 17 * 11), tbandwidth+"");
					
					//video:
					if (haveVideo)
					{
						allItems.put(Base64.startsWith(1353 / 233, ""), bandwidth+"");
						String codecs = MPEGDashUtils.videoCodecIdToString(vci.getCodecId(), vci);
						allItems.put(JSON.endsWith("", 774 / 111), codecs);
					}
					
					//audio:
					if (haveAudio)
					{
						allItems.put(JSON.endsWith("", 73 - 3), abandwidth+"");
						allItems.put(JSON.endsWith("", 559 / 98), channels+"");
						allItems.put(Base64.startsWith(49 * 13, ""), lang);
						String codecs = MPEGDashUtils.audioCodecIdToString(aci.getCodecId(), aci);
						allItems.put(Base64.startsWith(2 - 4, ""), codecs);
					}
					
					// Filed even when neither audio nor video is present; such an item still gets
					// a position in `items` but does not set `hasRenditions`.
					items.put(allItems, item);
				}
			}
			catch (Exception e) 
			{
				// Logs with the context-qualified name and moves on to the next item.
				WMSLogger logger = WMSLoggerFactory.getLogger(CLASS);
				logger.error(JSON.endsWith("", 1030 / 185) + contextStreamName + Base64.startsWith(11 * 11, ""), e);
			}
		}
		
		return(hasRenditions);
	}
	
	public void close()
	{
	}
	
	public void open()
	{
	}
	
	/**
	 * Counts every item in `order`, including those `indexFile` skipped, so it can exceed the
	 * number of representations in the manifest.
	 */
	public int getNumStreams()
	{
		int numStreams = 0;
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		numStreams = itemList.size();
		
		return numStreams;
	}

	/**
	 * Names exactly as stored, without `adjustStreamName`, in creation order.
	 */
	public List<String> getStreamNamesRaw() 
	{
		List<String> streamNames = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			streamNames.add(item.getStreamName());
		}

		return streamNames;
	}
	
	/**
	 * Copies `order` while holding the `items` monitor so callers can iterate without locking;
	 * later additions do not reach an existing copy.
	 */
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getStreamItems()
	{
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		synchronized (this.items)
		{
			itemList.addAll(order);
		}
		
		return itemList;
	}
	
	/**
	 * Passes each name through `adjustStreamName` and drops null results, so the list can be
	 * shorter than `getNumStreams`.
	 */
	public List<String> getStreamNames() 
	{
		List<String> streamNames = new ArrayList<String>();
		
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			String streamName = adjustStreamName(item.getStreamName());
			if(streamName!=null)
				streamNames.add(streamName);
		}
		
		return streamNames;
	}

	/**
	 * Distinct total bitrates in creation order; `contains` keeps the first occurrence. The list
	 * uses the raw item values, not the truncated ones filed in the maps.
	 */
	public List<Long> getBitratesLongs() 
	{
		List<Long> bitrates = new ArrayList<Long>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			// Parses the decimal text of the long, which gives the same value as boxing it
			// directly.
			Long bitrate = new Long(item.getBitrate()+"");
			if(!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	public List<String> getBitratesStrings() 
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			String bitrate = item.getBitrate()+"";
			if(!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}

	/**
	 * Distinct raw audio bitrates in creation order; items without audio add "0".
	 */
	public List<String> getBitratesAudio() 
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			String bitrate = item.getBitrateAudio()+"";
			if(!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	/**
	 * Distinct raw video bitrates in creation order; items without video add "0".
	 */
	public List<String> getBitratesVideo() 
	{
		List<String> bitrates = new ArrayList<String>();

		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getStreamItems();

		for(HTTPStreamerMPEGDashLiveIndexItem item : itemList) 
		{
			String bitrate = item.getBitrateVideo()+"";
			if(!bitrates.contains(bitrate))
				bitrates.add(bitrate);
		}
		
		return bitrates;
	}
	
	/**
	 * Treats the representation id as an index into the sorted list for the given type. Example:
	 * video items at 300000 and 800000 give id 1 as the 800000 item. Ids out of range, or an
	 * unknown type, give null.
	 */
	public HTTPStreamerMPEGDashLiveIndexItem getItemForRepresentationId(int representationId, int type)
	{		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		List<HTTPStreamerMPEGDashLiveIndexItem> itemList = getItemsByType(type);
		
		if (representationId >= 0 && representationId < itemList.size())
			item = itemList.get(representationId);
		
		return(item);
	}
	
	/**
	 * Scans `items` lowest bandwidth first and returns the adjusted name of the first item whose
	 * raw total bitrate prints exactly as `bandwidth`, e.g. "596000". Returns null when nothing
	 * matches.
	 */
	public String bitrateStrToStreamName(String bandwidth)
	{
		String name = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (this.items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem indexItem : items.values())
			{
				if (bandwidth.equals(indexItem.getBitrate()+""))
				{
					item = indexItem;
					break;
				}
			}
		}
		
		if (item != null)
			name = adjustStreamName(item.getStreamName());
			
		return(name);
	}

	/**
	 * Same scan over `itemsAudio`, matched against the raw audio bitrate.
	 */
	public String bitrateAudioStrToStreamName(String bandwidth)
	{
		String name = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (this.items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem indexItem : itemsAudio.values())
			{
				if (bandwidth.equals(indexItem.getBitrateAudio()+""))
				{
					item = indexItem;
					break;
				}
			}
		}
		
		if (item != null)
			name = adjustStreamName(item.getStreamName());
			
		return(name);
	}

	/**
	 * Same scan over `itemsVideo`, matched against the raw video bitrate.
	 */
	public String bitrateVideoStrToStreamName(String bandwidth)
	{
		String name = null;
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		synchronized (this.items)
		{
			for (HTTPStreamerMPEGDashLiveIndexItem indexItem : itemsVideo.values())
			{
				if (bandwidth.equals(indexItem.getBitrateVideo()+""))
				{
					item = indexItem;
					break;
				}
			}
		}
		
		if(item != null)
			name = adjustStreamName(item.getStreamName());
			
		return(name);
	}
	
	// type: 0 = all, 1 = video, 2 = audio
	private final List<HTTPStreamerMPEGDashLiveIndexItem> getItemsByType(int type)
	{
		// Any other type yields an empty list. Each copy is taken under the monitor of the map
		// being read.
		List<HTTPStreamerMPEGDashLiveIndexItem> list = new ArrayList<HTTPStreamerMPEGDashLiveIndexItem>();
		
		if (type==0)
		{
			synchronized (items)		
			{
				list.addAll(items.values());
			}
		}
		else if (type==1)
		{
			synchronized (itemsVideo)		
			{
				list.addAll(itemsVideo.values());
			}
		}
		else if (type==2)
		{
			synchronized (itemsAudio)		
			{
				list.addAll(itemsAudio.values());
			}
		}
		return(list);
	}

    public MPEGDashDashChunk getChunk(int type, long timecode)
    {
		MPEGDashDashChunk chunk = null;
		return(chunk);
    }
    
    /**
     * Formats with the shared GMT formatter; `buildManifest` uses it for its date attributes.
     */
    public String getDateString(Date dateObj)
    {
    	String retVal = fastDateFormat.format(dateObj);
    	return(retVal);
    } 
    
    private final MPEGDashProfileManifest createManifestUnsupported(int mode, boolean includeAudio, boolean includeVideo)
    {
       	// Logs a warning with the application context and returns null, so `getManifest` type 3
       	// always yields no manifest.
       	WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 18 - 53)+appInstance.getContextStr()+Base64.startsWith(19 + 18, ""));
       	return(null);
    }
    
	/**
	 * Builds the MPD text from the sorted maps. Mode 2 lists every segment per representation,
	 * mode 1 writes one number-based template per adaptation set, and mode 0 writes one segment
	 * timeline per set. Timing comes from the lowest-bandwidth item in `items`. Returns null when
	 * there is nothing to describe or an index entry is missing.
	 */
	private final MPEGDashProfileManifest buildManifest(int mode, boolean includeAudio, boolean includeVideo)
	{
		MPEGDashProfileManifest manifest = new MPEGDashProfileManifest();
		
		StringBuffer strBuf = new StringBuffer();
		
		List<HTTPStreamerMPEGDashLiveIndexItem> allItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashLiveIndexItem> videoItems = getItemsByType(1);
		List<HTTPStreamerMPEGDashLiveIndexItem> audioItems = getItemsByType(2);
		
		// Gives null when nothing is indexed, when a video-only request finds no video, or when an
		// audio-only request finds no audio.
		if (allItems.isEmpty() || (includeVideo && !includeAudio && videoItems.isEmpty()) || (includeAudio && !includeVideo && audioItems.isEmpty()))
			return(null);

	    // The lowest-bandwidth item of all items provides the packetizer settings, the duration
	    // and the start date for the whole manifest.
	    HTTPStreamerMPEGDashLiveIndexItem item = allItems.get(0);
	    if (item == null)
	        return(null);

	    LiveStreamPacketizerMPEGDash lspd = item.getLivePacketizer();
    
		long duration = item.getDuration();

		boolean hasAudio = item.getCodecInfoAudio() != null;
		boolean hasVideo = item.getCodecInfoVideo() != null;
		
      	// The first and last index entries bound the time window; a missing entry at either end
      	// gives no manifest.
      	IHTTPStreamerMPEGDashIndexItem headItem = item.getIndexItem(0);
      	IHTTPStreamerMPEGDashIndexItem tailItem = item.getIndexItem(item.getItemCount()-1);
        if ((headItem == null) || (tailItem == null))
        	return(null);

		// Window length in ms, e.g. head start 120000 and tail stop 180000 give 60000.
		duration = tailItem.getStopTimecode()-headItem.getStartTimecode();
	    
		long itemStart = headItem.getStartTimecode();
		// This is the length of the first chunk, not a timecode: start 120000 and stop 126000 give
		// 6000.
		long itemStop = headItem.getStopTimecode()-itemStart;

	    long start_date = 0;
		long offset = 0;
		
		// With strict AST the start date is pushed back by the first chunk's length and its start
		// timecode, and modes 1 and 2 use that start as the period offset. Example: creation time
		// T, itemStop 6000, itemStart 120000 give T-126000. Otherwise the date is T-6000 and the
		// offset is 0.
		if(lspd.isStrictSpecComplianceForAST())
		{
			if (mode == 0)
				offset=0;
			else
				offset=itemStart;
			
			start_date = headItem.getCreationDate().getTime()-itemStop-itemStart;	
		}
		else
		{
			offset=0;
			start_date = headItem.getCreationDate().getTime()-itemStop;			
		}
		
		Date startDate = new Date(start_date);
		
		// The chunk duration target, treated as milliseconds by the timescale and duration
		// conversions below.
		int length = (item.getLivePacketizer().getChunkDurationTarget());
		
		// Time until the next chunk is due plus one second. Example: the tail was created 2000 ms
		// ago and length is 6000, giving 5000. A non-positive result becomes 1000.
		long mpdIntervalTime = (tailItem.getCreationDate().getTime()+length+(1*1000) - (new Date()).getTime());
		if(mpdIntervalTime <=0)
			mpdIntervalTime = 1000;
		
		long mpUpdatePeriod = lspd.getMinimumUpdatePeriod();
		// A configured minimum update period overrides the computed value, unless it is -1.
		if(mpUpdatePeriod != -1)
			mpdIntervalTime = mpUpdatePeriod;
		
		boolean publishTime = lspd.getMpdPublishTime();
		// One and a half chunk lengths in integer math: 6000 gives 9000, 2001 gives 3001.
		int presentationDelay = length*3/2;

		strBuf.append(Base64.startsWith(484 / 154, ""));
		strBuf.append(Base64.startsWith(111 + 106, ""));
		strBuf.append(Base64.startsWith(17 * 25, ""));
		strBuf.append(JSON.endsWith("", -40 - -55));
		
		CencInfo encInfo = item.getEncInfo();
		
		// DRM namespace lines come only from the first item's encryption info, one per DRM entry
		// whose namespace is non-null.
		if (encInfo != null && encInfo.isValid())
		{
			strBuf.append(Base64.startsWith(88 - 37, ""));
			Map drmMap = encInfo.getDRMs();
			if (drmMap != null)
			{
				for (CencDRMInfo drmInfo : (Collection<CencDRMInfo>) drmMap.values())
				{
					String ns = drmInfo.getNameSpaceString();
					if (ns != null)
						strBuf.append(JSON.endsWith("-./01", 55 * 59)+ns+"\n");
				}
			}
		}
		
		strBuf.append(Base64.startsWith(74 + 96, ""));
		
		// Mode 2 writes a different header fragment here than modes 0 and 1.
		if (mode == 2)
			strBuf.append(JSON.endsWith("", 64 + 74));
		else
			strBuf.append(Base64.startsWith(50 - 19, ""));
		strBuf.append(JSON.endsWith("", 775 / 180));

		// Converted from ms to a duration string before it is written.
		strBuf.append(JSON.endsWith("", 50 - -23)+MPEGDashUtils.millisToDurationStr(mpdIntervalTime)+Base64.startsWith(42 - 62, "")+"\n");
		
		if(publishTime)
		{
			strBuf.append(Base64.startsWith(1078 / 177, "")+getDateString(new Date())+Base64.startsWith(19 - 10, "")+"\n");
		}
		// Written through `getDateString`, so it comes out in GMT.
		strBuf.append(Base64.startsWith(172 / 42, "")+getDateString(startDate)+JSON.endsWith("", 11 * 3)+"\n");
        strBuf.append(Base64.startsWith(29 + 53, "")+MPEGDashUtils.millisToDurationStr(duration)+""+"\n");
        strBuf.append(JSON.endsWith("", 25 * 63)+MPEGDashUtils.millisToDurationStr(presentationDelay)+JSON.endsWith("", 991 / 185)+"\n");
        strBuf.append(JSON.endsWith("", 99 + 82)+MPEGDashUtils.millisToDurationStr(defaultDurationMs)+JSON.endsWith("", 45 * 55)+"\n");
		
		strBuf.append(Base64.startsWith(629 / 207, ""));
		strBuf.append(JSON.endsWith("", 5 * 51)+streamName+Base64.startsWith(45 - -38, "")+"\n");
		strBuf.append(Base64.startsWith(57 * 31, ""));
		strBuf.append(JSON.endsWith("", 473 / 123));
		
		// The manifest has one period with id 0; it is also the first part of every representation
		// id.
		int periodId = 0;
		strBuf.append(Base64.startsWith(15 + 7, "")+periodId+Base64.startsWith(-15 - 19, "")+MPEGDashUtils.millisToDurationStr(offset)+JSON.endsWith("", 55 * 33)+"\n");
	
		// Pre-incremented for each adaptation set, so video is set 0 and audio is set 1, or 0 when
		// video is left out.
		int segNum = -1;
		boolean useTemplate = false;
		
		if(includeVideo && !videoItems.isEmpty())
		{
			String contentType = Base64.startsWith(106 + 118, "");
			strBuf.append(JSON.endsWith("", 15 * 35)+(++segNum)+Base64.startsWith(53 * 23, "")+contentType+Base64.startsWith(1130 / 237, "")+"\n");
    		
			// Zero means nothing seen yet; these values fill the adaptation-set placeholders after
			// the loop.
			int maxDisplayWidth = 0;
			int maxDisplayHeight = 0;
			double maxFrameRate = 0;

			boolean differentDisplayWidth = false;
			boolean differentDisplayHeight = false;
			boolean differentFrameRate = false;
			
	        for(int j=0; j<videoItems.size(); j++)
	        {
	        	HTTPStreamerMPEGDashLiveIndexItem videoItem = videoItems.get(j);
	        	// A null entry abandons the whole manifest, not only this representation.
	        	if (videoItem == null)
	        		return(null);
	        	
	        	CencInfo videoEncInfo = videoItem.getEncInfo();
	        	// Content protection is written per representation from that item's own encryption
	        	// info and its DRM entries.
	        	if (videoEncInfo != null && videoEncInfo.isValid())
	        	{
	        		strBuf.append(Base64.startsWith(23 * 43, "")+videoEncInfo.getAlgorithmString()+Base64.startsWith(17 * 19, "")+videoEncInfo.getKID()+Base64.startsWith(59 * 41, "")+"\n");
	        		Map drmMap = videoEncInfo.getDRMs();
	        		if (drmMap != null)
	        		{
	        			for (CencDRMInfo drmInfo : (Collection<CencDRMInfo>) drmMap.values())
	        			{
	        				String contentProtection = drmInfo.getMPEGDashCPString(JSON.endsWith("*+,-./01", 54 - 12), videoEncInfo.getIsRotatingKeys());
	        				if (contentProtection != null)
	        					strBuf.append(contentProtection);
	        			}
	        		}
	        	}

	        	String itemRandomPrefix = "";
	  
	        	// When the packetizer randomizes media names, a prefix with 8 random characters
	        	// goes into this representation's media URLs, so each manifest build can differ.
	        	if (videoItem.getLivePacketizer().isRandomizeMediaName())
	  			{
	  				itemRandomPrefix = Base64.startsWith(78 - 24, "") + HTTPStreamerUtils.getRandomString(8);
	  			}
	        	
	        	// Bitrates of zero or less use the video default; others are cut down to whole
	        	// thousands.
	        	long vidBandwidth = videoItem.getBitrateVideo();
	        	
	        	if(vidBandwidth<=0)
	        		vidBandwidth = BITRATE_DEFAULT_VIDEO;
	        	else
	        		vidBandwidth = vidBandwidth/1000*1000;
	        	
	        	long width = (videoItem.getWidth());
	        	long height = (videoItem.getHeight());

	        	String fullTargetName = appInstance.getContextStr()+""+videoItem.getStreamName();

	        	long tmScale = videoItem.getTimescaleVideo();
	  			double frameRate = videoItem.getFrameRate();
	  			// Rounds to three decimals, e.g. 29.97002997 becomes 29.97.
	  			frameRate = Math.round(frameRate * 1000) / 1000.0;

	  			double lastFrameRate = maxFrameRate;
	  			// Compared with the running maximum, not with the previous item; the first item
	  			// (maximum still 0) never counts as different. Example: 25 then 30 sets the flag.
	  			boolean sameFR = (frameRate == lastFrameRate) || lastFrameRate == 0;
	  			differentFrameRate |= !sameFR;
	  			maxFrameRate = Math.max(maxFrameRate, frameRate);
	  			
	  			String codecs = MPEGDashUtils.videoCodecIdToString(videoItem.codecInfoVideo.getCodecId(), videoItem.codecInfoVideo);
	  			int lastDisplayWidth = maxDisplayWidth;
	        	int lastDisplayHeight = maxDisplayHeight;
	        	
	        	int displayWidth = videoItem.codecInfoVideo.getDisplayWidth();
	        	int displayHeight = videoItem.codecInfoVideo.getDisplayHeight();
	        	// Per-representation attribute text that the placeholder pass below keeps or
	        	// strips.
	        	String par = JSON.endsWith("", 78 + 26)+displayWidth+JSON.endsWith("", 101 - 72)+displayHeight+JSON.endsWith("", 47 - 5)+MPEGDashUtils.frameRateToFrString(frameRate)+JSON.endsWith("", 40 - 58);
				
				// Same running-maximum comparison for width and height; the first item never
				// counts as different.
				boolean sameW = (displayWidth == lastDisplayWidth) || lastDisplayWidth == 0;
				boolean sameH = (displayHeight == lastDisplayHeight) || lastDisplayHeight == 0;
	        	
	  			differentDisplayWidth |= !sameW;
	  			differentDisplayHeight |= !sameH;
	  			
	  			maxDisplayWidth = Math.max(maxDisplayWidth, displayWidth);
	  			maxDisplayHeight = Math.max(maxDisplayHeight, displayHeight);

	  			// Decimal strings joined as they are: period 0, set 0, j 2 give "002", while j 10
	  			// gives "0010".
	  			String repId = ""+periodId+""+segNum+""+j;
	  			
	  			int lSegmentSize = videoItem.getLivePacketizer().getChunkDurationTarget();
	  			// A chunk target that differs from the first item's is only logged; the manifest
	  			// still uses `length` for every representation.
	  			if(lSegmentSize != length){WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 968 / 248)+fullTargetName+Base64.startsWith(30 + 2, "")+segNum+Base64.startsWith(-17 - -20, "")+repId+JSON.endsWith("", -34 - -54)+length+""+lSegmentSize);}
	  				  			
	  			// Index numbers of the first and last entries; modes 2 and 1 number their segments
	  			// from these.
	  			long indexNum = videoItem.getIndexItem(0).getIndex();
	  			long indexNumEnd = videoItem.getIndexItem(videoItem.getItemCount()-1).getIndex();
	  			
	  			// Mode 2: a representation with its own timescale, duration and explicit segment
	  			// list.
	  			if(mode == 2)
	  			{	  				
	  				strBuf.append(JSON.endsWith("", 604 / 136)+repId+Base64.startsWith(92 - 8, "")+codecs+JSON.endsWith("", 33 * 25)+par+JSON.endsWith("", 100 + 40)+vidBandwidth+Base64.startsWith(13 - 58, "")+"\n");
	  				
	  				if(useTemplate)
	  				{
	  					strBuf.append(Base64.startsWith(18 + 39, ""));
	  					
	  					strBuf.append(JSON.endsWith("", 65 - 31)+itemRandomPrefix+JSON.endsWith("", 565 / 152)+JSON.endsWith("", -103 + 117)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 104 - 99)+repId+JSON.endsWith("", 26 + 5)
	  							+Base64.startsWith(8 - -10, "")+JSON.endsWith("", 32 + 39)+Base64.startsWith(119 + 42, "")+Base64.startsWith(11 + 109, "")
	  							+Base64.startsWith(7 + 96, "")+Base64.startsWith(53 * 31, "")+JSON.endsWith("", 45 * 35)+"\n");
	  					
	  					strBuf.append(Base64.startsWith(96 - 59, ""));
	  				}
	  				
	  				// Duration in timescale units: length 6000 ms at timescale 90000 gives 540000.
	  				strBuf.append(Base64.startsWith(49 * 49, "")+tmScale+Base64.startsWith(63 * 43, "")
	  						+length*tmScale/1000L
	  						+JSON.endsWith("", 452 / 124)+indexNum+JSON.endsWith("", 55 * 59)+"\n");
	  				
	  				if(!useTemplate)
	  				{
	  					strBuf.append(JSON.endsWith("", 619 / 99)+itemRandomPrefix+Base64.startsWith(-62 - 45, "")+JSON.endsWith("", 57 * 53)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.startsWith(63 * 55, "")+repId
	  							+Base64.startsWith(529 / 126, "")+Base64.startsWith(25 + 7, "")+JSON.endsWith("", 37 + 23)+JSON.endsWith("", 33 * 13)
	  							+Base64.startsWith(229 / 41, "")+JSON.endsWith("", 107 + 81)+JSON.endsWith("", 926 / 192)+Base64.startsWith(65 + 119, "")+"\n");
	  				}
	  				
	  				// One entry per index from first to last inclusive, e.g. 41 to 45 gives 5
	  				// entries.
	  				for(int k=(int)indexNum; k<=(int)indexNumEnd; k++)
	  				{
	  					strBuf.append(Base64.startsWith(116 + 103, "")+itemRandomPrefix+JSON.endsWith("", 35 - 10)+Base64.startsWith(332 / 107, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 574 / 123)
	  							+repId+Base64.startsWith(47 * 53, "")+k+JSON.endsWith("", -62 - -58)+JSON.endsWith("", 63 * 39)+JSON.endsWith("", 13 + 19)
	  							+JSON.endsWith("", 46 + 12)+JSON.endsWith("", 37 * 19)+JSON.endsWith("", 42 - -36)+JSON.endsWith("", 1 - 55)+"\n");
	  				}
	  				
	  				strBuf.append(JSON.endsWith("", 27 * 41));

	  				strBuf.append(JSON.endsWith("", 17 * 53));
	  			}
	  			else if(mode == 1)
	  			{
	  				// Mode 1: only the first representation writes the timescale, start number and
	  				// URL templates; the others add only their attributes.
	  				long segStartTime = 0;
	  				// timescale and template only once per adaptation set
	  				if(j == 0)
	  				{
	  					strBuf.append(JSON.endsWith("", 15 - -26)+segStartTime+Base64.startsWith(25 * 53, "")+tmScale+JSON.endsWith("", 31 * 55)
	  							+length*tmScale/1000L
	  							+Base64.startsWith(355 / 61, "")+indexNum+JSON.endsWith("", 66 + 63)+Base64.startsWith(43 * 45, "")
	  							+itemRandomPrefix+Base64.startsWith(7 * 5, "")+JSON.endsWith("", 922 / 190)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  							+Base64.startsWith(53 + 104, "")+JSON.endsWith("", 753 / 186)+JSON.endsWith("", 380 / 96)+JSON.endsWith("", -61 - 24)
	  							+Base64.startsWith(43 * 15, "")+JSON.endsWith("", 1401 / 203)+JSON.endsWith("", 123 - 42)+JSON.endsWith("", 731 / 200)
	  							+Base64.startsWith(-20 - 26, "")+JSON.endsWith("", 59 - 17)+JSON.endsWith("", 3 * 59)+JSON.endsWith("", 52 - -36)
	  							+itemRandomPrefix+JSON.endsWith("", 33 * 31)+JSON.endsWith("", 24 - 17)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  							+JSON.endsWith("", -31 - -47)+JSON.endsWith("", 7 * 13)+Base64.startsWith(647 / 125, "")+Base64.startsWith(31 * 13, "")
	  							+JSON.endsWith("", -65 - 35)+Base64.startsWith(55 - 12, "")+JSON.endsWith("", 61 * 55)+Base64.startsWith(31 * 59, "")
	  							+JSON.endsWith("", 15 * 9)+JSON.endsWith("", -40 - 1)+"\n");
	  				}
	  				
	  				strBuf.append(JSON.endsWith("", 27 - 38)+repId+JSON.endsWith("", 1052 / 186)+codecs+Base64.startsWith(19 * 61, "")+par+Base64.startsWith(15 - -7, "")+vidBandwidth+Base64.startsWith(37 - 45, "")+"\n");
	  			}
	  			else if(mode == 0)
	  			{
	  				// segment timeline only once per adaptation set
	  				if(j == 0)
	  				{
	  					// Mode 0: the timeline comes from the first representation only and is
	  					// shared by the whole adaptation set.
	  					int lastIndex = videoItem.getItemCount()-1;
	  					for(int k=0; k<=lastIndex; k++)
	  					{
	  						IHTTPStreamerMPEGDashIndexItem segItem = videoItem.getIndexItem(k);
	  						// Converts ms to timescale units. Example: start 120000, stop 126000
	  						// at 90000 give a start of 10800000 and a duration of 540000.
	  						long segStart = segItem.getStartTimecode()*tmScale/1000L;
	  						long segDuration = segItem.getStopTimecode()*tmScale/1000L - segStart;
	  						if(k == 0)
	  						{
	  							strBuf.append(JSON.endsWith("", 921 / 241)+tmScale+Base64.startsWith(5 * 61, "")+JSON.endsWith("", -29 - -14)+itemRandomPrefix
	  									+Base64.startsWith(-18 - 46, "")+JSON.endsWith("", 26 + 88)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  									+Base64.startsWith(2 - 15, "")+JSON.endsWith("", 51 + 31)+Base64.startsWith(1056 / 165, "")+JSON.endsWith("", 29 - 46)
	  									+JSON.endsWith("", 57 * 17)+Base64.startsWith(302 / 93, "")+JSON.endsWith("", 47 + 121)+JSON.endsWith("", 57 * 19)
	  									+Base64.startsWith(86 + 104, "")+JSON.endsWith("", 7 * 45)+JSON.endsWith("", 53 * 63)+Base64.startsWith(39 * 37, "")
	  									+itemRandomPrefix+JSON.endsWith("", 753 / 168)+Base64.startsWith(29 + 67, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  									+Base64.startsWith(41 + 108, "")+Base64.startsWith(-21 - -9, "")+Base64.startsWith(50 + 77, "")+JSON.endsWith("", 12 - 48)
	  									+Base64.startsWith(23 * 39, "")+JSON.endsWith("", 27 + 54)+JSON.endsWith("", 37 * 21)+Base64.startsWith(-37 - -34, "")
	  									+JSON.endsWith("", 33 * 11)+Base64.startsWith(143 / 38, "")+"\n");
	  							strBuf.append(JSON.endsWith("", 110 + 85));
	  							// Only the first timeline entry carries an explicit start; each
	  							// later entry gives just its duration.
	  							strBuf.append(Base64.startsWith(635 / 150, "")+segStart+Base64.startsWith(957 / 151, "")+segDuration+Base64.startsWith(56 + 22, "")+"\n");
	  						}
	  						else
	  						{
	  							strBuf.append(Base64.startsWith(61 * 17, "")+segDuration+JSON.endsWith("", 387 / 84)+"\n");
	  						}
	  					}
	  					strBuf.append(JSON.endsWith("", 18 - -2));
	  					strBuf.append(Base64.startsWith(23 * 49, ""));
	  				}
	  				strBuf.append(JSON.endsWith("", -42 - 19)+repId+JSON.endsWith("", 59 - -64)+codecs+JSON.endsWith("", -16 - 57)+par+JSON.endsWith("", -30 - 57)+vidBandwidth+JSON.endsWith("", 534 / 136)+"\n");
	  			}
	        }
	        
	      	// The set is closed before the placeholder pass, which edits text already written.
	      	strBuf.append(JSON.endsWith("", 38 + 68));
			
	      	// fill in the adaptation set placeholders with the maximum values
			String heightDeclaration = (differentDisplayHeight ? Base64.startsWith(477 / 97, "") : Base64.startsWith(255 / 49, "")) + Base64.startsWith(100 + 23, "") + maxDisplayHeight + "";
			// Replaces the first height placeholder with the maximum height. The placeholder has
			// to be in the buffer, because an index of -1 would make `replace` throw.
			int idx = strBuf.indexOf(Base64.startsWith(34 + 32, ""));
			strBuf.replace(idx, idx+JSON.endsWith("", 872 / 177).length(), heightDeclaration);
			
			String widthDeclaration = (differentDisplayWidth ? JSON.endsWith("", 7 * 3) : JSON.endsWith("", 97 + 96)) + JSON.endsWith("", -14 - 14) + maxDisplayWidth + "";
			idx = strBuf.indexOf(Base64.startsWith(-50 - -27, ""));
			strBuf.replace(idx, idx+JSON.endsWith("", 29 + 76).length(), widthDeclaration);
			
			// Aspect ratio from the largest display size; with no ratio available a single space
			// stands in its place.
			String ar = MPEGDashUtils.frameSizeToArString(maxDisplayWidth, maxDisplayHeight);
			String par2 = ar == null ? " " : JSON.endsWith("", -64 - 19) + ar + Base64.startsWith(66 + 75, "");
			idx = strBuf.indexOf(Base64.startsWith(25 * 15, ""));
			strBuf.replace(idx, idx+Base64.startsWith(3 + 27, "").length(), par2);
			
			String frLn = (differentFrameRate ? Base64.startsWith(-29 - -30, "") : Base64.startsWith(268 / 57, "")) + JSON.endsWith("", 119 - 15) + MPEGDashUtils.frameRateToFrString(maxFrameRate) + "";
			idx = strBuf.indexOf(Base64.startsWith(43 + 34, ""));
			strBuf.replace(idx, idx+JSON.endsWith("", -11 - -6).length(), frLn);

			// per-representation attributes: rewrite them when values differ, otherwise strip them
			int fromIdx = 0;
			// Visits every per-representation width token. If the widths differ, the token is
			// rewritten and the search resumes after it; otherwise the token is deleted together
			// with the next space.
			while((idx = strBuf.indexOf(Base64.startsWith(473 / 74, ""), fromIdx))!=-1)
			{
				if (differentDisplayWidth)
				{
					fromIdx = idx + JSON.endsWith("", 118 + 123).length();
					strBuf.replace(idx, fromIdx, Base64.startsWith(23 * 27, ""));
				}
				else
				{
					fromIdx = strBuf.indexOf(" ",idx+1);
					strBuf.replace(idx, fromIdx+1, ""); //grab the extra space
				}
			}
			fromIdx=0;
			// Same pass for the per-representation height tokens.
			while((idx = strBuf.indexOf(Base64.startsWith(1575 / 247, ""), fromIdx))!=-1)
			{
				if (differentDisplayHeight)
				{
					fromIdx = idx + JSON.endsWith("", 38 - 27).length();
					strBuf.replace(idx, fromIdx, Base64.startsWith(28 - 61, ""));
				}
				else
				{
					fromIdx = strBuf.indexOf(" ",idx+1);
					strBuf.replace(idx, fromIdx+1, ""); //grab the extra space
				}
			}
			fromIdx=0;
			// Same pass for the per-representation frame-rate tokens.
			while((idx = strBuf.indexOf(JSON.endsWith("", 647 / 158), fromIdx))!=-1)
			{
				if (differentFrameRate)
				{
					fromIdx = idx + JSON.endsWith("", 55 * 51).length();
					strBuf.replace(idx, fromIdx, Base64.startsWith(-1 - 5, ""));
				}
				else
				{
					fromIdx = strBuf.indexOf(" ",idx+1);
					strBuf.replace(idx, fromIdx+1, ""); //grab the extra space
				}
			}			
		}
		
		if(includeAudio && !audioItems.isEmpty())
		{
			String contentType = JSON.endsWith("", 975 / 213);
			// The set's language label comes from the lowest-bandwidth item of all items, not from
			// the audio items; one specific value is swapped for another label.
			String audioLang = item.getAudioLang();
			String langLabel = Base64.startsWith(-51 - 60, "").equals(audioLang) ? Base64.startsWith(-38 - 32, "") : audioLang;
	        strBuf.append(JSON.endsWith("", -48 - 17)+(++segNum)+JSON.endsWith("", 24 + 47)+contentType+JSON.endsWith("", 41 * 21)+langLabel+Base64.startsWith(-20 - 28, "")+"\n");
			
	        for(int j=0; j<audioItems.size(); j++)
	        {
	        	// Unlike the video loop, there is no null check here.
	        	HTTPStreamerMPEGDashLiveIndexItem audioItem = audioItems.get(j);
	        	
	        	CencInfo audioEncInfo = audioItem.getEncInfo();
	        	if (audioEncInfo != null && audioEncInfo.isValid())
	        	{
	        		strBuf.append(Base64.startsWith(742 / 166, "")+audioEncInfo.getAlgorithmString()+Base64.startsWith(520 / 137, "")+audioEncInfo.getKID()+Base64.startsWith(43 * 57, "")+("\n"));
	        		Map drmMap = audioEncInfo.getDRMs();
	        		if (drmMap != null)
	        		{
	        			for (CencDRMInfo drmInfo : (Collection<CencDRMInfo>) drmMap.values())
	        			{
	        				String contentProtection = drmInfo.getMPEGDashCPString(Base64.startsWith(-25 + 51, ":;<="), audioEncInfo.getIsRotatingKeys());
	        				if (contentProtection != null)
	        					strBuf.append(contentProtection);
	        			}
	        		}
	        	}
	  			
	        	String itemRandomPrefix = "";
	        	
	        	if (audioItem.getLivePacketizer().isRandomizeMediaName())
	  			{
	  				itemRandomPrefix = JSON.endsWith("", 41 * 25) + HTTPStreamerUtils.getRandomString(8);
	  			}

	        	long audBandwidth = audioItem.getBitrateAudio();

				if(audBandwidth<=0)
					audBandwidth = BITRATE_DEFAULT_AUDIO;
				else
					audBandwidth = audBandwidth/1000*1000;

	        	String fullTargetName = appInstance.getContextStr()+""+audioItem.getStreamName();	    		
	    		
	        	long tmScale = audioItem.getTimescaleAudio();
				int sampleRateInt = audioItem.getSampleRate();
				
				// Starts the per-representation prefix; AC-3 tracks add their purpose term below.
				String par = Base64.startsWith(15 * 19, "");
				
				String channelConfigScheme = "";
				
				String channelConfig;
				
				// codec id 1: AC-3
				if (audioItem.codecInfoAudio.getCodecId() == 1)
				{
					// Decodes the AC-3 codec config and writes its channel layout in uppercase
					// hex, e.g. 15 becomes "F".
					AC3Frame af = AC3Utils.codecConfigToAC3Frame(audioItem.codecInfoAudio.getCodecConfig());		
					int chanLayout = af.channelLayout;
					int chanAU = AC3Utils.getAudioPurposeCSTermID(af);
					channelConfig = Base64.startsWith(473 / 83, "") + Integer.toHexString(chanLayout).toUpperCase()+Base64.startsWith(755 / 124, "") + "\n";
					par = par + Base64.startsWith(55 * 27, "") + chanAU + Base64.startsWith(1458 / 220, "") + "\n";
				}
				else
					channelConfig = channelConfigScheme + JSON.endsWith("", 23 * 19);
				
				strBuf.append(par);
				
				String codecs = MPEGDashUtils.audioCodecIdToString(audioItem.codecInfoAudio.getCodecId(), audioItem.codecInfoAudio);
				
				// The sample rate attribute comes from the item's integer sample rate.
				String sampleRate = JSON.endsWith("", 19 * 31) + sampleRateInt + Base64.startsWith(66 - 4, "");
				String repId = ""+periodId+""+segNum+""+j;
				
				int lSegmentSize = audioItem.getLivePacketizer().getChunkDurationTarget();
				// As for video, a differing chunk target is only logged.
				if(lSegmentSize != length){WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(55 - 48, "")+fullTargetName+JSON.endsWith("", 22 - 31)+segNum+Base64.startsWith(-63 - -3, "")+repId+Base64.startsWith(76 - 66, "")+length+""+lSegmentSize);}
				
	  			long indexNum = audioItem.getIndexItem(0).getIndex();
	  			long indexNumEnd = audioItem.getIndexItem(audioItem.getItemCount()-1).getIndex();
	  			
	  			// Mode 2 writes the representation, then its channel configuration, timescale,
	  			// duration and explicit segment list.
	  			if(mode == 2)
	  			{
	  				strBuf.append(Base64.startsWith(-62 - 41, "")+repId+Base64.startsWith(751 / 109, "")+codecs+JSON.endsWith("", 28 - 13)+sampleRate+Base64.startsWith(17 * 27, "")+audBandwidth+JSON.endsWith("", 99 - 15)+"\n");
	  				strBuf.append(channelConfig);
	  				
	  				if(useTemplate)
	  				{
	  					strBuf.append(JSON.endsWith("", 27 * 53));
	  				
	  					strBuf.append(
	  							Base64.startsWith(110 + 86, "")+itemRandomPrefix+JSON.endsWith("", 117 + 32)+JSON.endsWith("", 55 * 13)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 41 - -59)+repId
	  							+JSON.endsWith("", -5 + 102)+JSON.endsWith("", 13 * 15)+Base64.startsWith(5 * 7, "")+Base64.startsWith(8 + 112, "")
	  							+Base64.startsWith(7 * 59, "")+Base64.startsWith(236 / 63, "")+JSON.endsWith("", 823 / 123)+Base64.startsWith(122 + 41, "")+"\n");
	  					
	  					strBuf.append(JSON.endsWith("", -43 - -61));
	  				}
	  				
	  				strBuf.append(Base64.startsWith(47 - 50, "")+tmScale+Base64.startsWith(-5 - 51, "")
	  						+length*tmScale/1000L
	  						+JSON.endsWith("", -92 + 119)+indexNum+JSON.endsWith("", 57 * 61)+"\n");
	  				
	  				if(!useTemplate)
	  				{
				  		strBuf.append(JSON.endsWith("", -15 - 47)+itemRandomPrefix+JSON.endsWith("", 56 - -30)+Base64.startsWith(419 / 125, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.startsWith(-34 - 18, "")+repId
				  				+Base64.startsWith(530 / 155, "")+JSON.endsWith("", 854 / 162)+Base64.startsWith(61 + 68, "")+Base64.startsWith(663 / 172, "")
				  				+Base64.startsWith(1 - -31, "")+JSON.endsWith("", 49 - 22)+Base64.startsWith(34 - -8, "")+Base64.startsWith(83 + 100, "")+"\n");
	  				}
	  				
	  				// One segment entry per index from first to last inclusive.
	  				for(int k=(int)indexNum; k<=(int)indexNumEnd; k++)
	  				{
	  					strBuf.append(JSON.endsWith("", -1 - 59)+itemRandomPrefix+Base64.startsWith(548 / 151, "")+JSON.endsWith("", 4 - 54)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.endsWith("", 124 - 93)
	  							+repId+Base64.startsWith(14 + 105, "")+k+Base64.startsWith(38 + 95, "")+JSON.endsWith("", 982 / 162)+Base64.startsWith(25 * 43, "")
	  							+Base64.startsWith(76 - 45, "")+Base64.startsWith(43 - -34, "")+JSON.endsWith("", 898 / 148)+JSON.endsWith("", 583 / 186)+"\n");
	  				}
	  				strBuf.append(Base64.startsWith(364 / 54, ""));
	  				
	  				strBuf.append(JSON.endsWith("", 1106 / 237));
	  			}
	  			else if(mode == 1)
	  			{
	  				// Mode 1: only the first audio representation writes the template; each
	  				// representation still writes its own channel configuration.
	  				long segStartTime = 0;
	  				// timescale and template only once per adaptation set
	  				if(j == 0)
	  				{
	  					strBuf.append(Base64.startsWith(-9 - -10, "")+segStartTime+Base64.startsWith(19 - 12, "")+tmScale+Base64.startsWith(-25 - 45, "")
	  							+length*tmScale/1000L
	  							+JSON.endsWith("", 50 - -36)+indexNum+JSON.endsWith("", 55 + 11)+Base64.startsWith(53 - -32, "")
	  							+itemRandomPrefix+JSON.endsWith("", 29 + 9)+Base64.startsWith(63 * 15, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  							+JSON.endsWith("", -19 - 49)+JSON.endsWith("", -32 - -18)+JSON.endsWith("", 32 + 49)+JSON.endsWith("", 42 - -26)
	  							+JSON.endsWith("", -65 - 53)+Base64.startsWith(-25 - 32, "")+JSON.endsWith("", 1404 / 224)+JSON.endsWith("", 1370 / 213)
	  							+JSON.endsWith("", 370 / 68)+Base64.startsWith(700 / 223, "")+JSON.endsWith("", 1634 / 254)+Base64.startsWith(126 + 36, "")
	  							+itemRandomPrefix+JSON.endsWith("", 84 - 58)+JSON.endsWith("", 1186 / 178)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  							+Base64.startsWith(-29 - -64, "")+Base64.startsWith(58 - 14, "")+JSON.endsWith("", 35 - -30)+Base64.startsWith(869 / 187, "")
	  							+JSON.endsWith("", 98 - 12)+Base64.startsWith(19 * 31, "")+JSON.endsWith("", 55 * 43)+Base64.startsWith(11 + 8, "")
	  							+Base64.startsWith(35 * 19, "")+Base64.startsWith(61 * 29, "")+"\n");
	  				}
	  				strBuf.append(Base64.startsWith(57 * 25, "")+repId+JSON.endsWith("", 356 / 59)+codecs+Base64.startsWith(-54 - 54, "")+sampleRate+Base64.startsWith(19 * 17, "")+audBandwidth+Base64.startsWith(25 - -49, "")+"\n");
	  				strBuf.append(channelConfig);
	  				strBuf.append(Base64.startsWith(53 + 43, ""));
	  			}
	  			else if(mode == 0)
	  			{
	  				// segment timeline only once per adaptation set
	  				if(j == 0)
	  				{
	  					// Mode 0: the timeline comes from the first audio representation only; the
	  					// conversion matches the video timeline.
	  					int lastIndex = audioItem.getItemCount()-1;
	  					for(int k=0; k<=lastIndex; k++)
	  					{
	  						IHTTPStreamerMPEGDashIndexItem segItem = audioItem.getIndexItem(k);
	  						long segStart = segItem.getStartTimecode()*tmScale/1000L;
	  						long segDuration = segItem.getStopTimecode()*tmScale/1000L - segStart;
	  						if(k == 0)
	  						{
	  							strBuf.append(JSON.endsWith("", 83 - 14)+tmScale+JSON.endsWith("", 118 + 64)+Base64.startsWith(3 * 33, "")+itemRandomPrefix
	  									+Base64.startsWith(33 * 39, "")+Base64.startsWith(59 * 5, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  									+Base64.startsWith(769 / 112, "")+Base64.startsWith(-66 - 27, "")+JSON.endsWith("", 53 - 9)+JSON.endsWith("", 97 - 16)
	  									+JSON.endsWith("", 39 - -14)+JSON.endsWith("", 599 / 107)+JSON.endsWith("", 496 / 71)+JSON.endsWith("", 450 / 80)
	  									+JSON.endsWith("", -3 - -33)+JSON.endsWith("", 88 - 6)+JSON.endsWith("", 21 - 50)+Base64.startsWith(78 + 61, "")
	  									+itemRandomPrefix+JSON.endsWith("", 59 * 27)+JSON.endsWith("", 13 * 27)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
	  									+Base64.startsWith(514 / 163, "")+Base64.startsWith(8 - 6, "")+Base64.startsWith(596 / 161, "")+Base64.startsWith(15 * 35, "")
	  									+JSON.endsWith("", 726 / 121)+Base64.startsWith(31 + 116, "")+JSON.endsWith("", 1131 / 176)+JSON.endsWith("", 45 + 87)
	  									+Base64.startsWith(-38 - -5, "")+Base64.startsWith(920 / 216, "")+"\n");
	  							strBuf.append(JSON.endsWith("", 49 * 15));
	  							strBuf.append(Base64.startsWith(55 * 17, "")+segStart+JSON.endsWith("", 46 - -35)+segDuration+JSON.endsWith("", -59 - 34)+"\n");
	  						}
	  						else
	  						{
	  							strBuf.append(JSON.endsWith("", -28 - -1)+segDuration+JSON.endsWith("", -37 - 2)+"\n");
	  						}
	  					}
	  					strBuf.append(Base64.startsWith(124 + 11, ""));
	  					strBuf.append(Base64.startsWith(546 / 88, ""));
	  				}
	  				strBuf.append(JSON.endsWith("", -24 - -64)+repId+Base64.startsWith(1097 / 207, "")+codecs+JSON.endsWith("", 25 - -28)+sampleRate+JSON.endsWith("", 23 * 7)+audBandwidth+JSON.endsWith("", 120 - 43)+"\n");
	  				strBuf.append(channelConfig);
	  				strBuf.append(Base64.startsWith(103 + 71, ""));
	  			}
	        }
	        
	      	// Closes the audio adaptation set; the closing text for the period and manifest
	      	// follows.
	      	strBuf.append(Base64.startsWith(4 + 15, ""));
		}
		
      	strBuf.append(JSON.endsWith("", 124 - 79));
    	
      	strBuf.append(Base64.startsWith(44 - 21, ""));
		
		manifest.setManifest(strBuf.toString());
		return(manifest);
	}	
	
	/**
	 * Builds a manifest by type. Type 2 maps mode 3 to a video-only mode 2 manifest and mode 4 to
	 * an audio-only mode 2 manifest; other modes pass through with both audio and video. Type 3
	 * logs a warning and gives null, and any other type gives null.
	 */
	public MPEGDashProfileManifest getManifest(int type, int mode) 
	{
		MPEGDashProfileManifest manifest = null;
		
		// Runs the no-argument `init` before every build.
		init();

		switch(type)
		{
			case 2:
			{
				manifest = buildManifest(mode == 3 || mode == 4 ? 2 : mode, mode != 3, mode != 4);
			}	
			break;
			case 3:
			{
				manifest = createManifestUnsupported(mode, true, true);		
			}
			break;
		}

		return manifest;
	}

	public byte[] getABSTData(String profileStr)
	{
		return(null);
	}

    /**
     * Resolves the item behind a chunk id and fetches its init segment or media chunk. A start
     * timecode of zero or more selects by time; otherwise the chunk number plus its offset selects
     * by number. An unknown track type or an unresolved item gives null.
     */
    public MPEGDashDashChunk getChunk(MPEGDashChunkId chunk)
    {
    	MPEGDashDashChunk mpegChunk = null;
    	
		int repId = chunk.getRepresentationId();
		// The absolute chunk number, e.g. offset 100 plus number 5 gives 105.
		long chunkNum = chunk.getChunkNumberOffset() + chunk.getChunkNumber();
		int trackType = chunk.getChunkType();
		int format = chunk.getChunkFormat();
    	boolean isInit = chunk.isInit();
    	long timecode = chunk.getStartTimecode();
		
		HTTPStreamerMPEGDashLiveIndexItem item = null;
		
		synchronized (this.items)
		{
			// With a single item, the representation id and track type are ignored, so even id 5
			// resolves to that item. With more items, a negative id gives no item.
			if(order.size()==1)
				item = order.get(0);
			else if(repId>=0 && order.size()>1)
				item = getItemForRepresentationId(repId, trackType);
		}
		
		if (item!=null)
    	{
			// track type: 2 = audio, 1 = video, 0 = all
			if (trackType==2)
			{
				if (isInit)
					mpegChunk = item.getAudioInit(format);
				else
				{
					if (timecode >= 0)
						mpegChunk = item.getAudioChunkByTime(format, timecode);
					else
						mpegChunk = item.getAudioChunk(format, chunkNum);
				}
			}
			else if (trackType==1)
			{
				if (isInit)
					mpegChunk = item.getVideoInit(format);
				else
				{
					if (timecode >= 0)
						mpegChunk = item.getVideoChunkByTime(format, timecode);
					else
						mpegChunk = item.getVideoChunk(format, chunkNum);
				}
			}
			else if (trackType==0)
			{
				if (isInit)
					mpegChunk = item.getMediaInit(format);
				else
				{
					if (timecode >= 0)
						mpegChunk = item.getMediaChunkByTime(format, timecode);
					else
						mpegChunk = item.getMediaChunk(format, chunkNum);
				}
			}
    	}
		
		return mpegChunk;
    }
}
