package com.lanteza.wms.dvr;

// loads the recordings that a DVR stream manager finds in its storage when it starts
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrStreamManager);
	public void loadArchivedRecordings();
}
