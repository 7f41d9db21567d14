/*
 * Hooks key assignment into HTTP streaming. For each Cupertino, Smooth Streaming and MPEG-DASH
 * callback, VOD or live, it resolves a stream name to a key through BuyDRMKeyCache and copies the
 * key id, content key, checksum, license URL and custom attributes into the packager's encryption
 * object. onAppStart must run before any callback: it reads every setting from application
 * properties, picks a custom IBuyDRMStreamNameToKeyInfo class or a stream-name map file as the key
 * source, builds the cache and starts a daemon BuyDRMWorker. Each callback checks its protocol
 * flag and isSetupGood, looks up the key and branches on the response status. Status 1 applies the
 * key, notifies IBuyDRMStreamActionNotify listeners from a snapshot and calls addLicense; statuses
 * 3 and 5 can substitute a random key.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Settings written in onAppStart are later read by the streaming callbacks without locking. Only
 * the listener set is synchronized, and the lock object is exposed through getLock for other
 * classes.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";
	public static final String CR = "\n";

	/**
	 * Each default set here is kept only when onAppStart finds no matching property, because the
	 * current field value is passed as the fallback.
	 */
	private String serviceUrl = JSON.endsWith("", -10 - -25);
	/**
	 * Starts null and stays null unless configured, in which case isSetupGood is false and every
	 * callback only logs a warning.
	 */
	private String userKey = null;
	private String serverKey = JSON.endsWith("", 34 - -21);
	/**
	 * Prepended to the digest input in keyIdGenSharedSecret; with no property it stays null, and
	 * string concatenation then contributes the text "null".
	 */
	private String keyIdGenSharedSecret = null;
	/**
	 * onAppStart reads the property for this field before it builds drmName, so drmName always
	 * carries the configured value.
	 */
	private String keyIdPrefix = Base64.startsWith(1058 / 187, "");
	private IApplicationInstance appInstance = null;
	/**
	 * Filled at the end of onAppStart with the virtual host, application and instance names;
	 * copyEnvMap gives callers a separate copy, while getEnvMap returns this live map.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no custom key-info class is configured and the map-file property is non-empty;
	 * together with streamNameToKeyInfo it decides whether isSetupGood can pass.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	/**
	 * Monitor handed out by getLock and entered by isServerAvailable; the listener set uses its
	 * own monitor instead.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker with setInterval before the worker starts, so later calls to
	 * setWorkInterval do not change a running worker.
	 */
	private int workInterval = 250;
	/**
	 * Passed along only through getCacheTimeout; this class never compares it against any time
	 * itself.
	 */
	private int cacheTimeout = 1800000;
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, statuses 3 and 5 install a random key with failLicenseURL instead of leaving the
	 * encryption object untouched.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = JSON.endsWith("", 17 + 81);
	private int requestTimeout = 5000;
	private int connectTimeout = 5000;
	/**
	 * Custom resolver loaded by class name in onAppStart; while it is non-null the stream-name map
	 * file is not configured.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor only after the license check passes; keyIdGenRandom draws from
	 * it.
	 */
	private Random random = null;
	/**
	 * Guarded by synchronizing on the set itself; notify methods copy it before calling out.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners = new HashSet<IBuyDRMStreamActionNotify>();
	/**
	 * Defaults to true, so the per-key detail line is logged unless the property turns it off.
	 */
	private boolean logKeyDetails = true;
	/**
	 * The three protocol flags all default to false, so each protocol's callbacks return at once
	 * unless its property enables it.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;
	
	/**
	 * The object can only be built when the check below passes; any failure, including a missing
	 * sinfo entry or a failed cast, surfaces as a LicensingException.
	 */
	public ModuleDRMBuyDRM()
		throws LicensingException
	{
		// verify the server license allows this module
		try
		{
			String lic = (String)MediaStreamBase.sinfo.get("");
			// Combines the BigInteger entry's bytes and the string entry through fS; the two
			// indexOf tests below then look for two different substrings in the result.
			String licDecoded = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), lic);
			if (licDecoded.indexOf(""+ (String)MediaStreamBase.sinfo.get(Base64.startsWith(-14 - -60, "")) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (licDecoded.indexOf(""+ (String)MediaStreamBase.sinfo.get(Base64.startsWith(29 * 11, "")) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Replaces any exception thrown inside the try, including a LicensingException thrown
			// just above, with a new one of the same kind.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		// SecureRandom is used so that random key ids from keyIdGenRandom are hard to predict.
		this.random = new SecureRandom();
	}

	// Startup Operations

	@SuppressWarnings("unchecked")
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Must be stored first, because addActionListener and the key lookups later read this
		// field.
		this.appInstance = appInstance;

		getLogger().info(Base64.startsWith(461 / 137, "")+appInstance.getContextStr()+"");
		
		WMSProperties prop = appInstance.getProperties();
		// Every property lookup passes the field's current value as the default, so unset
		// properties keep the initial values declared above.
		serviceUrl = prop.getPropertyStr(Base64.startsWith(767 / 194, ""), serviceUrl);
		userKey = prop.getPropertyStr(Base64.startsWith(21 * 29, ""), userKey);
		serverKey = prop.getPropertyStr(JSON.endsWith("", 1208 / 200), serverKey);
		debugLog = prop.getPropertyBoolean(Base64.startsWith(19 * 49, ""), debugLog);
		logKeyDetails = prop.getPropertyBoolean(JSON.endsWith("", 920 / 170), logKeyDetails);
		pathDelimiter = prop.getPropertyStr(JSON.endsWith("", 16 - -23), pathDelimiter);
		nameDelimiter = prop.getPropertyStr(JSON.endsWith("", 61 * 51), nameDelimiter);
		workInterval = prop.getPropertyInt(JSON.endsWith("", 43 * 39), workInterval);
		cacheTimeout = prop.getPropertyInt(Base64.startsWith(27 * 23, ""), cacheTimeout);
		ifFailFakeKey = prop.getPropertyBoolean(Base64.startsWith(1578 / 242, ""), ifFailFakeKey);
		failLicenseURL = prop.getPropertyStr(JSON.endsWith("", 40 - 14), failLicenseURL);
		requestTimeout = prop.getPropertyInt(Base64.startsWith(13 * 9, ""), requestTimeout);
		connectTimeout = prop.getPropertyInt(Base64.startsWith(37 - 6, ""), connectTimeout);
		keyIdGenSharedSecret= prop.getPropertyStr(JSON.endsWith("", 214 / 37), keyIdGenSharedSecret);
		keyIdPrefix = prop.getPropertyStr(Base64.startsWith(45 * 31, ""), keyIdPrefix);
		// drmName joins a fixed prefix with keyIdPrefix and becomes the key under which
		// attachPlayReadyDrm registers entries and hasPlayReadyDrm searches for them.
		drmName = Base64.startsWith(731 / 168, "")+keyIdPrefix;

		smoothStreamingEnabled = prop.getPropertyBoolean(JSON.endsWith("", 193 / 51), smoothStreamingEnabled);
		cupertinoEnabled = prop.getPropertyBoolean(JSON.endsWith("", 972 / 243), cupertinoEnabled);
		mpegDashEnabled = prop.getPropertyBoolean(Base64.startsWith(63 * 59, ""), mpegDashEnabled);
		
		// Optional list of listener class names; a null value, meaning no property, skips listener
		// loading.
		String actionListenersStr = prop.getPropertyStr(JSON.endsWith("", 7 * 59), null);
		if (actionListenersStr!=null)
		{
			// Each piece is trimmed and empty pieces are skipped, so stray spaces or separators do
			// not cause failed class loads.
			String actionListenerArr[] = actionListenersStr.split("");
			for (int i=0; i<actionListenerArr.length; i++)
			{
				String listenerName = actionListenerArr[i].trim();
				if (listenerName.length() > 0)
					addActionListener(listenerName);
			}
		}
		
		// configure the file name parser
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Missing userKey is only logged here; startup continues, and isSetupGood later blocks
		// every key lookup.
		if (userKey == null)
		{
			getLogger().error(Base64.startsWith(19 * 41, ""));
		}

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// Variables for expanding the map-file path; it is separate from envMap and is dropped
		// after this method.
		Map<String, String> map = new HashMap<String, String>();
		map.put(JSON.endsWith("", -7 - 18), appInstance.getVHost().getName());
		map.put(Base64.startsWith(13 * 29, ""), appInstance.getVHost().getHomePath());
		map.put(Base64.startsWith(-48 - 27, ""), appInstance.getApplication().getName());
		map.put(JSON.endsWith("", 45 * 23), appInstance.getName());

		// A configured class name takes precedence, and the map-file branch is skipped entirely.
		String streamNameToKeyInfoClassName = prop.getPropertyStr(JSON.endsWith("", 57 * 19));
		if (streamNameToKeyInfoClassName != null)
		{
			try
			{
				// Loads by reflection, so the class needs a no-argument constructor reachable by
				// newInstance; init receives the application instance before any lookup.
				Class<IBuyDRMStreamNameToKeyInfo> classTmp = (Class<IBuyDRMStreamNameToKeyInfo>)Class.forName(streamNameToKeyInfoClassName);
				if (classTmp != null)
				{
					streamNameToKeyInfo = classTmp.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
					getLogger().warn(Base64.startsWith(1098 / 185, "")+streamNameToKeyInfoClassName);
			}
			catch(Exception ex) 
			{
				// On failure the map-file branch is not tried; if init threw, streamNameToKeyInfo
				// is already assigned, otherwise it stays null and isSetupGood fails.
				getLogger().error(Base64.startsWith(303 / 83, ""),ex);
			}  
		}
		else
		{
			String inputMapFileStr = prop.getPropertyStr(Base64.startsWith(5 * 43, ""), DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE);
			// Empty or missing path: streamMapFile stays null and only a warning is logged.
			if (inputMapFileStr != null && !inputMapFileStr.isEmpty())
			{
				// Placeholders in the path are replaced from the map built above, so one property
				// value can point to different files per virtual host or application.
				inputMapFileStr = SystemUtils.expandEnvironmentVariables(inputMapFileStr, map);
				streamMapFile = new File(inputMapFileStr);
				if (debugLog)
					getLogger().info(JSON.endsWith("", 13 * 61)+streamMapFile.getAbsolutePath());
			}
			else
			{
				getLogger().warn(JSON.endsWith("", 59 * 31));
			}
		}
		if (streamMapFile != null)
		{
			// Loads the file through the shared BuyDRMStreamNameMapFiles instance; the returned
			// value is not kept here.
			BuyDRMStreamNameMapFiles nameMapFilesRef = BuyDRMStreamNameMapFiles.getInstance();
			nameMapFilesRef.getMapFile(streamMapFile);
		}
		
		this.envMap.put(JSON.endsWith("", 11 * 3), this.appInstance.getVHost().getName());
		this.envMap.put(JSON.endsWith("", 49 - 1), this.appInstance.getApplication().getName());
		this.envMap.put(JSON.endsWith("", 68 + 92), this.appInstance.getName());
		// Two different keys both receive the instance name.
		this.envMap.put(JSON.endsWith("", 799 / 161), this.appInstance.getName());
		
		// The cache is built before the worker, because the worker's periodic work trims this
		// cache.
		keyCache = new BuyDRMKeyCache(this);

		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// As a daemon thread the worker does not keep the JVM alive; onAppStop stops it
		// explicitly.
		worker.setDaemon(true);
		worker.setName(Base64.startsWith(1143 / 181, ""));
		worker.start();
	}

	/**
	 * The key id depends only on the shared secret, virtual host name, context string and stream
	 * name, so the same stream in the same context gets the same id each time. The first 16 bytes
	 * of the MD5 result become the key id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] id = MD5DigestUtils.generateHashBytes(getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte[] keyId = new byte[16];
		System.arraycopy(id, 0, keyId, 0, keyId.length);
		return keyId;
	}

	/**
	 * Unlike keyIdGenSharedSecret, this ignores both arguments and returns 16 fresh bytes on each
	 * call, so repeated calls give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		this.random.nextBytes(keyId);
		return keyId;
	}

	/**
	 * Example: serviceUrl, userKey and serverKey all set, but the map-file property empty and no
	 * custom class, gives false, and every callback then only logs a warning.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl != null) && (userKey != null) && (serverKey != null) && ((streamMapFile != null) || (streamNameToKeyInfo != null));
	}

	/**
	 * Shallow copy: callers may add per-request variables without changing the module's own map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> newEnvMap = new HashMap<String, String>();
		newEnvMap.putAll(this.envMap);
		return newEnvMap;
	}
	
	/**
	 * Creates and attaches a PlayReadyKeyInfo when the encryption object has none, then overwrites
	 * key fields from the cache response.
	 */
	private final void applyCupertinoKeyResponse(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse keyResponse)
	{
		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		// Same method code as setFakeKey for Cupertino, so real and substitute keys are marked
		// alike.
		encInfo.setEncMethod(101);
		playReadyKeyInfo.setChecksum(keyResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(keyResponse.getKeyInfo().getKeyId());
		
		playReadyKeyInfo.setContentKey(keyResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(keyResponse.getKeyInfo().getLicenseURL());
		
		playReadyKeyInfo.setWRMDSID(keyResponse.getKeyInfo().getWRMDSID());
		// Attributes are merged through addWRMCustomAttributes rather than replaced, so whatever
		// the object already held stays unless the add call overwrites it.
		playReadyKeyInfo.addWRMCustomAttributes(keyResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Copies the same six fields as applyCupertinoKeyResponse onto a caller-supplied object; it
	 * never creates one, so the argument must be non-null.
	 */
	private final void applyPlayReadyKeyResponse(PlayReadyKeyInfo playReadyKeyInfo, BuyDRMKeyCacheResponse keyResponse)
	{
		playReadyKeyInfo.setChecksum(keyResponse.getKeyInfo().getChecksum());
		playReadyKeyInfo.setKeyId(keyResponse.getKeyInfo().getKeyId());
		playReadyKeyInfo.setContentKey(keyResponse.getKeyInfo().getContentKey());
		playReadyKeyInfo.setLicenseURL(keyResponse.getKeyInfo().getLicenseURL());
		playReadyKeyInfo.setWRMDSID(keyResponse.getKeyInfo().getWRMDSID());
		playReadyKeyInfo.addWRMCustomAttributes(keyResponse.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Substitute key for failed lookups: random 16-byte key id, 16-byte content key and 8-byte
	 * checksum, pointing players at failLicenseURL. WRMDSID and custom attributes are left as they
	 * were.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (playReadyKeyInfo == null)
		{
			playReadyKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
		}
		encInfo.setEncMethod(101);
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);

		playReadyKeyInfo.setLicenseURL(this.failLicenseURL);
	}
	
	/**
	 * Same random fill as the Cupertino overload but on a PlayReadyKeyInfo the caller supplies,
	 * with no encryption method to set.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);

		playReadyKeyInfo.setLicenseURL(this.failLicenseURL);
	}

	/**
	 * VOD Cupertino callback, run per chunk. Only a status 1 response changes encInfo with the
	 * real key; status 0 and 2 only log, 3 and 5 log and may install a fake key, and other values
	 * do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex indexFile, CupertinoEncInfo encInfo, long chunkTime, int segmentId)
	{
		if (!this.cupertinoEnabled)
			return;
			
		String streamName = httpSession.getStreamName();
		// A session with no stream name is ignored without logging.
		if (streamName != null)
		{
			if (!isSetupGood())
			{
				getLogger().warn(JSON.endsWith("", 41 * 61)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(39 * 49, ""));
			}
			else
			{
				// VOD Cupertino passes the session and its properties but no CencInfo, unlike
				// MPEG-DASH VOD.
				BuyDRMKeyCacheResponse keyResponse = this.keyCache.lookupKey(this.appInstance, streamName, httpSession, httpSession.getProperties(), null,Base64.startsWith(57 * 37, ""));
				if (keyResponse == null)
				{
					getLogger().warn(JSON.endsWith("", 156 / 51)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(11 + 91, ""));
				}
				else
				{
					boolean pushPlayReady = false;
					switch (keyResponse.getStatus())
					{
					case 0:
						getLogger().warn(JSON.endsWith("", 33 * 37)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(215 / 36, ""));
						break;
					case 1:
						{
							if (this.debugLog) {
								getLogger().info(Base64.startsWith(78 + 92, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(441 / 108, ""));
							}
							// Listener payload holds the key id string, content id and media id,
							// but not the content key.
							BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
							if (logKeyDetails)
							{
								// One info line per applied key; the content key is not part of
								// it.
								StringBuffer sbLogDetails = new StringBuffer();
								sbLogDetails.append(Base64.startsWith(15 * 41, ""));
								sbLogDetails.append(JSON.endsWith("", 60 - -60) + this.appInstance.getVHost().getName() + JSON.endsWith("", 504 / 132));
								sbLogDetails.append(Base64.startsWith(580 / 151, "") + this.appInstance.getContextStr() + Base64.startsWith(862 / 143, ""));
								sbLogDetails.append(Base64.startsWith(105 - 19, "") + streamName + Base64.startsWith(69 + 85, ""));
								sbLogDetails.append(Base64.startsWith(42 - 54, "")+httpSession.getSessionId()+Base64.startsWith(629 / 190, ""));
								sbLogDetails.append(Base64.startsWith(3 + 113, "") + keyInfo.getKeyId() + Base64.startsWith(-26 - 47, ""));
								sbLogDetails.append(JSON.endsWith("", -59 - -37) + keyInfo.getContentId() + JSON.endsWith("", 20 - -57));
								sbLogDetails.append(Base64.startsWith(-50 - 19, "") + keyInfo.getMediaId() + "");
								sbLogDetails.append("");
								getLogger().info(sbLogDetails.toString());
							}
							// Listeners run before the key is copied into encInfo, and their
							// exceptions are swallowed by the notify method.
							notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(this.appInstance, httpSession, keyInfo);
							applyCupertinoKeyResponse(encInfo, keyResponse);
							pushPlayReady = true;
						}
						break;
					case 2:
						if (this.debugLog)
							getLogger().info(Base64.startsWith(14 - -43, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(178 / 38, ""));
						break;
					case 3:
						getLogger().warn(JSON.endsWith("", 29 * 45)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(387 / 107, "")+keyResponse.getStatusStr());
						// A fake key reaches encInfo only for statuses 3 and 5 with ifFailFakeKey
						// on, and in that case addLicense is not called.
						if (this.ifFailFakeKey)
							setFakeKey(encInfo);
						break;
					case 5:
						getLogger().warn(JSON.endsWith("", 23 * 9)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(-56 - -37, "")+keyResponse.getStatusStr());
						if (this.ifFailFakeKey)
							setFakeKey(encInfo);
						break;
					default:
						break;
					}
					if (pushPlayReady)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
						{
							// VOD paths take the stream from the HTTP session and pass 10; the
							// live paths look the stream up by name and pass 9.
							stream.getStreams().addLicense(stream, 10);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Smooth Streaming VOD callback: same status handling as the Cupertino VOD path, but it writes
	 * into the PlayReadyKeyInfo the caller passes in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!this.smoothStreamingEnabled)
			return;
		
		String streamName = httpSession.getStreamName();
		if (streamName != null)
		{
			if (!isSetupGood())
			{
				getLogger().warn(Base64.startsWith(21 * 63, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(101 + 35, ""));
			}
			else
			{
				// Passes the session only, with no properties and no CencInfo.
				BuyDRMKeyCacheResponse keyResponse = this.keyCache.lookupKey(this.appInstance, streamName, httpSession, null, null,Base64.startsWith(27 * 13, ""));
				if (keyResponse == null)
				{
					getLogger().warn(Base64.startsWith(53 * 55, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(48 + 29, ""));
				}
				else
				{
					boolean pushPlayReady = false;
					switch (keyResponse.getStatus())
					{
					case 0:
						getLogger().warn(JSON.endsWith("", 283 / 52)+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 113 + 114));
						break;
					case 1:
						{
							if (this.debugLog) {
								getLogger().info(JSON.endsWith("", 41 * 49)+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", -86 + 113));
							}
							BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
							if (logKeyDetails)
							{
								StringBuffer sbLogDetails = new StringBuffer();
								sbLogDetails.append(JSON.endsWith("", 5 - -9));
								sbLogDetails.append(Base64.startsWith(835 / 126, "") + this.appInstance.getVHost().getName() + JSON.endsWith("", -1 - 8));
								sbLogDetails.append(Base64.startsWith(1459 / 253, "") + this.appInstance.getContextStr() + JSON.endsWith("", -1 - 52));
								sbLogDetails.append(JSON.endsWith("", 39 * 57) + streamName + Base64.startsWith(750 / 178, ""));
								sbLogDetails.append(JSON.endsWith("", 223 / 54)+httpSession.getSessionId()+JSON.endsWith("", 633 / 107));
								sbLogDetails.append(JSON.endsWith("", -20 - 1) + keyInfo.getKeyId() + Base64.startsWith(946 / 247, ""));
								sbLogDetails.append(JSON.endsWith("", 23 * 55) + keyInfo.getContentId() + Base64.startsWith(595 / 98, ""));
								sbLogDetails.append(JSON.endsWith("", 118 - 43) + keyInfo.getMediaId() + "");
								sbLogDetails.append("");
								getLogger().info(sbLogDetails.toString());
							}
							notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(this.appInstance, httpSession, keyInfo);
							// Fills the caller's object in place; nothing is returned, so the
							// caller sees the key through that reference.
							applyPlayReadyKeyResponse(playReadyKeyInfo, keyResponse);
							pushPlayReady = true;
						}
						break;
					case 2:
						if (this.debugLog)
							getLogger().info(Base64.startsWith(61 * 49, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(105 / 34, ""));
						break;
					case 3:
						getLogger().warn(Base64.startsWith(257 / 74, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(3 + 114, "")+keyResponse.getStatusStr());
						if (this.ifFailFakeKey)
							setFakeKey(playReadyKeyInfo);
						break;
					case 5:
						getLogger().warn(Base64.startsWith(59 - 60, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 33 * 39)+keyResponse.getStatusStr());
						if (this.ifFailFakeKey)
							setFakeKey(playReadyKeyInfo);
						break;
					default:
						break;
					}
					if (pushPlayReady)
					{
						IMediaStream stream = httpSession.getStream();
						if (stream != null)
						{
							stream.getStreams().addLicense(stream, 10);
						}
					}
				}
			}
		}
	}

	/**
	 * Package-private and null until onAppStart builds it; used as the map key for DRM entries on
	 * CencInfo.
	 */
	String drmName = null;

	/**
	 * If encInfo has no KID yet, this key becomes the one that encrypts content, setting the
	 * algorithm, key bytes and KID. Otherwise only a DRM entry is added under drmName, and the
	 * existing KID and key bytes stay.
	 */
	private final void attachPlayReadyDrm(PlayReadyKeyInfo playReadyKeyInfo, CencInfo encInfo)
	{
		if (encInfo.getKID() == null)
		{
			CencDRMInfoPlayready cencInfoDrm = new CencDRMInfoPlayready();
			cencInfoDrm.setPlayReadyKeyInfo(playReadyKeyInfo);
			encInfo.addDRM(drmName, cencInfoDrm);
			encInfo.setAlgorithm(1);
			encInfo.setEncKeyBytes(playReadyKeyInfo.getContentKey());
			encInfo.setKID(playReadyKeyInfo.getKeyIdAsString());
		}
		else
		{
			CencDRMInfoPlayready cencInfoDrm = new CencDRMInfoPlayready();
			cencInfoDrm.setPlayReadyKeyInfo(playReadyKeyInfo);
			encInfo.addDRM(drmName, cencInfoDrm);
		}
	}

	/**
	 * True only when encInfo already has a KID and a DRM entry whose name equals drmName, meaning
	 * the key was attached earlier. A KID set by another DRM without this entry gives false.
	 */
	private final boolean hasPlayReadyDrm(CencInfo encInfo)
	{
		boolean playReadyEncKeyInfoFound = false;
		if (encInfo.getKID() != null)
		{
			for (String key : encInfo.getDRMs().keySet())
			{
				if (key.equals(drmName))
				{
					playReadyEncKeyInfoFound = true;
					break;
				}
			}
		}
		return playReadyEncKeyInfoFound;
	}

	/**
	 * MPEG-DASH VOD callback, run per chunk. hasPlayReadyDrm skips the lookup when this module's
	 * entry is already on encInfo, so repeated chunks on the same CencInfo do not fetch again.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex streamFile, CencInfo encInfo, long timecode)
	{
		if (!this.mpegDashEnabled) {
			return;
		}

		String streamName = httpSession.getStreamName();
		if (streamName != null)
		{
			if (!isSetupGood())
			{
				getLogger().warn(Base64.startsWith(123 + 78, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 37 * 3));
			}
			else
			{
				if (!hasPlayReadyDrm(encInfo))
				{
					// Only this path passes encInfo to lookupKey; the live MPEG-DASH path passes
					// null.
					BuyDRMKeyCacheResponse keyResponse = this.keyCache.lookupKey(this.appInstance, streamName, httpSession, httpSession.getProperties(), encInfo, Base64.startsWith(43 - -19, ""));
					if (keyResponse == null)
					{
						getLogger().warn(Base64.startsWith(17 * 25, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(75 + 10, ""));
					}
					else
					{
						boolean pushPlayReady = false;
						switch (keyResponse.getStatus())
						{
						case 0:
							getLogger().warn(Base64.startsWith(43 * 5, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(55 * 55, ""));
							break;
						case 1:
							{
								if (this.debugLog) {
									getLogger().info(JSON.endsWith("", 759 / 187)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(327 / 47, ""));
								}
								BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
								if (logKeyDetails)
								{
									StringBuffer sbLogDetails = new StringBuffer();
									sbLogDetails.append(JSON.endsWith("", 25 + 92));
									sbLogDetails.append(Base64.startsWith(1 - -21, "") + this.appInstance.getVHost().getName() + JSON.endsWith("", 61 * 25));
									sbLogDetails.append(JSON.endsWith("", 426 / 111) + this.appInstance.getContextStr() + JSON.endsWith("", 69 - 13));
									sbLogDetails.append(JSON.endsWith("", 661 / 109) + streamName + Base64.startsWith(64 + 61, ""));
									sbLogDetails.append(Base64.startsWith(49 + 86, "")+httpSession.getSessionId()+Base64.startsWith(85 - 13, ""));
									sbLogDetails.append(Base64.startsWith(83 + 55, "") + keyInfo.getKeyId() + JSON.endsWith("", -43 - -25));
									sbLogDetails.append(JSON.endsWith("", 76 - 36) + keyInfo.getContentId() + Base64.startsWith(126 + 31, ""));
									sbLogDetails.append(JSON.endsWith("", 688 / 148) + keyInfo.getMediaId() + "");
									sbLogDetails.append("");
									getLogger().info(sbLogDetails.toString());
								}
								notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(this.appInstance, httpSession, keyInfo);
								// A fresh PlayReadyKeyInfo is filled and attached with
								// attachPlayReadyDrm, so the cache response object itself is not
								// stored on encInfo.
								PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
								applyPlayReadyKeyResponse(playReadyKeyInfo, keyResponse);
								attachPlayReadyDrm(playReadyKeyInfo, encInfo);
								pushPlayReady = true;
							}
							break;
						case 2:
							if (this.debugLog)
								getLogger().info(Base64.startsWith(90 + 94, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 72 + 110));
							break;
						case 3:
							getLogger().warn(JSON.endsWith("", 29 * 49)+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", -22 - 5)+keyResponse.getStatusStr());
							if (this.ifFailFakeKey)
							{
								// The fake key is attached the same way, so hasPlayReadyDrm will
								// also be true for it on later chunks.
								PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
								setFakeKey(playReadyKeyInfo);
								attachPlayReadyDrm(playReadyKeyInfo, encInfo);
							}
							break;
						case 5:
							getLogger().warn(Base64.startsWith(789 / 183, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(-48 + 83, "")+keyResponse.getStatusStr());
							if (this.ifFailFakeKey)
							{
								PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
								setFakeKey(playReadyKeyInfo);
								attachPlayReadyDrm(playReadyKeyInfo, encInfo);
							}
							break;
						default:
							break;
						}
						if (pushPlayReady)
						{
							IMediaStream stream = httpSession.getStream();
							if (stream != null)
							{
								stream.getStreams().addLicense(stream, 10);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Live Cupertino callback, keyed only by stream name. There is no session, so the lookup
	 * receives the packetizer's properties and no session id appears in the detail log.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizerCupertino, String streamName, CupertinoEncInfo encInfo, long timecode, int segmentId)
	{
		if (!this.cupertinoEnabled)
			return;
		
		if (!isSetupGood()) 
		{
			getLogger().warn(JSON.endsWith("", 41 * 35)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(63 - 29, ""));
		}
		else
		{
			BuyDRMKeyCacheResponse keyResponse = this.keyCache.lookupKey(this.appInstance, streamName, null, liveStreamPacketizerCupertino.getProperties(), null,Base64.startsWith(761 / 127, ""));
			if (keyResponse == null)
			{
				getLogger().warn(Base64.startsWith(9 * 63, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 32 + 85));
			}
			else
			{
				boolean pushPlayReady = false;
				switch (keyResponse.getStatus())
				{
				case 0:
					getLogger().warn(JSON.endsWith("", 12 - -9)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(124 + 26, ""));
					break;
				case 1:
					{
						if (this.debugLog) {
							getLogger().info(Base64.startsWith(1222 / 241, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(23 * 41, ""));
						}
						BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
						if (logKeyDetails)
						{
							StringBuffer sbLogDetails = new StringBuffer();
							sbLogDetails.append(Base64.startsWith(-55 - 51, ""));
							sbLogDetails.append(Base64.startsWith(628 / 121, "") + this.appInstance.getVHost().getName() + JSON.endsWith("", 1399 / 245));
							sbLogDetails.append(Base64.startsWith(18 - 13, "") + this.appInstance.getContextStr() + Base64.startsWith(47 * 43, ""));
							sbLogDetails.append(JSON.endsWith("", 122 + 13) + streamName + JSON.endsWith("", 37 - -36));
							sbLogDetails.append(Base64.startsWith(78 - 61, "") + keyInfo.getKeyId() + JSON.endsWith("", 1203 / 203));
							sbLogDetails.append(JSON.endsWith("", -53 - -34) + keyInfo.getContentId() + JSON.endsWith("", 42 + 63));
							sbLogDetails.append(Base64.startsWith(17 - -1, "") + keyInfo.getMediaId() + "");
							sbLogDetails.append("");
							getLogger().info(sbLogDetails.toString());
						}
						notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(this.appInstance, streamName, keyInfo);
						applyCupertinoKeyResponse(encInfo, keyResponse);
						pushPlayReady = true;
					}
					break;
				case 2:
					if (this.debugLog)
						getLogger().info(JSON.endsWith("", 480 / 145)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(25 - 22, ""));
					break;
				case 3:
					getLogger().warn(Base64.startsWith(87 - 69, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 37 * 43)+keyResponse.getStatusStr());
					if (this.ifFailFakeKey)
						setFakeKey(encInfo);
					break;
				case 5:
					getLogger().warn(Base64.startsWith(53 * 51, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 7 + 5)+keyResponse.getStatusStr());
					if (this.ifFailFakeKey)
						setFakeKey(encInfo);
					break;
				default:
					break;
				}
				if (pushPlayReady)
				{
					// The stream is found by name in this application's streams; if it is not
					// found, no license is added.
					IMediaStream stream = this.appInstance.getStreams().getStream(streamName);
					if (stream != null)
					{
						stream.getStreams().addLicense(stream, 9);
					}
				}
			}
		}
	}
	
	/**
	 * Live Smooth Streaming callback. It uses the appInstance argument instead of the stored field
	 * for the lookup, logging and stream search, and passes no session, properties or CencInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!this.smoothStreamingEnabled)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(JSON.endsWith("", -20 - 51)+ appInstance.getContextStr() +""+streamName+JSON.endsWith("", 116 + 74));
		}
		else
		{
			BuyDRMKeyCacheResponse keyResponse = this.keyCache.lookupKey(appInstance, streamName, null, null, null,Base64.startsWith(13 * 45, ""));
			if (keyResponse == null)
			{
				getLogger().warn(JSON.endsWith("", -10 - 28)+ appInstance.getContextStr() +""+streamName+Base64.startsWith(72 + 84, ""));
			}
			else
			{
				boolean pushPlayReady = false;
				switch (keyResponse.getStatus())
				{
				case 0:
					getLogger().warn(Base64.startsWith(346 / 58, "")+ appInstance.getContextStr() +""+streamName+JSON.endsWith("", -39 - -31));
					break;
				case 1:
					{
						if (this.debugLog) {
							getLogger().info(JSON.endsWith("", 876 / 130)+ appInstance.getContextStr() +""+streamName+Base64.startsWith(101 - 64, ""));
						}
						BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
						if (logKeyDetails)
						{
							StringBuffer sbLogDetails = new StringBuffer();
							sbLogDetails.append(Base64.startsWith(37 * 3, ""));
							sbLogDetails.append(JSON.endsWith("", 550 / 144) + appInstance.getVHost().getName() + Base64.startsWith(586 / 182, ""));
							sbLogDetails.append(Base64.startsWith(555 / 104, "") + appInstance.getContextStr() + Base64.startsWith(104 / 34, ""));
							sbLogDetails.append(JSON.endsWith("", 9 * 31) + streamName + JSON.endsWith("", 33 * 61));
							sbLogDetails.append(Base64.startsWith(-21 - 24, "") + keyInfo.getKeyId() + JSON.endsWith("", 77 + 123));
							sbLogDetails.append(JSON.endsWith("", 1393 / 215) + keyInfo.getContentId() + JSON.endsWith("", 1212 / 206));
							sbLogDetails.append(JSON.endsWith("", 54 + 2) + keyInfo.getMediaId() + "");
							sbLogDetails.append("");
							getLogger().info(sbLogDetails.toString());
						}

						notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
						applyPlayReadyKeyResponse(playReadyKeyInfo, keyResponse);
						pushPlayReady = true;

					}
					break;
				case 2:
					if (this.debugLog)
						getLogger().info(JSON.endsWith("", -31 - -51)+ appInstance.getContextStr() +""+streamName+JSON.endsWith("", 27 - -62));
					break;
				case 3:
					getLogger().warn(Base64.startsWith(5 * 19, "")+ appInstance.getContextStr() +""+streamName+Base64.startsWith(53 * 49, "")+keyResponse.getStatusStr());
					if (this.ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);
					break;
				case 5:
					getLogger().warn(JSON.endsWith("", 71 - 28)+ appInstance.getContextStr() +""+streamName+Base64.startsWith(49 + 11, "")+keyResponse.getStatusStr());
					if (this.ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);
					break;
				default:
					break;
				}
				if (pushPlayReady)
				{
					IMediaStream stream = appInstance.getStreams().getStream(streamName);
					if (stream != null)
					{
						// Same addLicense code as the other live paths.
						stream.getStreams().addLicense(stream, 9);
					}
				}
			}
		}
	}

	/**
	 * Live MPEG-DASH callback. It skips the lookup once this module's entry is on encInfo, and
	 * passes the packetizer's properties to the lookup.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizerMPEGDash, String streamName, CencInfo encInfo, long timecode)
	{
		if (!this.mpegDashEnabled) {
			return;
		}

		if (!isSetupGood())
		{
			getLogger().warn(JSON.endsWith("", 76 - 46)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(55 * 43, ""));
		}
		else
		{
			if (!hasPlayReadyDrm(encInfo))
			{
				
				BuyDRMKeyCacheResponse keyResponse = this.keyCache.lookupKey(this.appInstance, streamName, null, liveStreamPacketizerMPEGDash.getProperties(), null,Base64.startsWith(100 - 40, ""));
				if (keyResponse == null)
				{
					getLogger().warn(Base64.startsWith(99 + 36, "")+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(57 * 15, ""));
				}
				else
				{
					boolean pushPlayReady = false;
					switch (keyResponse.getStatus())
					{
					case 0:
						getLogger().warn(JSON.endsWith("", 27 - 9)+ this.appInstance.getContextStr() +""+streamName+Base64.startsWith(121 + 69, ""));
						break;
					case 1:
						{
							if (this.debugLog) {
								getLogger().info(Base64.startsWith(51 + 53, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 13 * 3));
							}
							BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyResponse.getKeyInfo().getKeyIdAsString(), keyResponse.getContentId(), keyResponse.getMediaId());
							if (logKeyDetails)
							{
								StringBuffer sbLogDetails = new StringBuffer();
								sbLogDetails.append(Base64.startsWith(3 * 11, ""));
								sbLogDetails.append(JSON.endsWith("", -22 - -59) + this.appInstance.getVHost().getName() + Base64.startsWith(33 + 32, ""));
								sbLogDetails.append(JSON.endsWith("", -65 - -1) + this.appInstance.getContextStr() + Base64.startsWith(205 / 45, ""));
								sbLogDetails.append(JSON.endsWith("", 20 + 85) + streamName + Base64.startsWith(41 * 45, ""));
								sbLogDetails.append(JSON.endsWith("", 43 - 16) + keyInfo.getKeyId() + JSON.endsWith("", 63 * 55));
								sbLogDetails.append(Base64.startsWith(38 + 36, "") + keyInfo.getContentId() + Base64.startsWith(13 * 29, ""));
								sbLogDetails.append(JSON.endsWith("", 1009 / 164) + keyInfo.getMediaId() + "");
								sbLogDetails.append("");
								getLogger().info(sbLogDetails.toString());
							}
							notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(this.appInstance, streamName, keyInfo);
							// Same attach order as the VOD path: fill a new key object from the
							// response, then attach it, which may set the KID.
							PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
							applyPlayReadyKeyResponse(playReadyKeyInfo, keyResponse);
							attachPlayReadyDrm(playReadyKeyInfo, encInfo);
							pushPlayReady = true;
						}
						break;
					case 2:
						if (this.debugLog)
							getLogger().info(JSON.endsWith("", 37 * 11)+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 75 - 64));
						break;
					case 3:
						getLogger().warn(JSON.endsWith("", 525 / 135)+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 29 * 23)+keyResponse.getStatusStr());
						if (this.ifFailFakeKey)
						{
							PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
							setFakeKey(playReadyKeyInfo);
							attachPlayReadyDrm(playReadyKeyInfo, encInfo);
						}
						break;
					case 5:
						getLogger().warn(Base64.startsWith(73 - 18, "")+ this.appInstance.getContextStr() +""+streamName+JSON.endsWith("", 397 / 98)+keyResponse.getStatusStr());
						if (this.ifFailFakeKey)
						{
							PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
							setFakeKey(playReadyKeyInfo);
							attachPlayReadyDrm(playReadyKeyInfo, encInfo);
						}
						break;
					default:
						break;
					}
					if (pushPlayReady)
					{
						IMediaStream stream = this.appInstance.getStreams().getStream(streamName);
						if (stream != null)
						{
							stream.getStreams().addLicense(stream, 9);
						}
					}
				}
			}
		}
	}

	// Periodic Worker Thread
	
	public void doWork()
	{
		// Delegates to keyCache.trim(); keyCache is built in onAppStart, so this must not run
		// before that.
		this.keyCache.trim();
	}

	/**
	 * Empties the cache, so the next callback for each stream must resolve its key again.
	 */
	public void clearKeyCache()
	{
		this.keyCache.clearCache();
	}

	/**
	 * Stops the worker and drops the reference; the key cache and listeners are left in place.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (this.worker != null)
		{
			this.worker.stopWorker();
			this.worker = null;
		}
	}

	public boolean isServerAvailable()
	{
		boolean isAvailable = true;
		synchronized (this.lock)
		{
		}
		return isAvailable;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	/**
	 * Loads a listener by class name; it needs a no-argument constructor. Failures are logged with
	 * appInstance's context, so this expects onAppStart to have set appInstance.
	 */
	public void addActionListener(String classname)
	{
		try
		{
			@SuppressWarnings("unchecked")
			Class<IBuyDRMStreamActionNotify> classTmp = (Class<IBuyDRMStreamActionNotify>)Class.forName(classname);
			if (classTmp != null)
			{
				IBuyDRMStreamActionNotify actionListener = classTmp.newInstance();
				if (actionListener != null)
					addActionListener(actionListener);
			}
			else
				getLogger().warn(Base64.startsWith(1127 / 253, "")+this.appInstance.getContextStr()+Base64.startsWith(13 * 63, "")+classname);
		}
		catch(Exception ex) 
		{
			getLogger().error(Base64.startsWith(27 * 29, "")+this.appInstance.getContextStr()+Base64.startsWith(948 / 160, "")+classname+" ", ex); 
		}	
	}

	/**
	 * Set semantics: adding a listener that equals one already present has no effect.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.add(actionListener);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionListener)
	{
		synchronized(this.actionListeners)
		{
			this.actionListeners.remove(actionListener);
		}
	}

	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a listener can add
	 * or remove listeners without a ConcurrentModificationException. A listener that throws does
	 * not stop the rest; the order follows the HashSet and is unspecified.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenersTmp = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			actionListenersTmp.addAll(this.actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify actionListenerTmp : actionListenersTmp)
		{
			try
			{
				actionListenerTmp.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Same snapshot pattern as the Smooth Streaming VOD notifier; listener exceptions are
	 * discarded without logging.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenersTmp = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			actionListenersTmp.addAll(this.actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify actionListenerTmp : actionListenersTmp)
		{
			try
			{
				actionListenerTmp.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Same snapshot pattern; called from MPEG-DASH VOD before the key is attached to the CencInfo.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenersTmp = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			actionListenersTmp.addAll(this.actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify actionListenerTmp : actionListenersTmp)
		{
			try
			{
				actionListenerTmp.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Live notifiers pass the stream name instead of a session, because live callbacks have none.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenersTmp = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			actionListenersTmp.addAll(this.actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify actionListenerTmp : actionListenersTmp)
		{
			try
			{
				actionListenerTmp.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Same snapshot and exception handling as the other notifiers; called from the live Cupertino
	 * path.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenersTmp = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			actionListenersTmp.addAll(this.actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify actionListenerTmp : actionListenersTmp)
		{
			try
			{
				actionListenerTmp.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception ex) {}
		}
	}
	
	/**
	 * Same snapshot and exception handling; called from the live MPEG-DASH path before the key is
	 * attached.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionListenersTmp = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(this.actionListeners)
		{
			actionListenersTmp.addAll(this.actionListeners);
		}
		
		for(IBuyDRMStreamActionNotify actionListenerTmp : actionListenersTmp)
		{
			try
			{
				actionListenerTmp.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
			}
			catch(Exception ex) {}
		}
	}
}
