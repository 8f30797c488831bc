/*
 * Wraps another memory context and passes every call straight through, except the byte order
 * query. That query first replaces a stop-mode thread's context with its underlying context, or
 * with its creating context when there is none. Region tables, the memory manager, byte order
 * settings and the connect, cleanup and destroy calls all come from the wrapped context unchanged.
 */
package com.belbelio.debug.os.stopmode;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

public class StopModeMemoryContext implements IMemoryContext {

	/**
	 * Receives every call; this class keeps no state of its own.
	 */
	private final IMemoryContext wrapped;

	public StopModeMemoryContext(IMemoryContext wrapped) {
		super();
		this.wrapped = wrapped;
	}

	@Override
	public void cleanup() throws DebugException {
		wrapped.cleanup();
	}

	@Override
	public void destroy() throws DebugException {
		wrapped.destroy();
	}

	@Override
	public IMemoryAreaTable<RegionTableProperties> getRegionTable() {
		return wrapped.getRegionTable();
	}

	@Override
	public IMemoryManager getMemoryManager() {
		return wrapped.getMemoryManager();
	}

	@Override
	public ByteOrder getMemoryByteOrder(IExecutionContext execContext,
			IAddress address) throws DebugException {
		// A context without the stop-mode flag, or with the flag set to false, is passed on
		// unchanged. A stop-mode thread lacking an underlying context is looked up through its
		// creating context, so its byte order is the one at that address in the creating context.
		ExecutionContextProperties props = execContext.getContextProperties();
		IExecutionContext context = execContext;
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT)
				&& props
						.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT)) {
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT)) {
				context = props
						.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
			} else {
				context = props
						.getProperty(StopModeThread.CREATING_EXEC_CONTEXT);
			}
		}
		return wrapped.getMemoryByteOrder(context, address);
	}

	@Override
	public void setByteOrder(ByteOrder order) {
		wrapped.setByteOrder(order);
	}

	@Override
	public boolean isByteOrderUserDefined() {
		return wrapped.isByteOrderUserDefined();
	}

	@Override
	public void connect(IConnection connection, ConnectionProperties properties)
			throws DebugException {
		wrapped.connect(connection, properties);
	}

}
