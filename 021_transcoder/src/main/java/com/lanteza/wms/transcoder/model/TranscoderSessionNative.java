/*
 * Loads the transcoder's native libraries once, when the class is first initialized, and then
 * offers a flat set of instance methods that forward codec calls to TranscoderNativeLibrary. The
 * static initializer gets the library directory from Bootstrap and loads every library named in a
 * list file there. It then scans that directory for further matching files and loads the libraries
 * they name, and finally calls nativeInitialize on a throwaway instance. Loading failures are
 * logged rather than thrown. The wrapper methods hold no state: every instance, decoder, encoder
 * or adapter id arrives as an argument and goes straight to the library.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

import transcodernative.TranscoderNativeLibrary;

/**
 * Holds no instance fields, so any number of instances can share the libraries loaded once by the
 * static block; each method is a one-line delegation whose long result is returned unchanged.
 */
public class TranscoderSessionNative
{	
	/**
	 * Fixed per-codec sample buffer lengths; G711 is written as 1024*2, which gives 2048, the same
	 * as MP3, Speex and AC3, while AAC stays at half that.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 1024*2;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	/**
	 * Each decode result flag is a distinct power of two, so several can be ORed into one status
	 * and tested one at a time with a bitwise AND; for example 0x1 | 0x20 gives 0x21, and 0x21 &
	 * DECODERESULT_SEQHEADER is non-zero.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x1; //The whole frame has been decoded
	public static final long DECODERESULT_FRAMEREADY = 0x2; //Some complete frame has been decoded
	public static final long DECODERESULT_FRAMEVALID = 0x4; //New frame started
	public static final long DECODERESULT_FRAMESKIP = 0x8;   //If set then frame will be skipped
	public static final long DECODERESULT_FRAMEERROR = 0x10;  //Packet is corrupted
	public static final long DECODERESULT_SEQHEADER = 0x20; //Header packet (or keyframe)
	public static final long DECODERESULT_ERROR = 0x40; //Some decoder error detected

	/**
	 * The H264 type codes run without gaps from 0 to 26.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	/**
	 * At 27, this is one above the highest code in the consecutive run, so it can act as an
	 * exclusive upper bound when checking a code against that run.
	 */
	public static final long H264_LAST_H264_TYPE = 27;
	/**
	 * Sits well outside the 0..27 run, so a range check against H264_LAST_H264_TYPE does not cover
	 * it.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;
			
	/**
	 * Cleared the first time the static block runs, so the loading work inside is done at most
	 * once even if the block is entered again.
	 */
	private static boolean loadPending = true;
	/**
	 * Monitor that serializes the check and clearing of loadPending, so two threads cannot both
	 * see it as true.
	 */
	private static Object loadLock = new Object();
	
	static
	{
		synchronized(loadLock)
		{
			if (loadPending)
			{
				// Cleared before any loading starts, so a failure part-way through still leaves
				// loading marked as done; it is not retried.
				loadPending = false;
				// Every library path built below, from the list file, the directory scan or
				// relative list entries, is rooted at this directory.
				String libPath = Bootstrap.getNativeLibPath();

				try
				{
					// load libraries listed in the list file, then those listed in matching files of the directory
					{
						// The list file is expected directly inside libPath; its name is appended
						// to the directory path, not resolved elsewhere.
						File nativeLibsFile = new File(libPath + "" + JSON.endsWith("", 11 - 55));
						// A missing list file gives only a warning; the directory scan below still
						// runs.
						if (!nativeLibsFile.exists())
						{
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.startsWith(-39 - 18, "")+libPath);
						}
						else
						{
							loadLibrariesFromFile(libPath, nativeLibsFile);
						}
					}
					{
						// Second pass: independent of the list file, any other qualifying file in
						// the same directory is read as a further library list.
						File dirFile = new File(libPath);
						if (dirFile.exists())
						{
							// The filter decides which directory entries count as library list
							// files; directories that still pass it are skipped inside the loop.
							for(File file : dirFile.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									// Lower-casing with the fixed English locale makes the name
									// test case-insensitive and independent of the JVM default
									// locale, where a locale-specific case rule could otherwise
									// change letters such as i.
									String nameLC = name.toLowerCase(Locale.ENGLISH);
									// Accepts names with the expected ending but rejects one exact
									// name, so that file is not picked up by the directory scan.
									return nameLC.endsWith(Base64.startsWith(265 / 40, "")) && !nameLC.equals(JSON.endsWith("", 1220 / 243)); 
								}}))
							{
								// Only regular files are read; a subdirectory whose name passes
								// the filter is ignored.
								if (!file.isDirectory())
									loadLibrariesFromFile(libPath, file);
							}
						}
					}
				}
				catch(Exception e)
				{
					// Catches failures from the two passes above; the exception itself is not
					// logged, only the library directory.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.startsWith(374 / 74, "")+libPath);
				}
				
				// Runs after both loading passes, even when they failed, so the native setup is
				// attempted whatever was loaded; the instance is used only for this call and then
				// dropped.
				TranscoderSessionNative nativeImpl = new TranscoderSessionNative();
				nativeImpl.nativeInitialize();
			}
		}
	}

	/**
	 * Reads a library list one line at a time and loads each named library with System.load. A
	 * line is trimmed, then skipped if it is empty or matches the skip-prefix test. Lines that
	 * pass the path-prefix test are used as they are; all others are joined onto libPath. Each
	 * library is checked and loaded on its own, so one missing or broken entry only logs a warning
	 * and the rest of the list is still processed.
	 */
	private static void loadLibrariesFromFile(String libPath, File nativeLibsFile)
	{
		// Logs which list file is being read before any of its entries are tried.
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.startsWith(28 - 10, "")+nativeLibsFile.getAbsolutePath());
		// Declared outside the try so the close step after the catch can reach it; it stays null
		// if opening the file fails.
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(nativeLibsFile));
			String line;
			while((line = br.readLine()) != null)
			{
				// Trimming first means surrounding spaces and tabs do not affect the skip test,
				// the path test or the final path.
				line = line.trim();
				// Only blank lines are certain to be skipped on length alone; the prefix test is
				// checked before it.
				if (line.startsWith("") || line.length() == 0)
					continue;
				String libFullPath = null;
				// Decides whether the entry is taken as a full path on its own or treated as a
				// name relative to the library directory.
				if (line.startsWith(""))
					libFullPath = line;
				else
					libFullPath = libPath + "" + line;
				
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.startsWith(-2 - 27, "")+libFullPath);
				
				// Checking existence first lets a missing library be reported with a plain warning
				// instead of a load failure.
				File libFullPathFile = new File(libFullPath);
				try
				{
					if (!libFullPathFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", 23 * 15)+libFullPath);
						// Moves on to the next list line; the rest of the list is still read.
						continue;
					}
					// System.load needs a path the JVM can resolve to a file; a library that
					// cannot be linked fails with an Error such as UnsatisfiedLinkError, not an
					// Exception.
					System.load(libFullPath);
				}
				catch(Throwable t)
				{
					// The warning repeats the directory and the trimmed list line and attaches the
					// cause.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.startsWith(36 - -19, "")+libPath +""+line, t);
				}
			}
		}
		catch(Throwable t)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 98 + 82), t);
		}
		// The close runs after the catch instead of in a finally block; because both catches above
		// swallow their errors, control still reaches it on failure.
		try
		{
			// br is null when the reader could not be created, so there is nothing to close.
			if (br != null)
			{
				br.close();
				// Clearing the reference after closing keeps the null check above meaningful if
				// this code is ever run twice.
				br = null;
			}
		}
		catch(Exception e)
		{
			// A failure to close is logged and not rethrown, so loading continues with the next
			// list file.
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", -49 - 54), e);
		}
	}

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	// the methods below were native; they call the stand-in of the native codec library (stubs/transcodernative)
	public long nativeInitialize() { return TranscoderNativeLibrary.nativeInitialize(); }
	
	/**
	 * Returns whatever id or code the library gives back; the other instance-scoped calls below
	 * take such an instanceId as their first argument.
	 */
	public long createInstance() { return TranscoderNativeLibrary.createInstance(); }
	public long destroyInstance(long instanceId) { return TranscoderNativeLibrary.destroyInstance(instanceId); }

	/**
	 * The challenge length is handed over in a TranscoderLongByReference holder, so a value can
	 * come back through it as well as through the return value.
	 */
	public long getLicenseChallenge(long instanceId, TranscoderLongByReference pChallengeLength) { return TranscoderNativeLibrary.getLicenseChallenge(instanceId, pChallengeLength); }
	public long setLicenseResponse(long instanceId, long challengeSessionId) { return TranscoderNativeLibrary.setLicenseResponse(instanceId, challengeSessionId); }
	
	public long setNativeLibPath(long instanceId, String nativeLibPath) { return TranscoderNativeLibrary.setNativeLibPath(instanceId, nativeLibPath); }
	public long initInstance(long instanceId) { return TranscoderNativeLibrary.initInstance(instanceId); }

	/**
	 * Converts one array of input packets in a single call; outputPacketList is the caller's list,
	 * passed by reference so the library can add packets to it.
	 */
	public long vodTranscoderTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings transcoderVODTranscoderSettings, TranscoderPacket[] transcoderPackets, List<TranscoderPacket> outputPacketList) { return TranscoderNativeLibrary.vodTranscoderTranscodeFrames(instanceId, transcoderVODTranscoderSettings, transcoderPackets, outputPacketList); }
	public long vodTranscoderGetCodecConfig(long instanceId,TranscoderNativeVODTranscoderSettings transcoderVODTranscoderSettings, TranscoderPacket transcoderGetCodecConfigPacket) { return TranscoderNativeLibrary.vodTranscoderGetCodecConfig(instanceId, transcoderVODTranscoderSettings, transcoderGetCodecConfigPacket); }
	public long vodEncoderRun(long nxcodeAdapterId) { return TranscoderNativeLibrary.vodEncoderRun(nxcodeAdapterId); }
		
	/**
	 * Two overloads share this name: this one passes a codec and flags, the next a single type
	 * value.
	 */
	public long videoDecoderCreate(long instanceId, long decoderImpl, long codec, long flags) { return TranscoderNativeLibrary.videoDecoderCreate(instanceId, decoderImpl, codec, flags); }
	public long videoDecoderCreate(long instanceId, long decoderImpl, long type) { return TranscoderNativeLibrary.videoDecoderCreate(instanceId, decoderImpl, type); }
	public long videoDecoderBuffersCreate(long instanceId, long videoDecoderId) { return TranscoderNativeLibrary.videoDecoderBuffersCreate(instanceId, videoDecoderId); }
	public long videoDecoderBufferGetVideoFrame(long instanceId,long videoDecoderId,TranscoderNativeVideoFrame videoFrame) { return TranscoderNativeLibrary.videoDecoderBufferGetVideoFrame(instanceId, videoDecoderId, videoFrame); }
	public long videoDecoderBufferSetOverlayVideoFrame(long instanceId,long videoDecoderId,TranscoderNativeVideoFrame overlayVideoFrame) { return TranscoderNativeLibrary.videoDecoderBufferSetOverlayVideoFrame(instanceId, videoDecoderId, overlayVideoFrame); }
	public long videoDecoderSetGPUID(long instanceId, long gpuId) { return TranscoderNativeLibrary.videoDecoderSetGPUID(instanceId, gpuId); }
	public long videoDecoderApplyParameters(long instanceId) { return TranscoderNativeLibrary.videoDecoderApplyParameters(instanceId); }
	public long videoDecoderSetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.videoDecoderSetParameterValues(instanceId, parameters); }
	public long videoDecoderGetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.videoDecoderGetParameterValues(instanceId, parameters); }
	public long videoDecoderInitialize(long instanceId) { return TranscoderNativeLibrary.videoDecoderInitialize(instanceId); }
	public long videoDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long codecConfigSize, long codecConfigUnits) { return TranscoderNativeLibrary.videoDecoderDecodeCodecConfig(instanceId, codecConfig, codecConfigSize, codecConfigUnits); }
	public long videoDecoderAddFrame(long instanceId,byte[] encodedData,long offset,long length,long timebasePeriod,long frameNumber) { return TranscoderNativeLibrary.videoDecoderAddFrame(instanceId, encodedData, offset, length, timebasePeriod, frameNumber); }
	/**
	 * srcDataPos and frameStatus are holders the library can update; frameStatus is a natural
	 * place for the DECODERESULT bit flags above, tested with a bitwise AND.
	 */
	public long videoDecoderDecode(long instanceId, long videoDecoderId,TranscoderLongByReference srcDataPos,TranscoderLongByReference frameStatus) { return TranscoderNativeLibrary.videoDecoderDecode(instanceId, videoDecoderId, srcDataPos, frameStatus); }
	public long videoDecoderTransferFrame(long instanceId, long videoDecoderId,long bufferIndex) { return TranscoderNativeLibrary.videoDecoderTransferFrame(instanceId, videoDecoderId, bufferIndex); }
	public long videoDecoderTransferFrameSingle(long instanceId, long videoDecoderId,long brightness, long contrast) { return TranscoderNativeLibrary.videoDecoderTransferFrameSingle(instanceId, videoDecoderId, brightness, contrast); }
	public long videoDecoderSetFrameSizeLimits(long instanceId, long width, long height, long maxWidth, long maxHeight) { return TranscoderNativeLibrary.videoDecoderSetFrameSizeLimits(instanceId, width, height, maxWidth, maxHeight); }

	/**
	 * Encoder-side calls are keyed by nxcodeAdapterId, not instanceId; this one links a buffer set
	 * to a decoder id.
	 */
	public long videoEncoderBufferSetsCreate(long nxcodeAdapterId, long videoDecoderId) { return TranscoderNativeLibrary.videoEncoderBufferSetsCreate(nxcodeAdapterId, videoDecoderId); }
	/**
	 * The new buffer's index can come back in the bufferIndex holder; the second overload also
	 * names the encoder it belongs to.
	 */
	public long videoEncoderBufferAdd(long nxcodeAdapterId, long videoEncoderBufferSetId, long width, long height, TranscoderLongByReference bufferIndex) { return TranscoderNativeLibrary.videoEncoderBufferAdd(nxcodeAdapterId, videoEncoderBufferSetId, width, height, bufferIndex); }
	public long videoEncoderBufferAdd(long nxcodeAdapterId, long videoEncoderBufferSetId, long videoEncoderId, long width, long height, TranscoderLongByReference bufferIndex) { return TranscoderNativeLibrary.videoEncoderBufferAdd(nxcodeAdapterId, videoEncoderBufferSetId, videoEncoderId, width, height, bufferIndex); }
	public long videoEncoderBufferGetVideoFrame(long nxcodeAdapterId, long videoEncoderBufferSetId, long bufferIndex, TranscoderNativeVideoFrame videoFrame) { return TranscoderNativeLibrary.videoEncoderBufferGetVideoFrame(nxcodeAdapterId, videoEncoderBufferSetId, bufferIndex, videoFrame); }
	public long videoEncoderBufferSetOverlayVideoFrame(long nxcodeAdapterId, long videoEncoderBufferSetId, long bufferIndex, TranscoderNativeVideoFrame overlayVideoFrame) { return TranscoderNativeLibrary.videoEncoderBufferSetOverlayVideoFrame(nxcodeAdapterId, videoEncoderBufferSetId, bufferIndex, overlayVideoFrame); }
	/**
	 * Crop, source rectangle, padding and destination rectangle are each passed as a long array
	 * straight to the library; no length or value check is made here.
	 */
	public long videoEncoderBufferSetCrop(long nxcodeAdapterId, long encoderBufferIndex, long[] crop) { return TranscoderNativeLibrary.videoEncoderBufferSetCrop(nxcodeAdapterId, encoderBufferIndex, crop); }
	public long videoEncoderBufferSetSourceRect(long nxcodeAdapterId, long encoderBufferIndex, long[] sourceRect) { return TranscoderNativeLibrary.videoEncoderBufferSetSourceRect(nxcodeAdapterId, encoderBufferIndex, sourceRect); }
	public long videoEncoderBufferSetPadding(long nxcodeAdapterId, long encoderBufferIndex, long[] padding) { return TranscoderNativeLibrary.videoEncoderBufferSetPadding(nxcodeAdapterId, encoderBufferIndex, padding); }
	public long videoEncoderBufferSetDestinationRect(long nxcodeAdapterId, long encoderBufferIndex, long[] destinationRect) { return TranscoderNativeLibrary.videoEncoderBufferSetDestinationRect(nxcodeAdapterId, encoderBufferIndex, destinationRect); }
	/**
	 * The index of the added encoder can come back through the videoEncoderIndex holder.
	 */
	public long videoEncoderAdd(long nxcodeAdapterId, long videoEncoderBufferSetId, long type, TranscoderLongByReference videoEncoderIndex) { return TranscoderNativeLibrary.videoEncoderAdd(nxcodeAdapterId, videoEncoderBufferSetId, type, videoEncoderIndex); }
	public long videoEncoderSetDefaults(long nxcodeAdapterId,long videoEncoderId, long width, long height) { return TranscoderNativeLibrary.videoEncoderSetDefaults(nxcodeAdapterId, videoEncoderId, width, height); }
	public long videoEncoderSetBitrate(long nxcodeAdapterId,long videoEncoderId, long bitrate) { return TranscoderNativeLibrary.videoEncoderSetBitrate(nxcodeAdapterId, videoEncoderId, bitrate); }
	public long videoEncoderSetFrameSize(long nxcodeAdapterId,long videoEncoderId, long width, long height) { return TranscoderNativeLibrary.videoEncoderSetFrameSize(nxcodeAdapterId, videoEncoderId, width, height); }
	public long videoEncoderSetKeyFrameFollow(long nxcodeAdapterId,long videoEncoderId, long keyFrameFollow) { return TranscoderNativeLibrary.videoEncoderSetKeyFrameFollow(nxcodeAdapterId, videoEncoderId, keyFrameFollow); }
	/**
	 * Frame rate is the only double in the video encoder setters; the rest are whole numbers.
	 */
	public long videoEncoderSetFrameRate(long nxcodeAdapterId,long videoEncoderId, double frameRate) { return TranscoderNativeLibrary.videoEncoderSetFrameRate(nxcodeAdapterId, videoEncoderId, frameRate); }
	public long videoEncoderSetGPUID(long nxcodeAdapterId, long videoEncoderId, long gpuId) { return TranscoderNativeLibrary.videoEncoderSetGPUID(nxcodeAdapterId, videoEncoderId, gpuId); }
	public long videoEncoderApplyParameters(long nxcodeAdapterId,long videoEncoderId) { return TranscoderNativeLibrary.videoEncoderApplyParameters(nxcodeAdapterId, videoEncoderId); }
	public long videoEncoderGetParameterValues(long nxcodeAdapterId,long videoEncoderId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.videoEncoderGetParameterValues(nxcodeAdapterId, videoEncoderId, parameters); }
	public long videoEncoderSetParameterValues(long nxcodeAdapterId,long videoEncoderId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.videoEncoderSetParameterValues(nxcodeAdapterId, videoEncoderId, parameters); }
	public long videoEncoderInitialize(long nxcodeAdapterId,long videoEncoderId) { return TranscoderNativeLibrary.videoEncoderInitialize(nxcodeAdapterId, videoEncoderId); }
	public long videoEncoderPreprocessFrame(long nxcodeAdapterId, long videoEncoderId, long encoderId, long frameNumber) { return TranscoderNativeLibrary.videoEncoderPreprocessFrame(nxcodeAdapterId, videoEncoderId, encoderId, frameNumber); }
	public long videoEncoderAddFrame(long nxcodeAdapterId, long videoEncoderId, long encoderId, long frameNumber, long flags) { return TranscoderNativeLibrary.videoEncoderAddFrame(nxcodeAdapterId, videoEncoderId, encoderId, frameNumber, flags); }
	/**
	 * Finished frames are collected in the caller's packets list, passed by reference.
	 */
	public long videoEncoderGetEncodedFrames(long nxcodeAdapterId, long videoEncoderId, List<TranscoderPacket> packets) { return TranscoderNativeLibrary.videoEncoderGetEncodedFrames(nxcodeAdapterId, videoEncoderId, packets); }
	
	/**
	 * Two overloads again: with and without the extra FourCC data value.
	 */
	public long audioDecoderCreate(long instanceId, long audioDecoderImpl, long audioFourCC, long audioFourCCData) { return TranscoderNativeLibrary.audioDecoderCreate(instanceId, audioDecoderImpl, audioFourCC, audioFourCCData); }
	public long audioDecoderCreate(long instanceId, long audioDecoderImpl, long audioFourCC) { return TranscoderNativeLibrary.audioDecoderCreate(instanceId, audioDecoderImpl, audioFourCC); }
	public long audioDecoderApplyParameters(long instanceId) { return TranscoderNativeLibrary.audioDecoderApplyParameters(instanceId); }
	public long audioDecoderSetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.audioDecoderSetParameterValues(instanceId, parameters); }
	public long audioDecoderGetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.audioDecoderGetParameterValues(instanceId, parameters); }
	public long audioDecoderInitialize(long instanceId) { return TranscoderNativeLibrary.audioDecoderInitialize(instanceId); }
	public long audioDecoderDecodeCodecConfig(long instanceId,byte[] codecConfig,long frameNumber,long codecConfigSize) { return TranscoderNativeLibrary.audioDecoderDecodeCodecConfig(instanceId, codecConfig, frameNumber, codecConfigSize); }
	public long audioDecoderIsFirstFrameDecoded(long instanceId) { return TranscoderNativeLibrary.audioDecoderIsFirstFrameDecoded(instanceId); }
	public long audioDecoderDecodeFirstFrame(long instanceId,byte[] encodedData,long encodedDataSize,long timestamp) { return TranscoderNativeLibrary.audioDecoderDecodeFirstFrame(instanceId, encodedData, encodedDataSize, timestamp); }
	public long audioDecoderDecodeFrame(long instanceId, byte[] encodedData, long encodedDataSize, long frameNumber, long timestamp, long streamId) { return TranscoderNativeLibrary.audioDecoderDecodeFrame(instanceId, encodedData, encodedDataSize, frameNumber, timestamp, streamId); }
	public long audioDecoderResetDecodedFrameState(long instanceId) { return TranscoderNativeLibrary.audioDecoderResetDecodedFrameState(instanceId); }
	/**
	 * Sample rate and channel count can come back through holders, not as the return value.
	 */
	public long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference audioDecoderSampleRate) { return TranscoderNativeLibrary.audioDecoderGetSampleRate(instanceId, audioDecoderSampleRate); }
	public long audioDecoderGetChannels(long instanceId, TranscoderLongByReference audioDecoderChannels) { return TranscoderNativeLibrary.audioDecoderGetChannels(instanceId, audioDecoderChannels); }
	public long audioDecoderBuffersCreate(long instanceId, long audioDecoderId) { return TranscoderNativeLibrary.audioDecoderBuffersCreate(instanceId, audioDecoderId); }
	/**
	 * bufferNumber and bufferSize are passed unchanged; the sample buffer size constants above are
	 * natural values for bufferSize.
	 */
	public long audioDecoderBuffersAllocate(long instanceId,long audioDecoderId,long bufferNumber,long bufferSize) { return TranscoderNativeLibrary.audioDecoderBuffersAllocate(instanceId, audioDecoderId, bufferNumber, bufferSize); }
	
	/**
	 * The new audio encoder's id can come back through the audioEncoderId holder, keyed to the
	 * given decoder.
	 */
	public long audioEncoderAdd(long nxcodeAdapterId,long audioDecoderId,long type,TranscoderLongByReference audioEncoderId) { return TranscoderNativeLibrary.audioEncoderAdd(nxcodeAdapterId, audioDecoderId, type, audioEncoderId); }
	public long audioEncoderSetSampleRate(long nxcodeAdapterId,long audioEncoderId, long sampleRate) { return TranscoderNativeLibrary.audioEncoderSetSampleRate(nxcodeAdapterId, audioEncoderId, sampleRate); }
	public long audioEncoderSetChannels(long nxcodeAdapterId,long audioEncoderId, long channels) { return TranscoderNativeLibrary.audioEncoderSetChannels(nxcodeAdapterId, audioEncoderId, channels); }
	/**
	 * Quality is passed as a double, unlike the whole-number bitrate, sample rate and channel
	 * setters.
	 */
	public long audioEncoderSetQuality(long nxcodeAdapterId,long audioEncoderId, double quality) { return TranscoderNativeLibrary.audioEncoderSetQuality(nxcodeAdapterId, audioEncoderId, quality); }
	public long audioEncoderSetBitrate(long nxcodeAdapterId,long audioEncoderId, long encoderBitrate) { return TranscoderNativeLibrary.audioEncoderSetBitrate(nxcodeAdapterId, audioEncoderId, encoderBitrate); }
	public long audioEncoderApplyParameters(long nxcodeAdapterId,long audioEncoderId) { return TranscoderNativeLibrary.audioEncoderApplyParameters(nxcodeAdapterId, audioEncoderId); }
	public long audioEncoderSetParameterValues(long nxcodeAdapterId,long audioEncoderId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.audioEncoderSetParameterValues(nxcodeAdapterId, audioEncoderId, parameters); }
	public long audioEncoderGetParameterValues(long nxcodeAdapterId,long audioEncoderId,TranscoderNativeParameterValue[] parameters) { return TranscoderNativeLibrary.audioEncoderGetParameterValues(nxcodeAdapterId, audioEncoderId, parameters); }
	public long audioEncoderInitialize(long nxcodeAdapterId,long audioEncoderId) { return TranscoderNativeLibrary.audioEncoderInitialize(nxcodeAdapterId, audioEncoderId); }
	/**
	 * Header packets are gathered in the caller's packets list, passed by reference.
	 */
	public long audioEncoderGetHeaders(long nxcodeAdapterId,long audioEncoderId,List<TranscoderPacket> packets) { return TranscoderNativeLibrary.audioEncoderGetHeaders(nxcodeAdapterId, audioEncoderId, packets); }
	public long audioEncoderAddSampleBuffer(long nxcodeAdapterId,long audioEncoderId,long encoderId,List<TranscoderPacket> packets) { return TranscoderNativeLibrary.audioEncoderAddSampleBuffer(nxcodeAdapterId, audioEncoderId, encoderId, packets); }
	
	/**
	 * Pending log statements for the instance are gathered in the caller's list.
	 */
	public long getLogStatements(long instanceId, List<TranscoderLogStatement> statements) { return TranscoderNativeLibrary.getLogStatements(instanceId, statements); }
}
