package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;

/**
 * A rendition in a name group: the destination that it is (by name), whether it carries audio
 * and video, and its entry in the group's media list.
 */
public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();
	protected String name = null;
	protected boolean isAudio = true;
	protected boolean isVideo = true;
	protected MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	/**
	 * @return the audio codec that the destination sends: the source's for a pass through, -1
	 * if it has no audio or the source codec isn't known yet
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(getName());
		if (destination == null || destination.getAudio() == null)
			return -1;
		if (destination.getAudio().isPassThrough())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	/**
	 * @return the video codec that the destination sends: the source's for a pass through, -1
	 * if it has no video or the source codec isn't known yet
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(getName());
		if (destination == null || destination.getVideo() == null)
			return -1;
		if (destination.getVideo().isPassThrough())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	/**
	 * Marks the readiness not ready while a pass through doesn't know the source codec or an
	 * encode has sent no codec info yet.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness readiness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		TranscoderStreamDestination destination = transcoderStream.getDestination(getName());
		if (destination == null)
			return;
		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		boolean audio;
		boolean video;
		synchronized (lock)
		{
			audio = isAudio;
			video = isVideo;
		}

		if (audio && destination.getAudio() != null)
		{
			if (destination.getAudio().isPassThrough())
			{
				if (session.getSourceAudioCodec() < 0)
					readiness.setNotReady();
			}
			else
			{
				TranscoderSessionAudioEncode encode = session.getSessionAudio().getEncode(getName());
				if (encode == null || encode.getCodecInfo() == null)
					readiness.setNotReady();
			}
		}

		if (video && destination.getVideo() != null)
		{
			if (destination.getVideo().isPassThrough())
			{
				if (session.getSourceVideoCodec() < 0)
					readiness.setNotReady();
			}
			else
			{
				TranscoderSessionVideoEncode encode = session.getSessionVideo().getEncode(getName());
				if (encode == null || encode.getCodecInfo() == null)
					readiness.setNotReady();
			}
		}
	}
}
