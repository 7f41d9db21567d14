/*
 * Nothing is written here directly: call, callConnect and ping build ResponseFunctions and queue
 * them in respFunctions, which getRespFunctions hands to the code that sends them. Replies are
 * matched back through shared tables: call results by the id callResults.add gives, ping replies
 * through pingResults, and other server commands by name through the callbacks map. Outgoing chunk
 * stream objects sit in respAMFObjs by index: 3 and 4 are fixed, and each published stream takes
 * three from 5 on. Received data that spans messages is held in leftOverData and partialFunctions
 * between calls.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection of an application instance to another server (live repeater,
 * RTMP push publishing): connects through the virtual host's NetConnectionConnection, calls
 * the server's methods and plays or publishes streams over it. Its session handler hands it
 * each message (NetConnectionAdapter.service) and each idle tick.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step of the received-bytes threshold: nextConfirmBytesReceived starts at 262144 and grows by
	 * 262144 on each incrementNextConfirmBytesReceived.
	 */
	public static final long CONFIRM_BYTESRECEIVED = 256 * 1024;

	private IApplicationInstance appInstance = null;
	private IVHost vhost = null;
	private int netConnectionId = 0;
	private int clientId = 0;
	private IoSession session = null;
	private boolean ssl = false;
	/**
	 * Starts at 1, the same protocol value the session handler puts in the session info.
	 */
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	/**
	 * Handshake stage; the session handler only sends pending output on idle ticks once this is 2
	 * or more.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Base of the ping timestamps; connect resets it, so the time sent in a ping counts from the
	 * last connect.
	 */
	private long connectTime = System.currentTimeMillis();

	private byte[] leftOverData = null;
	/**
	 * -1 until a chunk stream id is set with setLeftOverData.
	 */
	private int leftOverCID = -1;
	/**
	 * Indexed by chunk stream id; the constructor fills slots 0 to 4 so an index equals its id.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * First of the three respAMFObjs slots of each published stream.
	 */
	private Map<IMediaStream, Integer> streamAFMIndex = new HashMap<IMediaStream, Integer>();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Both chunk sizes start at 128 bytes, the RTMP default.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int objectEncoding = AMFData.ENCODING_AMF0;

	/**
	 * Hands out the ids that createCall puts in outgoing calls.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private long lastPacketTime = 0;
	private long lastIdlePingTime = 0;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of totalIOPerformance taken at the previous addIOPerformance call.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.vhost = appInstance.getVHost();
		this.netConnectionId = netConnectionId;
		// Slots 0 to 4 are created so later stream slots can start at index 5.
		for (int i = 0; i <= 4; i++)
		{
			reqAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		// Only chunk streams 3 and 4 get an object up front; 0 to 2 stay null.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	public void connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int timeoutMillis, INetConnectionCallResult handshakeResult)
	{
		connect(host, port, ssl, sslConfig, timeoutMillis, handshakeResult, null);
	}

	public void connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int timeoutMillis, INetConnectionCallResult handshakeResult, String bindAddr)
	{
		this.ssl = ssl;
		this.handshakeResult = handshakeResult;
		this.connectTime = System.currentTimeMillis();
		// onSessionOpened replaces this session with the one the session handler reports.
		this.session = vhost.getNetConnectionConnection().connect(this, host, port, ssl, sslConfig, timeoutMillis, null, bindAddr);
	}

	public void close()
	{
		// Copied to a local so the null check and close act on the same session even if
		// onSessionOpened swaps it meanwhile.
		IoSession tmpSession = session;
		if (tmpSession != null)
			tmpSession.close();
	}

	// the connect command: the connection's parameters object, then any extra arguments
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams)
	{
		callConnect(callResult, connectParams, new Object[0]);
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams, Object[] params)
	{
		ResponseFunction function = createCall("connect", callResult);
		// The connect command is sent as AMF0 whatever objectEncoding is.
		function.setForceAMF0(true);
		function.setBody(2, connectParams);
		addParams(function, params);
		respFunctions.add(function);
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		ResponseFunction function = createCall(method, callResult);
		addParams(function, params);
		respFunctions.add(function);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		ResponseFunction function = createCall(method, callResult);
		function.setSrc(stream.getSrc());
		// When the stream is published here the call goes on its data chunk stream; otherwise the
		// default from createDefaultMessage stays.
		int streamAFM = getRespAFMIndex(stream);
		if (streamAFM >= 0)
			function.setRetAMFNumber(streamAFM);
		addParams(function, params);
		respFunctions.add(function);
	}

	private ResponseFunction createCall(String method, INetConnectionCallResult callResult)
	{
		// A call without a callResult goes out with id 0 and registers nothing in callResults.
		double callId = callResult == null ? 0 : callResults.add(callResult);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(method, callId);
		return function;
	}

	private void addParams(ResponseFunction function, Object[] params)
	{
		// convertParams may return null, in which case no bodies are added.
		AMFData[] amfParams = AMFUtils.convertParams(params);
		if (amfParams != null)
		{
			for (AMFData param : amfParams)
				function.addBody(param);
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(name, callback);
		}
	}

	// a command of the server that is no call result: the callback registered under its name
	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// The command name is the first item of the message.
		String name = params.getString(0);
		INetConnectionCallback callback = null;
		// Only the lookup holds the lock, so the callback itself runs without it.
		synchronized(callbacks)
		{
			callback = callbacks.get(name);
		}
		if (callback != null)
			callback.onCallback(this, function, params);
		else
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback: no callback: " + name);
	}

	// RTMP user control message 6 (ping request) with the time since connect
	public int ping(INetConnectionPingResult pingResult)
	{
		// Time since connect, cut to its low 32 bits; the int can turn negative after about 24.8
		// days.
		long time = System.currentTimeMillis() - connectTime;
		int timeVal = (int)(time & 0xFFFFFFFFL);
		ResponseFunction function = new ResponseFunction(this);
		// Type 4 is the RTMP user control message, sent on chunk stream 2.
		function.setType(4);
		function.setRetAMFNumber(2);
		// Event type 0,6 then the time big-endian, e.g. 70000 ms (0x00011170) gives bytes
		// 0,6,0,1,0x11,0x70.
		function.addBytes(new byte[] { 0, 6, (byte)(timeVal >> 24), (byte)(timeVal >> 16), (byte)(timeVal >> 8), (byte)timeVal });
		respFunctions.add(function);
		pingResults.add(time, timeVal, pingResult);
		// The value returned is the id kept in pingResults for this ping.
		return timeVal;
	}

	public void handlePingResult(int id, boolean isValidate)
	{
		pingResults.handleResult(this, id, isValidate);
	}

	public void checkPingTimeout()
	{
		// Uses the same connect-based clock as ping so the ages compare.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public void packetComplete()
	{
		lastPacketTime = System.currentTimeMillis();
	}

	public void checkLastIdlePing()
	{
		lastIdlePingTime = System.currentTimeMillis();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	// called by the session handler
	public void onSessionOpened(IoSession session)
	{
		this.session = session;
		if (idleHandler != null)
			idleHandler.onSessionOpened(this, session);
	}

	public void onIdle(IoSession session)
	{
		// Stamps the idle time before the handler runs, so the handler sees the current value.
		checkLastIdlePing();
		if (idleHandler != null)
			idleHandler.onIdle(this, session);
	}

	public void onSessionClosed(IoSession session)
	{
		if (idleHandler != null)
			idleHandler.onSessionClosed(this, session);
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.add(stream);
			allocateStreamAMFObjs(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.remove(stream);
			releaseStreamAMFObjs(stream);
		}
	}

	// each stream gets three chunk streams, data, audio and video, from index 5 on
	private void allocateStreamAMFObjs(IMediaStream stream)
	{
		// Publishing a stream twice keeps its first slots.
		if (streamAFMIndex.containsKey(stream))
			return;
		int i = 5;
		// Takes the first triple whose first slot is free; e.g. with streams at 5 and 8 and the
		// one at 5 removed, the next stream gets 5 again.
		while (i + 2 < respAMFObjs.size() && respAMFObjs.get(i) != null)
			i += 3;
		// Grows the list until the chosen triple fits; from the initial 5 slots the first stream
		// grows it to 8 and gets index 5.
		while (respAMFObjs.size() < i + 3)
			respAMFObjs.add(null);
		streamAFMIndex.put(stream, Integer.valueOf(i));
		respAMFObjs.set(i, new AMFObj(i, objectEncoding));
		respAMFObjs.set(i + 1, new AMFObj(i + 1, objectEncoding));
		respAMFObjs.set(i + 2, new AMFObj(i + 2, objectEncoding));
	}

	private void releaseStreamAMFObjs(IMediaStream stream)
	{
		// The mapping is removed first, so releasing a stream a second time does nothing.
		Integer index = streamAFMIndex.remove(stream);
		if (index == null)
			return;
		for (int i = 0; i < 3; i++)
			respAMFObjs.set(index.intValue() + i, null);
	}

	private int getRespAFMIndex(IMediaStream stream)
	{
		Integer index = streamAFMIndex.get(stream);
		return index == null ? -1 : index.intValue();
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		int index = getRespAFMIndex(stream);
		// Null for a stream that was not added with addPublishStreams; audio and video are the
		// next two slots.
		return index < 0 ? null : respAMFObjs.get(index);
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		int index = getRespAFMIndex(stream);
		return index < 0 ? null : respAMFObjs.get(index + 1);
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		int index = getRespAFMIndex(stream);
		return index < 0 ? null : respAMFObjs.get(index + 2);
	}

	public List<AMFObj> getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int pos, int len)
	{
		// Keeps the current chunk stream id.
		setLeftOverData(data, pos, len, leftOverCID);
	}

	public void setLeftOverData(byte[] data, int pos, int len, int leftOverCID)
	{
		// With null data the previous buffer stays and only the chunk stream id changes.
		if (data != null)
		{
			// Copies the bytes so the caller can reuse its buffer.
			leftOverData = new byte[len];
			System.arraycopy(data, pos, leftOverData, 0, len);
		}
		this.leftOverCID = leftOverCID;
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter iopc)
	{
		// Passes a fresh snapshot and the previous one to addDifference on iopc, then keeps the
		// fresh one as the base for the next call.
		IOPerformanceCounter newLast = totalIOPerformance.clone();
		iopc.addDifference(newLast, lastTotalIOPerformance);
		lastTotalIOPerformance = newLast;
		return totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long diff)
	{
		return totalIOPerformance.incrementMessagesIn(diff);
	}

	public long incrementTotalOutBytes(long diff)
	{
		return totalIOPerformance.incrementMessagesOut(diff);
	}

	public long incrementMediaInBytes(long diff)
	{
		return mediaIOPerformance.incrementMessagesIn(diff);
	}

	public long incrementMediaOutBytes(long diff, long count)
	{
		return mediaIOPerformance.incrementMessagesOut(diff, count);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// E.g. the threshold goes 262144, then 524288, then 786432.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public IoSession getSession()
	{
		return session;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	// streams created on this connection take the application instance's settings
	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public int getBufferTime()
	{
		return 0;
	}

	public String getLiveStreamPacketizerList()
	{
		return null;
	}

	public String getLiveStreamTranscoderList()
	{
		return null;
	}
}
