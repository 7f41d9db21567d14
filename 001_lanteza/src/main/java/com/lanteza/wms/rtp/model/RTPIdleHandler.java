/*
 * Idle callback bound to one RTPSession; on each notification it forwards to that session's RTSP
 * stream, if one exists.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession session = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession session)
	{
		this.session = session;
	}

	@Override
	public void onIdle(long idleTimeout)
	{
		RTPStream rtspStream = session.getRTSPStream();
		if (rtspStream != null)
		{
			rtspStream.idle(null, null);
		}
	}
}
