/*
 * Routes each complete incoming message of a client by its RTMP message type. Data messages go to
 * the stream named by the message's source id, shared object messages go to SharedObject, and
 * commands go by their name string. Before the client has an application instance, only connect is
 * acted on. After that, call results go to the client's pending calls, and any other name tries
 * the application's module functions, then its components, then the source stream's callback.
 */
package com.lanteza.wms.request;

import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

// hands the complete messages of a client to their handlers: connect, call results, the application's
// module functions and the streams' callbacks
public class RequestProcessFunctions
{
	/**
	 * Each entry must be a RequestFunction; the cast sits outside the try, so only failures inside
	 * processFunction are logged per message while the loop goes on.
	 */
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Object obj : functions)
		{
			RequestFunction function = (RequestFunction) obj;
			if (function.isPartial())
				continue;
			try
			{
				processFunction(vhost, client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("processFunctions", e);
			}
		}
	}

	private static void processFunction(IVHost vhost, Client client, RequestFunction function)
	{
		int type = function.getType();
		IApplicationInstance appInstance = client.getAppInstance();

		// data messages: the stream's callbacks
		if (type == 0x12 || type == 0x0F)
		{
			// Source id 0 names no stream, so only a positive src with an app instance is looked
			// up; with no matching stream the message is dropped without a log.
			if (function.getSrc() > 0 && appInstance != null)
			{
				IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
				if (stream != null)
					stream.handleCallback(function);
			}
			return;
		}

		// shared object messages
		if (type == 0x13 || type == 0x10)
		{
			SharedObject.handleMessage(client, function);
			return;
		}

		if (type != 0x14 && type != 0x11)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).info("message type not handled: " + type + " " + client.getClientId() + " " + DebugUtils.formatBytes(function.getData()));
			return;
		}

		// commands: name, transaction id, command object, parameters
		AMFDataList params = function.getMessage();
		// An empty list or a first value that is not a string is dropped without a log.
		if (params.size() < 1 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String name = params.getString(0);

		if (appInstance == null)
		{
			if (name.equals("connect"))
				ModuleConnect.connect(vhost, client, function, params);
			else
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("command before connect: " + name + " " + client.getClientId());
			return;
		}

		// Results are recognized only after connect; a _result arriving before it is logged as a
		// command before connect.
		if (name.equals("_result") || name.equals("_error"))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		// The order matters: a module method shadows a component method and a stream callback of
		// the same name.
		if (modFunctions.invoke(name, client, function, params))
			return;
		if (modFunctions.invokeComponent(name, client, function, params))
			return;
		if (function.getSrc() > 0)
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
			{
				stream.handleCallback(function);
				return;
			}
		}

		WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("method not found: " + name + " " + client.getClientId());
	}
}
