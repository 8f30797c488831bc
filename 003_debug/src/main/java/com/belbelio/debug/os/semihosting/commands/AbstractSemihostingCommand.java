/*
 * Base for semihosting commands that keeps the connection and gives subclasses two helpers:
 * building a target address in a context's current execution address space, and looking up a
 * setting in the connection's settings registry. By default a command is synchronous and ignores
 * the cancel checker, and subclasses override either where they need to.
 */
package com.belbelio.debug.os.semihosting.commands;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

public abstract class AbstractSemihostingCommand implements ISemihostingCommand {
	
	protected final IConnection connection;
	
	public AbstractSemihostingCommand(IConnection connection) {
		this.connection = connection;
	}

	/*
	 * doesn't need an implementation for most commands as they return quick
	 * results, this is for commands that need to set up something to be checked
	 * by a thread
	 */
	public void setCancelChecker(ICancelChecker cancelChecker) {
		
	}

	public boolean isAsynchronous() {
		return false;
	}
	
	protected IAddress createAddress(IExecutionContext execContext, long value) throws FeatureNotSupportedException, DebugException {
		IAddressSpace addressSpace = connection.getExecutionState().getExecutionAddressSpace(execContext);
		return connection.getAddressFactory().createAddress(addressSpace, value);
	}

	/**
	 * The unchecked cast relies on the registry returning a setting of the key's type. A mismatch
	 * shows up as a ClassCastException where the result is used.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends ISetting> T getSetting(SettingKey<T> key) throws SettingsException {
		return (T) connection.getSettingsRegistry().findSetting(key);
	}

}
