/*
 * Holds the state of one media stream (name, play/record/append flags, per-track timecodes and the
 * sizes of packets in progress) and builds the AMF status messages a client receives during play,
 * seek, pause, switch and stop. The send methods that take an OutputStream either queue their
 * ResponseFunction objects on the client's response list when the stream is null, or write them at
 * once and return the bytes written. Payloads passed to sendDirect are serialized, queued under
 * sendDirectLock and later drained by processSendDirectMessages, which feeds each one through
 * handleCallback; send instead broadcasts to players through the parent MediaStreamMap and then
 * calls handleCallback. Listener collections are snapshotted under their own monitor before
 * notification, so listener code runs without those locks held. Sizes, timecodes, name and mode
 * flags share the lock object, while DVR recorders and transcoders live in lazily created maps
 * behind dvrLock and transcoderLock.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base: subclasses supply publish and trim and may override the hooks, which here do
 * nothing or return null, -1 or true (reset, the start*Packet methods, packetComplete, flush, the
 * codec-config and extra-data methods, idle).
 */
public abstract class MediaStream implements IMediaStream
{
	public static final String FLV_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	public static final String NGRP_STREAM_EXT = "";
	public static final String AMLST_STREAM_EXT = "";
	
	/**
	 * One pending sendDirect payload: the serialized AMF bytes plus the encoding used to build
	 * them. processSendDirectMessages maps a positive encoding to data type 15 and zero to 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;

		public SendDirectMessage(byte[] data, int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}
	
	/**
	 * Default base extension: setName(String) passes it as the base argument, and the ext field
	 * starts with it.
	 */
	public static String BASE_STREAM_EXT = Base64.startsWith(39 * 61, "");
	/**
	 * Selectors for sendControlBytes. Only these four values produce a control message; any other
	 * number makes sendControlBytes return 0 without sending anything.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;
    public static final String STREAM_DEFAULTNAME = "";
	
	/**
	 * Stream number within the connection; copied into every outgoing ResponseFunction and
	 * RequestFunction through setSrc, and part of getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * Declared sizes of the audio, video and data packets currently being received. They are
	 * paired with audioBytes, videoBytes and dataBytes to compute the bytes still missing. Guarded
	 * by lock.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Latest timecode per track, guarded by lock. send and processSendDirectMessages stamp data
	 * with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0L;
	protected long videoTC = 0L;
	protected long dataTC = 0L;
	/**
	 * Message type used for data packets: 18 at start, switched to 15 by processSendDirectMessages
	 * when a queued payload was built as AMF3.
	 */
	protected int dataType = 18; 
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	/**
	 * isPlay decides whether setName and shutdown touch the parent's name registry. Only streams
	 * that are not in play mode register and clear their name there.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play window recorded by setName. The one- and two-argument setName pass -2.0 for playStart
	 * and -1.0 for playLen.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Play-side delegate. setName, switchName, stopName, setBufferTime, close and
	 * initLiveStreamRepeating forward to it only when it is non-null; shutdown shuts it down and
	 * drops the reference.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init from the caller's properties and then from the application instance's stream
	 * properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = JSON.endsWith("", 191 / 57);
	/**
	 * When non-null, getFastPlayParams adds the multiplier, start timecode and direction to every
	 * play notification; clearFastPlaySettings turns that off again.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * These three receive settings are guarded by synchronized(this) in their accessors rather
	 * than by lock, so holding lock does not order access to them.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Maps a handler name to a single callback; handleCallback looks up the message's first field
	 * here. Access synchronizes on the map itself.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	/**
	 * Listeners that receive every dispatched data message, whatever its handler name.
	 */
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();
	/**
	 * One set for listeners of all three action interfaces. The notify methods test the subtype
	 * with instanceof before calling onPauseRaw, onMetaData or the codec-info methods.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	/**
	 * Counts media bytes and packets in, out and lost. The increment methods delegate here and
	 * return the counter's result.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	
	/**
	 * Bytes received so far for the packet in progress. Each add*Data call adds to its counter and
	 * resets it to zero once it equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	/**
	 * Set by setName. updateLoggingValues appends it to the logged media name when it is
	 * non-empty.
	 */
	protected String queryStr = "";
	/**
	 * updateLoggingDuration logs this timer's reading divided by 1000.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * These stop-event flags are only stored and returned by their accessors in this class.
	 */
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	
	/**
	 * Transport sessions attached by other components and returned as set.
	 */
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Configuration strings kept for other components. Their only use in this class is
	 * initLiveStreamRepeating, which also forwards the packetizer and repeater names to the
	 * player.
	 */
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending sendDirect payloads. The field is null whenever nothing is waiting, which
	 * isSendDirectMessages relies on. Guarded by sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	protected Object transcoderLock = new Object();
	/**
	 * Created on the first putLiveStreamTranscoder. Every read, write and copy holds
	 * transcoderLock.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	/**
	 * Created on the first putDvrRecorder. Every access holds dvrLock.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	protected long tss = 0;

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * initDvrRepeating forwards its recorder and repeater names to this player when it is
	 * non-null.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Monitor for name, packet sizes, byte counters, timecodes and the record, play and append
	 * flags.
	 */
	protected Object lock = new Object();

	/**
	 * Hook run as the last step of close; empty here.
	 */
	protected void reset()
	{
	}

	/**
	 * Must run before setName, shutdown or the send methods that reach parent, because they
	 * dereference it. Properties are copied from inProps first and then from the application
	 * instance's stream properties when an instance exists.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties inProps)
	{
		this.parent = parent;
		this.src = src;
		
		WMSProperties.cloneProperties(inProps, properties);

        IApplicationInstance appInstance = parent.getAppInstance();
        if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		// The append flag is read from the merged properties, and the current isAppend value is
		// the default when the property is absent.
		isAppend = properties.getPropertyBoolean(JSON.endsWith("", 53 * 55), isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the value and pushes it to the player when one is attached.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;

        if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Size getters and setters all synchronize on lock, so the getMissing methods see a consistent
	 * pair of size and count.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return this.audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return this.videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return this.dataSize;
		}
	}
	
	/**
	 * Hooks called when a new packet begins. processSendDirectMessages calls startDataPacket
	 * before it feeds each queued payload.
	 */
	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}
	
	public void startDataPacket()
	{
	}

	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			this.audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			this.videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			this.dataSize = size;
		}
	}
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int number)
	{
		src = number;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Delegates with streamExt null, the default base extension, an empty query, playStart -2.0,
	 * playLen -1.0 and transition 1.
	 */
	public void setName(String name)
	{
        setName(name, null, BASE_STREAM_EXT, "", -2.0, -1.0, 1);
	}

	/**
	 * Same as the one-argument form but with a caller-chosen base, which ends up in ext.
	 */
	public void setName(String name, String base)
	{
		setName(name, null, base, "", -2.0, -1.0, 1);
	}

	/**
	 * Changes only the name field. There is no parent registration and no forwarding to the
	 * player, unlike setName.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Forwarded to the player only. This stream's own name, ext and play window stay as they were;
	 * stopName behaves the same way.
	 */
	public void switchName(String streamName, String streamExt, String base, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(streamName, streamExt, base, queryStr, playStart, playLen, playTransition);
	}
	
	public void stopName(String streamName, String streamExt, String base, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(streamName, streamExt, base, queryStr, playStart, playLen, playTransition);
	}
	
	/**
	 * Steps run in this order: non-play streams are registered in the parent map, the local fields
	 * are set under lock, then the player is told. ext receives the base argument, while streamExt
	 * only reaches the player.
	 */
	public void setName(String name, String streamExt, String base, String queryStr, double playStart, double playLen, int playTransition)
	{		
		if (!isPlay)
			parent.setStreamName(this,name);

		synchronized(lock)
		{
			this.name = name;
			ext = base;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}
        
		if (player != null)
			player.setName(name, streamExt, base, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Teardown order: remove this stream from the application instance's play-by-name registry,
	 * shut down and drop the player, then clear the name from the parent map for non-play streams.
	 * That last step needs parent to be set whenever isPlay is false.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		player = null;
		
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	/**
	 * Assigns the timecode outright.
	 */
	public void setAudioTC(long timecode)
	{
		synchronized(lock)
		{
			this.audioTC = timecode;
		}
	}

	/**
	 * With isOffset true the value replaces audioTC; with false it is added, e.g. audioTC 4000
	 * with timecode 40 gives 4040. setDataTC and setVideoTC follow the same rule.
	 */
	public void setAudioTC(long timecode, boolean isOffset)
	{
		synchronized(lock)
		{
			if (isOffset)
				this.audioTC = timecode;
			else
				this.audioTC = this.audioTC + timecode;
		}
		
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	/**
	 * Same rule as setAudioTC: true replaces the value and false adds to it.
	 * processSendDirectMessages passes true to stamp an absolute timecode.
	 */
	public void setDataTC(long timecode, boolean isOffset)
	{
		synchronized(lock)
		{
			if (isOffset)
				this.dataTC = timecode;
			else
				this.dataTC = this.dataTC + timecode;
		}
	}

	public void setDataTC(long timecode)
	{
		synchronized(lock)
		{
			this.dataTC = timecode;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	/**
	 * True replaces videoTC; false adds the timecode to it.
	 */
	public void setVideoTC(long timecode, boolean isOffset)
	{
		synchronized(lock)
		{
			if (isOffset)
				this.videoTC = timecode;
			else
				this.videoTC = this.videoTC + timecode;
		}
	}

	public void setVideoTC(long timecode)
	{
		synchronized(lock)
		{
			this.videoTC = timecode;
		}		
	}


	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	/**
	 * Sets isPlay, the play-mode flag; it is separate from the isPlaying field.
	 */
	public void setPlay(boolean isPlaying)
	{
		synchronized(lock)
		{
			this.isPlay = isPlaying;
		}
	}

	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	/**
	 * Queues the message on the client instead of writing it, so it returns 0.
	 */
	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}
	
	/**
	 * Builds one status ResponseFunction whose body names the stream and carries the client id.
	 * Needs a client: getClient() is dereferenced before anything is built, and the direct-write
	 * path casts the client field to Client.
	 */
	public int sendPlayReset(OutputStream out, String streamName)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		// The AMF object comes from getRespAMFDataObj, which falls back to the client's general
		// response object when no per-stream one exists.
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());

		func.createDefaultMessage(JSON.endsWith("", 1134 / 252), 0.0);

		func.setSrc(src);

		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", -16 - -56), new AMFDataItem(JSON.endsWith("", 49 * 43)));
		dataObj.put(Base64.startsWith(587 / 84, ""), new AMFDataItem(Base64.startsWith(70 + 37, "")));
		dataObj.put(JSON.endsWith("", 246 / 52), new AMFDataItem(Base64.startsWith(838 / 159, "")+streamName+""));
		dataObj.put(JSON.endsWith("", 55 - 7), new AMFDataItem(clientId));			
		func.addBody(dataObj);
		
		// A null out means deferred delivery through the client's response list, and the byte
		// count stays 0. Every send method in this class makes the same choice for each message it
		// builds.
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());

		return bytesWritten;
	}

	/**
	 * Returns an empty array for both start and stop in this class.
	 */
	public byte[] getBurstStartStop(boolean isStart)
	{
		int type = isStart ? 32 : 31;
		return new byte[] {};
	}

	// control messages
	public int sendControlBytes(int message, OutputStream out)
	{
		// Only message values 0, 1, 3 and 4 pick a buffer. For any other value buf stays null and
		// the method returns 0 without queuing anything.
		byte[] buf = null; 
		int bytesWritten = 0;

		switch(message)
		{
			case 1:
				buf = new byte[] {};
				break;
			case 0:
				buf = new byte[] {}; 
				break;	
			case 3:
				buf = new byte[] {}; 
				break;
			case 4:
				buf = new byte[] {};
				break;				
		}
		
		// The bytes are wrapped in a raw ResponseFunction built from the client. With out null the
		// function is queued only if a client exists; otherwise it is written and its size
		// counted.
		if (buf != null)
		{
			ResponseFunction resp = new ResponseFunction(getClient());
			resp.addBytes(buf);
			
			if (out == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(resp);
			}
			else
			{
				// The write uses the client field, so a direct write needs a Client instance
				// attached.
				bytesWritten += resp.write(out, ((Client) client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}
	
	/**
	 * Same queue-or-write pattern as sendPlayReset. The file name appears both inside a composed
	 * description string and as a separate field.
	 */
	public int sendStreamNotFound(OutputStream out, String fileName)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(Base64.startsWith(12 + 5, ""), 0.0);
		func.setSrc(src);
		
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 1122 / 240), new AMFDataItem(Base64.startsWith(84 + 118, "")));
		dataObj.put(Base64.startsWith(593 / 100, ""), new AMFDataItem(JSON.endsWith("", 3 * 61)));
		dataObj.put(JSON.endsWith("", 20 - 22), new AMFDataItem(JSON.endsWith("", 618 / 110)+fileName+JSON.endsWith("", -55 - 17)));
		dataObj.put(Base64.startsWith(157 / 31, ""), new AMFDataItem(clientId));
		dataObj.put(Base64.startsWith(209 / 49, ""), new AMFDataItem(fileName));	
		func.addBody(dataObj);
	
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, ((Client) this.client).getSendChunkSize());

		return bytesWritten;
	}

	
	
	/**
	 * Queues control message 1 and the stop notification on the client.
	 */
	public int sendPlayStop(long timeStamp, String fileName)
	{
		return sendPlayStop(null, timeStamp, fileName);
	}
	
	/**
	 * Sends control message 1 first, then the stop notification. The returned total starts from
	 * the control message's byte count, so a direct write returns the sum of both writes.
	 */
	public int sendPlayStop(OutputStream out, long timeStamp, String fileName)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		int willWriteToSocket = bytesWritten + sendControlBytes(SEND_CONTROL1, out);
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(JSON.endsWith("", -19 - 50), 0.0);
		func.setSrc(src);
		// A negative timeStamp leaves the message timecode unset, and the same test decides the
		// boolean passed to write.
		if (timeStamp >= 0)
			func.setTimecode(timeStamp);

		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(Base64.startsWith(114 - 24, ""), new AMFDataItem(Base64.startsWith(19 * 59, "")));
		dataObj.put(Base64.startsWith(14 + 55, ""), new AMFDataItem(Base64.startsWith(90 + 21, "")));
		dataObj.put(Base64.startsWith(62 - -59, ""), new AMFDataItem(Base64.startsWith(61 * 13, "")+fileName+""));
		dataObj.put(JSON.endsWith("", -31 - 59), new AMFDataItem(clientId));
		dataObj.put(JSON.endsWith("", 55 - -21), new AMFDataItem(""));
		dataObj.put(Base64.startsWith(13 - 4, ""), new AMFDataItem(fileName));	
		func.addBody(dataObj);
	
		if (out == null)
			respFunctions.add(func);
		else
			willWriteToSocket += func.write(out, timeStamp >= 0, ((Client) this.client).getSendChunkSize());

		return willWriteToSocket;
	}
	
	/**
	 * Builds the body shared by the play notifications: fixed status fields, the file name and the
	 * client id, plus a fast-play flag. Callers such as sendLivePlayStart and the switch methods
	 * add more fields to the returned object before sending it.
	 */
	private final AMFDataObj getFastPlayParams(String fileName)
	{
		double clientId = getClient().getClientId();
		
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 40 - -51), new AMFDataItem(JSON.endsWith("", 1431 / 248)));
		dataObj.put(JSON.endsWith("", 23 * 3), new AMFDataItem(Base64.startsWith(63 * 39, "")));
		dataObj.put(JSON.endsWith("", 15 * 55), new AMFDataItem(Base64.startsWith(-33 - -56, "")+fileName+""));
		dataObj.put(Base64.startsWith(-65 - -57, ""), new AMFDataItem(clientId));
		
		// Defaults of 1, 0 and 1 are computed when no settings exist, but they are not stored
		// because isFastPlay is then false. With settings, the start timecode is start plus
		// offset, e.g. 5000 + 200 gives 5200.
		boolean isFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null ? 1 : fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		dataObj.put(Base64.startsWith(63 - 60, ""), new AMFDataItem(isFastPlay));
		if (isFastPlay)
		{
			dataObj.put(JSON.endsWith("", 51 * 39), new AMFDataItem(multiplier));
			dataObj.put(Base64.startsWith(23 + 125, ""), new AMFDataItem(startTC));
			dataObj.put(JSON.endsWith("", -30 - 31), new AMFDataItem(direction));
		}
		
		return dataObj;
	}
	
	/**
	 * Queues everything with no respFormat, so the default seek notification is used.
	 */
	public int sendPlaySeek(long timeStamp, long restart, String fileName)
	{
		return sendPlaySeek(null, timeStamp, restart, fileName, null);
	}
 
	public int sendPlaySeek(OutputStream out, long timeStamp, long restart, String fileName)
	{
		return sendPlaySeek(out, timeStamp, restart, fileName, null);
	}
	
	/**
	 * Fixed sequence: control messages 1, 4 and 0, then either the respFormat-driven messages or
	 * one seek notification, then the fast-play parameters, then the optional play-status message.
	 * respFormat replaces only the seek notification; the later messages are sent either way.
	 */
	public int sendPlaySeek(OutputStream out, long timeStamp, long restart, String fileName, List<Integer> respFormat)
	{
		int bytesWritten = 0;
		
		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		// The three control messages' byte counts seed the total this method returns.
		int willWriteToSocket = bytesWritten + sendControlBytes(SEND_CONTROL1, out);
		willWriteToSocket += sendControlBytes(SEND_CONTROL4, out);
		willWriteToSocket += sendControlBytes(SEND_CONTROL0, out);

		if (respFormat != null)
		{
			// restart becomes each message's timecode and timeStamp goes into the description
			// text, matching the parameter order of sendPlayControls.
			sendPlayControls(respFormat, out, restart, timeStamp);
		}
		else
		{
			ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
			
			func.createDefaultMessage(JSON.endsWith("", 59 * 27), 0.0);
			func.setSrc(src);
			// The seek notification is stamped with restart, while timeStamp and src are embedded
			// in its description text.
			func.setTimecode(restart);
	
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(Base64.startsWith(1013 / 224, ""), new AMFDataItem(JSON.endsWith("", 757 / 172)));
			dataObj.put(Base64.startsWith(1162 / 250, ""), new AMFDataItem(JSON.endsWith("", 6 + 30)));
			dataObj.put(Base64.startsWith(49 + 114, ""), new AMFDataItem(JSON.endsWith("", -61 - -27)+timeStamp+JSON.endsWith("", 1119 / 193)+src+JSON.endsWith("", 34 + 17)));
			dataObj.put(JSON.endsWith("", 197 / 37), new AMFDataItem(fileName));
			dataObj.put(JSON.endsWith("", 61 * 51), new AMFDataItem(clientId));
			func.addBody(dataObj);
	
			if (out == null)
				respFunctions.add(func);
			else
				willWriteToSocket += func.write(out, true, ((Client) this.client).getSendChunkSize());
		}

		// The fast-play parameter message follows whichever seek message was chosen.
		ResponseFunction func1 = new ResponseFunction(this, getRespAMFDataObj());
		
		func1.createDefaultMessage(Base64.startsWith(91 + 11, ""), 0.0);
		func1.setSrc(src);
		func1.addBody(getFastPlayParams(fileName));
		
		if (out == null)
			respFunctions.add(func1);
		else
			willWriteToSocket += func1.write(out, ((Client) this.client).getSendChunkSize());

		
		// createPlayStatusFunction can return null, in which case no further message is sent.
		ResponseFunction func2 = createPlayStatusFunction();
		if (func2 != null)
		{
			if (out == null)
				respFunctions.add(func2);
			else
				willWriteToSocket += func2.write(out, ((Client) this.client).getSendChunkSize());
		}
			
		
		return willWriteToSocket;
	}
	
	/**
	 * Queued with reset false and newStream false, so control messages 4 and 0 are sent.
	 */
	public int sendPlayStart(String fileName, long timeStamp)
	{
		return sendPlayStart(null, fileName, false, timeStamp, null);
	}

	/**
	 * Produces exactly the same messages as sendPlayStart(fileName, timeStamp).
	 */
	public int sendPlaySwitch(String fileName, long timeStamp)
	{
		return sendPlayStart(null, fileName, false, timeStamp, null);
	}
	
	public int sendPlaySwitch(OutputStream out, String fileName, boolean reset, long timeStamp)
	{
		return sendPlayStart(out, fileName, reset, timeStamp, null);
	}

	public int sendPlayStart(OutputStream out, String fileName, boolean reset, long timeStamp) 
	{
		return sendPlayStart(out, fileName, reset, timeStamp, null);
	}
	
	public int sendPlayStart(OutputStream out, String fileName, boolean reset, long timeStamp, List<Integer> respFormat)
	{
		return sendPlayStart(out, fileName, reset, false, timeStamp, respFormat);
	}
	
	/**
	 * Control messages depend on the flags and go out in this order: reset sends 1, a stream that
	 * is not new sends 4, and no reset sends 0. For example reset false with newStream false sends
	 * 4 then 0, and reset true with newStream true sends only 1.
	 */
	public int sendPlayStart(OutputStream out, String fileName, boolean reset, boolean newStream, long timeStamp, List<Integer> respFormat)
	{
		int bytesWritten = 0;
	
		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		if (reset)
		    bytesWritten += sendControlBytes(SEND_CONTROL1, out);
		
		if (!newStream)
		    bytesWritten += sendControlBytes(SEND_CONTROL4, out);
		
		if (!reset)
			bytesWritten += sendControlBytes(SEND_CONTROL0, out);
		
		// Here there is no default notification to replace: respFormat messages, with timeStamp as
		// both timecode and text, come before the fast-play message.
		if (respFormat != null)
		{
			sendPlayControls(respFormat, out, timeStamp, timeStamp);
		}

		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(JSON.endsWith("", 63 + 71), 0.0);
		func.setSrc(src);
		func.addBody(getFastPlayParams(fileName));
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, ((Client) this.client).getSendChunkSize());

		
		
		ResponseFunction func1 = createPlayStatusFunction();
		if (func1 != null)
		{
			if (out == null)
				respFunctions.add(func1);
			else
				bytesWritten += func1.write(out, ((Client) this.client).getSendChunkSize());
		}
		
		
		
		return bytesWritten;
	}

	/**
	 * Builds a type-18 play-status message whose body carries the audio and video sample access
	 * flags, entries 2 and 3 of getAccess for the current stream name. Returns null when the
	 * client reports false from isFlashVersion90115. Without a client the version test defaults to
	 * true.
	 */
	private final ResponseFunction createPlayStatusFunction()
	{
		ResponseFunction func = null;

		boolean isFlashVersionGreaterOrEqTo9_1_15 = true;
		
		if (client != null)
			isFlashVersionGreaterOrEqTo9_1_15 = client.isFlashVersion90115();
			
		if (isFlashVersionGreaterOrEqTo9_1_15)
		{
			boolean accessPermissions[] = getAccess(client, name);

			func = new ResponseFunction(this, getRespAMFDataObj());
			func.createPlayStatusMessage(Base64.startsWith(47 - -3, ""));
			func.setSrc(src);
			func.setType(18);
			func.addBody(new AMFDataItem(accessPermissions[2]));
			func.addBody(new AMFDataItem(accessPermissions[3]));
		}
		
		return func;
	}
	
	/**
	 * Sends control message 0 and a start notification stamped with timeStamp. Then comes the
	 * fast-play message, extended with restart and also stamped with timeStamp, and finally the
	 * optional play-status message.
	 */
	public int sendLivePlayStart(OutputStream out, String fileName, long timeStamp, long restart)
	{
		int bytesWritten = 0;
		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;

		
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		bytesWritten += sendControlBytes(SEND_CONTROL0, out);
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(JSON.endsWith("", 29 * 45), 0.0);
		func.setSrc(src);
		func.setTimecode(timeStamp);
	
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(Base64.startsWith(1220 / 197, ""), new AMFDataItem(Base64.startsWith(-41 - -3, "")));
		dataObj.put(JSON.endsWith("", 103 + 109), new AMFDataItem(Base64.startsWith(-60 - -5, "")));
		dataObj.put(JSON.endsWith("", 394 / 102), new AMFDataItem(Base64.startsWith(47 * 53, "")+fileName+""));
		dataObj.put(Base64.startsWith(-7 - 57, ""), new AMFDataItem(clientId));
		func.addBody(dataObj);
	
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());

		
		ResponseFunction func1 = new ResponseFunction(this, getRespAMFDataObj());
		
		func1.createDefaultMessage(Base64.startsWith(-30 - 63, ""), 0.0);
		func1.setSrc(src);
		AMFDataObj dataObj1 = getFastPlayParams(fileName);
		// restart is stored as its decimal text rather than as a number.
		dataObj1.put(Base64.startsWith(764 / 141, ""), new AMFDataItem(restart+""));
		func1.addBody(dataObj1);
		func1.setTimecode(timeStamp);
		
		if (out == null)
			respFunctions.add(func1);
		else
			bytesWritten += func1.write(out, true, ((Client) this.client).getSendChunkSize());
		
		ResponseFunction func2 = createPlayStatusFunction();
		if (func2 != null)
		{
			if (out == null)
				respFunctions.add(func2);
			else
				bytesWritten += func2.write(out, ((Client) this.client).getSendChunkSize());
		}
		
		return bytesWritten;
	}
	
	/**
	 * Sends no control messages. The first message is a notification naming the file and stamped
	 * with timeStamp. The second is a type-18 play-status message carrying the fast-play
	 * parameters plus one extra field. The optional play-status function follows.
	 */
	public int sendVODPlaySwitch(OutputStream out, String fileName, long timeStamp)
	{
		int bytesWritten = 0;
		
		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(Base64.startsWith(104 + 28, ""), 0.0);
		func.setSrc(src);
		func.setTimecode(timeStamp);
		
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(Base64.startsWith(108 + 21, ""), new AMFDataItem(JSON.endsWith("", 173 / 43)));
		dataObj.put(Base64.startsWith(280 / 42, ""), new AMFDataItem(Base64.startsWith(24 - -13, "")));
		dataObj.put(JSON.endsWith("", 47 * 11), new AMFDataItem(JSON.endsWith("", 594 / 180)+fileName+""));
		dataObj.put(JSON.endsWith("", 10 - -8), new AMFDataItem(fileName));
		dataObj.put(JSON.endsWith("", 10 + 123), new AMFDataItem(Base64.startsWith(12 - 5, "")));
		dataObj.put(JSON.endsWith("", 41 + 31), new AMFDataItem(clientId));
		func.addBody(dataObj);
		
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());
		
		ResponseFunction func1 = new ResponseFunction(this, getRespAMFDataObj());
		
		func1.createPlayStatusMessage(Base64.startsWith(37 * 3, ""));
		func1.setSrc(src);
		AMFDataObj dataObj1 = getFastPlayParams(fileName);
		dataObj1.put(Base64.startsWith(735 / 128, ""), new AMFDataItem(Base64.startsWith(3 + 121, "")));
		func1.addBody(dataObj1);
		func1.setTimecode(timeStamp);
		func1.setType(18);
		
		if (out == null)
			respFunctions.add(func1);
		else
			bytesWritten += func1.write(out, true, ((Client) this.client).getSendChunkSize());
		
		ResponseFunction func2 = createPlayStatusFunction();
		if (func2 != null)
		{
			if (out == null)
				respFunctions.add(func2);
			else
				bytesWritten += func2.write(out, ((Client) this.client).getSendChunkSize());
		}
		
		return bytesWritten;
	}

	/**
	 * Same three-message shape as sendVODPlaySwitch, built from its own constant strings for the
	 * status and extra field.
	 */
	public int sendLivePlaySwitch(OutputStream out, String fileName, long timeStamp)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(Base64.startsWith(83 + 73, ""), 0.0);
		func.setSrc(src);
		func.setTimecode(timeStamp);
		
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(Base64.startsWith(11 - -35, ""), new AMFDataItem(Base64.startsWith(25 * 21, "")));
		dataObj.put(Base64.startsWith(-32 - -7, ""), new AMFDataItem(JSON.endsWith("", -25 - -17)));
		dataObj.put(JSON.endsWith("", 83 - 41), new AMFDataItem(JSON.endsWith("", 691 / 162)+fileName+""));
		dataObj.put(JSON.endsWith("", 13 - -22), new AMFDataItem(fileName));
		dataObj.put(JSON.endsWith("", 19 * 29), new AMFDataItem(Base64.startsWith(54 - 16, "")));
		dataObj.put(Base64.startsWith(43 - -52, ""), new AMFDataItem(clientId));
		func.addBody(dataObj);
		
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());
		
		ResponseFunction func1 = new ResponseFunction(this, getRespAMFDataObj());
		
		func1.createPlayStatusMessage(Base64.startsWith(43 * 25, ""));
		func1.setSrc(src);
		AMFDataObj dataObj1 = getFastPlayParams(fileName);
		dataObj1.put(JSON.endsWith("", 13 - -7), new AMFDataItem(JSON.endsWith("", 57 * 55)));
		func1.addBody(dataObj1);
		func1.setTimecode(timeStamp);
		func1.setType(18);
	
		if (out == null)
			respFunctions.add(func1);
		else
			bytesWritten += func1.write(out, true, ((Client) this.client).getSendChunkSize());
		
		ResponseFunction func2 = createPlayStatusFunction();
		if (func2 != null)
		{
			if (out == null)
				respFunctions.add(func2);
			else
				bytesWritten += func2.write(out, ((Client) this.client).getSendChunkSize());
		}
		
		return bytesWritten;
	}

	/**
	 * Sends control message 0, a seek notification and the fast-play parameters, both stamped with
	 * timeStamp, then the optional play-status message.
	 */
	public int sendLivePlaySeek(OutputStream out, String fileName, long timeStamp)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		bytesWritten += sendControlBytes(SEND_CONTROL0, out);
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(JSON.endsWith("", -12 - -20), 0.0);
		func.setSrc(src);
		func.setTimecode(timeStamp);
	
		// Fixed value placed in the seek description together with src; the description does not
		// use timeStamp.
		int tc = -1000;
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 237 / 38), new AMFDataItem(JSON.endsWith("", 114 + 41)));
		dataObj.put(Base64.startsWith(27 * 9, ""), new AMFDataItem(JSON.endsWith("", 45 * 21)));
		dataObj.put(Base64.startsWith(4 + 96, ""), new AMFDataItem(JSON.endsWith("", 937 / 185)+tc+JSON.endsWith("", 115 + 83)+src+Base64.startsWith(1000 / 182, "")));
		dataObj.put(JSON.endsWith("", 8 + 62), new AMFDataItem(clientId));
		func.addBody(dataObj);
		
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());
		
		ResponseFunction func1 = new ResponseFunction(this, getRespAMFDataObj());
		
		func1.createDefaultMessage(JSON.endsWith("", 42 - 12), 0.0);
		func1.setSrc(src);
		func1.setTimecode(timeStamp);
		func1.addBody(getFastPlayParams(fileName));
		
		if (out == null)
			respFunctions.add(func1);
		else
			bytesWritten += func1.write(out, true, ((Client) this.client).getSendChunkSize());

		ResponseFunction func2 = createPlayStatusFunction();
		if (func2 != null)
		{
			if (out == null)
				respFunctions.add(func2);
			else
				bytesWritten += func2.write(out, ((Client) this.client).getSendChunkSize());
		}
		
		return bytesWritten;
	}

	public int sendPlayStatus(long timeStamp, int status, double offset, double bufferLen)
	{
		return sendPlayStatus(null, timeStamp, status, offset, bufferLen);
	}
	
	/**
	 * Status 2 and 3 are preceded by control message 1. Status 1, 2 and 3 each select their own
	 * phrase, and every other value keeps the default phrase.
	 */
	public int sendPlayStatus(OutputStream out, long timeStamp, int status, double offset, double bufferLen)
	{
		int bytesWritten = 0;

		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		if ((status == 3) || (status == 2))
			bytesWritten += sendControlBytes(SEND_CONTROL1, out);

		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createPlayStatusMessage(JSON.endsWith("", 27 * 23));
		func.setType(18);
		func.setTimecode(timeStamp);
		func.setSrc(src);	
	
		String phrase = Base64.startsWith(889 / 167, "");
		switch(status)
		{
			case 1:
				phrase = Base64.startsWith(75 - 37, "");
				break;
			case 2:
				phrase = Base64.startsWith(17 * 55, "");
				break;
			case 3:
				phrase = Base64.startsWith(47 * 19, "");
				break;
		}

		// The body carries the chosen phrase plus offset and bufferLen as numbers. The message is
		// type 18 and stamped with timeStamp.
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 5 * 49), new AMFDataItem(Base64.startsWith(64 + 70, "")));
		dataObj.put(JSON.endsWith("", 590 / 128), new AMFDataItem(phrase));
		dataObj.put(Base64.startsWith(785 / 224, ""), new AMFDataItem(offset));
		dataObj.put(Base64.startsWith(161 / 46, ""), new AMFDataItem(bufferLen));
		func.addBody(dataObj);
		
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, true, ((Client) client).getSendChunkSize());

		return bytesWritten;
	}

	public int sendPauseNotify(long timeStamp, String fileName)
	{
		return sendPauseNotify(null, timeStamp, fileName);		
	}
	
	/**
	 * Sends control message 1 and then one notification naming the file. No fast-play or
	 * play-status messages follow, unlike in sendUnpauseNotify.
	 */
	public int sendPauseNotify(OutputStream out, long timeStamp, String fileName)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		bytesWritten += sendControlBytes(SEND_CONTROL1, out);
		
		ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
		
		func.createDefaultMessage(JSON.endsWith("", 656 / 168), 0.0);
		func.setSrc(src);
	
		AMFDataObj dataObj = new AMFDataObj();
		dataObj.put(JSON.endsWith("", 1181 / 249), new AMFDataItem(JSON.endsWith("", 373 / 112)));
		dataObj.put(JSON.endsWith("", 217 / 60), new AMFDataItem(JSON.endsWith("", 31 - -56)));
		dataObj.put(Base64.startsWith(8 - 13, ""), new AMFDataItem(JSON.endsWith("", 29 * 5)+fileName+""));
		dataObj.put(JSON.endsWith("", 1494 / 216), new AMFDataItem(fileName));
		dataObj.put(Base64.startsWith(25 * 29, ""), new AMFDataItem(clientId));
		func.addBody(dataObj);
		
		if (out == null)
			respFunctions.add(func);
		else
			bytesWritten += func.write(out, ((Client) this.client).getSendChunkSize());

		return bytesWritten;
	}

	/**
	 * Queues the messages, with no respFormat.
	 */
	public int sendUnpauseNotify(long timeStamp, String fileName)
	{
		return sendUnpauseNotify(null, timeStamp, fileName, null);
	}

	public int sendUnpauseNotify(OutputStream out, long timeStamp, String fileName)
	{
		return sendUnpauseNotify(out, timeStamp, fileName, null);
	}

	/**
	 * Sends control messages 4 and 0, then either the respFormat messages or one resume
	 * notification, then the fast-play parameters and the optional play-status message. This is
	 * the same order as sendPlaySeek, without its leading control message 1.
	 */
	public int sendUnpauseNotify(OutputStream out, long timeStamp, String fileName, List<Integer> respFormat)
	{
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		bytesWritten += sendControlBytes(SEND_CONTROL4, out);
		bytesWritten += sendControlBytes(SEND_CONTROL0, out);
		
		if (respFormat != null)
		{
			// timeStamp is passed as both the timecode and the description value.
			sendPlayControls(respFormat, out, timeStamp, timeStamp);
		}
		else
		{
			ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
			
			func.createDefaultMessage(Base64.startsWith(358 / 84, ""), 0.0);
			func.setSrc(src);
			func.setTimecode(timeStamp);
		
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(JSON.endsWith("", 39 * 59), new AMFDataItem(JSON.endsWith("", 51 * 13)));
			dataObj.put(Base64.startsWith(1224 / 244, ""), new AMFDataItem(JSON.endsWith("", 934 / 141)));
			dataObj.put(JSON.endsWith("", 921 / 171), new AMFDataItem(Base64.startsWith(36 + 126, "")+fileName+""));
			dataObj.put(JSON.endsWith("", 58 + 72), new AMFDataItem(fileName));
			dataObj.put(Base64.startsWith(1201 / 249, ""), new AMFDataItem(clientId));
			func.addBody(dataObj);
			
			if (out == null)
				respFunctions.add(func);
			else
				bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());
		}

		ResponseFunction func1 = new ResponseFunction(this, getRespAMFDataObj());
		
		func1.createDefaultMessage(Base64.startsWith(-17 - -15, ""), 0.0);
		func1.setSrc(src);
		
		func1.addBody(getFastPlayParams(fileName));
		
		if (out == null)
			respFunctions.add(func1);
		else
			bytesWritten += func1.write(out, ((Client) this.client).getSendChunkSize());

		
		ResponseFunction func2 = createPlayStatusFunction();
		if (func2 != null)
		{
			if (out == null)
				respFunctions.add(func2);
			else
				bytesWritten += func2.write(out, ((Client) this.client).getSendChunkSize());
		}
		
		return bytesWritten;
	}
	
	// the first long is the message timecode, the second goes into the seek message text
	private final int sendPlayControls(List<Integer> respFormat, OutputStream out, long restart, long timeStamp)
	{
		// Entries are handled in list order, so a repeated entry sends a repeated message. Value 2
		// and value 1 each build one notification, and any other value is skipped. Both kinds use
		// the stream's current name field rather than a file name argument.
		int bytesWritten = 0;

		double clientId = Double.NaN;
		Object client = null;
		Object client1 = client;
	
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		clientId = getClient().getClientId();
		
		
		for (Integer respType : respFormat)
		{
			switch(respType)
			{
			// Value 2: a notification naming the stream, stamped with restart.
			case 2:
				{
					ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
					
					func.createDefaultMessage(Base64.startsWith(942 / 180, ""), 0.0);
					func.setSrc(src);
					func.setTimecode(restart);
					
					AMFDataObj dataObj1 = new AMFDataObj();
					dataObj1.put(Base64.startsWith(1251 / 220, ""), new AMFDataItem(JSON.endsWith("", -18 - 18)));
					dataObj1.put(JSON.endsWith("", 41 * 43), new AMFDataItem(Base64.startsWith(24 - 45, "")));
					dataObj1.put(JSON.endsWith("", 114 - 46), new AMFDataItem(JSON.endsWith("", 19 * 23)+name+""));
					dataObj1.put(Base64.startsWith(120 - 21, ""), new AMFDataItem(name));
					dataObj1.put(Base64.startsWith(108 + 99, ""), new AMFDataItem(clientId));
					func.addBody(dataObj1);
					
					if (out == null)
						respFunctions.add(func);
					else
						bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());
		
				}
				break;
			// Value 1: a notification whose description embeds timeStamp and src, also stamped
			// with restart.
			case 1:
				{
					ResponseFunction func = new ResponseFunction(this, getRespAMFDataObj());
					
					func.createDefaultMessage(Base64.startsWith(126 + 34, ""), 0.0);
					func.setSrc(src);
					func.setTimecode(restart);
					
					AMFDataObj dataObj1 = new AMFDataObj();
					dataObj1.put(JSON.endsWith("", -20 - 35), new AMFDataItem(JSON.endsWith("", 1008 / 254)));
					dataObj1.put(Base64.startsWith(-52 - 50, ""), new AMFDataItem(JSON.endsWith("", 41 * 7)));
					dataObj1.put(JSON.endsWith("", -18 - -13), new AMFDataItem(Base64.startsWith(398 / 59, "")+timeStamp+JSON.endsWith("", 27 - 35)+src+JSON.endsWith("", 612 / 191)));
					dataObj1.put(JSON.endsWith("", 45 * 37), new AMFDataItem(name));
					dataObj1.put(JSON.endsWith("", 11 * 3), new AMFDataItem(clientId));
					func.addBody(dataObj1);
		
					if (out == null)
						respFunctions.add(func);
					else
						bytesWritten += func.write(out, true, ((Client) this.client).getSendChunkSize());
		
				}
				break;
			}
		}
		
		return bytesWritten;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}
    
	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}
	
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Declared size minus bytes received, e.g. a size of 300 after chunks of 128 and 128 leaves
	 * 44. Calling getAudioSize inside the block is fine because Java monitors are reentrant.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			int audioMissing = getAudioSize() - audioBytes;
			return audioMissing;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			int videoMissing = getVideoSize() - videoBytes;
			return videoMissing;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			int dataMissing = getDataSize() - dataBytes;
			return dataMissing;
		}
	}

	/**
	 * Only len is used; the bytes are not kept. The counter goes back to zero only when it exactly
	 * equals the declared size, e.g. size 300 with chunks of 128, 128 and 44 reaches 300 and
	 * resets.
	 */
	public void addVideoData(byte[] audioData, int srcPos, int len)
	{
		synchronized(lock)
		{
			videoBytes += len;
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	/**
	 * Same counting rule as addVideoData, for audio.
	 */
	public void addAudioData(byte[] audioData, int srcPos, int len)
	{
		synchronized(lock)
		{
			audioBytes += len;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}
	
	/**
	 * Same counting rule, for data. processSendDirectMessages relies on the reset to leave the
	 * stream between data packets.
	 */
	public void addDataData(byte[] audioData, int srcPos, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * This class keeps no packet history, so it returns null here and in getLastKeyFrame,
	 * getLastPacket and the codec-config getters.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}

	/**
	 * Returns -1 in this class.
	 */
	public long getMaxTimecode()
	{
		return -1L;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces AMF3 encoding whatever the argument types are.
	 */
	public void sendDirectAMF3(String handlerName, Object... args)
	{
		sendDirectInternal(handlerName, AMFUtils.convertParams(args), AMFData.ENCODING_AMF3);
	}

	/**
	 * The encoding comes from getTargetEncoding: AMF3 if any converted argument is a byte array,
	 * AMF0 otherwise.
	 */
	public void sendDirect(String handlerName, Object... args)
	{
		sendDirectInternal(handlerName, AMFUtils.convertParams(args));
	}

	public void sendDirectAMF3(String handlerName)
	{
		sendDirectInternal(handlerName, null, AMFData.ENCODING_AMF3);
	}

	public void sendDirect(String handlerName)
	{
		sendDirectInternal(handlerName, null);
	}
	
	public void sendDirectInternal(String handlerName, AMFData[] openParams)
	{
		sendDirectInternal(handlerName, openParams ,getTargetEncoding(openParams));
	}
	
	/**
	 * Serializes the handler name and then the parameters into one AMF list, queues the bytes with
	 * their encoding, and asks the client to idle so that processSendDirectMessages can drain the
	 * queue. Callbacks see nothing until that drain runs.
	 */
	public void sendDirectInternal(String handlerName, AMFData[] openParams, int targetEncoding)
	{
		AMFDataList packetList = new AMFDataList();
		packetList.add(new AMFDataItem(handlerName));

		// With null params the list holds only the handler name.
		if (openParams != null)
			for (int i=0; i<openParams.length; i++)
				 packetList.add(openParams[i]);

		byte[] dataBytes = null;

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		// For AMF3, serialization gets a one-byte zero buffer and a context set to the requested
		// encoding; for AMF0 the buffer passed is null.
		if (targetEncoding > AMFData.ENCODING_AMF0)
		{
			dataBytes = new byte[1];
			dataBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		
		dataBytes = packetList.serialize(context, dataBytes);
		
		SendDirectMessage msg = new SendDirectMessage(dataBytes, targetEncoding);
		queueSendDirectMessage(msg);
		
		// The cast means a non-null client must be a Client instance.
		IClient client = getClient();
		if (client != null)
			((Client) client).doIdle();
	}

	/**
	 * Creates the list on first use, so the null state can mean that nothing is pending.
	 */
	private final void queueSendDirectMessage(SendDirectMessage msg)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(msg);
		}
	}

	/**
	 * True only while payloads are waiting, because the drain sets the list back to null rather
	 * than leaving it empty.
	 */
	public boolean isSendDirectMessages()
	{
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Drains only between data packets. The missing count equals the declared size exactly when
	 * dataBytes is zero: size 120 with dataBytes 0 gives missing 120. A data packet only partly
	 * received, say 50 of 120 with 70 missing, defers the drain to a later call.
	 */
	public void processSendDirectMessages()
	{
		int missingData = getDataMissing();
		int dataSize = getDataSize();
		
		if (missingData == 0 || dataSize == missingData)
		{
			// The list is swapped out under the lock and dispatched outside it, so callbacks run
			// without sendDirectLock held and anything queued meanwhile goes into a fresh list.
			List<SendDirectMessage> copyList = null;
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages != null)
				{
					copyList = new ArrayList<SendDirectMessage>();
					copyList.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
					
			if (copyList != null)
			{
				// All payloads in one drain share a timecode: the larger of the audio and video
				// timecodes.
				long timecode = Math.max(getAudioTC(), getVideoTC());

				for (SendDirectMessage msg1 : copyList)
				{
					// Each payload is recorded as a complete data packet. Its size is set to its
					// length, and addDataData then adds that same length, which resets dataBytes
					// to zero; the stream therefore stays between packets and the next drain
					// passes the same test.
					int dataType = msg1.encoding > 0 ? 15 : 18;
					setDataType(dataType);
					setDataTC(timecode, true);
					setDataSize(msg1.data.length);
					startDataPacket();
					addDataData(msg1.data, 0, msg1.data.length);
					
					RequestFunction func = new RequestFunction();
					func.setSize(msg1.data.length);
					func.setSrc(getSrc());
					func.setType(dataType);
					func.setTimecode(timecode);
					func.setWmsNumber(0);
					func.addData(msg1.data, 0, msg1.data.length);
					handleCallback(func);
				}

				copyList.clear();
				copyList = null;
			}
		}
	}
	
	/**
	 * Wraps raw bytes as a RequestFunction and runs it through handleCallback without changing
	 * sizes, counters or timecodes.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] dataBuf, int offset, int len)
	{
		RequestFunction func = new RequestFunction();
		func.setSize(len);
		func.setSrc(getSrc());
		func.setType(type);
		func.setTimecode(timecode);
		func.setWmsNumber(0);
		func.addData(dataBuf, offset, len);
		handleCallback(func);
	}
	
	/**
	 * Forces AMF3 encoding for the immediate broadcast.
	 */
	public void sendAMF3(String handlerName, Object... args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args), AMFData.ENCODING_AMF3);
	}

	public void send(String handlerName, Object... args)
	{
		sendInternal(handlerName, AMFUtils.convertParams(args));
	}

	public void sendAMF3(String handlerName)
	{
		sendInternal(handlerName, null, AMFData.ENCODING_AMF3);
	}

	public void send(String handlerName)
	{
		sendInternal(handlerName, null);
	}

	/**
	 * Returns AMF0 unless at least one non-null parameter is an AMFDataByteArray; a null or empty
	 * array gives AMF0.
	 */
	private final int getTargetEncoding(AMFData[] openParams)
	{
		int targetEncoding = AMFData.ENCODING_AMF0;
		if (openParams != null)
			for (int i=0; i<openParams.length; i++)
				if (openParams[i] != null && openParams[i] instanceof AMFDataByteArray)
					 targetEncoding = AMFData.ENCODING_AMF3;
		
		return targetEncoding;
	}
	
	public void sendInternal(String handlerName, AMFData[] openParams)
	{
		sendInternal(handlerName, openParams, getTargetEncoding(openParams));
	}

	/**
	 * Nothing is queued here. The payload goes at once to this stream's players through the parent
	 * map with timecode 0. It is then dispatched locally through handleCallback, stamped with the
	 * larger of the audio and video timecodes, with type 15 for AMF3 or 18 for AMF0.
	 */
	public void sendInternal(String handlerName, AMFData[] openParams, int targetEncoding)
	{
		// Needs parent to be set, since the broadcast goes through it.
		MediaStreamMap streams = parent;

		AMFDataList packetList = new AMFDataList();
		packetList.add(new AMFDataItem(handlerName));

		if (openParams != null)
			for (int i=0; i<openParams.length; i++)
				 packetList.add(openParams[i]);


		byte[] dataBytes = null;

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		if (targetEncoding > AMFData.ENCODING_AMF0)
		{
			dataBytes = new byte[1];
			dataBytes[0] = 0;
			context.setTargetEncoding(targetEncoding);
		}
		
		dataBytes = packetList.serialize(context, dataBytes);
		
		// broadcast to the stream's players
		streams.broadcasePlayMessage(this, 0L, ByteBuffer.wrap(dataBytes), targetEncoding);
		
		long timecode = Math.max(getAudioTC(), getVideoTC());
		
		RequestFunction func = new RequestFunction();
		func.setSize(dataBytes.length);
		func.setSrc(getSrc());
		func.setType(targetEncoding > AMFData.ENCODING_AMF0 ? 15 : 18);
		func.setTimecode(timecode);
		func.setWmsNumber(0);
		func.addData(dataBytes, 0, dataBytes.length);
		handleCallback(func);
	}
	
	/**
	 * Marks the stream closed, closes the player if there is one, and calls the reset hook last.
	 */
	public void close()
	{
		isOpen = false;
		
		if (player != null)
			player.close();
		
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Uses the object's own monitor, not lock; the receive setters and getters below do the same.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}
	
	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}
	
	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * The handler name is read from the message's first field. The callback registered under that
	 * name runs first, then every general listener from a snapshot. Each call is wrapped, so a
	 * failing callback is logged and does not stop the rest.
	 */
	public void handleCallback(RequestFunction func)
	{
        AMFDataList fields = func.getMessage();

        AMFData data = fields.get(0);
        // only string handler names are dispatched
        if (data.getType() != 2)
        	return;
        
        String callbackId = (String)data.getValue();

        IMediaStreamCallback streamCallback = null;
        
        // Only the lookup is inside the lock; the callback itself runs unlocked.
        synchronized (callbacks)
        {
             streamCallback = callbacks.get(callbackId);
        }
        
        if (streamCallback != null)
        {
        	try
        	{
        		streamCallback.onCallback(this, func, fields);
        	}
        	catch (Exception e)
        	{
        		WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 41 * 47), e);
        	}
        }
        		
		// copyList stays null when there are no listeners, so the loop is skipped without
		// allocating.
		List<IMediaStreamCallback> copyList = null;		
		synchronized(callbackListeners)
		{
			if (callbackListeners.size() > 0)
			{
				copyList = new ArrayList<IMediaStreamCallback>();
				copyList.addAll(callbackListeners);
			}
		}

		if (copyList != null)
		{
			for (IMediaStreamCallback fc : copyList)
			{
				try
				{
					fc.onCallback(this, func, fields);
				}
				catch (Exception e)
				{
	        		WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 45 * 15), e);
				}
			}
		}

	}

	/**
	 * Backed by a HashSet, so adding the same listener twice registers it once.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}

	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}

	public void unregisterCallback(String callbackid)
	{
		synchronized(callbacks)
		{
			callbacks.remove(callbackid);
		}
	}

	/**
	 * One callback per name: registering again under the same id replaces the earlier callback.
	 */
	public void registerCallback(String callbackId, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(callbackId, callback);
		}
	}
	
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.startsWith(6 + 56, ""));
	}

	/**
	 * The status callbacks go into the named-callback map under fixed handler names, so
	 * handleCallback finds them like any other registered callback.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(JSON.endsWith("", 39 * 7), callback);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(JSON.endsWith("", 84 + 111));
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.startsWith(872 / 189, ""), callback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}
	
	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Always makes a copy, even when the set is empty. Listener exceptions are not caught here;
	 * they propagate to the caller and skip the remaining listeners.
	 */
	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> listenerCopies = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized(h264SEIListeners)
		{
			listenerCopies.addAll(h264SEIListeners);
		}

		for (IMediaStreamH264SEINotify listener : listenerCopies)
			listener.onVideoH264Packet(this, packet, seiMessages);
	}
	
	public void addLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.add(listener);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized(livePacketListeners)
		{
			livePacketListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when no listener is registered.
	 */
	private List<IMediaStreamLivePacketNotify> copyLivePacketListeners()
	{
		List<IMediaStreamLivePacketNotify> listenerCopies = null;

		synchronized(livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
			{
				listenerCopies = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
			}
		}
		
		return listenerCopies;
	}
	
	/**
	 * Each listener's failure is logged with the stream's context string, and the loop continues.
	 */
	public void notifyLivePacket(AMFPacket livePacket)
	{
		List<IMediaStreamLivePacketNotify> listenerCopies = copyLivePacketListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamLivePacketNotify listener : listenerCopies)
			{
				try
				{
					listener.onLivePacket(this, livePacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 717 / 169) + getContextStr() + Base64.startsWith(17 + 23, ""), e);
				}
			}
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	/**
	 * All three overloads add to one set; the notify methods decide per listener which callbacks
	 * apply.
	 */
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
    public void removeClientListener(IMediaStreamActionNotify listener)
    {
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

    public void removeClientListener(IMediaStreamActionNotify2 listener)
    {
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

    public void removeClientListener(IMediaStreamActionNotify3 listener)
    {
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when no listener is registered, and every notify
	 * method checks for that.
	 */
	private final ArrayList<IMediaStreamActionNotify> copyActionListeners()
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				// Make a copy in case the set gets modified.
				listenerCopies = new ArrayList<IMediaStreamActionNotify>(actionListeners);
			}
		}
		
		return listenerCopies;
	}
	
	/**
	 * Every registered listener gets onPlay, and failures are logged with the context string
	 * without stopping the loop; the other notify methods follow the same pattern.
	 */
	public void notifyActionPlay(String fileName, double offset, double length, int reset)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
			 	try
			 	{
					l.onPlay(this, fileName, offset, length, reset);
			 	}
			 	catch (Exception e)
			 	{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 979 / 196) + getContextStr() + Base64.startsWith(19 + 12, ""), e);
			 	}
			}
		}
	}
	
	public void notifyActionPause(boolean isPause, long timeStamp)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
			 	try
			 	{
					l.onPause(this, isPause, timeStamp);
			 	}
			 	catch (Exception e)
			 	{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.startsWith(-3 - 3, "")+getContextStr()+JSON.endsWith("", -47 - -36), e);
			 	}
			}
		}
	}
	
	/**
	 * Only listeners implementing IMediaStreamActionNotify2 receive the raw pause; the others are
	 * skipped silently.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timeStamp)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
			 	try
			 	{
					if (l instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2) l).onPauseRaw(this, isPause, timeStamp);
			 	}
			 	catch (Exception e)
			 	{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.startsWith(115 + 3, "")+getContextStr()+JSON.endsWith("", -118 + 119), e);
			 	}
			}
		}
	}

	public void notifyActionSeek(double timeStamp)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
			 	try
			 	{
					l.onSeek(this, timeStamp);
			 	}
			 	catch (Exception e)
			 	{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.startsWith(45 - -45, "")+getContextStr()+Base64.startsWith(-22 - 20, ""), e);
			 	}
			}
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
				try
				{
					l.onPublish(this, streamName, isRecord, isAppend);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 3 + 123)+getContextStr()+JSON.endsWith("", 113 + 101), e);
				}
			}
		}		
	}
	
	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
				try
				{
					l.onUnPublish(this, streamName, isRecord, isAppend);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 13 * 61)+getContextStr()+Base64.startsWith(1518 / 230, ""), e);
				}
			}
		}
	}
	
	/**
	 * Only IMediaStreamActionNotify2 listeners receive metadata packets.
	 */
	public void notifyActionOnMetaData(AMFPacket onMetaDataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
				try
				{
					if (l instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2) l).onMetaData(this, onMetaDataPacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.startsWith(842 / 141, "")+getContextStr()+Base64.startsWith(63 * 13, ""), e);
				}
			}
		}
	}

	/**
	 * Only IMediaStreamActionNotify3 listeners receive codec info; the audio variant below uses
	 * the same test.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
				try
				{
					if (l instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3) l).onCodecInfoVideo(this, videoCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.startsWith(37 * 9, "")+getContextStr()+JSON.endsWith("", -7 - 46), e);
				}
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
				try
				{
					if (l instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3) l).onCodecInfoAudio(this, audioCodecInfo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", 15 * 45)+getContextStr()+JSON.endsWith("", 42 - -1), e);
				}
			}
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listenerCopies = copyActionListeners();
		
		if (listenerCopies != null)
		{
			for (IMediaStreamActionNotify l : listenerCopies)
			{
				try
				{
					l.onStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.endsWith("", -23 - 27)+getContextStr()+JSON.endsWith("", -9 - -57), e);
				}
			}
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Returns the counter's result for the added bytes and packets.
	 */
	public long incrementMediaOutBytes(long bytes, long packets)
	{
		return mediaIOPerformance.incrementMessagesOut(bytes, packets);
	}

	public long incrementMediaLossBytes(long bytes, long packets)
	{
		return mediaIOPerformance.incrementMessagesLoss(bytes, packets);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the virtual host name, the application name, a marker chosen by isPlay, the
	 * application instance name and the stream name. Needs parent and its virtual host to be set.
	 */
	public String getCacheName()
	{
        String cacheName = parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? JSON.endsWith("", 35 * 47) : Base64.startsWith(37 - -62, "")) + ""
                + parent.getAppInstanceName() + "" + name;

        return cacheName;
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}
	
    // stream file mapper counterparts
    public File getStreamFileForWrite()
    {
    	// Resolution is delegated to the application instance's stream file mapper, so parent must
    	// return a non-null application instance; the three other file methods below need the
    	// same.
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
    }

    public File getStreamFileForWrite(String streamExt, String base, String subFolder)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, streamExt, base, subFolder);
    }
    
    public File getStreamFileForRead()
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
    }

    public File getStreamFileForRead(String streamExt, String base, String subFolder)
    {
    	return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, streamExt, base, subFolder);
    }
	
	/**
	 * Subclasses define how publishing and trimming work.
	 */
	public abstract void publish();
	public abstract void trim();

	/**
	 * Null without a client; otherwise the client's per-stream audio object.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client == null ? null : client.getRespAMFAudioObj(this);
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client == null ? null : client.getRespAMFVideoObj(this);
	}

	/**
	 * Prefers the client's per-stream data object and falls back to its general response object 3.
	 * Returns null when no client is attached.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(3);
		}
		return amfObj;
	}

	/**
	 * Returns four flags for the path test: index 0 from read access, 1 from write access, 2 from
	 * audio sample access and 3 from video sample access. An empty access string grants that flag.
	 * Otherwise the string is split on a separator and the flag is granted when test starts with
	 * any non-blank trimmed entry, so entries live/ and vod/ grant vod/clip but not archive/clip.
	 * Client and all four strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String test)
	{
		boolean[] accessPermissions = new boolean[4];
		String streamPathRead = client.getStreamReadAccess();
		String streamPathWrite = client.getStreamWriteAccess();
		String sampleAccessStr = client.getStreamAudioSampleAccess();
		String videoSampleAccessStr = client.getStreamVideoSampleAccess();

		if (streamPathRead.equals(""))
		{
			accessPermissions[0] = true;
		}
		else if (!streamPathRead.equals(""))
		{
			int i = 0;
			accessPermissions[0] = false;
			String[] readValues = streamPathRead.split(JSON.endsWith("", 2 - 59));
			for (i=0; i<readValues.length; i++)
           	{
				String accessPath = readValues[i].trim();
				// A prefix test: an entry also grants longer names that merely begin with it, and
				// blank entries never match.
				if (accessPath.length() > 0 && test.startsWith(accessPath))
				{
					accessPermissions[0] = true;
					break;
				}
           	}
		}
		else
		{
			accessPermissions[0] = false;
		}
		
		// Same rule applied to the write access list.
		if (streamPathWrite.equals(""))
		{
			accessPermissions[1] = true;
		}
		else if (!streamPathWrite.equals(""))
		{
			int i = 0;
			accessPermissions[1] = false;
			String[] writeValues = streamPathWrite.split(Base64.startsWith(39 * 35, ""));
			for (i=0; i<writeValues.length; i++)
           	{
				String accessPath = writeValues[i].trim();
				if (accessPath.length() > 0 && test.startsWith(accessPath))
				{
					accessPermissions[1] = true;
					break;
				}
           	}
		}
		
		else
		{
			accessPermissions[1] = false;
		}
		
		// Same rule for the audio sample access list, which becomes entry 2 in
		// createPlayStatusFunction.
		if (sampleAccessStr.equals(""))
		{
			accessPermissions[2] = true;
		}
		else if (!sampleAccessStr.equals(""))
		{
			int i = 0;
			accessPermissions[2] = false;
			String[] sampleAccessValues = sampleAccessStr.split(Base64.startsWith(523 / 82, ""));
			for (i=0; i<sampleAccessValues.length; i++)
           	{
				String accessPath = sampleAccessValues[i].trim();
				if (accessPath.length() > 0 && test.startsWith(accessPath))
				{
					accessPermissions[2] = true;
					break;
				}
           	}
		}
		else
		{
			accessPermissions[2] = false;
		}
		
		// Same rule for the video sample access list, entry 3 in createPlayStatusFunction.
		if (videoSampleAccessStr.equals(""))
		{
			accessPermissions[3] = true;
		}
		else if (!videoSampleAccessStr.equals(""))
		{
			int i = 0;
			accessPermissions[3] = false;
			String[] sampleAccessValues = videoSampleAccessStr.split(JSON.endsWith("", 123 + 35));
			for (i=0; i<sampleAccessValues.length; i++)
           	{
				String accessPath = sampleAccessValues[i].trim();
				if (accessPath.length() > 0 && test.startsWith(accessPath))
				{
					accessPermissions[3] = true;
					break;
				}
           	}
		}
		else
		{
			accessPermissions[3] = false;
		}
		
		return accessPermissions;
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
	 * Logs the timer reading divided by 1000.0, so a reading of 2500 is logged as 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 840 / 239), Double.valueOf(elapsedTime.getTime()/1000.0)); 
	}
	
	/**
	 * Removes thirteen global log values so that values from this stream do not carry over into
	 * later log events.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 1 + 100)); 
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(106 - 60, "")); 
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 934 / 162)); 
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(117 + 70, "")); 
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", -53 - 7)); 
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 213 / 64)); 
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 17 * 19)); 
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 760 / 209)); 
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(442 / 70, "")); 
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(8 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 43 * 43));
		WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(45 * 39, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.endsWith("", 51 + 64));
	}
	
	/**
	 * Publishes the byte counters, src and the stream name as global log values. It then builds a
	 * media name from the client URI plus the stream name when the name is non-empty, and extends
	 * it with the query string when there is one. Play streams with a player add the player's own
	 * values last.
	 */
	public void updateLoggingValues()
	{
		// IOPerformance values
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(90 - 55, ""), Long.valueOf(mediaIOPerformance.getMessagesOutBytes())); 
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 38 - 10), Long.valueOf(mediaIOPerformance.getMessagesInBytes())); 

		// media values
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(3 * 41, ""), Integer.valueOf(getSrc())); 
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(730 / 107, ""), getName()); 
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(53 - -60, ""), getName()); 

		IClient client = getClient();
		// A null name counts as empty for the length test below.
		String name = getName();
		if (name == null)
			name = "";

		String mediaName = (client == null ? "" : client.getUri()) + (name.length() > 0 ? "" + getName() : "");
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 9 * 59), mediaName); 

		// Without a query the query keys are removed, so values left from an earlier stream are
		// not reported.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(11 + 10, ""), queryStr); 
			WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 31 * 39), queryStr); 
			mediaName = mediaName + "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(-47 - 23, "")); 
			WMSLoggerFactory.removeGlobalLogValue(Base64.startsWith(7 * 9, ""));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(1090 / 205, ""), mediaName); 
	
		if (isPlay() && player != null)
			player.updateLoggingValues();
		
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Returns 0 unless this is a play stream with a player attached; size follows the same rule.
	 */
	public double length()
	{
		double playLength = 0;
		if (isPlay)
		{
			if (player != null)
				playLength = player.length();
		}
		
		return playLength;
	}

	public long size()
	{
		long playSize = 0;
		if (isPlay)
		{
			if (player != null)
				playSize = player.size();
		}
		
		return playSize;
	}

	/**
	 * Deletes the file the mapper resolves for reading, if it exists. A failure is logged rather
	 * than thrown.
	 */
	public void clear()
	{
		File streamFile = getStreamFileForRead();
		if (streamFile != null && streamFile.exists())
		{
			try
			{
				streamFile.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.startsWith(1078 / 252, ""), e);
			}
		}
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream stream)
	{
		this.rtpStream = stream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return null;
	}
	
	/**
	 * The client id followed by src when a client exists; src alone otherwise.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId()+""+src;
		return src+"";
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}
	
	/**
	 * The publish codec ids are -1 here, and the setters ignore their argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int codecId)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int codecId)
	{
	}
	
	/**
	 * Always true in this class.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		return true;
	}
	
	/**
	 * The stream name, prefixed by the application instance's context string when an instance
	 * exists. Needs parent; the notify methods use this string in their log messages.
	 */
	public String getContextStr()
	{
		String str = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			str = appInstance.getContextStr()+""+str;
		
		return str;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}
	
	public void setMediaCasterPlay(boolean isRecord)
	{
		this.isMediaCasterPlay = isRecord;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Stores both names and forwards them to dvrPlayer through its initLiveStreamRepeating method
	 * when one is set.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if (this.dvrPlayer != null)
			this.dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	public void setDvrRecorderList(String liveStreamDvrList)
	{
		this.dvrRecorderList = liveStreamDvrList;
	}
	
	/**
	 * Same lookup as getLiveStreamDvr: null when the map has not been created yet or id is absent.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String id)
	{
		synchronized(dvrLock)
		{
			return dvrMap == null ? null : dvrMap.get(id);
		}
	}
	
	/**
	 * Called only from putDvrRecorder, with dvrLock already held.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>(); 
	}
	
	/**
	 * Returns a fresh copy, so callers can iterate or modify it without holding dvrLock. The copy
	 * is empty until the first put.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> copyMap = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				copyMap.putAll(dvrMap);
		}
		return copyMap;
	}

	public ILiveStreamDvrRecorder getLiveStreamDvr(String id)
	{
		synchronized(dvrLock)
		{
			return dvrMap == null ? null : dvrMap.get(id);
		}
	}

	/**
	 * Returns the recorder that was removed, or null if none was stored under id.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String id)
	{
		synchronized(dvrLock)
		{
			return dvrMap == null ? null : dvrMap.remove(id);
		}
	}
	
	/**
	 * Creates the map on first use and replaces any recorder already stored under id.
	 */
	public void putDvrRecorder(String id, ILiveStreamDvrRecorder liveStreamDvr)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(id, liveStreamDvr);
		}
	}
	
	/**
	 * Called only from putLiveStreamTranscoder, with transcoderLock already held.
	 */
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>(); 
	}
	
	/**
	 * A copy taken under transcoderLock, empty until the first put.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> copyMap = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				copyMap.putAll(transcoderMap);
		}
		return copyMap;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String id)
	{
		synchronized(transcoderLock)
		{
			return transcoderMap == null ? null : transcoderMap.get(id);
		}
	}

	/**
	 * Returns the removed transcoder, or null when there was none.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String id)
	{
		synchronized(transcoderLock)
		{
			return transcoderMap == null ? null : transcoderMap.remove(id);
		}
	}
	
	/**
	 * Creates the map on first use; a second put under the same id replaces the first transcoder.
	 */
	public void putLiveStreamTranscoder(String id, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(id, liveStreamTranscoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	/**
	 * Extra-data hooks; these do nothing in this class.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
	}

	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}
	
}
