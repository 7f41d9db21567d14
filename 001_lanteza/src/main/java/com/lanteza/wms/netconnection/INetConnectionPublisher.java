/*
 * Handler held by NetConnection through setPublishHandler; play gets an output stream and an info
 * array.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public int play(INetConnection netConnection, OutputStream out, long[] info);
}
