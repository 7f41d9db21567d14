/*
 * Gives access to a NetConnection held by the implementing object.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
}
