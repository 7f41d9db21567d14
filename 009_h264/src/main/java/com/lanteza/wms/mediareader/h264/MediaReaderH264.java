/*
 * Serves a media file whose index is parsed into moov, trak and stbl atoms as a stream of audio,
 * video and data packets. init creates two random-access readers on the same file. open parses the
 * container, builds an H264Cursor over the chosen video, audio and data tracks, and has
 * readMetadata assemble a serialized AMF metadata list. The writers walk that shared cursor under
 * lock and fill chunkHeaderValues per sample. They send codec config when the sample description
 * changes and emit frames either as chunked bytes (directOutput, directOutputBuf) or as AMFPacket
 * objects. Payload bytes come from read-ahead requests that tiggerNextReadAhead fills on the vhost
 * IO scheduler and getReadAheadPacket serves. Calls must run setMediaReaderItem, then init, then
 * open before seeking or writing; close resets the parsed state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Acts as the reader, as the dataDataToAMF converter handed to new read-ahead requests (unless a
 * caption cursor takes that role), and as the source of encoding info. One instance holds one open
 * file and one playback cursor at a time.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	/**
	 * Prefix passed, together with the delegate class name, into the warning format used in
	 * initTimedTextDelegates.
	 */
	private final static Object logPrefix = Base64.startsWith(67 + 71, "");
	private final static Class<MediaReaderH264> logClass = MediaReaderH264.class;
	
	public static final String H264_DATATYPE_3GPP = "";
	
	/**
	 * Item describing the media. init reads the file extension from it, so setMediaReaderItem must
	 * run before init.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor for open and for every packet-writing loop. init replaces it with the stream object
	 * when one is given, so the reader and its stream share one lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.startsWith(15 * 17, "");
	protected String mediaReaderExt = JSON.endsWith("", 41 + 1);
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.startsWith(94 + 2, "");
	/**
	 * Parsed container; null means not open. isOpen, seek, rewind, the position calls and the
	 * writers test it before touching the cursor.
	 */
	protected QTMediaContainer container = null;
	/**
	 * Playback cursor over the chosen video, audio and data tracks. open builds it and may swap in
	 * a caption-provider cursor; all writers and seeks move this one object.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed to the H264Cursor and caption cursor constructors in open; the read-ahead cursor and
	 * debugPackets do not use it.
	 */
	protected int cursorType = 2;
	/**
	 * Second cursor used only to gather read-ahead packets, so prefetching can run past the
	 * playback cursor without moving it. It is created on first use in tiggerNextReadAhead.
	 */
	protected H264Cursor cursorReadAhead = null;
	
	/**
	 * Request currently serving payloads and the prefetched one after it. Both are read and
	 * replaced only under readAheadLock in getReadAheadPacket.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;

	/**
	 * When true, spent read-ahead requests go into readAheadCache, and tiggerNextReadAhead clears
	 * and reuses them instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

	/**
	 * Byte budget per read-ahead request. Packets are added until the running total exceeds it, so
	 * a request can hold one packet beyond the budget. The default is 65536 bytes.
	 */
	protected int readAheadSize = 64 * 1024;
	/**
	 * Handed to each request. A packet found past it has isAfterTrigger set, which makes
	 * getReadAheadPacket start the next prefetch. The default is half of 65536, i.e. 32768.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Index buffer size for parsing. With bufferSeekIO it is also the scheduled wrapper's buffer
	 * size, with half of it as the wrapper's last argument.
	 */
	protected int indexBufferSize = 64 * 1024;
	protected boolean useDisplaySize = true;
	/**
	 * Reader for sample payloads. Read-ahead requests and readMetadata share it, so readMetadata's
	 * direct seek-and-read is synchronized on the reader itself.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader the container index is parsed from. open closes it and sets it to null when the parse
	 * context reports no index references left.
	 */
	protected IRandomAccessReader metaFileStream = null;
	/**
	 * List holding one ByteBuffer with the serialized metadata list; null before open and after
	 * close.
	 */
	protected List metaData = null;
	/**
	 * Duration in milliseconds, set by readMetadata. The value -1 makes getDuration parse the file
	 * on its own.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and payload prefixes, grown by checkWorkBuffer to the write
	 * chunk size and shared by all writers of this reader.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-sample header scratch. Index 0 is the packet type, 1 the payload size written by
	 * directOutput, 2 the timecode in milliseconds and 3 the first payload byte from getFirstByte.
	 * Writers reuse the array for every sample.
	 */
	protected int chunkHeaderValues[] = null;
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	/**
	 * writeGeneratedKeyFrame reads and clears this flag, so the start and end seek commands go out
	 * at most once per startPlayback call.
	 */
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Once set, later open and parse failures are not logged again for this reader.
	 */
	protected boolean errorReported = false;
	/**
	 * First byte of audio packets. The default packs 10<<4 = 160, 3<<2 = 12, 2 and 1 into 175,
	 * i.e. 0xAF; readMetadata may replace it.
	 */
	protected int audioType = (10 << 4) | (3 << 2) | (0x1 << 1) | 0x1;
	/**
	 * Bytes written in front of each audio payload: 2 by default (the first byte, then a 1), and 1
	 * when readMetadata picks one of the other audio codecs.
	 */
	protected int audioExtraSize = 2;
	protected String randomAccessReaderClass = Base64.startsWith(74 + 95, "");
	protected String randomAccessReadOptimizerClass = Base64.startsWith(870 / 193, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * Low bits of the first byte of video packets, config packets and enhanced commands.
	 * readMetadata switches it to 12 for two listed sample types.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Which video and audio track of the container to open. Set these before open, because open
	 * and readMetadata look tracks up by these indexes.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	/**
	 * The value -1 means no data track was chosen. readMetadata records that and then sets the
	 * index to 0, so the first data track is used.
	 */
	protected int trackIndexData = -1;
	
	/**
	 * Charset used by dataDataToAMF to decode text from data samples.
	 */
	protected String trackDataCharSet = JSON.endsWith("", 79 + 32);
	
	/**
	 * Sample number of the data sample merged into the metadata. Every writer skips this sample so
	 * it is not sent a second time; -1 when none was found.
	 */
	protected long onMetadataSample = -1;
	
	/**
	 * When true, open parses the index through a separate reader wrapped in a
	 * ScheduledRandomAccessReaderWrapper instead of through metaFileStream.
	 */
	protected boolean bufferSeekIO = false;
	
	/**
	 * Converter handed to new read-ahead requests. tiggerNextReadAhead replaces it with the
	 * caption cursor when captions are active.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	/**
	 * Caption settings are resolved in init; the delegate and provider are filled by
	 * initTimedTextDelegates during readMetadata.
	 */
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.endsWith("", 101 - 68);
	private String captionLanguage = null;	
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = Base64.startsWith(722 / 111, "");
	protected String captionFilenameQueryParameter = Base64.startsWith(-5 - 44, "");
	
	/**
	 * When seek finds both audio and video samples, true reports the video time as the result and
	 * false reports the earlier of the two.
	 */
	protected boolean onSeekUseVideoTimecode = true;
	
	/**
	 * When true, readMetadata adds audio and video data rates in kilobits per second, computed
	 * from total track sizes.
	 */
	protected boolean calculateDatarate = false;
	
	// time of the last reported output error, -1 if none was reported yet
	protected long reportDirectOutputError = -1;
	
	/**
	 * Allocates the five-slot header array that all writers fill per sample.
	 */
	public MediaReaderH264()
	{
		super();
		chunkHeaderValues = new int[5];
	}
	
	/**
	 * Each property is read with the current field as its default, so a missing key keeps the
	 * value. The trigger is reset to half the new read-ahead size before its own key is read: a
	 * size of 131072 gives a trigger of 65536 unless one is set. Two keys feed bufferSeekIO, and
	 * the second wins when present.
	 */
	public void setProperties(WMSProperties properties)
	{
		readAheadSize = properties.getPropertyInt(Base64.startsWith(54 + 9, ""),readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = properties.getPropertyInt(Base64.startsWith(25 * 27, ""),readAheadTrigger);
		indexBufferSize = properties.getPropertyInt(Base64.startsWith(1140 / 174, ""),indexBufferSize);
		cacheReadAhead = properties.getPropertyBoolean(Base64.startsWith(73 - 71, ""),cacheReadAhead);
		randomAccessReaderClass = properties.getPropertyStr(JSON.endsWith("", 38 - -46),randomAccessReaderClass);
		randomAccessReadOptimizerClass = properties.getPropertyStr(JSON.endsWith("", -2 - -21),randomAccessReadOptimizerClass);
		useDisplaySize = properties.getPropertyBoolean(Base64.startsWith(477 / 80, ""), useDisplaySize);
		bufferSeekIO = properties.getPropertyBoolean(Base64.startsWith(17 * 57, ""), bufferSeekIO);
		bufferSeekIO = properties.getPropertyBoolean(Base64.startsWith(-8 - -11, ""), bufferSeekIO);
		onSeekUseVideoTimecode = properties.getPropertyBoolean(JSON.endsWith("", -21 - 27), onSeekUseVideoTimecode);
		calculateDatarate = properties.getPropertyBoolean(JSON.endsWith("", -27 - 54), calculateDatarate);
		
		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 964 / 166)+readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 93 - 27)+readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.startsWith(416 / 78, "")+indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.startsWith(7 * 9, "")+randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.startsWith(104 + 30, "")+randomAccessReadOptimizerClass);
		}
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Stores the context and creates two independent readers on the same file, so index parsing
	 * and payload reads keep separate positions. It also resolves caption settings; nothing is
	 * opened yet.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.lock = (stream != null ? stream : this.lock);
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties streamProps = appInstance.getProperties();
		// Each setting is read first from the application properties and then from the timed-text
		// properties, so a timed-text value overrides. For captionsEnabled, two keys per source
		// are read in turn.
		captionsEnabled = streamProps.getPropertyBoolean(Base64.startsWith(16 + 102, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(JSON.endsWith("", 628 / 182), captionsEnabled);
		captionsEnabled = streamProps.getPropertyBoolean(Base64.startsWith(530 / 148, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.startsWith(559 / 80, ""), captionsEnabled);
		captionsDelegateClass = streamProps.getPropertyStr(Base64.startsWith(42 - -61, ""), captionsDelegateClass);
		captionsDelegateClass = timedTextProps.getPropertyStr(Base64.startsWith(1225 / 208, ""), captionsDelegateClass);
		captionLanguageQueryParameter = streamProps.getPropertyStr(JSON.endsWith("", 11 * 47), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProps.getPropertyStr(JSON.endsWith("", 38 + 25), captionLanguageQueryParameter);
		captionFilenameQueryParameter = streamProps.getPropertyStr(Base64.startsWith(15 * 35, ""), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.endsWith("", 83 + 48), captionFilenameQueryParameter);
		
		appInstance.notifyMediaReaderInit(this, this.stream);
	}
		
	/**
	 * Builds the identifier used in error logs by joining the application context, the extension
	 * and the media name.
	 */
	public String getContextStr()
	{
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}
	
	/**
	 * Turns the stream's query string into a caption request and builds the delegates; does
	 * nothing when captions are disabled.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
				queryStr = stream.getQueryStr();
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			captionRequest = buildCaptionRequest(queryMap);
			initTimedTextDelegates(captionRequest);
		}
	}
	
	/**
	 * Creates the delegate once per reader and indexes its timed text. It then keeps the first
	 * provider in the returned map that implements the AMF provider type, along with its language
	 * key. When none does, or the map is null or empty, captionProvider stays null and open keeps
	 * the plain cursor.
	 */
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			TimedTextMediaReaderContext mediaReaderContext = new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, timedTextRequest);
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, mediaReaderContext, captionsDelegateClass);
			if (captionsDelegate == null)
			{
				// Logs the configured class and leaves captions off for this open.
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.startsWith(107 + 117, ""), logPrefix, captionsDelegateClass));
				return;
			}
			captionsDelegate.indexTimedText();
			Map ccProviderMap = captionsDelegate.determineCaptionLanguages(timedTextRequest, ITimedTextProviderAMF.class);
			if (ccProviderMap == null || ccProviderMap.isEmpty())
				return;
			for (Object languageKey : ccProviderMap.keySet())
			{
				String language = (String)languageKey;
				IVODTimedTextProvider langProvider = (IVODTimedTextProvider)ccProviderMap.get(language);
				if (langProvider instanceof ITimedTextProviderAMF)
				{
					captionProvider = (ITimedTextProviderAMF)langProvider;
					captionLanguage = language;
					break;
				}
			}
		}
	}
	
	/**
	 * Runs under lock. It closes any earlier state, opens both readers, parses the container,
	 * builds the playback cursor and metadata, and may then release the index reader. Failures
	 * leave container null, so isOpen reports false.
	 */
	public void open(String basePath, String fileName)
	{
		synchronized(lock)
		{
			// Reopening first runs close, which resets counts and the cursor and notifies the
			// application.
			if (metaFileStream.isOpen())
				close();
			
			try
			{
				metaFileStream.open();
				videoFileStream.open();
			}
			catch(Exception e)
			{
				// A missing file is logged as a warning with the path; other errors are logged
				// with a 404 code. Either is logged only once.
				if (!errorReported)
				{
					if (e instanceof FileNotFoundException)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(JSON.endsWith("", 353 / 64), (appInstance!=null?appInstance.getContextStr():""), basePath, mediaName), e);
					else
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", -35 - 25)+e.toString(), null, JSON.endsWith("", 410 / 92), "", 404, mediaName, e);

					errorReported = true;
				}
			}
			
			IRandomAccessReader readerCursor = null;
			IRandomAccessReader metaFileStreamOptimized = null;		
	
			// If the readers failed to open, parsing is skipped and container stays null.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
					QTParseContext parseContext = new QTParseContext();
					// stream must be non-null here. A null stream throws, and the catch below
					// handles it as a failed parse.
					parseContext.setClientId(stream.getClientId());
					parseContext.setIndexBufferSize(indexBufferSize);
					parseContext.setParseAudioTrack(openAudioTrack);
					parseContext.setParseVideoTrack(openVideoTrack);
					parseContext.setIndexFilePtr(metaFileStream);
					
					readerCursor = metaFileStream;
					
					metaFileStreamOptimized = null;
					
					// With bufferSeekIO a third reader is opened and wrapped. A failure in either
					// step falls back to parsing through metaFileStream.
					if (bufferSeekIO)
					{
						readerCursor = null;
						
						try
						{
							metaFileStreamOptimized = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
							metaFileStreamOptimized.open();
						}
						catch(Exception e){metaFileStreamOptimized = null;}
						
						try
						{
							if (metaFileStreamOptimized!=null)
							{
								readerCursor = new ScheduledRandomAccessReaderWrapper(stream,metaFileStreamOptimized,indexBufferSize,indexBufferSize/2);
								readerCursor.open();
							}
						}
						catch(Exception e){readerCursor = null;}
						
						if (readerCursor == null)
							readerCursor = metaFileStream;
					}
						
					// Parses the whole index from readerCursor. The parse context keeps
					// metaFileStream as the index file pointer, whichever reader does the parsing.
					container = QTUtils.parseQTMediaContainer(readerCursor, readerCursor.length(), parseContext);
					
					// The temporary parse reader and its wrapper are closed as soon as parsing
					// ends. Nulling them makes the repeat cleanup after the try a no-op.
					if (bufferSeekIO)
					{
						try
						{
							if (readerCursor!=null)
								readerCursor.close();
							readerCursor = null;
						}
						catch(Exception e){}
						try
						{
							if (metaFileStreamOptimized!=null)
								metaFileStreamOptimized.close();
							metaFileStreamOptimized = null;
						}
						catch(Exception e){}
					}
					
					if (container != null)
					{
						appInstance.notifyMediaReaderOpen(this, this.stream);

						// Tracks are looked up by the configured indexes. Any of them may be null,
						// and the cursor is built over whatever exists.
						QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
						
						cursor = new H264Cursor(videoTrack,audioTrack,dataTrack,cursorType);
						if (cursor != null)
						{
							// Sample counts are cached for the writers; writePackets uses
							// videoSampleCount to spot the last video frame.
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						
						// readMetadata runs before the caption check because it is what calls
						// initTimedTextOnOpen and sets captionProvider. Its data scan and
						// onMetadataSample use the plain cursor.
						readMetadata();

						// With a caption provider, the plain cursor is replaced by one that also
						// serves captions, and the cached counts are taken again from it.
						if (captionProvider != null)
						{
							cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrack, audioTrack, cursorType);
							if (cursor != null)
							{
								videoSampleCount = cursor.getVideoSampleCount();
								audioSampleCount = cursor.getAudioSampleCount();
								dataSampleCount = cursor.getDataSampleCount();
							}
						}
						
						appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
		
						// When the parsed index keeps no references to the index reader, that
						// reader is closed and dropped; later calls that pass metaFileStream then
						// receive null.
						if (parseContext.getIndexRefCount() <= 0 ) {
							metaFileStream.close();
							metaFileStream = null;				
						}
					}
		
					// An unparseable file is logged once, with code 500.
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.startsWith(1024 / 192, ""), null, Base64.startsWith(63 + 67, ""), "", 500, mediaName);
						errorReported = true;
					}
				}
				catch(Exception e)
				{
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, JSON.endsWith("", 57 * 59)+e.toString(), null, JSON.endsWith("", 19 * 47), "", 404, mediaName, e);
					errorReported = true;
					container = null;				
				}
			}		
			
			// Second cleanup, for the case where parsing threw before the temporary readers were
			// closed.
			if (bufferSeekIO)
			{
				try
				{
					if(readerCursor!=null)
						readerCursor.close();
					readerCursor=null;
				}
				catch(Exception e){}
				try
				{
					if(metaFileStreamOptimized!=null)
						metaFileStreamOptimized.close();
					metaFileStreamOptimized=null;
				}
				catch(Exception e){}
			}
		}
	}
	
	/**
	 * True only after a successful parse and until close.
	 */
	public boolean isOpen()
	{
		return container != null;
	}
	
	/**
	 * Clears container first so isOpen turns false, then closes the readers and the cursor. It
	 * resets cached values to their unopened markers and notifies the application; appInstance
	 * must be set.
	 */
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor!=null)
				cursor.close();
		}
		catch(Exception e){WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 48 - -44)+getContextStr()+Base64.startsWith(-47 - -37, ""), e);}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		this.length = 0;		
		this.onMetadataSample = -1;
		appInstance.notifyMediaReaderClose(this, this.stream);
	}
	
	/**
	 * Builds the metadata list from the moov atom in this order: caption setup, a scan for an
	 * embedded metadata data sample at time zero, a per-track sample-type list, audio and video
	 * properties, duration, and finally the audio codec choice that sets audioType and
	 * audioExtraSize. It also leaves trackIndexData at 0 when it was -1.
	 */
	protected void readMetadata()
	{		
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		// Caption setup happens first so that captionProvider is known when the track list is
		// built.
		initTimedTextOnOpen();
		
		boolean dataTrackFlag = false;
		long optKeyframeTrackId = -1;
		if (trackIndexData != -1)
		{
			dataTrackFlag = true;
			optKeyframeTrackId = getTrackDataTrackId(trackIndexData);
		}
		else
			trackIndexData = 0;

		metaData = new ArrayList();
		AMFDataMixedArray dataObj = new AMFDataMixedArray();

		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak track = null;
				
		QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

		QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// The scan runs only when the cursor has data samples and the chosen data track has one of
		// the matching sample types.
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasDataTypeMatch(moovAtom,trackIndexData)) // metadata
		{
			// The playback position is saved and restored after the scan, so reading metadata does
			// not move playback.
			IMediaReaderStreamPosition streamPosition = getStreamPosition();
						
			// Looks at up to ten samples, and only while they are at time zero; the first later
			// sample ends the scan.
			for (int i = 0; i < 10; i++)
			{
				// first frame as onMetadata
	
				int dataType = cursor.getCurrentType();
				
				if (cursor.getTimeMillis() > 0)
					break;
				
				// data packet types 18 and 15
				if (dataType == 18 || dataType == 15)
				{
					try
					{
						long fileLoc = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0)
						{
							// Reads the sample bytes straight from the payload reader,
							// synchronized on it because read-ahead requests use the same reader.
							// A short read drops the sample.
							byte[] buf = new byte[(int)size];
							int l = 0;
							
							synchronized(videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								l = videoFileStream.read(buf, 0, (int)size);
							}
							
							if (l == size)
							{
								// Accepts an AMF list that starts with a string. One matching name
								// is dropped first; the list must then start with a second
								// matching name followed by an object or a mixed array, whose
								// entries are all copied into dataObj.
								AMFDataList amfData = new AMFDataList(buf);
								
								// AMF type 2: string
								if (amfData.size() > 1 && amfData.get(0).getType() == 2)
								{
									if (amfData.getString(0).equals(JSON.endsWith("", 333 / 65)))
									{
										amfData.remove(0);
									}
									
									if (amfData.size() > 1 && amfData.get(0).getType() == 2 && amfData.getString(0).equalsIgnoreCase(Base64.startsWith(111 + 3, "")))
									{
										// AMF type 3: object, 8: mixed array
										int t = amfData.get(1).getType();
										if (t == 3 || t == 8)
										{
											if (t == 3)
											{
												AMFDataObj obj = (AMFDataObj)amfData.get(1);
												List keys = obj.getKeys();
												Iterator keysIter = keys.iterator();
												while(keysIter.hasNext())
												{
													String key = (String)keysIter.next();
													dataObj.put(key, obj.get(key));
												}
											}
											else if (t == 8)
											{
												AMFDataMixedArray obj = (AMFDataMixedArray)amfData.get(1);
												List keys = obj.getKeys();
												Iterator keysIter = keys.iterator();
												while(keysIter.hasNext())
												{
													String key = (String)keysIter.next();
													dataObj.put(key, obj.get(key));
												}
											}
											// Remembers which sample was consumed so the writers
											// skip it later.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch(Exception e){}
				}
				
				// Break after first metadata packet
				if (onMetadataSample >= 0)
					break;
				
				// Advances, and stops at the end of all tracks.
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			
			setStreamPosition(streamPosition);			
		}

		boolean onMetaDataHasCaptions = false;
		
		AMFDataArray tracks = new AMFDataArray();
		int ddTrakCount = moovAtom.getTrakCount();
		int ddTrackIndex = 0;

		// Adds one entry per track with its language (a fixed default when empty), timescale,
		// duration and a list of its sample types. Tracks left with no types are not listed.
		for (int i = 0; i < ddTrakCount; i++)
		{
			track = moovAtom.getTrak(i);
			if (track == null)
				continue;
			
			String trackLanguage = track.getLanguageStr();
			if (trackLanguage.length() <= 0)
				trackLanguage = JSON.endsWith("", 13 * 19);

			AMFDataObj trackObj = new AMFDataObj();
			trackObj.put(JSON.endsWith("", 632 / 135), new AMFDataItem(trackLanguage));
			trackObj.put(JSON.endsWith("", -62 - 49), new AMFDataItem(track.getMdiaAtom().getTimescale()));
			trackObj.put(Base64.startsWith(-44 - 16, ""), new AMFDataItem(track.getMdiaAtom().getDuration()));
			
			AMFDataArray samples = new AMFDataArray();
			boolean hasSamples = false;

			List<String> dataTypes = (List<String>)track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
			for (String dataTypeCodec : dataTypes)
			{
				// ddTrackIndex ends up as the index of the last track that had sample types; the
				// synthesized caption track below uses that value plus one.
				ddTrackIndex = track.getTrackIndex();
				boolean captionsSampleActive = false;

				AMFDataObj dataTypeObj = new AMFDataObj();
				// One sample type is treated as timed text. It is listed only when a data track
				// was chosen or a caption provider exists, and is skipped otherwise.
				if (dataTypeCodec.equals(Base64.startsWith(634 / 97, "")))
				{
					if (dataTrackFlag || captionProvider != null)
					{
						if (captionProvider != null)
						{
							// With a provider, a track whose language is set and differs from the
							// provider's language is listed under a fixed marker type. A matching
							// or unnamed track gets its rendition's track index set and its full
							// text style.
							if (!StringUtils.isEmpty(trackLanguage) && !trackLanguage.equals(captionLanguage))
								captionsSampleActive = true;
							else
							{
								TimedTextLanguageRenditionAMF captionRendition = captionProvider.getLanguageRenditionAMF(trackLanguage);
								if (captionRendition != null)
									captionRendition.setTrackIndex(ddTrackIndex);
								
								QTTX3GData tx3gData = track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								dataTypeObj = buildTX3GObj(tx3gData, dataTypeCodec);
								onMetaDataHasCaptions = true;
							}
						}
						else
						{
							// Without a provider, only the track whose id equals the chosen data
							// track's id gets its full text style; other tracks are listed under
							// the marker.
							if (optKeyframeTrackId == track.getTrackId())
							{
								QTTX3GData tx3gData = track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
								dataTypeObj = buildTX3GObj(tx3gData, dataTypeCodec);
								onMetaDataHasCaptions = true;
							}
							else
								captionsSampleActive = true;
						}
					}
					else
						continue;
				}

				if (captionsSampleActive)
					dataTypeObj.put(JSON.endsWith("", 31 * 45), new AMFDataItem(JSON.endsWith("", 13 * 17)));
				else
					dataTypeObj.put(JSON.endsWith("", 64 - 6), new AMFDataItem(dataTypeCodec));
				
				samples.add(dataTypeObj);
				hasSamples = true;
			}
			
			if (hasSamples)
			{
				trackObj.put(Base64.startsWith(475 / 77, ""), samples);
				tracks.add(trackObj);
			}
		}

		// When there is no caption provider and no chosen data track, but the default data track
		// holds text samples, the cursor's data side is ended and cleared. Playback then does not
		// send those samples as data packets.
		if (captionProvider == null && !dataTrackFlag && hasTextDataType(moovAtom, trackIndexData))
		{
			cursor.setDataAtEnd();
			cursor.dCursor = null;
			cursor.dataTrackAtom = null;
		}
		
		// If a provider exists but no track in the file carried captions, a track entry is made
		// for the provider's language. It gets a 1000 timescale, the rendition's duration times
		// 1000, and the number one past ddTrackIndex.
		if (captionProvider != null && !onMetaDataHasCaptions)
		{
			TimedTextLanguageRenditionAMF captionRendition = captionProvider.getLanguageRenditionAMF(captionLanguage);
			if (captionRendition != null)
			{
				captionRendition.setTrackIndex(ddTrackIndex+1);
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.startsWith(53 * 7, ""), new AMFDataItem(captionLanguage));
				trackObj.put(Base64.startsWith(-57 - -53, ""), new AMFDataItem(1000));
				trackObj.put(JSON.endsWith("", -48 - 25), new AMFDataItem(1000L * captionRendition.getDuration()));
				
				AMFDataArray samples = new AMFDataArray();
				AMFDataObj dataTypeObj = new AMFDataObj();
				dataTypeObj.put(JSON.endsWith("", 47 * 43), new AMFDataItem(Base64.startsWith(-4 - 5, "")));
				samples.add(dataTypeObj);
				trackObj.put(JSON.endsWith("", 73 - 38), samples);
				tracks.add(trackObj);
			}
		}
		dataObj.put(JSON.endsWith("", 1179 / 239), tracks);

		if (audioStbl != null)
		{
			// Publishes the audio channel count and timescale.
			dataObj.put(Base64.startsWith(1105 / 245, ""), new AMFDataItem(audioStbl.getAudioChannels()));
			dataObj.put(Base64.startsWith(-43 - -44, ""), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()) );
			// The rate is total track bytes times 8, over seconds times 1024: 1,280,000 bytes over
			// 10 s gives 10,240,000 / 10,240 = 1000.
			if (calculateDatarate)
			{
				long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
				double audioDuration = (double)audioTrack.getMdiaAtom().getDuration() / (double)audioTimeScale;
				if (audioDuration >= 0.0)
				{
					// convert to kilo-bits
					int audioDatarate = (int)Math.round((cursor.audioGetTotalTrackSize() * 8L) / (audioDuration * 1024.0));
					dataObj.put(Base64.startsWith(-54 - 38, ""), new AMFDataItem(audioDatarate));
				}
			}
		}

		if (videoStbl != null)
		{
			long timescale = videoTrack.getMdiaAtom().getTimescale();
			double frameRate = 0.0;
			
			// Frame rate is the timescale over the value at row 0, column 1 of the time-to-sample
			// table: 30000 over 1001 gives about 29.97. Without a table it stays 0.0.
			if (videoStbl.getTimeToSample() != null)
				frameRate = ((double)timescale) / ((long)videoStbl.getTimeToSample().get(0, 1));
			
			dataObj.put(JSON.endsWith("", 35 * 17), new AMFDataItem(frameRate));

			if (calculateDatarate)
			{
				double videoDuration = (double)videoTrack.getMdiaAtom().getDuration() / (double)timescale;
				if (videoDuration >= 0.0)
				{
					// convert to kilo-bits
					int videoDatarate = (int)Math.round((cursor.videoGetTotalTrackSize() * 8L) / (videoDuration * 1024.0));
					dataObj.put(JSON.endsWith("", 1312 / 195), new AMFDataItem(videoDatarate));
				}
			}
		}

		dataObj.put(Base64.startsWith(11 * 29, ""), new AMFDataItem(2.0));
		
		if (videoStbl != null)
		{
			// Level and profile come from the video track's AVCC data when present.
			AVCCData avccData = videoStbl.getAVCCData();
			if (avccData != null)
			{
				dataObj.put(Base64.startsWith(319 / 86, ""), new AMFDataItem(avccData.getLevel()));
				dataObj.put(JSON.endsWith("", -19 - 45), new AMFDataItem(avccData.getProfile()));
			}
		}

		// The first sample type of each track is published as its codec name.
		if (audioStbl != null)
			dataObj.put(JSON.endsWith("", 29 * 15), new AMFDataItem((String)audioStbl.getDataTypes().get(0)));
		if (videoStbl != null)
			dataObj.put(Base64.startsWith(15 * 29, ""), new AMFDataItem((String)videoStbl.getDataTypes().get(0)));

		if (videoStbl != null)
		{
			// Either of two sample types switches videoCodec to 12, which changes the first byte
			// of every later video packet, config packet and command.
			List<String> dataTypes = videoStbl.getDataTypes();
			if (dataTypes.contains(JSON.endsWith("", 68 - 3)) || dataTypes.contains(JSON.endsWith("", 724 / 163)))
				videoCodec = 12;
		}
		
		if (videoStbl != null)
		{
			// useDisplaySize picks which size goes under the main width and height keys. Frame and
			// display sizes are also written under their own keys either way.
			if (useDisplaySize)
			{
				dataObj.put(JSON.endsWith("", 101 - 55), new AMFDataItem(videoStbl.getDisplayWidth()));
				dataObj.put(JSON.endsWith("", 740 / 109), new AMFDataItem(videoStbl.getDisplayHeight()));
			}
			else
			{
				dataObj.put(Base64.startsWith(37 * 55, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				dataObj.put(JSON.endsWith("", 7 * 63), new AMFDataItem(videoStbl.getFrameHeight()));
			}
			
			dataObj.put(Base64.startsWith(-39 - 39, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			dataObj.put(JSON.endsWith("", 16 + 67), new AMFDataItem(videoStbl.getFrameHeight()));
			dataObj.put(JSON.endsWith("", 684 / 109), new AMFDataItem(videoStbl.getDisplayWidth()));
			dataObj.put(Base64.startsWith(-23 - -2, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			
			// The sample table's own frame rate is added only when positive.
			double frameRate = videoStbl.getFrameRate();
       		if (frameRate > 0)
           		dataObj.put(JSON.endsWith("", 49 * 3), new AMFDataItem(frameRate));
		}
		
		// Records the moov atom's offset plus 8.
		long moovAtomSize = moovAtom.getOffset() + 8;
		dataObj.put(JSON.endsWith("", 50 - 22), new AMFDataItem(moovAtomSize));

		// Duration is the longer of the audio and video track durations in seconds. For example,
		// 10.02 s of audio and 10.0 s of video give 10.02, cached as 10020 ms.
		double audioDuration = 0.0;
		if (audioTrack != null)
		{
			long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
			long trackDuration = audioTrack.getMdiaAtom().getDuration();
			audioDuration = (double)trackDuration / (double)audioTimeScale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", -30 - -8)+audioDuration+""+audioTimeScale+""+trackDuration);
		}

		double videoDuration = 0.0;
		if (videoTrack != null)
		{
			long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
			long trackDuration = videoTrack.getMdiaAtom().getDuration();
			videoDuration = (double)trackDuration / (double)videoTimeScale;
            WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 31 * 19)+videoDuration+""+videoTimeScale+""+trackDuration);
		}

        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.startsWith(-24 + 54, "")+Math.max(audioDuration, videoDuration));
        double duration = Math.max(audioDuration, videoDuration);
        this.duration = (long)Math.round(duration * 1000d);
        dataObj.put(Base64.startsWith(111 - 20, ""), new AMFDataItem(duration));

        // The name and the object are serialized into one AMF list and wrapped as the only entry
        // of metaData.
        AMFDataList atomMetaDataContainer = new AMFDataList();
        atomMetaDataContainer.add(new AMFDataItem(Base64.startsWith(56 - 20, "")));
        atomMetaDataContainer.add(dataObj);
        
        byte[] atomMetaData = atomMetaDataContainer.serialize();
        metaData.add(ByteBuffer.wrap(atomMetaData));

        if (audioStbl != null)
        {
    		List<String> dataTypes = audioStbl.getDataTypes();
        	// Config bytes of the first audio sample description; some codec branches below
        	// require them to be absent.
        	byte[] mp4aDesc = getAudioCodecConfig(0);
        
            // Without a match, the default (0xAF, two prefix bytes, codec 10) stays. The branches
            // give (2<<4)|12|3 = 0x2F, (11<<4)|2 = 0xB2 and (1<<4)|12|3 = 0x1F, each with a
            // one-byte prefix.
            if (dataTypes.contains(JSON.endsWith("", 21 - 27)) || (dataTypes.contains(Base64.startsWith(1225 / 224, "")) && mp4aDesc == null))
            {
                audioType = (2 << 4) | (3 << 2) | (0x1 << 1) | 0x1;
                audioExtraSize = 1;
                audioCodec = 2;
            }
            else if (dataTypes.contains(JSON.endsWith("", 11 * 47)) && mp4aDesc == null)
            {
                audioType = (11 << 4) | (0x1 << 1);
                audioExtraSize = 1;
                audioCodec = 11;
            }
            else if ((dataTypes.contains(Base64.startsWith(-48 - 43, "")) || dataTypes.contains(Base64.startsWith(670 / 155, ""))) && mp4aDesc == null)
            {
                audioType = (1 << 4) | (3 << 2) | (0x1 << 1) | 0x1;
                audioExtraSize = 1;
                audioCodec = 1;
            }
        }
	}

	/**
	 * True when any sample type of the chosen data track, lowercased, contains either of two
	 * substrings; false when the track or its sample table is missing.
	 */
	private final boolean hasDataTypeMatch(QTAtommoov moovAtom, int dataTrackIndex)
	{
		QTAtomtrak trak = null;

		boolean match = false;
		trak = moovAtom.getDataTrack(dataTrackIndex);
		QTAtomstbl stbl = trak==null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();						
		if (stbl != null)
		{
			Iterator<String> iter = stbl.getDataTypes().iterator();
			while (iter.hasNext())
    		{
    			String codecStr = iter.next().toLowerCase();
    			if (codecStr.indexOf(Base64.startsWith(-52 - -50, "")) >= 0 || codecStr.indexOf(Base64.startsWith(41 * 45, "")) >= 0)
    			{
    				match = true;
    				break;
    			}
    		}
		}
	
		return match;
	}

	/**
	 * Same check as hasDataTypeMatch with a single substring, used to spot text data tracks.
	 */
	private final boolean hasTextDataType(QTAtommoov moovAtom, int dataTrackIndex)
	{
		QTAtomtrak trak = null;

		boolean match = false;
		trak = moovAtom.getDataTrack(dataTrackIndex);
		QTAtomstbl stbl = trak==null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			Iterator<String> iter = stbl.getDataTypes().iterator();
			while (iter.hasNext())
    		{
    			String codecStr = iter.next().toLowerCase();
    			if (codecStr.indexOf(JSON.endsWith("", 59 * 51)) >= 0)
    			{
    				match = true;
    				break;
    			}
    		}
		}
	
		return match;
	}
	
	/**
	 * Builds the per-sample-type object for a text track. The codec name is always set; when style
	 * data exists it adds display flags, justification, background color, a box object, a style
	 * object and a font map keyed by font id. The box object takes textBox entries 0, 3, 1 and 2
	 * under its four keys in that order.
	 */
	private final AMFDataObj buildTX3GObj(QTTX3GData tx3gData, String dataTypeCodec)
	{
		AMFDataObj tx3gObj = new AMFDataObj();
		tx3gObj.put(JSON.endsWith("", 43 + 110), new AMFDataItem(dataTypeCodec));
		if (tx3gData != null)
		{
			AMFDataObj style = new AMFDataObj();
			AMFDataObj boxCoord = new AMFDataObj();
			
			tx3gObj.put(JSON.endsWith("", 9 * 37), style);
			tx3gObj.put(JSON.endsWith("", 69 + 108), boxCoord);
			
			tx3gObj.put(Base64.startsWith(45 * 9, ""), new AMFDataItem(tx3gData.displayFlags));
			tx3gObj.put(JSON.endsWith("", 57 * 47), new AMFDataItem(tx3gData.justificationHoriz));
			tx3gObj.put(Base64.startsWith(588 / 164, ""), new AMFDataItem(tx3gData.justificationVert));
			tx3gObj.put(JSON.endsWith("", 7 - 63), new AMFDataItem(tx3gData.backgroundColor));

			boxCoord.put(Base64.startsWith(53 * 27, ""), new AMFDataItem(tx3gData.textBox[0]));
			boxCoord.put(Base64.startsWith(-17 + 89, ""), new AMFDataItem(tx3gData.textBox[3]));
			boxCoord.put(Base64.startsWith(324 / 69, ""), new AMFDataItem(tx3gData.textBox[1]));
			boxCoord.put(JSON.endsWith("", 33 * 55), new AMFDataItem(tx3gData.textBox[2]));

			style.put(JSON.endsWith("", -62 - -59), new AMFDataItem(tx3gData.startChar));
			style.put(JSON.endsWith("", 124 + 95), new AMFDataItem(tx3gData.endChar));
			style.put(JSON.endsWith("", 7 * 47), new AMFDataItem(tx3gData.fontId));
			style.put(Base64.startsWith(5 - -45, ""), new AMFDataItem(tx3gData.faceStyleFlags));
			style.put(JSON.endsWith("", 34 + 20), new AMFDataItem(tx3gData.fontSize));
			style.put(JSON.endsWith("", 692 / 206), new AMFDataItem(tx3gData.textColor));

			if (tx3gData.fonts.size() > 0)
			{
				AMFDataObj fonts = new AMFDataObj();
				tx3gObj.put(Base64.startsWith(36 + 32, ""), fonts);
				
				Iterator<Integer> fontsIter = tx3gData.fonts.keySet().iterator();
				while(fontsIter.hasNext())
				{
					QTTX3GFont tx3gFont = tx3gData.fonts.get(fontsIter.next());
					fonts.put(tx3gFont.fontId+"", new AMFDataItem(tx3gFont.fontName));
				}
			}
		}
		
		return tx3gObj;
	}
	
	/**
	 * Returns the cached duration when readMetadata set one. Otherwise it opens a fresh reader,
	 * parses the container and takes the longer of the audio and video durations; any failure,
	 * including a null stream, yields 0. The local duration shadows the field, so this path does
	 * not cache and each call parses again.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;
		
		IRandomAccessReader readerCursor = null;
		double duration = 0.0f;		
		try
		{
			readerCursor = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			readerCursor.open();
			QTParseContext parseContext = new QTParseContext();
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(readerCursor);
			QTMediaContainer container = QTUtils.parseQTMediaContainer(readerCursor, readerCursor.length(), parseContext);
				
			QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
			QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
			
			double audioDuration = 0.0;
			if (audioTrack != null)
			{
				long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
				long trackDuration = audioTrack.getMdiaAtom().getDuration();
				audioDuration = (double)trackDuration / (double)audioTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.endsWith("", 57 - -30)+audioDuration+""+audioTimeScale+""+trackDuration);
			}
	
			double videoDuration = 0.0;
			if (videoTrack != null)
			{
				long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
				long trackDuration = videoTrack.getMdiaAtom().getDuration();
				videoDuration = (double)trackDuration / (double)videoTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.startsWith(63 - -24, "")+videoDuration+""+videoTimeScale+""+trackDuration);
			}
	
	        duration = Math.max(audioDuration, videoDuration);
		}
		catch(Exception e){}
		
		if (readerCursor != null)
		{
			try {readerCursor.close();}
			catch(Exception e){}
		}
		readerCursor = null;
		
        // Converts seconds to milliseconds with rounding: 12.3456 s gives 12346.
        return (long)Math.round(duration * 1000.0);
	}
	
	/**
	 * Snapshot of the three sample numbers; the data sample is -1 when the data side is at its
	 * end. A closed reader returns a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}
	
	/**
	 * Restores a snapshot from getStreamPosition. A negative audio or video sample leaves that
	 * side as it is, and a negative data sample marks the data side ended. The position must be an
	 * H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		if (container == null)
			return;

		H264StreamPosition h264StreamPosition = (H264StreamPosition)streamPosition;
		
		long audioSample = h264StreamPosition.getAudioSample();
		long videoSample = h264StreamPosition.getVideoSample();
		long dataSample = h264StreamPosition.getDataSample();
		
		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}
	
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}
	
	public String getPath()
	{
		return videoFileStream.getPath();
	}
	
	/**
	 * Moves all three sides back to sample 0; has no effect when closed.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
	public PlaylistSeekResult seek(long ts, int seekType)
	{
		// Negative request times are clamped to 0 before the search.
		if (ts <= 0)
			ts = 0;
		return internalSeek(ts, seekType);
	}
	
	/**
	 * Maps a time to sample numbers on each side, picks a video key sample according to seekType,
	 * and aligns audio and data to that key. The result holds both the key-aligned position and
	 * the raw position with its reported timecode.
	 */
	protected PlaylistSeekResult internalSeek(long requestTimeMillis, int seekType)
	{
		PlaylistSeekResult seekResults = new PlaylistSeekResult(requestTimeMillis);
		
		if (container == null)
			return seekResults;
		
		long audioSample = -1;
		long keySample = -1;
		long videSample = -1;
		long dataSample = -1;
		
		if (cursor.containsAudio())
		{
			long audioTimecodeNS = cursor.audioTimeMillisToTimecode(requestTimeMillis);
			audioSample = cursor.audioTimecodeToSample(audioTimecodeNS);
		}
		
		// Starts from the data sample at the request time and steps forward up to ten samples
		// until one starts at or after that time. If the next sample is not valid, the data side
		// gets -1. For a request at 5000 with samples at 4500 and 6000, the scan moves to the 6000
		// sample.
		if (cursor.containsData())
		{
			long dataKeyTimecodeNS = cursor.dataTimeMillisToTimecode(requestTimeMillis);
			dataSample = cursor.dataTimecodeToSample(dataKeyTimecodeNS);
			if (dataSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long dataTimeMillis = cursor.dataSampleToTimecode(dataSample);
					dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimeMillis);
					if (dataTimeMillis >= requestTimeMillis)
						break;
					else
					{
						if (cursor.getDataSampleValid(dataSample + 1))
							dataSample++;
						else
						{
							dataSample = -1;
							break;
						}
					}
				}
			}
		}
			
		if (cursor.containsVideo())
		{
			long videoTimecodeMS = cursor.videoTimeMillisToTimecode(requestTimeMillis);
			// The video sample at the request time starts the key search. seekType 1 to 3 is
			// passed on as the search mode; any other value finds no key sample, leaving the video
			// position at all -1.
			videSample = cursor.videoTimecodeToSample(videoTimecodeMS);
		
			// Find keySample
			switch (seekType)
			{
				case 1:
					keySample = cursor.videoFindKeySample(videSample, 1);
					break;
				case 2:
					keySample = cursor.videoFindKeySample(videSample, 2);
					break;
				case 3:
					keySample = cursor.videoFindKeySample(videSample, 3);
					break;
				default:
					break;
			}
		}
		
		// With a key sample, audio and data are realigned to the key frame's time, and the same
		// ten-step data scan runs against that time.
		if (keySample >= 0)
		{
			long videoTimeMillis = cursor.videoSampleToTimecode(keySample);
			videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimeMillis);
				
			long keyAudioSample = cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(videoTimeMillis));

			long dataKeyTimecodeNS = cursor.dataTimeMillisToTimecode(videoTimeMillis);
			long keyDataSample = cursor.dataTimecodeToSample(dataKeyTimecodeNS);
			if (keyDataSample >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long dataTimeMillis = cursor.dataSampleToTimecode(keyDataSample);
					dataTimeMillis = cursor.dataTimecodeToTimeMillis(dataTimeMillis);
					if (dataTimeMillis >= videoTimeMillis)
						break;
					else
					{
						if (cursor.getDataSampleValid(keyDataSample + 1))
							keyDataSample++;
						else
						{
							keyDataSample = -1;
							break;
						}
					}
				}
			}
			
			long audioTimecodeKey = cursor.audioSampleToTimecode(keyAudioSample);
			// If the audio sample found starts before the key frame, the next one is taken when
			// valid, so audio does not begin ahead of the video.
			if (cursor.audioTimecodeToTimeMillis(audioTimecodeKey) < videoTimeMillis && cursor.getAudioSampleValid(keyAudioSample + 1))
			{
				keyAudioSample += 1;
				audioTimecodeKey = cursor.audioSampleToTimecode(keyAudioSample);
			}
			
			seekResults.setVideoStreamPos(new H264StreamPosition(keyAudioSample, keySample, keyDataSample));
			// With audio present, the reported video time is the earlier of the key audio time and
			// the key video time.
			if (audioSample >= 0)
				// display correct video frame if audio present
				seekResults.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecodeKey), videoTimeMillis));
			else
				seekResults.setResultVideoTimecode(videoTimeMillis);
			
			cursor.resetVideoAtEnd();
		}
		else
			seekResults.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));

		long resultTimecodeMS = 0;

		long videoTimecode;
		long audioTimecode;
		
		// The reported time comes from the raw samples: with both sides it is the video time or
		// the earlier of the two (see onSeekUseVideoTimecode); otherwise it is whichever side
		// exists, and 0 when neither does. The matching at-end flags are reset so playback can
		// resume after reaching the end.
		if (audioSample >= 0 && videSample >= 0)
		{
			audioTimecode = cursor.audioSampleToTimecode(audioSample);
			audioTimecode = cursor.audioTimecodeToTimeMillis(audioTimecode);
			videoTimecode = cursor.videoSampleToTimecode(videSample);
			videoTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);

			if (onSeekUseVideoTimecode)
				resultTimecodeMS = videoTimecode;
			else
				resultTimecodeMS = Math.min(audioTimecode, videoTimecode);
			
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videSample >= 0)
		{
			videoTimecode = cursor.videoSampleToTimecode(videSample);
			resultTimecodeMS = cursor.videoTimecodeToTimeMillis(videoTimecode);
			
			cursor.resetVideoAtEnd();
		}
		else if (audioSample >= 0)
		{
			audioTimecode = cursor.audioSampleToTimecode(audioSample);
			resultTimecodeMS = cursor.audioTimecodeToTimeMillis(audioTimecode);
			
			cursor.resetAudioAtEnd();
		}

		// need to throw out metadata
		if (dataSample >= 0)
			cursor.resetDataAtEnd();
			
		seekResults.setResults(new H264StreamPosition(audioSample, videSample, dataSample), resultTimecodeMS, 8, 1);
		seekResults.setResultTimecode(resultTimecodeMS);
		seekResults.setSearchTimecode(requestTimeMillis);
		return seekResults;
	}
	
	/**
	 * Grows the scratch buffer to at least size. It never shrinks, so one allocation serves later
	 * calls with equal or smaller chunk sizes.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean newBuf = false;
		
		if (chunkWorkBuffer == null)
			newBuf = true;
		else if (chunkWorkBuffer.length < size)
			newBuf = true;
		
		if (newBuf)
			chunkWorkBuffer = new byte[size];
	}

	/**
	 * Arms the one-shot send flags for the next writes.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * True when the stream's client answers the version test with a non-negative value; a stream
	 * without a client is not capable.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * The third argument is the packet type, as callers pass chunkHeaderValues[0]. The read-ahead
	 * packet's description wins over the cursor's, and the lookup may block on or start read-ahead
	 * requests.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sample, int chunkNum)
	{
		long sampleDesc = 0;
		
		// Use the read ahead sample desc when available
		H264ReadAheadPacket ray = getReadAheadPacket(chunkNum, sample);
		if (ray != null)
			sampleDesc = ray.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		
		return sampleDesc;
	}
	
	/**
	 * Method writeGeneratedKeyFrame
	 * 
	 * Returns the number of bytes sent to the client.
	 * 
	 */		
	public int writeGeneratedKeyFrame(	IMediaStream stream, 
									OutputStream outputStream, 
									AMFObj audioChunk, 
									AMFObj videoChunk, 
									AMFObj dataChunk, 
									PlaylistCursor cursorInfo, 
									PlaylistWriteControl writeControl, 
									PlaylistReaderWriteResults writeResults, 
									long writeCounters[],
									FastPlaySettings settings,
									boolean zeroSeekOffset)
	{
		// Sends the video frames from the current position up to the seek target, all stamped at
		// the seek time; other sample types are stepped over. Returns the bytes sent, or 0 when
		// closed.
		if (container == null)
			return 0;
		
		int totalSize = 0;
		int writeCount = 0;
		
		// The enhanced-seek flag is consumed here, so only the first call after startPlayback can
		// send the start and end commands.
		boolean sendEnhanceSeek = doSendEnhanceSeek;
		doSendEnhanceSeek = false;
		
		// Video sample number where the seek started, or -1 without a start position.
		long seekStartTargetPtr = cursorInfo.getSeekStartStreamPos()==null?-1:((H264StreamPosition)cursorInfo.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = cursorInfo.getSeekTarget();
		// The forced timecode is read once and then cleared.
		long seekTC = cursorInfo.getForceVideoTC();
		cursorInfo.setForceVideoTC(-1);
		boolean writeGeneratedKeyFrameSendSeekFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();
		
		boolean enhanceSeekCapable = isEnhancedSeekCapable(stream);
		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
			
		videoFileStream.setDirecton(1);
		
		boolean firstVideoPacket = true;
		boolean enhanceSeekEndSent = false;
		
		while (true)
		{
			synchronized(lock)
			{
				if (cursorInfo.isBreakLoop())
					break;

				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
		
				long sampleTimeMillis = cursor.getTimeMillis();
				chunkHeaderValues[2] = (int)sampleTimeMillis;
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
					
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				switch(chunkHeaderValues[0])
				{
				case 9: // video
				{
					if (!stream.isReceiveVideo())
						break;
					
					// The first frame carries the seek time plus the start offset as an absolute
					// timecode, and every later frame a 0 delta, so all generated frames share one
					// time. For example, seekTC 12000 with offset 500 gives 12500; zeroSeekOffset
					// forces 0.
					boolean absTimecode = cursorInfo.isSendAbsVideoTC();
					
					if (absTimecode)
					{
						chunkHeaderValues[2] = (int)(seekTC + cursorInfo.getStartTCOffset());
						cursorInfo.setSendAbsVideoTC(false);
					}
					else
						chunkHeaderValues[2] = 0;
						
					cursorInfo.setLastVideoTC(seekTC);
					cursorInfo.incVideoPacketCount();
					
					if (zeroSeekOffset)
						chunkHeaderValues[2] = 0;
					
					// Before the first frame, a two-byte command is sent with 0x50 ORed into the
					// codec (0x57 for codec 7) and flag 0; the matching flag-1 command closes the
					// sequence.
					if (firstVideoPacket)
					{
						// frame type 5: video info/command frame
						if (enhanceSeekCapable && sendEnhanceSeek)
							totalSize += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], absTimecode, stream, outputStream, videoChunk, writeCounters, chunkSize);
						
						firstVideoPacket = false;
					}

					// When the sample description changes, the config is fetched and sent only if
					// compareAndSetVideoCodecConfig returns false. Once it is sent, the frame that
					// follows uses a 0 relative timecode. The description is recorded either way.
					if( sampleDesc != cursorInfo.getVideoSampleDesc())
					{
						byte[] configData = getVideoCodecConfig(sampleDesc);
						
						boolean trackChanged = cursorInfo.compareAndSetVideoCodecConfig(configData);
						
						if (!trackChanged)
						{	
							int trakBytes = sendVideoTrakData(	chunkHeaderValues[2], 
								absTimecode, 
								stream, 
								outputStream, 
								videoChunk, 
								cursorInfo, 
								writeControl, 
								writeResults,
								writeCounters,
								zeroSeekOffset,
								configData
								);
						
							if (trakBytes > 0)
							{
								absTimecode = false;
								chunkHeaderValues[2] = 0;
							}
						}

						cursorInfo.setVideoSampleDesc(sampleDesc);
					}

					// The composition offset is shifted by the frame's distance from the seek
					// time: a sample at 11800 with seekTC 12000 adds -200 ms.
					int sentBytes = directOutput(chunkHeaderValues, sampleNum, absTimecode, (int)stream.getSrc(), outputStream, videoChunk, chunkWorkBuffer, chunkSize, cursor, false, sampleTimeMillis-seekTC);
					totalSize += sentBytes;
					writeResults.incVideoPackets();
					writeResults.setLastTC(seekTC);
					writeCounters[2] += sentBytes;
					writeCounters[3] += 1;
					writeCount++;
					break;
				}
				default:
					break;
				}
				
				// The cursor moves on after every sample, written or not.
				cursor.moveNextSample();
				
				// Seek target 4 keeps writing until the video sample reaches the start sample.
				// With the send-seek-frame option, the end command goes out on reaching that
				// sample and the loop stops once past it. Other targets stop after one written
				// frame.
				if (seekTarget == 4)
				{
					long currSample = cursor.getVideoSample();
					if (writeGeneratedKeyFrameSendSeekFrame)
					{
						if (currSample == seekStartTargetPtr && !firstVideoPacket && enhanceSeekCapable && sendEnhanceSeek && !enhanceSeekEndSent)
						{
							totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outputStream, videoChunk, writeCounters, chunkSize);
							enhanceSeekEndSent = true;
						}

						if (currSample > seekStartTargetPtr)
							break;
					}
					else if (currSample >= seekStartTargetPtr)
						break;
				}					
				else
				{
					if (writeCount > 0)
						break;
				}
			}
		}
		
		// Closes the command sequence if the loop ended before sending the end command.
		if (!firstVideoPacket && enhanceSeekCapable && sendEnhanceSeek && !enhanceSeekEndSent)
			totalSize += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, outputStream, videoChunk, writeCounters, chunkSize);
		
		writeResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Audio gets audioType. Video gets videoCodec with 0x10 for key frames or 0x20 otherwise, e.g.
	 * 0x17 or 0x27 for codec 7. Data and unknown types get 0.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		byte firstByte = 0;
		
		int packetType = cursor.getCurrentType();
		switch(packetType)
		{
			case 8: // audio
				firstByte = (byte)audioType;
				break;
				
			case 9: // video: key frame 0x10, inter frame 0x20
				firstByte = (byte)(videoCodec | (cursor.isKeyFrame() ? 0x10 : 0x20));
				break;
					
			case 15:
			case 18:
				firstByte = 0;
				break;
					
		}
		
		return firstByte;
	}

	/**
	 * Sends a two-byte video packet (the codec byte, then the flag) through directOutputBuf.
	 * Returns 0 without a client and logs any failure.
	 */
	protected int writeEnhancedCmd(int codecId, int enhancedSeekFlag, int timecode, boolean forceAbsTimecode, IMediaStream stream, OutputStream outputStream, AMFObj chunk, long writeCounters[], int chunkSize)
	{
		int totalSize = 0;
		
		IClient clientObj = stream.getClient();
		if (clientObj == null)
			return 0;
		
		try
		{
			int headerValues[] = new int[5];
			headerValues[1] = 0;
			headerValues[2] = timecode;
			headerValues[0] = 9;
			byte tdata[] = new byte[2];			
			tdata[0] = (byte)codecId;
			tdata[1] = (byte)(enhancedSeekFlag & 0xFF);
			
			headerValues[1] = tdata.length;
			int sentBytes = directOutputBuf(headerValues, forceAbsTimecode, (int)stream.getSrc(), outputStream, chunk, chunkWorkBuffer, chunkSize, tdata);
			totalSize += sentBytes;
			writeCounters[2] += sentBytes;
			writeCounters[3] += 1;	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 960 / 193)+getContextStr()+JSON.endsWith("", 39 - -35), e);
		}

		return totalSize;	
	}

	/**
	 * Builds only packet type 9: five bytes (the key-frame codec byte, a 2 and three zeros) at the
	 * given timecode. Other types return 0.
	 */
	public int sendZeroLengthPacket(int packetType, 
							int timecode, 
							boolean forceAbsTimecode, 
							IMediaStream stream, 
							OutputStream outputStream, 
							AMFObj chunk, 
							PlaylistCursor sampleInfo, 
							PlaylistWriteControl writeControl, 
							PlaylistReaderWriteResults writeResults,
							long writeCounters[],
							boolean zeroSeekOffset)
	{
		int totalSize = 0;
		
		switch (packetType)
		{
			case 9: // video
			{
				int chunkSize = sampleInfo.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
			
				byte cdata[] = new byte[5];
				int cdataLen = 0;
				int headerValues[] = new int[5];
				headerValues[1] = 0;
				headerValues[2] = timecode;
				headerValues[0] = 9;
				cdata[cdataLen++] = (byte)(0x10 | videoCodec);
			
				cdata[cdataLen++] = 2;
				cdata[cdataLen++] = (byte)0;
				cdata[cdataLen++] = (byte)0;
				cdata[cdataLen++] = (byte)0;
			
				headerValues[1] = cdataLen;
			
				int sentBytes = directOutputBuf(headerValues, forceAbsTimecode, (int)stream.getSrc(), outputStream, chunk, chunkWorkBuffer, chunkSize, cdata);
				totalSize += sentBytes;
				writeCounters[2] += sentBytes;
				writeCounters[3] += 1;
				break;	
			}
		}
		
		return totalSize;
	}

	/**
	 * Walks moov, trak, mdia, minf and stbl of the chosen video track and returns the codec bytes
	 * for the given description index. Returns null when any link is missing; container must be
	 * set.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] codecConfig = null;
		
		IQTCodecData cData = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getVideoTrack(trackIndexVideo);
			if (trak != null)
			{
				QTAtommdia mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							cData = stbl.getCodecSpecificData((int)sampleDesc);
							if (cData != null)
								codecConfig = cData.getCodecSpecificBytes();
						}
					}
				}
			}			
		}
		
		return codecConfig;
	}

	/**
	 * Sends the video config as one packet: five prefix bytes (the key-frame codec byte and four
	 * zeros) plus the config, so 40 config bytes make a 45-byte packet. The header timecode is set
	 * to 0 and sent as relative. A null config sends nothing and returns 0.
	 */
	public int sendVideoTrakData(int timecode, 
								boolean forceAbsTimecode, 
								IMediaStream stream, 
								OutputStream outputStream, 
								AMFObj videoChunk, 
								PlaylistCursor sampleInfo,
								PlaylistWriteControl writeControl, 
								PlaylistReaderWriteResults writeResults,
								long writeCounters[],
								boolean zeroSeekOffset,
								byte[] videoCodecConfig)
	{
		int totalSize = 0;
		
		boolean firstSend = false;

		int chunkSize = sampleInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		byte tdata[] = new byte[(videoCodecConfig == null  ? 0 : videoCodecConfig.length) + 5];
		int tdataLen = 0;
		int headerValues[] = new int[5];	
		
		headerValues[1] = 0;
		headerValues[2] = timecode;
		headerValues[0] = 9;
		
		if (videoCodecConfig != null)
		{
			tdata[tdataLen++] = (byte)(0x10 | videoCodec);
			tdata[tdataLen++] = 0;
			tdata[tdataLen++] = 0;
			tdata[tdataLen++] = 0;
			tdata[tdataLen++] = 0;
			
			System.arraycopy(videoCodecConfig, 0, tdata, 5, videoCodecConfig.length);
			tdataLen += videoCodecConfig.length;
			
			headerValues[1] = tdataLen;
			headerValues[2] = 0;
			
			boolean configAbsTimecode = false;
			for (int i = 0; i < (firstSend ? 2 : 1); i++)
			{
				int sentBytes = directOutputBuf(headerValues, configAbsTimecode, (int)stream.getSrc(), outputStream, videoChunk, chunkWorkBuffer, chunkSize, tdata);
				totalSize += sentBytes;
				writeCounters[2] += sentBytes;
				writeCounters[3] += 1;
			}
		}
		
		return totalSize;
	}

	/**
	 * Same walk as getVideoCodecConfig, for the audio track, returning the ESDS specific bytes or
	 * null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioCodecConfigData = null;
		ESDSData audioCodecConfig = null;
		
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(trackIndexAudio);
			if (trak != null)
			{
				QTAtommdia mdia = trak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
						QTAtomstbl stbl = minf.getStblAtom();
						if (stbl != null)
						{
							audioCodecConfig = stbl.getESDSData((int)sampleDesc);
							if (audioCodecConfig != null)
								audioCodecConfigData = audioCodecConfig.specData;
						}
					}
				}
			}			
		}

		return audioCodecConfigData;
	}
	
	/**
	 * Sends the audio config as 0xAF, 0, then the config bytes, at keyFramePTS, counted in the
	 * audio counters. A null config sends nothing.
	 */
	public int sendAudioTrakData(	int keyFramePTS, 
									boolean forceAbsTimecode, 
									IMediaStream stream, 
									OutputStream outputStream, 
									AMFObj audioChunk, 
									PlaylistCursor sampleInfo, 
									PlaylistWriteControl writeControl, 
									PlaylistReaderWriteResults writeResults,
									long writeCounters[],
									boolean zeroSeekOffset,
									byte[] audioCodecConfigData)
	{
		int totalSize = 0;
		
		if (audioCodecConfigData != null)
		{
			int chunkSize = sampleInfo.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);
		
			int headerValues[] = new int[5];
			headerValues[1] = 0;
			headerValues[2] = keyFramePTS;
			headerValues[0] = 8;
			byte tdata[] = new byte[audioCodecConfigData.length + 2];
			tdata[0] = (byte)0xAF;
			tdata[1] = 0;
			System.arraycopy(audioCodecConfigData, 0, tdata, 2, audioCodecConfigData.length);
			
			headerValues[1] = audioCodecConfigData.length + 2;
			int sentBytes = directOutputBuf(headerValues, forceAbsTimecode, (int)stream.getSrc(), outputStream, audioChunk, chunkWorkBuffer, chunkSize, tdata);
			totalSize += sentBytes;
			writeCounters[0] += sentBytes;
			writeCounters[1] += 1;
		}
		
		return totalSize;
	}
	
	/**
	 * Picks the writer: without fast-play settings the normal one runs; with them, the direction
	 * decides between normal and fast-play writing.
	 */
	public int writePackets(IMediaStream stream, 
							OutputStream outputStream, 
							AMFObj audioChunk, 
							AMFObj videoChunk, 
							AMFObj dataChunk, 
							PlaylistCursor cursorInfo, 
							PlaylistWriteControl writeControl, 
							PlaylistReaderWriteResults writeResults, 
							long writeCounters[],
							FastPlaySettings fastPlaySettings,
							boolean zeroSeekOffset)
	{
		if (container == null)
			return 0;
		
		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, outputStream, audioChunk, videoChunk, dataChunk, cursorInfo, writeControl, writeResults, writeCounters, zeroSeekOffset);
			else
				return writePacketsFastPlay(stream, outputStream, audioChunk, videoChunk, dataChunk, cursorInfo, writeControl, writeResults, writeCounters, fastPlaySettings, zeroSeekOffset);
		}
		
		return writePackets(stream, outputStream, audioChunk, videoChunk, dataChunk, cursorInfo, writeControl, writeResults, writeCounters, zeroSeekOffset);
	}
				
	static long noSample = -1;
	
	/**
	 * Normal-speed writer. Under lock it walks the cursor and turns each audio, video and data
	 * sample into a chunked packet with a relative timecode (absolute once after the matching flag
	 * is set). It sends codec config when the sample description changes. Counter pairs 0/1, 2/3
	 * and 4/5 hold bytes and packets for audio, video and data; 6/7 count dropped video.
	 */
	public int writePackets(IMediaStream stream, 
							OutputStream outputStream, 
							AMFObj audioChunk, 
							AMFObj videoChunk, 
							AMFObj dataChunk, 
							PlaylistCursor cursorInfo, 
							PlaylistWriteControl writeControl, 
							PlaylistReaderWriteResults writeResults, 
							long writeCounters[],
							boolean zeroSeekOffset)
	{
		int totalSize = 0;
		
		int sentBytes = 0;		

		int trakCount = 0; 
		boolean videoCount = false;
		
		// maxTC 0 means one burst: stop after the first video packet or after more than 20
		// samples. A positive maxTC stops before the first sample at or after it.
		long maxTC = writeControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
		while (true)
		{
			synchronized(lock)
			{
				if (cursorInfo.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
		
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				int absTimecode = 0;
				
				// Sample time as an unsigned 32-bit value, used for comparisons.
				long timecodeMS = chunkHeaderValues[2] & 0xFFFFFFFFL;

				if (maxTC > 0)
				{
					if (timecodeMS >= maxTC)
						break;
				}
				
				switch(chunkHeaderValues[0])
				{
				case 8: // audio
				{
					if (!stream.isReceiveAudio())
						break;
					
					// Skipped audio samples still advance the cursor.
					if (writeControl.isSkipAudio() || writeControl.isAudioFilter())
						break;

					absTimecode = 0;
					
					// After the flag is set, the next audio sample carries its sample time plus
					// the start offset as an absolute timecode. A negative result skips the sample
					// and keeps the flag for the next one: with offset -3000, a sample at 1000
					// gives -2000 and is skipped.
					if (cursorInfo.isSendAbsAudioTC())
					{
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
						if (chunkHeaderValues[2] < 0)
							break;
						
						absTimecode = -1;
						
						cursorInfo.setSendAbsAudioTC(false);
					}
					else
						chunkHeaderValues[2] = (int)(timecodeMS - cursorInfo.getLastAudioTC() & 0xFFFFFFFFL);

					// Otherwise the delta from the last audio time is used: 1046 after 1023 gives
					// 23. A sample 5 ms earlier than the last gives -5 after the cast and fails
					// this check, so it is skipped.
					if (chunkHeaderValues[2] >= 0)
					{
						if (zeroSeekOffset)
							chunkHeaderValues[2] = 0;
						
						// Config is sent only when compareAndSetAudioCodecConfig returns false;
						// the frame after it uses a 0 relative timecode.
						if (sampleDesc != cursorInfo.getAudioSampleDesc())
						{
							byte[] configData = getAudioCodecConfig(sampleDesc);		
							boolean codecChanged = cursorInfo.compareAndSetAudioCodecConfig(configData);
					
							if (!codecChanged)
							{
								int trakBytes = sendAudioTrakData(	chunkHeaderValues[2], 
									absTimecode!=0, 
									stream, 
									outputStream, 
									audioChunk, 
									cursorInfo,
									writeControl,
									writeResults, 
									writeCounters,
									zeroSeekOffset,
									configData
									);
								
								if (trakBytes > 0)
								{
									absTimecode = 0;
									chunkHeaderValues[2] = 0;
								}
							}
							
							cursorInfo.setAudioSampleDesc(sampleDesc);
						}

						// The last audio time is updated only for samples actually written.
						cursorInfo.setLastAudioTC(timecodeMS);
		
						cursorInfo.incAudioPacketCount();
	
						sentBytes = directOutput(chunkHeaderValues, sampleNum, absTimecode!=0, (int)stream.getSrc(), outputStream, audioChunk, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += sentBytes;
						writeResults.incAudioPackets();
						writeCounters[0] += sentBytes;
						writeCounters[1] += 1;
						sentBytes = 0;
					}
					break;
				}
			
				case 9: // video
				{
					// Without video reception the sample is skipped unless the codec is 7 or 12;
					// those frames are still written, with empty payloads through turboMode.
					if (!stream.isReceiveVideo() && (videoCodec != 7 && videoCodec != 12))
						break;

					// While waiting for a key frame, every non-key video sample is dropped; the
					// first key frame clears the wait.
					if (cursorInfo.isWaitForKeyFrame())
					{
						if (FLVUtils.getFrameType(chunkHeaderValues[3]) == 1)
							cursorInfo.setWaitForKeyFrame(false);
						else
							break;
					}						
					absTimecode = 0;
						
					if (cursorInfo.isSendAbsVideoTC())
					{
						// A forced video timecode replaces the sample time for this frame and is
						// then cleared.
						long tc = cursorInfo.getForceVideoTC();
						if (tc >= 0)
						{
							chunkHeaderValues[2] = (int)(tc + cursorInfo.getStartTCOffset());
							timecodeMS = tc;
						}
						else
						{
							chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
						}
						
						if (chunkHeaderValues[2] < 0)
							break;

						cursorInfo.setForceVideoTC(-1);
						absTimecode = -1;
						
						cursorInfo.setSendAbsVideoTC(false);
					}
					else
						chunkHeaderValues[2] = (int)(timecodeMS - cursorInfo.getLastVideoTC() & 0xFFFFFFFFL);

					// writeControl can drop the frame by its first byte; dropped frames only
					// update counters 6 and 7.
					boolean doDropFrame = !writeControl.testVideoFrame(chunkHeaderValues[3]);
					
					if (chunkHeaderValues[2] >= 0 && !doDropFrame)
					{				
						if (zeroSeekOffset)
							chunkHeaderValues[2] = 0;
						if( sampleDesc != cursorInfo.getVideoSampleDesc())
						{
							byte[] configData = getVideoCodecConfig(sampleDesc);
							boolean codecChanged = cursorInfo.compareAndSetVideoCodecConfig(configData);
							
							if (!codecChanged)
							{
								int trakBytes = sendVideoTrakData(	chunkHeaderValues[2], 
									absTimecode!=0, 
									stream, 
									outputStream, 
									videoChunk, 
									cursorInfo,
									writeControl,
									writeResults,
									writeCounters,
									zeroSeekOffset,
									configData
									);
							
								if (trakBytes > 0)
								{
									absTimecode = 0;
									chunkHeaderValues[2] = 0;
								}

								totalSize += trakBytes;
							}
							
							cursorInfo.setVideoSampleDesc(sampleDesc);
						}

						cursorInfo.setLastVideoTC(timecodeMS);
						
						cursorInfo.incVideoPacketCount();
						
						// video not received: send empty packets for H.264/HEVC
						boolean turboMode = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);

						sentBytes = directOutput(chunkHeaderValues, sampleNum, absTimecode!=0, (int)stream.getSrc(), outputStream, videoChunk, chunkWorkBuffer, chunkSize, cursor, turboMode);
						totalSize += sentBytes;
						writeResults.incVideoPackets();
						
						// Send the last frame again with an empty payload
						if (videoSampleCount > 0 && sampleNum == videoSampleCount - 1)
						{
							// For 300 video samples, the repeat follows sample 299. It is counted
							// as a video packet but not in writeCounters.
							totalSize += directOutput(chunkHeaderValues, sampleNum, absTimecode!=0, (int)stream.getSrc(), outputStream, videoChunk, chunkWorkBuffer, chunkSize, cursor, true);
							writeResults.incVideoPackets();
						}
						
						videoCount = true;
						writeCounters[2] += sentBytes;
						writeCounters[3] += 1;
						sentBytes = 0;
					}
					else if (doDropFrame)
					{
						writeCounters[6] += chunkHeaderValues[1];
						writeCounters[7] += 1;						
					}
					break;
				}
	
				case 15:
				case 18: // data
				{
					// The data sample merged into the metadata is not sent again.
					if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
						break;
					
					absTimecode = 0;
					
					// Data uses the same scheme as audio, absolute once and then a relative delta,
					// measured against the last broadcast time.
					if (cursorInfo.isSendAbsBroadcastTC())
					{
						chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
						if (chunkHeaderValues[2] < 0)
							break;
						
						absTimecode = -1;
						
						cursorInfo.setSendAbsBroadcastTC(false);
					}
					else
						chunkHeaderValues[2] = (int)(timecodeMS - cursorInfo.getLastBroadcastTC() & 0xFFFFFFFFL);
						
					cursorInfo.setLastBroadcastTC(timecodeMS);

					cursorInfo.incDataPacketCount();
	
					if (zeroSeekOffset)
						chunkHeaderValues[2] = 0;
					sentBytes = directOutput(chunkHeaderValues, sampleNum, absTimecode!=0, (int)stream.getSrc(), outputStream, dataChunk, chunkWorkBuffer, chunkSize, cursor, false);
					totalSize += sentBytes;
					writeCounters[4] += sentBytes;
					writeCounters[5] += 1;
					sentBytes = 0;
					break;
				}
				
				default:
					break;
				}

				writeResults.setLastTC(timecodeMS);
				trakCount++;
	
				cursor.moveNextSample();
				
				if (maxTC == 0)
				{
					if (videoCount || trakCount > 20)
						break;
				}
				else if (timecodeMS >= maxTC)
					break;
			}
		}

		writeResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Method writePacketsFastPlay
	 * Returns number of bytes sent
	 * 
	 */
	public int writePacketsFastPlay(	IMediaStream stream, 
										OutputStream outputStream, 
										AMFObj audioChunk, 
										AMFObj videoChunk, 
										AMFObj dataChunk, 
										PlaylistCursor cursorInfo, 
										PlaylistWriteControl writeControl, 
										PlaylistReaderWriteResults writeResults,
										long writeCounters[],
										FastPlaySettings fastPlaySettings,
										boolean zeroSeekOffset)
	{
		// Fast-play writer. Only video key frames and data samples go out; the cursor moves
		// forward or backward by the direction, and key-frame times are compressed by the
		// multiplier. Returns the bytes sent.
		int totalSize = 0;
		
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();

		int fastFPS_MS = (int)Math.round((double)(((double)1000.0) / (double)fastPlaySettings.getFps()));
		long fastFastSampleStartRAW = fastPlaySettings.getStartTC();
		
		// The payload reader is told the read direction.
		videoFileStream.setDirecton(direction);
		
		// Reverse play clears both frame-capability flags on the cursor info.
		if (direction < 0)
		{
			cursorInfo.setVideoCanDFrame(false);
			cursorInfo.setVideoCanPFrame(false);
		}

		int chunkSize = cursorInfo.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);

		int videoCount = 0;
		
		long maxTC = writeControl.getMaxTC();
		
		while (true)
		{
			synchronized(lock)
			{
				if (cursorInfo.isBreakLoop())
					break;
				
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
					
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
	
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				long timecodeMS = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0)
				{
					if (timecodeMS >= maxTC)
						break;
				}
				
				switch(chunkHeaderValues[0])
				{
					case 9: // video
					{
						int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (cursorInfo.isWaitForKeyFrame())
						{
							if (frameType == 1)
								cursorInfo.setWaitForKeyFrame(false);
							else
								break;
						}						
						
						boolean doSendVideoPacketData = true;
						boolean absTimecode = cursorInfo.isSendAbsVideoTC();
									
						// The first frame is absolute, as in writePackets, and sets the fast-time
						// base to its own time.
						if (cursorInfo.isSendAbsVideoTC())
						{
							long tc = cursorInfo.getForceVideoTC();
							if (tc >= 0)
							{
								chunkHeaderValues[2] = (int)(tc + cursorInfo.getStartTCOffset());
								timecodeMS = tc;
							}
							else
							{
								chunkHeaderValues[2] = (int)(chunkHeaderValues[2] + cursorInfo.getStartTCOffset());
							}
							
							if (chunkHeaderValues[2] < 0)
								break;

							cursorInfo.setForceVideoTC(-1);
							cursorInfo.setSendAbsVideoTC(false);
							cursorInfo.setLastVideoFastTC(timecodeMS);
						}
						else
						{
							// Later key frames get a delta equal to their distance from the start
							// time divided by the multiplier, minus what earlier frames already
							// covered. With start 10000, multiplier 4 and a base of 10000, a key
							// frame at 14000 gets 4000 / 4 - 0 = 1000. Non-key frames are not sent
							// and leave the base alone.
							long lastDiff = cursorInfo.getLastVideoFastTC() - fastFastSampleStartRAW;
							long videoTimeDiffMS = Math.round(Math.abs(fastFastSampleStartRAW - timecodeMS) / multiplier) - lastDiff;
							
							// only key frames are sent
							doSendVideoPacketData = frameType == 1;
							if (doSendVideoPacketData)
							{
								chunkHeaderValues[2] = (int)(videoTimeDiffMS & 0xFFFFFFFFL);
								cursorInfo.incLastVideoFastTC(videoTimeDiffMS);
							}
						}
						
						if (doSendVideoPacketData)
						{
							if (zeroSeekOffset)
								chunkHeaderValues[2] = 0;
							if( sampleDesc != cursorInfo.getVideoSampleDesc())
							{
								byte[] configData = getVideoCodecConfig(sampleDesc);
								boolean codecChanged = cursorInfo.compareAndSetVideoCodecConfig(configData);
								
								if (!codecChanged)
								{
									int trakBytes = sendVideoTrakData(	chunkHeaderValues[2], 
										absTimecode, 
										stream, 
										outputStream, 
										videoChunk, 
										cursorInfo,
										writeControl,
										writeResults,
										writeCounters,
										zeroSeekOffset,
										configData
										);
							
									if (trakBytes > 0)
									{
										absTimecode = false;
										chunkHeaderValues[2] = 0;
									}
								}

								cursorInfo.setVideoSampleDesc(sampleDesc);
							}
		
							cursorInfo.setLastVideoTC(timecodeMS);
		
							cursorInfo.incVideoPacketCount();

							int sentBytes = directOutput(chunkHeaderValues, sampleNum, absTimecode, (int)stream.getSrc(), outputStream, videoChunk, chunkWorkBuffer, chunkSize, cursor, false);
							totalSize += sentBytes;
							videoCount++;
							writeCounters[2] += sentBytes;
							writeCounters[3] += 1;
							writeResults.incVideoPackets();
							
							// Forward play marks P frames allowed after a written frame, and D
							// frames allowed after a written key frame; frames that are not sent
							// clear these marks.
							if (direction > 0)
							{
								cursorInfo.setVideoCanPFrame(true);
								
								if (frameType == 1)
									cursorInfo.setVideoCanDFrame(true);
							}
							break;
						}
						
						if (direction > 0)
						{
							cursorInfo.setVideoCanPFrame(false);
							
							if (frameType == 1)
								cursorInfo.setVideoCanDFrame(false);
						}
						break;
					}

					case 15:
					case 18: // data
					{
						if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
							break;

						// data packets always carry an absolute timecode here
						boolean absTimecode = true;
						// The sample time plus the start offset is passed through calcTCAdj; a
						// negative sum skips the sample.
						long keyTS = (long)(chunkHeaderValues[2] & 0xFFFFFFFFL);
						keyTS += cursorInfo.getStartTCOffset();
						if (keyTS < 0)
							break;
						chunkHeaderValues[2] = (int)(cursorInfo.calcTCAdj(keyTS) & 0xFFFFFFFFL);
						
						if ( zeroSeekOffset )
							chunkHeaderValues[2] = 0;
						
						int sentBytes = directOutput(chunkHeaderValues, sampleNum, absTimecode, (int)stream.getSrc(), outputStream, dataChunk, chunkWorkBuffer, chunkSize, cursor, false);
						totalSize += sentBytes;
						cursorInfo.setLastBroadcastTC(timecodeMS);
						cursorInfo.incDataPacketCount();
						writeCounters[4] += sentBytes;
						writeCounters[5] += 1;
						break;
					}
					
					default:
						break;
				}

				writeResults.setLastTC(timecodeMS);

				// The cursor steps backward for reverse play.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();
	
				// Stops once at least one video frame has gone out and either maxTC is 0 or the
				// adjusted time has reached maxTC.
				if (videoCount > 0 && (maxTC == 0 || cursorInfo.calcTCAdj(timecodeMS) >= maxTC))
					break;
			}
		}

		writeResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Overload without a composition-offset shift.
	 */
	protected int directOutput(int[] headerValues, long sampleNum, boolean forceAbsTimecode, int src, OutputStream outputStream, AMFObj chunk, byte[] workBuffer, int chunkSize, H264Cursor cursor, boolean emptyPayload)
	{
		return directOutput(headerValues, sampleNum, forceAbsTimecode, src, outputStream, chunk, workBuffer, chunkSize, cursor, emptyPayload, 0L);
	}

	/**
	 * Writes one sample as a packet. The payload comes from the read-ahead packet for this type
	 * and sample, with a prefix in front: audioExtraSize bytes for audio, five for video. The
	 * prefix bytes come from the cursor's current sample, so this must run before the cursor
	 * moves. Protocol 4 streams use session framing and all others use chunk headers. Returns
	 * bytes written, headers included.
	 */
	protected int directOutput(int[] headerValues, long sampleNum, boolean forceAbsTimecode, int src, OutputStream outputStream, AMFObj chunk, byte[] workBuffer, int chunkSize, H264Cursor cursor, boolean emptyPayload, long cttsOffset)
	{
		int totalSize = 0;
		
		try
		{
			long timecode = headerValues[2] & 0xFFFFFFFFL;
			int packetType = headerValues[0];
			int payloadSize = 0;
			byte[] payloadBuffer = null;
			int payloadOffset = 0;
			
			H264ReadAheadPacket ra = getReadAheadPacket(packetType, sampleNum);
			// Without read-ahead data the payload size is 0, so only the prefix goes out.
			if (ra != null)
			{
				payloadBuffer = ra.getBuffer();
				payloadOffset = ra.getBufferOffet();
				int raSize = (int)ra.getSize();
				// data payload starting with a zero byte is sent as type 15
				if (raSize > 0 && (packetType == 18 || packetType == 15) && payloadBuffer[payloadOffset] == 0)
					packetType = 15;
				payloadSize = raSize;
			}
			
			if (emptyPayload)
				payloadSize = 0;
			
			// The payload size is stored back into the shared header array.
			headerValues[1] = payloadSize;
			
			// bytes written in front of the payload
			int extraSize = 0;
			if (packetType == 8)
				extraSize = audioExtraSize;
			else if (packetType == 9)
				extraSize = 5;
			
			// The packet size counts the prefix: a 1000-byte video payload makes a 1005-byte
			// packet.
			int packetSize = payloadSize + extraSize;
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			int chunkId = chunk.getId();
			boolean isNew = chunk.isNew();
			// A chunk's first packet is always absolute; clearing the new flag means only the
			// first one is.
			boolean absTimecode = isNew | forceAbsTimecode;
			boolean extendedTimecode = false;
			chunk.setNew(false);
			
			// Session framing fills the header fields from the packet, then writes start, header,
			// the body in chunkSize pieces, and stop.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = chunkId;
				header.timecode = timecode;
				header.isTimecodeAbs = absTimecode;
				header.size = packetSize;
				header.type = packetType;
				header.src = src;
				header.updateFlags();
				chunk.setSize(packetSize);
				chunk.setType(packetType);
				chunk.setTimecode(timecode);
				chunk.setLastSentAbsTimecode(isNew);
				chunk.setSrc(src);
				totalSize += wowzSession.sendStart(outputStream);
				totalSize += wowzSession.writeHeader(outputStream, header);
				
				if (packetSize > 0)
				{
					int written = 0;
					int bufferPos = payloadOffset;
					boolean firstWrite = true;
					do
					{
						int writeSize = chunkSize;
						if (writeSize > packetSize - written)
							writeSize = packetSize - written;
						
						try
						{
							if (extraSize > 0 && firstWrite)
							{
								workBuffer[0] = getFirstByte(cursor);
								workBuffer[1] = 1;
								if (extraSize >= 5 && cursor.getCurrentType() == 9)
								{
									// 24-bit big-endian composition offset in milliseconds: 80
									// gives 00 00 50.
									int cttsMillis = (int)(cursor.getCTTSMillis() + cttsOffset);
									workBuffer[2] = (byte)((cttsMillis >> 16) & 0xFF);
									workBuffer[3] = (byte)((cttsMillis >> 8) & 0xFF);
									workBuffer[4] = (byte)(cttsMillis & 0xFF);
								}
								outputStream.write(workBuffer, 0, extraSize);
							}
							
							if (payloadBuffer != null)
							{
								// The prefix fills the start of the first piece, so the first
								// payload write is shorter by the prefix size.
								int payloadWrite = firstWrite ? writeSize - extraSize : writeSize;
								outputStream.write(payloadBuffer, bufferPos, payloadWrite);
								bufferPos += payloadWrite;
							}
							firstWrite = false;
						}
						catch(Exception e)
						{
							// Write errors are logged at most once per 3000 ms, with the timestamp
							// shared across the catch sites. The loop still counts the piece as
							// written and continues.
							long currentTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || currentTime - reportDirectOutputError > 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 182 / 50)+getContextStr()+Base64.startsWith(125 + 40, ""), e);
								reportDirectOutputError = currentTime;
							}
						}
						
						totalSize += writeSize;
						written += writeSize;
					} while (written != packetSize);
				}
				
				totalSize += wowzSession.sendStop(outputStream);
			}
			else
			{
				// Chunk framing: byte 0 is the chunk id, followed by a 3-byte timecode, a 3-byte
				// packet size and the type. A 4-byte little-endian source id follows when the
				// timecode is absolute or the source changed.
				int headerSize = 0;
				workBuffer[0] = (byte)(0xFF & chunkId);
				// Timecodes of 0xFFFFFF ms or more are sent as the 0xFFFFFF marker, followed by a
				// 4-byte extended timecode after the header; 16777216 ms takes this path.
				if (timecode >= 0xFFFFFFL)
				{
					workBuffer[1] = (byte)0xFF;
					workBuffer[2] = (byte)0xFF;
					workBuffer[3] = (byte)0xFF;
					extendedTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte)(0xFFL & timecode >> 16);
					workBuffer[2] = (byte)(0xFFL & timecode >> 8);
					workBuffer[3] = (byte)(0xFFL & timecode);
				}
				workBuffer[4] = (byte)(0xFF & packetSize >> 16);
				workBuffer[5] = (byte)(0xFF & packetSize >> 8);
				workBuffer[6] = (byte)(0xFF & packetSize);
				workBuffer[7] = (byte)packetType;
				headerSize += 8;
				chunk.setSize(packetSize);
				chunk.setType(packetType);
				chunk.setTimecode(timecode);
				
				if (absTimecode || chunk.getSrc() != src)
				{
					workBuffer[8] = (byte)(0xFF & src);
					workBuffer[9] = (byte)(0xFF & src >> 8);
					workBuffer[10] = (byte)(0xFF & src >> 16);
					workBuffer[11] = (byte)(0xFF & src >> 24);
					headerSize += 4;
					chunk.setSrc(src);
				}
				
				if (chunkId >= 64)
				{
					int extChunkId = chunkId - 64;
					int basicHeaderSize = extChunkId > 255 ? 3 : 2;
					byte[] basicHeader = new byte[basicHeaderSize];
					if (headerSize < 12)
						basicHeader[0] = (byte)(64 + (basicHeaderSize - 2));
					basicHeader[1] = (byte)(0xFF & extChunkId);
					if (basicHeaderSize == 3)
						basicHeader[2] = (byte)(0xFF & extChunkId >> 8);
					outputStream.write(basicHeader, 0, basicHeaderSize);
					outputStream.write(workBuffer, 1, headerSize - 1);
					totalSize += headerSize + 1;
				}
				else
				{
					// Eight-byte headers are marked by 0x40 in the first byte; twelve-byte headers
					// leave it unset.
					if (headerSize < 12)
						workBuffer[0] |= 0x40;
					outputStream.write(workBuffer, 0, headerSize);
					totalSize += headerSize;
				}
				
				if (extendedTimecode)
				{
					workBuffer[0] = (byte)(0xFFL & timecode >> 24);
					workBuffer[1] = (byte)(0xFFL & timecode >> 16);
					workBuffer[2] = (byte)(0xFFL & timecode >> 8);
					workBuffer[3] = (byte)(0xFFL & timecode);
					outputStream.write(workBuffer, 0, 4);
					totalSize += 4;
				}
				
				boolean firstWrite = true;
				// The body is cut into chunkSize pieces. Each piece after the first is preceded by
				// a one-byte continuation header (chunk id | 0xC0) and by the extended timecode if
				// one is used. With chunkSize 128, 300 bytes go out as 128, 128 and 44.
				if (packetSize > 0)
				{
					int written = 0;
					int bufferPos = payloadOffset;
					do
					{
						// continuation chunk header
						if (written > 0)
						{
							if (chunkId >= 64)
							{
								int extChunkId = chunkId - 64;
								int basicHeaderSize = extChunkId > 255 ? 3 : 2;
								workBuffer[0] = (byte)(192 + (basicHeaderSize - 2));
								workBuffer[1] = (byte)(0xFF & extChunkId);
								if (basicHeaderSize == 3)
									workBuffer[2] = (byte)(0xFF & extChunkId >> 8);
								outputStream.write(workBuffer, 0, basicHeaderSize);
								totalSize += basicHeaderSize;
							}
							else
							{
								workBuffer[0] = (byte)(0xFF & chunkId | 0xC0);
								outputStream.write(workBuffer, 0, 1);
								totalSize++;
							}
							
							if (extendedTimecode)
							{
								workBuffer[0] = (byte)(0xFFL & timecode >> 24);
								workBuffer[1] = (byte)(0xFFL & timecode >> 16);
								workBuffer[2] = (byte)(0xFFL & timecode >> 8);
								workBuffer[3] = (byte)(0xFFL & timecode);
								outputStream.write(workBuffer, 0, 4);
								totalSize += 4;
							}
						}
						
						int writeSize = chunkSize;
						if (writeSize > packetSize - written)
							writeSize = packetSize - written;
						
						try
						{
							if (extraSize > 0 && firstWrite)
							{
								workBuffer[0] = getFirstByte(cursor);
								workBuffer[1] = 1;
								if (extraSize >= 5 && cursor.getCurrentType() == 9)
								{
									int cttsMillis = (int)(cursor.getCTTSMillis() + cttsOffset);
									workBuffer[2] = (byte)((cttsMillis >> 16) & 0xFF);
									workBuffer[3] = (byte)((cttsMillis >> 8) & 0xFF);
									workBuffer[4] = (byte)(cttsMillis & 0xFF);
								}
								outputStream.write(workBuffer, 0, extraSize);
							}
							
							if (payloadBuffer != null)
							{
								int payloadWrite = firstWrite ? writeSize - extraSize : writeSize;
								outputStream.write(payloadBuffer, bufferPos, payloadWrite);
								bufferPos += payloadWrite;
							}
							firstWrite = false;
						}
						catch(Exception e)
						{
							long currentTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || currentTime - reportDirectOutputError > 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.startsWith(222 / 38, "")+getContextStr()+Base64.startsWith(-27 - -4, ""), e);
								reportDirectOutputError = currentTime;
							}
						}
						
						totalSize += writeSize;
						written += writeSize;
					} while (written != packetSize);
				}
			}
		}
		catch(Exception e)
		{
			long currentTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || currentTime - reportDirectOutputError > 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", 58 + 45)+getContextStr()+JSON.endsWith("", 31 - 4), e);
				reportDirectOutputError = currentTime;
			}
		}
		
		return totalSize;
	}

	/**
	 * Same framing as directOutput for an in-memory body: the size comes from headerValues[1], no
	 * prefix is added, and the data is written from offset 0 onward.
	 */
	protected int directOutputBuf(int[] headerValues, boolean forceAbsTimecode, int src, OutputStream outputStream, AMFObj chunk, byte[] workBuffer, int chunkSize, byte[] data)
	{
		int totalSize = 0;
		
		try
		{
			long timecode = headerValues[2] & 0xFFFFFFFFL;
			int packetSize = headerValues[1];
			int packetType = headerValues[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
			int chunkId = chunk.getId();
			boolean isNew = chunk.isNew();
			boolean absTimecode = isNew | forceAbsTimecode;
			boolean extendedTimecode = false;
			chunk.setNew(false);
			
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
				WOWZHeader header = new WOWZHeader();
				header.cid = chunkId;
				header.timecode = timecode;
				header.isTimecodeAbs = absTimecode;
				header.size = packetSize;
				header.type = packetType;
				header.src = src;
				header.updateFlags();
				chunk.setSize(packetSize);
				chunk.setType(packetType);
				chunk.setTimecode(timecode);
				chunk.setLastSentAbsTimecode(isNew);
				chunk.setSrc(src);
				totalSize += wowzSession.sendStart(outputStream);
				totalSize += wowzSession.writeHeader(outputStream, header);
				if (packetSize > 0)
				{
					outputStream.write(data, 0, packetSize);
					totalSize += packetSize;
				}
				totalSize += wowzSession.sendStop(outputStream);
			}
			else
			{
				int headerSize = 0;
				workBuffer[0] = (byte)(0xFF & chunkId);
				if (timecode >= 0xFFFFFFL)
				{
					workBuffer[1] = (byte)0xFF;
					workBuffer[2] = (byte)0xFF;
					workBuffer[3] = (byte)0xFF;
					extendedTimecode = true;
				}
				else
				{
					workBuffer[1] = (byte)(0xFFL & timecode >> 16);
					workBuffer[2] = (byte)(0xFFL & timecode >> 8);
					workBuffer[3] = (byte)(0xFFL & timecode);
				}
				workBuffer[4] = (byte)(0xFF & packetSize >> 16);
				workBuffer[5] = (byte)(0xFF & packetSize >> 8);
				workBuffer[6] = (byte)(0xFF & packetSize);
				workBuffer[7] = (byte)packetType;
				headerSize += 8;
				chunk.setSize(packetSize);
				chunk.setType(packetType);
				chunk.setTimecode(timecode);
				
				if (absTimecode || chunk.getSrc() != src)
				{
					workBuffer[8] = (byte)(0xFF & src);
					workBuffer[9] = (byte)(0xFF & src >> 8);
					workBuffer[10] = (byte)(0xFF & src >> 16);
					workBuffer[11] = (byte)(0xFF & src >> 24);
					headerSize += 4;
					chunk.setSrc(src);
				}
				
				if (chunkId >= 64)
				{
					int extChunkId = chunkId - 64;
					int basicHeaderSize = extChunkId > 255 ? 3 : 2;
					byte[] basicHeader = new byte[basicHeaderSize];
					if (headerSize < 12)
						basicHeader[0] = (byte)(64 + (basicHeaderSize - 2));
					basicHeader[1] = (byte)(0xFF & extChunkId);
					if (basicHeaderSize == 3)
						basicHeader[2] = (byte)(0xFF & extChunkId >> 8);
					outputStream.write(basicHeader, 0, basicHeaderSize);
					outputStream.write(workBuffer, 1, headerSize - 1);
					totalSize += headerSize + 1;
				}
				else
				{
					if (headerSize < 12)
						workBuffer[0] |= 0x40;
					outputStream.write(workBuffer, 0, headerSize);
					totalSize += headerSize;
				}
				
				if (extendedTimecode)
				{
					workBuffer[0] = (byte)(0xFFL & timecode >> 24);
					workBuffer[1] = (byte)(0xFFL & timecode >> 16);
					workBuffer[2] = (byte)(0xFFL & timecode >> 8);
					workBuffer[3] = (byte)(0xFFL & timecode);
					outputStream.write(workBuffer, 0, 4);
					totalSize += 4;
				}
				
				if (packetSize > 0)
				{
					int written = 0;
					do
					{
						// continuation chunk header
						if (written > 0)
						{
							if (chunkId >= 64)
							{
								int extChunkId = chunkId - 64;
								int basicHeaderSize = extChunkId > 255 ? 3 : 2;
								workBuffer[0] = (byte)(192 + (basicHeaderSize - 2));
								workBuffer[1] = (byte)(0xFF & extChunkId);
								if (basicHeaderSize == 3)
									workBuffer[2] = (byte)(0xFF & extChunkId >> 8);
								outputStream.write(workBuffer, 0, basicHeaderSize);
								totalSize += basicHeaderSize;
							}
							else
							{
								workBuffer[0] = (byte)(0xFF & chunkId | 0xC0);
								outputStream.write(workBuffer, 0, 1);
								totalSize++;
							}
							
							if (extendedTimecode)
							{
								workBuffer[0] = (byte)(0xFFL & timecode >> 24);
								workBuffer[1] = (byte)(0xFFL & timecode >> 16);
								workBuffer[2] = (byte)(0xFFL & timecode >> 8);
								workBuffer[3] = (byte)(0xFFL & timecode);
								outputStream.write(workBuffer, 0, 4);
								totalSize += 4;
							}
						}
						
						int writeSize = chunkSize;
						if (writeSize > packetSize - written)
							writeSize = packetSize - written;
						
						try
						{
							outputStream.write(data, written, writeSize);
						}
						catch(Exception e)
						{
							long currentTime = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || currentTime - reportDirectOutputError > 3000)
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.startsWith(282 / 86, "")+getContextStr()+Base64.startsWith(15 - -12, ""), e);
								reportDirectOutputError = currentTime;
							}
						}
						
						totalSize += writeSize;
						written += writeSize;
					} while (written != packetSize);
				}
			}
		}
		catch(Exception e)
		{
			long currentTime = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || currentTime - reportDirectOutputError > 3000)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.startsWith(53 * 15, "")+getContextStr()+JSON.endsWith("", 938 / 179), e);
				reportDirectOutputError = currentTime;
			}
		}
		
		return totalSize;
	}

	/**
	 * Debug walk over all samples with a fresh cursor, leaving playback untouched; needs an open
	 * container. It logs each sample whose size is not positive or is at least packetSize, then
	 * logs a count one less than the sample total (three samples log 2).
	 */
	public void debugPackets(int packetSize) {
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);

		H264Cursor ayr = new H264Cursor(videoTrack,audioTrack,dataTrack,1);
		
		int lastSize = 0;
		
		int pCount = 0;
		while (true) {
			lastSize = (int)ayr.getSize();
			ayr.getTimeMillis();
			
			if (lastSize <= 0 || lastSize >= packetSize)
				logger.info(Base64.startsWith(21 * 11, "")+lastSize+""+packetSize);

			ayr.moveNextSample();
			
			if (ayr.isAtEnd())
				break;
			
			pCount++;
		}
		
		logger.info(Base64.startsWith(667 / 140, "")+pCount);
	}

	/**
	 * Builds the next read-ahead request. It positions the read-ahead cursor at the end of ra (or
	 * at the playback cursor when ra is null) and collects packet locations until the byte budget
	 * is passed. It stores the end position for the following request and hands the request to the
	 * vhost's IO scheduler. Returns null when the read-ahead cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest ra) 
	{
		H264ReadAheadRequest nextRA = null;
		
		QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrack = container.getMoovAtom().getDataTrack(trackIndexData);
		
		// The read-ahead cursor is made once. With a caption provider it is a caption cursor, and
		// it becomes the data converter for new requests.
		if (cursorReadAhead == null) {
			if (captionProvider == null)
				cursorReadAhead = new H264Cursor(videoTrack,audioTrack,dataTrack);
			else
			{
				cursorReadAhead = new H264CursorCaptionProvider(captionProvider,captionLanguage,videoTrack,audioTrack);
				dataDataToAMFHandler = (IQTDataDataToAMF)cursorReadAhead;
			}
		}
		
		if (ra != null)
			cursorReadAhead.setCurrentPosition(ra.getCursorPosition());
		else
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
			
		if (!cursorReadAhead.isAtEnd()) 
		{
			// A cached request is cleared and reused, keeping the data track and converter it was
			// first given.
			if (readAheadCache.size() > 0)
			{
				nextRA = readAheadCache.remove(0);
				nextRA.clear();
			}
			else
			{
				nextRA = new H264ReadAheadRequest();
				nextRA.setDataTrack(dataTrack);
				nextRA.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			
			nextRA.setFileStream(videoFileStream);
			nextRA.setReadAheadTrigger(readAheadTrigger);
			
			long totalSize = 0;
			// At least one packet is added. With a 65536 budget and 30000-byte samples, three
			// packets (90000 bytes) go in before the total passes the budget.
			do {
				long packetSize = cursorReadAhead.getSize();
				int packetType = cursorReadAhead.getCurrentType();
				long packetOffset = cursorReadAhead.getFileLoc();
				long sampleNum = cursorReadAhead.getSample();
				long packetSampleDesc = cursorReadAhead.getSampleDesc();
				nextRA.addPacket(packetType, sampleNum, packetOffset, packetSize, packetSampleDesc);
			
				totalSize += packetSize;
				cursorReadAhead.moveNextSample();
			} while(totalSize <= readAheadSize && !cursorReadAhead.isAtEnd());
		
			if (nextRA != null) {
				nextRA.setCursorPosition(cursorReadAhead.getCurrentPosition());
				
				// The request is queued only when stream, stream map, vhost and scheduler all
				// exist; otherwise it is returned unqueued.
				trigger:
				if (stream != null)
				{
					MediaStreamMap streamMap = stream.getStreams(); 
					if (streamMap == null)
						break trigger;
					
					IVHost vhost = streamMap.getVHost();
					if (vhost == null)
						break trigger;
					
					IOScheduler IOThreadPool = vhost.getIOScheduler();
					if (IOThreadPool == null)
						break trigger;
						
					IOThreadPool.executeRaw(nextRA);
				}
			}
		}
		
		return nextRA;
	}

	/**
	 * Finds the payload for one sample. It looks first in the current request, then in the
	 * prefetched next one (promoted to current), then in a fresh request started at the playback
	 * cursor. Each lookup waits for its request to finish, and requests that miss are dropped or
	 * cached. Returns null when even the fresh request lacks the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sampleNum) 
	{
		H264ReadAheadPacket ray = null;
		
		synchronized(readAheadLock)
		{	
			lookup:
			{
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					ray = currReadAhead.getReadAheadPacket(packetType, sampleNum);
					
					if (ray != null)
						break lookup;				

					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					
					currReadAhead = null;
				}
				
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					ray = currReadAhead.getReadAheadPacket(packetType, sampleNum);
					
					if (ray != null) 
						break lookup;

					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					
					currReadAhead = null;
				}
				
				currReadAhead = tiggerNextReadAhead(null);
				
				if (currReadAhead != null) {
					currReadAhead.waitForComplete();
					ray = currReadAhead.getReadAheadPacket(packetType, sampleNum);
					
					if (ray == null)
					{					
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						
						currReadAhead = null;
					}
				}
			}
			
			// A hit past the trigger starts prefetching from the end of the current request, so
			// that reading overlaps with serving this one.
			if (ray != null && nextReadAhead == null && ray.isAfterTrigger) {
				nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}
		}
			
		return ray;
	}

	/**
	 * Variant that builds AMFPacket objects into chunkList instead of writing bytes. Each packet
	 * carries its absolute timecode, and config packets precede frames when the description
	 * changes. The same burst and maxTC stop rules apply, with pktCount counting packets added.
	 * Stops when cursor is null.
	 */
	public int writePackets(List<AMFPacket> chunkList, PlaylistCursor sampleInfo, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long writeCounters[], FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		
		boolean videoCount = false;
		int pktCount = 0; 
		
		long maxTC = writeControl.getMaxTC();
		
		videoFileStream.setDirecton(1);
		
		while (true)
		{
			synchronized(lock)
			{
				if (sampleInfo.isBreakLoop() || cursor == null)
					break;
			
				if (cursor.isAtEnd())
				{
					writeResults.setHitEnd(true);
					break;
				}
				
				chunkHeaderValues[2] = (int)cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				
				long sampleNum = cursor.getSample();
				long sampleDesc = getSampleDesc(cursor, sampleNum, chunkHeaderValues[0]);
				
				long packetTimestampLong = chunkHeaderValues[2] & 0xFFFFFFFFL;
				
				if (maxTC > 0)
				{
					if (packetTimestampLong >= maxTC)
						break;
				}
				
				switch(chunkHeaderValues[0])
				{
					case 8: // audio
					{
						if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
							break;

						sampleInfo.setLastAudioTC(packetTimestampLong);
						sampleInfo.incAudioPacketCount();
						
						// Audio config is built only for codec 10; other codecs carry none here.
						if (audioCodec == 10 && sampleDesc != sampleInfo.getAudioSampleDesc())
						{
							byte[] configData = getAudioCodecConfig(sampleDesc);
							if (!sampleInfo.compareAndSetAudioCodecConfig(configData))
							{
								AMFPacket configPacket = buildAudioConfigPacket(chunkHeaderValues[2], configData);
								if (configPacket != null)
								{
									configPacket.setAbsTimecode(packetTimestampLong);
									chunkList.add(configPacket);
									pktCount++;
									totalSize += configPacket.getSize();
									writeCounters[0] += configPacket.getSize();
									writeCounters[1] += 1;
									sampleInfo.setAudioSampleDesc(sampleDesc);
								}
							}
						}
						
						AMFPacket chunk = getFramePacket(chunkHeaderValues, sampleNum);
						if (chunk != null)
						{
							chunk.setAbsTimecode(packetTimestampLong);
							chunkList.add(chunk);
							pktCount++;
							totalSize += chunk.getSize();
							writeResults.incAudioPackets();
							videoCount = false;
							writeCounters[0] += chunk.getSize();
							writeCounters[1] += 1;
						}
						break;
					}
						
					case 9: // video
					{
						if (!stream.isReceiveVideo())
							break;
						
						if (sampleInfo.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							sampleInfo.setWaitForKeyFrame(false);
						}
						
						boolean testVideoFrame = writeControl.testVideoFrame(chunkHeaderValues[3]);
						if (testVideoFrame)
						{
							if (sampleDesc != sampleInfo.getVideoSampleDesc())
							{
								byte[] configData = getVideoCodecConfig(sampleDesc);
								if (!sampleInfo.compareAndSetVideoCodecConfig(configData))
								{
									AMFPacket configPacket = buildVideoConfigPacket(chunkHeaderValues[2], configData);
									if (configPacket != null)
									{
										configPacket.setAbsTimecode(packetTimestampLong);
										chunkList.add(configPacket);
										pktCount++;
										totalSize += configPacket.getSize();
										writeResults.incVideoPackets();
										writeCounters[2] += configPacket.getSize();
										writeCounters[3] += 1;
										sampleInfo.setVideoSampleDesc(sampleDesc);
									}
								}
							}
							
							sampleInfo.setLastVideoTC(packetTimestampLong);
							sampleInfo.incVideoPacketCount();
							
							AMFPacket chunk = getFramePacket(chunkHeaderValues, sampleNum);
							if (chunk != null)
							{
								chunk.setAbsTimecode(packetTimestampLong);
								chunkList.add(chunk);
								pktCount++;
								totalSize += chunk.getSize();
								writeResults.incVideoPackets();
								writeCounters[2] += chunk.getSize();
								writeCounters[3] += 1;
								videoCount = true;
							}
							break;
						}
						
						// Frames rejected by testVideoFrame only update the drop counters.
						writeCounters[6] += chunkHeaderValues[1];
						writeCounters[7] += 1;
						break;
					}
					
					case 15:
					case 18: // data
					{
						if (onMetadataSample >= 0 && sampleNum == onMetadataSample)
							break;
						
						sampleInfo.incDataPacketCount();
						
						AMFPacket chunk = getFramePacket(chunkHeaderValues, sampleNum);
						if (chunk != null)
						{
							chunk.setAbsTimecode(packetTimestampLong);
							chunkList.add(chunk);
							pktCount++;
							totalSize += chunk.getSize();
							writeResults.incDataPackets();
							videoCount = false;
							writeCounters[4] += chunk.getSize();
							writeCounters[5] += 1;
						}
						break;
					}
					
					default:
						break;
				}
				
				writeResults.setLastTC(packetTimestampLong);
				
				cursor.moveNextSample();
				
				if (maxTC == 0)
				{
					if (videoCount || pktCount > 20)
						break;
				}
				else if (packetTimestampLong >= maxTC)
					break;
			}
		}

		writeResults.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Video config packet: five prefix bytes (the key-frame codec byte and four zeros), then the
	 * config copied at offset 5. A null config gives null.
	 */
	protected AMFPacket buildVideoConfigPacket(int timestamp, byte[] videoCodecConfigData)
	{
		AMFPacket videoPacket = null;
		
		if (videoCodecConfigData != null)
		{
			videoPacket = new AMFPacket(9, 0, 5 + videoCodecConfigData.length);

			byte tdata[] = videoPacket.getData();
			int tdataLen = 0;
	
			tdata[tdataLen++] = (byte)(0x10 | videoCodec);
			tdata[tdataLen++] = 0;
			tdata[tdataLen++] = 0;
			tdata[tdataLen++] = 0;
			tdata[tdataLen++] = 0;
			
			videoPacket.addDataEx(videoCodecConfigData, 0, 5, videoCodecConfigData.length);
		}
		
		return videoPacket;
	}
	
	/**
	 * Audio config packet: 0xAF, 0, then the config at offset 2. A null config gives null.
	 */
	protected AMFPacket buildAudioConfigPacket(int timestamp, byte[] audioCodecConfigData)
	{
		AMFPacket audioPacket = null;
		
		if (audioCodecConfigData != null)
		{
			audioPacket = new AMFPacket(8, 0, 2 + audioCodecConfigData.length);

			byte tdata[] = audioPacket.getData();
			int tdataLen = 0;
	
			tdata[tdataLen++] = (byte)0xAF;
			tdata[tdataLen++] = 0;
			
			audioPacket.addDataEx(audioCodecConfigData, 0, 2, audioCodecConfigData.length);
		}

		return audioPacket;
	}
	
	/**
	 * Builds a frame packet from the read-ahead payload with the same prefix rules as
	 * directOutput: five bytes for video, audioExtraSize for audio, none for data. The first byte
	 * comes from chunkHeaderValues[3] and the composition offset from the playback cursor, so this
	 * must run before the cursor moves. Returns null when no payload was found or on error.
	 */
	protected AMFPacket getFramePacket(int headerValue[], long sample)
	{
		AMFPacket chunk = null;
		
		try
		{
			int chunkLength = 0;
			int packetType = headerValue[0];
			H264ReadAheadPacket ra = getReadAheadPacket(packetType, sample);
			
			if (ra != null)
				chunkLength = (int)ra.getSize();

			if (chunkLength > 0)
			{
				int extraOffset = 5;
				
				if (packetType == 8)
					extraOffset = audioExtraSize;
				else if (packetType == 18 || packetType == 15)
					extraOffset = 0;
				
				chunk = new AMFPacket(headerValue[0], 0, chunkLength+extraOffset);
				byte[] chunkData = chunk.getData();
				
				chunkData[0] = (byte)chunkHeaderValues[3];
				if (extraOffset > 1)
					chunkData[1] = 0x1;
				
				if (extraOffset == 5)
				{
					int cttsMillis = cursor.getCTTSMillis();
					chunkData[2] = (byte)((cttsMillis >> 16) & 0xFF);
					chunkData[3] = (byte)((cttsMillis >> 8) & 0xFF);
					chunkData[4] = (byte)( cttsMillis  & 0xFF);
				}
				
				byte[] bufData = null;
				int boffset = 0;
				
				if (ra != null)
				{
					bufData = ra.getBuffer();
					boffset = ra.boffset;
				}
				
				chunk.addDataEx(bufData, boffset, extraOffset, chunkLength);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.endsWith("", -22 - -60)+getContextStr()+Base64.startsWith(37 - -17, ""), e);
		}
		
		return chunk;
	}
	
	public int getTrackIndexVideo()
	{
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio()
	{
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts fall back to 0 while closed.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getVideoTrackCount();
		return trackCount;
	}

	public int getTrackCountAudio()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getAudioTrackCount();
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		if (container != null)
			trackCount = container.getMoovAtom().getDataTrackCount();
		return trackCount;
	}

	/**
	 * Languages fall back to an empty string while closed.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getAudioTrackLanguage(trackIndex);
		return language;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String language = "";
		if (container != null)
			language = container.getMoovAtom().getDataTrackLanguage(trackIndex);
		return language;
	}

	/**
	 * Track ids and sizes are looked up by minf type and index; -1 when closed or when the track
	 * is missing.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	/**
	 * Track atoms by minf type; null when closed or when the track is missing.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		if (container != null)
		{
			trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		return trak;
	}
	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		return trackId;
	}

	public long getTrackVideoWidth(int trackIndex)
	{
		long trackWidth = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackWidth = trak.getTkhdAtom().getTrackWidth();
		}
		return trackWidth;
	}

	public long getTrackVideoHeight(int trackIndex)
	{
		long trackHeight = -1;
		if (container != null)
		{
			QTAtomtrak trak = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackHeight = trak.getTkhdAtom().getTrackHeight();
		}
		return trackHeight;
	}
	
	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns one data sample into a serialized AMF list, only for data tracks of type 2. The list
	 * holds a name, then an object with an empty string field, the track index, the language and,
	 * when present, the text. Other tracks give null.
	 */
	@Override
	public byte[] dataDataToAMF(long timestamp, QTAtomtrak ddTrak, byte[] data, int offset, int size) 
	{
		byte[] dataBytes = null;
		
		AMFDataList amfPacket = null;
		QTAtomstbl stbl = ddTrak == null ? null : ddTrak.getMdiaAtom().getMinfAtom().getStblAtom();		
		if (stbl != null && stbl.getDataTrackType() == 2)
		{
			amfPacket = new AMFDataList();
			AMFDataObj pkgData = new AMFDataObj();
			amfPacket.add(new AMFDataItem(Base64.startsWith(49 * 41, "")));
			amfPacket.add(pkgData);

			String trackLanguage = ddTrak.getLanguageStr();
			pkgData.put(Base64.startsWith(10 - 7, ""), new AMFDataItem(""));
			pkgData.put(Base64.startsWith(-64 - 2, ""), new AMFDataItem(ddTrak.getTrackIndex()));
			pkgData.put(Base64.startsWith(5 * 59, ""), new AMFDataItem(trackLanguage));

			int runningOffset = 0;
			if (size >= 2)
			{
				// 16-bit text length prefix
				int len = BufferUtils.byteArrayToInt(data, offset, 2);
				runningOffset += 2;
				// The length only gates decoding: it must be positive and fit in what follows, and
				// then all bytes after the prefix are decoded. With size 7, a length of 3 still
				// decodes all five bytes, and a length of 10 adds no text. A decoding failure
				// stores an empty string.
				if (len > 0 && len <= size - runningOffset)
				{
					String kvpText = "";
					try
					{
						kvpText = new String(data, offset + runningOffset, size - runningOffset, trackDataCharSet);
					}
					catch(Exception e){}
					pkgData.put(JSON.endsWith("", 27 - 61), new AMFDataItem(kvpText));
				}
			}
		}
		
		if (amfPacket != null)
			dataBytes = amfPacket.serialize(0);
		
		return dataBytes;
	}

	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * These DRM lookups read through metaFileStream, which open may have set to null; container
	 * must be set.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo trackInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(trackIndex);
			if (trak != null)
				trackInfo = trak.getPlayReadySampleInfo(metaFileStream, 0);
		}
		
		return trackInfo;
	}
	
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo trackInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak trak = moov.getVideoTrack(trackIndex);
			if (trak != null)
				trackInfo = trak.getPlayReadySampleInfo(metaFileStream, 0);
		}
		
		return trackInfo;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo prResults = null;
		
		if (container.getMoovAtom() != null)
			prResults = container.getMoovAtom().getPlayReadyInfo();
		
		return prResults;
	}

	/**
	 * Reads the caption language and filename from the query map. Languages are lowercased and
	 * parsed into ids, and a parse failure leaves the request without languages. Empty values are
	 * ignored.
	 */
	private final TimedTextRequest buildCaptionRequest(Map<String, String> QueryMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		String param = QueryMap.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(param))
		{
			String languages = param.toLowerCase();
			try
			{
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languages);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languages);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch(Exception e)
			{
			}
		}
		
		String filename = QueryMap.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filename);
		}
		
		return timedTextRequest;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}
	
}
