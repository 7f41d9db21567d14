/*
 * Declares the controls of a live stream recording: starting it on a media stream as one file or
 * split into segments by size, by duration in milliseconds or by a schedule, then stopping or
 * splitting it, and reading or setting its file naming, segment state and recording options.
 * ILiveStreamRecordFileVersionDelegate implementations name each file from the base file path,
 * segment number, start time and stream name read through this interface. ILiveStreamRecordNotify
 * listeners are added and removed here.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.util.Map;

import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public void startRecording(IMediaStream stream, boolean isRecord);
	public void startRecording(IMediaStream stream, String fileTemplate, boolean isRecord);
	/**
	 * overrideProps carries property overrides keyed by name, for this start only as far as the
	 * signature shows.
	 */
	public void startRecording(IMediaStream stream, String fileTemplate, boolean option, Map<String, Object> overrideProps);
	public void startRecording(IMediaStream stream, String fileTemplate, boolean recordData, Map<String, Object> overrideProps, int startSegmentNumber);
	public void startRecordingSegmentBySize(IMediaStream stream, String fileTemplate, Map<String, Object> overrideProps, long segmentSize);
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileTemplate, Map<String, Object> overrideProps, long segmentDurationMS);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileTemplate, Map<String, Object> overrideProps, String scheduleStr);
	public void stopRecording();
	public void onPublish();
	public void onUnPublish();
	public void workStop();
	public void work();
	public void init(IApplicationInstance appInstance);
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public int getSplitType();
	public long getSegmentSize();
	public long getSegmentDuration();
	public long getCurrentSize();
	public long getCurrentDuration();
	public void setSegmentSize(long newSegmentSize);
	public void setSegmentDuration(long newSegmentDuration);
	public CrontabEvent createSegmentSchedule(String segmentScheduleStr, ICrontabEventHandler eventHandler, boolean debugLog);
	public CrontabEvent getSegmentSchedule();
	/**
	 * LiveStreamRecordFileVersionDelegate puts this number into ${SegmentNumber} and takes the
	 * folder, base name and extension of the new file from getBaseFilePath.
	 */
	public int getSegmentNumber();
	public String getBaseFilePath();
	public void setBaseFilePath(String baseFilePath);
	public String getCurrentFile();
	/**
	 * The delegate's getFilename receives this recording and returns the path of its next file;
	 * LiveStreamRecordSimpleFileVersionDelegate, for example, picks the lowest _n suffix whose
	 * file does not exist yet.
	 */
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate);
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public String getFilePath();
	public void setFilePath(String newFilePath);
	public String getStreamName();
	/**
	 * When this returns null, LiveStreamRecordFileVersionDelegate stamps ${RecordingStartTime}
	 * with the current time instead.
	 */
	public DateTime getStartTime();
	public boolean isStartOnKeyFrame();
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public boolean isRecordData();
	public void setRecordData(boolean recordData);
	public boolean isVersionFile();
	public void setVersionFile(boolean isVersionFile);
	public boolean isAppendFile();
	public void setAppendFile(boolean isAppendFile);
	public boolean isSplitOnTcDiscontinuity();
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);
	public Object getWriteLock();
	public boolean isMoveFirstVideoFrameToZero();
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public boolean isDebug();
	public void setDebug(boolean debug);
	public int getRecorderState();
	public void setRecorderState(int recorderState);
	public void setRecorderState(int recorderState, String errorString);
	public String getErrorString();
	public void splitRecordingNow();
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public boolean removeListener(ILiveStreamRecordNotify listener);
	public boolean isUseCalculatedAudioTimecodes();
	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes);
}
