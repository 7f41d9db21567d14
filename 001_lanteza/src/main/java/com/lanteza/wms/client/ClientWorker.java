package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// works off the received RTMP data of a client in order, on a thread of the virtual host's pool:
// decodes the messages and runs the functions they call; stops when no data is left
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean isRunning = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	// the reader reuses its buffer: the worker gets a copy of the message bytes
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer dataBuffer, int offset, int len)
	{
		byte[] data = new byte[len];
		dataBuffer.position(offset);
		dataBuffer.get(data);
		client.addRequestData(ByteBuffer.wrap(data), 0, len, null);
	}

	public void run()
	{
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		while (true)
		{
			RequestData data = null;
			synchronized(this)
			{
				data = isRunning ? client.getNextRequestData() : null;
				if (data == null)
				{
					isRunning = false;
					thread = null;
					return;
				}
			}
			List functions = new ArrayList();
			RequestProcessData.processNextRequest(client.getVHost(), client, data.byteBuffer, data.rdPos, data.rdLen, functions);
			RequestProcessFunctions.processFunctions(client.getVHost(), client, functions);
		}
	}

	public synchronized boolean isRunning()
	{
		return isRunning;
	}

	public synchronized void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
