package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordSimpleFileVersionDelegate;

/**
 * Names the files of a stream recorder's recording [base name]_[n].[extension], as
 * LiveStreamRecordSimpleFileVersionDelegate does.
 */
public class StreamRecorderSimpleFileVersionDelegate extends LiveStreamRecordSimpleFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	@Override
	public String getFilename(IStreamRecorder streamRecorder)
	{
		return nextFreeFilename(streamRecorder.getBaseFilePath());
	}
}
