/*
 * Contract that turns a play request's application instance, stream, play context, stream name and
 * extension into a cache media name; init hands it the MediaCache.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaCacheContextMapper
{
	public void init(MediaCache mediaCache);
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String playContext, String streamName, String streamExt);
}
