package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.LinkedList;

import org.apache.mina.common.IoSession;

/**
 * Follows a client's responses out to the network: the players fill the pending tracker while
 * they write; when the response goes out it is queued with its size, and the last tracker is the
 * latest response of which bytes were written, found from the bytes the session still has to write.
 */
public class ClientWriteListener implements IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private LinkedList<ClientResponseTracker> trackers = new LinkedList<ClientResponseTracker>();
	private ClientResponseTracker lastTracker = null;
	private long totalQueued = 0;

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		return pendingTracker;
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
		long size = responseMessage.getContentLength();
		if (size <= 0)
			return;
		pendingTracker.start = totalQueued;
		pendingTracker.size = size;
		totalQueued += size;
		trackers.add(pendingTracker);
		pendingTracker = new ClientResponseTracker();
	}

	public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		IoSession session = client.getIoSession();
		long written = totalQueued - (session == null ? 0 : session.getScheduledWriteBytes());
		while (!trackers.isEmpty() && trackers.getFirst().start < written)
		{
			lastTracker = trackers.removeFirst();
			lastTracker.sent = Math.min(lastTracker.size, written - lastTracker.start);
			if (lastTracker.sent < lastTracker.size)
			{
				trackers.addFirst(lastTracker);
				break;
			}
		}
		return lastTracker;
	}
}
