package com.belbelio.debug.interpreter.cmm.commands;

/**
 * Implementation of the "SYStem.Option.PC" command; it takes no action.
 */
public class SystemOptionPCCommand extends AbstractCMMCommand {
	
	/**
	 * Adds no parameter parsing or execution; all behaviour comes from AbstractCMMCommand.
	 */
	@Override
    protected void doInitialize() {
		// nothing to do.
	}

}
