package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public CommandInterfaceCommandHandler()
	{
	}
	
	/**
	 * Adds a new ICommandInterfaceCommand to the handler.  Each command will be stored in each list by order of addition.
	 * @param name
	 * @param commandClassName
	 * @return void
	 */
	public void addCommand(String name,String commandClassName)
	{
		addCommand(name,commandClassName,-1);
	}

	public void addCommand(String name,ICommandInterfaceCommand command)
	{
		addCommand(name,command,-1);
	}

	/**
	 * Adds a new ICommandInterfaceCommand to the handler.  Each command will be stored in each list by order of addition.
	 * @param name
	 * @param commandClassName
	 * @param insert The position to insert the command
	 * @return void
	 */
	public void addCommand(String name,String commandClassName, int insert)
	{
		ICommandInterfaceCommand command = null;

		try
		{
			Class<?> c = null;
			
			// Attempt to load module class for this command
			while (true) 
			{
				c = Class.forName(commandClassName);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.endsWith("", 708 / 130)+commandClassName);
					break;
				}
				
				command = (ICommandInterfaceCommand) c.newInstance();
				if (command != null)
					break;
				
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(JSON.endsWith("", 528 / 102)+commandClassName);
				break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(JSON.endsWith("", 37 + 16),e);
		}

		if (command != null)
			addCommand(name,command,insert);
	}

	/**
	 * Adds a new ICommandInterfaceCommand to the handler.  Each command will be stored in each list by order of addition.
	 * @param name
	 * @param command
	 * @param insert The position to insert the command
	 * @return void
	 */
	public void addCommand(String name,ICommandInterfaceCommand command,int insert)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> commands = commandsByName.get(name);
			if (commands == null)
			{
				commands = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name,commands);
			}
			
			if (insert >= 0 && insert < commands.size())
				commands.add(insert,command);
			else
				commands.add(command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized(lock)
		{
			commandNames.addAll(commandsByName.keySet());
		}
		return commandNames;
	}

	/**
	 * get handlers by name.
	 * @param name
	 * @return List&lt;ICommandInterfaceCommand&gt;
	 */
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> handlers = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> storedHandlers = commandsByName.get(name);
			if (storedHandlers != null)
				handlers.addAll(storedHandlers);
		}
		return handlers;
	}
	
	/**
	 * get the first handler stored under name that can handle the request.
	 * @param name
	 * @param request
	 * @return ICommandInterfaceCommand
	 */
	public ICommandInterfaceCommand getCommand(String name, CommandInterfaceRequestMessage request)
	{
		ICommandInterfaceCommand theHandler = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> handlers = commandsByName.get(name);

			if (handlers != null)
			{
				for(ICommandInterfaceCommand handler : handlers)
				{
					boolean handled = false;
					try
					{
						handled = handler.canHandle(request);
					}
					catch (Exception e)
					{
					}

					if (handled)
					{
						theHandler = handler;
						break;
					}
				}
			}
		}
		return theHandler;
	}
}
