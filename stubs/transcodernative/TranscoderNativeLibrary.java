/*
 * Keeps each session in a static map from an increasing id to its state, looked up under one
 * shared lock; each call then locks that session's own object, and most calls answer -1 when the
 * id or the coder index is unknown. Video moves in order: frames queued by videoDecoderAddFrame
 * are taken one per videoDecoderDecode into a decoder slot (index modulo the slot count).
 * videoDecoderTransferFrame scales that picture into each registered target of an encoder slot.
 * videoEncoderAddFrame turns one target's picture into a packet, held until
 * videoEncoderGetEncodedFrames drains it. Audio decoding keeps only each buffer's timecode, which
 * audioEncoderAddSampleBuffer converts to samples on its packet.
 */
package transcodernative;

import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeParameterValue;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * STAND-IN for the native codec library of the transcoder, a host library that can't be had. The
 * project calls it through TranscoderSessionNative (whose methods were native); this plain
 * replacement lets the transcoding sessions run, and codes no real media:
 * <ul>
 * <li>a video decoder takes encoded frames and gives one decoded picture per frame, of the
 * stream's size (read from the H.264 SPS of the stream's codec config; other codecs: the
 * decoder's frame size limits, else 640x360). Its pixels are drawn when looked at (colour bars, a
 * box that moves with the timecode, the overlays) - see StandInPicture;</li>
 * <li>the scaler fits the decoded picture into each size that the encodes asked for (fit modes,
 * crop, source rectangle, padding, destination rectangle, overlays);</li>
 * <li>a video encoder gives one encoded frame per picture, of the size it was set to and with a
 * byte count shaped by its bitrate and frame rate (key frames twice the mean): H.264 as AVCC NAL
 * units whose key frames carry a real SPS / PPS of the encode's size, profile and frame rate;
 * VP8 with its key frame header; other codecs plain bytes;</li>
 * <li>an audio decoder reads sample rate and channels (AAC codec config, MP3 header, G.711
 * settings) and gives one buffer of samples per frame; an audio encoder gives one frame per
 * buffer: AAC as ADTS frames (1024 samples, bytes shaped by its bitrate), Vorbis with its three
 * headers;</li>
 * <li>frame grabs give the picture as B, G, R, A bytes at the size asked for;</li>
 * <li>the VOD transcoder hands its frames on unchanged (no settings reach it);</li>
 * <li>it has no licence logic: a licence challenge is a random number and the response is kept
 * unjudged; the project's own licence checks stay where they are.</li>
 * </ul>
 * Each instance (createInstance) holds one transcoding session. Results: 0 = done, -1 = no such
 * instance or coder.
 */
public class TranscoderNativeLibrary
{
	private static final int[] AAC_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

	private static Object lock = new Object();
	private static long nextInstanceId = 1;
	private static Map<Long, Instance> instances = new HashMap<Long, Instance>();
	private static Random random = new Random();

	static class InFrame
	{
		long timecode = 0;
		long frameType = 0;
	}

	static class VideoEncoder
	{
		int codec = 7;
		int implementation = 0;
		int profileIdc = 66;
		long bitrate = 0;
		int width = 0;
		int height = 0;
		double frameRate = 0;
		boolean keyFrameFollow = true;
		long frameCount = 0;
		Map<String, TranscoderNativeParameterValue> parameters = new HashMap<String, TranscoderNativeParameterValue>();
		List<TranscoderPacket> encoded = new ArrayList<TranscoderPacket>();
	}

	static class AudioEncoder
	{
		int codec = 10;
		long sampleRate = 44100;
		long channels = 2;
		long bitrate = 96000;
		double quality = 1.0;
		Map<String, TranscoderNativeParameterValue> parameters = new HashMap<String, TranscoderNativeParameterValue>();
	}

	static class Instance
	{
		String nativeLibPath = null;
		long licenseChallenge = 0;
		long licenseResponse = 0;
		List<TranscoderLogStatement> log = new ArrayList<TranscoderLogStatement>();

		// video decoder
		int decoderCodec = -1;
		int decoderWidth = 0;
		int decoderHeight = 0;
		long[] frameSizeLimits = new long[4];
		LinkedList<InFrame> inFrames = new LinkedList<InFrame>();
		StandInPicture[] decoderBuffers = new StandInPicture[1];
		Map<Integer, StandInPicture.Overlay> decoderOverlays = new TreeMap<Integer, StandInPicture.Overlay>();
		Map<String, TranscoderNativeParameterValue> decoderParameters = new HashMap<String, TranscoderNativeParameterValue>();

		// scaler
		List<StandInPicture.ScaleTarget> scaleTargets = new ArrayList<StandInPicture.ScaleTarget>();
		StandInPicture[][] encoderBuffers = new StandInPicture[1][];

		List<VideoEncoder> videoEncoders = new ArrayList<VideoEncoder>();

		// audio decoder
		int audioCodec = -1;
		long audioSampleRate = 0;
		long audioChannels = 0;
		boolean audioFirstFrameDecoded = false;
		long[] audioBuffers = new long[1];
		long samplesPerFrame = 1024;

		List<AudioEncoder> audioEncoders = new ArrayList<AudioEncoder>();

		void log(int level, String statement)
		{
			log.add(new TranscoderLogStatement(level, -1, 0, "TranscoderNativeLibrary (stand-in): " + statement));
		}
	}

	private static Instance get(long instanceId)
	{
		synchronized (lock)
		{
			return instances.get(Long.valueOf(instanceId));
		}
	}

	public static long nativeInitialize()
	{
		return 0;
	}

	public static long createInstance()
	{
		synchronized (lock)
		{
			long id = nextInstanceId++;
			instances.put(Long.valueOf(id), new Instance());
			return id;
		}
	}

	public static long destroyInstance(long instanceId)
	{
		synchronized (lock)
		{
			return instances.remove(Long.valueOf(instanceId)) == null ? -1 : 0;
		}
	}

	public static long getLicenseChallenge(long instanceId, TranscoderLongByReference challenge)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.licenseChallenge = random.nextLong();
			challenge.value = inst.licenseChallenge;
		}
		return 0;
	}

	public static long setLicenseResponse(long instanceId, long response)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.licenseResponse = response;
		}
		return 0;
	}

	public static long setNativeLibPath(long instanceId, String nativeLibPath)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.nativeLibPath = nativeLibPath;
		}
		return 0;
	}

	public static long initInstance(long instanceId)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.log(1, "instance " + instanceId + " initialized");
		}
		return 0;
	}

	public static long getLogStatements(long instanceId, List<TranscoderLogStatement> statements)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			statements.addAll(inst.log);
			inst.log.clear();
		}
		return 0;
	}

	/*
	 * VOD
	 */
	public static long vodTranscoderTranscodeFrames(long instanceId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] inPackets, List<TranscoderPacket> outPackets)
	{
		if (get(instanceId) == null)
			return -1;
		for (TranscoderPacket packet : inPackets)
			outPackets.add(packet);
		return 0;
	}

	public static long vodTranscoderGetCodecConfig(long instanceId, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packet)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.log(3, "no VOD codec config: the VOD settings name no encode");
		}
		return -1;
	}

	public static long vodEncoderRun(long instanceId)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	/*
	 * video decoder
	 */
	public static long videoDecoderSetFrameSizeLimits(long instanceId, long widthMax, long heightMax, long widthMin, long heightMin)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.frameSizeLimits = new long[] { widthMax, heightMax, widthMin, heightMin };
		}
		return 0;
	}

	public static long videoDecoderCreate(long instanceId, long codec, long implementation, long fourcc)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.decoderCodec = (int)codec;
			inst.inFrames.clear();
		}
		return 0;
	}

	public static long videoDecoderCreate(long instanceId, long codec, long implementation)
	{
		return videoDecoderCreate(instanceId, codec, implementation, 0);
	}

	public static long videoDecoderBuffersCreate(long instanceId, long count)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.decoderBuffers = new StandInPicture[(int)Math.max(1, count)];
		}
		return 0;
	}

	public static long videoDecoderSetGPUID(long instanceId, long gpuId)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	public static long videoDecoderApplyParameters(long instanceId)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	public static long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			setParameters(inst.decoderParameters, parameters);
		}
		return 0;
	}

	public static long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			getParameters(inst.decoderParameters, parameters);
		}
		return 0;
	}

	public static long videoDecoderInitialize(long instanceId)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	/**
	 * Reads the picture size from the codec config (H.264: the SPS of the AVCC record).
	 */
	public static long videoDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long offset, long length)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			int[] size = null;
			if (inst.decoderCodec == 7)
				size = H264Bitstream.readSizeFromAVCC(codecConfig, (int)offset, (int)length);
			if (size == null || size[0] <= 0 || size[1] <= 0)
				size = new int[] { inst.frameSizeLimits[0] > 0 ? (int)inst.frameSizeLimits[0] : 640, inst.frameSizeLimits[1] > 0 ? (int)inst.frameSizeLimits[1] : 360 };
			inst.decoderWidth = size[0];
			inst.decoderHeight = size[1];
			inst.log(1, "video decoder: " + inst.decoderWidth + "x" + inst.decoderHeight);
		}
		return 0;
	}

	public static long videoDecoderAddFrame(long instanceId, byte[] encodedData, long offset, long length, long timecode, long frameType)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			InFrame frame = new InFrame();
			frame.timecode = timecode;
			frame.frameType = frameType;
			inst.inFrames.add(frame);
		}
		return 0;
	}

	/**
	 * Decodes the next waiting frame into the buffer: status 0x1 (frame done) | 0x2 (ready) |
	 * 0x4 (valid), | 0x8 for a key frame, and its timecode; 0x1 alone when none waits.
	 */
	public static long videoDecoderDecode(long instanceId, long bufferIndex, TranscoderLongByReference status, TranscoderLongByReference timecode)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			InFrame frame = inst.inFrames.poll();
			if (frame == null || inst.decoderWidth <= 0)
			{
				status.value = 0x1;
				timecode.value = -1;
				return 0;
			}
			StandInPicture picture = new StandInPicture(inst.decoderWidth, inst.decoderHeight, frame.timecode, frame.frameType);
			picture.sourceOverlays = new TreeMap<Integer, StandInPicture.Overlay>(inst.decoderOverlays);
			inst.decoderBuffers[(int)(bufferIndex % inst.decoderBuffers.length)] = picture;
			status.value = 0x1 | 0x2 | 0x4 | (frame.frameType == 1 ? 0x8 : 0);
			timecode.value = frame.timecode;
		}
		return 0;
	}

	public static long videoDecoderBufferGetVideoFrame(long instanceId, long bufferIndex, TranscoderNativeVideoFrame videoFrame)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		StandInPicture picture;
		synchronized (inst)
		{
			picture = inst.decoderBuffers[(int)(bufferIndex % inst.decoderBuffers.length)];
		}
		if (picture == null)
			return -1;
		picture.toVideoFrame(videoFrame);
		return 0;
	}

	public static long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long overlayIndex, TranscoderNativeVideoFrame overlayFrame)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			setOverlay(inst.decoderOverlays, (int)overlayIndex, overlayFrame);
		}
		return 0;
	}

	/*
	 * scaler
	 */
	public static long videoEncoderBufferSetsCreate(long instanceId, long count)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.encoderBuffers = new StandInPicture[(int)Math.max(1, count)][];
		}
		return 0;
	}

	public static long videoEncoderBufferAdd(long instanceId, long width, long height, long fitMode, TranscoderLongByReference bufferIndex)
	{
		return videoEncoderBufferAdd(instanceId, width, height, fitMode, 0, bufferIndex);
	}

	/**
	 * Adds a size (width x height, fit mode, pixel format) that the scaler makes pictures in.
	 */
	public static long videoEncoderBufferAdd(long instanceId, long width, long height, long fitMode, long fourcc, TranscoderLongByReference bufferIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture.ScaleTarget target = new StandInPicture.ScaleTarget();
			target.width = (int)width;
			target.height = (int)height;
			target.fitMode = (int)fitMode;
			inst.scaleTargets.add(target);
			bufferIndex.value = inst.scaleTargets.size() - 1;
		}
		return 0;
	}

	private static StandInPicture.ScaleTarget target(Instance inst, long index)
	{
		return (index >= 0 && index < inst.scaleTargets.size()) ? inst.scaleTargets.get((int)index) : null;
	}

	public static long videoEncoderBufferSetCrop(long instanceId, long targetIndex, long[] crop)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture.ScaleTarget target = target(inst, targetIndex);
			if (target == null)
				return -1;
			target.crop = crop;
		}
		return 0;
	}

	public static long videoEncoderBufferSetSourceRect(long instanceId, long targetIndex, long[] sourceRect)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture.ScaleTarget target = target(inst, targetIndex);
			if (target == null)
				return -1;
			target.sourceRect = sourceRect;
		}
		return 0;
	}

	public static long videoEncoderBufferSetPadding(long instanceId, long targetIndex, long[] padding)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture.ScaleTarget target = target(inst, targetIndex);
			if (target == null)
				return -1;
			target.padding = padding;
		}
		return 0;
	}

	public static long videoEncoderBufferSetDestinationRect(long instanceId, long targetIndex, long[] destinationRect)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture.ScaleTarget target = target(inst, targetIndex);
			if (target == null)
				return -1;
			target.destinationRect = destinationRect;
		}
		return 0;
	}

	public static long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long targetIndex, long overlayIndex, TranscoderNativeVideoFrame overlayFrame)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture.ScaleTarget target = target(inst, targetIndex);
			if (target == null)
				return -1;
			setOverlay(target.overlays, (int)overlayIndex, overlayFrame);
		}
		return 0;
	}

	/**
	 * Scales the decoded picture into every size of the encoder buffer slot.
	 */
	public static long videoDecoderTransferFrame(long instanceId, long decoderBufferIndex, long encoderBufferIndex)
	{
		return transferFrame(instanceId, decoderBufferIndex, encoderBufferIndex, -1);
	}

	/**
	 * Scales the decoded picture into one size (the index of a parallel scaler) of the slot.
	 */
	public static long videoDecoderTransferFrameSingle(long instanceId, long decoderBufferIndex, long encoderBufferIndex, long targetIndex)
	{
		return transferFrame(instanceId, decoderBufferIndex, encoderBufferIndex, targetIndex);
	}

	private static long transferFrame(long instanceId, long decoderBufferIndex, long encoderBufferIndex, long targetIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			StandInPicture picture = inst.decoderBuffers[(int)(decoderBufferIndex % inst.decoderBuffers.length)];
			if (picture == null)
				return -1;
			int slot = (int)(encoderBufferIndex % inst.encoderBuffers.length);
			if (inst.encoderBuffers[slot] == null || inst.encoderBuffers[slot].length != inst.scaleTargets.size())
				inst.encoderBuffers[slot] = new StandInPicture[inst.scaleTargets.size()];
			for (int i = 0; i < inst.scaleTargets.size(); i++)
			{
				if (targetIndex < 0 || targetIndex == i)
					inst.encoderBuffers[slot][i] = new StandInPicture(picture, inst.scaleTargets.get(i));
			}
		}
		return 0;
	}

	public static long videoEncoderBufferGetVideoFrame(long instanceId, long encoderBufferIndex, long targetIndex, TranscoderNativeVideoFrame videoFrame)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		StandInPicture picture = null;
		synchronized (inst)
		{
			StandInPicture[] slot = inst.encoderBuffers[(int)(encoderBufferIndex % inst.encoderBuffers.length)];
			if (slot != null && targetIndex >= 0 && targetIndex < slot.length)
				picture = slot[(int)targetIndex];
		}
		if (picture == null)
			return -1;
		picture.toVideoFrame(videoFrame);
		return 0;
	}

	/*
	 * video encoders
	 */
	public static long videoEncoderAdd(long instanceId, long codec, long implementation, TranscoderLongByReference encoderIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = new VideoEncoder();
			encoder.codec = (int)codec;
			encoder.implementation = (int)implementation;
			inst.videoEncoders.add(encoder);
			encoderIndex.value = inst.videoEncoders.size() - 1;
		}
		return 0;
	}

	private static VideoEncoder videoEncoder(Instance inst, long index)
	{
		return (index >= 0 && index < inst.videoEncoders.size()) ? inst.videoEncoders.get((int)index) : null;
	}

	/**
	 * Sets the profile (0 baseline, 2 main, 5 high).
	 */
	public static long videoEncoderSetDefaults(long instanceId, long encoderIndex, long profileId, long flags)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			encoder.profileIdc = (profileId == 2) ? 77 : (profileId == 5 ? 100 : 66);
		}
		return 0;
	}

	public static long videoEncoderSetBitrate(long instanceId, long encoderIndex, long bitrate)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			encoder.bitrate = bitrate;
		}
		return 0;
	}

	public static long videoEncoderSetFrameSize(long instanceId, long encoderIndex, long width, long height)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null || width <= 0 || height <= 0)
				return -1;
			encoder.width = (int)width;
			encoder.height = (int)height;
		}
		return 0;
	}

	public static long videoEncoderSetKeyFrameFollow(long instanceId, long encoderIndex, long keyFrameFollow)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			encoder.keyFrameFollow = keyFrameFollow != 0;
		}
		return 0;
	}

	public static long videoEncoderSetFrameRate(long instanceId, long encoderIndex, double frameRate)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			encoder.frameRate = frameRate;
		}
		return 0;
	}

	public static long videoEncoderSetGPUID(long instanceId, long encoderIndex, long gpuId)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			return videoEncoder(inst, encoderIndex) == null ? -1 : 0;
		}
	}

	public static long videoEncoderApplyParameters(long instanceId, long encoderIndex)
	{
		return videoEncoderSetGPUID(instanceId, encoderIndex, 0);
	}

	public static long videoEncoderSetParameterValues(long instanceId, long encoderIndex, TranscoderNativeParameterValue[] parameters)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			setParameters(encoder.parameters, parameters);
		}
		return 0;
	}

	public static long videoEncoderGetParameterValues(long instanceId, long encoderIndex, TranscoderNativeParameterValue[] parameters)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			getParameters(encoder.parameters, parameters);
		}
		return 0;
	}

	public static long videoEncoderInitialize(long instanceId, long encoderIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null || encoder.width <= 0 || encoder.height <= 0)
				return -1;
			inst.log(2, "video encoder " + encoderIndex + ": codec " + encoder.codec + " " + encoder.width + "x" + encoder.height + " " + encoder.bitrate + " bps " + encoder.frameRate + " fps");
		}
		return 0;
	}

	public static long videoEncoderPreprocessFrame(long instanceId, long encoderIndex, long encoderBufferIndex, long targetIndex)
	{
		return videoEncoderSetGPUID(instanceId, encoderIndex, 0);
	}

	/**
	 * Encodes the picture of the slot and size: force 1 makes a key frame, 2 an inter frame, 0
	 * follows the source's key frames where the encoder is set to; the first frame is a key frame.
	 */
	public static long videoEncoderAddFrame(long instanceId, long encoderIndex, long encoderBufferIndex, long targetIndex, long forceKeyFrame)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			StandInPicture[] slot = inst.encoderBuffers[(int)(encoderBufferIndex % inst.encoderBuffers.length)];
			StandInPicture picture = (slot != null && targetIndex >= 0 && targetIndex < slot.length) ? slot[(int)targetIndex] : null;
			if (picture == null)
				return -1;

			boolean keyFrame = encoder.frameCount == 0 || forceKeyFrame == 1 || (forceKeyFrame == 0 && encoder.keyFrameFollow && picture.frameType == 1);
			double frameRate = encoder.frameRate > 0 ? encoder.frameRate : 30;
			int meanBytes = (int)Math.max(16, encoder.bitrate / 8 / frameRate);
			int payloadBytes = keyFrame ? meanBytes * 2 : meanBytes;
			byte[] payload = new byte[payloadBytes];
			random.nextBytes(payload);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			switch (encoder.codec)
			{
				case 7:
					if (keyFrame)
					{
						writeNALUnit(out, H264Bitstream.writeSPS(encoder.profileIdc, encoder.width, encoder.height, frameRate));
						writeNALUnit(out, H264Bitstream.writePPS());
					}
					byte[] sliceHeader = H264Bitstream.writeSliceHeader(keyFrame, encoder.frameCount);
					byte[] slice = new byte[sliceHeader.length + payloadBytes];
					System.arraycopy(sliceHeader, 0, slice, 0, sliceHeader.length);
					System.arraycopy(payload, 0, slice, sliceHeader.length, payloadBytes);
					writeNALUnit(out, slice);
					break;
				case 8:
					int tag = (payloadBytes << 5) | (1 << 4) | (keyFrame ? 0 : 1);
					out.write(tag & 0xFF);
					out.write((tag >> 8) & 0xFF);
					out.write((tag >> 16) & 0xFF);
					if (keyFrame)
					{
						out.write(0x9D);
						out.write(0x01);
						out.write(0x2A);
						out.write(encoder.width & 0xFF);
						out.write((encoder.width >> 8) & 0x3F);
						out.write(encoder.height & 0xFF);
						out.write((encoder.height >> 8) & 0x3F);
					}
					out.write(payload, 0, payloadBytes);
					break;
				default:
					out.write(payload, 0, payloadBytes);
					break;
			}

			TranscoderPacket packet = new TranscoderPacket(out.toByteArray(), picture.timecode, keyFrame ? 1 : 2);
			encoder.encoded.add(packet);
			encoder.frameCount++;
		}
		return 0;
	}

	public static long videoEncoderGetEncodedFrames(long instanceId, long encoderIndex, List<TranscoderPacket> packets)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			VideoEncoder encoder = videoEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			packets.addAll(encoder.encoded);
			encoder.encoded.clear();
		}
		return 0;
	}

	private static void writeNALUnit(ByteArrayOutputStream out, byte[] nal)
	{
		out.write((nal.length >> 24) & 0xFF);
		out.write((nal.length >> 16) & 0xFF);
		out.write((nal.length >> 8) & 0xFF);
		out.write(nal.length & 0xFF);
		out.write(nal, 0, nal.length);
	}

	/*
	 * audio decoder
	 */
	public static long audioDecoderCreate(long instanceId, long codec, long implementation, long flags)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.audioCodec = (int)codec;
			inst.audioFirstFrameDecoded = false;
		}
		return 0;
	}

	public static long audioDecoderCreate(long instanceId, long codec, long implementation)
	{
		return audioDecoderCreate(instanceId, codec, implementation, 0);
	}

	public static long audioDecoderApplyParameters(long instanceId)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	public static long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	public static long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	public static long audioDecoderInitialize(long instanceId)
	{
		return get(instanceId) == null ? -1 : 0;
	}

	/**
	 * Reads sample rate and channels from an AAC codec config (AudioSpecificConfig).
	 */
	public static long audioDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long offset, long length)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		if (length < 2)
			return -1;
		synchronized (inst)
		{
			int bits = ((codecConfig[(int)offset] & 0xFF) << 8) | (codecConfig[(int)offset + 1] & 0xFF);
			int frequencyIndex = (bits >> 7) & 0xF;
			inst.audioSampleRate = frequencyIndex < AAC_SAMPLE_RATES.length ? AAC_SAMPLE_RATES[frequencyIndex] : 44100;
			inst.audioChannels = Math.max(1, (bits >> 3) & 0xF);
		}
		return 0;
	}

	public static long audioDecoderIsFirstFrameDecoded(long instanceId)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return 0;
		synchronized (inst)
		{
			return inst.audioFirstFrameDecoded ? 1 : 0;
		}
	}

	/**
	 * Takes sample rate and channels from the first frame where no codec config gave them:
	 * G.711 settings (0x01, rate, channels), an MP3 frame header; Speex 16 kHz mono, AC-3 48 kHz
	 * stereo, else 44.1 kHz stereo.
	 */
	public static long audioDecoderDecodeFirstFrame(long instanceId, byte[] data, long offset, long length)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			int off = (int)offset;
			if (inst.audioSampleRate <= 0)
			{
				if ((inst.audioCodec == 7 || inst.audioCodec == 8) && length >= 9 && data[off] == 0x01)
				{
					inst.audioSampleRate = ((data[off + 1] & 0xFF) << 24) | ((data[off + 2] & 0xFF) << 16) | ((data[off + 3] & 0xFF) << 8) | (data[off + 4] & 0xFF);
					inst.audioChannels = ((data[off + 5] & 0xFF) << 24) | ((data[off + 6] & 0xFF) << 16) | ((data[off + 7] & 0xFF) << 8) | (data[off + 8] & 0xFF);
				}
				else if (inst.audioCodec == 2 && length >= 4 && (data[off] & 0xFF) == 0xFF && (data[off + 1] & 0xE0) == 0xE0)
				{
					int version = (data[off + 1] >> 3) & 3;
					int rateIndex = (data[off + 2] >> 2) & 3;
					int[] rates = { 44100, 48000, 32000, 44100 };
					int rate = rates[rateIndex];
					inst.audioSampleRate = version == 3 ? rate : (version == 2 ? rate / 2 : rate / 4);
					inst.audioChannels = ((data[off + 3] >> 6) & 3) == 3 ? 1 : 2;
					inst.samplesPerFrame = version == 3 ? 1152 : 576;
				}
				else if (inst.audioCodec == 11)
				{
					inst.audioSampleRate = 16000;
					inst.audioChannels = 1;
				}
				else if (inst.audioCodec == 1)
				{
					inst.audioSampleRate = 48000;
					inst.audioChannels = 2;
				}
				else
				{
					inst.audioSampleRate = 44100;
					inst.audioChannels = 2;
				}
			}
			inst.audioFirstFrameDecoded = true;
		}
		return 0;
	}

	public static long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference sampleRate)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			sampleRate.value = inst.audioSampleRate;
		}
		return 0;
	}

	public static long audioDecoderGetChannels(long instanceId, TranscoderLongByReference channels)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			channels.value = inst.audioChannels;
		}
		return 0;
	}

	public static long audioDecoderBuffersCreate(long instanceId, long count)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.audioBuffers = new long[(int)Math.max(1, count)];
		}
		return 0;
	}

	public static long audioDecoderBuffersAllocate(long instanceId, long samplesPerFrame, long channels, long sampleRate)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.samplesPerFrame = samplesPerFrame;
		}
		return 0;
	}

	/**
	 * "Decodes" a frame into the buffer: the buffer keeps its timecode (milliseconds).
	 */
	public static long audioDecoderDecodeFrame(long instanceId, byte[] encodedData, long offset, long length, long timecode, long bufferIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.audioBuffers[(int)(bufferIndex % inst.audioBuffers.length)] = timecode;
		}
		return 0;
	}

	public static long audioDecoderResetDecodedFrameState(long instanceId)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			inst.audioFirstFrameDecoded = false;
		}
		return 0;
	}

	/*
	 * audio encoders
	 */
	public static long audioEncoderAdd(long instanceId, long codec, long implementation, TranscoderLongByReference encoderIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = new AudioEncoder();
			encoder.codec = (int)codec;
			inst.audioEncoders.add(encoder);
			encoderIndex.value = inst.audioEncoders.size() - 1;
		}
		return 0;
	}

	private static AudioEncoder audioEncoder(Instance inst, long index)
	{
		return (index >= 0 && index < inst.audioEncoders.size()) ? inst.audioEncoders.get((int)index) : null;
	}

	public static long audioEncoderSetSampleRate(long instanceId, long encoderIndex, long sampleRate)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null || sampleRate <= 0)
				return -1;
			encoder.sampleRate = sampleRate;
		}
		return 0;
	}

	public static long audioEncoderSetChannels(long instanceId, long encoderIndex, long channels)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null || channels <= 0)
				return -1;
			encoder.channels = channels;
		}
		return 0;
	}

	public static long audioEncoderSetQuality(long instanceId, long encoderIndex, double quality)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			encoder.quality = quality;
		}
		return 0;
	}

	public static long audioEncoderSetBitrate(long instanceId, long encoderIndex, long bitrate)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			if (bitrate > 0)
				encoder.bitrate = bitrate;
		}
		return 0;
	}

	public static long audioEncoderApplyParameters(long instanceId, long encoderIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			return audioEncoder(inst, encoderIndex) == null ? -1 : 0;
		}
	}

	public static long audioEncoderSetParameterValues(long instanceId, long encoderIndex, TranscoderNativeParameterValue[] parameters)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			setParameters(encoder.parameters, parameters);
		}
		return 0;
	}

	public static long audioEncoderGetParameterValues(long instanceId, long encoderIndex, TranscoderNativeParameterValue[] parameters)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			getParameters(encoder.parameters, parameters);
		}
		return 0;
	}

	public static long audioEncoderInitialize(long instanceId, long encoderIndex)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			inst.log(2, "audio encoder " + encoderIndex + ": codec " + encoder.codec + " " + encoder.sampleRate + " Hz " + encoder.channels + " channels " + encoder.bitrate + " bps");
		}
		return 0;
	}

	/**
	 * Vorbis: the identification, comment and setup headers; AAC has none.
	 */
	public static long audioEncoderGetHeaders(long instanceId, long encoderIndex, List<TranscoderPacket> packets)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			if (encoder.codec != 9)
				return 0;

			ByteArrayOutputStream id = new ByteArrayOutputStream();
			id.write(0x01);
			id.write("vorbis".getBytes(), 0, 6);
			writeLE(id, 0, 4);
			id.write((int)encoder.channels);
			writeLE(id, encoder.sampleRate, 4);
			writeLE(id, 0, 4);
			writeLE(id, encoder.bitrate, 4);
			writeLE(id, 0, 4);
			id.write(0xB8); // block sizes 256 / 2048
			id.write(0x01); // framing
			packets.add(new TranscoderPacket(id.toByteArray(), 0, 0));

			ByteArrayOutputStream comment = new ByteArrayOutputStream();
			comment.write(0x03);
			comment.write("vorbis".getBytes(), 0, 6);
			byte[] vendor = "transcoder stand-in".getBytes();
			writeLE(comment, vendor.length, 4);
			comment.write(vendor, 0, vendor.length);
			writeLE(comment, 0, 4);
			comment.write(0x01);
			packets.add(new TranscoderPacket(comment.toByteArray(), 0, 0));

			ByteArrayOutputStream setup = new ByteArrayOutputStream();
			setup.write(0x05);
			setup.write("vorbis".getBytes(), 0, 6);
			byte[] filler = new byte[32];
			random.nextBytes(filler);
			setup.write(filler, 0, filler.length);
			packets.add(new TranscoderPacket(setup.toByteArray(), 0, 0));
		}
		return 0;
	}

	/**
	 * Encodes the decoded buffer into one frame whose timecode is in samples: AAC as an ADTS
	 * frame (LC, 1024 samples), Vorbis as plain bytes; the byte count follows the bitrate.
	 */
	public static long audioEncoderAddSampleBuffer(long instanceId, long encoderIndex, long bufferIndex, List<TranscoderPacket> packets)
	{
		Instance inst = get(instanceId);
		if (inst == null)
			return -1;
		synchronized (inst)
		{
			AudioEncoder encoder = audioEncoder(inst, encoderIndex);
			if (encoder == null)
				return -1;
			long timecodeMillis = inst.audioBuffers[(int)(bufferIndex % inst.audioBuffers.length)];
			int payloadBytes = (int)Math.max(4, encoder.bitrate * 1024 / 8 / encoder.sampleRate);
			byte[] payload = new byte[payloadBytes];
			random.nextBytes(payload);
			byte[] frame = payload;
			if (encoder.codec == 10)
			{
				int frequencyIndex = 4;
				for (int i = 0; i < AAC_SAMPLE_RATES.length; i++)
				{
					if (AAC_SAMPLE_RATES[i] == encoder.sampleRate)
						frequencyIndex = i;
				}
				int channels = (int)Math.min(7, encoder.channels);
				int frameLength = payloadBytes + 7;
				frame = new byte[frameLength];
				frame[0] = (byte)0xFF;
				frame[1] = (byte)0xF1;
				frame[2] = (byte)((1 << 6) | (frequencyIndex << 2) | ((channels >> 2) & 1));
				frame[3] = (byte)(((channels & 3) << 6) | ((frameLength >> 11) & 3));
				frame[4] = (byte)((frameLength >> 3) & 0xFF);
				frame[5] = (byte)(((frameLength & 7) << 5) | 0x1F);
				frame[6] = (byte)0xFC;
				System.arraycopy(payload, 0, frame, 7, payloadBytes);
			}
			packets.add(new TranscoderPacket(frame, timecodeMillis * encoder.sampleRate / 1000, 1));
		}
		return 0;
	}

	private static void writeLE(ByteArrayOutputStream out, long value, int bytes)
	{
		for (int i = 0; i < bytes; i++)
			out.write((int)((value >> (8 * i)) & 0xFF));
	}

	/*
	 * parameters and overlays
	 */
	private static void setParameters(Map<String, TranscoderNativeParameterValue> store, TranscoderNativeParameterValue[] parameters)
	{
		for (TranscoderNativeParameterValue parameter : parameters)
		{
			if (parameter.variableName != null)
				store.put(parameter.variableName.toLowerCase(), parameter);
		}
	}

	private static void getParameters(Map<String, TranscoderNativeParameterValue> store, TranscoderNativeParameterValue[] parameters)
	{
		for (TranscoderNativeParameterValue parameter : parameters)
		{
			TranscoderNativeParameterValue value = parameter.variableName == null ? null : store.get(parameter.variableName.toLowerCase());
			if (value == null)
				continue;
			parameter.longValue = value.longValue;
			parameter.doubleValue = value.doubleValue;
			parameter.stringValue = value.stringValue;
			parameter.longArrayValue = value.longArrayValue;
		}
	}

	private static void setOverlay(Map<Integer, StandInPicture.Overlay> overlays, int index, TranscoderNativeVideoFrame overlayFrame)
	{
		if (overlayFrame == null || !overlayFrame.hasFrameData())
			overlays.remove(Integer.valueOf(index));
		else
			overlays.put(Integer.valueOf(index), new StandInPicture.Overlay(overlayFrame));
	}
}
