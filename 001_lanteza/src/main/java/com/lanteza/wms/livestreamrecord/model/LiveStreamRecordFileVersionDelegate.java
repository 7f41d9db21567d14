package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

import org.joda.time.DateTime;

/**
 * Names the files of a recording from a template. The template may hold ${BaseFileName} (the
 * name of the recording's base file without its extension), ${SegmentNumber},
 * ${RecordingStartTime}, ${SourceStreamName}, ${ApplicationName} and ${ApplicationInstanceName};
 * the file goes into the folder of the base file and keeps its extension.
 */
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	public static final String DEFAULT_FILETEMPLATE = "${BaseFileName}_${RecordingStartTime}_${SegmentNumber}";
	public static final String RECORDINGSTARTTIME_FORMAT = "yyyy-MM-dd-HH.mm.ss.SSS";

	protected String fileTemplate = DEFAULT_FILETEMPLATE;

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return buildFilename(liveStreamRecord.getBaseFilePath(), liveStreamRecord.getSegmentNumber(), liveStreamRecord.getStartTime(), liveStreamRecord.getStreamName(), null);
	}

	protected String buildFilename(String baseFilePath, int segmentNumber, DateTime startTime, String streamName, IApplicationInstance appInstance)
	{
		File baseFile = new File(baseFilePath);
		String baseName = baseFile.getName();
		String extension = "";
		int extIdx = baseName.lastIndexOf('.');
		if (extIdx > 0)
		{
			extension = baseName.substring(extIdx);
			baseName = baseName.substring(0, extIdx);
		}

		String name = fileTemplate;
		name = name.replace("${BaseFileName}", baseName);
		name = name.replace("${SegmentNumber}", String.valueOf(segmentNumber));
		name = name.replace("${RecordingStartTime}", (startTime == null ? DateTime.now() : startTime).toString(RECORDINGSTARTTIME_FORMAT));
		name = name.replace("${SourceStreamName}", streamName == null ? "" : streamName);
		if (appInstance != null)
		{
			name = name.replace("${ApplicationName}", appInstance.getApplication().getName());
			name = name.replace("${ApplicationInstanceName}", appInstance.getName());
		}

		return new File(baseFile.getParentFile(), name + extension).getPath();
	}
}
