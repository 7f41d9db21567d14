/*
 * Merges up to three per-track QTMediaCursor objects into a single run of samples by exposing
 * whichever track comes next. Each getter calls current(), which chooses among the cursors that
 * exist and are not at their end, so moving one cursor can change which track the next call
 * reports. Only the chosen cursor advances on moveNextSample or movePrevSample; the others keep
 * their place. A track passed as null gets no cursor, and the per-track helpers then return
 * defaults such as -1 for samples and 0 for times and sizes, or do nothing.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the video, audio and data tracks of an MP4 file together, one sample after the other: cursor type 1 in
 * file order, otherwise in time order. The current sample is a video (9), audio (8) or data (18) packet.
 */
public class H264Cursor
{
	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	protected QTAtomtrak videoTrackAtom = null;
	protected QTAtomtrak audioTrackAtom = null;
	protected QTAtomtrak dataTrackAtom = null;
	protected QTMediaCursor vCursor = null;
	protected QTMediaCursor aCursor = null;
	protected QTMediaCursor dCursor = null;
	/**
	 * Fixed at construction; no method changes it afterwards.
	 */
	protected int cursorType = CURSORTYPE_TIMEORDER;
	/**
	 * 1 forward, -1 backward; set by the last move call or by setCurrentPosition, and it decides
	 * whether current() takes the smallest or the largest key.
	 */
	protected int direction = 1;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		if (videoTrack != null)
			vCursor = new QTMediaCursor(videoTrack);
		if (audioTrack != null)
			aCursor = new QTMediaCursor(audioTrack);
		if (dataTrack != null)
			dCursor = new QTMediaCursor(dataTrack);
	}

	/**
	 * Scans data, video, audio in that order and replaces the best only on a strictly better key,
	 * so a tie goes to the earlier cursor: with video and audio both at 1.0 s, video comes first.
	 * Returns null when every cursor is null or at its end.
	 */
	protected QTMediaCursor current()
	{
		QTMediaCursor[] cursors = {dCursor, vCursor, aCursor};
		QTMediaCursor best = null;
		long bestKey = 0;
		for (QTMediaCursor c : cursors)
		{
			if (c == null || c.isAtEnd())
				continue;
			// Time order compares microseconds: timecode 90000 at timescale 90000 and timecode
			// 48000 at 48000 both give 1000000. Multiplying before dividing keeps precision that
			// integer division would otherwise lose.
			long key = (cursorType == CURSORTYPE_FILEORDER) ? c.getFileLoc() : c.getTimecode() * 1000000L / c.getTimescale();
			// Going forward the lowest key wins and going backward the highest, so movePrevSample
			// steps back the track whose sample lies latest.
			if (best == null || (direction < 0 ? key > bestKey : key < bestKey))
			{
				best = c;
				bestKey = key;
			}
		}
		return best;
	}

	public boolean isAtEnd()
	{
		// True only when no cursor remains, which also holds after close().
		return current() == null;
	}

	/**
	 * Identity checks against the fields: a cursor that is neither the video nor the audio one can
	 * only be the data cursor, and 0 means no sample is left.
	 */
	public int getCurrentType()
	{
		QTMediaCursor c = current();
		if (c == null)
			return 0;
		if (c == vCursor)
			return 9;
		if (c == aCursor)
			return 8;
		return 18;
	}

	public long getSample()
	{
		QTMediaCursor c = current();
		return c == null ? -1 : c.getSample();
	}

	public long getTimeMillis()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getTimeMillis();
	}

	public long getFileLoc()
	{
		QTMediaCursor c = current();
		return c == null ? -1 : c.getFileLoc();
	}

	public long getSize()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSize();
	}

	public long getSampleDesc()
	{
		QTMediaCursor c = current();
		return c == null ? 0 : c.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		QTMediaCursor c = current();
		return c != null && c.isKeyFrame();
	}

	public int getCTTSMillis()
	{
		QTMediaCursor c = current();
		// Converts the current sample's composition offset from track units to milliseconds and
		// narrows it to int.
		return c == null ? 0 : (int)c.timecodeToTimeMillis(c.getCTTS());
	}

	public void moveNextSample()
	{
		// Direction is set before current() runs, so the earliest cursor is picked even right
		// after a backward move.
		direction = 1;
		QTMediaCursor c = current();
		if (c != null)
			c.moveNextSample();
	}

	public void movePrevSample()
	{
		// Mirrors moveNextSample: the cursor with the latest key is picked and stepped back.
		direction = -1;
		QTMediaCursor c = current();
		if (c != null)
			c.movePrevSample();
	}

	/**
	 * Captures each existing cursor's sample and end flag; absent tracks keep H264CursorPosition's
	 * defaults of -1 and at-end.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition position = new H264CursorPosition();
		if (vCursor != null)
		{
			position.videoSample = vCursor.getSample();
			position.videoAtEnd = vCursor.isAtEnd();
		}
		if (aCursor != null)
		{
			position.audioSample = aCursor.getSample();
			position.audioAtEnd = aCursor.isAtEnd();
		}
		if (dCursor != null)
		{
			position.dataSample = dCursor.getSample();
			position.dataAtEnd = dCursor.isAtEnd();
		}
		position.direction = direction;
		return position;
	}

	/**
	 * Restores a snapshot from getCurrentPosition; a null snapshot changes nothing, not even the
	 * direction.
	 */
	public void setCurrentPosition(H264CursorPosition position)
	{
		if (position == null)
			return;
		direction = position.direction;
		setPosition(vCursor, position.videoSample, position.videoAtEnd);
		setPosition(aCursor, position.audioSample, position.audioAtEnd);
		setPosition(dCursor, position.dataSample, position.dataAtEnd);
	}

	private void setPosition(QTMediaCursor c, long sample, boolean atEnd)
	{
		if (c == null)
			return;
		// The end flag is applied after the move, so a track saved at its end is at its end once
		// restored.
		c.moveToSample(sample);
		if (atEnd)
			c.setAtEnd();
	}

	/**
	 * Drops all cursors; afterwards isAtEnd is true, the getters return their defaults and the
	 * contains methods return false.
	 */
	public void close()
	{
		vCursor = null;
		aCursor = null;
		dCursor = null;
	}

	public boolean containsVideo()
	{
		// A track that exists but has no samples counts as absent.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public long getVideoSample()
	{
		return vCursor == null ? -1 : vCursor.getSample();
	}

	public long getAudioSample()
	{
		return aCursor == null ? -1 : aCursor.getSample();
	}

	public long getDataSample()
	{
		return dCursor == null ? -1 : dCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		if (vCursor != null)
			vCursor.moveToSample(sample);
	}

	public void setAudioSample(long sample)
	{
		if (aCursor != null)
			aCursor.moveToSample(sample);
	}

	public void setDataSample(long sample)
	{
		if (dCursor != null)
			dCursor.moveToSample(sample);
	}

	public boolean getVideoSampleValid(long sample)
	{
		// False when the track is absent, so callers need not check for a missing cursor first.
		return vCursor != null && vCursor.isValidSample(sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isValidSample(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isValidSample(sample);
	}

	public boolean isAtDataEnd()
	{
		// With no data track this reports true, so the data stream reads as finished.
		return dCursor == null || dCursor.isAtEnd();
	}

	public void setDataAtEnd()
	{
		if (dCursor != null)
			dCursor.setAtEnd();
	}

	public void resetVideoAtEnd()
	{
		if (vCursor != null)
			vCursor.resetAtEnd();
	}

	public void resetAudioAtEnd()
	{
		if (aCursor != null)
			aCursor.resetAtEnd();
	}

	public void resetDataAtEnd()
	{
		if (dCursor != null)
			dCursor.resetAtEnd();
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}

	// time in units of 100 nanoseconds
	public long videoTimecodeToTimeSL(long timecode)
	{
		// Example: timecode 3003 at timescale 30000 gives 3003 * 10000000 / 30000 = 1001000 units,
		// which is 100.1 ms.
		return vCursor == null ? 0 : timecode * 10000000L / vCursor.getTimescale();
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		// Same conversion for audio: timecode 1024 at timescale 48000 gives 213333 units after
		// integer division.
		return aCursor == null ? 0 : timecode * 10000000L / aCursor.getTimescale();
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	/**
	 * seekType is passed through unchanged; the result is -1 when there is no video track.
	 */
	public long videoFindKeySample(long sample, int seekType)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, seekType);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(index);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}
}
