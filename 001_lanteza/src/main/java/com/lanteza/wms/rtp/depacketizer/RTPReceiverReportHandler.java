/*
 * Updated with each RTP packet of a source and read whenever a receiver report is built; both
 * methods are synchronized because they share the counters. handleRTPPacket extends the 16 bit
 * sequence number and, when the track has a timescale, folds the transit time into the jitter.
 * fillInRTCP derives cumulative and interval loss and moves the interval base forward on every
 * call.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

/**
 * Keeps the reception statistics of an RTP source (RFC 3550 A.1, A.3, A.8) and writes them as an RTCP
 * receiver report block.
 */
public class RTPReceiverReportHandler
{
	private RolloverLong sequence = new RolloverLong(16);
	private long baseSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private long lastTransit = Long.MIN_VALUE;
	private double jitter = 0;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length < 12)
			return;
		// RolloverLong over 16 bits turns wrapped sequence numbers into a growing value, e.g.
		// 65535 followed by 0 becomes 65536.
		sequence.set(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
		if (baseSeq < 0)
			baseSeq = sequence.get();
		received++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Arrival time is turned from milliseconds into RTP clock units (90000 Hz gives 90 per
			// millisecond), so it is comparable with the packet's RTP timestamp at bytes 4 to 7.
			long arrival = (System.nanoTime() / 1000000L) * timescale / 1000L;
			long transit = arrival - BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
			if (lastTransit != Long.MIN_VALUE)
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
			lastTransit = transit;
		}
	}

	// writes a 24 byte report block about source ssrc at buffer[offset]; false while nothing was received
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long ssrc)
	{
		if (received == 0)
			return false;

		long expected = sequence.get() - baseSeq + 1;
		// Cumulative loss is clamped to 0..0x7fffff to fit 24 bits; duplicates can make received
		// exceed expected.
		long lost = Math.max(0, Math.min(expected - received, 0x7fffff));
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// The loss fraction covers the interval since the last report, scaled by 256, e.g. 5 lost
		// of 100 expected gives 12.
		int fraction = (expectedInterval <= 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset + 4] = (byte)fraction;
		BufferUtils.longToByteArray(lost, buffer, offset + 5, 3);
		BufferUtils.longToByteArray(sequence.get(), buffer, offset + 8, 4);
		BufferUtils.longToByteArray((long)jitter, buffer, offset + 12, 4);
		// Last SR and delay since last SR are written as 0.
		BufferUtils.longToByteArray(0, buffer, offset + 16, 4);
		BufferUtils.longToByteArray(0, buffer, offset + 20, 4);
		return true;
	}
}
