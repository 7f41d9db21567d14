/*
 * Rebuilds H.264 video from RTP packets into RTPPacket objects that hold one RTP timestamp each,
 * with every NAL unit written behind a 4-byte big-endian length. handleRTPPacket checks the SSRC
 * and strips padding. It reads the timestamp and sends the packet being built when the timestamp
 * changes, and it drops data after sequence gaps until a new timestamp arrives. It then parses the
 * payload as a single NAL unit, a type 24 aggregate or a type 28 fragment, or in passThroughMode
 * appends it unchanged. sendPacket holds each finished packet back by one call, so a later packet
 * with an earlier timecode can rewrite the held packet's timecode and offset. startup sets the
 * resync flag and registers this object as the RTCP timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Fed every accepted packet in handleRTPPacket; its longValue is the current sequence number
	 * used for gap detection.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being filled for the current RTP timestamp; null between timestamps and created on
	 * demand by startPacket.
	 */
	private RTPPacket currentPacket = null;
	@SuppressWarnings("unused")
	private byte[] pendingBytes = null;
	@SuppressWarnings("unused")
	private byte[] scratchBuffer = null;
	@SuppressWarnings("unused")
	private Object lock = new Object();

	/**
	 * RTP timestamp of the last accepted packet; stays -1 until one is accepted, and
	 * getAdjTimecode returns -1 until then.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 turns the gap check off for the first packet.
	 */
	private long lastSequence = -1;
	private boolean waitingForResync = false;
	private int skippedCount = 0;
	@SuppressWarnings("unused")
	private boolean unusedFlag = false;
	/**
	 * Running byte count of the fragmented NAL in progress, including its rebuilt one-byte header.
	 */
	private int pendingFragmentLength = 0;
	/**
	 * Array already added to currentPacket; its first four bytes stay zero until
	 * flushFragmentHeader writes the finished length into them.
	 */
	private byte[] fragmentHeader = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	/**
	 * Latches: once a track reports codec config, later calls return true without asking again.
	 */
	private boolean codecConfigSeen = false;

	/**
	 * Timecode of the last packet passed on by sendPacket; used to average timecodes when packets
	 * arrive out of order.
	 */
	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	private RTPPacket heldPacket = null;
	/**
	 * Counts gaps since the last in-order packet; reset to 0 whenever a packet follows its
	 * predecessor.
	 */
	private int sequenceGapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	private boolean passThroughMode = false;
	/**
	 * 0 turns the size limit off.
	 */
	private long maxPacketSize = 0;
	private String contextName = Base64.startsWith(31 * 11, "");
	/**
	 * One bit per unsupported payload type (1 for 25, 2 for 26, 4 for 27, 8 for 29), so each type
	 * is warned about once per instance.
	 */
	private int warnedTypesMask = 0;

	public RTPDePacketizerRFC3984H264()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		// Read after super.init; the current field values are the defaults, so missing properties
		// leave false and 0.
		passThroughMode = properties.getPropertyBoolean(Base64.startsWith(46 - -34, ""), passThroughMode);
		maxPacketSize = properties.getPropertyLong(JSON.endsWith("", 665 / 205), maxPacketSize);
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-60 - -14, ""));
		}

	}

	public boolean canHandle(RTPTrack newTrack)
	{
		if (newTrack.isVideo())
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack newTrack, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(socketAddress, newTrack, buffer, offset, len);

		if (debugLog)
		{
			final int showLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-13 - -55, "") + newTrack.getTrackId() + "" + len + JSON.endsWith("", 29 * 53) + DebugUtils.formatBytesShort(buffer, offset, showLen) + "");
		}

		// Packets that fail the SSRC check never reach rtcpHandler.
		if (!checkRTCPSSRC(socketAddress, newTrack, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, newTrack, buffer, offset, len);
	}

	protected boolean isCodecConfig(RTPTrack newTrack)
	{
		if (!codecConfigSeen)
		{
			codecConfigSeen = newTrack.isCodecConfig();
		}
		return codecConfigSeen;
	}

	protected byte[] getCodecConfig(RTPTrack newTrack)
	{
		return newTrack.getCodecConfig();
	}

	/**
	 * Writes the length big-endian into the header's first four bytes; for example, 1300 becomes
	 * 00 00 05 14. Clearing the state afterwards keeps a later call from overwriting it. It runs
	 * before any new NAL starts and before a packet is sent, so a fragmented NAL gets its length
	 * even if no end fragment arrives.
	 */
	private final void flushFragmentHeader()
	{
		if (fragmentHeader != null)
		{
			fragmentHeader[0] = (byte) ((pendingFragmentLength >> 24) & 0xff);
			fragmentHeader[1] = (byte) ((pendingFragmentLength >> 16) & 0xff);
			fragmentHeader[2] = (byte) ((pendingFragmentLength >> 8) & 0xff);
			fragmentHeader[3] = (byte) ((pendingFragmentLength) & 0xff);
		}
		fragmentHeader = null;
		pendingFragmentLength = 0;
	}

	/**
	 * Does nothing while a packet exists, so every NAL with the same timestamp goes into one
	 * packet carrying the first timecode.
	 */
	private final void startPacket(long newTimecode)
	{
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(newTimecode);
		}
	}

	/**
	 * Stream name, or fixed text when track is null, followed by the current time formatted in the
	 * system default time zone and locale.
	 */
	static public String logTimeContext(RTPTrack track)
	{
		String strTimeContext = "";
		Date now = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", 37 + 85), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return ((track == null ? JSON.endsWith("", 3 * 13) : track.getStream().getStreamName())) + JSON.endsWith("", -57 - 27) + dateFormat.format(now) + JSON.endsWith("", 106 + 23);
	}

	static public String logContext(RTPTrack track)
	{
		String strTimeContext = "";
		return ((track == null ? JSON.endsWith("", 15 * 27) : track.getStream().getStreamName()));
	}

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack newTrack, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(socketAddress, newTrack, buffer, offset, len);

		if (debugLog)
		{
			final int showLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug((JSON.endsWith("", 1221 / 182)) + newTrack.getTrackId() + "" + len + JSON.endsWith("", 15 + 25) + DebugUtils.formatBytesShort(buffer, offset, showLen) + "");
		}

		receiverReportHandler.handleRTPPacket(socketAddress, newTrack, buffer, offset, len);

		if (!checkRTPSSRC(socketAddress, newTrack, buffer, offset, len))
			return;

		// len is reduced by the padding before sequence tracking and parsing, so padding bytes
		// never end up inside a NAL.
		len = removeRTPPadding(buffer, offset, len);
		sequence.handleRTPPacket(newTrack, buffer, offset, len);

		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

		rtpTimestamp.set(rtpTimecode);

		setVideoCodecId(newTrack, 7);

		try
		{
			// Marker bit is the top bit of header byte 1.
			int rtpMarker = ((buffer[offset + 1] >> 7) & 0x1);
			boolean isNewPacket = rtpMarker == 0x1;
			boolean promoteToKeyframe = false;

			// A new timestamp closes the access unit: the pending fragment length is written
			// first, then the packet is sent. promoteToKeyframe becomes true only if an earlier
			// timestamp existed, and the resync logic below uses it to spot the first packet of a
			// new timestamp.
			if (rtpTimestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					flushFragmentHeader();

					sendPacket(newTrack, currentPacket, promoteToKeyframe);
				}
				currentPacket = null;
				if (lastTimestamp >= 0)
					promoteToKeyframe = true;
				lastTimestamp = rtpTimestamp.get();
			}

			// Runs after any send, so it applies only to data gathered under the current
			// timestamp; later NALs with that timestamp start a fresh packet.
			if (currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize)
			{
				// discard a packet that grew beyond the configured maximum size
				WMSLoggerFactory.getLogger(null).warn(Base64.startsWith(57 * 47, "") + contextName + JSON.endsWith("", -61 - 3) + currentPacket.getSize() + Base64.startsWith(24 - 14, "") + maxPacketSize);
				currentPacket = null;
			}

			// Payload starts after the 12-byte fixed RTP header, and skipRTPExtensions may move it
			// further.
			int pos = 12;
			pos = skipRTPExtensions(buffer, offset, len, pos);

			// While waiting, packets that carry the previous timestamp are dropped and counted.
			// The first packet with a new timestamp ends the wait, and lastSequence is set one
			// below its sequence number so the gap check below passes.
			if (waitingForResync)
			{
				if (!promoteToKeyframe)
				{
					skippedCount++;
					currentPacket = null;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(newTrack) + Base64.startsWith(94 - 54, "") + (skippedCount));
					}
					return;
				}
				else
				{
					// got a new timestamp after a sequence gap so we are good to continue
					syncTimecode = rtpTimestamp.get();
					lastSequence = sequence.longValue() - 1;
					waitingForResync = false;
				}

			}

			long currentSequence = sequence.longValue();
			// Example: lastSequence 100. A current value of 103 is a forward gap and starts a
			// resync, while 99 is behind and is dropped without updating lastSequence. Once more
			// than 30 gaps occur without an in-order packet, a resync starts whatever the
			// direction.
			if (lastSequence != -1 && (lastSequence + 1) != currentSequence)
			{
				// sequence has a gap
				sequenceGapCount++;

				if (sequenceGapCount > 30)
				{
					waitingForResync = true;
					skippedCount = 0;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(newTrack) + JSON.endsWith("", 50 + 10) + currentSequence + Base64.startsWith(440 / 64, "") + lastSequence + Base64.startsWith(730 / 123, "") + sequenceGapCount);
					}
				}
				else
				{
					if (currentSequence > lastSequence)
					{
						waitingForResync = true;
						skippedCount = 0;
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(newTrack) + JSON.endsWith("", 922 / 133) + currentSequence + JSON.endsWith("", 960 / 156) + lastSequence + JSON.endsWith("", 43 * 13) + sequenceGapCount);
						}
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(newTrack) + Base64.startsWith(384 / 124, "") + currentSequence + JSON.endsWith("", 5 - -54) + lastSequence + Base64.startsWith(72 - 52, "") + sequenceGapCount);
						}
						return; // this is an out of sequence packet so discard it
					}
				}

				if (waitingForResync)
				{
					// drop the current packet and wait for a sync
					currentPacket = null;
					// Storing the gapped packet's number keeps it as the reference for the next
					// check.
					lastSequence = sequence.longValue();
					return;
				}
			}
			syncTimecode = rtpTimestamp.get();

			lastSequence = sequence.longValue();
			sequenceGapCount = 0;

			// A packet with only header and extension still updates the sync state but adds no
			// data.
			if (pos >= len)
				return;

			if (passThroughMode)
			{
				startPacket(rtpTimestamp.get());
				PacketFragment fragment = new PacketFragment(buffer, offset + pos, len - pos);
				currentPacket.addFragment(fragment);
			}
			else
			{
				// NAL type is the low five bits of the first payload byte.
				int nalType = buffer[offset + pos + 0] & 0x1F;
				// For type 30 the next 12 bytes are skipped, and the type and length are then
				// taken from the new position.
				if (nalType == 30)
				{
					// skip 12 bytes
					pos += 12;
					nalType = buffer[offset + pos + 0] & 0x1F;
				}

				// Types 0 to 23 are whole NAL units: a 4-byte length, then the bytes. For example,
				// 1000 bytes are written as 00 00 03 E8 followed by the payload.
				// flushFragmentHeader first closes any fragmented NAL still open.
				if (nalType >= 0x00 && nalType <= 0x17)
				{
					// a NAL of this type is a complete NAL so we add it the current packet as a separate NAL.
					int nalLen = len - pos;
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(-32 - -23, "") + rtpTimestamp.get() + Base64.startsWith(1073 / 205, "") + nalLen);
					}

					if (nalLen > 0)
					{

						startPacket(rtpTimestamp.get());

						flushFragmentHeader();

						byte[] nalLenBuf = new byte[4];
						nalLenBuf[0] = (byte) ((nalLen >> 24) & 0xff);
						nalLenBuf[1] = (byte) ((nalLen >> 16) & 0xff);
						nalLenBuf[2] = (byte) ((nalLen >> 8) & 0xff);
						nalLenBuf[3] = (byte) ((nalLen) & 0xff);

						PacketFragment fragment = new PacketFragment(nalLenBuf, 0, nalLenBuf.length);
						currentPacket.addFragment(fragment);

						fragment = new PacketFragment(buffer, offset + pos, len - pos);
						currentPacket.addFragment(fragment);
					}
				}
				else if (nalType == 24)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 49 + 89) + rtpTimestamp.get());
					}

					// Each aggregated unit is a 2-byte size followed by that many NAL bytes. Trace
					// with remaining 20 and two 8-byte units: parsedLen goes 2, 10, 12, 20, and
					// the loop ends. It also stops when fewer than 2 bytes remain or a size is
					// zero. A size larger than the space left is skipped and pushes parsedLen past
					// the end.
					int remaining = len - pos - 1; //  -1 because of nalType
					int pos2 = offset + pos + 1;
					int parsedLen = 0;
					do
					{
						if (remaining - parsedLen < 2)
						{
							break;
						}

						int nalLen = BufferUtils.byteArrayToInt(buffer, pos2 + parsedLen, 2);

						if (nalLen == 0)
						{
							break;
						}

						parsedLen += 2;

						if (nalLen > 0 && nalLen <= remaining - parsedLen)
						{
							// valid nal, parse it out
							nalType = buffer[pos2 + parsedLen] & 0x1F;

							if (debugLog)
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(32 + 110, "") + rtpTimestamp.get() + Base64.startsWith(1019 / 192, "") + nalLen);
							}

							// keep only single NAL unit types, excluding type 14
							if (nalType >= 0x01 && nalType <= 0x17 && nalType != 0x0e)
							{

								// its a valid nal so write it out w/the length
								startPacket(rtpTimestamp.get());

								flushFragmentHeader();

								byte[] nalLenBuf = new byte[4];
								nalLenBuf[0] = (byte) ((nalLen >> 24) & 0xff);
								nalLenBuf[1] = (byte) ((nalLen >> 16) & 0xff);
								nalLenBuf[2] = (byte) ((nalLen >> 8) & 0xff);
								nalLenBuf[3] = (byte) ((nalLen) & 0xff);

								PacketFragment fragment = new PacketFragment(nalLenBuf, 0, nalLenBuf.length);
								currentPacket.addFragment(fragment);

								fragment = new PacketFragment(buffer, pos2 + parsedLen, nalLen);
								currentPacket.addFragment(fragment);
							}
						}
						parsedLen += nalLen;
					}
					while (parsedLen < remaining);
				}
				else if (nalType == 28)
				{
					// The fragment needs both the indicator byte and the fragment header byte; a
					// shorter payload is ignored.
					if (pos + 1 < len)
					{

						// The start bit is the top bit of the fragment header. The end bit is
						// never read, and the NAL is closed by the next flushFragmentHeader call.
						boolean start = (((buffer[offset + pos + 1] >> 7) & 0x1) == 0x1);

						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(45 * 31, "") + rtpTimestamp.get() + Base64.startsWith(-9 - -4, "") + start);
						}

						startPacket(rtpTimestamp.get());

						if (start)
						{

							flushFragmentHeader();

							int indicator = (buffer[offset + pos + 0] & 0xff);
							int type = ((buffer[offset + pos + 1] & 0xff) & 0x1F);

							// Rebuilds the original NAL header from the top three bits of the
							// indicator and the type in the fragment header; for example, 0x7C and
							// 0x85 give 0x60 | 0x05 = 0x65.
							int nal_type = (((indicator) & 0xe0) | (type));

							// 4 length bytes, filled in when the fragment is complete, followed by the rebuilt NAL header
							fragmentHeader = new byte[5];

							int nalLen = 0;

							// Fragment data plus one byte for the rebuilt header; with 1200 bytes
							// after pos this gives 1198 + 1 = 1199.
							nalLen = (len - pos - 2);
							nalLen++;
							pendingFragmentLength = nalLen;

							fragmentHeader[4] = (byte) ((nal_type) & 0xff);

							PacketFragment fragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
							currentPacket.addFragment(fragment);
						}
						else
						{
							// Later fragments add only their data length to the pending total.
							pendingFragmentLength += (len - pos - 2);
						}

						// Each fragment's data after the two fragment bytes is appended, for start
						// and later fragments alike.
						PacketFragment fragment = new PacketFragment(buffer, offset + pos + 2, len - pos - 2);
						currentPacket.addFragment(fragment);

					}
				}
				else if (nalType == 25)
				{
					// This and the branches for types 26, 27 and 29 drop the payload and log a
					// warning only the first time each type is seen.
					if ((warnedTypesMask & 1) == 0)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("", 626 / 128) + contextName + Base64.startsWith(29 * 61, ""));
						warnedTypesMask |= 1;
					}
				}
				else if (nalType == 26)
				{
					if ((warnedTypesMask & 2) == 0)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.endsWith("", 37-20) + contextName + Base64.startsWith(12-25, ""));
						warnedTypesMask |= 2;
					}
				}
				else if (nalType == 27)
				{
					if ((warnedTypesMask & 4) == 0)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.startsWith(626/92, "") + contextName + Base64.startsWith(2 + 19, ""));
						warnedTypesMask |= 4;
					}
				}
				else if (nalType == 29)
				{
					if ((warnedTypesMask & 8) == 0)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.startsWith(724/105, "") + contextName + Base64.startsWith(1026/233, ""));
						warnedTypesMask |= 8;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from parsing a malformed payload, such as an index past the buffer, are
			// logged. The packet is then dropped, and fields already updated keep their new
			// values.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.startsWith(-52 - -16, "") + contextName + JSON.endsWith("", 29 * 63), e);
		}
	}

	public void startup(RTPTrack newTrack)
	{
		// When the track asks to wait, packets are dropped until a new timestamp is seen.
		waitingForResync = newTrack.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		RTPStream rtpStream = newTrack.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		if (stream != null)
		{
			// Without a media stream, contextName keeps its initial value.
			contextName = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		}

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, newTrack);
	}

	public void shutdown(RTPTrack newTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready for
	 * that timestamp; after that it converts the timestamp using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack newTrack)
	{
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(newTrack, syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, newTrack.getTimescale());
			}
		}
		return -1;
	}

	/**
	 * Delays output by one packet: each call stores the new packet and passes on the one held
	 * before. If the new timecode is lower, the held packet's timecode is replaced. Example: with
	 * previousTimecode 3000, held 9000 and new 6000, the held packet gets timecode 4500 and offset
	 * convert(9000) minus convert(4500). The newest packet stays in heldPacket until the next
	 * call.
	 */
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean isNewFrame)
	{
		if (passThroughMode)
		{
			// Conversion happens before holding, so the held packet is already in length form when
			// it is passed on.
			newPacket.h264StartCodesToLengths();
		}

		RTPPacket oldPacket = null;
		if (heldPacket != null)
		{
			oldPacket = heldPacket;

			long oldPacketTimecode = oldPacket.getTimecode();
			long newPacketTimecode = newPacket.getTimecode();

			if (newPacketTimecode < oldPacketTimecode)
			{
				long newTimecode = newPacketTimecode;
				long oldTimecode = oldPacketTimecode;

				if (previousTimecode != -1)
				{
					// average with the timecode of the previously sent packet
					newTimecode = (previousTimecode + newPacketTimecode) / 2;
				}

				int timescale = track.getTimescale();

				long newTimecode2 = rtcpHandler.convertTimeSyncTimecode(newTimecode, timescale);

				long oldTimecode2 = rtcpHandler.convertTimeSyncTimecode(oldTimecode, timescale);

				oldPacket.setTimecode(newTimecode);
				oldPacket.setTimeoffset(oldTimecode2 - newTimecode2);
			}
		}

		heldPacket = newPacket;

		if (oldPacket != null)
		{
			// Stores the held packet's timecode after any rewrite, so later averaging uses the
			// value actually sent.
			previousTimecode = oldPacket.getTimecode();
			super.sendPacket(track, oldPacket, isNewFrame);
		}
	}
}
