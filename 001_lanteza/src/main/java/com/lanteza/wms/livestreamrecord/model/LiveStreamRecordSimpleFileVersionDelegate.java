package com.lanteza.wms.livestreamrecord.model;

import java.io.File;

/**
 * Names the files of a recording [base name]_[n].[extension], with the lowest n whose file does
 * not exist yet.
 */
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return nextFreeFilename(liveStreamRecord.getBaseFilePath());
	}

	protected String nextFreeFilename(String baseFilePath)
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

		File file = null;
		int version = 0;
		do
		{
			file = new File(baseFile.getParentFile(), baseName + "_" + version + extension);
			version++;
		}
		while (file.exists());

		return file.getPath();
	}
}
