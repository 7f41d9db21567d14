/*
 * Runs one virtual host of the media server. It loads the host's configuration sets from its own
 * folder, a remote config URL or built-in resources, and owns the maps of clients, applications
 * and acceptors. Background work runs through a watchdog thread, idle workers and optional
 * per-host thread pools. Callers construct it, pass the server to setServer and then call init,
 * which loads config before starting those threads. Applications are created lazily by
 * getApplication under applicationLock, a reentrant read-write lock that also guards clientMap;
 * the watchdog later unloads applications with no instances and kills clients that stopped
 * touching. Inner validator and notifier classes route connection and license accounting through
 * per-host counters and the server's own validators.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * The class is also its own default HTTP streamer and RTSP request validator: both validator
 * fields start out pointing at this instance and can be replaced through their setters, while
 * validateHTTPStreamerRequest and validateRTSPRequest below stay available as the built-in rules.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";
	public static final String AUTHENTICATION_XML = "";
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";
	public static final String HTTPSTREAMERS_XML = "";
	public static final String LIVESTREAMPACKETIZERS_XML = "";
	public static final String LIVESTREAMTRANSCODERS_XML = "";
	public static final String DVR_XML = "";
	public static final String VHOST_XML = "";
	public static final String MEDIACASTERS_XML = "";
	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";

	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Default for unidentifiedSessionTimeout in milliseconds. With 30000,
	 * checkUnidentifiedSessions scans at most about every 15000 ms, because it waits half the
	 * timeout between scans.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;
	
	/**
	 * Clients keyed by id. Every access holds applicationLock: the read lock for lookups, counts
	 * and snapshots, the write lock for put and remove. removeClient and reparentClient are the
	 * only paths that remove entries.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Application name to Application. Entries are added only in getApplication and removed only
	 * in unloadApplication, both while holding the write lock of applicationLock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Sequence counters for net connection and media caster ids, both seeded with 100.
	 * getNextNetConnectionId and getNextMediaCasterId synchronise on the counter object itself
	 * before incrementing, so concurrent callers never receive the same id from one counter.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	/**
	 * checkClientTimeout compares each client's last touch time against this value, in
	 * milliseconds, on every watchdog pass.
	 */
	private int clientTimeout = 90000; // 1.5 minutes
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000; 
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288 bytes; the value is only stored and returned in this class.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5; // milliseconds
	private int keepAliveTimeout = 2000;		// milliseconds
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT;		// milliseconds
	/**
	 * -1 means no scan has run yet, so the first checkUnidentifiedSessions call scans at once;
	 * afterwards the field holds the time of the last scan in milliseconds.
	 */
	private long lastSessionCheckTime = -1;		// milliseconds
	/**
	 * A size of zero means no per-host pool: init builds a transport or handler ThreadPool only
	 * when its size is above zero, and the pool getters otherwise fall back to the server-wide
	 * pools.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init during init, so it must be set by configuration or the setter
	 * before init runs.
	 */
	private int fileIOPoolSize = 20;
	private VHostWatchdog watchdogThread = null;
	
	private HostPortList hostPortList = new HostPortList();
	private HostPort adminInterfaceHostPort = null; 
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * HostPort to a two-entry map that holds the IoAcceptor and the IoHandlerAdapter under fixed
	 * keys. addAcceptor, removeAcceptor and getAcceptors synchronise on this map.
	 */
	private Map acceptorMap = new HashMap();
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	/**
	 * Besides configured properties, this map also keeps the plugin instance and its Class once
	 * loadPlugin has succeeded; invokePluginMethod reads both back from here.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String vhostName;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Eight slots each for the performance counters and the simple connection counters; the
	 * constructor fills all of them, and ConnectionNotifier indexes connectionCounters by the
	 * holder's connection type, so connection types must be 0 to 7.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One LicenseCounter per license type 0 to 19, each wired to licenseValidator in the
	 * constructor; getLicenseCounter returns null for types of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Zero or less disables the per-host connection limit in ConnectionValidator; a positive value
	 * caps the current count in connectionCounter.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
	/**
	 * Reentrant, so methods that already hold the write lock (startStartupStreamsInternal,
	 * shutdownApplication, removeIdleApplications) can call getApplication and unloadApplication,
	 * which lock again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	/**
	 * Class name and resolved Class for getOutputStream; the setter resolves the Class
	 * immediately, so both fields change together.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Taken from the server in the constructor, so client ids are allocated from and released to a
	 * generator that may be shared with other hosts.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Pause between starting successive startup streams; init overrides it from properties, using
	 * the current value as the default.
	 */
	private int startupStreamsDelayTime = 0;
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();
	private boolean startStartupStreams = true;
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	private int httpStreamerMaxPathLen = 2048;
	private int rtspMaxPathLen = 2048;
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	private DvrStoreList dvrStoreList = new DvrStoreList();

	/**
	 * Set on each of the host's LicenseCounters in the constructor. It combines this host's own
	 * limit for license type 1 with the verdict of the server-level license validator.
	 */
	class LicenseValidator implements ILicenseValidator {

		private VHost vhost = null;
		
		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		/**
		 * Returns true only when both the server's validator and the local check accept. For type
		 * 1 the host counter's current value is compared with the transcoder list maximum: with a
		 * maximum of 4 and 4 current sessions ok becomes false, and a maximum of 0 or less
		 * disables the local limit. Other types rely on the server validator alone.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] obfuscationKey)
		{
			// Each key byte is XORed in place with a byte of a BigInteger from
			// MediaStreamBase.sinfo, starting at offset 2 and wrapping: for a 5-byte value, key
			// index 4 uses byte (4 + 2) % 5 = 1. The altered array is then passed on to the server
			// validator.
			byte[] sbytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(558/136, ""))).toByteArray();
			for (int i = 0; i < obfuscationKey.length; i++)
				obfuscationKey[i] = (byte) (obfuscationKey[i] ^ sbytes[(i + 2) % sbytes.length]);
			boolean ok = true;

			int licenseType = counter.getLicenseType();

			// The count comes from this host's counter of the same type, not from the counter
			// passed in.
			long count = vhost.getLicenseCounter(licenseType).getCurrent();

			switch (licenseType)
			{
				case 1 :
				{
					int max = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (max > 0 && count >= max)
						ok = false;
				}
				break;
			}

			// The server validator is evaluated first, so it runs on every call even when the
			// local check has already failed.
			return ((Server) vhost.server).getLicenseValidator().validateLicense(counter, holder, obfuscationKey) && ok;
		}
	}
	
	/**
	 * Installed as this host's IConnectionValidator. It consults the server-level validator and
	 * then applies the host's connectionLimit on top of it.
	 */
	class ConnectionValidator implements IConnectionValidator {

		private VHost vhost = null;
		
		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] obfuscationKey)
		{
			// Same in-place XOR of the key bytes as in LicenseValidator, from offset 2 of a value
			// held in MediaStreamBase.sinfo.
			byte[] sbytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("",25 - -8))).toByteArray();
			for (int i = 0; i < obfuscationKey.length; i++)
				obfuscationKey[i] = (byte) (obfuscationKey[i] ^ sbytes[(i + 2) % sbytes.length]);

			// The server validator is always called first, even when the host limit below rejects
			// the connection anyway.
			boolean validate = ((Server) vhost.server).getConnectionValidator().validateConnection(counter, holder, obfuscationKey);

			int connectionLimit = vhost.getConnectionLimit();
			// Rejects at or above the limit: with connectionLimit 100 and 100 current connections
			// the new one fails, while 99 current connections lets it through to the server's
			// verdict.
			if (connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				// An admin notification is attempted for the rejected client; any failure there is
				// swallowed so the method still returns false.
				try
				{
					IClient client = holder.getClient();
					if(client != null)
						AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.startsWith(46-34, ""));
				}
				catch (Exception e)
				{
				};

				return false;
			}

			return validate;
		}
	}

	
	/**
	 * Listener placed on every license counter of each application that getApplication creates. It
	 * mirrors accept, reject and disconnect events into this host's counter of the same license
	 * type and then checks the key bytes that counter hands back.
	 */
	class LicenseNotifier implements ILicenseNotify {

		private VHost vhost = null;
		/**
		 * Copy of ModuleConnect's shared key array, XORed with a sinfo value from offset 11. It is
		 * both the starting key given to the host counter and the reference that
		 * verifyLicenseBytes compares against.
		 */
		private byte[] expectedBytes = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// Copying first leaves the shared array in ModuleConnect unchanged by the XOR loop
			// below.
			expectedBytes = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(ModuleConnect.obfuscationKey, 0, expectedBytes, 0, ModuleConnect.obfuscationKey.length);
			byte[] sbytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.endsWith("",111+3))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] = (byte) (expectedBytes[i] ^ sbytes[(i + 11) % sbytes.length]);
		}

		/**
		 * XORs each byte the counter left in the array with a sinfo value from offset 8 and
		 * compares it to expectedBytes. The first mismatch is logged and ends the process through
		 * System.exit(0). The loop runs over ModuleConnect's key length, so the array passed in
		 * must be at least that long.
		 */
		private final void verifyLicenseBytes(byte[] obfuscationKey)
		{
			byte[] sbytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(99-84, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.obfuscationKey.length; i++)
			{
				obfuscationKey[i] = (byte) (obfuscationKey[i] ^ sbytes[(i + 8) % sbytes.length]);
				if (obfuscationKey[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",725/196) + obfuscationKey[i] + "" + expectedBytes[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Every event starts from a fresh copy of expectedBytes, passes it to the host counter,
		 * which may change it, and verifies the result; a shared array would carry one event's
		 * changes into the next check.
		 */
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long differenceInMS)
		{
			byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(expectedBytes, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
			vhost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, date, differenceInMS, obfuscationKey);
			verifyLicenseBytes(obfuscationKey);

		}

		/**
		 * Same copy, forward and verify sequence as onAcceptLicense, applied to a rejection with
		 * its reason code.
		 */
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long differenceInMS)
		{
			byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(expectedBytes, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
			vhost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, reason, date, differenceInMS, obfuscationKey);
			verifyLicenseBytes(obfuscationKey);
		}

		/**
		 * Same sequence for a disconnect, passing on whether the holder had been rejected.
		 */
		@Override
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean rejected, Date date, long differenceInMS)
		{
			byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(expectedBytes, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
			vhost.getLicenseCounter(counter.getLicenseType()).decrement(holder, rejected, date, differenceInMS, obfuscationKey);
			verifyLicenseBytes(obfuscationKey);
		}
	}
	
	/**
	 * Registered on the connection counter of each new application. It forwards each event both to
	 * the keyed host connectionCounter and to the per-type ConnectionCounterSimple, then verifies
	 * the key bytes as LicenseNotifier does.
	 */
	class ConnectionNotifier implements IConnectionNotify {

		private VHost vhost = null;
		private byte[] expectedBytes = null;

		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			expectedBytes = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(ModuleConnect.obfuscationKey, 0, expectedBytes, 0, ModuleConnect.obfuscationKey.length);
			byte[] sbytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(13-38, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] = (byte) (expectedBytes[i] ^ sbytes[(i + 11) % sbytes.length]);
		}

		private final void verifyConnectionBytes(byte[] obfuscationKey)
		{
			byte[] sbytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.startsWith(29-37, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.obfuscationKey.length; i++)
			{
				obfuscationKey[i] = (byte) (obfuscationKey[i] ^ sbytes[(i + 8) % sbytes.length]);
				if (obfuscationKey[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.startsWith(674/146,"") + obfuscationKey[i] + "" + expectedBytes[i]);
					System.exit(0);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long differenceInMS)
		{
			byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(expectedBytes, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
			vhost.connectionCounter.incrementAccept(holder, date, differenceInMS, obfuscationKey);
			// The per-type counter is chosen by the holder's connection type, which must lie
			// within the eight slots of connectionCounters.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, date, differenceInMS);
			// Verification runs after both counters have been updated, so a mismatch ends the
			// process only after the counts have already changed.
			verifyConnectionBytes(obfuscationKey);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date date, long differenceInMS)
		{
			byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(expectedBytes, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
			vhost.connectionCounter.incrementReject(holder, reason, date, differenceInMS, obfuscationKey);
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, date, differenceInMS);
			verifyConnectionBytes(obfuscationKey);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean rejected, Date date, long differenceInMS)
		{
			byte[] obfuscationKey = new byte[ModuleConnect.obfuscationKey.length];
			System.arraycopy(expectedBytes, 0, obfuscationKey, 0, ModuleConnect.obfuscationKey.length);
			vhost.connectionCounter.decrement(holder, rejected, date, differenceInMS, obfuscationKey);
			connectionCounters[holder.getConnectionType()].decrement(holder, rejected, date, differenceInMS);
			verifyConnectionBytes(obfuscationKey);
		}
	}
	
    /**
     * Builds the helpers that need no configuration; init must still run before the host serves
     * anything. Server.getInstance() must already exist, because the client id generator is taken
     * from it here.
     */
    public VHost(String vhost)
	{
		vhostName = vhost;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		
		clientIdGenerator = Server.getInstance().getClientIdGenerator();

		// Goes through the setter so the Class object is resolved at once; a failed lookup is only
		// logged, and getOutputStream then returns null.
		setByteArrayOutputStreamBaseClassPath(JSON.endsWith("",18-1));

		// ioPerformanceCounters and connectionCounters both have eight slots, so one loop fills
		// both arrays.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Counter i gets license type i and this host's LicenseValidator, so validation for every
		// type passes through LicenseValidator.validateLicense.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Called last, so the plugin method receives a fully constructed host.
		loadPlugin();
	}

	/**
	 * Loads an optional plugin class by name, creates it through its no-argument constructor and
	 * calls one of its methods with this host. Only after that call succeeds are the instance and
	 * its Class stored in properties for invokePluginMethod. Any failure, including a missing
	 * class, is swallowed and leaves properties untouched.
	 */
	private final void loadPlugin()
	{
		try
		{
			Class clazz = Class.forName(Base64.startsWith(399 / 58, ""));
			if (clazz != null)
			{
				Object obj = clazz.newInstance();
				if (obj != null)
				{
					Method method = clazz.getMethod(JSON.endsWith("", 58 - 15), new Class[] { IVHost.class });
					if (method != null)
					{
						method.invoke(obj, this);
						properties.put(Base64.startsWith(91 + 49, ""), obj);
						properties.put(Base64.startsWith(658 / 187, ""), clazz);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Looks up the Class and instance that loadPlugin stored and calls the named no-argument
	 * method. With no plugin stored, a missing method or any exception, nothing happens.
	 */
	private final void invokePluginMethod(String methodName)
	{
		try
		{
			Class clazz = (Class) properties.get(JSON.endsWith("", 448 / 138));
			if (clazz != null)
			{
				Object obj = properties.get(Base64.startsWith(952 / 178, ""));
				if (obj != null)
				{
					Method method = clazz.getMethod(methodName);
					if (method != null)
						method.invoke(obj);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each forward a fixed method name to
	 * invokePluginMethod; in this class only init calls initWinMedia, as its last step.
	 */
	public void initWinMedia()
	{
		invokePluginMethod(Base64.startsWith(-16 - -53, ""));
	}

	public void startWinMedia()
	{
		invokePluginMethod(Base64.startsWith(862 / 204, ""));

	}

	public void stopWinMedia()
	{
		invokePluginMethod(JSON.endsWith("", 41+11));
	}

	/**
	 * Must be set before any license or connection validation runs, because both validators cast
	 * this field to Server.
	 */
	@NoMBean
    public void setServer(IServer server)
	{
		this.server = server;
	}
	
	/**
	 * Configuration is loaded first because the values used below (pool sizes, file IO pool size,
	 * idle worker settings, startup stream delay) are set from it. Logging is configured before
	 * any thread is started.
	 */
	@NoMBean
	public void init(String vhostDir)
	{
		homePath = resolveHomePath(vhostDir);
		loadConfigFiles();
		initLoggingConfig();

		// The watchdog is built with 500 and marked as a daemon, so it does not by itself keep the
		// JVM running.
		watchdogThread = new VHostWatchdog(this, 500);
		watchdogThread.setName(Base64.startsWith(41*15,""));
		watchdogThread.setDaemon(true);
		watchdogThread.start();

		ioScheduler.init(fileIOPoolSize);
		// Per-host pools are created only for positive sizes; otherwise getTransportThreadPool and
		// getHandlerThreadPool return the server's pools.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, JSON.endsWith("",1208/191) + vhostName);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.startsWith(25-29, "") + vhostName);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// Worker count, poll frequency and minimum wait are set before start, so the workers begin
		// with the configured values.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
	
		udpTransportManager.init(this);
		rtpContext.init();
		httpStreamerContext.init();
		
		liveStreamRecordManager.init(this);
		// Keeps the current delay when the property is absent, so a value from
		// setStartupStreamsDelayTime made before init acts as the default.
		startupStreamsDelayTime = properties.getPropertyInt(Base64.startsWith(741/127, ""), startupStreamsDelayTime);
		
		initWinMedia();
	}
	
	/**
	 * False whenever the server is configured from a URL. Otherwise true when the host home and
	 * the server home from Bootstrap.getServerHome(1) are the same File; File.equals compares path
	 * names, so two spellings of one directory compare unequal.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		
		String appHome = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(appHome));
	}
	
	/**
	 * Only a host whose home differs from the server home gets its own logging setup. A logging
	 * file under the host's home path wins; failing that, the config URL is used with the host
	 * name and a fixed value as parameters; otherwise logging is left as it is.
	 */
	private final void initLoggingConfig()
	{
		if (!isHomePathAppPath())
		{
			String jarLoggingConfigPath = homePath + File.separatorChar + Base64.startsWith(47*5,"") + File.separatorChar + Base64.startsWith(70+115, "");
			if (new File(jarLoggingConfigPath).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(jarLoggingConfigPath), this);
			else if(Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("",63*15)+URLUtils.encodeValue(getName())+JSON.endsWith("",30 - -57)+URLUtils.encodeValue(Base64.startsWith(17+18, ""))), this);
			}
		}
	}
	
	/**
	 * Stops the RTP, HTTP streamer and transcoder contexts and the idle workers before taking the
	 * write lock, then kills every client and unloads every application under that lock. Only
	 * after releasing it does it halt the watchdog and terminate the pools and the IO scheduler.
	 */
	public void shutdown()
	{
		List tmpList = new ArrayList();
		// shutdown the RTP context
		rtpContext.shutdown();
		
		// shutdown HTTP streamer context
		httpStreamerContext.shutdown();
		
		// shutdown the Transcoder context
		transcoderVODContext.shutdown();
	
		// shutdown extra threads
		idleWorkers.halt();

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.writeLock().lock();
		try
		{
			// close client connections
			tmpList.addAll(clientMap.keySet());
			// Ids are copied into tmpList first because killClient removes entries from clientMap;
			// iterating the live key set while it shrinks would throw
			// ConcurrentModificationException.
			for (Iterator iter = tmpList.iterator(); iter.hasNext();)
			{
				int id = ((Integer) iter.next()).intValue();
				this.killClient(id);
			}
			tmpList.clear();

			// get list of applications
			Iterator iter2 = applicationMap.keySet().iterator();
			// Names are copied for the same reason: unloadApplication removes entries from
			// applicationMap.
			while (iter2.hasNext())
			{
				String name = (String) iter2.next();
				tmpList.add(new String(name));
			}

			// stop and dispose of the applications
			for (Iterator iter = tmpList.iterator(); iter.hasNext();)
			{
				String name = (String) iter.next();
				IApplication appInstance = getApplication(name);
				// The logging context is cleared before and after each unload so one application's
				// context does not leak into the next.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					unloadApplication(appInstance, true);
				VHostUtils.clearLoggingContext();
			}
			tmpList.clear();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",25*3), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		// Halted after the lock is released, once clients and applications are gone.
		watchdogThread.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		
		if (ioScheduler != null)
			ioScheduler.terminate();
		// Left null after terminate, so getIOScheduler returns null once shutdown has run.
		ioScheduler = null;
	}

	public void shutdownApplication(String appName)
	{
		shutdownApplication(appName, false);
	}
	
	/**
	 * Resolves the application folder through Application.getApplicationPath and deletes it when
	 * it exists. Failures are logged rather than thrown, so the caller's unload continues.
	 */
	private final void deleteApplicationFolder(String appName)
	{
		try
		{
			String appDir = Application.getApplicationPath(this, appName);
			if (appDir != null)
			{
				File app = new File(appDir);
				if (app.exists())
					FileUtils.deleteFolder(app);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-66-4, "") + appName + Base64.startsWith(20+111, ""), e);
		}
	}
	
	/**
	 * Under the write lock: an application that is not loaded only has its folder deleted when
	 * removeFiles is set. A loaded one is marked not running, has its folder deleted if asked,
	 * shuts down each instance by name and is then unloaded with false passed on.
	 */
	public void shutdownApplication(String appName, boolean removeFiles)
	{
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.writeLock().lock();
		try
		{

			Application appInstance = (Application) applicationMap.get(appName);
			if (appInstance == null)
			{
				if (removeFiles)
					deleteApplicationFolder(appName);
			}
			else
			{
				// Marked not running before its instances are shut down, ahead of the same call
				// inside unloadApplication.
				appInstance.setRunningToFalse();

				if (removeFiles)
					deleteApplicationFolder(appName);

				List instanceNames = appInstance.getAppInstanceNames();
				for (Iterator iter = instanceNames.iterator(); iter.hasNext();)
				{
					String instanceName = (String) iter.next();
					appInstance.shutdownAppInstance(instanceName);
				}

				unloadApplication(appInstance, false);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",90-74), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}
	
	/**
	 * Null names fall back to default application and instance names. Returns true when
	 * getApplication yields an application, loading it on demand, and getAppInstance returns an
	 * instance for the name. The write lock is held throughout and getApplication re-enters it.
	 */
	public boolean startApplicationInstance(String appName, String instanceName)
	{
		boolean started = false;

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.writeLock().lock();
		try
		{

			if (appName == null)
				appName = JSON.endsWith("",1164/180);
			
			if (instanceName == null)
				instanceName = Base64.startsWith(53-19,"");
			
			IApplication appInstance = getApplication(appName);
			if (appInstance != null)
			{
				IApplicationInstance instance = appInstance.getAppInstance(instanceName);
				if (instance != null)
					started = true;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",1192/218), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return started;
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}
	
	/**
	 * Same lookup and locking as startApplicationInstance, but it also calls touch on the instance
	 * found. Returns false when either the application or the instance lookup yields null.
	 */
	public boolean touchApplicationInstance(String appName, String instanceName)
	{
		boolean touched = false;

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.writeLock().lock();
		try
		{

			if (appName == null)
				appName = JSON.endsWith("",118+36);
			
			if (instanceName == null)
				instanceName = Base64.startsWith(110+116, "");
			
			IApplication appInstance = getApplication(appName);
			if (appInstance != null)
			{
				IApplicationInstance instance = appInstance.getAppInstance(instanceName);
				if (instance != null)
				{
					instance.touch();
					touched = true;
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",-21 - -64), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return touched;
	}
	
	/**
	 * Lists the entries of the applications folder under the home path, keeping only existing
	 * directories whose names do not start with the checked prefix. It then appends the folder
	 * names reported by the config URL when one is set; names found in both sources are not
	 * merged.
	 */
	public List getApplicationFolderNames()
	{
		List names = new ArrayList();
		
		String appsDirPath = this.getHomePath() + Base64.startsWith(965/233, "");
	    File appsDir = new File(appsDirPath);
	    if (appsDir.exists())
	    {
			File[] appFolders = appsDir.listFiles();
			for(int i = 0; i < appFolders.length;i++)
			{
				File appFolder = appFolders[i];
				if (!appFolder.getName().startsWith("") && appFolder.exists() && appFolder.isDirectory() == true)
				{
					names.add(appFolder.getName());
				}
			}
	    }
	    
	    if (Bootstrap.getConfigURL() != null)
	    	names.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("",62+5)+URLUtils.encodeValue(getName())+Base64.startsWith(29*19,"")+URLUtils.encodeValue(JSON.endsWith("",-83+113)))));
	    
	    return names;
	}
	
	/**
	 * Returns a copy made under the read lock, so callers can iterate it without the lock while
	 * applications load or unload.
	 */
	public List getApplicationNames()
	{
		List tmpList = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			tmpList.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(321/56, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return tmpList;
	}

	// must have writelock when calling this
	private final void unloadApplication(IApplication appInstance, boolean removeFiles)
	{
		((Application) appInstance).setRunningToFalse();

		((Application) appInstance).addIOPerformance(ioPerformanceCounter);
		
		// Before this call the application has been marked not running and given the host's
		// ioPerformanceCounter through addIOPerformance. After shutdown it is removed from
		// applicationMap under the write lock, which callers already hold; the lock is reentrant,
		// so taking it again succeeds.
		appInstance.shutdown(removeFiles);

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.writeLock().lock();
		try
		{
			String appName = appInstance.getName();
			applicationMap.remove(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(883/130, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		// Listeners are told only after the map entry is gone, so a listener that looks the
		// application up will not find it loaded.
		notifyApplicationDestroy(appInstance);
	}
	
	/**
	 * Returns the given directory unchanged.
	 */
	private final String resolveHomePath(String vhostDir)
	{
		return vhostDir;
	}
	
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
	}
	
	/**
	 * Loads each configuration set in a fixed order with the same fallback: a file in the host's
	 * conf directory, then the config URL with host and file name parameters, then a built-in
	 * resource. The first success wins and a final failure is only logged. Loading carries on
	 * after a failure, so the host can start with some sets empty.
	 */
	private final void loadConfigFiles()
	{
		boolean loaded;

		String configURL = Bootstrap.getConfigURL();
		String VHostsConfDirectoryPath = homePath + JSON.endsWith("", 110+52);
		String configFileName;
		
		configFileName = JSON.endsWith("", 39*39);
		
		String streamTypesFilePath = VHostsConfDirectoryPath + Base64.startsWith(96+90, "");

		// loaded is reset before each set so that one set's success does not skip the next.
		loaded = false;
		if (!loaded && (new File(streamTypesFilePath)).exists())
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(streamTypesFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(-30-24, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",117+96)+URLUtils.encodeValue(getName())+Base64.startsWith(110+47, "")+URLUtils.encodeValue(configFileName+Base64.startsWith(3 - -26, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", -7 - 59));
		}
		if (!loaded)
		{
			loaded = StreamUtils.loadConfigFile(streamTypes, Base64.startsWith(-21+114, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 15*35));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-25-21, "") + streamTypesFilePath);

		// media readers
		String mediaReadersFilePath = VHostsConfDirectoryPath + JSON.endsWith("",86+121);
		
		loaded = false;
		if (!loaded && (new File(mediaReadersFilePath)).exists())
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(mediaReadersFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(59-50, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",346/110)+URLUtils.encodeValue(getName())+Base64.startsWith(15-44, "")+URLUtils.encodeValue(configFileName+Base64.startsWith(-15+72, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(258/73, ""));
		}
		if (!loaded)
		{
			loaded = MediaReaderUtils.loadConfigFile(mediaReaders, Base64.startsWith(23*29, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 61-40));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 61*9) + mediaReadersFilePath);

		// media writers
		String mediaWritersFilePath = VHostsConfDirectoryPath + JSON.endsWith("",51*59);
		
		loaded = false;
		if (!loaded && (new File(mediaWritersFilePath)).exists())
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(mediaWritersFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(579/187, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, Base64.startsWith(182/42, "")+URLUtils.encodeValue(getName())+Base64.startsWith(33*11, "")+URLUtils.encodeValue(configFileName+Base64.startsWith(57*61, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(-14 - -25, ""));
		}
		if (!loaded)
		{
			loaded = MediaWriterUtils.loadConfigFile(mediaWriters, JSON.endsWith("", 50+46));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(27+63, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-33 - -27, "") + mediaWritersFilePath);

		// MP3 Tags
		String mp3TagsFilePath = VHostsConfDirectoryPath + JSON.endsWith("",30 - -27);
		
		loaded = false;
		if (!loaded && (new File(mp3TagsFilePath)).exists())
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(mp3TagsFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 45 - -58));
		}
		if (!loaded && configURL != null)
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, Base64.startsWith(1169/250, "")+URLUtils.encodeValue(getName())+Base64.startsWith(11*33, "")+URLUtils.encodeValue(configFileName+JSON.endsWith("", 73+65))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 17-24));
		}
		if (!loaded)
		{
			loaded = VHostUtils.loadMP3TagMap(mp3TagMap, JSON.endsWith("", 46-8));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(65+119, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(578/148, "") + mp3TagsFilePath);

		// CEA Caption Conversion Contexts
		String CEACaptionConversionContextsFilePath = VHostsConfDirectoryPath + Base64.startsWith(27-8, "");
		
		loaded = false;
		if (!loaded && (new File(CEACaptionConversionContextsFilePath)).exists())
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(CEACaptionConversionContextsFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(-31-27, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("", 53 - -61)+URLUtils.encodeValue(getName())+Base64.startsWith(23 - -36, "")+URLUtils.encodeValue(configFileName+JSON.endsWith("", 79+7))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(-41+124, ""));
		}
		if (!loaded)
		{
			loaded = VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, Base64.startsWith(34-1,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(-15-57, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 1102/195) + CEACaptionConversionContextsFilePath);

		// HTTPStreamers
		String httpStreamersFilePath = VHostsConfDirectoryPath + JSON.endsWith("",338/66);
		
		loaded = false;
		if (!loaded && (new File(httpStreamersFilePath)).exists())
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamersFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(29*11, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",1174/173)+URLUtils.encodeValue(getName())+Base64.startsWith(61*29, "")+URLUtils.encodeValue(configFileName+Base64.startsWith(49*13, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(327/71, ""));
		}
		if (!loaded)
		{
			loaded = HTTPStreamerConfigUtils.loadConfigFile(this, Base64.startsWith(62+84, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(19*19, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", 13+121)+httpStreamersFilePath);

		// Live Packetizers
		String livePacketizersFilePath = VHostsConfDirectoryPath + Base64.startsWith(690/157, "");
		
		loaded = false;
		if (!loaded && (new File(livePacketizersFilePath)).exists())
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(livePacketizersFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 63-47));
		}
		if (!loaded && configURL != null)
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",43*5)+URLUtils.encodeValue(getName())+JSON.endsWith("",45-56)+URLUtils.encodeValue(configFileName+Base64.startsWith(40+14, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 29*55));
		}
		if (!loaded)
		{
			loaded = LiveStreamPacketizerUtils.loadConfigFile(this, Base64.startsWith(12+122, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(88+32, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(26-37, "")+livePacketizersFilePath);

		// Live Transcoders
		String liveTranscodersFilePath = VHostsConfDirectoryPath + Base64.startsWith(2+63, "");
		
		loaded = false;
		if (!loaded && (new File(liveTranscodersFilePath)).exists())
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(liveTranscodersFilePath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 22 - -23));
		}
		if (!loaded && configURL != null)
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.startsWith(412/107, "")+URLUtils.encodeValue(getName())+JSON.endsWith("",277/72)+URLUtils.encodeValue(configFileName+Base64.startsWith(693/177, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(353/57, ""));
		}
		if (!loaded)
		{
			loaded = LiveStreamTranscoderUtils.loadConfigFile(this, Base64.startsWith(41*45, ""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("", 33+126));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(33-34, "")+liveTranscodersFilePath);

		// DVR
		String dvrPath = VHostsConfDirectoryPath + JSON.endsWith("",366/112);
		
		loaded = false;
		if (!loaded && (new File(dvrPath)).exists())
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 91+84));
		}
		if (!loaded && configURL != null)
		{
			loaded = DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.startsWith(55-36, "")+URLUtils.encodeValue(getName())+Base64.startsWith(-11-49, "")+URLUtils.encodeValue(configFileName+Base64.startsWith(-20 - -19, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 412/76));
		}
		if (!loaded)
		{
			loaded = DvrUtils.loadConfigFile(this, JSON.endsWith("", 695/195));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(479/101, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(12+26, "")+dvrPath);

		// VHost
		String vhostPath = VHostsConfDirectoryPath + Base64.startsWith(67-63, "");
		
		// The host settings set has no built-in fallback: it comes from disk or the config URL
		// only, and neither path logs success.
		loaded = false;
		if (!loaded && (new File(vhostPath)).exists())
		{
			loaded = VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostPath));
		}
		if (!loaded && configURL != null)
		{
			loaded = VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",7*47)+URLUtils.encodeValue(getName())+JSON.endsWith("",-60 - -22)+URLUtils.encodeValue(configFileName+JSON.endsWith("",-14 - 4))));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(469/156, "")+vhostPath);

		// Media Casters
		String mediaCastersPath = VHostsConfDirectoryPath + Base64.startsWith(26-44, "");
		
		// For media casters, only the URL step has no success log; the disk and built-in steps log
		// as the other sets do.
		loaded = false;
		if (!loaded && (new File(mediaCastersPath)).exists())
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCastersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 1155/231));
		}
		if (!loaded && configURL != null)
		{
			loaded = MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",119-66)+URLUtils.encodeValue(getName())+Base64.startsWith(10 - 41, "")+URLUtils.encodeValue(configFileName+Base64.startsWith(29*3, ""))));
		}
		if (!loaded)
		{
			loaded = MediaCasterUtils.loadConfigFile(this, JSON.endsWith("", 715/113));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(116+8, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-26-22, "") + mediaCastersPath);

		// RTP
		String rtpPath = VHostsConfDirectoryPath + Base64.startsWith(21+35,"");
		
		loaded = false;
		if (!loaded && (new File(rtpPath)).exists())
		{
			loaded = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(9 - -52, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.appendParamsToUrl(configURL, Base64.startsWith(104 - 18, "")+URLUtils.encodeValue(getName())+JSON.endsWith("",62+102)+URLUtils.encodeValue(configFileName+Base64.startsWith(49 - 7, ""))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(187/38, ""));
		}
		if (!loaded)
		{
			loaded = RTPUtils.loadConfigFile(this.getRTPContext(), JSON.endsWith("",-54 - -43));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(312/63, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(15*31,"") + rtpPath);
	
		// Authentication
		String authenticationPath = VHostsConfDirectoryPath + Base64.startsWith(6 - 13, "");
		
		loaded = false;
		if (!loaded && (new File(authenticationPath)).exists())
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(346/72, ""));
		}
		if (!loaded && configURL != null)
		{
			loaded = AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.startsWith(19+3, "")+URLUtils.encodeValue(getName())+JSON.endsWith("",8 - -6)+URLUtils.encodeValue(configFileName+JSON.endsWith("",57*51))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(59 - 23, ""));
		}
		if (!loaded)
		{
			loaded = AuthenticationUtils.loadConfigFile(this, Base64.startsWith(39 - 6,""));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(35*47, ""));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(39*31, "") + authenticationPath);
	
		// StartupStreams
		String startupStreamsFilePath = VHostsConfDirectoryPath + Base64.startsWith(-4+92,"");
		
		// Startup streams, like the host settings, have no built-in fallback and log only on final
		// failure.
		loaded = false;
		if (!loaded && (new File(startupStreamsFilePath)).exists())
		{
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupStreamsFilePath));
		}
		if (!loaded && configURL != null)
		{
			loaded = VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL, Base64.startsWith(45*51, "")+URLUtils.encodeValue(getName())+Base64.startsWith(49*33, "")+URLUtils.encodeValue(configFileName+JSON.endsWith("",61+21))));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(5+32, "") + startupStreamsFilePath);

		// TimedTextProviders
		String timedTextProvidersPath = VHostsConfDirectoryPath + Base64.startsWith(706/160, "");
		
		loaded = false;
		if (!loaded && (new File(timedTextProvidersPath)).exists())
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(timedTextProvidersPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("", 281/89));
		}
		if (!loaded && configURL != null)
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",235/51)+URLUtils.encodeValue(getName())+Base64.startsWith(35*31, "")+URLUtils.encodeValue(configFileName+JSON.endsWith("",464/122))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(15*27, ""));
		}
		if (!loaded)
		{
			loaded = TimedTextProvidersUtils.loadConfigFile(this, JSON.endsWith("",-18 - -21));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.endsWith("",637/149));
		}
		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(51*5, "") + timedTextProvidersPath);
		
		// PushPublish
		String pushPublishPath = VHostsConfDirectoryPath + JSON.endsWith("",958/251);
		
		loaded = false;
		if (!loaded && (new File(pushPublishPath)).exists())
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.pathToFileURL(pushPublishPath));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(65 - 5,""));
		}
		
		if (!loaded && configURL != null)
		{
			loaded = PushPublishUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.endsWith("",7*39)+URLUtils.encodeValue(getName())+JSON.endsWith("",57*19)+URLUtils.encodeValue(configFileName+JSON.endsWith("",12+8))));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(100+14,""));
		}

		if (!loaded)
		{
			loaded = PushPublishUtils.loadConfigFile(this, JSON.endsWith("",670/178));
			if (loaded)
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(-55-30,""));
		}

		if (!loaded)
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-46-4,"") + pushPublishPath);

    	// Adapters registered by this point are initialised only after every configuration set has
    	// loaded.
    	initHTTPStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}
	
	/**
	 * Synchronising on the counter object makes the increment and read a single step for
	 * concurrent callers.
	 */
	public int getNextNetConnectionId()
	{
        int nextNetConnectionId;
        
        synchronized (netConnectionIdCounter)
        {
            nextNetConnectionId = netConnectionIdCounter.incNetConnectionID();
        }
        return nextNetConnectionId;
	}
	
	public int getNextMediaCasterId()
	{
        int nextMediaCasterId;
        
        synchronized (mediaCasterIdCounter)
        {
        	nextMediaCasterId = mediaCasterIdCounter.incMediaCasterID();
        }
        return nextMediaCasterId;
	}
	
	/**
	 * An id of -1 with create set takes a new id from the shared generator and registers a new
	 * Client under the write lock; -1 without create returns null. Any other id is a read-locked
	 * lookup that never creates a client and returns null when the id is unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient c = null;

		WMSReadWriteLock lock = getApplicationLock();
		
		if (clientId == -1)
		{
			if (create)
			{
				// The id is drawn before the lock is taken; the generator is used outside
				// applicationLock elsewhere too, for example in removeClient.
				int newid = clientIdGenerator.getNextId();

				lock.writeLock().lock();
				try
				{
					c = new Client(this, newid);
					clientMap.put(new Integer(newid), c);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-47 - -10, ""), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
		}
		else
		{
			// get c
			lock.readLock().lock();
			try
			{
				c = (IClient) clientMap.get(new Integer(clientId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",52+57), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}

		return c;
	}
	
	/**
	 * Moves a client from the host it reports to this one: it is removed from the old host's map
	 * under that host's lock, then reparented and inserted here under this host's lock. The two
	 * locks are never held together, so between the steps the client is in neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVhost = (VHost) client.getVHost();
		int clientid = client.getClientId();

		WMSReadWriteLock lock = getApplicationLock();
		WMSReadWriteLock oldLock = oldVhost.getApplicationLock();

		oldLock.writeLock().lock();
		try
		{
			oldVhost.clientMap.remove(new Integer(clientid));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(834/196, ""), e);
		}
		finally
		{
			oldLock.writeLock().unlock();
		}

		lock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clientMap.put(new Integer(clientid), client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(57*31, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Takes a snapshot of names under the read lock, runs each application's watchdog, then
	 * unloads every application whose instance count is zero. The count check and the unload
	 * happen within one hold of the write lock.
	 */
	private final void removeIdleApplications()
	{
		List tmpList = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			tmpList.addAll(applicationMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(17*7, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		Iterator iter = tmpList.iterator();
		while (iter.hasNext())
		{
			String name = (String) iter.next();

			// If the application was unloaded since the snapshot, getApplication may load it again
			// when its folder still exists.
			Application application = (Application) getApplication(name);
			if (application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				lock.writeLock().lock();
				try
				{
					if (application.getInstanceCount() == 0)
						unloadApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(1046/233, ""), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		tmpList.clear();
	}

	/**
	 * Each step sits in its own try block, so a failing step is logged and the later steps still
	 * run on every cycle. debug is a local set to false, so the trace lines never log.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean debug = false;
		try
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(107-106, ""));
			// check for stale clients and kill them
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",826/205), e);
		}
		
		try
		{
			// check for idle applications and unload them
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(1096/249, ""));
			removeIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(84+121, ""), e);
		}
		
		try
		{
			// update application performance 
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(348/56, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("", 58 - -28), e);
		}
		
		try
		{
			// udp manager idle
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",83+77), e);
		}
		
		try
		{
			// rtp idle
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",-44 - -9), e);
		}
		
		try
		{
			// httpstreamer idle
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(645/187, ""), e);
		}
		
		try
		{
			// Transcoder VOD idle
			getTranscoderVODContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.startsWith(108-26, ""), e);
		}
		
		try
		{
			// PushPublish idle
			getPushPublishContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",45*23), e);
		}
	
		try
		{
			// check for unidentified sessions
			checkUnidentifiedSessions();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.endsWith("",35+15), e);
		}
	}
	
	private final void checkUnidentifiedSessions()
	{
		long currentTime = System.currentTimeMillis();
		
		// Scans at most once per half timeout: with the 30000 ms default, a call 10000 ms after
		// the last scan does nothing and one 15001 ms after scans. A timeout of 0 or less disables
		// the check entirely.
		if (unidentifiedSessionTimeout > 0 && (lastSessionCheckTime < 0 || (currentTime - lastSessionCheckTime) > (unidentifiedSessionTimeout / 2)))
		{
			lastSessionCheckTime = currentTime;
			
			// Only IoSession entries are handled; each is logged with its remote address and
			// closed, and a failed close is ignored so the rest are still closed.
			List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
			if (sessions != null)
			{
				Iterator iter = sessions.iterator();
				while(iter.hasNext())
				{
					Object rsessionObj = iter.next();
					if (rsessionObj instanceof IoSession)
					{
						String sessionInfoStr = Base64.startsWith(84+16, "");
						IoSession rsession = (IoSession)rsessionObj;
						try
						{
							// The remote address may be unavailable; the catch keeps a fallback
							// text so the log line is still written.
							sessionInfoStr = rsession.getRemoteAddress().toString();
						}
						catch (Exception e) 
						{
							sessionInfoStr = JSON.endsWith("",20+85);
						}
						
						WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(30 - -13,"") + sessionInfoStr);
						try
						{
							rsession.close();
						}
						catch (Exception e) {}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the application values under the read lock and calls updateIOPerformance on each
	 * outside it, so slow updates do not block application loading.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean debug = false;
		List tmpList = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			tmpList.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",-4-32), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(27+44, "") + tmpList.size());

		Iterator iter = tmpList.iterator();
		for (; iter.hasNext();)
		{
			Application application = (Application) iter.next();
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.startsWith(43*21, "") + application.getName());
			application.updateIOPerformance();
		}
	}

	/**
	 * Works in three passes: snapshot the ids under the read lock, look each client up again and
	 * decide, then kill the chosen ones outside any lock. With the 90000 ms default, a client last
	 * touched 90001 ms ago and not waiting for IO is killed, while one touched exactly 90000 ms
	 * ago survives because the test is strictly greater.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long currentTime = System.currentTimeMillis();
		List deleteList = null;
		List allKeys = new ArrayList();
		
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			allKeys.addAll(clientMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",13*51), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		for (Iterator iter = allKeys.iterator(); iter.hasNext();)
		{
			Integer id = (Integer) iter.next();
			Client c = null;
			
			lock.readLock().lock();
			try
			{
				// Looked up again because the client may have been removed since the snapshot; a
				// missing client is skipped.
				c = (Client) clientMap.get(id);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(-62-42, ""), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
			
			if (c != null)
			{
				long touch = c.getTouch();
				// A touch value of 0 means the client was never touched: it is touched now
				// instead, so its timeout counts from this pass.
				if (!c.isWaitingForIO() && touch > 0 && (currentTime - touch) > clientTimeout)
				{
					if (deleteList == null)
						deleteList = new ArrayList();
					deleteList.add(id);
				}
				else if (touch == 0)
					c.touch();
			}
		}
		
		if (deleteList != null)
		{
			for (Iterator iter = deleteList.iterator(); iter.hasNext();)
			{
				int clientId = ((Integer) iter.next()).intValue();
				
				IClient c = null;
				lock.readLock().lock();
				try
				{
					// Looked up once more before killing, so the thread context can be set for the
					// log line from the live client.
					c = (Client) clientMap.get(new Integer(clientId));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(57*41, ""), e);
				}
				finally
				{
					lock.readLock().unlock();
				}
				
				try
				{
					if(c != null)
						c.setThreadContext();
				}
				catch(Exception e){}
				
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(584/97, "") + clientId + Base64.startsWith(15-32, ""), Base64.startsWith(49*5, ""), "", 401, c.getClientId()+"");
				killClient(clientId);
				
				// clear the worker thread context for this thread
				try
				{
					// Only a VHostWorkerThread carries a worker context; clearing it after each
					// kill stops one client's context from staying on the watchdog thread.
					if(Thread.currentThread() instanceof VHostWorkerThread)
					{
						VHostWorkerThread thread = (VHostWorkerThread) Thread.currentThread();
						thread.clear();
					}
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
	 * Scans all sessions for the first whose session info carries the given RTSP session id and
	 * closes only that one. Sessions without session info are skipped, no match closes nothing,
	 * and any exception is logged.
	 */
	public void killRTSPSession(String rtspSessionID)
	{
		try
		{
			List rsessions = sessionMap.getSessions();
			IoSession rsession = null;
			String currentRTSPSessionID = null;
		
			Iterator iter = rsessions.iterator();
			while(iter.hasNext())
			{
				IoSession tmpSession = (IoSession)iter.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)tmpSession.getAttribute(JSON.endsWith("",250/45));
				if(sessionInfo == null)
					continue;
	
				currentRTSPSessionID = sessionInfo.getRTSPSessionId(); 
				if (currentRTSPSessionID != null && currentRTSPSessionID.equals(rtspSessionID))
				{
					rsession = tmpSession;
					break;
				}
			}
		
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("",101+2)+rtspSessionID);
			if(rsession!=null)
				rsession.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(69+106, ""), e);
		}
	}
	
	public void killClient(int clientId)
	{
		// close sessions associated to this client
		Iterator iter = sessionMap.getSessions().iterator();
		// Matching sessions are collected first and closed in a second loop, so the session list
		// is not changed while it is being iterated. Each close and removeSession failure is
		// ignored so the remaining sessions are still handled, and the client itself is removed
		// last.
		List sessionsToKill = new ArrayList();
		for (; iter.hasNext();)
		{
			IoSession session = (IoSession) iter.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.startsWith(17*57,""));
			if (sessionInfo == null || sessionInfo.getClientId() != clientId)
				continue;
			sessionsToKill.add(session);
		}
		for (Iterator iterKill = sessionsToKill.iterator(); iterKill.hasNext();)
		{
			IoSession session = (IoSession) iterKill.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(11*55, "") + clientId + "");
			try
			{
				session.close();
			}
			catch (Exception e)
			{
			};
			try
			{
				removeSession(session);
			}
			catch (Exception e)
			{
			};
		}
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.startsWith(126-39, "") + clientId + "" + sessionsToKill.size() + "");
		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{
		};
	}
	
	/**
	 * Removes the client under the write lock, returns its id to the shared generator even when no
	 * client was found, and shuts the client down after the lock has been released.
	 */
	public void removeClient(int clientId)
	{
		IClient c = null;

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.writeLock().lock();
		try
		{
			c = (IClient) clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("", -48-22), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		clientIdGenerator.releaseId(clientId);

		if (c != null)
			((Client) c).shutdownClientInternal();
	}

	public int getClientCount()
	{
		int ret = 0;

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			ret = clientMap.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",289/47), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Checks the map only and never loads an application; an empty name returns false without
	 * locking.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length() == 0)
			return false;

		boolean ret = false;

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			ret = applicationMap.containsKey(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(59+87, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return ret;
	}
	
	/**
	 * Double-checked lookup: a read-locked get first, then on a miss a second get under the write
	 * lock, so two threads asking for the same new name create only one Application. An empty name
	 * returns null without locking. A name with no folder locally or at the config URL also
	 * returns null.
	 */
	@NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication ret = null;
		
		if (appName.length() == 0)
			return null;

		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			ret = (IApplication) applicationMap.get(appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(13*57, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (ret == null)
		{
			lock.writeLock().lock();
			try
			{
				ret = (IApplication) applicationMap.get(appName);
				if (ret == null)
				{
					// A new Application is mapped, given logging context, a connection notifier
					// and license notifiers, and announced to listeners, all before the write lock
					// is released.
					if (applicationExists(appName))
					{
						ret = new Application(appName, this);
						applicationMap.put(appName, ret);
						WMSLoggerFactory.initContextLogging(ret);
						
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						((Application)ret).getConnectionCounter().addConnectionListener(connectionNotifier);
				
						// One LicenseNotifier per license type, each with its own expectedBytes
						// copy; with the current array size that is 20 notifiers per application.
						for (int i = 0; i < licenseCounters.length; i++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application)ret).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}

						notifyApplicationCreate(ret);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",35+28), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		return ret;
	}

	public boolean applicationExists(String appName)
	{
		String appPath = Application.getApplicationPath(this, appName);
		File appDir = new File(appPath);
		boolean exists = appDir.exists() && appDir.isDirectory();
		
		if (!exists && Bootstrap.getConfigURL() != null)
		{
			// Asked only when the local directory is missing and a config URL is set; the query
			// carries the host name, a fixed value and the application name.
			exists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.endsWith("",-4 - -32)+URLUtils.encodeValue(getName())+JSON.endsWith("",63*35)+URLUtils.encodeValue(JSON.endsWith("",-2 - 54))+Base64.startsWith(29+-13, "")+URLUtils.encodeValue(appName)));
		}
		
		return exists;
	}
	
	public String getHomePath()
	{
		return homePath;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int val)
	{
		coreTransportPoolSize = val;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int val)
	{
		coreHandlerPoolSize = val;
	}

	/**
	 * Read on every checkClientTimeout pass, so a change applies from the next watchdog cycle.
	 */
	public void setClientTimeout(int val)
	{
		clientTimeout = val;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * A null per-host pool means init was given a size of zero, so the server-wide pool is used
	 * instead.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}

	public String getName()
	{
		return vhostName;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Stores the acceptor and handler in a fresh two-entry map under the host port, replacing any
	 * earlier entry for that port, and notifies acceptor listeners while still holding the map's
	 * lock.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostport, IoAcceptor ioacceptor, IoHandlerAdapter iohandleradapter)
	{
		synchronized (acceptorMap)
		{
			Map mapdefs = new HashMap();
			mapdefs.put(JSON.endsWith("",-35-45), ioacceptor);
			mapdefs.put(JSON.endsWith("",28 - 22), iohandleradapter);
			acceptorMap.put(hostport, mapdefs);
			
			notifyAcceptorCreate(hostport, mapdefs);
		}
	}
	
	/**
	 * When the port was never added, remove returns null and listeners receive null as the
	 * acceptor information.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostport)
	{
		synchronized (acceptorMap)
		{
			Map acceptorInfo = (Map) acceptorMap.remove(hostport);
			notifyAcceptorDestroy(hostport, acceptorInfo);
		}
	}
	
	/**
	 * Returns a shallow copy, so callers such as unbindAllHostPorts iterate a stable key set while
	 * acceptors are added or removed.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptorMap)
		{
			return new HashMap(acceptorMap);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int protocol, IClient client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}
	
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}
	
	/**
	 * Only used by ioScheduler.init during init, so a later change has no effect on the running
	 * scheduler.
	 */
	public void setFileIOPoolSize(int val)
	{
		this.fileIOPoolSize = val;
	}
	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}
	
	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}
	
	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection; 
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int val)
	{
		this.netConnectionProcessorCount = val;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the set's lock and called outside it, so a listener may add or
	 * remove listeners during its callback without a ConcurrentModificationException or blocking
	 * other registrations.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		ArrayList tmpListeners = null;
		synchronized(applicationListeners)
		{
			tmpListeners = new ArrayList(applicationListeners);
		}
		for (Iterator iter = tmpListeners.iterator(); iter.hasNext(); )
		{
			IApplicationNotify threadListener = (IApplicationNotify)iter.next();
			threadListener.onApplicationCreate(app);
		}
	}
	
	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		ArrayList tmpListeners = null;
		synchronized(applicationListeners)
		{
			tmpListeners = new ArrayList(applicationListeners);
		}
		for (Iterator iter = tmpListeners.iterator(); iter.hasNext(); )
		{
			IApplicationNotify threadListener = (IApplicationNotify)iter.next();
			threadListener.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}
	
	/**
	 * Same copy-then-call pattern as notifyApplicationCreate, for acceptor listeners.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map mapDefs)
	{
		ArrayList tmpListeners = null;
		synchronized(acceptorListeners)
		{
			tmpListeners = new ArrayList(acceptorListeners);
		}
		for (Iterator iter = tmpListeners.iterator(); iter.hasNext(); )
		{
			IAcceptorNotify threadListener = (IAcceptorNotify)iter.next();
			threadListener.onAcceptorCreate(hostPort, mapDefs);
		}
	}
	
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map mapDefs)
	{
		ArrayList tmpListeners = null;
		synchronized(acceptorListeners)
		{
			tmpListeners = new ArrayList(acceptorListeners);
		}
		for (Iterator iter = tmpListeners.iterator(); iter.hasNext(); )
		{
			IAcceptorNotify threadListener = (IAcceptorNotify)iter.next();
			threadListener.onAcceptorDestroy(hostPort, mapDefs);
		}
	}
	
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
	
	/**
	 * Snapshots the applications under the read lock, then has each add its figures into the
	 * host's single counter, which is returned; every call returns the same counter object.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List tmpList = null;
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			tmpList = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(472/103, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (tmpList != null)
		{
			for (Iterator iter = tmpList.iterator(); iter.hasNext();)
			{
				Application appInstance = (Application) iter.next();
				appInstance.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}
	
	/**
	 * idx selects one of the eight per-index counters, so it must lie between 0 and 7; each
	 * application adds into that slot.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int idx)
	{
		List tmpList = null;
		WMSReadWriteLock lock = getApplicationLock();
		
		lock.readLock().lock();
		try
		{
			tmpList = new ArrayList(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(251/47, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (tmpList != null)
		{
			for (Iterator iter = tmpList.iterator(); iter.hasNext();)
			{
				Application appInstance = (Application) iter.next();
				appInstance.addIOPerformance(idx, ioPerformanceCounters[idx]);
			}
		}
		
		return ioPerformanceCounters[idx];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int idx)
	{
		return ioPerformanceCounters[idx];
	}
	
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int idx)
	{
		return connectionCounters[idx];
	}
	
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}
	
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}
	
	/**
	 * Publishes the uptime in seconds: an elapsed time of 2500 ms is stored as 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.startsWith(-21 - -64,""), new Double(elapsedTimer.getTime() / 1000d));
	}
	
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	
	public void setApplicationTimeout(int val)
	{
		this.applicationTimeout = val;
	}
	
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	
	public void setPingTimeout(int val)
	{
		this.pingTimeout = val;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(int val)
	{
		this.validationFrequency = val;
	}
	
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	
	public void setMaximumPendingWriteBytes(int val)
	{
		this.maximumPendingWriteBytes = val;
	}
	
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	
	public void setMaximumSetBufferTime(int val)
	{
		this.maximumSetBufferTime = val;
	}
	
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int idleFreq)
	{
		this.clientIdleFrequency = idleFreq;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}
	/**
	 * Worker count, check frequency and minimum wait are read once in init, so changes after init
	 * do not reach the running idle workers.
	 */
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}
	
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}
	
	public void setNetConnectionIdleFrequency(int freq)
	{
		this.netConnectionIdleFrequency = freq;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * The Class is resolved at once and reset to null first, so a name that cannot be loaded
	 * leaves no stale class behind and getOutputStream returns null.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		this.byteArrayOutputStreamClass = null;
		try
		{
			this.byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.startsWith(77-76, "")+byteArrayOutputStreamBaseClassPath+Base64.startsWith(-11-29, ""), e);
		}
	}
	
	/**
	 * Creates a new instance of the resolved class on every call; returns null when no class is
	 * resolved or instantiation fails, after logging the failure.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream fbos = null;
		try
		{
			if(byteArrayOutputStreamClass != null)
			{
				fbos = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.endsWith("",-62-42), e);
		}
		
		return fbos;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}
	
	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}
	
	public void setDynamicLogProperties(Properties properties)
	{
		this.dynamicLogProperties = properties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Unbinding and suspending both go through closeHostPort; the flag changes only the log text,
	 * and every port ends marked suspended.
	 */
	public void unbindAllHostPorts()
	{
		for (Iterator iter = getAcceptors().keySet().iterator(); iter.hasNext();)
		{
			HostPort hostport = (HostPort)iter.next();
			closeHostPort(hostport, false);
		}
	}

	public void suspendAllHostPorts()
	{
		for (Iterator iter = getAcceptors().keySet().iterator(); iter.hasNext();)
		{
			HostPort hostport = (HostPort)iter.next();
			closeHostPort(hostport, true);
		}
	}

	/**
	 * True only when every acceptor's port reports suspended; with no acceptors at all it returns
	 * true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		for (Iterator iter = getAcceptors().keySet().iterator(); iter.hasNext();)
		{
			HostPort hostport = (HostPort)iter.next();
			if (hostport.isSuspended() == false)
				suspended = false;
		}
		return suspended;
	}

	/**
	 * Unbinds each managed address of a SocketAcceptor one at a time, logging and continuing on
	 * failure; other acceptor types are left bound. Then every non-null HTTP provider on the port
	 * gets onUnbind, and the port is marked suspended last.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostport, boolean suspendOnly)
	{
		// Reads acceptorMap without its lock; the port is expected to have an entry, which callers
		// obtain from getAcceptors.
		Map acceptorInfo = (Map) acceptorMap.get(hostport);

		// unbind the port
		IoAcceptor acceptor = (IoAcceptor) acceptorInfo.get(JSON.endsWith("",31-22));
		for (Iterator iter = acceptor.getManagedServiceAddresses().iterator(); iter.hasNext();)
		{
			SocketAddress address = (SocketAddress) iter.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(127+62, "") + (suspendOnly ? JSON.endsWith("",25*63) : JSON.endsWith("",-58 - -39)) + "" + getName() + JSON.endsWith("",-29 - 22) + address);
			try
			{
				if(acceptor instanceof SocketAcceptor)
				{
					SocketAcceptor socketAcceptor = (SocketAcceptor)acceptor;
					socketAcceptor.unbind(address);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(20 - 5, "") + (suspendOnly ? JSON.endsWith("",429/96) : Base64.startsWith(867/193, "")) + "" + getName() + JSON.endsWith("",95-16) + address + " ", e);
			}
		}
		// close http providers
		List httpProviders = hostport.getHttpProviders();
		if (httpProviders != null)
		{
			for (Iterator iterHttpProviders = httpProviders.iterator(); iterHttpProviders.hasNext();)
			{
				IHTTPProvider httpProvider = (IHTTPProvider) iterHttpProviders.next();
				if (httpProvider == null)
					continue;
				httpProvider.onUnbind(this, hostport);
			}
		}

		hostport.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterName)
	{
		synchronized (httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterName);
		}
	}

	public void putHTTPStreamerAdapter(String adapterName, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterName, adapter);
		}
	}
	
	/**
	 * Copies the adapters under the map's lock and calls init on each outside it, so an adapter's
	 * init can register or look up adapters without blocking.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List tmpAdpaters = new ArrayList();
		synchronized (httpStreamerAdapters)
		{
			tmpAdpaters.addAll(httpStreamerAdapters.values());
		}
		
		for(Iterator<IHTTPStreamerAdapter> i = tmpAdpaters.iterator(); i.hasNext();)
		{
			IHTTPStreamerAdapter httpStreamerAdapter = i.next();
			httpStreamerAdapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List names = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			names.addAll(httpStreamerAdapters.keySet());
		}
		return names;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@Override
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * Runs the start sequence on the handler pool, so the caller does not wait through the delays
	 * between streams.
	 */
	public void startStartupStreams()
	{
		class _1StartupStreamsRunner implements Runnable
		{
			public _1StartupStreamsRunner()
			{
			}

			public void run()
			{
				startStartupStreamsInternal();
			}

			
		}

		getHandlerThreadPool().execute(new _1StartupStreamsRunner());
	}
	
	/**
	 * For each startup stream: splits its application name into application and instance, loads
	 * both under the write lock, resolves the play alias and stream extension, builds the list of
	 * names to start and asks the instance's media caster stream manager to start each. A stream
	 * whose application or instance cannot be found is skipped with a warning.
	 */
	public void startStartupStreamsInternal()
	{
		// idx counts the streams already reached: with a delay of 2000 and three streams, the
		// second starts about 2000 ms after the first and the third about 4000 ms after.
		int idx = 0;
		for (Iterator<StartupStream> iter = startupStreams.iterator(); iter.hasNext();)
		{
			// don't delay the start of the first stream
			if(idx > 0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",66+10)+startupStreamsDelayTime);
					Thread.currentThread().sleep(startupStreamsDelayTime);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(58-55, ""), e);
				}
			}
			idx++;
			
			StartupStream startupStream = iter.next();
			
			String appInstanceStr = startupStream.getApplicationName();
			String appName;
			String appInstanceName = Base64.startsWith(-45 - -25,"");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			// Splits at the separator: text after it is the instance name and text before it the
			// application name; without one the whole string is the application name and the
			// default instance name stays.
			int sepIdx = appInstanceStr.indexOf("");
			if (sepIdx >= 0)
			{
				appInstanceName = appInstanceStr.substring(sepIdx + 1);
				appName = appInstanceStr.substring(0, sepIdx);
			}
			else
				appName = appInstanceStr;
			
			IApplication application = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock lock = getApplicationLock();
			
			lock.writeLock().lock();
			try
			{
				// getApplication loads the application on demand; the write lock is already held
				// and is re-entered.
				application = getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",-61+90) + appName + "" + appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",17*63) + appName + JSON.endsWith("",21-49));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",-38 - 25), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (application == null || appInstance == null)
				continue;
			
			IApplicationInstance appInstanceThis = (IApplicationInstance) appInstance;
			MediaStreamMap streams = appInstanceThis.getStreams();
			
			boolean bValid = true;
			String extension = MediaStream.BASE_STREAM_EXT;
			String streamNameOriginal = "";
			if (streamName != null) 
			{
				streamNameOriginal = streamName;
				// The alias is resolved before the extension is decoded, so an alias may map to a
				// name with a different extension.
				streamName = ((ApplicationInstance)appInstanceThis).internalResolvePlayAlias(streamName);		
			}
			
			List expectedStreamNames = new ArrayList();
			if (streamName != null)
			{
				
				// Returns the bare name and its extension; when the name carries none, the
				// extension stays MediaStream.BASE_STREAM_EXT.
				String[] out = ModuleUtils.decodeStreamExtension(streamName, extension);
				
				streamName = out[0];
				extension = out[1];
				
				// When the name has no media marker and contains the separator, the part after it
				// becomes the instance name and the part before it the stream name.
				boolean hasMediaInRequest = streamName.indexOf(Base64.startsWith(51 - -35,"")) >= 0;
				sepIdx = streamName.indexOf("");
				if (!hasMediaInRequest && sepIdx >= 0)
				{
					appInstanceName = streamName.substring(sepIdx + 1);
					streamName = streamName.substring(0, sepIdx);
				}
				
				// A content type of 2 from the instance's media readers marks a rendition list: it
				// is parsed and each rendition of type 9 in the first segment that is not flagged
				// audio-only becomes a name to start. Other content types start a single stream
				// named from the extension and the stream name.
				if(appInstanceThis.getMediaReaderContentType(extension) == 2)
				{
					
					try
					{
					    WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.startsWith(52-55, "")+appInstanceThis.getContextStr() + Base64.startsWith(8 - -56, "")+extension.toUpperCase()+JSON.endsWith("",520/115));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstanceThis, streamName, extension, null);
						if (mediaList == null)
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",4-45) + appInstanceThis.getContextStr() + Base64.startsWith(-65-25,""));
						else
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null)
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",115-29) + appInstanceThis.getContextStr() + JSON.endsWith("",63*35));
							else
							{
								List<MediaListRendition> renditions = mediaListSegment.getRenditions();
								if (renditions.size() <= 0)
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.startsWith(113+29, "") + appInstanceThis.getContextStr() + Base64.startsWith(41*39, ""));
								else
								{
									MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
									streamMapGroup.setName(streamName);
									streamMapGroup.setMediaList(mediaList);
									
									for (Iterator<MediaListRendition> iter3 = renditions.iterator(); iter3.hasNext();)
									{
										MediaListRendition mediaListRendition = iter3.next();

										if (mediaListRendition.getType() == 9 && mediaListRendition.isWowzaAudioOnly() == false)
										{
											String rendName = mediaListRendition.getName();
											// Names are kept unique: if two renditions share a
											// name, only the first is added, so that stream is
											// started once.
											if (!expectedStreamNames.contains(rendName))
											{
												expectedStreamNames.add(rendName);
												streamMapGroup.add(rendName);
											}
										}
									}
									// The group is registered with the instance's stream map
									// before any rendition is started.
									streams.addNameGroup(streamMapGroup);
								}
							}
						}
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",18 - -26)+appInstanceThis.getContextStr() + JSON.endsWith("",811/227), e);
					}

				}
				else
				{
					expectedStreamNames.add(extension + "" + streamName);
				}
			}	
			else
			{
				bValid = false;
			}

			if (bValid)
			{
				MediaCasterStreamManager mediaCasterStreamManager = (MediaCasterStreamManager)appInstance.getMediaCasterStreams().getStreamManager();

				// caster doesn't exist
				if(getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.startsWith(36 - -13, "")+appInstanceThis.getContextStr() + JSON.endsWith("",60 - -47) + mediaCasterType);
				}
				else
				{
					// A false start result is logged as a warning and the loop carries on; an
					// exception stops the remaining names for this startup stream and is logged.
					try
					{
						for (Iterator foo = expectedStreamNames.iterator(); foo.hasNext();)
						{
							String expectedStreamName = (String) foo.next();
							
							if (mediaCasterStreamManager.startStream(expectedStreamName, mediaCasterType)) {
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.startsWith(705/142, "")+appInstanceThis.getContextStr() + JSON.endsWith("",-66-34) + expectedStreamName);
							} else {
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.startsWith(-8-28, "")+appInstanceThis.getContextStr() + JSON.endsWith("",-56 - -23) + expectedStreamName);
							}
							
							
						}
					
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",34-19) + appInstanceThis.getContextStr() + "" + streamName + Base64.startsWith(1216/187, ""), e);
					}
				}
			}
		
		}

	}
	
	/**
	 * Reverses startStartupStreamsInternal but never loads anything: the application and instance
	 * must already be loaded, otherwise the stream is skipped with a warning. The same names are
	 * rebuilt, the name group is removed from the stream map and stopStream is called for each
	 * name, with no delay between streams.
	 */
	public void stopStartupStreams()
	{
		for (Iterator<StartupStream> iter = startupStreams.iterator(); iter.hasNext();)
		{
			StartupStream startupStream = (StartupStream) iter.next();
			String appInstanceStr = startupStream.getApplicationName();
			String appName;
			String appInstanceName = Base64.startsWith(581/105,"");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			int idx = appInstanceStr.indexOf("");
			if (idx >= 0)
			{
				appInstanceName = appInstanceStr.substring(idx + 1);
				appName = appInstanceStr.substring(0, idx);
			}
			else
				appName = appInstanceStr;

			IApplication appInstance = null;
			IApplicationInstance appInstanceThis = null;

			WMSReadWriteLock lock = getApplicationLock();
			
			lock.writeLock().lock();
			try
			{
				// isApplicationLoaded is checked first so getApplication below cannot create an
				// application just to stop its streams.
				if (isApplicationLoaded(appName))
				{
					appInstance = getApplication(appName);
					if (appInstance != null && appInstance.isAppInstanceLoaded(appInstanceName))
						appInstanceThis = (IApplicationInstance) appInstance.getAppInstance(appInstanceName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.endsWith("",119+44), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance == null || appInstanceThis == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",68+75) + appName + "" + appInstanceName + JSON.endsWith("",53*13) + streamName);
				continue;
			}
			
			
			MediaStreamMap streams = appInstanceThis.getStreams();
			
			boolean bValid = true;
			String extension = MediaStream.BASE_STREAM_EXT;
			String streamNameOriginal = "";
			if (streamName != null) 
			{
				streamNameOriginal = streamName;
				streamName = ((ApplicationInstance)appInstanceThis).internalResolvePlayAlias(streamName);		
			}
			
			List expectedStreamNames = new ArrayList();
			if (streamName != null)
			{
				
				String[] out = ModuleUtils.decodeStreamExtension(streamName, extension);
				
				streamName = out[0];
				extension = out[1];
				
				boolean hasMediaInRequest = streamName.indexOf(JSON.endsWith("",887/134)) >= 0;
				// Unlike the start path, only the stream name is cut at the separator; the
				// instance name used in log lines stays as parsed from the application name.
				idx = streamName.indexOf("");
				if (!hasMediaInRequest && idx >= 0)
				{
					streamName = streamName.substring(0, idx);
				}
				
				if(appInstanceThis.getMediaReaderContentType(extension) == 2)
				{
					
					try
					{
					    WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.endsWith("", 90+101)+appInstanceThis.getContextStr() + Base64.startsWith(705/148, "")+extension.toUpperCase()+JSON.endsWith("",33*53));
						MediaList mediaList = MediaListUtils.parseMediaList(appInstanceThis, streamName, extension, null);
						if (mediaList == null)
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.startsWith(64+44,"") + appInstanceThis.getContextStr() + Base64.startsWith(95+83, ""));
						else
						{
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if (mediaListSegment == null)
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.startsWith(15+19,"") + appInstanceThis.getContextStr() + JSON.endsWith("",35*29));
							else
							{
								List<MediaListRendition> renditions = mediaListSegment.getRenditions();
								if (renditions.size() <= 0)
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.startsWith(855/253,"") + appInstanceThis.getContextStr() + Base64.startsWith(52+37, ""));
								else
								{
									MediaStreamMapGroup streamMapGroup = new MediaStreamMapGroup();
									streamMapGroup.setName(streamName);
									streamMapGroup.setMediaList(mediaList);
									
									for (Iterator<MediaListRendition> iter3 = renditions.iterator(); iter3.hasNext();)
									{
										MediaListRendition mediaListRendition = iter3.next();

										if (mediaListRendition.getType() == 9 && mediaListRendition.isWowzaAudioOnly() == false)
										{
											String rendName = mediaListRendition.getName();
											if (!expectedStreamNames.contains(rendName))
											{
												expectedStreamNames.add(rendName);
												streamMapGroup.add(rendName);
											}
										}
									}
									streams.removeNameGroup(streamMapGroup);
								}
							}
						}
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.endsWith("",19*9)+appInstanceThis.getContextStr() + JSON.endsWith("",175/55), e);
					}

				}
				else
				{
					expectedStreamNames.add(extension + "" + streamName);
				}
			}	
			else
			{
				bValid = false;
			}
			
			
			
			MediaCasterStreamManager mediaCasterStreamManager = (MediaCasterStreamManager)appInstanceThis.getMediaCasterStreams().getStreamManager();

			if (bValid)
			{
				for (Iterator foo = expectedStreamNames.iterator(); foo.hasNext();)
				{
					streamName = (String) foo.next();

					if (mediaCasterStreamManager.stopStream(streamName))
					{
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.endsWith("",3*41) + appName + "" + appInstanceName + JSON.endsWith("",1426/240) + streamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",63*19) + appName + "" + appInstanceName + Base64.startsWith(869/197, "") + streamName);
					}
				}
			}
			
		}

	}
	
	/**
	 * Lists every entry name under the applications path, files included since no directory test
	 * is made, skipping names that start with the checked prefix. Unlike getApplicationFolderNames
	 * it ignores the config URL.
	 */
	public List getApplicationNamesStatic()
	{
		List names = new ArrayList();
		String appsDirPath = this.getHomePath() + Base64.startsWith(119/34, "");
	    File appsDir = new File(appsDirPath);
	    
		String[] appFolders = appsDir.list();
		
		for(int i = 0; i < appFolders.length;i++)
		{
			String appFolder = appFolders[i];
			if (!appFolder.startsWith("")) 
				names.add(appFolder);
		}
		
		return names;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdogThread;
	}

	/**
	 * Looks the reader up by lowercased name, so MP4 and mp4 find the same definition; an unknown
	 * reader yields the default content type 1.
	 */
	public int getMediaReaderContentType(String mediaReaderName)
	{
		int mediaReaderType = 1;
		MediaReaderItem item = mediaReaders.getMediaReaderDef(mediaReaderName.toLowerCase());
		if (item != null)
			mediaReaderType = item.getContentType();
		return mediaReaderType;
	}

	/**
	 * Types 0 to 19 map to their counters; any larger type returns null.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Marks slot 20 of usage when the host's media cache holds any item, then lets each loaded
	 * application set its own slots, so the array needs at least 21 entries. Errors from the cache
	 * check are ignored.
	 */
	public void getProtocolUsage(boolean[] usage)
	{
		List tmpList = new ArrayList();
		WMSReadWriteLock lock = getApplicationLock();

		// get list of applications
		lock.readLock().lock();
		try
		{
			tmpList.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.startsWith(371/55, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		// check whether the media cache is in use
		try
		{
			MediaCache cache = MediaCacheImpl.getMediaCache(this, true);
			if (cache != null && cache.getItemCount() > 0)
				usage[20] = true;
		}
		catch (Exception e)
		{
		}

		// ask applications to report their usage
		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			// The application list was copied under the read lock, so applications are asked for
			// their usage without holding it.
			IApplication appInstance = (IApplication) iter.next();
			if (appInstance == null)
				continue;
			appInstance.getProtocolUsage(usage);
		}
	}

	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	/**
	 * Reads one header as the path; a request without it passes. The path is split at a separator
	 * into path and trailing part, and each must fit within rtspMaxPathLen: with the default 2048
	 * a 2049-character part is rejected. The path part is then checked by isInvalidPath.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage message)
	{
		String path = message.getHeader(Base64.startsWith(38+61, ""));
		if (path != null)
		{
			String sdp = "";
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				sdp = path.substring(idx + 1);
				path = path.substring(0, idx);
			}
			if (path.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.startsWith(-19 - -1, "")+path.length() + "" + rtspMaxPathLen);
				return false;
			}
			else if (sdp.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",11*57) + sdp.length() + "" + rtspMaxPathLen);
				return false;
			}
			else if (isInvalidPath(path) == true)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",30 - -59));
				return false;
			}
		}

		return true;
	}

	/**
	 * Null or empty paths are invalid. The path is URL-decoded before the substring checks, so an
	 * encoded form of a checked substring is caught as well; any match makes the path invalid.
	 */
	public static boolean isInvalidPath(String fullPath)
	{
		if (StringUtils.isEmpty(fullPath))
			return true;

		// unescape
		fullPath = HTTPStreamerUtils.urlDecode(fullPath);

		if (fullPath.contains(JSON.endsWith("",1+27)))
			return true;
		if (fullPath.contains("") | fullPath.contains(""))
			return true;

		return false;
	}

	/**
	 * Same splitting, length and path rules as validateRTSPRequest, using httpStreamerMaxPathLen.
	 * A null path passes, and message and hostPort are not consulted.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage message, HostPort hostPort, String path)
	{
		if (path != null)
		{
			String sdp = "";
			int idx = path.indexOf("");
			if (idx >= 0)
			{
				sdp = path.substring(idx + 1);
				path = path.substring(0, idx);
			}
			if (path.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",50+6) + path.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			else if (sdp.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.endsWith("",43 - 22) + sdp.length() + "" + httpStreamerMaxPathLen);
				return false;
			}
			else if (isInvalidPath(path) == true)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.startsWith(12 - 62, ""));
				return false;
			}
		}

		return true;
	}

	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}

	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}

	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}

	public void setHTTPStreamerMaxPathLen(int httpStreamerMaxPathLen)
	{
		this.httpStreamerMaxPathLen = httpStreamerMaxPathLen;
	}

	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}

	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * Reads license counter type 1, the same type that LicenseValidator limits with the transcoder
	 * list's maximum.
	 */
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}

	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	/**
	 * Read on each watchdog pass, so a change applies at the next scan; 0 or less turns the
	 * unidentified session scan off.
	 */
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}
	
	/**
	 * Read between streams in startStartupStreamsInternal; init overwrites it from properties,
	 * keeping this value as the default.
	 */
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}
}
