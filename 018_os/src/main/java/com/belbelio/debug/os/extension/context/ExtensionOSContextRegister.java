/*
 * Reads a core register for an OS-context thread from values the extension's context provider
 * saved, rather than from the live core. getExpressionValue looks up the saved value by the
 * register's canonical name. An integral result becomes a byte-backed value location, and a
 * pointer result becomes an address location in a matching core address space. Any other result
 * type, a missing provider or a null saved value ends in REGISTER_SUPPORT_NOT_AVAILABLE.
 * DebugSessionException from the extension side is rewrapped as DebugException.
 */
package com.belbelio.debug.os.extension.context;

import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IAddress;
import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.extension.expressions.IExpressionType;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.debug.extension.os.context.IOSContext;
import com.belbelio.debug.extension.os.context.IOSContextProvider;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.os.extension.DebugSession;
import com.belbelio.debug.os.linuxkernel.Messages;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.registers.StopModeCoreRegister;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;
import com.belbelio.util.ByteManipulator;

public class ExtensionOSContextRegister extends StopModeCoreRegister {

	/**
	 * May be null if the OS provider offers no context provider; getExpressionValue checks for
	 * that before every read.
	 */
	private final IOSContextProvider provider;

	public ExtensionOSContextRegister(IRegister underlyingRegister, StopModeOSAbstraction osAbstraction, IOSProvider provider)
			throws DebugException {
		super(underlyingRegister, osAbstraction);
		try {
			this.provider = provider.getOSContextProvider();
		} catch (DebugSessionException ex) {
			// Converted so that construction failures surface as the core DebugException the
			// constructor declares.
			throw new DebugException(new UnlocalisedMessage(ex.getMessage()), ex);
		}
	}

	@Override
	protected IExpressionValue getExpressionValue(IExecutionContext execContext) throws DebugException {
		if (provider == null) {
			throw new RegisterException(Messages.REGISTER_SUPPORT_NOT_AVAILABLE);
		}

		IConnection connection = getOsAbstraction().getConnection();
		// The symbol context for the built value comes from the target context behind execContext.
		// The register's type, however, is found in the symbol table of execContext itself.
		IExecutionContext targetExecContext = StopModeThread.getTargetExecutionContext(execContext);
		IExpressionValueFactory factory = new ExpressionLocationFactory();
		ISymbolContext symbolContext = connection.getSymbolContext(targetExecContext);
		ISymbolTable symbolTable = connection.getSymbolContext(execContext).getSymbolTable();
		ITypeSymbol type = findRegisterType(getUnderlyingRegister(), symbolTable);
		String name = getName().getCanonicalName();

		// Null means the provider has no saved value under this name, and control then falls
		// through to the not-available error.
		IExpressionResult result = getSavedRegisterValue(connection, execContext, name);
		if (result != null) {
			try {
				IExpressionType resultType = result.getType();
				if (resultType.isIntegralType()) {
					return getIntegralRegisterValue(factory, symbolContext, type, result);
				} else if (resultType.isPointerType()) {
					return getPointerRegisterValue(factory, connection, symbolContext, type, result);
				}
			} catch (DebugSessionException ex) {
				throw new DebugException(new UnlocalisedMessage(ex.getMessage()), ex);
			}
		}

		// Reached both for a null result and for results that are neither integral nor pointer
		// typed.
		throw new RegisterException(Messages.REGISTER_SUPPORT_NOT_AVAILABLE);
	}

	/**
	 * Get saved register value as raw register.
	 */
	private IExpressionResult getSavedRegisterValue(IConnection connection, IExecutionContext execContext, String name) throws DebugException {
		// Get OS context for given execution context
		IOSContext osContext = execContext.getContextProperties().getProperty(ExtensionExecutionContext.EXTENSION_OS_CONTEXT);

		// Evaluate expression and return result
		try {
			// Get global symbol context of target
			ISymbolContext symbolContext = new ScopedSymbolContext(connection, execContext, connection.getSymbolController().getSymbolTable().getRootSymbol());
			// The session uses a symbol context scoped to the root symbol of the global symbol
			// table, so the provider resolves names globally rather than in the current frame.
			return provider.getOSContextSavedRegister(new DebugSession(connection, symbolContext), osContext, name);
		} catch (DebugSessionException ex) {
			throw new DebugException(new UnlocalisedMessage(ex.getMessage()), ex);
		}
	}

	/**
	 * Get integral saved register value as value location.
	 */
	private IExpressionValue getIntegralRegisterValue(IExpressionValueFactory factory, ISymbolContext symbolContext, ITypeSymbol type, IExpressionResult result) throws DebugException, DebugSessionException {
		byte[] value;
		// Registers of 64 bits or more are encoded from the full long. Narrower ones keep only the
		// low 32 bits through the int cast, so 0x1_0000_0005 becomes 5.
		if (getUnderlyingRegister().getSize() >= 64) {
			value = ByteManipulator.bytesFromLong(result.readAsNumber());
		} else {
			value = ByteManipulator.bytesFromInt((int) result.readAsNumber());
		}
		return factory.createValueLocation(symbolContext, type, getSize(), getSize(), 0l, value);
	}

	/**
	 * Get pointer saved register value as address location.
	 */
	private IExpressionValue getPointerRegisterValue(IExpressionValueFactory factory, IConnection connection, ISymbolContext symbolContext, ITypeSymbol type, IExpressionResult value) throws DebugException, DebugSessionException {
		IAddress savedAddress = value.readAsAddress();
		String savedPrefix = savedAddress.getAddressSpace().getAddressPrefix();
		com.belbelio.debug.core.interfaces.addresses.IAddress address = null;
		// Every core address space whose prefixes include the saved prefix is tried, and the last
		// match wins. If none matches, address stays null and is passed on as it is.
		for (IAddressSpace space : connection.getAddressFactory().getAddressSpaces()) {
			if (space.getAddressPrefixes().contains(savedPrefix)) {
				address = space.createAddress(savedAddress.getLinearAddress());
			}
		}
		return factory.createAddressLocation(symbolContext, type, getSize(), getSize(), 0l, address, connection);
	}
}
