package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Behaves exactly like PrintCommand under another command name; only the constructor is defined
 * here.
 */
public class InspectCommand extends PrintCommand
{

	/**
	 * @param pe
	 *            The ParsedCommand that was parsed on the command line
	 * @param handle
	 *            The command handle
	 */
	public InspectCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

}
