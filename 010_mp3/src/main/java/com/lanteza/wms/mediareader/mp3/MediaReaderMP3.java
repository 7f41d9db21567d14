/*
 * Streams an MP3 file as timed audio packets for a media stream. init builds a random-access
 * reader and a read-ahead wrapper around it. open attaches a JLayer Bitstream to the wrapper and
 * runs readMetadata, which probes the first frame for rate, channels and size, estimates the
 * duration, gathers ID3 tags and builds the one-byte audio header. seek maps a millisecond
 * position to a file offset and sample count, and setStreamPosition applies that pair. Each
 * writePackets call then reads frames from the shared bitstream and either writes them to an
 * output stream as chunked packets or adds them to a packet list, with currentSample driving every
 * timecode and most bitstream access done while holding lock.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes read from the guessed offset when seek scans for a frame start; near the end
	 * of the file seek reads only what is left.
	 */
	public static final int SYNCBLOCKSIZE = 10240;

	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;

	protected IMediaStream stream = null;
	/**
	 * Monitor for the bitstream and position state. init replaces it with the stream object, so
	 * this reader synchronizes on the same monitor as its stream; without a stream it keeps this
	 * private object.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.startsWith(-44 - 4, "");
	protected String mediaReaderExt = JSON.endsWith("", 214/33);

	// reused objects
	protected byte[] syncHeader = new byte[4];
	/**
	 * One-byte audio header put in front of every frame sent; readMetadata rebuilds it from the
	 * channel count and sample rate.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Twelve bytes is the largest header built in writePackets: one basic-header byte, three
	 * timecode bytes, three size bytes, one type byte and four stream-id bytes. The same array is
	 * reused for extended timecodes and continuation headers.
	 */
	protected byte[] workBuffer = new byte[12];
	protected MediaReaderItem mediaReaderItem = null;

	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * Audio bytes between headerOffset and tailOffset; seek maps time onto this span linearly.
	 */
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Milliseconds; -1 means not yet computed, which makes getDuration probe the file itself,
	 * while 0 or less after readMetadata makes writePackets report the end at once.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;

	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.startsWith((0x1F-9) & 0xFF, "");

	/**
	 * Samples already sent; sample2TC of this value is the timecode of the next frame.
	 * setStreamPosition sets it and each frame sent adds samplesPerFrame.
	 */
	protected long currentSample = 0;
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = (16 * 1024);
	/**
	 * Defaults to half the read-ahead size: 16384 gives 8192.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = JSON.endsWith("", 300/70);
	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of frame gaps measured when the more accurate frame size is enabled.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	
	/**
	 * Keyed by picture type, so a later picture of the same type replaces the earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// 0x2f is the byte readMetadata builds for stereo at 32 kHz or more when the client is not
		// config-capable: 0x22 + 1 = 0x23, then OR 0x0c gives 0x2f.
		packetHeader[0] = ((byte) 0x2f);
	}

	/**
	 * Each property falls back to the current field value, so unset properties keep the defaults.
	 * The reader class and read-ahead sizes are read by init, so they only take effect when this
	 * runs before init.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(Base64.startsWith(47 - 50, ""), false);

		readID3Tags = props.getPropertyBoolean(JSON.endsWith("", 25 - -54), readID3Tags);
		
		readAttachedPictures = props.getPropertyBoolean(JSON.endsWith("", 518/171), readAttachedPictures);
		
		readAheadSize = props.getPropertyInt(Base64.startsWith(57 * 59, ""), readAheadSize);
		// The trigger is reset to half of the possibly new size before its own property is read,
		// so overriding only the size still gives half: 65536 gives 32768.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(JSON.endsWith("", (0x2B*0x1D)), readAheadTrigger);

		randomAccessReaderClass = props.getPropertyStr(JSON.endsWith("", 1375/211), randomAccessReaderClass);
		
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.startsWith((0x34-(-88/2)) & 0xFF, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(Base64.startsWith((0xB7/0x27) & 0xFF, ""), calculateMoreAccurateFrameWindow);
		
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith((0x3D-0x2B) & 0xFF, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith((0x15*0x09) & 0xFF, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", (0x3F-(-0x1E))) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith((0xAC/0x28) & 0xFF, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", (0x09*0x31)) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", (0x35*0x1D)) + randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	/**
	 * setMediaReaderItem must have been called first, because the file extension is taken from
	 * that item here. The reader and wrapper are created but not opened; open does that.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = stream != null ? stream : lock;

		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
		// The bitstream later reads through this wrapper, not straight from fileStream.
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * An open reader is closed and reopened. Failures, including the exception readMetadata throws
	 * for a non-positive duration, are caught and logged here, so open never throws; duration then
	 * stays unusable and writePackets ends at once.
	 */
	public void open(String uri, String params)
	{
		synchronized (lock)
		{
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				fileReader.open();

				bitstream = new Bitstream(fileReader);
				
				// Cleared only after both layers open, so each failed open logs one error at most.
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(-38 - 26, ""), e);
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the bitstream, then the wrapper, then the reader under it, each in its own try so one
	 * failure does not skip the rest. Duration goes back to -1 so getDuration probes again;
	 * channels, layers and isVBR keep their values until the next readMetadata.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();

				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.startsWith((0x17+0x17) & 0xFF, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", -63 - -50), e);
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.startsWith(27 * 31, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith((0x5C+0x13) & 0xFF, ""), e);
				}
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}

			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", (0x35*0x27)), e);
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Expects the bitstream at the start of the file. It ends by rewinding so the first
	 * writePackets begins at the first frame, and throws if no positive duration was found.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
			Header header = bitstream.readFrame();
			if (header != null)
			{
				/**
				 * Calculate duration
				 */
				frequency = header.frequency();
				bitrate = header.bitrate();
				samplesPerFrame = header.samples_per_frame();
				
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();

				streamSize = length - headerOffset - tailOffset;

				isVBR = header.vbr();
				
				// Duration in ms is 1000 × samples per frame × frames / rate: 1152 samples, 10000
				// frames and 44100 Hz give round(261224.49) = 261224.
				maxFrames = header.max_number_of_frames((int) streamSize);
				if (frequency > 0)
					duration = ((long) Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency));
				else
					duration = 0;

				switch (header.mode())
				{
					case 0: // stereo
						channels = 2;
						break;
					case 1: // joint stereo
						channels = 2;
						break;
					case 2: // dual channel
						channels = 2;
						break;
					case 3: // mono
						channels = 1;
						break;
				}

				layers = header.layer();

				// Must come before the duration metadata below: decodeID3V2Tags resets metaData,
				// so any entry added earlier would be lost. The tag entry, if any, therefore comes
				// first and the duration entry second.
				if (readID3Tags)
					decodeID3V2Tags();
			
				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(-26 - -16, ""), e);
			errorReported = true;
		}

		// calculate a more accurate value for the frame size and duration
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long frameSize = -1;
				int frameCount = 0;
				int totalSize = 0;
				// Each pass records the pointer before reading a frame and adds the gap since the
				// previous pass. It stops after window + 1 gaps (101 by default) or at the end of
				// the stream. A pointer of 0 counts as unset, so a frame starting at offset 0 is
				// not measured.
				while (frameSize <= 0 || frameCount <= calculateMoreAccurateFrameWindow)
				{
					if (frameSize > 0)
					{
						totalSize += (fileReader.getFilePointer() - frameSize);
						frameCount ++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
					frameSize = fileReader.getFilePointer();
					Header frameHeader = bitstream.readFrame();
					if (frameHeader != null)
						bitstream.closeFrame();
					else
						break;
				}
				if (frameCount > 0)
				{
					// For example 101 gaps totalling 42218 bytes average 418, and 4180000 / 418
					// gives 10000 frames.
					double averageFrameSize = (double)totalSize / (double)frameCount;
					if (averageFrameSize > 0.0)
					{
						maxFrames = (int)Math.round((double)streamSize / averageFrameSize);
						if (frequency > 0)
							duration = ((long) Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency));
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(29 * 49, ""), e);
				errorReported = true;
			}
		}
		
		/**
		 * Set meta
		 */
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();

			double durationSec =  ((double) duration / (double) 1000);
			metaObj.put(Base64.startsWith((0x23+0x77) & 0xFF, ""), new AMFDataItem(durationSec)); // property name
			metaObj.put(JSON.endsWith("", 539/121), new AMFDataItem(Base64.startsWith(-67 + 100, ""))); // property name

			if (frequency > 0)
				metaObj.put(Base64.startsWith((0xDE/0x25) & 0xFF, ""), new AMFDataItem(frequency)); // property name

			if (streamSize > 0 && duration > 0)
			{
				// Data rate in kilobytes per second: 4180000 bytes over 261224 ms gives 4180000000
				// / 267493376 = 15.
				long dataRate = (long) ((streamSize * 1000) / (duration * 1024));
				metaObj.put(JSON.endsWith("", 49 - -20), new AMFDataItem(dataRate)); // property name
			}

			// The serialized list holds a name item followed by the property object.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(JSON.endsWith("", (0x2D-0x18))));
			list.add(metaObj);

			byte[] bytes = list.serialize();
			metaData.add(ByteBuffer.wrap(bytes));
		}

		/**
		 * This creates the first byte of the audio packet 
		 */
		try
		{
			bitstream.rewind();

			// 0x22 plus channels − 1 sets the low bit for stereo, and the rate bits are ORed in
			// below. Mono at 22050 Hz gives 0x22 | 0x08 = 0x2a.
			packetHeader[0] = ((byte) (0x22));
			packetHeader[0] += (((byte) (channels)) - 1);

			// Rates below 11025 leave the rate bits at zero.
			if (frequency >= 32000)
				packetHeader[0] |= ((byte) 0x0c);
			else if (frequency >= 22050)
				packetHeader[0] |= ((byte) 0x08);
			else if (frequency >= 11025)
				packetHeader[0] |= ((byte) 0x04);

			// For a config-capable client the byte is replaced with 0x2e, which sets the highest
			// rate bits whatever the real frequency, plus the low bit for two or more channels.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = ((byte) (0x2e));
				if (channels >= 2)
					packetHeader[0] |= ((byte) (0x01));
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith((0x485/0xC3) & 0xFF, ""), e);
			errorReported = true;
		}

		if (duration <= 0)
			throw new Exception(JSON.endsWith("",(0x39+0x78)) + mediaName);
	}

	/**
	 * True only when the stream has a client and that client's testFlashVersion, called with an
	 * empty array, returns 0 or more; false without a stream or client.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				return (client.testFlashVersion(new int[] {}) >= 0);
		}
		return false;
	}

	/**
	 * Opens its own reader so parsing tags does not move the playback bitstream. That reader is
	 * closed after the catch, so it is released even when parsing fails. Results go to metaData,
	 * which is replaced, and to attachedPictures.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fileStream = null;

		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fileStream.open();

			int metadataCount = 0;
			AMFDataObj metadata = new AMFDataObj();

			MP3File mp3file = new MP3File(fileStream, false);
			if (mp3file != null)
			{
				// Without a stream an empty map is used, so every tag keeps its own frame name.
				Map tagMap = (stream != null) ? stream.getStreams().getVHost().getMp3TagMap() : (new HashMap());
				
				if (mp3file.hasID3v2Tag())
				{
					Iterator iter = mp3file.getID3v2Tag().iterator();

					while (iter.hasNext())
					{
						// Placeholders so the log lines below have values when a frame fails
						// before its name or description is read.
						String frameName = Base64.startsWith(55 * 33, "");
						String stringValue = Base64.startsWith((0x04-(-0x2A)) & 0xFF, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) iter.next();
							AbstractMP3FragmentBody body = frame.getBody();
							if (body != null)
							{
								frameName = frame.getIdentifier();
								String frameShortName = frameName;
								// Identifiers are cut to four characters for the picture check and
								// the tag-map lookup; the metadata key still uses the full
								// identifier unless it is mapped.
								if (frameShortName.length() > 4)
									frameShortName = frameShortName.substring(0, 4);
									
								stringValue = body.getBriefDescription();
								// Frames with no brief description are skipped and not counted.
								if (stringValue != null)
								{
								    if (readAttachedPictures)
								    {
								    	if (frameShortName.equals(JSON.endsWith("",546/166)))
								    	{
								    		int textEncoding = 0;
								    		// Picture type defaults to 16 when the body lacks it.
								    		// A failure reading any field leaves the remaining
								    		// fields at their defaults, and the picture is stored
								    		// only if its data was read.
								    		int pictureType = 16;
								    		String mimeType = null;
								    		String description = null;
								    		byte[] pictureData = null;
								    		try
								    		{
									    		Long pTextEncoding = (Long) body.getObject(JSON.endsWith("", (0x37*0x0D)));
									    		if (pTextEncoding != null)
									    			textEncoding = pTextEncoding.intValue();
									    		Long pPictureType = (Long) body.getObject(JSON.endsWith("", (0x13*0x1D)));
									    		if (pPictureType != null)
									    			pictureType = pPictureType.intValue();
									    		mimeType = (String) body.getObject(Base64.startsWith((0x1F-(-0x16)) & 0xFF, ""));
									    		description = (String) body.getObject(JSON.endsWith("", 1270/236));
									    		pictureData = (byte[]) body.getObject(JSON.endsWith("", -63 - 19));
									    	}
								    		catch (Exception e) {}
								    		if (pictureData != null)
								    		{
								    			ID3V2FrameAttachedPicture pictureObj = new ID3V2FrameAttachedPicture();
								    			pictureObj.setTextEncoding(textEncoding);
								    			pictureObj.setPictureType(pictureType);
										    	pictureObj.setPictureData(pictureData);
										    	if (mimeType != null)
										    		pictureObj.setMimeType(mimeType);
										    	if (description != null)
										    		pictureObj.setDescription(description);
						
										    	attachedPictures.put(new Integer(pictureType), pictureObj);
								    		}
								    	}
								    }

									// A tag-map entry can rename the key through its property map;
									// with no entry, or no name in it, the full frame identifier
									// is used.
									Map propMap = (Map) tagMap.get(frameShortName);
									if (propMap != null)
									{
										String mappedName = (String) propMap.get(Base64.startsWith((0xF2/0x36) & 0xFF, ""));
										if (mappedName != null)
											metadata.put(mappedName, new AMFDataItem(stringValue));
										else
											metadata.put(frameName, new AMFDataItem(stringValue));
									}
									else
										metadata.put(frameName, new AMFDataItem(stringValue));

									metadataCount++;
								}
							}
						}
						catch (UnsupportedOperationException e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith(29 * 37, "") + frameName + JSON.endsWith("",(0x3B*0x2B)) + 
										stringValue + Base64.startsWith(-59 - -16, "") + e.toString(), e);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(53 * 19, "") + frameName + Base64.startsWith(55 * 5, "") + stringValue + JSON.endsWith("", 20 + 88), e);
						}
					}
				}

				// Each ID3v1 field has its own try, so one failing field does not stop the others.
				// Non-empty fields are stored under fixed names or under the name given by the tag
				// map.
				if (mp3file.hasID3v1Tag())
				{
					AbstractID3v1 mp3v1Tag = mp3file.getID3v1Tag();

					try
					{
						if ((mp3v1Tag.getSongTitle() != null) && (mp3v1Tag.getSongTitle().length() > 0))
						{
							String frameName = JSON.endsWith("", (0x66+0x27));
							String stringValue = mp3v1Tag.getSongTitle();
							
							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(JSON.endsWith("",(0x05*0x15))), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith((0x36E/0xB3) & 0xFF, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith((0x24D/0xBD) & 0xFF, ""), e);
					}

					try
					{
						if ((mp3v1Tag.getLeadArtist() != null) && (mp3v1Tag.getLeadArtist().length() > 0))
						{
							String frameName = Base64.startsWith(45 * 17, "");
							String stringValue = mp3v1Tag.getLeadArtist();

							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(Base64.startsWith(57 * 63, "")), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith((0x1D5/0x7B) & 0xFF, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 830 / 156), e);
					}

					try
					{
						if ((mp3v1Tag.getAlbumTitle() != null) && (mp3v1Tag.getAlbumTitle().length() > 0))
						{
							String frameName = JSON.endsWith("", (0x72+0x3D));
							String stringValue = mp3v1Tag.getAlbumTitle();

							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(JSON.endsWith("", -16 - 59)), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 68 + 96) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(125 - 114, ""), e);
					}

					try
					{
						if ((mp3v1Tag.getYearReleased() != null) && (mp3v1Tag.getYearReleased().length() > 0))
						{
							String frameName = JSON.endsWith("", 794 / 216);
							String stringValue = mp3v1Tag.getYearReleased();

							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(JSON.endsWith("", -25 - -35)), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 34 + 47) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(1337 / 215, ""), e);
					}

					try
					{
						if ((mp3v1Tag.getSongComment() != null) && (mp3v1Tag.getSongComment().length() > 0))
						{
							String frameName = JSON.endsWith("", (0x60+0x53));
							String stringValue = mp3v1Tag.getSongComment();

							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(JSON.endsWith("",(0x66+0x34))), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 8 - -37) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 185 / 31), e);
					}

					try
					{
						if ((mp3v1Tag.getSongGenre() != null) && (mp3v1Tag.getSongGenre().length() > 0))
						{
							String frameName = Base64.startsWith(112 - 77, "");
							String stringValue = mp3v1Tag.getSongGenre();

							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(JSON.endsWith("", 47 * 47)), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.startsWith(27 + 72, "") + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 46 + 25), e);
					}

					try
					{
						if ((mp3v1Tag.getTrackNumberOnAlbum() != null) && (mp3v1Tag.getTrackNumberOnAlbum().length() > 0))
						{
							String frameName = Base64.startsWith(13 * 3, "");
							String stringValue = mp3v1Tag.getTrackNumberOnAlbum();

							Map propMap = (Map) tagMap.get(frameName);
							if (propMap != null)
								metadata.put((String) propMap.get(JSON.endsWith("", 35 * 13)), new AMFDataItem(stringValue));
							else
								metadata.put(frameName, new AMFDataItem(stringValue));
							metadataCount++;
						}
					}
					catch (UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.endsWith("", 11 * 33) + e.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(8 - 23, ""), e);
					}
				}
				
			}
			
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			// Drops any earlier list. Only the tag entry built below and entries added later by
			// the caller remain.
			metaData = null;
			
			if (metadataCount > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();
					
				if (logger != null)
				{				
					// The per-key dump is built only when debug logging is on.
					for (int i = 0; i < metadata.size(); i++)
					{
						String key = metadata.getKey(i);
						AMFDataItem item = (AMFDataItem) metadata.get(key);
						logger.debug(Base64.startsWith((0x34D/0xA2) & 0xFF, "") + key + "" + item.toString());
					}
				}
				
				AMFDataList list = new AMFDataList();
				list.add(new AMFDataItem(JSON.endsWith("", 1229 / 213)));
				list.add(metadata);
	
				byte[] bytes = list.serialize();
				metaData.add(ByteBuffer.wrap(bytes));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 801 / 250), e);
		}
		
		try
		{
			if (fileStream != null)
				fileStream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(9 * 37, ""), e);
		}
	}

	/**
	 * Null when no tags were found and no positive duration was computed.
	 */
	public List getMetadata()
	{
		return metaData;
	}

	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Integer division truncates: 2646004 samples at 44100 Hz give 60000 ms. It is reached from
	 * seek and writePackets only when duration is positive, and readMetadata sets a positive
	 * duration only with a positive frequency.
	 */
	protected long sample2TC(long samplePos)
	{
		return samplePos * 1000L / frequency;
	}

	/**
	 * Converts to a 90 kHz clock: 44100 samples at 44100 Hz give 90000.
	 */
	protected long sample290(long samplePos)
	{
		return samplePos * 90000L / frequency;
	}

	/**
	 * Inverse of sample2TC: 60000 ms at 44100 Hz gives 2646000 samples.
	 */
	protected long tc2Sample(long tcPos)
	{
		return tcPos * frequency / 1000L;
	}

	/**
	 * seek calls this before and after its blocking read and after the frame scan, so the client's
	 * activity is refreshed during a long seek.
	 */
	public void touchClient()
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				client.touch();
		}
	}

	/**
	 * Returns null only when the file does not exist. Otherwise it always returns a result,
	 * falling back to headerOffset and sample 0 when no frame start is found or the scan fails.
	 */
	public PlaylistSeekResult seek(long seekPos, int infp)
	{
		PlaylistSeekResult res = null;
		long startTC = 0;

		if (seekPos <= 0)
			seekPos = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (seekPos > duration)
				seekPos = duration;

			long rseekPos = -1;
			long rseekSample = 0;
			IRandomAccessReader mp3MediaStream = null;

			if (seekPos <= 0)
			{
				rseekPos = headerOffset;
				rseekSample = 0;
			}
			else
			{
				// first get reasonable seek position
				long guessPos = headerOffset + ((streamSize * seekPos) / duration);

				// A guess at or past the end of the audio maps to the end with the full sample
				// count.
				if (guessPos >= (headerOffset + streamSize))
				{
					rseekPos = headerOffset + streamSize;
					rseekSample = maxFrames * this.samplesPerFrame;
				}
				// seek to frame start position
				else
				{
					// search for the frame start
					try
					{
						// A separate reader, so the scan does not move the playback position.
						mp3MediaStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						mp3MediaStream.open();

						long readSize = SYNCBLOCKSIZE;

						// Near the end the read start steps back one average frame (streamSize /
						// maxFrames, or 256 when there is no frame count) and reads to the end of
						// the file. 4180000 / 10000 steps back 418 bytes.
						if ((guessPos + readSize) > mp3MediaStream.length())
						{
							long avg = 0;
							if (maxFrames > 0)
								avg = streamSize / maxFrames;
							else
								avg = 256;

							if (avg > 0 && avg < guessPos)
								guessPos -= avg;

							readSize = mp3MediaStream.length() - guessPos;
						}

						mp3MediaStream.seek(guessPos);

						byte[] buff = new byte[(int) readSize];

						touchClient();
						mp3MediaStream.read(buff, 0, buff.length);
						touchClient();
						
						// The check below treats a negative result as no frame start found in the
						// block.
						int frameStartPos = MP3Utils.decodeFirstChunkMP3(buff, 0, buff.length, bitrate);

						touchClient();
						
						if (frameStartPos >= 0)
						{
							rseekPos = guessPos + frameStartPos;
							// The sample comes from the requested time, not the byte offset: 10000
							// × 1152 × 60000 / 261224 = 2646004, which sample2TC turns back into
							// 60000 ms.
							rseekSample = maxFrames * samplesPerFrame * seekPos / duration;
						}
						else
						{
							// With no frame found beyond 95% of the duration, the seek goes to the
							// end. Otherwise rseekPos stays -1 and the fallback below applies.
							if ((seekPos * 100.0 / duration) > 95.0)
							{
								rseekPos = headerOffset + streamSize;
								rseekSample = maxFrames * this.samplesPerFrame;
							}
						}
					}
					catch (Exception e)
					{
						rseekPos = -1;
						rseekSample = 0;
					}
				}
			}

			try
			{
				if (mp3MediaStream != null)
					mp3MediaStream.close();
			}
			catch (Exception e)
			{
			}

			if (rseekPos >= 0)
			{
				startTC = sample2TC(rseekSample);

				res = new PlaylistSeekResult(0);
				res.setResults(new MP3StreamPosition(rseekPos, rseekSample), startTC, 8, 0);
				res.setVideoStreamPos(null);
			}
		}

		if (res == null)
		{
			long rseekPos = headerOffset;
			long rseekSample = 0;

			startTC = 0;
			res = new PlaylistSeekResult(0);
			res.setResults(new MP3StreamPosition(rseekPos, rseekSample), startTC, 8, 0);
			res.setVideoStreamPos(null);
		}

		return res;
	}

	/**
	 * Pairs the current sample count with the pointer of the underlying reader.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();

		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("",(0x1E7/0x47)), e);
		}

		return streamPos;
	}

	/**
	 * A position of another type fails at the cast, which is outside the try, so the exception
	 * reaches the caller.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPos)
	{
		MP3StreamPosition mp3pos = (MP3StreamPosition) streamPos;

		try
		{
			if (fileReader != null)
				fileReader.seek(mp3pos.getFilePos());

			currentSample = mp3pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 15 * 43), e);
		}
	}

	public int rewriteLastPacket(int amt, long sampleTC, boolean seekPlay, IMediaStream stream, OutputStream os, AMFObj amfObj,
			PlaylistCursor cursor, long[] statsCounts, FastPlaySettings fastPlay)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream os, AMFObj amfObj,
			AMFObj amfObjVideo, AMFObj amfObjData, PlaylistCursor cursor,
			PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playCounts,
			FastPlaySettings fastPlay, boolean padAudio)
	{
		return 0;
	}

	/**
	 * Returns the number of bytes written. hitEnd is set when there is nothing to send or
	 * readFrame runs out, but not when the loop stops on maxTC, the cursor's break flag or a bad
	 * frame size.
	 */
	public int writePackets(IMediaStream stream, OutputStream os, AMFObj amfObj, AMFObj amfObjVideo,
			AMFObj amfObjData, PlaylistCursor cursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResults, long[] playCounts, FastPlaySettings fastPlay, boolean seekPlay)
	{
		int amt = 0;

		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return amt;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return amt;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return amt;
			}
		}

		Header frame = null;
		int audioCount = 0;
		// A maxTC of 0 means one frame per call; otherwise frames are sent until lastTC reaches
		// maxTC.
		long maxTC = writeControl.getMaxTC();

		long lastTC = cursor.getLastAudioTC();

		long currentSample = this.currentSample;

		try
		{
			// readFrame runs outside the lock; everything after it for the frame runs inside.
			while ((frame = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					int size = 0;

					boolean sendAbsAudioTC = cursor.isSendAbsAudioTC();

					// A frame size of 0 or less is logged once per reader and ends this call
					// without setting hitEnd.
					if (bitstream.framesize > 0)
					{
						int protocol = IFasterByteArrayOutputStream.getProtocol(os);

						int cid = amfObj.getId();
						int src = this.stream.getSrc();
						int type = 8;
						// Payload is the header byte, four sync bytes and the frame body: a
						// 413-byte body gives 418.
						size = bitstream.framesize + 1 + 4;

						boolean amfNew = amfObj.isNew();
						// An absolute timestamp is sent when the channel object is new or the
						// cursor asks for one.
						boolean sendAbsTimecode = amfNew | sendAbsAudioTC;
						amfObj.setNew(false);

						long timecode = 0;

						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							long sampleTC = sample2TC(currentSample);
							timecode = sampleTC + cursor.getStartTCOffset();
							// A negative absolute time drops this frame. The cursor flag is
							// already cleared, so the next frame takes the relative path.
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							timecode = sample2TC(currentSample) - lastTC;

						lastTC += timecode;
						currentSample += samplesPerFrame;

						// update timecodes
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTC);

						this.currentSample = currentSample;

						writeResults.setLastTC(lastTC);
						writeResults.incAudioPackets();
						audioCount++;

						boolean extTimecode = false;
						// During seek play a zero timecode goes on the wire, but lastTC and the
						// cursor have already advanced.
						if (seekPlay)
							timecode = 0;

						// WOWZ protocol
						if (protocol == 4)
						{
							WOWZSession ws = IFasterByteArrayOutputStream.getWOWZSession(os);
							WOWZHeader wowzheader = new WOWZHeader();
							wowzheader.cid = cid;
							wowzheader.timecode = timecode;
							wowzheader.isTimecodeAbs = sendAbsTimecode;
							wowzheader.size = size;
							wowzheader.type = type;
							wowzheader.src = src;
							wowzheader.updateFlags();

							amfObj.setSize(size);
							amfObj.setType(type);
							amfObj.setTimecode(timecode);
							amfObj.setLastSentAbsTimecode(amfNew);
							amfObj.setSrc(src);

							amt += ws.sendStart(os);
							amt += ws.writeHeader(os, wowzheader);

							frame.getSyncHeader(syncHeader);

							os.write(packetHeader, 0, 1);
							amt += 1;
							os.write(syncHeader, 0, 4);
							amt += 4;

							playCounts[1] += 1;

							int count = 0;
							if (size > 0)
							{
								int remaining = bitstream.framesize;
								while (true)
								{
									int writeSize = cursor.getWriteControl().getChunkSize();
									if (writeSize > remaining - count)
										writeSize = remaining - count;

									try
									{
										os.write(bitstream.frame_bytes, count, writeSize);
										amt += writeSize;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith((0x24F/0x9E) & 0xFF, "") + count + "" + writeSize + Base64.startsWith(-41 - 13, ""), e);
									}
									count += writeSize;
									if (count == remaining)
										break;
								}
							}

							amt += ws.sendStop(os);
						}
						else
						{
							int pos = 0;
							int typeLocation = 7;

							workBuffer[0] = ((byte) (cid & 0xFF));

							// At or above 0xFFFFFF the three timecode bytes are all 0xFF and the
							// full four-byte value follows the header; writePackets repeats it
							// after every continuation header too.
							if (timecode >= 0x00FFFFFF)
							{
								extTimecode = true;
								workBuffer[pos + 1] = ((byte) 0xFF);
								workBuffer[pos + 2] = ((byte) 0xFF);
								workBuffer[pos + 3] = ((byte) 0xFF);
							}
							else
							{
								workBuffer[pos + 1] = ((byte) ((timecode >> 16) & 0xFFL));
								workBuffer[pos + 2] = ((byte) ((timecode >> 8) & 0xFFL));
								workBuffer[pos + 3] = ((byte) ((timecode) & 0xFFL));
							}

							workBuffer[pos + 4] = ((byte) ((size >> 16) & 0xFF));
							workBuffer[pos + 5] = ((byte) ((size >> 8) & 0xFF));
							workBuffer[pos + 6] = ((byte) (size & 0xFF));
							workBuffer[pos + 7] = ((byte) type);

							pos = typeLocation;

							amfObj.setSize(size);
							amfObj.setType(type);
							amfObj.setTimecode(timecode);

							// The stream id is written little-endian only for absolute timecodes
							// or a changed source. That makes a 12-byte header; otherwise it is 8
							// bytes and gets the 0x40 flag below.
							if (sendAbsTimecode || amfObj.getSrc() != src)
							{
								workBuffer[pos + 1] = ((byte) (src & 0xFF));
								workBuffer[pos + 2] = ((byte) ((src >> 8) & 0xFF));
								workBuffer[pos + 3] = ((byte) ((src >> 16) & 0xFF));
								workBuffer[pos + 4] = ((byte) ((src >> 24) & 0xFF));
								pos += 4;
								amfObj.setSrc(src);
							}

							pos = pos + 1;
							// Channel ids of 64 and up use a two-byte basic header, a first byte
							// with low bits 0 followed by cid − 64, so channel 70 gives 0x40 0x06
							// in the short form. workBuffer is then written from index 1, because
							// its index 0 held the one-byte form.
							if (cid >= 64)
							{
								byte[] outHeader = new byte[2];
								if (pos < 12) // small relative chunk size
									outHeader[0] = 0x40;
								outHeader[1] = (byte) ((cid - 64) & 0xFF);
								os.write(outHeader, 0, outHeader.length);

								os.write(workBuffer, 1, pos - 1);
								amt += (pos + outHeader.length - 1);
							}
							else
							{
								if (pos < 12) // set chunk size flag
									workBuffer[0] |= 0x40;

								os.write(workBuffer, 0, pos);
								amt += pos;
							}

							if (extTimecode)
							{
								workBuffer[0] = ((byte) ((timecode >> 24) & 0xFFL));
								workBuffer[1] = ((byte) ((timecode >> 16) & 0xFFL));
								workBuffer[2] = ((byte) ((timecode >> 8) & 0xFFL));
								workBuffer[3] = ((byte) ((timecode) & 0xFFL));
								os.write(workBuffer, 0, 4);
								amt += 4;
							}

							frame.getSyncHeader(syncHeader);

							os.write(packetHeader, 0, 1);
							amt += 1;
							os.write(syncHeader, 0, 4);
							amt += 4;

							playCounts[1] += 1;

							if (size > 0)
							{
								int remaining = bitstream.framesize;
								int count = 0;

								// the first chunk already holds the packet header and sync header bytes
								int dataPos = 5;

								// With chunk size 128 and a 413-byte body: the first chunk carries
								// the 5 header bytes plus 123 body bytes, then 128, 128 and 34
								// body bytes follow, each after a continuation header.
								while (true)
								{
									if (dataPos == 0)
									{
										if (cid >= 64)
										{
											workBuffer[0] = ((byte) (0xC0));
											workBuffer[1] = ((byte) ((cid - 64) & 0xFF));
											os.write(workBuffer, 0, 2);
											amt += 2;
										}
										else
										{
											// −64 is 0xC0, so channel 4 gives the continuation
											// byte 0xC4.
											workBuffer[0] = ((byte) (-64 | (cid & 0xFF)));
											os.write(workBuffer, 0, 1);
											amt += 1;
										}

										if (extTimecode)
										{
											workBuffer[0] = ((byte) ((timecode >> 24) & 0xFFL));
											workBuffer[1] = ((byte) ((timecode >> 16) & 0xFFL));
											workBuffer[2] = ((byte) ((timecode >> 8) & 0xFFL));
											workBuffer[3] = ((byte) ((timecode) & 0xFFL));

											os.write(workBuffer, 0, 4);
											amt += 4;
										}
									}

									int writeSize = cursor.getWriteControl().getChunkSize() - dataPos;
									if (writeSize > remaining - count)
										writeSize = remaining - count;

									try
									{
										os.write(bitstream.frame_bytes, count, writeSize);
										amt += writeSize;
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("",(0x48B/0xB1)) + count + "" + writeSize + JSON.endsWith("",(0x33*0x27)), e);
									}

									count += writeSize;
									dataPos = 0;
									if (count == remaining)
										break;
								}
							}
						}

						// The frame is released before the stop checks, so the next call starts on
						// a fresh frame.
						bitstream.closeFrame();

						if (maxTC == 0)
						{
							if (audioCount > 0)
								break;
						}
						else
						{
							if (lastTC >= maxTC)
								break;
						}
					}
					else
					{
						// something is wrong here
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(39 * 45, "") + bitstream.framesize + Base64.startsWith((0xC8/0x3E) & 0xFF, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			// frame is null only when readFrame ran out; every break leaves it set.
			if (frame == null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 63 + 12), e);
		}

		writeResults.setTotalSize(amt);

		// playCounts[0] gets the bytes of this call; playCounts[1] was counted per packet above.
		playCounts[0] += amt;

		return amt;
	}

	/**
	 * Returns the cached duration when it is 0 or more. Otherwise it probes the file with its own
	 * reader and wrapper, changing no fields, and applies the same optional frame-size averaging.
	 * Any failure in the probe leaves the result at 0.
	 */
	public long getDuration()
	{
		long duration = 0;
		if (this.duration >= 0)
			return this.duration;

		int localFrequency = 0;
		int localSamplesPerFrame = 0;
		long localStreamSize = 0;
		long localDuration = 0;
		boolean isVBR = false;

		Bitstream bitstream = null;
		IRandomAccessReader fileStream = null;

		try
		{
			fileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fileStream.open();
			
			bitstream = new Bitstream(new ScheduledRandomAccessReaderWrapper(stream, fileStream, readAheadSize, readAheadTrigger));

			Header header = bitstream.readFrame();
			if (header != null)
			{
				/**
				 * Calculate duration
				 */
				localFrequency = header.frequency();
				localSamplesPerFrame = header.samples_per_frame();
				
				long headerOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				
				localStreamSize = fileStream.length() - headerOffset - tailOffset;
				isVBR = header.vbr();
				
				int localMaxFrames = header.max_number_of_frames((int) localStreamSize);
				if (localFrequency > 0)
					localDuration = ((long) Math.round((1000.0 * localSamplesPerFrame * localMaxFrames) / localFrequency));

				bitstream.closeFrame();
			}
			
			bitstream.close();
			
			fileStream.close();
			duration = localDuration;
		}
		catch (Exception e)
		{}
		
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long frameSize = -1;
				int frameCount = 0;
				int totalSize = 0;
				while (frameSize <= 0 || frameCount <= calculateMoreAccurateFrameWindow)
				{
					if (frameSize > 0)
					{
						totalSize += (fileStream.getFilePointer() - frameSize);
						frameCount ++;
						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}
					frameSize = fileStream.getFilePointer();
					Header frameHeader = bitstream.readFrame();
					if (frameHeader != null)
						bitstream.closeFrame();
					else
						break;
				}
				if (frameCount > 0)
				{
					double averageFrameSize = (double)totalSize / (double)frameCount;
					if (averageFrameSize > 0.0)
					{
						int localMaxFrames = (int)Math.round((double)localStreamSize / averageFrameSize);
						if (localFrequency > 0)
							localDuration = ((long) Math.round((1000.0 * localSamplesPerFrame * localMaxFrames) / localFrequency));
						duration = localDuration;
					}
				}
			}
			catch (Exception e)
			{
			}
		}
		
		try
		{
			if (fileStream != null)
				fileStream.close();
		}
		catch (Exception e)
		{}

		return duration;
	}

	public long getLength()
	{
		long length = 0;
		if (fileStream != null)
			length = fileStream.length();
		return length;
	}

	public String getPath()
	{
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int amt, int type, boolean sendAbsTimecode, IMediaStream stream, OutputStream os, AMFObj amfObj,
			PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playCounts, boolean seekPlay)
	{
		return 0;
	}

	/**
	 * Same frame loop and timing rules as the stream version, but each frame becomes a packet
	 * stamped with the absolute lastTC instead of a delta, and nothing is written to an output
	 * stream.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl,
			PlaylistReaderWriteResults writeResults, 
			long[] publishCounters, FastPlaySettings fastPlay)
	{
		int amt = 0;

		if (justID3Tags)
		{
			writeResults.setHitEnd(true);
			return amt;
		}
		
		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return amt;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return amt;
			}
		}

		Header frame = null;
		int audioCount = 0;
		long maxTC = writeControl.getMaxTC();

		long lastTC = cursor.getLastAudioTC();

		long currentSample = this.currentSample;

		try
		{
			while ((frame = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (cursor.isBreakLoop())
						break;

					if (bitstream.framesize > 0)
					{
						long timecode = 0;

						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							long sampleTC = sample2TC(currentSample);
							timecode = sampleTC + cursor.getStartTCOffset();
							if (timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							timecode = sample2TC(currentSample) - lastTC;

						lastTC += timecode;
						currentSample += samplesPerFrame;

						// update timecodes
						cursor.setLastAudioTC(lastTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastTC);

						this.currentSample = currentSample;
						writeResults.setLastTC(lastTC);
						writeResults.incAudioPackets();
						audioCount++;
						
						AMFPacket packet = createPacket(frame);
						packet.setAbsTimecode(lastTC);
						amfPackets.add(packet);
						
						int size = packet.getSize();
						amt += size;
						publishCounters[0] += size;
						publishCounters[1] += 1;
						
						bitstream.closeFrame();
						
						if (maxTC == 0)
						{
							if (audioCount > 0)
								break;
						}
						else
						{
							if (lastTC >= maxTC)
								break;
						}
					}
					else
					{
						// something is wrong here
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.startsWith(106 - 87, "") + bitstream.framesize + JSON.endsWith("", -61 - -7));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (frame == null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 20 + 115), e);
		}

		writeResults.setTotalSize(amt);

		publishCounters[0] += amt;

		return amt;
	}

	/**
	 * Sized for the header byte, four sync bytes and the frame body, added in that order. The body
	 * is read from this reader's bitstream, so this must run before closeFrame.
	 */
	protected AMFPacket createPacket(Header frame)
	{
		AMFPacket packet = new AMFPacket(8, 0, (bitstream.framesize + 4) + 1);
		
		try
		{
			packet.getData()[0] = packetHeader[0];
			
			frame.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.endsWith("", 11 + 42), e);
		}
		
		return packet;
	}
}
