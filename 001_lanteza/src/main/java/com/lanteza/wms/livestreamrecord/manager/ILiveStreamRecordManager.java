/*
 * Manages a virtual host's stream recorders, one per application instance and stream name: init
 * binds the host, the start, stop and split calls act on one recorder, and getRecordersMap returns
 * an instance's recorders by name.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface ILiveStreamRecordManager
{
	public void init(IVHost vhost);
	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters params);
	public void stopRecording(IApplicationInstance appInstance, String streamName);
	public void splitRecording(IApplicationInstance appInstance, String streamName);
	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName);
	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance);
}
