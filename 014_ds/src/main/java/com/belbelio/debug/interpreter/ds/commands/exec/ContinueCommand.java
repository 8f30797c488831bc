/*
 * Resumes a stopped execution context, optionally telling the breakpoint at the current program
 * counter to be ignored a given number of times. validate parses at most one non-negative decimal
 * argument into ignoreCount, using -1 for "no count given". execute must run after it, since the
 * field otherwise keeps its default of 0. execute then searches each user breakpoint's underlying
 * address breakpoints for one at the PC, applies the count to the first match, and finally calls
 * performAction to resume.
 */
package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.text.IMessage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Implements the, DS-5 implementation of the CONTINUE command</p> <p>
 */
public class ContinueCommand extends AbstractDSCommand {

	private final Log log;
	/**
	 * -1 when no argument was given; otherwise the count from validate, applied to the breakpoint
	 * the context is stopped at.
	 */
	private int ignoreCount;
	/**
	 * Wraps any non-cancellation DebugException raised while continuing, so subclasses can report
	 * their own failure text.
	 */
	private final IMessage failMessage;
	
	/**
	 * Constructor.
	 * @param pe the parsed command.
	 * @param handle a {@link ICommandHandle}
	 */
	public ContinueCommand(ParsedCommand pe, ICommandHandle handle) {
		this(pe, handle, LogFactory.getLog(ContinueCommand.class), Messages.CONTINUING_FAILED);	
	}

	/**
	 * Constructor for sub-classes.
	 * @param pe the parsed command.
	 * @param handle a {@link ICommandHandle}
	 * @param log a {@link Log} instance.
	 * @param failMessage The message to report if execution of the command fails.
	 */
	public ContinueCommand(ParsedCommand pe, ICommandHandle handle, Log log, IMessage failMessage) {
		super(pe, handle);
		this.log = log;
		this.failMessage = failMessage;
	}

	@Override
	public ICommandResult execute(IConnection context, 
				      IExecutionContext execContext, 
				      DSInternalState state)
			throws DebugException {
		// A context that is already running gets only a warning and is left untouched, so no
		// ignore count is applied.
		if (context.isRunning(execContext)) {
			result.addWarning(Messages.TARGET_ALREADY_RUNNING.format());
			return result;
		}
        ICommandResult result = getCommandResult();
		try {
			if (ignoreCount >= 0) {
				IAddress pc = context.getExecutionState().getExecutionAddress(execContext);
				List<IUserBreakpoint> ubps = context.getUserBreakpointControl().listUserBreakpoints();

				boolean found = false;
				// The label lets a match leave both loops at once, so only the first user
				// breakpoint with an underlying breakpoint at the PC gets the ignore count.
				outer:
				for (IUserBreakpoint ubp : ubps) {
					// match against the addresses of the underlying breakpoints
					for (IUserAddressBreakpoint bp : ubp.listUnderlyingBreakpoints()) {
						IAddress addr = bp.getAddress();
						if (addr != null && pc.equals(addr)) {
							ubp.setIgnoreCount(context, ignoreCount);
							UserBreakpointProperties props = ubp.getUserBreakpointProperties();
							// A breakpoint without an ID property is logged as "?" instead of
							// failing.
							String id = props.contains(UserBreakpointProperties.ID_PROPERTY)
									? props.getProperty(UserBreakpointProperties.ID_PROPERTY).toString()
											: "?";
									log.info(Messages.BREAKPOINT_IGNORED.format(id, ignoreCount));
									found = true;
									break outer;
						}
					}
				}
				if (!found) {
					// Stopping somewhere other than a breakpoint only logs a warning; execution
					// still continues.
					log.warn(Messages.NOT_STOPPED_AT_BP_CONTINUING);
				}
			}
			performAction(context, execContext);
		}
		catch (OperationCancelledException oce)
		{
			result.addError(oce);
		}
		catch (DebugException de)
		{
			result.addError(new DebugException(failMessage, de));
		}
		return result;
	}

	protected void performAction(IConnection context, IExecutionContext execContext) throws DebugException {
		// Subclasses can override this to change how execution resumes while keeping the
		// ignore-count handling in execute.
		context.getRunControl().run(execContext, false);
	}

	private static final Pattern numberPattern = Pattern.compile("[0-9]+");

	@Override
	public void validate(IConnection context) throws DSException {
		List<Parameter> params = getParameters();
		if (params.size() == 0) {
			ignoreCount = -1;
			return;
		}
		if (params.size() > 1) {
			throw new DSException(Messages.BAD_NUMBER_OF_ARGS.format(getCommandText(), Integer.valueOf(1)));
		}
		String param = params.get(0).getValue();
		// The pattern accepts only decimal digits, so "-3" or "0x10" fall through to the
		// not-positive-integer error; the ignoreCount >= 0 check also rejects a negative result
		// from DSIntParser.
		Matcher m = numberPattern.matcher(param);
		if (m.matches()) {
			ignoreCount = DSIntParser.parseInt(param);
			if (ignoreCount >= 0) {
				return;
			}
		}
		throw new DSException(Messages.NOT_POS_INT.format(param));
	}
}
