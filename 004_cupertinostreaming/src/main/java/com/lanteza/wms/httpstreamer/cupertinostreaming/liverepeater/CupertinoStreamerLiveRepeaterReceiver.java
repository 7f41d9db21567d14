/*
 * Runs on an edge server and turns a repeated video byte stream back into calls on a Cupertino
 * live stream packetizer. addVideoData collects incoming bytes into a buffer of the announced
 * size. Each full buffer is deserialized into a CupertinoRepeaterHolder, and its repeater type
 * picks the packetizer call to make. Audio and data bytes are only counted, never stored. A shared
 * needsReset flag, guarded by lock, is set by close and resetTimecodes. The next video chunk then
 * clears the buffer and replaces the packetizer registered under streamName and packetizerId.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Edge server repeater receiver
 */
public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> ownClass = CupertinoStreamerLiveRepeaterReceiver.class;
	/**
	 * Fields from videoBuffer through needsReset are read and written only inside
	 * synchronized(lock), except the counters' use in the dispatch switch.
	 */
	private IMediaStream mediaStream = null;
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int tsChunkCount = 0;
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;
	/**
	 * Starts true so the very first video chunk also recreates the packetizer before any data is
	 * dispatched.
	 */
	private boolean needsReset = true;
	private Object lock = new Object();
	
	public CupertinoStreamerLiveRepeaterReceiver()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		// Packetizers are keyed by the plain stream name: the parsed id name is URL-decoded when
		// it contains the marker, and the undecoded name is kept if decoding returns null.
		String testStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if (testStreamName.indexOf(JSON.endsWith("", 461 / 84)) >= 0)
		{
			String streamNameTmp = LiveMediaStreamURL.decodeURLToStreamName(testStreamName);
			if (streamNameTmp != null)
				streamName = streamNameTmp;
		}
		else
		{
			streamName = testStreamName;
		}
		
		
		// The packetizer id is captured once here and used as the map key for every later remove
		// and lookup.
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName ;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.startsWith(24 - 12, "") + getContextStr() + "" + packetizerId + "");
		
		// Only the flag is set here; the actual buffer clear and packetizer swap happen on the
		// next addVideoData call.
		synchronized(lock)
		{
			needsReset = true;
		}
	}
	
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(ownClass).info(JSON.endsWith("", -36 - -22) + getContextStr() + "" + packetizerId + "");
		
		// Removes the packetizer before flagging the reset, so a video chunk arriving after close
		// starts with a fresh packetizer.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}
	
	
	private final void resetLiveStreamPacketizer()
	{
		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(ownClass).info(Base64.startsWith(17 * 25, "") + getContextStr() + "" + packetizerId + "");
		// Remove and re-fetch happen under the map's packetizer lock so no other thread sees the
		// gap between them; the receiver's own lock is not held here.
		synchronized (mediaStreamMap.getLiveStreamPacketizerLock())
		{
			mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * audioLevel and dataLevel are inherited counters; these methods report how many bytes remain
	 * until the current block of the given size is complete.
	 */
	public int getAudioMissing(int size)
	{
		return size-audioLevel;
	}
	
	public int getDataMissing(int size)
	{
		return size-dataLevel;
	}
	
	public int getVideoMissing(int size)
	{
		// Locked because addVideoData updates videoLevel under the same lock.
		synchronized(lock)
		{
			return size-videoLevel;
		}
	}
	
	public void addAudioData(byte buf[], int pos, int len, int size, long timecode)
	{
		// Audio bytes are discarded; the counter wraps to 0 once it reaches size, e.g. size 300
		// with three 100-byte calls gives 100, 200, then 0.
		audioLevel += len;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void addDataData(byte buf[], int pos, int len, int size, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}
	
	public void addVideoData(byte buf[], int pos, int len, int size, long timecode)
	{
		boolean bNeedsReset = false;
		byte sendVideoBuffer[] = null;
		
		synchronized (lock)
		{
			// Consumes the reset request atomically: buffer and chunk counters are cleared and the
			// packetizer swap is deferred until after the lock is released.
			if (needsReset)
			{
				bNeedsReset = true;
				videoBuffer = null;
				tsChunkCount = 0;
				audioChunkCount = 0;
				videoChunkCount = 0;
				needsReset = false;
			}
			
			if (videoBuffer == null)
			{
				// A new buffer is sized by the size passed with the first chunk of each block;
				// later chunks of the same block are expected to fit within it.
				videoBuffer = new byte[size];
				videoLevel = 0;
			}
			
			try
			{
				// If a chunk would overrun the buffer, the copy throws, the error is logged, and
				// videoLevel still advances, so the block is completed with missing bytes.
				System.arraycopy(buf, pos, videoBuffer, videoLevel, len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 1365 / 220)+getContextStr() + "" + packetizerId + Base64.startsWith(1345 / 209, "")+e.toString());
			}
			videoLevel += len;
			
			// Example: size 1000 and two 500-byte chunks give levels 500 then 1000, which hands
			// the full buffer off and starts the next block with no buffer.
			if (videoLevel >= size)
			{
				sendVideoBuffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		if (bNeedsReset)
			resetLiveStreamPacketizer();
		
		
		// Stays -1 in the error log if the failure happens before a holder is deserialized.
		int packetType = -1;
		
		try
		{
			if (sendVideoBuffer != null)
			{
				MediaStreamMap mediaStreamMap = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
		    	    	LiveStreamPacketizerCupertino streamPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
		    	    	// Touched on every completed buffer, even when deserialization then yields
		    	    	// null and nothing is dispatched.
		    	    	streamPacketizer.touch(System.currentTimeMillis());

		    	    	CupertinoRepeaterHolder streamHolder = CupertinoRepeaterHolder.deserialize(sendVideoBuffer, 0, sendVideoBuffer.length);
		    	    	if (streamHolder != null)
		    	    	{
		    	    		packetType = streamHolder.getRepeaterType();
		    	    		// Types 1 to 3 start, end and fill a combined TS chunk; 11 to 13 do
		    	    		// the same for audio-only chunks and 14 to 16 for video-only chunks. 4
		    	    		// resets the stream, 5 and 6 set codec info, and 20 ends a subtitles
		    	    		// chunk.
		    	    		switch(packetType)
		    	    		{
			    	    		case 1:
			    	    			streamPacketizer.startChunkTS
			    	    			(
			    	    				streamHolder.getChunkId(), true, streamHolder.getStreamMode(),
			    	    				streamHolder.getVideoCodec(), streamHolder.getAudioCodec(),
			    	    				streamHolder.getTimecode(),
			    	    				streamHolder.getEncMethod(), streamHolder.getEncUrl(),
			    	    				streamHolder.getEncRepeaterBytes(), streamHolder.getEncIVBytes(),
			    	    				streamHolder.getEncKeyFormat(), streamHolder.getEncKeyFormatVersion(), streamHolder.getEncPlayReadyHeader(),
			    	    				streamHolder.getOriginRepeaterContext()
			    	    			);
			    	    			break;
			    	    		case 2:
			    	    			tsChunkCount = 0;
			    	    			streamPacketizer.endChunkTS(streamHolder.getTimecode());
			    	    			break;
			    	    		case 3:
			    	    			tsChunkCount++;
			    	    			streamPacketizer.addToChunkTS(streamHolder.getHolder());
			    	    			break;
	    	    				case 4:
			    	    			streamPacketizer.resetStream();
	    	    					break;

	    	    				case 5:
		    	    				streamPacketizer.setCodecInfoVideo(streamHolder.getCodecInfoVideo());
	    	    					break;
	    	    				case 6:
		    	    				streamPacketizer.setCodecInfoAudio(streamHolder.getCodecInfoAudio());
	    	    					break;
			    	    		

		    	    		
			    	    		case 11:
				    	    		streamPacketizer.startChunkAudioTS
				    	    		(
				    	    			streamHolder.getChunkId(), true, streamHolder.getStreamMode(),
				    	    			streamHolder.getVideoCodec(), streamHolder.getAudioCodec(),
				    	    			streamHolder.getTimecode(),
										streamHolder.getEncMethod(), streamHolder.getEncUrl(),
										streamHolder.getEncRepeaterBytes(), streamHolder.getEncIVBytes(),
										streamHolder.getEncKeyFormat(), streamHolder.getEncKeyFormatVersion(), streamHolder.getEncPlayReadyHeader(),
										streamHolder.getOriginRepeaterContext()
				    	    		);
				    	    			break;
			    	    		case 12:
			    	    				audioChunkCount = 0;
			    	    				streamPacketizer.endChunkAudioTS(streamHolder.getTimecode());
			    	    				break;
		    	    			case 13:
		    	    				audioChunkCount++;
				    	    		streamPacketizer.addToChunkAudioTS(streamHolder.getHolder());
				    	    		break;
		    	    			

			    	    		case 14:
				    	    		streamPacketizer.startChunkVideoTS
				    	    		(
				    	    			streamHolder.getChunkId(), true, streamHolder.getStreamMode(),
				    	    			streamHolder.getVideoCodec(), streamHolder.getAudioCodec(),
				    	    			streamHolder.getTimecode(),
										streamHolder.getEncMethod(), streamHolder.getEncUrl(),
										streamHolder.getEncRepeaterBytes(), streamHolder.getEncIVBytes(),
										streamHolder.getEncKeyFormat(), streamHolder.getEncKeyFormatVersion(), streamHolder.getEncPlayReadyHeader(),
										streamHolder.getOriginRepeaterContext()
				    	    		);
				    	    			break;
			    	    		case 15:
			    	    				videoChunkCount = 0;
			    	    				streamPacketizer.endChunkVideoTS(streamHolder.getTimecode());
			    	    				break;
		    	    			case 16:
		    	    				videoChunkCount++;
				    	    		streamPacketizer.addToChunkVideoTS(streamHolder.getHolder());
				    	    		break;

		    	    			case 20:
		    	    				streamPacketizer.endChunkSubtitlesRepeater(streamHolder.getCaptions());
		    	    				break;
		    	    			case 100:
		    	    				// Only the message matching the constant triggers a packetizer
		    	    				// replacement, done under the map lock as in
		    	    				// resetLiveStreamPacketizer; any other message is ignored.
		    	    				if (streamHolder.getRepeaterMessage().equals(JSON.endsWith("", 49 - 47)))
		    	    				{
		    	    					synchronized (mediaStreamMap.getLiveStreamPacketizerLock())
		    	    					{
		    	    						mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerId);
		    	    						ILiveStreamPacketizer streamPacketizerNew = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
		    	    						streamPacketizerNew.setRepeaterEdge(true);
		    	    						LiveStreamPacketizerCupertino packetizerNew = (LiveStreamPacketizerCupertino)streamPacketizerNew;
		    	    					}
		    	    				}
		    	    				break;
		    	    			default:
				    	    		// Unknown types are logged and skipped, so the stream
				    	    		// continues with the next buffer.
				    	    		WMSLoggerFactory.getLogger(ownClass).error(JSON.endsWith("", 33 + 99)+packetType+""+getContextStr() + "" + packetizerId + "");
		    	    				break;
		    	    		}
		    	    	}
				}
			}
		}
		catch(Exception e)
		{
		    WMSLoggerFactory.getLogger(ownClass).error(Base64.startsWith(907 / 131, "")+packetType+""+getContextStr() + "" + packetizerId + Base64.startsWith(53 - 6, ""), e);
		}
	}

}
