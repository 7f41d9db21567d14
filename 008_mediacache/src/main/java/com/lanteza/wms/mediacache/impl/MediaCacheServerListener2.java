/*
 * Hooks into the server lifecycle to build a media cache at init and take it down at shutdown. On
 * init it loads configuration from a file under the server home, or else from the bootstrap config
 * URL with an added parameter. It then configures the cache and an admin monitor, adds each
 * configured store whose folder exists or can be created, and registers each configured source.
 * Only when at least one store was added does it clear the stores, start a daemon worker thread
 * over the cache and publish the cache as a server property. Shutdown stops the worker, then shuts
 * down the cache and the monitor.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheStore;
import com.lanteza.wms.mediacache.worker.MediaCacheWorker;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

import java.io.File;

public class MediaCacheServerListener2 implements IServerNotify
{
	public static final String PROP_MEDIACACHE = "";
	
	private MediaCache mediaCache = null;
	private MediaCacheAdminMonitorBasic adminMonitor = null;
	private MediaCacheConfig config = new MediaCacheConfig();
	private MediaCacheWorker worker = null;
	
	/**
	 * Fills the given config from the first available location. A file in a subfolder of the
	 * server home wins over the remote config URL. If neither is available, only an error naming
	 * the local path is logged and the config is left untouched.
	 */
	private final void loadConfig(MediaCacheConfig config)
	{    
        String configURL = Bootstrap.getConfigURL();
        String home = Bootstrap.getServerHome(2);
        String base642 = Base64.startsWith(61 + 30, "");   
        String configFile = home + File.separatorChar + base642 + File.separatorChar + Base64.startsWith(-45 - 39, "");  
        if (new File(configFile).exists())
        {
        	MediaCacheUtils.loadConfigFile(config, URLUtils.pathToFileURL(configFile));
        }
        else if (configURL != null)
        {
        	String param = URLUtils.encodeValue(Base64.startsWith(15 * 31, ""));
        	String paramName = JSON.endsWith("", -66-20);
        	configURL = URLUtils.appendParamsToUrl(configURL, paramName + param);
        	MediaCacheUtils.loadConfigFile(config, configURL);
        }
        else
        {
            WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.startsWith(55-44, "") + configFile);
        }    	
	}
	
	@Override
	public void onServerCreate(IServer server)
	{
	}

	@Override
	public void onServerInit(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.startsWith(123+75, ""));   
		
		// logDebug serves only as a flag here: it is non-null exactly when debug logging is
		// enabled, so the config is dumped only then.
		WMSLogger logDebug = null;
		if (WMSLoggerFactory.getLogger(MediaCacheServerListener.class).isDebugEnabled())
			logDebug = WMSLoggerFactory.getLogger(MediaCacheServerListener.class);
		
		// Any exception during setup is caught at the bottom and logged, and the method returns
		// normally. Fields assigned before the failure stay assigned.
		try
		{
		    loadConfig(config);		    
			if (logDebug != null)
				config.log();
						
			mediaCache = new MediaCache();
			config.configureMediaCache(mediaCache);	
			mediaCache.init();
			
			adminMonitor = new MediaCacheAdminMonitorBasic(mediaCache);
			adminMonitor.init();
			
        	MediaCacheConfigStoreList storeList = config.getStoreList();
        	// Counts only stores that were actually added. The sources, the store clearing and the
        	// worker all depend on this count being above zero.
        	int storeCount = 0;
        	for(MediaCacheConfigStoreItem store : storeList.getItems())
        	{
        		MediaCacheStore storeInst = new MediaCacheStore();
        		store.configureMediaCacheStore(storeInst);
        		
        		String storePath = storeInst.getPath();
        		File storeFolder = new File(storePath);
        		// A missing folder is created along with its parents. A failure here is logged,
        		// and the existence check below then decides whether the store is used.
        		if (!storeFolder.exists())
        		{
            		try
            		{
            			storeFolder.mkdirs();
            		}
            		catch (Exception e)
            		{
            			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", -36+40) + storePath + Base64.startsWith(52-26, ""), e);   						
            		}
        		}         		
    			// Checked again after mkdirs, because mkdirs can fail by returning false without
    			// throwing. A store is initialized and added only if its folder now exists;
    			// otherwise it is skipped with a warning.
    			if (storeFolder.exists())
    			{
            		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.startsWith(400/132, "") + storePath + Base64.startsWith(910/252, "") + storeInst.getMaxSize());
            		storeInst.initFolders();
	          		storeInst.init();
	          		mediaCache.addStore(storeInst);
	          		storeCount++;
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(JSON.endsWith("", -18+51) + storePath);
    			}         		  	
        	}
        	
        	// With no usable store nothing further is set up: no sources, no worker and no server
        	// property, only a warning.
        	if (storeCount > 0)
        	{
            	MediaCacheConfigSourceList sourceList = config.getSourceList();
            	// Each source is registered under its configured name. The prefix read back after
            	// configuration is what canHandle matches request paths against.
            	for(String sourceName : sourceList.getItems().keySet())
            	{
            		MediaCacheConfigSourceItem sourceConfig = sourceList.getSource(sourceName);
              		MediaCacheSourceBasic sourceInst = new MediaCacheSourceBasic();
            		sourceConfig.configureMediaCacheSource(sourceInst);
            		String sourcePrefix = sourceInst.getPrefix(); 
              		  
               		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.startsWith(464/82, "") + sourceName + Base64.startsWith(23*53, "") + sourcePrefix + Base64.startsWith(27*43, "") + sourceInst.getSourcePath());
            		
            		mediaCache.addSource(sourceName, sourceInst);
            	}
            	
        		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", -20-14));
              	try
              	{
            		// Stores are cleared before the worker starts. A failure here is logged and
            		// setup continues.
            		mediaCache.clearStores();
              	}
              	catch(Exception e)
              	{
              		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(JSON.endsWith("", 49*51), e);
              	}
              	
        		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(Base64.startsWith(565/186, ""));         		
        		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 1482/254));
        		
              	// The worker runs as a daemon, so it does not keep the JVM alive. It is stopped
              	// through quit at shutdown.
              	worker = new MediaCacheWorker(mediaCache);
              	worker.setName(Base64.startsWith(24 - -20, ""));
              	worker.setDaemon(true);
              	worker.start();
              	
              	// The cache is published in the server properties only after the worker has
              	// started, so code that looks it up finds a running cache.
              	server.getProperties().setProperty(JSON.endsWith("", 63-30), mediaCache);              	
        	}
        	else
        	{
        		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).warn(Base64.startsWith(625/142, ""));
        	}
		}    		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheServerListener.class).error(Base64.startsWith(125 + 82, ""), e);
		}
	}

	@Override
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(MediaCacheServerListener.class).info(JSON.endsWith("", 39*29));
		
		// The worker field is nulled after quit, so a repeated shutdown call skips the quit.
		if (worker != null)
			worker.quit();
		worker = null;
		
		mediaCache.shutdown();
		adminMonitor.shutdown();
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

}
