/*
 * Immutable result of a description lookup: the session description text, the RTP stream context
 * built for it, and whether the ports were negotiated.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private RTPStreamContext rtpStreamContext = null;
	private boolean portsNegotiated = false;

	public RTPSessionDescriptionData(String sessionDescriptionData, RTPStreamContext rtpStreamContext, boolean portsNegotiated)
	{
		this.sessionDescriptionData = sessionDescriptionData;
		this.rtpStreamContext = rtpStreamContext;
		this.portsNegotiated = portsNegotiated;
	}

	/**
	 * Validity depends only on the text. The stream context is set even for an invalid result,
	 * because the basic provider returns one in every case.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	// true when the source negotiated the ports (RTSP SETUP), false when they come from the SDP
	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}
}
