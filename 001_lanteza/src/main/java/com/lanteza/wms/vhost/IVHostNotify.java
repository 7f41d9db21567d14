/*
 * Listener for a virtual host's lifecycle: its creation, its initialization, the start and the end
 * of its shutdown, and each client connect.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	/**
	 * Receives the connecting client with its request function and AMF parameters.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
}
