/*
 * A command-interface command: canHandle decides whether it takes a request, and invoke fills in
 * the response.
 */
package com.lanteza.wms.server;

public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage request);
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response);
}
