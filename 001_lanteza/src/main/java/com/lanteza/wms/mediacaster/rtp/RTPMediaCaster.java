/*
 * Pulls a live stream into the server over RTP: a pluggable data provider supplies a session
 * description, which is decoded into an RTPStream, registered as an RTPSession, announced, set up,
 * played and recorded so its packets feed a media stream. connect() and forceReset() schedule a
 * Reconnector on the virtual host's thread pool, which retries after a delay until a session opens
 * or connecting is no longer requested. A periodic doWatchdog() call checks whether the newest
 * play packet's sequence number advances, and after streamTimeout milliseconds without progress it
 * closes the session and schedules a reconnect. Two monitors coordinate this: lock guards the
 * session, stream and provider, while stateLock guards only the reconnectPending and
 * watchdogRunning flags, which keep the watchdog and reconnector from running together.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * Class used as the logger key for error reports.
	 */
	static private final Class<RTPMediaCaster> selfClass = RTPMediaCaster.class;

	public static final String RTSPTRANSPORTMODE_UDP_STR = "udp";
	public static final String RTSPTRANSPORTMODE_INTERLEAVE_STR = "";

    /**
     * Transport mode codes; transportMode starts as UDP and init replaces it with the application
     * instance's configured mode.
     */
    public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
    public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
    public static final int RTSPTRANSPORTMODE_UDP = 2;
    public static final int RTSPTRANSPORTMODE_TUNNEL = 3;
	
	/**
	 * Passed to the data provider with every description request; a provider-reported disconnect
	 * tears down and reschedules only while a connection is still requested.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		@Override
		public void onDisconnect() 
		{
			synchronized(lock)	
			{
				if (connectRequested)
					forceReset();				
			}
		}	
	}
	
	/**
	 * Retry loop run on the virtual host's thread pool; it stops on the first successful open or
	 * when connecting is no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;
		
		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run() 
		{
			// The shared counter is bumped under lock so each run logs its own attempt number.
			int reportConnectionCount = 0;
			synchronized (lock)
			{
				reconnectCount += 1;
				reportConnectionCount = reconnectCount;
			}
			

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
					Base64.startsWith(697 / 145, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName
					+ JSON.endsWith("", 59 * 63) + reportConnectionCount
			);

	        try
	        {
				// Counts open attempts within this run, starting at 0, and is handed to the
				// provider with each request.
				int openIndex = 0;
				// Any existing stream has its timecodes reset and is marked not running before
				// retries begin.
				resetStreamTimecodes();
				synchronized(lock)
				{
					setStreamRunning(false);
				}
				
				int reconDelay = 0;
		        while(true)
		        {
	        		long currentTime = System.currentTimeMillis();

	        		// The delay is floored at 100 ms, so a computed delay of 0 or 40 still sleeps
	        		// 100 ms before each attempt.
	        		reconDelay = getReconnectDelay(currentTime);
	        		if (reconDelay < 100)
	        			reconDelay = 100;
					WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 540 / 111) + reconDelay);
				
					if (reconDelay > 0)
						Thread.sleep(reconDelay);
					
					// While the watchdog is mid-check this iteration is skipped and the loop
					// sleeps again, so the two never act on the session at the same time.
					synchronized (stateLock)
					{
						if (watchdogRunning)
							continue;
					}
		        	
					
					boolean canOpen = getMediaCasterStreamItem().isValid();
	        		currentTime = System.currentTimeMillis();
					
	        		// Recording the attempt time and resetting the timeout gives the watchdog a
	        		// fresh starting point for the new session.
	        		setConnectLastAttempt(currentTime);
	        		resetStreamTimeout();

					synchronized(lock)
					{
		        		// If disconnect() has cleared connectRequested or the stream item is not
		        		// valid, the else branch clears reconnectPending and ends the run, which
		        		// lets a later scheduleReconnect start a new one.
		        		if (owner != null && connectRequested && canOpen)
		        		{
		    				((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
		    				RTPSessionDescriptionData openSessionData = null;
				        	// A provider or open failure is logged and treated as a failed
				        	// attempt; the loop then notifies failure and tries again.
				        	try 
				        	{
			        			openSessionData = getStreamInfo(streamName, openIndex);
			        			if (openSessionData.isValid())
			        			{
			        				openRTPSession(openSessionData);
			        			}
				    		}
				    		catch(Exception e)
				    		{
				    			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.endsWith("", 31 * 25), Base64.startsWith(555 / 123, ""), getContextStr(), e.toString()), e);
				    		}
	    	        		openIndex += 1;    	
	    	        		
	    	        		// openRTPSession signals success only by assigning rtpSession, so a
	    	        		// non-null session here means the open worked.
	    	        		if (rtpSession != null)
	    	        		{
	    	    				setConnectLastSuccess(currentTime);

	    	    				synchronized(stateLock)
									{
										reconnectPending = false;
									}
	    	    				((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
	    	    				
	    	    				// Port warnings, silenced after a port error, are turned back on
	    	    				// once a session opens.
	    	    				portWarningsEnabled = true;
	    	    				
	    	    				break;
	    	        		}
	    	        		
		    				((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
		        		}
		        		else
		        		{
		        			synchronized(stateLock)
									{
										reconnectPending = false;
									}
		        			break;
		        		}
					}
		        }
	        }
	        catch(Exception e)
	        {
	        	// An exception outside the per-attempt catch, such as an interrupted sleep, ends
	        	// this run after logging.
	        	WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(419 / 96, ""), JSON.endsWith("", 43 * 7), getContextStr(), e.toString()), e);
	        }
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
					Base64.startsWith(111 + 54, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName
					+ Base64.startsWith(228 / 34, "") + reportConnectionCount
			);

		}	
	}
	
	/**
	 * True from the moment a reconnector is scheduled until it finishes; blocks a second
	 * reconnector and makes the watchdog skip its checks.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while a watchdog check runs; the reconnector waits its delay again instead of
	 * attempting.
	 */
	private boolean watchdogRunning = false;

	/**
	 * Separate from lock and held only briefly, so flag checks never wait on session work done
	 * under lock.
	 */
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * Set by connect() and cleared by disconnect(); the reconnector and the session handler act
	 * only while it is true.
	 */
	private boolean connectRequested = false;

	/**
	 * Non-null only after openRTPSession fully succeeds; cleared by closeRTPSession.
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class name, replaceable by a property in init.
	 */
	private String dataProviderClassName = JSON.endsWith("", -19 - -27);

	/**
	 * Turned off after the first failed port check so repeated retries do not repeat the same
	 * warnings.
	 */
	private boolean portWarningsEnabled = true;
	private int reconnectCount = 0;

	private int transportMode = RTSPTRANSPORTMODE_UDP;

	/**
	 * Sets the caster type code and logs the new instance.
	 */
	public RTPMediaCaster()
	{
		mediaCasterType = 3;

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
					JSON.endsWith("", 17 * 31) + hashCode() + ""
			);

	}
	
	/**
	 * The provider must be created before connect(), because the reconnector that connect() starts
	 * asks the provider for the session description.
	 */
	@Override
	public void init(MediaCasterStreamItem streamItemParam, MediaCasterItem mediaCasterParam, IApplicationInstance appInstance, String streamName, String params)
	{
		super.init(streamItemParam, mediaCasterParam, appInstance, streamName, params);

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
					Base64.startsWith(495 / 112, "") + hashCode() + ""
			);
		
		transportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		// A configured property can override the inherited stream timeout; the current value is
		// the default.
		streamTimeout = getProperties().getPropertyInt(JSON.endsWith("", 5 * 61), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.startsWith(283 / 43, ""), dataProviderClassName);
		
		createDataProvider();
		
		this.streamName = streamName;
		connect();
	}
	
	/**
	 * Loads the provider by name through its no-argument constructor; on any failure it is logged
	 * and dataProvider stays null, so getStreamInfo returns null.
	 */
	private final void createDataProvider()
	{
		try
		{
			Class<?> classInstance = Class.forName(dataProviderClassName);
			if (classInstance != null)
			{
				synchronized (lock)	
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)classInstance.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(612 / 95, ""), Base64.startsWith(32 + 91, ""), getContextStr(), dataProviderClassName, e.toString()), e);
		}
	}

	/**
	 * Delegates to the provider, passing the attempt index and this caster's session handler.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int openIndex)
	{
		if (dataProvider != null)
		{
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, openIndex, sessionHandler, this);
		}
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
		{
			dataProvider.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Any open session is closed first, so at most one session belongs to this caster.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionData) 
	{
		synchronized (lock)	
		{
			if (rtpSession!=null)
			{
				closeRTPSession();
			}

			String rtpSessionDescriptionData = sessionData.getSessionDescriptionData();
			
			String streamLogName = streamName;
			IApplicationInstance appInstance = this.getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			// A session id is reserved up front; it is released at the end if no session ends up
			// assigned.
			String sdpKey = rtpSessions.getNextSessionId();
			MediaCasterStreamContext streamContext = sessionData.getRTPStreamContext();
			
			// A stream context from the provider may override the stream timeout and reconnect
			// wait, each falling back to the current value.
			if (streamContext != null)
			{
				setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
				setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
			}
			
			streamLogName = appInstance.getApplication().getName()
			                + "" + appInstance.getName()
			                + "" + streamLogName;

			RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, sessionData.getRTPStreamContext(), rtpContext, streamLogName, rtpSessionDescriptionData);
			rtpStream.setRTSPPull(sessionData.isPortsNegotiated());
			
			// When ports were not negotiated, each track's incoming RTP port, and its RTCP port if
			// RTCP is used, is checked; ports of 0 or less are not checked.
			boolean kill = false;
			if (!sessionData.isPortsNegotiated())
			{
				boolean hasPortErrors = false;

				List<String> trackNames = rtpStream.getTrackNames();
				for(String trackName : trackNames)
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if (rtpTrack == null)
						continue;

					int rtpInPortNum = rtpTrack.getRTPInPortNum();
					int rtcpInPortNum = rtpTrack.getRTCPInPortNum();

					boolean validRTP = true;
					boolean validRTCP = true;

					if (rtpInPortNum > 0)
						validRTP = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
					
					if (rtpTrack.isRTCP() && rtcpInPortNum > 0)
						validRTCP = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
					
					if (!validRTP)
					{
						if (portWarningsEnabled)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.endsWith("", 31 * 49) + streamLogName + Base64.startsWith(-77 + 111, "") + rtpInPortNum);

						hasPortErrors = true;
					}

					if (!validRTCP)
					{
						if (portWarningsEnabled)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.startsWith(54 - 38, "") + streamLogName + Base64.startsWith(42 - 48, "") + rtcpInPortNum);
						
						hasPortErrors = true;
					}
				}
				
				// One invalid port on any track aborts the whole open; only when all pass are UDP
				// port pairs acquired, one per positive RTP port.
				if (hasPortErrors)
				{
					kill = true;
					portWarningsEnabled = false;
				}
				else
				{
					for(String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;

						int rtpInPortNum = rtpTrack.getRTPInPortNum();
						
						if (rtpInPortNum > 0)
							rtpContext.acquireUDPPortPair(rtpInPortNum);

					}
				}
			}
			
			if (!kill)
			{
				RTPSession rtpMediaCasterSession = new RTPSession(sdpKey);
				rtpSessions.addSession(rtpMediaCasterSession);
		
				rtpStream.setMode(2);
	
				rtpMediaCasterSession.addRTSPStream(rtpStream);
				rtpMediaCasterSession.setAppInstance(appInstance);
				
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());
		
				// The stream name is split into a base name at index 0 and an extension at index 1
				// using the item's stream extension.
				String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String decodedStreamName = streamNameArr[0];
				String streamParam = streamNameArr[1];
				
				rtpStream.setStreamName(decodedStreamName);
				rtpStream.setStreamNameLogging(decodedStreamName);
				rtpStream.setStreamExt(streamParam);
				rtpStream.setStreamType(mediaCasterDef.getStreamType());
				// Incoming packets are matched by source IP address rather than SSRC.
				rtpStream.setCheckSSRC(false);
				rtpStream.setCheckIpAddr(true);
				
				rtpSessions.notifySessionCreate(appInstance, rtpMediaCasterSession);
					
				// announce
				RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
				rtpStream.announce(rtpRequestStatus);
				// Announcing may find an existing stream; one is created only when none exists
				// yet.
				if (rtpStream.streamExists() == false)
					rtpStream.createStream(rtpRequestStatus, appInstance);
				
				// The stream is set up, played and recorded only if it now exists; otherwise
				// rtpSession stays null and the open counts as failed.
				if (rtpStream.streamExists())
				{
					setStream(rtpStream.getStream());
					
					// setup
					List<String> trackNames = rtpStream.getTrackNames();
					for(String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
						rtpTrack.setup(rtpRequestStatus, null);
						rtpTrack.play(rtpRequestStatus, false);
					}
					
					// record
					rtpStream.record(rtpRequestStatus);
					
					// metadata
					rtpStream.getMetadataPacket();

					// Assigning the session is the success signal the reconnector checks, and the
					// provider is told the session started.
					rtpSession = rtpMediaCasterSession;
					
					onSessionStart(rtpSession);
				}
			}
			
			// After a failed or aborted open the reserved session id is removed from the sessions
			// list.
			if (rtpSession == null)
			{
				rtpSessions.removeSession(sdpKey);
			}
		}
		
		return;
	}
	
	/**
	 * Works in two phases: reads transcoder targets without holding lock, then shuts everything
	 * down under lock.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
				JSON.endsWith("", 13 * 61) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + ""
		);
		
		IMediaStream stream = null;
		synchronized (lock)	
		{
		    stream = getStream();
		}
			
		// Names of the streams published by each live transcoder of the source stream, gathered so
		// their packetizers can be removed too.
		List<String> transcodedStreams = null;

	    // get the list of transcoded streams first to avoid holding a lock here
		if (stream != null)
		{
			Map<String, ILiveStreamTranscoder> liveStreamTranscoderMap = stream.getLiveStreamTranscoders();
			if (liveStreamTranscoderMap != null)
			{
			    Collection<ILiveStreamTranscoder> liveStreamTranscoders = liveStreamTranscoderMap.values();
				for(ILiveStreamTranscoder liveStreamTranscoder : liveStreamTranscoders)
				{
					List<Publisher> publishers = liveStreamTranscoder.getPublishers();
					if (publishers != null)
					{
						for(Publisher publisher : publishers)
						{
							IMediaStream targetStream = publisher.getStream();
							if (targetStream != null)
							{
								if (transcodedStreams == null)
									transcodedStreams = new ArrayList<String>();
								transcodedStreams.add(targetStream.getName());
							}
						}
					}
				}
			}
		}
		
		// shutdown
		synchronized (lock)	
		{
			// The provider is told the session stopped even when no session is open, in which case
			// it receives null.
			if (dataProvider != null)
			{
				dataProvider.sessionStop(rtpSession);
			}
			
			RTPSession rtpMediaCasterSession = rtpSession;
			if (rtpMediaCasterSession != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
	            rtpContext.shutdownRTPSession(rtpMediaCasterSession);
				
				// shutdown packetizers
				stream = getStream();
				
				if (stream != null)
				{
					MediaStreamMap streamMap = appInstance.getStreams(); 

					streamMap.removeLiveStreamPacketizer(stream.getName());
					
					if (transcodedStreams != null)
					{
						for(String streamName : transcodedStreams)
						{
							streamMap.removeLiveStreamPacketizer(streamName);
						}
					}
				}

				setStream(null);
			}

			// Clearing the missing-time and last-sequence markers gives the watchdog a clean start
			// for the next session.
			rtpSession = null;
			streamMissingTime = -1;		
			streamLastSeq = -1;
		}
		
		return;
	}
	
	/**
	 * Always returns true; the actual connect happens later on a pool thread.
	 */
	public boolean connect()
	{
		boolean action = false;

		synchronized (lock)
		{
			connectRequested = true;
			action = true;
			scheduleReconnect();
		}
		return action;
	}

	/**
	 * Starts a reconnector only if none is pending, so repeated calls while one runs have no
	 * further effect.
	 */
	private final void scheduleReconnect()
	{
		boolean start = false;
		synchronized (stateLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				start = true;
			}
		}

		if (start)
		{
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Players need no registration here; both methods do nothing.
	 */
	@Override
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay)
	{
	}

	/**
	 * Transport session events are only logged.
	 */
	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
				JSON.endsWith("", 33 * 23)
		);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
				Base64.startsWith(57 - 25, "")
		);
	}

	/**
	 * Clearing connectRequested first makes a running reconnector stop at its next check instead
	 * of reopening.
	 */
	public void disconnect() 
	{ 
		synchronized (lock)	
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
					Base64.startsWith(742 / 149, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + ""
			);
	
			connectRequested = false;
			setStreamRunning(false);
			
	    	closeRTPSession();
		}
	}
	
	/**
	 * Unlike disconnect(), this leaves connectRequested set, then closes the session and schedules
	 * a reconnect.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock)	
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
					Base64.startsWith(-17 - -16, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 7 * 23)
			);
	        
			setStreamRunning(false);
			closeRTPSession();
			scheduleReconnect();
		}
	}
    
    /**
     * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream type
     * only logs a warning.
     */
    public void resetStreamTimecodes()
    {
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
					WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(JSON.endsWith("", 29 * 19));

				((IMediaStreamTimecodeControl)stream).resetTimecodes();	
			}
			else
			{
					WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(JSON.endsWith("", 108 - 8));
			}
		}
    }

	/**
	 * Shutdown is a plain disconnect; waitForShutdown is not used.
	 */
	@Override
	public void shutdown(boolean waitForShutdown)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
				JSON.endsWith("", 27 * 45) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 636 / 96) + streamName
		);
		
		disconnect();
	}

	/**
	 * Skips the check entirely while a reconnect is pending; watchdogRunning is cleared afterwards
	 * even if the check throws.
	 */
	@Override
	public boolean doWatchdog() 
	{
		boolean reset = false;
		
		synchronized (stateLock)
		{
			if (reconnectPending)
				return false;
			
			watchdogRunning = true;
		}
		
		try
		{
			reset = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.startsWith(43 * 37, ""), Base64.startsWith(127 - 75, ""), getContextStr(), e.toString()), e);
		}
			
		synchronized (stateLock)
		{
			watchdogRunning = false;
		}
			
		return reset;
	}

	/**
	 * Returns false in every case; resets happen through forceReset rather than the return value.
	 */
	public boolean doWatchdogInternal() 
	{
		boolean supressTimeout = false;
		
		synchronized (lock)
		{
			if (dataProvider != null)
			{
				// The provider may report that the timeout check should be skipped this round.
				supressTimeout = dataProvider.doIdle(this);	
			}
		}	
		
		if (validateMediaCaster())
		{
			int reason = 0;
			boolean resetStream = false;
			long tRet = 0;
			
			long currentTime = System.currentTimeMillis();
			
			if (supressTimeout == false)
			{
				// Reason codes: 1 timeout disabled, 6 no session, 4 no stream, 100 data flowing,
				// 101 data missing; 0 remains when the check was suppressed.
				if (streamTimeout <= 0)
				{
					reason = 1;
				}
				else
				{
					synchronized(lock)
					{
						if (rtpSession==null)
						{
							reason = 6;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								reason = 4;
							}
							else
							{
								reason = 100;
								boolean missing = false;
								List<AMFPacket> playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
								{
									missing = true;
								}
								else
								{
									// Progress means the newest play packet's sequence number
									// differs from the one seen last time; an empty packet list or
									// an unchanged number counts as missing.
									AMFPacket packet = playPackets.get(playPackets.size()-1);
									long seq = packet.getSeq();
									
									if (seq != streamLastSeq)
									{
										streamLastSeq = seq;
									}
									else
									{
										missing = true;
									}
								}

								if (missing)
								{
									reason = 101;
									
									// The first missing check only records the time. With
									// streamTimeout 12000, missing first seen at 1000 and again at
									// 13500 gives tRet 12500, which exceeds 12000 and triggers a
									// reset.
									if (streamMissingTime == -1)
									{
										streamMissingTime = currentTime;
									}
									else
									{
										tRet = currentTime - streamMissingTime;
										
										if (tRet > streamTimeout)
										{
											resetStream = true;
										}
									}
								}
								else
								{
									// Any fresh packet clears the missing timer, so the timeout
									// needs an unbroken stall.
									streamMissingTime = -1;
								}
						    
								if (resetStream)
								{
									setStreamRunning(false);
									
									resetStreamTimeout();
									
									// A reset happens only if resetMediaCaster() allows it; then
									// the reset time is recorded and the session is torn down and
									// rescheduled.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(
												JSON.endsWith("", 33 * 55) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 508 / 76) + streamTimeout + JSON.endsWith("", 734 / 140) + tRet + JSON.endsWith("", 35 * 49) + reason
										);
							
										setStreamTimeoutLastReset(currentTime);
										
										forceReset();
									}
								}
								else
								{
									// The stream is marked running only when a fresh packet
									// arrived in this check.
									if (!missing)
										setStreamRunning(true);
								}
							}
						}
					}
				}
			}
		
			// Reason and check time are recorded on every validated check, including suppressed
			// ones.
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(currentTime);
		}
		
		return false;
	}
	
	/**
	 * Transport mode for RTSP/RTP requests, one of the RTSPTRANSPORTMODE codes.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	public void setRTPRequestTransportMode(int mode)
	{
		transportMode = mode;
	}
	
}
