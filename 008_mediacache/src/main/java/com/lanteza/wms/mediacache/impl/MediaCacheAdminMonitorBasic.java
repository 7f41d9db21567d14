/*
 * Publishes a media cache and its parts as components in the Apache Commons Modeler registry, and
 * later removes them. init registers the cache, its performance counter and its two
 * pending-request trackers, then attaches a source listener and a store listener to the cache.
 * Those inner listeners register and unregister each store (with its write-rate throttler when it
 * has one), each source, and, for MediaCacheSourceBasic sources, each per-source info entry as
 * they are created and destroyed. Every registry name starts with the prefix from buildPrefix,
 * which embeds the URL-encoded postFix, so setPostFix has to be called before init for names to
 * match at removal time. Registry failures are logged and never rethrown.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheSourceNotify;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreNotify;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheAdminMonitor;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitorBasic {
	
	private MediaCache mediaCache = null;
	/**
	 * Both listener objects are kept so that shutdown can remove the same instances that init
	 * added.
	 */
	private StoreNotifier storeNotifier = null;

	private SourceNotifier sourceNotifier = null;
	
 
	/**
	 * Names each store by its URL-encoded path, and its throttler by a second name built from the
	 * same path, so create and destroy must build identical strings.
	 */
	class StoreNotifier implements IMediaCacheStoreNotify
	{

		public void onMediaCacheStoreCreate(MediaCacheStore mediaCacheStore)
		{
			String prefix = buildPrefix();
			try
			{
				// The store path goes through URLUtils.encodeValue here and in
				// onMediaCacheStoreDestory, so both methods arrive at the same registry name.
				String mediaCacheStoreName = prefix + Base64.startsWith(190/61,"") + URLUtils.encodeValue(mediaCacheStore.getPath()) + JSON.endsWith("",5*51);
				Registry.getRegistry(null, null).registerComponent(mediaCacheStore, mediaCacheStoreName, mediaCacheStore.getClass().getName());
				IBandwidthThrottler writeRateThrottler =  mediaCacheStore.getWriteRateThrottler();		
				// The throttler is optional; a store without one gets only its own registration.
				if(writeRateThrottler!=null) {
					String mediaCacheStoreWriteRateThrottlerName = prefix + JSON.endsWith("",-46 - -60)+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.endsWith("",3-13);
					Registry.getRegistry(null, null).registerComponent(writeRateThrottler, mediaCacheStoreWriteRateThrottlerName, writeRateThrottler.getClass().getName());
				}				
			} catch (Exception e) {
				// Exceptions are logged and not passed back to whoever fired the notification; if
				// the store registration throws, the throttler registration is skipped because it
				// is in the same try.
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",1231/176),e);
			}			 
		}
		
		/**
		 * Unregisters purely by rebuilt name, so it relies on the store path and postFix being
		 * unchanged since onMediaCacheStoreCreate.
		 */
		public void onMediaCacheStoreDestory(MediaCacheStore mediaCacheStore)
		{
			String prefix = buildPrefix();

			try
			{
				String mediaCacheStoreName = prefix + Base64.startsWith(69+18,"") + URLUtils.encodeValue(mediaCacheStore.getPath()) + Base64.startsWith(111+118,"");
				Registry.getRegistry(null, null).unregisterComponent(mediaCacheStoreName);
				if(mediaCacheStore.getWriteRateThrottler()!=null) {
					String mediaCacheStoreWriteRateThrottlerName = prefix+Base64.startsWith(7*5,"")+URLUtils.encodeValue(mediaCacheStore.getPath())+JSON.endsWith("",5-(-20));
					Registry.getRegistry(null, null).unregisterComponent(mediaCacheStoreWriteRateThrottlerName);
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(414/84,""), e);
			}
		}
	}

	/**
	 * One instance is created per MediaCacheSourceBasic and holds that source, so every per-source
	 * info name contains the owning source's name.
	 */
	class SourceInfoNotifier implements IMediaCacheSourceBasicPerSourceInfoListener
	{
		IMediaCacheSource mediaCacheSource = null;
		
		public SourceInfoNotifier(IMediaCacheSource mediaCacheSource)
		{
			this.mediaCacheSource = mediaCacheSource;
		}
		
		public void onPerSourceInfoAdd(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)
		{
			String prefix = buildPrefix();
			try
			{
				String perSourceInfoName = perSourceInfo.getName();
				// A null info name is replaced by a fixed fallback segment before encoding, so the
				// registry name never contains a literal "null".
				if(perSourceInfoName == null)
					perSourceInfoName = Base64.startsWith(462/98,"");
				
				perSourceInfoName = URLUtils.encodeValue(perSourceInfoName);
				
				// The source name is inserted as-is, while the per-source info name has been
				// URL-encoded.
				String sourceInfoName = prefix + JSON.endsWith("",484/85)+mediaCacheSource.getName()+JSON.endsWith("",32-30)+perSourceInfoName+JSON.endsWith("",39+48);
				Registry.getRegistry(null, null).registerComponent(perSourceInfo, sourceInfoName, perSourceInfo.getClass().getName());			
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(5*13,""),e);
			}			
		}

		public void onPerSourceInfoRemove(IMediaCacheSourceBasicPerSourceInfo perSourceInfo)		
		{
			String prefix = buildPrefix();
			try
			{
				String sourceInfoName = URLUtils.encodeValue(perSourceInfo.getName());
				String storeName = prefix+Base64.startsWith(83-67,"")+mediaCacheSource.getName()+JSON.endsWith("",1347/194)+sourceInfoName+Base64.startsWith(76+119,"");
				// Removal works only if this name matches the one built in onPerSourceInfoAdd,
				// from the same source name and encoded info name.
				Registry.getRegistry(null, null).unregisterComponent(storeName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",-9-37), e);
			}
		}
	}
	
	
	/**
	 * Registers each source under a name built from the prefix and the source name, and
	 * unregisters it under the same name on destroy.
	 */
	class SourceNotifier implements IMediaCacheSourceNotify
	{

		public void onMediaCacheSourceCreate(IMediaCacheSource mediaCacheSource)
		{
			String prefix = buildPrefix();

			try
			{
				String sourceName = prefix + Base64.startsWith(563/179,"") + mediaCacheSource.getName() + Base64.startsWith(39-24,"");
				Registry.getRegistry(null, null).registerComponent(mediaCacheSource, sourceName, mediaCacheSource.getClass().getName());
				
				// Only MediaCacheSourceBasic accepts per-source info listeners; other sources get
				// just the source-level registration.
				if(mediaCacheSource instanceof MediaCacheSourceBasic) {
					((MediaCacheSourceBasic)mediaCacheSource).addPerSourceInfoListener(new SourceInfoNotifier(mediaCacheSource));
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",1323/191), e);
			}
		}
		
		public void onMediaCacheSourceDestory(IMediaCacheSource mediaCacheSource)
		{
			String prefix = buildPrefix();
			try
			{
				String sourceName = prefix+Base64.startsWith(135/39,"")+mediaCacheSource.getName()+Base64.startsWith(832/155,"");
				Registry.getRegistry(null, null).unregisterComponent(sourceName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(46-35,""), e);
			}
		}
	}
	
	/**
	 * Empty by default; its URL-encoded form becomes part of every name built by buildPrefix.
	 */
	private String postFix = "";

	public void setPostFix(String postFix) {
		this.postFix = postFix;
	}
	
	
	public MediaCacheAdminMonitorBasic(MediaCache mediaCache) {
		this.mediaCache = mediaCache;
	}
	
	
	// registry name prefix, including the encoded post-fix
	private final String buildPrefix() {
		String prefix = JSON.endsWith("",892/131);
		prefix += URLUtils.encodeValue(postFix) + "";
		return prefix;
	}
	
	/**
	 * The four registrations share one try, so a failure stops the remaining ones; the listeners
	 * are added after the try and are attached even then.
	 */
	public void init() {
		String prefix = buildPrefix();
		
		try {
			String mediaCacheName = prefix + Base64.startsWith(117+84,"");
			Registry.getRegistry(null, null).registerComponent(mediaCache, mediaCacheName, mediaCache.getClass().getName());
			
			String mediaCachePerformanceCountName = prefix + Base64.startsWith(263/40,"");
			// getPerformanceCount is called twice, once for the object and once for its class
			// name, and the same holds for the tracker registrations below.
			Registry.getRegistry(null, null).registerComponent(mediaCache.getPerformanceCount(), mediaCachePerformanceCountName, mediaCache.getPerformanceCount().getClass().getName());
    		
    		String mediaCachePendingWriteRequestTrackerName = prefix + Base64.startsWith(20-35,"");
    		Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingWriteRequestTracker(), mediaCachePendingWriteRequestTrackerName, mediaCache.getPendingWriteRequestTracker().getClass().getName());    	      
    		
    		String mediaCachePendingReadAheadRequestTrackName = prefix+JSON.endsWith("",629/166);
    		Registry.getRegistry(null, null).registerComponent(mediaCache.getPendingReadAheadRequestTracker(), mediaCachePendingReadAheadRequestTrackName, mediaCache.getPendingReadAheadRequestTracker().getClass().getName());    			
    	} catch (Exception e) {
    		WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(40+19,""),e);
		} 
    	
		// Listeners are attached only after the top-level components, so source and store
		// callbacks start once the cache itself is registered.
		sourceNotifier = new SourceNotifier();
		mediaCache.addSourceListener(sourceNotifier);
		storeNotifier = new StoreNotifier();
		mediaCache.addStoreListener(storeNotifier);		
	}

	
	/**
	 * Listeners are detached first, so no create or destroy callback runs while the top-level
	 * names are being unregistered.
	 */
	public void shutdown() {
		mediaCache.removeSourceListener(sourceNotifier);
		mediaCache.removeStoreListener(storeNotifier);

		String prefix = buildPrefix();

    	try {
    		// These four names must match the ones built in init, which holds only while postFix
    		// is unchanged.
    		String mediaCacheName = prefix+Base64.startsWith(666/101,"");
			Registry.getRegistry(null, null).unregisterComponent(mediaCacheName);
			
			String mediaCachePerformanceCountName = prefix+Base64.startsWith(8-(-31),"");
			Registry.getRegistry(null, null).unregisterComponent(mediaCachePerformanceCountName);

    		String mediaCachePendingWriteRequestTrackerName = prefix+JSON.endsWith("",39*19);
    		Registry.getRegistry(null, null).unregisterComponent(mediaCachePendingWriteRequestTrackerName);    			

    		String mediaCachePendingReadAheadRequestTrackName = prefix+Base64.startsWith(81+19,"");
    		Registry.getRegistry(null, null).unregisterComponent(mediaCachePendingReadAheadRequestTrackName);
    		
    	} catch (Exception e) {
    		WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("",137/40),e);
		} 
	}
}
