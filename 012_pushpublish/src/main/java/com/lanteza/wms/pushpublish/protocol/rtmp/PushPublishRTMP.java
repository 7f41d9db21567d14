/*
 * Pushes one local source stream to a remote RTMP server as a publisher, and reconnects when the
 * link drops. A Reconnector task runs on the vhost thread pool. It builds a NetConnection with
 * idle and publish handlers, connects, and records the new session. The handshake callback then
 * sends connect, the connect result sends the optional pre-publish calls and createStream, and the
 * createStream result issues publish and registers status callbacks. After the remote status
 * callback adds the stream to the session's publish list, PublishHandler.play copies packets from
 * the source stream's play buffer to the socket, rebasing timecodes and prepending metadata and
 * codec config. Sessions sit in an ordered list and two maps, all guarded by the shared lock, and
 * the newest session counts as the current one.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Extends PushPublishBase, which supplies hostname, port, appInstance, srcStream, srcStreamName,
 * reconnectWaitTime, originalTimecodeThreshold and the debug flag used throughout.
 */
public class PushPublishRTMP extends PushPublishBase
{
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";

	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

    /**
     * rtmpDebugLog turns on the verbose info logs; setDebugLog forces it on whenever
     * pushPublishStreamDebug is set.
     */
    protected boolean rtmpDebugLog = false;
    /**
     * Despite the name, this holds the wall-clock time of the last periodic statistics log in
     * sendPackets; -1 means no log has been written since the last reconnect.
     */
    protected long debugLogLastPacketCount = -1; 
	/**
	 * When set, sendPackets logs every packet it writes or drops, together with its type, timecode
	 * and size.
	 */
	protected boolean debugPackets = false;
	
	
	/**
	 * These two maps and sessionOrder below are changed only together, in addSession and
	 * removeSession under lock, so a holder can be found by its NetConnection or its IoSession.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	/**
	 * Sessions in the order they were added; the last entry is treated as the current session by
	 * getLastSession, isCurrentSession and getNetConnection.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	/**
	 * Guarded by its own monitor, not by lock; the notify methods iterate a copy, so a listener
	 * may add or remove listeners during a callback.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();
	
	protected String dstStreamName = null;
	protected String dstApplicationName = JSON.endsWith("", 29 * 7);
	protected String dstAppInstanceName = JSON.endsWith("", 86 + 72);
	
	/**
	 * Single monitor for session bookkeeping, counters, reconnect state and the close-wait time.
	 * Java monitors are reentrant, so methods that already hold it may call other methods that
	 * take it again.
	 */
	protected Object lock = new Object();
	
	/**
	 * When non-null, this is passed as the second argument of the publish call made in
	 * StreamCreateResult; when null, publish carries only the stream name.
	 */
	protected String howToPublish = null;
	
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	/**
	 * sendReleaseStream, sendFCPublish and sendFCAnnounce choose which extra calls go out before
	 * createStream, in ConnectResult or ClientLoginResult. sendFCPublish also adds an unpublish
	 * call during graceful disconnect.
	 */
	protected boolean sendReleaseStream = true;
	/**
	 * When true, disconnect sends close commands and waits for a status code or for
	 * streamCloseWaitTime, instead of closing the socket at once.
	 */
	protected boolean sendStreamCloseCommands = false;
	
	protected boolean sendOnMetadata = true;
	/**
	 * When true, each data packet whose first AMF string matches a fixed command name is rewritten
	 * by convertOnMetadataToSetDataFrame before sending.
	 */
	protected boolean onMetadataToSetDataFrame = true;
	
	/**
	 * Timecodes are sent unchanged only when this is true and originalTimecodeThreshold is zero or
	 * less; otherwise timecodeOffset is subtracted from each packet.
	 */
	protected boolean sendOriginalTimecodes = true;
	/**
	 * Number of consecutive packets with a negative rebased timecode that triggers a warning and,
	 * if resetOnTimecodeOutOfOrder is set, a reconnect.
	 */
	protected int timecodesOutOfOrderThreshold = 30;
	
	/**
	 * tryConnect is cleared only by stopConnection, which stops future reconnects.
	 * isReconnectorRunning ensures that at most one Reconnector task is queued or running at a
	 * time.
	 */
	protected boolean tryConnect = true;
	protected boolean isReconnectorRunning = false;
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = Base64.startsWith(125 + 38, "");
	protected String connectionSwfURL = JSON.endsWith("", -30 - 54);
	protected String connectionPageURL = "";
	
	/**
	 * Key passed to TEA.decrypt when the connect response carries a secure token.
	 */
	protected String secureTokenSharedSecret = "";
	
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	protected String akamaiOriginIp = null;
	/**
	 * akamaiOriginPort stays null until it is set or reported by the server; getAkamaiOriginPort
	 * maps null to -1, and callConnect passes null through.
	 */
	protected Integer akamaiOriginPort = null;
	/**
	 * Milliseconds between connection checks in IdleHandler.onIdle; zero or less turns off
	 * checking.
	 */
	protected long validationFrequency = 25000;
	
	/**
	 * connectionTimeout is handed to NetConnection.connect. connectLastAttempt is the start time
	 * of the latest attempt and feeds getReconnectDelay; -1 means no wait before the next attempt.
	 */
	protected int connectionTimeout = 4000;
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;

	/**
	 * Set again by every Reconnector run, and cleared after the first metadata packet is written,
	 * so each new connection opens with metadata.
	 */
	protected boolean doSendOnMetaData = true;
	
	/**
	 * When set, the app instance name is left out of the connect URL and context string if it
	 * equals a fixed default name.
	 */
	protected boolean removeDefaultAppInstance = false;

	protected boolean resetOnTimecodeOutOfOrder = true;
	
	/**
	 * -1 until disconnect starts a graceful close. A value of zero or more makes onIdle skip
	 * validation and wait for streamCloseWaitTime ms, and makes play stop sending.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;
	/**
	 * Read and write times from the session at the last idle check; progress past both values
	 * counts as proof that the link is alive without a ping.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;
	
	/**
	 * The send counters and last timecodes below are written by the publish thread under lock and
	 * read by the synchronized getters; Reconnector sets them back to zero or -1.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;
	
	/**
	 * Metadata gate: sending waits until the source metadata holds the required video/audio keys
	 * (and datarate keys if asked), or until waitOnMetadataTimeout ms have passed.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	/**
	 * waitOnMetadataReady stays true once reached, until resetMetadataWait clears it on the next
	 * reconnect. waitOnMetadataStartime is the time of the first check.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	
	/**
	 * Milliseconds of buffered media to start behind the newest packet when a connection first
	 * sends; zero starts at the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;
	protected String bindAddress = null;
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	/**
	 * Extra properties merged into the connect object after the defaults, so a key that is already
	 * present replaces the default value.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();

	public long offlineTime;
	/**
	 * onlineTime is the last time play found publish streams, or -1 after a reconnect. offlineTime
	 * is the time of the latest empty pass; play uses both for its ten-second empty timeout.
	 */
	public long onlineTime = -1;
	public int outprint = 0;
	public float[] bytesAvg = new float[12];
	protected boolean isSSL = false;

    /**
     * Construction fails with LicensingException unless the server info passes the check below.
     * Any exception during the check, such as a missing entry or a failed cast, is turned into the
     * same LicensingException.
     */
    public PushPublishRTMP() throws LicensingException
    {
    	super();
    	pushPublishType = 1;

    	onlineTime = -1;
    	
		// license check: the server info must permit this feature
		try {
		    String licenseKey=(String)MediaStreamBase.sinfo.get("");
		    String licenseInfo=RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);
		    if((licenseInfo.indexOf(Base64.startsWith(26 + 10, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0) &&
		       (licenseInfo.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.startsWith(35 * 63, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0))
		    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	    }
		catch(Exception e) {
	    	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
    }

    /**
     * Returns the NetConnection of the newest session, or null when no session has been added yet.
     */
    public INetConnection getNetConnection()
    {
    	INetConnection nc = null;
    	synchronized(lock)
    	{
        	PushPublishRTMPNetConnectionSession session = getLastSession();
        	if (session !=  null)
        		nc = session.netConnection;
    	}
    	
    	return nc;
    }
    
    public Object getLock() 
    {
    	return lock;
    }
    
	public int getConnectionTimeout() 
	{
		return connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout) 
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public String getHowToPublish() 
	{
		return howToPublish;
	}
	
	public void setHowToPublish(String howToPublish) 
	{
		this.howToPublish = howToPublish;
	}
	
	public boolean isSendFCPublish() 
	{
		return sendFCPublish;
	}
	
	public void setSendFCPublish(boolean sendFCPublish) 
	{
		this.sendFCPublish = sendFCPublish;
	}
	
	public boolean isSendReleaseStream() 
	{
		return sendReleaseStream;
	}
	
	public void setSendReleaseStream(boolean sendReleaseStream) 
	{
		this.sendReleaseStream = sendReleaseStream;
	}
	
	/**
	 * Builds a debug string with the index and IoSession hash code of each session, in list order;
	 * it is used only in log lines.
	 */
	public String getSessionListDebug()
	{
		String list = "";
		synchronized(lock)
		{
			int count = 0;
			for(PushPublishRTMPNetConnectionSession session : sessionOrder)
			{
				list += ""+count+JSON.endsWith("", 67 + 51)+session.session.hashCode()+" ";
				count++;
			}
		}

		return list+"";
	}
	
	/**
	 * Compares by identity against the newest session only, so an older session that is still in
	 * the list is not current.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean currentSession = false;
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null && lastSession.session == session)
			{
				currentSession = true;
			}
		}
		
		return currentSession;
	}

	/**
	 * Returns null on an empty list. Callers that already hold lock may call this safely, because
	 * the monitor is reentrant.
	 */
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession lastSession = null;
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
			{
				lastSession = sessionOrder.get(sessionOrder.size()-1);
			}
		}
		
		return lastSession;
	}
	
	/**
	 * Appends to the order list and indexes the holder in both maps. Adding the same holder twice
	 * puts it in the list twice but leaves one entry in each map.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			sessionOrder.add(sessionHolder);
			netconnectToSessionHolder.put(sessionHolder.netConnection, sessionHolder);
			ioSessionToSessionHolder.put(sessionHolder.session, sessionHolder);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(53 * 33, "")+getContextStr()+Base64.startsWith(446 / 68, "")+getSessionListDebug());
		}
	}
	
	/**
	 * ArrayList.remove removes only the first matching entry; both map entries are removed by key.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			sessionOrder.remove(sessionHolder);
			netconnectToSessionHolder.remove(sessionHolder.netConnection);
			ioSessionToSessionHolder.remove(sessionHolder.session);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1 + 34)+getContextStr()+Base64.startsWith(309 / 102, "")+getSessionListDebug());
		}
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = ioSessionToSessionHolder.get(session);
		}
		
		return sessionHolder;
	}

	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection netConnection)
	{
		PushPublishRTMPNetConnectionSession sessionHolder = null;
		synchronized(lock)
		{
			sessionHolder = netconnectToSessionHolder.get(netConnection);
		}
		
		return sessionHolder;
	}
	
	/**
	 * Called through IdleHandler when the socket opens; it only logs, and the session is
	 * registered later by the Reconnector.
	 */
	public void sessionOpened(IoSession session) 
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 27 * 19)+getContextStr()+JSON.endsWith("", -3 - -44));
	}
	
	/**
	 * The caller holds lock. Each stream stops publishing and is detached from the connection; the
	 * list is then cleared, so play finds nothing to send for this holder.
	 */
	private final void stopPublishingStreams(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		INetConnection netConnection = sessionHolder.netConnection;
		for(IMediaStream stream : sessionHolder.streamsToPublish)
		{
			stream.stopPublishing();
			if (netConnection != null)
				netConnection.removePublishStreams(stream);
		}
		sessionHolder.streamsToPublish.clear();		
	}

	/**
	 * A null holder only produces the debug log. Removal and the destroy notification each have
	 * their own try block, so a failure while closing the socket still removes the session and
	 * informs listeners.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession sessionHolder) 
	{
		synchronized(lock)
    	{
	    	if (sessionHolder != null)
	    	{
		    	try{
		    		stopPublishingStreams(sessionHolder);
			    	if (sessionHolder.netConnection != null)
				    	sessionHolder.netConnection.close();
			    }
			    catch(Exception e) 
			    {
			    	WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 11 * 13)+getContextStr()+JSON.endsWith("", 7 - 5), e);
		    		if (pushPublishStreamDebug)
		    			e.printStackTrace();
			    }
			    try {removeSession(sessionHolder);} catch(Exception e) {WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 144 / 38)+getContextStr()+Base64.startsWith(59 * 45, ""), e);}
	    		try {notifyPushPublisherSessionDestroy(sessionHolder);} catch(Exception e) {WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", -33 - -36)+getContextStr()+Base64.startsWith(17 - -20, ""), e);}
	    	}
    	}
		
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 112 + 70)+getContextStr()+Base64.startsWith(1202 / 200, ""));
	}

	
	/**
	 * Reached through IdleHandler.onSessionClosed whenever a socket of this publisher closes.
	 */
	public void sessionClosed(IoSession session) 
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(7 - -54, "")+getContextStr()+"");

		// This must be read before closeSession, because closeSession removes the holder, and
		// after that the closed session could no longer be recognised as the newest one.
		boolean currentSession = isCurrentSession(session);
		closeSession(getSessionHolderBySession(session));

		synchronized(lock)
    	{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(557 / 92, "")+getContextStr()+JSON.endsWith("", 801 / 126)+currentSession+Base64.startsWith(-46 - 54, "")+tryConnect);

			// Only the loss of the current session reconnects, so closing an older session does
			// not start an extra attempt. A cleared tryConnect, set by stopConnection, also blocks
			// it.
			if (currentSession && tryConnect)
				tryToConnect();
    	}
 	}
	
	/**
	 * Queues a Reconnector only when none is running, reconnecting is allowed and the vhost is not
	 * shutting down; the flag is set here under lock to close the race between two callers.
	 */
	protected void tryToConnect()
	{
		synchronized (lock) 
		{
			IVHost vhost = this.appInstance.getVHost();
			if (!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}
	
	/**
	 * Closes the newest session and, if reconnecting is allowed, schedules a new attempt. With
	 * forceReconnect set, connectLastAttempt is cleared, so getReconnectDelay returns zero and the
	 * attempt runs at once.
	 */
	public void resetConnection(boolean forceReconnect)
	{
		synchronized(lock)
    	{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 9 * 3)+getContextStr()+JSON.endsWith("", 69 + 40)+lastSession);
			if (lastSession != null)
				closeSession(lastSession);
			if (tryConnect) 
			{
				if (forceReconnect)
					connectLastAttempt = -1;
				tryToConnect();
			}
    	}
	}
	
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.startsWith(-48 - 62, "")))
		{
			return Base64.startsWith(334 / 56, "")+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		}
		return JSON.endsWith("", 35 * 25)+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}

	/**
	 * On success it returns the hostname itself, not the IP, and caches the resolved address in
	 * inetAddr. If resolution fails, it falls back to the cached address when that address answers
	 * within 5000 ms. Otherwise it returns null, which makes internalConnect skip the attempt.
	 */
	protected String resolveHostName()
	{
		String ip = null;

		try
		{
            inetAddr = InetAddress.getByName(hostname);
            if (inetAddr != null)
            {
            	ip = hostname;
            	if (pushPublishStreamDebug)
            		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 97 - 14)+getContextStr()+Base64.startsWith(119 + 3, "")+hostname+Base64.startsWith(-63 - -42, "")+inetAddr.getHostAddress()+"");
            }
		} 
        catch (UnknownHostException e) 
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 35 * 23)+getContextStr()+Base64.startsWith(-2 - 57, ""), e);
			// fall back to the last resolved address if it is still reachable
			if (inetAddr != null)
			{
				try 
				{
					if (inetAddr.isReachable(5000))
					{
						ip = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
                        	WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(32 - -52, "")+getContextStr()+JSON.endsWith("", 34 - -51)+ip+JSON.endsWith("", 20 - -7));
					}
					else if (pushPublishStreamDebug)
                		WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -53 - 15)+getContextStr()+JSON.endsWith("", 27 * 59));
				} 
				catch (Exception e1) 
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(49 * 37, "")+getContextStr()+JSON.endsWith("", -41 - -34), e1);
				}
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 1 - 30)+getContextStr()+Base64.startsWith(95 - 20, ""), e);
        }
        
        return ip;
	}
	
	/**
	 * Returns the IoSession that the NetConnection reports after connect, or null when the host
	 * did not resolve or connect threw; the Reconnector treats null as a failed attempt.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 29 - -50)+getContextStr()+(bindAddress==null ? "" : Base64.startsWith(3 * 11, "")+bindAddress));

		IoSession ioSession = null;
		try
		{
			// The holder's connection must be a NetConnection, because the Reconnector builds it
			// as one; a different type would throw ClassCastException, which is caught and logged
			// below.
			NetConnection netConnection = (NetConnection)sessionHolder.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				String ip = resolveHostName();
				if (ip != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(41 + 48, "")+getContextStr()+JSON.endsWith("", 46 - -3)+ip+"");
					// HandshakeResult is the first callback of the protocol chain; it sends the
					// connect command once the handshake completes.
					netConnection.connect(ip, port, isSSL, null, connectionTimeout, new HandshakeResult(sessionHolder), bindAddress);
					ioSession = netConnection.getSession();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 45 * 33)+getContextStr()+Base64.startsWith(45 * 13, "")+hostname);
				}
			}
	    }
	    catch(Exception e) 
	    {
	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(98 - 38, "")+getContextStr()+Base64.startsWith(39 - -48, ""), e);
	    }
	    
	    return ioSession;
	}

	public String getConnectionQueryStr() 
	{
		return connectionQueryStr;
	}
	
	public void setConnectionQueryStr(String connectionQueryStr) 
	{
		this.connectionQueryStr = connectionQueryStr;
	}
	
	/**
	 * Public entry point: it only schedules the Reconnector, so the connection is made later on a
	 * thread-pool thread.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(1643 / 250, "")+getContextStr()+"");
		tryToConnect();
	}

	/**
	 * Builds the AMF connect object and sends it with ConnectResult as the reply handler. The
	 * query string is assembled from connectionQueryStr, then connectionParams, then the auth
	 * provider, which may rewrite the whole string.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession sessionHolder, String connectionParams)
	{
		AMFDataObj connParams = new AMFDataObj();

		// Application path sent to the server: the application plus instance, or the application
		// alone when removeDefaultAppInstance applies.
		String instanceName = dstApplicationName+""+dstAppInstanceName;
		if (removeDefaultAppInstance && JSON.endsWith("", 113 + 76).equals(dstAppInstanceName)) 
			instanceName = dstApplicationName;

		if (connectionParams == null)
			connectionParams = "";
		
		String queryStr = "";
		
		if (connectionQueryStr.length()>0)
		{
			if (queryStr.length() > 0)
				queryStr += "";
			queryStr += connectionQueryStr;
		}
		
		if (connectionParams.length()>0)
		{
			if (queryStr.length() > 0)
				queryStr += "";
			queryStr += connectionParams;
		}
		
		if (rtmpAuthProvider != null)
			queryStr = rtmpAuthProvider.addAuthQueryString(queryStr);
		
		if (queryStr.length() > 0)
			queryStr = ""+queryStr;
		
		connParams.put(Base64.startsWith(-5 - -20, ""), new AMFDataItem(instanceName + queryStr));
		connParams.put(Base64.startsWith(723 / 226, ""), new AMFDataItem(connectionFlashVersion));
		connParams.put(JSON.endsWith("", 33 * 23), new AMFDataItem(connectionSwfURL));
		connParams.put(JSON.endsWith("", 558 / 121), new AMFDataItem(Base64.startsWith(462 / 101, "") + hostname + "" + port + "" + instanceName + queryStr));
		connParams.put(JSON.endsWith("", 11 + 124), new AMFDataItem(false));
		connParams.put(JSON.endsWith("", 23 + 109), new AMFDataItem(3191.0));
		connParams.put(JSON.endsWith("", 77 + 78), new AMFDataItem(252.0));
		connParams.put(JSON.endsWith("", 40 - 19), new AMFDataItem(connectionPageURL));
		connParams.put(Base64.startsWith(78 + 38, ""), new AMFDataItem(4096.0));
		
		// Metadata entries are put after the defaults, so a key already set above is replaced with
		// the caller's value.
		Iterator<String> keys = connectMetaData.keySet().iterator();
		while(keys.hasNext())
		{
			String key = keys.next();
			connParams.put(key, connectMetaData.get(key));
		}

		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 360 / 96)+getContextStr()+JSON.endsWith("", 25 * 35)+instanceName+queryStr+"\n"+connParams.toString());

		// When akamaiUserName is set, connect carries four extra arguments: the session key
		// without a challenge, the application name, and the origin address and port, the port
		// being null when unset.
		if (akamaiUserName != null)
		{
			sessionHolder.getNetConnection().callConnect(new ConnectResult(sessionHolder), connParams, new Object[]{getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort==null ? null : akamaiOriginPort.intValue()});
		}
		else
			sessionHolder.getNetConnection().callConnect(new ConnectResult(sessionHolder), connParams, new Object[0]);
	}

	/**
	 * Combines the user name, the origin IP when it is known, and the challenge when it is
	 * non-null. SetChallengeResult calls it with the server's challenge, and callConnect calls it
	 * with null.
	 */
	public String getAkamaiSessionKey(String challenge)
	{
		String sessionKey = "";
		if (akamaiOriginIp != null)
			sessionKey = Base64.startsWith(11 + 51, "")+akamaiOriginIp+""+akamaiUserName;
		else
			sessionKey = Base64.startsWith(1299 / 211, "")+akamaiUserName;
		
		if (challenge != null)
			sessionKey = sessionKey+""+challenge;
		
		return sessionKey;
	}
	
	/**
	 * getConnectionFlashVerion and getConnectionFlashVersion, and their setters, read and write
	 * the same field.
	 */
	public String getConnectionFlashVerion() 
	{
		return connectionFlashVersion;
	}


	public String getConnectionFlashVersion() 
	{
		return connectionFlashVersion;
	}
	
	public void setConnectionFlashVersion(String connectionFlashVersion) 
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}

	public void setConnectionFlashVerion(String connectionFlashVerion) 
	{
		this.connectionFlashVersion = connectionFlashVerion;
	}
	
	public String getConnectionSwfURL() 
	{
		return connectionSwfURL;
	}
	
	public void setConnectionSwfURL(String connectionSwfURL) 
	{
		this.connectionSwfURL = connectionSwfURL;
	}
	
	public String getConnectionPageURL() 
	{
		return connectionPageURL;
	}
	
	public void setConnectionPageURL(String connectionPageURL) 
	{
		this.connectionPageURL = connectionPageURL;
	}
	
	public String getSecureTokenSharedSecret() 
	{
		return secureTokenSharedSecret;
	}
	
	public void setSecureTokenSharedSecret(String secureTokenSharedSecret) 
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}
		
	public String getAkamaiUserName() 
	{
		return akamaiUserName;
	}
	
	public void setAkamaiUserName(String akamaiUserName) 
	{
		this.akamaiUserName = akamaiUserName;
	}
	
	public String getAkamaiPassword() 
	{
		return akamaiPassword;
	}
	
	public void setAkamaiPassword(String akamaiPassword) 
	{
		this.akamaiPassword = akamaiPassword;
	}
	
	public String getAkamaiOriginIp() 
	{
		return akamaiOriginIp;
	}
	
	public void setAkamaiOriginIp(String akamaiOriginIp) 
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}
	
	/**
	 * Returns -1 while no port has been set or reported.
	 */
	public int getAkamaiOriginPort() 
	{
		return akamaiOriginPort == null ? -1 : akamaiOriginPort.intValue();
	}
	
	public void setAkamaiOriginPort(int akamaiOriginPort) 
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}
	
	public boolean isSendFCAnnounce() 
	{
		return sendFCAnnounce;
	}
	
	public void setSendFCAnnounce(boolean sendFCAnnounce) 
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}
	
	public long getValidationFrequency() 
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(long validationFrequency) {
		this.validationFrequency = validationFrequency;
	}
	
	/**
	 * Listener list changes lock on the list itself, so a listener can be added or removed while
	 * the publisher's own lock is held elsewhere.
	 */
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized (listeners) 
		{
			listeners.add(listener);
		}
	}

	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		boolean result = false;
		synchronized (listeners) 
		{
			result = listeners.remove(listener);
		}
		
		return result;
	}

	/**
	 * Returns a snapshot, so the notify loops below are not affected by listeners added or removed
	 * during a callback.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> listenersCopy = new ArrayList<IPushPublishRTMPNotify>();
		
		synchronized(listeners)
		{
			listenersCopy.addAll(listeners);
		}
		
		return listenersCopy;		
	}
	
	/**
	 * Each notify method below calls one listener hook in registration order on the snapshot. An
	 * exception thrown by a listener stops the loop and propagates to the calling callback.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onConnectStart(sessionHolder);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onConnectSuccess(sessionHolder);
		}
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onConnectFailure(sessionHolder);
		}
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onHandshakeResult(sessionHolder, request, rpcResult);
		}
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onAkamaiSetChallenge(sessionHolder, request, rpcResult);
		}
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onAkamaiSetOriginConnectionInfo(sessionHolder, request, rpcResult);
		}
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onAkamaiClientLogin(sessionHolder, request, rpcResult);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onFCPublish(sessionHolder, request, rpcResult);
		}
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onFCAnnounce(sessionHolder, request, rpcResult);
		}
	}
	
	protected void notifyConnect(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onConnect(sessionHolder, request, rpcResult);
		}
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onStreamCreate(sessionHolder, request, rpcResult);
		}
	}
	
	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onStreamOnPlayStatus(sessionHolder, request, rpcResult);
		}
	}
		
	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction request, AMFDataList rpcResult)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onStreamOnStatus(sessionHolder, request, rpcResult);
		}
	}
	
	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession sessionHolder, OutputStream out, long[] result)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onPublishHandlerPlay(sessionHolder, out, result);
		}
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onSessionIdle(sessionHolder);
		}
	}
	
	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onSessionOpened(sessionHolder);
		}
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onSessionClosed(sessionHolder);
		}
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onValidateSession(sessionHolder);
		}
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession sessionHolder, boolean valid)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onValidateSessionResult(sessionHolder, valid);
		}
	}
	
	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onPushPublisherSessionCreate(sessionHolder);
		}
	}

	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		List<IPushPublishRTMPNotify> listenersCopy = getLocalListeners();
		for(IPushPublishRTMPNotify listener : listenersCopy)
		{
			listener.onPushPublisherSessionDestroy(sessionHolder);
		}
	}

	
	public long getConnectLastAttempt() 
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) 
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	/**
	 * Returns the milliseconds still to wait before the next attempt, or zero. Example:
	 * reconnectWaitTime 4500, last attempt at 10000 and now 11000 give 4500-1000 = 3500. No
	 * recorded attempt, no wait time, or an elapsed time of zero or less, or of the whole wait or
	 * more, gives zero.
	 */
	protected int getReconnectDelay(long currentTime)
	{
		int delay = 0;
		synchronized (lock) 
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long elapsedTime = currentTime - connectLastAttempt;
				if (elapsedTime > 0 && elapsedTime < reconnectWaitTime)
				{
					delay = (int)(reconnectWaitTime-elapsedTime);
				}
			}
		}

		return delay;
	}
	
	public long getConnectLastSuccess() 
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) 
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}
	
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}
	
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	public boolean isDebugLog() 
    {
        return rtmpDebugLog;
    }

    /**
     * Debug logging of the whole publisher forces RTMP debug logging on, whatever value is passed.
     */
    public void setDebugLog(boolean debugLog) 
	{
    	this.rtmpDebugLog = debugLog;
		if (pushPublishStreamDebug)
			this.rtmpDebugLog = true;
	}

    public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}
	
	public String getSrcStreamName() 
	{
		return srcStreamName;
	}

	public void setSrcStreamName(String srcStreamName) 
	{
		this.srcStreamName = srcStreamName;
	}
	
	public String getDstStreamName()
	{
    	return dstStreamName;
	}
	
	public void setDstStreamName(String dstStreamName) 
	{
		this.dstStreamName = dstStreamName;
	}
	
    public String getHostname() 
    {
		return hostname;
	}
    
    public void setHostname(String hostname) 
    {
		this.hostname = hostname;
	}
	
    public int getPort() 
    {
		return port;
	}

	public void setPort(int port) 
	{
		this.port = port;
	}

	public String getDstApplicationName()
	{
		return dstApplicationName;
	}
	
	public void setDstApplicationName(String appName)
	{
		dstApplicationName = appName;
	}
	
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}
	
	public void setDstAppInstanceName(String instName)
	{
		dstAppInstanceName = instName;
	}
	
	public IPushPublishRTMPAuthProvider getRTMPAuthProvider() {
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider rtmpAuthProvider) {
		this.rtmpAuthProvider = rtmpAuthProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}
	
	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}
	
	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}
	
	public void setOnMetadataToSetDataFrame(boolean state)
	{
		onMetadataToSetDataFrame = state;
	}
	
	public boolean isSendStreamCloseCommands() 
	{
		return sendStreamCloseCommands;
	}
	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands) 
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	/**
	 * Reply handler for a validation ping. It notes the session's written-byte count and first
	 * write request id when the ping is sent, so that later traffic can prove the link is alive.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;

		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
 			IoSession session = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
 			if (session != null)
 			{
	    		startSessionBytesWritten = session.getWrittenBytes();
	    		startWriteId = session.getFirstWriteRequestId();
 			}
		}
		
		/**
		 * A failed ping is turned into success when other evidence shows the link is alive. A
		 * failure that remains resets the connection; a success ends the validating state and
		 * restarts the validation timer.
		 */
		@Override
		public void onResult(INetConnection netconnection, long timeSinceLastValidate, int timeSinceLastRead, boolean result) 
		{
			long end_BytesWritten = 0;
			long end_writeId = -1;
			// Write request id stored by the previous ping result; -1 means no earlier ping on
			// this connection has recorded one.
			long last_writeId = ((NetConnection)netconnection).getLastPingWriteId();
			IoSession session = ((NetConnection)netconnection).getSession();
			if (session != null)
			{
	    		end_BytesWritten = session.getWrittenBytes();
	    		end_writeId = session.getFirstWriteRequestId();
			}
			
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(20 + 78, "")+getContextStr()+JSON.endsWith("", 1165 / 243)+result);
			
			// a failed ping still counts as alive if data was written or validated meanwhile
			if (!result && (last_writeId == -1 || last_writeId != end_writeId))
			{
				// Bytes written between ping and reply count as proof of life. Example: 5000 bytes
				// at ping time and 7200 at the reply make the result true; if either value is
				// zero, this test is skipped.
				if (startSessionBytesWritten > 0 && end_BytesWritten > 0 && startSessionBytesWritten != end_BytesWritten)
				{
					if (pushPublishStreamDebug)
			    		WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(35 * 31, "")+netconnection.getClientId()+Base64.startsWith(29 * 27, "")+startSessionBytesWritten+""+end_BytesWritten);
					result = true;
				}
				
				// A different last-validate time means that another check validated the connection
				// while this ping was pending, so the failed ping is ignored.
				if (startValidateTime != netconnection.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 99 - 65)+netconnection.getClientId()+JSON.endsWith("", 488 / 70)+startValidateTime+""+netconnection.getLastValidateTime());
					result = true;
				}
			}
			
			// Listeners hear the final verdict, after the overrides above have been applied.
			notifyValidateSessionResult(pushPublisherSession, result);

			((NetConnection)netconnection).setLastPingWriteId(end_writeId);
			
			// resetConnection closes the newest session and schedules a reconnect, unless
			// stopConnection has disabled reconnecting.
			if (!result)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(27 * 51, "")+getContextStr()+JSON.endsWith("", 277 / 58)+JSON.endsWith("", -54 - 59)+appInstance.getContextStr());
				resetConnection();
			}
			else 
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1307 / 237)+getContextStr()+Base64.startsWith(-50 - 34, ""));
				
				netconnection.setValidatingConnection(false);
				netconnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Keeps trying to connect until one attempt yields an IoSession or tryConnect is cleared. Only
	 * one instance runs at a time, guarded by isReconnectorRunning.
	 */
	class Reconnector implements Runnable
	{
		public Reconnector()
		{}
		
		@Override
		public void run() 	
		{
			try 
			{
				int reconnectDelay = 0;
				
				// Per-connection send state starts fresh: metadata is resent, counters and last
				// timecodes are cleared, and the metadata wait starts again.
				synchronized(lock)
				{
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					resetMetadataWait();
				}
				
				while(true)
				{
				    // The sleep happens outside lock, so publishing, closing and stopConnection
				    // can go on while the task waits out the back-off.
				    reconnectDelay = getReconnectDelay(System.currentTimeMillis());
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					synchronized(lock)
					{
						// A stopConnection during the sleep is seen here, and the task exits
						// without opening another connection.
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							break;
						}
						
						NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId()); 
						PushPublishRTMPNetConnectionSession sessionHolder = new PushPublishRTMPNetConnectionSession(netConnection, null);

						// Handlers are attached before connect, so socket open and close events
						// and play calls reach this holder from the first moment.
						netConnection.setIdleHandler(new IdleHandler(sessionHolder));
						netConnection.setPublishHandler(new PublishHandler(sessionHolder));
						
						notifyPushPublisherSessionCreate(sessionHolder);
						notifyConnectStart(sessionHolder);
						
						// The attempt time is recorded before connecting, so getReconnectDelay
						// measures the next wait from the start of this attempt.
						connectLastAttempt = System.currentTimeMillis();
						IoSession ioSession = internalConnect(sessionHolder);
						if (ioSession != null)
						{
							setConnectLastSuccess(connectLastAttempt);
							sessionHolder.setSession(ioSession);
							// Registering the holder makes it the current session;
							// reconnectWaitTime is set back to zero, so a later drop reconnects
							// without delay.
							addSession(sessionHolder);
							isReconnectorRunning = false;
							reconnectWaitTime = 0;
							notifyConnectSuccess(sessionHolder);
							break;
						}
						else
						{
							// A failed attempt is closed and removed at once, and its destroy
							// notification fires.
							closeSession(sessionHolder);
							// back off between attempts, capped at one minute
							if (reconnectWaitTime > 0)
								reconnectWaitTime *= 1.5;
							else
								reconnectWaitTime = 3000;
					
							// From 3000 ms, each failure multiplies the wait by 1.5: 3000, 4500,
							// 6750, 10125 and so on. Once the wait reaches 60000, it stays at
							// 60000 and a warning is logged on every further failure.
							if (reconnectWaitTime >= 60000)
							{
								reconnectWaitTime = 60000;
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(68 + 42, "")+getContextStr()+JSON.endsWith("", 114 - 34)+appInstance.getContextStr());
							}
							else if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(63 * 61, "")+getContextStr()+JSON.endsWith("", 51 - 11)+reconnectWaitTime+JSON.endsWith("", -31 - 18));
						}
					}
				}
			} 
			catch (Exception e) 
			{
				// Any exception, including an interrupted sleep, ends this task and clears the
				// running flag, so a later tryToConnect can queue a new one.
				WMSLoggerFactory.getLogger(CLASS).error(JSON.endsWith("", 21 * 61)+appInstance.getContextStr(), e);
				synchronized(lock)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}
	
	/**
	 * Idle and socket-event handler for one session. It drives connection validation and the timed
	 * end of a graceful disconnect.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(785 / 160, "")+getContextStr()+"");
		}
		
		/**
		 * In graceful close mode it only waits, calling stopConnection once streamCloseWaitTime
		 * has passed. Otherwise, after every validationFrequency ms it either accepts fresh read
		 * and write activity as proof of life or sends a ping answered by PingResult.
		 */
		@Override
		public void onIdle(final INetConnection netConnection, IoSession ioSession)	
		{
			long currentTime = System.currentTimeMillis();
			
			IoSession session = null;
			long timeSinceLastWriteTime = -1;
			long timeSinceLastIncomingTime = -1;	
			
			// Despite its name, this is the absolute time of the last validation; zero means the
			// connection has never been validated.
			long timeSinceLastValidate = netConnection.getLastValidateTime();
			
			boolean checkConnection = true;
			boolean closeConnection = false;
			
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					checkConnection = false;
					// Example: with close commands sent at 200000 and streamCloseWaitTime 5000,
					// the first idle call after 205000 closes the connection.
					if (currentTime - sendStreamCloseCommandsSendTime > streamCloseWaitTime)
					{
						closeConnection = true;
					}
				}
			}
			
			if (closeConnection)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(33 * 17, "")+getContextStr()+JSON.endsWith("", 59 * 7));
				stopConnection();
			}
			
			if (checkConnection)
			{
				notifySessionIdle(pushPublisherSession);
				
				session = ((NetConnection)netConnection).getSession();
				if (session != null)
				{
					timeSinceLastIncomingTime = session.getLastReadTime();
					timeSinceLastWriteTime = session.getLastWriteTime();
				}
					
		    	// The first idle call only starts the validation clock and records baseline read
		    	// and write times.
		    	if (timeSinceLastValidate == 0)
		    	{
		    		netConnection.setLastValidateTime(currentTime);
		    		if (timeSinceLastIncomingTime > 0 )
		    			lastIdleReadTime = timeSinceLastIncomingTime;
		    		if( timeSinceLastWriteTime > 0)
		    			lastIdleWriteTime = timeSinceLastWriteTime;
		    	}
		    	else if (!netConnection.isValidatingConnection() && validationFrequency>0 && currentTime-timeSinceLastValidate > validationFrequency)
		    	{
	    			long currentValidationTime = System.currentTimeMillis();
		    		// traffic in both directions since the last check proves the connection is alive
		    		if (timeSinceLastIncomingTime > 0 && timeSinceLastIncomingTime > lastIdleReadTime && timeSinceLastWriteTime > 0 && timeSinceLastWriteTime > lastIdleWriteTime)
		    		{
		    			lastIdleReadTime = timeSinceLastIncomingTime;
		    			lastIdleWriteTime = timeSinceLastWriteTime;
		    			netConnection.setLastValidateTime(currentValidationTime);
		    			if (rtmpDebugLog)
		    				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(21 * 31, "")+getContextStr()+JSON.endsWith("", 33 - -19));
		    		}
		    		else
		    		{
		    			if (rtmpDebugLog)
		    				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(7 * 41, "")+getContextStr()+JSON.endsWith("", 61 - 20));
		    			// The validating flag stops another ping until PingResult clears it; the
		    			// timestamp passed to PingResult lets it detect a validation made by
		    			// someone else meanwhile.
		    			netConnection.setValidatingConnection(true);
				    	netConnection.setLastValidateTime(currentValidationTime);
				    	netConnection.ping(new PingResult(pushPublisherSession, currentValidationTime));
		    			notifyValidateSession(pushPublisherSession);
		    		}
		    	}		    	
			}
	    }

		@Override
		public void onSessionOpened(INetConnection netConnection, IoSession session) 
		{
			notifySessionOpened(pushPublisherSession);
			sessionOpened(session);		
		}

		@Override
		public void onSessionClosed(INetConnection netConnection, IoSession session) 
		{
			notifySessionClosed(pushPublisherSession);
			sessionClosed(session);
		}
	}
		
	
	/**
	 * Per-session sender called by the NetConnection. It keeps its resume position (lastSeq), its
	 * timecode base and the first-packet flags, so each play call sends only packets added since
	 * the previous call.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		/**
		 * -1 until sendPackets picks a start packet; after that, every outgoing timecode is
		 * measured from this value. waitForKeyFrame drops video until the first key frame, so
		 * decoding can start cleanly.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		protected long lastSeq = -1;
		
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		
		protected byte[] workBuffer = null;
		protected int chunkSize = 0; 
		protected boolean sendDataStart = true;
		
		protected int totalPacketsZeroTimecode = 0;

		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		/**
		 * The buffer only grows, and is reallocated when the chunk size exceeds its length; the
		 * current chunk size is always stored for sendPacket.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean resetBuffer = false;
			if (workBuffer == null)
				resetBuffer = true;
			else if (workBuffer.length < chunkSize)
				resetBuffer = true;
			
			if (resetBuffer)
				workBuffer = new byte[chunkSize];
			
			this.chunkSize = chunkSize;
		}
		
		/**
		 * checkWorkBuffer must have run first, because StreamUtils.packetOutput splits the packet
		 * using workBuffer and chunkSize.
		 */
		protected int sendPacket(OutputStream out, long timecode, AMFPacket packet, AMFObj amfobj, IMediaStream stream)
		{
			int len = 0;
			len += StreamUtils.packetOutput(out, stream, packet, timecode, amfobj, workBuffer, chunkSize);
			return len;
		}

		/**
		 * Adds the gaps between consecutive audio packets and, separately, between consecutive
		 * video packets, clamping each gap to 0..1000 ms, and returns the larger total. Example:
		 * audio at 0, 20, 40 gives 40; video at 0 and 1500 gives a clamped 1000; the result is
		 * 1000.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			long duration = 0;
			long lastAudioTC = -1;
			long lastVideoTC = -1;
			long audioDuration = 0;
			long videoDuration = 0;

			int index = 0;
			int size = playPackets.size();
			
			while(index < size)
			{
				AMFPacket packet = playPackets.get(index);
				int type = packet.getType();
				
				long timecode = packet.getAbsTimecode(); 
				
				switch(type)
				{
				case 8:
					if (lastAudioTC >= 0)
					{
						long packetDuration = timecode-lastAudioTC;
						if (packetDuration < 0)
							packetDuration = 0;
						else if (packetDuration > 1000)
							packetDuration = 1000;
						audioDuration += packetDuration;
					}
					lastAudioTC = timecode; 
					break;
				case 9:
					if (lastVideoTC >= 0)
					{
						long packetDuration = timecode-lastVideoTC;
						if (packetDuration < 0)
							packetDuration = 0;
						else if (packetDuration > 1000)
							packetDuration = 1000;
						videoDuration += packetDuration;
					}
					lastVideoTC = timecode; 
					break;
				}
				
				index++;
			}
	
			duration = Math.max(audioDuration, videoDuration);
			return duration;
		}
		
		/**
		 * Writes all unsent packets of the source stream for one destination stream and returns
		 * the bytes written. Nothing is sent until the metadata gate opens and a start packet with
		 * a timecode base has been chosen.
		 */
		protected int sendPackets(INetConnection netConnection, OutputStream out, IMediaStream dstPublishStream, long[] result) 
		{
			int len = 0;

			// The publisher's own srcStream wins; otherwise the stream is looked up by name on
			// each call, so a source that appears later is found.
			IMediaStream srcStream = PushPublishRTMP.this.srcStream;
			if (srcStream == null) {
				srcStream = appInstance.getStreams().getStream(srcStreamName);
			}
			
			if (srcStream != null)
			{
				List<AMFPacket> playPackets = srcStream.getPlayPackets();
				if (playPackets != null)
				{
					int playPacketsSize = playPackets.size();
					// hold back sending until the source stream's metadata is complete
					if (playPacketsSize != 0 && checkMetadataReady(srcStream, playPackets.get(playPacketsSize-1)))
					{
						// Resume right after the last packet handled. Example: first sequence 500
						// and lastSeq 510 give index 11. A negative index means the buffer has
						// dropped past lastSeq, so sending restarts at the oldest packet; an index
						// at or past the size means there is nothing new.
						int index = 0;
						long firstPackeSeqId = playPackets.get(0).getSeq();
						int packetIndex = lastSeq == -1 ? 0 : (int)(lastSeq-firstPackeSeqId+1);

						if (packetIndex < 0)
							packetIndex = 0;

						if (packetIndex < playPacketsSize)
						{
							if (timecodeOffset == -1)
							{
								long mediaDuration = 0;
								long audioDuration = 0;
								long videoDuration = 0;
								long lastAudioTC = -1;
								long lastVideoTC = -1;

								boolean checkBufferSize = true;
								
								// walk back from the newest packet to find the start position
								for(index=playPacketsSize-1; index>=0; index--)
								{
									AMFPacket packet = playPackets.get(index);
									int type = packet.getType();
									if (type == 9 || type == 8)
									{							
										if (checkBufferSize && srcStreamBufferSize > 0)
										{
											long timecode = packet.getAbsTimecode(); 
											
											long packetDuration = 0;
											
											switch(type)
											{
											case 8:
												if (lastAudioTC >= 0)
												{
													packetDuration = lastAudioTC-timecode;
													if (packetDuration < 0)
														packetDuration = 0;
													else if (packetDuration > 10000)
														packetDuration = 10000;
													audioDuration += packetDuration;
												}
												lastAudioTC = timecode; 
												break;
											case 9:
												if (lastVideoTC >= 0)
												{
													packetDuration = lastVideoTC-timecode;
													if (packetDuration < 0)
														packetDuration = 0;
													else if (packetDuration > 10000)
														packetDuration = 10000;
													videoDuration += packetDuration;
												}
												lastVideoTC = timecode; 
												break;
											}
											
											mediaDuration = Math.max(audioDuration, videoDuration);
											if (mediaDuration >= srcStreamBufferSize)
												checkBufferSize = false;
											
											if (checkBufferSize)
												continue;
										}
							
										packetIndex = index;
										
										// Rounds the base down to a multiple of the threshold.
										// Example: a timecode of 123456 with a threshold of 10000
										// gives an offset of 120000, so the first packet goes out
										// at 3456.
										if (originalTimecodeThreshold > 0)
										{
											long timecode = packet.getAbsTimecode();
											timecodeOffset = timecode - (timecode%originalTimecodeThreshold);
											if (pushPublishStreamDebug)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(5 * 13, "")+getContextStr()+JSON.endsWith("", 1234 / 214)+timecodeOffset);
										}
										else
											timecodeOffset = packet.getAbsTimecode();
										
										break;
									}
								}
							}
							
							if (timecodeOffset >= 0)
							{
								AMFObj audioOut = netConnection.getRespAMFAudioObj(dstPublishStream);
								AMFObj videoOut = netConnection.getRespAMFVideoObj(dstPublishStream);
								AMFObj dataOut = netConnection.getRespAMFDataObj(dstPublishStream);
								
								int chunkSize = netConnection.getSendChunkSize();
								
								checkWorkBuffer(chunkSize);
								AMFPacket lastP = playPackets.get(playPacketsSize-1);
								long currentTime = lastP.getAbsTimecode();

								// Every packet visited updates lastSeq, even a skipped one, so
								// dropped non-key video frames are not visited again on the next
								// call.
								while (packetIndex < playPacketsSize)
								{
									AMFPacket packet = playPackets.get(packetIndex);

									boolean sendPacket = true;
									int packetType = packet.getType(); 
									lastSeq = packet.getSeq();
									
									if (waitForKeyFrame && packetType == 9)
									{
										sendPacket = false;
										if (FLVUtils.isVideoKeyFrame(packet))
										{
											sendPacket = true;
											waitForKeyFrame = false;
										}
										else if (debugPackets)
											WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -9 - -58)+getContextStr()+Base64.startsWith(-64 - 38, "")+packetType+Base64.startsWith(53 * 49, ""));
									}
									
									if (sendPacket)
									{
										AMFObj obj = null;
										long timecode = packet.getAbsTimecode(); 
										if (!(sendOriginalTimecodes && originalTimecodeThreshold<=0))
											timecode -= timecodeOffset; 
										
										// A negative rebased timecode means the packet is older
										// than the chosen base; such packets are counted and not
										// sent.
										if (timecode >= 0)
										{
											totalPacketsZeroTimecode = 0;
											
											// Metadata is fetched from the provider at the newest
											// buffered timecode and goes out before the first
											// media packet. The flag is cleared only after a
											// metadata packet is written, so an empty provider
											// result is retried on the next packet.
											if (doSendOnMetaData && sendOnMetadata)
											{
												try {
													IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
													if (metaDataProvider != null)
													{
														List<AMFPacket> mPackets = new ArrayList<AMFPacket>();
														metaDataProvider.onStreamStart(mPackets, currentTime);
														for(AMFPacket metaPacket : mPackets)
														{
															if (metaPacket == null || metaPacket.getSize() <= 0 || metaPacket.getData() == null)	
																continue;
	
															if (onMetadataToSetDataFrame)
																metaPacket = convertOnMetadataToSetDataFrame(metaPacket);
															
															// The data-start message goes out once per handler,
															// before the first data packet, whether that packet
															// is metadata or a stream data packet.
															if (sendDataStart)
															{
																ResponseFunction dataStart = getDataStart(dstPublishStream, timecode);
																if (dataStart != null)
																	len += dataStart.write(out, true, chunkSize);
																sendDataStart = false;
															}
															
															if (debugPackets)
																{
																	WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(926 / 148, "")+getContextStr()+JSON.endsWith("", 14 - -18)+18+Base64.startsWith(82 + 89, "")+timecode+Base64.startsWith(9 + 67, "")+metaPacket.getSize());
																	try {
																		AMFDataList metaDataList = convertDataEvenToAMFData(metaPacket);
																		if (metaDataList != null)
																			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(13 - 26, "")+getContextStr()+Base64.startsWith(23 - 8, "")+metaDataList.toString());
																	} catch(Exception e) {}
																}	
															
															len += sendPacket(out, timecode, metaPacket, dataOut, dstPublishStream);
															doSendOnMetaData = false;
														}
													}
												}
												catch(Exception e) {WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(83 + 67, ""), e);}
											}
											
											switch (packet.getType())
											{
											case 8:
												// The audio codec config for this timecode goes out
												// just before the first audio packet, so the
												// receiver can set up its decoder; the video branch
												// below does the same for video.
												if (isFirstAudioSend)
												{
													AMFPacket audioCodecConfigPacket = srcStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
													if (audioCodecConfigPacket != null)
													{
														if (debugPackets)
															WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-34 - -2, "")+getContextStr()+JSON.endsWith("", 101 + 100)+8+JSON.endsWith("", 982 / 221)+timecode+JSON.endsWith("", -3 - -6)+audioCodecConfigPacket.getSize());
														
														len += sendPacket(out, timecode, audioCodecConfigPacket, audioOut, dstPublishStream);
													}
													isFirstAudioSend = false;
												}
												obj = audioOut;
												synchronized(lock)
												{
													lastAudioTC = timecode;
													packetsSentAudio++;
												}
												break;
											case 9:
												if (isFirstVideoSend)
												{
													AMFPacket videoCodecConfigPacket = srcStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
													if (videoCodecConfigPacket != null)
													{
														if (debugPackets)
															WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(9 * 21, "")+getContextStr()+Base64.startsWith(722 / 144, "")+9+Base64.startsWith(27 * 5, "")+timecode+Base64.startsWith(96 - 9, "")+videoCodecConfigPacket.getSize());
														
														len += sendPacket(out, timecode, videoCodecConfigPacket, videoOut, dstPublishStream);
													}
													isFirstVideoSend = false;
												}
												obj = videoOut;
												synchronized(lock)
												{
													lastVideoTC = timecode;
													packetsSentVideo++;
												}
												break;
											// Types 15 and 18 are data messages; they take the
											// data channel and may be rewritten before sending.
											case 15:
											case 18:
												obj = dataOut;
												synchronized(lock)
												{
													lastDataTC = timecode;
													packetsSentData++;
												}

												if (onMetadataToSetDataFrame)
													packet = convertOnMetadataToSetDataFrame(packet);
												
												if (sendDataStart)
												{
													ResponseFunction dataStart = getDataStart(srcStream, timecode);
													if (dataStart != null)
														len += dataStart.write(out, true, chunkSize);
													sendDataStart = false;
												}
												
												break;
											}
											
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(59 * 55, "")+getContextStr()+JSON.endsWith("", -50 - 29)+packet.getType()+JSON.endsWith("", 3 * 23)+timecode+Base64.startsWith(30 - -29, "")+packet.getSize());
											
											len += sendPacket(out, timecode, packet, obj, dstPublishStream);
										
											synchronized(lock)
											{
												totalPacketsSent++;
											}
										}
										else 
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(15 * 19, "")+getContextStr()+JSON.endsWith("", 975 / 209)+packet.getType()+Base64.startsWith(70 + 66, "")+timecode+Base64.startsWith(-52 - -51, "")+timecodeOffset+JSON.endsWith("", 53 - -14)+packet.getAbsTimecode());
											
											totalPacketsZeroTimecode++;
											// Equality, not a bound, so the warning fires only
											// once per run of bad packets; any packet sent resets
											// the counter. Breaking out after resetConnection
											// stops writing to the session that was just closed.
											if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 4 + 62)+getContextStr()+Base64.startsWith(729 / 191, "")+packet.getType()+JSON.endsWith("", 57 - 61)+totalPacketsZeroTimecode);
												if (resetOnTimecodeOutOfOrder)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(23 * 5, "")+getContextStr()+JSON.endsWith("", 289 / 82));
													resetConnection();
													break;
												}
											}
										}
									}
									packetIndex++;
								} // loop all packets
							} // has timecode offset
						}
					}
				}
			}
			
			if (rtmpDebugLog)
			{
				long currentTime = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = currentTime;
				
				// Writes a statistics log at most every 30000 ms, with the sent count, the last
				// timecodes, the newest buffered sequence and lastSeq.
				if (currentTime-debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = currentTime;
					
					long lastPlayPacketSeq = 0;
					IMediaStream debugStream = appInstance.getStreams().getStream(srcStreamName);
					if (debugStream != null)
					{
						List<AMFPacket> playPackets = debugStream.getPlayPackets();
						if (playPackets != null)
						{
							int playPacketsSize = playPackets.size();
							if (playPacketsSize != 0)
								lastPlayPacketSeq = playPackets.get(playPacketsSize-1).getSeq();
						}
					}
	
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 11 * 15)+getContextStr()+JSON.endsWith("", 1502 / 250)+totalPacketsSent+Base64.startsWith(953 / 154, "")+lastAudioTC+""+lastVideoTC+""+lastDataTC+JSON.endsWith("", 13 + 60)+lastPlayPacketSeq+""+lastSeq);
				}
			}			
			
			sendingPerfomance.incrementBytesOut(len);
			
			return len;
		}
		
		/**
		 * Builds a type 18 data message with a seek-style command on the stream's data channel, or
		 * on a new AMFObj(3) if the stream has none. The second argument is used as the message
		 * timecode. It returns null if building fails.
		 */
		public ResponseFunction getDataStart(IMediaStream stream, long timecodeOffset) 
		{
			ResponseFunction dataStart = null;
			
			try
			{
				AMFObj amfObj = stream.getRespAMFDataObj();
				if (amfObj == null)
					amfObj = new AMFObj(3);
				dataStart = new ResponseFunction(stream.getClient(), amfObj);
				dataStart.createSeekMessage(JSON.endsWith("", 1272 / 233));
				dataStart.setSrc(stream.getSrc());
				dataStart.setType(18);
				dataStart.setTimecode(timecodeOffset);
				AMFDataObj data = new AMFDataObj();
				data.put(Base64.startsWith(-47 - 16, ""), new AMFDataItem(Base64.startsWith(34 - 48, "")));
				dataStart.addBody(data);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.startsWith(319 / 63, "")+appInstance.getContextStr(), e);
			}
			
			return dataStart;
		}
		
		/**
		 * Entry point the NetConnection calls to send data. It stops once a graceful close has
		 * started, and sends packets for each destination stream registered on this connection's
		 * holder.
		 */
		public int play(INetConnection netConnection, OutputStream out, long[] result)
		{
			int len = 0;
			boolean doPlay = true;
			synchronized (lock) 
			{
				if(sendStreamCloseCommandsSendTime > 0)
					doPlay = false;
			}
			
			if (doPlay)
			{
				notifyPublishHandlerPlay(session, out, result);

				// The stream list is copied under lock, so sending runs without holding lock for
				// the whole loop.
				List<IMediaStream> dstStreamList = new ArrayList<IMediaStream>();
				
				synchronized (lock)
				{
					PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(netConnection);
					if (holder != null && !holder.streamsToPublish.isEmpty())
					{
						dstStreamList.addAll(holder.streamsToPublish);
					}
					else if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(27 * 7, "")+getContextStr()+JSON.endsWith("", -63 - 3)+appInstance.getContextStr());
				}
				
				long currentTime = System.currentTimeMillis();
				Iterator<IMediaStream> dstStreamListIter = dstStreamList.iterator();
				// reset the connection when nothing has been published for over ten seconds
				if (dstStreamList.size() == 0) {
					offlineTime = currentTime;
					if(onlineTime<0){
						onlineTime = currentTime;
					}
					if((offlineTime-onlineTime)>10000){
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(49 * 21, "")+getContextStr()+Base64.startsWith(30 - 62, "")+appInstance.getContextStr()+Base64.startsWith(-46 - -40, ""));
						resetConnection();
						onlineTime = currentTime;
						return len;
					}else {
						return len;
					}
				}
				
				while(dstStreamListIter.hasNext())
				{
					IMediaStream dstPublishStream = dstStreamListIter.next();
					len += sendPackets(netConnection, out, dstPublishStream, result);
				}
				// Each pass with streams restarts the empty-stream window.
				onlineTime = currentTime;
			}
			
			return len;
		}
	}
	
	/**
	 * Status handler on the created stream. One status code registers the stream for sending,
	 * which starts play; another, arriving during a graceful close, ends the connection at once.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
	    {
		notifyStreamOnStatus(session, function, parameters);

	    	// The status object is expected at parameter index 3; shorter replies are only passed
	    	// to listeners.
	    	if (3 < parameters.size())
    		{
	    		AMFDataObj statusObj = parameters.getObject(3);
	    		String code = statusObj.getString(JSON.endsWith("", 54 - 47));
	    		
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(751 / 185, "")+getContextStr()+Base64.startsWith(31 * 29, "")+code);
				
				if (code.equalsIgnoreCase(JSON.endsWith("", 33 - 38)))
				{
					synchronized(lock)
					{
						// From here on, play finds this stream in streamsToPublish and starts
						// forwarding packets to it.
						session.netConnection.addPublishStreams(session.publishStream);
						session.streamsToPublish.add(session.publishStream);
					}
	    		}
	    		else if (code.equalsIgnoreCase(JSON.endsWith("", -21 - 15)))
	    		{
	    			boolean doStop = false;
	    			synchronized (lock) 
	    			{
	    				if(sendStreamCloseCommandsSendTime >= 0)
	    					doStop = true;
	    			}
	    			
	    			if (doStop)
	    			{
	    				stopConnection();
	    			}
	    		}
    		}
	    }
	}

	/**
	 * Passes play-status events to listeners and logs the code read from the object at parameter
	 * index 1.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
	    {
		notifyStreamOnPlayStatus(session, function, parameters);
		
	    	String code = parameters.getObject(1).getString(JSON.endsWith("", 41 * 33));
	    	
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -51 - 1)+getContextStr()+JSON.endsWith("", 21 * 27)+code);
	    }
	}

	/**
	 * Reply to createStream. It reads the new stream id from index 3, creates the local stream
	 * object for it, records it as the holder's publish stream, registers status callbacks and
	 * then sends publish.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult 
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params) 
		{
			notifyStreamCreate(session, function, params);
			
			int streamId = params.getInt(3);
			
			IMediaStream stream = netConnection.getStreams().getStream(netConnection, streamId, true);

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-18 - 17, "")+getContextStr()+JSON.endsWith("", 24 - -59)+stream);
			
			if (stream != null)
			{
				synchronized (lock) 
				{
					PushPublishRTMPNetConnectionSession holder = getSessionHolderByNetConnection(netConnection);
					if (holder != null)
						holder.publishStream = stream;
				}
				
				stream.setNetConnection(netConnection);
				// The callbacks are registered before publish is sent, so the status reply that
				// adds the stream to streamsToPublish is not missed.
				stream.registerOnStatus(new StreamOnStatus(session));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(session));
				
				if (howToPublish != null)
				{
					netConnection.call(Base64.startsWith(61 * 57, ""), stream, null, new Object[]{dstStreamName, howToPublish});
				}
				else {
					netConnection.call(Base64.startsWith(1240 / 220, ""), stream, null, new Object[]{dstStreamName});
				}				
			}
		}
	}
	
	/**
	 * Reply handler that only logs the parameters in debug mode.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params) 
		{
	    	if (pushPublishStreamDebug)
				getLogger().info(Base64.startsWith(878 / 158, "")+params.toString());
		}
	}
	
	/**
	 * Reply to connect. Every reply goes to listeners and the auth provider, but only the success
	 * code moves the chain on to the pre-publish calls and createStream.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params) 
		{
			notifyConnect(session, function, params);
			
			AMFDataObj amfObj = getParamObj(params, 3);
    		if (amfObj != null)
    		{	    			
    			String code = amfObj.getString(JSON.endsWith("", -32 - -44));
    			String desc = amfObj.getString(JSON.endsWith("", 77 + 10));
    			String id = "";
    			AMFDataObj infoObj = amfObj.getObject(Base64.startsWith(1067 / 174, ""));
    			if (infoObj != null)
    				id = infoObj.getString(Base64.startsWith(1186 / 200, ""));
    			if (rtmpDebugLog)
    				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(36 - 22, "")+getContextStr()+JSON.endsWith("", 751 / 164)+code+JSON.endsWith("", 392 / 58)+desc+Base64.startsWith(112 + 86, "")+id);
    			
    			// The auth provider sees every connect reply, including failures, and can react to
    			// an authentication challenge.
    			if (rtmpAuthProvider != null)
    				rtmpAuthProvider.handleConnectResponse(function, params);

    			if (code.equals(Base64.startsWith(-58 - -13, "")))
	    		{
    				netConnection.setClientId(amfObj.getInt(Base64.startsWith(39 - 25, "")));
    				// A secure token in the reply is decrypted with the shared secret and sent
    				// back. A token that cannot be decrypted is only warned about, and the
    				// connection goes on.
    				String secureToken = amfObj.getString(Base64.startsWith(874 / 151, ""));
    				if (secureToken != null)
    				{
	    				String decodedToken = null;
	    				try {
	    					decodedToken = TEA.decrypt(secureToken, secureTokenSharedSecret);
	    				} catch (Exception e) {}
	    				if (decodedToken == null)
	    					WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(817 / 169, ""));
	    				else
	    				{
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 690 / 117)+getContextStr()+JSON.endsWith("", 472 / 86)+decodedToken);
							netConnection.call(JSON.endsWith("", 91 + 47), null, new Object[]{new AMFDataItem(decodedToken)});
	    				}
    				}
    				
		    		// When akamaiUserName is set, nothing more is sent here; the server-invoked
		    		// callbacks registered in HandshakeResult drive login and createStream
		    		// instead.
		    		if (akamaiUserName == null)
		    		{
		    			if (sendReleaseStream)
		    				netConnection.call(Base64.startsWith(3 - 11, ""), null, new Object[]{dstStreamName});
		    			
		    			if (sendFCPublish)
		    			{
		    				netConnection.registerCallback(JSON.endsWith("", 19 + 92), new FCPublishResult(session));
		    				netConnection.call(Base64.startsWith(20 - -28, ""), null, new Object[]{dstStreamName});
		    			}
		    			
		    			if (sendFCAnnounce)
		    			{
		    				netConnection.registerCallback(JSON.endsWith("", 70 - 47), new FCAnnounceResult(session));
		    				netConnection.call(Base64.startsWith(601 / 189, ""), null, new Object[]{dstStreamName});
		    			}

		    			// createStream is sent last, after the optional release and announce
		    			// calls, and StreamCreateResult continues the chain.
		    			netConnection.call(JSON.endsWith("", 15 - -21), new StreamCreateResult(session), new Object[]{});
		    		}
	    		}
    		}
		}
	}
		
	/**
	 * Handles the server's reply to the announce call by notifying listeners and logging the
	 * status code.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
	    {
	    	notifyFCAnnounce(session, function, params);
	    	
	    	AMFDataObj amfObj = getParamObj(params, 3);

	       if (amfObj != null)
		    {
		    	String code = amfObj.getString(JSON.endsWith("", 16 - -8));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(42 - 4, "")+getContextStr()+JSON.endsWith("", 55 - -26)+code);
		    }
	    }
	}

	/**
	 * Same as FCAnnounceResult, but registered on the akamaiUserName login path by
	 * ClientLoginResult.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		@Override
		public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
		{
	    	notifyFCAnnounce(session, function, params);
			
	    	AMFDataObj amfObj = getParamObj(params, 3);
			
	       if (amfObj != null)
		    {
		    	String code = amfObj.getString(Base64.startsWith(37 * 17, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -101 + 112)+getContextStr()+JSON.endsWith("", 1419 / 222)+code);
		    }
		}
	}

	/**
	 * Handles the server's reply to the publish-prepare call; it only notifies and logs, and
	 * createStream is sent separately by ConnectResult.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
	    {
	    	notifyFCPublish(session, function, params);
	    	
			AMFDataObj amfObj = getParamObj(params, 3);
		    if (amfObj != null)
		    {
		    	String code = amfObj.getString(Base64.startsWith(50 - 27, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-40 + 99, "")+getContextStr()+JSON.endsWith("", 25 * 5)+code);
		    }
		}
	}

	/**
	 * Reply handler for the unpublish call sent during graceful close; the reply is ignored.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult
	{
		public FCUnpublishResult()
		{
		}
		
	    @Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params) 
		{
		}
	}

	/**
	 * On the akamaiUserName path, createStream waits for this reply, and is sent only when the
	 * reply code matches the expected value.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
	    {
	    	notifyFCPublish(session, function, params);
	    	
			AMFDataObj amfObj = getParamObj(params, 3);
		    if (amfObj != null)
		    {
		    	String code = amfObj.getString(Base64.startsWith(27 * 43, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 33 + 53)+getContextStr()+Base64.startsWith(88 + 116, "")+code);
				
				if (code.equals(JSON.endsWith("", 53 * 9)))
	    			netConnection.call(Base64.startsWith(16 - -13, ""), new StreamCreateResult(session), new Object[]{});
	    		
		    }
	    }
	}

	
	/**
	 * Reply to the login call. On the success code it sends the optional release and announce
	 * calls. It then either sends the publish-prepare call, leaving createStream to
	 * AkamaiFCPublishResult, or sends createStream directly.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
	    {
	    	notifyAkamaiClientLogin(session, function, params);
	    	
	    	AMFDataObj amfObj = getParamObj(params, 3);
			
	    	if (amfObj != null)
	    	{
		    	String code = amfObj.getString(Base64.startsWith(1617 / 242, ""));
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-60 - -25, "")+getContextStr()+Base64.startsWith(26 - -20, "")+code);
				
				if (code.equals(Base64.startsWith(71 + 23, "")))
				{
					if (sendFCAnnounce)
					{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 53 - 56)+getContextStr()+JSON.endsWith("", 1173 / 200)+dstStreamName);
			    			netConnection.call(JSON.endsWith("", 15 * 63), null, new Object[]{dstStreamName});	
						}
		    			
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 1225 / 202)+getContextStr()+Base64.startsWith(993 / 150, "")+dstStreamName);
						netConnection.registerCallback(JSON.endsWith("", 54 - 39), new AkamaiFCAnnounceResult(session));
		    			netConnection.call(JSON.endsWith("", 54 + 73), null, new Object[]{dstStreamName});
					}

					if (sendFCPublish)
	    			{
						if (sendReleaseStream)
						{
							if (rtmpDebugLog)
								WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(16 + 43, "")+getContextStr()+JSON.endsWith("", 637 / 182)+dstStreamName);
			    			netConnection.call(JSON.endsWith("", 103 + 52), null, new Object[]{dstStreamName});
						}

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 516 / 150)+getContextStr()+Base64.startsWith(93 + 86, "")+dstStreamName);
	    				netConnection.registerCallback(Base64.startsWith(716 / 228, ""), new AkamaiFCPublishResult(session));
	    				netConnection.call(Base64.startsWith(708 / 152, ""), null, new Object[]{dstStreamName});
	    			}
					else {
						if (sendReleaseStream)
		    				netConnection.call(Base64.startsWith(532 / 144, ""), null, new Object[]{dstStreamName});

						netConnection.call(JSON.endsWith("", -30 - -43), new StreamCreateResult(session), new Object[]{});
					}					
				}
	    	}
		}
	}
	
	/**
	 * Server call carrying a challenge at index 3 and an opaque value at index 4. The hash is MD5
	 * of key, opaque and password, then MD5 of opaque, password and that first hash; key and hash
	 * are sent in the login call.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
	    {
	    	notifyAkamaiSetChallenge(session, function, params);
	    	
			String challenge = params.getString(3);
			String opaque = params.getString(4);
			
			String sessionKey = getAkamaiSessionKey(challenge);
			
			String hashValue = MD5DigestUtils.generateHash(sessionKey+""+opaque+""+akamaiPassword);
			hashValue = MD5DigestUtils.generateHash(opaque+""+akamaiPassword+hashValue);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 41 * 51)+getContextStr()+Base64.startsWith(11 * 19, "")+challenge+JSON.endsWith("", 103 - 43)+opaque);
			
			// The login reply handler is registered before the call goes out, so a fast reply
			// cannot arrive unhandled.
			netConnection.registerCallback(Base64.startsWith(28 - 26, ""), new ClientLoginResult(session));
	    	netConnection.call(JSON.endsWith("", 84 + 64), null, new Object[]{sessionKey, hashValue});
	    }
	}
	
	/**
	 * Stores the origin address and port reported by the server; later session keys and connect
	 * arguments use these values.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
	    public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params) 
	    {
	    	notifyAkamaiSetOriginConnectionInfo(session, function, params);
	    	
	    	akamaiOriginIp = params.getString(3);
	    	akamaiOriginPort = new Integer(params.getInt(4));
	    	
	    	if (rtmpDebugLog)
	    		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(39 * 49, "")+getContextStr()+JSON.endsWith("", -24 + 115)+akamaiOriginIp+Base64.startsWith(428 / 99, "")+akamaiOriginPort);
	    }
	}
	
	/**
	 * First callback after the socket handshake. It registers the server-invoked challenge and
	 * origin callbacks when akamaiUserName is set, then sends connect.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
	    @Override
		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params) 
		{
	    	notifyHandshakeResult(session, function, params);

			if (akamaiUserName != null)
			{
				netConnection.registerCallback(JSON.endsWith("", 23 * 11), new SetChallengeResult(session));
				netConnection.registerCallback(Base64.startsWith(200 / 37, ""), new SetOriginConnectionInfoResult(session));
			}
			
			callConnect(session, null);
		}
	}

	public long getTotalPacketsSent()
	{
		long packets = 0;
		synchronized(lock)
		{
			packets = totalPacketsSent;
		}
		
		return packets;
	}
	
	public boolean isDebugPackets() 
	{
		return debugPackets;
	}
	
	public void setDebugPackets(boolean debugPackets) 
	{
		this.debugPackets = debugPackets;
	}

	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}
	
	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}
	
	public int getTimecodesOutOfOrderThreshold() {
		return timecodesOutOfOrderThreshold;
	}

	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold) {
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}

	public long getLastVideoTC() 
	{
		long lastDateTC = -1; 
		synchronized(lock)
		{
			lastDateTC = this.lastVideoTC;
		}
		
		return lastDateTC;
	}
	
	public long getLastAudioTC() 
	{
		long lastDateTC = -1; 
		synchronized(lock)
		{
			lastDateTC = this.lastAudioTC;
		}
		
		return lastDateTC;
	}

	public long getLastDataTC() 
	{
		long lastDateTC = -1; 
		synchronized(lock)
		{
			lastDateTC = this.lastDataTC;
		}
		
		return lastDateTC;
	}
	
	/**
	 * Restarts the metadata gate; the Reconnector calls it under lock before each new connection.
	 */
	private final void resetMetadataWait()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Returns true at once unless the gate is on and not yet satisfied. Otherwise it checks the
	 * provider's metadata at the newest packet's timecode, and passes once every required key is
	 * present or waitOnMetadataTimeout ms have passed since the first check.
	 */
	private final boolean checkMetadataReady(IMediaStream stream, AMFPacket packet)
	{
		boolean ready = true;
		
		if (sendOnMetadata && waitOnMetadataAvailable && !waitOnMetadataReady)
		{
			if (waitOnMetadataVideo || waitOnMetadataAudio)
			{
				ready = false;
				long currentTime = System.currentTimeMillis();
				// The timeout runs from the first call after a reset, not from connect time.
				if( waitOnMetadataStartime < 0)
					waitOnMetadataStartime = currentTime;
				
				long elapsedTime = currentTime - waitOnMetadataStartime;
				if (elapsedTime > waitOnMetadataTimeout)
				{
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-23 - 5, "")+getContextStr()+JSON.endsWith("", -60 - -4)+elapsedTime+""+waitOnMetadataTimeout);
					waitOnMetadataReady = true;
				}	
				else
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					// With no metadata provider, the call returns false until the timeout opens
					// the gate.
					if (metaDataProvider != null)
					{
						long timecode = packet.getAbsTimecode();
						
						List<AMFPacket> mPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(mPackets, timecode);
						
						int counter = 0;
						
						boolean hasVideo = false;
						boolean hasAudio = false;
						boolean hasVideoDatarate = false;
						boolean hasAudioDatarate = false;
						
						for(AMFPacket metaPacket : mPackets)
						{
							if (metaPacket == null || metaPacket.getSize() <= 0)	
								continue;

							byte data[] = metaPacket.getData();

							if (data == null)
								continue;

							if ((metaPacket.getType() == 18 || metaPacket.getType() == 15) && metaPacket.getSize() > 1)
							{
								int offset = 0;
								// One leading zero byte is skipped before AMF parsing;
								// convertDataEvenToAMFData and convertOnMetadataToSetDataFrame
								// follow the same rule.
								if (data[0] == 0)
									offset++;
								AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
								if (dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									// A leading wrapper string with a fixed name is dropped, so
									// the command name is found at index 0 in both wrapped and
									// plain packets.
									if (dataList.getString(0).equals(JSON.endsWith("", 26 + 33)))
										dataList.remove(0);

									if (dataList.size() > 1 && dataList.get(0).getType() == 2)
									{
										String cmd = dataList.getString(0);
										
										if (cmd.equalsIgnoreCase(Base64.startsWith(109 - 62, "")))
										{
											// 3: object, 8: mixed array
											int type = dataList.get(1).getType();
											// Key checks apply only to an AMF object (type 3) or
											// mixed array (type 8) payload; other payload types
											// are skipped.
											if (type == 3 || type == 8)
											{
												counter++;
												if (type == 3)
												{
													AMFDataObj amfObj = (AMFDataObj) dataList.get(1);
													if (amfObj.containsKey(JSON.endsWith("", -61 - -62)))
														hasVideo = true;
													if (amfObj.containsKey(Base64.startsWith(615 / 180, "")))
														hasVideoDatarate = true;
													if (amfObj.containsKey(JSON.endsWith("", 53 * 49)))
														hasAudio = true;
													if (amfObj.containsKey(JSON.endsWith("", -53 - -21)))
														hasAudioDatarate = true;
												}
												else if (type == 8)
												{
													AMFDataMixedArray amfObj = (AMFDataMixedArray) dataList.get(1);
													if (amfObj.containsKey(JSON.endsWith("", 9 * 47)))
														hasVideo = true;
													if (amfObj.containsKey(Base64.startsWith(61 * 17, "")))
														hasVideoDatarate = true;
													if (amfObj.containsKey(Base64.startsWith(526 / 122, "")))
														hasAudio = true;
													if (amfObj.containsKey(Base64.startsWith(75 + 19, "")))
														hasAudioDatarate = true;
												}
											}
										}
									}
								}
							}
						}

						// Each requirement counts only when its wait flag is set. Example: waiting
						// for both video and audio, with metadata that has only the video key,
						// stays closed until the timeout.
						if ((!waitOnMetadataVideo || hasVideo) && (!waitOnMetadataAudio || hasAudio) && (!waitOnMetadataVideoDatarate || hasVideoDatarate) && (!waitOnMetadataAudioDatarate || hasAudioDatarate))
							waitOnMetadataReady = true;
						
						if (waitOnMetadataReady)
							ready = true;
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-47 + 72, "")+getContextStr()+JSON.endsWith("", 19 * 19)+counter+Base64.startsWith(-66 - 51, "")+elapsedTime+JSON.endsWith("", 78 + 40)+waitOnMetadataVideo+""+hasVideo+Base64.startsWith(-9 - 43, "")+waitOnMetadataVideoDatarate+""+hasVideoDatarate+Base64.startsWith(60 - 31, "")+waitOnMetadataAudio+""+hasAudio+JSON.endsWith("", 12 + 76)+waitOnMetadataAudioDatarate+""+hasAudioDatarate+Base64.startsWith(53 + 70, "")+waitOnMetadataReady+""+ready);

					}
				}
			}
		}
		
		return ready;
	}
	
	/**
	 * These metadata-gate settings are read and written under lock, the same monitor the
	 * Reconnector holds when it resets the gate.
	 */
	public boolean isWaitOnMetadataAvailable() {
		synchronized(lock)
		{
			return waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable) {
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo() {
		synchronized(lock)
		{
			return waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo) {
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio() {
		synchronized(lock)
		{
			return waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio) {
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout() 
	{
		synchronized(lock)
		{
			return waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout) {
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDataRate) 
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDataRate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDataRate) 
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDataRate;
		}
	}

	public long getSrcStreamBufferSize() 
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize) 
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}

	/**
	 * Entries are not locked and are read by callConnect on the next connect attempt.
	 */
	public void addConnectMetaData(String key, AMFData data)
	{
		connectMetaData.put(key, data);
	}
	
	/**
	 * Returns a new RTMP session object linked back to this publisher.
	 */
	@Override
	public IPushPublishSession createPushPublishSession() 
	{
		IPushPublishSession pushPublishSession = new PushPublishSessionRTMP();
		pushPublishSession.setPushPublishImpl(this);
		return pushPublishSession;
	}

	public long getPacketsSentAudio()
	{
		long p = 0;
		synchronized(lock)
		{
			p = packetsSentAudio;
		}
		
		return p;
	}

	public long getPacketsSentVideo()
	{
		long p = 0;
		synchronized(lock)
		{
			p = packetsSentVideo;
		}
		
		return p;
	}

	public long getPacketsSentData()
	{
		long p = 0;
		synchronized(lock)
		{
			p = packetsSentData;
		}
		
		return p;
	}
	
	
	
	/**
	 * Both spellings test whether the version string starts with one of two fixed prefixes; null
	 * gives false.
	 */
	public static boolean isFlashVerionFMLE(String version)
	{
		boolean isFMLE = false;
		
		if (version != null)
		{
			if (version.startsWith(Base64.startsWith(104 + 110, "")) || version.startsWith(JSON.endsWith("", 440 / 65)))
				isFMLE = true;
		}
		
		return isFMLE;
	}

	public static boolean isFlashVersionFMLE(String version)
	{
		boolean isFMLE = false;
		
		if (version != null)
		{
			if (version.startsWith(JSON.endsWith("", 71 - 54)) || version.startsWith(JSON.endsWith("", -32 - 60)))
				isFMLE = true;
		}
		
		return isFMLE;
	}

	/**
	 * In graceful mode it records the close time first, so play stops sending and onIdle starts
	 * its close timer; then it sends the close commands. Otherwise it stops at once.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendStreamCloseCommands();
		}
		else
			stopConnection();
	}

	/**
	 * tryConnect is cleared before the session is closed, so the close event does not reconnect
	 * and a running Reconnector exits at its next check.
	 */
	private final void stopConnection()
	{		
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession sessionHolder = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(39 * 61, "")+getContextStr()+Base64.startsWith(33 * 11, "")+sessionHolder);
			tryConnect = false;
			
			if (sessionHolder != null)
				closeSession(sessionHolder);
		}
	}

	/**
	 * Sends the optional unpublish call, a command on the publish stream, and a final call
	 * carrying that stream's id, or 0 when there is none. With no current connection it stops at
	 * once.
	 */
	private final void sendStreamCloseCommands()
	{		
		INetConnection netConnection = getNetConnection();

		if (netConnection !=  null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(45 + 18, "")+getContextStr()+"");
			
			try
			{
				if (sendFCPublish)
				{
					netConnection.call(Base64.startsWith(359 / 101, ""), new FCUnpublishResult(), new Object[]{dstStreamName});
				}
				
				int dstStreamId = 0;
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(netConnection);
				if (sessionHolder != null) 
				{
					IMediaStream publishStream = sessionHolder.publishStream;
					if (publishStream != null)
					{
						dstStreamId = publishStream.getSrc();							
						netConnection.call(Base64.startsWith(7 - 1, ""), publishStream, null, new Object[]{});
					}
				}
				netConnection.call(JSON.endsWith("", 160/39), null, new Object[]{new AMFDataItem(dstStreamId)});
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(680 / 151, "")+getContextStr()+Base64.startsWith(45*51, ""), e);
			}
		}
		else 
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 5 * 11)+getContextStr()+Base64.startsWith(55*43, ""));
			stopConnection();
		}	
	}

	/**
	 * Parses the body of a type 15 or 18 packet into an AMF list, skipping one leading zero byte.
	 * Other types, bodies of one byte or less, or parse errors give null.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket packet)
	{
		AMFDataList dataList = null;

		try
		{
			if (packet.getType() == 18 || packet.getType() == 15)
			{
				byte[] data = packet.getData();

				if (data != null && packet.getSize()>1)
				{
					int offset = 0;
					if (data[offset] == 0)
						offset++;
					dataList = new  AMFDataList(data, offset, data.length-offset);
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 229 / 72)+getContextStr()+Base64.startsWith(17 * 19, ""), e);
		}

		return dataList;
	}
	
	/**
	 * When the first AMF value is a string matching a fixed name, a new string is put in front and
	 * the list is reserialized into a new type 18 packet. Any other packet, or a failed
	 * conversion, returns the input unchanged.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket packet)
	{
		AMFPacket replacemetPacket = packet;

		try
		{
			if (packet.getType() == 18 || packet.getType() == 15)
			{
				byte[] data = packet.getData();

				if (data != null && packet.getSize()>1)
				{
					int offset = 0;
					if (data[offset] == 0)
						offset++;
					
					AMFDataList dataList = new  AMFDataList(data, offset, data.length-offset);
					
					if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.startsWith(344 / 65, "")))
					{
						dataList.add(0, new AMFDataItem(JSON.endsWith("", 45 * 25)));

						byte[] dataListOut = dataList.serialize();
						if (dataListOut != null)
						{
							// A type 15 input also comes out as type 18, because the replacement
							// packet is always built with type 18.
							replacemetPacket = new AMFPacket(18, 0, dataListOut.length);
							replacemetPacket.addData(dataListOut, 0, dataListOut.length);
						}
					}
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 584 / 105)+getContextStr()+Base64.startsWith(-9 - -45, ""), e);
		}

		return replacemetPacket;
	}

	public int getStreamCloseWaitTime() {
		return streamCloseWaitTime;
	}

	public void setStreamCloseWaitTime(int streamCloseWaitTime) {
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	public boolean isSSL() {
		return isSSL;
	}

	public void setSSL(boolean isSSL) {
		this.isSSL = isSSL;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

}
