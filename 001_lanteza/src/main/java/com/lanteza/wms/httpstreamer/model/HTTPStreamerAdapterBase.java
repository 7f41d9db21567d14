/*
 * Base implementation shared by HTTP streaming adapters: it decides which request URIs the adapter
 * serves, finds the application context for a request, creates or reuses HTTP sessions, and sets
 * up the media stream behind a session once the connection counter accepts it. init must run after
 * setHTTPStreamerItem, setVHost and setProperties, because it reads all three to build the URI
 * filters, packetizer names, timeouts and the shared session lock. A request then usually goes
 * through getHTTPStreamerAppContext, getOrCreateSession, markSessionValid and setResponseBody.
 * Session lookup, creation and validation all synchronize on the vhost's session lock. Connection
 * counting runs under the vhost application write lock, and each counter result is checked byte by
 * byte against a recomputed key.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";

	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";

	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";

	public static final String QUERYSTR_NGRP = "";
	public static final String DATEFORMAT = "";

	/**
	 * One URI filter entry built from the adapter's request filter. The match mode is fixed once
	 * in the constructor, from marker characters at the start or end of the entry.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;

		private String filterText = null;
		private String matchText = null;
		private int matchType = FILTER_UNKNOWN;

		/**
		 * Tests run in order, so an entry with a marker at both ends becomes a contains-match
		 * before the one-sided tests are reached. An entry that fits no pattern only logs a
		 * warning and keeps FILTER_UNKNOWN.
		 */
		public QuickFilter(String filter)
		{
			filterText = filter;

			if (filterText.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if (filter.startsWith("") && filter.endsWith(""))
			{
				matchType = FILTER_CONTAINS;
				// Drops the first and last character, so only the text between the two markers is
				// searched for.
				matchText = filterText.substring(1, filterText.length() - 1);
			}
			else if (filter.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				// The leading marker means the rest of the entry must appear at the end of the
				// URI.
				matchText = filterText.substring(1);
			}
			else if (filter.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				// The trailing marker means the entry minus its last character must appear at the
				// start of the URI.
				matchText = filterText.substring(0, filterText.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.warn(Base64.startsWith(10 - 37, "") + filter);
			}
		}

		/**
		 * A filter left at FILTER_UNKNOWN, or at any mode the constructor never assigns, falls
		 * through to false and never matches.
		 */
		final boolean matches(String uri)
		{
			switch (matchType)
			{
			case FILTER_STARTSWITH:
				return uri.startsWith(matchText);
			case FILTER_ENDSWITH:
				return uri.endsWith(matchText);
			case FILTER_CONTAINS:
				return uri.indexOf(matchText) >= 0;
			case FILTER_MATCHALL:
				return true;
			}

			return false;
		}

	}

	/**
	 * init and the other methods read these merged properties. setProperties adds entries to this
	 * map and does not replace it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled once by init and tried in list order by canHandle.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = JSON.endsWith("", 10 - 7);
	protected String dvrRepeater = JSON.endsWith("", 41 * 53);
	/**
	 * Default session timeout for a session that is created but not yet validated. The properties
	 * can override it in init.
	 */
	protected int newSessionTimeout = 3000;
	/**
	 * Timeout set on a session once markSessionValid accepts it. It can be overridden in init like
	 * the new-session timeout.
	 */
	protected int validSessionTimeout = 12000;

	protected String httpStreamerAdapterName = null;

	protected String ID = "";

	/**
	 * Formatter in the GMT zone with a US locale, so getHTTPDate output does not depend on the
	 * server's default zone or locale.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.endsWith("", 44 - 29), SystemUtils.gmtTimeZone, Locale.US);

	protected IDvrPlayerAdapter dvrPlayerAdapter;

	/**
	 * Stays -1 until a caller sets the protocol. getOrCreateSession puts its name into the
	 * HTTP-origin id.
	 */
	protected int sessionProtocol = -1;

	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Set in init from the vhost session registry. getOrCreateSession and markSessionValid
	 * synchronize on it, so session lookup and validation never interleave between threads.
	 */
	protected Object httpSessionLock = null;

	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// Merges the given entries into the existing map, so keys set earlier stay unless the new
		// map overrides them.
		this.properties.putAll(props);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem item)
	{
		this.httpStreamerItem = item;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The only setup step, and it has a required order. httpStreamerItem and vhost must already be
	 * set, because the packetizer names, adapter name and session lock are read from them with no
	 * null check.
	 */
	@Override
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// The request filter is a delimited list. Each piece is trimmed, blank pieces are
				// skipped, and every other piece becomes one QuickFilter.
				String[] filtersArray = requestFilter.split(Base64.startsWith(31 + 117, ""));
				for (int i = 0; i < filtersArray.length; i++)
				{
					String filter = filtersArray[i].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		httpStreamerAdapterName = httpStreamerItem.getName();

		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = getProperties();

		// Both timeouts keep their field defaults (3000 and 12000) when the property is absent.
		newSessionTimeout = props.getPropertyInt(Base64.startsWith(50 - -26, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.startsWith(14 - -55, ""), validSessionTimeout);

		// Stream type names used by createStream. markSessionValid picks the repeater type when
		// the app instance is a repeater, and the base type otherwise.
		streamTypeBaseStr = props.getPropertyStr(Base64.startsWith(-58 - -50, ""), streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(Base64.startsWith(115 - 31, ""), streamTypeRepeaterStr);
	}

	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String id)
	{
		ID = id;
	}

	/**
	 * Returns the DVR packetizer name when dvr is true and null otherwise. The record flag does
	 * not affect the result.
	 */
	protected String determineDvrId(boolean dvr, boolean record)
	{
		String dvrId = null;

		if (dvr)
			dvrId = dvrPacketizer;

		return dvrId;
	}

	/**
	 * The repeater flag wins over the live flag. (live, repeater) gives: (any, true) → 3, (true,
	 * false) → 1, (false, false) → 2.
	 */
	protected int determineSessionType(boolean live, boolean repeater)
	{
		int sessionType;
		if (repeater)
			sessionType = 3;
		else
			sessionType = live ? 1 : 2;
		return sessionType;
	}

	/**
	 * DVR playback needs both a DVR query key in the request and a DVR packetizer or DVR repeater
	 * on the app instance. The key is uppercased before the comparison, so its case in the URL
	 * does not matter.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;

		boolean contains = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean containsRepeat = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean containsDvrQueryParam = false;
		Set<String> keys = queryMap.keySet();
		for (String key : keys)
		{
			if (key.toUpperCase().equals(Base64.startsWith(35 * 11, "")))
			{
				containsDvrQueryParam = true;
				break;
			}
		}

		if (containsDvrQueryParam && (contains || containsRepeat))
			return true;

		return false;
	}

	/**
	 * Returns a new map holding every entry except the one whose uppercased key equals the
	 * excluded literal. The caller's map is not modified.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> newQueryMap = new HashMap<String, String>();

		Set<String> keys = queryMap.keySet();
		for (String key : keys)
		{
			if (!key.toUpperCase().equals(Base64.startsWith(-24 - -37, "")))
			{
				newQueryMap.put(key, queryMap.get(key));
			}
		}

		return newQueryMap;
	}

	/**
	 * Caches the stream version per session. A version already stored in the session's
	 * DvrSessionInfo is returned without asking the player adapter. A newly found version is
	 * stored only when it is non-null and the session has DVR info, so a session without that info
	 * resolves the version again on every call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		// Check already mapped
		String mappedStreamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;
		if (httpStreamerSession != null)
			dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		if (dvrSessionInfo != null)
			mappedStreamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		if (mappedStreamVersion != null)
			return mappedStreamVersion;

		// Map
		String mappedStreamVersionName = determineDvrStreamVersion(null, dvrStreamManager, streamName);
		if (mappedStreamVersionName != null && dvrSessionInfo != null)
		{
			dvrSessionInfo.putStreamVersionMapping(streamName, mappedStreamVersionName);
		}

		return mappedStreamVersionName;
	}

	/**
	 * Asks the DVR player adapter for the version. When all three values are non-null, the map is
	 * updated from stream name to version. An exception is logged and gives null, so callers must
	 * handle a missing version.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersionName = null;

		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && streamVersionName != null && queryMap != null)
			{
				queryMap.put(streamName, streamVersionName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.error(String.format(JSON.endsWith("", 10 + 100), Base64.startsWith(401 / 97, ""),
							dvrStreamManager.getContextStr(), streamName), e);
		}
		return streamVersionName;
	}

	/**
	 * Live when the app instance has either this adapter's live packetizer or its live repeater.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean live = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer) || appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return live;
	}

	/**
	 * Repeater when the app instance has either the live repeater or the DVR repeater, so DVR-only
	 * repeater setups also count.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		boolean repeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
		return repeater;
	}

	/**
	 * Returns true at the first filter that matches. With no filters configured, no URI is
	 * handled.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		for (QuickFilter filter : filters)
		{
			if (filter.matches(uri))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Only starts anything when the app context has a repeater media-caster definition.
	 * acquireAndRelease is passed the live packetizer and repeater pair, and failures are logged,
	 * not thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams()
						.acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.error(JSON.endsWith("", 659 / 101), e);
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but with the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpStreamerAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediaCasterItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class)
					.error(Base64.startsWith(187 / 39, ""), e);
		}
	}

	/**
	 * Creates a clientless stream at the map's next free index, using the type name chosen by the
	 * caller.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		IMediaStream mediaStream = mediaStreamMap.getStreamClientless(mediaStreamMap.getNextStreamIndex(), streamType);
		return mediaStream;
	}

	/**
	 * Before naming the stream, it splits off the stream extension and removes a suffix from the
	 * name. The stream is then marked open, playing and is-playing, so the HTTP session can read
	 * from it without a client connection.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream mediaStream, String streamName, String streamVersion, boolean repeater)
	{
		String publishType = null;

		String[] decodedStreamName = ModuleUtils.decodeStreamExtension(streamName, Base64.startsWith(115 - 67, ""));
		streamName = decodedStreamName[0];
		String streamExt = decodedStreamName[1];

		int prefixIndex = streamName.indexOf(Base64.startsWith(1270 / 199, ""));
		int cutIndex = streamName.indexOf("");

		// only cut the name when the first marker is absent
		if (prefixIndex < 0 && cutIndex >= 0)
		{
			streamName = streamName.substring(0, cutIndex);
		}

		mediaStream.setOpen(true);
		mediaStream.setPlay(true);

		mediaStream.setName(streamName, publishType, streamExt, streamVersion, 0, -1, 1);
		mediaStream.setIsPlaying(true);

		IMediaStreamPlay mediaStreamPlay = mediaStream.getPlayer();
		// For a repeater, the existing player is reset, interrupted and started again, so playback
		// restarts from the newly set name.
		if (repeater && mediaStreamPlay != null)
		{
			mediaStreamPlay.reset(true);
			mediaStreamPlay.interruptPlay();
			mediaStreamPlay.startPlay();
		}
	}

	/**
	 * Debug helper that prints every request header to standard output, not to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest httpRequest)
	{
		Collection<String> headerNames = httpRequest.getHeaderNames();
		for (String headerName : headerNames)
		{
			String headerValue = httpRequest.getHeader(headerName);
			System.out.println(headerName + "" + headerValue);
		}
	}

	/**
	 * Splits the query string into parameters and returns the text after the separator in the
	 * first parameter with the session prefix. Returns null for a null or empty query, or when no
	 * parameter has both the prefix and the separator.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			String paramStr[] = queryStr.split(JSON.endsWith("", 1490 / 247));
			for (int i = 0; i < paramStr.length; i++)
			{
				String param = paramStr[i].trim();
				if (param.length() > 0 && param.startsWith(JSON.endsWith("", 1230 / 203)))
				{
					int separatorIndex = param.indexOf("");
					if (separatorIndex >= 0)
						return param.substring(separatorIndex + 1);
				}
			}
		}
		return sessionId;
	}

	/**
	 * Builds a key by copying ModuleConnect.lc and XOR-ing byte i with sinfo byte (i + 11) %
	 * sinfo.length. For example, with a 4-byte sinfo, byte 0 uses sinfo[3] and byte 1 uses
	 * sinfo[0]. The key goes to the connection counter under the vhost application write lock and
	 * is also returned, so verifyAcceptBytes can check it.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);

		byte sinfo[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 35 * 37))).toByteArray();
		for (int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= sinfo[(i + 11) % sinfo.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			// A counter exception is only logged. The key is still returned, so the caller's check
			// runs either way.
			appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), connectionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class)
					.error(JSON.endsWith("", 678 / 206), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return connectionKey;
	}

	/**
	 * Builds its key the same way as acceptNewConnection, with its own sinfo entry, then records a
	 * rejection with the given reason code under the application write lock.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession, int reason)
	{
		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);

		byte sinfo[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 779 / 151))).toByteArray();
		for (int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= sinfo[(i + 11) % sinfo.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), reason, connectionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class)
					.error(Base64.startsWith(3 - -10, ""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return connectionKey;
	}

	/**
	 * Builds its key the same way as acceptNewConnection, records the disconnect under the
	 * application write lock, and returns the key. The result is never null, so shutdownSession
	 * always runs the disconnect check.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);

		byte sinfo[] = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 23 * 61))).toByteArray();
		for (int i = 0; i < connectionKey.length; i++)
		{
			connectionKey[i] ^= sinfo[(i + 11) % sinfo.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), connectionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class)
					.error(JSON.endsWith("", 10 - -19), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return connectionKey;
	}

	/**
	 * Passes an unmodified copy of ModuleConnect.lc to the counter. Unlike the other connection
	 * helpers, it returns null when the counter refuses or throws. markSessionValid uses that null
	 * to reject the session.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
		boolean accepted = false;

		byte[] connectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionKey, 0, ModuleConnect.lc.length);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			accepted = appInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), connectionKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class)
					.error(Base64.startsWith(32 + 33, ""), e);
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}
		return accepted ? connectionKey : null;
	}

	@Override
	public int getIdleFrequency()
	{
		// Reads the item directly, so it throws if called before setHTTPStreamerItem.
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps a stream name to its media-caster name, with no media-caster type given.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		String repeaterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
		return repeaterName;
	}

	/**
	 * Parses the name as a media-caster id and takes its name. If that name contains the URL
	 * marker, it is decoded back to a stream name, keeping the input when decoding gives null. A
	 * parse failure is logged and the input is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String streamName)
	{
		String resolvedName = streamName;

		try
		{
			MediaCasterItem mediaCasterDef = MediaCasterItem.parseIdString(streamName);
			String name = mediaCasterDef.getName();
			if (name.indexOf(JSON.endsWith("", 52 + 7)) >= 0)
			{
				String decodedName = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (decodedName != null)
					resolvedName = decodedName;
			}
			else
				resolvedName = name;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.error(JSON.endsWith("", 507 / 133), e);
		}

		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}

	/**
	 * The whole lookup runs under the vhost application write lock, so applications cannot change
	 * state while it runs. With httpOrigin set, the loaded checks for the application and the
	 * instance are skipped, and getApplication and getAppInstance are called directly. A context
	 * is returned only when the instance has this adapter's name among its HTTP streamers.
	 * Otherwise, or on an exception (logged at info), the result is null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr,
			boolean httpOrigin)
	{
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;

		IApplication application = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock vhostLock = vhost.getApplicationLock();
		vhostLock.writeLock().lock();
		try
		{
			if (httpOrigin || vhost.isApplicationLoaded(appName))
			{
				application = vhost.getApplication(appName);
				if (application != null)
				{
					if (httpOrigin || application.isAppInstanceLoaded(appInstanceName))
					{
						appInstance = application.getAppInstance(appInstanceName);
					}
				}
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.info(Base64.startsWith(50 - 29, "") + e.toString());
		}
		finally
		{
			vhostLock.writeLock().unlock();
		}

		return httpStreamerAppContext;
	}

	/**
	 * Returns the session for the request, creating and registering one when needed. didCreate
	 * tells the caller the session is new, or was created by an earlier step of the same
	 * RTMP-tunnelled request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpStreamerSessionFactory,
			IHTTPStreamerApplicationContext httpStreamerAppContext, String tmpSessionId, String streamDomain, boolean httpOrigin,
			boolean streamExists, long queryDateExpire)
	{
		HTTPSessionGetResponse getSessionResponse = new HTTPSessionGetResponse();

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();

		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		// The HTTP-origin id combines the stream domain, the session protocol name and an extra
		// suffix when the stream exists, so each protocol and existence state gets its own origin
		// session.
		String httpOriginSuffix = streamExists ? Base64.startsWith(11 * 35, "") : "";
		String httpOriginId = streamDomain + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol())
				+ httpOriginSuffix + "";

		// A request tunnelled over RTMP may already carry a session id from an earlier step.
		// Reusing it keeps one session per pending request, and the response is flagged as
		// created.
		if (tmpSessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			tmpSessionId = ((HTTPStreamerRequest) httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (tmpSessionId != null)
				getSessionResponse.didCreate = true;
		}

		long lastTouch = queryDateExpire;

		Object sessionLock = httpSessionLock;

		synchronized (sessionLock)
		{
			// HTTP-origin sessions are keyed by the origin id, not by the id in the query, so that
			// mapping replaces any id from the request.
			if (httpOrigin)
				tmpSessionId = sessions.httpOriginIdToSessionId(httpOriginId);

			getSessionResponse.httpStreamerSession = sessions.getSession(tmpSessionId, true);

			// An inactive session counts as missing, so a new session is created in its place.
			if (getSessionResponse.httpStreamerSession != null && getSessionResponse.httpStreamerSession.isActive() == false)
				getSessionResponse.httpStreamerSession = null;

			if (getSessionResponse.httpStreamerSession == null)
			{
				getSessionResponse.didCreate = true;
				getSessionResponse.httpStreamerSession = httpStreamerSessionFactory.createHTTPSessionInstance();

				// Origin sessions keep the mapped id. Other sessions get an id from the registry,
				// derived from the requested one.
				if (httpOrigin)
					getSessionResponse.httpStreamerSession.setSessionId(tmpSessionId);
				else
					getSessionResponse.httpStreamerSession.setSessionId(sessions.getNextSessionId(tmpSessionId));

				getSessionResponse.httpStreamerSession.extractHTTPRequestInfo(httpRequest);

				getSessionResponse.httpStreamerSession.addStreamDomainStr(streamDomain);

				getSessionResponse.httpStreamerSession.setVHost(vhost);

				// New sessions start with the short new-session timeout. markSessionValid switches
				// to validSessionTimeout after the connection is accepted.
				getSessionResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				getSessionResponse.httpStreamerSession.setTimeoutSession(true);
				getSessionResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				getSessionResponse.httpStreamerSession.setAppInstance(appInstance);

				getSessionResponse.httpStreamerSession.setHTTPOrigin(httpOrigin);

				((HTTPStreamerSessionBase) getSessionResponse.httpStreamerSession).userHTTPHeaders
						.putAll(((HTTPStreamerApplicationContextBase) httpStreamerAppContext).userHTTPHeaders);

				sessions.addSession(getSessionResponse.httpStreamerSession);

				// Stores the new id on the RTMP request, so a later call for the same pending
				// request finds this session and does not create another.
				if (httpRequest instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest) httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(getSessionResponse.httpStreamerSession.getSessionId());
				}
			}

			// Found and new sessions alike are touched with the caller's expiry time while the
			// lock is still held.
			if (getSessionResponse.httpStreamerSession != null)
				getSessionResponse.httpStreamerSession.touch(lastTouch);
		}

		return getSessionResponse;
	}

	/**
	 * Sends the create event to the session registry, the app instance, its module functions, and
	 * then the session itself if it implements IHTTPSessionNotify. Each call has its own try
	 * block, so one failing listener does not stop the others.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		try
		{
			httpSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.error(Base64.startsWith(-1 - 54, ""), e);
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.error(JSON.endsWith("", -26 - -64), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.error(Base64.startsWith(13 + 92, ""), e);
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.error(Base64.startsWith(91 + 33, ""), e);
			}
		}

	}

	/**
	 * Does nothing when the app instance is null. Otherwise it records the disconnect and checks
	 * the returned key.
	 */
	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] disconnectConnectionKey = disconnectConnection(appInstance, httpSession);
			if (disconnectConnectionKey != null)
			{
				verifyDisconnectBytes(disconnectConnectionKey);
			}
		}
	}

	/**
	 * Validates a session the first time it is used while active. The connection counter decides.
	 * On acceptance the session is registered with the app instance, given the long timeout, and
	 * given a fresh playing stream. The returned flags show the session state after this call.
	 * Logging and transcoder setup happen after the session lock is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String streamNameBase, String streamExt,
			String streamNameAlt, IHTTPStreamerSession httpSession, String sessionId, long timeout, boolean audioOnly, boolean videoOnly)
	{
		HTTPStreamerSessionValid httpStreamerSessionValid = new HTTPStreamerSessionValid();

		boolean failedMaxConnections = false;
		boolean rejectedAccept = false;
		boolean httpAccept = false;
		boolean createMediaReader = false;

		IMediaStream mediaStream = null;

		// Holding the session lock makes the check of isValidated and the setValidated call
		// atomic, so two concurrent requests cannot both run the accept path for one session.
		synchronized (httpSessionLock)
		{
			httpStreamerSessionValid.isActive = httpSession.isActive();
			httpStreamerSessionValid.isValidated = httpSession.isValidated();

			// Every call refreshes the session, validated or not.
			httpSession.touch(timeout);

			if (!httpStreamerSessionValid.isValidated && httpStreamerSessionValid.isActive)
			{
				// accept connection
				byte[] verifyBytes = validateNewConnection(appInstance, httpSession);
				// A null key means the counter refused the connection. The session is deactivated
				// and a rejection with reason 0 is recorded.
				if (verifyBytes == null)
				{
					httpSession.setActive(false);
					rejectNewConnection(appInstance, httpSession, 0);
					failedMaxConnections = true;
				}
				else
				{
					// Both keys are checked against recomputed values. A mismatch ends the process
					// inside the verify methods.
					verifyValidateBytes(verifyBytes);
					verifyAcceptBytes(acceptNewConnection(appInstance, httpSession));

					appInstance.addHTTPStreamerSession(httpSession);
					// Timeout and validated flag change together under the session's own lock, so
					// a reader of that lock never sees one without the other.
					synchronized(httpSession.getLock())
					{
						httpSession.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase) httpSession).setValidated(true);
					}

					boolean repeater = isRepeater(appInstance);

					// create stream
					mediaStream = createStream(appInstance, repeater ? streamTypeRepeaterStr : streamTypeBaseStr);

					mediaStream.setHTTPStreamerSession(httpSession);
					// The result is 3 when audioOnly is set, and otherwise 1 or 2 depending on
					// videoOnly, by the rule in determineSessionType.
					httpSession.setSessionType(determineSessionType(videoOnly, audioOnly));

					// select packetizer and repeater
					if (audioOnly)
					{
						httpSession.setLiveStreamingPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamPacketizer(dvrPacketizer);
						mediaStream.setLiveStreamRepeater(dvrRepeater);
					}
					else
					{
						httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamPacketizer(liveStreamPacketizer);
						mediaStream.setLiveStreamRepeater(liveStreamRepeater);
					}

					// Media content type 2 turns off media-caster play on the stream. The same
					// type also skips the transcoder session below.
					if (appInstance.getMediaReaderContentType(streamNameBase) == 2)
						mediaStream.setMediaCasterPlay(false);

					// initialize stream
					initStream(appInstance, mediaStream, streamName, streamExt, repeater);
					
					httpSession.setStream(mediaStream);

					// The snapshot is taken again, so the caller sees the state after acceptance,
					// not the state from before.
					httpStreamerSessionValid.isActive = httpSession.isActive();
					httpStreamerSessionValid.isValidated = httpSession.isValidated();

					// log accepted
					createMediaReader = true;
					// On success rejectedAccept and httpAccept are both set, so the success path
					// writes both log entries below.
					rejectedAccept = true;
					httpAccept = true;
				}
			}
		}

		// Runs outside the session lock. A null transcoder session leaves the session without one.
		if (createMediaReader && !videoOnly && (appInstance.getMediaReaderContentType(streamNameBase) != 2))
		{
			TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
			if(transcoderVODSession != null)
				httpSession.setTranscoderVODSession(transcoderVODSession);
		}

		// log
		if (failedMaxConnections)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance)
					.info(null, null, streamNameAlt, JSON.endsWith("", 65 - 13), 0x19d, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (rejectedAccept)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, streamNameAlt, JSON.endsWith("", 72 + 27), 0xc8, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (httpAccept && mediaStream != null)
		{
			httpSession.updateLoggingValues();

			// Global log values for vhost, application and instance are set before the
			// stream-level entry.
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(41 * 33, ""), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -60 - 39), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 783 / 189), appInstance.getName());

			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
					.info(null, mediaStream, Base64.startsWith(-7 - 36, ""), "", 0xc8, null);

			httpSession.clearLoggingValues();
		}

		return httpStreamerSessionValid;
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte i with, in order, sinfo2[(i+3)], sinfo1[(i+8)],
	 * sinfo2[(i+2)] and sinfo1[(i+1)], each index taken modulo that array's length. Each result is
	 * compared with the given key. On the first byte that differs it logs both bytes and ends the
	 * process with exit status 1.
	 */
	private static void verifyValidateBytes(byte[] connectionKey)
	{
		byte[] cloneConnectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, cloneConnectionKey, 0, ModuleConnect.lc.length);

		BigInteger siNbr1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(216 / 43, ""));
		BigInteger siNbr2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(1136 / 215, ""));
		byte[] sinfo1 = siNbr1.toByteArray();
		byte[] sinfo2 = siNbr2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			cloneConnectionKey[i] ^= sinfo2[(i + 3) % sinfo2.length];
			cloneConnectionKey[i] ^= sinfo1[(i + 8) % sinfo1.length];
			cloneConnectionKey[i] ^= sinfo2[(i + 2) % sinfo2.length];
			cloneConnectionKey[i] ^= sinfo1[(i + 1) % sinfo1.length];

			if (connectionKey[i] != cloneConnectionKey[i])
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.error(Base64.startsWith(-23 - -4, "") + connectionKey[i] + "" + cloneConnectionKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Recomputes each expected byte as lc[i] XOR sinfo1[(i+11) % len1] XOR sinfo2[(i+8) % len2],
	 * using its own pair of sinfo entries. The first mismatch is logged and ends the process with
	 * status 1.
	 */
	private static void verifyDisconnectBytes(byte[] connectionKey)
	{
		byte[] cloneConnectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, cloneConnectionKey, 0, ModuleConnect.lc.length);

		BigInteger siNbr1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(1271 / 227, ""));
		BigInteger siNbr2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(672 / 137, ""));
		byte[] sinfo1 = siNbr1.toByteArray();
		byte[] sinfo2 = siNbr2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			cloneConnectionKey[i] ^= sinfo1[(i + 11) % sinfo1.length];
			cloneConnectionKey[i] ^= sinfo2[(i + 8) % sinfo2.length];

			if (connectionKey[i] != cloneConnectionKey[i])
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.error(JSON.endsWith("", -43 - 62) + connectionKey[i] + "" + cloneConnectionKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same two-step XOR as verifyDisconnectBytes, with a different pair of sinfo entries.
	 * On mismatch the log line also shows the byte before and after each XOR step, plus the
	 * lengths of both sinfo arrays, the given key, lc and the clone.
	 */
	private static void verifyAcceptBytes(byte[] connectionKey)
	{
		byte[] cloneConnectionKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, cloneConnectionKey, 0, ModuleConnect.lc.length);

		BigInteger siNbr1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(102 + 50, ""));
		BigInteger siNbr2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(-53 - 44, ""));
		byte[] sinfo1 = siNbr1.toByteArray();
		byte[] sinfo2 = siNbr2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// keep each intermediate value for the error report
			int tmpInt = cloneConnectionKey[i];
			int tmpIntFirstPass = cloneConnectionKey[i] ^= sinfo1[(i + 11) % sinfo1.length];
			int tmpIntSecondPass = cloneConnectionKey[i] ^= sinfo2[(i + 8) % sinfo2.length];

			if (connectionKey[i] != cloneConnectionKey[i])
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.error(Base64.startsWith(56 - 2, "") + connectionKey[i] + Base64.startsWith(5 + 44, "") + cloneConnectionKey[i]
								+ Base64.startsWith(17 * 45, "") + tmpInt + "" + tmpIntFirstPass + "" + tmpIntSecondPass + ""
								+ JSON.endsWith("", -2 - 44) + sinfo1.length + "" + sinfo2.length + Base64.startsWith(3 * 59, "") + connectionKey.length + ""
								+ ModuleConnect.lc.length + "" + cloneConnectionKey.length + "");

				System.exit(1);
			}
		}
	}

	/**
	 * Resolves a requested name into original, resolved and repeater names plus an extension, and
	 * caches the result per session under the requested name. Later calls for the same name skip
	 * alias resolution. Without a session, nothing is cached and the work is repeated on every
	 * call.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance,
			boolean isLiveRepeater, String tmpStreamName)
	{
		HTTPStreamerStreamNameParts nameParts = null;

		// Try internal cache
		if (httpSession != null)
			nameParts = httpSession.getStreamNameParts(tmpStreamName);

		boolean insert = false;
		if (nameParts == null)
		{
			nameParts = new HTTPStreamerStreamNameParts();
			insert = true;

			nameParts.originalName = tmpStreamName;

			nameParts.streamExt = null;
			// The play alias is resolved first, then the extension is split off. The extension
			// starts as null, so the decoder has no default to fall back on.
			nameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(tmpStreamName, httpSession);

			String[] arrayStreamName = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);
			nameParts.resolvedName = arrayStreamName[0];
			nameParts.streamExt = arrayStreamName[1];

			nameParts.repeaterName = nameParts.resolvedName;

			// For repeater setups the resolved name is mapped to a media-caster name, and the
			// resolved name is then taken back out of that media-caster id.
			if (isLiveRepeater && nameParts.repeaterName != null)
			{
				nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
				nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
			}

			// With no explicit extension, the ending of the lowercased resolved name picks one of
			// two default extensions.
			if (nameParts.streamExt == null)
			{
				String lowerStreamName = nameParts.resolvedName.toLowerCase();
				if (lowerStreamName.endsWith(Base64.startsWith(-36 - 24, "")) || lowerStreamName.endsWith(Base64.startsWith(923 / 219, "")))
					nameParts.streamExt = JSON.endsWith("", 1132 / 193);
				else
					nameParts.streamExt = Base64.startsWith(120 + 2, "");
			}
		}

		if (insert && httpSession != null)
			httpSession.putStreamNameParts(tmpStreamName, nameParts);

		return nameParts;
	}

	/**
	 * Current time in GMT, formatted with the shared FastDateFormat, with a fixed suffix appended.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.startsWith(-27 - -1, "");
	}

	/**
	 * Joins the vhost name, the app instance context and the stream name. getOrCreateSession uses
	 * the result as the stream domain when building the origin id.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	/**
	 * Stores the app instance on the current thread only when it is a vhost worker thread. Other
	 * threads are left alone.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Gives 0 when the key is missing or the value cannot be parsed. Unparsable values are logged
	 * as a warning. Long.decode also accepts hex and octal, so "0x10" gives 16 and "010" gives 8,
	 * not 10.
	 */
	protected long parseLongQueryParam(Map<String, String> queryParamMap, String key)
	{
		long value = 0;

		String valueStr = queryParamMap.get(key);
		if (valueStr != null)
		{
			try
			{
				// Removes the first match of a pattern from the value and trims it before
				// decoding.
				valueStr = valueStr.replaceFirst(Base64.startsWith(772 / 115, ""), "");
				valueStr = valueStr.trim();
				value = Long.decode(valueStr);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.warn(String.format(JSON.endsWith("", 35 * 35), key, valueStr), e);
			}
		}

		return value;
	}

	/**
	 * Keeps one entry per input, in the same order, so positions still line up with the input. An
	 * unparsable value becomes -1: ["800", "abc"] → [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesAsStrings)
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (String kbpsStr : bitratesAsStrings)
		{
			try
			{
				bitrates.add(Long.parseLong(kbpsStr));
			}
			catch (Exception e)
			{
				bitrates.add(-1L);
			}
		}
		return bitrates;
	}

	/**
	 * Collects one DVR store per name in nGrp, in order. Names with no stream manager, or whose
	 * version has no store, are logged and skipped, so the result can be shorter than nGrp or
	 * empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpStreamerSession,
			List<String> nGrp)
	{
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

		for (Iterator<String> iterator = nGrp.iterator(); iterator.hasNext();)
		{
			String originalResolvedName = iterator.next();

			IDvrStreamManager sourceDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, originalResolvedName, false);
			if (sourceDvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.warn(
								String.format(JSON.endsWith("", 529 / 78),
										Base64.startsWith(-63 - 45, ""), originalResolvedName));
				continue;
			}

			// The version comes from the session cache when possible, so every rendition in a
			// session keeps the version it first resolved to.
			String originalResolvedStreamVersion = getOrDetermineDvrStreamVersion(sourceDvrStreamManager, httpStreamerSession, originalResolvedName);
			IDvrStreamStore sourceDvrStreamStore = sourceDvrStreamManager.getStreamStore(originalResolvedStreamVersion);
			if (sourceDvrStreamStore == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.loggerClass)
						.warn(String.format(Base64.startsWith(20 - 18, ""), JSON.endsWith("", 427 / 72), originalResolvedName,
								originalResolvedStreamVersion));
				continue;
			}

			dvrStores.add(sourceDvrStreamStore);
		}

		return dvrStores;
	}

	/**
	 * Reads the accept-encoding header and returns false when it is missing. Any exception during
	 * parsing, such as a bad quality number, also gives false.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			String headerValue = (String) httpRequest.getHeaderMap().get(Base64.startsWith(-37 - 31, ""));

			if (headerValue == null)
				return false;

			if (headerValue.equalsIgnoreCase(Base64.startsWith(190 / 48, "")) || headerValue.equals(""))
				return true;

			// Each entry that names the encoding and carries a parameter counts only if the number
			// after the parameter separator is greater than zero. Entries without the encoding
			// name are skipped.
			String encodings[] = headerValue.split("");
			for (String encoding : encodings)
			{
				if (!encoding.contains(JSON.endsWith("", 23 + 9)))
					continue;

				if (encoding.contains(""))
				{
					String remainder = encoding.substring(encoding.indexOf("") + 1);
					if (remainder.contains("") && Float.parseFloat(remainder.substring(remainder.indexOf("") + 1)) > 0)
						return true;
					else
						continue;
				}
			}

			return false;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	/**
	 * Reads the lock from the vhost each time. init stores the same lock in httpSessionLock.
	 */
	protected Object getHTTPSessionLock()
	{
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/**
	 * Marks the response as head-only when the request is HEAD and sets one fixed header. It
	 * always returns true.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse)
	{
		httpResponse.setHeadResponse(httpRequest.isHeadRequest());
		httpResponse.setHeader(Base64.startsWith(774 / 117, ""), "");
		return true;
	}

	/**
	 * Wraps the whole array in one fragment and delegates. A null array writes nothing and returns
	 * 0.
	 */
	protected int setResponseBody(byte[] data, HTTPStreamerByteRange httpByteRange, HTTPStreamerResponse httpResponse) throws IOException
	{
		if (data == null)
			return 0;
		PacketFragment pf = new PacketFragment(data, 0, data.length);
		List<IPacketFragment> ipfs = new LinkedList<IPacketFragment>();
		ipfs.add(pf);
		return setResponseBody(ipfs, httpByteRange, httpResponse);
	}

	/**
	 * Writes the fragments in list order. With a byte range, it skips rangeStart bytes and writes
	 * at most rangeLen bytes. Example: fragments of 400, 400 and 400 bytes, start 500, length 200.
	 * The first fragment is skipped (100 left to skip), the second is cut to offset + 100 and 300
	 * bytes and then capped at 200, and the third is skipped. The result is 200 written out of
	 * 1200, with a 206 status.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> packetFragments, HTTPStreamerByteRange httpByteRange, HTTPStreamerResponse httpResponse)
			throws IOException
	{
		if (packetFragments == null)
			return 0;

		OutputStream outputStream;

		int len = 0;
		int writeBytes = 0;
		int startBytes = 0;
		boolean headOnly = httpResponse.isHeadResponse();
		HTTPStreamerByteRange tmpHttpByteRange = httpByteRange;

		IFasterByteArrayWriteReference fastStream = null;

		outputStream = httpResponse.getOutputStream();
		if (outputStream instanceof IFasterByteArrayWriteReference)
			fastStream = (IFasterByteArrayWriteReference) outputStream;
		Iterator<? extends IPacketFragment> itPacketFragments = packetFragments.iterator();

		// calculate byte ranges
		if (httpByteRange != null)
		{
			// A negative start means the last rangeLen bytes. The fragments are summed first, and
			// the iterator is then reset for the write pass. With 1000 bytes, a length of 300
			// starts at 700, and a length of 1500 starts at 0.
			if (httpByteRange.getRangeStart() < 0)
			{
				int tmpLen = 0;
				while (itPacketFragments.hasNext())
					tmpLen += itPacketFragments.next().getLen();
				itPacketFragments = packetFragments.iterator();

				tmpHttpByteRange = new HTTPStreamerByteRange();
				tmpHttpByteRange.setRangeLen(httpByteRange.getRangeLen());
				if (tmpLen <= httpByteRange.getRangeLen())
					tmpHttpByteRange.setRangeStart(0);
				else
					tmpHttpByteRange.setRangeStart(tmpLen - httpByteRange.getRangeLen());
			}

			startBytes = (int) tmpHttpByteRange.getRangeStart();
		}

		// write bytes
		while (itPacketFragments.hasNext())
		{
			IPacketFragment tmpPacketFragment = itPacketFragments.next();
			// Total length counts every fragment, including skipped ones. Both the status check
			// and the Content-Range total rely on this.
			len += tmpPacketFragment.getLen();

			if (tmpHttpByteRange != null)
			{
				if (startBytes > 0)
				{
					if (startBytes >= tmpPacketFragment.getLen())
					{
						startBytes -= tmpPacketFragment.getLen();
						continue;
					}

					tmpPacketFragment = new PacketFragment(tmpPacketFragment.getBuffer(), tmpPacketFragment.getOffset() + startBytes, tmpPacketFragment.getLen() - startBytes);
					
					startBytes = 0;
				}

				// After the range is full, later fragments are still iterated so len keeps the
				// full total, but nothing more is written.
				if (writeBytes >= tmpHttpByteRange.getRangeLen())
					continue;

				if (tmpPacketFragment.getLen() > (tmpHttpByteRange.getRangeLen() - writeBytes))
					tmpPacketFragment = new PacketFragment(tmpPacketFragment.getBuffer(), tmpPacketFragment.getOffset(), (int) (tmpHttpByteRange.getRangeLen() - writeBytes));

				writeBytes += tmpPacketFragment.getLen();
			}

			if (!headOnly)
			{
				// When the output stream supports the faster reference write, the fragment buffer
				// is handed over through that call with the flag set to true. Other streams get a
				// plain write.
				if (fastStream != null)
				{
					fastStream.write(tmpPacketFragment.getBuffer(), tmpPacketFragment.getOffset(), tmpPacketFragment.getLen(), true);
				}
				else
				{
					outputStream.write(tmpPacketFragment.getBuffer(), tmpPacketFragment.getOffset(), tmpPacketFragment.getLen());
				}
			}
		}

		if (httpByteRange != null)
		{
			// A range that starts at or past the end of the body writes nothing and gives status
			// 416.
			if (writeBytes == 0 && len <= httpByteRange.getRangeStart())
			{
				httpResponse.setResponseCode(416);
			}
			else if (writeBytes != len && httpByteRange.getRangeStart() != 0)
			{
				httpResponse.setResponseCode(206);
				httpResponse.setHeader(Base64.startsWith(-1 - -11, ""), Base64.startsWith(59 * 13, "") + tmpHttpByteRange.getRangeStart() + ""
						+ (tmpHttpByteRange.getRangeStart() + writeBytes - 1) + "" + len);
			}
		}

		// For HEAD nothing is written, but the content length is forced to what would have been
		// sent.
		if (headOnly)
		{
			if (httpByteRange == null)
				httpResponse.setForcedContentLength(len);
			else
				httpResponse.setForcedContentLength(writeBytes);
		}

		return httpByteRange == null ? len : writeBytes;
	}

	/**
	 * Content type 2 is checked through the media-list utilities. Other types are checked by
	 * opening a media reader on a disconnected stream and reading isOpen. No reader, or any
	 * exception, gives false, and the reader is always closed.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamType, String resolvedName, String streamName,
			IHTTPStreamerSession httpStreamerSession)
	{
		boolean exists = false;

		try
		{
			IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

			int mediaFileType = appInstance.getMediaReaderContentType(resolvedName);
			if (mediaFileType == 2)
			{
				exists = MediaListUtils.doesMediaListExist(appInstance, streamName, resolvedName, httpStreamerSession);
			}
			else
			{
				MediaStreamMap streamMap;

				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), resolvedName);
				if (mediaReader != null)
				{
					String mediaFolderPath = appInstance.getStreamStoragePath();

					streamMap = appInstance.getStreams();

					MediaStreamDisconnected mediaStream = new MediaStreamDisconnected();
					mediaStream.init(streamMap, 0, new WMSProperties());
					mediaStream.setName(streamName, null, resolvedName, null, 0, -1, 1);
					mediaStream.setHTTPStreamerSession(httpStreamerSession);

					try
					{
						mediaReader.init(appInstance, mediaStream, resolvedName, mediaFolderPath, streamName);
						mediaReader.open(mediaFolderPath, streamName);
						exists = mediaReader.isOpen();
					}
					catch (Exception e)
					{
						exists = false;
					}
					finally
					{
						if (mediaReader != null)
							mediaReader.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			exists = false;
		}

		return exists;
	}

	/**
	 * Never returns null. A missing context, app instance or DVR property set gives a new empty
	 * property set.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		WMSProperties dvrProps = new WMSProperties();

		if (httpStreamerAppContext == null)
			return dvrProps;

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		if (appInstance == null)
			return dvrProps;

		WMSProperties tmpDvrProps = appInstance.getDvrProperties();
		if (tmpDvrProps == null)
			return dvrProps;

		return tmpDvrProps;
	}

	/**
	 * Tries the three-letter ISO 639 code first, then the two-letter code, and uses the language
	 * name when one is found. An unknown code, or a mapping with an empty name, returns the input
	 * unchanged.
	 */
	protected String determineCaptionLanguageName(String languageName)
	{
		String resolvedLanguageName = languageName;

		ISO639LanguageMapping iso639LanguageMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(languageName);
		if (iso639LanguageMapping == null)
			iso639LanguageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(languageName);

		if (iso639LanguageMapping != null)
			resolvedLanguageName = iso639LanguageMapping.name;

		if (StringUtils.isEmpty(resolvedLanguageName))
			resolvedLanguageName = languageName;

		return resolvedLanguageName;
	}

	/**
	 * Sets the cache-control header for 4xx responses only when there is a context and it has a
	 * value configured. Otherwise the response is left as it is.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse response, IHTTPStreamerApplicationContext httpStreamerApplicationContext)
	{
		if (httpStreamerApplicationContext != null)
		{
			String cacheControlVales = httpStreamerApplicationContext.getCacheControlStatus4xx();
			if (cacheControlVales != null)
				response.setHeader(JSON.endsWith("", 7 * 35), cacheControlVales);
		}
	}
}
