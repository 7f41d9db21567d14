/*
 * Callbacks for a media stream being created and destroyed.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

public interface IModuleOnStream
{
	public void onStreamCreate(IMediaStream stream);
	public void onStreamDestroy(IMediaStream stream);
}
