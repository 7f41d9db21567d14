/*
 * getInstance is the only entry point. It reads a class name from the application instance's RTP
 * properties and instantiates it by reflection. It falls back to SenderReport when no name is set
 * or loading fails, and calls init either way before returning the sender. SenderReport keeps the
 * time of its last report per instance, so each packetizer's sender paces itself.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Creates the RTCP sender of a packetizer: the class that the RTP property rtpPacketizerRTCPSenderClass
 * names, else one that sends an RTCP sender report (RFC 3550 6.4.1) every few seconds.
 */
public class RTPPacketizerRTCPSenderFactory
{
	public static final String PROP_SENDERCLASS = "rtpPacketizerRTCPSenderClass";
	public static final int DEFAULT_REPORTINTERVAL = 5000;
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static class SenderReport extends RTPPacketizerRTCPSenderBase
	{
		private long lastReportTime = -1;

		@Override
		public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode)
		{
			long now = System.currentTimeMillis();
			// No report goes out before the first packet, and at most one per 5000 ms of wall
			// clock; the first report after packets exist is sent at once.
			if (rtpPacketizer.getPacketCount() == 0 || (lastReportTime >= 0 && now - lastReportTime < DEFAULT_REPORTINTERVAL))
				return 0;
			lastReportTime = now;

			byte[] sr = new byte[28];
			// Version 2 with no report blocks, packet type 200, and length 6 (seven 32 bit words
			// less one), matching the 28 bytes.
			sr[0] = (byte)0x80;
			sr[1] = (byte)200;
			BufferUtils.longToByteArray(6, sr, 2, 2);
			BufferUtils.longToByteArray(rtpTrack.getSSRC(), sr, 4, 4);
			// NTP time is seconds since 1900 (Unix seconds plus 2208988800) with the millisecond
			// remainder as a 32 bit fraction, e.g. 500 ms gives 2^31.
			BufferUtils.longToByteArray(now / 1000 + NTP_EPOCH_OFFSET, sr, 8, 4);
			BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, sr, 12, 4);
			// The RTP timestamp is the millisecond timecode in track clock units, e.g. 2000 at
			// 90000 Hz gives 180000.
			BufferUtils.longToByteArray(timecode * rtpTrack.getTimescale() / 1000, sr, 16, 4);
			BufferUtils.longToByteArray(rtpPacketizer.getPacketCount(), sr, 20, 4);
			BufferUtils.longToByteArray(rtpPacketizer.getRTCPOctetCount(), sr, 24, 4);
			return rtpTrack.sendRCTPMessage(outputStream, sr, 0, sr.length);
		}
	}

	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		IRTPPacketizerRTCPSender sender = null;
		String className = appInstance == null ? null : appInstance.getRTPProperties().getPropertyStr(PROP_SENDERCLASS, null);
		if (className != null)
		{
			try
			{
				// newInstance needs a public no argument constructor; any failure, including a
				// class of the wrong type, is logged and the default is used.
				sender = (IRTPPacketizerRTCPSender)Class.forName(className).newInstance();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error("RTPPacketizerRTCPSenderFactory.getInstance: " + className, e);
			}
		}
		if (sender == null)
			sender = new SenderReport();
		sender.init(appInstance, rtpSession, rtpPacketizer);
		return sender;
	}
}
