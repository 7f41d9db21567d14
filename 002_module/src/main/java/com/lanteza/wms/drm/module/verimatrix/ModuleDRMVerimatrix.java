/*
 * Supplies content keys and license URLs for encrypted Cupertino, MPEG-DASH and Smooth Streaming
 * output through callbacks the streaming adapters make per stream or chunk. onAppStart loads
 * settings, builds the stream-to-resource mapper and the per-protocol VerimatrixPreFetchRunner
 * caches, and starts a pinger thread; onAppStop deactivates the caches and stops the pinger. Each
 * callback maps the stream name to a VerimatrixResourceToStream through streamToResource, which
 * also fills defaults and chunks-per-key. It then works out a key position and reads the key
 * through the matching cache, queuing the next position ahead when rotation is on. Per-stream
 * progress lives in a VerimatrixSession kept in the index or packetizer properties, and
 * server-availability flags and delivery markers are guarded by lock.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Extends ModuleBase so the application instance drives onAppStart, onAppStop and the onHTTP*
 * callbacks. Most configuration fields are overwritten in loadProperties, so their initial values
 * only matter when the matching property is absent.
 */
public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * Per-stream key state shared across chunk callbacks. needsNewKey starts true so the first
	 * eligible chunk fetches a key, and it is set back to true after any failed fetch so a later
	 * chunk retries. keyServed records that a real key has gone out, which suppresses the fake-key
	 * fallback in the live and MPEG-DASH paths. licenseUrl is the base the Cupertino VOD path
	 * extends with stream, session and position.
	 */
	class VerimatrixSession
	{
		String licenseUrl = null;
		String sessionId = null;
		boolean needsNewKey = true;
		boolean keyServed = false;
	}

	/**
	 * Links a Cupertino VOD chunk's encryption info to the key it still needs. The 2/5 step
	 * attaches it with stream, session and position, and the 3/6 step reads it back to fetch
	 * exactly that key. keyDelivered is read and written under lock so the key is put in only once
	 * per encryption info.
	 */
	class VerimatrixKey
	{
		boolean keyDelivered = false;
		String streamName = null;
		long position = 0;
		String sessionId = null;
	}

	/**
	 * Fallback values used as initial field values; loadProperties keeps them whenever the
	 * corresponding property is missing.
	 */
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;

	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;

	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	/**
	 * Used by fillInResource when the mapper leaves positionCount negative; a count of 1 means
	 * every position computation ends at 0.
	 */
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	/**
	 * A rotate interval of 0 turns rotation off: positions then stay 0, chunks-per-key stay 0 and
	 * no next key is prefetched.
	 */
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;

	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;

	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";

	/**
	 * A pingInterval of 0 or less makes startPinger skip creating the pinger thread.
	 */
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;

	public static final String SESSIONPROPNAME = "";

	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";

	public static final String VTYPE_VOD = "";

	/**
	 * Lengths of the random fake keys and key IDs generated for each protocol.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;

    public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Private type codes read only by hasKeyServer and ping; the public methods compare against
	 * the VerimatrixResource.RESOURCE_TYPE_* constants instead.
	 */
	private static int cupertinoType = 1;
	private static int smoothType = 2;
	private static int mpegdashType = 3;

	/**
	 * While false, every Cupertino callback returns at once and leaves the chunk's encryption info
	 * untouched.
	 */
	protected boolean protectCupertinoStreaming = false;
	/**
	 * Stays null until configured; a null address makes hasKeyServer and isServerAvailable report
	 * false and keeps ping from probing this server.
	 */
	protected String cupertinoKeyServerIpAddress = null;
	protected int cupertinoKeyServerPort = 12684;
	/**
	 * Written by ping under lock and read by isServerAvailable; it starts true, so it reads as
	 * available before any ping result exists.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = Base64.startsWith(51 * 11, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String cupertinoLiveStreamPacketizer = Base64.startsWith(31 - 2, "");
	/**
	 * Replaced in loadProperties with the packetizer and adapter values; fillInResource divides
	 * the rotate interval by these to get chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;
	/**
	 * When set, a VOD key position comes from the numeric HTTP session id rather than the chunk
	 * number, and a new key is requested only while needsNewKey is set.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;

	protected boolean protectSmoothStreaming = false;
	protected String smoothKeyServerIpAddress = null;
	protected int smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.startsWith(17 * 53, "");
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

	protected boolean protectMPEGDashStreaming = false;
	protected String mpegdashKeyServerIpAddress = null;
	protected int mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = JSON.endsWith("", 633 / 173);
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;
	protected String mpegdashLiveStreamPacketizer = Base64.startsWith(31 * 41, "");
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;
	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	/**
	 * Key of the VCAS entry in the CencInfo DRM map; loadProperties builds it from vcasSystemId,
	 * and fillCencKeyInfo checks it so the entry is added at most once.
	 */
	protected String mpegdashDRMhashKey = null;

	protected String vcasSystemId = Base64.startsWith(-16 - -55, "");

	protected String streamToResourceMapperPath = JSON.endsWith("", 49 - 36);

	/**
	 * Guards the availability flags, the address checks, and VerimatrixKey.keyDelivered together
	 * with the encryption-info writes made alongside it.
	 */
	protected Object lock = new Object();

	protected IApplicationInstance appInstance = null;

	/**
	 * One cache per protocol so keys of different types never share entries; each is initialised
	 * in loadProperties only when its protocol is protected, but all three are deactivated in
	 * onAppStop.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertino = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheSmooth = new VerimatrixPreFetchRunner();

	/**
	 * Set in loadProperties, from a configured class or the default path-based mapper;
	 * streamToResource dereferences it, so loadProperties must run before any callback.
	 */
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * Created as a SecureRandom by loadProperties; every fake-key path synchronizes on it, so it
	 * must exist before a fake key is generated.
	 */
	protected Random rnd = null;
	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;

	protected VerimatrixPinger pinger = null;

	protected boolean debugLog = false;
	/**
	 * Copied into the static VerimatrixUtils flag only when true, so a false value never resets
	 * that static flag.
	 */
	protected boolean useBackdoorURL = false;

	/**
	 * Checks values from MediaStreamBase.sinfo before the module can exist: the stored BigInteger
	 * is turned into bytes and passed with the stored string k to RTMPRequestAdapter.fS, and the
	 * returned text d must contain two composed substrings. If either is missing, or any step
	 * throws (absent entry, wrong type, null), construction fails with a LicensingException, so no
	 * instance is created.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
        try
        {
            String k = (String)MediaStreamBase.sinfo.get("");
            byte[] serial = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
            String d = RTMPRequestAdapter.fS(serial, k);
            // Each test joins a further sinfo value with text from RTMPRequestAdapter.fN and
            // ModuleConnect.getN; indexOf below 0 means that text is absent from d.
            if (d.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.startsWith(59 * 37, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            if (d.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 185 / 35)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
        catch (Exception e)
        {
            // The catch also takes the LicensingException thrown above, so every failure leaves
            // through this one throw with the same message.
            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
        }
	}

	/**
	 * Order matters: appInstance must be stored before loadProperties reads its properties and
	 * vhost, and the pinger starts only after pingInterval and the key server settings are loaded.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.startsWith(-64 - -20, "") + appInstance.getContextStr() + "");

		this.appInstance = appInstance;

		loadProperties();
		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
        getLogger().info(Base64.startsWith(55 * 15, "") + appInstance.getContextStr() + "");

		// All three caches are deactivated regardless of which protocols were protected, then the
		// pinger is stopped.
		preFetchCacheCupertino.deactivate();
		preFetchCacheMPEGDash.deactivate();
		preFetchCacheSmooth.deactivate();

		stopPinger();
	}

	/**
	 * Handles Cupertino VOD encryption for one chunk, using chunkDuration as a step selector: 1
	 * and 4 resolve the license base URL, 2 and 5 decide whether the chunk starts a new key and
	 * attach its URL and a VerimatrixKey, and 3 and 6 fetch that key and put its bytes into
	 * cupertinoEncInfo. Any other value does nothing. The steps share state through the
	 * VerimatrixSession in the index properties and the VerimatrixKey in the encryption info
	 * properties.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoEncInfo, long chunk, int chunkDuration)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.startsWith(61 * 57, "") + appInstance.getContextStr() + "" + index.getStreamName() + "" + chunk + Base64.startsWith(93 + 71, ""));
			return;
		}

		// The session is looked up in the index properties; when absent, a new one is created and
		// stored there, and a license entry is added for the stream with 7 as the second argument.
		VerimatrixSession verimatrixSession = (VerimatrixSession)index.getProperties().get(Base64.startsWith(452 / 108, ""));
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = JSON.endsWith("", 708 / 124);
			index.getProperties().put(Base64.startsWith(762 / 187, ""), verimatrixSession);

			IMediaStream stream = httpCupertinoSession.getStream();
			// Without a stream the addLicense call is skipped, but the session state is still
			// created and stored.
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		// Resolved on every call; the mapper result is completed by fillInResource, and null means
		// the stream has no mapping, which each step handles on its own.
		VerimatrixResourceToStream resourceToStream = streamToResource(index.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		String streamName = httpCupertinoSession.getStreamName();

		switch (chunkDuration)
		{
			case 1:
			case 4:
				if (resourceToStream == null)
				{
					getLogger().warn(JSON.endsWith("", -39 - -34) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(3 * 31, "") + streamToResourceMapperPath);
					break;
				}

				// With call-create on, the other positions are queued for prefetch before position
				// 0 is fetched directly just below.
				if (cupertinoCallCreate)
				{
					if (debugLog)
						getLogger().info(JSON.endsWith("", 35 * 31) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(-46 - -43, "") + resourceToStream.streamName + JSON.endsWith("", 304 / 76) + resourceToStream.positionCount + JSON.endsWith("", 51 * 23) + verimatrixSession.sessionId);
					createKey(resourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				}

				// The license base URL comes from position 0 only; a null result leaves licenseUrl
				// null, so the 2/5 step then warns and may fall back to a fake key.
				int position = 0;
				VerimatrixResource verimatrixResource = getKey(resourceToStream.streamName, position, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				if (verimatrixResource != null)
				{
					verimatrixSession.licenseUrl = verimatrixResource.locationBase;

					getLogger().info(Base64.startsWith(25 * 31, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -19 - 30) + verimatrixResource.locationBase);
				}
				else
				{
					getLogger().warn(JSON.endsWith("", 61 * 29) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 1001 / 191) + position + Base64.startsWith(21 * 21, ""));
				}
				break;
			case 2:
			case 5:
				// Needs both a mapping and the license URL from the 1/4 step; otherwise the chunk
				// gets no key URL unless fake keys are enabled.
				if (resourceToStream != null && verimatrixSession.licenseUrl != null)
				{
					boolean needsKey = false;

					long needsKeyPosition = 0;

					if (cupertinoVodPerSessionKeys)
					{
						needsKey = verimatrixSession.needsNewKey;
					}
					else
					{
						// With rotation, a chunk needs a key when it opens a new block of
						// vodChunksPerKey chunks or when an earlier failure left needsNewKey set;
						// without rotation only needsNewKey decides, so one key serves the whole
						// index. Example: vodChunksPerKey 6 marks chunks 1, 7 and 13, where (chunk
						// - 1) % 6 == 0.
						if (resourceToStream.keyRotateInterval > 0)
						{
							if (((chunk - 1) % resourceToStream.vodChunksPerKey) == 0)
								needsKey = true;
							else if (verimatrixSession.needsNewKey)
								needsKey = true;
						}
						else
						{
							needsKey = verimatrixSession.needsNewKey;
						}
					}

					if (needsKey)
					{
						if (cupertinoVodPerSessionKeys)
						{
							int sessionIdNum = 0;
							try
							{
								// A non-numeric session id leaves sessionIdNum at 0 and so
								// position 0. Example: session id 17 with positionCount 4 gives
								// position 1.
								sessionIdNum = Integer.parseInt(httpCupertinoSession.getSessionId());
							}
							catch (Exception e)
							{
							}
							// per-session keys: the position is derived from the session id
							needsKeyPosition = sessionIdNum % resourceToStream.positionCount;
						}
						else
						{
							// Example: vodChunksPerKey 6, positionCount 3 and chunk 13 give ((13 -
							// 1) / 6) % 3 = 2, and chunk 19 wraps to 0. Without rotation the
							// position stays 0. The modulo requires positionCount of at least 1.
							if (resourceToStream.keyRotateInterval > 0)
								needsKeyPosition = (((chunk - 1) / resourceToStream.vodChunksPerKey) % resourceToStream.positionCount);
						}

						// A new 16-byte array is set for now; the 3/6 step replaces it with the
						// fetched key bytes.
						byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
						// The key URL is the session's license base followed by the mapped stream
						// name, session id and position, each preceded by a fixed literal.
						String encUrl = verimatrixSession.licenseUrl + JSON.endsWith("", -12 - -2) + resourceToStream.streamName + Base64.startsWith(51 * 31, "") + verimatrixSession.sessionId + JSON.endsWith("", -24 - -3) + needsKeyPosition;

						// Records exactly which key this URL names, so the 3/6 step fetches the
						// same stream, session and position even if session state changes in
						// between.
						VerimatrixKey verimatrixKey = new VerimatrixKey();
						verimatrixKey.keyDelivered = false;
						verimatrixKey.streamName = resourceToStream.streamName;
						verimatrixKey.sessionId = verimatrixSession.sessionId;
						verimatrixKey.position = needsKeyPosition;

						cupertinoEncInfo.setEncUrl(encUrl);
						cupertinoEncInfo.setEncKeyBytes(encKey);
						cupertinoEncInfo.getProperties().setProperty(JSON.endsWith("", 106 - 98), verimatrixKey);

						// Clearing needsNewKey lets the remaining chunks of the block skip key
						// work until the next block boundary.
						verimatrixSession.needsNewKey = false;
						verimatrixSession.keyServed = true;

						if (debugLog)
							getLogger().info(Base64.startsWith(53 * 27, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 602 / 126) + resourceToStream.streamName + JSON.endsWith("", 11 + 119) + needsKeyPosition + Base64.startsWith(1423 / 208, "") + encUrl);
					}
				}
				else
				{
					getLogger().warn(Base64.startsWith(43 * 55, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 47 + 8) + streamToResourceMapperPath);

					// The fake key is random and paired with the configured fail URL; no
					// VerimatrixKey is attached, so the 3/6 step leaves this chunk alone.
					if (cupertinoIfFailFakeKey)
					{
						byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
						synchronized (rnd)
						{
							rnd.nextBytes(encKey);
						}
						cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(encKey);

						getLogger().warn(Base64.startsWith(874 / 184, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(53 * 13, "") + cupertinoFailLicenseURL);
					}
				}
				break;
			case 3:
			case 6:
				if (resourceToStream != null)
				{
					// Only chunks that received a VerimatrixKey in the 2/5 step are handled here;
					// others keep their encryption info as it is.
					VerimatrixKey verimatrixKey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(JSON.endsWith("", 19 * 11));
					if (verimatrixKey != null)
					{
						boolean needsKey = false;
						// Reading keyDelivered under lock keeps a key that was already put in from
						// being fetched again for the same encryption info.
						synchronized (lock)
						{
							needsKey = verimatrixKey.keyDelivered ? false : true;
						}

						if (needsKey)
						{
							boolean keyValid = false;
							// Fetches by the stream, position and session stored in the
							// VerimatrixKey, not by the current request's values.
							VerimatrixResource key = getKey(verimatrixKey.streamName, verimatrixKey.position, verimatrixKey.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

							if (key == null)
							{
								getLogger().warn(Base64.startsWith(-60 - 57, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 98 + 25) + verimatrixKey.position + Base64.startsWith(58 + 43, ""));
							}
							else if (key.key == null)
							{
								getLogger().warn(JSON.endsWith("", -22 - 51) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(27 * 23, "") + verimatrixKey.position + JSON.endsWith("", 1528 / 234));
							}
							else
							{
								// Key bytes and the delivered flag change together under lock, so
								// a reader that sees keyDelivered true also sees the key set.
								synchronized (lock)
								{
									cupertinoEncInfo.setEncKeyBytes(key.key);
									verimatrixKey.keyDelivered = true;
								}

								keyValid = true;

								if (debugLog)
									getLogger().info(JSON.endsWith("", 58 + 74) + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", -52 - 54) + verimatrixKey.streamName + JSON.endsWith("", 53 + 35) + verimatrixKey.position + Base64.startsWith(106 + 2, "") + BufferUtils.encodeHexString(key.key));

								// With rotation the next position is queued ahead, wrapping after
								// the last; e.g. position 2 with positionCount 3 queues position
								// 0.
								if (resourceToStream.keyRotateInterval > 0)
								{
									long nextPosition = (verimatrixKey.position + 1) % resourceToStream.positionCount;
									preFetchKey(resourceToStream.streamName, nextPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								}
							}

							// With fake keys on, a failed fetch replaces both URL and key and
							// marks the key delivered, so no further retry happens for this
							// encryption info; with fake keys off, keyDelivered stays false and
							// the next 3/6 call for it tries again.
							if (!keyValid && cupertinoIfFailFakeKey)
							{
								byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
								synchronized (rnd)
								{
									rnd.nextBytes(encKey);
								}

								synchronized (lock)
								{
									cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
									cupertinoEncInfo.setEncKeyBytes(encKey);
									verimatrixKey.keyDelivered = true;
								}
								getLogger().warn(JSON.endsWith("", 82 - 55) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(3 * 59, "") + cupertinoFailLicenseURL);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Handles Cupertino live encryption per chunk with chunkDuration as a step selector: 1 and 4
	 * only run call-create, and 3 and 6 fetch the key and write URL and bytes straight into the
	 * encryption info. Other values, including 2 and 5, do nothing. Session state is kept in the
	 * packetizer properties and shared by every call for that packetizer.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunk, int chunkDuration)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.startsWith(57 - 10, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 11 + 77));
			return;
		}

		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.startsWith(63 * 11, ""));
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = JSON.endsWith("", 72 + 16);
			liveStreamPacketizer.getProperties().put(Base64.startsWith(21 + 121, ""), verimatrixSession);

			// The license entry is added against the packetizer with 6 as the second argument,
			// once when the session is created.
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		switch (chunkDuration)
		{
			case 1:
			case 4:
				if (resourceToStream == null)
				{
					getLogger().warn(Base64.startsWith(1433 / 246, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 67 + 55) + streamToResourceMapperPath);
					break;
				}

				if (cupertinoCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.startsWith(3 + 76, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(702 / 125, "") + resourceToStream.streamName + Base64.startsWith(29 * 45, "") + resourceToStream.positionCount + JSON.endsWith("", 19 * 21) + verimatrixSession.sessionId);
					createKey(resourceToStream, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
				}
				break;
			case 3:
			case 6:
				boolean needsKey = false;
				boolean keyValid = false;
				long needsKeyPosition = 0;
				if (resourceToStream != null)
				{
					// Blocks here are counted with liveChunksPerKey. Example: interval 30000 with
					// a live target of 10000 gives 3, so chunks 1, 4 and 7 need keys, and with
					// positionCount 2 they get positions 0, 1 and 0.
					if (resourceToStream.keyRotateInterval > 0)
					{
						if (((chunk - 1) % resourceToStream.liveChunksPerKey) == 0)
							needsKey = true;
						else if (verimatrixSession.needsNewKey)
							needsKey = true;
					}
					else
					{
						needsKey = verimatrixSession.needsNewKey;
					}

					if (needsKey)
					{
						if (resourceToStream.keyRotateInterval > 0)
							needsKeyPosition = (((chunk - 1) / resourceToStream.liveChunksPerKey) % resourceToStream.positionCount);

						VerimatrixResource verimatrixResource = getKey(resourceToStream.streamName, needsKeyPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

						// A missing resource, or one lacking location or key, sets needsNewKey so
						// the very next chunk retries even inside a block.
						if (verimatrixResource == null)
						{
							getLogger().warn(Base64.startsWith(47 + 89, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(-58 - -3, "") + needsKeyPosition + Base64.startsWith(589 / 91, ""));
							verimatrixSession.needsNewKey = true;
						}
						else if (verimatrixResource.location == null || verimatrixResource.key == null)
						{
							getLogger().warn(JSON.endsWith("", 876 / 147) + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 789 / 227) + needsKeyPosition + Base64.startsWith(1358 / 209, "") + verimatrixResource.location + "" + verimatrixResource.key);
							verimatrixSession.needsNewKey = true;
						}
						else
						{
							cupertinoEncInfo.setEncUrl(verimatrixResource.location);
							cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
							verimatrixSession.needsNewKey = false;
							verimatrixSession.keyServed = true;
							keyValid = true;

							if (resourceToStream.keyRotateInterval > 0)
							{
								long nextPosition = (needsKeyPosition + 1) % resourceToStream.positionCount;
								preFetchKey(resourceToStream.streamName, nextPosition, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							}

							if (debugLog)
								getLogger().info(Base64.startsWith(670 / 125, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 568 / 170) + resourceToStream.streamName + JSON.endsWith("", 4 + 34) + needsKeyPosition + Base64.startsWith(49 * 55, "") + verimatrixResource.location + JSON.endsWith("", -27 - -40) + BufferUtils.encodeHexString(verimatrixResource.key));
						}
					}
				}

				// Fake keys are used only until a real key has been served for this packetizer;
				// after that a failed fetch leaves the encryption info as it came in.
				if (!keyValid && !verimatrixSession.keyServed && cupertinoIfFailFakeKey)
				{
					byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(encKey);
					}

					cupertinoEncInfo.setEncUrl(cupertinoFailLicenseURL);
					cupertinoEncInfo.setEncKeyBytes(encKey);
					getLogger().warn(Base64.startsWith(56 - 33, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 47 * 19) + cupertinoFailLicenseURL);
				}
				break;
		}
	}

	/**
	 * Adds a VCAS DRM entry with system id and location unless one under mpegdashDRMhashKey is
	 * already present, then writes algorithm, key and KID when the key is fake, no KID is set yet,
	 * or count is above 1. Example: count 1 with a KID already present leaves the existing key and
	 * KID untouched. Count above 1 also sets key rotation type 3.
	 */
	private final void fillCencKeyInfo(long count, VerimatrixResource verimatrixResource, CencInfo cencInfo, boolean isFake)
	{
		boolean insertDRM = true;

		// The raw Set cast lets the DRM map keys be iterated as strings; an entry already present
		// keeps its first URL, which this method never updates.
		for (String drmId : (Set<String>)(Set)cencInfo.getDRMs().keySet())
		{
			if (drmId.equals(mpegdashDRMhashKey))
			{
				insertDRM = false;
				break;
			}
		}

		if (insertDRM)
		{
			CencDRMInfoVCAS vcasDRM = new CencDRMInfoVCAS();
			vcasDRM.setSystemId(vcasSystemId);
			vcasDRM.setURL(verimatrixResource.location);
			cencInfo.addDRM(mpegdashDRMhashKey, vcasDRM);
		}

		if (isFake || (cencInfo.getKID() == null || count > 1))
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(verimatrixResource.key);
			cencInfo.setKID(verimatrixResource.keyId);

			if (count > 1)
				cencInfo.setKeyRotationType(3);
		}
	}

	/**
	 * Null bytes give an empty result, and any length other than 16 bytes is returned as unsplit
	 * upper-case hex; 16 bytes give 32 hex characters, which are regrouped.
	 */
	private final String toKeyIdString(byte[] keyIdBytes)
	{
		String keyIdStr = (keyIdBytes == null) ? "" : BufferUtils.encodeHexString(keyIdBytes).toUpperCase(); // upper-case hex key ID
		if (keyIdStr.length() == 32) // 16-byte key ID: split into 8-4-4-4-12 groups
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		return keyIdStr;
	}

	/**
	 * Handles MPEG-DASH VOD encryption for one chunk in a single pass. The call that creates the
	 * index's session may queue prefetches and then fetches the first key; later calls fetch when
	 * a new key block starts or a retry is pending. Keys reach cencInfo through fillCencKeyInfo.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpMPEGDashSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunk)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.endsWith("", 16 - 48) + appInstance.getContextStr() + "" + index.getStreamName() + "" + chunk + Base64.startsWith(946 / 153, ""));
			return;
		}

		VerimatrixSession verimatrixSession = (VerimatrixSession)index.getProperties().get(Base64.startsWith(15 - -29, ""));
		// Marks the call that created the session; it forces chunk to 1 and skips the fake-key
		// fallback at the end.
		boolean isCreateKey = false;
		if (verimatrixSession == null)
		{
			isCreateKey = true;

			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.startsWith(41 * 27, "");
			index.getProperties().put(JSON.endsWith("", 57 * 53), verimatrixSession);

			IMediaStream stream = httpMPEGDashSession.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		String streamName = httpMPEGDashSession.getStreamName();

		VerimatrixResourceToStream vrts = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		boolean keyValid = false;

		if (isCreateKey)
		{
			// Forcing chunk 1 means that, outside per-session mode, the first key fetched is
			// position 0 whichever chunk arrived first, since (1 - 1) % n == 0 and needsNewKey
			// starts true.
			chunk = 1;
			if (vrts != null)
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(JSON.endsWith("", 55 * 31) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(62 - -43, "") + vrts.streamName + Base64.startsWith(889 / 181, "") + vrts.positionCount + JSON.endsWith("", 61 * 37) + verimatrixSession.sessionId);
					createKey(vrts, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
			{
				getLogger().warn(JSON.endsWith("", 33 * 55) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", -23 - 6) + streamToResourceMapperPath);
			}
		}

		if (vrts != null)
		{
			boolean needsKey = false;

			long needsKeyPosition = 0;

			if (mpegdashVodPerSessionKeys)
			{
				needsKey = verimatrixSession.needsNewKey;
			}
			else
			{
				if (vrts.keyRotateInterval > 0)
				{
					if (((chunk - 1) % vrts.vodChunksPerKey) == 0)
						needsKey = true;
					else if (verimatrixSession.needsNewKey)
						needsKey = true;
				}
				else
				{
					needsKey = verimatrixSession.needsNewKey;
				}
			}

			if (needsKey)
			{

				if (mpegdashVodPerSessionKeys)
				{
					int sessionIdNum = 0;
					try
					{
						sessionIdNum = Integer.parseInt(httpMPEGDashSession.getSessionId());
					}
					catch (Exception e)
					{
					}
					// per-session keys: the position is derived from the session id
					needsKeyPosition = sessionIdNum % vrts.positionCount;
				}
				else
				{
					if (vrts.keyRotateInterval > 0)
						needsKeyPosition = (((chunk - 1) / vrts.vodChunksPerKey) % vrts.positionCount);
				}

				// positions holds the configured position values and keyIds the matching key IDs
				// by the same index. An index past the end logs a warning and leaves needsNewKey
				// set; e.g. size 2 and index 2 fail because 2 < 3.
				if (vrts.positions.size() < (needsKeyPosition + 1))
				{
					getLogger().warn(JSON.endsWith("", 11 + 27) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(122 - 41, "") + needsKeyPosition + "");
					verimatrixSession.needsNewKey = true;
				}
				else
				{
					// Passes the position value stored at that index, not the index itself.
					VerimatrixResource key = getKey(vrts.streamName, vrts.positions.get((int)needsKeyPosition), verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

					if (key == null)
					{
						getLogger().warn(Base64.startsWith(13 - -37, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(5 + 94, "") + needsKeyPosition + JSON.endsWith("", 49 * 29));
						verimatrixSession.needsNewKey = true;
					}
					else if (key.location != null && key.key != null)
					{
						// The base URL is stored on every success but logged only on the creating
						// call.
						verimatrixSession.licenseUrl = key.locationBase;
						if (isCreateKey)
							getLogger().info(Base64.startsWith(122 - 41, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(557 / 136, "") + key.locationBase);

						// The mapping's key ID replaces whatever the fetched resource carried,
						// keeping KID and position aligned by index.
						key.keyId = vrts.keyIds.get((int)needsKeyPosition);

						// positionCount is passed as count, so with more than one position every
						// key is written with the rotation type set.
						fillCencKeyInfo(vrts.positionCount, key, cencInfo, false);

						verimatrixSession.needsNewKey = false;
						verimatrixSession.keyServed = true;
						keyValid = true;

						if (debugLog)
							getLogger().info(JSON.endsWith("", 3 * 25) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(55 * 29, "") + vrts.streamName + Base64.startsWith(11 * 9, "") + needsKeyPosition + Base64.startsWith(-31 - -5, "") + key.location + JSON.endsWith("", -43 - 57) + BufferUtils.encodeHexString(key.key));

						if (vrts.keyRotateInterval > 0)
						{
							long nextPosition = (needsKeyPosition + 1) % vrts.positionCount;
							preFetchKey(vrts.streamName, vrts.positions.get((int)nextPosition), verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
					else
					{
						getLogger().warn(Base64.startsWith(-10 - -37, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 45 * 49) + needsKeyPosition + Base64.startsWith(39 * 19, "") + key.location + "" + key.key);
						verimatrixSession.needsNewKey = true;
					}
				}
			}
		}

		// A fake key needs fake-key mode, a non-creating call and no real key served yet on this
		// index; both key and KID are random, and the KID is formatted by toKeyIdString.
		if (!isCreateKey && !keyValid && !verimatrixSession.keyServed && mpegdashIfFailFakeKey)
		{
			byte[] encKey = new byte[MPEGDASH_KEYLENGTH];
			byte[] kid = new byte[MPEGDASH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(encKey);
				rnd.nextBytes(kid);
			}

			VerimatrixResource verimatrixResource = new VerimatrixResource();
			verimatrixResource.location = mpegdashFailLicenseURL;
			verimatrixResource.key = encKey;
			String kidStr = toKeyIdString(kid);
			verimatrixResource.keyId = kidStr;

			// isFake true forces the key and KID into cencInfo even when a KID is already present.
			fillCencKeyInfo(1, verimatrixResource, cencInfo, true);

			getLogger().warn(JSON.endsWith("", 28 - 7) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(87 + 81, "") + mpegdashFailLicenseURL + JSON.endsWith("", 11 + 124) + kidStr);
		}
	}

	/**
	 * Live counterpart of the MPEG-DASH VOD handler: state sits in the packetizer properties,
	 * blocks are counted with liveChunksPerKey, and there is no per-session-key mode.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunk)
	{
		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.endsWith("", 858 / 233) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(-30 - 37, ""));
			return;
		}

		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(JSON.endsWith("", 17 * 9));
		boolean isCreateKey = false;
		if (verimatrixSession == null)
		{
			isCreateKey = true;
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.startsWith(49 * 43, "");
			liveStreamPacketizer.getProperties().put(JSON.endsWith("", 746 / 194), verimatrixSession);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream vrts = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

		boolean keyValid = false;

		if (isCreateKey)
		{
			// As in the VOD handler, the creating call is treated as chunk 1, so it asks for
			// position 0.
			chunk = 1;
			if (vrts != null)
			{
				if (mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.startsWith(47 * 37, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(25 * 25, "") + vrts.streamName + Base64.startsWith(630 / 183, "") + vrts.positionCount + JSON.endsWith("", 41 * 33) + verimatrixSession.sessionId);
					createKey(vrts, verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
			{
				getLogger().warn(JSON.endsWith("", 9 * 19) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(-27 + 98, "") + streamToResourceMapperPath);
			}
		}

		if (vrts != null)
		{
			boolean needsKey = false;
			// Example: liveChunksPerKey 3 and positionCount 2 make chunks 1, 4 and 7 start blocks
			// with positions 0, 1 and 0.
			if (vrts.keyRotateInterval > 0)
			{
				if (((chunk - 1) % vrts.liveChunksPerKey) == 0)
					needsKey = true;
				else if (verimatrixSession.needsNewKey)
					needsKey = true;
			}
			else
			{
				needsKey = verimatrixSession.needsNewKey;
			}

			if (needsKey)
			{
				long needsKeyPosition = 0;
				if (vrts.keyRotateInterval > 0)
					needsKeyPosition = ((chunk - 1) / vrts.liveChunksPerKey) % vrts.positionCount;

				// An index beyond the positions list leaves needsNewKey set so the next chunk
				// retries.
				if (vrts.positions.size() < (needsKeyPosition + 1))
				{
					getLogger().warn(Base64.startsWith(31 * 35, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 40 - -11) + needsKeyPosition + "");
					verimatrixSession.needsNewKey = true;
				}
				else
				{
					VerimatrixResource key = getKey(vrts.streamName, vrts.positions.get((int)needsKeyPosition), verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);

					if (key == null)
					{
						getLogger().warn(Base64.startsWith(25 * 51, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 564 / 109) + needsKeyPosition + Base64.startsWith(41 * 41, ""));
						verimatrixSession.needsNewKey = true;
					}
					else if (key.location != null && key.key != null)
					{
						verimatrixSession.licenseUrl = key.locationBase;
						if (isCreateKey)
							getLogger().info(JSON.endsWith("", 13 * 55) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(4 - 51, "") + key.locationBase);

						key.keyId = vrts.keyIds.get((int)needsKeyPosition);

						fillCencKeyInfo(vrts.positionCount, key, cencInfo, false);

						verimatrixSession.needsNewKey = false;
						verimatrixSession.keyServed = true;
						keyValid = true;

						if (debugLog)
							getLogger().info(Base64.startsWith(532 / 109, "") + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(-46 - -28, "") + vrts.streamName + JSON.endsWith("", 14 + 16) + needsKeyPosition + Base64.startsWith(58 - 13, "") + key.location + JSON.endsWith("", 5 + 34) + BufferUtils.encodeHexString(key.key));

						if (vrts.keyRotateInterval > 0)
						{
							long nextPosition = (needsKeyPosition + 1) % vrts.positionCount;
							preFetchKey(vrts.streamName, vrts.positions.get((int)nextPosition), verimatrixSession.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
					else
					{
						getLogger().warn(JSON.endsWith("", 5 - 42) + appInstance.getContextStr() + "" + streamName + "" + chunk + JSON.endsWith("", 640 / 163) + needsKeyPosition + Base64.startsWith(809 / 202, "") + key.location + "" + key.key);
						verimatrixSession.needsNewKey = true;
					}
				}
			}
		}

		// Same rule as the VOD handler: no fake key on the creating call or once a real key has
		// been served.
		if (!isCreateKey && !keyValid && !verimatrixSession.keyServed && mpegdashIfFailFakeKey)
		{
			byte[] encKey = new byte[MPEGDASH_KEYLENGTH];
			byte[] kid = new byte[MPEGDASH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(encKey);
				rnd.nextBytes(kid);
			}

			VerimatrixResource verimatrixResource = new VerimatrixResource();
			verimatrixResource.location = mpegdashFailLicenseURL;
			verimatrixResource.key = encKey;
			String kidStr = toKeyIdString(kid);
			verimatrixResource.keyId = kidStr;

			fillCencKeyInfo(1, verimatrixResource, cencInfo, true);

			getLogger().warn(JSON.endsWith("", 30 - 31) + appInstance.getContextStr() + "" + streamName + "" + chunk + Base64.startsWith(4 + 57, "") + mpegdashFailLicenseURL + JSON.endsWith("", 59 * 3) + kidStr);
		}
	}

	/**
	 * Only checks that an address is configured, not that the server answers; any type code other
	 * than the three private ones yields false.
	 */
	private final boolean hasKeyServer(int type)
	{
		synchronized (lock)
		{
			if (type == smoothType)
				return smoothKeyServerIpAddress != null;
			else if (type == cupertinoType)
				return cupertinoKeyServerIpAddress != null;
			else if (type == mpegdashType)
				return mpegdashKeyServerIpAddress != null;
			return false;
		}
	}

	/**
	 * Keyed by the VerimatrixResource type constants and also requires the availability flag,
	 * which is true before any ping and after each 2xx ping result.
	 */
	public boolean isServerAvailable(int type)
	{
		synchronized (lock)
		{
			if (type == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			else if (type == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			else if (type == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				return mpegdashKeyServerIpAddress != null && mpegdashKeyServerAvailable;
			return false;
		}
	}

	/**
	 * Reads settings in layers: shared properties set Cupertino and Smooth together and are copied
	 * to MPEG-DASH, then protocol-specific properties override them with the current value as
	 * default. Later reads therefore win, and reordering the blocks changes which property takes
	 * precedence.
	 */
	private final void loadProperties()
	{
		// Every fake-key path synchronizes on rnd, which is null until this line runs.
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();

		// The chained assignment sets both Cupertino and Smooth from one shared property,
		// defaulting to the current Cupertino value.
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.startsWith(23 * 3, ""), cupertinoKeyServerSecure);

		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(Base64.startsWith(-17 - -48, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(Base64.startsWith(202 / 54, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(Base64.startsWith(9 * 13, ""), cupertinoFailLicenseURL);

		// MPEG-DASH inherits the shared values here and keeps them unless its own properties below
		// override them.
		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;

		cupertinoCallCreate = props.getPropertyBoolean(Base64.startsWith(-47 - -11, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.startsWith(7 * 27, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 426 / 119), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.startsWith(738 / 157, ""), cupertinoVodPerSessionKeys);

		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.startsWith(17 * 33, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.startsWith(21 * 35, ""), cupertinoKeyServerPort);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.startsWith(33 * 55, ""), cupertinoLiveStreamPacketizer);

		// Address and port are read a second time under other keys with the first read as default,
		// so this later property wins when both are set.
		cupertinoKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 67 + 120), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(JSON.endsWith("", 109 + 16), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(JSON.endsWith("", 35 * 23), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(JSON.endsWith("", -5 - 22), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", 35 * 39), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(Base64.startsWith(-34 - 5, ""), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(JSON.endsWith("", 37 + 114), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.startsWith(92 + 56, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.startsWith(3 * 9, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", 120 - 68), cupertinoVodPerSessionKeys);

		mpegdashLiveStreamPacketizer = props.getPropertyStr(JSON.endsWith("", 100 - 18), mpegdashLiveStreamPacketizer);
		mpegdashKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", -63 - 47), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = props.getPropertyInt(Base64.startsWith(100 - 94, ""), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = props.getPropertyBoolean(JSON.endsWith("", 60 - 26), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = props.getPropertyInt(JSON.endsWith("", 49 * 13), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", 770 / 129), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = props.getPropertyStr(JSON.endsWith("", 995 / 183), mpegdashFailLicenseURL);
		mpegdashCallCreate = props.getPropertyBoolean(JSON.endsWith("", 313 / 51), mpegdashCallCreate);
		mpegdashKeyRotateInterval = props.getPropertyInt(JSON.endsWith("", 42 - 38), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = props.getPropertyInt(JSON.endsWith("", 69 + 84), mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys = props.getPropertyBoolean(JSON.endsWith("", 13 * 47), mpegdashVodPerSessionKeys);

		vcasSystemId = props.getPropertyStr(JSON.endsWith("", -54 - 20), vcasSystemId);
		// Built after vcasSystemId is read, so the DRM map key follows a configured system id.
		mpegdashDRMhashKey = JSON.endsWith("", 34 - 55) + vcasSystemId;

		smoothKeyServerIpAddress = props.getPropertyStr(JSON.endsWith("", 1565 / 237), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(Base64.startsWith(33 * 35, ""), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(JSON.endsWith("", 126 - 80), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(JSON.endsWith("", 49 * 63), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(JSON.endsWith("", 823 / 199), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(Base64.startsWith(35 - -5, ""), smoothFailLicenseURL);

		protectCupertinoStreaming = props.getPropertyBoolean(Base64.startsWith(96 - 14, ""), protectCupertinoStreaming);
		protectMPEGDashStreaming = props.getPropertyBoolean(JSON.endsWith("", 6 + 24), protectMPEGDashStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(Base64.startsWith(1305 / 244, ""), protectSmoothStreaming);
		debugLog = props.getPropertyBoolean(JSON.endsWith("", 53 - 22), debugLog);
		useBackdoorURL = props.getPropertyBoolean(JSON.endsWith("", 80 - 45), useBackdoorURL);
		pingTimeout = props.getPropertyInt(Base64.startsWith(847 / 148, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.startsWith(818 / 214, ""), pingInterval);

		// A missing key server address only logs a warning; the protocol stays protected.
		if (protectCupertinoStreaming)
		{
			if (cupertinoKeyServerIpAddress == null)
				getLogger().warn(JSON.endsWith("", 11 * 11) + appInstance.getContextStr() + JSON.endsWith("", 360 / 69));
		}

		if (protectMPEGDashStreaming)
		{
			if (mpegdashKeyServerIpAddress == null)
				getLogger().warn(JSON.endsWith("", 53 - 22) + appInstance.getContextStr() + Base64.startsWith(34 - -16, ""));
		}

		if (protectSmoothStreaming)
		{
			if (smoothKeyServerIpAddress == null)
				getLogger().warn(JSON.endsWith("", 43 * 15) + appInstance.getContextStr() + JSON.endsWith("", 92 + 73));
		}

		// Queried after the packetizer names are read, since the live lookup takes the configured
		// packetizer name.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);

		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// A configured class is loaded by reflection and must have a no-argument constructor and
		// implement IVerimatrixStreamToResourceMapper; any failure, including a failed cast, is
		// logged and the default mapper below is used.
		String streamToResourceMapperClassName = props.getPropertyStr(JSON.endsWith("", 100 - 9), null);
		if (streamToResourceMapperClassName != null)
		{
			try
			{
				Class streamToResourceMapperClass = Class.forName(streamToResourceMapperClassName);
				if (streamToResourceMapperClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)streamToResourceMapperClass.newInstance();
				else
					getLogger().warn(JSON.endsWith("", -40 - -14) + appInstance.getContextStr() + JSON.endsWith("", 15 * 9) + streamToResourceMapperClassName);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.endsWith("", 456 / 143) + appInstance.getContextStr() + Base64.startsWith(477 / 135, ""), e);
			}
		}

		// The default mapper reads from streamToResourceMapperPath after expansion with a map
		// holding the vhost name and home path and the application and instance names.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper mapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(Base64.startsWith(593 / 88, ""), streamToResourceMapperPath);

			Map<String, String> mapProps = new HashMap<String, String>();
			mapProps.put(JSON.endsWith("", 26 + 51), appInstance.getVHost().getName());
			mapProps.put(Base64.startsWith(21 + 112, ""), appInstance.getVHost().getHomePath());
			mapProps.put(Base64.startsWith(37 * 49, ""), appInstance.getApplication().getName());
			mapProps.put(Base64.startsWith(1034 / 200, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, mapProps);

			mapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = mapper;
		}

		// Trim timeout is 1.5 times the rotate interval in integer math; e.g. 60000 gives 90000
		// and an interval of 0 gives 0.
		if (protectCupertinoStreaming)
		{
			preFetchCacheCupertino.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheCupertino.setTrimTimeout(cupertinoKeyRotateInterval * 3 / 2);
		}

		if (protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheMPEGDash.setTrimTimeout(mpegdashKeyRotateInterval * 3 / 2);
		}

		// The Smooth cache gets no trim timeout, and ping never trims it.
		if (protectSmoothStreaming)
			preFetchCacheSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);

		// The mapper is initialised last, after its path has been set.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	/**
	 * Starts a daemon VerimatrixPinger given this module and the interval; with pingInterval 0 or
	 * less no pinger is created.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.endsWith("", 887 / 147));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	/**
	 * When no pinger was started this only clears the field.
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null;
	}

	/**
	 * For each protected protocol with an address, probes the key server and sets its availability
	 * flag from the response; an exception leaves the flag as it was. Smooth Streaming is not
	 * probed, so its flag keeps its initial true. Cache trimming runs after each probe, even when
	 * the probe failed.
	 */
	public void ping()
	{
		if (protectCupertinoStreaming)
		{
			if (hasKeyServer(cupertinoType))
			{
				try
				{
					VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
					synchronized (lock)
					{
						// Only 2xx codes count as available; e.g. 200 or 204 mark the server up,
						// 302 or 500 mark it down.
						cupertinoKeyServerAvailable = (verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					preFetchCacheCupertino.trim();
				}
				catch (Exception e)
				{
				}
			}
		}

		if (protectMPEGDashStreaming)
		{
			if (hasKeyServer(mpegdashType))
			{
				try
				{
					VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
					synchronized (lock)
					{
						mpegdashKeyServerAvailable = (verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300);
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					preFetchCacheMPEGDash.trim();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Queues prefetches and returns createResponse, which is still null; any exception is
	 * swallowed. Cupertino queues position numbers 1 to positionCount - 1, while position 0 is
	 * fetched directly by its callers; MPEG-DASH queues the stored values at indexes 0 to
	 * positionCount - 2. Example: positionCount 3 queues Cupertino 1 and 2, and MPEG-DASH
	 * positions.get(0) and get(1). A count of 1 or less queues nothing.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream stream, String sessionId, int resourceType)
	{
		VerimatrixKeyResponse createResponse = null;
		try
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			{
				if (stream.positionCount > 1)
					for (int i = 1; i < stream.positionCount; i++)
					{
						preFetchCacheCupertino.preFetchKey(stream.streamName, i, sessionId, resourceType);
					}
			}
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			{
				if (stream.positionCount > 1)
					for (int i = 0; i < stream.positionCount - 1; i++)
					{
						preFetchCacheMPEGDash.preFetchKey(stream.streamName, stream.positions.get(i), sessionId, resourceType);
					}
			}
		}
		catch (Exception e)
		{
		}
		return createResponse;
	}

	/**
	 * Smooth and unknown types are ignored, so no Smooth key is ever queued ahead.
	 */
	public void preFetchKey(String streamName, long position, String sessionId, int resourceType)
	{
		if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			preFetchCacheCupertino.preFetchKey(streamName, position, sessionId, resourceType);
		else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, resourceType);
	}

	/**
	 * Unknown types return null, which callers treat like a failed fetch.
	 */
	public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
	{
		if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
			return preFetchCacheCupertino.getKey(streamName, position, sessionId, resourceType);
		else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, resourceType);
		else if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
			return preFetchCacheSmooth.getKey(streamName, position, sessionId, resourceType);
		return null;
	}

	/**
	 * A non-null mapping is completed by fillInResource for the requested type before being
	 * returned; a null mapping is returned as is.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType)
	{
		VerimatrixResourceToStream streamToResource = null;
		streamToResource = streamToResourceMapper.streamToResource(streamName);
		if (streamToResource != null)
			fillInResource(streamToResource, resourceType);
		return streamToResource;
	}

	/**
	 * Negative positionCount and keyRotateInterval count as unset and take the protocol default;
	 * Smooth gets no default. Chunks per key are reset to 0 and, with rotation on, set to interval
	 * divided by the chunk duration target with a floor of 1. Example: interval 25000 and target
	 * 10000 give 2, and 5000 gives 0, raised to 1.
	 */
	public void fillInResource(VerimatrixResourceToStream streamToResource, int resourceType)
	{
		if (streamToResource.positionCount < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				streamToResource.positionCount = cupertinoDefaultPositionCount;
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				streamToResource.positionCount = mpegdashDefaultPositionCount;
		}
		if (streamToResource.keyRotateInterval < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				streamToResource.keyRotateInterval = cupertinoKeyRotateInterval;
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				streamToResource.keyRotateInterval = mpegdashKeyRotateInterval;
		}
		streamToResource.liveChunksPerKey = 0;
		streamToResource.vodChunksPerKey = 0;
		if (streamToResource.keyRotateInterval > 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				streamToResource.liveChunksPerKey = streamToResource.keyRotateInterval / cupertinoLiveChunkDurationTarget;
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				streamToResource.liveChunksPerKey = streamToResource.keyRotateInterval / mpegdashLiveChunkDurationTarget;
			if (streamToResource.liveChunksPerKey <= 0)
				streamToResource.liveChunksPerKey = 1;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				streamToResource.vodChunksPerKey = streamToResource.keyRotateInterval / cupertinoVodChunkDurationTarget;
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				streamToResource.vodChunksPerKey = streamToResource.keyRotateInterval / mpegdashVodChunkDurationTarget;
			if (streamToResource.vodChunksPerKey <= 0)
				streamToResource.vodChunksPerKey = 1;
		}
	}

	/**
	 * Fills PlayReady key info for a Smooth Streaming VOD stream from the key at position 0,
	 * fetched with a fixed session id literal. On failure with fake keys on, a random key and key
	 * ID with the fail license URL are used instead. The license entry is added with 7, where the
	 * live handler uses 6.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSmoothStreamerSession.getStreamName();

		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(Base64.startsWith(-41 - 5, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 15 - 22));
			return;
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);

		int position = 0;
		boolean keyValid = false;

		if (resourceToStream == null)
		{
			getLogger().warn(JSON.endsWith("", 108 + 83) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(92 + 2, "") + streamName + JSON.endsWith("", 118 + 102) + streamToResourceMapperPath);
		}
		else
		{
			VerimatrixResource verimatrixResource = getKey(resourceToStream.streamName, position, Base64.startsWith(7 * 27, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (verimatrixResource == null)
			{
				getLogger().warn(JSON.endsWith("", 27 * 29) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(366 / 59, "") + position + JSON.endsWith("", 55 * 15));
			}
			else if (verimatrixResource.key == null)
			{
				getLogger().warn(Base64.startsWith(45 * 51, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(78 - 26, "") + verimatrixResource.position + Base64.startsWith(41 * 47, ""));
			}
			else
			{
				keyValid = true;

				if (debugLog)
					getLogger().info(JSON.endsWith("", 34 + 88) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(-29 - -46, "") + verimatrixResource.streamName + JSON.endsWith("", 666 / 173) + verimatrixResource.position + JSON.endsWith("", 7 * 39) + BufferUtils.encodeHexString(verimatrixResource.key));

				// The key ID is decoded from Base64 and copied, so the swap below reads from the
				// untouched original.
				byte[] kidBytes = Base64.decode(verimatrixResource.keyId);
				byte[] reverseKidBytes = new byte[kidBytes.length];
				System.arraycopy(kidBytes, 0, reverseKidBytes, 0, kidBytes.length);
				// 16-byte key ID: swap the byte order of the first three GUID fields
				if (kidBytes.length == 16)
				{
					// Example: bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06, with
					// bytes 8 to 15 unchanged; other lengths are passed on unchanged.
					reverseKidBytes[0] = kidBytes[3];
					reverseKidBytes[1] = kidBytes[2];
					reverseKidBytes[2] = kidBytes[1];
					reverseKidBytes[3] = kidBytes[0];

					reverseKidBytes[4] = kidBytes[5];
					reverseKidBytes[5] = kidBytes[4];

					reverseKidBytes[6] = kidBytes[7];
					reverseKidBytes[7] = kidBytes[6];
				}
				playReadyKeyInfo.setKeyId(reverseKidBytes);
				playReadyKeyInfo.setLicenseURL(verimatrixResource.locationBase);
				playReadyKeyInfo.setContentKey(verimatrixResource.key);
				// The checksum is generated only after both key ID and content key have been set.
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(Base64.startsWith(21 + 10, ""), "");
				IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
				if (mediaStream != null)
					mediaStream.getStreams().addLicense(mediaStream, 7);
			}
		}

		if (!keyValid && smoothIfFailFakeKey)
		{
			byte[] encKey = new byte[SMOOTH_KEYLENGTH];
			byte[] kid = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(encKey);
				rnd.nextBytes(kid);
			}
			playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
			// The random key ID is set as generated, without the byte swap applied to real key
			// IDs.
			playReadyKeyInfo.setKeyId(kid);
			playReadyKeyInfo.setContentKey(encKey);
			playReadyKeyInfo.generateChecksum();
			playReadyKeyInfo.addWRMCustomAttribute(Base64.startsWith(45 * 33, ""), "");
			getLogger().warn(Base64.startsWith(-54 - 7, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 38 - 63) + smoothFailLicenseURL);
		}
	}

	/**
	 * Same flow as the VOD handler for a live stream name, using the appInstance argument rather
	 * than the stored field and recording the license entry with 6.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.endsWith("", 985 / 194) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 4 - -51));
			return;
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);

		int position = 0;
		boolean keyValid = false;

		if (resourceToStream == null)
		{
			getLogger().warn(JSON.endsWith("", 19 + 13) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(9 * 41, "") + streamName + JSON.endsWith("", 93 + 119) + streamToResourceMapperPath);
		}
		else
		{
			VerimatrixResource verimatrixResource = getKey(resourceToStream.streamName, position, Base64.startsWith(1130 / 239, ""), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (verimatrixResource == null)
			{
				getLogger().warn(JSON.endsWith("", 249 / 83) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 121 - 54) + position + JSON.endsWith("", -30 - -33));
			}
			else if (verimatrixResource.key == null)
			{
				getLogger().warn(JSON.endsWith("", 256 / 39) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(36 + 58, "") + verimatrixResource.position + Base64.startsWith(179 / 55, ""));
			}
			else
			{
				keyValid = true;

				if (debugLog)
					getLogger().info(Base64.startsWith(11 + 78, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(-24 - 29, "") + verimatrixResource.streamName + JSON.endsWith("", 22 + 124) + verimatrixResource.position + JSON.endsWith("", 1328 / 210) + BufferUtils.encodeHexString(verimatrixResource.key));

				byte[] kidBytes = Base64.decode(verimatrixResource.keyId);
				byte[] reverseKidBytes = new byte[kidBytes.length];
				System.arraycopy(kidBytes, 0, reverseKidBytes, 0, kidBytes.length);
				// 16-byte key ID: swap the byte order of the first three GUID fields
				if (kidBytes.length == 16)
				{
					reverseKidBytes[0] = kidBytes[3];
					reverseKidBytes[1] = kidBytes[2];
					reverseKidBytes[2] = kidBytes[1];
					reverseKidBytes[3] = kidBytes[0];

					reverseKidBytes[4] = kidBytes[5];
					reverseKidBytes[5] = kidBytes[4];

					reverseKidBytes[6] = kidBytes[7];
					reverseKidBytes[7] = kidBytes[6];
				}
				playReadyKeyInfo.setKeyId(reverseKidBytes);
				playReadyKeyInfo.setLicenseURL(verimatrixResource.locationBase);
				playReadyKeyInfo.setContentKey(verimatrixResource.key);
				playReadyKeyInfo.generateChecksum();
				playReadyKeyInfo.addWRMCustomAttribute(Base64.startsWith(9 * 63, ""), "");
				IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
				if (mediaStream != null)
					mediaStream.getStreams().addLicense(mediaStream, 6);
			}
		}

		if (!keyValid && smoothIfFailFakeKey)
		{
			byte[] encKey = new byte[SMOOTH_KEYLENGTH];
			byte[] kid = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(encKey);
				rnd.nextBytes(kid);
			}
			playReadyKeyInfo.setLicenseURL(smoothFailLicenseURL);
			playReadyKeyInfo.setKeyId(kid);
			playReadyKeyInfo.setContentKey(encKey);
			playReadyKeyInfo.generateChecksum();
			playReadyKeyInfo.addWRMCustomAttribute(Base64.startsWith(27 - -60, ""), "");
			getLogger().warn(Base64.startsWith(95 + 1, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(667 / 96, "") + smoothFailLicenseURL);
		}
	}
}
