/*
 * Handler that NetConnection.handleCallback runs for a server command whose name it was registered
 * under.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallback
{
	public void onCallback(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
