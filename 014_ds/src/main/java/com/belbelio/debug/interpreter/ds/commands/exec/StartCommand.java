package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.TBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreter.ds.parser.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The commands start execution of the system. You can run it at any time without have to worry if it currently has been started or not.
 * Actually, it doesn't do any more than set a temporary breakpoint at the debug-from
 * expression and run.
 * 
 * <pre>
 * (gdb) |start| [args]
 * 
 * Start the debugged program stopping at the beginning of the main procedure.
 * </pre>
 */
public class StartCommand extends RunCommand
{
	/** The literal command text used. */
	public static final String START_COMMAND = "start";
	/**
	 * The tbreak command
	 */
	private static final String TBREAK_COMMAND = "tbreak";
	

	/**
	 * Constructor
	 * 
	 * @param pe the parsed command info
	 * @param handle the command handle
	 */
	public StartCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}
	
	/**
	 * Executes the command
	 * 
	 * @param context the connection context for this command
	 * 
	 * @param execContext the execution context for this command
	 * 
	 * @param state the current interpreter state
	 * 
	 * @return the result of the command
	 * 
	 * @throws DSException if an interpreter error occurred
	 */
	@Override
	public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException
	{
		try
		{
			// super.execute already turns DebugException into an error. This also puts DSException
			// into the same result, so start never throws.
			super.execute(context, execContext, state);
		}
		catch(DSException ge)
		{
			getCommandResult().addError(ge);
		}
		return getCommandResult();
	}

	/**
	 * Creates a temporary breakpoint using tbreak. If it matches the entry point and setting the entry point is
	 * supported, the PC is set to the entry point and the temporary breakpoint is removed.
	 * 
	 * @return true if the target was set to the entry point and need not be run
	 * 
	 * @throws DebugException
	 *             if an error occurs when setting PC from the entry point of the currently selected code
	 */
	@Override
	protected boolean performPostResetWork(IConnection context, IExecutionContext execContext, DSInternalState state) 		throws DSException, DebugException
	{
		// An empty debug-from expression is rejected before any breakpoint is made. The message
		// then shows the empty expression.
		if (state.getDebugFromExpression(execContext).isEmpty())
			throw new DSException(Messages.INVALID_DEBUG_FROM.format(state.getDebugFromExpression(execContext)));

		boolean matchesEntryPoint = false;
		IUserBreakpoint ubp = null;
		try
		{
			//lets try to create the breakpoint from the expression
			ubp = createTemporaryBreakpoint(context, execContext, state);
		}
		catch (DSException e)
		{
			// Something went wrong try to use the entry point
			getCommandResult().addWarning(e);
			// If the expression fails, its error is kept only as a warning and a breakpoint at the
			// entry point is tried instead.
			getCommandResult().addWarning(Messages.TRYING_AT_ENTRYPOINT.format());

			IAddress entryPoint = context.getImageControl().getEntryPoint();
			if (entryPoint == null)
			{
				throw new DSException(Messages.CANNOT_FIND_SYMBOL_TO_START);
			}
			else
			{
				matchesEntryPoint = true;
				// This breakpoint is placed at the entry point itself, so the match is set without
				// the address check below.
				ubp = createTemporaryBreakpoint("*$ENTRYPOINT", context, execContext, state);
			}
		}

		
		// Read again because this value is needed on the path where the expression succeeded too.
		IAddress entryPoint = context.getImageControl().getEntryPoint();
		//even though the expression may evaluated successfully, we should check if the breakpoint matches the entrypoint... 
		//cause we have this fancy extension that sets the pc to the entry point if that's supported (e.g. gel, edf modelled ...) 
		if(entryPoint != null && ubp != null)
		{
			// A match on any one of the underlying addresses is enough.
			for (IUserAddressBreakpoint addbp : ubp.listUnderlyingBreakpoints())
			{
				if(addbp.getAddress().equals(entryPoint))
				{
					matchesEntryPoint = true;
					break;
				}
			}
		}
		
		//since we use the entry point for all execution contexts and are running on the ExecutionState set for each execution context
		//some extra care has to be taken if the execution context setup has limitations e.g. cannot power down in test ecc
		if (matchesEntryPoint && context.getCapabilities().checkIf(com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT))
		{
			// Instead of running to the breakpoint, every stopped context starts at the entry
			// point. The temporary breakpoint is then no longer needed and is deleted.
			for (IExecutionContext execCtx : context.listActiveExecutionContexts())
			{
                if(!context.isPoweredDown(execCtx) && !context.isHeldInReset(execCtx) && !context.isPaused(execCtx) && !context.isRunning(execCtx))
                {
                    context.getExecutionState().setEntryPoint(execCtx, entryPoint);
                }
			}
			if (ubp != null)
			{
				context.getUserBreakpointControl().deleteUserBreakpoint(ubp, execContext);
			}
			List<IExecutionStatus> execStatuses = new ArrayList<IExecutionStatus>();
			// Each active context is reported by its first matching state, checked in this order:
			// running, held in reset, powered down, otherwise stopped.
			for (IExecutionContext candidateExecContext : context.listActiveExecutionContexts())
			{
				if (context.isRunning(candidateExecContext))
				{
					execStatuses.add(ExecutionStatusFactory.createRunningStatus(context, candidateExecContext));
				}
				else if (context.isHeldInReset(candidateExecContext))
				{
					execStatuses.add(ExecutionStatusFactory.createHeldInResetStatus(context, candidateExecContext));
				}
				else if (context.isPoweredDown(candidateExecContext))
				{
					execStatuses.add(ExecutionStatusFactory.createPoweredDownStatus(context, candidateExecContext));
				}
				else
				{
					final IAddress stoppedAddress = context.getExecutionState().getExecutionAddress(candidateExecContext);
					execStatuses.add(ExecutionStatusFactory.createStoppedStatus(context, candidateExecContext, new NonLazyAddress(stoppedAddress), context.getRegisterContext(candidateExecContext).getRegisterSetKeys()));
				}
			}
			//we use ExecutionStateChangedEvent events as way to tell the client about the contexts now being in the start condition
			context.getEventSource().sendEvent(new ExecutionStateChangedEvent(context, execStatuses, true, false));

			// True tells RunCommand that the target is already at the start, so it does not run
			// it.
			return true;
		}		
		// False means RunCommand runs the target and it stops at the temporary breakpoint.
		return false;
	}

	/**
	 * Creates a temporary breakpoint at the debug-from expression of the given execution context.
	 * 
	 * @param context the connection context
	 * @param execContext the execution context
	 * @param state the current interpreter state
	 * @return the created temporary breakpoint, or null if none was found
	 * @throws FeatureNotSupportedException
	 * @throws DebugException
	 */
	private IUserBreakpoint createTemporaryBreakpoint(IConnection context, IExecutionContext execContext, DSInternalState state) throws FeatureNotSupportedException, DebugException
	{
		//Should be some "factory" like thing where the actual logic to create bpts via commands is handled 
		final String expression = state.getDebugFromExpression(execContext);
		return createTemporaryBreakpoint(expression, context, execContext, state);
	}
	
	private IUserBreakpoint createTemporaryBreakpoint(String expression, IConnection context, IExecutionContext execContext, DSInternalState state) throws FeatureNotSupportedException, DebugException
	{
		final ParsedCommand pe = new ParsedCommand();

		//The first parameter is the expression...
		final List<Parameter> params = new ArrayList<Parameter>();
		// The offset is the command length plus one space, which is 7, as if "tbreak <expression>"
		// had been typed.
		params.add(new Parameter(new Token(expression, expression), TBREAK_COMMAND.length() + 1));
		//we basically create a new command using the parsed command info
		pe.setCommand(new Token(TBREAK_COMMAND, TBREAK_COMMAND));
		
		pe.setParameters(params);
		
		final TBreakCommand cmd = new TBreakCommand(pe, handle, Collections.singletonList("-d"));
		//this does avoid warning messages to get delivered thru the "our" command result...
		cmd.setNotifyOfPending(false);
		
		try
		{
			// A synthetic tbreak command is validated and executed just as if the user had typed
			// it.
			cmd.validate(context, state);
			cmd.execute(context, execContext, state);

			final ICommandResult cmdResult = cmd.getCommandResult();
			// Only the first error is rethrown, and the others are dropped.
			if(cmd.getCommandResult().hasErrors())
			{
				Iterator<?> errors = cmdResult.getErrors().iterator();
				if(errors.hasNext())
				{
					ICommandMessage error = (ICommandMessage) errors.next();
					throw error.getException();
				}
			}
			
			// Warnings also count as failure here. The first one is rethrown and then wrapped as
			// START_FAILED.
			if(cmd.getCommandResult().hasWarnings())
			{
				Iterator<?> warnings = cmdResult.getWarnings().iterator();
				if(warnings.hasNext())
				{
					ICommandMessage warning = (ICommandMessage) warnings.next();
					throw warning.getException();
				}
			}
		}
		catch(DebugException e)
		{
			throw new DSException(Messages.START_FAILED, e);
		}

		IUserBreakpoint ubp = null;
		int bpNumber = 0;
		// Picks the temporary breakpoint with the highest ID as the one just created. If no
		// temporary breakpoint has an ID above 0, it returns null.
		for (IUserBreakpoint tbp : context.getUserBreakpointControl().listUserBreakpoints())
		{
			UserBreakpointProperties prop = tbp.getUserBreakpointProperties();
			if (prop.contains(UserBreakpointProperties.TEMP_BREAK_PROPERTY))
			{
				if(prop.getProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY))
				{
					int id = prop.getProperty(UserBreakpointProperties.ID_PROPERTY);
					if (id > bpNumber)
					{
						ubp = tbp;
						bpNumber = id;
					}
				}
			}
		}
		
		return ubp;
	}

	/**
	 * Returns the text for the command. This should only contain the command itself, not any parameters.
	 * 
	 * @return the command text, e.g. "step".
	 */
	@Override
	public String getCommandText()
	{
		// START_COMMAND is public, so the text can be referred to from outside this class.
		return START_COMMAND;
	}
}
