package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

// keeps an RTP session from timing out while its responses (and interleaved data) go out
public class RTPWriteListener implements IResponseListener
{
	private RTPSession rtpSession = null;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized void unhook()
	{
		rtpSession = null;
	}

	@Override
	public void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	@Override
	public void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = null;
		synchronized(this)
		{
			rtpSession = this.rtpSession;
		}
		if (rtpSession != null)
			rtpSession.touch();
	}
}
