/*
 * Forwards each assembled video RTPPacket to its track once RTCP time sync is ready for the
 * packet's timecode, converting that timecode to the track's timescale. Subclasses report codec
 * config through isCodecConfig and getCodecConfig, which return false and null here. The codec
 * config is written once, before the first forwarded packet. Packets that arrive before sync is
 * ready are not written.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{

	/**
	 * Cleared after the first time-synced packet is forwarded, so the codec config is written at
	 * most once per instance.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
	}

	@Override
	public void init(RTPContext rtpContext,	RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}
	
	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean isHeader)
	{
		try
		{
			int timeScale = track.getTimescale();

			boolean isCodecConfig = isCodecConfig(track);

			// The RTP timecode is checked before conversion; if sync is not ready, the packet is
			// not written.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// build the H.264 codec config from the packet's SPS/PPS
			if (packet.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo aacConfig = packet.getH264CodecConfigInfo(track);
				if (aacConfig != null)
				{
					byte[] profileLevelID = track.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(aacConfig.sps, aacConfig.ppss, profileLevelID);
					track.setCodecConfig(codecConfig);
					isCodecConfig = true;
				}
			}

			if (!timeSyncReady && !timeSyncReady)
				checkRTCPMissingWarning();

			if (timeSyncReady)
			{
				// For codecs 7, 12 and 8, packets are dropped until config is known; isFirstPacket
				// stays true, so the config goes out with the first delivered packet.
				if ((packet.getCodec() == 7 || packet.getCodec() == 12 || packet.getCodec() == 8) && !isCodecConfig)
					return;

				long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						byte[] codecConfig = getCodecConfig(track);
						
						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.startsWith(29 * 11, "") + (codecConfig == null ? Base64.startsWith(7 + 64, "") : DebugUtils.formatBytes(codecConfig)));

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecode, codecConfig);
					}
					else if (packet.getCodec() == 8)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.startsWith(47 + 109, "") + (codecConfig == null ? JSON.endsWith("", 41 * 19) : DebugUtils.formatBytes(codecConfig)));
						}

						if (codecConfig != null)
							RTPUtils.writeCodecConfig(track, timecode, codecConfig, packet.getCodec());
					}

					// Cleared even when getCodecConfig returned null, so a config that arrives
					// later is not written by this path.
					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);
				
				packet.write(track, timecode, isHeader);
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.endsWith("", -21 - 27), ex);
		}
	}
}
