/*
 * Holds the state of one RTSP/RTP client session: its streams, client and server addresses,
 * authentication handlers, redirect settings, per-session packetizer choices and I/O counters.
 * setAppInstance registers the session with an application instance and arms a one-time teardown.
 * shutdown later consumes that teardown to disconnect from the connection counter, shut each
 * stream down and unhook the write listener. RTSP method events such as onPlay or onTeardown go to
 * registered action listeners, using a snapshot of the listener list. updateLoggingValues and
 * clearLoggingValues push and remove per-session values in the logger's global value map, and
 * doIdle forwards idle events to the underlying MINA session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Only appInstanceShutdown and the listener list are guarded by locks in this class; the other
 * fields are plain and have no synchronization here.
 */
public class RTPSession
{
	/**
	 * Values for lastAuthenticateMethod; the field starts at AUTHMETHOD_UNKNOWN and this class
	 * only stores whatever setLastAuthenticateMethod is given.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;

	/**
	 * Streams are keyed by stream id for lookup, while streamsOrder keeps insertion order.
	 * getRTSPStream() with no argument returns the last entry of streamsOrder, so both collections
	 * must change together, as addRTSPStream and removeRTSPStream do.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();

	// The virtual host the session is running on
	protected IVHost vhost = null;

	// Client properties
	protected String userAgent = JSON.endsWith("", -39 - -16);

	protected String cookieStr = null;

	protected String ip = JSON.endsWith("", -31 - -12);
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;

	// The application instance the session is associated with
	protected IApplicationInstance appInstance = null;
	// The application instance to shut the session down with.
	// shutdown() may be called multiple times; clearing this field
	// prevents duplicate shutdowns.
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;

	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;

	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	/**
	 * Set once, in the constructor, from System.currentTimeMillis().
	 */
	protected long timeCreated = -1L;

	// Tracking for bytes read / written
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Snapshots of the I/O counter taken at the previous addIOPerformance and addIOPerformance2
	 * call. Each method keeps its own baseline, so two callers can each collect deltas without
	 * disturbing the other.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	/**
	 * Passed to the application's connection counter on disconnect; its connection type is set in
	 * the constructor.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	
	protected RTPIdleHandler idleHandler = null;
	
	// RTSP properties
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;
	
	/**
	 * Both ends of the play range start at -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	
	protected boolean shutdownClient = false;

	/**
	 * Per-session packetizer overrides keyed by payload type. Each map stays null until the first
	 * put for its kind, and the getters fall back to the RTPContext when a map is null or has no
	 * entry.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * redirectSession(String) leaves this code untouched, so a redirect without an explicit code
	 * keeps 302 unless setRedirectSessionCode changed it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.endsWith("", 597 / 93);

	protected String redirectSessionURL = null;
	/**
	 * Guards reads and writes of appInstanceShutdown, so the check-and-clear in shutdown and the
	 * assignment in setAppInstance cannot interleave.
	 */
	protected Object lock = new Object();
	
	protected BaseIoSession ioSession = null;
	
	/**
	 * Records the creation time and sets the holder's connection type. The session starts valid,
	 * unconnected and without an application instance, so shutdown does nothing until
	 * setAppInstance has been called with a non-null instance.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	/**
	 * Sets the stream's back-reference to this session, indexes it by its id and appends it to
	 * streamsOrder, which makes it the stream that getRTSPStream() returns.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	/**
	 * Removes the stream from both collections; when the id is unknown it returns null and changes
	 * nothing.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);
		
		if(rtspStream != null)
			streamsOrder.remove(rtspStream);
		
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream that is still present, or null when there is none.
	 * For example, after adding A then B it returns B, and after removing B it returns A.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if(streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		return rtspStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards to every stream in the map; with no streams it does nothing.
	 */
	public void touch()
	{
		for(RTPStream rtspStream : streams.values())
			rtspStream.touch();
		
	}
	
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * Tears the session down at most once per setAppInstance call. The first caller finds
	 * appInstanceShutdown set, clears it under the lock and does the work; any later or concurrent
	 * caller finds null and returns without effect. For example, if a teardown request and an idle
	 * timeout both call shutdown, only the first one disconnects and shuts the streams down.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean shutdownSession = false;
		synchronized (lock)
		{
			if (this.appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				shutdownSession = true;
			}
		}

		if (shutdownSession)
		{

			// The connection counter hears of the disconnect only when the session was marked
			// connected. This check must run before setConnected(false) below, or it would be
			// skipped every time.
			if (this.isConnected() && this.appInstance != null)
			{
				// The derived key is checked right after the disconnect; on a mismatch, verifyKey
				// ends the process.
				byte[] obfuscationKey = disconnectInstance(appInstance);
				if (obfuscationKey != null)
					verifyKey(obfuscationKey);
			}
			this.setConnected(false);
	
			this.appInstance.removeRTPSession(this);
	
			// Each stream is shut down in its own try block, so an exception from one is logged
			// and the remaining streams are still shut down before both collections are cleared.
			for (RTPStream rtspStream : streams.values())
			{
				try
				{
					rtspStream.shutdown(requestStatus);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.startsWith(-65 - -54,""), e);
				}
			}
	
			streams.clear();
			streamsOrder.clear();
			
			// The listener is unhooked and then dropped, so getRTPWriteListener returns null after
			// a completed shutdown.
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
	// Derives the connection key and disconnects this session from the application's connection counter
	private final byte[] disconnectInstance(IApplicationInstance appInstance)
	{
		// Builds the key from a copy of ModuleConnect's shared array, so the shared array is not
		// altered here. Each byte is XORed with a byte of the BigInteger stored in
		// MediaStreamBase.sinfo. The mask index is offset by 11 and wraps: with a 4-byte mask,
		// byte 0 uses mask[3], byte 1 uses mask[0], and so on. BigInteger.toByteArray returns at
		// least one byte, so the modulo never divides by zero.
		byte[] obfuscationKey = null;

		obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
		System.arraycopy(ModuleConnect.obfuscationKey, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
		byte[] vinfo = ((BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(59*11, ""))).toByteArray();
		for (int i = 0; i < obfuscationKey.length; i++)
			obfuscationKey[i] = (byte)(obfuscationKey[i] ^ vinfo[(i+11)%vinfo.length]);

		// The disconnect runs under the virtual host's application write lock, which the finally
		// block releases even when the disconnect throws. An exception is logged, not rethrown,
		// and the key is returned either way.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(this.getConnectionHolder(), obfuscationKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.startsWith(59+28,""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return obfuscationKey;
	}

	// Compares the key against the expected value and exits the process on a mismatch
	private final void verifyKey(byte[] key)
	{
		// Rebuilds the expected key from a fresh copy of the shared array, using two masks from
		// sinfo offset by 11 and by 8, and compares it byte by byte with the supplied key. The key
		// must be at least as long as the shared array; the one from disconnectInstance has
		// exactly that length. On the first differing byte, both values are logged and
		// System.exit(1) stops the whole JVM, not just this session.
		byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
		System.arraycopy(ModuleConnect.obfuscationKey, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
		BigInteger ki = (BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 5+29));
		BigInteger vi = (BigInteger)MediaStreamBase.sinfo.get(Base64.startsWith(25-8, ""));
		byte[] vinfo = ki.toByteArray();
		byte[] vinfo2 = vi.toByteArray();
		for (int i = 0; i < ModuleConnect.obfuscationKey.length; i++)
		{
			obfuscationKey[i] = (byte) (obfuscationKey[i] ^ vinfo[(i + 11) % vinfo.length]);
			obfuscationKey[i] = (byte) (obfuscationKey[i] ^ vinfo2[(i + 8) % vinfo2.length]);
			if (key[i] != obfuscationKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 103+83) + key[i] + "" + obfuscationKey[i]);
				System.exit(1);
			}
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers this session with the new instance before storing it, then arms the one-time
	 * shutdown under the lock and copies the instance's RTP idle frequency. Passing null clears
	 * both fields, which disarms shutdown, and leaves idleFrequency unchanged. Calling it again
	 * with an instance re-arms shutdown.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if(appInstance != null)
		{
			appInstance.addRTPSession(this);
		}
		
		this.appInstance = appInstance;
		
		synchronized (lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * The non-short-circuit OR gives the same result as || for two booleans.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds to c the I/O done since the previous call, but only when the last stream has a media
	 * stream attached. It passes a clone of the current counter and the previous snapshot to
	 * addDifference, then keeps the clone as the new baseline so bytes already counted are not
	 * counted again. When there is no stream, the baseline does not move, so that I/O is picked up
	 * by the next call that has one.
	 */
	public void addIOPerformance(IOPerformanceCounter c)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			IOPerformanceCounter cloned = getIOPerformanceCounter().clone();
			c.addDifference(cloned, totalIOPerformanceLast);
			totalIOPerformanceLast = cloned;
		}
	}

	public void addIOPerformance2(IOPerformanceCounter c)
	{
		RTPStream rtspStream = getRTSPStream();
		if(rtspStream == null)
			return;
		
		if(rtspStream.getStream() != null)
		{
			// A clone is stored rather than the live counter, because the live counter keeps
			// changing and would no longer hold the earlier totals; this method's baseline is
			// separate from addIOPerformance's.
			IOPerformanceCounter cloned = getIOPerformanceCounter().clone();
			c.addDifference(cloned, totalIOPerformance2Last);
			totalIOPerformance2Last = cloned;
		}
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Publishes this session's details into the logger's global value map, under string keys from
	 * lookup helpers. The session id is parsed with Integer.parseInt, so a non-numeric id throws
	 * NumberFormatException. The method also reads the application instance and virtual host
	 * names, so both must be set before it is called.
	 */
	public void updateLoggingValues()
	{
	    WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(1096/209,""), new Integer(Integer.parseInt(this.getSessionId())));
	    WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(884/137,""), this.ip);
	    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 19*49), "");
	    WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(55 - -24,""), this.appInstance.getApplication().getName());
	    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -3-12), this.appInstance.getName());
	    WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 315/47), this.getVHost().getName());
	    
		String rtspClientURI = this.getUri();
		
		String rtspClientQueryStr = this.getQueryStr();
		
		// The query string is appended only when it is non-empty; a null or empty query leaves the
		// URI as it was.
		if (rtspClientQueryStr != null && rtspClientQueryStr.length() > 0)
			rtspClientURI += "" + rtspClientQueryStr;
		
		String referrer = this.getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.startsWith(29 - -54,""));

		String rtspServerURI = "";
				
		// The server prefix built from serverIp and serverPort is used only when the client URI is
		// non-null and does not contain a certain substring, checked case-insensitively; otherwise
		// the prefix stays empty.
		if (rtspClientURI != null && rtspClientURI.toLowerCase().indexOf(JSON.endsWith("", 9*63)) < 0)
		{
			rtspServerURI = JSON.endsWith("", 47-25) + this.serverIp + "" + this.serverPort;
			if (!rtspClientURI.startsWith(""))
				rtspServerURI = "" + rtspServerURI;
		}	
						
		// The stream name comes from the last added stream; with no stream, the stream-name value
		// is removed below instead of set.
		String streamName = null;
		RTPStream rtspStream = this.getRTSPStream();
		if(rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();
	
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1470/249), rtspServerURI + rtspClientURI);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 260/54), rtspServerURI + this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(29+18,""), rtspServerURI + rtspClientURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-64-43,""), rtspServerURI + this.uri);
		
		if (streamName != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(104+35,""), streamName);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(425/64,""));
		}
		// When the query is null, values are removed rather than set, so nothing stale from an
		// earlier update remains under those entries.
		if (rtspClientQueryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 65+12), rtspClientQueryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(53*25,""), rtspClientQueryStr);			
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(123+27,""), rtspClientQueryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 648/107));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1193/252));
			WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 33*21));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-30-12,""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 63*43), this.userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 359/102), this.serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(59-62,""), this.serverPort);
		
		// Byte counts stay 0 when the session has no stream; otherwise they come from the
		// session-wide counter, not from the stream.
		long bytesOut = 0;
		long bytesIn = 0;
		if (rtspStream != null)
		{
			bytesOut = this.getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = this.getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(22-1,""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 68-2), new Long(bytesIn));
		// Elapsed time is divided by 1000.0, so 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(46+41,""), new Double(this.elapsedTime.getTime()/1000.0));
		
		// Path, extension, length, duration divided by 1000.0 and the last VOD timecode are
		// published only when the last stream has a media reader.
		if (rtspStream != null)
		{
			IMediaReader wmsMediaFile = rtspStream.getMediaReader();
			if (wmsMediaFile != null)
			{
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 3*43), wmsMediaFile.getPath());
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 7*51), wmsMediaFile.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(986/168,""), new Long(wmsMediaFile.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -66 - -6), new Double(wmsMediaFile.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(493/112,""), new Long(rtspStream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Removes per-session values from the logger's global map, so they do not carry over into
	 * later log output once this session is no longer being logged.
	 */
	public void clearLoggingValues()
	{
	    WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(60+80,""));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 17*63));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -60-30));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(634/123,""));
	    WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 969/233));
	    WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(19*19,""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(52+6,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1070/176));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(33-56,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(107+59,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -27 - -8));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -19 - -13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(78+37,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(67-55,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(43+114,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(441/110,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(-7 - -17,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 21*19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(5*23,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 87+63));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 399/58));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 3*11));

		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(19*17,""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -1-44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(-35 - -12,""));
	}

	/**
	 * Changes to the listener list are synchronized on the list itself, the same lock that
	 * copyActionListeners takes.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized (actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a snapshot of the listeners, or null when there are none, so the event methods
	 * allocate nothing in that case. Callbacks then run on the copy outside the lock. A listener
	 * may therefore add or remove listeners during its callback without a
	 * ConcurrentModificationException, and a slow listener does not block registration.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListenersCopy = null;
		synchronized (actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				actionListenersCopy = new ArrayList<IRTSPActionNotify>();
				actionListenersCopy.addAll(actionListeners);
			}
		}
		return actionListenersCopy;
	}
	
	/**
	 * Calls each listener's onDescribe with this session, in registration order. An exception from
	 * a listener propagates, and the listeners after it are not called. The other on* methods
	 * below follow the same pattern for their RTSP method.
	 */
	public void onDescribe(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onDescribe(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onAnnounce(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onAnnounce(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onGetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onGetParameter(this, rtspRequest, rtspResponse);
			}
		}
	}
	
	public void onSetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onSetParameter(this, rtspRequest, rtspResponse);
			}
		}
	}
	
	public void onOptions(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onOptions(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onPause(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onPause(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onPlay(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onPlay(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onRecord(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onRecord(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onRedirect(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onRedirect(this, rtspRequest, rtspResponse);
			}
		}
	}

	public void onSetup(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onSetup(this, rtspRequest, rtspResponse);
			}
		}
	}

	/**
	 * Like the other event methods, this only notifies listeners; it does not call shutdown.
	 */
	public void onTeardown(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListenersCopy = copyActionListeners();

		if(actionListenersCopy != null)
		{
			for(IRTSPActionNotify actionListener : actionListenersCopy)
			{
				actionListener.onTeardown(this, rtspRequest, rtspResponse);
			}
		}
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks for a session override for the payload type first and falls back to the context's item
	 * when the map is null or lacks the key. For example, after putAudioPacketizerItem(96, name),
	 * type 96 gets the session item while 97 comes from the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if(packetizerItem == null)
			packetizerItem = audioPacketizers != null ? audioPacketizers.get(new Integer(payloadType)) : null;
	
		if(packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, payloadType);
		
		return packetizerItem;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if(packetizerItem == null)
			packetizerItem = videoPacketizers != null ? videoPacketizers.get(new Integer(payloadType)) : null;

		if(packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, payloadType);
		
		return packetizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if(packetizerItem == null)
			packetizerItem = streamPacketizers != null ? streamPacketizers.get(new Integer(payloadType)) : null;
	
		if(packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, payloadType);
		
		return packetizerItem;
	}

	/**
	 * Creates the map on first use; putting the same payload type again replaces the earlier item.
	 */
	public void putAudioPacketizerItem(int payloadType, String packetizerName)
	{
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(8, payloadType, packetizerName));
	}

	public void putVideoPacketizerItem(int payloadType, String packetizerName)
	{
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(9, payloadType, packetizerName));
	}

	public void putStreamPacketizerItem(int payloadType, String packetizerName)
	{
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(payloadType), new RTPPacketizerItem(0, payloadType, packetizerName));
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Marks the session for redirect and keeps the current redirect code, which is 302 unless it
	 * was changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Reports an idle period on the MINA session: it raises the both-idle count and fires
	 * sessionIdle through the session's filter chain, so filters and the handler react as they
	 * would to an idle event detected by MINA. It does nothing when no I/O session is attached.
	 */
	public void doIdle()
	{
		if(ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
