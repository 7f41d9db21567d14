/*
 * Publishes a stored file into a Publisher by reading it through an IMediaReader chosen by the
 * stream's extension, pacing the output to wall-clock time. The constructor splits the name from
 * its extension, opens the reader and creates the PlaylistCursor used on every read. seek moves
 * the reader and records seekTimecode. Each play call asks the reader for packets up to
 * seekTimecode plus elapsed real time scaled by speed, rebases them against seekTimecode, adds
 * timeOffset and routes them as video, audio or data. The reader's metadata, optionally filtered,
 * is sent once before the first packet.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The PublishingProviderMediaReader class provides a publishing provider that reads from a MediaReader
 */
public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String				streamName				= Base64.startsWith(658 / 95, "");
	private String				streamExtension			= MediaStream.BASE_STREAM_EXT;
	private long				timeOffset				= 0;
	/**
	 * Stays -1 until the first play call sets it to the current time; elapsed time is measured
	 * from here.
	 */
	private long				realTimeStartTime		= -1;
	private Publisher			publisher				= null;
	/**
	 * Timecode the last seek landed on; it maps to output time 0, and earlier packets are dropped.
	 */
	private long				seekTimecode			= 0;
	private IMediaReader		reader					= null;
	private PlaylistCursor		cursor					= null;
	private long[]				timecodes;												// passed to the reader on each write pass 
	private boolean				debugEnabled			= false;
	private long				duration				= 0;
	private boolean				metadataPending			= true;
	/**
	 * Multiplier on elapsed real time; at 2.0 the file is read twice as fast as real time.
	 */
	private double				speed					= 1.0;
	/**
	 * Bit mask of fields that filterMetadata strips; ONMETADATA_FILTER_NONE turns filtering off.
	 */
	private long				onMetadataFilter		= ONMETADATA_FILTER_DURATION;

	public static final long	ONMETADATA_FILTER_NONE			= 0;
	public static final long	ONMETADATA_FILTER_DURATION		= 1;
	
	/**
	 * 
	 * @param publisher Reference to the Publisher instance using this provider
	 * @param timeOffset Time offset for timecodes
	 * @param streamName Name of stream to play
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;
		
		try
		{
			String extension = "";
			// Element 0 is the bare name and element 1 is the extension, with BASE_STREAM_EXT
			// passed in.
			String[] strArray = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			streamName = strArray[0];
			extension = strArray[1];
	
			boolean hasToken = streamName.indexOf(Base64.startsWith(29 + 12, "")) >= 0;
			int qPos = streamName.indexOf("");
			if (!hasToken && qPos >= 0)
			{
				qPos++;
				streamName = streamName.substring(0, qPos - 1);
			}
	
			this.streamName = streamName;
			streamExtension = extension;
	
			// Must come after streamName and streamExtension are assigned, because openReader
			// reads both fields.
			reader = openReader(publisher.getAppInstance());
	
			cursor = new PlaylistCursor();
	
			timecodes = new long[8];
			
			this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			// Failures are only logged, so the object is built even when setup did not finish.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.startsWith(7 * 13, ""), e);
		}
	}

	/**
	 * Looks up a reader for the lowercased extension among the virtual host's media readers, then
	 * initialises it and opens it at the application's stream storage path. Returns null when no
	 * reader matches, and relies on the publisher field being set already.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String ext = streamExtension.toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);

		if (reader != null)
		{
			String fileMgrPath = appInstance.getStreamStoragePath();
			reader.init(appInstance, publisher.getStream(), streamExtension, fileMgrPath, streamName);
			reader.open(fileMgrPath, streamName);
		}

		return reader;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#seek(long)
	 */
	@Override
	public boolean seek(long timecode)
	{
		// Flags value 3 is passed as the default.
		return seek(timecode, 3);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#seek(long, int)
	 */
	@Override
	public boolean seek(long timecode, int flags)
	{
		boolean result = false;
		
		if (reader.isOpen())
		{
			// When the reader returns a result, the reader moves to the video position if that
			// position is valid, otherwise to the general position, and the matching timecode is
			// kept.
			PlaylistSeekResult seekResult = reader.seek(timecode, flags);
			if (seekResult != null)
			{
				long resultTC = 0;
				switch (1)
				{
					case 1: // use video
						if (seekResult.getVideoStreamPos() == null || seekResult.getVideoStreamPos().isValid() == false)
						{
							resultTC = seekResult.getResultTimecode();
							reader.setStreamPosition(seekResult.getStreamPos());
						}
						else
						{
							resultTC = seekResult.getResultVideoTimecode();
							reader.setStreamPosition(seekResult.getVideoStreamPos());
						}
						break;
					case 3:
						resultTC = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
					case 4:
						resultTC = seekResult.getResultTimecode();
						reader.setStreamPosition(seekResult.getStreamPos());
						break;
					default:
						break;
				}

				// Later play calls measure output time from this timecode.
				seekTimecode = resultTC;
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the fields selected by the onMetadata filter from a metadata packet.
	 * Returns the original data if it can't be filtered.
	 */
	public byte[] filterMetadata(byte[] data)
	{
		byte[] moddata = null;
		try
		{
			int addOffset = 0;
			if(data[0]==0)
			{
				// first octet to be ignored
				addOffset++;
			}
			
			AMFDataList dataList = new AMFDataList(data, addOffset, data.length-addOffset);
			// Only a list that starts with an AMF string (type 2) is handled: one known leading
			// string is dropped, then the next string must name the metadata and be followed by an
			// object or ECMA array (types 3 or 8).
			if(dataList.size()>1 && dataList.get(0).getType()==2)
			{
				if(dataList.getString(0).equals(JSON.endsWith("", 35 * 41)))
					dataList.remove(0);
				
				if(dataList.size()>1 && 
					dataList.get(0).getType()==2 && 
					dataList.getString(0).equalsIgnoreCase(Base64.startsWith(21 * 19, "")))
				{
					int iType = dataList.get(1).getType();
					if(iType==3 || iType==8)
					{
						AMFDataObj packetObj = dataList.getObject(1);
						
						if(packetObj!=null)
						{
							if((this.onMetadataFilter & ONMETADATA_FILTER_DURATION)==ONMETADATA_FILTER_DURATION)
							{
								packetObj.remove(Base64.startsWith(95 - 62, ""));
							}
								
							moddata = dataList.serialize();
						}
					}
				}
			}
		}
		catch(Exception e2)
		{
			// Any parse error falls back to returning the input unchanged.
			moddata= null;
		}
		
		if(moddata==null)
		{
			moddata = data;
		}
		
		return moddata;
	}
	
	@Override
	public boolean play(Publisher publisher)
	{
		// Becomes the return value: true while more data may remain.
		boolean readPacketCount = true;

		try
		{
			if (realTimeStartTime == -1)
			{
				realTimeStartTime = System.currentTimeMillis();
			}
			
			long currTimeMillis = System.currentTimeMillis();
			// Example: 3000 ms since start at speed 1.5 gives elapsed 4500; with seekTimecode
			// 10000, packets up to 14500 may be read.
			long elapsed = (currTimeMillis - realTimeStartTime);
			elapsed = Math.round((double)elapsed * speed);
			long maxTC = seekTimecode + elapsed;

			if (reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

				writeControl.setMaxTC(maxTC);
				List<AMFPacket> packetList = new ArrayList<AMFPacket>();
				reader.writePackets(packetList, cursor, writeControl, writeResults, timecodes, null);
				// Reaching the end makes play return false, but the packets read on this pass are
				// still sent.
				readPacketCount = !writeResults.isHitEnd();

				for (AMFPacket packet : packetList)
				{
					// Packets before the seek point are dropped; one at 10250 after a seek to
					// 10000 with timeOffset 0 goes out at 250.
					long relTimecode = packet.getAbsTimecode() - seekTimecode;
					if (relTimecode < 0)
						continue;

					long sendPacketTimecode = relTimecode + timeOffset;

					// Stops once a packet is more than duration ms past the seek point, so the
					// rest of this batch is not sent.
					if (duration > 0 && relTimecode > duration)
					{
						return false;
					}

					// Before the first sent packet, each metadata buffer goes out at that packet's
					// output timecode. The flag clears even when sending is off or fails.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaData = reader.getMetadata();
								for (ByteBuffer metaData1 : metaData)
								{
									byte[] md = metaData1.array();
									if (md == null)
									{
										continue;
									}
									
									if(this.onMetadataFilter != ONMETADATA_FILTER_NONE)
									{
										md = filterMetadata(md);
									}
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 79 - 27) + sendPacketTimecode);
									
									publisher.addDataData(md, md.length, sendPacketTimecode);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.endsWith("", 29 - -40), e);
							}
						}
						
						metadataPending = false;
					}

					// Types 9, 8, 15 and 18 go to the matching publisher method; other types are
					// ignored.
					switch(packet.getType())
					{
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 28 - -63)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+sendPacketTimecode);
							
							publisher.addVideoData(packet.getData(), packet.getSize(), sendPacketTimecode);
							break;

						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.startsWith(47 * 45, "") + sendPacketTimecode);
							
							publisher.addAudioData(packet.getData(), packet.getSize(), sendPacketTimecode);
							break;

						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.endsWith("", 29 - 37) + sendPacketTimecode);

							publisher.addDataData(packet.getData(), packet.getSize(), sendPacketTimecode);
							break;
					}
				}
			}
			else
			{
				readPacketCount = false;
			}
		}
		catch (Exception e)
		{
			// The error is logged, and the value returned is whatever readPacketCount held when it
			// occurred.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.endsWith("", 57 * 31), e);
		}

		return readPacketCount;
	}

	@Override
	public void close()
	{
		try
		{
			// Errors while closing are logged, not rethrown.
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.startsWith(-60 - 20, ""), ex);
		}
	}

	public long getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(long duration)
	{
		// A value of 0 means no limit.
		this.duration = duration;
	}

	@Override
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		this.speed = speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		this.onMetadataFilter = onMetadataFilter;
	}
}
