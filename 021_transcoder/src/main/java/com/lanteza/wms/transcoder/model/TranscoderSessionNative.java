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

public class TranscoderSessionNative
{	
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 1024*2;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	public static final long CODEC_IMPL_DEFAULT = 0;

	public static final long DECODERESULT_FRAMEDONE = 0x1; //The whole frame has been decoded
	public static final long DECODERESULT_FRAMEREADY = 0x2; //Some complete frame has been decoded
	public static final long DECODERESULT_FRAMEVALID = 0x4; //New frame started
	public static final long DECODERESULT_FRAMESKIP = 0x8;   //If set then frame will be skipped
	public static final long DECODERESULT_FRAMEERROR = 0x10;  //Packet is corrupted
	public static final long DECODERESULT_SEQHEADER = 0x20; //Header packet (or keyframe)
	public static final long DECODERESULT_ERROR = 0x40; //Some decoder error detected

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
	public static final long H264_LAST_H264_TYPE = 27;
	public static final long H264_HD_DVD_BD_MV = 64;
			
	private static boolean loadPending = true;
	private static Object loadLock = new Object();
	
	static
	{
		synchronized(loadLock)
		{
			if (loadPending)
			{
				loadPending = false;
				String libPath = Bootstrap.getNativeLibPath();

				try
				{
					// load libraries listed in the list file, then those listed in matching files of the directory
					{
						File nativeLibsFile = new File(libPath + "" + JSON.endsWith("", 11 - 55));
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
						File dirFile = new File(libPath);
						if (dirFile.exists())
						{
							for(File file : dirFile.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String name) {
									String nameLC = name.toLowerCase(Locale.ENGLISH);
									return nameLC.endsWith(Base64.startsWith(265 / 40, "")) && !nameLC.equals(JSON.endsWith("", 1220 / 243)); 
								}}))
							{
								if (!file.isDirectory())
									loadLibrariesFromFile(libPath, file);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.startsWith(374 / 74, "")+libPath);
				}
				
				TranscoderSessionNative nativeImpl = new TranscoderSessionNative();
				nativeImpl.nativeInitialize();
			}
		}
	}

	private static void loadLibrariesFromFile(String libPath, File nativeLibsFile)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.startsWith(28 - 10, "")+nativeLibsFile.getAbsolutePath());
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(nativeLibsFile));
			String line;
			while((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				String libFullPath = null;
				if (line.startsWith(""))
					libFullPath = line;
				else
					libFullPath = libPath + "" + line;
				
				WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.startsWith(-2 - 27, "")+libFullPath);
				
				File libFullPathFile = new File(libFullPath);
				try
				{
					if (!libFullPathFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.endsWith("", 23 * 15)+libFullPath);
						continue;
					}
					System.load(libFullPath);
				}
				catch(Throwable t)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.startsWith(36 - -19, "")+libPath +""+line, t);
				}
			}
		}
		catch(Throwable t)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", 98 + 82), t);
		}
		try
		{
			if (br != null)
			{
				br.close();
				br = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.endsWith("", -49 - 54), e);
		}
	}

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	public native long nativeInitialize();
	
	public native long createInstance();
	public native long destroyInstance(long instanceId);

	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference pChallengeLength);
	public native long setLicenseResponse(long instanceId, long challengeSessionId);
	
	public native long setNativeLibPath(long instanceId, String nativeLibPath);
	public native long initInstance(long instanceId);

	public native long vodTranscoderTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings transcoderVODTranscoderSettings, TranscoderPacket[] transcoderPackets, List<TranscoderPacket> outputPacketList);
	public native long vodTranscoderGetCodecConfig(long instanceId,TranscoderNativeVODTranscoderSettings transcoderVODTranscoderSettings, TranscoderPacket transcoderGetCodecConfigPacket);
	public native long vodEncoderRun(long nxcodeAdapterId);
		
	public native long videoDecoderCreate(long instanceId, long decoderImpl, long codec, long flags);
	public native long videoDecoderCreate(long instanceId, long decoderImpl, long type);
	public native long videoDecoderBuffersCreate(long instanceId, long videoDecoderId);
	public native long videoDecoderBufferGetVideoFrame(long instanceId,long videoDecoderId,TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId,long videoDecoderId,TranscoderNativeVideoFrame overlayVideoFrame);
	public native long videoDecoderSetGPUID(long instanceId, long gpuId);
	public native long videoDecoderApplyParameters(long instanceId);
	public native long videoDecoderSetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderInitialize(long instanceId);
	public native long videoDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long codecConfigSize, long codecConfigUnits);
	public native long videoDecoderAddFrame(long instanceId,byte[] encodedData,long offset,long length,long timebasePeriod,long frameNumber);
	public native long videoDecoderDecode(long instanceId, long videoDecoderId,TranscoderLongByReference srcDataPos,TranscoderLongByReference frameStatus);
	public native long videoDecoderTransferFrame(long instanceId, long videoDecoderId,long bufferIndex);
	public native long videoDecoderTransferFrameSingle(long instanceId, long videoDecoderId,long brightness, long contrast);
	public native long videoDecoderSetFrameSizeLimits(long instanceId, long width, long height, long maxWidth, long maxHeight);

	public native long videoEncoderBufferSetsCreate(long nxcodeAdapterId, long videoDecoderId);
	public native long videoEncoderBufferAdd(long nxcodeAdapterId, long videoEncoderBufferSetId, long width, long height, TranscoderLongByReference bufferIndex);
	public native long videoEncoderBufferAdd(long nxcodeAdapterId, long videoEncoderBufferSetId, long videoEncoderId, long width, long height, TranscoderLongByReference bufferIndex);
	public native long videoEncoderBufferGetVideoFrame(long nxcodeAdapterId, long videoEncoderBufferSetId, long bufferIndex, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long nxcodeAdapterId, long videoEncoderBufferSetId, long bufferIndex, TranscoderNativeVideoFrame overlayVideoFrame);
	public native long videoEncoderBufferSetCrop(long nxcodeAdapterId, long encoderBufferIndex, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long nxcodeAdapterId, long encoderBufferIndex, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long nxcodeAdapterId, long encoderBufferIndex, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long nxcodeAdapterId, long encoderBufferIndex, long[] destinationRect);
	public native long videoEncoderAdd(long nxcodeAdapterId, long videoEncoderBufferSetId, long type, TranscoderLongByReference videoEncoderIndex);
	public native long videoEncoderSetDefaults(long nxcodeAdapterId,long videoEncoderId, long width, long height);
	public native long videoEncoderSetBitrate(long nxcodeAdapterId,long videoEncoderId, long bitrate);
	public native long videoEncoderSetFrameSize(long nxcodeAdapterId,long videoEncoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long nxcodeAdapterId,long videoEncoderId, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long nxcodeAdapterId,long videoEncoderId, double frameRate);
	public native long videoEncoderSetGPUID(long nxcodeAdapterId, long videoEncoderId, long gpuId);
	public native long videoEncoderApplyParameters(long nxcodeAdapterId,long videoEncoderId);
	public native long videoEncoderGetParameterValues(long nxcodeAdapterId,long videoEncoderId,TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long nxcodeAdapterId,long videoEncoderId,TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderInitialize(long nxcodeAdapterId,long videoEncoderId);
	public native long videoEncoderPreprocessFrame(long nxcodeAdapterId, long videoEncoderId, long encoderId, long frameNumber);
	public native long videoEncoderAddFrame(long nxcodeAdapterId, long videoEncoderId, long encoderId, long frameNumber, long flags);
	public native long videoEncoderGetEncodedFrames(long nxcodeAdapterId, long videoEncoderId, List<TranscoderPacket> packets);
	
	public native long audioDecoderCreate(long instanceId, long audioDecoderImpl, long audioFourCC, long audioFourCCData);
	public native long audioDecoderCreate(long instanceId, long audioDecoderImpl, long audioFourCC);
	public native long audioDecoderApplyParameters(long instanceId);
	public native long audioDecoderSetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long instanceId,TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long instanceId);
	public native long audioDecoderDecodeCodecConfig(long instanceId,byte[] codecConfig,long frameNumber,long codecConfigSize);
	public native long audioDecoderIsFirstFrameDecoded(long instanceId);
	public native long audioDecoderDecodeFirstFrame(long instanceId,byte[] encodedData,long encodedDataSize,long timestamp);
	public native long audioDecoderDecodeFrame(long instanceId, byte[] encodedData, long encodedDataSize, long frameNumber, long timestamp, long streamId);
	public native long audioDecoderResetDecodedFrameState(long instanceId);
	public native long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference audioDecoderSampleRate);
	public native long audioDecoderGetChannels(long instanceId, TranscoderLongByReference audioDecoderChannels);
	public native long audioDecoderBuffersCreate(long instanceId, long audioDecoderId);
	public native long audioDecoderBuffersAllocate(long instanceId,long audioDecoderId,long bufferNumber,long bufferSize);
	
	public native long audioEncoderAdd(long nxcodeAdapterId,long audioDecoderId,long type,TranscoderLongByReference audioEncoderId);
	public native long audioEncoderSetSampleRate(long nxcodeAdapterId,long audioEncoderId, long sampleRate);
	public native long audioEncoderSetChannels(long nxcodeAdapterId,long audioEncoderId, long channels);
	public native long audioEncoderSetQuality(long nxcodeAdapterId,long audioEncoderId, double quality);
	public native long audioEncoderSetBitrate(long nxcodeAdapterId,long audioEncoderId, long encoderBitrate);
	public native long audioEncoderApplyParameters(long nxcodeAdapterId,long audioEncoderId);
	public native long audioEncoderSetParameterValues(long nxcodeAdapterId,long audioEncoderId,TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderGetParameterValues(long nxcodeAdapterId,long audioEncoderId,TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderInitialize(long nxcodeAdapterId,long audioEncoderId);
	public native long audioEncoderGetHeaders(long nxcodeAdapterId,long audioEncoderId,List<TranscoderPacket> packets);
	public native long audioEncoderAddSampleBuffer(long nxcodeAdapterId,long audioEncoderId,long encoderId,List<TranscoderPacket> packets);
	
	public native long getLogStatements(long instanceId, List<TranscoderLogStatement> statements);
}
