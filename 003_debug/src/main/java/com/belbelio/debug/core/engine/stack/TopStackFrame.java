package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * The innermost frame of an execution context. Its program address and CFA are read once, in the
 * constructor, and never refreshed, so a fresh instance comes only after the walker cache is
 * cleared.
 */
public class TopStackFrame implements IStackFrame {
	private final IConnection connection;
	private final IAddress programAddress;
	private final IAddress callFrameAddress;
	private final IExecutionContext execContext;

	/**
	 * Construct TopStackFrame with given execution context
	 *
	 * @param connection the connection
	 * @param executionContext the execution context to be queried
	 */
	public TopStackFrame(IConnection connection, IExecutionContext executionContext)
			throws RegisterException, FeatureNotSupportedException, DebugException {
		this.connection = connection;
		this.execContext = executionContext;

		// Queries the target during construction, and any failure there propagates to the caller.
		programAddress = connection.getExecutionState().getExecutionAddress(executionContext);

		callFrameAddress = connection.getStackContext().getTopOfStackAddress(executionContext);
	}

	// implement IStackFrame
	@Override
	public IAddress getProgramAddress() throws DebugException {
		return programAddress;
	}

	// implement IStackFrame
	@Override
	public IAddress getCallFrameAddress() throws DebugException {
		return callFrameAddress;
	}

	@Override
	public IStackRegister findRegister(IRegisterName name) throws DebugException {
		IStackRegister stackReg = null;

		try {
			IRegister reg = connection.getRegisterContext(execContext).findRegister(name);
			if (reg != null) {
				// Uses the register's own name, whereas StackFrame keeps the requested name.
				stackReg = new StackRegister(reg, reg.getName());
			}
		} catch (RegisterNotFoundException rnfe) {
			return null;
		}

		return stackReg;
	}

	// implement IStackFrame ( however this is always valid for a top stack frame )
	@Override
	public void invalidate() {
		// nothing to do
	}

	/**
	 * Return the parent ISymbolContext associated with this TopStackFrame. Returns an ISymbolContext instance
	 * associated with this stack frame
	 */
	@Override
	public ISymbolContext getSymbolContext() {
		try {
			// return the connection's symbol context for the given thread
			return connection.getSymbolContext(execContext);
		} catch (FeatureNotSupportedException fnse) {
			// connection must implement symbol context
			throw new RuntimeException(fnse);
		}
	}

	/**
	 * Return execution context associated with this TopStackFrame
	 *
	 * @return IExecutionContext associated with this stack frame
	 */
	@Override
	public IExecutionContext getExecutionContext() throws DebugException {
		return execContext;
	}

	@Override
	public IStackFrame getPreviousStackFrame() throws DebugException {
		// A null previous frame marks the top of the stack, and findCachedFrame(null, ...) relies
		// on it.
		return null;
	}

	// not required for top stack frame
	@Override
	public IStackFrameRegisterRules getStackFrameRegisterRules() {
		// Callers must handle null rules for the top frame.
		return null;
	}

	@Override
	public String toString() {
		return "TopStackFrame(" + programAddress + "," + callFrameAddress + ")";
	}
}
