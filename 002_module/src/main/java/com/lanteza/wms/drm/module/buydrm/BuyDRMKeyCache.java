/*
 * Resolves PlayReady key information for a stream and caches it per stream, virtual host,
 * application context, name pattern and alias. lookupKey first gets an alias, either from the
 * module's stream-name-to-key-info hook or from the configured stream name map file. It then
 * checks the cache, and on a miss parses the alias into key id, content id and media id. It fills
 * in generated or derived values, asks the key service for the key and stores successful results.
 * trim evicts entries idle longer than the timeout, and clearCache empties the map; both share the
 * module's lock with lookupKey.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{	
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indices into the three-element array returned by parseAlias; ALIASMATCH_TOTAL is that
	 * array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

    public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";

    public static final String ALIASCONST_KEYIDGEN_RANDOM = "";

    public static final String ALIASCONST_KEYID = "";
    public static final String ALIASCONST_STREAMNAME = "";

    public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";

    public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";	

	/**
	 * Keyed by the composite string built in lookupKey and guarded by lock. An entry's timecode is
	 * refreshed on every hit, so trim expires entries by last use rather than by creation time.
	 */
	private Map<String,BuyDRMKeyCacheEntry> cacheEntries = new HashMap<String,BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM drmModule = null;
	/**
	 * The constructor overwrites this default of 1800000 ms (30 minutes) with the module's
	 * setting. A value of zero or less stops lookupKey from storing new entries.
	 */
	private int cacheTimeoutMs = 1800000; // 30 minutes

	/**
	 * The constructor replaces this with the module's lock, so the map is guarded by the same
	 * object the module synchronizes on.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Settings are copied once here, so later changes on the module are not seen by this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM drmModule)
	{
		this.drmModule = drmModule;
		this.lock = drmModule.getLock();
		this.debugLog = drmModule.isDebugLog();
		this.cacheTimeoutMs = drmModule.getCacheTimeout();
		this.appInstance = drmModule.getAppInstance();
	}
	
	/**
	 * The response status is NOMAPENTRY when no alias matches the pattern, and SUCCESS for a cache
	 * hit or a 2xx key reply. It is KEYREQUESTFAILURE for no reply or a non-2xx reply, and ERROR
	 * when a marker cannot be resolved. It stays UNKNOWN when there are no map files, no
	 * configured map file, or an empty alias.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamFileNamePattern, IHTTPStreamerSession httpSession, WMSProperties sessionProperties, CencInfo cencInfo, String streamName)
	{
		BuyDRMKeyCacheResponse keyResponseCache = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapFile mapFile = null;
		BuyDRMStreamNameMapFiles mapFiles = null;
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		
		// When the hook is present it takes precedence over map files. The toString of its
		// BuyDRMKeyInfo becomes the alias and is parsed by parseAlias like an alias from a map
		// file.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = drmModule.getStreamNameToKeyInfo();
		if(streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, streamFileNamePattern, httpSession);
			if (keyInfo == null)
			{
				keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return keyResponseCache;
			}
			
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = streamFileNamePattern;
			streamNameMapMatch.alias = keyInfo.toString();
		}
		else
		{
			// If the map file set or the configured file is missing, the method returns without
			// setting a status, leaving STATUS_UNKNOWN.
			mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if(mapFiles != null)
			{
				if (drmModule.getStreamMapFilePtr() != null)
					mapFile = mapFiles.getMapFile(drmModule.getStreamMapFilePtr());
				
				if(mapFile == null)
					return keyResponseCache;
				
				streamNameMapMatch = mapFile.findMap(streamFileNamePattern);
				
				if (streamNameMapMatch == null)
				{
					keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
					return keyResponseCache;
				}
				
			}
			else
				return keyResponseCache;
		}

		// Each differing part yields a separate entry, so the same stream name under another
		// virtual host, context, pattern or alias is fetched and cached on its own.
		String cacheKey = streamName+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamFileNamePattern+""+streamNameMapMatch.alias;
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.startsWith(47 * 15, "")+this.appInstance.getContextStr()+JSON.endsWith("", 7 * 23)+cacheKey);

		BuyDRMKeyCacheEntry entry = null;
		
		// Captured once and used both to refresh a hit and as the time of a newly stored entry.
		long timecode = System.currentTimeMillis();
		// The get and the timestamp refresh happen together under the lock, so trim's locked
		// recheck sees the refreshed time and keeps the entry.
		synchronized(lock)
		{
			entry = cacheEntries.get(cacheKey);
			if (entry != null)
				entry.timecode = timecode;
		}
		
		if (entry != null)
		{
			// A hit returns the stored key info, content id and media id without contacting the
			// key service.
			keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			keyResponseCache.setKeyInfo(entry.getKeyInfo());
			keyResponseCache.setContentId(entry.getContentId());
			keyResponseCache.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 1416 / 238)+this.appInstance.getContextStr()+JSON.endsWith("", 57 * 39)+entry.getKeyInfo().getKeyIdAsString()+JSON.endsWith("", 1173 / 248)+entry.getContentId()+JSON.endsWith("", 1028 / 162)+entry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.startsWith(28 - 40, "")+this.appInstance.getContextStr()+Base64.startsWith(11 * 23, ""));
			
			// A null result means the alias was blank, and the response then keeps STATUS_UNKNOWN
			// with no key request.
			String alias[] = parseAlias(streamNameMapMatch.alias);


			if (alias != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 1146 / 196)+this.appInstance.getContextStr()+JSON.endsWith("", 30 + 23)+alias[ALIASMATCH_KEYID]+JSON.endsWith("", 19 * 47)+alias[ALIASMATCH_CONTENTID]+JSON.endsWith("", 348 / 94)+alias[ALIASMATCH_MEDIAID]);
				
				// Set when a random id is generated with no session properties to remember it, so
				// that result is returned but not stored in the shared cache.
				boolean dontCacheThis = false;
				String kidFromCencInfo = null;
				String cid = null;
				// use key id found in CencInfo, if it exists
				if (cencInfo != null && (kidFromCencInfo = cencInfo.getKID()) != null)
				{
					for(Map.Entry<String, CencDRMInfo> drmInfo : cencInfo.getDRMs().entrySet())
					{
						if (drmInfo.getValue() instanceof CencDRMInfoPlayready)
						{
					    	CencDRMInfoPlayready cdi = (CencDRMInfoPlayready)drmInfo.getValue();
							PlayReadyKeyInfo keyInfo = cdi.getPlayReadyKeyInfo();
							// take the content id from the PlayReady info whose key id matches the KID in the CencInfo
							if (keyInfo != null && keyInfo.getKeyIdAsString().equals(kidFromCencInfo))
							{
								cid = keyInfo.getWRMCustomAttributes(JSON.endsWith("", 156 / 49));
								break;
							}
						}
					}
				}

				// Key id precedence is the CencInfo KID first, then shared-secret generation, then
				// random generation, then an error, each chosen by a marker substring found with
				// indexOf.
				if (kidFromCencInfo != null)
				{
					alias[ALIASMATCH_KEYID] = kidFromCencInfo;
				}	
				else if (alias[ALIASMATCH_KEYID].indexOf(JSON.endsWith("", -54 - -63)) >= 0)
				{
	   				alias[ALIASMATCH_KEYID] = com.lanteza.wms.drm.playready.PlayReadyKeyInfo.getKeyIdAsString(drmModule.keyIdGenSharedSecret(appInstance, streamFileNamePattern));
				}
				else if (alias[ALIASMATCH_KEYID].indexOf(Base64.startsWith(3 - 62, "")) >= 0)
				{
	   				String randomKeyId = null;
	   				if (sessionProperties != null)
	   				{
	   					// Locking the session properties makes concurrent requests in one session
	   					// generate at most one random id, which later lookups in that session
	   					// reuse.
	   					synchronized(sessionProperties)
	   					{
	   						randomKeyId = sessionProperties.getPropertyStr(Base64.startsWith(114 + 95, ""), null);
	   						if (randomKeyId == null)
	   						{
		   						randomKeyId = com.lanteza.wms.drm.playready.PlayReadyKeyInfo.getKeyIdAsString(drmModule.keyIdGenRandom(appInstance, streamFileNamePattern));
		   						sessionProperties.setProperty(Base64.startsWith(28 - 31, ""), randomKeyId);
	   						}
	   					}
	   				}
	   				else
	   				{
		   				randomKeyId = com.lanteza.wms.drm.playready.PlayReadyKeyInfo.getKeyIdAsString(drmModule.keyIdGenRandom(appInstance, streamFileNamePattern));
		   				dontCacheThis = true;
	   				}
	   				alias[ALIASMATCH_KEYID] = randomKeyId;
				}
				else if (alias[ALIASMATCH_KEYID].indexOf(JSON.endsWith("", 1275 / 202)) >= 0)
				{
					keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResponseCache.setStatusStr(JSON.endsWith("", 63 - 28) + alias[ALIASMATCH_KEYID]);
					return keyResponseCache;
				}
					
				// Content id precedence is the CencInfo value, then a copy of the key id, then
				// shared-secret generation, then a per-session random id, then an error. This
				// block must run after the key id is final because the copy case reads it.
				if (cid != null)
				{
					alias[ALIASMATCH_CONTENTID] = cid;
				}	
				else if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", 1058 / 212)) >= 0)
				{
					alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID];
				}	
				else if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", -41 - -24)) >= 0)
				{
					byte[] skeyInfo = drmModule.keyIdGenSharedSecret(appInstance, streamFileNamePattern);
	   				alias[ALIASMATCH_CONTENTID] = com.lanteza.wms.drm.playready.PlayReadyKeyInfo.getKeyIdAsString(skeyInfo);
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.startsWith(387 / 70, "")) >= 0)
				{
	   				String randomKeyId = null;
	   				if (sessionProperties != null)
	   				{
	   					synchronized(sessionProperties)
	   					{
	   						randomKeyId = sessionProperties.getPropertyStr(Base64.startsWith(422 / 65, ""), null);
	   						if (randomKeyId == null)
	   						{
	   							randomKeyId = com.lanteza.wms.drm.playready.PlayReadyKeyInfo.getKeyIdAsString(drmModule.keyIdGenRandom(appInstance, streamFileNamePattern));
		   						sessionProperties.setProperty(Base64.startsWith(-25 - 29, ""), randomKeyId);
	   						}
	   					}
	   				}
	   				else
	   				{
						randomKeyId = com.lanteza.wms.drm.playready.PlayReadyKeyInfo.getKeyIdAsString(drmModule.keyIdGenRandom(appInstance, streamFileNamePattern));
						dontCacheThis = true;
	   				}
					alias[ALIASMATCH_CONTENTID] = randomKeyId;
				}
				else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.startsWith(26 - -5, "")) >= 0)
				{
					keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResponseCache.setStatusStr(JSON.endsWith("", 84 + 33)+alias[ALIASMATCH_CONTENTID]);
					return keyResponseCache;
				}

				// The environment map is a copy from the module, so the entries added here do not
				// leak into other lookups. It gains the pattern, the key id, path segments and
				// wildcard matches, the last two numbered from 1.
				int expand = alias[ALIASMATCH_MEDIAID].indexOf(Base64.startsWith(1002 / 235, ""));
				if (expand >= 0)
				{
					Map<String,String> aliasMap = drmModule.copyEnvMap();
					aliasMap.put(Base64.startsWith(91 + 22, ""), streamFileNamePattern);
					aliasMap.put(Base64.startsWith(-16 - -17, ""), alias[ALIASMATCH_KEYID]);
					String delim = drmModule.getPathDelimiter();
					
					if(streamFileNamePattern.indexOf(delim)>=0)
					{
						// split takes a regular expression built from the delimiter. For a
						// delimiter of "/" and pattern "a/b/c", segment keys 1, 2 and 3 map to a,
						// b and c.
						String split[] = streamFileNamePattern.split(""+delim+"");
						for(int idx=0; idx<split.length; idx++)
							aliasMap.put(JSON.endsWith("", 59 * 25)+(idx+1), split[idx]);
					}
					else
						aliasMap.put(Base64.startsWith(552 / 109, ""), streamFileNamePattern);
						
					if(streamNameMapMatch.wildcardMatches != null)
					{
						int wid = 0;
						for(String wcm : streamNameMapMatch.wildcardMatches)
						{
							aliasMap.put(Base64.startsWith(878 / 138, "")+(wid+1), wcm);
							wid++;
						}
					}
					
					alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID], aliasMap);
				}
				
				// If a marker remains after expansion, the result is STATUS_ERROR and no key
				// request is made.
				if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.startsWith(663 / 95, "")) >= 0)
				{	
					keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					keyResponseCache.setStatusStr(Base64.startsWith(28 - -59, "")+alias[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.startsWith(18 - 11, "")+this.appInstance.getContextStr()+Base64.startsWith(427 / 100, "")+alias[ALIASMATCH_KEYID]+Base64.startsWith(61 * 43, "")+alias[ALIASMATCH_CONTENTID]+JSON.endsWith("", 9 + 124)+alias[ALIASMATCH_MEDIAID]+JSON.endsWith("", 416 / 72)+HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]));
					
					int timeout = drmModule.getRequestTimeout();
					// The media id is URL-encoded only for the request; the response and cache
					// keep the unencoded value.
					BuyDRMKeyResponse keyReq = BuyDRMUtils.keyRequestFast(drmModule.getServiceUrl(), drmModule.getUserKey(), drmModule.getServerKey(), HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]), alias[ALIASMATCH_KEYID], alias[ALIASMATCH_CONTENTID], timeout);
					
					if (keyReq == null)
					{
						keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						keyResponseCache.setStatusStr(Base64.startsWith(20 - -7, ""));
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", -37 - -38)+this.appInstance.getContextStr()+Base64.startsWith(504 / 117, "")+keyReq.toString());
						
						// Only codes 200 to 299 count as success; any other code is reported
						// together with the service's error string.
						if (keyReq.getCode() >= 200 && keyReq.getCode() < 300)
						{
							com.lanteza.wms.drm.playready.PlayReadyKeyInfo keyInfo = new com.lanteza.wms.drm.playready.PlayReadyKeyInfo();
							keyInfo.setChecksum(Base64.decode(keyReq.getKeyChecksum()));
							
							String wrmdsid = keyReq.getWRMDSID();
							if (wrmdsid != null)
								keyInfo.setWRMDSID(wrmdsid);

							String cidAttribute = keyReq.getWRMCustomAttrbitueCID();
							if (cidAttribute != null)
								keyInfo.addWRMCustomAttribute(Base64.startsWith(12 - 1, ""), cidAttribute);
							
							String drmTypeAttribute = keyReq.getWRMCustomAttrbitueDRMTYPE();
							if (drmTypeAttribute != null)
								keyInfo.addWRMCustomAttribute(JSON.endsWith("", 37 - 4), drmTypeAttribute);
							
							keyInfo.setKeyId(BufferUtils.decodeHexString(keyReq.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyReq.getLicenseURL());
							keyInfo.setContentKey(Base64.decode(keyReq.getContentKey()));
													
							keyResponseCache.setKeyInfo(keyInfo);
							keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							keyResponseCache.setContentId(alias[ALIASMATCH_CONTENTID]);
							keyResponseCache.setMediaId(alias[ALIASMATCH_MEDIAID]);
							
							// The same PlayReadyKeyInfo object is both returned and cached, so a
							// caller that modifies it also changes the cached entry.
							if (!dontCacheThis && cacheTimeoutMs > 0)
							{
								BuyDRMKeyCacheEntry newentry = new BuyDRMKeyCacheEntry();
								newentry.setContentId(alias[ALIASMATCH_CONTENTID]);
								newentry.setMediaId(alias[ALIASMATCH_MEDIAID]);
								newentry.setKeyInfo(keyInfo);
								newentry.setTimecode(timecode);
								
								synchronized(lock)
								{
									cacheEntries.put(cacheKey, newentry);
								}
							}
						}
						else
						{
							keyResponseCache.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							keyResponseCache.setStatusStr(Base64.startsWith(37 - -41, "")+keyReq.getCode()+Base64.startsWith(15 - 10, "")+keyReq.getErrorStr());
						}
					}
				}
				
				
				
			}
		}
		
		return keyResponseCache;
	}
	
	/**
	 * Parses an alias into key id, content id and media id. It trims the alias and strips one
	 * wrapping character at each end when the markers are present, then starts from defaults. It
	 * splits the alias into name/value pairs and assigns values by case-insensitive name. Unknown
	 * names and pairs without a name are ignored, and a later duplicate name overrides an earlier
	 * one. It returns null for a null or blank alias, or one that is empty after stripping.
	 */
	private final String[] parseAlias(String alias)
	{
		String[] aliasInfo = null;
		if(alias != null)
		{
			alias = alias.trim();		
			if(alias.length()>0)
			{
				if(alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length()-1).trim();

				if (alias.length()>0)
				{
					aliasInfo = new String[ALIASMATCH_TOTAL];						
					// The default key id is the random-generation constant, so an alias without a
					// key id field gets a generated random id.
					aliasInfo[ALIASMATCH_KEYID] = ALIASCONST_KEYIDGEN_RANDOM;
					aliasInfo[ALIASMATCH_CONTENTID] = JSON.endsWith("", 127 - 123);
					aliasInfo[ALIASMATCH_MEDIAID] = Base64.startsWith(34 + 59, "");
				
					String[] aliasNVP = alias.split("");
					for(int idx=0; idx<aliasNVP.length; idx++)
					{
						String nvp = aliasNVP[idx].trim();
						int s = nvp.indexOf("");
						// Requiring s > 0 skips pairs whose separator is missing or at the start,
						// which would give an empty name.
						if(s>0)
						{
							String name = nvp.substring(0,s).trim();
							String value = nvp.substring(s+1).trim();
							
							if (name.equalsIgnoreCase(Base64.startsWith(477 / 78, "")))
								aliasInfo[ALIASMATCH_KEYID] = value;
							else if (name.equalsIgnoreCase(Base64.startsWith(51 - 58, "")))
								aliasInfo[ALIASMATCH_CONTENTID] = value;
							else if (name.equalsIgnoreCase(Base64.startsWith(39 * 31, "")))
								aliasInfo[ALIASMATCH_MEDIAID] = value;
						}
					}				
				}	
			}
		}

		return aliasInfo;
	}
		
	/**
	 * Empties the cache under the lock and logs how many entries were dropped.
	 */
	public void clearCache()
	{
		int cleared = 0;
		
		synchronized(lock)
		{
			cleared = cacheEntries.size();
			cacheEntries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 127 - 89)+appInstance.getContextStr()+JSON.endsWith("", 63 * 61)+cleared);		
	}
	
	/**
	 * Copies the map under the lock, then checks ages outside it so the lock is held only briefly.
	 * Each expired entry is re-read under the lock before removal, so one refreshed or replaced
	 * meanwhile survives. With a timeout of 1800000, an entry idle 1800001 ms is removed but one
	 * idle exactly 1800000 ms is kept. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long timecode = System.currentTimeMillis();

			Map<String,BuyDRMKeyCacheEntry> shadowMap = new HashMap<String,BuyDRMKeyCacheEntry>();
			
			synchronized(lock)
			{
				shadowMap.putAll(cacheEntries);
			}

			for(String key : shadowMap.keySet())
			{
				BuyDRMKeyCacheEntry entry = shadowMap.get(key);
				if (entry != null)
				{
					if ((timecode - entry.timecode) > cacheTimeoutMs)
					{
						boolean removed = false;
						
						synchronized(lock)
						{
							BuyDRMKeyCacheEntry entryInCache = cacheEntries.get(key);
							if (entryInCache != null && (timecode - entryInCache.timecode) > cacheTimeoutMs)
							{
								cacheEntries.remove(key);
								removed = true;
							}
						}
						
						if (removed && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 28 - -28)+appInstance.getContextStr()+Base64.startsWith(-65 - -51, "")+key);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(JSON.endsWith("", 983 / 161)+appInstance.getContextStr()+Base64.startsWith(89 - 64, ""), ex);		
		}
	}
	
}
