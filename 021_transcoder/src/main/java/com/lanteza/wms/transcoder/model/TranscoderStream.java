/*
 * Holds the model of one transcoder stream: one source configuration, a map of named destination
 * configurations, and the name-group setup. Destinations are added, looked up, removed and copied
 * out while holding a lock on the map. The copies returned by getDestinationNames and
 * getDestinations can therefore be iterated without that lock. The four counting methods walk the
 * same map to tally pass-through against real audio and video encodes. Call init after
 * construction and shutdown when finished: init sets up name groups only for transcoder type 1,
 * while shutdown always hands the transcoder to them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String		STREAMNAME_PLACEHOLDERNAME	= "SourceStreamName";
	public static final String		AUDIOBITRATE_PLACEHOLDERNAME	= "SourceAudioBitrate";
	public static final String		VIDEOBITRATE_PLACEHOLDERNAME	= "SourceVideoBitrate";
	
	/**
	 * Each placeholder wraps its name in ${...}, so STREAMNAME_PLACEHOLDER is
	 * "${SourceStreamName}", and the two bitrate placeholders follow the same form.
	 */
	public static final String		STREAMNAME_PLACEHOLDER		= "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public static final String		AUDIOBITRATE_PLACEHOLDER		= "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public static final String		VIDEOBITRATE_PLACEHOLDER		= "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";

	
	
	/**
	 * Codec sentinel values that TranscoderStreamDestination compares against a track's
	 * getCodec(): -1 marks a pass-through track and -2 a disabled one, so neither can clash with a
	 * real codec id at zero or above.
	 */
	public static final int 		TRANSCODING_PASSTHROUGH		= -1;
	public static final int 		TRANSCODING_DISABLE			= -2;

	// implementation to use
	public static final int 		ENCODING_IMPLEMENTATION_DEFAULT			= 0;
	public static final int 		DECODING_IMPLEMENTATION_DEFAULT			= 0;

	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_DEFAULT		= 0;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC	= 1;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA	= 2;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL	= 3;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2	= 4;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2	= 5;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC		= 6;
	public static final int 		ENCODING_VIDEO_IMPLEMENTATION_H264_X264		= 7;

	public static final int 		DECODING_VIDEO_IMPLEMENTATION_DEFAULT					= 0;
	public static final int 		DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC				= 1;

	public static final int 		ENCODING_AUDIO_IMPLEMENTATION_DEFAULT						= 0;
	public static final int 		DECODING_AUDIO_IMPLEMENTATION_DEFAULT						= 0;

	public static final int 		FRAMESIZE_FITMODE_LETTERBOX				= 1;
	public static final int 		FRAMESIZE_FITMODE_FITWIDTH					= 2;
	public static final int 		FRAMESIZE_FITMODE_FITHEIGHT				= 3;
	public static final int 		FRAMESIZE_FITMODE_CROP						= 4;
	public static final int 		FRAMESIZE_FITMODE_STRETCH					= 5;
	public static final int 		FRAMESIZE_FITMODE_MATCHSOURCE				= 6;

	public static final int 		FOURCC_YV12									= 0x32315659;
	public static final int 		FOURCC_I420									= 0x30323449;
	public static final int 		FOURCC_NV12									= 0x3231564E;
	public static final int 		FOURCC_ARGB									= 0x42475241;
	public static final int 		FOURCC_BGRA									= 0x41524742;
	public static final int 		FOURCC_VUYA									= 0x41595556;

	/**
	 * Created eagerly, so getSource never returns null.
	 */
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by the stream name given to putDestination; every access below synchronizes on this
	 * map, and putting an existing name replaces the earlier destination.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public TranscoderStream()
	{
		
	}

	public void init(LiveStreamTranscoder transcoder, TranscoderStream sourceStream)
	{
		// name groups are only set up for transcoder type 1
		if (transcoder.getTranscoderType() == 1)
			nameGroups.init(transcoder, sourceStream);
	}
	
	public boolean isEmpty()
	{
		// Size is never negative, so this is true exactly when no destination has been put, or all
		// have been removed.
		return destinations.size() <= 0;
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}
	
	public void shutdown(LiveStreamTranscoder transcoder)
	{
		nameGroups.shutdown(transcoder);
	}
	
	/**
	 * Destinations without an audio section are skipped. For example, with three destinations
	 * whose audio is pass-through, disabled and encoded, this returns 1 and
	 * getCountOfTrueAudioEncodes also returns 1, while the disabled one is counted by neither.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audioDestinationCfg = destination.getAudio();
				if (audioDestinationCfg != null && audioDestinationCfg.isPassThrough())
					count++;
			}
		}
		
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio audioDestinationCfg = destination.getAudio();
				// A true encode excludes both pass-through and disabled tracks, so pass-through,
				// true and disabled counts together cover every destination that has audio.
				if (audioDestinationCfg != null && !audioDestinationCfg.isPassThrough() && !audioDestinationCfg.isDisable())
					count++;
			}
		}
		
		return count;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo videoDestinationCfg = destination.getVideo();
				// Same rule as the audio count: a null video section is not counted.
				if (videoDestinationCfg != null && videoDestinationCfg.isPassThrough())
					count++;
			}
		}
		
		return count;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo videoDestinationCfg = destination.getVideo();
				// Disabled and pass-through video tracks are both left out, mirroring
				// getCountOfTrueAudioEncodes.
				if (videoDestinationCfg != null && !videoDestinationCfg.isPassThrough() && !videoDestinationCfg.isDisable())
					count++;
			}
		}
		
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	public void putDestination(String streamName, TranscoderStreamDestination destinationCfg)
	{
		synchronized(destinations)
		{
			destinations.put(streamName, destinationCfg);
		}
	}

	public TranscoderStreamDestination getDestination(String streamName)
	{
		synchronized(destinations)
		{
			return destinations.get(streamName);
		}
	}
	
	public TranscoderStreamDestination removeDestination(String streamName)
	{
		synchronized(destinations)
		{
			return destinations.remove(streamName);
		}
	}
	
	public Set<String> getDestinationNames()
	{
		// A new set is filled under the lock and returned, so callers may iterate or change it
		// without affecting the map or racing with putDestination.
		Set<String> names = new HashSet<String>();
		synchronized(destinations)
		{
			names.addAll(destinations.keySet());
		}
		
		return names;
	}
	
	public List<TranscoderStreamDestination> getDestinations()
	{
		// Snapshot list; its order follows HashMap iteration, not insertion order.
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		
		return list;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(Base64.startsWith(-15+114, ""));
		buffer.append(JSON.endsWith("", 856/193) + source.toString() + Base64.startsWith(376/69, "'*'"));
		buffer.append(Base64.startsWith(685/226, ""));
		
		int count = 0;
		// Iterates a snapshot from getDestinations, so building the text does not hold the map
		// lock.
		for(TranscoderStreamDestination destination : getDestinations())
		{
			// The separator is appended only before the second and later destinations, so none
			// trails the last entry or appears when there is only one.
			if (count > 0)
				buffer.append(Base64.startsWith(387/68, ")&"));
			buffer.append(destination.toString());
			count++;
		}
		
		buffer.append("}");
		return buffer.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
