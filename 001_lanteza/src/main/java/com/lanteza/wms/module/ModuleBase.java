/*
 * Static helpers read typed call parameters from an AMFDataList, returning null or a default on a
 * type mismatch instead of converting. Other helpers build response functions and add them to the
 * client's response list: a _result that carries the call's transaction id, or an onStatus error
 * object for a client or a stream. invokePrevious hands the current call, named by params index 0,
 * to the application's module function chain together with the calling module.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of the application modules: the helpers their RTMP handlers use to read call
 * parameters (name at 0, transaction id at 1, arguments from 3), answer calls and pass
 * a call on to the module loaded before them.
 */
public class ModuleBase
{
	public static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(ModuleBase.class);
	}

	public static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	public static IMediaStream getStream(IClient client, RequestFunction function)
	{
		// The stream is found by the request's src within the client's application instance.
		return client.getAppInstance().getStreams().getStream(client, function.getSrc());
	}

	public static String getParamString(AMFDataList params, int index)
	{
		// Only a string parameter is returned; a number at this index gives null rather than a
		// converted value.
		if (params.getType(index) != AMFData.DATA_TYPE_STRING)
			return null;
		return params.getString(index);
	}

	public static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		AMFData data = params.get(index);
		// Any item with a non-null value is converted by booleanValue; other AMFData types and
		// null values fall back to defaultValue.
		if (data instanceof AMFDataItem && data.getValue() != null)
			return ((AMFDataItem)data).booleanValue();
		return defaultValue;
	}

	public static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		if (params.getType(index) != AMFData.DATA_TYPE_OBJECT)
			return null;
		return params.getObject(index);
	}

	public static void sendResult(IClient client, AMFDataList params, AMFData result)
	{
		ResponseFunction respFunc = new ResponseFunction(client);
		// Index 1 of the call's parameters is its transaction id, which lets the client match this
		// _result to its call.
		respFunc.createDefaultMessage("_result", params.getDouble(1));
		respFunc.addBody(result);
		client.getRespFunctions().add(respFunc);
	}

	public static void sendResult(IClient client, AMFDataList params, String result)
	{
		sendResult(client, params, new AMFDataItem(result));
	}

	public static void sendResult(IClient client, AMFDataList params, double result)
	{
		sendResult(client, params, new AMFDataItem(result));
	}

	public static void sendResult(IClient client, AMFDataList params, boolean result)
	{
		sendResult(client, params, new AMFDataItem(result));
	}

	public static void sendClientOnStatusError(IClient client, String code, String description)
	{
		ResponseFunction respFunc = new ResponseFunction(client);
		// Sent with transaction id 0 rather than a call's id.
		respFunc.createDefaultMessage("onStatus", 0.0D);
		respFunc.addBody(createStatusError(code, description));
		client.getRespFunctions().add(respFunc);
	}

	public static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		IClient client = stream.getClient();
		// Built from the stream's client and response object and given the stream's src, so the
		// status is addressed to that stream rather than to the connection.
		ResponseFunction respFunc = new ResponseFunction(client, stream.getRespAMFDataObj());
		respFunc.createDefaultMessage("onStatus", 0.0D);
		respFunc.setSrc(stream.getSrc());
		respFunc.addBody(createStatusError(code, description));
		client.getRespFunctions().add(respFunc);
	}

	private static AMFDataObj createStatusError(String code, String description)
	{
		AMFDataObj status = new AMFDataObj();
		// Every status object carries level error, plus the given code and description.
		status.put("level", new AMFDataItem("error"));
		status.put("code", new AMFDataItem(code));
		status.put("description", new AMFDataItem(description));
		return status;
	}

	public void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		// Names this instance as the calling module.
		invokePrevious(this, client, function, params);
	}

	public void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList params)
	{
		// The method name is taken from params index 0, so params must be the call's own parameter
		// list.
		client.getAppInstance().getModFunctions().invokePrevious(params.getString(0), module, client, function, params);
	}
}
