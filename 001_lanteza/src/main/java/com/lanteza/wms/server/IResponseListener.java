package com.lanteza.wms.server;

/**
 * Told when the bytes of a response message start and stop going out to the session.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage responseMessage);
	public void onResponseWriteStop(RtmpResponseMessage responseMessage);
}
