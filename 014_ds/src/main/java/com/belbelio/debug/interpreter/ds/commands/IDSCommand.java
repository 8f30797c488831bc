package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.interpreter.ICommand;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;

/**
 * Contains the interface to a DS command.
 * 
 * @see com.belbelio.debug.core.interfaces.interpreter.ICommand
 */
public interface IDSCommand extends ICommand<DSInternalState> {

	// Returns the text of the command itself, without its parameters.
	String getCommandText();
	
	/**
	 * Validates the command and its parameters.
	 * @throws DSException if the command is invalid
	 * */
	void validate(IConnection context, DSInternalState state) throws DSException;
	
	/**
	 * Returns the originating command text.
	 * 
	 */
	String getRawText();
	
	/**
	 * Returns whether multiple simultaneous executions of the command from multiple
	 * threads are allowed.
	 * 
	 */
	boolean isThreadSafe();
	
	boolean isFlowControlCommand();
	
}
