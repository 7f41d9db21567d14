/*
 * Per-connection state stored in the session, read by the request handling and by
 * RtmpResponseEncoder, which checks isSSL. It holds the protocol kind, progress in parsing the
 * current request, addresses and handles for several protocols. resetHeader clears the parse
 * fields between requests, but the chunked-transfer info survives until its message is marked
 * done. Received messages wait in a first-in first-out queue. HTTP streamer sessions and RTP
 * interleave handlers are guarded by locks and the pending request by an atomic reference; every
 * other field is plain and unsynchronized.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class RtmpSessionInfo
{
	/**
	 * Codes stored in protocol, which starts as PROTOCOL_UNKNOWN; gotHeader treats the two RTSP
	 * tunneling codes specially.
	 */
	public static final byte PROTOCOL_UNKNOWN = 0;
	public static final byte PROTOCOL_RTMP = 1;
	public static final byte PROTOCOL_RTMPT = 3;
	public static final byte PROTOCOL_WOWZ = 4;
	public static final byte PROTOCOL_MEDIACASTER = 16;
	public static final byte PROTOCOL_NETCONNECTION = 17;
	
	public static final byte PROTOCOL_UNKNOWNHTTP = 32;
	public static final byte PROTOCOL_HTTP = 33;
	public static final byte PROTOCOL_RTSP = 34;
	public static final byte PROTOCOL_RTSPHTTP = 35;
	public static final byte PROTOCOL_MMSH = 36;
	public static final byte PROTOCOL_HTTPSTREAMER = 37;
	public static final byte PROTOCOL_RTSPTUNNELINGGET = 38;
	public static final byte PROTOCOL_RTSPTUNNELINGPOST = 39;
	public static final byte PROTOCOL_SIP = 40;
	
	private boolean open = false;
	private boolean closed = false;
	/**
	 * incReqIndex increments before returning, so the first call returns 1.
	 */
	private int reqIndex = 0;
	private int clientId = -1;
	private int protocol = PROTOCOL_UNKNOWN;
	/**
	 * headerLength and contentLength add up to getReqSize, and a headerLength above 0 makes
	 * gotHeader true.
	 */
	private int headerLength = 0;
	private int contentLength = 0x000000000;
	private boolean idleRunning = false;
	private boolean ssl = false;
	private String ipAddress = "";
	private String localIpAddress = "";
	/**
	 * Counter changed only through incInHandler and decInHandler, each returning the new value,
	 * with no synchronization.
	 */
	private int inHandler = 0;
	/**
	 * Raw list that can hold any object, including null entries.
	 */
	private List messageQueue = new ArrayList();
	private String path = "";
	private String userAgent = null;
	private String protocolStr = Base64.startsWith(81 + 19, "");
	private IServer server = null;
	private HostPort hostPort = null;
	private boolean didNotifySessionOpen = false;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private boolean rtspPacket = false;
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();
	private IVHost vHost = null;
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private boolean closeOnIdle = false;
	/**
	 * Atomic so that getAndClearPendingRequest hands a given request to only one caller.
	 */
	private AtomicReference<RtmpRequestMessage> pendingRequest = new AtomicReference<RtmpRequestMessage>(null);
	private long lastBytesWrittenBytes = -1;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Default 10000 until setRTSPRequestTimeout changes it.
	 */
	private int rtspRequestTimeout = 10000;
	private int lowLevelIsSending = 0;
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;
	
	public RtmpSessionInfo(boolean ssl, String localAddr)
	{
		this.ssl = ssl;
		this.ipAddress = localAddr;
	}
	
	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		// A limit of 0 means no cap on the number of sessions.
		addHTTPSession(httpSession, 0);
	}
	
	public void addHTTPSession(IHTTPStreamerSession httpSession, int maxLimit)
	{
		synchronized(httpSessions)
		{
			// A limit of 0 or less means unlimited. At the limit the session is dropped without
			// notice; with maxLimit 2 and two sessions held, a third is not added. The set also
			// ignores duplicates.
			if(maxLimit <= 0 || httpSessions.size() < maxLimit)
				httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a snapshot copy, so callers can iterate it without holding the lock.
		Set<IHTTPStreamerSession> result = new HashSet<IHTTPStreamerSession>();
		
		synchronized(httpSessions)
		{
			result.addAll(httpSessions);
		}
		
		return result;
	}
	
	public RtmpRequestMessage getAndClearPendingRequest()
	{
		// Swaps in null and returns the old value in one step, so two callers never both receive
		// the same request.
		return pendingRequest.getAndSet(null);
	}
	
	public RtmpRequestMessage getPendingRequest()
	{
		return pendingRequest.get();
	}

	public void setPendingRequest(RtmpRequestMessage request)
	{
		this.pendingRequest.set(request);
	}

	public boolean isPendingRequest()
	{
		return (pendingRequest.get() == null ? false : true);
	}

	public void resetHeader()
	{
		headerLength = 0;
		contentLength = 0x000000000;
		path = "";
		userAgent = null;
		
		// the chunked info is dropped only once its message is complete
		if(chunkedMsgDone)
			chunkedInfo = null;
		// The done flag is always cleared, so a chunked message still in progress keeps its info
		// across the reset.
		chunkedMsgDone = false;
	}
		
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}
	
	public int getReqIndex()
	{
		return reqIndex;
	}

	public void setReqIndex(int reqIndex)
	{
		this.reqIndex = reqIndex;
	}
	
	public int incReqIndex()
	{
		return ++reqIndex;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength  = contentLength;
	}
	
	public boolean gotHeader()
	{
		// RTSP tunneling GET and POST connections count as having a header even when headerLength
		// is 0.
		return headerLength > 0 || protocol==PROTOCOL_RTSPTUNNELINGGET || protocol == PROTOCOL_RTSPTUNNELINGPOST;
	}
	
	public int getReqSize()
	{
		// For example, a 180-byte header and 1024-byte content give 1204.
		return headerLength + contentLength;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getInHandler()
	{
		return inHandler;
	}

	public int incInHandler()
	{
		return ++inHandler;
	}

	public int decInHandler()
	{
		return --inHandler;
	}

	public Object getFirstMessageQueue()
	{
		// Removes the head of the queue; on an empty ArrayList this throws
		// IndexOutOfBoundsException, so check isMessageQueueEmpty first.
		return messageQueue.remove(0);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.size() == 0;
	}

	// bytes of the received messages waiting for the handler
	public long getMessageQueueBytes()
	{
		long bytes = 0;
		// Iterates over an array copy; entries that are not RtmpRequestMessage, nulls included,
		// add 0.
		Object[] messages = messageQueue.toArray();
		for (Object message : messages)
		{
			if (message instanceof RtmpRequestMessage)
				bytes += ((RtmpRequestMessage)message).getContentLength();
		}
		return bytes;
	}

	/**
	 * Non-null entries are always appended. A null is appended only when the queue is empty or its
	 * last entry is non-null: [a] plus null gives [a, null], while [a, null] plus null stays
	 * unchanged.
	 */
	public void addMessageQueue(Object e)
	{
		boolean doAdd = true;
		if(e == null)
		{
			if(messageQueue.size() > 0)
				doAdd = messageQueue.get(messageQueue.size()-1) != null;
		}
		
		if(doAdd)
			messageQueue.add(e);
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public boolean isRTSPPacket()
	{
		return rtspPacket;
	}

	public void setRTSPPacket(boolean rtspPacket)
	{
		this.rtspPacket = rtspPacket;
	}
	
	/**
	 * Not synchronized, and getLeftovers returns this live list.
	 */
	public void addLeftover(RtmpLeftover ll)
	{
		leftovers.add(ll);
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}
	
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		// Returns null when no handler is registered for the channel.
		IRTPMessageHandler rtpHandler = null;
		synchronized(rtpInterleaveHandlers)
		{
			rtpHandler = rtpInterleaveHandlers.get(new Integer(channel));
		}
		return rtpHandler;
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized(rtpInterleaveHandlers)
		{
			// Replaces any handler already registered on the same channel.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized(rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
	
	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public int getLowLevelIsSending()
	{
		return lowLevelIsSending;
	}

	public void setLowLevelIsSending(int lowLevelIsSending)
	{
		this.lowLevelIsSending = lowLevelIsSending;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public long getLastBytesWrittenBytes()
	{
		return lastBytesWrittenBytes;
	}

	public void setLastBytesWrittenBytes(long lastBytesWrittenBytes)
	{
		this.lastBytesWrittenBytes = lastBytesWrittenBytes;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
	}
	
	public boolean inChunkedMessage()
	{
		// Stays true across resetHeader calls until chunkedMsgDone is set.
		return (chunkedInfo == null ? false : true);
	}

	public boolean isChunkedMsgDone()
	{
		return chunkedMsgDone;
	}

	/**
	 * Setting this true before resetHeader is what lets resetHeader drop chunkedInfo.
	 */
	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}
}
