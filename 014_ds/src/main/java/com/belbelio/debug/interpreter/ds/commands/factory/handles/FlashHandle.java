package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.flash.FlashCommand;
import com.belbelio.debug.interpreter.ds.commands.flash.FlashLoadCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle assisting with the production of the correct flash
 * command object
 */
public class FlashHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// This string is a factory control string and is therefore not translated
	//
	private static final String LOAD_COMMAND = "load";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with the production of the correct flash
	 * command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public FlashHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);
		// "load" is the only child, and it sits in the FLASH group whatever group this handle was
		// given.
		factory.addCommand(new ClassBasedHandle(LOAD_COMMAND, FlashLoadCommand.class, this, CommandGroup.FLASH));
	}


	/**
	 * Producing the flash command object
	 * 
	 * @param aCommand
	 *            The arguments given to this command
	 * @return The flash command object produced by this handle
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// FlashCommand parses the arguments itself, and any DSException it raises passes straight
		// through.
		return new FlashCommand(aCommand, this);
	}
}
