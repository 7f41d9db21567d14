/*
 * Callbacks for a media reader's life: created, initialized, opened, metadata extracted and
 * closed; every callback except creation also gets the stream.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderActionNotify
{
	public void onMediaReaderCreate(IMediaReader mediaReader);
	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);
	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
