package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.InfoBreakPoints;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.InfoBreakpointsCapabilitiesCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle to produce the correct info breakpoints command object based on
 * the command arguments
 */
public class InfoBreakpointsHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// This is a factory control string and is therefore not translated
	//
	private static final String BREAKPOINTS_CAPABILITIES = "capabilities";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with producing the correct info
	 * breakpoints command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public InfoBreakpointsHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		// "capabilities" is the only child and is registered under STATUS.
		super(aName, aParent, aGroup);

		// Add the breakpoints capabilities command to the current command context
		factory.addCommand(new ClassBasedHandle(BREAKPOINTS_CAPABILITIES, InfoBreakpointsCapabilitiesCommand.class, this, CommandGroup.STATUS));
	}


	/**
	 * Producing the info breakpoints command object
	 * 
	 * @param aCommand
	 *            The arguments given to this command
	 * @return The info breakpoints command object produced by this handle
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// The parent's own command is InfoBreakPoints, separate from the capabilities child built
		// by the factory.
		return new InfoBreakPoints(aCommand, this);
	}
}
