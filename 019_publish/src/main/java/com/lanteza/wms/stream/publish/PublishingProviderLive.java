/*
 * Republishes an existing live stream from the application instance into a Publisher by pulling
 * newly arrived packets from that stream's play packet list on each play call. The constructor
 * records the sequence number and absolute timecode of the newest buffered packet. Each play call
 * then sends every packet whose sequence is past lastSeq, and sendPacket rebases each timecode
 * against lastTimecode and adds timeOffset. The first play call that finds packets picks the start
 * point: the newest packet, or an earlier video key frame when startOnPreviousKeyFrame is set.
 * play returns false once duration has elapsed or, with stopIfStreamMissing, once the source
 * stream is gone.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode, so the first sent packet carries this value.
	 */
	private long	timeOffset	= 0L;
	private String	streamName	= null;

	private boolean		needsStart				= true;
	/**
	 * Sequence number of the last packet handed on, or -1 until known; play sends only packets
	 * newer than this.
	 */
	private long		lastSeq					= -1;
	/**
	 * Absolute timecode treated as output time zero; sendPacket subtracts it and drops anything
	 * earlier.
	 */
	private long		lastTimecode			= -1L;
	private long		realTimeStartTime		= -1;
	/**
	 * While true, video packets are skipped until a key frame arrives, but audio and data still
	 * pass.
	 */
	private boolean		waitForKeyFrame			= true;
	private boolean		debugEnabled			= false;
	private boolean		videoConfigPending		= true;
	private boolean		audioConfigPending		= true;
	/**
	 * Run length in ms, counted from the first play call; 0 means no limit.
	 */
	private long		duration				= 0;
	private boolean		running					= true;
	private long		startTimeMillis			= -1;
	private boolean		metadataPending			= true;

	private boolean		startOnPreviousKeyFrame	= false;
	/**
	 * How much video time, in ms, to look back when searching for an earlier key frame.
	 */
	private long		startOnPreviousBufferTime = 4100;
	/**
	 * Video time from the chosen earlier key frame to the newest packet; play holds back roughly
	 * this much of the newest video, so the output keeps that lag behind the source.
	 */
	private long		keyFrameOffset			= 0;
	private boolean 	stopIfStreamMissing		= true;
	
	/**
	 * 
	 * @param publisher Reference to the Publisher instance using this provider
	 * @param timeOffset Time offset for timecodes
	 * @param streamName Name of stream to play
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;
		
		// With no packets yet, lastSeq and lastTimecode stay -1 and play chooses the start point
		// later.
		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
		{
			return;
		}

		// Starting from the newest packet keeps already buffered packets from being resent.
		AMFPacket curPacket = playPackets.get(playPackets.size() - 1);
		lastSeq = curPacket.getSeq();
		lastTimecode = curPacket.getAbsTimecode();
		
		this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		
		long currTimeMillis = System.currentTimeMillis();
		// The first call fixes the start of the duration window.
		if (startTimeMillis < 0)
			startTimeMillis = currTimeMillis;

		// Example: duration 60000 with a first call at 1000 stops on any call at or after 61000.
		if (duration > 0 && (currTimeMillis - startTimeMillis) >= duration)
		{
			running = false;
			return running;
		}

		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			// With stopIfStreamMissing false, running is returned unchanged, so the caller keeps
			// polling until the stream reappears.
			if (stopIfStreamMissing)
				running = false;
			
			return running;
		}

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() > 0)
		{
			if (realTimeStartTime < 0)
				realTimeStartTime = currTimeMillis;

			if (needsStart)
			{
				// The default start is the newest packet, preceded by the stream's last key frame
				// so the decoder gets a full picture at once.
				AMFPacket startingPacket = playPackets.get(playPackets.size()-1);
				
				AMFPacket seekKeyFrameFLVPacket = stream.getLastKeyFrame();

				// start on an earlier key frame
				if(startOnPreviousKeyFrame)
				{
					// Walks back over video packets (type 9), summing gaps between neighbouring
					// video timecodes; each gap is clamped at 0, and gaps over 1500 count as 33
					// ms. The first key frame reached before the sum hits
					// startOnPreviousBufferTime becomes the start.
					long lastAbsTimecode = -1;
					long deltaTC = 0;
					long seekTC = 0;
					for (int i = playPackets.size() - 1; i >= 0; i--)
					{
						AMFPacket playPacket = playPackets.get(i);
						
						if(playPacket != null && playPacket.getType() == 9)
						{
							long curAbsTimecode = playPacket.getAbsTimecode();
							
							if (lastAbsTimecode >= 0)
							{
								deltaTC = lastAbsTimecode - curAbsTimecode;
								if (deltaTC < 0)
									deltaTC = 0;
								if (deltaTC > 1500)
									deltaTC = 33; // dummy add in case it is too high
								seekTC += deltaTC;
								
								if(seekTC >= startOnPreviousBufferTime)
									break;
							}
							
							lastAbsTimecode = curAbsTimecode;
							
							// A key frame found here becomes the start, no separate key frame is
							// injected, and the summed forward gaps to the newest packet become
							// keyFrameOffset. Example: a key frame at 10000 with later video at
							// 10033 and 10066 gives keyFrameOffset 66.
							if (playPackets != null && FLVUtils.isVideoKeyFrame(playPacket))
							{
								startingPacket = playPacket;
								seekKeyFrameFLVPacket = null;
								// seekTC is reset to the key frame's absolute timecode, so
								// subtracting that timecode later leaves only the summed gaps.
								seekTC = curAbsTimecode;
								
								lastAbsTimecode = curAbsTimecode;
								// add up the video time from this key frame to the newest packet
								for (int j = i+1; j < playPackets.size(); j++)
								{
									playPacket = playPackets.get(j);

									if(playPacket != null && playPacket.getType() == 9)
									{
										curAbsTimecode = playPacket.getAbsTimecode();
										
										deltaTC = curAbsTimecode - lastAbsTimecode;
										if (deltaTC < 0)
											deltaTC = 0;
										if (deltaTC > 1500)
											deltaTC = 33; // dummy add in case it is too high
										seekTC += deltaTC;
										
										lastAbsTimecode = curAbsTimecode;
									}
								}
								
								keyFrameOffset = seekTC - startingPacket.getAbsTimecode();
								break;
							}
						}
					}
					
				}
				
				if (startingPacket != null)
				{
					// Set one below the start packet's sequence, so the send loop includes the
					// start packet itself.
					lastSeq = startingPacket.getSeq() - 1;
					lastTimecode = startingPacket.getAbsTimecode();
				}
				
				// Sends an empty audio frame, which also triggers the metadata, and then the
				// stored key frame, both at output time timeOffset.
				if (seekKeyFrameFLVPacket != null)
				{
					sendPacket(stream, publisher, null, lastTimecode);
					sendPacket(stream, publisher, seekKeyFrameFLVPacket, lastTimecode);
				}
				
				needsStart = false;
			}

			AMFPacket amfPacket = playPackets.get(playPackets.size()-1);
			if (amfPacket.getSeq() != lastSeq)
			{
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 57 - 1) + playPackets.size() + "" + amfPacket.getSeq() + "" + lastSeq);

				// Assumes consecutive sequence numbers at the list's tail: with 100 packets,
				// newest seq 500 and lastSeq 495, sending starts at index 95. A negative index
				// means unsent packets have already left the list, so sending restarts from the
				// oldest packet and waits for a key frame.
				int startIndex = (int)(playPackets.size() - (amfPacket.getSeq() - lastSeq));
				if (startIndex < 0)
				{
					waitForKeyFrame = true;	// fell behind playback somehow
					startIndex = 0;
				}

				// hold back the newest packets by keyFrameOffset of video time
				int endIndex = playPackets.size();
				// Scans back from the newest video packet, adding clamped gaps, and lowers
				// endIndex while the sum stays below keyFrameOffset - 1; packets past endIndex
				// wait for a later call.
				if (keyFrameOffset > 0)
				{
					long totalTC = 0;
					long deltaTC = 0;
					long lastAbsTimecode = -1;
					for (int j = playPackets.size() - 1; j >= 0; j--)
					{
						amfPacket = playPackets.get(j);
						if(amfPacket != null && amfPacket.getType() == 9)
						{
							long curAbsTimecode = amfPacket.getAbsTimecode();
							
							if (lastAbsTimecode >= 0)
							{
								deltaTC = lastAbsTimecode - curAbsTimecode;
								if (deltaTC < 0)
									deltaTC = 0;
								if (deltaTC > 1500)
									deltaTC = 33; // dummy add in case it is too high
								totalTC += deltaTC;
								
								if(totalTC >= keyFrameOffset - 1)
									break;
								
								endIndex = j+1;
							}
							lastAbsTimecode = curAbsTimecode;
						}
					}
				}

				for (int i = startIndex; i < endIndex; i++)
				{
					amfPacket = playPackets.get(i);

					if (waitForKeyFrame && amfPacket.getType() == 9)
					{
						// Skipped non-key frames do not advance lastSeq.
						if (!FLVUtils.isVideoKeyFrame(amfPacket))
							continue;
						waitForKeyFrame = false;
					}
					
					sendPacket(stream, publisher, amfPacket, -1);
					
					lastSeq = amfPacket.getSeq();
				}
			}
		}

		return running;
	}

	/**
	 * Rebases the packet's timecode, or the given timecode when it is not negative, against
	 * lastTimecode and drops it if earlier. It then adds timeOffset and routes the packet by type:
	 * 9 video, 8 audio, 15 and 18 data. A null packet becomes an empty audio frame.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket amfPacket, long timecode)
	{
		long relTimecode = (timecode < 0 ? amfPacket.getAbsTimecode() : timecode) - lastTimecode;
		if (relTimecode < 0)
			return;

		long newTimecode = relTimecode + timeOffset;
		// Metadata goes out ahead of whichever packet is sent first; the flag clears even when
		// sendOnMetadata is off or sending fails, so it is attempted once.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						// For packets from the send loop the raw timecode passed here is -1.
						metaDataProvider.onStreamStart(metaDataList, timecode);
						for (AMFPacket metaDataPacket : metaDataList)
						{
							if (metaDataPacket == null || metaDataPacket.getSize() <= 0)
								continue;

							byte[] dataBytes = metaDataPacket.getData();
							if (dataBytes == null)
								continue;

							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.startsWith(46 + 81, "") + newTimecode);
							
							publisher.addDataData(dataBytes, dataBytes.length, newTimecode);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.endsWith("", 452 / 77), e);
				}
			}
			
			metadataPending = false;
		}
		
		if (amfPacket == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 31 * 63) + newTimecode + JSON.endsWith("", 47 * 49));
			
			publisher.addAudioData(new byte[0], 0, newTimecode);
			return;
		}
		
		switch(amfPacket.getType())
		{
			case 9:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.startsWith(98 - 75, "")+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+newTimecode+""+amfPacket.getSeq());				
				
				// The codec config in effect at this packet's timecode is sent once, just before
				// the first video packet and with the same output timecode.
				if (videoConfigPending)
				{
					AMFPacket packet = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
					if (packet != null)
						publisher.addVideoData(packet.getData(), packet.getSize(), newTimecode);
					videoConfigPending = false;
				}
				publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), newTimecode);
				break;
			case 8:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 53 * 55) + newTimecode + "" + amfPacket.getSeq());
				
				// Audio gets the same one-time config step as video.
				if (audioConfigPending)
				{
					AMFPacket packet = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
					if (packet != null)
						publisher.addAudioData(packet.getData(), packet.getSize(), newTimecode);
					audioConfigPending = false;
				}

				publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), newTimecode);
				break;
			case 15:
			case 18:
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.endsWith("", 49 - -21) + newTimecode + "" + amfPacket.getSeq());

				publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), newTimecode);
				break;
			default:
		}
	}

	@Override
	public boolean seek(long timecode)
	{
		// Both seek overloads do nothing and return false.
		return false;
	}
	
	@Override
	public boolean seek(long timecode, int flags)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		// A value of 0 removes the limit.
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing = stopIfStreamMissing;
	}

}
