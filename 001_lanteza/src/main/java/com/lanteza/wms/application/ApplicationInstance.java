/*
 * Holds the runtime state of one named instance of an application: its connected clients, RTP and
 * HTTP streamer sessions, publishers, push-publish sessions, shared objects, stream map, media
 * casters, listener sets and the settings applied from its configuration. The package-private
 * constructor builds the stream and media caster maps, transcoder and DVR contexts, counters and
 * validators, copies timeouts from the vhost and then loads config; init must be called afterwards
 * to point the persistent shared objects at their storage directory and load them. Most session
 * collections and the running totals share the single read/write lock clientsLock, and readers
 * receive copies rather than the live lists. Each listener set is guarded by its own monitor and
 * copied before callbacks run, so a listener can add or remove listeners while being notified
 * without breaking the loop.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * Serves as its own default packetizer control, transcoder control, DVR recorder control and
 * stream-name alias provider: the matching fields start out as this and can be swapped through
 * their setters. Internal callers such as shutdownLiveStreamPacketizers and the internalResolve
 * methods go through those fields, so a replacement takes effect without changing callers.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The name of this ApplicationInstance
	 */
	private String													name								= "";

	/**
	 * Created in the constructor with this instance as owner; every method that touches streams
	 * assumes construction has finished.
	 */
	private MediaStreamMap											streams								= null;

	private IApplication											application							= null;

	/**
	 * Copied into each client by initClient at connect time, so a later setStreamType change
	 * affects only clients initialized after the change, not those already connected.
	 */
	private String													streamType							= Base64.startsWith(57 * 57, "");

	/**
	 * Read in the constructor only after loadConfig has run, for the debug-timeout and
	 * FMLE-validation flags; values placed here later do not re-read those two flags.
	 */
	protected WMSProperties											properties							= new WMSProperties();		// General properties
	/**
	 * Supplies the stream map's name-group remove delay in the constructor, with the map's current
	 * delay as the fallback when the property is absent.
	 */
	protected WMSProperties											streamProperties					= new WMSProperties();		// Like general properties, but for Stream class
	protected WMSProperties											mediaCasterProperties				= new WMSProperties();
	protected WMSProperties											mediaReaderProperties				= new WMSProperties();
	protected WMSProperties											mediaWriterProperties				= new WMSProperties();
	protected WMSProperties											rtpProperties						= new WMSProperties();
	protected WMSProperties											liveStreamPacketizerProperties		= new WMSProperties();
	protected WMSProperties											transcoderProperties				= new WMSProperties();
	protected WMSProperties											httpStreamerProperties				= new WMSProperties();
	/**
	 * Returned by getManagerProperties, which is marked NoMBean, unlike the other property sets.
	 */
	protected WMSProperties											managerProperties					= new WMSProperties();

	// Whether the application accepts client connections.
	private boolean													acceptConnection					= true;

	/**
	 * An empty value makes getStreamStoragePath derive a default under the application path;
	 * setStreamStorageDir stores the expanded form and creates the directories.
	 */
	private String													streamStorageDir					= "";
	private String													rsoStorageDir						= "";
	private String													streamKeyDir						= "";

	/**
	 * Guarded by clientsLock; getClients, broadcastMsg and updateIOPerformance all copy it under
	 * the read lock before doing any work.
	 */
	private List<IClient>											clients								= new ArrayList<IClient>();
	/**
	 * Running total of clients, RTP sessions and HTTP sessions ever added; nothing in this class
	 * decrements it, so it only grows over the instance's lifetime.
	 */
	private int														clientCountTotal					= 0;
	/**
	 * Guards clients, clientCountTotal, rtpSessions, rtpSessionsByName, the three HTTP session
	 * views, publishers and lastTouchTime. It is exposed through getClientsLockObj so other code
	 * can take the same lock.
	 */
	private WMSReadWriteLock 										clientsLock							= new WMSReentrantReadWriteLock();

	/**
	 * Non-persistent store; shutdownClient removes a departing client from this and from the
	 * persistent store.
	 */
	private ISharedObjects											sharedObjects						= new SharedObjects(false);
	/**
	 * Persistent store; its storage directory is set and its contents loaded only in init, not in
	 * the constructor.
	 */
	private ISharedObjects											persistentSharedObjects				= new SharedObjects(true);

	/**
	 * Each listener set below is guarded by synchronizing on the set itself; notify methods copy
	 * the set under that monitor and call listeners outside it.
	 */
	private Set<IClientNotify>										clientListeners						= new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify>									rtpListeners						= new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify>									httpListeners						= new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify>										moduleListeners						= new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify>							mediaWriterListeners				= new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify>							pushPublishSessionListeners			= new HashSet<IPushPublishSessionNotify>();

	/**
	 * Aggregate counter that all clients and sessions add into, both during updateIOPerformance
	 * and when each one is removed, so bytes from departed connections stay in the total.
	 */
	private IOPerformanceCounter									ioPerformance						= new IOPerformanceCounter();
	/**
	 * Eight per-type counters. From the code: slot 0 takes clients, 1 RTP sessions, 2, 3 and 4
	 * HTTP sessions of protocols 1, 0 and 2, and slot 6 receives HTTP protocol 4 sessions when
	 * they are removed.
	 */
	private IOPerformanceCounter[]									ioPerformanceCounters				= new IOPerformanceCounter[8];
	/**
	 * Snapshot from the previous addIOPerformance(countTotal) call; null until the first call.
	 */
	private IOPerformanceCounter									lastIoPerformance					= null;
	/**
	 * Per-type snapshots for addIOPerformance(type, countTotal); each slot is null until that type
	 * is first used.
	 */
	private IOPerformanceCounter[]									lastIoPerformanceCounters			= new IOPerformanceCounter[8];

	/**
	 * Connection events from this counter are forwarded by ConnectionNotifier into
	 * connectionCounters by connection type; its validator is installed only after loadConfig in
	 * the constructor.
	 */
	private ConnectionCounter										connectionCounter					= new ConnectionCounter();
	/**
	 * Twenty counters whose ids equal their index, all sharing licenseValidator; getLicenseCounter
	 * returns null for ids of 20 and above.
	 */
	private LicenseCounter[]										licenseCounters						= new LicenseCounter[20];
	private LicenseValidator										licenseValidator					= new LicenseValidator(this);

	/**
	 * Indexed by ConnectionHolder.getConnectionType(); a type outside 0..7 makes
	 * ConnectionNotifier throw ArrayIndexOutOfBoundsException.
	 */
	private ConnectionCounterSimple[]								connectionCounters					= new ConnectionCounterSimple[8];
	private ConnectionValidator										connectionValidator					= new ConnectionValidator(this);

	private ElapsedTimer											uptimeTimer							= new ElapsedTimer();

	/**
	 * Set to the current time whenever a client, RTP session or HTTP session is removed, and can
	 * also be set directly.
	 */
	private long													clientRemoveTime					= 0;

	/**
	 * Kept in step with playStreamNames under the playStreamsByName monitor: this maps a play name
	 * to its streams, the other maps each stream back to its single name.
	 */
	private Map<String, List<IMediaStream>>							playStreamsByName					= new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String>								playStreamNames						= new HashMap<IMediaStream, String>();

	private MediaCasterStreamMap									mediaCasterStreams					= null;
	private Set<IMediaCasterNotify>									mediaCasterListeners				= new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify>							mediaReaderListeners				= new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify>					liveStreamPacketizerListeners		= new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify>						liveStreamTranscoderListeners		= new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions											modFunctions						= new ModuleFunctions();
	private ModuleList												moduleList							= new ModuleList();

	/**
	 * When the application has a vhost, the constructor overwrites applicationTimeout,
	 * pingTimeout, validationFrequency, maxPendingWriteBytes, maxSetBufferTime and
	 * rtpIdleFrequency with the vhost's values. These literals are used only without a vhost;
	 * maxPendingReadBytes keeps 512*1024 = 524288 bytes unless its setter is called.
	 */
	private int														applicationTimeout					= 6000;
	private int														pingTimeout							= 12000;
	private int														validationFrequency					= 8000;
	private int 													maxPendingWriteBytes				= 0;
	private int 													maxPendingReadBytes					= 512*1024;
	private int														maxSetBufferTime					= 0; // allow any value

	private String													repeaterOriginUrl					= null;
	private String													repeaterQueryString					= null;

	/**
	 * Null means no list; parseAllowDomains never stores an empty array, it leaves null when no
	 * non-blank entries remain.
	 */
	private String[]												allowDomains						= null;

	/**
	 * initClient pushes this into a client only when it is greater than zero, so 0 behaves like -1
	 * and leaves the client's own setting.
	 */
	private int 													clientIdleFrequency					= -1; // -1 = server default
	private int 													rtpIdleFrequency					= -1; // -1 = server default

	private String													streamVideoSampleAccess				= "";
	private String													streamAudioSampleAccess				= "";
	private String													streamReadAccess					= "";
	private String													streamWriteAccess					= "";
	private String													sharedObjectReadAccess				= "";
	private String													sharedObjectWriteAccess				= "";

	/**
	 * Fallback for both RTP publish and RTP play authentication whenever the specific method below
	 * is null.
	 */
	private String													defaultAuthMethod					= JSON.endsWith("", 41 - 63);
	private String													rtpPublishAuthMethod				= null;
	private String													rtpPlayAuthMethod					= null;
	private int														rtpAvSyncMethod						= 1;
	private int														rtpMaxRtcpWaitTime					= 10000;				// ms

	private int														rtspSessionTimeout					= 90000; 				// ms
	private int														rtspMaxPendingWriteBytes			= 0;

	/**
	 * Holds every RTP session; rtpSessionsByName holds only sessions registered for play with a
	 * non-null RTSP stream name.
	 */
	private List<RTPSession>										rtpSessions							= new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>>							rtpSessionsByName					= new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP sessions are kept in three views: all sessions, one list per protocol (7 slots), and
	 * per protocol a map from stream name to sessions. The constructor fills every array slot, so
	 * no slot is null afterwards.
	 */
	private List<IHTTPStreamerSession>								httpStreamerSessions				= new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[]							httpStreamerSessionsByProtocol		= new ArrayList[7];
	private Map<String, List<IHTTPStreamerSession>>[]				httpStreamerSessionsByProtocolAndName = new HashMap[7];

	/**
	 * Push-publish sessions are indexed by source stream and also listed flat; both structures are
	 * guarded only by pushPublishLock, not by clientsLock.
	 */
	private Map<IMediaStream, List<IPushPublishSession>>			pushPublishSessionsByStream			= new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession>								pushPublishSessions					= new ArrayList<IPushPublishSession>();
	private Object 													pushPublishLock = new Object();
	
	/**
	 * Guarded by clientsLock like the client list; getPublishers returns a copy.
	 */
	private List<Publisher>											publishers							= new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing parent levels createDirectoryPath will walk up; zero or less
	 * disables directory creation entirely.
	 */
	private int														maxStorageDirDepth					= 25;

	private IMediaStreamFileMapper									streamFileMapper					= new MediaStreamFileMapperBase();

	/**
	 * Raw configured string; setLiveStreamPacketizerList also splits it into
	 * liveStreamPackketizers names used by containsLiveStreamPacketizer.
	 */
	private String													liveStreamPacketizerList			= null;
	private String													liveStreamTranscoderList			= null;

	/**
	 * Parsed names, guarded by synchronizing on each list; order follows the configured string and
	 * duplicates are kept.
	 */
	private List<String>											liveStreamPacketizers				= new ArrayList<String>();
	private List<String>											liveStreamTranscoders				= new ArrayList<String>();

	private String													httpStreamerList					= null;
	private List<String>											httpStreamers						= new ArrayList<String>();


	/**
	 * Defaults to this, whose resolve methods read alias files through MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider							streamNameAliasProvider				= this;

	/**
	 * Cache of per-streamer contexts, filled lazily by getHTTPStreamerApplicationContext and
	 * guarded by synchronizing on the map.
	 */
	private Map<String, IHTTPStreamerApplicationContext>			httpStreamerContexts				= new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext					transcoderApplicationContext		= null;
	private DvrApplicationContext									dvrApplicationContext				= null;

	/**
	 * Null until a range is added; while null, isRTPIncomingDatagramPortValid rejects every port.
	 */
	private List<DatagramPortRange>									rtpDatagramPortRanges				= null;

	private ILiveStreamPacketizerControl							liveStreamPacketizerControl			= this;
	private ILiveStreamTranscoderControl							liveStreamTranscoderControl			= this;
	private IMediaCasterValidateMediaCaster							mediaCasterValidator				= null;

	/**
	 * Written by touch and read by getLastTouchTime under clientsLock; -1 means never touched.
	 */
	private long													lastTouchTime						= -1;
	private int														touchTimeout						= 5000;

	private String													rtspBindIpAddress					= null;
	private String													rtspConnectionIpAddress				= Base64.startsWith(-47 - 23, "");
	private String													rtspConnectionAddressType			= Base64.startsWith(49 * 55, "");
	private String													rtspOriginIpAddress					= Base64.startsWith(86 + 20, "");
	private String													rtspOriginAddressType				= Base64.startsWith(756 / 209, "");

	/**
	 * Copied into every client by initClient and re-read from properties in the constructor after
	 * loadConfig.
	 */
	private boolean													validateFmleConnections				= true;

	protected WMSProperties											dvrProperties						= new WMSProperties();		// DVR properties
	private ILiveStreamDvrRecorderControl							liveStreamDvrRecorderControl		= this;

	private String													dvrRecorderList						= null;
	private List<String>											dvrRecorders						= new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify>					dvrRecorderListeners				= new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify>						dvrStreamManagerListeners			= new HashSet<IDvrStreamManagerActionNotify>();
	
	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	private IMediaListProvider										mediaListProvider					= null; 

	// RTP/RTSP transport mode used by media casters
	private int 													mediacasterRtpRtspTransportMode		= 2; 

	/**
	 * Taken from properties in the constructor, keeping false when the property is absent.
	 */
	private boolean 												debugAppTimeout						= false;
	
	private String													vodTimedTextProviderList;
	/**
	 * Rebuilt by setVODTimedTextProviderList under its own monitor; getVODTimedTextProviderSet
	 * returns this list itself, not a copy.
	 */
	private ArrayList<String>										vodTimedTextProviders				= new ArrayList<String>();
	
	protected WMSProperties											timedTextProperties					= new WMSProperties();
	
	/**
	 * An empty list makes isMediaCacheSourceAllowed return false for every source name.
	 */
	private List<MediaCacheSourceFilter>                            mediaCacheFilters					= new ArrayList<MediaCacheSourceFilter>();

	private WMSProperties                                           streamRecorderProperties            = new WMSProperties();
	
	/**
	 * Sits between the license counters and the Application's own validator: it XORs the caller's
	 * key bytes in place with bytes of a value read from MediaStreamBase.sinfo, then delegates the
	 * validation unchanged.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance appInstance = null;

		public LicenseValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		/**
		 * The caller's array is modified in place, so the same array cannot be passed through this
		 * method twice and still hold its original content.
		 */
		@Override
		public boolean validateLicense(LicenseCounter counter, LicenseHolder key, byte[] obsLicenseKey)
		{
			// de-obfuscate the key before handing it to the application's validator
			byte[] licenseKey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 1226 / 184))).toByteArray();
			// The key byte index wraps with modulo and starts three bytes in: with a key of length
			// 4, byte 0 uses key[3], byte 1 uses key[0], byte 5 uses key[0] again.
			for(int i=0;i<obsLicenseKey.length;i++)
				obsLicenseKey[i] ^= licenseKey[(i+3)%licenseKey.length];
			// Requires the owning application to be an Application; any other IApplication makes
			// this cast throw ClassCastException.
			ILicenseValidator licenseValidator = ((Application)appInstance.application).getLicenseValidator();
			return licenseValidator.validateLicense(counter, key, obsLicenseKey);
		}
	}
	
	/**
	 * Same in-place XOR and delegation as LicenseValidator, but for connection validation and with
	 * a different entry of MediaStreamBase.sinfo.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance appInstance = null;

		public ConnectionValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder key, byte[] obsLicenseKey)
		{
			// de-obfuscate the key before handing it to the application's validator
			byte[] licenseKey = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 16 + 9))).toByteArray();
			for(int i=0;i<obsLicenseKey.length;i++)
				obsLicenseKey[i] ^= licenseKey[(i+3)%licenseKey.length];
			// Delegates to the Application's connection validator, which requires the same
			// concrete Application type as the license path.
			IConnectionValidator licenseValidator = ((Application)appInstance.application).getConnectionValidator();
			return licenseValidator.validateConnection(counter, key, obsLicenseKey);
		}
	}
	
	/**
	 * Forwards connection events to the per-type connection counters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Holds a reference to the owning instance, although the callbacks reach
		 * connectionCounters through the enclosing object.
		 */
		private ApplicationInstance appInstance = null;

		public ConnectionNotifier(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		/**
		 * Each event is routed to the simple counter chosen by the holder's connection type,
		 * passing timestamp and total along unchanged.
		 */
		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder key, Date timestamp, long totalConnections)
		{
			connectionCounters[key.getConnectionType()].incrementAccept(key, timestamp, totalConnections);
		}
		
		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder key, int returnCode, Date timestamp, long totalConnections)
		{
			connectionCounters[key.getConnectionType()].incrementReject(key, returnCode, timestamp, totalConnections);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder key, boolean accepted, Date timestamp, long totalConnections)
		{
			// The accepted flag is passed through so the per-type counter can tell disconnects of
			// accepted connections from those that were rejected.
			connectionCounters[key.getConnectionType()].decrement(key, accepted, timestamp, totalConnections);
		}
	}
	
	
	/**
	 * ApplicationInstance constructor
	 * 
	 * @param appName
	 * @param application
	 */
	ApplicationInstance(String appName, IApplication application)
	{
		// fixName replaces an empty name with a fixed default; a null name throws
		// NullPointerException there.
		this.name = ApplicationInstance.fixName(appName);

		this.application = application;
		// Both maps take this instance as owner, so they must be built before any method that
		// touches streams or media casters runs.
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);

		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// Registered before loadConfig and before any connection can arrive, so per-type counters
		// see every event from the start.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);
		
		// Fills all seven slots of both HTTP session arrays; later code indexes them after only a
		// range check and never checks a slot for null outside getProtocolUsage.
		for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceCounters and connectionCounters both have eight slots, so one loop fills
		// both.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Each license counter gets its own index as id and the shared validator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Vhost values overwrite the field defaults here, before loadConfig, so settings loaded
		// from the configuration can still override them.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maxPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maxSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}
		
		// Chooses a local file, a bootstrap URL or only an error log; see loadConfig.
		loadConfig();
		
		// Installed after config loading, so connection checks begin only once the instance is
		// configured.
		connectionCounter.setConnectionValidator(connectionValidator);
		
		// Both flags fall back to their current field values when the property is absent.
		debugAppTimeout = properties.getPropertyBoolean(Base64.startsWith(47 + 120, ""), debugAppTimeout);
		validateFmleConnections = properties.getPropertyBoolean(JSON.endsWith("", 50 - -38), validateFmleConnections);

        // Reads the delay with the stream map's current delay as default, so an absent property
        // leaves it unchanged.
        streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.endsWith("", 4 - -14),streams.getNameGroupRemoveDelayTime()));
        
		// Only when packetizers are configured, looks up the definition of this instance's stream
		// type in the vhost and logs a warning when that definition exists but a boolean property
		// on it (default false) is not set. Nothing else changes; the check is advisory.
		if(this.liveStreamPacketizers.size()>0)
		{
			String type = this.getStreamType();
			StreamItem streamDef = this.getVHost().getStreamTypes().getStreamDef(type);
			if(streamDef!=null && !streamDef.getProperties().getPropertyBoolean(JSON.endsWith("", 29 * 63),false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(84 + 10, "")+getContextStr()+Base64.startsWith(63 * 17, "")+type+Base64.startsWith(50 + 39, "")+liveStreamPacketizerList+JSON.endsWith("", 654 / 142));
		}
	}

	/**
	 * Method init - Initialize the ApplicationInstance
	 */
	public void init()
	{
		// Must run after construction: getRsoStoragePath may create directories, and only when the
		// application reports running.
		persistentSharedObjects.setStorageDir(this.getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's access and stream settings into the new client, adds it to the list
	 * and then tells client listeners; the listener call happens after the lock is released, so
	 * listeners may call getClients.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);

		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList); 
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList); 
		client.setValidateFMLEConnections(this.validateFmleConnections); 
		
		// Only positive values are pushed; -1 and 0 both leave the client's own idle frequency.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		// Write lock because both the list and the running total change together.
		clientsLock.writeLock().lock();

		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(54 - 17, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Tell listeners about the connection.
		notifyClientConnect(client);		
	}
	
	/**
	 * Compares the given key bytes with the expected de-obfuscated key and exits the process on a mismatch.
	 */
	private static void checkIntegrity(byte[] obsLicenseKey)
	{
		// Rebuilds an expected key from ModuleConnect's key array and two values from
		// MediaStreamBase.sinfo, compares it byte by byte with the argument, and at the first
		// mismatch logs an error and terminates the JVM with status 1. The argument must be at
		// least as long as ModuleConnect's array or indexing throws.
		byte[] intLicenseKey = new byte[ModuleConnect.obfuscationKey.length];
		System.arraycopy(ModuleConnect.obfuscationKey, 0, intLicenseKey, 0, ModuleConnect.obfuscationKey.length);
		BigInteger binfo0 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 51 - 33));
		BigInteger binfo1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("", 560 / 149));
		byte[] info0 = binfo0.toByteArray();
		byte[] info1 = binfo1.toByteArray();
		// Each expected byte is XORed with info0 at offset 11 and info1 at offset 8, both wrapped
		// by their lengths: with info0 of length 16, byte 0 uses info0[11] and byte 5 uses
		// info0[0].
		for(int i=0;i<ModuleConnect.obfuscationKey.length;i++)
		{
			intLicenseKey[i] = (byte) (intLicenseKey[i] ^ info0[(i+11)%info0.length]);
			intLicenseKey[i] = (byte) (intLicenseKey[i] ^ info1[(i+8)%info1.length]);
			if (obsLicenseKey[i] != intLicenseKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.startsWith(41 * 37, ""));
				// Ends the whole process, not just this instance; nothing after this point runs.
				System.exit(1);
			}
		}		
	}
	
	/**
	 * When a client disconnects this method will be called
	 * 
	 * @param client
	 *            IClient object
	 */
	@Override
	public void shutdownClient(IClient client)
	{
		// Each teardown step has its own try block so a failure in one is logged and the later
		// steps still run. Order: modules' onDisconnect, client listeners, shared objects, client
		// list, I/O totals, connection counter under the vhost application lock, the key check,
		// and finally the remove time.
		try
		{
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1439 / 229), ex);
		}
		
		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(104 + 19, ""), ex);
		}

		try
		{
			// Detaches the client from both shared object stores so neither keeps a reference to
			// it.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(15 * 59, ""), ex);
		}

		// The client is removed from the list only after modules and listeners were told, so they
		// can still find it during their callbacks.
		clientsLock.writeLock().lock();

		try
		{
			clients.remove(client);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(23 + 112, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Credits the client's I/O to the aggregate and to slot 0 before it disappears, so totals
		// keep its bytes; this requires the concrete Client type.
		try
		{
			((Client) client).addIOPerformance(ioPerformance);
			((Client) client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 209 / 60), ex);
		}

		try
		{
			// Builds a key by XORing ModuleConnect's key array with one sinfo value at offset 11,
			// the first of the two steps checkIntegrity applies, and passes it to the connection
			// counter's disconnect.
			byte[] obsLicenseKey = null;
			byte[] licenseKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(ModuleConnect.obfuscationKey, 0, licenseKey, 0, ModuleConnect.obfuscationKey.length);
			BigInteger binfo0 = (BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(83 - 10, ""));
			byte[] info0 = binfo0.toByteArray();
			for(int i=0;i<licenseKey.length;i++)
				licenseKey[i] = (byte) (licenseKey[i] ^ info0[(i+11)%info0.length]);
			obsLicenseKey = licenseKey;

			// Taken from the vhost, so the disconnect is serialized with other holders of that
			// lock such as disconnectAllClients.
			WMSReadWriteLock appLock = getVHost().getApplicationLock();
			appLock.writeLock().lock();
			
			try
			{
				connectionCounter.disconnect(((Client) client).getConnectionHolder(), obsLicenseKey);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(640 / 198, ""), ex);
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// Checks the same array after disconnect has had it; a mismatch ends the process.
			checkIntegrity(obsLicenseKey);

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 37 * 61), ex);
		}
		
		// Recorded even if earlier steps failed, since every step above catches its own
		// exceptions.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Under the vhost's application write lock, kills every client through the vhost, closes each
	 * RTP session's I/O session and shuts it down through the RTP context, then shuts down every
	 * HTTP session. It iterates copies, so removals caused by these calls do not disturb the
	 * loops.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			for(IClient client : this.getClients())
			{
				if (client == null)
					continue;
				try
				{
					// Kills by client id through the vhost rather than directly, letting the vhost
					// run its own removal path.
					vhost.killClient(client.getClientId());
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(63 * 49, "")+client.getClientId()+Base64.startsWith(31 * 51, ""), ex);
				}
			}
			
			RTPContext rtpContext = vhost.getRTPContext();
			for(RTPSession rtpSession : this.getRTPSessions())
			{
				try
				{
					if (rtpSession == null)
						continue;
					
					// The I/O session may be null, for example before it is attached; only then is
					// closing skipped, and the RTP context shutdown still runs.
					BaseIoSession ioSession = rtpSession.getIoSession();
					if (ioSession != null)
						ioSession.close();
					
					rtpContext.shutdownRTPSession(rtpSession);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 613 / 95), ex);
				}
			}
			
			for(IHTTPStreamerSession httpSession : this.getHTTPStreamerSessions())
			{
				if(httpSession==null)
					continue;
				try
				{
					httpSession.shutdown();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 60 - 22), ex);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(560 / 164, ""), ex);
		}
		finally
		{
			appLock.writeLock().unlock();
		}	
	}
	
	@Override
	public void shutdown(boolean immediate, boolean force)
	{
		// Shuts down media casters first, then removes DVR recorders, then runs modules' onAppStop
		// and onAppDestroy in that order, and finally tells module listeners that each module
		// unloaded.
		mediaCasterStreams.shutdown(true);
		
		shutdownDvrRecorders();
		
		ModuleFunctions modFunctions = this.getModFunctions();
		modFunctions.onAppStop(this);
		modFunctions.onAppDestroy(this);

		this.notifyModuleUnloadAll();
	}

	/**
	 * For each stream, splits the configured packetizer list, keeps names the packetizer control
	 * accepts, and removes the packetizer from the stream unless its definition is missing, is a
	 * repeater, or has a certain boolean property set.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		for(IMediaStream stream : this.streams.getStreams())
		{
			String streamName = stream.getName();
			String packetizerListStr = null;
			String[] packetizers = new HashMap<String, IClient>().keySet().toArray(new String[] {});
			packetizerListStr = liveStreamPacketizerList;
			// A null or empty list skips the stream; the list is read per stream, so all streams
			// see the same configuration.
			if (packetizerListStr == null || packetizerListStr.length() <= 0)
				continue;
			
			LiveStreamPacketizerList packetizerList = this.application.getVHost().getLiveStreamPacketizerList();
			packetizerListStr = packetizerListStr.replace("", "").replace("", "");
			packetizers = packetizerListStr.split(Base64.startsWith(39 * 21, "HhH"));
			for(int i=0;i<packetizers.length;i++)
			{
				String packetizerName = packetizers[i].trim();
				if (packetizerName.length() == 0)
					continue;
				// Goes through the control field, so a replacement control can keep a packetizer
				// alive for a particular stream.
				if (!this.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
					continue;
				
				LiveStreamPacketizerItem liveStreamPacketizer = packetizerList.getLiveStreamPacketizerDef(packetizerName);
				// Packetizers without a vhost definition are left alone, since the removal needs a
				// non-null definition.
				if (liveStreamPacketizer != null && (!liveStreamPacketizer.isRepeater() && !liveStreamPacketizer.getProperties().getPropertyBoolean(Base64.startsWith(115 - 23, ""),false)))
				streams.removeLiveStreamPacketizer(streamName, packetizerName);
			}
		}
	}

	
	/**
	 * Removes any DVR recorder from every stream currently in the stream map, by stream name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : this.streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * 
	 * @param appName
	 * @return fixed name
	 */
	public static String fixName(String appName)
	{
		// Only the empty string is replaced; any other name, including whitespace, is returned
		// unchanged.
		if (appName.length() == 0)
			return JSON.endsWith("", 16 + 66);

		return appName;
	}

	/**
	 * Uses the application's config file when it exists on disk; otherwise, when Bootstrap has a
	 * config URL, loads from that URL with the vhost name, a fixed value and the application name
	 * appended as encoded parameters; otherwise only logs an error with the path, leaving field
	 * defaults in place.
	 */
	private final void loadConfig()
	{
		String configPath = application.getConfigPath();
		if (new File(configPath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			// Each appended value is URL-encoded separately so names containing reserved
			// characters survive as single parameters.
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("", 63 - -53) + URLUtils.encodeValue(getVHost().getName()) + JSON.endsWith("", 38 + 98) + URLUtils.encodeValue(JSON.endsWith("", 12 - -10)) + Base64.startsWith(86 + 12, "") + URLUtils.encodeValue(getApplication().getName())));
		}
		else
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(-39 - -30, "") + configPath);
		}
	}
	
	/**
	 * Walks module names in the order the module list's key set yields them and sends a load
	 * notification for each.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> moduleNames = moduleList.getModuleItems().keySet();
		for (String moduleName : moduleNames)
		{
			ModuleItem item = moduleList.getModuleItem(moduleName);
			notifyModuleLoad(item);
		}
	}

	/**
	 * Mirrors notifyModuleLoadAll; shutdown calls this after the modules' destroy callbacks.
	 */
	public void notifyModuleUnloadAll()
	{
		Set<String> moduleNames = moduleList.getModuleItems().keySet();
		for (String moduleName : moduleNames)
		{
			ModuleItem item = moduleList.getModuleItem(moduleName);
			notifyModuleUnload(item);
		}
	}

	/**
	 * Method getApplication
	 * 
	 * @return Application
	 */
	@Override
	public IApplication getApplication()
	{
		return application;
	}

	/**
	 * Method getName
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String appName)
	{
		this.name = appName;
	}


	/**
	 * Method getStreams
	 * 
	 * 
	 * @return Stream Manager
	 */
	@Override
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Method getVHost
	 * 
	 * 
	 * @return VHost
	 */
	@Override
	public IVHost getVHost()
	{
		// Read through the application every time, so it reflects whatever vhost the application
		// currently reports.
		return application.getVHost();
	}

	/**
	 * Method getStreamStoragePath
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getStreamStoragePath()
	{
		// A configured directory is returned as is. Otherwise the path is the application path
		// plus a fixed subfolder; only while the application is running are that folder and a
		// child named after this instance created and the instance name appended, so a non-running
		// application gets the shorter path without the instance name.
		String rootpath = streamStorageDir;
		if (rootpath.length() == 0)
		{
			Object lock = null;
			rootpath = application.getApplicationPath() + File.separatorChar + Base64.startsWith(11 * 25, "");

			if (application.isRunning())
			{
				try
				{
					File testPath = new File(rootpath);
					// mkdir creates a single level and signals failure by returning false, so a
					// missing application path leaves the folder uncreated without reaching the
					// catch.
					if (!testPath.exists())
						testPath.mkdir();

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 41 * 15), ex);
				}

				// From here on the returned path is instance specific, so each instance gets its
				// own folder under the shared one.
				rootpath = rootpath + File.separatorChar + name;

				try
				{
					
					File testPath = new File(rootpath);
					if (!testPath.exists())
						testPath.mkdir();

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(66 + 51, ""), ex);
				}
			}
		}

		return rootpath;
	}

	/**
	 * Method getStreamKeyPath
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getStreamKeyPath()
	{
		// Same derivation as getStreamStoragePath with a different fixed subfolder: configured
		// value first, else a default path that gets created and extended with the instance name
		// only while the application runs.
		String rootpath = streamKeyDir;
		if (rootpath.length() == 0)
		{
			Object lock = null;
			rootpath = application.getApplicationPath() + File.separatorChar + JSON.endsWith("", 18 - -2);

			if (application.isRunning())
			{
				try
				{
					File testPath = new File(rootpath);
					if (!testPath.exists())
						testPath.mkdir();

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(7 + 52, ""), ex);
				}

				rootpath = rootpath + File.separatorChar + name;

				try
				{
					File testPath = new File(rootpath);
					if (!testPath.exists())
						testPath.mkdir();

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -50 - 19), ex);
				}
			}
		}

		return rootpath;
	}

	/**
	 * Method getRsoStoragePath
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getRsoStoragePath()
	{
		// Same derivation again with its own subfolder; init uses the result as the storage
		// directory for persistent shared objects.
		String rootpath = rsoStorageDir;
		if (rootpath.length() == 0)
		{
			Object lock = null;
			rootpath = application.getApplicationPath() + File.separatorChar + JSON.endsWith("", -44 - 54);

			if (application.isRunning())
			{
				try
				{
					File testPath = new File(rootpath);
					if (!testPath.exists())
						testPath.mkdir();

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 93 + 74), ex);
				}

				rootpath = rootpath + File.separatorChar + name;

				try
				{
					File testPath = new File(rootpath);
					if (!testPath.exists())
						testPath.mkdir();

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 24 + 61), ex);
				}
			}

		}

		return rootpath;

	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public @NoMBean WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	/**
	 * Method getStreamType
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Method setStreamType
	 * 
	 * @param streamType
	 *            String
	 */
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Report if the application current accepts client connections.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	/**
	 * Sets whether the application accepts client connections.
	 * 
	 * @param acceptConnection
	 *            boolean
	 */
	@Override
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@Override
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Method getClientCount
	 * 
	 * 
	 * @return int client count
	 */
	@Override
	public int getClientCount()
	{
		// Counts current list entries only; compare getClientCountTotal, which counts every
		// addition ever made.
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clients.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 762 / 240), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Method getClientCountTotal
	 * 
	 * 
	 * @return int total of client instances
	 */
	@Override
	public int getClientCountTotal()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = clientCountTotal;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(819 / 237, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	@Override
	public void incClientCountTotal()
	{
		// Raises the running total without adding anything to the client list.
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(31 * 43, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}
	
	/**
	 * Method getClients
	 * 
	 * 
	 * @return List of IClient objects
	 */
	@Override
	public List<IClient> getClients()
	{
		// Returns a new list each call; changes to it do not affect the instance, and clients
		// connecting afterwards are not in it.
		List<IClient> ret = new ArrayList<IClient>();

		clientsLock.readLock().lock();

		try
		{
			ret.addAll(clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 52 - 6), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	/**
	 * Not supported: logs a warning and returns null.
	 * 
	 * @param index
	 * 
	 * @return IClient
	 */
	@Override
	public IClient getClient(int index)
	{
		// Index lookup is not supported: this always logs a warning and returns null.
		IClient client = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 42 - 17));

		return client;
	}

	@Override
	public IClient getClientById(int id)
	{
		// Looks the id up across the vhost rather than in this instance's client list.
		return this.getVHost().getClient(id);
	}
	
	/**
	 * Method getSharedObjects
	 * 
	 * 
	 * @return ISharedObjects
	 */
	@Override
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * Method getSharedObjects
	 * 
	 * @param persistent return the persistent store
	 * 
	 * @return ISharedObjects
	 */
	@Override
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// True selects the persistent store, false the in-memory one; the no-argument overload
		// passes false.
		if (persistent)
			return persistentSharedObjects;
		return sharedObjects;
	}

	// ///////// Live Stream Packetizers

	@Override
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify liveStreamPacketizerListener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(liveStreamPacketizerListener);
		}
	}

	@Override
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify liveStreamPacketizerListener)
	{
		synchronized (liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(liveStreamPacketizerListener);
		}
	}

	@Override
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		// DVR stream managers are routed to DVR stream manager listeners instead, and packetizer
		// listeners are not told about them; the same split applies to destroy and init.
		if(liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
			return;
		}
		
		Object lock = null;
		ArrayList<ILiveStreamPacketizerActionNotify> listeners;
		synchronized (liveStreamPacketizerListeners)
		{
			// Copied under the monitor and called outside it; a listener that throws stops the
			// remaining listeners and the exception reaches the caller.
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify notify : listeners)
		{
			notify.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	@Override
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		Object lock = null;
		ArrayList<ILiveStreamPacketizerActionNotify> listeners;
		synchronized (liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify notify : listeners)
		{
			notify.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	@Override
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager) {
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}
		
		Object lock = null;
		ArrayList<ILiveStreamPacketizerActionNotify> listeners;
		synchronized (liveStreamPacketizerListeners)
		{
			listeners = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
		}
		for (ILiveStreamPacketizerActionNotify notify : listeners)
		{
			notify.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Method addLiveStreamTranscoderListener
	 * 
	 * @param liveStreamListener
	 */
	@Override
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify liveStreamListener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(liveStreamListener);
		}
	}

	/**
	 * Method removeLiveStreamTranscoderListener
	 * 
	 * @param liveStreamListener
	 */
	@Override
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify liveStreamListener)
	{
		synchronized (liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(liveStreamListener);
		}
	}

	/**
	 * Method notifyLiveStreamTranscoderCreate
	 * 
	 * @param liveStreamTranscoder
	 */
	@Override
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		// No per-listener try block here, so one failing transcoder listener prevents later ones
		// from being notified.
		Object lock = null;
		ArrayList<ILiveStreamTranscoderNotify> listeners;
		synchronized (liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for (ILiveStreamTranscoderNotify notify : listeners)
		{
			notify.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Method notifyLiveStreamTranscoderDestroy
	 * 
	 * @param liveStreamTranscoder
	 */
	@Override
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		Object lock = null;
		ArrayList<ILiveStreamTranscoderNotify> listeners;
		synchronized (liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for (ILiveStreamTranscoderNotify notify : listeners)
		{
			notify.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	/**
	 * Method notifyLiveStreamTranscoderInit
	 * 
	 * @param liveStreamTranscoder
	 */
	@Override
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		Object lock = null;
		ArrayList<ILiveStreamTranscoderNotify> listeners;
		synchronized (liveStreamTranscoderListeners)
		{
			listeners = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		for (ILiveStreamTranscoderNotify notify : listeners)
		{
			notify.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

	// ///////// Media Readers

	@Override
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	@Override
	public void removeMediaReaderListener(IMediaReaderActionNotify liveStreamListener)
	{
		synchronized (mediaReaderListeners)
		{
			mediaReaderListeners.remove(liveStreamListener);
		}
	}

	@Override
	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		// Media reader notifications do not catch listener exceptions, unlike the media caster
		// ones below.
		Object lock = null;
		ArrayList<IMediaReaderActionNotify> listeners;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : listeners)
		{
			notify.onMediaReaderCreate(mediaReader);
		}
	}

	@Override
	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		Object lock = null;
		ArrayList<IMediaReaderActionNotify> listeners;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : listeners)
		{
			notify.onMediaReaderInit(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		Object lock = null;
		ArrayList<IMediaReaderActionNotify> listeners;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : listeners)
		{
			notify.onMediaReaderOpen(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		Object lock = null;
		ArrayList<IMediaReaderActionNotify> listeners;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : listeners)
		{
			notify.onMediaReaderExtractMetaData(mediaReader, stream);
		}
	}

	@Override
	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		Object lock = null;
		ArrayList<IMediaReaderActionNotify> listeners;
		synchronized (mediaReaderListeners)
		{
			listeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		for (IMediaReaderActionNotify notify : listeners)
		{
			notify.onMediaReaderClose(mediaReader, stream);
		}
	}

	// ///////// Media casters

	@Override
	public void addMediaCasterListener(IMediaCasterNotify liveStreamListener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(liveStreamListener);
		}
	}

	/**
	 * Storing an IMediaCasterNotify2 in this set compiles only because it is a subtype of
	 * IMediaCasterNotify; it therefore receives the basic events too and is removed with the same
	 * remove method.
	 */
	@Override
	public void addMediaCasterListener(IMediaCasterNotify2 liveStreamListener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.add(liveStreamListener);
		}
	}

	@Override
	public void removeMediaCasterListener(IMediaCasterNotify liveStreamListener)
	{
		synchronized (mediaCasterListeners)
		{
			mediaCasterListeners.remove(liveStreamListener);
		}
	}

	/**
	 * Each listener call has its own try block, so a failing listener is logged and the rest are
	 * still notified.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				notify.onMediaCasterCreate(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 994 / 202), ex);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				notify.onMediaCasterDestroy(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(48 - -25, ""), ex);
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				notify.onRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 16 - 10), ex);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay mediaStreamPlay)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				notify.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -14 - -12), ex);
			}
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				notify.onSetSourceStream(mediaCaster, mediaStream);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 457 / 131), ex);
			}
		}
	}
	
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				// Connection and stream-state events reach only listeners that implement
				// IMediaCasterNotify2; plain IMediaCasterNotify listeners are skipped silently.
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(31 * 23, ""), ex);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(898 / 219, ""), ex);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(12 + 40, ""), ex);
			}
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(42 - -64, ""), ex);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		Object lock = null;
		ArrayList<IMediaCasterNotify> listeners;
		synchronized (mediaCasterListeners)
		{
			listeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		for (IMediaCasterNotify notify : listeners)
		{
			try
			{
				if(notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 736 / 225), ex);
			}
		}
	}

	@Override
	public void addClientListener(IClientNotify notify)
	{
		synchronized (clientListeners)
		{
			clientListeners.add(notify);
		}
	}

	@Override
	public void removeClientListener(IClientNotify notify)
	{
		synchronized (clientListeners)
		{
			clientListeners.remove(notify);
		}
	}

	// ///////// RTSP session listeners
	@Override
	public void addRTPListener(IRTPSessionNotify rtspListener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.add(rtspListener);
		}
	}

	@Override
	public void removeRTPListener(IRTPSessionNotify rtspListener)
	{
		synchronized (rtpListeners)
		{
			rtpListeners.remove(rtspListener);
		}
	}

	/**
	 * RTP listeners are called without a per-listener try, so an exception ends the loop and
	 * propagates.
	 */
	@Override
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		Object lock = null;
		ArrayList<IRTPSessionNotify> listeners;
		synchronized (rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		for (IRTPSessionNotify notify : listeners)
		{
			notify.onRTPSessionCreate(rtpSession);
		}
	}

	@Override
	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		Object lock = null;
		ArrayList<IRTPSessionNotify> listeners;
		synchronized (rtpListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}
		for (IRTPSessionNotify notify : listeners)
		{
			notify.onRTPSessionDestroy(rtpSession);
		}
	}

	@Override
	public void addHTTPListener(IHTTPSessionNotify notify)
	{
		synchronized (httpListeners)
		{
			httpListeners.add(notify);
		}
	}

	@Override
	public void removeHTTPListener(IHTTPSessionNotify notify)
	{
		synchronized (httpListeners)
		{
			httpListeners.remove(notify);
		}
	}

	@Override
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		Object lock = null;
		ArrayList<IHTTPSessionNotify> listeners;
		synchronized (httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		for (IHTTPSessionNotify notify : listeners)
		{
			// Passes this instance along with the session, so one listener can serve several
			// instances.
			notify.notifyHTTPSessionCreate(this, httpSession);
		}
	}

	@Override
	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		Object lock = null;
		ArrayList<IHTTPSessionNotify> listeners;
		synchronized (httpListeners)
		{
			listeners = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}
		for (IHTTPSessionNotify notify : listeners)
		{
			notify.notifyHTTPSessionDestroy(this, httpSession);
		}
	}

	// ///////// Media writer notify
	@Override
	public void addMediaWriterListener(IMediaWriterActionNotify mediaWriterListener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.add(mediaWriterListener);
		}
	}

	@Override
	public void removeMediaWriterListener(IMediaWriterActionNotify mediaWriterListener)
	{
		synchronized (mediaWriterListeners)
		{
			mediaWriterListeners.remove(mediaWriterListener);
		}
	}

	@Override
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		Object lock = null;
		ArrayList<IMediaWriterActionNotify> listeners;
		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify notify : listeners)
		{
			// Runs every registered writer listener in registration-independent set order.
			notify.onWriteComplete(stream, file);
		}
	}
	
	@Override
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> flvMetaData)
	{
		Object lock = null;
		ArrayList<IMediaWriterActionNotify> listeners;
		synchronized (mediaWriterListeners)
		{
			listeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		for (IMediaWriterActionNotify notify : listeners)
		{
			notify.onFLVAddMetadata(stream, flvMetaData);
		}
	}

	@Override
	public void addModuleListener(IModuleNotify notify)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.add(notify);
		}
	}

	@Override
	public void removeModuleListener(IModuleNotify notify)
	{
		synchronized (moduleListeners)
		{
			moduleListeners.remove(notify);
		}
	}

	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		Object lock = null;
		ArrayList<IModuleNotify> listeners;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify notify : listeners)
		{
			// Module listeners are called outside the lock; a listener that adds a listener during
			// this call will first be notified on the next event.
			notify.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		Object lock = null;
		ArrayList<IModuleNotify> listeners;
		synchronized (moduleListeners)
		{
			listeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		for (IModuleNotify notify : listeners)
		{
			notify.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Broadcast to listeners that a client has connected.
	 * 
	 * @param client
	 */
	public void notifyClientConnect(IClient client)
	{
		Object lock = null;
		ArrayList<IClientNotify> listeners;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listeners)
		{
			// Called by initClient after the client is in the list and the lock is released.
			notify.onClientConnect(client);
		}
	}

	/**
	 * Broadcast to listeners that a client has disconnected.
	 * 
	 * @param client
	 */
	public void notifyClientDisconnect(IClient client)
	{
		Object lock = null;
		ArrayList<IClientNotify> listeners;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listeners)
		{
			notify.onClientDisconnect(client);
		}
	}

	/**
	 * Broadcast to listeners that a client has had connection accepted.
	 * 
	 * @param client
	 */
	public void notifyClientAccept(IClient client)
	{
		Object lock = null;
		ArrayList<IClientNotify> listeners;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listeners)
		{
			notify.onClientAccept(client);
		}
	}

	/**
	 * Broadcast to listeners that a client has had the connection rejected.
	 * 
	 * @param client
	 */
	public void notifyClientReject(IClient client)
	{
		Object lock = null;
		ArrayList<IClientNotify> listeners;
		synchronized (clientListeners)
		{
			listeners = new ArrayList<IClientNotify>(clientListeners);
		}
		for (IClientNotify notify : listeners)
		{
			notify.onClientReject(client);
		}
	}

	/**
	 * Method addMediaStreamListener
	 * 
	 * @param streamListener
	 */
	@Override
	public void addMediaStreamListener(IMediaStreamNotify streamListener)
	{
		// Stream listeners live in the stream map, not in a set held here.
		streams.addMediaStreamListener(streamListener);
	}

	/**
	 * Method removeMediaStreamListener
	 * 
	 * @param streamListener
	 */
	@Override
	public void removeMediaStreamListener(IMediaStreamNotify streamListener)
	{
		streams.removeMediaStreamListener(streamListener);
	}

	/**
	 * Method addSharedObjectListener
	 * 
	 * @param sharedObjectListener
	 * @param persistent
	 */
	@Override
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean persistent)
	{
		// The flag picks which store receives the listener; a listener added for one store is not
		// told about the other.
		if (persistent)
			persistentSharedObjects.addSharedObjectListener(sharedObjectListener);
		else
			sharedObjects.addSharedObjectListener(sharedObjectListener);
	}

	/**
	 * Method removeSharedObjectListener
	 * 
	 * @param sharedObjectListener
	 * @param persistent
	 */
	@Override
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean persistent)
	{
		if (persistent)
			persistentSharedObjects.removeSharedObjectListener(sharedObjectListener);
		else
			sharedObjects.removeSharedObjectListener(sharedObjectListener);
	}

	/**
	 * Method updateIOPerformance
	 * 
	 * 
	 * @return IOPerformance
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		// Copies clients, RTP sessions and HTTP sessions under the read lock, and only when each
		// list is non-empty, then lets each add its I/O into the aggregate outside the lock so
		// slow counters do not block writers. Returns the aggregate object itself, not a copy.
		List<IClient> clientsTotals = null;
		List<RTPSession> rtpSessionTotals = null;
		List<IHTTPStreamerSession> httpSessionTotals = null;
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				clientsTotals = new ArrayList<IClient>();
				clientsTotals.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				rtpSessionTotals = new ArrayList<RTPSession>();
				rtpSessionTotals.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				httpSessionTotals = new ArrayList<IHTTPStreamerSession>();
				httpSessionTotals.addAll(httpStreamerSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(95 - 79, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTotals != null)
		{
			for (IClient client : clientsTotals)
			{
				((Client) client).addIOPerformance(ioPerformance);
			}
		}

		if (httpSessionTotals != null)
		{
			for(IHTTPStreamerSession httpStreamSession : httpSessionTotals)
				httpStreamSession.addIOPerformance(ioPerformance);
		}
		
		if (rtpSessionTotals != null)
		{
			for (RTPSession rtpSession : rtpSessionTotals)
			{
				rtpSession.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Refreshes one per-type counter: type 0 gathers clients, type 1 RTP sessions, and types 2, 3
	 * and 4 gather HTTP sessions of protocols 1, 0 and 2. Other types in range gather nothing and
	 * return the counter unchanged; a type outside 0..7 throws at the array access before any lock
	 * is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int performanceType)
	{
		List<IClient> clientsTotals = null;
		List<RTPSession> rtpSessionTotals = null;
		List<IHTTPStreamerSession> httpSessionTotals = null;
		IOPerformanceCounter ioPerformance2 = ioPerformanceCounters[performanceType];
		clientsLock.readLock().lock();
		try
		{
			if (performanceType == 0 && clients.size() > 0)
			{
				clientsTotals = new ArrayList<IClient>();
				clientsTotals.addAll(clients);
			}
			if (performanceType == 1 && rtpSessions.size() > 0)
			{
				rtpSessionTotals = new ArrayList<RTPSession>();
				rtpSessionTotals.addAll(rtpSessions);
			}
			if (performanceType == 2 || performanceType == 3 || performanceType == 4)
			{
				// map the performance type to the HTTP session protocol
				int type = -1;
				// Example: performanceType 3 selects HTTP protocol 0, so only sessions in
				// httpStreamerSessionsByProtocol[0] add into ioPerformanceCounters[3].
				if (performanceType == 2)
					type = 1;
				else if (performanceType == 3)
					type = 0;
				else if (performanceType == 4)
					type = 2;
				if (type >= 0 && type < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[type].size() > 0)
				{
					httpSessionTotals = new ArrayList<IHTTPStreamerSession>();
					httpSessionTotals.addAll(httpStreamerSessionsByProtocol[type]);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(1 + 59, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (clientsTotals != null)
		{
			for (IClient client : clientsTotals)
			{
				((Client) client).addIOPerformance2(ioPerformance2);
			}
		}

		if (httpSessionTotals != null)
		{
			for (IHTTPStreamerSession httpSession : httpSessionTotals)
			{
				httpSession.addIOPerformance2(ioPerformance2);
			}
		}

		if (rtpSessionTotals != null)
		{
			for (RTPSession rtpSession : rtpSessionTotals)
			{
				rtpSession.addIOPerformance2(ioPerformance2);
			}
		}

		return ioPerformance2;
	}

	/**
	 * Refreshes the type's counter, clones it as a snapshot, passes that snapshot and the previous
	 * one (null on the first call) to countTotal.addDifference, then keeps the new snapshot for
	 * the next call. Returns the live counter, not the snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(int performanceType, IOPerformanceCounter countTotal)
	{
		updateIOPerformance(performanceType);
		IOPerformanceCounter currentCount = ioPerformanceCounters[performanceType].clone();
		countTotal.addDifference(currentCount, lastIoPerformanceCounters[performanceType]);
		lastIoPerformanceCounters[performanceType] = currentCount;
		return ioPerformanceCounters[performanceType];
	}

	/**
	 * Same snapshot and difference cycle as the per-type overload, applied to the aggregate
	 * counter and lastIoPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter countTotal)
	{
		updateIOPerformance();
		IOPerformanceCounter currentCount = ioPerformance.clone();
		countTotal.addDifference(currentCount, lastIoPerformance);
		lastIoPerformance = currentCount;
		return ioPerformance;
	}

	/**
	 * Method getIOPerformanceCounter
	 * 
	 * 
	 * @return IOPerformance
	 */
	@Override
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	@Override
	public IOPerformanceCounter getIOPerformanceCounter(int performanceType)
	{
		// Returns the counter as last updated; it does not refresh it, and a type outside 0..7
		// throws.
		return ioPerformanceCounters[performanceType];
	}

	public long getMessagesInCount()
	{
		// These rate and count getters read the aggregate as last updated and do not refresh it;
		// call updateIOPerformance first for current values.
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	@Override
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	@Override
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// Indexed by connection type like the notifier; a type outside 0..7 throws.
		return connectionCounters[connectionType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	/**
	 * Method getDateStarted
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getDateStarted()
	{
		// Both time getters read the same timer, created with this instance's fields.
		return uptimeTimer.getDateString();
	}

	/**
	 * Method getTimeRunning
	 * 
	 * 
	 * @return String
	 */
	@Override
	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	@Override
	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	/**
	 * Puts the running time in seconds into the global log values.
	 */
	public void updateLoggingDuration()
	{
		// Stores the timer's elapsed value divided by 1000.0 as a Double in the global log values,
		// overwriting any earlier value under the same key.
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(554 / 100, ""), new Double(uptimeTimer.getTime() / 1000.0));
	}

	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}

	/*
	 * Broadcast a message (without handlers) to a list of clients.
	 */
	@Override
	public void broadcastMsg(List<IClient> clientList, String handlerName)
	{
		// Passes a null parameter array, which the overload converts before sending.
		broadcastMsg(clientList, handlerName, (Object[]) null);
	}

	@Override
	public void broadcastMsg(List<IClient> clientList, String handlerName, Object... params)
	{
		// Converts the parameters once and sends the same AMF array to every client, with no
		// result handler; null entries are skipped and each entry must be the concrete Client
		// type.
		AMFData[] amfparams = AMFUtils.convertParams(params);
		for (IClient client1 : clientList)
		{
			Client client = (Client) client1;
			if (client == null)
				continue;

			client.callInternal(handlerName, null, amfparams);
		}
	}

	/**
	 * Broadcast a message (without handlers) to all clients.
	 * 
	 * @param handlerName
	 *            The handler name to broadcast.
	 */
	public void broadcastMsg(String handlerName)
	{
		broadcastMsg(handlerName, (Object[]) null);
	}

	/**
	 * Broadcast a message (without handlers) to all clients.
	 * 
	 * @param handlerName
	 *            The handler name to broadcast.
	 */
	@Override
	public void broadcastMsg(String handlerName, Object... params)
	{
		// Copies the client list under the read lock and sends outside it, so clients that
		// disconnect during the broadcast still get the call and new ones do not.
		AMFData[] amfparams = AMFUtils.convertParams(params);
		List<IClient> connectedClients = null;
		clientsLock.readLock().lock();
		try
		{
			connectedClients = new ArrayList<IClient>(clients);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(449 / 126, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (IClient client : connectedClients)
		{
			((Client) client).callInternal(handlerName, null, amfparams);
		}
	}

	@Override
	public void addPlayStreamByName(IMediaStream stream, String streamPlayName)
	{
		// Removes any earlier registration first, so a stream moves between names rather than
		// appearing under two. Example: stream S under "a" re-added as "b" leaves "a" without S
		// (and drops "a" if it is now empty) and puts S under "b".
		synchronized (playStreamsByName)
		{
			// Called while already holding the monitor; Java monitors are reentrant, so the nested
			// synchronized block does not deadlock.
			removePlayStreamByName(stream);

			playStreamNames.put(stream, streamPlayName);

			List<IMediaStream> names = playStreamsByName.get(streamPlayName);
			if (names != null)
			{
				names.add(stream);
			}
			else
			{
				names = new ArrayList<IMediaStream>();
				names.add(stream);
				playStreamsByName.put(streamPlayName, names);
			}
		}
	}

	/**
	 * Drops the name's entry once its last stream is removed, so getPlayStreamCountsByName never
	 * reports a zero count.
	 */
	@Override
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized (playStreamsByName)
		{
			String streamName = playStreamNames.get(stream);
			if (streamName != null)
			{
				playStreamNames.remove(stream);

				List<IMediaStream> names = playStreamsByName.get(streamName);
				if (names != null)
				{
					names.remove(stream);
					if (names.size() == 0)
					{
						playStreamsByName.remove(streamName);
					}
				}
			}
		}
	}

	@Override
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		// Builds a fresh map of counts under the monitor; it does not change as streams come and
		// go afterwards.
		Map<String, Integer> names = new HashMap<String, Integer>();

		synchronized (playStreamsByName)
		{
			for (String streamName : playStreamsByName.keySet())
			{
				names.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}

		return names;
	}

	@Override
	public int getPlayStreamCount(String streamExt)
	{
		int sidCount = 0;
		synchronized (playStreamsByName)
		{
			List<IMediaStream> sids = playStreamsByName.get(streamExt);
			if (sids != null)
			{
				sidCount = sids.size();
			}
		}

		return sidCount;
	}

	@Override
	public List<IMediaStream> getPlayStreamsByName(String streamExt)
	{
		synchronized (playStreamsByName)
		{
			// Returns a copy when the name is known and null, not an empty list, when it is not.
			List<IMediaStream> sids = playStreamsByName.get(streamExt);
			if (sids != null)
			{
				return new ArrayList<IMediaStream>(sids);
			}
		}

		return null;
	}

	@Override
	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Runs the media caster watchdog and the stream watchdog in separate try blocks, so a failure
	 * in the first does not skip the second.
	 */
	public void doWatchdog()
	{
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 47 * 15), ex);
		}

		try
		{
			streams.doWatchdog();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(520 / 169, ""), ex);
		}
	}

	/**
	 * Method getStreamCount
	 * 
	 * 
	 * @return int
	 */
	@Override
	public int getStreamCount()
	{
		return streams.getCount();
	}

	/**
	 * Method getModfunctions
	 * 
	 * 
	 * @return ModuleFunctions
	 */
	@Override
	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	/**
	 * Method getModuleList 
	 * 
	 * @return ModuleList
	 */
	@Override
	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Method getModuleInstance
	 * 
	 * @param moduleName 
	 * 
	 * @return module instance or null
	 */
	@Override
	public Object getModuleInstance(String moduleName)
	{
		Object instance = null;
		// Returns null both for an unknown module name and for a module item without an instance.
		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			instance = moduleItem.getInstance();
		return instance;
	}

	/**
	 * Method getPublishStreamIdByName
	 * 
	 * @param streamName 
	 * 
	 * @return id
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		// Returns -1 when no stream of that name exists, otherwise the stream's source id.
		int id = -1;

		IMediaStream stream = streams.getStream(streamName);
		if (stream != null)
			id = stream.getSrc();

		return id;
	}

	/**
	 * Method getApplicationTimeout
	 * 
	 * @return int
	 */
	@Override
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	/**
	 * Method setApplicationTimeout
	 * 
	 * @param applicationTimeout
	 *            int
	 */
	@Override
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	@Override
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	@Override
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/**
	 * Method getValidationFrequency
	 * 
	 * @return int
	 */
	@Override
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	/**
	 * Method setValidationFrequency
	 * 
	 * @param validationFrequency
	 *            int
	 */
	@Override
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}	
	
	@Override
	public int getMaximumPendingWriteBytes()
	{
		return this.maxPendingWriteBytes;
	}
	@Override
	public void setMaximumPendingWriteBytes(int maxPendingWriteBytes)
	{
		this.maxPendingWriteBytes = maxPendingWriteBytes;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		return this.maxSetBufferTime;
	}

	@Override
	public void setMaximumSetBufferTime(int maxSetBufferTime)
	{
		this.maxSetBufferTime = maxSetBufferTime;
	}

	/**
	 * Method getRepeaterOriginUrl
	 * 
	 * @return String
	 */
	@Override
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	/**
	 * Method setRepeaterOriginUrl
	 * 
	 * @param repeaterOriginUrl
	 *            String
	 */
	@Override
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Method getRepeaterQueryString
	 * 
	 * @return String
	 */
	@Override
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	/**
	 * Method setRepeaterQueryString
	 * 
	 * @param repeaterQueryString
	 *            String
	 */
	@Override
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	/**
	 * Method getAllowDomains
	 * 
	 * @return String[]
	 */
	@Override
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	/**
	 * Method setAllowDomains
	 * 
	 * @param allowDomains
	 *            String[]
	 */
	@Override
	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Method parseAllowDomains
	 * 
	 * @param allowDomainsStr
	 *            String
	 */
	@Override
	public void parseAllowDomains(String allowDomainsStr)
	{
		// Null clears the list. Otherwise splits the string, trims each part and drops blank
		// parts; for parts " a ", "" and " b " the result is ["a", "b"]. When nothing remains the
		// field stays null rather than an empty array.
		if (allowDomainsStr == null)
		{
			allowDomains = null;
			return;
		}

		allowDomains = null;
		List<String> domains = new ArrayList<String>();
		String[] parts = allowDomainsStr.split(JSON.endsWith("", 17 * 9));
		for (int i = 0; i < parts.length; i++)
		{
			String domain = parts[i].trim();
			if (domain.length() > 0)
			{
				domains.add(domain);
			}
		}

		if (domains.size() > 0)
		{
			allowDomains = domains.toArray(new String[] {});
		}
	}

	/**
	 * Method getClientIdleFrequency
	 * 
	 * @return int
	 */
	@Override
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	/**
	 * Method setClientIdleFrequency
	 * 
	 * @param clientIdleFrequency
	 *            int
	 */
	@Override
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Method decodeStorageDir 
	 * 
	 * @param origPath
	 * 
	 * @return String
	 */
	@Override
	public String decodeStorageDir(String origPath)
	{
		// Builds a variable map from the vhost name and home path (only when a vhost exists), the
		// application name and this instance's name, and expands those variables in the path
		// through SystemUtils.expandEnvironmentVariables.
		Map<String, String> env = new HashMap<String, String>();
		if (getVHost() != null)
		{
			env.put(JSON.endsWith("", 61 - 59), getVHost().getName());
			env.put(JSON.endsWith("", -31 - 58), getVHost().getHomePath());
		}

		env.put(Base64.startsWith(1042 / 233, ""), this.getApplication().getName());
		if (this != null)
			env.put(JSON.endsWith("", 23 + 69), this.getName());

		String newPath = SystemUtils.expandEnvironmentVariables(origPath, env);

		// Logs both the original and the expanded path at debug level, which helps trace why a
		// storage folder ended up where it did.
		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-46 + 127, "") + origPath + "" + newPath);
		return newPath;
	}
	
	/**
	 * Walks up from the target until an existing ancestor is found, collecting each missing
	 * component in front of the list, then creates them top-down. Example: with /a existing and
	 * target /a/b/c, the list becomes "/b", "/c" and mkdir runs on /a/b, then /a/b/c.
	 */
	private final void createDirectoryPath(String absolutePath)
	{
		if(maxStorageDirDepth<=0)
			return;
		
		ArrayList<String> dirList = new ArrayList<String>();
		absolutePath = absolutePath.replace("", "");
		File filePath1 = new File(absolutePath);
		WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(27 * 21, "") + filePath1);

		// Paths starting with a fixed prefix are left alone, and no directory is created for them.
		if(absolutePath.startsWith(JSON.endsWith("", 45 * 35)))
			return;
		
		int sepCount = 0;
		while(!filePath1.exists())
		{
			String parentPath = filePath1.getParent();
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 865 / 132) + parentPath);
			if(parentPath==null)
				break;
			
			// The component keeps its leading separator because the substring starts at the
			// parent's length, which is why plain concatenation below rebuilds a valid path.
			String name = filePath1.toString().substring(parentPath.length(), filePath1.toString().length());
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 12 - -31) + name);
			dirList.add(0, name);
			filePath1 = new File(parentPath);
			sepCount++;
			// Reaching the depth limit stops the walk; the check after the loop then returns
			// without creating anything, so a partial tree is never built.
			if(sepCount>=maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 1353 / 254) + maxStorageDirDepth + Base64.startsWith(53 * 5, "")+absolutePath);
				break;
			}
		}
		
		if(sepCount>=maxStorageDirDepth)
			return;
					
		String absPath = filePath1.getAbsolutePath();
		for(String p : dirList)
		{
			absPath += p;
			File filePath = new File(absPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", -34 - -33) + filePath);
				// mkdir returns false on failure rather than throwing, so the break in the catch
				// only runs on exceptions such as a security failure.
				filePath.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", -53 - -28) + absPath + Base64.startsWith(39 + 17, ""), ex);
				break;
			}
		}
	}

	/**
	 * Method getStreamStorageDir
	 * 
	 * @return String
	 */
	@Override
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Method setStreamStorageDir
	 * 
	 * @param streamStorageDir
	 *            String
	 */
	@Override
	public void setStreamStorageDir(String streamStorageDir)
	{
		// Stores the expanded path, not the raw one, and creates the directories immediately.
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createDirectoryPath(this.streamStorageDir);
	}

	/**
	 * Method getStreamKeyDir
	 * 
	 * @return String
	 */
	@Override
	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	/**
	 * Method setStreamKeyDir
	 * 
	 * @param streamKeyDir
	 *            String
	 */
	@Override
	public void setStreamKeyDir(String streamKeyDir)
	{
		// Same expansion and directory creation as the stream storage directory.
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createDirectoryPath(this.streamKeyDir);
	}

	/**
	 * Method getRsoStorageDir
	 * 
	 * @return String
	 */
	@Override
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	/**
	 * Method setRsoStorageDir
	 * 
	 * @param rsoStorageDir
	 *            String
	 */
	@Override
	public void setRsoStorageDir(String rsoStorageDir)
	{
		// Stores the expanded path; init passes the derived path for this directory to the
		// persistent shared objects.
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createDirectoryPath(this.rsoStorageDir);
	}

	/**
	 * Method getStreamVideoSampleAccess
	 * 
	 * @return String
	 */
	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	/**
	 * Method setStreamVideoSampleAccess
	 * 
	 * @param str
	 *            String
	 */
	@Override
	public void setStreamVideoSampleAccess(String str)
	{
		streamVideoSampleAccess = str;
	}

	/**
	 * Method getStreamAudioSampleAccess
	 * 
	 * @return String
	 */
	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	/**
	 * Method setStreamAudioSampleAccess
	 * 
	 * @param str
	 *            String
	 */
	@Override
	public void setStreamAudioSampleAccess(String str)
	{
		streamAudioSampleAccess = str;
	}

	/**
	 * Method getStreamReadAccess
	 * 
	 * @return String
	 */
	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	/**
	 * Method setStreamReadAccess
	 * 
	 * @param str
	 *            String
	 */
	@Override
	public void setStreamReadAccess(String str)
	{
		streamReadAccess = str;
	}

	/**
	 * Method setStreamWriteAccess
	 * 
	 * @param str
	 *            String
	 */
	@Override
	public void setStreamWriteAccess(String str)
	{
		streamWriteAccess = str;
	}

	/**
	 * Method getStreamWriteAccess
	 * 
	 * @return String
	 */
	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	/**
	 * Method getSharedObjectReadAccess
	 * 
	 * @return String
	 */
	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	/**
	 * Method setSharedObjectReadAccess
	 * 
	 * @param str
	 *            String
	 */
	@Override
	public void setSharedObjectReadAccess(String str)
	{
		sharedObjectReadAccess = str;
	}

	/**
	 * Method getSharedObjectWriteAccess
	 * 
	 * @return String
	 */
	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	/**
	 * Method setSharedObjectWriteAccess
	 * 
	 * @param str
	 *            String
	 */
	@Override
	public void setSharedObjectWriteAccess(String str)
	{
		sharedObjectWriteAccess = str;
	}

	/**
	 * Method getRTPPublishAuthenticationMethod
	 * 
	 * @return String
	 */
	@Override
	public String getRTPPublishAuthenticationMethod()
	{
		// Returns the publish-specific method when set, otherwise the default method.
		String ret = defaultAuthMethod;
		if (rtpPublishAuthMethod != null)
			ret = rtpPublishAuthMethod;

		return ret;
	}

	/**
	 * Method setRTPPublishAuthenticationMethod
	 * 
	 * @param rtpPublishAuthMethod
	 *            String
	 */
	@Override
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthMethod)
	{
		this.rtpPublishAuthMethod = rtpPublishAuthMethod;
	}

	/**
	 * Method getRTPPlayAuthenticationMethod
	 * 
	 * @return String
	 */
	@Override
	public String getRTPPlayAuthenticationMethod()
	{
		// Returns the play-specific method when set, otherwise the default method.
		String ret = defaultAuthMethod;
		if (rtpPlayAuthMethod != null)
			ret = rtpPlayAuthMethod;

		return ret;
	}

	/**
	 * Method setRTPPlayAuthenticationMethod
	 * 
	 * @param rtpPlayAuthMethod
	 *            String
	 */
	@Override
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthMethod)
	{
		this.rtpPlayAuthMethod = rtpPlayAuthMethod;
	}

	/**
	 * Method getRTPMaxRTCPWaitTime
	 * 
	 * @return int
	 */
	@Override
	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}

	/**
	 * Method setRTPMaxRTCPWaitTime
	 * 
	 * @param rtpMaxRtcpWaitTime
	 *            int
	 */
	@Override
	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
	{
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}

	/**
	 * Method getRTPAVSyncMethod
	 * 
	 * @return int
	 */
	@Override
	public int getRTPAVSyncMethod()
	{
		return rtpAvSyncMethod;
	}

	/**
	 * Method setRTPAVSyncMethod
	 * 
	 * @param rtpAvSyncMethod
	 *            int
	 */
	@Override
	public void setRTPAVSyncMethod(int rtpAvSyncMethod)
	{
		this.rtpAvSyncMethod = rtpAvSyncMethod;
	}

	/**
	 * Method getRTPSessions
	 * 
	 * @param streamName
	 * 
	 * @return List&lt;RTPSession&gt;
	 */
	@Override
	public List<RTPSession> getRTPSessions(String streamName)
	{
		// Only sessions registered through registerPlayRTPSession appear here; a copy is returned,
		// empty for unknown names.
		List<RTPSession> rtpSessionsOut = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
			if (rtpSessions != null)
				rtpSessionsOut.addAll(rtpSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(99 + 57, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return rtpSessionsOut;
	}
	
	@Override
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> ret = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();

		try
		{
			// Returns a copy of the flat list, which includes sessions never registered by name.
			ret.addAll(rtpSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -34 - -62), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	@Override
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> names = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			Iterator<String> nameIterator = rtpSessionsByName.keySet().iterator();
			while (nameIterator.hasNext())
			{
				String streamName = nameIterator.next();
				// Counts come from the by-name map, so unnamed sessions are not included.
				names.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(93 - 72, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return names;
	}

	@Override
	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
			if (rtpSessions != null)
				count = rtpSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(11 + 30, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	@Override
	public int getRTPSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(-40 - 27, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Adds to the flat list only, without indexing by name, and has no duplicate check; it always
	 * increments the running total.
	 */
	@Override
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(rtpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(47 * 43, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Indexes the session under its RTSP stream name when both exist, then adds it to the flat
	 * list if missing. The total is counted only in that last case, so registering a session
	 * already added by addRTPSession does not count it twice.
	 */
	@Override
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					// This local list shadows the field; the containment check after this block
					// uses the flat field list.
					List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
					if (rtpSessions == null)
					{
						rtpSessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, rtpSessions);
					}
					if (!rtpSessions.contains(rtpSession))
						rtpSessions.add(rtpSession);
				}
			}
			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				rtpSessions.add(rtpSession);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 488 / 84), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removeRTPSession(RTPSession rtpSession)
	{
		// Credits the session's I/O to the aggregate and slot 1 before taking the lock, so counter
		// work does not hold clientsLock.
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = rtpSession.getRTSPStream();
			if (rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessions = rtpSessionsByName.get(streamName);
					if (rtpSessions != null)
					{
						rtpSessions.remove(rtpSession);
						// Drops the name's entry once empty, so getRTPSessionCountsByName never
						// reports a zero.
						if (rtpSessions.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(rtpSession);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(516 / 105, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int type)
	{
		List<IHTTPStreamerSession> httpSessionsOut = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			// A protocol outside 0..6 yields an empty list rather than an exception.
			if (type >= 0 && type < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocol[type];
				httpSessionsOut.addAll(httpSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 857 / 126), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return httpSessionsOut;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> ret = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();

		try
		{
			ret.addAll(httpStreamerSessions);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1434 / 238), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int type, String streamName)
	{
		List<IHTTPStreamerSession> httpSessionsOut = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			// The bound comes from the by-protocol array while the lookup uses the
			// by-protocol-and-name array; both were created with seven slots.
			if (type >= 0 && type < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[type].get(streamName);
				if (httpSessions != null)
					httpSessionsOut.addAll(httpSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(37 * 45, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return httpSessionsOut;
	}

	@Override
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> httpSessionsOut = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			// Collects the name's sessions across all seven protocols into one list.
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (httpSessions != null)
					httpSessionsOut.addAll(httpSessions);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(45 + 23, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return httpSessionsOut;
	}

	@Override
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> names = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				Iterator<String> nameIterator = httpStreamerSessionsByProtocolAndName[protocol].keySet().iterator();
				while (nameIterator.hasNext())
				{
					String streamName = nameIterator.next();
					names.put(streamName, new Integer(httpStreamerSessionsByProtocolAndName[protocol].get(streamName).size()));
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 43 - 25), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return names;
	}

	@Override
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			// Sums the name's sessions across all protocols; sessions added with a null stream
			// name are never counted here.
			for(int i=0;i<httpStreamerSessionsByProtocolAndName.length;i++)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[i].get(streamName);
				if (httpSessions != null)
					count += httpSessions.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 948 / 149), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	@Override
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
				if (httpSessions != null)
					count = httpSessions.size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(13 + 58, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	@Override
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				count = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 31 * 59), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}
	
	@Override
	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", -32 + 41), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Adds to the flat list, the protocol list and the protocol-by-name map, each only when the
	 * session is not already there. The running total is incremented before these checks, even for
	 * a session already present; protocols outside 0..6 land only in the flat list.
	 */
	@Override
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			if (!httpStreamerSessions.contains(session))
				httpStreamerSessions.add(session);
			
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[protocol].contains(session))
					httpStreamerSessionsByProtocol[protocol].add(session);
				
				// The name is read at add time; removal looks it up again, so if the session's
				// name changes in between it stays in the old name's list.
				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (httpSessions == null)
					{
						httpSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[protocol].put(streamName, httpSessions);
					}
					if (!httpSessions.contains(session))
						httpSessions.add(session);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 11 * 33), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Credits I/O first: protocol 0 goes to slot 3, 1 to slot 2, 2 to slot 4 and 4 to slot 6,
	 * always plus the aggregate. Other protocols add only to the aggregate. Then removes the
	 * session from all three views under the write lock and drops empty name entries.
	 */
	@Override
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		try
		{
			session.addIOPerformance(ioPerformance);
			int protocol = session.getSessionProtocol();
			if (protocol == 0)
				session.addIOPerformance2(ioPerformanceCounters[3]);
			else if (protocol == 1)
				session.addIOPerformance2(ioPerformanceCounters[2]);
			else if (protocol == 2)
				session.addIOPerformance2(ioPerformanceCounters[4]);
			else if (protocol == 4)
				session.addIOPerformance2(ioPerformanceCounters[6]);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(7 * 43, ""), ex);
		}

		clientsLock.writeLock().lock();

		try
		{
			// Recorded before the removals so even a session that was never listed updates the
			// time.
			clientRemoveTime = System.currentTimeMillis();
			httpStreamerSessions.remove(session);
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(session);

				String streamName = session.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> httpSessions = httpStreamerSessionsByProtocolAndName[protocol].get(streamName);
					if (httpSessions != null)
					{
						httpSessions.remove(session);
						if (httpSessions.size() <= 0)
							httpStreamerSessionsByProtocolAndName[protocol].remove(streamName);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 30 + 113), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public List<Publisher> getPublishers()
	{
		List<Publisher> ret = new ArrayList<Publisher>();

		clientsLock.readLock().lock();

		try
		{
			// Returns a copy taken under clientsLock, which publishers share with clients and
			// sessions.
			ret.addAll(publishers);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(45 * 57, ""), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return ret;
	}
	
	@Override
	public int getPublisherCount()
	{
		int count=0;

		clientsLock.readLock().lock();

		try
		{
			count = publishers.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 1078 / 163), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	@Override
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			// No duplicate check; adding the same publisher twice lists it twice until it is
			// removed twice.
			publishers.add(publisher);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 340 / 100), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	@Override
	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(5 * 9, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

	}

	@Override
	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}
	
	@Override
	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	@Override
	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	@Override
	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	@Override
	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	@Override
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	@Override
	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}
	
	@Override
	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	@Override
	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}
	

	@Override
	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}

	@Override
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	@Override
	public void setMaxStorageDirDepth(int value)
	{
		maxStorageDirDepth = value;
	}
	
	@Override
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	@Override
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, then rebuilds the name list: splits, trims, skips blanks and keeps
	 * names in order, duplicates included. Names the vhost does not define are still added after a
	 * warning; null clears the list.
	 */
	@Override
	public void setLiveStreamPacketizerList(String streamsStr)
	{
		liveStreamPacketizerList = streamsStr;
		String[] streams = null;
		if (streamsStr != null)
		{
			streamsStr = streamsStr.replace("", "").replace("", "");
			streams = streamsStr.split(JSON.endsWith("", -26 - -20));
		}
		
		IVHost vhost = this.getVHost();
		LiveStreamPacketizerList packetizerList = null;
		if (vhost != null)
			packetizerList = vhost.getLiveStreamPacketizerList();

		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizers.clear();
			if (streams != null)
			{
				for (int i = 0; i < streams.length; i++)
				{
					String streamName = streams[i].trim();
					if (streamName.length() > 0)
					{
						// Without a vhost the check is skipped and every name is accepted
						// silently.
						if (packetizerList != null && !packetizerList.containsLiveStreamPacketizerDef(streamName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 1007 / 245)+this.getApplication().getName()+""+this.getName()+Base64.startsWith(6 + 63, "")+streamName);
						
						liveStreamPacketizers.add(streamName);
					}
				}
			}
		}
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing as the packetizer list, checked against the vhost's transcoder definitions.
	 */
	@Override
	public void setLiveStreamTranscoderList(String streamsStr)
	{
		liveStreamTranscoderList = streamsStr;
		String[] streams = null;
		if (streamsStr != null)
		{
			streamsStr = streamsStr.replace("", "").replace("", "");
			streams = streamsStr.split(Base64.startsWith(-65 - -51, ""));
		}

		IVHost vhost = this.getVHost();
		LiveStreamTranscoderList transcoderList = null;
		if (vhost != null)
			transcoderList = vhost.getLiveStreamTranscoderList();

		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.clear();
			if (streams != null)
			{
				for (int i = 0; i < streams.length; i++)
				{
					String streamName = streams[i].trim();
					if (streamName.length() > 0)
					{
						if (transcoderList != null && !transcoderList.containsLiveStreamTranscoderDef(streamName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 8 - -42)+this.getApplication().getName()+""+this.getName()+Base64.startsWith(512 / 163, "")+streamName);
						
						liveStreamTranscoders.add(streamName);
					}
				}
			}
		}
	}

	@Override
	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing again; the local variable shadows the field of the same name, so this validates
	 * against the vhost's streamer list.
	 */
	@Override
	public void setHTTPStreamerList(String streamsStr)
	{
		httpStreamerList = streamsStr;
		String[] streams = null;
		if (streamsStr != null)
		{
			streamsStr = streamsStr.replace("", "").replace("", "");
			streams = streamsStr.split(JSON.endsWith("", 15 * 17));
		}

		IVHost vhost = this.getVHost();
		HTTPStreamerList httpStreamerList = null;
		if (vhost != null)
			httpStreamerList = vhost.getHTTPStreamerList();

		synchronized(httpStreamers)
		{
			httpStreamers.clear();
			if (streams != null)
			{
				for (int i = 0; i < streams.length; i++)
				{
					String streamName = streams[i].trim();
					if (streamName.length() > 0)
					{
						if (httpStreamerList != null && !httpStreamerList.containsHTTPStreamerDef(streamName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 41 - -1)+this.getApplication().getName()+""+this.getName()+JSON.endsWith("", 853 / 154)+streamName);
						
						httpStreamers.add(streamName);
					}
				}
			}
		}
	}

	@Override
	public boolean containsHTTPStreamer (String streamName)
	{
		boolean ret = false;
		// Exact, case-sensitive match against the parsed names.
		synchronized(httpStreamers)
		{
			ret = httpStreamers.contains(streamName);
		}
		return ret;
	}
	
	@Override
	public boolean containsLiveStreamPacketizer (String streamName)
	{
		boolean ret = false;
		synchronized(liveStreamPacketizers)
		{
			ret = liveStreamPacketizers.contains(streamName);
		}
		return ret;
	}

	@Override
	public boolean containsDvrRecorder (String recorderName)
	{
		boolean ret = false;
		synchronized(dvrRecorders)
		{
			ret = dvrRecorders.contains(recorderName);
		}
		return ret;
	}

	@Override
	public boolean containsLiveStreamTranscoder (String transcoderName)
	{
		boolean ret = false;
		synchronized(liveStreamTranscoders)
		{
			ret = liveStreamTranscoders.contains(transcoderName);
		}
		return ret;
	}

	@Override
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}
	
	@Override
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the streamer name or, when create is true, builds one: needs
	 * a vhost, its streamer list, a definition for the name and a context class name. The class is
	 * loaded by name, created with its no-argument constructor and initialized with this instance
	 * and the definition. Failures return null and are not cached, so later calls retry.
	 */
	@Override
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamerName, boolean create)
	{
		Object lock = null;
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = null;

		// Creation happens inside the monitor, so two threads asking for the same streamer cannot
		// create two contexts.
		synchronized (this.httpStreamerContexts)
		{
			httpStreamerApplicationContext = this.httpStreamerContexts.get(streamerName);
			if (httpStreamerApplicationContext == null && create)
			{
				IVHost vhost =  this.getVHost();
				if(vhost==null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 911 / 246));
					return null;
				}
				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(51 - 24, ""));
					return null;
				}
				HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(streamerName);
				if (httpStreamerDef == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 466 / 129)+streamerName);
					return null;
				}
				String appClass = httpStreamerDef.getApplicationContextClass();
				if(appClass ==null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 69 + 88) + streamerName);
					return null;
				}
				try
				{
					Class<?> cls = Class.forName(appClass);
					if (cls != null)
					{
						httpStreamerApplicationContext = (IHTTPStreamerApplicationContext) cls.newInstance();
						httpStreamerApplicationContext.init(this, httpStreamerDef);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 62 + 53) + streamerName + JSON.endsWith("", -24 - 41));
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(422 / 110, "") + streamerName + " ", ex);
				}
				// Only a successfully created context is cached; one that failed during init is
				// logged and never stored.
				if (httpStreamerApplicationContext != null)
					this.httpStreamerContexts.put(streamerName, httpStreamerApplicationContext);
			}
		}
		
		return httpStreamerApplicationContext;
	}

	@Override
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		// Created lazily on the first range; nothing here synchronizes it, so ranges should be
		// added before ports are checked concurrently.
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	@Override
	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpDatagramPortRanges == null)
			rtpDatagramPortRanges = new ArrayList<DatagramPortRange>();
		rtpDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	@Override
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		// No configured ranges means every port is rejected, not accepted.
		if(rtpDatagramPortRanges==null)
			return false;
		// One range is checked directly; otherwise the first matching range decides.
		if(rtpDatagramPortRanges.size() == 1)
			return rtpDatagramPortRanges.get(0).isValid(port);
		
		boolean valid = false;
		for(DatagramPortRange portRange : rtpDatagramPortRanges)
		{
			if(portRange.isValid(port))
			{
				valid = true;
				break;
			}
		}
		
		return valid;
	}

	@Override
	public String readAppInstConfig(String filename)
	{
		// The path uses getStreamStoragePath, so it may create directories as a side effect when
		// no storage directory is configured.
		return Server.readXMLConfig(getStreamStoragePath() + "" + filename);
	}

	@Override
	public boolean writeAppInstConfig(String filename, String config)
	{
		return Server.writeXMLConfig(getStreamStoragePath() + "" + filename, config);
	}

	@Override
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream)
	{
		// Default control: every configured packetizer applies to every stream unless a
		// replacement control is set.
		return true;
	}

	@Override
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream)
	{
		// only allow transcoding on the primary live stream
		return (!stream.isTranscodeResult());
	}

	@Override
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	@Override
	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	@Override
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	@Override
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	@Override
	public boolean resetMediaCasterStream(String streamName)
	{
		// Uses the base stream extension when none is given.
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}
	
	/**
	 * For media-list content (type 2) parses the list, takes the first segment and collects unique
	 * names of type 9 renditions that are not audio-only, registering them as a name group; for
	 * other content the target is the extension joined to the name. Each target then has its media
	 * caster force-reset, or a log entry when none exists.
	 */
	@Override
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		boolean result = true;

		IApplicationInstance appInstance = this;
		try
		{

			List<String> restartStreams = new ArrayList<String>();

			// The content type comes from the vhost based on the extension.
			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if(contentType==2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList==null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(475 / 98, "")+appInstance.getContextStr()+JSON.endsWith("", 59 * 11));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if(mediaListSegment==null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(-62 - 58, "")+appInstance.getContextStr()+JSON.endsWith("", 96 + 46));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if(renditions.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(674 / 143, "")+appInstance.getContextStr()+Base64.startsWith(9 * 3, ""));
							}
							else
							{
								MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
								streamGroup.setName(streamName);
								streamGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly() && !restartStreams.contains(renditionName))
									{
										restartStreams.add(renditionName);
										streamGroup.add(renditionName);
									}
								}
								
								streams.addNameGroup(streamGroup);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 23 * 19)+appInstance.getContextStr()+Base64.startsWith(2 + 68, ""), ex);
				}
			}
			else
			{
				restartStreams.add(streamExt+""+streamName);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			result = true;
			for(String restartStream : restartStreams)
			{
				// Splits each target back into name and extension; only the name is used to find
				// the caster.
				String[] streamParts = ModuleUtils.decodeStreamExtension(restartStream, MediaStream.BASE_STREAM_EXT);
				String name = streamParts[0];
				String ext = streamParts[1];
				MediaCasterStreamItem mc = mediaCasterStreams.getMediaCaster(name);
				if (mc != null)
				{
					IMediaCaster mediaCaster = mc.getMediaCaster();
					mediaCaster.forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.startsWith(1585 / 235, "")+appInstance.getContextStr()+JSON.endsWith("", 78 - 35)+name);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.startsWith(-11 - 23, "")+appInstance.getContextStr()+JSON.endsWith("", 107 + 118)+name);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(67 + 16, "")+appInstance.getContextStr()+Base64.startsWith(-23 - -53, ""), ex);
		}
		return result;
	}

	/**
	 * Splits the extension from the name and delegates to the three-argument overload with those
	 * parts.
	 */
	@Override
	public boolean startMediaCasterStream(String streamName, String mediaCasterType)
	{
		String defaultExt = MediaStream.BASE_STREAM_EXT;
		String newExt = "";
		
		String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
		String name = streamParts[0];
		String ext = streamParts[1];
		
		boolean isQueryParam = (name.indexOf(Base64.startsWith(10 + 106, ""))>=0)?true:false;
		int index = name.indexOf("");
		if(!isQueryParam && index>=0)
		{
			newExt = name.substring(index+1);
			name = name.substring(0, index);
		}
		
		return startMediaCasterStream(name, ext, mediaCasterType);
	}
	
	/**
	 * Builds targets like resetMediaCasterStream, then requires the caster type to be defined in
	 * the vhost; otherwise logs and returns false. The result is true only if every start
	 * succeeds, and a failed start does not stop later ones. Example: three renditions with the
	 * second failing still attempts the third and returns false.
	 */
	@Override
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterType)
	{
		boolean result = false;

		IApplicationInstance appInstance = this;
		try
		{
			List<String> startStreams = new ArrayList<String>();

			int contentType = appInstance.getMediaReaderContentType(streamExt);
			if(contentType==2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if(mediaList==null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.startsWith(53 + 63, "")+appInstance.getContextStr()+JSON.endsWith("", 588 / 121));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if(mediaListSegment==null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 42 + 54)+appInstance.getContextStr()+JSON.endsWith("", 11 * 19));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSegment.getRenditions();
							if(renditions.size()<=0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 5 * 47)+appInstance.getContextStr()+Base64.startsWith(73 + 121, ""));
							}
							else
							{
								MediaStreamMapGroup streamGroup = new MediaStreamMapGroup();
								streamGroup.setName(streamName);
								streamGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									if(rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if(!startStreams.contains(renditionName))
										{
											startStreams.add(renditionName);
											streamGroup.add(renditionName);
										}
									}
								}
								
								streams.addNameGroup(streamGroup);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(16 - 30, "")+appInstance.getContextStr()+JSON.endsWith("", 609 / 149), ex);
				}
			}
			else
			{
				startStreams.add(streamExt+""+streamName);
			}
		
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) != null)
			{
				// Set before the loop so that an exception thrown partway leaves true unless an
				// earlier start already failed.
				result = true;
				try
				{
					for(String startStream : startStreams)
					{
						if (mediaCasterStreamManager.startStream(startStream, mediaCasterType))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.startsWith(3 * 11, "")+appInstance.getContextStr()+JSON.endsWith("", 13 + 69)+startStream);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -31 - -52)+appInstance.getContextStr()+JSON.endsWith("", -34 - 9)+startStream);
							result = false;
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("", 108 + 68)+appInstance.getContextStr()+Base64.startsWith(120 + 42, ""), ex);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -2 + 7)+appInstance.getContextStr()+JSON.endsWith("", 31 + 102)+mediaCasterType);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(102 + 120, "")+appInstance.getContextStr()+JSON.endsWith("", 57 * 45), ex);
		}
		return result;
	}

	@Override
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			// Reports the outcome only through the log; callers get no return value.
			MediaCasterStreamManager mediaCasterStreamManager = getMediaCasterStreams().getStreamManager();
			if (mediaCasterStreamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.startsWith(425 / 76, "")+streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 1 + 100)+streamName);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 85 + 9), ex);
		}
	}
	
	@Override
	public String getContextStr()
	{
		// Used as the context prefix in log messages throughout this class.
		return this.application.getName()+""+this.getName();
	}

	@Override
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	@Override
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	@Override
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	@Override
	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	@Override
	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	@Override
	public void touch()
	{
		// Write lock because the time is shared with getLastTouchTime, which reads under the read
		// lock.
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(-27 - -20, ""), ex);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	@Override
	public long getLastTouchTime()
	{
		long retTime = 0;
		clientsLock.readLock().lock();
		try
		{
			retTime = lastTouchTime;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 44 - -8), ex);
		}
		finally
		{
			clientsLock.readLock().unlock();				
		}
		return retTime;
	}
	
	@Override
	public int getApplicationInstanceTouchTimeout()
	{
		return touchTimeout;
	}

	@Override
	public void setApplicationInstanceTouchTimeout(int value)
	{
		touchTimeout = value;
	}
		
	@Override
	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	@Override
	public void setRTSPSessionTimeout(int value)
	{
		rtspSessionTimeout = value;		
	}
	
	@Override
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}
	@Override
	public void setRTSPMaximumPendingWriteBytes(int value)
	{
		rtspMaxPendingWriteBytes = value;
	}

	@Override
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	@Override
	public void setRTSPBindIpAddress(String value)
	{
		rtspBindIpAddress = value;		
	}
	
	@Override
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	@Override
	public void setRTSPConnectionIpAddress(String value)
	{
		rtspConnectionIpAddress = value;		
	}

	@Override
	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	@Override
	public void setRTSPConnectionAddressType(String value)
	{
		rtspConnectionAddressType = value;		
	}

	@Override
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	@Override
	public void setRTSPOriginIpAddress(String value)
	{
		rtspOriginIpAddress = value;		
	}

	@Override
	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	@Override
	public void setRTSPOriginAddressType(String value)
	{
		rtspOriginAddressType = value;		
	}

	// IMediaStreamNameAliasProvider
	@Override
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasName)
	{
		// Default alias resolution reads the alias file through MediaCasterUtils.
		return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasName);
	}

	@Override
	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName)
	{
		// Resolves through the configured provider, which defaults to this instance.
		return this.streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, IClient client)
	{
		// Providers implementing IMediaStreamNameAliasProvider2 get the client as context; plain
		// providers fall back to the two-argument call. The HTTP, RTP and packetizer overloads
		// below follow the same pattern.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, aliasName, client);
		
		return this.streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, IHTTPStreamerSession httpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, aliasName, httpSession);
		
		return this.streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, RTPSession rtpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, aliasName, rtpSession);
		
		return this.streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolvePlayAlias(String aliasName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolvePlayAlias(this, aliasName, liveStreamPacketizer);
		
		return this.streamNameAliasProvider.resolvePlayAlias(this, aliasName);
	}

	public String internalResolveStreamAlias(String aliasName)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}
	
	public String internalResolveStreamAlias(String aliasName, IMediaCaster mediaCaster)
	{
		// Media casters resolve stream aliases with the caster as context when the provider
		// supports it.
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2) this.streamNameAliasProvider).resolveStreamAlias(this, aliasName, mediaCaster);
		
		return this.streamNameAliasProvider.resolveStreamAlias(this, aliasName);
	}
	
	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFmleConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFmleConnections)
	{
		this.validateFmleConnections = validateFmleConnections;
	}
	/**
	 * Returns the LiveStreamTranscoderApplicationContext.
	 */
	@Override
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	@Override
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}

	@Override
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
	{
		// Default DVR control: every stream is recorded by every configured recorder unless a
		// replacement control is set.
		return true;
	}


	@Override
	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	@Override
	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl =  liveStreamDvrRecorderControl;
	}

	@Override
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing as the packetizer list, checked against the vhost's DVR recorder definitions.
	 */
	@Override
	public void setDvrRecorderList(String recordersStr)
	{
		dvrRecorderList = recordersStr;
		String[] recorders = null;
		if (recordersStr != null)
		{
			recordersStr = recordersStr.replace("", "").replace("", "");
			recorders = recordersStr.split(Base64.startsWith(90 + 109, ""));
		}
		
		IVHost vhost = this.getVHost();
		DvrRecorderList recorderList = null;
		if (vhost != null)
			recorderList = vhost.getDvrRecorderList();

		synchronized(dvrRecorders)
		{
			dvrRecorders.clear();
			if (recorders != null)
			{
				for (int i = 0; i < recorders.length; i++)
				{
					String recorderName = recorders[i].trim();
					if (recorderName.length() > 0)
					{
						if (recorderList != null && !recorderList.containsDvrRecorderDef(recorderName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", 74 + 48)+this.getApplication().getName()+""+this.getName()+Base64.startsWith(25 - 61, "")+recorderName);
						
						dvrRecorders.add(recorderName);
					}
				}
			}
		}		
	}


	@Override
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify dvrRecorderListener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.add(dvrRecorderListener);
		}			
	}


	@Override
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify dvrRecorderListener)
	{
		synchronized (dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(dvrRecorderListener);
		}			
	}


	@Override
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		Object lock = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : listeners)
		{
			// DVR recorder listeners are called outside the monitor and without per-listener
			// exception handling.
			notify.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}			
	}

	@Override
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		Object lock = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : listeners)
		{
			notify.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}			
	}

	@Override
	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		Object lock = null;
		ArrayList<ILiveStreamDvrRecorderActionNotify> listeners;
		synchronized (dvrRecorderListeners)
		{
			listeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		for (ILiveStreamDvrRecorderActionNotify notify : listeners)
		{
			notify.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}			
	}

	@Override
	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerListener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(dvrStreamManagerListener);
		}			
	}


	@Override
	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerListener)
	{
		synchronized (dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(dvrStreamManagerListener);
		}			
	}


	@Override
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName)
	{
		Object lock = null;
		ArrayList<IDvrStreamManagerActionNotify> listeners;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify notify : listeners)
		{
			notify.onDvrStreamManagerCreate(dvrStreamManager);
			if(notify instanceof IDvrStreamManagerActionNotify2)
				((IDvrStreamManagerActionNotify2)notify).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
		}			
	}

	@Override
	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		Object lock = null;
		ArrayList<IDvrStreamManagerActionNotify> listeners;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify notify : listeners)
		{
			notify.onDvrStreamManagerInit(dvrStreamManager);
		}			
	}


	@Override
	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		Object lock = null;
		ArrayList<IDvrStreamManagerActionNotify> listeners;
		synchronized (dvrStreamManagerListeners)
		{
			listeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		for (IDvrStreamManagerActionNotify notify : listeners)
		{
			notify.onDvrStreamManagerDestroy(dvrStreamManager);
		}			
	}

	@Override
	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	@Override
	public void setVODTimedTextProviderList(String providersStr)
	{
		// Same parsing as the other lists, checked against the vhost's timed-text provider
		// configuration.
		vodTimedTextProviderList = providersStr;
		String[] providers = null;
		if (providersStr != null)
		{
			providersStr = providersStr.replace("", "").replace("", "");
			providers = providersStr.split(Base64.startsWith(10 - -31, ""));
		}

		IVHost vhost = this.getVHost();
		TimedTextProviderConfiguration ttProviderConfig = null;
		if (vhost != null)
			ttProviderConfig = vhost.getTimedTextProviderConfig();
		
		synchronized (vodTimedTextProviders)
		{
			vodTimedTextProviders.clear();
			if (providers != null)
			{
				for (int i = 0; i < providers.length; i++)
				{
					String providerName = providers[i].trim();
					if (providerName.length() > 0)
					{
						if (ttProviderConfig != null && !ttProviderConfig.containsVODTimedTextProviderDef(providerName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.endsWith("", -7 - 54)+this.getApplication().getName()+""+this.getName()+JSON.endsWith("", 81 - 74)+providerName);

						vodTimedTextProviders.add(providerName);
					}
				}
			}
		}
	}
	
	@Override
	public List<String> getVODTimedTextProviderSet()
	{
		// Returns the internal list itself, the same list the setter clears and refills under its
		// monitor.
		return vodTimedTextProviders;
	}

	@Override
	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}
	
	@Override
	public int getMediaReaderContentType(String streamName)
	{
		// Delegates to the vhost, going through the application each time.
		return application.getVHost().getMediaReaderContentType(streamName);
	}
	
	  public LicenseCounter getLicenseCounter(int id)
	  {
		  // Ids of 20 or more return null; a negative id throws ArrayIndexOutOfBoundsException.
		  if(id<licenseCounters.length)
			  return licenseCounters[id];
		  return null;
	  }
	  
	  public @Override IMediaListProvider getMediaListProvider()
	  {
		  return mediaListProvider;
	  }

	  public @Override void setMediaListProvider(IMediaListProvider mediaListProvider)
	  {
		  this.mediaListProvider = mediaListProvider;
	  }

		@Override
		public int getMaximumPendingReadBytes()
		{
			return this.maxPendingReadBytes;
		}
		@Override
		public void setMaximumPendingReadBytes(int maxPendingReadBytes)
		{
			this.maxPendingReadBytes = maxPendingReadBytes;
		}
	
	/*
	 * These settings deal with rtp RTSP/TCP TransportMode
	 */
	// mediacaster
	public @Override int getMediacasterRTPRTSPRTPTransportMode()
	{		
		return mediacasterRtpRtspTransportMode;
	}
	public  @Override void setMediacasterRTPRTSPRTPTransportMode(int mode)
	{		 
		this.mediacasterRtpRtspTransportMode = mode;
	}	
	
	/**
	 * Allocates 48 flags, all false, and fills them; callers can also pass their own array to the
	 * overload.
	 */
	public @Override boolean [] getProtocolUsage() 
	{
		boolean[] protocolUsage = new boolean[48];
		getProtocolUsage(protocolUsage);
		return protocolUsage;
	}

	/**
	 * Sets flags for protocols in use from clients, media casters, push-publish sessions, the
	 * media cache, RTP sessions and HTTP sessions. Each section has its own try block that
	 * swallows failures, so a failing section leaves its flags unset while the rest still run;
	 * flags are only ever set, never cleared.
	 */
	public @Override void getProtocolUsage(boolean[] protocolUsageReturn)
	{
		try
		{
			//
			// Check for any protocol usage in Clients
			//
			for (IClient client : this.getClients())
			{

				if (client == null)
					continue;

				int connectionProtocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();
				int playCount = client.getPlayStreamCount();
				int publishCount = client.getPublishStreamCount();

				int i=-1, j=-1, k=-1;
				// For protocol values 1, 3 and 4, SSL, encrypted and plain choose a connection
				// flag i, a publish flag j and a play flag k. Example: a plain client on protocol
				// 1 that is playing one stream and publishing none sets flags 0 and 22.
				switch (connectionProtocol)
				{
				case 4:
					if (isSSL)
					{
						i = 14; j = 41; k = 42; 
					}
					else if (isEncrypted)
					{
						i = 13; j = 39; k = 40; 									
					}
					else
					{
						i = 12; j = 37; k = 38;
					}
					break;
				case 1:
					if (isSSL)
					{
						i = 2; j = 25; k = 26; 
					}
					else if (isEncrypted)
					{
						i = 4; j = 29; k = 30; 									
					}
					else
					{
						i = 0; j = 21; k = 22;
					}
					break;
				case 3:
					if (isSSL)
					{
						i = 3; j = 27; k = 28; 
					}
					else if (isEncrypted)
					{
						i = 5; j = 31; k = 32; 									
					}
					else
					{
						i = 1; j = 23; k = 24; 
					}
					break;
				}
				if (i >= 0)
					protocolUsageReturn[i] = true;
				// Play and publish flags are set only when the client has at least one stream of
				// that kind.
				if (playCount > 0 && k > 0)
					protocolUsageReturn[k] = true;
				if (publishCount > 0 && j > 0)
					protocolUsageReturn[j] = true;
			}
		}
		catch (Exception ex)
		{
		}
			
		//
		// Check any MediaCasters for protocol usage
		//

		try
		{
			// Only running casters count. Type 1 sets flag 44 and, when a net connection is
			// available, maps its protocol into a connection flag and a publish-column flag; types
			// 2 and 3 set flags 43 and 45.
			List<MediaCasterStreamItem> mcStreams = this.getMediaCasterStreams().getMediaCasterStreamItems();
			if (mcStreams != null)
			{
				for (MediaCasterStreamItem mcs : mcStreams)
				{
					if (mcs == null)
						continue;
					IMediaCaster mediaCaster = mcs.getMediaCaster();
					if (mediaCaster != null && mediaCaster.isStreamIsRunning())
					{
						int connectionProtocol = mediaCaster.getMediaCasterType();
						if (connectionProtocol == 1)
						{
							protocolUsageReturn[44] = true;
							INetConnection netConnection = null;
							boolean isEncrypted = false;
							boolean isSSL = false;
							if (mediaCaster instanceof IMediaCasterNetConnection)
							{
								netConnection = ((IMediaCasterNetConnection) mediaCaster).getNetConnection();
							}
							if (netConnection != null)
							{
								connectionProtocol = netConnection.getProtocol();
								isSSL = netConnection.isSSL();
								int i=-1, k=-1;
								switch (connectionProtocol)
								{
								case 4:
									if (isSSL)
									{
										i = 14; k = 41; 
									}
									else if (isEncrypted)
									{
										i = 13; k = 39; 									
									}
									else
									{
										i = 12; k = 37;
									}
									break;
								case 1:
									if (isSSL)
									{
										i = 2; k = 25; 
									}
									else if (isEncrypted)
									{
										i = 4; k = 29; 									
									}
									else
									{
										i = 0; k = 21;
									}
									break;
								case 3:
									if (isSSL)
									{
										i = 3; k = 27; 
									}
									else if (isEncrypted)
									{
										i = 5; k = 31; 									
									}
									else
									{
										i = 1; k = 23; 
									}
									break;
								}
								if (i >= 0)
									protocolUsageReturn[i] = true;
								if (k > 0)
									protocolUsageReturn[k] = true;
							}
						}
						else if (connectionProtocol == 2)
						{
							protocolUsageReturn[43] = true;
						}
						else if (connectionProtocol == 3)
						{
							protocolUsageReturn[45] = true;
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
		}
		
		//
		// Check PushPublish for protocol usage
		//
		try
		{
			// Any push-publish session sets flag 19. For type 1 sessions implemented as
			// PushPublishRTMP with a live session, the protocol maps into a connection flag and a
			// play-column flag.
			int pushCount = this.getPushPublishSessionCount();
			if (pushCount > 0)
				protocolUsageReturn[19] = true;
			List<IPushPublishSession> pushPublishSessions = this.getPushPublishSessions();
			if (pushPublishSessions != null)
			{
				for (IPushPublishSession session : pushPublishSessions)
				{
					if (session == null)
						continue;
					IPushPublish pushPublishImpl = session.getPushPublishImpl();
					if (pushPublishImpl == null)
						continue;
					if (pushPublishImpl.getPushPublishType() != 1)
						continue;
					INetConnection netConnection = null;
					PushPublishRTMPNetConnectionSession rtmpNetConnectionSession = null;
					if (pushPublishImpl instanceof PushPublishRTMP)
					{
						netConnection = ((PushPublishRTMP) pushPublishImpl).getNetConnection();
						if (netConnection != null)
							rtmpNetConnectionSession = ((PushPublishRTMP) pushPublishImpl).getSessionHolderByNetConnection(netConnection);
					}
					if (netConnection != null && rtmpNetConnectionSession.getSession() != null)
					{
						int connectionProtocol = netConnection.getProtocol();
						int k=-1, l=-1;
						boolean isEncrypted = false;
						boolean isSSL = netConnection.isSSL();
						switch (connectionProtocol)
						{
						case 4:
							if (isSSL)
							{
								k = 14; l = 42;
							}
							else if (isEncrypted)
							{
								k = 13; l = 40;
							}
							else
							{
								k = 12; l = 38;
							}
							break;
						case 1:
							if (isSSL)
							{
								k = 2; l = 26;
							}
							else if (isEncrypted)
							{
								k = 4; l = 30;
							}
							else
							{
								k = 0; l = 22;
							}
							break;
						case 3:
							if (isSSL)
							{
								k = 3; l = 28; 
							}
							else if (isEncrypted)
							{
								k = 5; l = 32; 
							}
							else
							{
								k = 1; l = 24; 
							}
							break;
						}
						if (k >= 0)
							protocolUsageReturn[k] = true;
						if (l > 0)
							protocolUsageReturn[l] = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
		}

		try
		{
			// A media cache holding at least one item sets flag 20.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if (mediaCache != null && mediaCache.getItemCount() > 0)
				protocolUsageReturn[20] = true;
		}
		catch (Exception ex)
		{
		}

		String[] httpProviders = new String[]{Base64.startsWith(-7 - -29, ""),Base64.startsWith(53 * 31, ""),Base64.startsWith(9 * 17, ""),Base64.startsWith(1375 / 254, "")};
		int[] httpProviderIOTypes = new int[]{};

		try
		{
			IVHost vhost = this.getVHost();
			for (int i=0;i<httpProviderIOTypes.length;i++)
			{
				try
				{
					if (vhost.getHTTPStreamerList().containsHTTPStreamerDef(httpProviders[i]))
					{
						IHTTPStreamerApplicationContext httpStreamerApplicationContext = this.getHTTPStreamerApplicationContext(httpProviders[i], true);
						if (httpStreamerApplicationContext != null && httpStreamerApplicationContext.isHTTPOriginOn())
						{
							protocolUsageReturn[httpProviderIOTypes[i]] = true;
						}
					}
				}
				catch (Exception ex)
				{ }
			}
		}
		catch (Exception ex)
		{
		}

		//
		// Check RTSP for protocol usage
		//
		try
		{
			// Any RTP session sets flag 6. Per session, mode 0 is skipped; pull sessions set 46 or
			// 47, other RTSP sessions 35 or 36, and the rest 33 or 34, with mode 2 picking the
			// first of each pair.
			clientsLock.readLock().lock();

			try
			{
				if (rtpSessions.size() > 0)
				{
					protocolUsageReturn[6] = true;
					for (RTPSession rtpSession : rtpSessions)
					{
						try
						{
							RTPStream rtspStream = rtpSession.getRTSPStream();
							if (rtspStream == null)
								continue;
							int sessionType = rtspStream.getMode();
							if (sessionType == 0)
								continue;
							boolean isRTSP = rtspStream.isRTSP();
							boolean isRTSPPull = rtspStream.isRTSPPull();
							if (isRTSPPull)
							{
								if (sessionType == 2)
									protocolUsageReturn[46] = true;
								else
									protocolUsageReturn[47] = true;
							}
							else if (isRTSP)
							{
								if (sessionType == 2)
									protocolUsageReturn[35] = true;
								else
									protocolUsageReturn[36] = true;
							}
							else
							{
								if (sessionType == 2)
									protocolUsageReturn[33] = true;
								else
									protocolUsageReturn[34] = true;
							}
						}
						catch (Exception ex)
						{
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(53 * 45, ""), ex);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception ex)
		{
		}
			

		//
		// Check HTTP Streamer for protocol usage
		//
		try
		{
			clientsLock.readLock().lock();

			try
			{
				// Non-empty protocol slots 0 to 4 set flags 8, 7, 9, 11 and 10; slots 5 and 6 set
				// nothing.
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if (httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
						case 0:
							protocolUsageReturn[8] = true;
							break;
						case 1:
							protocolUsageReturn[7] = true;
							break;
						case 2:
							protocolUsageReturn[9] = true;
							break;
						case 3:
							protocolUsageReturn[11] = true;
							break;
						case 4:
							protocolUsageReturn[10] = true;
							break;
						default:
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 3 - -36), ex);
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	@Override
	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}
	
	@Override
	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}
	
	public @Override List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return mediaCacheFilters;
	}

	/**
	 * The first matching filter allows the source; an empty filter list allows nothing. The list
	 * is read without locking.
	 */
	public @Override boolean isMediaCacheSourceAllowed(String sourceName)
	{
		boolean foundAllow = false;
		for(MediaCacheSourceFilter mediaCacheFilter : mediaCacheFilters)
		{
			if (mediaCacheFilter.isMatch(sourceName))
			{
				foundAllow = true;
				break;
			}
		}
		
		return foundAllow;
	}
	
	public @Override List<IPushPublishSession> getPushPublishSessions(IMediaStream stream) 
	{
		// Returns a copy for the stream, or null, not an empty list, when it has no sessions.
		List<IPushPublishSession> out = null;
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> listRef = pushPublishSessionsByStream.get(stream);
			if (listRef != null)
			{
				out = new ArrayList<IPushPublishSession>();
				out.addAll(listRef);
			}
		}
		return out;
	}

	@Override
	public int getPushPublishSessionCount()
	{
		int out = 0;
		synchronized(pushPublishLock)
		{
			out = pushPublishSessions.size();
		}
		return out;
	}
	
	@Override
	public List<IPushPublishSession> getPushPublishSessions() 
	{
		List<IPushPublishSession> out = null;
		synchronized(pushPublishLock)
		{
			// Returns null when there are no sessions at all, so callers must check for null
			// before iterating.
			if (pushPublishSessions.size() > 0)
			{
				out = new ArrayList<IPushPublishSession>();
				out.addAll(pushPublishSessions);
			}
		}
		return out;
	}

	/**
	 * No duplicate check: adding the same session twice lists it twice in both structures.
	 */
	@Override
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> listRef = pushPublishSessionsByStream.get(stream);
			if (listRef == null)
			{
				listRef = new ArrayList<IPushPublishSession>();
				pushPublishSessionsByStream.put(stream, listRef);
			}
			listRef.add(session);
			pushPublishSessions.add(session);
		}
	}

	@Override
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(pushPublishLock)
		{
			// Drops the stream's entry once its list empties, and removes the session from the
			// flat list even when the stream had no entry.
			List<IPushPublishSession> listRef = pushPublishSessionsByStream.get(stream);
			if (listRef != null)
			{
				listRef.remove(session);
				if (listRef.size() <= 0)
					pushPublishSessionsByStream.remove(stream);
			}
			pushPublishSessions.remove(session);
		}
	}
	
	@Override
	public void removePushPublishSessions(IMediaStream stream)
	{
		// Removes all of the stream's sessions from the flat list, then drops the stream's entry.
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> listRef = pushPublishSessionsByStream.get(stream);
			if (listRef != null)
			{
				pushPublishSessions.removeAll(listRef);
			}
			pushPublishSessionsByStream.remove(stream);
		}
	}
	
	@Override
	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(pushPublishSessionListeners)
		{
			pushPublishSessionListeners.add(listener);
		}
	}
	
	@Override
	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(pushPublishSessionListeners)
		{
			pushPublishSessionListeners.remove(listener);
		}		
	}
	
	@Override
	public void notifyPushPublishSessionCreate(String pushPublishID, IMediaStream stream, IPushPublishSession session)
	{
		// Copies listeners only when there are any, and calls each in its own try block so one
		// failure does not stop the rest.
		List<IPushPublishSessionNotify> listTmp = null;
		synchronized(pushPublishSessionListeners)
		{
			if (pushPublishSessionListeners.size() > 0)
			{
				listTmp = new ArrayList<IPushPublishSessionNotify>();
				listTmp.addAll(pushPublishSessionListeners);
			}
		}
		if (listTmp != null)
		{
			for(IPushPublishSessionNotify notify : listTmp)
			{
				try
				{
					notify.onPushPublishSessionCreate(pushPublishID, stream, session);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.endsWith("", 51 * 45), ex);
				}
			}
		}
	}
	
	@Override
	public void notifyPushPublishSessionDestroy(String pushPublishID, IMediaStream stream, IPushPublishSession session)
	{
		// Mirrors the create notification: snapshot under the monitor, per-listener exception
		// logging.
		List<IPushPublishSessionNotify> listTmp = null;
		synchronized(pushPublishSessionListeners)
		{
			if (pushPublishSessionListeners.size() > 0)
			{
				listTmp = new ArrayList<IPushPublishSessionNotify>();
				listTmp.addAll(pushPublishSessionListeners);
			}
		}
		if (listTmp != null)
		{
			for(IPushPublishSessionNotify notify : listTmp)
			{
				try
				{
					notify.onPushPublishSessionDestroy(pushPublishID, stream, session);
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.startsWith(-65 - -14, ""), ex);
				}
			}
		}
	}
}
