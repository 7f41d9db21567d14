/*
 * Rebuilds an MPEG-DASH packetizer on this server from serialized repeater holders that arrive as
 * video data. Audio and data bytes are only counted and dropped. Video bytes are gathered until a
 * full tag of lastTagSize bytes arrives; the tag is then deserialized and dispatched by its
 * repeater type to the local packetizer. resetTimecodes and close set a flag under lock. The next
 * video call then drops any partial tag and replaces the packetizer with a new repeater-edge one.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<MPEGDashStreamerLiveRepeaterReceiver> logClass = MPEGDashStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	/**
	 * Starts true so the first video data replaces any packetizer already registered for the
	 * stream.
	 */
	private boolean needsReset = true;

	boolean pendingFlag = false;
	int lastIndex = -1;
	
	/**
	 * Guards videoBuffer, chunkCount, needsReset and the video level while a tag is being
	 * assembled.
	 */
	private Object lock = new Object();
	
	public MPEGDashStreamerLiveRepeaterReceiver()
	{
	}

	/**
	 * The packetizer key is the name part of the media caster id; when it contains the marker
	 * substring it is decoded as a stream URL, and a null result keeps the full media stream name.
	 */
	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);
		this.mediaStream = mediaStream;
		this.appInstance = mediaStream.getStreams().getAppInstance();

		this.streamName = this.mediaStream.getName();
		String rawStreamName = MediaCasterItem.parseIdString(streamName).getName();

		if (rawStreamName.indexOf(Base64.startsWith(55 - 39, "")) >= 0)
		{
			// decode the stream name from a media stream URL
			String computedStreamName = LiveMediaStreamURL.decodeURLToStreamName(rawStreamName);
			if (computedStreamName != null)
				streamName = computedStreamName;
		}
		else
		{
			streamName = rawStreamName;
		}

		this.packetizerName = this.mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Only raises the flag; the packetizer is replaced on the next addVideoData, not here.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(-5 - -51, "")+getContextStr()+""+packetizerName+"");	
		synchronized(lock)
		{
			needsReset = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 925 / 139)+getContextStr()+""+streamName+""+packetizerName+"");
		// Removes this stream's packetizer, then flags a reset so any later video data starts with
		// a fresh one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and recreation happen together under the stream map's packetizer lock, and the new
	 * packetizer is marked as a repeater edge.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streamMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(8 + 107, "")+getContextStr()+""+streamName+""+packetizerName+"");
		synchronized(streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to finish the current tag; e.g. lastTagSize 1000 after 400 bytes gives
	 * 600.
	 */
	public int getAudioMissing(int lastTagSize)
	{
		return lastTagSize - super.audioLevel;
	}

	public int getDataMissing(int lastTagSize)
	{
		return lastTagSize - super.dataLevel;
	}

	public int getVideoMissing(int lastTagSize)
	{
		synchronized(lock)
		{
			return lastTagSize - super.videoLevel;
		}
	}

	public void addAudioData(byte[] inBuff, int inBuffOffset, int len, int lastTagSize, long timecode)
	{
		// The audio payload is not kept; the level wraps to 0 once a whole tag has been counted.
		super.audioLevel += len;
		if (super.audioLevel >= lastTagSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] inBuff, int inBuffOffset, int len, int lastTagSize, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= lastTagSize)
			super.dataLevel = 0;
	}

	/**
	 * Copies each fragment at the current video level; e.g. with lastTagSize 1000, fragments of
	 * 400, 400 and 200 bring it to 400, 800 and 1000, and the third hands the buffer off.
	 * Resetting and decoding run after the lock is released.
	 */
	public void addVideoData(byte[] inBuff, int inBuffOffset, int len, int lastTagSize, long timecode)
	{
		boolean resetPacketizer = false;
		byte[] packetizerData = null;
		
		synchronized(lock)
		{
			if (needsReset)
			{
				resetPacketizer = true;
				videoBuffer = null;
				chunkCount = 0;
				needsReset = false;
			}
			
			if (videoBuffer == null)
			{
				// The buffer is sized from the lastTagSize passed with a tag's first fragment.
				videoBuffer = new byte[lastTagSize];
				super.videoLevel = 0;
			}
	
			try
			{
				System.arraycopy(inBuff, inBuffOffset, videoBuffer, super.videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(49 - -6, "")+this.getContextStr()+""+this.packetizerName+Base64.startsWith(-49 + 111, "")+e.toString());
			}
			
			super.videoLevel += len;
			if (super.videoLevel >= lastTagSize)
			{
				packetizerData = videoBuffer;
				super.videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		if (resetPacketizer)
			resetPacketizer();
		
		int messageType = -1;
		try
		{

			if (packetizerData != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams();
				// true creates the packetizer if none is registered, so a tag that arrives after
				// removal gets a new one.
				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (streamPacketizer != null && streamPacketizer instanceof LiveStreamPacketizerMPEGDash)
				{
					LiveStreamPacketizerMPEGDash serverPacketizer = (LiveStreamPacketizerMPEGDash) streamPacketizer;

					serverPacketizer.touch(System.currentTimeMillis());
					
					MPEGDashRepeaterHolder holder = MPEGDashRepeaterHolder.deserialize(packetizerData, 0, packetizerData.length);
					if (holder != null)
					{
						messageType = holder.getRepeaterType();
						switch (messageType)
						{
							case 1: // start chunk
								serverPacketizer.startChunk(holder.getStreamMode(),  holder.getVideoCodec(),  holder.getAudioCodec(), holder.getTimecode(), holder.getOriginRepeaterContext(), holder.getEncInfo());
								break;
							case 2: // end chunk
								// chunkCount counts add-to-chunk items and returns to 0 at each
								// end of chunk.
								chunkCount = 0;
								serverPacketizer.endChunk(holder.getTimecode());
								break;
							case 3: // add to chunk
								chunkCount++;
								serverPacketizer.addToChunk(holder.getHolder());
								break;
							case 4: // reset stream
								serverPacketizer.resetStream();
								break;
							case 5: // video codec info
								serverPacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6: // audio codec info
								serverPacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 100: // repeater message
								String msg = holder.getRepeaterMessage();
								// on this message, replace the packetizer with a new one
								if (msg.equals(Base64.startsWith(381 / 87, "")))
								{
									synchronized(streamMap.getLiveStreamPacketizerLock())
									{
										streamMap.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(streamName, packetizerName, true);
										packetizer.setRepeaterEdge(true);
										LiveStreamPacketizerMPEGDash restartedPacketizer = (LiveStreamPacketizerMPEGDash)packetizer;
									}
								}
								break;
							default:
								WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(96 + 11, "")+messageType+""+this.getContextStr()+""+this.packetizerName+"");
								break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// messageType is still -1 here when the failure came before a holder was decoded.
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(25 * 49, "")+messageType+""+this.getContextStr()+""+this.packetizerName+JSON.endsWith("", 234 / 64), e);
		}
	}
}
