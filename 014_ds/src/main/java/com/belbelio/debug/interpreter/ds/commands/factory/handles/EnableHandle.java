package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.EnableCommand;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.EnableBreakpoint;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.memory.EnableMemory;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Providing enable command handle
 */
public class EnableHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// These values are factory control strings and are therefore not translated
	//
	private static final String MEMORY = "memory";
	/**
	 * The sub-command is the plural "breakpoints", the same as for delete and disable.
	 */
	private static final String BREAKPOINT = "breakpoints";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with producing the enable command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public EnableHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		// Add the enable commands to the current command context
		factory.addCommand(new ClassBasedHandle(MEMORY, EnableMemory.class, this, CommandGroup.DATA));
		// As with disable, breakpoints is registered under DATA, the same as memory.
		factory.addCommand(new ClassBasedHandle(BREAKPOINT, EnableBreakpoint.class, this, CommandGroup.DATA));
	}


	/**
	 * Producing the enable command object
	 * 
	 * @param aCommand
	 *            The arguments given to this command
	 * @return The enable command object produced by this handle
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// This builds the parent's own command; the memory and breakpoints children build their
		// own classes through the factory.
		return new EnableCommand(aCommand, this);
	}
}
