package com.lanteza.wms.rtp.model;

import com.lanteza.wms.sip.SIPUrl;

// an RTSP request URL: app, app instance and stream name as a SIP URL splits them, host and query from the URL
public class RTPUrl extends SIPUrl
{
	public RTPUrl(String url, boolean isSource)
	{
		super(url, isSource);
		decodeURL(isSource);
	}
}
