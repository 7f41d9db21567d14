/*
 * Receives a live stream from a remote server over a NetConnection and republishes it into a local
 * stream of the application instance. A Reconnector task on the vhost thread pool opens a session
 * to one of several candidate URLs, trying them in turn; the handshake result sends a connect
 * call, the connect result requests a stream, and the stream-create result registers status
 * callbacks and asks the server to play the source stream. Status callbacks turn remote play
 * events into local publish and unpublish notifications. Liveness is checked two ways: an idle
 * handler pings the connection, and doWatchdog resets the connection when packets stop arriving
 * for longer than streamTimeout. The URL array, its index, tryConnect and netConnection are
 * guarded by the inherited lock, while the reconnector flags use lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection 
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;
	
	/**
	 * While true, resetConnection and sessionClosed restart the Reconnector; connect sets it and
	 * disconnect clears it.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index that the next Reconnector run starts from; set by connect, resetConnection and
	 * advanceStartIndex.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. It is set in startReconnector and cleared by the Reconnector
	 * when it exits, so at most one Reconnector is queued or running at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector loop skips its connect attempt and sleeps again
	 * while it is set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	/**
	 * Candidate endpoints decoded from the resolved URI; null means no source is configured.
	 * Indexes into it always wrap modulo its length.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null; 
	/**
	 * One instance shared by every NetConnection the Reconnector creates.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	/**
	 * Value parsed from the play-start status object; it falls back to 0 when that object has no
	 * usable value and is reset to 0 by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * Set after notifyPlayPublish, so each publish is followed by at most one notifyPlayUnpublish.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Prefix for log lines; the Reconnector rebuilds it from the application, instance and stream
	 * name of the current URL.
	 */
	protected String contextStr = Base64.startsWith(-27 - -19, "");
	protected boolean resetOnStreamNotFound = false;

	/**
	 * Key used to decrypt a secure token in the connect response; when null, the token is logged
	 * and not answered.
	 */
	protected String originSharedSecret = null;
	
	public LiveMediaStreamReceiver()
	{
		super();		
		mediaCasterType = 1;

        WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(17 * 19, ""));
	}

	/**
	 * Idle callback installed on each connection by HandshakeResult; it drives ping-based liveness
	 * checks and forwards session events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		@Override
		public void onIdle(INetConnection connection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			long lastValidate = connection.getLastValidateTime();
			
			long validateNetConnectionIdle = 10000L;
			
			if (lastValidate == 0)
			{
				connection.setLastValidateTime(currentTime);
			}
			else if (!connection.isValidatingConnection() && validateNetConnectionIdle > 0 && currentTime - lastValidate > validateNetConnectionIdle)
			{
    			if (debugLog)
    				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(76 - 21, "") + contextStr + Base64.startsWith(1566 / 245, ""));
    			
				// The validating flag blocks further pings until PingResult clears it on success;
				// a failure resets the connection instead.
				connection.setValidatingConnection(true);
				long pingTime = System.currentTimeMillis();
				connection.setLastValidateTime(pingTime);
				connection.ping(new PingResult(connection, pingTime));
			}
		}
		
		@Override
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}
		
		@Override
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
	}

	
	/**
	 * Captures the session's written-byte count and first pending write id at ping time, so
	 * onResult can tell whether data still moved while the ping was outstanding.
	 */
	class PingResult implements INetConnectionPingResult
	{	
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteId = -1;
		
		public PingResult(INetConnection connection, long pingTime)
		{
			validateTime = pingTime;
			IoSession session = ((NetConnection)connection).getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteId = session.getFirstWriteRequestId();
			}
		}
		
		@Override
		public void onResult(INetConnection connection, long pingTime, int pingStatus, boolean isConnected)
		{
			IoSession session = ((NetConnection)connection).getSession();
			long currentWriteBytes = 0;
			long currentfirstWriteId = -1;
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();
			if (session != null)
			{
				currentWriteBytes = session.getWrittenBytes();
				currentfirstWriteId = session.getFirstWriteRequestId();
			}
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(43 * 39, "")+ contextStr + JSON.endsWith("", 47 - 34) + isConnected);

			if (!isConnected)
			{
				// If the first write id matches the last ping write id then don't force a disconnect
				if (lastPingWriteId != -1 && lastPingWriteId == currentfirstWriteId)
				{
				} 
				else
				{
					// If bytes were sent let the server know it's not dead
					if (writtenBytes > 0 && currentWriteBytes > 0 && writtenBytes != currentWriteBytes)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(50 - 28, "") + connection.getClientId() + JSON.endsWith("", 25 * 21) + writtenBytes + "" + currentWriteBytes);
						isConnected = true;
					}
					if (validateTime != connection.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(-46 - -64, "") + connection.getClientId() + JSON.endsWith("", 307 / 64) + validateTime + "" + connection.getLastValidateTime());
						isConnected = true;
					}
				}
			}
			((NetConnection)connection).setLastPingWriteId(currentfirstWriteId);
			
			// A dead connection is reset starting from the first URL; a live one clears the
			// validating flag and restamps the time, so the next ping waits another full 10 s.
			if (!isConnected)
			{
				checkSslFailure();
				
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 906 / 176) + contextStr + JSON.endsWith("", 23 + 52));
				
				resetConnection(0);
			}
			else
			{
	            WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 1011 / 172));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}

	}
	
	/**
	 * onStatus handler for the remote stream; it maps remote status codes to local publish and
	 * unpublish notifications and connection resets.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback 
	{		
		LiveMediaStreamReceiver receiver = null;
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) 
		{
			if (3 >= params.size())
				return;
			
			AMFDataObj fmsStatus = params.getObject(3);			
			
			String code = fmsStatus.getString(Base64.startsWith(57 * 25, ""));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-60 - -3, "")+ contextStr + Base64.startsWith(37 * 3, "") + code);
			
			// When resetOnStreamNotFound is set, this code moves the connection to the next URL,
			// e.g. with 3 URLs and the current index 2, startIndex becomes 0.
			if (code.equals(Base64.startsWith(115 - 23, "")) && resetOnStreamNotFound)
			{				
				String logStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				
				checkSslFailure();
				
				int startIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
				
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(29 * 15, "") + contextStr + JSON.endsWith("", 28 + 75) + logStreamName);
								
				resetConnection(startIndex);
			}
			
			if (code.equals(JSON.endsWith("", 13 * 47)))
			{
				// A new start while a previous publish is still marked sends the pending unpublish
				// first, with timecodes reset, so players see a stop before the new start.
				if (notifyUnpublish)
				{
					resetStreamTimecodes();
					
					MediaStreamMap streamMap = receiver.getAppInstance().getStreams();
											
					streamMap.notifyPlayUnpublish(receiver.getStream());
					notifyUnpublish = false;
				}
				
				// The offset falls back to 0 when the status object lacks the key or its value
				// cannot be parsed; a parse failure is only logged.
				long newStreamTimecodeOffset = 0;
				boolean hasStreamTime = fmsStatus.containsKey(Base64.startsWith(-55 - 24, ""));
				if (hasStreamTime)
				{
					try
					{
						String streamTimeStr = fmsStatus.getString(JSON.endsWith("", 9 * 33));
						if (streamTimeStr != null)
						{
							if (streamTimeStr.endsWith(""))
								streamTimeStr = streamTimeStr.substring(0, streamTimeStr.length()-1);
							newStreamTimecodeOffset = Long.parseLong(streamTimeStr);
						}
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(567 / 140, "") + newStreamTimecodeOffset);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.startsWith(33 - 30, ""), JSON.endsWith("", 31 * 15), getContextStr(), e.toString()), e);
					}
				}
				
				streamTimecodeOffset = newStreamTimecodeOffset;
				
				MediaStreamMap streamMap = receiver.getAppInstance().getStreams();
				
				// Notifies players of the new publish and marks it, so that a later stop or reset
				// unpublishes it exactly once.
				streamMap.notifyPlayPublish(receiver.getStream());
				notifyUnpublish = true;
			}
			
			// This code ends playback: timecodes are reset and any pending unpublish is sent; the
			// flag ends false either way.
			if (code.equals(Base64.startsWith(-19 - 6, "")))
			{
				resetStreamTimecodes();
				
				
				MediaStreamMap streamMap = receiver.getAppInstance().getStreams();

				if (notifyUnpublish)
				{
					streamMap.notifyPlayUnpublish(receiver.getStream());
					notifyUnpublish = false;

				}
				notifyUnpublish = false;
			}
            
            WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 581 / 187) + code);
		}
	}

	/**
	 * onPlayStatus handler that reads the status object from parameter 1 and only logs its code
	 * when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback 
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params) 
		{
			AMFDataObj fmsStatus = params.getObject(1);			
			
			String code = fmsStatus.getString(Base64.startsWith(-4 + 85, ""));

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 19 - -43)+ contextStr + JSON.endsWith("", 45 * 63) + code);
		}
	}
	
	/**
	 * Handles the server's answer to the stream request and starts playback of the source stream
	 * on the new stream.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult 
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params) 
		{
			// Parameter 3 carries the stream id assigned by the server; the local stream for that
			// id is looked up or created on this connection.
			int clientId = params.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, clientId, true);
            if (debugLog)
                WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 574 / 177) + contextStr + Base64.startsWith(61 * 39, "") + stream);
			
			if (stream != null)
			{	
				stream.setNetConnection(connection);
				// Both status callbacks are registered before any call is sent on the stream, so
				// they are in place when the server answers.
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				
				String sourceStreamName = null;
				// The index is read under lock because the Reconnector and the reset paths change
				// it from other threads.
				synchronized (lock)
				{
					sourceStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				Object status = null;
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 19 * 25));
					connection.call(JSON.endsWith("", 914 / 231), null, sourceStreamName);
				}

				String packetizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String repeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// The packetizer call is sent only when the caster item names a packetizer, and it
				// also passes the repeater, which may be null.
				if (packetizer != null)
					connection.call(JSON.endsWith("", -22 - 60), stream, null, packetizer, repeater);

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(-41 - 6, "")+ contextStr + JSON.endsWith("", 907 / 176) + sourceStreamName);
				// The play request goes out last, after the optional subscribe and packetizer
				// calls.
				connection.call(JSON.endsWith("", -50 - -9), stream, null, sourceStreamName);	
			}
		}
	}

    /**
     * Handles the connect response: on the expected code it answers any secure token, adopts the
     * server's client id and requests a stream; otherwise it moves to the next URL and drops the
     * session.
     */
    class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
    	LiveMediaStreamReceiver receiver = null;
    	public ConnectResult(LiveMediaStreamReceiver receiver)
    	{
    		this.receiver = receiver;
    	}
    	
        @Override
        public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
        {   
            // Parameter 3 holds the info object; when it is absent the else branch below rotates
            // to the next URL.
            AMFDataObj fmsVer = getParamObj(params, 3);
            if (fmsVer != null)
            {  
				int capabilities = 0;
				// The capability value arrives as an AMF number (Double) and is truncated to int;
				// it stays 0 when the key is absent.
				if (fmsVer.containsKey(JSON.endsWith("", 1276 / 220)))
				{
					int capexInt = ((Double)fmsVer.get(Base64.startsWith(1244 / 224, "")).getValue()).intValue();
					capabilities = capexInt;
				}
				netConnection.setLiveRepeaterCapabilities(capabilities);
				
				String fmsVersionStr = fmsVer.getString(Base64.startsWith(40 + 67, ""));
				String code = fmsVer.getString(JSON.endsWith("", 7 * 53));
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 73 + 36)+ contextStr + JSON.endsWith("", 128 / 36) + code);
            	// Only this one code proceeds. Any other code is treated like a missing info
            	// object: the start index moves on and the session is closed, which lets
            	// sessionClosed restart the Reconnector.
            	if (code.equals(Base64.startsWith(55 - -13, "")))
            	{
					String secureTokenResponse = fmsVer.getString(JSON.endsWith("", 59 * 31));
					if (secureTokenResponse != null)
					{
						if (originSharedSecret == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(796 / 138, ""));
						}
						else
						{
							String returnMessage = null;
							// Any decryption exception becomes a null result, which is logged and
							// not answered.
							try{
								returnMessage = TEA.decrypt(secureTokenResponse, originSharedSecret);
							}
							catch(Exception e){returnMessage = null;}
							if (returnMessage == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -55 - -60));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 47 + 95) + returnMessage);
								connection.call(JSON.endsWith("", 41 * 11), null, new AMFDataItem(returnMessage));
							}
						}
					}

            		// The server-assigned id replaces the connection's client id before any
            		// further calls are sent.
            		int newClientId = fmsVer.getInt(Base64.startsWith(37 * 59, ""));
            		connection.setClientId(newClientId);
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 139 / 36) + contextStr + JSON.endsWith("", 41 - 8) + newClientId);

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 336 / 71) + setStreamType);
						connection.call(Base64.startsWith(65 - 48, ""), null, new AMFDataItem(setStreamType));
					}
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(38 - 8, "")+ contextStr + JSON.endsWith("", 29 + 11) + newClientId);
					// Requests a stream; StreamCreateResult continues the chain when the answer
					// arrives.
					connection.call(Base64.startsWith(63 * 29, ""), new StreamCreateResult(receiver));
            	}
            	else
            	{
                    WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(47 + 38, "") + code);
                    advanceStartIndex();
                    
					IoSession session = getLastSession();
					if (session != null)
						session.close();
            	}
            }
            else
            {
                WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(114 - 112, ""));
                advanceStartIndex();
                
				IoSession session = getLastSession();
				if (session != null)
					session.close();
            }
        }
    }

	/**
	 * Runs after the transport handshake and sends the connect call built from the current URL.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
        {
			AMFDataObj connectParams = new AMFDataObj();
			// Installing the idle handler here starts ping validation for this connection.
			netConnection.setIdleHandler(idleHandler);
			
			String connectPage = null;
			String connectUri = null;
			String decodedName = null;
			String appName;
			String app = "";
			
			synchronized (lock)
			{
				String originalAppName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				
				String appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty or unset app instance is replaced by a fixed name; with
				// removeDefaultAppInstance and exactly that name, only the application name is
				// used.
				if (appInstanceName.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstanceName = JSON.endsWith("", -52 - 60);

				if (removeDefaultAppInstance && Base64.startsWith(50 - -62, "").equals(appInstanceName))
					appName = originalAppName;
				else
					appName = originalAppName + "" + appInstanceName;
					
				
				
				String queryString = "";
				
				// The application instance's repeater query string, when present, is normalised
				// and appended to both the connect URI and the app value.
				String appInstanceQueryString = appInstance.getRepeaterQueryString();
				if (appInstanceQueryString != null)
				{
					appInstanceQueryString = appInstanceQueryString.trim();
					if (appInstanceQueryString.startsWith(""))
						appInstanceQueryString = appInstanceQueryString.substring(1);
					if (appInstanceQueryString.startsWith(""))
						appInstanceQueryString = appInstanceQueryString.substring(1);
					if (appInstanceQueryString.length() > 0)
						queryString += "" + appInstanceQueryString;						
				}
				
				// Built under lock so that the domain, port and app name all come from the same
				// URL entry.
				connectUri = JSON.endsWith("", -22 - -20) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appName + queryString;
				app = appName + queryString;
				
			}
			
			connectParams.put(Base64.startsWith(19 + 86, ""), new AMFDataItem(app));
			connectParams.put(Base64.startsWith(10 + 75, ""), new AMFDataItem(JSON.endsWith("", 17 * 5)));
			connectParams.put(Base64.startsWith(11 + 45, ""), new AMFDataItem(JSON.endsWith("", 61 * 7)));
			connectParams.put(Base64.startsWith(-5 - -43, ""), new AMFDataItem(connectUri));
			// The remaining entries are fixed values sent with every connect request.
			connectParams.put(JSON.endsWith("", 31 * 15), new AMFDataItem(false));

			connectParams.put(JSON.endsWith("", 628 / 105), new AMFDataItem(3191.0));
			connectParams.put(JSON.endsWith("", -26 - -53), new AMFDataItem(252.0));
			
			connectParams.put(Base64.startsWith(83 + 70, ""), new AMFDataItem());
			connectParams.put(JSON.endsWith("", 76 - 65), new AMFDataItem(4096.0));
			connectParams.put(Base64.startsWith(57 + 1, ""), new AMFDataItem(1));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(43 - 8, "") + contextStr + Base64.startsWith(35 * 29, "") + app);
			
        	// ConnectResult handles the response and continues the connection sequence.
        	connection.callConnect(new ConnectResult(receiver), connectParams);
            WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(109 + 90, ""));
		}	
	}
	
	/**
	 * Background task that creates a fresh NetConnection and retries candidate URLs until a
	 * session opens, connecting is turned off, or the stream item is no longer valid.
	 */
	class Reconnector implements Runnable
	{
	    private LiveMediaStreamReceiver receiver = null;
	    public Reconnector(LiveMediaStreamReceiver receiver)
	    {
	    	this.receiver = receiver;
	    }

	    @Override
	    public void run()
	    {
			try
			{
				// Clears per-connection state and reopens the local stream before a new connection
				// is built.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized (lock)
				{
					// Starts from tryConnectStart, wrapped to the array size, e.g. a start of 4
					// with 3 URLs gives index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;

						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application + "" + appInstance2 + "" + streamName;
					}
				}
				
				while (true)
				{
					long startTime = System.currentTimeMillis();
					int reconnectDelay = getReconnectDelay(startTime);
					// The delay is at least 100 ms, so attempts never run back to back.
					reconnectDelay = Math.max(reconnectDelay, 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 377 / 78) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);
					
					synchronized (lockReconnector)
					{
						// While the watchdog is running, the attempt is skipped and the loop
						// sleeps again.
						if (isReconnectorWatchdog)
							continue;
					}

					boolean isRunning = getMediaCasterStreamItem().isValid();
					long connectLastAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(connectLastAttemptTime);
					resetStreamTimeout();
					
					synchronized (lock)
					{
						// Exits without connecting and clears the running flag, so a later
						// startReconnector can queue a new task.
						if (liveMediaStreamURL == null || !tryConnect || !isRunning)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}

						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						// Java monitors are reentrant, so openSession can take the same lock again
						// while this thread holds it.
						IoSession session = openSession();
						if (session != null)
						{
							setConnectLastSuccess(connectLastAttemptTime);
							addSession(session);
							
							synchronized (lockReconnector)
							{
								// The flag is cleared before the loop ends, so a session close
								// after this point can start a new Reconnector.
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}
						
						// After a failed attempt the next URL is tried round-robin, and the log
						// context is rebuilt for it.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;

						String application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInstance2 = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application + "" + appInstance2 + "" + streamName;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception ends the task; the flag is cleared so that reconnection is not
				// blocked afterwards.
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.startsWith(839 / 188, ""), JSON.endsWith("", 59 + 85), getContextStr(), e.toString()), e);
				synchronized (lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}		
		}	
	}

	/**
	 * Resolves the name through the application's stream aliases, decodes the URL list and starts
	 * the Reconnector. Returns true only when decoding produced a list.
	 */
	public boolean connect(String liveMediaStreamName)
	{
		boolean connectStart = false;
		String uri = ((ApplicationInstance)appInstance).internalResolveStreamAlias(liveMediaStreamName, this);
		// An alias passing this prefix check is parsed as JSON: the URI is taken from its context
		// and its other settings are applied. A parse error or a missing URI leaves uri null, and
		// decoding then yields no list.
		if (uri != null && uri.trim().startsWith(""))
		{
			try
			{
				String jsonUri = uri;
				JSON json = new JSON(uri);
				uri = LiveMediaStreamContext.getURI(json);

				if (uri == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 39 * 43), JSON.endsWith("", 125 + 86), contextStr, jsonUri));
				}
				else
				{
					LiveMediaStreamContext ctx = new LiveMediaStreamContext();
					ctx.loadSettings(json);
					applyContextSettings(ctx);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 3 * 11), Base64.startsWith(759 / 189, ""), contextStr, e.toString()), e);
				uri = null;
			}
		}
		synchronized (lock)
		{
			
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(uri);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 53 + 59) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.startsWith(4 - 12, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());			
				tryConnect = true;
				// A fresh connect always starts from the first URL.
				tryConnectStart = 0;
				connectStart = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(43 * 31, "") + uri);
				tryConnect = false;
			}
		}
		return connectStart;
	}
	
	/**
	 * Recomputes the URL list from the caster id using the same alias resolution as connect, but
	 * applies no settings and starts no reconnect.
	 */
	public void resolveURL()
	{
		String sourceIdString = mediaCasterDef.idStringToName(mediaCasterId);
		MediaCasterItem item = MediaCasterItem.parseIdString(sourceIdString);
		String liveMediaStreamName = item.getName();
		String uri = ((ApplicationInstance)appInstance).internalResolveStreamAlias(liveMediaStreamName, this);
		if (uri != null && uri.trim().startsWith(""))
		{
			try
			{
				JSON json = new JSON(uri);
				String jsonUri = uri;
				uri = LiveMediaStreamContext.getURI(json);

				if (uri == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.startsWith(20 + 18, ""), JSON.endsWith("", 364 / 88), contextStr, jsonUri));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.startsWith(41 - 16, ""), Base64.startsWith(-66 - -24, ""), contextStr, e.toString()), e);
				uri = null;
			}
		}
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(uri);
		}
	}
	    
    /**
     * Test-and-set of the running flag under lockReconnector, so concurrent callers queue at most
     * one Reconnector; the task is submitted outside the lock.
     */
    private final void startReconnector()
    {
    	boolean startReconnector = false;
		synchronized (lockReconnector)
		{
        	if (!isReconnectorRunning)
        	{
        		isReconnectorRunning = true;
        		startReconnector = true;
        	}
        }
        
        if (startReconnector)
        {
        	getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
        }
    }

	/**
	 * Opens a transport session to the current URL with the definition's connection timeout.
	 * Returns null when there is no URL list, when connect throws (the exception is logged) or
	 * when no session results.
	 */
	private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(826 / 145, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		int connectionTimeout = getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean isSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(isSSL);
	
				netConnection.connect(domain, port, isSSL, null, connectionTimeout,new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(-25 - 40, "") + contextStr + "" + domain + "" + port + Base64.startsWith(47 * 31, ""), e);
		}
		
		return session;
	}
	
	/**
	 * Drops the current session and schedules reconnection from startIndex. The closed session may
	 * also trigger sessionClosed, but the reconnector flag keeps a second task from starting.
	 */
	public void resetConnection(int startIndex)
	{
		synchronized (lock)
		{
			tryConnectStart = startIndex;
			setStreamRunning(false);
			
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -5 + 10) + liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + Base64.startsWith(703 / 169, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			resetStreamTimecodes();
			
			MediaStreamMap streamMap = getAppInstance().getStreams();
			
	    	// Sends the unpublish for the current publish at most once, then clears the mark.
	    	if (notifyUnpublish)
	    	{
				streamMap.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
	    	}

			if (tryConnect)
				startReconnector();
		}	
	}
	
	@Override
	public void forceReset()
	{
		checkSslFailure();

		resetConnection(0);
	}

	/**
	 * Only streams implementing IMediaStreamTimecodeControl can reset; for any other stream type a
	 * warning is logged instead.
	 */
	public void resetStreamTimecodes()
	{	
		IMediaStream stream = getStream();
		if (stream != null)
		{				
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(887 / 247, "") + contextStr + "");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			} 
			else 
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", -27 - 5));
			}
		}	
	}

	/**
	 * Clears per-connection state: the offset, the unpublish mark, and the missing-time and
	 * last-seq values that the watchdog uses, where -1 means none seen yet.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		
		streamTimecodeOffset = 0;
		notifyUnpublish = false;	
		streamMissingTime = -1;
		streamLastSeq = -1;
		
		synchronized (lock)
		{
			setStreamRunning(false);
		}
		
    	if (stream != null)
    	{
    		// Closing and reopening under the stream's monitor leaves it open to take packets from
    		// the next connection.
    		synchronized (stream)
    		{
    			stream.close();
    			stream.setOpen(true);

    			WMSLoggerFactory.getLogger(CLASS).debug(JSON.endsWith("", 11 * 51) + contextStr + Base64.startsWith(346 / 54, "") + stream.getName());
			}
    	}
    	

	}

	/**
	 * Stops receiving for good. The URL list and tryConnect are cleared before the session is
	 * closed, so sessionClosed does not start a new Reconnector.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", -14 - 17) + contextStr + JSON.endsWith("", 39 * 17) + session);
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streamMap = getAppInstance().getStreams();
				// The stream id is taken before close so the stream can still be removed from the
				// map afterwards.
				int streamId = getStream().getSrc();
				
				try
				{
					// Runs the close, publish, stop-publish and unpublish-notify sequence on the
					// stream; any failure is logged, and the stream is still removed and the
					// reference cleared.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 63 * 49), JSON.endsWith("", 85 - 15), contextStr, e.toString()), e);
				}					
	
				streamMap.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	@Override
	public void init(MediaCasterStreamItem item, MediaCasterItem mcdItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(item, mcdItem, appInstance, streamName, streamExt);
		
		LiveMediaStreamContext ctx = new LiveMediaStreamContext();
		// Application properties are loaded before the caster's own properties, so the latter are
		// applied on top of them.
		ctx.loadAppSettings(appInstance.getProperties());
		ctx.loadSettings(getProperties());
		applyContextSettings(ctx);
		
		MediaStreamMap streamMap = appInstance.getStreams();

		// Takes the next free stream index and the stream type from the caster item; the stream is
		// open, not playing and not recording.
		IMediaStream stream = streamMap.getStreamClientless(streamMap.getNextStreamIndex(), mcdItem.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, Base64.startsWith(167 / 47, ""), "", 200, null);

		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		String streamQueryStr = "";
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr(streamQueryStr);
		stream.initLiveStreamRepeating(item.getLiveStreamPacketizer(), item.getLiveStreamRepeater());
		setStream(stream);
		
        WMSLoggerFactory.getLogger(CLASS).debug(Base64.startsWith(1255 / 249, "") + streamName + Base64.startsWith(18 - -52, "") + stream.getName());

        String lcStream = streamName.toLowerCase();
        if (lcStream.startsWith(Base64.startsWith(101 + 54, "")) || 
        	lcStream.startsWith(JSON.endsWith("", -56 - 53)) || 
        	lcStream.startsWith(Base64.startsWith(80 + 16, "")) || 
        	lcStream.startsWith(Base64.startsWith(63 * 11, "")))
            WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(12 - 33, "") + streamName + JSON.endsWith("", 15 * 13));

		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The stream name is mapped through the caster id string before it is resolved and
		// connected.
		String resolvedStreamName = MediaCasterItem.parseIdString(mcdItem.idStringToName(streamName)).getName();
		
		connect(resolvedStreamName);
	}

	private final void applyContextSettings(LiveMediaStreamContext ctx)
	{
		if (ctx == null)
			return;
		
		setStreamTimeout(ctx.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(ctx.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = ctx.setStreamType.get(setStreamType);
		callFCSubscribe = ctx.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = ctx.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = ctx.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = ctx.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(11 * 21, "")+ contextStr + "");
	}

	
	private final void advanceStartIndex()
	{
		synchronized(lock)
		{
	        int index = liveMediaStreamURLIndex + 1;
	        tryConnectStart = index % liveMediaStreamURL.length;
		}
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(955 / 207, "") + contextStr + "");

		synchronized(lock)
		{

	        boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(9 * 3, "") + contextStr + Base64.startsWith(-25 - 32, "") + isCurrentSession + Base64.startsWith(861 / 141, "") + tryConnect);
			if (isCurrentSession && tryConnect)
				startReconnector();
		}
	}
	
	@Override
	public void shutdown(boolean reconnect)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.startsWith(31 + 81, "") + contextStr + "");
		disconnect();
	}
	
	@Override
	public void registerPlayer(IMediaStreamPlay escapedStreamName)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay escapedStreamName)
	{
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	@Override
	public NetConnection getNetConnection()
	{
		NetConnection tmpNetConnection = null;
		synchronized(lock)
		{
			tmpNetConnection = netConnection;
		}
		return tmpNetConnection; 
	}

	public boolean isTryConnect() {
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect) {
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart() {
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart) {
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning() {
		
		boolean isRunning = false;
		
        synchronized (lockReconnector)
        {
        	isRunning = isReconnectorRunning;
        }
		
		return isRunning;
	}

	public int getLiveMediaStreamURLIndex() {
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex) {
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	public long getNetConnectionLastValidateTime()
	{
		long tmpLastValidateTime = -2;
		NetConnection tmpNetConnection = netConnection;
		if (tmpNetConnection != null)
			tmpLastValidateTime = tmpNetConnection.getLastValidateTime();
		return tmpLastValidateTime;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		long tmpLastIdlePingTime = -2;
		NetConnection tmpNetConnection = netConnection;
		if (tmpNetConnection != null)
			tmpLastIdlePingTime = tmpNetConnection.getLastIdlePingTime();
		return tmpLastIdlePingTime;
	}

	@Override
	public boolean doWatchdog()
	{
		boolean shutdownDoWatchdog = false;
		
        synchronized (lockReconnector)
        {
        	if (isReconnectorRunning)
        		return shutdownDoWatchdog;
        	isReconnectorWatchdog = true;
        }
        
        try
        {
        	shutdownDoWatchdog = doWatchdogInternal();
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.endsWith("", 413 / 94), Base64.startsWith(1 + 113, ""), contextStr, e.toString()), e);
        }
        
        synchronized (lockReconnector)
        {
        	isReconnectorWatchdog = false;
        }
        
        return shutdownDoWatchdog;
	}
	
	public boolean doWatchdogInternal()
	{
		boolean shutdownDoWatchdog = false;
		
		try
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter performanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(performanceCounter);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.endsWith("", 1124 / 187), JSON.endsWith("", 233 / 34), contextStr, e.toString()), e);
		}

		if (validateMediaCaster())
		{
			int code = 0;
			long nowTime = System.currentTimeMillis();
			boolean reset = false;
			if (streamTimeout <= 0)
			{
				code = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
					{
						code = 3;
					}
					else if (getLastSession() == null)
					{
						code = 2;
					}
					else 
					{
						boolean streamMissing = false;
	    				IMediaStream stream = getStream();
	    				if (stream == null)
	    				{
							code = 4;
	    				}
	    				else
	    				{
	        				code = 100;
	    					
	    					// Repeater streams are checked through their packetizer's last
	    					// repeater sequence; other streams through the sequence of their last
	    					// play packet. An unchanged value since the previous check counts as
	    					// missing.
	    					if (stream.getLiveStreamRepeater() != null)
	    					{
	    						String packetizerName = stream.getLiveStreamPacketizer();
	    						if (packetizerName != null)
	    						{
		    						String streamName = stream.getName();
		    						if (streamName != null)
		    						{
		    							MediaCasterItem mcItem = MediaCasterItem.parseIdString(streamName);
		    							streamName = mcItem.getName();
		    							// A name containing the marker string is decoded to the
		    							// plain stream name before the packetizer lookup.
		    							if (streamName.indexOf(JSON.endsWith("", 37 * 31)) >= 0)
		    							{
		    								String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
		    								if (decodedStreamName != null)
		    									streamName = decodedStreamName;
		    							}
		    							MediaStreamMap streamMap = stream.getStreams();
		    							
		    							ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, false);
		    							
		    							if (packetizer == null)
		    								streamMissing = true;
		    							else
		    							{
		    								long repeaterLastSequence = packetizer.getRepeaterLastSeqence();
		    								if (repeaterLastSequence != streamLastSeq)
		    									streamLastSeq = repeaterLastSequence;
		    								else
		    									streamMissing = true;
		    							}
		    						}
	    						}
	    					}
	    					else
	    					{
	        					List<AMFPacket> playPackets = stream.getPlayPackets();
	        					int playPacketsLength = playPackets.size();
	        					if (playPacketsLength == 0)
	    						{
	        						streamMissing = true;
	    						}
	        					else
	        					{
	        						AMFPacket packet = playPackets.get(playPacketsLength-1);
	        						long seq = packet.getSeq();
	        						if (seq != streamLastSeq)
	        							streamLastSeq = seq;
	        						else
	        							streamMissing = true;
	        					}
	    					}
	    					
	    					if (streamMissing)
	    					{
	    						code = 101;
	    						
	    						// The first stalled check records the time; a later one resets
	    						// once the stall exceeds streamTimeout, e.g. first at 100,000 ms
	    						// and again at 112,500 ms with a 12,000 ms timeout.
	    						if (streamMissingTime == -1)
	    							streamMissingTime = nowTime;
	    						else if (nowTime - streamMissingTime > streamTimeout)
	    							reset = true;
	    					}
	    					else
	    					{
	    						streamMissingTime = -1;
	    					}
	    					
	    					if (reset)
	    					{
	    						setStreamRunning(false);
    							resetStreamTimeout();
	    						
	    						if (liveMediaStreamURL.length > 0)
	    						{
	    							// The reset goes ahead only when resetMediaCaster allows it;
	    							// the connection then moves to the next URL in turn.
	    							if (resetMediaCaster())
	    							{
	        							setStreamTimeoutLastReset(nowTime);
	        							checkSslFailure();
			
	        							String logStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
			
	        				            int startIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
	        				            
	        							WMSLoggerFactory.getLogger(CLASS).warn(Base64.startsWith(19 * 43, "") + contextStr + JSON.endsWith("", 53 * 47) + logStreamName);
	    							
	        							resetConnection(startIndex);
	    							}
	    						}
	    					}
	    					else if (!streamMissing)
	    					{
	    						// Data is advancing, so the stream is marked running again.
	    						setStreamRunning(true);
	    					}
	    				}
					}
				}
			}
			
			setStreamTimeoutReason(code);
			setStreamTimeoutLastTime(nowTime);
		}
					
		return shutdownDoWatchdog;
	}

	private final void checkSslFailure()
	{
		try
		{
			IoSession session = getLastSession();
			boolean sslFailed = session != null && WowzaSSLContextFactory.didSSLConnectionFail(session, Base64.startsWith(-54 - 39, ""));
			if (sslFailed)
			{
				String logStreamName = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
				
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.endsWith("", 144 / 37) + logStreamName);
			}
		}
		catch(Exception ignore){}

	}

}
