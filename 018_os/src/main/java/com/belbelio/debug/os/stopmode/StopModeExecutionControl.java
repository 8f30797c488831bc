/*
 * Carries out run, step and stop requests for threads built from kernel data, forwarding each one
 * to the child target connection's run, step or stop control after swapping a stop-mode context
 * for the context it stands on. Properties on each stop-mode context say whether it is stop-mode
 * and which underlying or creating context backs it. Each of run, step and stop first records its
 * execution context in the kernel control context it shares with the shim. Stepping a thread that
 * has no underlying context fails the check and falls back to a temporary breakpoint after the
 * current instruction, followed by a run. That fallback, and run's search for a scheduled context,
 * read the connection given through connect, so connect must be called before them.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.engine.breakpoints.TemporaryBreakpointProperties;
import com.belbelio.debug.core.engine.connection.runcontrol.ExecutionContextBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.StopFilterPriorities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.threads.KernelExecutionControlContext;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.text.IMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StopModeExecutionControl implements IRun, IStep, IStop {

	/**
	 * Child target connection whose run, step and stop controls receive the translated contexts.
	 */
	private final ITargetConnection tc;
	/**
	 * Set by connect and used to list active contexts, read execution addresses, disassemble and
	 * create breakpoints.
	 */
	private IConnection connection;
	/**
	 * Shared with the owning shim; run, step and stop each record the caller's context here before
	 * acting.
	 */
	private final KernelExecutionControlContext context;

	public StopModeExecutionControl(ITargetConnection tc,
			KernelExecutionControlContext context) {
		this.tc = tc;
		this.context = context;
	}

	public void connect(IConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run(IExecutionContext execContext) throws DebugException {
		// A stop-mode context with an underlying context runs that underlying context, and a plain
		// context runs as is. A stop-mode context with no underlying context is replaced by the
		// first active context that counts as scheduled, which is null when there is none.
		context.updateLastOperationExecutionContext(execContext);
		IExecutionContext targetExecContext = isScheduled(execContext) ? getUnderlying(execContext)
				: getScheduledExecutionContext();
		tc.getRunControl().run(targetExecContext);
	}

	@Override
	public void step(List<IExecutionContext> execContexts,
			int numberOfInstructions) throws DebugException {
		// Only the first context of the list is recorded as the last operation's context.
		this.context.updateLastOperationExecutionContext(execContexts.get(0));
		List<IExecutionContext> targetExecContexts = new ArrayList<IExecutionContext>();
		try {
			for (IExecutionContext execContext : execContexts) {
				// Throws for a stop-mode context without an underlying context, which abandons the
				// whole direct step, so no context in the list is stepped by the child.
				IExecutionContext targetExecContext = checkExecutionContext(
						execContext,
						Messages.CAN_ONLY_STEP_SCHEDULED_THREAD);
				targetExecContexts.add(targetExecContext);
			}
			tc.getStepControl().step(targetExecContexts, numberOfInstructions);
		} catch (DebugException e) {
			// we couldn't perform the step - run to the next instruction and
			// stop
			for (IExecutionContext context : execContexts) {
				IAddress address = connection.getExecutionState()
						.getExecutionAddress(context);
				IDisassemblyDetails details = connection.getDisassembler()
						.disassemble(context, null, null, null, 0, address,
								false, false);
				// The breakpoint goes just past the current instruction: at address 0x1000 with a
				// 4-byte instruction it lands at 0x1004.
				address = address.addOffset(details.getInstructionSize());

				IBreakpoint bp = connection.getBreakpointControl()
						.createInstructionBreakpoint(context, address, null);
				bp.getBreakpointProperties().setProperty(
						TemporaryBreakpointProperties.IS_TEMPORARY, true);

				// When the breakpoint offers an execution-context condition, it is limited to this
				// one context and given an execution-context stop filter; without that condition
				// the breakpoint is enabled with no context restriction.
				if (bp.findAvailableCondition(BreakpointConditions.EXEC_CONTEXTS) != null) {
					IBreakpointCondition<Collection<IExecutionContext>> cond = bp
							.findAvailableCondition(BreakpointConditions.EXEC_CONTEXTS);
					cond.setValue(Collections.singleton(context));
					List<IBreakpointCondition<?>> conditions = new ArrayList<IBreakpointCondition<?>>();
					conditions.add(cond);
					bp.selectConditions(context, conditions);
					bp.getBreakpointProperties()
							.getBreakpointStopFilter()
							.add(new ExecutionContextBreakpointStopFilter(),
									StopFilterPriorities.EXECUTION_CONTEXT);
				}
				bp.enable(context);
			}
			// Runs from the first context, which run maps to an underlying or scheduled context so
			// that the target can move on to the temporary breakpoints.
			run(execContexts.get(0));
		}
	}

	@Override
	public void stop(IExecutionContext execContext) throws DebugException {
		context.updateLastOperationExecutionContext(execContext);
		IProperties props = execContext.getContextProperties();
		// A stop-mode context is replaced by its underlying context, or by the context that
		// created it when it has none; other contexts go to the child stop control unchanged.
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
				&& props
						.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT)) {
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
				execContext = props
						.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			} else {
				execContext = props
						.getProperty(StopModeThread.CREATING_EXEC_CONTEXT);
			}
		}

		tc.getStopControl().stop(execContext);
	}

	/**
	 * Returns the context the child step control should receive: the underlying context of a
	 * stop-mode thread, or the context itself when it is not stop-mode. A stop-mode thread with no
	 * underlying context raises a DebugException built from message. If the connection is set and
	 * an active context with an underlying context exists, the message is formatted with this
	 * context's identifier and a process/thread string for that active context; otherwise it is
	 * formatted with no arguments.
	 */
	protected IExecutionContext checkExecutionContext(
			IExecutionContext execContext, IMessage message)
			throws DebugException {

		// If its not a stop mode context we'll assume its in a scheduled thread
		IProperties props = execContext.getContextProperties();
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
				&& props
						.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT)) {
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
				return props
						.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			else {
				IExecutionContext scheduledContext = null;
				if (connection != null)
					for (IExecutionContext stopModeExecContext : connection
							.listActiveExecutionContexts()) {
						if (stopModeExecContext.getContextProperties()
								.contains(
										StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
							scheduledContext = stopModeExecContext;
							break;
						}
					}
				if (scheduledContext != null) {
					String contextId = Messages.PROCESS_THREAD_STRING.format(
							scheduledContext.getIdentifier())
							.getLocalisedValue();
					throw new DebugException(message.format(Long
							.valueOf(execContext.getIdentifier()), contextId));
				} else {
					throw new DebugException(message.format());
				}
			}
		}

		return execContext;
	}

	/**
	 * Checks whether the execContext has a underlying context. Note this may
	 * return true even if the current context is not able to be scheduled.
	 */
	private boolean isScheduled(IExecutionContext execContext)
			throws DebugException {
		// If its not a stop mode context we'll assume its in a scheduled thread
		boolean scheduled = false;
		// Plain contexts count as scheduled; a stop-mode context counts only when it carries an
		// underlying context.
		IProperties props = execContext.getContextProperties();
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
				&& props
						.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT)) {
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
				scheduled = true;
			}
		} else {
			scheduled = true;
		}
		return scheduled;
	}

	/**
	 * Returns the underlying context for a stop-mode thread, the context itself for a plain one,
	 * and null for a stop-mode thread with no underlying context. Callers here only reach it after
	 * isScheduled returned true, so that null never comes back to them.
	 */
	private IExecutionContext getUnderlying(IExecutionContext execContext)
			throws DebugException {
		// If its not a stop mode context we'll assume its in a scheduled thread
		IExecutionContext underlying = null;
		IProperties props = execContext.getContextProperties();
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
				&& props
						.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT)) {
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
				underlying = props
						.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			}
		} else {
			underlying = execContext; // returned actual context is scheduled
		}
		return underlying;
	}

	/**
	 * Returns the first context that is actually scheduled
	 * 
	 * @return first scheduled context, or null
	 * @throws DebugException
	 */
	private IExecutionContext getScheduledExecutionContext()
			throws DebugException {
		// Because plain contexts count as scheduled, the first plain context in the list is
		// returned unchanged even if stop-mode threads come after it.
		for (IExecutionContext context : connection
				.listActiveExecutionContexts()) {
			if (isScheduled(context)) {
				return getUnderlying(context);
			}
		}
		return null;
	}

}
