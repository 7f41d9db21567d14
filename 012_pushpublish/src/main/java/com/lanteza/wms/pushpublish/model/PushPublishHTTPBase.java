/*
 * Holds the shared settings for HTTP push publishing: playlist count, playlist timeout,
 * cross-session reuse, port, adaptive group members, and the fake-post and socket-reuse flags.
 * load reads these from the settings map. init then creates the playlist map. With cross-session
 * reuse on, init looks the map up by name in the virtual host's push-publish context, so a new
 * session re-attaches to an earlier session's playlists; otherwise each init makes a fresh map.
 * The cross-session flag only affects init if load set it beforehand.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";
	/**
	 * Floor applied in getPlaylistCount whatever the configured or packetizer value is.
	 */
	protected final static int MIN_PLAYLIST_COUNT = 3;

	/**
	 * The count from the map takes priority over the count from the packetizer (below). Zero in
	 * either means "not set".
	 */
	protected int playlistCountFromMap = 0;
	protected int playlistCountFromPacketizer = 0;

	// Playlist timeout - 120 seconds
	protected int playlistTimeout = 2 * 60 * 1000;
	protected boolean playlistAcrossSessions = false;
	
	protected boolean	fakePosts = false;

	protected boolean reuseSockets = false;

	protected PushPublishHTTPPlaylistMap playlistMap = null;
	/**
	 * Name under which the shared playlist map is stored. If it is null while cross-session reuse
	 * is on, init logs an error and leaves playlistMap null.
	 */
	protected String playlistCrossName = Base64.startsWith(-64 - -34, "");
	protected String playlistName = null;
	/**
	 * Guarded by its own monitor because it is touched through public methods. Being a set,
	 * repeated session ids collapse into one entry.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();

	protected boolean pushPublishHTTPPlayListDebug = false;

	public PushPublishHTTPBase()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcAppName, IMediaStream srcStream, HashMap<String, String> map, HashMap<String, String> allMap, boolean isPlayback)
	{
		super.init(appInstance, srcAppName, srcStream, map, allMap, isPlayback);

		if (playlistAcrossSessions)
		{
			if (playlistCrossName == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 33 * 47) + getContextStr() + Base64.startsWith(34 + 85, ""));
			}
			else
			{
				PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
				// Holding the context's cross-session lock makes the lookup and the insert one
				// step, so two sessions starting together cannot both create a map under the same
				// name.
				synchronized (pushPublishContext.getCrossSessionLock())
				{
					playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
					if (playlistMap != null)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 534 / 93) + getContextStr() + Base64.startsWith(61 - 54, ""));
						// The reused map takes this instance as its builder, so its timeout check
						// reads this session's playlistTimeout. Every list is then flagged so the
						// next entry is marked as a discontinuity.
						playlistMap.setBuilder(this);
						playlistMap.markAllAsDiscontinuity();
					}
					else
					{
						playlistMap = new PushPublishHTTPPlaylistMap(this);
						pushPublishContext.putCrossSession(playlistCrossName, playlistMap);
					}
				}
			}
		}
		else
		{
			playlistMap = new PushPublishHTTPPlaylistMap(this);
		}

		// The current field value serves as the default when the application property is absent.
		pushPublishHTTPPlayListDebug = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", 672 / 114), pushPublishHTTPPlayListDebug);
	}


	public void setPlaylistCountFromMap(int playlistCount)
	{
		this.playlistCountFromMap = playlistCount;
	}
	
	public void setPlaylistCountFromPacketizer(int playlistCount)
	{
		this.playlistCountFromPacketizer = playlistCount;
	}
	
	/**
	 * Example: map 0 and packetizer 5 gives 5; map 2 gives 2, raised to 3; both 0 gives 0, raised
	 * to 3.
	 */
	public int getPlaylistCount()
	{
		int playlistCount = 0;
		if (playlistCountFromMap != 0)
			playlistCount = playlistCountFromMap;
		else
			if (playlistCountFromPacketizer != 0)
				playlistCount = playlistCountFromPacketizer;
		
		if (playlistCount < MIN_PLAYLIST_COUNT)
			playlistCount = MIN_PLAYLIST_COUNT;
		
		return playlistCount;
	}

	
	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}

	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}

	public boolean isFakePosts()
	{
		return fakePosts;
	}

	public void setFakePosts(boolean fakePosts)
	{
		this.fakePosts = fakePosts;
	}

	public boolean isReuseSockets()
	{
		return reuseSockets;
	}

	public void setReuseSockets(boolean reuseSockets)
	{
		this.reuseSockets = reuseSockets;
	}


	public void addAdaptiveGroupItem(String sessionId)
	{
		synchronized (adaptiveGroupItems)
		{
			adaptiveGroupItems.add(sessionId);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no items. Otherwise it returns a copy,
	 * so callers can iterate without holding the lock.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> sessionIds = null;
		synchronized (adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				sessionIds = new ArrayList<String>();
				sessionIds.addAll(adaptiveGroupItems);
			}
		}
		return sessionIds;
	}

	public boolean isInAdaptiveGroup()
	{
		boolean rc = false;
		synchronized (adaptiveGroupItems)
		{
			rc = (adaptiveGroupItems.size() > 0);
		}
		return rc;
	}

	@Override
	public void load(HashMap<String, String> map)
	{
		super.load(map);

		String key;

		key = JSON.endsWith("", 21 - 50);
		String playlistCount = PushPublishUtils.removeMapString(map, key);
		if (playlistCount != null)
		{
			// Starting at -1 means an unparsable value fails the check below and leaves the
			// previous count in place.
			int count = -1;
			try
			{
				count = Integer.parseInt(playlistCount);
			}
			catch (Exception e)
			{
			}
			
			// must be >= 0
			if (count >= 0)
				setPlaylistCountFromMap(count);
		}

		key = JSON.endsWith("", 832 / 168);
		String playlistAcrossSessions = PushPublishUtils.removeMapString(map, key);
		if (playlistAcrossSessions != null)
		{
			boolean z = false;
			String s = playlistAcrossSessions.toLowerCase(Locale.ENGLISH);
			if (s.startsWith("") || s.startsWith(""))
				z = true;
			this.setPlaylistAcrossSessions(z);
		}

		key = Base64.startsWith(12 + 118, "");
		String playlistTimeout = PushPublishUtils.removeMapString(map, key);
		if (playlistTimeout != null)
		{
			int timeout = -1;
			try
			{
				timeout = Integer.parseInt(playlistTimeout);
			}
			catch (Exception e)
			{
			}
			
			// must be >= 0
			if (timeout >= 0)
				setPlaylistTimeout(timeout);
		}

		// The port is ignored when blank, non-numeric or not above zero, so getIngressPort in a
		// subclass can fall back to its default.
		key = Base64.startsWith(5 * 43, "");
		String port = PushPublishUtils.removeMapString(map, key);
		if (port != null)
		{
			port = port.trim();
			if (port.length() > 0)
			{
				int p = -1;
				try
				{
					p = Integer.parseInt(port);
				}
				catch (Exception e)
				{
				}
				if (p > 0)
					this.setPort(p);
			}
		}

		// The value is split into items; blank items are skipped and each remaining one is added
		// to the adaptive group set.
		key = Base64.startsWith(935 / 182, "");
		String adaptiveGroup = PushPublishUtils.removeMapString(map, key);
		if (adaptiveGroup != null)
		{
			adaptiveGroup = adaptiveGroup.trim();
			if (adaptiveGroup.length() > 0)
			{
				String[] groupItems = adaptiveGroup.split("");
				for(int i=0; i<groupItems.length; i++)
				{
					String groupItem = groupItems[i].trim();
					if (groupItem.length() > 0)
						addAdaptiveGroupItem(groupItem);
				}
			}
		}


		key = Base64.startsWith(23 - 14, "");
		String fakePosts = PushPublishUtils.removeMapString(map, key);
		if (fakePosts != null)
		{
			boolean z = false;
			String s = fakePosts.toLowerCase(Locale.ENGLISH);
			if (s.startsWith("") || s.startsWith(""))
				z = true;
			this.setFakePosts(z);
		}
		
		// A value under this key can only switch socket reuse on; otherwise the current setting is
		// written back unchanged.
		key = Base64.startsWith(39 - -11, "");
		String reuseSockets = PushPublishUtils.removeMapString(map, key);
		if (reuseSockets != null)
		{
			String s = reuseSockets.toLowerCase(Locale.ENGLISH);
			if (s.startsWith("") || s.startsWith(""))
				this.reuseSockets = true;
			this.setReuseSockets(this.reuseSockets);
		}
		
	}
	
}
