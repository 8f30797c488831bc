package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.CoreApplyCommand;
import com.belbelio.debug.interpreter.ds.commands.CoreCommand;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle for the core command
 */
public class CoreHandle extends ParentCommandHandle
{
	/**
	 * Construct the handle to produce the correct core command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public CoreHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);
		// The only child is "apply". It is registered under RUNNING regardless of the group given
		// to this handle.
		factory.addCommand(new ClassBasedHandle("apply", CoreApplyCommand.class, this, CommandGroup.RUNNING));
	}


	/**
	 * Creates the core command object
	 * 
	 * @param aSubcmdString
	 *            The command arguments
	 * @return A reference to a new core command object
	 * @exception DSException
	 *                If the command arguments cannot be parsed
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aSubcmdString) throws DSException
	{
		// CoreCommand parses the arguments itself, and any DSException it raises passes straight
		// through.
		return new CoreCommand(aSubcmdString, this);
	}
}
