/*
 * Pings are registered with add under their id and send time. handleResult removes a ping; for a
 * validated answer it records the round trip on the client, then calls the ping's result.
 * checkPingTimeout gathers the expired ids under the lock, then resolves each one through
 * handleResult as not validated.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pings sent to a client that wait for its answer, by ping id; a ping left unanswered
 * past the client's ping timeout is handed to its result as not validated.
 */
public class ClientPingResults
{
	class PendingPing
	{
		long time = 0;
		IModulePingResult pingResult = null;

		PendingPing(long time, IModulePingResult pingResult)
		{
			this.time = time;
			this.pingResult = pingResult;
		}
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized void add(long time, int id, IModulePingResult pingResult)
	{
		pendingPings.put(Integer.valueOf(id), new PendingPing(time, pingResult));
	}

	public void handleResult(IClient client, int id, boolean isValidate)
	{
		PendingPing pendingPing = null;
		synchronized(this)
		{
			// Removing under the lock lets an answer and a timeout for the same ping resolve it
			// only once; whichever comes second finds nothing and returns.
			pendingPing = pendingPings.remove(Integer.valueOf(id));
		}
		if (pendingPing == null)
			return;
		if (isValidate)
			client.setPingRoundTripTime(System.currentTimeMillis() - client.getConnectTime() - pendingPing.time);
		if (pendingPing.pingResult != null)
			pendingPing.pingResult.onResult(client, pendingPing.time, id, isValidate);
	}

	public void checkPingTimeout(IClient client, long currentTime)
	{
		List<Integer> timedOut = new ArrayList<Integer>();
		synchronized(this)
		{
			for (Map.Entry<Integer, PendingPing> entry : pendingPings.entrySet())
			{
				// currentTime is compared directly with the stored send time, so the caller must
				// pass it in the same base.
				if (currentTime - entry.getValue().time > client.getPingTimeout())
					timedOut.add(entry.getKey());
			}
		}
		// Timed-out ids are resolved after the lock is released; handleResult takes the lock again
		// for each one.
		for (Integer id : timedOut)
			handleResult(client, id.intValue(), false);
	}
}
