/*
 * Adapts MINA session events to an RTSP worker. Open, close, incoming data and idle events are
 * forwarded to the matching worker callback, and errors are logged at debug level before the
 * session is closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker =  worker;
	}
	
    public void sessionCreated(IoSession session) {
    }

    public void sessionOpened(IoSession session) {
    	worker.onOpen(session);
    }

    public void sessionClosed(IoSession session)
    {
    	worker.onClose(session);
    }

    public void messageReceived(IoSession session, Object message)
    {
    	// The cast assumes the filter chain delivers raw ByteBuffer messages; any other message
    	// type throws ClassCastException here.
    	worker.onMessage(session, (ByteBuffer) message);
    }

    @Override
    public void sessionIdle(IoSession ioSession, IdleStatus status)
    {
    	worker.onIdle(ioSession);
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.startsWith(-9 - -38, "")+cause.toString());

        // Closing lets MINA raise sessionClosed, so the worker still sees onClose after an error.
        session.close();
    }

}
