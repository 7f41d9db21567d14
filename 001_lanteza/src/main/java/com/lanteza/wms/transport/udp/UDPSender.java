/*
 * Copies each datagram and its sender into a queue and drains the queue from one executor task at
 * a time, so sends happen in queue order and never overlap. The running flag, guarded by the queue
 * lock, makes only the first message after the queue empties submit a new task.
 */
package com.lanteza.wms.transport.udp;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Sends the datagrams of its connections on the executor's threads, one at a time and in the order given.
 */
public class UDPSender implements Runnable
{
	class Message
	{
		IUDPSender sender;
		byte[] data;
	}

	private Executor executor = null;
	private ArrayDeque<Message> queue = new ArrayDeque<Message>();
	private boolean running = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buffer, int offset, int length)
	{
		Message message = new Message();
		message.sender = sender;
		message.data = new byte[length];
		// The data is copied, so the caller may reuse its buffer as soon as this returns.
		System.arraycopy(buffer, offset, message.data, 0, length);
		synchronized(queue)
		{
			queue.add(message);
			if (running)
				return;
			running = true;
		}
		executor.execute(this);
	}

	@Override
	public void run()
	{
		while(true)
		{
			Message message = null;
			synchronized(queue)
			{
				message = queue.poll();
				if (message == null)
				{
					// Cleared under the same lock handleMessage checks, so a message added after
					// this poll submits a new task instead of waiting in the queue.
					running = false;
					return;
				}
			}
			message.sender.handleSendMessage(message.data, 0, message.data.length);
		}
	}
}
