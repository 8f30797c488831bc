package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Handler for processing any 'hb' commands.
 */
public class HBreakCommand extends BreakCommand {


	/**
	 * @param pe
	 *            the command line
	 * @param handle
	 *            invocation data
	 * @throws DebugException
	 */
	public HBreakCommand(ParsedCommand pe, ICommandHandle handle) throws DebugException {
		// The same as break, but with the hardware execution-address condition.
		super(pe, handle, BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, true, EMPTY_LIST);
	}

}
