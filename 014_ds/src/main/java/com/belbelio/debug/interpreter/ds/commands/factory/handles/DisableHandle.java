package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.DisableCommand;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.DisableBreakpoint;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.memory.DisableMemory;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Providing disable command handle
 */
public class DisableHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// These are factory control strings and are therefore not translated
	//
	private static final String MEMORY = "memory";
	/**
	 * The sub-command is the plural "breakpoints", the same as for delete and enable.
	 */
	private static final String BREAKPOINT = "breakpoints";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with producing the disable command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public DisableHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		factory.addCommand(new ClassBasedHandle(MEMORY, DisableMemory.class, this, CommandGroup.DATA));
		// Here breakpoints is registered under DATA, the same as memory, whereas delete puts it
		// under BREAKPOINTS.
		factory.addCommand(new ClassBasedHandle(BREAKPOINT, DisableBreakpoint.class, this, CommandGroup.DATA));
	}


	/**
	 * Producing the disable command object
	 * 
	 * @param aCommand
	 *            The arguments given to the command object
	 * @return The disable command object
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// This builds the parent's own command; the children build their own classes through the
		// factory.
		return new DisableCommand(aCommand, this);
	}
}
