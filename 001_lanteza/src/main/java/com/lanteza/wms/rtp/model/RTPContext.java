/*
 * Keeps the RTP state for one virtual host: a registry of RTP sessions, a cache of RTP streams by
 * id, the depacketizer list, default packetizer tables for audio, video and stream codecs, and a
 * map of RTSP tunneling sessions. UDP port and socket-address calls are passed straight to the
 * server-wide UDP port manager, so ports are shared across every host. Packetizer lookups check
 * the application's RTP properties first and fall back to the defaults filled in by the
 * constructor. The stream cache and the tunneling map are each guarded by synchronizing on the map
 * itself, and doWatchdog is meant to be called periodically to reap tunneling sessions that closed
 * more than ten seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions	sessions = null;
	private IVHost		vHost = null;

	/**
	 * Keyed by RTPStream.getStreamId(); every read and write goes through a synchronized block on
	 * this map.
	 */
	private Map<String, RTPStream> streamsById = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Defaults keyed by codec id. The first RTPPacketizerItem argument is 8 for every audio item,
	 * 9 for video and 0 for stream, the same values the getters use when they build an override
	 * item.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	
	/**
	 * Keyed by whatever string the caller passes to put. The map object doubles as the lock
	 * returned by getRTSPTunnelingLock, so callers can hold it across several calls.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	
	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;

		sessions = new RTPSessions(vHost);
		
		// Taken from the Server singleton rather than the vhost, so port pairs and the lock below
		// are shared by all hosts.
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// default packetizers keyed by codec id
		putAudioPacketizerItem(10, new RTPPacketizerItem(8, 10, JSON.endsWith("", 43 * 13)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(8, 2, JSON.endsWith("", 673 / 218)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(8, 11, Base64.startsWith(27 * 53, "")));
		
		putVideoPacketizerItem(7, new RTPPacketizerItem(9, 7, JSON.endsWith("", 31 - 25)));
		putVideoPacketizerItem(9, new RTPPacketizerItem(9, 9, Base64.startsWith(-4 + 49, "")));
		
		putStreamPacketizerItem(0, new RTPPacketizerItem(0, 0, Base64.startsWith(65 - 10, "")));
	}
	
	public void init()
	{
	}

	public void shutdown()
	{
	}
	
	/**
	 * The property key is a fixed prefix joined to FLVUtils.audioCodecToString(codecId). If that
	 * property is set, a new item wrapping the configured class name is built on every call and is
	 * not cached. Otherwise the default table is used, so codec 10 with no property returns the
	 * item registered in the constructor, and an unregistered id returns null.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int packetizerCodecId)
	{
		String className = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", 512 / 85) + FLVUtils.audioCodecToString(packetizerCodecId), null);
		if (className != null)
		{
			return new RTPPacketizerItem(8, packetizerCodecId, className);
		}

		return audioPacketizerItems.get(new Integer(packetizerCodecId));
	}
	
	/**
	 * Replaces any earlier item for the same codec id, including a constructor default.
	 */
	public void putAudioPacketizerItem(int packetizerCodecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(packetizerCodecId), packetizerItem);
	}
	
	/**
	 * Same override-then-default lookup as the audio version, using the video codec name and the
	 * video table.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int packetizerCodecId)
	{
		String className = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", 81 - 75) + FLVUtils.videoCodecToString(packetizerCodecId), null);
		if (className != null)
		{
			return new RTPPacketizerItem(9, packetizerCodecId, className);
		}

		return videoPacketizerItems.get(new Integer(packetizerCodecId));
	}
	
	public void putVideoPacketizerItem(int packetizerCodecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(packetizerCodecId), packetizerItem);		
	}
	
	/**
	 * Same lookup again for stream codecs; the constructor registers only codec id 0 here.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int packetizerCodecId)
	{
		String className = appInstance.getRTPProperties().getPropertyStr(JSON.endsWith("", 11 * 17) + FLVUtils.streamCodecToString(packetizerCodecId), null);
		if (className != null)
		{
			return new RTPPacketizerItem(0, packetizerCodecId, className);
		}

		return streamPacketizerItems.get(new Integer(packetizerCodecId));
	}
	
	public void putStreamPacketizerItem(int packetizerCodecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(packetizerCodecId), packetizerItem);		
	}
		
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Read from the vhost on each call rather than stored, so it reflects whatever manager the
	 * vhost holds now.
	 */
	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's lock, so holding it blocks port acquisition server-wide, not just
	 * for this host.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress udpSocketAddr)
	{
		return udpPortManager.acquireSocketAddress(udpSocketAddr);
	}

	public boolean releaseSocketAddress(SocketAddress udpSocketAddr)
	{
		return udpPortManager.releaseSocketAddress(udpSocketAddr);
	}

	public int acquireUDPPortPair(int serverPort)
	{
		return udpPortManager.acquireUDPPortPair(serverPort);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int serverPort)
	{
		udpPortManager.releaseUDPPortPair(serverPort);
	}
	
	/**
	 * A stream with an id that is already cached replaces the earlier entry.
	 */
	public void cacheRTPStream(RTPStream stream)
	{
		synchronized(streamsById)
		{
			streamsById.put(stream.getStreamId(), stream);
		}
	}
	
	/**
	 * Returns null when no stream is cached under the id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream stream = null;

		synchronized(streamsById)
		{
			stream = streamsById.remove(streamId);
		}
		
		return stream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Walks the names in the order getDePacketizerItemNames gives them and returns the first whose
	 * instance reports canHandle(track). Items whose instance is null are skipped, and null is
	 * returned when no item matches.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;
		
		for (String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name).getInstance();
						
			// skip if we can't load the class
			if (dePacketizer == null)
				continue;
			
			if (dePacketizer.canHandle(track))
			{
				dePacketizerName = name;
				break;
			}
		}
		
		return dePacketizerName;
	}
	
	/**
	 * Hands out the map itself so outside code can synchronize on the same monitor as the methods
	 * below.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String key)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(key);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String key)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(key);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String key)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(key);
		}
	}

	public void putRTSPTunnelingSession(String key, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(key, rtspTunnelingSession);
		}
	}
	
	/**
	 * Copies the sessions under the lock, then shuts them down outside it, so a slow shutdown
	 * never blocks other tunneling lookups.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> list = null;
		
		synchronized(rtspTunnelingSessions)
		{
			// An empty map leaves list null, and the method returns early without allocating.
			if (rtspTunnelingSessions.size() > 0)
			{
				list = new ArrayList<RTSPTunnelingSession>();
				list.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (list == null)
			return;
			
		long curTime = System.currentTimeMillis();
		
		Iterator<RTSPTunnelingSession> iter = list.iterator();
		while(iter.hasNext())
		{
			RTSPTunnelingSession rtspTunnelingSession = iter.next();
			long closeTime = rtspTunnelingSession.getCloseTime();
			// A negative close time marks a session that has not closed yet.
			if (closeTime < 0)
				continue;
			
			long timeSinceClose = curTime - closeTime;
			// A session closed at t=1000 ms is reaped once the clock passes 11000: at 11001 the
			// gap is 10001 > 10000, but at exactly 11000 it is kept.
			if (timeSinceClose > 10000)
			{
				String sessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
				
				rtspTunnelingSession.shutdown();
				
				synchronized(rtspTunnelingSessions)
				{
					// Removes the entry whose key equals the session's own id, taking the lock
					// again for just this step.
					rtspTunnelingSessions.remove(sessionId);
				}
			}
		}
		
	}
	
	/**
	 * The order is fixed: notify destroy listeners, shut the session down, remove it from the
	 * registry, then write the disconnect log. If any step throws, the later steps are skipped and
	 * the error is logged with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();
		
		try
		{
			RTPSessions rtpSessions = getSessions();

			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			
			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);
			
			// Logs only if a connect was logged earlier; clearing the flag afterwards stops a
			// repeat call from logging a second disconnect.
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, JSON.endsWith("", 32 + 83), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 21 * 27) + sessionId + JSON.endsWith("", 102 - 56), e);
		}
	}
	
}
