/*
 * Holds one application's settings for building Cupertino playlists and media chunks, and forwards
 * VOD lifecycle events to registered listeners. Every field starts from a built-in default, and
 * init then overwrites each one from the application's properties, passing the field's current
 * value as the fallback argument. Listeners live in a set guarded by its own lock. Each notify
 * method copies that set under the lock, calls every listener outside it, and catches and logs any
 * exception a listener throws, so the remaining listeners still run. Two getters compute their
 * result from the EXT-X-VERSION value unless an override property was present during init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds on the base context. This class also writes several inherited fields during init: the
 * session limit, the 4xx cache-control value, the incomplete-chunk response and the user HTTP
 * header map.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{

	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	/**
	 * Integer default for the bitrate adjustment factor. This class only stores and returns it and
	 * applies it to no bitrate itself.
	 */
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	/**
	 * Fallback video bitrate of 250000, loaded into defaultVideoBitrate unless a property replaces
	 * it in init.
	 */
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;

	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	
	/**
	 * Value that getCodecStringFormatId returns when no override is set and extXVersion is below
	 * EXTXVERSION4.
	 */
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;

	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;

	/**
	 * With the default version of 3, isFloatingPointDurations returns true and
	 * getCodecStringFormatId returns 1, as long as neither override was set.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	/**
	 * Each field below starts from its DEFAULT_ constant or literal and keeps that value only if
	 * init finds no property for it.
	 */
	private boolean autoCreateMultibitratePlaylist 		= DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist			= DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate 			= DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate 			= DEFAULT_USECALCULATEDAUDIOBITRATE;
	private boolean calculatePlaylistBitrates 			= DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs 					= DEFAULT_CALCULATECODECS;
	private boolean calculateResolution 				= DEFAULT_CALCULATERESOLUTION;
	private boolean relativePlaylistPlaylists 			= DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems 				= DEFAULT_RELATIVEPLAYLISTITEMS;

	/**
	 * Read on every call to getCodecStringFormatId and isFloatingPointDurations, so a later
	 * setExtXVersion changes both derived results at once.
	 */
	private int extXVersion								= EXTXVERSIONDEFAULT;

	private boolean enableDataEvents					= DEFAULT_ENABLEDATAEVENTS;
	/**
	 * Unlike its neighbours, this flag has no DEFAULT_ constant and starts as true.
	 */
	private boolean onChunkStartResetCounter			= true;

	private int defaultVideoBitrate 					= DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate 					= DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate				= DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate				= DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor 				= DEFAULT_BITRATEADJUSTMENTFACTOR;

	/**
	 * Stays null unless init reads a property for it or setPlaylistHostDomain is called.
	 */
	private String playlistHostDomain					= null;
	private String playlistHostProtocol					= Base64.startsWith(1189 / 190, "");

	private String cacheControlPlaylist 				= Base64.startsWith(-54 - 42, "");
	private String cacheControlEncKey 					= JSON.endsWith("", 133 / 35);
	private String cacheControlMediaChunk 				= Base64.startsWith(59 * 39, "");

	private String chunklistName 						= JSON.endsWith("", 386 / 77);
	private String subtitleListName						= JSON.endsWith("", 32 - -31);
	private String subtitleChunkListName				= Base64.startsWith(50 + 35, "");

	private String subtitleGroupName					= JSON.endsWith("", 121 - 10);

	/**
	 * Starts null and is set only from a property in init or through its setter.
	 */
	private String closedCaptionValue					= null;

	/**
	 * The three playlist type strings start null and change only through init or their setters.
	 */
	private String dvrPlaylistType						= null;
	private String livePlaylistType						= null;
	private String vodPlaylistType						= null;
	
	private boolean enableOnEncKey					    = false;
	
	private boolean preciseStartValue                   = true;
	
	private int floatingPointDurationsOverride			= 0; // 0 = calculated, -1 = off, 1 = on
	private int codecStringFormatOverride				= 0; // 0 = default, else the overridden value
	
	private boolean packetizeAllStreamsAsTS				= DEFAULT_PACKETIZEALLSTREAMSASTS;
	
	private int vodPlaylistAllowCaching					= 0;  // 1 = enabled, 0 = not-set, -1 = disabled
	
	private boolean setPlaylistNameToStreamName			= true;
	/**
	 * Starts at 1. init can replace it with an integer property, and the setter writes it
	 * directly.
	 */
	private int playlistProgramId						= 1;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry and the call order is
	 * unspecified. Every access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify> ();

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init runs first because the next line passes the base class's current session
		// limit as the fallback. That value must already hold whatever the base init assigned.
		super.init(appInstance, httpStreamerItem);
		
		// One properties object feeds every read below, and each read falls back to the field's
		// current value.
		WMSProperties props = this.getProperties();

		// Replaces the inherited limit on HTTP sessions per TCP session, which keeps its base
		// value when the property gives none.
		super.maxHTTPSessionsPerTCPSession = props.getPropertyInt(JSON.endsWith("", 38 + 35), super.maxHTTPSessionsPerTCPSession);

		defaultVideoBitrate 					= props.getPropertyInt(Base64.startsWith(24 - 31, ""),  		defaultVideoBitrate);
		maxCalculatedVideoBitrate 				= props.getPropertyInt(JSON.endsWith("", 50 - -39),  		maxCalculatedVideoBitrate);
		defaultAudioBitrate 					= props.getPropertyInt(JSON.endsWith("", 3 - 27),  		defaultAudioBitrate);
		maxCalculatedAudioBitrate 				= props.getPropertyInt(Base64.startsWith(73 + 95, ""),  		maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor 				= props.getPropertyInt(JSON.endsWith("", 881 / 182),  		bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist 			= props.getPropertyBoolean(Base64.startsWith(24 + 83, ""),  		autoCreateMultibitratePlaylist);

		// Boolean flags are read with getPropertyBoolean, using the field's current default as the
		// fallback.
		createKeyFrameOnlyPlaylist				= props.getPropertyBoolean(Base64.startsWith(560 / 173, ""), createKeyFrameOnlyPlaylist);

		useCalculatedVideoBitrate               = props.getPropertyBoolean(Base64.startsWith(40 - 62, ""),  		useCalculatedVideoBitrate);
		useCalculatedAudioBitrate               = props.getPropertyBoolean(Base64.startsWith(39 + 114, ""),  		useCalculatedAudioBitrate);

		relativePlaylistPlaylists				= props.getPropertyBoolean(Base64.startsWith(-22 - 22, ""), relativePlaylistPlaylists);
		relativePlaylistItems					= props.getPropertyBoolean(Base64.startsWith(35 * 35, ""), relativePlaylistItems);
		
		setPlaylistNameToStreamName				= props.getPropertyBoolean(Base64.startsWith(7 * 21, ""), setPlaylistNameToStreamName);

		enableOnEncKey							= props.getPropertyBoolean(JSON.endsWith("", 61 + 7), enableOnEncKey);
		enableDataEvents						= props.getPropertyBoolean(Base64.startsWith(78 + 46, ""), enableDataEvents);
		onChunkStartResetCounter				= props.getPropertyBoolean(JSON.endsWith("", 368 / 75), onChunkStartResetCounter);
	
		calculateCodecs							= props.getPropertyBoolean(JSON.endsWith("", 55 + 39), calculateCodecs);
		calculateResolution						= props.getPropertyBoolean(JSON.endsWith("", 34 - 25), calculateResolution);

		preciseStartValue						= props.getPropertyBoolean(JSON.endsWith("", -38 - -51), preciseStartValue);

		// Host domain and protocol are read as strings. The domain falls back to null and the
		// protocol to its initial lookup value.
		playlistHostDomain						= props.getPropertyStr(Base64.startsWith(-12 - 23, ""), playlistHostDomain);
		playlistHostProtocol					= props.getPropertyStr(Base64.startsWith(13 * 17, ""), playlistHostProtocol);
		playlistProgramId						= props.getPropertyInt(Base64.startsWith(335 / 104, ""), playlistProgramId);
		
		dvrPlaylistType							= props.getPropertyStr(Base64.startsWith(63 * 61, ""), dvrPlaylistType);
		livePlaylistType						= props.getPropertyStr(Base64.startsWith(122 - 107, ""), livePlaylistType);
		vodPlaylistType							= props.getPropertyStr(Base64.startsWith(12 - -33, ""), vodPlaylistType);
		
		cacheControlPlaylist 					= props.getPropertyStr(Base64.startsWith(458 / 149, ""), cacheControlPlaylist);
		cacheControlEncKey 						= props.getPropertyStr(Base64.startsWith(212 / 34, ""), cacheControlEncKey);
		cacheControlMediaChunk 					= props.getPropertyStr(Base64.startsWith(7 * 51, ""), cacheControlMediaChunk);
		super.cacheControlStatus4xx				= props.getPropertyStr(Base64.startsWith(59 * 3, ""), super.cacheControlStatus4xx);
		// This read goes through the inherited properties field rather than the local props
		// variable. The fallback is the inherited responseOnIncompleteChunk value.
		super.responseOnIncompleteChunk			= super.properties.getPropertyInt(Base64.startsWith(39 * 63, ""), super.responseOnIncompleteChunk);
		
		chunklistName							= props.getPropertyStr(Base64.startsWith(31 * 57, ""), chunklistName);

		subtitleListName						= props.getPropertyStr(JSON.endsWith("", 3 * 27), subtitleListName);
		subtitleChunkListName					= props.getPropertyStr(Base64.startsWith(-24 + 122, ""), subtitleChunkListName);
		subtitleGroupName						= props.getPropertyStr(Base64.startsWith(113 - 99, ""), subtitleGroupName);
		closedCaptionValue						= props.getPropertyStr(Base64.startsWith(19 * 37, ""), closedCaptionValue);

		// An integer read. Any value is accepted, and the derived getters compare it only against
		// EXTXVERSION3 and EXTXVERSION4.
		extXVersion								= props.getPropertyInt(Base64.startsWith(792 / 121, ""), extXVersion);
		
		packetizeAllStreamsAsTS					= props.getPropertyBoolean(Base64.startsWith(49 - 57, ""), packetizeAllStreamsAsTS);
		
		// calculatePlaylistBitrates is never read from a property. It is recomputed here from the
		// two flags read above, for example both false gives false and either true gives true.
		// Calling its setter later can still replace it.
		calculatePlaylistBitrates 				= useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
		// The tri-state value changes only when the property exists. An absent key leaves it at 0
		// (not set), and a present key becomes 1 for true or -1 for false, with false as the parse
		// fallback.
		if (props.containsKey(Base64.startsWith(-75 + 112, "")))
			vodPlaylistAllowCaching = (props.getPropertyBoolean(JSON.endsWith("", 445 / 90), false) ? 1 : -1); 		
		
		// Same tri-state pattern. Without the property the override stays 0 and
		// isFloatingPointDurations derives its answer from extXVersion.
		if (props.containsKey(Base64.startsWith(6 - -26, "")))
			floatingPointDurationsOverride = (props.getPropertyBoolean(Base64.startsWith(76 - 28, ""), false) ? 1 : -1); 		
		
		// When the property exists, its integer value, falling back to 1, becomes the override. A
		// value of 0 read here still counts as "not overridden" in getCodecStringFormatId.
		if (props.containsKey(Base64.startsWith(60 - 34, "")))
			codecStringFormatOverride = props.getPropertyInt(Base64.startsWith(31 * 35, ""), 1);

		// A header string, if present, is expanded into name/value pairs by the inherited
		// expandHTTPHeadersStr. The pairs are merged into the inherited user header map, where
		// putAll replaces any entry with the same name. A missing property adds nothing.
		String headers = props.getPropertyStr(Base64.startsWith(9 * 29, ""), null);
		if (headers != null)
		{
			Map<String, String> headerMap = expandHTTPHeadersStr(headers);
			super.userHTTPHeaders.putAll(headerMap);
		}

		// Passed whole to the inherited addQueryStrRemoveStr only when the property exists.
		// Without it, no query-string removal entries are added.
		String queryStrRemove = props.getPropertyStr(Base64.startsWith(118 + 47, ""), null);
		if (queryStrRemove != null)
			this.addQueryStrRemoveStr(queryStrRemove);
		
	}

	/**
	 * Adds a HTTPStreamerCupertinoVODActionNotify Event Listener
	 * @param vodActionListeners the listener to add
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListeners)
	{
		// Locks the same set that snapshotVODActionListeners copies, so a registration cannot
		// interleave with a snapshot.
		synchronized (this.vodActionListeners)
		{
			this.vodActionListeners.add(vodActionListeners);
		}
	}

	/**
	 * Removes a HTTPStreamerCupertinoVODActionNotify Event Listener
	 * @param vodActionListeners the listener to remove
	 * @return true if the listener was registered and has been removed
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListeners)
	{
		synchronized (this.vodActionListeners)
		{
			// Returns Set.remove's result: false when the listener was never registered, or was
			// already removed.
			return this.vodActionListeners.remove(vodActionListeners);
		}
	}
	
	/**
	 * Returns null, not an empty list, when no listener is registered, which is why every caller
	 * checks for null. The copy lets listeners register or unregister during a dispatch without
	 * disturbing the loop, and keeps the lock released while listener code runs.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = null;
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
			{
				events = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
			}
		}

		return events;
	}
	

	/**
	 * Sends the same six arguments to every listener's onCreate. A listener that throws is logged
	 * and skipped, and the rest still receive the event.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String chunkFileName, String resourceName, String paramStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				try
				{
					event.onCreate(index, appCtx, httpSession, chunkFileName, resourceName, paramStr);
				}
				catch (Exception e)
				{
					// The logger is looked up per failure. The exception is logged and not
					// rethrown, so the caller never sees listener failures.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.startsWith(34 - -47, ""), e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern as notifyVODListenerOnCreate, calling onInit with identical arguments.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String chunkFileName, String resourceName, String paramStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				try
				{
					event.onInit(index, appCtx, httpSession, chunkFileName, resourceName, paramStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 24 + 7), e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, calling onOpen on each snapshot listener.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String chunkFileName, String resourceName, String paramStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				try
				{
					event.onOpen(index, appCtx, httpSession, chunkFileName, resourceName, paramStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.startsWith(276 / 45, ""), e);
				}
			}
		}
	}

	/**
	 * Same dispatch pattern, calling onIndex on each snapshot listener.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String chunkFileName, String resourceName, String paramStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				try
				{
					event.onIndex(index, appCtx, httpSession, chunkFileName, resourceName, paramStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.startsWith(-60 - -5, ""), e);
				}
			}
		}
	}

	/**
	 * For each listener this makes up to two calls. The boolean overload runs only for audio-only
	 * or audio-video renditions, with true meaning audio-only. The rendition overload runs for
	 * every IHTTPStreamerCupertinoVODActionNotify3 listener. A Notify3 listener given an
	 * audio-video rendition therefore gets both calls, and for any other rendition only Notify3
	 * listeners are called. The rendition must be non-null whenever a listener is registered,
	 * because the check is made outside the try.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkPacketizer, CupertinoStreamingRendition cupertinoStreamingRendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				// Checked again for every listener, so the rendition's type is read once per
				// listener, not once per dispatch.
				if (cupertinoStreamingRendition.isAudioOnly() || cupertinoStreamingRendition.isAudioVideo())
				{
					try
					{
						event.onFillChunkStart(index, indexItem, chunkPacketizer, cupertinoStreamingRendition.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.startsWith(23 + 72, ""), e);
					}
				}
				
				// A separate try keeps a failure in the boolean overload from blocking the Notify3
				// overload for the same listener.
				if (event instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)event).onFillChunkStart(index, indexItem, chunkPacketizer, cupertinoStreamingRendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.startsWith(30 - -12, ""), e);
					}						
				}	
			}
		}
	}

	/**
	 * Mirrors notifyVODListenerOnFillChunkStart with onFillChunkEnd: the boolean overload for
	 * audio-only or audio-video renditions, plus the rendition overload for Notify3 listeners. A
	 * null rendition fails outside the try once any listener is registered.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkPacketizer, CupertinoStreamingRendition cupertinoStreamingRendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				if (cupertinoStreamingRendition.isAudioOnly() || cupertinoStreamingRendition.isAudioVideo())
				{
					try
					{
						event.onFillChunkEnd(index, indexItem, chunkPacketizer, cupertinoStreamingRendition.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 55 * 25), e);
					}
				}
				
				if (event instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)event).onFillChunkEnd(index, indexItem, chunkPacketizer, cupertinoStreamingRendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 31 - 45), e);
					}						
				}	
			}
		}
	}

	/**
	 * Data packets reach only the extended interfaces. IHTTPStreamerCupertinoVODActionNotify2
	 * listeners get the boolean form, and only for audio-only or audio-video renditions.
	 * IHTTPStreamerCupertinoVODActionNotify3 listeners get the rendition form for any rendition. A
	 * listener implementing both gets both calls, and a plain listener gets none.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunkPacketizer, CupertinoStreamingRendition cupertinoStreamingRendition, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				if (cupertinoStreamingRendition.isAudioOnly() || cupertinoStreamingRendition.isAudioVideo())
				{
					try
					{
						// The type test sits inside the audio condition, so a Notify2 listener is
						// skipped for renditions that are neither audio-only nor audio-video.
						if (event instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2)event).onFillChunkDataPacket(index, indexItem, chunkPacketizer, cupertinoStreamingRendition.isAudioOnly(), dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 55 * 19), e);
					}
				}
				if (event instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)event).onFillChunkDataPacket(index, indexItem, chunkPacketizer, cupertinoStreamingRendition, dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.endsWith("", 25 * 45), e);
					}						
				}	
				
			}
		}
	}

	/**
	 * Takes only the index, with no session or rendition. Every snapshot listener's onDestroy
	 * runs, each with its own exception handling.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> events = snapshotVODActionListeners();
		if (events != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify event : events)
			{
				try
				{
					event.onDestroy(index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.startsWith(676 / 191, ""), e);
				}
			}
		}
	}
    
	/**
	 * The getters and setters below are plain field reads and writes with no locking. A setter
	 * takes effect on the next read.
	 */
	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist=autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate=useCalculatedVideoBitrate;
	}
	
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate=useCalculatedAudioBitrate;
	}
	
	/**
	 * Holds the value derived in init unless the setter below replaced it. Calling init again
	 * recomputes it from the two calculated-bitrate flags.
	 */
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}
	
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}
	
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate=defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * Misspelled alias of {@linkplain #getMaxCalculatedAudioBitrate()}
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}
	/**
	 * Misspelled alias of {@linkplain #setMaxCalculatedAudioBitrate(int)}
	 */
	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	/**
	 * The correctly spelled accessor, which reads and writes the same field as the misspelled
	 * alias above.
	 */
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}
	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	/**
	 * Misspelled alias of {@linkplain #getMaxCalculatedVideoBitrate()}
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	/**
	 * Misspelled alias of {@linkplain #setMaxCalculatedVideoBitrate(int)}
	 */
	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}
	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	/**
	 * Returned as stored. init sets it from an integer property with 110 as the starting fallback.
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain=playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}
	
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}
	
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}
	
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}
	
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
	
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	/**
	 * The raw version number. Both derived getters below read it on each call instead of caching a
	 * result.
	 */
	public int getExtXVersion()
	{
		return extXVersion;
	}

	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}
	
	public String getSubtitleListName()
	{
		return subtitleListName;
	}
	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
	    return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
	    this.subtitleChunkListName = subtitleChunkListName;
	}
	
	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}
	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
	    return enableOnEncKey;
	}
	
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
	    this.enableOnEncKey = enableOnEncKey;
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter; 
	}
	
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * With override 0 the result depends on the version: extXVersion 4 or 5 gives 2, and 3 gives
	 * DEFAULT_CUPERTINOCODECSTRINGFORMATID, which is 1. Any non-zero override, including a
	 * negative one, is returned unchanged; for example, an override of 3 returns 3 at any version.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatOverride == 0)
		{
			return (this.extXVersion >= EXTXVERSION4) ? 2 : DEFAULT_CUPERTINOCODECSTRINGFORMATID;
		}
		
		return codecStringFormatOverride;
	}

	/**
	 * The override wins whenever it is non-zero: 1 or any positive value gives true, and -1 or any
	 * negative value gives false. With override 0, version 3 or higher gives true and version 2
	 * gives false.
	 */
	public boolean isFloatingPointDurations()
	{
		// not overridden: derived from the EXT-X-VERSION
		if (floatingPointDurationsOverride == 0 )
			return (this.extXVersion >= EXTXVERSION3);
		
		return (floatingPointDurationsOverride > 0);
	}
	
	/** 
	* if true, all streams are packetized as MPEG-TS
	* default false
	* 
	*/ 	
	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/** 
	* getter for the VOD playlist allow-caching setting
	* 
	* 0 == not set
	* 1 == enabled
	* -1 == disabled
	*/ 
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	/** 
	* setter for the VOD playlist allow-caching setting
	* 
	* 0 == not set
	* 1 == enabled
	* -1 == disabled
	*/ 
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}

	/**
	 * Null unless a property or the setter supplied a value.
	 */
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}
	
	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}
	
	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}
	
	/**
	 * Defaults to true, and init can replace it from a boolean property.
	 */
	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}  

    /**
     * Defaults to true, and init reads it from a boolean property with that default as fallback.
     */
    public boolean isPreciseStartValue()
    {
        return preciseStartValue;
    }
    
    public void setPreciseStartValue(boolean preciseStartValue)
    {
    	this.preciseStartValue = preciseStartValue;
    }
    
	/**
	 * Defaults to DEFAULT_CREATEKEYFRAMEONLYPLAYLIST (false) until init or this setter changes it.
	 */
	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}
	
	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}
    
    public int getPlaylistProgramId()
    {
        return playlistProgramId;
    }
    
    public void setPlaylistProgramId(int playlistProgramId)
    {
        this.playlistProgramId = playlistProgramId;
    }

    /**
     * May return null, its starting value, when no property set it during init and the setter was
     * never called.
     */
    public String getClosedCaptionValue()
    {
        return this.closedCaptionValue;
    }

    public void setClosedCaptionValue(String closedCaptionValue)
    {
        this.closedCaptionValue = closedCaptionValue;
    }

}
