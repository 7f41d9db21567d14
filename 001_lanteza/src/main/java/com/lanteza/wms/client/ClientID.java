/*
 * Holds a client id number, set from the start id given to the constructor.
 */
package com.lanteza.wms.client;

public class ClientID
{
	private int clientId = 0;

	public ClientID(int startId)
	{
		this.clientId = startId;
	}
}
