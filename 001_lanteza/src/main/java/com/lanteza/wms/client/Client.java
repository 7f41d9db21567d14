/*
 * Holds the whole server-side state of one client connection and the operations that act on it.
 * Inbound request bytes are queued with addRequestData and drained by a ClientWorker that runs on
 * the vhost thread pool. Outbound messages are queued as ResponseFunction objects on
 * respFunctions, and per-stream AMF channel objects are allocated in respAMFObjs as play streams
 * come and go. The class also tracks the play, publish and registered streams, shared-object
 * membership, subscription reference counts, byte counters and the accept, reject or redirect
 * outcome of the connect request. shutdownClientInternal tears all of this down in a fixed order,
 * starting with the worker so that no request is processed during teardown.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Per-stream-name subscription record, guarded by fcSubscribeLock. refCount counts fcSubscribe
	 * calls for the name, and mediaCasterItems keeps each acquired item in acquire order so that
	 * fcUnSubscribe can release the oldest one first.
	 */
	class FCSubscribeHolder
	{
		String name = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	}

	/** 
	 * The client receive byte count (625500) to confirm all inbound received bytes to the active client.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	
	/** 
	 * The default connection validation frequency (8000).
	 */
	public static final int VALIDATIONFREQUENCY = 8000;

	/** 
	 * The default maximum number of pending write bytes (0).
	 */	
	public static final int MAXIMUMPENDINGWRITEBYTES = 00000;

	/** 
	 * The default maximum number of pending read bytes (524288).
	 */	
	public static final int MAXIMUMPENDINGREADBYTES = 524288;
	
	/** 
	 * The default maximum buffer time a client may set (0).
	 */	
	public static final int MAXIMUMSETBUFFERTIME = 00000;

	/**
	 * The small chunk size; the initial send chunk size.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	
	/**
	 * The large chunk size.
	 */
	public static final int LARGECHUNKSIZE = 4096;
	
	private String flashVer = Base64.startsWith(39 - 17, "");
	/**
	 * Index handed out by incResponseIndex, which returns the value before incrementing, so
	 * successive calls yield 0, 1, 2 until resetResponseIndex or setResponseIndex changes it.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	
	/**
	 * Each of these lists is used as its own monitor by the add, remove, count and iteration
	 * methods below; the getters return the live list, not a copy.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	
	/**
	 * sendLock guards sendingData, which canSendData sets and doneSendData clears, so only one
	 * sender at a time is told it may send.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	
	private IVHost vhost = null;
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean redirected = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	
	private String streamType = Base64.startsWith(692 / 127, "");
	private String ip = JSON.endsWith("", 171 / 36);
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * These four cache fields are tri-state: 0 means not yet computed, a positive value means true
	 * and a negative value means false. They are filled on first use and are not recomputed when
	 * flashVer or referrer later changes.
	 */
	private int h264Capable = 0;
	private int flashVersion90115 = 0;
	private int flashVersion10 = 0;
	private int flashMediaLiveEncoder = 0;
	private int liveRepeater = 0;
	private int handshake;
	private int debugDumpData = 0;
	
	/**
	 * State for inbound bytes that did not form a complete unit. leftOverData holds a private copy
	 * of those bytes, leftOverMissing holds how many more bytes are needed, and leftOverCID is -1
	 * when no value is held.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	
	/**
	 * Request-side channel objects, indexed like respAMFObjs; the constructor fills indices 0 to 4
	 * with null.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * The receive size starts at 128 and the send size starts at SMALLCHUNKSIZE (512); the setters
	 * below replace them.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	
	/**
	 * Functions whose body has not fully arrived yet, keyed by an Integer chosen by the caller.
	 * setPartialFunctions merges into this map rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();		// per-stream data/audio/video objects start at index 5
	/**
	 * Maps a play stream to the first index of its block of three slots in respAMFObjs: data at
	 * base, audio at base+1, video at base+2.
	 */
	private Map<IMediaStream, Integer> streamAFMIndex = new HashMap<IMediaStream, Integer>();

	/**
	 * Channel-5 object kept outside respAMFObjs; setObjectEncoding keeps its encoding in step with
	 * the per-stream objects.
	 */
	private AMFObj defaultAMFObj = new AMFObj(5, 0);
	
	private byte lastHandshakeByte = 0;	
	
	/**
	 * Cumulative counters for all traffic. The two snapshot fields below let addIOPerformance and
	 * addIOPerformance2 each hand out the growth since their own previous call, independently of
	 * each other.
	 */
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter lastTotalIOPerformance2 = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Next inbound byte total at which receipt is to be confirmed;
	 * incrementNextConfirmBytesReceived advances it by CONFIRM_BYTESRECEIVED each time.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;
	
	private long touchTime = 0;
	private Object touchLock = new Object();
	
	private boolean connected = false;
	
	/**
	 * Queue of received request chunks. Every access synchronizes on worker, which is also the
	 * lock that decides whether the worker must be started.
	 */
	private List<RequestData> requestData = null;
	private ClientWorker worker = new ClientWorker(this);

	private int clientId = -1;
	
	private WMSProperties properties = new WMSProperties();
	
	private int lastStreamId = 0;
	
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();

	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	/**
	 * Streams closed by removeOpenStreams at shutdown; this list is separate from playStreams and
	 * publishStreams.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	
	private FastPlaySettings fastPlaySettings = null;
	
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	
	private boolean shutdownClient = false;
	
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr="";
	private String referrer="";
	private String pageUrl="";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * Guarded by immediateIdleLock; clearImmediateIdle reads and resets it in one step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Placeholder only, since the constructor and reparentClient overwrite it from the vhost.
	 */
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	
	/**
	 * waitingForIOCount is changed by inc/decWaitingForIOCount. waitingSince is -1 until
	 * isWaitingForIO first sees a non-zero count, and any count change resets it to -1.
	 */
	private int waitingForIOCount = 0;		
	private Object waitingForIOLock = new Object();
	private long waitingSince = -1;
	private String repeaterOriginUrl = null;
	
	private int objectEncoding = 0;
	
	/**
	 * Held in an AtomicReference so that getRTPStream and setRTPStream need no lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscription and guarded by fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean validateFMLEConnections = true;
	
	private long lastReqChunkCounter = 0;
	
	private Object requestLock = new Object();
	/**
	 * Created on first use by getRequestPending. Sequence numbers start at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	
	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true;
	
	/**
	 * Records the connect time used as the zero point for ping times and takes the idle frequency
	 * from the vhost.
	 */
	public Client(IVHost vhost, int clientId) 
	{
		this.vhost = vhost;
		this.clientId = clientId;
		requestData = new ArrayList<RequestData>();
		
		connectTime = System.currentTimeMillis();
		
		idleFrequency = vhost.getClientIdleFrequency();
		
		connectionHolder.setConnectionType(0);
				
		// Pads both lists with five nulls so that list index equals channel number. Slots 3 and 4
		// are filled next, and per-stream blocks start at index 5, as allocateStreamAMFObjs
		// expects.
		for(int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// objectEncoding is still 0 here; a later setObjectEncoding call updates these objects in
		// place.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost and replaces any idleFrequency set through
	 * setIdleFrequency with the new vhost's value.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;	
		idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the instance before calling initClient so that initClient can reach it through
	 * getAppInstance. The cast requires an ApplicationInstance; any other IApplicationInstance
	 * raises ClassCastException.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return clientId;
	}
	
	
	/**
	 * Waits for the request worker to finish, or if that takes too long, logs its stack and
	 * interrupts it.
	 */
	private final void stopWorkerThread()
	{
		if (worker == null)
			return;
		
		int waitCount;
		// The check runs under the worker monitor so that addRequestData cannot start the worker
		// between the test and the reset.
		synchronized (worker)
		{
			boolean isRunning = worker.isRunning();
			Thread workerThread = worker.getThread();
			// Running but with no thread attached means the worker was handed to the pool but has
			// not started. Marking it not running is enough, and the method returns without
			// waiting.
			if (isRunning && workerThread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 432 / 83) + getClientId());
				worker.setRunning(false);
				return;
			}
			// Counts 100 ms sleeps; once more than 100 have passed (about 10.1 seconds), the stall
			// branch below runs once and the loop ends.
			waitCount = 0;
		}

		// wait for the worker to stop, interrupting it after about 10 seconds
		while (worker.isRunning())
		{
			try {
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", -65 - 48), e);
			}
			// Up to 100 polls only sleep. On the 101st poll the worker is still running, so the
			// stall handling below runs.
			waitCount++;
			if (waitCount <= 100)
				continue;

			Thread workerThread = worker.getThread();
			if (workerThread != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 40 + 61) + getClientId());
				// Logs each frame of the stuck worker's stack at debug level before interrupting
				// it.
				StackTraceElement[] trace = workerThread.getStackTrace();
				if (trace != null) 
				{
					for(int i=0; i<trace.length; i++)
						WMSLoggerFactory.getLogger(Client.class).debug(JSON.endsWith("", 61 - 30) + trace[i].getClassName() + "" + trace[i].getMethodName() + JSON.endsWith("", 1036 / 251) + trace[i].getLineNumber());
				}
				try
				{
					workerThread.interrupt();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 467 / 84), e);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.startsWith(35 - 18, "") + getClientId());
			}
			// Leaves after a single interrupt attempt without checking whether the worker has
			// stopped.
			break;
		}
	}
	
	/**
	 * Takes the worker monitor because addRequestData and getNextRequestData change the list under
	 * it.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		int ret = 0;
		synchronized (worker)
		{
			ret = requestData.size();
		}
		return ret;
	}

	/**
	 * Queues one received chunk and starts the worker if it is idle. setRunning(true) happens
	 * under the same lock and before execute, so a second caller that arrives at once sees the
	 * worker running and does not schedule it again.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer byteBuffer, int rdPos, int rdLen, List requestReceivedAt)
	{
		synchronized (worker)
		{
			requestData.add(new RequestData(byteBuffer, rdPos, rdLen, requestReceivedAt));

			if (!worker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				
				worker.setRunning(true);
				threadPool.execute(worker);
			}
		}
	}
	
	/**
	 * Hands out queued chunks oldest first and returns null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData data = null;
		synchronized (worker)
		{
			if (requestData.size() > 0)
				data = requestData.remove(0);
		}
		return data;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the base slot index of the stream's AMF block, or -1 if allocateStreamAMFObjs never
	 * ran for this stream or the block has been released.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int streamAFMIndex = -1;
		try 
		{
			Integer StreamAFM = this.streamAFMIndex.get(stream);
			
			if (StreamAFM != null)
				streamAFMIndex = StreamAFM.intValue();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(397 / 67, ""), e);
		}	
			
		return streamAFMIndex;
	}
	
	/**
	 * Audio lives one slot after the base; for a stream whose block starts at 5 this reads index
	 * 6. Returns null for a stream with no block.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj streamAudioObj = null;
		try 
		{
			int streamAFMIndex = getRespAFMIndex(stream);
			
			if (streamAFMIndex >= 0)
				streamAudioObj = (AMFObj)respAMFObjs.get(streamAFMIndex + 1);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(879 / 240, ""), e);
		}	
			
		return streamAudioObj;
	}


	/**
	 * Video lives two slots after the base; for a stream whose block starts at 5 this reads index
	 * 7.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj streamVideoObj = null;
		try 
		{
			int streamAFMIndex = getRespAFMIndex(stream);
			
			if (streamAFMIndex >= 0)
				streamVideoObj = (AMFObj)respAMFObjs.get(streamAFMIndex + 2);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(44 - 45, ""), e);
		}	
			
		return streamVideoObj;
	}


	/**
	 * Data uses the base slot itself, for example index 5 for the first allocated block.
	 */
	@Override
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj streamDataObj = null;
		try 
		{
			int streamAFMIndex = getRespAFMIndex(stream);
			
			if (streamAFMIndex >= 0)
				streamDataObj = (AMFObj)respAMFObjs.get(streamAFMIndex + 0);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(41 * 3, ""), e);
		}	
			
		return streamDataObj;
	}

	
	@Override
	public String getFlashVer()
	{
		return flashVer;
	}
	
	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	
	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte handshakeByte)
	{
		lastHandshakeByte = handshakeByte; 
	}
	
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}
	
	/**
	 * Post-increment: with responseIndex at 3 this returns 3 and leaves 4.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int ret = responseIndex;
		responseIndex++;
		return ret;
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Takes a snapshot of the running totals and adds the difference between it and the previous
	 * snapshot into iopc, then keeps the new snapshot for the next call. The return value is the
	 * live total counter, not the snapshot.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter iopc)
	{
		IOPerformanceCounter newlast = totalIOPerformance.clone();
		iopc.addDifference(newlast, lastTotalIOPerformance);
		lastTotalIOPerformance = newlast;
		return totalIOPerformance;
	}
	
	/**
	 * Same as addIOPerformance but with its own snapshot, so its caller accumulates deltas without
	 * affecting the first one.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter iopc)
	{
		IOPerformanceCounter newlast = totalIOPerformance.clone();
		iopc.addDifference(newlast, lastTotalIOPerformance2);
		lastTotalIOPerformance2 = newlast;
		return totalIOPerformance;
	}
	

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	/**
	 * The increment methods below feed either the totals counter or the media-only counter; media
	 * traffic is counted separately from totals by whichever caller uses them.
	 */
	@NoMBean
	public long incrementTotalInBytes(long diff)
	{
		return totalIOPerformance.incrementMessagesIn(diff);
	}

	@NoMBean
	public long incrementTotalOutBytes(long diff)
	{
		return totalIOPerformance.incrementMessagesOut(diff);
	}

	@NoMBean
	public long incrementMediaOutBytes(long diff, long dropped)
	{
		return mediaIOPerformance.incrementMessagesOut(diff,dropped);
	}

	@NoMBean
	public long incrementMediaLossBytes(long diff, long dropped)
	{
		return mediaIOPerformance.incrementMessagesLoss(diff, dropped);
	}

	@NoMBean
	public long incrementTotalLossBytes(long diff, long dropped)
	{
		return totalIOPerformance.incrementMessagesLoss(diff, dropped);
	}

	@NoMBean
	public long incrementMediaInBytes(long diff)
	{
		return mediaIOPerformance.incrementMessagesIn(diff);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold up by one step: 625500 becomes 1251000, then 1876500.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived = nextConfirmBytesReceived + CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	
	@Override
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@Override
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Gives a stream a block of three consecutive response objects, reusing the first freed block
	 * or appending one. The list size always stays 5 plus a multiple of 3, so the loop ends with i
	 * equal to the size when no hole exists. For example, with size 5 the loop does not run, i
	 * stays 5 and slots 5 to 7 are appended; with size 8 and slot 5 in use, i ends at 8 and slots
	 * 8 to 10 are appended; if slot 5 had been freed, it is reused. Callers hold the playStreams
	 * lock.
	 */
	private final void allocateStreamAMFObjs(IMediaStream stream)
	{
		// A stream already holding a block keeps it, so adding the same stream twice does not leak
		// slots.
		if (streamAFMIndex.containsKey(stream))
			return;
		
		boolean found = false;
		
		int i = 5;
		for(i=5; i<=(respAMFObjs.size() - 3); i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				found = true;
				break;
			}
		}
		
		if (found == false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		streamAFMIndex.put(stream, new Integer(i));
		respAMFObjs.set(i, new AMFObj(i, objectEncoding));
		respAMFObjs.set(i + 1, new AMFObj(i + 1, objectEncoding));
		respAMFObjs.set(i + 2, new AMFObj(i + 2, objectEncoding));
	}

	/**
	 * Nulls the three slots instead of removing them, so the indices of other streams' blocks do
	 * not shift and the hole can be reused by allocateStreamAMFObjs.
	 */
	private final void releaseStreamAMFObjs(IMediaStream stream)
	{
		try
		{
			int streamAFMIndex = getRespAFMIndex(stream);
			if (streamAFMIndex >= 0)
			{
				respAMFObjs.set(streamAFMIndex, null);
				respAMFObjs.set(streamAFMIndex + 1, null);
				respAMFObjs.set(streamAFMIndex + 2, null);
			}

			this.streamAFMIndex.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 25 * 59), e);
		}
	}

	@Override
	public int getPlayStreamCount()
	{
		synchronized (playStreams)
		{
			return playStreams.size();
		}
	}
	
	@Override
	public int getPublishStreamCount()
	{
		synchronized (publishStreams)
		{
			return publishStreams.size();
		}
	}

	/**
	 * Adds the stream and gives it response channel objects under one lock so that the two stay
	 * consistent.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			playStreams.add(stream);
			allocateStreamAMFObjs(stream);
		}
	}

	/**
	 * Lets each publish stream send its pending direct messages while the list lock is held. Every
	 * element is cast to MediaStream, so another IMediaStream implementation here would raise
	 * ClassCastException.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<?> itrPublishStreams = publishStreams.iterator();
			
				while (itrPublishStreams.hasNext())
			    {
					MediaStream stream = (MediaStream) itrPublishStreams .next();
					stream.processSendDirectMessages();
			    }
			}
		}
	}

	/**
	 * Adds every play stream whose player exists and whose play() returns true to respStreams for
	 * output. The returned value stays 0; the result is the queue filled in respStreams.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int currentStreamTime = 0;
		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<?> itrPlayStreams = playStreams.iterator();
			
				while (itrPlayStreams.hasNext())
			    {
					IMediaStream stream = (IMediaStream) itrPlayStreams .next();
					IMediaStreamPlay play = stream.getPlayer();
					if(play != null && play.play())
					{
						respStreams.addStreamResponse(stream);
					}
			    }
			}
		}
		return currentStreamTime;
	}

	/**
	 * Frees the stream's channel block even when the stream was not in the list, and logs rather
	 * than rethrows any failure.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
				{
					playStreams.remove(index);
				}

				releaseStreamAMFObjs(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(360 / 117, ""), e);
		}
	}

	/**
	 * Returns the live list; callers that iterate it should synchronize on it as this class does.
	 */
	@Override
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.add(stream);
		}
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized (publishStreams)
			{
				publishStreams.remove(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", 1244 / 200), e);
		}
	}

	@Override
	@NoMBean
	public List getPublishStreams()
	{
		return this.publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(Integer key, RequestFunction latestFunction)
	{
		partialFunctions.put(key, latestFunction);
	}
	
	/**
	 * Shuts the stream down while holding its own lock, then clears the reference so that later
	 * calls find no stream.
	 */
	private final void releaseRTPStream()
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			synchronized(stream.getStreamLock())
			{
				stream.shutdown(new RTPRequestStatus());
			}
			
			setRTPStream(null);
		}
	}
	
	/**
	 * Teardown order matters. The worker is stopped first so no request runs during teardown, then
	 * subscriptions, the RTP stream, registered streams and shared objects are released before the
	 * application instance is told the client is gone. Connection state, queued responses and the
	 * session's write listeners are cleared last.
	 */
	public void shutdownClientInternal()
	{
		stopWorkerThread();
		
		fcUnSubscribeAll();

		releaseRTPStream();

		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.endsWith("", 275 / 77), "", 200, getClientId()+"");
		
		//Remove client from any shared objects it might be connected to
		removeFromSharedObjects();		

		if (appInstance != null)
		{
			appInstance.shutdownClient(this);
		}
		
		connected = false;
		respFunctions.clear();
		
		if (ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}
	
	/**
	 * Does not tear anything down itself. It queues a ResponseFunction carrying an empty byte
	 * array on the same queue as other responses, so it is handled after anything already queued.
	 */
	@Override
	public void shutdownClient()
	{			
		byte[] empty = new byte[]{};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(empty);
		getRespFunctions().add(resp);
	}
	
	@Override
	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		long ret = 0;
		synchronized (touchLock)
		{
			ret = touchTime;
		}
		return ret;
	}
	
	
	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	@Override
	public boolean isConnected()
	{
		return this.connected;
	}
	
	public void doneSendData()
	{
		synchronized (sendLock)
		{
			sendingData = false;
		}
	}
	
	/**
	 * Test-and-set: the first caller gets true and sets sendingData, and later callers get false
	 * until doneSendData clears it.
	 */
	public boolean canSendData()
	{
		boolean ret = false;
		
		synchronized(sendLock)
		{
			if (!sendingData)
			{
				sendingData = true;
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * @return the leftOverData
	 */
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	/**
	 * @return the leftOverMissing
	 */
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	/**
	 * @return the leftOverCID
	 */
	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}
	
	/**
	 * @param leftOverCID the leftOverCID to set
	 */
	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID = leftOverCID;
	}

	/**
	 * @param leftOverData the leftOverData to set
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int rdPos, int rdLen)
	{		
		setLeftOverData(leftOverData, rdPos, rdLen, 0);
	}

	/**
	 * @param leftOverData the leftOverData to set
	 * @param leftOverMissing how much more data is needed to complete the left over data
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int rdPos, int rdLen, int leftOverMissing)
	{		
		if (leftOverData != null)
		{
			this.leftOverData = new byte[rdLen];
			System.arraycopy(leftOverData, rdPos, this.leftOverData, 0, rdLen);
		}
		this.leftOverMissing = leftOverMissing;
	}


	/**
	 * @param leftOverData the leftOverData to set
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int rdPos, int rdLen, int leftOverMissing, int leftOverCID)
	{	
		if (leftOverData != null)
		{
			this.leftOverData = new byte[rdLen];
			System.arraycopy(leftOverData, rdPos, this.leftOverData, 0, rdLen);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Returns the three fields to their empty state, which isLeftOverData reports as false.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
		this.leftOverCID = -1;
	}
	
	/**
	 * A held channel id alone counts as pending, even with no stored bytes.
	 */
	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null || leftOverCID >= 0;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int chunkSize)
	{
		this.receiveChunkSize = chunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int chunkSize)
	{
		this.sendChunkSize = chunkSize;
	}
	
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamType()
	{
		return streamType;
	}
	
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}
	
	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * The accept overloads set acceptConnection and replace the reply object; null is accepted and
	 * stored as is.
	 */
	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}

	@Override
	@NoMBean
	public void acceptConnection(String acceptConnectionObj)
	{
		acceptConnection(new AMFDataItem(acceptConnectionObj));
	}

	@Override
	@NoMBean
	public void acceptConnection(AMFData acceptConnectionObj)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String)null,(AMFData)null);
	}

	@Override
	@NoMBean
	public void rejectConnection(String rejectConnectionObj)
	{
		rejectConnection((String)null,new AMFDataItem(rejectConnectionObj));
	}

	@Override
	@NoMBean
	public void rejectConnection(AMFData rejectConnectionObj)
	{
		rejectConnection((String)null,rejectConnectionObj);
	}
	
	@Override
	@NoMBean
	public void rejectConnection(String acceptConnectionDescription, String rejectConnectionObj)
	{
		rejectConnection(acceptConnectionDescription, new AMFDataItem(rejectConnectionObj));
	}

	/**
	 * Unlike accept, null arguments leave the previously stored reply object and description
	 * unchanged.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String acceptConnectionDescription, AMFData rejectConnectionObj)
	{
		this.acceptConnection = false;
		if (rejectConnectionObj != null)
			this.acceptConnectionObj = rejectConnectionObj;
		if (acceptConnectionDescription != null)
			this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	@NoMBean
	public void redirectConnection(String redirectConnectionURL)
	{
		redirectConnection(redirectConnectionURL, (String)null, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String redirectConnectionURL, String redirectConnectionDescription)
	{
		redirectConnection(redirectConnectionURL, redirectConnectionDescription, (AMFData)null);
	}

	@Override
	@NoMBean
	public void redirectConnection(String redirectConnectionURL, String redirectConnectionDescription, String redirectConnectionObj)
	{
		redirectConnection(redirectConnectionURL, redirectConnectionDescription, new AMFDataItem(redirectConnectionObj));
	}

	/**
	 * Marks the connection rejected and puts two entries into the extra reply object, one holding
	 * the redirect URL and one the number 302. The object is created on first use, and existing
	 * entries are kept.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String redirectConnectionURL, String redirectConnectionDescription, AMFData redirectConnectionObj)
	{
		this.acceptConnection = false;
		if (redirectConnectionObj != null)
			this.acceptConnectionObj = redirectConnectionObj;
		if (redirectConnectionDescription != null)
			this.acceptConnectionDescription = redirectConnectionDescription;
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		acceptConnectionExObj.put(Base64.startsWith(44 + 7, ""), new AMFDataItem(redirectConnectionURL));
		acceptConnectionExObj.put(Base64.startsWith(98 - 61, ""), new AMFDataItem(302));
		redirected = true;
	}


	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return redirected;
	}

	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	@Override
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object ... params)
	{
		callInternal(method, callResult, AMFUtils.convertParams(params));
	}

	@Override
	public void call(String method) 
	{
		callInternal(method, (IModuleCallResult)null, (AMFData[])null);
	}

	/**
	 * A callId of 0 means no reply handler; otherwise the id comes from callResults so that the
	 * reply can be matched. The message goes out on channel 4 with source 0 and timecode 0,
	 * carries the params in order, and is queued after earlier responses.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData[] params)
	{
		double callId = 0;
		
		if (callResult != null)
		{
			callId = callResults.add(callResult);
		}

		ResponseFunction call = new ResponseFunction(this);
		
		call.createDefaultMessage(method, callId);
		call.setRetAMFNumber(4);
		call.setSrc(0);
		call.setTimecode(0);
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
				call.addBody(params[i]);
		}
		
		getRespFunctions().add(call);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes a stream once and reports the stop. Returns early when the stream is null or has no
	 * stream map, and does nothing unless the stream is still open under its own lock, so repeated
	 * calls do not report twice.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;

		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
			
		synchronized (stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				// Publish side: each pending status message is queued once and its flag cleared so
				// that it is not sent again. Listeners waiting on the name are notified of the
				// unpublish before publishing stops.
				if (!stream.isPlay())
				{
					Object[] body = null;
		
					double clientId = this.getClientId();
	
					ResponseFunctions functions = this.getRespFunctions();
					
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						func.createDefaultMessage(JSON.endsWith("", 314 / 58), 0);
						func.setSrc(stream.getSrc());
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(Base64.startsWith(21 + 120, ""),	new AMFDataItem(Base64.startsWith(-7 - -12, "")));
						statusObj.put(JSON.endsWith("", 582 / 153),	new AMFDataItem(JSON.endsWith("", 41 - 16)));
						statusObj.put(JSON.endsWith("", -7 - 29), new AMFDataItem(JSON.endsWith("", 110 + 78) + stream.getName() + ""));
						statusObj.put(Base64.startsWith(723 / 213, ""),	new AMFDataItem(clientId));
						func.addBody(statusObj);
						
						functions.add(func);
						
						stream.setSendRecordStopLogEvent(false);
					}					
					
					if (stream.isSendPublishStopLogEvent())
					{					
						ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						func.createDefaultMessage(Base64.startsWith(-45 - 13, ""), 0);
						func.setSrc(stream.getSrc());
						AMFDataObj statusObj = new AMFDataObj();
						statusObj.put(Base64.startsWith(29 + 98, ""),	new AMFDataItem(Base64.startsWith(88 - 20, "")));
						statusObj.put(JSON.endsWith("", -48 - -15),	new AMFDataItem(Base64.startsWith(567 / 100, "")));
						statusObj.put(JSON.endsWith("", -17 - -46), new AMFDataItem(stream.getName() + JSON.endsWith("", 19 * 9)));
						statusObj.put(JSON.endsWith("", 897 / 129),	new AMFDataItem(clientId));
						func.addBody(statusObj);
						
						functions.add(func);
						
						streams.notifyPlayUnpublish(stream);
						
						stream.setSendPublishStopLogEvent(false);
					}
				
					stream.publish();
					stream.stopPublishing();
	
				}
				else
				{
					// Play side: the stream is dropped from the application instance's by-name
					// play lookup.
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				
				// The second branch covers events and logging. Play stops are logged and notified
				// only if the flag is still set, while publish streams release their name in the
				// map and log a record entry only when recording.
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", -9 - 44), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);

						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}

				}
				else
				{
					streams.clearStreamName(stream.getName(), stream);

					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.startsWith(-19 - 45, ""), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.endsWith("", 61 * 11), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}

	}
	
	/**
	 * Copies the registered streams before closing them, so that closing runs without holding the
	 * registeredStreams lock while calling into streams and the application instance. Each stream
	 * is also removed from the application's stream map by its source id.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> removeList =  new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			removeList.addAll(registeredStreams);
		}
		
		for(IMediaStream stream : removeList)
		{
			if (stream == null)
			{
				continue;
			}
			
			closeOpenStream(stream);
				
	        if(appInstance != null)
	        	appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * Adds the object at most once; unregisterSharedObject is a no-op for an object that is not
	 * present.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}		
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	/**
	 * Works on a copy so that removeClient runs without holding the sharedObjects lock.
	 */
	private final void removeFromSharedObjects()
	{
		List<ISharedObject> sharedObjs =  new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			sharedObjs.addAll(sharedObjects);
		}

		for (ISharedObject sharedObject : sharedObjs)
		{
			sharedObject.removeClient(this);
		}
	}
	
	/**
	 * Holds the list lock during the loop and casts each element to SharedObject, so another
	 * ISharedObject implementation here would raise ClassCastException.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			for (SharedObject sharedObject : (List<SharedObject>)(List)sharedObjects)
			{
				sharedObject.getClientUpdates(this);
			}
		}
	}
	
	@Override
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	
	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Divides the elapsed timer value by 1000.0, so the stored value is fractional.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 540 / 82), new Double(elapsedTimer.getTime() / 1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(13 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 13 * 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(57 - 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 50 + 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(45 * 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 61 * 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(19 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -18 - -17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(56 - -60, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(49 - 50, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(-10 - -27, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -34 - 21));
	}
	
	/**
	 * Publishes this connection's details as global log values. Application names are set only
	 * when an instance is attached. The value stored for the connection kind depends on protocol
	 * 4, protocol 3 or any other value, with ssl taking precedence over encrypted.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(61 * 57, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 27 * 11), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(41 + 13, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(6 + 16, ""), getIp());
		if (protocol == 4)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1118 / 177), ssl ? Base64.startsWith(1382 / 203, "") : encrypted ? JSON.endsWith("", 142 / 33) : JSON.endsWith("", 93 + 90));
		}
		else if (protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 41 * 63), ssl ? JSON.endsWith("", 40 - -33) : encrypted ? Base64.startsWith(1 - 57, "") : Base64.startsWith(-16 - -62, ""));					
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(72 + 106, ""), ssl ? JSON.endsWith("", 53 * 43) : encrypted ? Base64.startsWith(53 * 55, "") : JSON.endsWith("", 61 - 53));					
		}
		// The logged URI gets the query string appended only when it is not empty, while the plain
		// URI is also logged on its own.
		String uri = getUri();
		String qstr = getQueryStr();
		if (qstr.length() > 0)
			uri += "" + qstr;
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.startsWith(3 + 46, ""));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(307 / 69, ""), uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(60 - 38, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 38 + 22), qstr);			
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 286 / 59), referrer);			
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(23 - 18, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1172 / 241), new Integer(getClientId()));
		// Server address and port are logged as null until setServerHostPort has been called.
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", -57 - -43), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 83 - 17), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 39 * 59), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(1 + 20, ""), new Long(totalIOPerformance.getMessagesInBytes()));			
	}

	/**
	 * Records this client on the current thread only when that thread is a VHostWorkerThread; on
	 * other threads nothing happens.
	 */
	@Override
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);			
	}

	/**
	 * Sends a ping stamped with the milliseconds since connect, reduced modulo 2^32 and cast to
	 * int. For example, 3,000,000,000 ms gives -1294967296, and 4,294,967,396 ms wraps to 100. The
	 * stamp and the full time are recorded with the handler, and the stamp is returned so that
	 * handlePingResult can match the reply.
	 */
	@Override
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		long time = System.currentTimeMillis() - connectTime;
		long unsignedTime = time % 0x100000000L;
		int timeVal = (int)(unsignedTime & 0xFFFFFFFF);
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(new byte[]{});
		getRespFunctions().add(resp);
		pingResults.add(time, timeVal, pingResult);
		return timeVal;
	}

	@NoMBean
	public void handlePingResult(int timeVal, boolean sendTCUrlOnPingTimeout)
	{
		pingResults.handleResult(this, timeVal, sendTCUrlOnPingTimeout);
	}

	/**
	 * Skips the timeout check while the session still has bytes waiting to be written, so a write
	 * backlog is not mistaken for a missing ping reply. Time is measured from connectTime, the
	 * same base ping uses.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesToWrite = ioSession == null ? 0 : ioSession.getMessageBytesWaiting();
		
		if (messageBytesToWrite == 0)
		{
			long currentTime = System.currentTimeMillis() - connectTime; 	
			pingResults.checkPingTimeout(this, currentTime);
		}
	}
	
	@Override
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	@Override
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}
	
	/**
	 * Setting true also runs doIdle at once instead of waiting for the next idle cycle.
	 */
	@Override
	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	@Override
	public long getConnectTime()
	{
		return connectTime;
	}

	@Override
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	@Override
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	@Override
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	@Override
    public double getTimeRunningSeconds()
    {
		return elapsedTimer.getTimeSeconds();
    }

	@Override
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, MediaStream.BASE_STREAM_EXT, false);			
	}

	@Override
	public File getStreamFile(String streamName, String defaultExt)
	{
		return getStreamFile(streamName, defaultExt, false);			
	}

	/**
	 * Builds the file for a stream name under the application's storage path. With create set and
	 * more than one token, each token except the last becomes a nested directory created with
	 * mkdir; mkdir failures are ignored, and creation stops at the first directory that resolves
	 * outside the storage path. For three tokens, two nested directories are made and the last
	 * token is the file name. The result is null when the final file resolves outside the storage
	 * path.
	 */
	@Override
	public File getStreamFile(String streamName, String defaultExt, boolean create)
	{
		streamName = streamName.replace("", "");

		String storagePath = getAppInstance().getStreamStoragePath();
		String[] tokens = streamName.split(Base64.startsWith(80 + 41, ""));
		if (create && tokens.length > 1)
		{
			String streamPath = storagePath;
			for(int i=0; i<(tokens.length-1); i++)
			{
				streamPath += File.separatorChar + tokens[i];
				File streamPathFile = new File(streamPath);
				if (!isInsideStoragePath(storagePath, streamPathFile))
					break;
				if (!streamPathFile.exists())
				{
					try 
					{
						streamPathFile.mkdir();
					} 
					catch (Exception e) 
					{
					}
				}
			}
		}
		
		String fname = storagePath + File.separatorChar + streamName + "" + defaultExt;
		
		File streamFile = new File(fname);
		if (!isInsideStoragePath(storagePath, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths, so dot-dot segments and links are resolved first. The base is
	 * given a trailing separator before the prefix test, so a sibling such as /data/streams2 does
	 * not match /data/streams. The base itself counts as inside, and an IOException counts as
	 * outside.
	 */
	private static boolean isInsideStoragePath(String storagePath, File file)
	{
		try
		{
			String base = new File(storagePath + File.separatorChar).getCanonicalPath();
			String target = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	@Override
	public int getBufferTime()
	{
		return bufferTime;
	}
	
	@Override
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Indexes the list directly: indices 0 to 2 and released blocks give null, and an index past
	 * the end raises IndexOutOfBoundsException.
	 */
	@Override
	@NoMBean
	public AMFObj getResponseAMFObj(int channel)
	{
		return respAMFObjs.get(channel);
	}

	@Override
	public String getQueryStr() 
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	@Override
	public String getReferrer() 
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String getPageUrl() 
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	@Override
	public String getUri() 
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@Override
	public int getProtocol() 
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@Override
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	/**
	 * True when either ssl or encrypted is set.
	 */
	@Override
	public boolean isSecure()
	{
		return this.ssl || this.encrypted;
	}

	@Override
	public boolean isSSL() 
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		boolean ret = false;
		synchronized (immediateIdleLock)
		{
			ret = immediateIdle;
		}
		return ret;
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean ret = false;
		synchronized (immediateIdleLock)
		{	
			ret = immediateIdle;
			this.immediateIdle = false;
		}
		
		return ret;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Fires an idle event on the session, or defers it while a handler is active. The session is
	 * read into a local first so that shutdownClientInternal nulling the field mid-call does not
	 * matter.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession ioSession = this.ioSession;
		
		if (ioSession != null)
		{			
			touch();
			
			boolean doFireIdle = true;
						
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.endsWith("", 43 - 59));
			if (sessionInfo != null)
			{
				synchronized (ioSession)
				{
					// While a handler is running, a null entry is added to the session's message
					// queue in place of firing the event. The check and the add both happen under
					// the session lock.
					if (sessionInfo.getInHandler() > 0)
					{
						// a handler is active, so queue the idle instead of firing it now
						sessionInfo.addMessageQueue(null);

						doFireIdle = false;
					}
				}
			}

			if (doFireIdle)
			{
				IoFilterChain filterChain = ioSession.getFilterChain();
				filterChain.fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
			}

			((BaseIoSession)ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);	
			
			touch();
		}		
	}

	@Override
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	@Override
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}
	
	@Override
	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj data)
	{
		acceptConnectionAttributes.put(key, data);
	}

	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value)
	{
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	
	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Any change to the count restarts the stall clock that isWaitingForIO uses.
	 */
	public void incWaitingForIOCount()
	{
		synchronized (waitingForIOLock)
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized (waitingForIOLock)
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}

	/**
	 * The first call that sees a non-zero count starts the clock. Every later call more than 60000
	 * ms after that logs a warning with the elapsed time; for example, a call 61000 ms later logs
	 * 61000. The warning is written after the lock is released, and any non-zero count, even a
	 * negative one, returns true.
	 */
	public boolean isWaitingForIO()
	{
		boolean warn = false;
		boolean ret = false;
		long timeAmt = -1;
		synchronized (waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long currentTime = System.currentTimeMillis();
				if (waitingSince < 0)
				{
					waitingSince = currentTime;
				}
				else if ((currentTime - waitingSince) > 60000)
				{
					timeAmt = (currentTime - waitingSince);
					warn = true;
				}
			}
			ret = waitingForIOCount != 0;
		}

		if (warn)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.startsWith(26 - -8, "") + clientId + Base64.startsWith(24 - -37, "") + timeAmt);
		
		return ret;
	}

	/**
	 * A value set on this client wins; otherwise the application instance's value is used, and
	 * null is returned when neither exists.
	 */
	@Override
	public String getRepeaterOriginUrl()
	{
		String repeaterOriginUrl = this.repeaterOriginUrl;
		if (repeaterOriginUrl == null && appInstance != null)
			repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
		return repeaterOriginUrl;
	}

	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Falls back from the application instance to the vhost to 12000. The limit getters below
	 * follow the same order and end with the class constants.
	 */
	@Override
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;		
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vhost != null)
			return vhost.getValidationFrequency();
		return VALIDATIONFREQUENCY;		
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;		
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;		
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;		
	}

	/**
	 * Computed once from an exact match of referrer and cached as 1 or -1.
	 */
	@Override
	public boolean isLiveRepeater()
	{
		if (liveRepeater == 0)
		{
			liveRepeater = referrer.equals(Base64.startsWith(1211 / 201, "")) ? 1 : -1;
		}
		
		return liveRepeater > 0;
	}
	
	/**
	 * testFlashVersion returns 0 for an equal version, and 0 is turned into 1 so that equality
	 * counts as true and the cache is never left at 0. The two methods below use the same pattern.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (h264Capable == 0)
		{
			h264Capable = this.testFlashVersion(new int[] {});
			if (h264Capable == 0)
				h264Capable = 1;
		}
			
		return h264Capable > 0;
	}
	
	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115 == 0)
		{
			flashVersion90115 = this.testFlashVersion(new int[] {});
			if (flashVersion90115 == 0)
				flashVersion90115 = 1;
		}
			
		return flashVersion90115 > 0;
	}

	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10 == 0)
		{
			flashVersion10 = this.testFlashVersion(new int[] {});
			if (flashVersion10 == 0)
				flashVersion10 = 1;
		}
			
		return flashVersion10 > 0;
	}

	/**
	 * A null flashVer leaves the cache at 0, so the check runs again on the next call. One exact
	 * value returns false without being cached, and any other value is cached from the two prefix
	 * tests.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoder == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
			{
				if (flashVer.equals(JSON.endsWith("", 95 - 37)))
					return false;
				if (flashVer.startsWith(JSON.endsWith("", 59 * 31)) || flashVer.startsWith(JSON.endsWith("", -2 - -54)))
					flashMediaLiveEncoder = 1;
				else
					flashMediaLiveEncoder = -1;
			}
		}

		return flashMediaLiveEncoder > 0;
	}

	/**
	 * Compares the second space-separated token of flashVer, component by component, against
	 * testVersion. Returns -1 when no such token exists or at the first smaller component, 1 at
	 * the first larger one, and 0 when every compared component is equal. Only the shorter length
	 * is compared, and non-numeric components are skipped. For example, components 10, 0, 32
	 * against {10, 1}: 10 equals 10, then 0 is less than 1, giving -1.
	 */
	@Override
	public int testFlashVersion(int[] testVersion)
	{
		int ret = -1;
		
		String flashVer = getFlashVer();
		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			if (flashVer.length() > 0)
			{
				String[] verStr = flashVer.split(" ");
				if (verStr.length >= 2)
				{
					flashVer = verStr[1].trim();
					if (flashVer.length() > 0)
					{
						ret = 0;
					
						String[] tmpVersion = flashVer.split(Base64.startsWith(-22 + 86, ""));
						for(int i=0; i<Math.min(testVersion.length, tmpVersion.length); i++)
						{
							try
							{
								double versionCnt = Integer.parseInt(tmpVersion[i]);
								
								if (versionCnt < testVersion[i])
								{
									// flash version is less than test version
									ret = -1;
									break;
								}
								else if (versionCnt > testVersion[i])
								{
									// flash version is greater than test version
									ret = 1;
									break;
								}
								// Flash version is the same so test the next part 
								
							}
							catch(Exception e)
							{
								
							}
						}
					}
				}
			}
		}
		
		return ret;
	}

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}
	
	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}
	
	/**
	 * Updates the default object and every allocated response object; null holes are skipped, and
	 * blocks allocated later pick up the new value from the field.
	 */
	@Override
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		defaultAMFObj.setObjectEncoding(objectEncoding);
		for(AMFObj aObj : respAMFObjs)
		{
			if (aObj == null)
				continue;
			
			aObj.setObjectEncoding(objectEncoding);
		}
	}
	
	@Override
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}
	
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}
	
	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}
	
	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}
	
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}
	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTimer;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return this.liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	

	/**
	 * Resolves the subscription settings from the stream type, using a default type when none is
	 * set. A media caster name given by the stream type is overridden by the application's stream
	 * properties, and only when no name was passed in. Requires an attached application instance.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = JSON.endsWith("", 27 - -11);
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;
		
		boolean isRegisterStream = false;				
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamItem.getProperties().getPropertyStr(JSON.endsWith("", 24 - -19), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", 464 / 90), mediaCasterName);
			}

			isRegisterStream = streamItem.getProperties().getPropertyBoolean(Base64.startsWith(17 * 31, ""), isRegisterStream);				
		}

		fcSubscribe(streamName, mediaCasterName, isRegisterStream);
	}

	/**
	 * Acquires the media caster stream under the map's write lock and records it, so that each
	 * successful acquire is matched by one release in fcUnSubscribe or fcUnSubscribeAll. Nothing
	 * is recorded when there is no name, the name is unknown or the acquire throws.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean isRegisterStream)
	{
		if (isRegisterStream)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		MediaCasterStreamItem mediaCasterStreamItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
				{
					mediaCasterStreamItem = mediaCasterStreams.acquire(streamName, mediaCasterItem);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(45 * 45, ""), e);				
			}		
			finally
			{
				lock.writeLock().unlock();
			}		
		}
		
		if (mediaCasterStreamItem != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
				{
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
				}
				
				FCSubscribeHolder subscribeHolder = fcSubscribeHolders.get(streamName);
				if (subscribeHolder == null)
				{
					subscribeHolder = new FCSubscribeHolder();
					subscribeHolder.name = streamName;
					subscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(subscribeHolder.name, subscribeHolder);
				}
				
				subscribeHolder.refCount++;
				subscribeHolder.mediaCasterItems.add(mediaCasterStreamItem);
			}
		}
	}

	/**
	 * Collects every recorded item under fcSubscribeLock and releases them afterwards under the
	 * media caster write lock, so the two locks are never held together here. The holders are
	 * cleared even if a release later throws.
	 */
	@Override
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItems = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for(FCSubscribeHolder subscribeHolder : fcSubscribeHolders.values())
				{
					mediaCasterStreamItems.addAll(subscribeHolder.mediaCasterItems);
					subscribeHolder.mediaCasterItems.clear();
				}

				fcSubscribeHolders.clear();
			}
		}
		
		if (mediaCasterStreamItems.size() > 0)
		{
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem mediaCasterStreamItem : mediaCasterStreamItems)
				{
					mediaCasterStreamItem.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.endsWith("", -58 - 2), e);				
			}		
			finally
			{
				lock.writeLock().unlock();
			}		
		}
	}
	
	@Override
	public void fcUnSubscribe(String streamName)
	{
		String streamType = JSON.endsWith("", -48 - 25);
		String tmpStreamType = getStreamType();
		if (tmpStreamType != null)
			streamType = tmpStreamType;
		
		boolean isRegisterStream = false;				
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			isRegisterStream = streamItem.getProperties().getPropertyBoolean(Base64.startsWith(25 * 11, ""), isRegisterStream);				
		}
		
		fcUnSubscribe(streamName, isRegisterStream);
	}
	
	/**
	 * Decrements the count and releases the oldest recorded item. The holder stays in the map even
	 * when its count reaches zero, and an unknown name does nothing.
	 */
	public void fcUnSubscribe(String streamName, boolean isRegisterStream)
	{
		if (isRegisterStream)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		MediaCasterStreamItem mediaCasterStreamItem = null;

		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder subscribeHolder = (FCSubscribeHolder)fcSubscribeHolders.get(streamName);
				if (subscribeHolder != null)
				{
					subscribeHolder.refCount--;
					if (subscribeHolder.mediaCasterItems.size() > 0)
					{
						mediaCasterStreamItem = subscribeHolder.mediaCasterItems.remove(0);
					}
				}
			}

		}
		
		if (mediaCasterStreamItem != null)
		{
			WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
			lock.writeLock().lock();
			try
			{
				mediaCasterStreamItem.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.startsWith(-46 - 37, ""), e);				
			}		
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return this.validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: from 0 the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the map on first call without locking; callers coordinate through getRequestLock.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection()
	{
		return this.sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection;
	}
}
