/*
 * Declares a DVR recorder's lifecycle and controls. init binds it to a stream name, a recorder
 * name, an application instance and a definition. startRecording returns the DVR stream manager,
 * and handlePacket feeds it packets. Separate switches say whether audio, video and data are
 * recorded and whether recording starts at startup. stop, pause and resume each return a boolean.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

// records a live stream into the DVR store through the DVR stream manager (a packetizer) of the stream
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	public IMediaStream getAndSetStartStream(IMediaStream newStream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long curTC);
	/**
	 * The recorder id is assigned from outside through setDvrRecorderId.
	 */
	public int getDvrRecorderId();
	public void setDvrRecorderId(int id);
	/**
	 * Each of the three media kinds has its own getter and setter pair, so audio, video and data
	 * can be switched on their own.
	 */
	public boolean canRecordAudio();
	public void setRecordAudio(boolean canRecordAudio);
	public boolean canRecordVideo();
	public void setRecordVideo(boolean canRecordVideo);
	public boolean canRecordData();
	public void setRecordData(boolean canRecordData);
	public boolean shouldStartRecordingOnStartup();
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup);
	public void setRecordingName(String recordingName);
	public String getRecordingName();
	/**
	 * isRecording and isRecordingPaused report the states that stopRecording, pauseRecording and
	 * resumeRecording change.
	 */
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
}
