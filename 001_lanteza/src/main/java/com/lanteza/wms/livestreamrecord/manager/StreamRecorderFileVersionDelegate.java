package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

/**
 * Names the files of a stream recorder's recording from its template, as
 * LiveStreamRecordFileVersionDelegate does.
 */
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder streamRecorder)
	{
		return buildFilename(streamRecorder.getBaseFilePath(), streamRecorder.getSegmentNumber(), streamRecorder.getStartTime(), streamRecorder.getStreamName(), streamRecorder.getAppInstance());
	}
}
