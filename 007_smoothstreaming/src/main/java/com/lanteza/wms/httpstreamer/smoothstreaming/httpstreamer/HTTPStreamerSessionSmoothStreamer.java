/*
 * Holds per-session state for a Smooth Streaming HTTP session: a cache of media indexes keyed by
 * local stream path, an optional live playlist, and an index of transcoder VOD destinations.
 * getIndex builds and opens an index the first time a path is requested and reuses it afterwards,
 * except that an origin session drops a cached index whose media list needs reloading. shutdown
 * closes every cached index before the base class shuts down. indexTranscoderVOD walks the
 * transcoder session's destinations under the transcoder lock, picks one audio rendition and each
 * usable video rendition, and registers them in the base class's order list and map, keyed by
 * bitrate string. The session create and destroy notifications pass the session on to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes keyed by local stream path; every access synchronizes on the map
	 * itself, and entries leave it when an origin reload drops them or at shutdown.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	/**
	 * Sets connection type 3, session protocol 0 and a timeout value of 50000 on the base class at
	 * construction.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	/**
	 * Copies and clears the map while holding its lock, then closes the indexes outside the lock
	 * so that closing them does not hold up getIndex or containsIndex callers; once removed here,
	 * an index cannot be reached through the map again.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> closeIndexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			closeIndexes.addAll(indexes.values());
			indexes.clear();
		}
	
		for (IHTTPStreamerSmoothStreamerIndex index : closeIndexes)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		
		super.shutdown();
		
		// Logging values are filled in just around the log call and cleared afterwards, and only
		// for a validated session.
		if (this.isValidated())
		{
			this.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, JSON.endsWith("", 44 - 29), "", 200, this.getSessionId());
			this.clearLoggingValues();
		}
	}

	/**
	 * Reports only whether the path is cached; it does not check whether an origin session would
	 * discard that entry on the next getIndex.
	 */
	public boolean containsIndex(String localStreamPath)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(localStreamPath);
		}
	}

	/**
	 * Returns the cached index for localStreamPath, or builds one, or returns null if building
	 * fails. The whole lookup and build runs under the map lock, so concurrent calls for one path
	 * build at most one index, but every caller waits while an index is built. The time codes,
	 * fragment id and actualFilePath matter only when a new index is built; a cached index is
	 * returned unchanged.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerCtx, String streamName, String localStreamPath, long startTimeCode, long endTimeCode, long startFragmentId, String actualFilePath) 
	{
		IHTTPStreamerSmoothStreamerIndex index = null;
			
		IApplicationInstance appInstance = httpStreamerCtx.getAppInstance();
		
		
		synchronized(indexes)
		{
			index = indexes.get(localStreamPath);
			
			// if this is the origin send a new index if it has been updated 
			if (index != null && httpSession != null)
			{
				if (httpSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					index = null;
					indexes.remove(localStreamPath);
				}
			}

			if (index == null)
			{
				boolean allowIndex = false;
				
				try
				{
					// Media reader content type 2 selects the playlist index; every other value
					// uses the file index.
					if (appInstance.getMediaReaderContentType(streamName) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					// init, open and indexFile run in this order; an exception in any of them, or
					// in the transcoder indexing below, skips the put and lands in the catch.
					index.init(httpSession, httpStreamerCtx, streamName, localStreamPath, startTimeCode, endTimeCode,startFragmentId, actualFilePath);
					index.open();
					index.indexFile();
			
					// If the session has a transcoder VOD session, that session is indexed against
					// the same file path before the index is cached.
					TranscoderVODSession transcoderSession = httpSession.getTranscoderVODSession();
					if(transcoderSession != null)
					{
						transcoderSession.index(httpStreamerCtx,actualFilePath);
					}
				
					// Reached only when every step succeeded, so the map never holds a partly
					// built index.
					indexes.put(localStreamPath, index);
					allowIndex = true;
					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.endsWith("", 50 + 100) ,e);
				}
				
				// On failure the half-built index is closed, with errors from close ignored, and
				// null is returned; nothing is cached, so the next call for this path tries again.
				if (!allowIndex)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch(Exception e) {}
					index = null;
				}
			}

		}
		
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 39 * 37), "");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logVODFragment(SmoothStreamerFragmentId id, PacketFragmentList fragment)
	{

	}
	
	public void logLiveFragment(SmoothStreamerFragmentId id, PacketFragmentList fragment)
	{

	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}
	
	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the session passed in to be an HTTPStreamerSessionSmoothStreamer; any
		// other type throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	
	/**
	 * Does nothing without a transcoder VOD session. Otherwise it installs a fresh transcoder VOD
	 * index on the session and appends entries to the order list and map taken from the base
	 * class; entries already there are kept, and their keys push new bitrates upward so keys stay
	 * unique.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpContext,final String vodMediaFileName)
	{
		TranscoderVODSession transcoderSession = this.getTranscoderVODSession();
		if(transcoderSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderSession.getVODDestinations();
		
			List<String> destinationIndexesOrder = this.getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> destinationIndexMap = this.getTranscoderVODIndexDestinationsMap();
			
			HTTPStreamerSmoothStreamerTranscoderVODIndex index = new HTTPStreamerSmoothStreamerTranscoderVODIndex();
			
			// Source bitrates and codec info are read before the lock is taken; pass-through
			// renditions use them in place of a destination bitrate.
			int sourceAudioBitrate = transcoderSession.getAudioBitrate();
			int sourceVideoBitrate = transcoderSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderSession.getCodecInfoVideo();
			Object transcoderVODLock=null;
			transcoderVODLock = transcoderSession.getLock();
	
			// Installing the index and filling the order list and map are done together while
			// holding the lock object supplied by the transcoder session.
			synchronized(transcoderVODLock)
			{
				this.setTranscoderVODIndex(index);

				// find best audio
				TranscoderVODDestination audioDestination = null;
				// Audio selection keeps the first candidate in each of three slots: an audio-only
				// destination, either pass-through or transcoded; the first pass-through
				// destination that also carries video; and the first transcoded destination with a
				// positive bitrate and codec value 10. Pass-through candidates count only when the
				// source has a positive audio bitrate and codec info.
				int audioBitrate = 0;
				
				TranscoderVODDestination relatedAudioDestination = null;
				int relatedAudioBitrate = 0;

				TranscoderVODDestination passthruAudioDestination = null;
				int passthruAudioBitrate = 0;
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if(streamDestination == null)
						continue;

					TranscoderStreamDestinationAudio dstStreamAudio = streamDestination.getAudio();
					if(dstStreamAudio == null || dstStreamAudio.isDisable())
						continue;
					
					// Pass-through audio records the source bitrate; the destination's own bitrate
					// is not used.
					if (dstStreamAudio.isPassThrough())
					{
						if(sourceAudioBitrate > 0 && codecInfoAudio != null )
						{
							if(vodDestination.isAudioOnly() && relatedAudioDestination == null)
							{
								relatedAudioDestination = vodDestination;
								relatedAudioBitrate = sourceAudioBitrate;
							}
							else if(passthruAudioDestination == null)
							{
								passthruAudioDestination = vodDestination;
								passthruAudioBitrate = sourceAudioBitrate;
							}
						}
						
					}
					else
					{
						if(dstStreamAudio.getBitrate() > 0 && dstStreamAudio.getCodec() == 10)
						{
							if(vodDestination.isAudioOnly() && relatedAudioDestination == null)
							{
								relatedAudioDestination = vodDestination;
								relatedAudioBitrate = dstStreamAudio.getBitrate();
							}
							else if(audioDestination == null)
							{
								audioDestination = vodDestination;
								audioBitrate = dstStreamAudio.getBitrate();
							}
						}
					}
				}
				

				
				// The audio-only slot wins first, then pass-through, then transcoded. Example:
				// destinations [video with pass-through audio, audio-only transcoded at 64000]
				// yield the audio-only one at 64000, even though the pass-through came first.
				TranscoderVODDestination largestAudioDestination = null;
				if (relatedAudioDestination != null)
				{
					largestAudioDestination = relatedAudioDestination;
					audioBitrate = relatedAudioBitrate;
				}
				else if (passthruAudioDestination != null)
				{
					largestAudioDestination = passthruAudioDestination;
					audioBitrate = passthruAudioBitrate;
				}
				else if (audioDestination != null)
				{
					// audioBitrate already holds the transcoded audio bitrate
					largestAudioDestination = audioDestination;
				}
				else
				{
					// With no usable audio, audioBitrate is still 0, so no audio entry is added
					// below, but video selection still runs.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.startsWith(9 * 37, "") + this.getStreamName() + JSON.endsWith("", 41 + 123));
				}
				
				if (audioBitrate > 0)
				{						
					// Map keys are bitrate strings, so a clash with an existing entry is settled
					// by adding 1 until a key is free. For example, with keys 128000 and 128001
					// present, 128000 becomes 128002, and that adjusted value is stored both as
					// the entry's bitrate and as index.audioBitrate.
					while (destinationIndexMap.containsKey(audioBitrate+""))
					{
						audioBitrate++;
					}
					
					index.audioBitrate = audioBitrate;
					
					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					destinationIndex.setTranscoderVODDestination(largestAudioDestination);
					destinationIndex.setBitrate(audioBitrate);
					destinationIndex.isAudio = true;
					
					// The order list and the map stay in step: each key is added to both.
					destinationIndexesOrder.add(audioBitrate+"");
					destinationIndexMap.put(audioBitrate+"", destinationIndex);
				}

				// find video
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if(streamDestination == null)
						continue;

					TranscoderStreamDestinationVideo dstStreamVideo = streamDestination.getVideo();
					if(dstStreamVideo == null || dstStreamVideo.isDisable() || vodDestination.isAudioOnly())
						continue;

					// Each enabled video destination that is not audio-only can add one entry.
					// Pass-through video uses the source bitrate and display size and is skipped
					// when the source bitrate or codec info is missing. Transcoded video needs a
					// positive bitrate and codec value 7 and takes its size from the frame-size
					// holder. Any other destination is skipped.
					boolean isPassthruVideo = false;
					int videoBitrate = 0;
					int videoWidth = 0;
					int videoHeight = 0;
					
					if (dstStreamVideo != null && (dstStreamVideo.isDisable() == false && vodDestination.isAudioOnly() == false))
					{
						if (dstStreamVideo.isPassThrough())
						{
							if(sourceVideoBitrate > 0 && codecInfoVideo != null)
							{
								videoBitrate += sourceVideoBitrate;
								if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
								{
									videoWidth = codecInfoVideo.getDisplayWidth();
									videoHeight = codecInfoVideo.getDisplayHeight();
								}
							}
							else
								continue;
								
						}
						else if (dstStreamVideo.getBitrate() > 0 && dstStreamVideo.getCodec() == 7)
						{
							videoBitrate += dstStreamVideo.getBitrate();
							// This flag is set only on this transcoded branch; it later becomes
							// isVideoTranscode and decides whether codec private data is built
							// from the transcoder's AVCC bytes.
							isPassthruVideo = true;

							TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
							if(videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
							{
								videoWidth = (int)videoFrameSizeHolder.getActualWidth();
								videoHeight = (int)videoFrameSizeHolder.getActualHeight();
							}
						}
						else
							continue;
					}
					
					
					// An entry is added only when width and height are known, so a destination
					// without a size adds nothing and reserves no bitrate key.
					if (videoWidth > 0 && videoHeight > 0)	//could be passthru video where the size could not be retrieved
					{
						while (destinationIndexMap.containsKey(videoBitrate+""))
						{
							videoBitrate++;
						}
						
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						destinationIndex.setTranscoderVODDestination(vodDestination);
						destinationIndex.setBitrate(videoBitrate);
						destinationIndex.isVideo = true;
						destinationIndex.isVideoTranscode = isPassthruVideo;
						destinationIndex.width = videoWidth;
						destinationIndex.height = videoHeight;
						
						// Codec private data is the SPS followed by the first PPS from the AVCC
						// record, each preceded by the 4-byte start code 00 00 00 01, and it is
						// stored as a hex string. Missing AVCC bytes, a failed split, or an absent
						// SPS or PPS list leave codecPrivateData unset.
						if (isPassthruVideo)
						{
							  byte[] avccbytes = transcoderSession.getVideoTranscoderAVCCBytes(vodDestination);
							  if (avccbytes != null)
							  {
								  H264CodecConfigParts h264Parts = H264Utils.breakApartAVCC(avccbytes, 0, avccbytes.length);
								  if (h264Parts != null)
								  {
									  if (h264Parts.sps != null && h264Parts.ppss != null)
									  {
										  byte[] pps = (byte[])h264Parts.ppss.get(0);
										  // The buffer size is both parameter sets plus two 4-byte
										  // start codes; for example, a 20-byte SPS and a 4-byte
										  // PPS give 32 bytes, or 64 hex characters.
										  byte[] codecPrivateData = new byte[h264Parts.sps.length + pps.length + 4 + 4];
										  int outpos = 0;
										  codecPrivateData[outpos++] = 0x00;
										  codecPrivateData[outpos++] = 0x00;
										  codecPrivateData[outpos++] = 0x00;
										  codecPrivateData[outpos++] = 0x01;
										  System.arraycopy(h264Parts.sps, 0, codecPrivateData, outpos, h264Parts.sps.length);
										  outpos += h264Parts.sps.length;
										  codecPrivateData[outpos++] = 0x00;
										  codecPrivateData[outpos++] = 0x00;
										  codecPrivateData[outpos++] = 0x00;
										  codecPrivateData[outpos++] = 0x01;
										  System.arraycopy(pps, 0, codecPrivateData, outpos, pps.length);
										  outpos += pps.length;
										  
										  destinationIndex.codecPrivateData = BufferUtils.encodeHexString(codecPrivateData);
									  }
								  }
							  }
						}
						
						destinationIndexesOrder.add(videoBitrate+"");
						destinationIndexMap.put(videoBitrate+"", destinationIndex);
						
						// Tracks the largest frame by pixel area, and a tie keeps the earlier
						// size; for example, 1280x720 (921600 pixels) replaces 960x540 (518400
						// pixels).
						if (videoWidth*videoHeight > index.maxWidth*index.maxHeight)
						{
							index.maxWidth = videoWidth;
							index.maxHeight = videoHeight;
						}
					}
				}
			}
		}
	}
}
