/*
 * Presents an OS context reported by an extension as a kernel-thread stop-mode thread, using the
 * context's id and name. The constructor records three properties that later lookups rely on: the
 * stop-mode flag, the creating execution context, and the OS context itself. Register reads later
 * fetch the OS context back through EXTENSION_OS_CONTEXT.
 */
package com.belbelio.debug.os.extension.context;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSExecutionContextState;
import com.belbelio.debug.extension.os.context.IOSContext;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

public class ExtensionExecutionContext extends StopModeThread {

	/**
	 * Key under which the wrapped OS context is stored, so code that holds only the execution
	 * context can recover it.
	 */
	public static final PropertyKey<IOSContext> EXTENSION_OS_CONTEXT = new PropertyKey<IOSContext>("__EXTENSION_OS_CONTEXT");

	public ExtensionExecutionContext(IOSContext osContext, IExecutionContext creator) throws DebugException {
		super(osContext.getId(), ExecutionContextKind.KERNEL_THREAD, osContext.getName());
		setContextProperties(osContext, creator);
	}

	private void setContextProperties(IOSContext osContext, IExecutionContext creator) throws DebugException {
		ExecutionContextProperties props = getContextProperties();
		props.setProperty(IS_STOP_MODE_CONTEXT, Boolean.TRUE);
		props.setProperty(CREATING_EXEC_CONTEXT, creator);
		props.setProperty(EXTENSION_OS_CONTEXT, osContext);
		// When the state is null, the execution-context state is left unset rather than given a
		// state with a null label.
		if(osContext.getState() != null) props.setOsExecContextState(new OSContextState(osContext));
	}

	/**
	 *  A context state implementation which simply remembers the state of an OS context
	 */
	private static class OSContextState implements IOSExecutionContextState {
		private final String label;

		public OSContextState(IOSContext osContext) {
			label = osContext.getState();
		}

		public String getLabel() {
			return label;
		}
	}
}
