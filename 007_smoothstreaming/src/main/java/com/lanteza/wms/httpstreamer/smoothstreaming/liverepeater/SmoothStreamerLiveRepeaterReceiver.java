/*
 * Reassembles serialized repeater holders that arrive in chunks on a live stream's video channel,
 * then replays each one into the Smooth Streaming packetizer stored under this stream's name and
 * packetizer key. The audio and data channels keep only a fill level and throw their bytes away.
 * init resolves the name and key. close and resetTimecodes only raise a reset flag under
 * videoLock, and the next addVideoData consumes that flag. It then drops any partly built holder
 * and rebuilds the packetizer as a repeater edge before it applies new holders.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private final static Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream stream = null;
	/**
	 * Holds the bytes of the holder being assembled. It is sized to the total length given with
	 * the first chunk and is set back to null once full or on reset.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerKey = null;
	private IApplicationInstance appInstance = null;

	private int videoFrameOffset = 0;

	/**
	 * Starts true, so the first video chunk after init also rebuilds the packetizer.
	 */
	private boolean resetPending = true;
	/**
	 * Guards videoBuffer, videoLevel and resetPending, which addVideoData, getVideoMissing and
	 * internalResetStream all touch.
	 */
	private Object videoLock = new Object();
		
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();

		// If the parsed name contains the marker, it goes through LiveMediaStreamURL. A null
		// decode then leaves streamName as the raw, unparsed stream name, not the parsed one.
		String parsedName = MediaCasterItem.parseIdString(this.streamName).getName();

		if (parsedName.indexOf(JSON.endsWith("", 846/241)) >= 0)
		{
			String newName = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
			if (newName != null)
				this.streamName = newName;
		}
		else
			this.streamName = parsedName;

		// Together with streamName, this key is how every lookup, removal and recreation in
		// MediaStreamMap finds this receiver's packetizer.
		this.packetizerKey = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Identifies application, instance and stream in every log line below.
		return this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamName;
	}
	
	/**
	 * Only sets the flag. The rebuild is deferred to the next addVideoData, so callers here never
	 * take the packetizer lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(593/134, "")+getContextStr()+""+this.packetizerKey+"");	
		synchronized (this.videoLock)
		{
			this.resetPending = true;
		}
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 20-29) + getContextStr()+""+this.packetizerKey+"");
		// Removes the packetizer first, then flags a reset. Any video chunk that still arrives
		// will recreate it through resetPacketizerEdge.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerKey);	
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and recreation run under the map's packetizer lock, so no other holder of that lock
	 * sees the stream without a packetizer in between.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 17+2) + getContextStr()+""+this.packetizerKey+"");
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			// remove the packetizer
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerKey);
			
			// recreate the packetizer 
			streams.getLiveStreamPacketizer(this.streamName, this.packetizerKey, true).setRepeaterEdge(true);
		}
	}
		
	/**
	 * Bytes still needed to finish the current audio item: with currentAudioPos 100 and audioLevel
	 * 40 this returns 60.
	 */
	public int getAudioMissing(int currentAudioPos)
	{
		return currentAudioPos - super.audioLevel;
	}

	public int getDataMissing(int currentDataPos)
	{
		return currentDataPos - super.dataLevel;
	}	

	public int getVideoMissing(int currentVideoPos)
	{
		// videoLevel changes under videoLock in addVideoData, so it is read under the same lock.
		synchronized (this.videoLock)
		{
			return currentVideoPos - super.videoLevel;
		}
	}	
	
	/**
	 * Audio bytes are discarded; only the level advances, wrapping to 0 when it reaches the total.
	 * With chunks of 60 and 40 toward 100, the level goes 60, then 100, then back to 0.
	 */
	public void addAudioData(byte[] audioBuffer, int audioPos, int audioLen, int currentAudioPos, long timecode)
	{
		super.audioLevel += audioLen;
		if (super.audioLevel >= currentAudioPos)
			super.audioLevel = 0;
	}	

	public void addDataData(byte[] dataBuffer, int dataPos, int dataLen, int currentDataPos, long timecode)
	{
		super.dataLevel += dataLen;
		if (super.dataLevel >= currentDataPos)
			super.dataLevel = 0;
	}	

	/**
	 * currentVideoPos is the total byte length of one serialized holder. Chunks are appended at
	 * videoLevel until the level reaches that total.
	 */
	public void addVideoData(byte[] videoBuffer, int videoPos, int videoLen, int currentVideoPos, long timecode)
	{
		boolean resetPacketizer = false;
		byte[] holderBuffer = null;
		
		synchronized (this.videoLock)
		{
			if (this.resetPending)
			{
				resetPacketizer = true;
				this.videoBuffer = null;
				this.videoFrameOffset = 0;
				this.resetPending = false;
			}
				
			if (this.videoBuffer == null)
			{
				this.videoBuffer = new byte[currentVideoPos];
				super.videoLevel = 0;
			}
	
			try
			{
				// A failed copy, such as a chunk that overruns the buffer, is only logged. The
				// level still advances, so completion is still detected and the partial buffer is
				// deserialized.
				System.arraycopy(videoBuffer, videoPos, this.videoBuffer, super.videoLevel, videoLen);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 342/63) + getContextStr()+""+this.packetizerKey + JSON.endsWith("", 900/203) + e.toString());
			}
			super.videoLevel += videoLen;
	
			// Example: total 1000 with chunks of 600 and 400. After the second chunk the level is
			// 1000, so the full buffer is handed off and the state cleared for the next holder.
			if (super.videoLevel >= currentVideoPos)
			{
				holderBuffer = this.videoBuffer;
				super.videoLevel = 0;
				this.videoBuffer = null;	
			}
		}
		
		// The reset runs before the completed holder is applied, so that holder goes into the
		// fresh packetizer.
		if (resetPacketizer)
		{
			resetPacketizerEdge();
		}
	
		int repeaterType = -1;
		try
		{
			
			if (holderBuffer != null)
			{
				MediaStreamMap streams = this.stream.getStreams();
				ILiveStreamPacketizer iLiveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerKey, true);
				if (iLiveStreamPacketizer != null && iLiveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming) iLiveStreamPacketizer;
					// Marks the packetizer as active at the current time on each completed holder.
					packetizer.touch(System.currentTimeMillis());
					
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(holderBuffer, 0, holderBuffer.length);
	
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
	
						
						// Repeater type 100 is a control message. One specific message string
						// removes and recreates the packetizer as a repeater edge under the map
						// lock, the same steps as resetPacketizerEdge.
						if (repeaterType == 100)
						{
							
							// messages	
							String msgStr = repeaterHolder.getRepeaterMessage();			
							if (msgStr.equals(JSON.endsWith("", 1145/251)))
							{
								// recreate the packetizer 
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(this.streamName, this.packetizerKey);
									ILiveStreamPacketizer streamPacketizer1 = streams.getLiveStreamPacketizer(this.streamName, this.packetizerKey, true);
									streamPacketizer1.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming lssPacketizer = (LiveStreamPacketizerSmoothStreaming) streamPacketizer1;
								}
							}
						}
						else if (repeaterType == 6)
						{
							// Repeater type 6 passes the holder's key info to the packetizer,
							// whatever the holder's type.
							packetizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
						}
						else if (repeaterHolder.getType() == 9)
						{
							switch (repeaterType)
							{
			    				case 1:
			    				{
			    					packetizer.startFragmentVideo(repeaterHolder.getStartTime());
			    					break;
			    				}
			    				case 2:
			    				{
			    					packetizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
			    					break;
			    				}
			    				case 3:
			    				{
			    					packetizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
			    					break;
			    				}
			    				case 4:
			    				{
			    					packetizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
			    					break;
			    				}
			    				case 5:
			    				{
			    					packetizer.clearFragmentVideo();
			    					break;
			    				}
			    				default:
			    					WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(-42-9, "")+repeaterType+""+getContextStr()+""+this.packetizerKey+"");
							}
						}
						else if (repeaterHolder.getType() == 8)
						{
							switch (repeaterType)
							{
			    				case 1:
			    				{
			    					packetizer.startFragmentAudio(repeaterHolder.getStartTime());
			    					break;
			    				}
			    				case 2:
			    				{
			    					packetizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
			    					break;
			    				}
			    				case 3:
			    				{
			    					packetizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
			    					break;
			    				}
			    				case 4:
			    				{
			    					packetizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
			    					break;
			    				}
			    				case 5:
			    				{
			    					packetizer.clearFragmentAudio();
			    					break;
			    				}
			    				default:
			    					WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(53*47, "")+repeaterType+""+getContextStr()+""+this.packetizerKey+"");
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType is still -1 here if the failure came before a holder was read.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 51+100) + repeaterType + ""+getContextStr()+""+this.packetizerKey+ Base64.startsWith(-63-45, ""), e);
		}
	}
}
