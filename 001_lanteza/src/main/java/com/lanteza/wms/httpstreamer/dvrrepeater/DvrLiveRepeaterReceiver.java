/*
 * Receives repeated DVR data on a repeater edge stream and turns it into DVR stream-manager calls.
 * Video bytes are gathered into blocks of the caller's videoCapacity size. Each full block is
 * decoded as a DvrRepeaterHolder and dispatched by its repeater type to the stream manager for
 * this packetizer and stream. Audio and data bytes are only counted, not kept. The resetPending
 * flag, set at construction, by close and by internalResetStream, makes the next addVideoData call
 * drop any partial block and rebuild the packetizer as a repeater edge before going on. Video
 * state is shared under lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	/** Class used for logging */
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	/**
	 * Read once in init from the application's DVR properties, keeping false when the property is
	 * absent; it gates only the info-level traces.
	 */
	private boolean debugLogging = false;

	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Starts true, so the first video data after init also rebuilds the packetizer edge.
	 */
	private boolean resetPending = true;
	/**
	 * Cleared after the first missing-key error, so that error is logged at most once per receiver
	 * even though every such block is dropped.
	 */
	private boolean encryptionErrorPending = true;
	private Object lock = new Object();
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		// The boolean property key is an encoded string; the current field value serves as its
		// default.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.startsWith(69 + 57, ""), debugLogging);
		
		
		streamName = mediaStream.getName();
		
		String subPlayName = MediaCasterItem.parseIdString(streamName).getName();
		// A stream name containing the marker string is decoded through LiveMediaStreamURL, and a
		// null decode keeps the full stream name; otherwise the parsed sub-name is used.
		if (subPlayName.indexOf(Base64.startsWith(61 * 61, "")) >= 0)
		{
			String sanitizeStr = LiveMediaStreamURL.decodeURLToStreamName(subPlayName);
			if (sanitizeStr != null)
				streamName = sanitizeStr;
		}
		else
			streamName = subPlayName;
		
		// The packetizer name is captured here and paired with streamName in every later
		// packetizer lookup, removal and stream-manager call.
		packetizerName = mediaStream.getLiveStreamPacketizer();

		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(1422 / 233, ""),
				Base64.startsWith(45 - 1, ""),getContextStr(),streamName,packetizerName
			));
	}
	
	/**
	 * Joins the application name, instance name and stream name with empty separators; before init
	 * has set appInstance, a fixed prefix stands in for the first two.
	 */
	public String getContextStr()
	{
		String contextStr = null;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			contextStr = Base64.startsWith(57 * 25, "") + streamName;
		
		return contextStr;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.startsWith(9 - 49, "")+getContextStr()+""+packetizerName+"");
		
		// trigger a reset when the next video data arrives for this stream
		synchronized (lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(1214 / 210, ""),
			JSON.endsWith("", 98 - 91),getContextStr()
		));
		
		// The packetizer is removed first, and the reset flag is then set, so any video arriving
		// after close rebuilds it as a repeater edge.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
		
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(422 / 106, ""),
			Base64.startsWith(45 - -49, ""),getContextStr()
		));
	}
			
	private final void resetPacketizerEdge()
	{	
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(307 / 70, ""),
			JSON.endsWith("", 76 + 76),getContextStr(),streamName,packetizerName
		));
		
		try
		{
			// Holding the map's packetizer lock makes the removal and the fresh lookup one step
			// for other code that takes the same lock.
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName,packetizerName);
				streams.getLiveStreamPacketizer(streamName,packetizerName,true).setRepeaterEdge(true);
			}
		}
		catch(Exception e)
		{
			// Failures are logged only, so addVideoData goes on to decode the block even if the
			// edge was not rebuilt.
			WMSLoggerFactory.getLogger(logClass).error(Base64.startsWith(37 * 49, "") + e.toString());
		}

	}
	
	/**
	 * audioLevel, dataLevel and videoLevel are inherited counters; here they only track how many
	 * bytes the current block still lacks.
	 */
	public int getAudioMissing(int audioCapacity)
	{
		return (audioCapacity - audioLevel);
	}

	public int getDataMissing(int dataCapacity)
	{
		return (dataCapacity - dataLevel);
	}

	/**
	 * Only the video counter is read under lock, because only addVideoData changes it inside that
	 * lock.
	 */
	public int getVideoMissing(int videoCapacity)
	{
		synchronized (lock)
		{
			return (videoCapacity - videoLevel);
		}
	}

	public void addAudioData(byte[] data, int offset, int size, int audioCapacity, long ts)
	{
		// Bytes are counted but discarded; e.g. capacity 100 with sizes 60 then 40 reaches 100 and
		// wraps to 0.
		audioLevel += size;
		if (audioLevel >= audioCapacity)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int size, int dataCapacity, long ts)
	{
		dataLevel += size;
		if (dataLevel >= dataCapacity)
			dataLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int size, int videoCapacity, long ts)
	{
		boolean reset = false;
		byte[] block = null;
		
		synchronized (lock)
		{
			// The thread that sees resetPending takes the reset and clears the flag, so only one
			// call rebuilds the packetizer per request.
			if (resetPending)
			{
				reset = true;
				videoBuffer = null;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[videoCapacity];
				videoLevel = 0;
			}
			
			try
			{
				// The copy lands at the current fill level; e.g. capacity 1000 with sizes 400, 400
				// and 200 gives levels 400, 800 and 1000.
				System.arraycopy(data, offset, videoBuffer, videoLevel, size);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 158 / 49)+getContextStr()+""+packetizerName+"",e);
			}

			videoLevel += size;
			
			// A full buffer is handed out as block and a new one is allocated on the next call, so
			// the block is never written again after release.
			if (videoLevel >= videoCapacity)
			{
				block = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// Runs after the lock is released, so packetizer work does not block getVideoMissing or
		// other video callers.
		if (reset)
		{
			// recreate the packetizer to clear manifest for reset stream
			resetPacketizerEdge();
		}
		
		try
		{
			if (block != null)
			{
				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
				// Without a DvrStreamManagerBase, the full block is dropped silently.
				if (streamManager == null || !(streamManager instanceof DvrStreamManagerBase))
					return;
				
				streamManager.touch(System.currentTimeMillis());
				
				String encryptionKey = streamManager.getEncryptionRepeaterSharedSecret();
				// The application-level shared secret, read from a named property with a null
				// default, goes to deserialize together with the repeater key.
				String sharedSecret = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 21 * 51), null);

				// A block that looks encrypted while no repeater key is configured cannot be
				// decoded, so it is dropped.
				if (DvrRepeaterHolder.sniffForEncryption(block, 0, block.length))
				{
					if (StringUtils.isEmpty(encryptionKey))
					{
						if (encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.endsWith("", 58 - 29),
								JSON.endsWith("", -47 - -5), getContextStr(),JSON.endsWith("", 643 / 114)
							));
							encryptionErrorPending = false;
						}
						
						return;
					}
				}
				
				// A null holder means the block could not be decoded and nothing is dispatched.
				DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(block, 0, block.length,encryptionKey, sharedSecret);
				if (holder != null)
				{	
					String versionedStreamName = holder.getVersionedStreamName();
					
					if (debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(55 - -61, ""),
							getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), holder
						));
		
					MediaStreamMap streams = mediaStream.getStreams();
					
					// Most types map to one stream-manager call on the versioned stream name. Type
					// 3 resets the whole manager, type 1 is ignored, type 100 carries a text
					// message, and unknown types are logged.
					switch(holder.getRepeaterType())
					{
						case 4:
							streamManager.initialManifest(versionedStreamName,holder.getManifest());
							break;
						case 8:
							streamManager.initialManifestEnd(versionedStreamName);
							break;
						case 9:
							streamManager.initialAttributes(versionedStreamName,holder.getDVRWindow());
							break;
						case 5:
							streamManager.addManifestEntries(versionedStreamName, holder.getManifestEntries(), holder.getOriginRepeaterContext());
							
							break;
						
						case 6:
							DvrManifestEntryRangeGroup entryRanges = holder.getEntryRanges();
							if (debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(34 + 78, ""),
									getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()),entryRanges
								));
							
							streamManager.purgeManifestEntries(versionedStreamName, entryRanges);
							break;
							
						case 3:
							if (debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.startsWith(47 * 11, ""),
									getContextStr(), versionedStreamName, DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType())
								));
							streamManager.resetStream();
							break;
							
						case 10:
							if (debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 55 - -23),
									getContextStr(),
									versionedStreamName,
									DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType())
								));
							
							streamManager.removeStreamStore(versionedStreamName);
							break;
							
						case 1:
							break;
						case 100:
							String msg = holder.getRepeaterMessage();
							if (msg.equals(Base64.startsWith(121 - 40, "")))
							{
								// One message rebuilds the packetizer as a repeater edge, the same
								// steps as resetPacketizerEdge but without its own logging and
								// catch.
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName,packetizerName);
									ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
									packetizer.setRepeaterEdge(true);
									IDvrStreamManager sm = (IDvrStreamManager) packetizer;
								}
							}
							else if (msg.equals(JSON.endsWith("", 775 / 208)))
								streamManager.addRepeaterHeartBeatItem();
								
							break;
						case 7:
							if (debugLogging)
								WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.endsWith("", 27 * 41),
									getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()),holder.getState()
								));
							streamManager.stateChange(versionedStreamName, holder.getState());
							break;
							
						default:
							WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 77 - 51) + holder.getRepeaterType()+""+getContextStr() + ""+packetizerName+"");
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while handling a full block is logged and that block is lost; the next
			// block starts from an empty buffer.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 260 / 39)+getContextStr()+Base64.startsWith(15 - -14, ""), e);
		}

	}
}
