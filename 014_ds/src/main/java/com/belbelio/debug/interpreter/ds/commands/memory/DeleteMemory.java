/*
 * Deletes memory regions by id: the base class validates the ids and checks that they exist, then
 * memAction removes each one from the connection's memory manager and adds a message naming it.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * the delete memory command
 * 
 */
public class DeleteMemory extends AbstractNumberMemoryCommand
{

	public DeleteMemory(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * 
	 * @param connection 
	 * @param execContext 
	 * @param region the memory map id to delete
	 * 
	 * @throws PropertyException
	 * @throws DebugException 
	 */
	@Override
	void memAction(IConnection connection, IExecutionContext execContext, int region) throws PropertyException,
			DebugException
	{
		// Each deleted id gets its own MEMORY_ENTRY_DELETED message in the shared command result.
		connection.getMemoryContext().getMemoryManager().deleteRegion(region);
		addMessage(Messages.MEMORY_ENTRY_DELETED.format(region));
	}

}
