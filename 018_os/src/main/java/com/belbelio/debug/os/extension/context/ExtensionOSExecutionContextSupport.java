/*
 * Builds stop-mode thread lists from an extension's OS context provider. getScheduledOSTasks asks
 * the provider for the current OS context on each given core, wraps it, and links it to that
 * core's context. getAllOSTasks fetches every OS context through the first active core and merges
 * them with the scheduled ones in a set. Without a context provider, both return empty
 * collections. Extension failures become DebugException once the OS is initialised; before that,
 * they yield an empty result.
 */
package com.belbelio.debug.os.extension.context;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.debug.extension.os.context.IOSContext;
import com.belbelio.debug.extension.os.context.IOSContextProvider;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.os.extension.DebugSession;
import com.belbelio.debug.os.stopmode.OsEnabledSetting;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.threads.KernelExecutionControlContext;
import com.belbelio.debug.os.stopmode.threads.StopModeExecutionContextSupport;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.python.core.PyException;

public class ExtensionOSExecutionContextSupport extends StopModeExecutionContextSupport {

	/**
	 * Null when the OS provider has no context provider, in which case every task query returns an
	 * empty collection.
	 */
	private final IOSContextProvider provider;

	public ExtensionOSExecutionContextSupport(IExecutionContextSupport underlyingSupport, StopModeOSAbstraction osAbstraction,
			KernelExecutionControlContext executionControlContext, IOSProvider osProvider) throws DebugException {
		super(underlyingSupport, osAbstraction, executionControlContext);

		try {
			provider = osProvider.getOSContextProvider();
		} catch (DebugSessionException ex) {
			throw new DebugException(new UnlocalisedMessage(ex.getMessage()), ex);
		}
	}

	@Override
	protected List<IExecutionContext> getScheduledOSTasks(List<IExecutionContext> contexts) throws DebugException {
		if (provider == null) {
			return Collections.emptyList();
		}

		List<IExecutionContext> osContexts = new ArrayList<IExecutionContext>();
		try {

			// Get current OS context for each core and create execution context wrapper
			for (IExecutionContext coreContext : contexts) {
				// Each core gets its own session, so the provider reads that core's current
				// context.
				IOSContext osContext = provider.getCurrentOSContext(new DebugSession(getConnection(), coreContext));
				IExecutionContext execContext = adapt(osContext, coreContext);
				// Set after construction because the ExtensionExecutionContext constructor records
				// only the creator, not the underlying core context.
				execContext.getContextProperties().setProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT, getContextWithDebuggerIdentifier(coreContext));
				osContexts.add(execContext);
			}

		} catch (DebugSessionException ex) {
			throw new DebugException(new UnlocalisedMessage(ex.getMessage()), ex);
		}

		// return OS contexts
		return osContexts;
	}

	@Override
	protected Set<IExecutionContext> getAllOSTasks(List<IExecutionContext> activeCores, List<IExecutionContext> underlying) throws DebugException {
		if (provider == null) {
			return Collections.emptySet();
		}

		Set<IExecutionContext> osContexts = new HashSet<IExecutionContext>();
		// Only the first active core is used for listing, so activeCores must not be empty. The
		// underlying list is not consulted.
		IExecutionContext execContext = getContextWithDebuggerIdentifier(activeCores.get(0));
		List<IOSContext> contexts;
		try {
			contexts = provider.getAllOSContexts(new DebugSession(getConnection(), execContext));
		} catch (DebugSessionException ex) {
			// Before OS initialisation, a listing failure is not reported. The enable mode is
			// switched off and then restored to its prior value, and an empty set is returned.
			if (osAbstraction.isOSInitialised(execContext)) {
				throw new DebugException(new UnlocalisedMessage(ex.getMessage()), ex);
			} else {
				OsEnabledSetting.EnableMode prev = osAbstraction.getEnableMode();
				osAbstraction.setEnableMode(execContext, OsEnabledSetting.EnableMode.OFF);
				osAbstraction.setEnableMode(execContext, prev);
				return osContexts;
			}
		} catch (PyException pe) {
			if (osAbstraction.isOSInitialised(execContext)) {
				throw new DebugException(new UnlocalisedMessage(pe.getMessage()), pe);
			} else {
				OsEnabledSetting.EnableMode prev = osAbstraction.getEnableMode();
				osAbstraction.setEnableMode(execContext, OsEnabledSetting.EnableMode.OFF);
				osAbstraction.setEnableMode(execContext, prev);
				return osContexts;
			}
		}

		// Scheduled contexts are added first, so a listed context equal to one of them under the
		// set's equality is not added again.
		osContexts.addAll(getScheduledOSTasks(activeCores));
		for (IOSContext context : contexts) {
			// Every listed context takes the first active core's context as its creator.
			osContexts.add(adapt(context, execContext));
		}

		return osContexts;
	}

	@Override
	public void addSettings(IConnection connection) throws SettingsException {
	}

	@Override
	public boolean isKernelActive() throws DebugException {
		return true;
	}

	private IExecutionContext adapt(IOSContext osContext, IExecutionContext creator) throws DebugException {
		return new ExtensionExecutionContext(osContext, creator);
	}
}
