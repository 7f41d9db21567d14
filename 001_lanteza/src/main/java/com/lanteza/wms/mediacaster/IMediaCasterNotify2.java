/*
 * Adds listener calls for a connection attempt starting, succeeding or failing, and for the stream
 * starting and stopping.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNotify2 extends IMediaCasterNotify
{
	public void onConnectStart(IMediaCaster mediaCaster);
	public void onConnectSuccess(IMediaCaster mediaCaster);
	public void onConnectFailure(IMediaCaster mediaCaster);
	public void onStreamStart(IMediaCaster mediaCaster);
	public void onStreamStop(IMediaCaster mediaCaster);
}
