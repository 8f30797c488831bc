/*
 * Symbol context fixed to one instruction address instead of the target's live stack, used to
 * evaluate local-variable locations as they stand at a disassembled instruction. Scope and global
 * lookups use the stored address. Source lookups, pointer size, macros and the symbol table go to
 * the connection's ordinary symbol context for the execution context. Its stack frame is a
 * synthetic one whose program address is the fixed address and whose registers come from the real
 * top frame.
 */
package com.belbelio.debug.service.disassembly;

import com.belbelio.debug.core.engine.connection.AbstractSymbolContext;
import com.belbelio.debug.core.engine.stack.StackWalker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.sources.ISourceFileLocate;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationTable;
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
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

/**
 * Utility class to assist with the processing of locals types that are affected 
 * by the pc value of the disassembled instruction
 */
public class InstructionLocalSymbolContext extends AbstractSymbolContext implements ISymbolContext {

	private final IConnection connection;
	private final IAddress address;
	private final ISymbolContext context;
	private final IExecutionContext execContext;
	
	public InstructionLocalSymbolContext(IConnection connection, IAddress address, IExecutionContext execContext) throws FeatureNotSupportedException{
		// The superclass receives the symbol controller's table, which the two global lookups use
		// through the inherited symbolTable field, while getSymbolTable returns the wrapped
		// context's table.
		super(connection.getSymbolController().getSymbolTable());
		this.connection = connection;
		this.address = address;
		// This ordinary context for the execution context serves every delegated lookup below.
		this.context = connection.getSymbolContext(execContext);
		this.execContext = execContext;
	}
	
	public List<ISymbol> findGlobalSymbols(ISymbolFilter filter)
			throws DebugException, TargetException {
		// The scope comes from the stored address; the next method differs only in the search it
		// runs within that scope.
		IScopeSymbol scope = this.symbolTable.getGlobalScopeSymbol(this.address);
	    return this.symbolTable.findSymbolsInScope(scope, filter);
	}

	public List<ISymbol> findGlobalAndFileScopeSymbols(ISymbolFilter filter)
			throws DebugException, TargetException {
		IScopeSymbol scope = this.symbolTable.getGlobalScopeSymbol(this.address);
		return this.symbolTable.findSymbolsInScopeWithNonExtern(scope, filter);
	}

	@Override
	public IConnection getConnection() {
		return this.connection;
	}

	public IScopeSymbol getMostLocalScopeSymbol(ISymbolFilter filter)
			throws DebugException, TargetException {
		// Most-local scope at the stored address, taken from the wrapped context's table through
		// getSymbolTable.
		return getSymbolTable().getMostLocalScopeSymbol(this.address, filter);
	}

	@Override
	public ISourceFileLocate getSourceLocate()
			throws FeatureNotSupportedException, DebugException {
		return this.context.getSourceLocate();
	}

	@Override
	public ISourceLocationSearch getSourceLocationSearch()
			throws FeatureNotSupportedException, DebugException {
		return this.context.getSourceLocationSearch();
	}

	@Override
	public ISourceLocationTable getSourceLocationTable()
			throws FeatureNotSupportedException, DebugException {
		return this.context.getSourceLocationTable();
	}

	public IStackFrame getStackFrame() throws DebugException {
		// A new synthetic frame is made on each call, so frame-based location evaluation sees the
		// instruction's address as its program address.
		return new InstructionStackFrame(this, this.address, this.execContext);
	}

	@Override
	public ISymbolTable getSymbolTable() {
		return this.context.getSymbolTable();
	}
	
	/**
	 * Minimal frame where only register lookup, program address and symbol context carry data;
	 * caller frame, call frame address, register rules and execution context return null, and
	 * invalidate does nothing.
	 */
	private static class InstructionStackFrame implements IStackFrame {
		
		private final ISymbolContext context;
		private final IAddress address;
		private final IExecutionContext execContext;
		
		public InstructionStackFrame(ISymbolContext context, IAddress address, IExecutionContext execContext) {
			this.context = context;
			this.address = address;
			this.execContext = execContext;
		}

		@Override
		public IStackRegister findRegister(IRegisterName name)
				throws DebugException {
			
			// Register values come from the top frame of the execution context, walked again on
			// each lookup, so they reflect the target's current registers rather than values at
			// the instruction.
			StackWalker walker = new StackWalker(this.context.getConnection());
			
			return walker.getTopStackFrame(this.execContext).findRegister(name);
		}

		@Override
		public IAddress getCallFrameAddress() throws DebugException {
			return null;
		}

		public IStackFrame getPreviousStackFrame() throws DebugException {
			return null;
		}

		@Override
		public IAddress getProgramAddress() throws DebugException {
			return this.address;
		}

		@Override
		public ISymbolContext getSymbolContext() {
			return this.context;
		}

		public void invalidate() {
		}

		public IStackFrameRegisterRules getStackFrameRegisterRules() {
			return null;
		}

		public IExecutionContext getExecutionContext() throws DebugException {
			return null;
		}
	}

	@Override
	public IAddress getProgramAddress() throws DebugException {
		// Reports the fixed instruction address as this context's program address.
		return this.address;
	}

	@Override
	public IExecutionContext getExecutionContext() throws DebugException {
		return this.execContext;
	}

	@Override
	public int getPointerSizeInBits(IExecutionContext execContext)
			throws FeatureNotSupportedException {
		return this.context.getPointerSizeInBits(execContext);
	}

	@Override
	public IMacroTable getMacroTable() throws FeatureNotSupportedException {
		return context.getMacroTable();
	}
}
