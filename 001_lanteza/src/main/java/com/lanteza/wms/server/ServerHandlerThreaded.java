/*
 * Moves a MINA acceptor's session events off the IO threads onto a handler pool while keeping each
 * session's events in order. Each session gets one EventQueue, stored as a session attribute.
 * Adding to a queue schedules its run method on the pool only when it is not already running. run
 * drains events one at a time until the queue is empty, so at most one thread works on a session
 * at once. sessionCreated and exceptionCaught skip the queue and run on the calling thread.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.ThreadPool;

import java.util.LinkedList;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Hands the events of the acceptor's sessions to a ServerHandler on the handler thread pool, so the IO threads
 * don't wait on request handling. The events of one session run one after another, in arrival order.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	/**
	 * Session attribute key under which the session's queue is stored.
	 */
	private static final String EVENTQUEUE = ServerHandlerThreaded.class.getName() + ".eventQueue";

	private ServerHandler serverHandler = null;
	private ThreadPool threadPool = null;

	private class EventQueue implements Runnable
	{
		private IoSession session = null;
		private LinkedList<Runnable> events = new LinkedList<Runnable>();
		/**
		 * True from scheduling until a drain finds the queue empty. Guarded by the queue's
		 * monitor.
		 */
		private boolean running = false;

		EventQueue(IoSession session)
		{
			this.session = session;
		}

		void add(Runnable event)
		{
			synchronized (this)
			{
				events.add(event);
				if (running)
					return;
				running = true;
			}
			// Scheduled outside the lock, and only by the caller that changed running from false
			// to true.
			threadPool.execute(this);
		}

		public void run()
		{
			while (true)
			{
				Runnable event = null;
				synchronized (this)
				{
					event = events.poll();
					if (event == null)
					{
						// Cleared in the same lock as the empty check. A racing add either sees
						// running still true and its event gets polled, or it schedules a new run.
						running = false;
						return;
					}
				}
				try
				{
					event.run();
				}
				catch (Exception e)
				{
					// A failing event is reported, and the queue keeps draining the events after
					// it.
					serverHandler.exceptionCaught(session, e);
				}
			}
		}
	}

	public ServerHandlerThreaded(ServerHandler serverHandler, ThreadPool threadPool)
	{
		this.serverHandler = serverHandler;
		this.threadPool = threadPool;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	private void queue(IoSession session, Runnable event)
	{
		EventQueue queue = null;
		// Locked on the session, so two first events cannot create two queues.
		synchronized (session)
		{
			queue = (EventQueue)session.getAttribute(EVENTQUEUE);
			if (queue == null)
			{
				queue = new EventQueue(session);
				session.setAttribute(EVENTQUEUE, queue);
			}
		}
		queue.add(event);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		// the session info must exist before any other event of the session
		serverHandler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(final IoSession session) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				try
				{
					serverHandler.sessionOpened(session);
				}
				catch (Exception e)
				{
					serverHandler.exceptionCaught(session, e);
				}
			}
		});
	}

	@Override
	public void sessionClosed(final IoSession session) throws Exception
	{
		// Queued behind earlier events, so the close is handled after the session's last message.
		queue(session, new Runnable()
		{
			public void run()
			{
				serverHandler.sessionClosed(session);
			}
		});
	}

	@Override
	public void sessionIdle(final IoSession session, final IdleStatus status) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				serverHandler.sessionIdle(session, status);
			}
		});
	}

	@Override
	public void messageReceived(final IoSession session, final Object message) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				serverHandler.messageReceived(session, message);
			}
		});
	}

	@Override
	public void messageSent(final IoSession session, final Object message) throws Exception
	{
		queue(session, new Runnable()
		{
			public void run()
			{
				try
				{
					serverHandler.messageSent(session, message);
				}
				catch (Exception e)
				{
					serverHandler.exceptionCaught(session, e);
				}
			}
		});
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		// Runs at once, out of order with any events still in the queue.
		serverHandler.exceptionCaught(session, cause);
	}
}
