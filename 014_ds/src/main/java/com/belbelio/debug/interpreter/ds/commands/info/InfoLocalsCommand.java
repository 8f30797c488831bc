/*
 * Implements the "info locals" command: it lists the local variables visible at the selected stack
 * frame's program address, optionally only those whose names fully match a regular expression.
 * validate runs first and compiles the parameters into the regexp field, which printVars then
 * tests against each variable name. execute collects all printed text into one character buffer
 * and turns it into a single info message. An empty buffer becomes an error. getVariables is
 * static and can be used on its own for a frame's locals.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.ConsoleFormatter;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.io.RewindableWriter;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <code>info locals [<i>regexp</i>]</code>
 *  
 *
 */
public class InfoLocalsCommand extends GenericInfoVar {
	
	/**
	 * Constructor.
	 * 
	 * @param parsedCommand
	 * @param handle
	 */
	public InfoLocalsCommand(ParsedCommand parsedCommand, ICommandHandle handle) {
		super(parsedCommand, handle);
	}

	protected String getCommandName() {
		return "info locals"; //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand#execute(com.belbelio.debug.core.interfaces.connection.IConnection, com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext, com.belbelio.debug.interpreter.ds.DSInternalState)
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {
		// The frame must be stopped before any symbols or values are read from it.
		checkContextIsStopped(context, execContext);
		
		final ICommandResult result = getCommandResult();
		
		try {
			CharArrayWriter charWriter = new CharArrayWriter();
			RewindableWriter writer = new RewindableWriter(charWriter);
			printVars(writer, context, execContext, state);
			// An empty buffer means nothing was printed, either because the frame has no locals or
			// because the regexp matched none of them.
			if (charWriter.size() == 0) {
				throw new DSException(Messages.NO_LOCAL_VARIABLES_FOUND);
			} else {
				result.addInfo(new UnlocalisedMessage(charWriter.toString()));
			}
		} catch (DSException dse) {
			throw dse;
		} catch (DebugException e) {
			throw new DSException(Messages.NO_LOCAL_VARIABLES_FOUND, e);
		}
			
		return result;
	}
	
	/**
	 * Print all the variables in the given stack frame.
	 * @param writer
	 * @param context
	 * @param execContext
	 * @param state
	 * @throws DebugException
	 */
	private void printVars(RewindableWriter writer, IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {

		IStackFrame stackFrame = getStackFrame(context, execContext, state);
		List<ISymbol> variables = getVariables(stackFrame, state);
		
		// Starts empty and becomes the line separator after the first printed entry, so the output
		// has no leading newline. Variables rejected by the regexp leave it unchanged.
		String separator = ""; //$NON-NLS-1$
		for (ISymbol variable : variables) {
			
			try {
				
				// matches() needs the whole name to match: the pattern "i" selects "i" but not
				// "idx", while "i.*" selects both.
				if (regexp == null || regexp.matcher(variable.getName()).matches()) {
					
					// The separator is written before hold, so it is kept when the variable's own
					// output is discarded on error.
					writer.append(separator);
					
					try {
						writer.hold();
						printVar(stackFrame.getSymbolContext(), writer, variable);
						separator = Platform.LS;
						writer.commit();
						continue;
					} catch (DebugException de) {
						// A failure on one variable does not stop the listing. Its partial output
						// is discarded and a formatted error naming the variable takes its place.
						de = new DebugException(Messages.DEBUG_ERROR_COMPUTING.format(variable.getName()), de);
						writer.discard();
						ConsoleFormatter fmt = ConsoleFormatter.getInstance();
						writer.append(fmt.error(de));
						writer.commit();
						separator = Platform.LS;
					} catch (RuntimeException re) {
						/* For robustness we do not expect internal errors to propagate to user - warn them and
						 * continue to evaluate other local variables.
						 */
						DebugException rde = new DebugException(Messages.INTERNAL_ERROR_COMPUTING.format(variable.getName()), re);
						writer.discard();
						ConsoleFormatter fmt = ConsoleFormatter.getInstance();
						writer.append(fmt.error(rde));
						writer.commit();
						separator = Platform.LS;
					}
				}
			} catch (IOException e) {
				// A write failure skips only this variable and reports it as a separate info line.
				// The separator is left as it was.
				getCommandResult().addInfo(Messages.INTERNAL_ERROR_COMPUTING.format(variable.getName()));
			}
		}
	}
	
	/**
	 * Returns the local variables visible at the program address of the supplied stack frame.
	 * @param stackFrame stack frame whose locals are searched
	 * @param state internal state, used for error reporting
	 * @return variables
	 * @throws DebugException
	 */
	public static List<ISymbol> getVariables(IStackFrame stackFrame, DSInternalState state) throws DebugException {
		List<ISymbol> list;
		
		IAddress pcAddr = stackFrame.getProgramAddress();

		/* Get most local scope symbol */
		ISymbol mostLocalCUSymbol = stackFrame.getSymbolContext().getSymbolTable().getMostLocalScopeSymbol(pcAddr, null);
		
		// A null scope means the symbol table has nothing covering the program address. The error
		// reports the current stack level instead of an address.
		if (mostLocalCUSymbol == null) {
			throw new DSException(Messages.NO_SCOPE_FOR_FRAME.format(state.getCurrentStackLevel()));
		} else {			
			list = SymbolUtil.findLocalVariables(stackFrame.getSymbolContext(), pcAddr);
		}
		
		return list;
	}
	
	/* (non-Javadoc)
	 * @see com.belbelio.debug.interpreter.ds.commands.interfaces.IValidatingOfflineCommand#validate(com.belbelio.debug.core.interfaces.connection.IConnection)
	 */
	@Override
	public void validate(IConnection context) throws DSException {
		
		checkNoFlags();
		
		List<Parameter> params = getParameters();
		// With no parameters regexp is not assigned here, so every local is printed.
		if (getParameters().size() >= 1) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < params.size(); i++) {
				String paramValue = params.get(i).getValue();
				/* Concatenate parameters (if more than one) for regex matching */
				builder.append(paramValue);
			}
			
			try { 
				// Parameters are joined with no separator, so "a" and "b.*" become the pattern
				// "ab.*".
				regexp = Pattern.compile(builder.toString());
			} catch (PatternSyntaxException e) {
				// Only the first parameter is quoted in the message, even when several were
				// concatenated into the pattern.
				throw new DSException(Messages.INVALID_REGEXP.format(params.get(0)));
			}
		}
	}
}
