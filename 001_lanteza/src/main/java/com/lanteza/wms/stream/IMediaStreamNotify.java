/*
 * Callback interface told when a media stream is created and when it is destroyed.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamNotify
{
	public void onMediaStreamCreate(IMediaStream stream);
	public void onMediaStreamDestroy(IMediaStream stream);
}
