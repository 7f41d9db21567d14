package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

// the sample descriptions of a data track: one entry of each data type, nothing past the entry header
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public int getItemCount()
	{
		return dataTypes.size();
	}

	@Override
	public int parse(byte[] entryBytes)
	{
		return (entryBytes == null || entryBytes.length < ENTRYHEADERSIZE) ? 0 : ENTRYHEADERSIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof QTWriterTrackCodecConfigData && dataTypes.equals(((QTWriterTrackCodecConfigData)obj).dataTypes);
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}
