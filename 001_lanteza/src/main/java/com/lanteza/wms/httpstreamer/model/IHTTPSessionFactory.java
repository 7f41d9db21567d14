/*
 * Contract for a factory that creates HTTP streamer session instances.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public IHTTPStreamerSession createHTTPSessionInstance();
}
