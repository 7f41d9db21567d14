/*
 * Dispatches completed RequestFunction messages and skips any still partial. Data types 0x12 and
 * 0x0F go to the stream matching their source id. Commands of type 0x14 or 0x11 whose first AMF
 * item is a string go to call-result handling for two specific names; otherwise they go to the
 * source's stream, or to the connection when the source is not positive. Any other type is only
 * logged with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection conn, List prevRequests)
	{
		String func = null;
		RequestFunction requestFunc = null;
		
		//Process each function received
		
		MediaStreamMap streams = conn.getStreams();
		int src = 0;
		// These ids appear only in the log line for unhandled types.
		int netConnectionId = conn.getNetConnectionId();
		int clientId = conn.getClientId();
		int cnt = 0;
		
		for (Iterator<RequestFunction> it = prevRequests.iterator(); it.hasNext();)
		{
			cnt++;
			requestFunc = it.next();

			if(requestFunc.isPartial())
				continue;

			if (requestFunc.getType() == 0x12 || requestFunc.getType() == 0x0f )
			{
				src = requestFunc.getSrc();
				if (src > 0)
				{
					IMediaStream stream = streams.getStream(conn, src);
					if (stream != null)
						stream.handleCallback(requestFunc);
				}					
			}
			else if(requestFunc.getType() == 0x14 || requestFunc.getType() == 0x11)
			{
				AMFDataList amfData = requestFunc.getMessage();
				if(amfData != null)
				{
					AMFData amfFunc = amfData.get(0);

					// Type 2 items are the ones treated as strings, since the value is cast to
					// String.
					if (amfFunc.getType() == 2)
					{
						func = (String)amfFunc.getValue();
						boolean processed = false;

						// Either of these two names routes the message to the connection's call
						// results instead of a callback.
						if (func.equals(JSON.endsWith("", -38 - -26)) || func.equals(Base64.startsWith(622 / 163, "")))
						{
							processed = true;
							conn.getCallResults().handleResult(conn, requestFunc, amfData);
						}
						
						if(!processed)
						{
							src = requestFunc.getSrc();
							// A positive source routes to that stream, while zero or less routes
							// to the connection itself.
							if (src > 0)
							{
								IMediaStream stream = streams.getStream(conn, src);
								if (stream != null)
									stream.handleCallback(requestFunc);
							}
							else
							{
								conn.handleCallback(requestFunc);
							}
						}
						
						
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.endsWith("", 45 * 19) + netConnectionId + "" + clientId + JSON.endsWith("", 25 * 43) + DebugUtils.formatBytes(requestFunc.getData()) + "\n");
			}
		}
	}
}
