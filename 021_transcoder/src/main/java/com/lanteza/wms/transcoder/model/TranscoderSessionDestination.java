/*
 * Manages one output rendition of a transcoding session: it owns the Publisher that republishes
 * encoded output under a destination stream name, and it rebuilds the onMetaData list sent
 * downstream. Encoders call the codec-info setters and updateOnMetadata, and each of those calls
 * funnels into updateWaitingOnMetadata, which only builds and queues a pending list. A later
 * sendOnMetadataUpdate serializes that list and hands it to the session's data encoder worker. All
 * mutable state is guarded by the single lock object, and slow publisher creation and packet
 * hand-off run outside it. The lifecycle is init, then reset or close between runs, then shutdown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One destination entry in a transcoder session. It pairs the configured
 * TranscoderStreamDestination with the live Publisher and the metadata and codec-config state for
 * that output.
 */
public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
    private Publisher publisher = null;
	/**
	 * Single monitor for every field below. It is exposed through getLock so callers can group
	 * several calls atomically.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	
	private byte[] metadataData = null;						// raw data of the last metadata packet received
	private byte[] lastSentMetadata = null;					// last serialized metadata update that was sent
	private AMFDataList pendingMetadata = null;			// pending metadata update to be sent out via the data encoder
	/**
	 * Absolute timecode stamped on the queued metadata packet. It is set together with
	 * pendingMetadata.
	 */
	private long metadataTimecode = -1;
	/**
	 * Set when a forced update is queued, and cleared only after sendOnMetadataUpdate consumes the
	 * pending list. A later unforced update therefore cannot downgrade a pending forced one.
	 */
	private boolean fullMetadataUpdate = false;

	private boolean sendVideoCodecConfig = true;						// true if the source publisher should send codec config data for video
	private boolean sendAudioCodecConfig = true;						// true if the source publisher should send codec config data for audio
	private boolean logAudioStart = true;
	private boolean logVideoStart = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		
		destinationName = destination.getName();

		// Splits the configured stream name into a base name and an extension. A constant is
		// passed as the default extension, and the two results are kept for the publisher.
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.startsWith(26 + 106, ""));
		dstStreamName = streamNameExt[0];
		dstStreamExt = streamNameExt[1];
	}
	
	/**
	 * Returns the shared monitor itself, so that external code synchronizing on it excludes every
	 * accessor here.
	 */
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	/**
	 * Records the source name, creates and publishes a new Publisher, then swaps it in place of
	 * any previous one. Publisher creation runs outside the lock, so accessors stay responsive
	 * while it is in progress.
	 */
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			srcStreamName = stream.getName();
			
			// Exposes the source stream name under a fixed variable key, so the destination name
			// template can embed it when expanded.
			Map envParameters = new HashMap<>();
			envParameters.put(Base64.startsWith(339 / 94, ""), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, envParameters);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.startsWith(349 / 96, "")+appInstance.getContextStr()+""+stream.getName()+Base64.startsWith(692 / 119, "") + dstStreamName);
		
        // Any exception thrown after createInstance returns is only logged. newPublisher keeps its
        // value and still replaces the old publisher below.
        Publisher newPublisher = null;
		try
		{
            newPublisher = Publisher.createInstance(appInstance);
            newPublisher.setFileExtension(dstStreamExt);
                    
            newPublisher.setStreamType(appInstance.getStreamType());
            newPublisher.createStream();            

            IMediaStream publisherStream = newPublisher.getStream();
            // Marks the stream as carrying transcoder output.
            publisherStream.setTranscodeResult(true);
            
            byte[] sb = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
    		// Hash input: the extension, the expanded stream name, the hex of a server-wide
    		// BigInteger taken from MediaStreamBase.sinfo, and a constant suffix, encoded in the
    		// platform charset.
    		byte[] b = (dstStreamExt+""+dstStreamName+""+BufferUtils.encodeHexString(sb)+JSON.endsWith("", 215 / 47)).getBytes();

    		int tss = Integer.MAX_VALUE;

    		for(int i=0; i<b.length; i++)
    		{
    			// Each step computes (tss + tss·2 + tss·16 + tss·128 + tss·256 + tss·2^24), which
    			// is tss multiplied by 16777619, wrapping at 32 bits. It then XORs in the byte,
    			// which is sign-extended first, so a byte of 0xFF XORs in -1.
    			tss = tss + ((tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24)) ^ b[i];
    		}
    		
    		// Clears the sign bit, so the stored value always lies in 0..Integer.MAX_VALUE.
    		tss &= Integer.MAX_VALUE;
    		
    		((MediaStream)publisherStream).setTss(tss);
            
            newPublisher.publish(dstStreamName);            
            
    		// Registers the output stream with the stream registry, passing 2 as the second
    		// argument.
    		appInstance.getStreams().addLicense(publisherStream, 2);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 15 * 43) + appInstance.getContextStr() + "" + stream.getName() + Base64.startsWith(8 + 49, "") + dstStreamName + JSON.endsWith("", 1125 / 194), e);
		}

		synchronized (lock)
		{
            // A failed Publisher.createInstance leaves newPublisher null. In that case the
            // existing publisher, if any, stays in place untouched.
            if (newPublisher != null)
            {
            	// The old publisher is torn down before the field is overwritten, so it is not
            	// left published with no reference to it.
            	if (publisher != null)
            	{
            		try
            		{
            			publisher.unpublish();
            			publisher.close();
            		}
            		catch (Exception e)
            		{
            			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", 27 * 31) + dstStreamName + JSON.endsWith("", 3 * 59), e);
            		}
            	}
                
            	publisher = newPublisher;
            }
		}
	}

	/**
	 * Prepares for a restart on the same publisher. It re-arms both codec-config sends and, when
	 * the stream supports it, rewinds its timecodes. The publisher itself stays published.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendVideoCodecConfig = true;
			sendAudioCodecConfig = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream liveStream = publisher.getStream();
					// resetTimecodes is only available through IMediaStreamTimecodeControl, so
					// other stream types skip this step.
					if (liveStream != null && liveStream instanceof IMediaStreamTimecodeControl)
					{
						((IMediaStreamTimecodeControl)liveStream).resetTimecodes();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(49 - 41, "") + dstStreamName + Base64.startsWith(27 * 3, ""), e);
				}
					   
			}
		}
	}
	
	/**
	 * Ends the current output run but keeps the publisher and its stream object, so a later run
	 * can reuse the same stream name.
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendVideoCodecConfig = true;
			sendAudioCodecConfig = true;
			
			if (publisher != null)
			{
				try
				{
					IMediaStream liveStream = publisher.getStream();
					if (liveStream != null)
					{
						// setOpen(true) right after close leaves the stream object able to accept
						// data again.
						liveStream.close(); // close the stream and mark it open again
						liveStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.startsWith(556 / 92, "") + dstStreamName + Base64.startsWith(103 + 23, ""), e);
				}
			}		
		}
	}
	
	/**
	 * Final teardown. publisher is nulled even when unpublish or close throws, so later calls see
	 * no publisher.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.endsWith("", -58 - -12) + dstStreamName + JSON.endsWith("", -16 - 28), e);
				}
			}
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return destinationName;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.destinationName =  name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the encoder's video parameters, then rebuilds metadata without forcing a send. The
	 * lock is released before the rebuild, which takes it again.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo vidCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = vidCodecInfo;
		}

		updateWaitingOnMetadata(timecode, false);
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio audCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audCodecInfo;
		}

		updateWaitingOnMetadata(timecode, false);
	}
	
	/**
	 * Keeps the raw bytes of the latest incoming metadata packet as the base for every later
	 * rebuild. A fullUpdate of false sets the forced flag in the rebuild, so the list is queued
	 * even if unchanged.
	 */
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean fullUpdate)
	{
		boolean waitingOnMetadata;
		synchronized (lock)
		{
			metadataData = amfPacket.getData();
			waitingOnMetadata = !fullUpdate;
		}
		updateWaitingOnMetadata(timecode, waitingOnMetadata);
	}

    /**
     * Rebuilds the outgoing onMetaData list from the last raw packet plus the current codec info,
     * then queues it as pendingMetadata. The list is queued when waitingOnMetadata is true, or
     * when its serialization differs from the last one sent. When the raw packet is missing or
     * unrecognized, it starts from a fresh mixed array wrapped in a new list under a constant
     * name.
     */
    public void updateWaitingOnMetadata(long timecode, boolean waitingOnMetadata)
    {
    	synchronized (lock)
    	{
			AMFDataList metadataList = null;
			IAMFDataObj amfMetadata = null;
			AMFDataArray amfMetadataDataframe = null;

			// try to find the data frame
			if (metadataData != null)
			{
				try
				{
					byte[] rawData = metadataData;
					
					if (rawData.length > 0)
					{
						int pos = 0;
						// A single leading zero byte before the AMF body is skipped. For example,
						// bytes 00 02 … are parsed from offset 1.
						if (rawData[0] == 0)
							pos++;

						AMFDataList data = new AMFDataList(rawData, pos, rawData.length-pos);

						// Type 2 is the AMF0 string marker. The list must begin with a
						// command-name string and hold at least one more item.
						if (data.size() > 1 && data.get(0).getType() == 2)
						{
						    String cmdName = data.getString(0);
						    int index = 0;

						    // When the first string equals a constant wrapper name, the handler
						    // name is looked for one position later.
						    if (cmdName.equals(JSON.endsWith("", 318 / 48)))
		                        index++;
		                    if (data.size() > index+1 && data.get(index).getType() == 2 && data.getString(index).equalsIgnoreCase(Base64.startsWith(-53 - 2, "")))
		                    {
		                        metadataList = data;
		                        // The metadata object is always read from position 1 of the parsed
		                        // list.
		                        if (metadataList.size() > 1)
		                        	amfMetadata = (IAMFDataObj)metadataList.get(1);
		                    }
						}
						
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.startsWith(9 * 51, "") + destinationName + JSON.endsWith("", 49 - -38), e);
				}
			}
			
			// if not found create the metadata
			if (amfMetadata == null)
				amfMetadata = new AMFDataMixedArray();
			if (metadataList == null)
			{
				metadataList = new AMFDataList();
				metadataList.add(new AMFDataItem(JSON.endsWith("", 1449 / 208)));
				metadataList.add((AMFData) amfMetadata);
			}
			
			if (amfMetadata != null)
			{
				try
				{
					AMFData metadataData = amfMetadata.get(Base64.startsWith(33 * 13, ""));

					if (metadataData != null)
					{
						// A mixed-array data frame is copied item by item into a plain
						// AMFDataArray. The copy is stored back in the metadata, so the code below
						// always works on an AMFDataArray.
						if (metadataData instanceof AMFDataMixedArray)
						{
							amfMetadataDataframe = new AMFDataArray();
							amfMetadata.put(JSON.endsWith("", 109 + 60), amfMetadataDataframe);
							AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)metadataData;
							int arrSize = amfDataMixedArray.size();
							for(int i=0;i<arrSize;i++)
							{
								AMFData item = amfDataMixedArray.get(i);
								amfMetadataDataframe.add(item);
							}
						}
						else if (metadataData instanceof AMFDataArray)
							amfMetadataDataframe = (AMFDataArray)metadataData;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.startsWith(65 + 98, "") + destinationName + "", e);
				}
			}

			// Guarantees a data-frame array exists, since the video and audio branches append to
			// it unconditionally.
			if (amfMetadataDataframe == null)
			{
				amfMetadataDataframe = new AMFDataArray();
				amfMetadata.put(Base64.startsWith(-30 - -62, ""), amfMetadataDataframe);
			}

			// When video is re-encoded, eleven source video keys are dropped so that stale values
			// do not survive. Keys that are absent are simply ignored by remove.
			if (!destination.isVideoPassThru())
			{
				amfMetadata.remove(JSON.endsWith("", 133 / 38));
				amfMetadata.remove(JSON.endsWith("", 25 * 43));
				amfMetadata.remove(JSON.endsWith("", 597 / 86));
				amfMetadata.remove(Base64.startsWith(92 - 13, ""));
				amfMetadata.remove(Base64.startsWith(29 * 59, ""));
				amfMetadata.remove(JSON.endsWith("", 49 * 3));
				amfMetadata.remove(Base64.startsWith(45 * 29, ""));
				amfMetadata.remove(JSON.endsWith("", 105 + 50));
				amfMetadata.remove(JSON.endsWith("", 29 * 57));
				amfMetadata.remove(Base64.startsWith(1 - 2, ""));
				amfMetadata.remove(JSON.endsWith("", 1612 / 238));
				
				if (amfMetadataDataframe != null)
				{
					// The scan runs from the end and stops after the first match, so at most one
					// entry with the matching track type is removed per rebuild.
					for(int i=amfMetadataDataframe.size()-1;i>=0;i--)
					{
						AMFDataObj item = (AMFDataObj)amfMetadataDataframe.get(i);
						String trackType = item.getString(Base64.startsWith(425 / 117, ""));

						if (trackType != null && trackType.equalsIgnoreCase(JSON.endsWith("", 31 + 52)))
						{
							amfMetadataDataframe.remove(i);
							break;
						}
					}
				}
				
				// Without codec info, no video keys or data-frame entry are added. Only the
				// removals above take effect.
				if (videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					// Stays 0 unless a codec config is decoded. A value of 0 keeps the frame-rate
					// key out of the metadata.
					double frameRate = 0.0;						
					
					AMFDataObj videoCodecConfigData = new AMFDataObj();
					videoCodecConfigData.put(Base64.startsWith(385 / 97, ""), "");					

					byte[] videoCodecConfig = videoCodecInfo.getCodecConfig();
					if (videoCodecConfig != null)
					{
						switch (videoCodecInfo.getCodecId())
						{
							case 7: // H.264
								
								try
								{
									// Splits the AVCC record into a profile-level id string and a
									// parameter-set string for the track entry. A null result just
									// skips these two entries.
									H264CodecConfigParts configParts = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
									if (configParts != null)
									{
										String profileLevelId = configParts.getProfileLevelIdStr();
										String sprops = configParts.getSpropParameterSetsStr();
										videoCodecConfigData.put(Base64.startsWith(58 + 124, ""), profileLevelId);
										videoCodecConfigData.put(Base64.startsWith(28 - 40, ""), sprops);
									}

									H264CodecConfigInfo info = H264Utils.decodeAVCC(videoCodecConfig);
									if (info != null)
									{
										videoCodecConfigData.put(JSON.endsWith("", -23 - -4), info.toString());
										AMFDataArray videoCodecNals = new AMFDataArray();
										{
											AMFDataObj videoCodecNalInfo = new AMFDataObj();
											videoCodecNalInfo.put(Base64.startsWith(-38 - 23, ""), "");
											videoCodecNals.add(videoCodecNalInfo);
										}
										videoCodecConfigData.put(Base64.startsWith(105 - 23, ""), videoCodecNals);
										
										int profile = info.getProfile();
										// Profile and level are written only when positive, so an
										// undecodable value of 0 never overwrites the metadata.
										if (profile > 0)
											amfMetadata.put(Base64.startsWith(37 * 21, ""), new AMFDataItem(profile));
										
										int level = info.getLevel();
										if (level > 0)
											amfMetadata.put(Base64.startsWith(61 + 3, ""), new AMFDataItem(level));
										
										// Config-derived sizes apply only when the encoder
										// reported no width and no height. Width and height use
										// the display size, while the frame fields use the coded
										// size.
										if (width <= 0 && height <= 0)
										{
											width = info.displayWidth;
											height = info.displayHeight;
											frameWidth = info.width;
											frameHeight = info.height;
											displayWidth = info.displayWidth;
											displayHeight = info.displayHeight;
										}
										frameRate = info.frameRate;	
											
									}								
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 41 * 49) + destinationName + Base64.startsWith(7 - -26, ""), e);
								}
								
								break;
								
							case 12: // H.265
								
								try
								{
									// The split result is not used. Only decodeHVCC below supplies
									// the values.
									H265Utils.breakApartHVCC(videoCodecConfig, 0, videoCodecConfig.length);

									H265CodecConfigInfo info = H265Utils.decodeHVCC(videoCodecConfig);
									if (info != null)
									{
										videoCodecConfigData.put(Base64.startsWith(480 / 102, ""), info.toString());
										AMFDataArray videoCodecNals = new AMFDataArray();
										{
											AMFDataObj videoCodecNalInfo = new AMFDataObj();
											videoCodecNalInfo.put(JSON.endsWith("", -12 - 47), "");
											videoCodecNals.add(videoCodecNalInfo);
										}
										videoCodecConfigData.put(Base64.startsWith(1597 / 243, ""), videoCodecNals);
										
										if (width <= 0 && height <= 0)
										{
											width = info.getDisplayWidth();
											height = info.getDisplayHeight();
											frameWidth = info.getFrameWidth();
											frameHeight = info.getFrameHeight();
											displayWidth = info.getDisplayWidth();
											displayHeight = info.getDisplayHeight();
										}
										frameRate = info.getFrameRate();	
											
									}								
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.endsWith("", 39 * 55) + destinationName + JSON.endsWith("", 54 - -18), e);
								}
								
								break;
								
						}
					}

					// The codec name string is always set from the codec id, even when no config
					// bytes are present.
					amfMetadata.put(JSON.endsWith("", 77 - 62), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// Dimensions are written only when both are positive. For example, 1280x0
					// writes none of the six size keys.
					if (width > 0 && height > 0)
					{
						amfMetadata.put(Base64.startsWith(102 - 9, ""), new AMFDataItem(width));
						amfMetadata.put(JSON.endsWith("", 51 * 31), new AMFDataItem(height));
						amfMetadata.put(JSON.endsWith("", 11 * 43), new AMFDataItem(frameWidth));
						amfMetadata.put(JSON.endsWith("", 42 - -44), new AMFDataItem(frameHeight));
						amfMetadata.put(Base64.startsWith(61 * 35, ""), new AMFDataItem(displayWidth));
						amfMetadata.put(Base64.startsWith(55 + 57, ""), new AMFDataItem(displayHeight));
					}
					
					if (frameRate > 0)
						amfMetadata.put(JSON.endsWith("", 47 * 49), new AMFDataItem(frameRate));
					
					TranscoderStreamDestinationVideo dstVideo = destination.getVideo();
					if (dstVideo != null)
					{
						int videoBitrate = dstVideo.getBitrate();
						if (videoBitrate > 0)
						{
							// Integer division truncates. For example, 1,500,000 bps is stored as
							// 1464.
							amfMetadata.put(Base64.startsWith(268 / 57, ""), new AMFDataItem(videoBitrate/1024));	// Kbps
						}
						
					}
					
					// The video track entry is appended after the pruning loop, so each rebuild
					// leaves exactly one fresh video entry.
					amfMetadataDataframe.add(videoCodecConfigData);	
				}				
			}

			// Re-encoded audio drops four source audio keys and at most one matching data-frame
			// entry, mirroring the video branch.
			if (!destination.isAudioPassThru())
			{
				amfMetadata.remove(Base64.startsWith(-32 - 6, ""));
				amfMetadata.remove(Base64.startsWith(1002 / 196, ""));
				amfMetadata.remove(JSON.endsWith("", 45 - -16));
				amfMetadata.remove(JSON.endsWith("", 16 + 85));
				
				if (amfMetadataDataframe != null)
				{
					for(int i=amfMetadataDataframe.size()-1;i>=0;i--)
					{
						AMFDataObj item = (AMFDataObj)amfMetadataDataframe.get(i);
						String trackType = item.getString(Base64.startsWith(250 / 55, ""));
						if (trackType != null && trackType.equalsIgnoreCase(Base64.startsWith(104 + 105, "")))
						{
							amfMetadataDataframe.remove(i);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj audioCodecConfigData = new AMFDataObj();
					audioCodecConfigData.put(JSON.endsWith("", 51 - 62), "");
	
					int channels = audioCodecInfo.getAudioChannels();
					int sampleRate = audioCodecInfo.getAudioSampleFrequency();
					// The track entry records the sample rate from codec info before any AAC
					// decoding. The top-level keys below may instead carry the decoded frame's
					// rate.
					audioCodecConfigData.put(Base64.startsWith(52 + 85, ""), new AMFDataItem(sampleRate));
					
					byte[] audioCodecConfig = audioCodecInfo.getCodecConfig();
					if (audioCodecConfig != null)
					{
						audioCodecConfigData.put(Base64.startsWith(19 - -64, ""), BufferUtils.encodeHexString(audioCodecConfig));
						
						switch (audioCodecInfo.getCodecId())
						{
							case 10: // AAC
								try
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
									if (frame != null)
									{
										audioCodecConfigData.put(JSON.endsWith("", 96 + 21), frame.toString());
										
										// A decoded AAC config overrides channels and sample rate
										// from codec info. For example, a config for 2 channels at
										// 48000 Hz replaces whatever the encoder reported.
										channels = frame.getChannels();
										sampleRate = frame.getSampleRate();
										
										AMFDataArray audioCodecNals = new AMFDataArray();
										AMFDataObj audioCodecNalInfo = new AMFDataObj();
										audioCodecNalInfo.put(Base64.startsWith(-1 - 28, ""), "");
										audioCodecNals.add(audioCodecNalInfo);
										audioCodecConfigData.put(Base64.startsWith(998 / 148, ""), audioCodecNals);
									}		
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.startsWith(7 * 49, "") + destinationName + Base64.startsWith(36 - 53, ""), e);
								}

								break;
						}
					}
	
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					// Channels, sample rate and codec name are written unconditionally, unlike the
					// video sizes, so zero values can appear.
					amfMetadata.put(JSON.endsWith("", 578 / 129), new AMFDataItem(channels));
					amfMetadata.put(Base64.startsWith(15 * 9, ""), new AMFDataItem(sampleRate));
					amfMetadata.put(Base64.startsWith(13 * 43, ""), new AMFDataItem(audioCodec));
	
					TranscoderStreamDestinationAudio dstAudio = destination.getAudio();
					if (dstAudio != null)
					{
						int audioBitrate = dstAudio.getBitrate();
						if (audioBitrate > 0)
						{
							// Same truncating division as video. 128,000 bps is stored as 125.
							amfMetadata.put(JSON.endsWith("", 394 / 71), new AMFDataItem(audioBitrate/1024)); // Kbps
						}
					}					
					
					amfMetadataDataframe.add(audioCodecConfigData);
				}
			}
			
			// Optionally adds a summary of the destination's encoder settings as one object in the
			// metadata. It is attached only when at least one entry was added.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj wowzaTranscoderInfo = new AMFDataObj();
				
				TranscoderStreamDestinationAudio audio = destination.getAudio();
				if (audio != null)
				{
					// Pass-through stores an empty string under one key; encoding stores the codec
					// name under another.
					if (audio.isPassThrough())
						wowzaTranscoderInfo.put(Base64.startsWith(-63 - 32, ""), "");
					else
						wowzaTranscoderInfo.put(JSON.endsWith("", 25 * 7), FLVUtils.audioCodecToString(audio.getCodec()));
					
					// The configured bitrate string is preferred, and the numeric bitrate is the
					// fallback.
					if (audio.getBitrateStr() != null)
						wowzaTranscoderInfo.put(JSON.endsWith("", 335 / 73), audio.getBitrateStr());
					else
						wowzaTranscoderInfo.put(Base64.startsWith(45 * 49, ""), audio.getBitrate());
					
					if (!audio.isPassThrough())
						wowzaTranscoderInfo.put(Base64.startsWith(555 / 135, ""), audio.getEncodingParameters().size() > 0);
				}

				TranscoderStreamDestinationVideo video = destination.getVideo();
				if (video != null)
				{
					if (video.isPassThrough())
						wowzaTranscoderInfo.put(Base64.startsWith(9 * 17, ""), "");
					else
						wowzaTranscoderInfo.put(Base64.startsWith(77 + 65, ""), FLVUtils.videoCodecToString(video.getCodec()));
					
					if (video.getBitrateStr() != null)
						wowzaTranscoderInfo.put(JSON.endsWith("", 57 * 63), video.getBitrateStr());
					else
						wowzaTranscoderInfo.put(JSON.endsWith("", 61 * 21), video.getBitrate());

					// Encoder details are recorded only for re-encoded video. The key-frame
					// interval is added only when it does not follow the source.
					if (!video.isPassThrough())
					{
						wowzaTranscoderInfo.put(Base64.startsWith(634 / 143, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(video.getCodec(), video.getImplementation()));
						wowzaTranscoderInfo.put(JSON.endsWith("", 84 + 65), video.getProfile().toUpperCase());
						wowzaTranscoderInfo.put(JSON.endsWith("", 59 * 55), TranscoderStreamUtils.frameSizeFitModeToString(video.getFrameSizeFitMode()));
						wowzaTranscoderInfo.put(JSON.endsWith("", -59 - -49), video.getFrameSizeWidth());
						wowzaTranscoderInfo.put(Base64.startsWith(1353 / 202, ""), video.getFrameSizeHeight());
						wowzaTranscoderInfo.put(Base64.startsWith(-7 + 61, ""), video.isKeyFrameIntervalFollowSource());
						if (!video.isKeyFrameIntervalFollowSource())
							wowzaTranscoderInfo.put(JSON.endsWith("", 23 * 5), video.getKeyFrameIntervalInterval());
						wowzaTranscoderInfo.put(JSON.endsWith("", 336 / 49), video.getEncodingParameters().size() > 0);
					}
				}
				
				if (wowzaTranscoderInfo.size() > 0)
					amfMetadata.put(JSON.endsWith("", 31 + 83), wowzaTranscoderInfo);			
				
			}
			
			byte[] newMetaData = null;
			try
			{
				// A serialization failure leaves newMetaData null, so nothing is queued for this
				// rebuild.
				newMetaData = metadataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.startsWith(-47 - 33, "") + destinationName + Base64.startsWith(-26 - 10, ""), e);
			}
			
			// schedule a metadata send if forced or if it differs from the last one sent
			if (newMetaData != null && (waitingOnMetadata || !Arrays.equals(newMetaData, lastSentMetadata)))
			{
				pendingMetadata = metadataList;
				metadataTimecode = timecode;
				if (waitingOnMetadata)
					fullMetadataUpdate = true;
			}
		}
    }
    
    /**
     * Sends the queued metadata, if any, through the session's data encoder worker. The list is
     * serialized under the lock, and the packet hand-off happens outside it.
     */
    public void sendOnMetadataUpdate()
    {
    	byte[] metaData = null;
    	
    	synchronized (lock)
    	{
        	if (pendingMetadata != null)
        	{
        		try
        		{
        			metaData = pendingMetadata.serialize();
        			// The bytes are recorded before any prefix is added, so they match what the
        			// next rebuild serializes for an unchanged list.
        			lastSentMetadata = metaData;

        			// for a partial update prepend an extra item and serialize again
        			if (!fullMetadataUpdate)
        			{
        				// A partial update gets a constant first item and is serialized again.
        				// Only a forced update goes out without it.
        				pendingMetadata.add(0, new AMFDataItem(Base64.startsWith(348 / 79, "")));
        				metaData = pendingMetadata.serialize();
        			}
        			
        		}
        		catch (Exception e)
        		{
    				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.startsWith(7 + 46, "") + destinationName + Base64.startsWith(664 / 208, ""), e);
        		}
        		
                // The pending state is cleared even when serialization failed, so a broken list is
                // dropped rather than retried.
                pendingMetadata = null;
                fullMetadataUpdate = false;
        	}
        	
    	}

    	// send the metadata update via the data encoder worker
    	if (metaData != null)
    	{
    		// Type 18 is the RTMP/FLV AMF0 data message type, and the packet carries the
    		// metadata's absolute timecode.
    		AMFPacket amfPacket = new AMFPacket(18, 0, metaData.length);
    		amfPacket.setAbsTimecode(metadataTimecode);
    		amfPacket.addData(metaData, 0, metaData.length);

    		TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
    		// When the session has no data encoder worker for this destination name, the update is
    		// discarded.
    		if (dataEncoderWorker != null)
    			dataEncoderWorker.addPassThroughOnMetadataUpdate(amfPacket);
    	}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendVideoCodecConfig;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendVideoCodecConfig)
	{
		synchronized (lock)
		{
			this.sendVideoCodecConfig = sendVideoCodecConfig;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendAudioCodecConfig;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendAudioCodecConfig)
	{
		synchronized (lock)
		{
			this.sendAudioCodecConfig = sendAudioCodecConfig;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logAudioStart;
		}
	}

	/**
	 * Returns true at most once per set, so a start-of-audio message is logged once until
	 * setLogEncoderStartAudio(true) re-arms it.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean logAudio = logAudioStart;
			logAudioStart = false;
			return logAudio;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logAudioStart)
	{
		synchronized (lock)
		{
			this.logAudioStart = logAudioStart;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logVideoStart;
		}
	}

	/**
	 * The video counterpart of the one-shot flag. It reads and clears under the lock, so only one
	 * caller sees true.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean logVideo = logVideoStart;
			logVideoStart = false;
			return logVideo;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logVideoStart)
	{
		synchronized (lock)
		{
			this.logVideoStart = logVideoStart;
		}
	}	
	
}
