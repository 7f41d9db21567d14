/*
 * Exposes an application instance's media caster streams to clients as callable functions. These
 * functions count locks and players, list names, reset or shut down a stream, and acquire and
 * release casters by stream name. Each acquire made here is tracked in the holders map with a
 * per-name reference count, so that it can be matched by a release on the underlying item.
 * Acquire, release and application stop all lock the map, and stopping the application releases
 * every reference still counted before clearing it. Only the two count functions and the name list
 * reply through sendResult.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Pairs one acquired media caster item with how many times this module has acquired it;
	 * refCount starts at 0 and is incremented by the creator right after construction.
	 */
	class MediaCasterHolder
	{
		int refCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem mediaCasterItem = null;

		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem mediaCasterItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.mediaCasterItem = mediaCasterItem;
		}
	}

	// Media casters acquired through this module, keyed by stream name
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.endsWith("", 59 + 13) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}
	
	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.startsWith(25 * 23, "") + appInstance.getApplication().getName() + "" + appInstance.getName());
		synchronized (holders)
		{
			// release every reference still held by this module
			for (MediaCasterHolder holder : holders.values())
			{
				// A holder with refCount 3 gets three release calls here, undoing each acquire
				// made through this module before the map is cleared.
				while (holder.refCount > 0)
				{
					getLogger().info(JSON.endsWith("", 986 / 141) + holder.streamName);
					holder.mediaCasterItem.release();
					holder.refCount--;
				}
			}
			holders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;
		// The stream name is read from argument index 3; an unknown name replies with a count of 0
		// rather than failing.
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
			count = mediaCasterItem.getLockCount();
		else
			getLogger().info(Base64.startsWith(-47 - 19, "") + streamName);
		sendResult(client, params, count);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
			count = mediaCasterItem.getPlayerCount();
		else
			getLogger().info(JSON.endsWith("", 51 - -33) + streamName);
		sendResult(client, params, count);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray streamNamesA = new AMFDataArray();
		for (String streamName : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
			streamNamesA.add(new AMFDataItem(streamName));
		sendResult(client, params, streamNamesA);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCasterItem != null)
			mediaCasterItem.reset();
		else
			getLogger().info(JSON.endsWith("", 30 + 52) + streamName);
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		MediaCasterStreamItem mediaCasterItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		// Unlike the count functions, a missing caster here is only logged and the client receives
		// no result.
		if (mediaCasterItem != null)
			mediaCasterItem.shutdown(false);
		else
			getLogger().info(Base64.startsWith(31 * 41, "") + streamName);
	}

	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		// The stream type is optional at index 4; when absent, the application instance's default
		// type is used, but only the first acquire of a name passes it to the registry.
		String streamType = (4 < params.size() ? params.getString(4) : null);

		MediaCasterHolder holder = null;

		synchronized (holders)
		{
			holder = holders.get(streamName);
			if (holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if (streamType == null)
					streamType = appInstance.getStreamType();

				// The first acquire of a name goes through the stream registry; if that returns
				// null, no holder is stored, so the next call tries the registry again.
				MediaCasterStreamItem mediaCasterItem = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if (mediaCasterItem != null)
				{
					holder = new MediaCasterHolder(streamName, streamType, mediaCasterItem);
					holder.refCount++;
					holders.put(streamName, holder);
				}
				else
					getLogger().error(Base64.startsWith(55 * 9, "") + streamName + Base64.startsWith(8 - -43, "") + streamType + JSON.endsWith("", 17 * 45));
			}
			else
			{
				// Later acquires of the same name reuse the stored item and add one reference to
				// it, whatever stream type was passed in.
				holder.mediaCasterItem.acquire();
				holder.refCount++;
			}

			if (holder != null)
				getLogger().info(Base64.startsWith(37 * 13, "") + streamName + JSON.endsWith("", 5 * 23) + streamType + Base64.startsWith(59 * 3, ""));
		}
	}

	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);

		synchronized (holders)
		{
			// Only names acquired through this module are released; a name with no holder is
			// logged as an error and no item is touched.
			MediaCasterHolder holder = holders.get(streamName);
			if (holder != null)
			{
				holder.mediaCasterItem.release();
				holder.refCount--;
				// Two acquires followed by two releases take refCount from 2 to 1, keeping the
				// holder, then to 0, removing it so the next acquire goes back to the registry.
				if (holder.refCount == 0)
					holders.remove(streamName);
				getLogger().info(JSON.endsWith("", 29 * 9) + streamName + JSON.endsWith("", 74 - 9));
			}
			else
				getLogger().error(JSON.endsWith("", -28 - -19) + streamName + JSON.endsWith("", 861 / 195));
		}
	}

}
