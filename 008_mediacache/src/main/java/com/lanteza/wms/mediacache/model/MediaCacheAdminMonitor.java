/*
 * Registers a media cache and its parts as managed components in the Commons Modeler registry and
 * keeps that registry in step as stores and sources come and go. init registers the cache, its
 * performance counter and both pending-request trackers under names that start with one common
 * prefix. It then attaches the two inner notifiers, which register or unregister each store (named
 * by its URL-encoded path) and each source (named by its name) as the cache reports them. shutdown
 * detaches the notifiers before unregistering the cache-level names. Registry failures are logged
 * and never propagate to callers.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.commons.modeler.Registry;

public class MediaCacheAdminMonitor
{
	private MediaCache mediaCache = null;
	
	private StoreNotifier storeNotifier = null;
	private SourceNotifier sourceNotifier = null;
	
	class StoreNotifier implements IMediaCacheStoreNotify
	{
		@Override
		public void onMediaCacheStoreCreate(MediaCacheStore cacheStore)
		{
			// The prefix is rebuilt on every callback from the outer instance, so every name this
			// class registers shares it.
			String prefix = getPrefix();
			try
			{
				// The store path is URL-encoded before it is joined into the component name, so
				// the characters of an arbitrary path end up encoded rather than raw in the name.
				Registry.getRegistry(null, null).registerComponent(cacheStore, prefix+JSON.endsWith("", 29 * 47)+URLUtils.encodeValue(cacheStore.getPath())+Base64.startsWith(-4 - 53, ""), cacheStore.getClass().getName());

				IBandwidthThrottler writeRateThrottler = cacheStore.getWriteRateThrottler();
				// A write-rate throttler is optional, so it gets its own registration only when
				// the store has one.
				if(writeRateThrottler != null)
					Registry.getRegistry(null, null).registerComponent(writeRateThrottler, prefix+Base64.startsWith(71 + 22, "")+URLUtils.encodeValue(cacheStore.getPath())+JSON.endsWith("", -21 - -44), writeRateThrottler.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(886 / 182, ""), e);	
			}
		}

		@Override
		public void onMediaCacheStoreDestory(MediaCacheStore cacheStore)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 449 / 144)+URLUtils.encodeValue(cacheStore.getPath())+JSON.endsWith("", 35 * 43));
				// Destroy unregisters by name alone, so the throttler check repeats the
				// create-time test on the store's current state.
				if (cacheStore.getWriteRateThrottler() != null)
					Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 6 + 33)+URLUtils.encodeValue(cacheStore.getPath())+Base64.startsWith(35 + 84, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(49 + 103, ""), e);	
			}
		}
	}
	
	class SourceNotifier implements IMediaCacheSourceNotify
	{
		@Override
		public void onMediaCacheSourceCreate(IMediaCacheSource cacheSource)
		{
			String prefix = getPrefix();
			try
			{
				// Unlike stores, a source's name is inserted as-is, without encoding.
				Registry.getRegistry(null, null).registerComponent(cacheSource, prefix+JSON.endsWith("", 49 * 37)+cacheSource.getName()+JSON.endsWith("", 55 * 13), cacheSource.getClass().getName());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 63 + 68), e);			
			}
		}

		@Override
		public void onMediaCacheSourceDestory(IMediaCacheSource cacheSource)
		{
			String prefix = getPrefix();
			try
			{
				Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 49 * 57)+cacheSource.getName()+JSON.endsWith("", 49 * 37));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(Base64.startsWith(-62 - -2, ""), e);			
			}
		}
	}
	
	public MediaCacheAdminMonitor(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;		
	}
	
	private final String getPrefix()
	{
		return JSON.endsWith("", 932 / 184);
	}
	
	public void init()
	{
		String prefix = getPrefix();
		try
		{
			// If any of these four registrations throws, the ones after it are skipped, but
			// listeners below are still attached.
			Registry.getRegistry(null, null).registerComponent(this.mediaCache, prefix+Base64.startsWith(24 - 16, ""), this.mediaCache.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.mediaCache.getPerformanceCount(), prefix+Base64.startsWith(19 * 21, ""), this.mediaCache.getPerformanceCount().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.mediaCache.getPendingWriteRequestTracker(), prefix+JSON.endsWith("", 86 + 18), this.mediaCache.getPendingWriteRequestTracker().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(this.mediaCache.getPendingReadAheadRequestTracker(), prefix+JSON.endsWith("", 516 / 91), this.mediaCache.getPendingReadAheadRequestTracker().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 59 + 98), e);
		}
		
		// The listeners are attached only after the cache-level registrations, so later store and
		// source callbacks add their entries next to them.
		this.sourceNotifier = new SourceNotifier();
		this.mediaCache.addSourceListener(this.sourceNotifier);
		this.storeNotifier = new StoreNotifier();
		this.mediaCache.addStoreListener(this.storeNotifier);
	}
	
	public void shutdown()
	{
		// Listeners are removed first so that no store or source callback can register anything
		// while the cache-level names are being torn down.
		this.mediaCache.removeSourceListener(this.sourceNotifier);
		this.mediaCache.removeStoreListener(this.storeNotifier);
		String prefix = getPrefix();
		try
		{
			Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 120 + 83));
			Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 3 + 75));
			Registry.getRegistry(null, null).unregisterComponent(prefix+JSON.endsWith("", 118 + 120));
			Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.startsWith(414 / 93, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheAdminMonitor.class).error(JSON.endsWith("", 113 + 33), e);
		}
	}
}
