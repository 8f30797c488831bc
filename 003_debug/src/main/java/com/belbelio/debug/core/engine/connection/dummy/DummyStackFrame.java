/*
 * Represents the only stack frame the dummy connection knows of, the top one. Registers are looked
 * up first in the frame's own register rules, and otherwise taken live from the connection's
 * register context and wrapped. The program address is read from the execution state on each call,
 * while the call frame address is fixed at construction. There is no previous frame, so a walk
 * stops here.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.stack.registers.StackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * A (dummy) top-level stack frame providing access to registers.
 */
public class DummyStackFrame implements IStackFrame {
	private final IConnection connection;
	private final IExecutionContext execContext;
	private final ISymbolContext symbolContext;
	private final IStackFrameRegisterRules registerRules;
	private final IAddress cfa;

	public DummyStackFrame(IConnection connection, IExecutionContext execContext, ISymbolContext symbolContext,
			IAddress cfa) {
		this.connection = connection;
		this.execContext = execContext;
		this.symbolContext = symbolContext;
		// Built with a null argument. Any register later added to these rules takes precedence in
		// findRegister over the live register.
		this.registerRules = new StackFrameRegisterRules(null);
		this.cfa = cfa;
	}

	@Override
	public IStackRegister findRegister(IRegisterName name) throws DebugException {
		// Frame rules win. The live register is consulted only when the rules have no entry for
		// the name, and the result is null if neither knows it.
		IStackRegister stackRegister = registerRules.findRegister(name);
		if (stackRegister == null) {
			IRegister register = connection.getRegisterContext(execContext).findRegister(name);
			if (register != null) {
				// A new wrapper is made on every lookup. Its equals and hashCode follow the
				// wrapped register, so repeated lookups of one name compare equal.
				stackRegister = new DummyStackRegister(register);
			}
		}
		return stackRegister;
	}

	@Override
	public IAddress getCallFrameAddress() throws DebugException {
		return cfa;
	}

	@Override
	public ISymbolContext getSymbolContext() {
		return symbolContext;
	}

	@Override
	public void invalidate() {
		// No-Op
	}

	@Override
	public IAddress getProgramAddress() throws DebugException {
		// Not cached: the value follows the connection's current execution state for this context.
		return connection.getExecutionState().getExecutionAddress(execContext);
	}

	@Override
	public IExecutionContext getExecutionContext() throws DebugException {
		return execContext;
	}

	@Override
	public IStackFrame getPreviousStackFrame() throws DebugException {
		// Null marks the end of the frame chain for anything walking the stack.
		return null;
	}

	@Override
	public IStackFrameRegisterRules getStackFrameRegisterRules() {
		return registerRules;
	}
}
