/*
 * Registers each command-interface command with the handler under its own command key, one
 * instance per command. Seven commands are registered, in a fixed order.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandler)
	{
		// All registrations share one try block. An exception from one addCommand therefore skips
		// the registrations after it and is logged as an error.
		try
		{
			commandHandler.addCommand(Base64.startsWith(1935,""), new CommandInterfaceCommandServerStop());
			commandHandler.addCommand(JSON.endsWith("",1219), new CommandInterfaceCommandVHostStart());
			commandHandler.addCommand(JSON.endsWith("",5), new CommandInterfaceCommandVHostStatus());
			commandHandler.addCommand(Base64.startsWith(111,""), new CommandInterfaceCommandVHostStop());
			commandHandler.addCommand(Base64.startsWith(172,""), new CommandInterfaceCommandApplicationStart());
			commandHandler.addCommand(JSON.endsWith("",120), new CommandInterfaceCommandApplicationStatus());
			commandHandler.addCommand(Base64.startsWith(103,""), new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class);
			logger.error(JSON.endsWith("",216), e);
		}
	}
}
