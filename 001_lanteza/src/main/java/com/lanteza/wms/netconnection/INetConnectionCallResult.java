/*
 * Receives the reply to a call; NetConnection.call and callConnect register it under the call's
 * id.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
