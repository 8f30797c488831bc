/*
 * Implements "advance" by composing two other commands: a tbreak command built from the same raw
 * arguments places a temporary breakpoint, then a continue command with no arguments resumes the
 * target until that breakpoint is hit. Both helpers build a ParsedCommand by hand, validate it and
 * execute it against the same connection, execution context and state. Order matters: the
 * breakpoint must exist before execution resumes.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.TBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvanceCommand extends AbstractDSCommand {

	public static final String ADVANCE_COMMAND = "advance";
	
	private static final String TBREAK_COMMAND = "tbreak";
	
	private static final String CONTINUE_COMMAND = "continue";

	public AdvanceCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
			throws DSException {
		try {
			// If placing the breakpoint throws, continueExecution is skipped, so the target is not
			// resumed without the stop point.
			createTemporaryBreakpoint(context, execContext, state);
			continueExecution(context, execContext, state);
		} catch(DSException ge) {
			// issues setting breakpoint and continuing are not fatal
			getCommandResult().addError(ge);
		} catch (DebugException de) {
			// Errors from either step are added to the result rather than thrown, so the command
			// itself returns normally.
			getCommandResult().addError(de);
		}
		return getCommandResult();
	}


	private void createTemporaryBreakpoint(IConnection context, IExecutionContext execContext, DSInternalState state) throws FeatureNotSupportedException, DebugException {
		// we want to set a temporary breakpoint with the same arguments as the advance
		// command. 
		ParsedCommand pe = new ParsedCommand();
		pe.setCommand(new Token(TBREAK_COMMAND, TBREAK_COMMAND));
		// Passing the raw parameters unchanged lets tbreak parse the location text exactly as it
		// followed "advance".
		pe.setParameters(getRawParameters());
		TBreakCommand cmd = new TBreakCommand(pe, handle, Collections.singletonList("-d"));
		cmd.setNotifyOfPending(false);
		cmd.validate(context, state);
		// create the temporary breakpoint
		cmd.execute(context, execContext, state);
	}
	
	private void continueExecution(IConnection context, IExecutionContext execContext, DSInternalState state) throws FeatureNotSupportedException, DebugException {
		// to continue to the temporary breakpoint, we use the continue
		// command. again, we have to set up some dummy arguments for this
		ParsedCommand pe = new ParsedCommand();
		// With an empty parameter list, ContinueCommand.validate sets its ignore count to -1, so
		// the breakpoint ignore-count search is skipped and the target simply runs.
		List<Parameter> params = new ArrayList<Parameter>();							
		pe.setCommand(new Token(CONTINUE_COMMAND, CONTINUE_COMMAND));
		pe.setParameters(params);
		ContinueCommand cmd = new ContinueCommand(pe, handle);
		cmd.validate(context, state);
		cmd.execute(context, execContext, state);
	}
	
	@Override
	public void validate(IConnection context) throws DSException {
		List<Parameter> params = getParameters();
		// Only a missing location is rejected here; the form of the location is left to the tbreak
		// command's own validation.
		if (params.size() == 0) {
			throw new DSException(Messages.TOO_FEW_PARAMETERS);
		}
	}
	@Override
	public String getCommandText() {
		return ADVANCE_COMMAND;
	}
	
}
