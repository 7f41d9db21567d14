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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] scratchBytes = null;
	private byte[] frameBuffer = null;
	private Object lock = new Object();

	private long keyframeTimecode = -1;
	private long lastSequenceNumber = -1;
	private boolean waitingForKeyframe = false;
	private int waitingPacketCount = 0;
	private boolean keyframeSeen = false;
	private int counter = 0;
	private byte[] buffer = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timecode = new RolloverLong(32);
	private boolean codecConfigReceived = false;
	private long lastTimecode = -1;
	private long previousTimecode = -1;

	private RTPPacket pendingPacket = null;

	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean needsCodecConfig = true;

	public RTPDePacketizerVP8()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 56 + 124));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String audioType = track.getSampleType();
			if (audioType != null && audioType.toLowerCase().startsWith(Base64.startsWith(5 * 41, "")))
				return true;
		}

		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddr, track, packet, offset, length);

		if (debugLog)
		{
			int size = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(4 - -41, "") + track.getTrackId() + "" + length + Base64.startsWith(94 - 24, "") + DebugUtils.formatBytesShort(packet, offset, size) + "");
		}

		track.getRTCPPort();

		if (!checkRTCPSSRC(remoteAddr, track, packet, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddr, track, packet, offset, length);
	}

	private final void startPacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String timeContext = "";
		Date now = new Date();
		FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.endsWith("", 27 - 19), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		timeContext = (track == null) ? JSON.endsWith("", 31 * 57) : track.getStream().getStreamName();
		timeContext += JSON.endsWith("", 1150 / 206)+dateFormat.format(now) + Base64.startsWith(-27 - 35, "");
		return timeContext;
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if(!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
		
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] packet, int offset, int length)
	{
		super.handleRTPPacket(remoteAddr, track, packet, offset, length);

		if (debugLog)
		{
			int size = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(418 / 78, "") + track.getTrackId() + "" + length + Base64.startsWith(37 * 41, "") + DebugUtils.formatBytesShort(packet, offset, size) + "");
		}

		track.getRTPPort();
		receiverReportHandler.handleRTPPacket(remoteAddr, track, packet, offset, length);

		if (!checkRTPSSRC(remoteAddr, track, packet, offset, length))
			return;

		int len = length;

		len = removeRTPPadding(packet, offset, len);

		sequence.handleRTPPacket(track, packet, offset, len);

		long timecode = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		this.timecode.set(timecode);

		setVideoCodecId(track, 8);
		try
		{
			int rtpHeaderSize = 12;

			// get RTP headerFlag
			int headerFlag = packet[offset + 1];
			int rtpMark = ((headerFlag >> 7) & 0x01);
			
			int rtpSkipHeader = skipRTPExtensions(packet, offset, len, rtpHeaderSize);
			
			boolean markerSet = rtpMark == 1;

			if (this.timecode.get() != previousTimecode)
			{
				if (this.currentPacket != null)
				{
					sendPacket(track, this.currentPacket, false);
				}
				this.currentPacket = null;
				previousTimecode = this.timecode.get();
			}

			// if we have lost a packet waiting look for next frame
			if (waitingForKeyframe)
			{
				if (markerSet)
				{
					keyframeTimecode = this.timecode.get();
					lastSequenceNumber = sequence.longValue();
					waitingForKeyframe = false;
				}
				waitingPacketCount++;
				currentPacket = null;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.startsWith(122 - 10, "") + waitingPacketCount);
			}
			else
			{
				// check for lost packet
				long currentSeq = sequence.longValue();

				if (lastSequenceNumber != -1 && (lastSequenceNumber + 1 != currentSeq))
				{
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						waitingForKeyframe = true;
						waitingPacketCount = 0;
						boolean searchForKeyframe = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.startsWith(863 / 133, "") + currentSeq + Base64.startsWith(115 - 52, "") + lastSequenceNumber + Base64.startsWith(37 - 20, "") + outOfOrderCount);
					}
					else if (currentSeq > lastSequenceNumber)
					{
						waitingForKeyframe = true;
						waitingPacketCount = 0;
						boolean searchForKeyframe = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.endsWith("", 54 - 36) + currentSeq + Base64.startsWith(7 * 45, "") + lastSequenceNumber + JSON.endsWith("", 59 * 19) + outOfOrderCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.startsWith(348 / 83, "") + currentSeq + JSON.endsWith("", 896 / 214) + lastSequenceNumber + JSON.endsWith("", 789 / 170) + outOfOrderCount);
						return;
					}

					if (waitingForKeyframe)
					{
						currentPacket = null;
						lastSequenceNumber = sequence.longValue();
						return;
					}
				}

				keyframeTimecode = this.timecode.get();
				lastSequenceNumber = sequence.longValue();
				outOfOrderCount = 0;

				// calculate offset & remaining size for the packet
				int pos = rtpSkipHeader;

				if (pos >= len)
					return;
				
				// Payload Descriptor

				// x|N|S|R|PARTID
				byte vp8HeaderFlag = packet[offset + (pos++)];

				// S: Start of VP8 partition.  SHOULD be set to 1 when the first
				// payload octet of the RTP packet is the beginning of a new
				// VP8 partition, and MUST NOT be 1 otherwise.  The S bit
				// MUST be set to 1 for the first packet of each encoded frame.
				int partitionStart = ((vp8HeaderFlag >> 4) & 0x01);
				// PID: Partition index.  Denotes which VP8 partition the first payload
				// octet of the packet belongs to.  The first VP8 partition (containing
				// modes and motion vectors) MUST be labeled with PID=0.  VP8
				// partitions (if any) SHOULD be labeled in increasing order.  PID
				// SHOULD NOT be larger than 8.  If more than one packet in an encoded
				// frame contains the same PID, the S bit MUST NOT be set for any other
				// packet than the first packet with this PID.
				int partitionID = vp8HeaderFlag & 0x07;

				// X: Extension present.  When set to one, the octet following the
				// mandatory octet contains the extension bits I, K, L, T, with their
				// corresponding fields I, TL0PICIDX, TID(Y), KEYIDX.  When this
				// octet's value is zero, the extension bits are not present.
				int extensionPresent = (vp8HeaderFlag >> 7) & 0x01;

				// N: Non-reference frame.  When set to one, the frame can be discarded
				// and still allow future frames to be decoded.
				int nonReferenceFrame = (vp8HeaderFlag >> 5) & 0x01;

				int keyFrame = 0;

				if (extensionPresent == 1)
				{
					if (pos >= len)
						return;
					byte extFlag = packet[offset + (pos++)];

					// I: Picture ID present.
					int pictureIDPresent = (extFlag >> 7) & 0x01;
					// L: TL0PICIDX present.
					int tl0PicIdXPresent = (extFlag >> 6) & 0x01;
					// T: TID(Y) present.  MUST be 0 if TL0PICIDX is not present.
					int tidYPresent = (extFlag >> 5) & 0x01;
					// K: KEYIDX present.
					int keyIdxPresent = (extFlag >> 4) & 0x01;

					if (pictureIDPresent == 1)
					{
						if (pos >= len)
							return;
						byte pictureID1 = packet[offset + (pos++)];

						int id1 = pictureID1 & 0x7F;

						int pictureIDNPresent = (pictureID1 >> 7) & 0x01;
						if (pictureIDNPresent == 1)
						{
							if (pos >= len)
								return;

							byte pictureID2 = packet[offset + (pos++)];

							int id2 = (id1 << 8) | (pictureID2 & 0xFF);
						}
					}

					if (tl0PicIdXPresent == 1)
					{
						if (pos >= len)
							return;
						byte tl0PicIdXValue = packet[offset + (pos++)];
					}

					int tid = 0;
					int keyIdx = 0;

					if (tidYPresent == 1 || keyIdxPresent == 1)
					{
						if (pos >= len)
							return;
						byte tidYValue = packet[offset + (pos++)];

						if (tidYPresent == 1)
						{
							tid = (tidYValue >> 6) & 0x03;
						}

						if (keyIdxPresent == 1)
						{
							keyIdx = (tidYValue >> 8) & 0x07;
						}
					}
				}

				if (pos >= len)
					return;

				startPacket(this.timecode.get());
				if (partitionStart == 1 && partitionID == 0)
				{
					// check if key frame
					byte firstPayloadByte = packet[offset + pos];
					keyFrame = (firstPayloadByte & 0x01) == 0 ? 1 : 0;

					if (keyFrame == 1)
					{
						this.currentPacket.setFrameType(1);

						if (needsCodecConfig && pos + 10 < len)
						{
							int width = ((packet[offset + pos + 7] & 0x3F) << 8) | (packet[offset + pos + 6] & 0xFF);
							int height = ((packet[offset + pos + 9] & 0x3F) << 8) | (packet[offset + pos + 8] & 0xFF);

							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(8);
							videoCodecInfo.setVideoWidth(width);
							videoCodecInfo.setVideoHeight(height);
							videoCodecInfo.setDisplayWidth(width);
							videoCodecInfo.setDisplayHeight(height);
							
							byte[] codecConfig =  WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 0);
							
							track.setCodecConfig(codecConfig);
							
							needsCodecConfig = false;
						}
					}
				}

				PacketFragment fragment = new PacketFragment(packet, offset + pos, len - pos);
				currentPacket.addFragment(fragment);	
				
				if (markerSet)
				{
					if (this.currentPacket != null)
					{
						sendPacket(track, this.currentPacket, false);
					}
					this.currentPacket = null;
				}

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.endsWith("", 82 + 34), ex);
		}

	}

	@Override
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
		}

		return -1L;
	}
}
