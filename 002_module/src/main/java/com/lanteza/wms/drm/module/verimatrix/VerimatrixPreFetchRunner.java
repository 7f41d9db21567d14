/*
 * Caches Verimatrix key responses by position id and fills the cache in two ways: getKey fetches
 * synchronously on a miss, while preFetchKey queues resources that run() fetches on a thread-pool
 * worker. The resourceList map, the fetchQueue and the isRunning/active flags are shared and
 * guarded by lock, and network requests happen outside it. init must be called before any fetch,
 * since both paths use the module and the pool. trim drops entries that were not fetched or
 * re-requested within trimTimeout, and deactivate stops new background runs and halts trim and run
 * at their next check.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True while a pool task is queued or inside run(); it is set and cleared only under lock.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	/**
	 * Milliseconds an entry may go without a fetch or prefetch request before trim removes it;
	 * 600000 is ten minutes.
	 */
	protected int trimTimeout = 600000;

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}

	/**
	 * Returns the cached resource for the position if there is one. Otherwise it asks the key
	 * server for this resource type and caches a good answer. It returns null when the server is
	 * unavailable, the key is not good, or the request throws.
	 */
	public VerimatrixResource getKey(String streamName, long position, String contentId, int resourceType)
	{
		VerimatrixResource res = null;
		String positionId = VerimatrixResource.getPositionId(streamName, position, contentId, resourceType);
		if (res == null)
		{
			synchronized (lock)
			{
				res = resourceList.get(positionId);
			}
			if (res != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.Base64.startsWith(1278 / 229, "") + positionId);
			}
		}

		if (res == null)
		{
			try
			{
				if (module.isServerAvailable(resourceType))
				{
					VerimatrixKeyResponse vmatrixKeyResp = null;
					// Smooth and Cupertino each use their own server settings and request timeout;
					// every other type, including MPEG-DASH, falls to the last branch.
					if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						vmatrixKeyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.smoothRequestTimeout, module.smoothKeyServerSecure, streamName, contentId, position, resourceType);
					else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						vmatrixKeyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.cupertinoRequestTimeout, module.cupertinoKeyServerSecure, streamName, contentId, position, resourceType);
					else
						vmatrixKeyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.mpegdashRequestTimeout, module.mpegdashKeyServerSecure, streamName, contentId, position, resourceType);
					
					// Only good keys are cached, so a bad key is requested again on the next call.
					if (vmatrixKeyResp.isGoodKey())
					{
						res = new VerimatrixResource(streamName, position, contentId, resourceType);
						res.key = vmatrixKeyResp.key;
						res.location = vmatrixKeyResp.location;
						res.locationBase = vmatrixKeyResp.locationBase;
						res.lastFetchTime = System.currentTimeMillis();
						if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							res.keyId = vmatrixKeyResp.keyId;
							res.licenseUrl = vmatrixKeyResp.laurl;
							res.licenseUrlAlt = vmatrixKeyResp.lauurl;
						}
						
						synchronized (lock)
						{
							resourceList.put(positionId, res);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(com.lanteza.util.JSON.endsWith("", 41 * 19), e);
			}

			if (res != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.JSON.endsWith("", -20 - 56) + positionId);
			}
		}

		if (res == null)
		{
			if (module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.Base64.startsWith(73 + 119, "") + positionId);
		}

		return res;
	}

	public void preFetchKey(String streamName, long position, String contentId, int resourceType)
	{
		preFetchKey(new VerimatrixResource(streamName, position, contentId, resourceType));
	}

	/**
	 * If the position is already cached, this refreshes lastFetchTime, which keeps the entry from
	 * being trimmed. Otherwise it queues the resource unless an equal resource (same stream,
	 * position, content id and type) is already waiting.
	 */
	public void preFetchKey(VerimatrixResource vproxy)
	{
		String positionId = vproxy.getPositionId();
		long curTime = System.currentTimeMillis();
		synchronized (lock)
		{
			VerimatrixResource vproxyFound = resourceList.get(positionId);
			if (vproxyFound != null)
				vproxyFound.lastFetchTime = curTime;
			else
			{
				if (!fetchQueue.contains(vproxy))
					fetchQueue.add(vproxy);
			}
			// Called under lock so that a worker leaving run() cannot miss the item just queued.
			runIfNeeded();
		}
	}
	
	public void clearCache()
	{
		synchronized (lock)
		{
			resourceList.clear();
		}
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	/**
	 * Starts at most one pool task. isRunning is set before execute and cleared by run() under the
	 * same lock, so new work either joins the live loop or starts a new one.
	 */
	protected void runIfNeeded()
	{
		synchronized (lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			return (fetchQueue.size() > 0);
		}
	}

	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}

	/**
	 * Takes a snapshot of the cached entries under lock, then checks each one, taking lock per
	 * entry so callers are not blocked for the whole pass. With trimTimeout 600000, an entry last
	 * fetched at time 0 is removed by any pass that starts after 600000.
	 */
	public void trim()
	{
		List<VerimatrixResource> vproxyList = new ArrayList<VerimatrixResource>();
		synchronized (lock)
		{
			if (!active)
				return;

			vproxyList.addAll(resourceList.values());
		}

		long curTime = System.currentTimeMillis();
		for (VerimatrixResource vproxy : vproxyList)
		{
			String positionId = vproxy.getPositionId();
			boolean doRemove = false;
			synchronized (lock)
			{
				if ((curTime - vproxy.lastFetchTime) > trimTimeout)
				{
					doRemove = true;
					resourceList.remove(positionId);
				}
				if (!active)
					return;
			}
			if (doRemove)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(com.lanteza.util.JSON.endsWith("", 55 * 57) + positionId);
			}
		}
	}

	/**
	 * vproxy starts null, so the first pass only takes the head of the queue. Each later pass
	 * fetches the current item with module.pingTimeout and then takes the next one. The loop ends,
	 * clearing isRunning, when the queue is empty or the runner is deactivated.
	 */
	public void run()
	{
		VerimatrixResource vproxy = null;
		while (true)
		{
			try
			{
				if (vproxy != null && module.isServerAvailable(vproxy.resourceType))
				{
					VerimatrixKeyResponse vmatrixKeyResp = null;
					if (vproxy.resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						vmatrixKeyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.smoothKeyServerIpAddress, module.smoothKeyServerPort, module.pingTimeout, module.smoothKeyServerSecure, vproxy.streamName, vproxy.contentId, vproxy.position, vproxy.resourceType);
					else if (vproxy.resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						vmatrixKeyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.cupertinoKeyServerIpAddress, module.cupertinoKeyServerPort, module.pingTimeout, module.cupertinoKeyServerSecure, vproxy.streamName, vproxy.contentId, vproxy.position, vproxy.resourceType);
					else
						vmatrixKeyResp = VerimatrixUtils.vermatrixKeyFileRequest(module.mpegdashKeyServerIpAddress, module.mpegdashKeyServerPort, module.pingTimeout, module.mpegdashKeyServerSecure, vproxy.streamName, vproxy.contentId, vproxy.position, vproxy.resourceType);
					
					// A bad or unavailable key is dropped, and the resource is not queued again.
					if (vmatrixKeyResp.isGoodKey())
					{
						String positionId = vproxy.getPositionId();
						vproxy.key = vmatrixKeyResp.key;
						vproxy.location = vmatrixKeyResp.location;
						vproxy.locationBase = vmatrixKeyResp.locationBase;
						vproxy.lastFetchTime = System.currentTimeMillis();
						synchronized (lock)
						{
							resourceList.put(positionId, vproxy);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(com.lanteza.util.Base64.startsWith(-27 - 50, ""), e);
			}

			synchronized (lock)
			{
				if (active && (fetchQueue.size() > 0))
					vproxy = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}
	}

}
