package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * command to disable a memory map entry
 * 
 */
public class DisableMemory extends AbstractNumberMemoryCommand
{

	public DisableMemory(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	/**
	 * 
	 * @param connection 
	 * @param execContext 
	 * @param region the id of the region to disable
	 * 
	 * @throws PropertyException
	 * @throws DebugException 
	 */
	@Override
	void memAction(IConnection connection, IExecutionContext execContext, int region) throws PropertyException,
			DebugException
	{
		// Called once per id, only after execute has checked that every listed id exists. One
		// message is added per region, so the result lists the ids in the order given.
		connection.getMemoryContext().getMemoryManager().disableRegion(region);
		addMessage(Messages.MEMORY_ENTRY_DISABLED.format(region));
	}

}
