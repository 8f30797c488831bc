/*
 * Represents a caller frame that has been unwound from a previous (callee) frame. Most
 * symbol-context queries are passed on to the previous frame's symbol context, so a chain of these
 * frames resolves them at the first context in the chain that answers directly. The program
 * address and call frame address are worked out lazily from register rules built over the previous
 * frame, then kept in fields. Register lookup tries the unwound rules first and falls back to the
 * registers of the execution context. Symbol searches pick their scope from the lazily computed
 * program address.
 */
package com.belbelio.debug.core.engine.stack;

import com.belbelio.debug.core.engine.connection.AbstractSymbolContext;
import com.belbelio.debug.core.engine.stack.registers.StackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameRegisterRules;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class StackFrame extends AbstractSymbolContext implements IStackFrame, ISymbolContext {
	private final IStackFrameRegisterRules stackFrameRegisterRules;
	private final IStackFrame previousStackFrame;
	private IAddress programAddress;
	private IAddress callFrameAddress;

	/**
	 * The previous frame must be non-null, since the super call already dereferences it. The
	 * register rules are built from it, and both addresses start as null so that the first getter
	 * call computes them.
	 */
	public StackFrame(IStackFrame previousStackFrame) {
		// initially all symbols are from the information of original located symbol file
		super(previousStackFrame.getSymbolContext().getSymbolTable());
		this.previousStackFrame = previousStackFrame;

		stackFrameRegisterRules = new StackFrameRegisterRules(previousStackFrame);
		programAddress = null;
		callFrameAddress = null;
	}

	@Override
	public ISymbolTable getSymbolTable() {
		// Overrides the table given to super and asks the previous frame again on every call, so
		// both give the same table.
		return previousStackFrame.getSymbolContext().getSymbolTable();
	}

	@SuppressWarnings("deprecation")
	@Override
	public ISourceLocationTable getSourceLocationTable() throws FeatureNotSupportedException, DebugException {
		return previousStackFrame.getSymbolContext().getSourceLocationTable();
	}

	@Override
	public ISourceLocationSearch getSourceLocationSearch() throws FeatureNotSupportedException, DebugException {
		return previousStackFrame.getSymbolContext().getSourceLocationSearch();
	}

	@Override
	public ISourceFileLocate getSourceLocate() throws FeatureNotSupportedException, DebugException {
		return previousStackFrame.getSymbolContext().getSourceLocate();
	}

	@Override
	public IConnection getConnection() {
		return previousStackFrame.getSymbolContext().getConnection();
	}

	@Override
	public List<ISymbol> findGlobalSymbols(ISymbolFilter filter) throws DebugException, TargetException {
		ISymbolTable symbolTable = getSymbolTable();

		// The global scope depends on the program address, so this call may trigger the lazy
		// return-address evaluation.
		IScopeSymbol scope = symbolTable.getGlobalScopeSymbol(getProgramAddress());

		return symbolTable.findSymbolsInScope(scope, filter);
	}

	@Override
	public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter) throws DebugException, TargetException {
		ISymbolTable symbolTable = getSymbolTable();

		IScopeSymbol scope = symbolTable.getGlobalScopeSymbol(getProgramAddress());

		return symbolTable.findSymbolsInScopeWithNonExtern(scope, filter);
	}

	/**
	 * Returns the most local scope symbol for the address of this stack frame
	 */
	@Override
	public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter scopeFilter) throws DebugException, TargetException {
		ISymbolTable symbolTable = getSymbolTable();

		// The cast assumes the symbol table always returns a scope symbol for this lookup.
		return (IScopeSymbol) symbolTable.getMostLocalScopeSymbol(getProgramAddress(), scopeFilter);
	}

	// implement IStackFrame
	@Override
	public IStackFrame getStackFrame() throws DebugException {
		return this;
	}

	// implement IStackFrame
	@Override
	public IAddress getProgramAddress() throws DebugException {
		checkValidFrame();

		// A null field means the address has not been found yet. If the rules give no expression,
		// or evaluation yields null, the field stays null and is tried again on the next call.
		if (programAddress == null) {
			IStackExpression expr = getStackFrameRegisterRules().getReturnAddressExpression();

			if (expr != null) {
				// Evaluated against this frame, so any register the expression reads goes through
				// this frame's findRegister.
				programAddress = expr.evaluate(this);
			}
		}

		return programAddress;
	}

	// implement IStackFrame
	@Override
	public IAddress getCallFrameAddress() throws DebugException {
		checkValidFrame();

		if (callFrameAddress == null) {
			IStackFrameRegisterRules registerRules = getStackFrameRegisterRules();

			// An explicit CFA expression from the rules takes priority over the
			// register-plus-offset form.
			if (registerRules.getCFAExpression() != null) {
				callFrameAddress = registerRules.getCFAExpression().evaluate(this);
			} else {
				IExecutionContext executionContext = getExecutionContext();
				IRegisterName spRegister = registerRules.getCFARegister().getName();
				// call frame address is equal to the previous frame sp (as
				// described in the DWARF spec)

				IStackRegister prevCFARegister = getPreviousStackFrame().findRegister(spRegister);
				// If the previous frame cannot supply the register, the CFA stays null and is
				// tried again later.
				if (prevCFARegister != null) {
					// The caller's CFA is the previous frame's value of the CFA register plus the
					// rule's offset. For example, 0x1000 in that register with an offset of 16
					// gives 0x1010.
					long newCFA = prevCFARegister.getValueAsLong(executionContext) + registerRules.getCFAOffset();

					// The new address reuses the address space of the previous frame's program
					// address, so that address must be non-null here.
					IAddressSpace addressSpace = previousStackFrame.getProgramAddress().getAddressSpace();

					IConnection connection = previousStackFrame.getSymbolContext().getConnection();
					callFrameAddress = connection.getAddressFactory().createAddress(addressSpace, newCFA);
				}
			}
		}

		return callFrameAddress;
	}

	@Override
	public IStackRegister findRegister(IRegisterName name) throws DebugException {
		// Registers restored by the unwind rules win. Otherwise the current value from the
		// execution context's register context is wrapped under the requested name.
		IStackRegister register = stackFrameRegisterRules.findRegister(name);

		if (register == null) {
			IExecutionContext execContext = previousStackFrame.getExecutionContext();
			IConnection connection = getConnection();

			IRegister registerFromContext = connection.getRegisterContext(execContext).findRegister(name);
			if (registerFromContext != null) {
				register = new StackRegister(registerFromContext, name);
			}
		}

		return register;
	}

	@Override
	public void invalidate() {
		// nothing to do for this context... mainly required for TopStackFrame level
	}

	@Override
	public ISymbolContext getSymbolContext() {
		// Returning this makes symbol queries made through the frame use this frame's program
		// address rather than the callee's.
		return this;
	}

	@Override
	public IExecutionContext getExecutionContext() throws DebugException {
		return previousStackFrame.getExecutionContext();
	}

	@Override
	public IStackFrame getPreviousStackFrame() throws DebugException {
		return previousStackFrame;
	}

	// implement ISymbolContext
	@Override
	public int getPointerSizeInBits(IExecutionContext executionContext) throws FeatureNotSupportedException {
		return previousStackFrame.getSymbolContext().getPointerSizeInBits(executionContext);
	}

	@Override
	public IMacroTable getMacroTable() throws FeatureNotSupportedException {
		return previousStackFrame.getSymbolContext().getMacroTable();
	}

	@Override
	public IStackFrameRegisterRules getStackFrameRegisterRules() {
		return stackFrameRegisterRules;
	}

	@Override
	public String toString() {
		// Shows only the cached fields, so it prints null for an address until its getter has
		// computed it.
		return "StackFrame(" + programAddress + "," + callFrameAddress + ")";
	}

	private void checkValidFrame() {
	}
}
