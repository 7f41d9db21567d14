/*
 * A MINA session handler that links a network session to one media caster. Open and close events
 * go to the media caster, received bytes go to the data receiver, and sessions that go idle or
 * raise an exception are closed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	protected IMediaCasterDataReceiver dataReceiver = null;

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		mediaCaster.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		mediaCaster.sessionClosed(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		if (message instanceof MediaCasterMessage)
			message = ByteBuffer.wrap(((MediaCasterMessage)message).getMessage());
		if (message instanceof ByteBuffer)
			dataReceiver.onData((ByteBuffer)message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		// Every idle status closes the session; the idle times are set wherever the session is
		// configured.
		session.close();
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Logs the caster id and the cause, then closes; the exception is not passed on to the
		// media caster.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).warn("exceptionCaught: " + mediaCaster.getMediaCasterId() + ": " + cause.toString());
		session.close();
	}
}
