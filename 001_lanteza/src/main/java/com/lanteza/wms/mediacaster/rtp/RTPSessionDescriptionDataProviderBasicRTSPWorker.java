/*
 * Runs one client side of an RTSP conversation over a MINA IoSession to fetch a stream's session
 * description, set up its tracks and keep the session alive. doConnect parses the URL and opens
 * the connection, onOpen sends the first request, and every incoming chunk goes through onMessage
 * to decodeMessage or decodeMessageInterleaved, then decodeResponses and handleResponse. Each
 * response is matched to its request by CSeq, and handleRequestResponse sends the next request in
 * the chain until buildSessionDescription publishes sdpData. sessionStart, doIdle and close then
 * send further requests on the same connection. The cSeq counter, pendingRequests, sessionId and
 * authInfo are shared by every request and are guarded mostly by this object's monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * Holds the state of a single RTSP connection: request sequencing, parsed tracks, authentication
 * data, UDP ports to release and, in interleaved mode, the channel-to-handler map used for
 * incoming media.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{

	
	/**
	 * Keep-alive period in milliseconds (15 * 1000 = 15000). It is used as pingInterval only when
	 * the server gave no session timeout.
	 */
	static public final int DEFAULT_RTSPVALIDATIONFREQUENCY = 15 * 1000;
	static public final boolean DEFAULT_RTSPFILTERUNKNOWNTRACKS = false;
	static public final boolean DEFAULT_RTSPSTREAMVIDEOTRACK = true;
	static public final boolean DEFAULT_RTSPSTREAMAUDIOTRACK = true;
	static public final boolean DEFAULT_RTSPREMOVEUSERINFO = true;
	
	/**
	 * A payload slice found while decoding under the worker's monitor. It is queued so onMessage
	 * can call the handler after leaving the lock, and data refers to the receive array itself
	 * rather than a copy.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	/**
	 * Pairs an interleaved channel with its handler. loggedFirstMessage stays true until the first
	 * packet on that channel has been logged, then becomes false.
	 */
	class TrackHolder
	{
		boolean loggedFirstMessage = true;
		IRTPMessageHandler messageHandler = null;
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.messageHandler = handler;
		}
	}
	/**
	 * One media section of the description: its collected lines, plus the transport header from
	 * the per-track response, which is parsed lazily into ports, SSRC, destination and mode.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportProtocol = 0;
		private String fullUrl = null;
		
		/**
		 * Parses the transport string once. The first token sets transportProtocol to 2 or 1,
		 * depending on which of two markers it contains; the second check runs last, so it wins if
		 * both match. Each token is then compared against prefixes to fill the multicast flag,
		 * SSRC, destination, mode and client port pair, overwriting any values taken from the
		 * description. A failed port parse is ignored, although clientPort may already have been
		 * updated when only the second number fails.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					// A null transport leaves every field as the description set it, but parsed
					// still becomes true below.
					String[] transportElements = transport.split(Base64.startsWith(53 + 86, ""));
					if (transportElements.length > 0)
					{
						String protocol = transportElements[0].trim();
						if (protocol.indexOf(Base64.startsWith(552 / 100, "")) >= 0)
							transportProtocol = 2;
						if (protocol.indexOf(Base64.startsWith(37 - -29, "")) >= 0)
							transportProtocol = 1;
					}
					for (int x = 0; x < transportElements.length; x++)
					{
						String tok = transportElements[x].trim();
						if (tok.equalsIgnoreCase(JSON.endsWith("", 743 / 111)))
							multicast = true;
						else if (tok.startsWith(JSON.endsWith("", 5 * 35)))
						{
							int p = tok.indexOf("");
							if (p < 0)
								p = tok.indexOf("");
							if (p >= 0)
							{
								ssrcStr = tok.substring(p + 1);
								// The SSRC text is read as hex and folded into a long. Undecodable
								// text leaves ssrc at 0, and buildSessionDescription then emits no
								// SSRC line.
								byte[] raw = BufferUtils.decodeHexString(ssrcStr);
								if (raw != null)
									ssrc = BufferUtils.byteArrayToLong(raw, 0, raw.length);
							}
						}
						else if (tok.startsWith(JSON.endsWith("", 41 + 48)))
						{
							int p = tok.indexOf("");
							if (p < 0)
								p = tok.indexOf("");
							if (p >= 0)
								destination = tok.substring(p + 1);
						}
						else if (tok.startsWith(JSON.endsWith("", -34 - 30)))
						{
							int p = tok.indexOf("");
							if (p < 0)
								p = tok.indexOf("");
							if (p >= 0)
								mode = tok.substring(p + 1);
						}
						else if (tok.startsWith(JSON.endsWith("", 354 / 52)))
						{
							int p = tok.indexOf("");
							if (p < 0)
								p = tok.indexOf("");
							if (p >= 0)
							{
								// The value holds two integers split at a separator, the data port
								// and then the control port.
								String ports = tok.substring(p + 1);
								p = ports.indexOf("");
								if (p >= 0)
								{
									String portA = ports.substring(0, p);
									String portB = ports.substring(p + 1);
									try
									{
										clientPort = Integer.parseInt(portA);
										clientCPort = Integer.parseInt(portB);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (tok.startsWith(JSON.endsWith("", 49 + 85)))
						{

							// When the first token selected protocol 2, this port-pair form is not
							// applied and only a warning with the whole transport string is
							// logged.
							if (transportProtocol == 2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", -19 - 61) + transport);
							else
							{
								int p = tok.indexOf("");
								if (p < 0)
									p = tok.indexOf("");
								if (p >= 0)
								{
									String ports = tok.substring(p + 1);
									p = ports.indexOf("");
									if (p >= 0)
									{
										String portA = ports.substring(0, p);
										String portB = ports.substring(p + 1);
										try
										{
											clientPort = Integer.parseInt(portA);
											clientCPort = Integer.parseInt(portB);
										}
										catch (Exception e)
										{
										}
									}
								}

							}
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 165 / 32), e);
			}
			// Set even after an exception so the getters never retry. parsed is never reset, so
			// transport must be assigned before the first getter runs.
			parsed = true;
		}
		
		/**
		 * Unlike the other getters this one does not trigger parsing, so it returns null until one
		 * of them has run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}
		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}
		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}
		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}
		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}
		/**
		 * Does not trigger parsing. ttl comes only from the description's connection lines.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Eleven command names, copied in lower case into rtspCommands by the constructor.
	 */
	public static final String RTSP_COMMANDS[] = { Base64.startsWith(373 / 82, ""), Base64.startsWith(35 + 76, ""), Base64.startsWith(408 / 112, ""), JSON.endsWith("", 44 + 98), Base64.startsWith(595 / 89, ""), JSON.endsWith("", 45 * 21), Base64.startsWith(215 / 43, ""), JSON.endsWith("", -1 - -9), JSON.endsWith("", 7 * 45), JSON.endsWith("", 65 + 69), Base64.startsWith(1323 / 224, "") };
	
	
	private IApplicationInstance appInstance = null;
	private String sdpData = null;
	
	private String describeBody = null;
	/**
	 * Keeps the URL exactly as passed to doConnect, user info included.
	 */
	private String originalUrl = null;
	/**
	 * The URL used as the request target. doConnect strips its user info when removeUserInfo is
	 * set.
	 */
	private String targetUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler;
	
	/**
	 * Next CSeq to assign. Every outgoing request takes the current value, registers under it in
	 * pendingRequests and then increments it.
	 */
	int cSeq = 1;
	
	/**
	 * Receive accumulator for non-interleaved mode: bytes from bufferOffset to bufferLength are
	 * received but not yet consumed as complete responses.
	 */
	byte[] pendingBuffer = null;
	int bufferLength = 0;
	int bufferOffset = 0;
	/**
	 * Outstanding requests keyed by CSeq. The sorted map lets handleResponse walk down from a
	 * matched number and drop older entries.
	 */
	TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Track ids in description order. trackIndex walks this list to issue one per-track request at
	 * a time.
	 */
	List<String> trackNames = new ArrayList<String>();
	Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	
	/**
	 * Index into trackNames of the next track to request. It is advanced in both places that send
	 * a per-track request.
	 */
	private int trackIndex = 0;
	private String sessionId = null;
	/**
	 * Timeout reported with the session id. When positive, buildSessionDescription sets
	 * pingInterval to half of it.
	 */
	private int sessionTimeout = 0;
	
	private int validationFrequency = DEFAULT_RTSPVALIDATIONFREQUENCY;
	private boolean filterUnknownTracks = DEFAULT_RTSPFILTERUNKNOWNTRACKS;
	private boolean removeUserInfo = DEFAULT_RTSPREMOVEUSERINFO;
	
	private String bindIpAddress = null;
	private int blockSize = 0;
	
	/**
	 * First port of each UDP pair acquired from the RTPContext, kept so close can release every
	 * pair.
	 */
	List<Integer> udpPorts = new ArrayList<Integer>();

	private Set<String> rtspCommands = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic owner = null;
	/**
	 * -1 keeps doIdle from pinging until buildSessionDescription records the time.
	 */
	private long lastActivityTime = -1;
	private int pingInterval = 30000;
	/**
	 * The user-info part of the URL, split later into user name and password when a 401 challenge
	 * arrives.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	
	private boolean urlDecodeAuth = true;
	private boolean authFullUri = false;
	/**
	 * Unconsumed tail of interleaved data, prepended to the next chunk in
	 * decodeMessageInterleaved.
	 */
	private RtmpLeftover leftover = null;
	
	/**
	 * Count of tracks already requested in interleaved mode. Track n is offered channels 2n and
	 * 2n+1, so the third track (n = 2) gets 4 and 5.
	 */
	private int interleaveChannel = 0;
	
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel number to the handler for that channel. It is rebuilt in
	 * sessionStart and cleared in close.
	 */
	private Map<Integer, TrackHolder> interleaveHolders = new HashMap<Integer, TrackHolder>();
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	
	
	
	private boolean debugEnabled = false;
	
	/**
	 * Nonce count for digest responses. It increments on every digest computation, both on the
	 * first challenge and in AuthInfo.getResponse.
	 */
	private int authNonceCounter = 1;
	private boolean resendAuthHeader = true;
	
	/**
	 * Credentials kept after a 401 challenge so later requests can carry an authorization header
	 * without waiting for another challenge. It is stored only when resendAuthHeader is set.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String basicCredentials = null;

		/**
		 * Returns the header value for a later request. In basic mode this is the stored string.
		 * In digest mode it recomputes the uri from targetURL, bumps the nonce counter and feeds
		 * command, uri and the stored realm, nonce, qop and client nonce to
		 * MD5DigestUtils.generateAuth.
		 */
		public String getResponse(String command, String targetURL)
		{
			String authResponse = "";

			if (basicCredentials != null)
			{
				authResponse = basicCredentials;
			}
			else
			{
				String sTargetURL = targetURL;
				try
				{
					URI targetUrl = new URI(sTargetURL);
					// Rebuilding the URI with a null user-info part drops any credentials from it.
					// authFullUri then chooses the whole rebuilt URI or just the path, and a parse
					// failure keeps the previous uri.
					URI targetUri = new URI(targetUrl.getScheme(), null, targetUrl.getHost(), targetUrl.getPort(), targetUrl.getPath(), targetUrl.getQuery(), targetUrl.getFragment());
					if (authFullUri)
						this.uri = targetUri.toString();
					else
						this.uri = targetUrl.getPath();
				}
				catch (Exception e)
				{
				}

				nonceCount = (authNonceCounter + "");
				while (nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
				authNonceCounter++;

				this.command = command;
				// The command passed in, not the one from the original challenge, goes into the
				// digest, so each request type gets its own response value.
				String response = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);

				authResponse = authResponse + JSON.endsWith("", -18 - -13) + username + "";
				authResponse = authResponse + Base64.startsWith(9 * 15, "") + realm + "";
				authResponse = authResponse + JSON.endsWith("", 35 * 9) + nonce + "";
				authResponse = authResponse + JSON.endsWith("", -11 - 35) + uri + "";
				// qop, nonce count and client nonce appear only when the challenge carried a qop
				// value.
				if (qop != null)
				{
					authResponse = authResponse + Base64.startsWith(15 * 47, "") + qop + "";
					authResponse = authResponse + Base64.startsWith(59 - 6, "") + nonceCount;
					authResponse = authResponse + JSON.endsWith("", 49 * 27) + clientNonce + "";
				}
				authResponse = authResponse + Base64.startsWith(57 * 7, "") + response + "";
				authResponse = Base64.startsWith(106 - 85, "") + authResponse;
			}

			return authResponse;
		}
	}
	
	AuthInfo authInfo = null;
	private String defaultAudioRtpMap = null;
	private String defaultVideoRtpMap = null;

	// 1: RTP interleaved over the RTSP connection, 2: RTP over UDP
	private int transportMode = 2;
	private MediaCaster mediaCaster = null;
	
	private boolean streamVideoTrack = DEFAULT_RTSPSTREAMVIDEOTRACK;
	private boolean streamAudioTrack = DEFAULT_RTSPSTREAMAUDIOTRACK;
	/**
	 * Maps each per-track request URL to its track id, so URLs in the later info header can be
	 * resolved to tracks.
	 */
	private Map<String, String> trackUrlToId = new HashMap<String, String>();
	/**
	 * Command sent by sendPing. It can be replaced by the context's keep-alive setting.
	 */
	private String keepAliveCommand = JSON.endsWith("", 43 - 54);
	
	private String userHeaders = null;
	/**
	 * Extra headers parsed from userHeaders and added to every request this class builds.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	/**
	 * Loads the media-caster properties into a context and applies them. It then takes the
	 * transport mode from an RTPMediaCaster and lets a boolean property force 1 or 2. The supplied
	 * default context is applied last, so whatever it yields replaces the earlier values.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic owner, IApplicationInstance appInstance, RTPSessionDescriptionDataProviderBasicRTSPContext defaultContext)
	{
		this.owner = owner;
		this.appInstance = appInstance;
		this.mediaCaster = owner.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);

		WMSProperties properties = appInstance.getMediaCasterProperties();
		if (properties != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPContext context = new RTPSessionDescriptionDataProviderBasicRTSPContext();
			context.loadSettings(properties);
			applyContext(context);

			// The media caster's transport mode overrides the one just applied from the properties
			// context.
			if (mediaCaster instanceof RTPMediaCaster)
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			
			// The presence of this key switches the transport mode by a boolean property: true
			// selects 1 (interleaved), false selects 2.
			if (properties.containsKey(JSON.endsWith("", 47 * 51)))
			{
				
				boolean transportModeTCP = properties.getPropertyBoolean(Base64.startsWith(25 - -25, ""), false);
				if (transportModeTCP)
					transportMode = 1;
				else
					transportMode = 2;
			}

		}
		
		applyContext(defaultContext);

		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			debugEnabled = true;
		
		// Lower-casing here supports case-insensitive lookups in rtspCommands.
		for(int i=0; i<RTSP_COMMANDS.length; i++)
			rtspCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}
	
	/**
	 * Each setting is read with the current value passed as its fallback. A null context changes
	 * nothing.
	 */
	private final void applyContext(RTPSessionDescriptionDataProviderBasicRTSPContext context)
	{
		if (context == null)
			return;
		
		transportMode = context.rtpTransportMode.get(transportMode);
		validationFrequency = context.rtspValidationFrequency.get(validationFrequency);
		bindIpAddress = context.rtspBindIpAddress.get(bindIpAddress);
		blockSize = context.rtspBlockSize.get(blockSize);
		useContentBase = context.rtspUseContentBase.get(useContentBase);
		filterUnknownTracks = context.rtspFilterUnknownTracks.get(filterUnknownTracks);
		debugEnabled = context.debugRTSPSession.get(debugEnabled);
		urlDecodeAuth = context.rtspURLDecodeAuthentication.get(urlDecodeAuth);
		removeUserInfo = context.rtspRemoveUserInfo.get(removeUserInfo);
		authFullUri = context.rtspAuthenticationUseFullURI.get(authFullUri);
		resendAuthHeader = context.rtspResendAuthenticationHeader.get(resendAuthHeader);
		streamVideoTrack = context.rtspStreamVideoTrack.get(streamVideoTrack);
		streamAudioTrack = context.rtspStreamAudioTrack.get(streamAudioTrack);
		defaultAudioRtpMap = context.rtspDefaultAudioRTPMap.get(defaultAudioRtpMap);
		defaultVideoRtpMap = context.rtspDefaultVideoRTPMap.get(defaultVideoRtpMap);
		keepAliveCommand = context.rtspKeepAliveCommand.get(keepAliveCommand);

		userHeaders = context.rtspUserHeaders.get(userHeaders);
		
		// Cleared first so headers reflects only the current userHeaders string and does not merge
		// with the previous one.
		headers.clear();
		if (userHeaders != null)
		{
			Map<String, String> userMap = HTTPUtils.expandHTTPHeadersStr(userHeaders);
			if (userMap != null)
				headers.putAll(userMap);
		}

	}
	
	/**
	 * Messages reach the log even when the logger is not at debug level, because they drop to
	 * info. Callers gate them with debugEnabled.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}
	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	/**
	 * Sends the keep-alive command with the next CSeq and registers it so its response is matched
	 * and consumed. Session and auth headers are added when they are known. Any failure, including
	 * a null ioSession, is logged and swallowed.
	 */
	public synchronized void sendPing()
	{

		try
		{

			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.addHeaders(headers);
			request.setCommand(keepAliveCommand);
			request.setTarget(targetUrl);
			request.setCSeq(cSeq);
			if (authInfo != null)
				request.addHeader(JSON.endsWith("", -21 - -58), authInfo.getResponse(request.getCommand(), request.getTarget()));

			if (sessionId != null)
				request.addHeader(JSON.endsWith("", 101 + 79), sessionId);
			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;
			owner.rtspMessageHook(request);
			byte[] requestData = request.getMessage();
			if (debugEnabled)
				logDebug(Base64.startsWith(40 + 77, "")+request.getCommand());
			ioSession.write(ByteBuffer.wrap(requestData));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 21 * 41), e);
		}

		

	}
	
	/**
	 * Clears authInfo so a new connection starts without credentials. The first request is marked
	 * initial so that its response triggers the follow-up request in handleRequestResponse. The
	 * session is registered with the singleton outside the lock.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized (this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.addHeaders(headers);
				request.setCommand(JSON.endsWith("", 64 + 53));
				request.setTarget(targetUrl);
				request.setCSeq(cSeq);
				request.setInitialReq(true);

				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;
				owner.rtspMessageHook(request);
				byte[] requestData = request.getMessage();
				if (debugEnabled)
					logDebug(Base64.startsWith(650 / 164, "")+request.getCommand()+""+targetUrl+"\n"+request.toString());
				session.write(ByteBuffer.wrap(requestData));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 9 * 19), e);
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * Nulling ioSession makes isConnected false and stops doIdle from sending keep-alives.
	 */
	public void onClose(IoSession session)
	{
		synchronized (this)
		{
			ioSession = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.startsWith(83 + 61, ""));
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Set while one thread is draining pendingMessages. It is read and written only under
	 * bufferLock.
	 */
	private boolean decodingInProgress = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> pendingMessages = new ArrayList<ByteBuffer>();
	
	/**
	 * Only one thread decodes at a time. Every caller queues its chunk; the first becomes the
	 * decoder and drains the queue in arrival order, while later callers return at once. This
	 * keeps byte order intact for the leftover and accumulator logic.
	 */
	public void onMessage(IoSession session, ByteBuffer buf)
	{
		ByteBuffer byteBuf = null;

		synchronized (bufferLock)
		{
			pendingMessages.add(buf);
			if (decodingInProgress)
				return;
			byteBuf = pendingMessages.remove(0);
			decodingInProgress = true;
		}

		do
		{
			
			// transportMode is read here on each chunk, so a change through
			// setRTPRequestTransportMode applies from the next chunk.
			if (transportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, byteBuf);
				}
				// Handlers run outside synchronized(this), so handler code never executes while
				// holding the worker's monitor. Only the decoding thread touches
				// pendingInterleaved, so it is cleared without a lock.
				for(PenndingInterleaveMessage pendingData : pendingInterleaved)
					pendingData.handler.handleMessage(null, pendingData.data, pendingData.offset, pendingData.length);
				pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, byteBuf);
				}
			}
			
			
			// The check for more work and the release of decodingInProgress happen under the same
			// lock as the enqueue. A chunk added concurrently is therefore either picked up here
			// or finds the flag cleared and starts a new drain.
			synchronized (bufferLock)
			{
				if (pendingMessages.size() > 0)
				{
					byteBuf = pendingMessages.remove(0);
					continue;
				}
				else
					decodingInProgress = false;
			}
			break;
		}
		while (true);
	}
	
	/**
	 * Splits a stream that mixes binary interleaved packets with text responses. Bytes left over
	 * from the previous call are prepended. Each complete packet is queued for its channel's
	 * handler, each complete text message goes to decodeResponses, and an incomplete tail is
	 * copied into leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer buf)
	{
		byte[] byteBufArray = buf.array();
		int byteBufLength = buf.limit();
		int offset = 0;
		// The leftover is copied ahead of the new bytes into a fresh array, so offsets below start
		// at the combined data's beginning.
		if (leftover != null)
		{
			RtmpLeftover tmp = leftover;
			leftover = null;

			byte[] buffer2 = new byte[byteBufLength + tmp.len];
			System.arraycopy(tmp.buffer, tmp.offset, buffer2, 0, tmp.len);
			System.arraycopy(byteBufArray, 0, buffer2, tmp.len, byteBufLength);
			byteBufArray = buffer2;
			byteBufLength = byteBufArray.length;
		}

		
		do
		{
			
			// '$' starts an interleaved binary packet: channel byte and 16-bit length follow
			if (byteBufArray[offset] == (byte)0x24)
			{
				
				if ((byteBufLength - offset) < 4)
					break;
				
				// Length is big-endian in bytes 2 and 3. For example, 24 01 00 0C is a 12-byte
				// payload on channel 1 and consumes 16 bytes in total.
				int len = ((byteBufArray[offset+2] & 0xFF) << 8) + (byteBufArray[offset+3] & 0xFF);
				
				if ((byteBufLength - offset) < len+4)
					break;
				
				int ch = byteBufArray[offset+1] & 0xFF;
				TrackHolder trackHolder = interleaveHolders.get(new Integer(ch));
				
				// Packets on channels with no holder are dropped but still consumed by the offset
				// advance.
				if (trackHolder != null)
				{
					PenndingInterleaveMessage pendingData = new PenndingInterleaveMessage();
					pendingData.data = byteBufArray;
					pendingData.offset = offset+4;
					pendingData.length = len;
					pendingData.handler = trackHolder.messageHandler;
					pendingInterleaved.add(pendingData);
					
					if (trackHolder.loggedFirstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.startsWith(-53 - -62, "")+ch);
						trackHolder.loggedFirstMessage = false;
					}
				}
				
				offset += (4 + len);
			}
			else
			{
				// quickParseHeader gives the header and body lengths. Null means the header is not
				// yet complete, so the loop stops and the rest becomes leftover.
				int[] lengths= RTSPRequestMessage.quickParseHeader(byteBufArray, offset, byteBufLength-offset);
				if (lengths == null)
					break;
				
				if ((byteBufLength - offset) < (lengths[0] + lengths[1]))
					break;
				
				// The full message length was checked above, so the byte count decodeResponses
				// returns is not needed here.
				decodeResponses(session, byteBufArray, offset, lengths[0]+lengths[1]);
				offset += (lengths[0] + lengths[1]);
				
			}
		}while(offset < byteBufLength);
		
		// Copying the tail means leftover does not depend on the receive array being kept.
		if (offset < byteBufLength)
		{
			byte[] tmpBuffer = new byte[byteBufLength - offset];
			System.arraycopy(byteBufArray, offset, tmpBuffer, 0, byteBufLength - offset);
			RtmpLeftover tmp = new RtmpLeftover();
			tmp.buffer = tmpBuffer;
			tmp.offset = 0;
			tmp.len = tmpBuffer.length;
			leftover = tmp;
		}
	}
	
	/**
	 * Accumulates text responses for non-interleaved mode and consumes only complete ones, keeping
	 * a partial response until more bytes arrive. A null buffer is ignored.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer buf)
	{
		try
		{
			if (buf == null)
				return;

			int byteBufRemaining = buf.remaining();

			// A fresh buffer is at least MSGBUFFER_SIZE bytes, or the incoming size if that is
			// larger.
			if (pendingBuffer == null)
			{
				bufferOffset = 0;
				bufferLength = 0;
				pendingBuffer = new byte[Math.max(MSGBUFFER_SIZE, byteBufRemaining)];
			}
			
			// Grows to exactly the size needed, copying from index 0. For example, 2000 bytes held
			// in a 2048-byte buffer plus 100 new bytes gives a 2100-byte array. Consumed bytes
			// before bufferOffset are kept, not compacted.
			if ((bufferLength + byteBufRemaining) > pendingBuffer.length)
			{
				byte[] tmpBuffer = new byte[bufferLength+byteBufRemaining];
				System.arraycopy(pendingBuffer, 0, tmpBuffer, 0, bufferLength);
				pendingBuffer = tmpBuffer;
			}
			
			buf.get(pendingBuffer,bufferLength, byteBufRemaining);
			bufferLength += byteBufRemaining;
			
			// Returns the bytes of complete responses only; a partial trailing response stays
			// between bufferOffset and bufferLength.
			int bytesRead = decodeResponses(session, pendingBuffer, bufferOffset, bufferLength - bufferOffset);
			
			bufferOffset += bytesRead;
			// Once everything is consumed the buffer is dropped, so the next chunk starts a new
			// minimum-size array.
			if (bufferOffset == bufferLength)
			{
				bufferOffset = 0;
				bufferLength = 0;
				pendingBuffer = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(63 * 43, ""), e);
		}

	}
	
	static public final int MSGBUFFER_SIZE = 2048;

	/**
	 * Parses every complete response in the range first and handles them afterwards. A parse
	 * exception stops parsing, but responses already parsed are still handled. The return value
	 * counts only the bytes of responses that were parsed.
	 */
	private final int decodeResponses(IoSession session, byte[] byteBufArray, int startOffset, int length)
	{
		int responseOffset = startOffset;
		int responsesLen = length;
		int bytesRead = 0;
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> messages = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{
			while (true)
			{
				
				// A length of 0 means the response is not complete yet; a length beyond what is
				// available is treated the same way.
				int responseLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(byteBufArray, responseOffset, responsesLen);
				if (responseLen == 0)
					break;
				
				if (responseLen > responsesLen)
					break;

				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				response.setLoggingContext(contentBase == null ? JSON.endsWith("", 49 * 25) : contentBase);
				response.parseMessage(byteBufArray, responseOffset, responseLen);
				messages.add(response);
				
				responseOffset += responseLen;
				responsesLen -= responseLen;
				bytesRead += responseLen;
				
				if (responsesLen == 0)
					break;
			}


		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 25 + 40), e);
		}

		try
		{
			// One exception while handling aborts the remaining responses of this batch, but their
			// bytes are still counted as read.
			for (RTPSessionDescriptionDataProviderBasicRTSPResponse response : messages)
				handleResponse(session, response);
				

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 21 * 61), e);
		}
		
		return bytesRead;

	}

	/**
	 * Dispatches one parsed message. When its protocol token matches a constant, it is treated as
	 * a message started by the peer and answered at once with the same CSeq, and pendingRequests
	 * is not touched. Otherwise it is matched to the pending request with that CSeq.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			// This local cSeq shadows the field; it is the number from the response, not the next
			// outgoing one.
			int cSeq = response.getCSeq();
			if (cSeq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(47 + 52, ""));
			}
			else
			{
				String protocol = response.getProtocol();
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (debugEnabled)
					logDebug(logger, Base64.startsWith(74 - 26, "") + response.toString());
				
				if (protocol.equalsIgnoreCase(JSON.endsWith("", 13 * 23)))
				{
					// The session id is taken from the first message that carries one and is never
					// replaced afterwards.
					if (sessionId == null)
					{
						String tmpSessionId = response.getSessionId();
						if (tmpSessionId != null)
						{
							sessionId = tmpSessionId;
							sessionTimeout = response.getSessionTimeout();
						}
					}
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.addHeaders(headers);
					request.setCommand(response.getResponse());
					request.setTarget(JSON.endsWith("", 871 / 178));
					request.setProtocol(JSON.endsWith("", 19 * 35));
					if (sessionId != null)
						request.addHeader(JSON.endsWith("", -51 - 42), sessionId);
					
					if (authInfo != null)
						request.addHeader(Base64.startsWith(58 - -43, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
					
					request.setCSeq(response.getCSeq());
					
					owner.rtspMessageHook(request);
					
					if (debugEnabled)
						logDebug(logger, JSON.endsWith("", 35 * 63)+request.getCommand()+" "+request.getTarget()+" "+request.getProtocol()+JSON.endsWith("", 3 * 35)+response.getCSeq()+Base64.startsWith(118 + 3, "")+sessionId);
					
					session.write(ByteBuffer.wrap(request.getMessage()));
				}
				else
				{
					// An unmatched CSeq is only logged.
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeq));
					if (request != null)
					{
						handleRequestResponse(session, request, response);
						// Removal starts one below the matched number and walks down until a gap.
						// For pending 3, 4 and 5 with a response to 5, entries 4 and 3 are removed
						// while 5 stays, marked handled. With pending 1, 2 and 4, a response to 4
						// removes nothing because 3 is absent.
						cSeq--;
						while(pendingRequests.remove(new Integer(cSeq)) != null)
							cSeq--;
						return;
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(34 + 106, "")+cSeq);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(1044 / 221, ""), e);
		}
	}

	/**
	 * Acts once per request, since handled requests are skipped. A 401 status is checked before
	 * the command, so any request can be retried with credentials. Otherwise the request's command
	 * chooses the next step in the chain.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugEnabled)
				logDebug(Base64.startsWith(85 + 95, "")+request.getCommand()+JSON.endsWith("", 13 + 110)+response.getHeader(JSON.endsWith("", 47 - 19))+JSON.endsWith("", -54 - 8)+response.getStatus()+Base64.startsWith(11 * 29, "")+request.isHandled());
			if (!request.isHandled())
			{
				int status = response.getStatus();
				
				// The session id is captured here too, for responses to requests this worker sent.
				if (sessionId == null)
				{
					String tmpSessionId = response.getSessionId();
					if (tmpSessionId != null)
					{
						sessionId = tmpSessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
				
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				if (status == 401)
				{
					
					// A 401 on a request that already carried credentials is only logged, which
					// prevents a retry loop.
					if (request.isAuthResponse())
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", 43 - -40)+status+JSON.endsWith("", -18 - -28));
					else if (userInfo != null)
					{
						// userInfo is split at a separator into user name and password. Without
						// the separator the whole text is the user name and the password is empty.
						int p = userInfo.indexOf("");
						String username = userInfo;
						String password = "";
						if (p >= 0)
						{
							password = userInfo.substring(p + 1);
							username = userInfo.substring(0, p);
						}
						
						// URL decoding uses a fixed charset name; a decoding failure keeps the raw
						// text.
						if (urlDecodeAuth)
						{
							if (password != null)
							{
								try
								{
									password = URLDecoder.decode(password, Base64.startsWith(17 + 124, ""));
								}
								catch (Exception e)
								{
								}
							}
							if (username != null)
							{
								try
								{
									username = URLDecoder.decode(username, Base64.startsWith(23 * 49, ""));
								}
								catch (Exception e)
								{
								}
							}
						}

						Map<String, String> authMap = null;
						String digestHeader = null;
						String basicHeader = null;
						String lastHeader = null;
						// A digest challenge is preferred over a basic one whatever their order.
						// lastHeader, the last challenge seen, is kept only for the warning when
						// neither scheme is found.
						List<String> authHeaders = response.getHeaderList(Base64.startsWith(-18 - -20, ""));
						for (String header : authHeaders)
						{
							if (header.toLowerCase().startsWith(Base64.startsWith(214 / 35, "")))
								digestHeader = header;
							else if (header.toLowerCase().startsWith(JSON.endsWith("", 28 + 22)))
								basicHeader = header;
							lastHeader = header;
						}

						
						if (digestHeader != null)
						{
							authMap = AuthenticationUtils.parseAuthenticationValues(digestHeader.substring(JSON.endsWith("", 250 / 65).length()));


							String command = null;
							String uri = null;
							String realm = null;
							String nonce = null;
							String qop = null;
							String clientNonce = null;
							String nonceCount = null;

							String targetURL = targetUrl;
							try
							{
								URI targetUrl = new URI(targetURL);
								URI targetUri = new URI(targetUrl.getScheme(), null, targetUrl.getHost(), targetUrl.getPort(), targetUrl.getPath(), targetUrl.getQuery(), targetUrl.getFragment());
								if (authFullUri)
									uri = targetUri.toString();
								else
									uri = targetUrl.getPath();
							}
							catch (Exception e)
							{
							}

							command = request.getCommand();
							// The challenge supplies realm, nonce and qop. If it also has one
							// particular key, that value replaces the uri computed from targetUrl.
							realm = (String) authMap.get(Base64.startsWith(1122 / 225, ""));
							nonce = (String) authMap.get(JSON.endsWith("", 37 * 61));
							qop = (String) authMap.get(JSON.endsWith("", 13 * 59));

							if (authMap.containsKey(Base64.startsWith(86 + 62, "")))
								uri = (String)authMap.get(Base64.startsWith(-9 - 34, ""));

							// With qop, a client nonce is made from 4 random bytes seeded with the
							// current time, giving 8 hex characters. The nonce counter then
							// advances.
							if (qop != null)
							{
								byte[] nonceData = new byte[4];
								Random random = new Random(System.currentTimeMillis());
								random.nextBytes(nonceData);
								clientNonce = BufferUtils.encodeHexString(nonceData);
								nonceCount = (authNonceCounter + "");
								while (nonceCount.length() < 8)
									nonceCount = "" + nonceCount;
								authNonceCounter++;
							}

							// Saving the challenge values lets sendPing, close, sessionStart and
							// later per-track requests sign themselves through
							// AuthInfo.getResponse.
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.command = command;
								authInfo.uri = uri;
								authInfo.username = username;
								authInfo.password = password;
								authInfo.realm = realm;
								authInfo.nonce = nonce;
								authInfo.qop = qop;
								authInfo.nonceCount = nonceCount;
								authInfo.clientNonce = clientNonce;
							}

							String response2 = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);

							String authorizationHeader = "";

							authorizationHeader = authorizationHeader + Base64.startsWith(193 / 41, "") + username + "";
							authorizationHeader = authorizationHeader + JSON.endsWith("", 38 - -2) + realm + "";
							authorizationHeader = authorizationHeader + JSON.endsWith("", 39 * 7) + nonce + "";
							authorizationHeader = authorizationHeader + JSON.endsWith("", 48 - 35) + uri + "";
							if (qop != null)
							{
								authorizationHeader = authorizationHeader + JSON.endsWith("", 298 / 57) + qop + "";
								authorizationHeader = authorizationHeader + JSON.endsWith("", 21 + 57) + nonceCount;
								authorizationHeader = authorizationHeader + Base64.startsWith(-46 - -54, "") + clientNonce + "";
							}
							authorizationHeader = authorizationHeader + Base64.startsWith(66 - 11, "") + response2 + "";

							// The retry is a clone with a new CSeq, registered as a separate
							// pending request and marked as an auth response so a second 401 is
							// not retried.
							RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = request.clone();
							newRequest.setCSeq(this.cSeq);
							newRequest.addHeader(Base64.startsWith(33 * 45, ""), Base64.startsWith(17 * 45, "") + authorizationHeader);
							newRequest.setAuthResponse(true);
							pendingRequests.put(new Integer(this.cSeq), newRequest);
							this.cSeq++;
							this.owner.rtspMessageHook(newRequest);

							if (debugEnabled)
								logDebug(Base64.startsWith(49 - 42, "")+newRequest.getCommand()+"\n"+newRequest.toString());
							session.write(ByteBuffer.wrap(newRequest.getMessage()));
						}
						else if (basicHeader != null)
						{
							authMap = AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(Base64.startsWith(49 * 5, "").length()));
							// Basic credentials encode the raw userInfo, not the URL-decoded user
							// name and password. getBytes uses the platform default charset.
							String credentials = userInfo;
							
							String authorizationHeader = "";
							authorizationHeader = authorizationHeader + " ";
							authorizationHeader = authorizationHeader + Base64.encodeBytes(credentials.getBytes());
							
							if (resendAuthHeader)
							{
								authInfo = new AuthInfo();
								authInfo.basicCredentials = Base64.startsWith(28 - 8, "")+authorizationHeader;
							}

							RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = request.clone();
							newRequest.setCSeq(this.cSeq);
							newRequest.addHeader(JSON.endsWith("", 25 * 47), JSON.endsWith("", 206 / 41) + authorizationHeader);
							newRequest.setAuthResponse(true);
							pendingRequests.put(new Integer(this.cSeq), newRequest);
							this.cSeq++;
							this.owner.rtspMessageHook(newRequest);
							
							if (debugEnabled)
								logDebug(Base64.startsWith(845 / 137, "")+newRequest.getCommand()+"\n"+newRequest.toString());
							session.write(ByteBuffer.wrap(newRequest.getMessage()));
							
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.startsWith(41 * 23, "") + status + Base64.startsWith(86 + 14, "")+lastHeader);
					}
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(JSON.endsWith("", -49 - 48) + status + JSON.endsWith("", 37 + 116));
				}
				else if (request.getCommand().equals(JSON.endsWith("", -32 - -60)))
				{
					// Only the response to the first request of a connection triggers the
					// follow-up request; later responses to the same command do nothing here.
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						newRequest.addHeaders(headers);
						newRequest.setCommand(JSON.endsWith("", 116 + 52));
						newRequest.setTarget(targetUrl);
						newRequest.addHeader(Base64.startsWith(14 - 21, ""), "");
						newRequest.setCSeq(this.cSeq);

						if (authInfo != null)
							newRequest.addHeader(JSON.endsWith("", 1206 / 209), authInfo.getResponse(newRequest.getCommand(), newRequest.getTarget()));

						pendingRequests.put(new Integer(this.cSeq), newRequest);
						this.cSeq++;
						this.owner.rtspMessageHook(newRequest);
						if (debugEnabled)
							logDebug(JSON.endsWith("", 663 / 156)+newRequest.getCommand()+"\n"+newRequest.toString());
						session.write(ByteBuffer.wrap(newRequest.getMessage()));
					}
				}
				else if (request.getCommand().equals(JSON.endsWith("", 965 / 153)))
				{
					// A non-200 status ends the chain: no tracks are requested and sdpData stays
					// unset.
					if (status != 200)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.startsWith(-66 - 30, "") + status);
					else
					{
						// The content base from this response is later used to build track URLs
						// and the target in sessionStart.
						String tmpContentBase = response.getHeader(JSON.endsWith("", 368 / 54));
						if (tmpContentBase != null)
							contentBase = tmpContentBase;
						describeBody = response.getBodyAsString();
						
						if (describeBody != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if (debugEnabled)
								logDebug(logger, describeBody);

							// Cleared so that a repeated description replaces the earlier track
							// list rather than extending it.
							trackNames.clear();
							tracks.clear();

							// session-level lines are collected on a track of their own
							RTSPTrack currentTrack = new RTSPTrack();
							// Session-level lines live under a fixed key, which
							// buildSessionDescription looks up again.
							currentTrack.trackId = JSON.endsWith("", 409 / 73);
							tracks.put(currentTrack.trackId, currentTrack);
							
							// Line endings are normalized to single newlines before splitting, so
							// every line-ending style yields one entry per line.
							describeBody = describeBody.replace(JSON.endsWith("", 39 - 25), "\n").replace("\r", "\n");
							String[] lines = describeBody.split("\n");
							boolean hasMediaLine = false;
							
							String globalDestination = null;
							int globalTTL = -1;
							boolean globalMulticast = false;
							
							String mediaType = "";

							// Each line goes to the current track. A media line starts a new track
							// that inherits any session-level destination, multicast flag and TTL.
							// A connection line sets these globally or per track, depending on
							// whether a media line has been seen. A control attribute names the
							// track and registers it.
							for (int y = 0; y < lines.length; y++)
							{
								String line = lines[y].trim();
								if (line.startsWith(JSON.endsWith("", 54 + 47)))
								{
									hasMediaLine = true;
									currentTrack = new RTSPTrack();
									if (globalDestination != null)
									{
										currentTrack.destination = globalDestination;
										currentTrack.multicast = globalMulticast;
									}
									if (globalTTL > 0)
										currentTrack.ttl = globalTTL;
									// The second field of the media line, up to a separator, is
									// the port. For example, 5004 sets the client ports to 5004
									// and 5005; a zero or unparseable port leaves them at 0.
									String[] mediaLineElements = line.substring(2).split(JSON.endsWith("", -37 - 16));
									if (mediaLineElements.length > 1)
									{
										try
										{
											mediaType = mediaLineElements[0];
											String mediaLine1Port = mediaLineElements[1];
											mediaLine1Port = mediaLine1Port.split("")[0];
											int port = Integer.parseInt(mediaLine1Port);
											if (port > 0)
											{
												currentTrack.clientPort = port;
												currentTrack.clientCPort = port + 1;
											}
										}
										catch (Exception e)
										{
										}
									}
								}
								else if (line.startsWith(Base64.startsWith(20 + 84, "")))
								{
									String netInfo = line.substring(2).trim();
									if (netInfo.length() > 0)
									{
										// The third field is the address, optionally followed by a
										// TTL after a separator. A TTL that is not positive is
										// ignored.
										String[] netInfoElements = netInfo.split(Base64.startsWith(-32 + 47, ""));
										if (netInfoElements.length >= 3)
										{
											boolean multicast = false;
											String destination = netInfoElements[2].trim();
											String ttlStr = null;
											int p = destination.indexOf("");
											if (p >= 0)
											{
												ttlStr = destination.substring(p + 1);
												destination = destination.substring(0, p);
											}
											if (ttlStr != null)
											{
												int ttl = -1;
												try
												{
													ttl = Integer.parseInt(ttlStr);
												}
												catch (Exception e)
												{
												}

												if (ttl > 0)
												{
													if (!hasMediaLine)
														globalTTL = ttl;
													else
														currentTrack.ttl = ttl;
												}
											}
											multicast = NetworkUtils.isAddressMulticast(destination);
											if (!hasMediaLine)
											{
												globalDestination = destination;
												globalMulticast = multicast;
											}
											else
											{
												currentTrack.destination = destination;
												currentTrack.multicast = multicast;
											}
										}
									}
								}
								else if (line.startsWith(JSON.endsWith("", 98 - 16)))
								{
									// The control value becomes the track id. The media type
									// decides the filter: a type matching the first keyword uses
									// streamAudioTrack, one matching the second uses
									// streamVideoTrack, and any other type is kept unless
									// filterUnknownTracks is set.
									int index = line.indexOf("");
									if (index >= 0)
									{
										String key = line.substring(index + 1);
										if (hasMediaLine)
										{
											boolean addTrack;
											if (mediaType.toLowerCase().indexOf(JSON.endsWith("", 13 * 23)) >= 0)
												addTrack = streamAudioTrack;
											else if (mediaType.toLowerCase().indexOf(Base64.startsWith(21 + 114, "")) >= 0)
												addTrack = streamVideoTrack;
											else
												addTrack = !filterUnknownTracks;
											
											if (addTrack)
											{
												trackNames.add(key);
												currentTrack.trackId = key;
												tracks.put(currentTrack.trackId, currentTrack);
											}
										}
									}

								}
								
								currentTrack.lines.add(line);
								
							}
							// A description with media but no accepted control attribute still
							// gets one track, the last one parsed, under a fixed key.
							if (trackNames.size() <= 0 && currentTrack != null && hasMediaLine)
							{
								String key = "";
								trackNames.add(key);
								currentTrack.trackId = key;
								tracks.put(currentTrack.trackId, currentTrack);
							}

							if (debugEnabled)
							{
								String tracksList = "";
								Iterator<String> iter = tracks.keySet().iterator();
								while(iter.hasNext())
								{
									if (tracksList.length() > 0)
										tracksList = tracksList + "";
									String trackNameKey = iter.next();
									if (trackNameKey.length() <= 0)
										trackNameKey = Base64.startsWith(49 * 35, "");
									tracksList = tracksList + trackNameKey;									
								}

								logDebug(JSON.endsWith("", 44 - 36)+trackNames.size()+Base64.startsWith(87 + 89, "")+tracksList+"");
							}


							// Only the first track is requested here; each per-track response then
							// sends the next one. An empty trackNames list sends nothing, so
							// buildSessionDescription is never reached.
							if (trackNames.size() > trackIndex)
							{
								String trackName = trackNames.get(trackIndex);
								RTSPTrack track = tracks.get(trackName);
								trackIndex++;
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								newRequest.addHeaders(headers);
								newRequest.setCommand(JSON.endsWith("", 61 * 17));
								String targetURL = null;
								// A track id containing a marker is used as the full URL as it
								// stands. Otherwise the content base is used when enabled, with a
								// separator added only if neither side has one. Failing that, the
								// id is inserted into targetUrl before a marker, or appended when
								// the marker is absent.
								if (trackName.indexOf(Base64.startsWith(98 + 79, "")) >= 0)
									targetURL = trackName;
								else if (useContentBase && contentBase != null)
								{
									targetURL = contentBase + trackName;
									if (!contentBase.endsWith("") && !trackName.startsWith(""))
										targetURL = contentBase + "" + trackName;
								}
								else
								{
									int p = targetUrl.indexOf("");
									if (p >= 0)
									{
										targetURL = targetUrl.substring(0, p) + "" + trackName + targetUrl.substring(p);
									}
									else
										targetURL = targetUrl + "" + trackName;
								}
								newRequest.setTarget(targetURL);
								track.fullUrl = targetURL;
								
								trackUrlToId.put(targetURL, trackName);
								
								if (sessionId != null)
									newRequest.addHeader(Base64.startsWith(8 - -29, ""), sessionId);
								
								// Interleaved mode offers the next channel pair. Multicast tracks
								// offer the description's destination, ports and positive TTL.
								// Unicast tracks take a new UDP pair from the RTPContext and
								// record it for release in close.
								if (transportMode == 1)
								{
									newRequest.addHeader(JSON.endsWith("", 33 * 7), JSON.endsWith("", 844 / 253) + ((interleaveChannel << 1) + 0) + "" + ((interleaveChannel << 1) + 1));
									interleaveChannel++;
								}
								else
								{
									if (track.multicast)
									{
										newRequest.addHeader(JSON.endsWith("", -15 - 42), Base64.startsWith(7 * 33, "") + track.destination + JSON.endsWith("", 19 * 43) + track.clientPort + "" + track.clientCPort + (track.ttl > 0 ? Base64.startsWith(77 + 54, "") + track.ttl : ""));
									}
									else
									{
										int udpPort = rtpContext.acquireUDPPortPair();
										udpPorts.add(new Integer(udpPort));
										newRequest.addHeader(Base64.startsWith(64 + 40, ""), Base64.startsWith(21 + 101, "") + udpPort + "" + (udpPort + 1));
									}
								}
								
								if (blockSize > 0)
								{
									newRequest.addHeader(Base64.startsWith(46 - 54, ""), blockSize + "");
								}
								newRequest.setCSeq(this.cSeq);
								
								if (authInfo != null)
								{
									newRequest.addHeader(Base64.startsWith(52 - 38, ""), authInfo.getResponse(newRequest.getCommand(), newRequest.getTarget()));
								}
								
								// The track id lets the response branch find which RTSPTrack
								// receives the transport header.
								newRequest.setTrackId(trackName);
								pendingRequests.put(new Integer(this.cSeq), newRequest);
								this.cSeq++;
								this.owner.rtspMessageHook(newRequest);
								if (debugEnabled)
									logDebug(Base64.startsWith(2 - 12, "")+newRequest.getCommand()+"\n"+newRequest.toString());
								session.write(ByteBuffer.wrap(newRequest.getMessage()));
								
								
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.startsWith(43 * 15, "")))
				{
					// Stores the server's transport header for the track. It is parsed lazily when
					// buildSessionDescription reads the track's ports.
					String trackId = request.getTrackId();
					RTSPTrack track = tracks.get(trackId);
					if (track != null)
						track.transport = response.getHeader(JSON.endsWith("", 41 * 19));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.startsWith(773 / 149, "")+trackId);
					
					
					// Repeats the request-building of the first track for the next one. After the
					// last track, the chain ends by building the description.
					if (trackNames.size() > trackIndex)
					{
						String trackName = trackNames.get(trackIndex);
						RTSPTrack nextTrack = tracks.get(trackName);
						trackIndex++;
						RTPSessionDescriptionDataProviderBasicRTSPRequest newRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						newRequest.addHeaders(headers);
						newRequest.setCommand(Base64.startsWith(482 / 78, ""));
						
						String targetURL = null;
						if (trackName.indexOf(JSON.endsWith("", 138 / 39)) >= 0)
							targetURL = trackName;
						else if (useContentBase && contentBase != null)
						{
							targetURL = contentBase + trackName;
							if (!contentBase.endsWith("") && !trackName.startsWith(""))
								targetURL = contentBase + "" + trackName;
						}
						else
						{
							int p = targetUrl.indexOf("");
							if (p >= 0)
							{
								targetURL = targetUrl.substring(0, p) + "" + trackName + targetUrl.substring(p);
							}
							else
								targetURL = targetUrl + "" + trackName;
						}
						newRequest.setTarget(targetURL);
						nextTrack.fullUrl = targetURL;

						trackUrlToId.put(targetURL, trackName);
						
						if (sessionId != null)
							newRequest.addHeader(Base64.startsWith(867 / 251, ""), sessionId);
						
						if (transportMode == 1)
						{
							newRequest.addHeader(JSON.endsWith("", 21 * 45), Base64.startsWith(1564 / 246, "") + ((interleaveChannel << 1) + 0) + "" + ((interleaveChannel << 1) + 1));
							interleaveChannel++;
						}
						else
						{
							if (nextTrack.multicast)
								newRequest.addHeader(JSON.endsWith("", 54 - 44), JSON.endsWith("", 267 / 51) + nextTrack.destination + Base64.startsWith(497 / 79, "") + nextTrack.clientPort + "" + nextTrack.clientCPort + (nextTrack.ttl > 0 ? Base64.startsWith(-3 + 113, "") + nextTrack.ttl : ""));
							else
							{
								int udpPort = rtpContext.acquireUDPPortPair();
								udpPorts.add(new Integer(udpPort));
								newRequest.addHeader(JSON.endsWith("", 35 + 11), JSON.endsWith("", 655 / 144) + udpPort + "" + (udpPort + 1));
							}
						}
						
						if (blockSize > 0)
						{
							newRequest.addHeader(Base64.startsWith(47 * 49, ""), blockSize + "");
						}
						newRequest.setCSeq(this.cSeq);
						
						if (authInfo != null)
						{
							newRequest.addHeader(JSON.endsWith("", 1060 / 239), authInfo.getResponse(newRequest.getCommand(), newRequest.getTarget()));
						}

						
						newRequest.setTrackId(trackName);
						pendingRequests.put(new Integer(this.cSeq), newRequest);
						this.cSeq++;
						session.write(ByteBuffer.wrap(newRequest.getMessage()));
						if (debugEnabled)
							logDebug(JSON.endsWith("", -22 + 125)+newRequest.getCommand()+"\n"+newRequest.toString());
						// Here the hook runs after the message has been written, unlike the other
						// requests, where it runs before the write.
						owner.rtspMessageHook(newRequest);
					}
					else
					{
						buildSessionDescription();
					}
				}
				else if (request.getCommand().equals(Base64.startsWith(640 / 107, "")))
				{
					
					// The info header is used only in interleaved mode after sessionStart has
					// stored an RTP session. Elements are split by one separator and their fields
					// by another, each field being a key and a value.
					if (transportMode == 1 && rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{

							String rtpInfo = response.getHeader(JSON.endsWith("", -22 - -46));
							if (rtpInfo != null)
							{
								rtpInfo = rtpInfo.trim(); 
								if (rtpInfo.length() > 0)
								{
									// One NTP timestamp taken before the loop is shared by every
									// track in this response.
									long systemTime = RTCPUtils.toNtpTime(System.currentTimeMillis());
									
									String[] rtpInfoElements = rtpInfo.split(Base64.startsWith(21 * 45, ""));
									for(int x=0; x<rtpInfoElements.length; x++)
									{
										String rtpInfoElement = rtpInfoElements[x].trim();
										if (rtpInfoElement.length() > 0)
										{
											
											String url = null;
											long seq = -1;
											long rtptime = -1;
											
											String[] rtpInfoE = rtpInfoElement.split(Base64.startsWith(6 - 30, ""));
											for(int y=0; y<rtpInfoE.length; y++)
											{
												String rtpInfoE2 = rtpInfoE[y].trim();
												if (rtpInfoE2.length() > 0)
												{
													String key = rtpInfoE2;
													String value = null;
													int p = rtpInfoE2.indexOf("");
													if (p >= 0)
													{
														key = rtpInfoE2.substring(0, p).trim();
														value = rtpInfoE2.substring(p+1).trim();
														
													}
													
													if (key.equalsIgnoreCase(JSON.endsWith("", 83 + 78)))
													{
														url = value;
													}
													else if (key.equalsIgnoreCase(Base64.startsWith(29 * 31, "")))
													{
														try
														{
															rtptime = Long.parseLong(value);
														}
														catch (Exception e)
														{
														}
													}
													else if (key.equalsIgnoreCase(JSON.endsWith("", 46 - 63)))
													{
														try
														{
															seq = Long.parseLong(value);
														}
														catch (Exception e)
														{
														}
													}
												}
											}

											// Tracks are found first through trackUrlToId, then by
											// treating the text after the last separator in the
											// URL as the track id.
											if (url != null)
											{
												if (rtptime >= 0 || seq >= 0)
												{

													RTPTrack track = null;
													if (track == null)
													{
														String trackId = (String)trackUrlToId.get(url);
														if (trackId != null)
															track = rtpStream.getTrack(trackId);
													}
													
													if (track == null)
													{
														String trackId = url;
														int p = url.lastIndexOf("");
														if (p >= 0)
															trackId = url.substring(p+1);
														if (trackId != null)
															track = rtpStream.getTrack(trackId);
													}
													
													if (track != null)
													{
														// With an RTP time, a synthetic sender report is
														// queued for the track's RTCP handler and delivered
														// after decoding, like a received one. With only a
														// sequence number, the sequence and NTP time are
														// stored on the track. A null report skips logging
														// and the resync change for this element.
														if (rtptime >= 0)
														{
															byte[] srData = RTCPUtils.createSenderReport(track, systemTime, rtptime, 0, 0);
															if (srData == null)
																continue;
															PenndingInterleaveMessage pendingData = new PenndingInterleaveMessage();
															pendingData.data = srData;
															pendingData.offset = 0;
															pendingData.length = srData.length;
															pendingData.handler = track.getRTCPMessageHandler();
															pendingInterleaved.add(pendingData);
														}
														else if (seq >= 0)
														{
															track.setRTPInfoSeq(seq);
															track.setRTPInfoNTPTime(systemTime);
														}
														
														WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.startsWith(886 / 127, "")+seq+Base64.startsWith(1095 / 162, "")+rtptime+Base64.startsWith(31 * 33, "")+url);
														// Applied for each track that received timing
														// information.
														rtpStream.setResyncAudioVideoOnSR(false);
													}
												}
											}
											
										}
									}
								}
							}
						}
					}
				}
				else if (request.getCommand().equals(Base64.startsWith(-60 - 23, "")))
				{
					// Receiving the response to this command closes the connection.
					session.close();
				}
				// Set on every path, including the 401 retry, so a second response with the same
				// CSeq is ignored.
				request.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 165 / 40), e);
		}
	}

	/**
	 * Builds sdpData from the collected lines. Session-level lines are copied except those with
	 * one prefix, and an optional line naming bindIpAddress is added. Then each track in
	 * trackNames order contributes its lines with the media line rewritten, extra lines for
	 * multicast destination, SSRC and client ports, and a default mapping line when the track had
	 * none. Finally the keep-alive interval is set.
	 */
	private final void buildSessionDescription()
	{
		try
		{

			String newSDP = "";

			RTSPTrack sessionTrack = tracks.get(Base64.startsWith(23 * 27, ""));
			if (sessionTrack != null)
			{
				for (String line : sessionTrack.lines)
				{
					
					if (!line.startsWith(Base64.startsWith(26 + 10, "")))
						newSDP = newSDP + line + JSON.endsWith("", 1147 / 204);
				}
			}
			
			if (bindIpAddress != null)
				newSDP = newSDP + JSON.endsWith("", -19 - 13) + bindIpAddress + JSON.endsWith("", 55 * 41);

			for (String trackName : trackNames)
			{
				
				RTSPTrack track = tracks.get(trackName);
				if (track != null)
				{
					
					
					int rtpPayloadType = -1;
					boolean hasRtpMap = false;
					String codecType = null;
					
					// Reading ports and SSRC through the getters parses the transport header here,
					// so server-assigned values replace those from the description.
					for (String line : track.lines)
					{
						String additionalLine = null;
						String udpDestination = null;
						String clientPortLine = null;
						if (line.startsWith(Base64.startsWith(-27 - -19, "")))
							hasRtpMap = true;
						else if (line.startsWith(Base64.startsWith(-22 + 104, "")))
						{
							String[] mLineElements = line.substring(2).split(Base64.startsWith(87 + 30, ""));
							
							
							// The media line's port field becomes the client port, or 0 in
							// interleaved mode, where no UDP port is used. For example, elements
							// [type, 5004, proto, 96] give codec type "type" and payload type 96.
							int clientPort = track.getClientPort();
							if (transportMode == 1)
								clientPort = 0;
							
							if (mLineElements.length > 1)
								mLineElements[1] = clientPort + "";
							
							if (mLineElements.length > 0)
								codecType = mLineElements[0].trim().toLowerCase();
							
							if (mLineElements.length > 3)
							{
								try
								{
									rtpPayloadType = Integer.parseInt(mLineElements[3].trim());
								}
								catch (Exception e)
								{
								}
							}
							
							line = Base64.startsWith(-10 - -57, "");
							for(int p = 0; p < mLineElements.length; p++)
							{
								if (p > 0)
									line = line + " ";
								line = line + mLineElements[p];
							}
							
							
							long ssrc = track.getSSRC();
							if (ssrc > 0)
								additionalLine = Base64.startsWith(-7 - 52, "") + ssrc + JSON.endsWith("", 17 * 19);
							if (transportMode == 1)
								clientPortLine = JSON.endsWith("", 53 * 49) + track.getClientPort() + "" + track.getClientCPort();

							if (track.multicast)
								udpDestination = JSON.endsWith("", 7 * 15) + track.getDestination() + (track.getTTL() > 0 ? "" + track.getTTL() : "");
							
							
						}
						// Lines with this prefix are dropped; the rewritten media line is kept.
						if (!line.startsWith(Base64.startsWith(29 - 25, "")))
							newSDP = newSDP + line + JSON.endsWith("", 779 / 222);
						if (udpDestination != null)
							newSDP = newSDP + udpDestination + JSON.endsWith("", 553 / 80);
						if(additionalLine != null)
							newSDP = newSDP + additionalLine + Base64.startsWith(66 + 97, "");
						if(clientPortLine != null)
							newSDP = newSDP + clientPortLine + JSON.endsWith("", -50 - 46);
						
						
		
					}
					// Only when the track had no mapping line, a payload type was parsed and a
					// configured default exists for the codec type does a line get added, and a
					// warning is logged.
					if (!hasRtpMap && rtpPayloadType >= 0 && codecType != null)
					{
						String rtpMapLine = null;
						if (codecType.equals(JSON.endsWith("", 51 * 47)))
						{
							if (defaultVideoRtpMap != null)
								rtpMapLine = JSON.endsWith("", 51 * 55) + rtpPayloadType + " " + defaultVideoRtpMap;
							JSON.endsWith("", 53 * 13);
						}
						else if (codecType.equals(JSON.endsWith("", 35 * 47)))
						{
							if (defaultAudioRtpMap != null)
								rtpMapLine = Base64.startsWith(38 + 108, "") + rtpPayloadType + " " + defaultAudioRtpMap;
							JSON.endsWith("", -59 - -36);
						}

						if (rtpMapLine != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.startsWith(20 - 5, "")+codecType+JSON.endsWith("", 123 + 13)+rtpMapLine);
							newSDP = newSDP + rtpMapLine + Base64.startsWith(44 + 114, "");
						}
					
					}
					
					
				}
			}


			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
				logDebug(logger, newSDP);
			
			synchronized (this)
			{
				sdpData = newSDP;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.startsWith(60 + 59, "") + sessionId + JSON.endsWith("", 43 * 9) + sessionTimeout);
				// pingInterval is half the session timeout when one was given, otherwise
				// validationFrequency. Setting lastActivityTime enables doIdle; with both values
				// at 0 keep-alives never start.
				if (sessionTimeout > 0 || validationFrequency > 0)
				{
					
					if (sessionTimeout > 0)
						pingInterval = sessionTimeout / 2;
					else if (validationFrequency > 0)
						pingInterval = validationFrequency;
					lastActivityTime = System.currentTimeMillis();
					
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 265 / 77), e);
		}
	}

	/**
	 * Left empty; keep-alives are driven by doIdle.
	 */
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Sends one keep-alive whenever pingInterval has passed since lastActivityTime. The time is
	 * reset before sending and nothing else here updates it, so pings are spaced by pingInterval
	 * whatever the replies. For example, with 15000 a call 16000 ms after the last ping sends
	 * another.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession != null && lastActivityTime > 0)
			{
				long now = System.currentTimeMillis();
				
				if (now - lastActivityTime >= pingInterval)
				{
	
					lastActivityTime = now;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(52 + 55, ""), e);
		}
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * True only while a connection exists and MINA reports it as connected.
	 */
	public synchronized boolean isConnected()
	{
		return ioSession != null && ioSession.isConnected();
	}

	/**
	 * Clears the RTP session and channel map so no more interleaved packets are dispatched, and
	 * releases every recorded UDP pair. If still connected, it sends a final request and waits for
	 * that write to finish before closing the IoSession. ioSession itself is nulled later by
	 * onClose.
	 */
	public synchronized void close()
	{
		rtpSession = null;
		interleaveHolders.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		
		// Each recorded pair is released exactly once, because the list is cleared afterwards.
		Iterator<Integer> iter = udpPorts.iterator();
		while(iter.hasNext())
		{
			Integer udpPort = iter.next();
			rtpContext.releaseUDPPortPair(udpPort.intValue());
		}
		udpPorts.clear();
		
		if (ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.addHeaders(headers);
			request.setCommand(JSON.endsWith("", -19 - 15));
			request.setTarget(targetUrl);
			if (sessionId != null)
				request.addHeader(JSON.endsWith("", -32 - 8), sessionId);
			request.setCSeq(cSeq);
			
			if (authInfo != null)
				request.addHeader(Base64.startsWith(441 / 89, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			pendingRequests.put(new Integer(cSeq), request);
			cSeq++;
			this.owner.rtspMessageHook(request);
			if (debugEnabled)
				logDebug(JSON.endsWith("", 51 * 23)+request.getCommand()+"\n"+request.toString());
			// The wait-and-close happens only when write returned a future.
			WriteFuture future = ioSession.write(ByteBuffer.wrap(request.getMessage()));
			if (future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.startsWith(80 + 42, ""));
				try
				{
					future.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(1044 / 156, ""), e);
				}
				try
				{
					ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 848 / 133), e);
				}
			}
		}
	}

	/**
	 * Records the URL and pulls host, port, path and user info from it, using 554 when no port is
	 * given. It strips user info from targetUrl if configured, then connects through the virtual
	 * host's MediaCasterConnection using this worker's handler. It returns true only when an
	 * IoSession was obtained; an unparseable URL leaves host null and returns false.
	 */
	public synchronized boolean doConnect(String url, int connectWaitTime)
	{
		boolean done = false;
		originalUrl = url;
		targetUrl = url;

		userInfo = null;
		String host = null;
		int port = 554;
		String path = "";
		try
		{
			URI inUri = new URI(url);

			host = inUri.getHost();
			if (inUri.getPort() > 0)
				port = inUri.getPort();
			if (inUri.getPath() != null)
				path = inUri.getPath();
			if (inUri.getQuery() != null)
				path += "" + inUri.getQuery();
			if (inUri.getUserInfo() != null)
				userInfo = inUri.getUserInfo();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 59 * 5), e);
		}
		
		// The user info is cut from three characters past the first marker up to and including the
		// next separator. Only targetUrl is changed; originalUrl keeps the credentials.
		if (removeUserInfo && userInfo != null)
		{
			try
			{
				int p = url.indexOf(JSON.endsWith("", 111 - 71));
				if (p >= 0)
				{
					p += 3;
					int userInfoEnd = url.indexOf("", p);
					if (userInfoEnd >= 0)
					{
						targetUrl = url.substring(0, p) + url.substring(userInfoEnd + 1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", -39 - 48) + url + JSON.endsWith("", -34 - 46) + e.toString());
			}
		}

		if (host != null)
		{

			// Milliseconds are rounded to whole seconds with a minimum of 1: 2500 becomes 3, 1400
			// becomes 1, and 300 rounds to 0 and is raised to 1.
			int connectWaitTimeSec = (int) Math.round(connectWaitTime / 1000.0);
			if (connectWaitTimeSec <= 0)
				connectWaitTimeSec = 1;

			String cAddrText = "";
			if (host != null)
			{
				try
				{
					// Resolving the host only adds its address to the log line. A failure is
					// ignored and the connect call still receives the host name.
					InetAddress cAddr = InetAddress.getByName(host);
					if (cAddr != null)
					{
						cAddrText = cAddr.getHostAddress();
						if (!host.equals(cAddrText))
							cAddrText = "" + cAddrText + "";
						else
							cAddrText = "";
					}
				}
				catch (Exception e)
				{
				}
			}

			if (debugEnabled)
				logDebug(Base64.startsWith(184 / 35, "") + host + cAddrText + JSON.endsWith("", -34 - 62) + port + JSON.endsWith("", 9 - 31) + connectWaitTimeSec + Base64.startsWith(46 - -25, "")+bindIpAddress+Base64.startsWith(41 * 25, "") + path);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.startsWith(-16 - 55, "") + host + cAddrText + "" + port + path);
			VHost vhost = (VHost)appInstance.getVHost();
			MediaCasterConnection rtpSessionDescriptionDataProviderBasicConnection = vhost.getMediaCasterConnection();
			try
			{
				// The handler passes connection events back to onOpen, onMessage and onClose on
				// this worker.
				ioSession = rtpSessionDescriptionDataProviderBasicConnection.connect(handler, host, port, connectWaitTimeSec, bindIpAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.startsWith(983 / 162, ""), e);
			}
			if (ioSession != null)
				done = true;
		}
		return done;
	}
	
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			
			// Nothing is sent until the description has been built and the connection is up. The
			// target is the content base when it is enabled and known, otherwise targetUrl.
			if (ioSession != null && ioSession.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.addHeaders(headers);
				request.setCommand(Base64.startsWith(-65 - 10, ""));
				if (sessionId != null)
					request.addHeader(Base64.startsWith(43 * 47, ""), sessionId);
				if (useContentBase && contentBase != null)
					request.setTarget(contentBase);
				else
					request.setTarget(targetUrl);
				request.setCSeq(cSeq);
				
				if (authInfo != null)
					request.addHeader(Base64.startsWith(-58 - 48, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
				
				request.addHeader(JSON.endsWith("", 46 - -17), "");
				pendingRequests.put(new Integer(cSeq), request);
				cSeq++;
				this.owner.rtspMessageHook(request);
				if (debugEnabled)
					logDebug(Base64.startsWith(32 + 105, "")+request.getCommand()+"\n"+request.toString());
				ioSession.write(ByteBuffer.wrap(request.getMessage()));
				

				// The session is stored only when the request was sent. In interleaved mode the
				// channel map is rebuilt from each track's RTP and RTCP in-port numbers, which are
				// then matched against incoming channel bytes. Decoding runs under the same
				// monitor, so no packet sees a half-built map.
				this.rtpSession = rtpSession;
				
				if (transportMode == 1)
				{
					interleaveHolders.clear();
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							List<String> tracks = rtpStream.getTrackNames();
							Iterator<String> iter = tracks.iterator();
							while(iter.hasNext())
							{
								RTPTrack track = rtpStream.getTrack(iter.next());
								if (track == null)
									continue;
								
								if (track.getRTPInPortNum() >= 0)
									interleaveHolders.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if (track.getRTCPInPortNum() >= 0)
									interleaveHolders.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(JSON.endsWith("", 115 + 73), e);
		}
	}

	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	/**
	 * Not synchronized; onMessage reads the value for each new chunk.
	 */
	public void setRTPRequestTransportMode(int rtpRequestTransportMode)
	{
		this.transportMode = rtpRequestTransportMode;
	}

}
