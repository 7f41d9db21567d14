/*
 * Describes a file to be streamed: its name, byte size and a double length, plus an extension
 * worked out from the name once, in the constructor.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String fileName = null;
	/**
	 * The extension stays "" when the name is null or gives no extension.
	 */
	private String fileExt = "";
	private long fileSize = 0;
	private double fileLength = 0;

	public HTTPStreamerFileInfo(String fileName, long fileSize, double fileLength)
	{
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileLength = fileLength;

		if (fileName != null)
		{
			int dotIndex = fileName.lastIndexOf('.');
			int colonIndex = fileName.indexOf(':');
			// A dot counts only after the last '/': "media/clip.mp4" gives "mp4". Without one, a
			// prefix before a colon is used: "mp4:sample" gives "mp4", and "mp4:dir.v2/clip" also
			// gives "mp4". A colon at index 0 is ignored.
			if (dotIndex >= 0 && dotIndex > fileName.lastIndexOf('/'))
				this.fileExt = fileName.substring(dotIndex + 1);
			else if (colonIndex > 0)
				this.fileExt = fileName.substring(0, colonIndex);
		}
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}
