/*
 * A callback that gets a stream, the request function and its AMF parameters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface IMediaStreamCallback
{
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
