/*
 * A command-interface handler: canHandle tests a request, and invoke fills its response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
	public boolean canHandle(CommandInterfaceRequestMessage request);
}
