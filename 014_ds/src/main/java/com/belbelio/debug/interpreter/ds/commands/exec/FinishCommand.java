/*
 * Implements finish, which steps out of the current function and reports where execution returned
 * and what the function returned. validate turns the optional argument into count. execute looks
 * up the function containing the current PC, steps out count times through the run control and
 * waits for pending events. When the step was blocking, it then looks up the function now
 * containing the PC and the original function's return value, which is stored as an internal
 * variable and logged with its index. stepAction is empty because execute does the stepping
 * itself.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IFunctionSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.output.OutputFormatter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Implements the, DS-5 implementation of the FINISH command for stepping out of a function</p> <p>
 */


public class FinishCommand extends AbstractStepCommand {
	
	private static Log log = LogFactory.getLog(FinishCommand.class);
	/** The stepping count */
	private int count;
	/**
	 * A regular expression that matches decimal and hexadecimal numbers.
	 */
	private static final Pattern numberMatcher = Pattern.compile("(?:([0-9]+)|(0x)([0-9A-Fa-f]+))");
	
	/**
	 * Formats return values in the DS output style for the log message.
	 */
	private IExpressionValueFormatter outputFormatter = null;

	/**
	 * Default constructor.
	 * @param pe the syntax tree constructed from this command.
	 * @param handle a command handle.
	 */
	public FinishCommand(ParsedCommand pe, ICommandHandle handle) {
		super(pe, handle);
		outputFormatter = OutputFormatter.create(OutputFormatter.Kind.DS);
	}
	
	@Override
	public ICommandResult execute(IConnection context, 
				      IExecutionContext execContext, 
				      DSInternalState state)
		throws DebugException {
		// validate that we are in the correct context
		checkContextIsStopped(context, execContext);
		
		ICommandResult result = getCommandResult();
		try {
			IRunControl control = context.getRunControl();
			//get the start function symbol
			ISymbolFilter functionFilter = SymbolFilterFactory.getFilter(SymbolKinds.FUNCTION);
			// The function is found before stepping, because after stepping out the PC lies in the
			// caller and no longer identifies the function whose return value is wanted; the
			// nearest symbol passing the function filter is taken.
			List<IAddressRangeSymbol> symbols = state.
					getSymbolContext(execContext).
					getSymbolTable().
					findNearestSymbolsByAddress(context.getExecutionState().getExecutionAddress(execContext), 
							functionFilter);
			IFunctionSymbol function = null;
			if (symbols != null && !symbols.isEmpty()) {
				function = symbols.get(0).asFunctionSymbol();
			}
			boolean blocking = shouldWait(context);
			try {
				// Step failures are reported with the cannot-step-out message, kept apart from
				// errors in the later symbol and return-value lookups.
				control.stepOut(execContext, count, blocking);	
			} catch(DebugException e) {
				throw new DSException(Messages.CANNOT_STEP_OUT, e);
			}
			
			// wait for pending events to be processed
			context.getEventManager().join();
			// symbol and return value are only read when blocking, unless a gdbserver
			// target has finished execution
			if (blocking && 
					(!state.getInterpreter().getState().isExecutionFinished() || !isGdbServer(context))) {
				// These reads need the target stopped at the return point. They are skipped for
				// non-blocking steps and for a gdbserver target whose execution has finished;
				// other targets are read even after execution finishes.
				symbols = context.
						getSymbolController().
						getSymbolTable().
						findNearestSymbolsByAddress(context
								.getExecutionState()
								.getExecutionAddress(execContext), functionFilter);
				ISymbol outFunction = null;
				if (symbols != null && !symbols.isEmpty()) {
					outFunction = symbols.get(0);
					IPathString file = outFunction.
							getProperties().
							getSourceFile().
							getLocalPathName();
					if (file != null) {
						String fileString = file.toString();
						// Only the base name is logged: "/src/app/main.c" gives "main.c", as does
						// "C:\src\main.c". When a path holds both separators, the part after the
						// last forward slash is kept.
						if (fileString.indexOf("/") >= 0) {
							fileString = fileString.substring(fileString.lastIndexOf("/")+1);
						} else if (fileString.indexOf("\\") >= 0) {
							fileString = fileString.substring(fileString.lastIndexOf("\\")+1);
						}
						Long line = outFunction.
								getProperties().
								getSourceLine();
						log.info(Messages.RETURN_FUNCTION_FILE.format(outFunction.getName(),fileString,line));
					}
				}
			
				if (function != null) {
					// The return value is read for the function found before the step; if no
					// function enclosed the starting PC, no return value is reported.
					IExpressionValue returnValue = context.getFunctionReturnValue().functionCallReturnValue(execContext, function);
					if (returnValue != null) {
						// addInternalVariable returns the index under which the stored value can
						// be referred to later, and the log message shows it.
						int index = state.addInternalVariable(returnValue);
						log.info(Messages.RETURN_VALUE.format(index, outputFormatter.format(execContext, returnValue, null)));
					}
				}
			}
		}  catch (OperationCancelledException oce) {
			result.addError(oce);
		} catch (DebugException de) {
			result.addError(new DebugException(Messages.STEPPING_FAILED, de));
		}
		return result;
	}
	@Override
	public void validate(IConnection context)
		throws DSException {
		List<Parameter> params = getParameters();
		// The two size conditions together allow zero or one parameter; a null list goes to the
		// wrong-argument-count error.
		if (params != null && (params.size() <= 1 || params.size() == 0)) {
			if (params.size() == 0) {
				count = 1;
				return;
			}
			String param = params.get(0).getValue();
			Matcher m = numberMatcher.matcher(param);
			// Groups 2 and 3 are set for a hexadecimal argument, so "0x1F" gives 31; only group 1
			// is set for decimal, so "12" gives 12. Values too large for an int make
			// Integer.parseInt throw NumberFormatException rather than a DSException.
			if (m.matches() && m.group(2) != null && m.group(3) != null) {
				count = Integer.parseInt(m.group(3), 16);
			} else if (m.matches() && m.group(1) != null) {
				count = Integer.parseInt(m.group(1), 10);
			} else {
				throw new DSException(Messages.INVALID_INT_PARAMETER.format(param));
			}
			
			// Options are only checked when an argument is present; with no argument the method
			// has already returned.
			List<Parameter> flags = getOptions();
			if (flags != null && flags.size() != 0) {
				throw new DSException(Messages.COMMAND_TAKES_NO_FLAGS.format(getCommandName()));
			}
		} else {
			throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format("finish", 1));
		}
	}

	@Override
	protected void stepAction(ISymbolContext symbolContext, IRunControl control,
			IRunControl.StepOption stepOption, boolean isSync) throws DebugException {}

	@Override
	protected String getCommandName() {
		return "finish";
	}
	
	/**
	 * Checks if the component handler is gdbserver
	 * @param connection the connection.
	 * @return true if GDBServer, false otherwise.
	 * @throws FeatureNotSupportedException if the target details are not available
	 * @throws DebugException if the architecture cannot be read
	 */
	private boolean isGdbServer(IConnection connection) throws FeatureNotSupportedException, DebugException {
		IArchitecture architecture = connection.getTargetDetails().getArchitecture();
		// Architectures are compared by reference against the two ARM gdbserver constants.
		if (architecture==ARMArchitectures.ARM_GDBSERVER || architecture==ARMArchitectures.ARM_GDBSERVER64) {
			return true;
		}
		return false;
	}
}
