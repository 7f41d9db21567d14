/*
 * Holds one HTTP session's VOD transcoding state behind a single lock: source codec info and
 * bitrates set by the caller, then the transcoder and rendition list that index() builds. index
 * runs at most once and does its slow work outside the lock. It publishes its results only if
 * shutdown has not happened in the meantime; otherwise it shuts its own transcoder down. shutdown
 * marks the session, drops the HTTP session and shuts down any transcoder already published, also
 * outside the lock.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The VOD transcoding of one HTTP streaming session, for the rendition group that the session
 * asked for. The session's index gives the source's codec info and bitrates; index() loads the
 * application's transcoder template for the file (through a transcoder that does no live
 * coding) and offers the destinations of the asked name group (all destinations where no group
 * has that name) as VOD renditions, their video sizes worked out from the source's.
 */
public class TranscoderVODSession
{
	/**
	 * Passed to setTranscoderType for the transcoder that index() builds.
	 */
	public static final int TRANSCODERTYPE_VOD = 2;

	/**
	 * Guards every mutable field; getLock hands it out, so a caller holding it blocks all of the
	 * accessors below.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private String nameGroup = null;
	private boolean shutdown = false;
	/**
	 * Set before indexing starts, so a second or concurrent call returns at once, even if the
	 * first call ended early on a licensing error.
	 */
	private boolean indexed = false;

	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, String nameGroup)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.nameGroup = nameGroup;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = audioBitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		synchronized (lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = videoBitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized (lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized (lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized (lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized (lock)
		{
			return videoBitrate;
		}
	}

	// the H.264 codec config (avcC) of a destination's video: VOD transcoding hands the source's frames on, so it is the source's
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		synchronized (lock)
		{
			return codecInfoVideo == null ? null : codecInfoVideo.getCodecConfig();
		}
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		synchronized (lock)
		{
			return liveStreamTranscoder;
		}
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized (lock)
		{
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * Loads the template for the stream (once) and makes the VOD renditions of the name group.
	 */
	public void index(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		synchronized (lock)
		{
			if (indexed || shutdown)
				return;
			indexed = true;
		}

		LiveStreamTranscoder transcoder = null;
		try
		{
			transcoder = new LiveStreamTranscoder();
		}
		catch (LicensingException e)
		{
			// Without a license no transcoder is made and the destination list stays empty;
			// indexed is already true, so no retry follows.
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).warn("TranscoderVODSession.index[" + appInstance.getContextStr() + "/" + streamName + "]: " + e.getMessage());
			return;
		}
		transcoder.setTranscoderType(TRANSCODERTYPE_VOD);
		// Loads the application's template for this stream name; the other arguments are passed as
		// null.
		transcoder.init(streamName, null, null, appInstance, null);

		TranscoderStream transcoderStream = transcoder.getTranscodingStream();
		List<String> names = new ArrayList<String>();
		for (TranscoderStreamNameGroup streamNameGroup : transcoderStream.getNameGroups().getNameGroups())
		{
			// A group matches by its name or its stream name. Members of every matching group are
			// added in order, so a destination shared by two matching groups appears twice.
			if (streamNameGroup.getName().equals(nameGroup) || streamNameGroup.getStreamName().equals(nameGroup))
			{
				for (TranscoderStreamNameGroupMember member : streamNameGroup.getMembers())
					names.add(member.getName());
			}
		}
		// No matching group, or matching groups with no members, falls back to every destination
		// of the template.
		if (names.size() <= 0)
			names.addAll(transcoderStream.getDestinationNames());

		// Read once under the lock; source info set after this point does not change the sizes
		// worked out below.
		MediaCodecInfoVideo sourceVideo = getCodecInfoVideo();
		List<TranscoderVODDestination> destinations = new ArrayList<TranscoderVODDestination>();
		for (String name : names)
		{
			TranscoderStreamDestination destination = transcoderStream.getDestination(name);
			if (destination == null || !destination.isEnable())
				continue;

			TranscoderStreamDestinationVideo video = destination.getVideo();
			// A missing or disabled video part makes the rendition audio only.
			boolean audioOnly = video == null || video.isDisable();
			TranscoderVideoFrameSizeHolder sizeHolder = null;
			// Only transcoded video gets a size holder; pass-through video keeps the source size
			// and gets null.
			if (!audioOnly && !video.isPassThrough())
			{
				TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
				sizeHolder = new TranscoderVideoFrameSizeHolder(frameSize);
				// Without a known display size the holder keeps 0x0. Example: a 1920x1080 source
				// and a fit-height template of height 360 give a width of 1920*360/1080 = 640,
				// then both sides are rounded down to the codec's step.
				if (sourceVideo != null && sourceVideo.getDisplayWidth() > 0 && sourceVideo.getDisplayHeight() > 0)
					sizeHolder.calculateActualSize(sourceVideo.getDisplayWidth(), sourceVideo.getDisplayHeight());
			}
			destinations.add(new TranscoderVODDestination(destination, audioOnly, sizeHolder));
		}

		// Publishes only if shutdown did not run during indexing; in that case shutdown found no
		// transcoder, so this call must shut it down itself.
		synchronized (lock)
		{
			if (!shutdown)
			{
				liveStreamTranscoder = transcoder;
				vodDestinations = destinations;
				return;
			}
		}
		transcoder.shutdown(null);
	}

	public void shutdown(IMediaStream stream)
	{
		LiveStreamTranscoder transcoder = null;
		synchronized (lock)
		{
			shutdown = true;
			httpSession = null;
			transcoder = liveStreamTranscoder;
		}
		// Called outside the lock so a slow shutdown doesn't block readers; the transcoder is null
		// when index never published one.
		if (transcoder != null)
			transcoder.shutdown(stream);
	}

	@Override
	public String toString()
	{
		return "{TranscoderVODSession: " + (appInstance == null ? "" : appInstance.getContextStr()) + " nameGroup:" + nameGroup + " shutdown:" + shutdown + "}";
	}
}
