package com.belbelio.debug.interpreter.ds.commands.mmu;

import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * This class defines the "mmu" base command.
 */
public class MMUCommand extends AbstractParentCommand
{

	/**
	 * @param pe Parsed command element.
	 * @param handle Command handle.
	 */
	public MMUCommand(ParsedCommand pe, ICommandHandle handle)
	{
		// Adds nothing to AbstractParentCommand; it only gives the "mmu" command a class of its
		// own.
		super(pe, handle);
	}
}
