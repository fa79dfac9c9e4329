/*
 * Registry mapping each command name to an ordered list of command objects; several commands may
 * share a name, and a lookup picks the first one in list order that accepts the request. Every
 * access to the map holds one lock object, and the list and name getters return copies, so callers
 * can iterate without the lock.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String,List<ICommandInterfaceCommand>> commands = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String name,String className)
	{
		// A position of -1 always appends.
		addCommand(name, className, -1);
	}
	
	public void addCommand(String name,ICommandInterfaceCommand command)
	{
		addCommand(name, command, -1);
	}
	
	/**
	 * Loads the class by name and creates it through its no-argument constructor; any failure,
	 * such as a missing class or one that is not a command, is logged and nothing is registered.
	 */
	public void addCommand(String name,String className,int pos)
	{
		ICommandInterfaceCommand command = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			if(cls == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.substring("",261/66)+className);
			}
			else
			{
				command = (ICommandInterfaceCommand)cls.newInstance();
				if(command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.regionMatches(31+32, "")+className);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.substring("",55*35)+e.toString());
		}
		
		if(command != null)
		{
	        addCommand(name, command,pos);
		}
	}

	public void addCommand(String name,ICommandInterfaceCommand command,int pos)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> l = commands.get(name);
			if(l == null)
			{
				l = new ArrayList<ICommandInterfaceCommand>();
				commands.put(name, l);
			}
			
			// Out-of-range positions append: with two entries, pos 5 or -1 adds at index 2, while
			// pos 0 inserts first, so getCommand tries it before the others.
			if(pos<0 || pos>=l.size())
				l.add(command);
			else
				l.add(pos, command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> commandNames = new HashSet<String>();
		synchronized(lock)
		{
			commandNames.addAll(commands.keySet());
		}
		
		return commandNames;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> l = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> cl = commands.get(name);
			if(cl != null)
			{
				l.addAll(cl);
			}
		}
		
		return l;
	}
	
	/**
	 * canHandle runs while the lock is held, so a slow check blocks registrations and other
	 * lookups; a canHandle that throws counts as a refusal and the search goes on.
	 */
	public ICommandInterfaceCommand getCommand(String name,CommandInterfaceRequestMessage message)
	{
		ICommandInterfaceCommand command = null;
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> cl = commands.get(name);
			if(cl != null)
			{
				for(ICommandInterfaceCommand v : cl)
				{
					boolean canHandle = false;
					try
					{
						canHandle = v.canHandle(message);
					}
					catch(Exception e)
					{}
					
					if(canHandle)
					{
						command = v;
						break;
					}
				}
			}
		}
		
		return command;
	}

}
