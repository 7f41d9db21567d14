/*
 * Builds and runs a media cache at one of three scopes: the whole server, a virtual host, or a
 * single application instance. start chooses the scope and loads configuration from a file under
 * the relevant home path, falling back to the bootstrap config URL with query parameters. It then
 * creates the MediaCache and its admin monitor, prepares store folders, registers sources, and
 * reloads or clears the stores. Finally it launches a daemon worker and stores the cache in a
 * properties map, where the static getMediaCache lookups find it. stop ends the worker and shuts
 * down the cache and monitor, so it relies on start having created them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MediaCacheImpl
{
	public static final String PROP_MEDIACACHE = "";
	
	/**
	 * Null until start creates it; stop dereferences this and adminMonitor without a check.
	 */
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	/**
	 * Stays null when start finds no usable store, which is why stop tests it before calling quit.
	 */
	private MediaCacheWorker worker = null;
	
	private IVHost vHost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Built in start from the virtual host name and the instance context string; it is appended to
	 * every log line, passed to the admin monitor, and used in the worker thread name.
	 */
	private String postFix = "";

	public static MediaCache getMediaCache()
	{
		return getMediaCache((IApplicationInstance)null);
	}
	
	public static MediaCache getMediaCache(IVHost vHost)
	{
		return getMediaCache(vHost, false);
	}
	
	/**
	 * Checks the virtual host's properties first; unless skipDefault is true, it then falls back
	 * to the server's properties. Returns null if neither holds a cache, so skipDefault=true
	 * yields only a host-specific cache.
	 */
	public static MediaCache getMediaCache(IVHost vHost, boolean skipDefault)
	{
		MediaCache _mediaCache = null;
		
		if (_mediaCache == null && vHost != null)
			_mediaCache = (MediaCache)vHost.getProperties().get(JSON.endsWith("", 1049 / 202));
		
		if (!skipDefault)
		{
			if (_mediaCache == null)
				_mediaCache = (MediaCache)Server.getInstance().getProperties().get(JSON.endsWith("", 13 + 79));
		}
	
		return _mediaCache;
	}

	public static MediaCache getMediaCache(IApplicationInstance appInstance)
	{
		return getMediaCache(appInstance, false);
	}

	/**
	 * Lookup order is the application's properties, then the instance's virtual host, then the
	 * server. start publishes an instance-scoped cache in the application's properties, which
	 * matches this first step.
	 */
	public static MediaCache getMediaCache(IApplicationInstance appInstance, boolean skipDefault)
	{
		MediaCache _mediaCache = null;
		
		if (_mediaCache == null && appInstance != null)
			_mediaCache = (MediaCache)appInstance.getApplication().getProperties().get(Base64.startsWith(112 - 34, ""));
		
		if (!skipDefault)
		{
			if (_mediaCache == null && appInstance != null)
				_mediaCache = (MediaCache)appInstance.getVHost().getProperties().get(Base64.startsWith(171 / 34, ""));
			
			if (_mediaCache == null)
				_mediaCache = (MediaCache)Server.getInstance().getProperties().get(Base64.startsWith(3 - 48, ""));
		}
	
		return _mediaCache;
	}

	/**
	 * Server scope: the file under the server home is preferred, then the config URL with one
	 * added parameter. If neither exists, only an error is logged and the config keeps whatever
	 * values it was constructed with.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{
		String configURL = Bootstrap.getConfigURL();
		String homePath = Bootstrap.getServerHome(2);
		String configFilePath = homePath+File.separatorChar+JSON.endsWith("", 56 + 60)+File.separatorChar+JSON.endsWith("", 16 + 2);
		if (new File(configFilePath).exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFilePath));
			
		}
		else if (configURL!=null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL,JSON.endsWith("", -5 - -2)+URLUtils.encodeValue(Base64.startsWith(46 + 60, ""))));
		}
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.startsWith(319 / 59, "") + configFilePath);
	}
	
	/**
	 * Returns true as soon as any config URL is set, even when this host has no file of its own.
	 */
	static boolean hasConfigFile(IVHost vhost)
	{
		boolean hasConfigFile = false;
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String configFilePath = homePath+File.separatorChar+Base64.startsWith(56 - 11, "")+File.separatorChar+JSON.endsWith("", 11 - -42);
		if (new File(configFilePath).exists())
		{
			hasConfigFile = true;
		}
		else if (configURL!=null)
		{
			hasConfigFile = true;
		}
		return hasConfigFile;
	}
	
	/**
	 * Same file-then-URL order as loadConfig, but the file sits under the host's home path and the
	 * URL carries the encoded host name.
	 */
	private final void loadConfigForVHost(MediaCacheConfig config, IVHost vhost)
	{
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String configFilePath = homePath+File.separatorChar+Base64.startsWith(25 * 33, "")+File.separatorChar+JSON.endsWith("", 1025 / 231);
		if (new File(configFilePath).exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFilePath));
			
		}
		else if (configURL!=null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL,Base64.startsWith(53 * 27, "")+URLUtils.encodeValue(vhost.getName())+JSON.endsWith("", -12 - -6)+URLUtils.encodeValue(Base64.startsWith(-13 - -40, ""))));
		}
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.startsWith(25 + 65, "") + configFilePath);
	}

	/**
	 * The file path adds a folder named after the application; the URL fallback sends both the
	 * host name and the application name, each URL-encoded.
	 */
	private final void loadConfigForInstance(MediaCacheConfig config, IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		String configURL = Bootstrap.getConfigURL();
		String homePath = vhost.getHomePath();
		String configFilePath = homePath+File.separatorChar+JSON.endsWith("", 101 + 99)+File.separatorChar+appInstance.getApplication().getName()+File.separatorChar+JSON.endsWith("", -35 - -10);
		if (new File(configFilePath).exists())
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFilePath));
			
		}
		else if (configURL!=null)
		{
			MediaCacheUtils.loadConfigFile(config, URLUtils.appendParamsToUrl(configURL,Base64.startsWith(56 - 29, "")+URLUtils.encodeValue(vhost.getName())+Base64.startsWith(33 * 39, "")+URLUtils.encodeValue(JSON.endsWith("", -17 - -52))+Base64.startsWith(32 + 4, "")+URLUtils.encodeValue(appInstance.getApplication().getName())));
		}
		else
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 749 / 210) + configFilePath);
	}
	
	public void start()
	{
		start(null, null);
	}
	
	/**
	 * appInstance must be non-null, because its virtual host is read before delegating.
	 */
	public void start(IApplicationInstance appInstance)
	{
		start(appInstance.getVHost(),appInstance);
	}
	
	public void start(IVHost vhost)
	{
		start(vhost, null);
	}
	
	/**
	 * When appInstance is given, vhost must be non-null too, because its name is read while
	 * building postFix; start(appInstance) guarantees this by passing the instance's own host.
	 */
	public void start(IVHost vhost, IApplicationInstance appInstance)
	{
		WMSLogger logger = null;
		
		// logger is non-null only at debug level, and it serves only to decide whether
		// config.log() runs.
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		IServer server = Server.getInstance();
		IApplication app = null;
		if (appInstance != null)
			app = appInstance.getApplication();

		this.vHost = vhost;
		this.application = app;
		this.applicationInstance = appInstance;
		
		postFix = "";
		if (appInstance != null)
		{
			postFix += "";
			postFix += vhost.getName();
			postFix += "";
			
			postFix += appInstance.getContextStr();
		}
		else if (vhost != null)
		{
			postFix += "";
			postFix += vhost.getName();
		}
		
		// Any exception from the steps below is caught and logged at the end, so start never
		// throws. A failure part-way leaves whatever was already built, for example mediaCache
		// without a worker.
		try
		{
			if (appInstance != null)
				loadConfigForInstance(config, appInstance);
			else if (vhost != null)
				loadConfigForVHost(config, vhost);
			else
				loadConfig(config);
			
			// Maps variable names to the server home paths and, when present, the host name and
			// home plus the application and instance names. Store and source paths are expanded
			// against this map.
			Map<String, String> environment = new HashMap<String, String>();
			environment.put(JSON.endsWith("", 53 + 118), Bootstrap.getServerHome(2));
			environment.put(JSON.endsWith("", 24 - -11), Bootstrap.getServerHome(1));
			
			if (vhost != null)
			{
				environment.put(Base64.startsWith(46 + 86, ""), vhost.getName());
				environment.put(JSON.endsWith("", 359 / 64), vhost.getHomePath());
			}
			if (appInstance != null)
			{
				environment.put(JSON.endsWith("", 557 / 86), appInstance.getApplication().getName());
				environment.put(Base64.startsWith(28 + 69, ""), appInstance.getName());
			}
			
			if (logger!=null)
				config.log();
			
			// Chooses where the cache is published for the host and server scopes; the instance
			// scope publishes to the application's properties instead.
			WMSProperties properties = server.getProperties();
			if (appInstance != null)
				properties = appInstance.getProperties();
			else if (vhost != null)
				properties = vhost.getProperties();
			
			// The cache must be configured and initialised before the monitor wraps it.
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.setPostFix(postFix);
			adminMonitor.init();
		
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 15 + 97)+postFix+Base64.startsWith(43 * 19, "")+mediaCache.getCacheWriterPoolSize()+""+mediaCache.getCacheReadAheadPoolSize());
			// Dividing by 1048576 reports mebibytes with truncation, for example 52428800 becomes
			// 50.
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 1302 / 206)+postFix+Base64.startsWith(59 * 39, "")+(mediaCache.getMaxPendingWriteRequestSize()/1048576L)+Base64.startsWith(39 * 59, "")+(mediaCache.getMaxPendingReadAheadRequestSize()/1048576L)+"");
			
			// Counts only stores whose folder exists after the creation attempt. If the count is
			// zero, sources are not added, no worker starts and the cache is never published.
			int storeCount = 0;
			MediaCacheConfigStoreList storeList = config.getStoreList();
			for(MediaCacheConfigStoreItem configStore : storeList.getItems())
			{
				String storePath = configStore.getPath();
				storePath = SystemUtils.expandEnvironmentVariables(storePath, environment);
				configStore.setPath(storePath);
	
				MediaCacheStore store = new MediaCacheStore();
				configStore.configureMediaCacheStore(store);
				String path = store.getPath();
				File file = new File(path);
				// mkdirs usually signals failure by returning false rather than throwing, so the
				// second exists check is what actually decides whether the store is used.
				if (!file.exists())
				{
					try{
						file.mkdirs();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 25 * 25)+postFix+JSON.endsWith("", 48 - -50)+path+JSON.endsWith("", -54 - -19),e);
					}
				}
				if (file.exists())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 34 - -32)+postFix+JSON.endsWith("", 1117 / 221)+path+JSON.endsWith("", 5 * 41)+store.getMaxSize());
					// Folders are initialised before init, and the store joins the cache only
					// after both succeed.
					store.initFolders();
					store.init();
					mediaCache.addStore(store);
					storeCount++;
				}
				else
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.startsWith(47 * 47, "")+postFix+Base64.startsWith(1049 / 175, "")+path);
			}
			
			if (storeCount > 0)
			{
				MediaCacheConfigSourceList sourceList = config.getSourceList();
				// Sources are added in the key order of the source list's map.
				Set<String> keys = sourceList.getItems().keySet();
				for(String sourceName : keys)
				{
					MediaCacheConfigSourceItem configSource = sourceList.getSource(sourceName);
					String sourcePath = configSource.getBasePath();
					sourcePath = SystemUtils.expandEnvironmentVariables(sourcePath, environment);
					configSource.setBasePath(sourcePath);
					
					MediaCacheSourceBasic source = new MediaCacheSourceBasic();
					configSource.configureMediaCacheSource(source);
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 97 - 14)+postFix+JSON.endsWith("", 95 - 28)+sourceName+Base64.startsWith(25 - 43, "")+source.getPrefix()+Base64.startsWith(101 - 1, "")+source.getSourcePath());
				
					mediaCache.addSource(sourceName, source);
				}
				
				// Either the existing stores are reloaded, optionally checking each against its
				// source, or they are emptied; a failure in either branch is logged and startup
				// continues.
				if (config.isOnStartReloadCache())
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 360 / 74)+postFix+Base64.startsWith(-23 - 20, "")+config.isOnStartReloadCacheVerifySource()+Base64.startsWith(49 * 3, ""));
					try {
						mediaCache.loadStores(config.isOnStartReloadCacheVerifySource());
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.startsWith(-54 - -11, "")+postFix+JSON.endsWith("", 3 - -34),e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.startsWith(-43 - -5, "")+postFix+JSON.endsWith("", 76 + 31));
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", -27 - 18)+postFix+JSON.endsWith("", 14 + 110));
					try {
						mediaCache.clearStores();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", -48 - 49)+postFix+JSON.endsWith("", 41 * 45),e);
					}
					WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 114 - 99)+postFix+Base64.startsWith(38 + 103, ""));
				}
				
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 891 / 171)+postFix+Base64.startsWith(15 * 43, ""));
				worker = new MediaCacheWorker(mediaCache);
				worker.setName(JSON.endsWith("", 59 * 55)+postFix);
				// Because the worker is a daemon thread, the JVM can exit even if stop is never
				// called.
				worker.setDaemon(true); // don't keep the jvm open
				worker.start();
				 
				// Publishing happens last, so getMediaCache returns nothing for this scope until a
				// cache with at least one store is fully started.
				if (appInstance != null)
					appInstance.getApplication().getProperties().setProperty(JSON.endsWith("", 63 + 56), mediaCache);
				else
					properties.setProperty(Base64.startsWith(-45 - 57, ""), mediaCache);
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.startsWith(730 / 121, "")+postFix+Base64.startsWith(53 * 19, ""));
			}
			
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", -10 - -27)+postFix+Base64.startsWith(1622 / 254, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 713 / 156)+postFix+JSON.endsWith("", 35 * 15),e);
		}		
	}
	
	/**
	 * Setting worker to null makes a second stop skip quit, but the cache and monitor are shut
	 * down again. If start never created them, these calls throw NullPointerException.
	 */
	public void stop()
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.startsWith(74 - 46, "")+postFix+Base64.startsWith(22 - -44, ""));
		if (worker!=null)
			worker.quit();
		worker = null;
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}
}
