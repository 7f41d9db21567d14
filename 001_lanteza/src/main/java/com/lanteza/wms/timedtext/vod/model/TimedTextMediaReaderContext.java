/*
 * Bundles what a VOD timed text provider works from into one ITimedTextContext: the media reader
 * and its random access reader class name, the application instance, the base path, name and
 * extension of the media, the stream and the caption request. The fields are public, so code can
 * read or replace them directly instead of going through getters.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * What a VOD timed text provider needs to know about the media file being read.
 */
public class TimedTextMediaReaderContext implements ITimedTextContext
{
	public IMediaReader mediaReader = null;
	public String randomAccessReaderClass = null;
	public IApplicationInstance appInstance = null;
	public String basePath = null;
	public String mediaName = null;
	public String mediaExtension = null;
	public IMediaStream stream = null;
	public TimedTextRequest captionRequest = null;

	/**
	 * Stores each argument as given with no checks, so any field may be null.
	 */
	public TimedTextMediaReaderContext(IMediaReader mediaReader, String randomAccessReaderClass, IApplicationInstance appInstance, String basePath, String mediaName, String mediaExtension, IMediaStream stream, TimedTextRequest captionRequest)
	{
		this.mediaReader = mediaReader;
		this.randomAccessReaderClass = randomAccessReaderClass;
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.stream = stream;
		this.captionRequest = captionRequest;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
