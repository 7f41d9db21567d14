package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls a client was sent that wait for their result, by call id (the transaction id the
 * client answers with).
 */
public class ClientCallResults
{
	private Map<Integer, IModuleCallResult> pendingResults = new HashMap<Integer, IModuleCallResult>();
	private int resultIndex = 1;

	public synchronized int add(IModuleCallResult callResult)
	{
		int index = resultIndex++;
		pendingResults.put(Integer.valueOf(index), callResult);
		return index;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callResult = null;
		synchronized(this)
		{
			callResult = pendingResults.remove(Integer.valueOf((int)params.getDouble(1)));
		}
		if (callResult != null)
			callResult.onResult(client, function, params);
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
