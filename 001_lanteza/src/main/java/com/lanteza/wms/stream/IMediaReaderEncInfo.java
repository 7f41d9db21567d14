/*
 * Lets a reader hand out its MediaReaderEncInfo.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderEncInfo
{
	public MediaReaderEncInfo getEncInfo();
}
