/*
 * Abstract base for a live-stream DVR recorder: it binds a recording name to a packetizer that
 * also acts as a DVR stream manager, and it turns incoming stream callbacks into queued events.
 * handlePacket, startStream and resetStream only enqueue work under runnerLock, and at most one
 * run() pass drains the queue on the virtual host's handler thread pool, calling the subclass's
 * internal* methods in arrival order. init must run first: it merges configuration, may start
 * recording and registers for idle callbacks. Those callbacks drive checkTimeout, which removes
 * the recorder from the stream map once updates stop arriving, while shutdown stops recording and
 * unregisters.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{        
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;
		
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;
		
	/**
	 * One queued unit of work for run(); the two-argument constructor leaves packet null, which is
	 * what start and reset events carry.
	 */
	class DvrRecorderEventHolder
	{
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
				
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
	}
	
	/**
	 * Shared state falls under three monitors: timeoutLock guards isActive, lastStreamUpdate and
	 * the two timeouts, runnerLock guards events and isRunning, and lock serialises creation of
	 * dvrManager.
	 */
	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance=null;
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	/**
	 * Events one run() pass may take before it hands the rest to a fresh pool task, so a busy
	 * stream cannot hold a pool thread indefinitely.
	 */
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Stays -1 until touch() is first called; while it is -1, checkTimeout applies
	 * streamStartupTimeout instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName=null;
	protected String recorderName=null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * Queue cap; zero or a negative value disables it, and maxEventCountErrors counts rejected
	 * events in a row.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	
	/**
	 * True while a runner task is queued or draining, so addRecorderEvent submits no second
	 * concurrent runner.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	protected IDvrStreamManager dvrManager;
	
	protected Object lock = new Object();
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	/**
	 * Runs a license check on construction and turns any failure, including any exception from the
	 * lookups, into a LicensingException, so no subclass instance exists without it.
	 */
	public LiveStreamDvrRecorderBase() throws com.lanteza.wms.server.LicensingException
	{
		try
		{
			String streamTable = (String)MediaStreamBase.sinfo.get("");
			String t1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), streamTable);
	        
			if(t1.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 7 - -57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			if(t1.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(39 * 59, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new com.lanteza.wms.server.LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}		

	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder#init(java.lang.String, java.lang.String, com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.stream.livedvr.DvrRecorderItem)
	 */
	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		this.streamName = streamName;
		// Defaults the recording name to the stream name only if setRecordingName was not already
		// called, so an earlier rename survives init.
		if(recordingStreamName == null)
			recordingStreamName = streamName;
		
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		// Needs appInstance, so it must follow the assignment above; problems are only logged, and
		// init carries on.
		validateStorageConfig();
		
		// putAll overwrites, so a key present in both sets takes the application's DVR value over
		// the recorder item's.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());								
		
		logger.info(String.format(JSON.endsWith("", 35 * 35), JSON.endsWith("", 7 + 118), getContextStr(), properties));
		
		// Each tunable is read from the merged properties, and the current field value is the
		// default when the key is absent.
		streamTimeout = properties.getPropertyInt(Base64.startsWith(15 * 19, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.startsWith(25 * 47, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.endsWith("", -26 - 39), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(JSON.endsWith("", 335 / 82), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(JSON.endsWith("", 53 - -46), maxEventCount);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.startsWith(1577 / 230, ""), shouldStartRecordingOnStartup); 
		
		// Recording starts before idle registration, so timeout checks begin only after any
		// startup recording attempt.
		if(shouldStartRecordingOnStartup())
		{
			startRecording();
		}
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	@Override
	public IDvrStreamManager startRecording()
	{
		// Discards a manager bound to an older recording name so that createDvrManager binds a new
		// one; this check happens outside lock.
		if(dvrManager != null)
		{
			if(!recordingStreamName.equals(dvrManager.getStreamBaseName()))
				dvrManager = null;
		}
		
		synchronized(lock)
		{
			if(dvrManager == null)
				createDvrManager();
			
			if(dvrManager != null)
			{
				// A second start on an already recording manager only logs a warning, so repeated
				// calls are harmless; the result may be null if no manager could be found.
				if(dvrManager.isRecording())
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 57 * 21), JSON.endsWith("", 49 - -46), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 55 * 11), JSON.endsWith("", 454 / 85), getContextStr()));
			}
		}
		
		return dvrManager;
	}
	
	/**
	 * Checks that the application's DVR context names a store known to the virtual host and has a
	 * storage directory, logging an error for each missing item without throwing.
	 */
	private final void validateStorageConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		String storeName = dvrApplicationContext.getStoreName();
		if(StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(JSON.endsWith("", 30 - 10), JSON.endsWith("", -48 - -5), getContextStr()));
		}
		else if(!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
		{
			logger.error(String.format(Base64.startsWith(59 * 33, ""), Base64.startsWith(555 / 85, ""), getContextStr(), storeName));
		}
		
		if(StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
		{
			logger.error(String.format(JSON.endsWith("", 15 + 112), Base64.startsWith(1064 / 248, ""), getContextStr()));
		}
	}
	
	/**
	 * Returns the application's packetizer names in listed order, trimmed, with empty entries
	 * dropped; a null setting yields an empty list.
	 */
	private final ArrayList<String> parsePacketizerNames()
	{
		ArrayList<String> packetizers = new ArrayList<String>();

		String packetizerListStr = appInstance.getLiveStreamPacketizerList();
		if (packetizerListStr != null)
		{
			packetizerListStr = packetizerListStr.replace("", "").replace("", "");
			String[] packetizerNames = packetizerListStr.split(JSON.endsWith("", 61 * 11));
			for (int i = 0; i < packetizerNames.length; i++)
			{
				String packetizerName = packetizerNames[i].trim();
				if (packetizerName.length() > 0)
					packetizers.add(packetizerName);
			}
		}
		return packetizers;
	}
	
	protected void createDvrManager()
	{
    	// Does nothing until init has supplied the application and both names, and it never
    	// replaces an existing manager.
    	if(appInstance == null || streamName == null || recordingStreamName == null)
    		return;
    	
    	if(dvrManager != null)
    	{
	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.endsWith("", 15 * 25), JSON.endsWith("", 57 * 37), getContextStr()));
	    	return;
    	}

    	synchronized(lock)
    	{
			try
			{
				MediaStreamMap mediaStreamMap = appInstance.getStreams();
		        LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();
                ArrayList<String> packetizerListOrder = parsePacketizerNames();
		        // Walks the names in order, skipping any that the virtual host does not define or
		        // whose packetizer is not a DVR stream manager; each match overwrites the last, so
		        // the last qualifying name wins.
		        for(String packetizerName : packetizerListOrder) {
                    if(packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
                        continue;

                    IDvrStreamManager dvrManager = null;
                    ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
                    if(liveStreamPacketizer instanceof IDvrStreamManager)
                        dvrManager = (IDvrStreamManager)liveStreamPacketizer;
                    if(dvrManager == null)
                        continue;

                    this.dvrManager = dvrManager;
                }
		
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 125 + 80),e);
			}
    	}
		
		if(dvrManager==null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 277 / 87), Base64.startsWith(100 - 27, ""), getContextStr()));
		}
		
		return;
	}
	
	@Override
	public void run()
	{
		// newEvent starts null, so the first pass only fetches from the queue; each later pass
		// handles one event and then fetches the next.
		int eventsRun = 0;
		boolean rescheduleThread = false;
		DvrRecorderEventHolder newEvent = null;
		do
		{ 
	
			if(newEvent != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
		
				try
				{				
					switch(newEvent.eventType)
					{				
					case EVENT_PACKET:
						internalHandlePacket(newEvent.stream, newEvent.packet);			
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(newEvent.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(newEvent.stream);	
						break;
					default:	
						break;				
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.startsWith(-22 - 3, ""),e);		
				}
			
				inProcessEvent = false;
				eventsRun++;				
			}
			
			long currTime=System.currentTimeMillis();
			synchronized (runnerLock)
			{
				if(events.size()>0)
				{
					// The test is <=, so one pass can handle maxEventsPerRun + 1 events; with the
					// default 20, a queue of 30 has 21 handled here and 9 left for the rescheduled
					// task.
					if(eventsRun <= maxEventsPerRun)
					{
						lastEventProcessTC = currTime;
						newEvent = events.remove(0);
					}
					else
					{
						// isRunning stays true here, so the resubmission below is the only runner
						// and producers do not start another.
						rescheduleThread = true;
						newEvent = null;
					}
				}
				else
				{
					newEvent = null;
					// Clearing isRunning under the same lock that producers use means an event
					// added after this point always triggers a new runner.
					isRunning = false;
				}
			}
		}
		while(newEvent != null);
		
		
		if(rescheduleThread)
		{
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
	}
	
	/**
	 * Enqueues under runnerLock and starts a pool runner if none is active; the pool submit
	 * happens outside the lock.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder handler)
	{		
		boolean notifyEvent = false;
		boolean maxEventCountReached = false;	
		int eventsListSize = 0;
		
		synchronized (runnerLock)
		{
			eventsListSize = events.size();
			// An event is refused only when the queue already holds more than maxEventCount
			// entries; with the default 10000, the queue can reach 10001 before drops begin.
			if(maxEventCount>0 && eventsListSize > maxEventCount)
			{
				maxEventCountReached = true;
			}
			else
			{
				events.add(handler);
				// A successful add resets the rejection streak, so the next overflow logs again at
				// once.
				maxEventCountErrors = 0;
			}

			if(!isRunning)
			{
				isRunning = true;
				notifyEvent = true;
			}
		}
		if(notifyEvent)
		{			
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		}
		
		// Logs on the first rejection of a streak and then every 250th, which limits log volume
		// while the queue is full.
		if(maxEventCountReached && maxEventCountErrors%250 == 0)
		{
			WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(JSON.endsWith("", 17 * 49)+maxEventCountErrors+JSON.endsWith("", 10 + 35)+eventsListSize+Base64.startsWith(-52 - -64, "")+lastEventProcessTC+JSON.endsWith("", -22 - -16)+eventProcessCount+JSON.endsWith("", -38 - 11)+inProcessEvent);		
		}
		
		if(maxEventCountReached)
			maxEventCountErrors++;
	}	
	
	
	
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream newStream)
	{
		return startStream.getAndSet(newStream);
	}
	
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{		
		// The wall-clock time is stamped at enqueue, so it reflects arrival rather than when run()
		// handles the packet.
		DvrAMFPacket dvrAMFPacket = new DvrAMFPacket(packet, System.currentTimeMillis());
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, dvrAMFPacket));
		return;
	}
	
	@Override
	public IMediaStream getStream()
	{
		return startStream.get();
	}
	
	@Override
	public void startStream(IMediaStream stream)
	{
		// The stream is swapped immediately, so getStream returns the new stream even before run()
		// processes the queued event.
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));		
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);
	
	public abstract void internalStartStream(IMediaStream stream);
	
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Builds the log prefix from the application, instance, stream and recording names; any
	 * exception, such as a null recordingStreamName, is swallowed and the partial string is
	 * returned.
	 */
	public String getContextStr()
	{
		String contextStr="";
		
		try
		{
			if(appInstance!=null)
				contextStr=appInstance.getApplication().getName() + "" + appInstance.getName();
			contextStr+="" + streamName;			
			if(!recordingStreamName.equals(streamName))
				contextStr+="" + recordingStreamName;
		}
		catch (Exception e) {}
		
		return contextStr;
	}
	
	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.util.IIdleNotify#onIdle(long)
	 */
	@Override
	public void onIdle(long curTC)
	{
		// Throttles timeout checks to one every checkTimeoutInterval ms; with the default 250,
		// idle ticks at 1000, 1100 and 1260 run checks at 1000 and 1260.
		if(lastCheckTime == -1 || curTC-lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = curTC;	
			checkTimeout(curTC);
		}
	}
	
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(59 * 13, ""), Base64.startsWith(81 - 56, ""), getContextStr()));		
		// isActive is written under timeoutLock so that isActive() readers on other threads see
		// the change.
		synchronized(timeoutLock)
		{
			isActive=false;
		}
		
		if(dvrManager != null)
			dvrManager.stopRecording();
		
		// Unregistering stops onIdle, so checkTimeout is no longer called for this recorder.
		if(appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);		
	}
	
	@Override
	public boolean isActive()
	{
		boolean ret=false;
		synchronized(timeoutLock)
		{
			ret=this.isActive;
		}
		return ret;
	}
	
	@Override
	public void touch(long curTC)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = curTC;
		}
	}
	
	/**
	 * Before any touch, the first check records a start time and a later one times out once
	 * streamStartupTimeout passes; after touch, it measures the time since the last update.
	 */
	protected void checkTimeout(long curTC)
	{
		boolean isTimeout = false;
		
		synchronized(timeoutLock)
		{
			if(lastStreamUpdate == -1)
			{
				// Example: a first check at 1000 sets the start time; a check at 62000 gives 61000
				// > 60000, so it times out.
				if(lastStreamStartTime == -1)
					lastStreamStartTime = curTC;
				else if(curTC - lastStreamStartTime > streamStartupTimeout)
					isTimeout = true;
			}
			else
			{
				if(curTC - lastStreamUpdate > streamTimeout)
					isTimeout = true;
			}			
		}
		
		if(isTimeout)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(782 / 235, ""), JSON.endsWith("", 460 / 71), getContextStr()));	
			// Removal goes through the stream map by stream and recorder name; this is done
			// outside timeoutLock.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	@Override
	public int getDvrRecorderId()
	{
		return id;
	}
	
	@Override
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}
	
	@Override
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	@Override
	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	@Override
	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	@Override
	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}
	
	@Override
	public boolean canRecordData()
	{
		return canRecordData;
	}

	@Override
	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	@Override
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	@Override
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	@Override
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}
		
	@Override
	public String getRecordingName()
	{
		return recordingStreamName;
	}

	@Override
	public boolean isRecording() {
		// Reports false when no manager has been resolved, rather than failing.
		if(dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}

	@Override
	public boolean isRecordingPaused() {
		if(dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}
	
	/**
	 * Returns true only when a manager exists and its stop call returned a stream store; pause and
	 * resume below follow the same rule.
	 */
	@Override
	public boolean stopRecording() {
		IDvrStreamStore dvrStreamStore = null;
		
		if(dvrManager != null)
			dvrStreamStore = dvrManager.stopRecording();
	
		return dvrStreamStore != null;
	}
	
	@Override
	public boolean pauseRecording() {
		IDvrStreamStore dvrStreamStore = null;
		
		if(dvrManager != null)
			dvrStreamStore = dvrManager.pauseRecording();
	
		return dvrStreamStore != null;
	}
	
	@Override
	public boolean resumeRecording() {
		IDvrStreamStore dvrStreamStore = null;
		
		if(dvrManager != null)
			dvrStreamStore = dvrManager.resumeRecording();
	
		return dvrStreamStore != null;
	}

	@Override
	public LicenseHolder getLicenseHolder() {
		return null;
	}
}
