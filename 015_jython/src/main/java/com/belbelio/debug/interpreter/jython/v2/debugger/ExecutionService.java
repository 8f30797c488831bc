/*
 * Controls the execution of one execution context for scripts: resuming, stopping, stepping by
 * instructions, lines or statements, waiting for a stop, and reading or moving the execution
 * address. create wraps each instance in an EngineTaskSubmitter proxy like the other services.
 * Each operation that resumes, steps or moves the execution address first clears the selected
 * stack frame through the owning ExecutionContext. The resumeTo overloads set a temporary
 * breakpoint through the breakpoint service, resume, and return the int that
 * setTemporaryBreakpoint reported. waitForStop blocks on the connection's monitor until the
 * context stops, then waits for pending events.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.execution.ExecutionException;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.python.core.PyBoolean;
import org.python.core.PyInteger;

public class ExecutionService extends PerExecutionContext implements IExecutionService  {
	private ExecutionService(ExecutionContext executionContextObject) {
		super(executionContextObject);
	}
	
	static IExecutionService create(ExecutionContext executionContextObject) {
		ExecutionService es = new ExecutionService(executionContextObject);
		return (IExecutionService)Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[]{IExecutionService.class}, new EngineTaskSubmitter(es));
	}


	@Override
	public boolean isRunning() throws DebugException {
		return getConnection().isRunning(executionContext);
	}
	
	@Override
	public boolean isStopped() throws DebugException {
		return getConnection().isStopped(executionContext);
	}

	@Override
	public void resetTarget() throws FeatureNotSupportedException, DebugException {
		getConnection().getReset().reset(executionContext, null);
	}

	@Override
	public void resume() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
		// Clearing the selection first means that, after the next stop, getCurrentStackFrame falls
		// back to the new top-level frame instead of a frame chosen before the run.
		executionContextObject.resetCurrentStackFrame();
		getConnection().getRunControl().run(executionContext, false);
	}

	@Override
	public int resumeTo(Object address) throws DebugException {
		// The temporary breakpoint is set before resume so it is already in place when the target
		// starts running.
		int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(address);
		resume();
		return newBp;
	}

	@Override
	public int resumeTo(Object address, PyBoolean hardwareBreakpoint) throws DebugException {
		int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(address, hardwareBreakpoint);
		resume();
		return newBp;
	}

	@Override
	public int resumeTo(String fileName, PyInteger lineNumber) throws DebugException {
		int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(fileName, lineNumber);
		resume();
		return newBp;
	}

	@Override
	public int resumeTo(String fileName, PyInteger lineNumber, PyBoolean hardwareBreakpoint) throws DebugException {
		int newBp = getExecutionContext().getBreakpointService().setTemporaryBreakpoint(fileName, lineNumber, hardwareBreakpoint);
		resume();
		return newBp;
	}
	
	@Override
	public void stepInstructions(int instructions) throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
		executionContextObject.resetCurrentStackFrame();
		// The single-step variants pass a count of 1 here.
		getConnection().getRunControl().step(executionContext, instructions, true);
	}

	@Override
	public void stepInstruction() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
		stepInstructions(1);
	}

	@Override
	public void stepOut() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
		executionContextObject.resetCurrentStackFrame();
		// Steps out exactly one level.
		getConnection().getRunControl().stepOut(executionContext, 1, true);
	}

	@Override
	public void stepOverInstruction() throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
		stepOverInstructions(1);
	}
	
	@Override
	public void stepOverInstructions(int instructions) throws ExecutionException, TargetException, FeatureNotSupportedException, DebugException {
		executionContextObject.resetCurrentStackFrame();
		// stepOverInstruction reaches this with a count of 1.
		getConnection().getRunControl().stepOver(executionContext, instructions, true);
	}

	@Override
	public void stepOverSourceLine() throws FeatureNotSupportedException, DebugException {
		stepOverSourceLines(1);
	}
	
	@Override
	public void stepOverSourceLines(int lines) throws FeatureNotSupportedException, DebugException {
		executionContextObject.resetCurrentStackFrame();
		// stepOverSourceLine reaches this with a count of 1.
		getConnection().getRunControl().stepOverLines(executionContext, lines, null, true);
	}

	@Override
	public void stepSourceLine() throws FeatureNotSupportedException, DebugException {
		stepSourceLines(1);
	}
	
	@Override
	public void stepSourceLines(int lines) throws FeatureNotSupportedException, DebugException {
		executionContextObject.resetCurrentStackFrame();
		// stepSourceLine reaches this with a count of 1.
		getConnection().getRunControl().stepLines(executionContext, lines, null, true);
	}

	@Override
	public void stop() throws ExecutionException, FeatureNotSupportedException, DebugException {
		// Unlike the run and step calls, stop leaves the selected frame untouched.
		getConnection().getRunControl().stop(executionContext);
	}

	@Override
	public void waitForStop(int timeout) throws FeatureNotSupportedException, DebugException {
		// A timeout of zero waits with no limit; a negative value is rejected, and the value is
		// included in the message.
		if (timeout < 0)
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.NEGATIVE_TIMEOUT_VALUE.format(timeout));

		long start = System.currentTimeMillis();
		boolean hasTimeout = timeout > 0;
		long elapsed = (System.currentTimeMillis() - start);
		
		// The connection's monitor is held for the whole wait, so wait() can release it and be
		// woken by a notify on the connection.
		synchronized (getConnection()) {
			while (getConnection().isRunning(executionContext)) {
				try {
					/*
					 * Wait for a notification on the connection, then let the pending events be sent.
					 */
					getConnection().wait(Math.max(0L, timeout - elapsed));
					elapsed = (System.currentTimeMillis() - start);
					// The timeout error is raised only if the context is still running after a
					// wake, so a stop seen at the deadline still counts as success.
					if (getConnection().isRunning(executionContext) && hasTimeout && ((elapsed) >= timeout))
						throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.WAIT_FOR_STOP_TIMED_OUT);
					getConnection().getEventManager().join();
				} catch (InterruptedException e) {
					// An interrupted wait surfaces as a DebugException carrying
					// WAIT_FOR_STOP_INTERRUPTED.
					throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.WAIT_FOR_STOP_INTERRUPTED);
				}
			}
			/*
			 * The context may already be stopped while its events have not been sent yet.
			 */
			getConnection().getEventManager().join();
		}
	}

	@Override
	public void waitForStop() throws FeatureNotSupportedException, DebugException {
		waitForStop(0 /*no timeout*/);
	}
	
	@Override
	public void setExecutionAddress(Object address) throws RegisterException, FeatureNotSupportedException, DebugException {
		// The script-level address is converted by parseAddress before the private overload moves
		// the execution address.
		IAddress parsedAddress = parseAddress(address);
		setExecutionAddress(parsedAddress);
	}
	
	private void setExecutionAddress(IAddress parsedAddress) throws RegisterException, FeatureNotSupportedException, DebugException {
		executionContextObject.resetCurrentStackFrame();
		getConnection().getExecutionState().setExecutionAddress(executionContext, parsedAddress);
	}

	@Override
	public Address getExecutionAddress() throws RegisterException, FeatureNotSupportedException, DebugException {
		// Wraps the connection's raw address in the script-level Address type.
		return new Address(getConnection().getExecutionState().getExecutionAddress(executionContext));
	}

	@Override
	public Address setExecutionAddressToEntryPoint() throws FeatureNotSupportedException, DebugException {
		// The selection is cleared before the capability check, so it stays cleared even when that
		// check throws.
		executionContextObject.resetCurrentStackFrame();
		
		IAddress entryPoint;
		if (!getConnection().getCapabilities().checkIf(ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT))
			throw JythonInterpreterExceptionFactory.createJythonInterpreterException(com.belbelio.debug.interpreter.jython.Messages.SETTING_OF_ENTRY_POINT_NOT_ALLOWED);
		entryPoint = getConnection().getImageControl().getEntryPoint();
		
		if (getConnection().getCapabilities().checkIf(ConnectionCapabilities.ALLOW_SETTING_OF_ENTRY_POINT)) {
			// The entry point is applied to every active context on the connection, not only to
			// this one.
			for (com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext execCtx : getConnection().listActiveExecutionContexts())
				getConnection().getExecutionState().setEntryPoint(execCtx, entryPoint);
	
			// Notify listeners of the new execution addresses
			List<IExecutionStatus> execStatuses = new ArrayList<IExecutionStatus>();
			// Builds a stopped status for each active context from its new address and
			// register-set keys, and sends them all in a single ExecutionStateChangedEvent.
			for (com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext execContext : getConnection().listActiveExecutionContexts()) {
				IAddress stoppedAddress = getConnection().getExecutionState().getExecutionAddress(execContext);
				execStatuses.add(ExecutionStatusFactory.createStoppedStatus(getConnection(), execContext, new NonLazyAddress(stoppedAddress), getConnection().getRegisterContext(execContext).getRegisterSetKeys()));
			}
			getConnection().getEventSource().sendEvent(new ExecutionStateChangedEvent(getConnection(), execStatuses, true, false));
		
		}
		// Returns the image's entry point, wrapped as an Address.
		return new Address(entryPoint);
	}

	@Override
	public void stepSourceStatement() throws DebugException {
		stepSourceStatements(1);
	}

	@Override
	public void stepSourceStatements(int lines) throws DebugException {
		executionContextObject.resetCurrentStackFrame();
		// stepSourceStatement reaches this with a count of 1.
		getConnection().getRunControl().stepStatements(executionContext, lines, null, true);
	}

	@Override
	public void stepOverSourceStatement() throws DebugException {
		stepOverSourceStatements(1);
	}

	@Override
	public void stepOverSourceStatements(int lines) throws DebugException {
		executionContextObject.resetCurrentStackFrame();
		// stepOverSourceStatement reaches this with a count of 1.
		getConnection().getRunControl().stepOverStatements(executionContext, lines, null, true);
	}
}
