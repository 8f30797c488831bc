package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.diagnostic.DiagnosticCommand;
import com.belbelio.debug.interpreter.ds.commands.diagnostic.DiagnosticMemory;
import com.belbelio.debug.interpreter.ds.commands.diagnostic.DiagnosticSymbols;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The command handle to assist with creating the diagnostic command object
 */
public class DiagnosticHandle extends ParentCommandHandle
{
	// @formatter:off
	////////////////////////////////////////////////////////////////////////////

	// These values are factory control strings and are therefore not translated
	//
	private static final String DIAGNOSTIC_MEMORY = "memory";
	/**
	 * Renaming either string changes the sub-command name registered below.
	 */
	private static final String DIAGNOSTIC_SYMBOLS = "symbols";

	////////////////////////////////////////////////////////////////////////////
	// @formatter:on


	/**
	 * Construct the handle to assist with creating the correct diagnostic
	 * command object
	 * 
	 * @param aName
	 *            The name of the command to handle
	 * @param aParent
	 *            The parent command higher up the command tree
	 * @param aGroup
	 *            The group the command is registered under
	 */
	public DiagnosticHandle(String aName, ICommandHandle aParent, CommandGroup aGroup)
	{
		super(aName, aParent, aGroup);

		// Both children sit in the DIAGNOSTIC group, whatever group this handle was given.
		factory.addCommand(new ClassBasedHandle(DIAGNOSTIC_MEMORY, DiagnosticMemory.class, this, CommandGroup.DIAGNOSTIC));
		factory.addCommand(new ClassBasedHandle(DIAGNOSTIC_SYMBOLS, DiagnosticSymbols.class, this, CommandGroup.DIAGNOSTIC));
	}


	/**
	 * Produce the correct diagnostic command object
	 * 
	 * @param aCommand
	 *            Contains the arguments given to the diagnostic command
	 * @return The diagnostic command object
	 */
	@Override
	public IDSCommand getCommand(ParsedCommand aCommand) throws DSException
	{
		// This builds the parent's own command; the memory and symbols children build their own
		// classes through the factory.
		return new DiagnosticCommand(aCommand, this);
	}
}
