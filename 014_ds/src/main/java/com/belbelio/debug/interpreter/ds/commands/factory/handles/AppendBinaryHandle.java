package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.append.AppendBinaryCommand;
import com.belbelio.debug.interpreter.ds.commands.append.AppendBinaryMemoryCommand;
import com.belbelio.debug.interpreter.ds.commands.append.AppendBinaryValueCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Providing command handle for the append binary command
 */
public class AppendBinaryHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// These are factory control strings and are therefore not translated
	//
	private static final String APPEND_BINARY_MEMORY = "memory";
	/**
	 * Renaming either string changes the sub-command name registered below.
	 */
	private static final String APPEND_BINARY_VALUE = "value";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with creating the correct command object
	 * used to run the command
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public AppendBinaryHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		// Each child pairs a sub-command name with the command class it builds. Both children sit
		// in the FILES group, whatever group this handle was given.
		factory.addCommand(new ClassBasedHandle(APPEND_BINARY_MEMORY, AppendBinaryMemoryCommand.class, this, CommandGroup.FILES));
		factory.addCommand(new ClassBasedHandle(APPEND_BINARY_VALUE, AppendBinaryValueCommand.class, this, CommandGroup.FILES));
	}


	/**
	 * Produces the correct command object used to run the command
	 * 
	 * @param aCommand
	 *            Contains all of the arguments given
	 * @return The command object used to run the command
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand)
	{
		// This builds the parent's own command; the memory and value children build their own
		// classes through the factory.
		return new AppendBinaryCommand(aCommand, this);
	}
}
