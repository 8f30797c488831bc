package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.DeleteCommand;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.DeleteBreakpoint;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.memory.DeleteMemory;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle assisting with producing the correct delete command object
 */
public class DeleteHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// These are factory control strings and are therefore not translated
	//
	private static final String MEMORY = "memory";
	/**
	 * The sub-command is the plural "breakpoints". Renaming either string changes the name users
	 * type.
	 */
	private static final String BREAKPOINT = "breakpoints";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with producing the delete command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public DeleteHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		// Add the delete commands to the current command context
		factory.addCommand(new ClassBasedHandle(MEMORY, DeleteMemory.class, this, CommandGroup.DATA));
		// Memory goes under DATA and breakpoints under BREAKPOINTS, so the two children fall in
		// different groups.
		factory.addCommand(new ClassBasedHandle(BREAKPOINT, DeleteBreakpoint.class, this, CommandGroup.BREAKPOINTS));
	}


	/**
	 * Producing the delete command object
	 * 
	 * @param aCommand
	 *            The arguments given to this command
	 * @return The delete command object produced by this handle
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// This builds the parent's own command; the memory and breakpoints children build their
		// own classes through the factory.
		return new DeleteCommand(aCommand, this);
	}
}
