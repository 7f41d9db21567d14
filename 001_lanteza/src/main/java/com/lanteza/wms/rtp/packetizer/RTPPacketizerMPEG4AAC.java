/*
 * Packs AAC audio from FLV-framed media packets into RTP payloads. Each payload starts with a
 * 16-bit header-length field and then one 16-bit size entry per frame. handleAMFPacket passes each
 * packet to the RTCP sender and strips the 2-byte FLV audio prefix. It then either splits an
 * oversize frame across several packets or adds the frame to a group that is sent when full;
 * flushPackets sends any group still held. getDescribeInfo sets the timescale and channel count
 * that later timestamps rely on.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on payload bytes after the 12-byte RTP header, used both for grouping and for
	 * splitting.
	 */
	protected int					maxPacketSize = 1360;

	/**
	 * Frames waiting to be grouped. pendingCount, pendingSize and pendingTimecode describe the
	 * same group and are reset together after each send.
	 */
	protected List<PacketFragment>	pendingFragments = new ArrayList<PacketFragment>();
	protected int					maxAudioGroupSize = 4;

	protected int					pendingCount = 0;
	protected int					pendingSize = 0;
	protected long					pendingTimecode = -1;

	/**
	 * Sample rate used as the RTP clock. It stays -1 until learned from the codec config or set by
	 * getDescribeInfo.
	 */
	protected int					timescale = -1;
	protected int					channels = -1;
	protected int					sampleCount = 1024;

	protected long 					lastTimecode = -1;
	protected int 					lastAACSampleRate = -1;
	protected long 					lastAACTimecode = -1;

	protected boolean 				inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket mediaPacket, long absTimecode)
	{
		int bytes = 0;

		// The group size is read from stream properties only once, on the first packet.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(JSON.endsWith("", 114 - 105), maxAudioGroupSize);
			}

			inited = true;
		}

		bytes+= rtcpSender.sendRTCP(outputStream, this,  stream, track, mediaPacket, absTimecode);

		try
		{
			// Packets under 4 bytes and codec config packets are not sent as audio.
			if (mediaPacket.getSize() >= 4)
			{
				int byte1 = mediaPacket.getFirstByte();
				int byte2 = mediaPacket.getSecondByte();

				int audioCodecId = FLVUtils.getAudioCodec(byte1);
				boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(mediaPacket);

				if (!isAudioCodecConfig)
				{
					// Sample rate, channels and samples per frame are decoded from the stream's
					// codec config after its 2-byte prefix, and only while timescale is negative.
					// Frames are dropped until timescale is above 0.
					if (timescale < 0)
					{
						byte[] data = null;
						AMFPacket codecConfigDataPacket = stream.getAudioCodecConfigPacket(absTimecode);
						if (codecConfigDataPacket != null && codecConfigDataPacket.getSize() >= 4)
						{
							data = codecConfigDataPacket.getData();
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
							if (aacFrame != null)
							{
								timescale = aacFrame.getSampleRate();
								channels = aacFrame.getChannels();
								sampleCount = aacFrame.getSampleCount();
							}
						}
					}

					if (timescale > 0)
					{
						// The timestamp advances by sampleCount per frame while that stays within
						// 1 ms of the packet time, which avoids rounding drift. At 44100 Hz with
						// 1024 samples, frames at 0 ms and 23 ms give 0 and then 1024, not
						// round(23*44.1) = 1014. A larger gap, or a change of rate, resyncs to the
						// rounded packet time.
						long timescaleTimecode = (long)Math.round(absTimecode * timescale/ 1000.0);

						if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
						{
							long newAACTimecode  = lastAACTimecode + sampleCount;
							int diff = (int)Math.abs(Math.round(newAACTimecode * 1000.0 / lastAACSampleRate) - absTimecode);

							if (diff <= 1)
							{
								timescaleTimecode = newAACTimecode;
								lastAACTimecode  = newAACTimecode;
							}
							else
								lastAACTimecode = (long)Math.round(absTimecode * lastAACSampleRate/ 1000.0);
						}
						else
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = (long)Math.round(absTimecode * lastAACSampleRate/ 1000.0);
						}

						int dataOffset = 2;
						byte[] buf = mediaPacket.getData();
						int bufLen = mediaPacket.getSize()-dataOffset;	// strip 2 bytes for FLV audio framing
						int dataSize = bufLen << 3;

						// A frame too big for one packet with its 4 header bytes is split. The
						// group held so far is sent first so that frame order is kept.
						if (4+bufLen > maxPacketSize)
						{
							buildAggregatedPendingBlock(outputStream, pendingCount, pendingSize, pendingTimecode);
							bytes += writePendingBlocks(outputStream, track, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;

							// Each piece carries the same 4 header bytes, so up to maxPacketSize -
							// 4 data bytes fit in one packet. Pieces are evened out: 3000 bytes
							// with the default 1360 give 3 packets of 1000 bytes.
							int maxDataSize = maxPacketSize - 2 - 2;
							int totalPackets = (int)(bufLen / maxDataSize + (bufLen % maxDataSize > 0 ? 1 : 0));
							int packetLen = bufLen / totalPackets + (bufLen % totalPackets > 0 ? 1 : 0);
							int len, off = 0;

							int i = 0;
							do
							{
								len = packetLen;
								if (off+len > bufLen)
									len = bufLen-off;

								int pendingBlockLen = RTPHEADERSIZE+4+len;
								byte[] pendingBlockData = new byte[pendingBlockLen];
								// Split pieces take their timestamp directly from the packet time,
								// not from the sample-counted value.
								addPendingBlock(new PendingBlock(pendingBlockData, pendingBlockLen, (absTimecode*timescale)/1000L));

								// Every piece carries a 16-bit header length and the whole frame's
								// size in bits, not the size of the piece.
								BufferUtils.intToByteArray(16, pendingBlockData, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(dataSize, pendingBlockData, RTPHEADERSIZE+2, 2);
								System.arraycopy(buf, dataOffset+off, pendingBlockData, RTPHEADERSIZE+4, len);

								i++;
								off += len;
							}
							while (off < bufLen);

							bytes += writePendingBlocks(outputStream, track, sdpTypeId);
						}
						else
						{
							// The header size already counts the new frame: the length field plus
							// one 2-byte entry per frame. With 600 bytes held in 2 frames and a
							// new 700-byte frame, 8 + 1300 = 1308 fits within 1360, so the frame
							// joins the group.
							int hdrSize = 2+(2*(pendingCount+1));
							int totalSize = hdrSize + (pendingSize + bufLen);

							if (pendingCount >= maxAudioGroupSize || totalSize > maxPacketSize)
							{
								buildAggregatedPendingBlock(outputStream, pendingCount, pendingSize, pendingTimecode);
								bytes += writePendingBlocks(outputStream, track, sdpTypeId);

								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}

							pendingFragments.add(new PacketFragment(buf, dataOffset, bufLen));
							pendingCount++;
							pendingSize += bufLen;

							// A group is stamped with the timestamp of its first frame.
							if (pendingTimecode < 0)
								pendingTimecode = timescaleTimecode;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.startsWith(268 / 63, ""), e);
		}

		return bytes;
	}

	/**
	 * After the reserved RTP header space, writes the header length in bits (groupCount*16, so 48
	 * for three frames). It then writes each frame's byte length shifted left by 3, and then the
	 * frame bytes. groupCount and groupSize are expected to equal the held fragment count and byte
	 * total, which the callers' pending counters track.
	 */
	private final void buildAggregatedPendingBlock(OutputStream outputStream, int groupCount, int groupSize, long timecode)
	{
		int count = pendingFragments.size();
		if (count > 0)
		{
			int headerLen = 2+(2*groupCount);
			int pendingBlockLen = RTPHEADERSIZE+(headerLen+groupSize);
			byte buf[] = new byte[pendingBlockLen];
			addPendingBlock(new PendingBlock(buf, pendingBlockLen, timecode));

			int off = 0;
			//DataSize in bits
			BufferUtils.intToByteArray((groupCount*2) << 3, buf, RTPHEADERSIZE+off, 2);
			off += 2;

			for (int i = 0; i < count; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(fragment.getLen() << 3, buf, RTPHEADERSIZE+off, 2);
				off+=2;
			}

			for (int i = 0; i < count; i++)
			{
				PacketFragment fragment = pendingFragments.get(i);
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, RTPHEADERSIZE+off, fragment.getLen());
				off += fragment.getLen();
			}

			pendingFragments.clear();
		}
	}

	/**
	 * Sends any frames still grouped. Without this call, handleAMFPacket holds the last group
	 * until a later frame forces it out.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		int bytes = 0;

		if (pendingCount > 0)
		{
			buildAggregatedPendingBlock(outputStream, pendingCount, pendingSize, pendingTimecode);
			bytes += writePendingBlocks(outputStream, track, sdpTypeId);

			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}

		return bytes;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int bitrate, int fps)
	{
		StringBuffer sdpStr = new StringBuffer();
		// channels is reset and only set again from a decodable config. The fps argument becomes
		// the timescale unless it is 0 or less, in which case the config's sample rate is used.
		// When this leaves timescale above 0, handleAMFPacket uses that value and skips its own
		// config lookup.
		channels = 0;
		this.timescale = fps;

		try
		{
			long timecode = videoConfigPacket == null ? 0 : videoConfigPacket.getAbsTimecode();

			// Without a usable audio config, a single zero byte is hex-encoded into the
			// description.
			byte[] configData = new byte[1];
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				configData = new byte[audioConfigPacket.getSize()-2];
				System.arraycopy(audioConfigPacket.getData(), 2, configData, 0, configData.length);

				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configData, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
						this.timescale = aacFrame.getSampleRate();

					channels = aacFrame.getChannels();
				}
			}

			sdpStr.append(JSON.endsWith("", 50 - -47)+sdpTypeId+JSON.endsWith("", 889 / 206)+this.timescale+""+channels+JSON.endsWith("", 49 * 51));
			sdpStr.append(Base64.startsWith(-13 - 5, "")+sdpTypeId+JSON.endsWith("", 1289 / 236)+BufferUtils.encodeHexString(configData)+JSON.endsWith("", 883 / 230));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("", 27 - 19), e);
		}

		// The description is returned even when building the text failed, holding whatever part
		// was appended before the failure.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
}
