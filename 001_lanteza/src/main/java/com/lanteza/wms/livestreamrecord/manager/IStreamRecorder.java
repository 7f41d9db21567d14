/*
 * One recorder of one named stream in an application instance. Its life runs createRecorder, then
 * startRecorder once setStream has given it a stream, with splitRecorder and switchRecorder while
 * it records and stopRecorder at the end; LiveStreamRecordManager clears the stream after
 * stopRecorder. Most getters mirror the fields of StreamRecorderParameters or describe the current
 * file and segment.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import org.joda.time.DateTime;

public interface IStreamRecorder
{
	public void createRecorder();
	public void startRecorder();
	/**
	 * Called in place of setStream and startRecorder when a different stream publishes the
	 * recorder's name.
	 */
	public void switchRecorder(IMediaStream newStream);
	public void stopRecorder();
	public void splitRecorder();
	public StreamRecorderParameters getRecorderParams();
	public void setRecordParams(StreamRecorderParameters recordParams);
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public int getRecorderState();
	public String getRecorderStateString();
	public void setInternalRecorder(ILiveStreamRecord recorder);
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener);
	public boolean removeListener(IStreamRecorderActionNotify listener);
	public boolean isStartOnKeyFrame();
	public boolean isRecordData();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isSplitOnTcDiscontinuity();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public String getSegmentationType();
	public String getFileFormat();
	public String getVersioningOption();
	public long getSegmentSize();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public String getFilePath();
	public String getBaseFilePath();
	public String getCurrentFile();
	public long getCurrentSize();
	public long getCurrentDuration();
	public int getSegmentNumber();
	public DateTime getStartTime();
	public DateTime getEndTime();
	public String getErrorString();
	public CrontabEvent getSegmentSchedule();
	public boolean isVersionFile();
	public boolean isAppendFile();
}
