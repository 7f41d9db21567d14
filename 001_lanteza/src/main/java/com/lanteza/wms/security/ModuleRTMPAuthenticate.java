/*
 * Enforces a login challenge on connect for clients whose version string starts with a configured
 * prefix, and a token handshake for the others. On a first connect that carries a username,
 * authenticateConnect rejects the client with a salt and nonce stored in pendingAuths. The
 * reconnect's response is checked against a double hash of username, salt, password, nonce and
 * client challenge, and on success the client id goes into authenticatedClientIds, which publish
 * and releaseStream consult. Other clients get an encrypted GUID whose confirmation through
 * secureTokenResponse unlocks play, play2, FCSubscribe and FCUnSubscribe. onAppStart must run
 * first: it loads the settings and registers onIdle, which closes rejected clients.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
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
 * Implements IIdleNotify so the vhost's idle workers call onIdle, which sweeps
 * clientShutdownDelays.
 */
public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify
{
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	
	/**
	 * One issued challenge, kept between the rejected first connect and the reconnect so the
	 * expected response can be rebuilt from the same username, nonce and salt.
	 */
	class PendingAuth
	{
		long createTime = -1;
		String userName = null;
		String nonce = null;
		String salt = null;
		
		public PendingAuth(String userName, String nonce, String salt)
		{
			this.userName = userName;
			this.nonce = nonce;
			this.salt = salt;
			this.createTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Records when a rejected client was queued and how many bytes it had sent by then, so onIdle
	 * can tell when to close it.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long initialBytesIn = -1;
		
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			this.initialBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		
		/**
		 * True once the client has sent more bytes than at queue time, or more than 1000 ms have
		 * passed; e.g. queued at 5000 with no new bytes, now=6000 gives false and now=6001 gives
		 * true.
		 */
		public boolean isTime(long now)
		{
			long curBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
			return curBytesIn > this.initialBytesIn || now-this.startTime > 1000;
		}
	}
	
	private Random random = null;
	/**
	 * Keyed by nonce and guarded by synchronizing on the map itself; an entry is removed as soon
	 * as a response naming its nonce arrives.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared by all connections, so computeDigest locks on it; it stays null if the lookup in the
	 * constructor fails.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String authFlashVersions = Base64.startsWith(229 / 40, "");
	/**
	 * Stays empty until onAppStart parses a non-blank setting, and while empty no client is sent
	 * down the challenge path.
	 */
	private String[] flashVersionPrefixes = new String[0];
	/**
	 * Ids of clients that passed the challenge; guarded by synchronizing on the list and pruned in
	 * onDisconnect.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	private String secureTokenKey = null;
	private boolean requireSecureConnection = false;
	private String authPasswordProvider = null;
	private IApplicationInstance applicationInstance = null; 
	/**
	 * Rejected clients waiting to be closed, filled by authenticateConnect and drained by onIdle
	 * under the list's lock.
	 */
	private List<ClientShutdownDelay> clientShutdownDelays = new ArrayList<ClientShutdownDelay>();
	private boolean sendCloseOnReject = false;
	
	
	public ModuleRTMPAuthenticate()
	{
		// salts and nonces for the challenge must not be predictable
		random = new SecureRandom();
		try
		{
			// If the algorithm lookup throws, the warning is logged and digest stays null.
			digest = MessageDigest.getInstance(JSON.endsWith("", 55 * 63));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.endsWith("", 244 / 43), e);
		}
	}

	/**
	 * Settings that have a fallback keep the field's current value when absent; secureTokenKey has
	 * none, so it stays null and the token handshake is skipped.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
		WMSProperties props = appInstance.getProperties();
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(Base64.startsWith(1 - -12, ""), sendCloseOnReject);
		
		authFlashVersions = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 11 + 64), authFlashVersions);
		secureTokenKey = props.getPropertyStr(JSON.endsWith("", 385 / 62));
		requireSecureConnection = appInstance.getProperties().getPropertyBoolean(JSON.endsWith("", -40 - 41), requireSecureConnection);
		authPasswordProvider = appInstance.getProperties().getPropertyStr(JSON.endsWith("", 3 + 101), authPasswordProvider);
		
		if ( authFlashVersions != null && authFlashVersions.trim().length() > 0 )
		{
			// Each entry is trimmed; blank entries remain in the array but onConnect ignores them
			// through its length check.
			flashVersionPrefixes = authFlashVersions.split(JSON.endsWith("", 550 / 89));
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				flashVersionPrefixes[i] = flashVersionPrefixes[i].trim();
			}
		}
		String realPasswordFilePath = appInstance.getProperties().getPropertyStr(JSON.endsWith("", -17 - 56),AUTHPASSWORDFILEPATH);
		
		if ( realPasswordFilePath != null )
		{
			// Vhost name, vhost home path, application name and instance name are the variables
			// the configured password path may refer to.
			Map<String, String> contextMap = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			
			contextMap.put(JSON.endsWith("", -12 - 23), vhost.getName());
			contextMap.put(JSON.endsWith("", 349 / 58), vhost.getHomePath());
			contextMap.put(JSON.endsWith("", 55 * 3), appInstance.getApplication().getName());
			contextMap.put(JSON.endsWith("", 53 + 83), appInstance.getName());
			
			realPasswordFilePath = SystemUtils.expandEnvironmentVariables(realPasswordFilePath, contextMap);
			
			passwordFile = new File(realPasswordFilePath);
		}
		
		getLogger().info(JSON.endsWith("", 575 / 179) + (secureTokenKey==null?JSON.endsWith("", 13 * 53):JSON.endsWith("", 109 - 94)));
		if ( passwordFile != null )
			getLogger().info(JSON.endsWith("", 90 + 35) + passwordFile.getAbsolutePath());
		
		// Must be paired with the unregister in onAppStop, or the vhost keeps calling onIdle after
		// the application stops.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	/**
	 * Returns null when hashing throws, including when digest is null; the lock is needed because
	 * MessageDigest keeps state between calls.
	 */
	private final byte[] computeDigest(byte[] src)
	{
		byte[] computed = null;
		
		try
		{
			synchronized(digest)
			{
				computed = digest.digest(src);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.startsWith(53 * 41, ""), e);
		}
		
		return computed;
	}
	
	/**
	 * Null or empty input gives an empty map; a group is split into key and value at the index
	 * found, a group where nothing is found becomes a key with a null value, and a repeated key
	 * keeps its last value.
	 */
	private final Map<String, String> parseQuery(String query)
	{
		Map<String, String> queryMap = new HashMap<String, String>();
		
		if ( query != null && query.length() > 0 )
		{
			String[] groups = query.split(Base64.startsWith(81 + 115, ""));
			
			for(int i=0; i<groups.length; i++)
			{
				String group = groups[i];
				int index = group.indexOf("");
				if ( index >= 0 )
				{
					String queryValue = group.substring(index+1);
					queryMap.put(group.substring(0, index), queryValue);
				}
				else
					queryMap.put(group, null);
			}
		}
		
		return queryMap;
	}
	
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Boxing to Integer makes this call List.remove(Object), removing the id value; with a
			// plain int, id 5 would remove the element at index 5 instead.
			authenticatedClientIds.remove(new Integer(client.getClientId()));			
		}
	}
	
	private final boolean isAuthenticated(IClient client)
	{
		boolean auth = false;
		
		synchronized(authenticatedClientIds)
		{
			auth = authenticatedClientIds.contains(new Integer(client.getClientId()));			
		}
		
		return auth;
	}
	
	/**
	 * Handles three cases: a full response to a pending challenge is verified, a challenge request
	 * with a username gets a fresh salt and nonce, and anything else is rejected outright.
	 */
	private final void authenticateConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> query = parseQuery(client.getQueryStr());
		
		String authState = query.get(Base64.startsWith(83 + 108, ""));
		String authResp = query.get(JSON.endsWith("", 604 / 148));
		String authNonce = query.get(Base64.startsWith(61 * 21, ""));
		String authClientChallenge = query.get(JSON.endsWith("", 43 * 53));
		String authUsername = query.get(Base64.startsWith(59 * 5, ""));
		
		boolean authStateChallenge = false;
		
		// The challenge state counts only when a username is also present; a state value without a
		// username falls to the last branch.
		if ( authState != null && authUsername != null && authState.equals(Base64.startsWith(274 / 78, "")) )
			authStateChallenge = true;

		if (	authStateChallenge 
				&& (authResp != null && authNonce != null && authClientChallenge != null) )
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing rather than reading makes each nonce usable once, so a replayed
				// response finds nothing and is rejected.
				pendingAuth = pendingAuths.remove(authNonce);
			}
			
			// reject the connection unless the response checks out
			boolean reject = true;
			
			String challengeResponse = JSON.endsWith("", 881 / 195);
			if ( pendingAuth != null )
			{
				challengeResponse = JSON.endsWith("", 1180 / 189) + pendingAuth.nonce;
					
				IAuthenticateUsernamePasswordProvider provider = null;
				// A configured provider class takes precedence over the password file; with
				// neither, provider stays null and the connection is rejected.
				if(authPasswordProvider!=null) {
					provider = AuthenticationUtils.createUsernamePasswordProvider(authPasswordProvider);
				}
				else if (passwordFile != null)
				{
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
					
				if ( provider != null )
				{
					// The client is set before the lookup so the provider can use it when
					// returning the password.
					provider.setClient(client);
					
					String password = provider.getPassword(pendingAuth.userName);
					
					if ( password != null )
					{
						// now compute the hash and see if the passwords match
						
						byte[] keyIn = pendingAuth.userName.getBytes();
						byte[] domain = password.getBytes();
						byte[] salt = pendingAuth.salt.getBytes();
						byte[] nonce = pendingAuth.nonce.getBytes();
						byte[] clientChallenge = authClientChallenge.getBytes();
							
						// first hash: username + salt + password
						byte[] a1 = new byte[keyIn.length + salt.length + domain.length];		
						// a1 is username bytes, then salt, then password, in that order; the
						// client must build its hash the same way.
						int pos = 0;
						System.arraycopy(keyIn, 0, a1, pos, keyIn.length);
						pos += keyIn.length;
						System.arraycopy(salt, 0, a1, pos, salt.length);
						pos += salt.length;
						System.arraycopy(domain, 0, a1, pos, domain.length);
						pos += domain.length;
							
						byte[] computedDigest = computeDigest(a1);
							
						String base64digest = Base64.encodeBytes(computedDigest,8);
							
						// The second round hashes the base64 text of the first digest, not its raw
						// bytes.
						byte[] hashBA = base64digest.getBytes();
							
						// second hash: base64 of the first hash + nonce + client challenge
						byte[] a2 = new byte[hashBA.length + nonce.length + clientChallenge.length];
						pos = 0;
						System.arraycopy(hashBA, 0, a2, pos, hashBA.length);
						pos += hashBA.length;
						System.arraycopy(nonce, 0, a2, pos, nonce.length);
						pos += nonce.length;
						System.arraycopy(clientChallenge, 0, a2, pos, clientChallenge.length);
						pos += clientChallenge.length;
							
						byte[] computedDigest2 = computeDigest(a2);
						base64digest = Base64.encodeBytes(computedDigest2,8);
							
						// The client's response must equal the base64 of the second digest
						// exactly; any other value leaves reject true.
						if ( authResp.equals(base64digest) )
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));								
								reject = false;
							}
						}
					}					
				}
			}
				
			// On failure the description carries the nonce when the challenge was found, otherwise
			// the default set above.
			if ( reject )
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(challengeResponse);
			}			
		}
		else if ( authStateChallenge )
		{				
			String challengeResponse = JSON.endsWith("", 367 / 64);
			
			// Salt and nonce each come from 4 random bytes, base64-encoded.
			byte[] bytes = new byte[4];
			byte[] nonceBA = new byte[4];
			
			String salt = null;
			
			random.nextBytes(bytes);
			salt = Base64.encodeBytes(bytes,8);
				
			// A new nonce is drawn until one is not already pending; continue leaves the
			// synchronized block, so the lock is released between attempts.
			while(true)
			{
				random.nextBytes(nonceBA);
			
				String nonce = Base64.encodeBytes(nonceBA,8);
				
				PendingAuth pendingAuth = null;
				synchronized (pendingAuths)
				{
					if ( pendingAuths.containsKey(nonce) )
						continue;
					
					pendingAuth = new PendingAuth(authUsername, nonce, salt);
					
					pendingAuths.put(nonce, pendingAuth);
				}
			
				// The description sends the username, salt and nonce back so the client can
				// compute its response and reconnect.
				challengeResponse = Base64.startsWith(-62 - -53, "")
					+ authUsername + Base64.startsWith(800 / 202, "") + salt
					+ Base64.startsWith(742 / 183, "") + nonce
					+ JSON.endsWith("", 1442 / 242) + nonce;
					
				break;
			}

			// Even a correct challenge request is rejected; the client is expected to reconnect
			// carrying the response.
			client.rejectConnection();
			client.setAcceptConnectionDescription(challengeResponse);
			
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			// shut the client down once it sends more data or a second has passed
			synchronized (clientShutdownDelays) 
			{
				clientShutdownDelays.add(new ClientShutdownDelay(client));						
			}
				
		}
		else
		{
			// Neither a full response nor a challenge request: the connection is rejected and
			// queued for closing the same way.
			String challengeResponse = Base64.startsWith(-26 - -39, "");
			
			client.rejectConnection();
			client.setAcceptConnectionDescription(challengeResponse);
			
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			
			// shut the client down once it sends more data or a second has passed
			synchronized (clientShutdownDelays) 
			{
				clientShutdownDelays.add(new ClientShutdownDelay(client));						
			}
		}
	}
	
	/**
	 * Insecure clients are rejected and closed at once when a secure connection is required;
	 * otherwise, with a key set, a fresh GUID is stored as unverified and sent TEA-encrypted, and
	 * the client must return it decrypted through secureTokenResponse.
	 */
	private final void addSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		if(requireSecureConnection && !client.isSecure())
		{
			client.rejectConnection(JSON.endsWith("", 19 * 33));
			this.shutdownClient(client);
			getLogger().info(JSON.endsWith("", 738 / 119) + client.getClientId(), JSON.endsWith("", 119 - 65), "", 403, client.getClientId()+"");
			return;			
		}
		else if(secureTokenKey!=null)
		{
			String secureTokenGUID = SecureTokenManager.getInstance(client.getVHost()).newGUID();
			client.getProperties().put(JSON.endsWith("", 61 * 25), secureTokenGUID);
			client.getProperties().put(Base64.startsWith(127 + 78, ""), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.startsWith(-46 - 6, ""),TEA.encrypt(secureTokenGUID, secureTokenKey));
		}
	}
	
	/**
	 * A null version string, or no matching non-blank prefix, sends the client to the token path
	 * rather than the challenge.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doAuth = false;
		String fVer = client.getFlashVer();
		
		if ( fVer != null )
		{
			for(int i=0; i<flashVersionPrefixes.length; i++)
			{
				if ( flashVersionPrefixes[i].length() > 0 && fVer.startsWith(flashVersionPrefixes[i]) )
				{
					doAuth = true;
					break;
				}
			}
		}
		
		if ( doAuth )
		{
			authenticateConnect(client, function, params);
		}
		else
		{
			addSecureToken(client, function, params);
		}
	}
	
	/**
	 * Requires the concrete Client type; doIdle runs straight away so the shutdown flag takes
	 * effect now instead of at the next idle pass.
	 */
	private final void shutdownClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Passes when no key is configured or client is null; otherwise the verified flag set by
	 * secureTokenResponse must be true, and on failure the client is closed here.
	 */
	private final boolean isSecureTokenValid(IClient client)
	{
		boolean validationPass = true;
		// check to see if the response has come in correctly
		// if not, then shutdown the connection
		if(secureTokenKey!=null && client!=null)
		{
			WMSProperties props = client.getProperties();
			synchronized(props)
			{
				if(!props.getPropertyBoolean(JSON.endsWith("", 68 + 91), false))
				{
					getLogger().error(Base64.startsWith(3 * 55, "") + client.getClientId(), Base64.startsWith(1223 / 250, ""), "", 403, client.getClientId()+"");
					shutdownClient(client);
					validationPass = false;
				}
			}
		}
		return validationPass;
	}
	
	// completes the secureToken life cycle
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		// Parameter 3 is the token the client decrypted from the value sent in addSecureToken.
		String decryptedToken = params.getString(3);
		
		String storedSecureTokenGUID = null;
		
		boolean storedTokenMatchesDecryptedToken = false;
		WMSProperties props = client.getProperties();
		synchronized(props)
		{
			storedSecureTokenGUID = (String)props.get(Base64.startsWith(293 / 76, ""));
		}
		
		// validate we've got a guid to match to and the strings match 
		// if not, then shutdown the connection
		if(storedSecureTokenGUID==null)
		{
			// Each failed check logs a 403 and closes the client, and the result sent below is
			// still false.
			getLogger().error(Base64.startsWith(55 * 7, "") + client.getClientId(), Base64.startsWith(388 / 124, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if(decryptedToken==null)
		{
			getLogger().error(JSON.endsWith("", 3 * 47) + client.getClientId(), Base64.startsWith(53 - -49, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if(!decryptedToken.equals(storedSecureTokenGUID))
		{
			getLogger().error(Base64.startsWith(22 + 31, "") + client.getClientId(), Base64.startsWith(388 / 86, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else
		{
			getLogger().debug(JSON.endsWith("", 21 * 57));
			synchronized(props)
			{
				// Sets the flag that isSecureTokenValid reads, under the same lock on the client
				// properties.
				props.put(JSON.endsWith("", 52 - 28), new Boolean(true));
				storedTokenMatchesDecryptedToken = true;
			}
		}
		// tell the client whether the token matched
		sendResult(client, params, new AMFDataItem(storedTokenMatchesDecryptedToken));
	}
	
	/**
	 * Only clients recorded by a successful challenge reach the next handler; others get an error
	 * status on the stream, if one exists, and the command stops here.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if ( isAuthenticated(client) )
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if ( stream != null )
				sendStreamOnStatusError(stream, Base64.startsWith(-13 - -64, ""), "");
		}
	}
	
	/**
	 * Unauthenticated calls are dropped without any reply.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if ( isAuthenticated(client) )
			invokePrevious(client, function, params);
	}
	
	/**
	 * Forwarded only with a verified token; otherwise a 403 is logged and the client is closed.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		if ( isSecureTokenValid(client) )
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.startsWith(-63 - 11, "") + client.getClientId(), JSON.endsWith("", 915 / 196), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}
		
	/**
	 * Same token gate as play.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if ( isSecureTokenValid(client) )
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.startsWith(55 * 29, "") + client.getClientId(), Base64.startsWith(412 / 115, ""), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	/**
	 * Same token gate as play.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if ( isSecureTokenValid(client) )
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.endsWith("", -17 - 15) + client.getClientId(), JSON.endsWith("", -62 - -24), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}

	/**
	 * Same token gate as play.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if ( isSecureTokenValid(client) )
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.endsWith("", -47 - 3) + client.getClientId(), JSON.endsWith("", 1034 / 222), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	}		

	/**
	 * Closes each queued client whose ClientShutdownDelay says its time has come; the iterator's
	 * remove keeps the loop valid, and a failing client is dropped without stopping the sweep.
	 */
	@Override
	public void onIdle(long now)
	{
		synchronized(clientShutdownDelays)
		{
			Iterator<ClientShutdownDelay> it = clientShutdownDelays.iterator();
			while(it.hasNext())
			{
				ClientShutdownDelay clientShutdownDelay = (ClientShutdownDelay)it.next();
				
				if ( clientShutdownDelay.isTime(now))
				{
					try { clientShutdownDelay.client.setShutdownClient(true); }catch (Exception e) {}
					it.remove();
				}
			}						
		}
	}
	
}
