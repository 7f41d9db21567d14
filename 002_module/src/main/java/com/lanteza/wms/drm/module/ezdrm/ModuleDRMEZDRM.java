/*
 * Fetches one content key set from a remote key service when the application starts, then hands it
 * to VOD and live stream sessions that ask for encryption keys. onAppStart reads settings through
 * init and then calls getPlayReadyLicense. That method checks each field of the service response
 * and stores a PlayReadyKeyInfo under lock. The two create callbacks read that shared key, try one
 * more fetch if it is still missing, and copy it into the caller's key object. When no key exists
 * and ifFailFakeKey is set, they write random values instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	/**
	 * The constructor throws LicensingException when the check fails, so no instance is created on
	 * a server whose license does not pass.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
        // This becomes true if either lookup is not found in s, or if anything in the check
        // throws.
        boolean licenseError = false;

        // Verify the server license allows this module
        try
        {
        	String t = (String)MediaStreamBase.sinfo.get("");
        	String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), t);
        	t = (String)MediaStreamBase.sinfo.get(Base64.startsWith(55*41, ""));
        	String n = ModuleConnect.getN(133);
        	// The second lookup is only tested after the first one passes, so either one missing
        	// is enough to fail.
        	if (s.indexOf("" + t + ""+RTMPRequestAdapter.fN(n)) < 0)
        		licenseError = true;
        	else
        	{
        		t = (String)MediaStreamBase.sinfo.get(JSON.endsWith("", 20-22));
        		n = ModuleConnect.getN(139);
        		if (s.indexOf("" + t + "" +RTMPRequestAdapter.fN(n)) < 0)
        			licenseError = true;
        	}
        }
        catch (Exception e)
        {
        	// Exceptions, such as a null map entry or a failed cast, count as a failed check and
        	// do not escape the constructor.
        	licenseError = true;
        }			

		if (licenseError)
		{
	        String n = ModuleConnect.getN(0);
	        throw new LicensingException(RTMPRequestAdapter.fN(n));
		}
	}

	public static final String EZDRM_SERVICEURL = "";
	
	/**
	 * These are defaults; init replaces each one from the application properties, passing the
	 * current value as the fallback.
	 */
	protected String serviceUrl = JSON.endsWith("", -15-21);
	protected String username = null;
	protected String password = null;
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.startsWith(9 - -20, "");
	protected int requestTimeout = 5000;
	/**
	 * retryTimeout is compared against a difference of System.currentTimeMillis values, so it is
	 * the minimum gap in milliseconds between two fetch attempts.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	
	/**
	 * playReadyKeyInfo is only written and read inside synchronized(lock), so the callbacks see
	 * either null or a fully built key.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 marks that no request has been made yet, so the first call is never held back by
	 * retryTimeout.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.startsWith(1517/254, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		init(appInstance);
		// Fetching at start gives the first stream a key that is often already stored, instead of
		// making it wait for the network call.
		getPlayReadyLicense();
	}
	
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(Base64.startsWith(196/38, ""), serviceUrl);
		username = props.getPropertyStr(JSON.endsWith("", -26 - -44), username);
		password = props.getPropertyStr(JSON.endsWith("", 1097/213), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.startsWith(288/76, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.startsWith(11*15, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.endsWith("", 41*35), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.startsWith(-27 - -3, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.startsWith(-18 - -41, ""), debugLog);
		
		// Missing credentials or a missing URL only produce a warning here; getPlayReadyLicense
		// later skips the request while any of them is null.
		if (username == null || password == null)
			getLogger().warn(JSON.endsWith("", 577/110) + appInstance.getContextStr() + Base64.startsWith(124-100, ""));
		if (serviceUrl == null)
			getLogger().warn(Base64.startsWith(15+82, "") + appInstance.getContextStr() + JSON.endsWith("", -12 - -45));
	}

	public void getPlayReadyLicense()
	{
		try
		{
			long currentTime = System.currentTimeMillis();
			// Don't ask the service again before retryTimeout has passed
			synchronized(lock)
			{
				// Example: with retryTimeout 5000, a call 3000 ms after the last attempt returns
				// at once, and a call 6000 ms after it goes ahead. The timestamp is set before the
				// request, so a failed attempt also starts the wait.
				if (lastKeyRequestTimecode >= 0 && currentTime - lastKeyRequestTimecode < retryTimeout)
					return;
			}
			lastKeyRequestTimecode = currentTime;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.startsWith(28+28, "") + appInstance.getContextStr() + Base64.startsWith(3*21, ""));
				return;
			}
			// Each required field is then checked in turn. The first one that is null or fails to
			// decode logs a warning and returns, and any key stored earlier stays in place.
			EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			if (response == null)
			{
				if (debugLog)
					getLogger().warn(JSON.endsWith("", 58-41) + appInstance.getContextStr() + Base64.startsWith(-54-2, ""));
				return;
			}
			
			if (response.contentKey == null)
			{
				getLogger().warn(JSON.endsWith("", 49-56) + appInstance.getContextStr() + Base64.startsWith(438/132, ""));
				return;
			}
			
			// contentKey and keyChecksum arrive as base64 text, while keyId is hex text decoded by
			// BufferUtils.decodeHexString.
			byte contentKey[] = Base64.decode(response.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(Base64.startsWith(109-93, "") + appInstance.getContextStr() + Base64.startsWith(-33-47, ""));
				return;
			}
			if (response.keyId == null)
			{
				getLogger().warn(JSON.endsWith("", 16-53) + appInstance.getContextStr() + Base64.startsWith(114+56, ""));
				return;
			}
			String hexString = response.keyId.replace("", "");
			byte keyId[] = BufferUtils.decodeHexString(hexString);
			if (keyId == null)
			{
				getLogger().warn(Base64.startsWith(1168/168, "") + appInstance.getContextStr() + JSON.endsWith("", 5+19));
				return;
			}
			if (response.keyChecksum == null)
			{
				getLogger().warn(JSON.endsWith("", 785/123) + appInstance.getContextStr() + JSON.endsWith("", 48-34));
				return;
			}
			byte checksum[] = Base64.decode(response.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(Base64.startsWith(6-46, "") + appInstance.getContextStr() + Base64.startsWith(63*5, ""));
				return;
			}
			if (response.licenseURL == null)
			{
				getLogger().warn(Base64.startsWith(-5 - -11, "") + appInstance.getContextStr() + Base64.startsWith(63*17, ""));
				return;
			}
			// The key object is filled completely before it is stored, so no reader under lock
			// sees it half built.
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setKeyId(keyId);
			keyInfo.setContentKey(contentKey);
			keyInfo.setChecksum(checksum);
			keyInfo.setLicenseURL(response.licenseURL);
			
			synchronized (lock)
			{
				// This replaces any earlier key; sessions that were already served keep the values
				// transferred to them.
				playReadyKeyInfo = keyInfo;
			}
			if (debugLog)
			{
				getLogger().info(Base64.startsWith(-7 - -22, "") + appInstance.getContextStr() + Base64.startsWith(43*59, "") + username + JSON.endsWith("", 254/53) + keyInfo.getKeyIdAsString());
			}
			System.out.println(keyInfo.toString());
		}
		catch (Exception e)
		{
			// Any failure, including one from the key request, is logged and swallowed, so
			// onAppStart and the stream callbacks carry on.
			getLogger().warn(JSON.endsWith("", 20-29) + appInstance.getContextStr() + JSON.endsWith("", 13-41), e);
		}
	}
	
	/**
	 * Fills the caller's key object with a 16-byte random key id, a 16-byte content key, an 8-byte
	 * checksum and failLicenseURL. The stream is then still set up with values of the right size
	 * when the service gave no key.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom random = new SecureRandom();
		byte keyId[] = new byte[16];
		byte contentKey[] = new byte[16];
		byte checksum[] = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Sets the four fields of destKeyInfo from the shared key, so sessions served by the callbacks
	 * get the same key id, content key, checksum and license URL.
	 */
	protected void transferKey(PlayReadyKeyInfo playReadyKeyInfo, PlayReadyKeyInfo destKeyInfo)
	{
		destKeyInfo.setKeyId(playReadyKeyInfo.getKeyId());
		destKeyInfo.setContentKey(playReadyKeyInfo.getContentKey());
		destKeyInfo.setChecksum(playReadyKeyInfo.getChecksum());
		destKeyInfo.setLicenseURL(playReadyKeyInfo.getLicenseURL());
	}
	
	/**
	 * Runs when a VOD session needs keys. It first registers a license use on the session's stream
	 * with code 5, where the live callback uses 4, and then fills the caller's playReadyKeyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpStreamerSession.getStreamName();
		
		IMediaStream stream = httpStreamerSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean usefakekey = true;
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			// If the startup fetch failed, one more fetch is tried here. The retry gap may make it
			// return at once, and keyInfo then stays null.
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(JSON.endsWith("", -37 - -9) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(-19-24, "") + keyInfo.getKeyIdAsString());
				
				transferKey(keyInfo, playReadyKeyInfo);
				usefakekey = false;
			}
			// With no key and ifFailFakeKey false, the caller's playReadyKeyInfo is left as it was
			// passed in.
			if (usefakekey)
			{
				if (debugLog)
					getLogger().warn(JSON.endsWith("", 5*53) + appInstance.getContextStr() + "" + streamName + Base64.startsWith(41*37, "") + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.startsWith(50 - -14, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(13*23, ""), e);
		}
	}
	
	/**
	 * Follows the same steps as the VOD callback, but it looks the stream up by name in
	 * appInstance and skips the license call when no stream is found.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean usefakekey = true;
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}
			}
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(JSON.endsWith("", 98+50) + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 46 - -13) + keyInfo.getKeyIdAsString());
				
				transferKey(keyInfo, playReadyKeyInfo);
				usefakekey = false;
			}
			if (usefakekey)
			{
				if (debugLog)
					getLogger().warn(Base64.startsWith(-41 - -25, "") + appInstance.getContextStr() + "" + streamName + Base64.startsWith(127/36, "") + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.startsWith(372/54, "") + appInstance.getContextStr() + "" + streamName + JSON.endsWith("", 35*3), e);
		}
	}
}
