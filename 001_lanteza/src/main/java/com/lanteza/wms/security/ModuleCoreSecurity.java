/*
 * Screens clients at connect, on publish, play and subscribe commands, when streams are created
 * and when HTTP or RTP sessions start, rejecting those that fail configured checks and passing the
 * rest on through invokePrevious. onAppStart loads every setting into fields that the handlers
 * only read. Clients whose Flash version passes the allowed-encoder test face the enabled and
 * password checks and are recorded in connectedClientIds, which publish, releaseStream and the
 * stream-level token checks consult. Other clients face the connection limit, secure-connection
 * and token checks. Digest challenges wait in pendingAuths between two connects, and
 * password-rejected clients wait in shutdownDelays until onIdle flags them.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Registered with the vhost's idle workers in onAppStart and unregistered in onAppStop, so onIdle
 * is called periodically only while the application instance is started.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
	private static final Class<ModuleCoreSecurity> loggerClass = ModuleCoreSecurity.class;

	public static final String PROP_PUBLISH_ALLOW_RTMP_PUBLISHING = "";
	public static final String PROP_PUBLISH_RTMP_SEND_CLOSE_ON_REJECT = "";

	/**
	 * Starts true; onAppStart can clear it from a property or because the password file does not
	 * exist. While false, onConnect shuts down clients with an allowed Flash version, and publish
	 * and releaseStream refuse every request, but play and the session handlers do not look at it.
	 */
	private boolean enabled = true;

	/**
	 * When true, onConnect runs authenticateClient for clients with an allowed Flash version, and
	 * publish and releaseStream accept only clients listed in connectedClientIds.
	 */
	private boolean requirePassword = false;
	
	public static final String PROP_PUBLISH_BLACK_LIST = "";
	public static final String PROP_PUBLISH_WHITE_LIST = "";
	/**
	 * The lists stay null until onAppStart parses them; each check flag is set only when its
	 * parsed list has at least one valid entry, so a missing, empty or entirely invalid spec
	 * leaves that check off.
	 */
	protected List<String> publishIPWhiteList = null;
	protected List<String> publishIPBlackList = null;
	protected boolean publishCheckWhiteList = false;
	protected boolean publishCheckBlackList = false;
	
	public static final String PROP_PUBLISH_BLOCK_DUPLICATE_STREAM_NAMES = "";
	/**
	 * When true, publish and releaseStream refuse a name for which the application instance
	 * already has a stream.
	 */
	private boolean blockDuplicateStreamNames = false;
	
	public static final String PROP_PUBLISH_ALLOWED_ENCODERS = "";
	/**
	 * Default encoder spec, replaced by the property value in onAppStart; validFlashVersions is
	 * parsed from whichever value results and stays empty until then.
	 */
	private String allowedEncoders = Base64.startsWith(55*61,"");
	private List<String> validFlashVersions = new ArrayList<String>();

	/**
	 * Client IDs of connections that passed onConnect with an allowed Flash version. Guarded by
	 * synchronizing on the list itself; onConnect adds, onDisconnect removes and isConnectedClient
	 * reads.
	 */
	private List<Integer> connectedClientIds = new ArrayList<Integer>();
	
	public static final String PROP_PUBLISH_REQUIRE_PASSWORD = "";
	public static final String PROP_PASSWORD_PROVIDER_CLASS = "";
	public static final String PROP_PASSWORD_FILE = "";

	private Random random = null;
	/**
	 * Outstanding digest challenges keyed by their nonce, which the challenge also hands out as
	 * the opaque value; authenticateClient removes an entry when it is answered. Every access is
	 * synchronized on the map.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * One MessageDigest shared by all requests; digestBytes locks on it because a MessageDigest
	 * instance keeps internal state while it hashes.
	 */
	private MessageDigest digest = null;

	private File passwordFile = null;
	private String passwordProviderClass = null;
	/**
	 * Holds the username, server nonce and salt of one issued challenge so the answering connect
	 * can recompute the expected response.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String username = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}
	
	public ModuleCoreSecurity()
	{
		// nonces and salts of the digest challenge must not be predictable
		random = new SecureRandom();
        try
        {
            // If the JVM does not provide the requested algorithm, getInstance throws, the warning
            // below is logged and digest remains null.
            digest = MessageDigest.getInstance(JSON.endsWith("",52 - -47));
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",27*23),ex);
        }
	}
	
	/**
	 * Copied onto a client through setSendCloseOnRejectConnection when the password check rejects
	 * it.
	 */
	private boolean sendCloseOnReject = false;

	public static final String PROP_PLAY_MAX_CONNECTIONS = "";
	/**
	 * Connection limit; zero or a negative value turns the limit off in onConnect,
	 * onHTTPSessionCreate and onRTPSessionCreate.
	 */
	private int maxConnections = 0;

	public static final String PROP_PLAY_BLACK_LIST = "";
	public static final String PROP_PLAY_WHITE_LIST = "";
	protected List<String> playIPWhiteList = null;
	protected List<String> playIPBlackList = null;
	protected boolean playCheckWhiteList = false;
	protected boolean playCheckBlackList = false;

	public static final String PROP_PLAY_REQUIRE_SECURE_CONNECTION = "";
	/**
	 * When true, onConnect shuts down clients without an allowed Flash version whose connection is
	 * not secure.
	 */
	private boolean requireSecureConnection = false;

	/**
	 * Key used to encrypt each client's token in onConnect; secureTokenEnabled becomes true in
	 * onAppStart only when this is non-null.
	 */
	private String secureTokenKey = null;
	private boolean secureTokenEnabled = false;
	/**
	 * Only the stream-creation check is on by default; a configured check spec first clears all
	 * three flags and then sets the ones it names.
	 */
	private boolean checkOnStreamCreate = true;
	private boolean checkOnPlay = false;
	private boolean checkOnPublish = false;
	/**
	 * Listener attached in onStreamCreate to streams that need the play or publish token check.
	 */
	private SecureTokenStreamActions streamActions = new SecureTokenStreamActions();
	
	public static final String PROP_DEBUG_LOG_REJECTIONS = "";
	public static final String PROP_DEBUG_LOG_DETAILS = "";

	/**
	 * Set in onAppStart; streamExists and the play-alias lookups use it, and the alias lookups
	 * cast it to ApplicationInstance.
	 */
	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";

	private boolean debugLogRejections = false;
	private boolean debugLogDetails = false;

	/**
	 * Clients rejected by the password check are queued here after rejectConnection and the
	 * description are set, instead of being shut down directly; onIdle flags each for shutdown
	 * once isTime allows. Synchronized on the list.
	 */
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long startBytes = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			startTime = System.currentTimeMillis();
			// Snapshot of the bytes received so far, so isTime can tell whether the client has
			// sent anything since it was queued.
			startBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * True as soon as the received byte count exceeds the snapshot, or once more than 1000 ms
		 * separate now from startTime. For example, created at 5000 with no new bytes, now 6000
		 * gives false and now 6001 gives true.
		 */
		public boolean isTime(long now)
		{
			if (client.getTotalIOPerformanceCounter().getMessagesInBytes() > startBytes)
				return true;
			if ((now - startTime) > 1000L)
			{
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Must run before the handlers can apply any check; most settings fall back to the field's
	 * current value when their property is absent.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		contextStr = appInstance.getContextStr();

		WMSProperties properties = appInstance.getProperties();

		debugLogRejections = properties.getPropertyBoolean(Base64.startsWith(435/92,""),debugLogRejections);
		debugLogDetails = properties.getPropertyBoolean(Base64.startsWith(605/168,""),debugLogDetails);
		
		allowedEncoders = properties.getPropertyStr(Base64.startsWith(47*47,""),allowedEncoders);
		// Parsed after the property read so the configured spec, not the default, decides which
		// Flash versions count as allowed.
		validFlashVersions = SecurityUtils.parseValidFlashStrings(allowedEncoders);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",15*63),JSON.endsWith("",49+64),contextStr,JSON.endsWith("",3*7),allowedEncoders));
		
		blockDuplicateStreamNames = appInstance.getProperties().getPropertyBoolean(Base64.startsWith(-66-39,""),blockDuplicateStreamNames);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",263/61),JSON.endsWith("",1769/254),contextStr,blockDuplicateStreamNames));
		
		String publishWhiteSpec = appInstance.getProperties().getPropertyStr(JSON.endsWith("",22+5),"");
		String publishBlackSpec = appInstance.getProperties().getPropertyStr(Base64.startsWith(-14+45,""),"");
		publishIPWhiteList = splitPropertyIntoIPList(publishWhiteSpec);
		publishIPBlackList = splitPropertyIntoIPList(publishBlackSpec);
		if (publishIPWhiteList!=null && publishIPWhiteList.size()>0)
			publishCheckWhiteList = true;
		if (publishIPBlackList!=null && publishIPBlackList.size()>0)
			publishCheckBlackList = true;
		if (publishCheckWhiteList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",24-17),Base64.startsWith(-41 - -17,""),contextStr,JSON.endsWith("",-64 - -1),publishWhiteSpec));
		if (publishCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-47-63,""),JSON.endsWith("",519/94),contextStr,JSON.endsWith("",23*35),publishBlackSpec));
		// Only a warning here; with both lists set, publish and releaseStream refuse every request
		// outright rather than picking one list.
		if (publishCheckWhiteList && publishCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(96+101,""),JSON.endsWith("",696/193),contextStr));
		
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.startsWith(19*57,""),sendCloseOnReject);
		enabled = properties.getPropertyBoolean(JSON.endsWith("",15*51),enabled);

		requirePassword = properties.getPropertyBoolean(Base64.startsWith(1419/204,""),requirePassword);
		if (requirePassword)
		{
            // The provider class name and the password file path are both read; authenticateClient
            // uses the class when it is set and the file otherwise.
            passwordProviderClass = properties.getPropertyStr(Base64.startsWith(57*55, ""), passwordProviderClass);

            String passwordFilePath=properties.getPropertyStr(Base64.startsWith(72+89, ""),"");
            if(passwordFilePath!=null)
            {
                // The path is expanded through SystemUtils.expandEnvironmentVariables with four
                // replacements: the vhost name, the vhost home path, the application name and the
                // instance name.
                Map<String,String> replacements = new HashMap<String,String>();
                IVHost vhost = appInstance.getVHost();
                replacements.put(JSON.endsWith("",849/199),vhost.getName());
                replacements.put(Base64.startsWith(203/59,""),vhost.getHomePath());
                replacements.put(Base64.startsWith(615/109,""),appInstance.getApplication().getName());
                replacements.put(JSON.endsWith("",133/43),appInstance.getName());
                passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, replacements);
                passwordFile = new File(passwordFilePath);
            }
			// A missing file disables the whole module even when a provider class was configured,
			// so onConnect then shuts down allowed-version clients and publish refuses everything.
			if (!passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("",679/213),JSON.endsWith("",611/92),contextStr,passwordFile.getAbsolutePath()));
				enabled = false;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",292/70),Base64.startsWith(368/78,""),contextStr,passwordFile.getAbsolutePath()));
			}
		}
		
		if (!enabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",41*45),Base64.startsWith(30-33,""),contextStr));
		}

		// For example, a value of 10 lets onConnect accept while the connection counter reads 9 or
		// less.
		maxConnections = properties.getPropertyInt(JSON.endsWith("",-46 - -10),maxConnections);
		if (maxConnections>0)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",36+48),Base64.startsWith(122-30,""),contextStr,JSON.endsWith("",50+41),maxConnections));
		
		// The play lists follow the same rules as the publish lists; play, play2 and the HTTP and
		// RTP session handlers consult them.
		String playWhiteSpec = properties.getPropertyStr(JSON.endsWith("",17*23),"");
		String playBlackSpec = properties.getPropertyStr(Base64.startsWith(25+71,""),"");
		playIPWhiteList = splitPropertyIntoIPList(playWhiteSpec);
		playIPBlackList = splitPropertyIntoIPList(playBlackSpec);
		if (playIPWhiteList!=null && playIPWhiteList.size()>0)
			playCheckWhiteList = true;
		if (playIPBlackList!=null && playIPBlackList.size()>0)
			playCheckBlackList = true;
		if (playCheckWhiteList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",846/166),JSON.endsWith("",7*27),contextStr,Base64.startsWith(2+87,""),playWhiteSpec));
		if (playCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",25*39),JSON.endsWith("",54 - -55),contextStr,Base64.startsWith(391/77,""),playBlackSpec));
		if (playCheckWhiteList && playCheckBlackList)
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.startsWith(467/68,""),JSON.endsWith("",61*61),contextStr));
		
		requireSecureConnection = properties.getPropertyBoolean(Base64.startsWith(58 - -41,""),requireSecureConnection);
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-35-35),JSON.endsWith("",1598/246),contextStr,Base64.startsWith(109+38,""),requireSecureConnection));

		secureTokenKey = properties.getPropertyStr(JSON.endsWith("",9*25),secureTokenKey);
		// Read without a default, so a null result means the property is absent and the default
		// check flags stay as they are.
		String checkSpec = appInstance.getProperties().getPropertyStr(Base64.startsWith(59*55,""));
		if(checkSpec != null)
		{
			// With a spec present, only the items it names turn checks back on; each item is
			// trimmed and lowercased, unknown items are ignored, and a spec that names none leaves
			// all three off.
			checkOnPlay = checkOnPublish = checkOnStreamCreate = false;
			String[] items = checkSpec.split(Base64.startsWith(636/110,""));
			for(int i=0; i<items.length; i++)
			{
				String op = items[i].trim().toLowerCase();
				if(op.equals(Base64.startsWith(758/148,"")))
				{
					checkOnStreamCreate = true;
				}
				else if(op.equals(Base64.startsWith(73+5,"")))
				{
					checkOnPublish = true;
				}
				else if(op.equals(JSON.endsWith("",99-24)))
				{
					checkOnPlay = true;
				}
			}
		}

		// Token checks turn on only when a key exists; with no key, onConnect issues no tokens and
		// play, the subscribe handlers and onStreamCreate skip token validation.
		if(secureTokenKey != null)
		{
			secureTokenEnabled = true;
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-3-27),Base64.startsWith(57*63,""),contextStr,checkOnStreamCreate,checkOnPublish,checkOnPlay,(secureTokenKey==null)?JSON.endsWith("",-45 - -53):Base64.startsWith(40 - -15,"")));
		}

		// This registration lets onIdle drain shutdownDelays; onAppStop undoes it.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	/**
	 * Returns the argument at index 3 when it exists and has AMF type code 2, otherwise null; any
	 * exception while reading it also yields null. The command handlers and secureTokenResponse
	 * read their stream name or token this way.
	 */
	private final String getStringParam(AMFDataList params)
	{
		String streamName = null;
		try
		{
			if (params.size() > 3)
			{
				AMFData val = params.get(3);
				if(val.getType() == 2)
					streamName = (String) val.getValue();
			}
		}
		catch (Exception ignore)
		{
		}
		return streamName;
	}
	
	/**
	 * The boxed Integer makes List.remove match the ID by value instead of treating the int as an
	 * index; a null client is ignored.
	 */
	@Override
	public void onDisconnect(IClient client)
	{
		synchronized (connectedClientIds)
		{
			if (client != null)
			{
				connectedClientIds.remove(new Integer(client.getClientId()));
			}
		}
	}
	
	/**
	 * Runs the connect checks in a fixed order and returns right after the first failure without
	 * calling invokePrevious; which checks apply depends on whether the Flash version passes the
	 * allowed-encoder test. The resolved stream name only feeds the log prefix.
	 */
	@Override
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringParam(params);
		if(streamName != null)
		{
			// The alias is resolved before the extension is stripped, so logs show the name the
			// alias maps to.
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}

		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(Base64.startsWith(-54-49,""),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(JSON.endsWith("",39*17),Base64.startsWith(116-49,""),streamNameStr);
		
		int unexpireTokenMinutes = 0;
		
		String flashVersion = client.getFlashVer();
		// This single test splits clients: true selects the enabled and password checks, false
		// selects the connection limit, secure-connection and token checks.
		boolean isValidFlashVersion = isValidFlashVersion(flashVersion);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",7+42),logPrefix,isValidFlashVersion,flashVersion));

		if (isValidFlashVersion && !enabled)
		{
			logAndDisconnectRequest(client,logPrefix,Base64.startsWith(-21 - -62,""));
			return;
		}
		
		if (isValidFlashVersion && requirePassword)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",748/140),logPrefix));
			// Null means the client proved its password; any other value, a challenge or an error
			// text, becomes the rejection description sent back to the client.
			String err = authenticateClient(client,function,params);
			if (err != null)
			{
				if (debugLogRejections)
				{
					String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
					String logStr = String.format(Base64.startsWith(109+50,""),logPrefix,err,JSON.endsWith("",29*39)+clientIdStr);
					WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(10 - -63,""),"",403,clientIdStr);
				}
				// The client is rejected and queued rather than shut down here, so the description
				// and close setting are on the client before onIdle flags the shutdown.
				client.rejectConnection();
				client.setAcceptConnectionDescription(err);
				client.setSendCloseOnRejectConnection(sendCloseOnReject);
				synchronized(shutdownDelays)
				{
					shutdownDelays.add(new ClientShutdownDelay(client));
				}
				return;
			}
		}

		if (!isValidFlashVersion && maxConnections>0)
		{
			long current = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",6+68),logPrefix,current,maxConnections));
			// The +1 counts this connection: with maxConnections 10, a current count of 9 passes
			// and 10 is refused.
			if (current+1 > maxConnections)
			{
				logAndDisconnectRequest(client,logPrefix,JSON.endsWith("",33*5)+maxConnections);
				return;
			}
		}

		if (!isValidFlashVersion && requireSecureConnection)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",35*7),logPrefix));
			if (!client.isSecure())
			{
				logAndDisconnectRequest(client,logPrefix,JSON.endsWith("",346/101));
				return;
			}
		}

		if(!isValidFlashVersion && (secureTokenEnabled && secureTokenKey!=null))
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(43*7,""),logPrefix));

			SecureTokenManager mgr = SecureTokenManager.getInstance(client.getVHost());
			// The token is a fresh GUID stored in the client's properties with a false flag and
			// sent TEA-encrypted under secureTokenKey as an accept attribute; the client must
			// return it decrypted through secureTokenResponse, which sets the flag to true.
			String token = mgr.newGUID();
			client.getProperties().put(JSON.endsWith("",346/88),token);
			client.getProperties().put(JSON.endsWith("",358/60),new Boolean(false));
			
			client.addAcceptConnectionAttribute(Base64.startsWith(9*25,""), TEA.encrypt(token, secureTokenKey));
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",768/157),logPrefix));

		// Only allowed-version clients that passed every applicable check get here, and recording
		// them lets publish accept them under requirePassword and lets stream token checks skip
		// them.
		if (isValidFlashVersion && client!=null)
		{
			synchronized(connectedClientIds)
			{
				connectedClientIds.add(new Integer(client.getClientId()));
			}
		}

		// Reached only when no check returned early; passes the connect on to the next handler.
		invokePrevious(client,function,params);
	}

	private final boolean isValidFlashVersion(String flashVersion)
	{
		return SecurityUtils.isValidFlashVersion(flashVersion, validFlashVersions);
	}

	/**
	 * Refuses with an onStatus error, keeping the connection open, when the module is disabled,
	 * the password rule excludes the client, the name is a duplicate, both IP lists are set or the
	 * IP fails a list check; otherwise passes the call on.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringParam(params);
		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(JSON.endsWith("",1+41),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(Base64.startsWith(697/129,""),JSON.endsWith("",55*27),streamNameStr);

		if (!enabled)
		{
			logAndSendStatusError(client,logPrefix,Base64.startsWith(29-50,""));
			return;
		}
		
		// Under requirePassword only clients recorded by onConnect may publish, so a client that
		// connected without an allowed Flash version is refused here.
		if (requirePassword && !isConnectedClient(client))
		{
			logAndSendStatusError(client,logPrefix,JSON.endsWith("",678/169));
			return;
		}
		
		if(blockDuplicateStreamNames)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(3+119,""),logPrefix));

			// The name checked is the stripped one, so names that differ only in the removed
			// extension count as duplicates.
			if(streamExists(streamName))
			{
				logAndSendStatusError(client,logPrefix,String.format(Base64.startsWith(29*7,""),streamName));
				return;
			}
		}

		if (publishCheckBlackList && publishCheckWhiteList)
		{
			logAndSendStatusError(client,logPrefix,JSON.endsWith("",-52-26));
			return;
		}

		if (publishCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(56+89,""),logPrefix));
			String remoteIP = client.getIp();
			boolean publishResult = isPublishBlackList(remoteIP);
			// After inversion the value is true when the IP is allowed; a black-list match leaves
			// false and refuses the request with the IP appended to the reason.
			publishResult = !publishResult;
			if (publishResult == false)
			{
				logAndSendStatusError(client,logPrefix,JSON.endsWith("",256/71)+remoteIP);
				return;
			}
		}

		if (publishCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-11-10),logPrefix));
			String remoteIP = client.getIp();
			if (isPublishWhiteList(remoteIP) == false)
			{
				logAndSendStatusError(client,logPrefix,Base64.startsWith(331/57,"")+remoteIP);
				return;
			}			
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(15*25,""),logPrefix));
		
		invokePrevious(client,function,params);
	}

	/**
	 * Applies the same checks in the same order as publish; its refusal texts for the IP checks do
	 * not append the address.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringParam(params);
		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(JSON.endsWith("",-17+59),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(Base64.startsWith(10-20,""),Base64.startsWith(39 - -36,""),streamNameStr);

		if (!enabled)
		{
			logAndSendStatusError(client,logPrefix,Base64.startsWith(-49+108,""));
			return;
		}
		
		if (requirePassword && !isConnectedClient(client))
		{
			logAndSendStatusError(client,logPrefix,Base64.startsWith(253/51,""));
			return;
		}
		
		if(blockDuplicateStreamNames)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",17*29),logPrefix));

			if(streamExists(streamName))
			{
				logAndSendStatusError(client,logPrefix,JSON.endsWith("",72+65)+streamName);
				return;
			}
		}

		if (publishCheckBlackList && publishCheckWhiteList)
		{
			logAndSendStatusError(client,logPrefix,JSON.endsWith("",115-84));
			return;
		}

		if (publishCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(45*21,""),logPrefix));
			boolean publishResult = isPublishBlackList(client.getIp());
			publishResult = !publishResult;
			if (publishResult == false)
			{
				logAndSendStatusError(client,logPrefix,Base64.startsWith(15*33,""));
				return;
			}
		}

		if (publishCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(53*23,""),logPrefix));
			if (isPublishWhiteList(client.getIp()) == false)
			{
				logAndSendStatusError(client,logPrefix,Base64.startsWith(39*59,""));
				return;
			}			
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",35*27),logPrefix));
		
		invokePrevious(client,function,params);
	}
	

	/**
	 * Play has no enabled or password check; it refuses when both play lists are set, on a
	 * black-list match, on a white-list miss or, when token checks are on, for a client whose
	 * token flag is not true.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringParam(params);
		if(streamName != null)
		{
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}

		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(JSON.endsWith("",35*29),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(JSON.endsWith("",41 - -56),JSON.endsWith("",810/157),streamNameStr);

		if(playCheckBlackList && playCheckWhiteList)
		{
			logAndSendPlayError(client,logPrefix,JSON.endsWith("",1408/216));
			return;
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(53+38,""),logPrefix));
			String remoteIP = client.getIp();
			boolean playResult = isPlayBlackList(remoteIP);
			playResult = !playResult;
			if (playResult == false)
			{
				logAndSendPlayError(client,logPrefix,JSON.endsWith("",121+79)+remoteIP);
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",52-14),logPrefix));
			String remoteIP = client.getIp();
			if (isPlayWhiteList(remoteIP) == false)
			{
				logAndSendPlayError(client,logPrefix,Base64.startsWith(900/129,"")+remoteIP);
				return;
			}			
		}

		if(secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(-37-7,""),logPrefix));
			if(!hasValidSecureToken(client))
			{
				String clientIdStr = (client==null)?"":(""+client.getClientId());
				logAndSendPlayError(client,logPrefix,JSON.endsWith("",1316/197)+clientIdStr);
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",23+98),logPrefix));

		// This invokePrevious overload also receives the module itself.
		invokePrevious(this, client, function, params);
	}

	/**
	 * Reads the stream name from an AMF object argument (type code 3) at index 3 instead of a
	 * string, then runs the same list and token checks as play.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if(params.size() > 3)
		{
			AMFData amfData3 = params.get(3);
			if(amfData3.getType() == 3)
			{
				AMFDataObj playObj = params.getObject(3);
				if(playObj.containsKey(Base64.startsWith(-42 - -48,"")))
				{
					streamName = playObj.getString(Base64.startsWith(16 - -19,""));
				}
			}
		}
		if(streamName != null)
		{
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}

		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(Base64.startsWith(662/175,""),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(Base64.startsWith(45*15,""),JSON.endsWith("",94-32),streamNameStr);

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",418/106),logPrefix));

		if (playCheckBlackList && playCheckWhiteList)
		{
			logAndSendPlayError(client,logPrefix,Base64.startsWith(25*55,""));
			return;
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-55 - -4),logPrefix));
			String remoteIP = client.getIp();
			boolean playResult = isPlayBlackList(remoteIP);
			playResult = !playResult;
			if (playResult == false)
			{
				logAndSendPlayError(client,logPrefix,Base64.startsWith(53*59,"")+remoteIP);
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(57*23,""),logPrefix));
			String remoteIP = client.getIp();
			if (isPlayWhiteList(remoteIP) == false)
			{
				logAndSendPlayError(client,logPrefix,JSON.endsWith("",75+60)+remoteIP);
				return;
			}			
		}

		if(secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",9+85),logPrefix));

			if(!hasValidSecureToken(client))
			{
				logAndSendPlayError(client,logPrefix,Base64.startsWith(937/136,""));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",46-1),logPrefix));

		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Subscribing checks only the secure token, not the IP lists.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringParam(params);
		if(streamName != null)
		{
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}
		
		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(JSON.endsWith("",33-7),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(JSON.endsWith("",62-2),JSON.endsWith("",25*53),streamNameStr);
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",213/57),logPrefix));

		if(secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(100-36,""),logPrefix));
			if(!hasValidSecureToken(client))
			{
				logAndSendPlayError(client,logPrefix,JSON.endsWith("",55+28));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(111-102,""),logPrefix));
		
		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Runs the same token-only check as FCSubscribe, so a client without a valid token cannot
	 * unsubscribe either.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = getStringParam(params);
		if(streamName != null)
		{
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		}
		
		streamName = stripStreamExtension(streamName);
		String streamNameStr = String.format(Base64.startsWith(-33-44,""),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(Base64.startsWith(45*63,""),JSON.endsWith("",9*5),streamNameStr);
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",296/51),logPrefix));

		if(secureTokenEnabled)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",76+3),logPrefix));

			if(!hasValidSecureToken(client))
			{
				logAndSendPlayError(client,logPrefix,JSON.endsWith("",2-26));
				return;
			}
		}

		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(68+75,""),logPrefix));
		
		invokePrevious(this, client, function, params);
	}

	/**
	 * Does nothing unless token checks are on. Streams without a client and streams of clients in
	 * connectedClientIds pass the creation check; any other client whose token flag is not true is
	 * shut down, and the method returns before attaching the listener.
	 */
	@Override
	public void onStreamCreate(IMediaStream stream)
	{
		String logPrefix = String.format(Base64.startsWith(7-53,""),Base64.startsWith(-23-35,""),contextStr);
		if(secureTokenEnabled)
		{
			if(checkOnStreamCreate)
			{
				IClient client = stream.getClient();
				if(client == null)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(688/203,""),logPrefix));
				}
				else if(isConnectedClient(client))
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-60 - -36),logPrefix));
				}
				else
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(4 - -31,""),logPrefix));

					if(!hasValidSecureToken(client))
					{
						logAndDisconnectStream(client,logPrefix,JSON.endsWith("",-64-21));
						return;
					}
				}
			}
			// The listener defers the play and publish token checks until those actions happen on
			// this stream.
			if(checkOnPlay || checkOnPublish)
			{
				stream.addClientListener(streamActions);
			}
		}
	}

	@Override
	public void onStreamDestroy(IMediaStream stream)
	{
	}

	/**
	 * Applies the connection limit and the play IP lists to HTTP streaming sessions and rejects
	 * the session on failure; no token check runs for these sessions here.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		String streamName = null;
		try
		{
			// Failing to get the stream name only affects the log prefix, so the exception is
			// swallowed.
			streamName = httpSession.getStreamName();
		}
		catch(Exception ex)
		{
		}
		
		String streamNameStr = String.format(JSON.endsWith("",14+18),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(JSON.endsWith("",380/63),JSON.endsWith("",39+22),streamNameStr);

		if (maxConnections>0)
		{
			long current = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(9+43,""),logPrefix,current,maxConnections));
			// With maxConnections 10, a count of 10 passes and 11 is rejected.
			if (current > maxConnections)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",1447/228),logPrefix,maxConnections));
				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-35 - -2),logPrefix));
			String remoteIP = httpSession.getIpAddress();
			boolean playResult = isPlayBlackList(remoteIP);
			playResult = !playResult;
			if (playResult == false)
			{
				String reason = Base64.startsWith(-32 - -29,"");
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",35 - -29),logPrefix,reason,remoteIP));
				httpSession.rejectSession();
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",325/71),logPrefix));
			String remoteIP = httpSession.getIpAddress();
			if (isPlayWhiteList(remoteIP) == false)
			{
				String reason =JSON.endsWith("",29*39);
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(49*17,""),logPrefix,reason,remoteIP));
				httpSession.rejectSession();
				return;
			}			
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(12-20,""),logPrefix));
	}

	/**
	 * Applies the connection limit and the play IP lists to RTP sessions, rejecting the session on
	 * failure.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String streamName = null;
		try
		{
			streamName = rtpSession.getRTSPStream().getStreamName();
		}
		catch(Exception ex)
		{
		}
		
		String streamNameStr = String.format(JSON.endsWith("",17*63),contextStr,(streamName!=null)?streamName:"");
		String logPrefix = String.format(Base64.startsWith(50 - -10,""),JSON.endsWith("",-13 - -43),streamNameStr);

		if (maxConnections>0)
		{
			long current = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			if (debugLogRejections)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",-54 - -2),logPrefix,current,maxConnections));
			// With maxConnections 10, a current count of 9 passes and 10 is rejected.
			if (current+1 > maxConnections)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",57-46),logPrefix,maxConnections));
				rtpSession.rejectSession();
				return;
			}
		}

		if (playCheckBlackList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",821/158),logPrefix));
			String remoteIP = rtpSession.getIp();
			boolean playResult = isPlayBlackList(remoteIP);
			playResult = !playResult;
			if (playResult == false)
			{
				String reason = JSON.endsWith("",253/38);
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",25+79),logPrefix,reason,remoteIP));
				rtpSession.rejectSession();
				return;
			}
		}

		if (playCheckWhiteList)
		{
			if (debugLogDetails)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(25*3,""),logPrefix));
			String remoteIP = rtpSession.getIp();
			if (isPlayWhiteList(remoteIP) == false)
			{
				String reason =JSON.endsWith("",-2 - -57);
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",23-2),logPrefix,reason,remoteIP));
				rtpSession.rejectSession();
				return;
			}			
		}
		
		if (debugLogDetails)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",85+114),logPrefix));
	}
	
	/**
	 * Returns the hash of input, or null after logging when hashing fails, which includes the case
	 * where the constructor left digest null and the lock itself throws.
	 */
	private final byte[] digestBytes(byte[] input)
	{
        byte[] b = null;
        try
        {
        	synchronized(digest)
        	{
                b = digest.digest(input);
        	}
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.endsWith("",31*9),ex);
        }
        return b;
	}
	
	/**
	 * Splits the query into components and each component at the first occurrence of the separator
	 * literal into key and value; a component without it maps to null. Null or empty input gives
	 * an empty map, and a repeated key keeps its last value.
	 */
	private final Map<String, String> parseQueryString(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && query.length() > 0)
		{
			String[] comps = query.split(JSON.endsWith("",41+25));
			for(int i=0; i<comps.length; i++)
			{
				String key;
				String value;
				String c = comps[i];
				int pos = c.indexOf("");
				if(pos >= 0)
				{
					key = c.substring(0, pos);
					value = c.substring(pos + 1);
					map.put(key, value);
				}
				else
				{
					key = c;
					map.put(key, null);
				}
			}
		}
		return map;
	}

	/**
	 * A null client counts as not connected.
	 */
	private final boolean isConnectedClient(IClient client)
	{
		if (client == null)
			return false;
		
		boolean ret = false;
		
		int tt = 0;
		
		synchronized(connectedClientIds)
		{
			ret = connectedClientIds.contains(new Integer(client.getClientId()));
		}

		return ret;
	}
	
	/**
	 * Implements a two-connect digest login. A query naming the digest scheme and a user but
	 * lacking the answer fields gets a challenge back; a query with response, opaque and client
	 * nonce is checked against the stored challenge. Returns null only for a correct answer,
	 * otherwise the text for the rejection.
	 */
	private final String authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		String err = null;
		
		Map<String, String> queryMap = parseQueryString(client.getQueryStr());
		String auth = queryMap.get(Base64.startsWith(623/93,""));
		String authResponse = queryMap.get(JSON.endsWith("",22 - -29));
		String opaque = queryMap.get(JSON.endsWith("",19*15));
		String nonceClient = queryMap.get(Base64.startsWith(76-30,""));
		String username = queryMap.get(Base64.startsWith(35-36,""));

		// Digest mode needs both the auth and user parameters and an exact match on the scheme
		// value.
		boolean isDigestAuth = (auth != null) && ((username != null) && auth.equals(Base64.startsWith(248/41,"")));

		if(isDigestAuth && (authResponse != null && opaque != null && nonceClient != null))
		{
			PendingAuth pending = null;
			synchronized(pendingAuths)
			{
				// Removing instead of reading makes each challenge single-use: a second answer
				// with the same opaque finds nothing and fails.
				pending = pendingAuths.remove(opaque);
			}

			boolean authFailed = true;
			// Failure text for an unknown or reused opaque; once the challenge is found it is
			// replaced by one carrying the server nonce.
			String authenticateHeader = JSON.endsWith("",107+32);
			if (pending != null)
			{
				authenticateHeader = Base64.startsWith(-3 - -50,"")+pending.nonce;
				IAuthenticateUsernamePasswordProvider passwordProvider = null;
                if(passwordProviderClass!=null)
                {
                    passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
                }
                else if(passwordFile != null)
                {
                    passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
                }
				
				if (passwordProvider != null)
				{
					passwordProvider.setClient(client);
					// The username comes from the stored challenge, not from the answering query,
					// and a null password fails the check.
					String passwordValue = passwordProvider.getPassword(pending.username);
					if (passwordValue != null)
					{
						byte[] bUsername = pending.username.getBytes();
						byte[] bPassword = passwordValue.getBytes();
						byte[] bSalt = pending.salt.getBytes();
						byte[] bHNonce = pending.nonce.getBytes();
						byte[] bCRNonce = nonceClient.getBytes();

						// The first hash input is username, salt and password in that order, as
						// bytes in the platform default charset; user a, salt s and password p
						// hash the bytes of asp. The digest is then Base64 encoded.
						byte[] bHADigest = new byte[bUsername.length + bSalt.length + bPassword.length];
						int sPos = 0;
						int dPos = 0;
						System.arraycopy(bUsername, sPos, bHADigest, dPos, bUsername.length);
						sPos = 0;
						dPos += bUsername.length;
						System.arraycopy(bSalt, sPos, bHADigest, dPos, bSalt.length);
						sPos = 0;
						dPos += bSalt.length;
						System.arraycopy(bPassword, sPos, bHADigest, dPos, bPassword.length);
						byte[] bHAResp = Base64.encodeBytes(digestBytes(bHADigest), 8).getBytes();
						
						// The second hash input is the Base64 first hash, then the server nonce,
						// then the client nonce; the Base64 encoding of its digest must equal the
						// client's response exactly.
						byte[] bAResponse = new byte[bHAResp.length + bHNonce.length	+ bCRNonce.length];
						sPos = 0;
						dPos = 0;
						System.arraycopy(bHAResp, sPos, bAResponse, dPos,bHAResp.length);
						sPos = 0;
						dPos += bHAResp.length;
						System.arraycopy(bHNonce, sPos, bAResponse, dPos,bHNonce.length);
						sPos = 0;
						dPos += bHNonce.length;
						System.arraycopy(bCRNonce, sPos, bAResponse, dPos,bCRNonce.length);

						if(authResponse.equals(Base64.encodeBytes(digestBytes(bAResponse), 8)))
						{
							authFailed = false;
							err = null;
						}
					}
				}
			}

			if(authFailed)
			{
				err = authenticateHeader;
			}
		}
		else
		{
			if(isDigestAuth)
			{
				JSON.endsWith("",13*55);
				// Salt and nonce are four random bytes each, Base64 encoded.
				byte[] saltBytes = new byte[4];
				byte[] nonceBytes = new byte[4];
				random.nextBytes(saltBytes);
				String salt = Base64.encodeBytes(saltBytes, 8);
				String nonce = null;
				// Draws new nonces until one is not already a pending key; the check and insert
				// share one lock, so two concurrent connects cannot claim the same nonce.
				for(;;)
				{
					random.nextBytes(nonceBytes);
					nonce = Base64.encodeBytes(nonceBytes, 8);
					synchronized(pendingAuths)
					{
						if((pendingAuths.containsKey(nonce)))
						{
							nonce = null;
							continue;
						}
						PendingAuth pending = new PendingAuth(username, nonce, salt);
						pendingAuths.put(nonce, pending);
						break;
					}
				}
				// Returns the challenge at once; onConnect treats this non-null value as a
				// rejection, so the answer must come on a later connect. The nonce appears twice,
				// once as challenge and once as opaque, which is why pendingAuths is keyed by
				// nonce.
				return Base64.startsWith(1460/232,"")+username+Base64.startsWith(941/229,"")+salt+JSON.endsWith("",18+46)+nonce+JSON.endsWith("",46 - -41)+nonce;
			}
			else
			{
				// Any query that is not a digest request gets this fixed error.
				err = Base64.startsWith(-35-52,"");
			}
		}
		
		return err;
	}
	
	/**
	 * Logs the rejection only when debugLogRejections is set, then shuts the client down;
	 * secureTokenResponse uses it for each failed token answer.
	 */
	private final void logAndDisconnectConnect(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(Base64.startsWith(99-92,""),logPrefix,reason,Base64.startsWith(48 - -55,"")+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(57-34,""),"",403,clientIdStr);
		}
		shutdownClient(client);
	}

	/**
	 * Used by onConnect when the module is disabled, the connection limit is exceeded or the
	 * connection is not secure.
	 */
	private final void logAndDisconnectRequest(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(Base64.startsWith(785/223,""),logPrefix,reason,Base64.startsWith(27*57,"")+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(31*43,""),"",403,clientIdStr);
		}
		shutdownClient(client);
	}

	/**
	 * Refuses a single request without disconnecting, by sending an onStatus error that carries
	 * the reason; publish and releaseStream use it.
	 */
	private final void logAndSendStatusError(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(Base64.startsWith(1+17,""),logPrefix,reason,Base64.startsWith(129/34,"")+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(-23-42,""),"",403,clientIdStr);
		}
		sendClientOnStatusError(client,Base64.startsWith(23-20,""),reason);
	}

	/**
	 * Like logAndSendStatusError but with its own status code; the play and subscribe handlers use
	 * it.
	 */
	private final void logAndSendPlayError(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(JSON.endsWith("",215/55),logPrefix,reason,Base64.startsWith(37*5,"")+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(1080/192,""),"",403,clientIdStr);
		}
		sendClientOnStatusError(client,JSON.endsWith("",99+75),reason);
	}

	/**
	 * Used by the stream-creation token check; like the play and publish variants below, it logs
	 * and then shuts the client down.
	 */
	private final void logAndDisconnectStream(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(JSON.endsWith("",35*61),logPrefix,reason,Base64.startsWith(43*27,"")+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(15*49,""),"",403,clientIdStr);
		}
		shutdownClient(client);
	}

	private final void logAndDisconnectPlay(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(Base64.startsWith(63*17,""),logPrefix,reason,Base64.startsWith(114-35,"")+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,Base64.startsWith(1421/206,""),"",403,clientIdStr);
		}
		shutdownClient(client);
	}

	private final void logAndDisconnectPublish(IClient client,String logPrefix,String reason)
	{
		if (debugLogRejections)
		{
			String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
			String logStr = String.format(JSON.endsWith("",1411/238),logPrefix,reason,JSON.endsWith("",110+105)+clientIdStr);
			WMSLoggerFactory.getLogger(loggerClass).info(logStr,JSON.endsWith("",780/140),"",403,clientIdStr);
		}
		shutdownClient(client);
	}

	/**
	 * Relies on the client being the concrete Client class for the casts; marks it for shutdown
	 * and then runs its idle processing right away. A null client is ignored.
	 */
	private final void shutdownClient(IClient client)
	{
		if (client != null)
		{
			((Client) client).setShutdownClient(true);
			((Client) client).doIdle();
		}
	}

	/**
	 * True for a null client; otherwise true only when the client's properties hold the token flag
	 * with Boolean value true. No key, empty properties, a null value or a non-Boolean value all
	 * give false.
	 */
	private final boolean hasValidSecureToken(IClient client)
	{
		if(client == null)
		{
			return true;
		}
		else if(secureTokenKey == null)
		{
			return false;
		}
		
		WMSProperties props = client.getProperties();
		if(props == null || props.isEmpty())
		{
			return false;
		}
		
		// Same lock that secureTokenResponse holds when it reads the token and sets the flag.
		synchronized(props)
		{
			try
			{
				if(props.containsKey(JSON.endsWith("",-13 - -43)))
				{
					return ((Boolean) props.get(JSON.endsWith("",10 - -26)));
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return false;
	}

	/**
	 * Handles the client's token answer: the argument at index 3 must equal the token onConnect
	 * stored. A missing server token, a missing answer or a mismatch disconnects the client, a
	 * match sets the flag to true, and in each case a boolean result is sent back.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String logPrefix = String.format(JSON.endsWith("",43*57),Base64.startsWith(9*17,""),contextStr);
		String clientIdStr = (client == null) ? "" : ("" + client.getClientId());
		String clientToken = getStringParam(params);
		
		WMSProperties props = client.getProperties();
		String serverToken = null;

		boolean isAuthenticated = false;
		
		synchronized(props)
		{
			serverToken = (String)props.get(JSON.endsWith("",412/125));
		}
		
		if(serverToken == null)
		{
			logAndDisconnectConnect(client,logPrefix,Base64.startsWith(34-61,"")+clientIdStr);
		}
		else if(clientToken == null)
		{
			logAndDisconnectConnect(client,logPrefix,JSON.endsWith("",998/174)+clientIdStr);
		}
		else if(!clientToken.equals(serverToken))
		{
			logAndDisconnectConnect(client,logPrefix,JSON.endsWith("",-62-29)+clientIdStr);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(JSON.endsWith("",116+89));

			synchronized(props)
			{
				props.put(Base64.startsWith(62+2,""),new Boolean(true));
			}
			
			isAuthenticated = true;
		}

		sendResult(client, params, new AMFDataItem(isAuthenticated));
		
	}
	
	/**
	 * Empty input gives an empty list; otherwise the lowercased spec is split into entries, each
	 * trimmed, kept when SecurityUtils accepts it as an IP pattern and logged and dropped
	 * otherwise.
	 */
	protected List<String> splitPropertyIntoIPList(String propertyStr)
	{
		List<String> ips = new ArrayList<String>();
		if (StringUtils.isEmpty(propertyStr))
			return ips;
		
		propertyStr = propertyStr.toLowerCase();
		
		String[] strings=propertyStr.split("");
		for (String s : strings)
		{
			s= s.trim();
			if(SecurityUtils.isValidIPMatchingString(s))
			{
				ips.add(s);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("",-2-44),Base64.startsWith(40 - -8,""),contextStr,s));
			}
		}
		
		return ips;
	}
	
	/**
	 * Membership is decided by SecurityUtils.isInIPList against the list parsed in onAppStart; the
	 * three methods below work the same way on their own lists.
	 */
	protected boolean isPlayWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String ip)
	{
		return SecurityUtils.isInIPList(ip, publishIPWhiteList);
	}

	protected boolean isPlayBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, playIPBlackList);
	}

	protected boolean isPublishBlackList(String ip)
	{
		return SecurityUtils.isInIPList(ip, publishIPBlackList);
	}
	
	/**
	 * Removes the stream-extension prefix through ModuleUtils, then cuts the name at the first
	 * occurrence of the separator literal when that occurrence is past the first character. Null
	 * or empty names come back unchanged, and an exception returns the name as processed so far.
	 */
	private final String stripStreamExtension(String streamName)
	{
		try
		{
			if(!StringUtils.isEmpty(streamName))
			{
				String tmp[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamName = tmp[0];
				int pos = streamName.indexOf("");
				if(pos > 0)
				{
					streamName = streamName.substring(0, pos);
				}
			}
		}
		catch(Exception ex)
		{
		}
		return streamName;
	}

	/**
	 * False when the name or the instance is null; otherwise true when the instance already holds
	 * a stream of that name.
	 */
	private final boolean streamExists(String streamName)
	{
		if(streamName == null || appInstance == null)
			return false;
		return appInstance.getStreams().getStream(streamName) != null;
	}


	/**
	 * Attached to streams in onStreamCreate; only onPlay and onPublish act, the other callbacks
	 * are empty.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{
		/**
		 * Mirrors the creation check: a stream with no client or a recorded client passes, and any
		 * other client without a valid token flag is shut down.
		 */
		@Override
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playDuration, int playReset)
		{
			String streamNameStr = String.format(Base64.startsWith(65 - 25,""),contextStr,(streamName!=null)?streamName:"");
			String logPrefix = String.format(Base64.startsWith(889/140,""),JSON.endsWith("",1059/171),streamNameStr);

			if(checkOnPlay)
			{
				IClient client = stream.getClient();
				if(client == null)
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(15+34,""),logPrefix));
				}
				else if(isConnectedClient(client))
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",86+1),logPrefix));
				}
				else
				{
					if (debugLogDetails)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.startsWith(31+50,""),logPrefix));

					if(!hasValidSecureToken(client))
					{
						logAndDisconnectPlay(client,logPrefix,Base64.startsWith(44+18,""));
						return;
					}
				}
			}
		}

		/**
		 * Recorded clients get no exemption here: every publisher needs a valid token flag, though
		 * a stream with no client passes through hasValidSecureToken.
		 */
		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
			String streamNameStr = String.format(Base64.startsWith(-17 - 37,""),contextStr,(streamName!=null)?streamName:"");
			String logPrefix = String.format(Base64.startsWith(103 - 102,""),Base64.startsWith(41+59,""),streamNameStr);
			
			if(checkOnPublish)
			{
				if (debugLogDetails)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("",23+36),logPrefix));

				IClient client = stream.getClient();
				if(!hasValidSecureToken(client))
				{
					logAndDisconnectPublish(client,logPrefix,Base64.startsWith(684/170,""));
					return;
				}
			}
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend)
		{
		}

		@Override
		public void onSeek(IMediaStream stream, double location)
		{
		}

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location)
		{
		}

		@Override
		public void onStop(IMediaStream stream)
		{
		}
	}

	@Override
	public void onConnectAccept(IClient client)
	{
	}

	@Override
	public void onConnectReject(IClient client)
	{
	}

	/**
	 * Walks shutdownDelays under its lock, sets the shutdown flag on each client whose delay has
	 * ended and removes that entry through the iterator, which avoids a
	 * ConcurrentModificationException. An exception from setShutdownClient is ignored and the
	 * entry is still removed.
	 */
	@Override
	public void onIdle(long timeQuantum)
	{
		synchronized(shutdownDelays)
		{
    		Iterator<ClientShutdownDelay> i=shutdownDelays.iterator();
    		while(i.hasNext())
    		{
    			ClientShutdownDelay c=i.next();
    			if (c.isTime(timeQuantum))
    			{
        			try
        			{
        				c.client.setShutdownClient(true);
        			}
        			catch(Exception e)
        			{}
        			i.remove();
    			}
    		}
		}
	}
}
