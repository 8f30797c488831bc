package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.append.AppendBinaryMemoryCommand;
import com.belbelio.debug.interpreter.ds.commands.append.AppendBinaryValueCommand;
import com.belbelio.debug.interpreter.ds.commands.append.AppendCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Providing command handle for the append command
 */
public class AppendHandle extends ParentCommandHandle
{
	/**
	 * The command prefix used to locate this command in the cli object
	 */
	static final String APPEND_CMD_PREFIX = "append "; //$NON-NLS-1$

	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Default Append sub-commands
	 */
	public static final String APPEND_BINARY = "binary";
	/**
	 * Renaming any of these changes the sub-command name registered in the constructor.
	 */
	public static final String APPEND_MEMORY = "memory";
	public static final String APPEND_VALUE = "value";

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
	public AppendHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		// Binary is itself a parent handle, so it opens a further level with its own memory and
		// value children.
		factory.addCommand(new AppendBinaryHandle(APPEND_BINARY, this, CommandGroup.FILES));
		// Memory and value here build the same classes as the binary children, so "memory" and
		// "binary memory" produce the same command type.
		factory.addCommand(new ClassBasedHandle(APPEND_MEMORY, AppendBinaryMemoryCommand.class, this, CommandGroup.FILES));
		factory.addCommand(new ClassBasedHandle(APPEND_VALUE, AppendBinaryValueCommand.class, this, CommandGroup.FILES));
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
		// This builds the parent's own command, separate from the child classes registered above.
		return new AppendCommand(aCommand, this);
	}
}
