/*
 * Callback that receives the client, the request function and the parameter list of a module
 * call's result.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IModuleCallResult
{
	public void onResult(IClient client, RequestFunction function, AMFDataList params);
}
