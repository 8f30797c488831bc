/*
 * Returns the memory map to automatic mode by resetting the connection's memory manager and
 * reporting the map as set to auto.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class MemoryAuto extends AbstractDSCommand
{
	public MemoryAuto(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException,
			DebugException
	{
		// The message is added after the reset, so auto is reported only when reset returns
		// without throwing.
		context.getMemoryContext().getMemoryManager().reset();
		addMessage(Messages.MEMORY_MAP_SET_TO.format("auto"));
		
		return getCommandResult();
	}

	@Override
	public void validate(IConnection context) throws DSException
	{
		// nothing to validate here, command takes no parameters
	}

}
