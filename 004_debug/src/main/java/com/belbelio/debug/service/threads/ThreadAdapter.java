/*
 * Adapts an IExecutionContext into an IThread by copying its identifier, name, kind and optional
 * properties once in the constructor, so the getters afterwards only read stored fields. The
 * wrapped context can be reached only through the static from method. Equality and hashing use the
 * identifier alone, so two adapters built from the same context with different numbers compare
 * equal.
 */
package com.belbelio.debug.service.threads;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSExecutionContextState;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

/**
 * Implements {@link IThread} with data from an IExecutionContext.
 */
public class ThreadAdapter implements IThread {
	private final long identifier;
	private final String name;
	private final long parentId;
	private final IOSExecutionContextState osThreadState;
	private final ExecutionContextKind kind;
	private final int number;
	final String traceId;
	private Integer subIdentifier;
	private final IExecutionContext context;
	
	/**
	 * Recovers the wrapped context; any other IThread implementation, and null, fail the
	 * instanceof test and raise IllegalArgumentException.
	 */
	public static IExecutionContext from(IThread thread) {
		if (!(thread instanceof ThreadAdapter)) {
			throw new IllegalArgumentException(
					"IExecutionContext only available from ThreadAdapter instances");
		}
		return ((ThreadAdapter) thread).context;
	}

	public ThreadAdapter(IExecutionContext execContext, int number) throws DebugException {
		this.number = number;
		this.identifier = execContext.getIdentifier();
		this.name = execContext.getName();
		this.kind = execContext.getKind();
		// The sub-identifier stays null unless the properties exist and contain it; the stored
		// value is cast straight to Integer.
		if(execContext.getContextProperties() != null && execContext.getContextProperties().contains(ExecutionContextProperties.SUB_IDENTIFIER)) {
			this.subIdentifier = (Integer)execContext.getContextProperties().getProperty(ExecutionContextProperties.SUB_IDENTIFIER);
		}
		
		ExecutionContextProperties properties = execContext.getContextProperties();
		
		// -1 marks an absent parent identifier, and a null state marks an absent OS state.
		this.parentId = properties != null && properties.hasParentIdentifier() ? properties.getParentIdentifier() : -1;
		
		this.osThreadState = properties != null && properties.hasOsExecContextState() ? properties.getOsExecContextState() : null;
		
		String possibleTraceId = properties != null && properties.hasTraceIdentifier() ? properties.getTraceIdentifier() : null;
		// When the context carries no trace identifier, the one on the context from
		// StopModeThread.getTargetExecutionContext is used; if that also has none, traceId stays
		// null.
		if(possibleTraceId == null) {
			IExecutionContext parentContext = StopModeThread.getTargetExecutionContext(execContext);
			properties = parentContext.getContextProperties();
			if(properties != null && properties.hasTraceIdentifier()) {
				possibleTraceId = properties.getTraceIdentifier();
			}
		}
		this.traceId = possibleTraceId;
		this.context = execContext;
	}

	@Override
	public long getIdentifier() {
		return identifier;
	}
	
	@Override
	public IOSExecutionContextState getOSThreadState() {
		return osThreadState;
	}

	@Override
	public long getParentIdentifier() {
		return parentId;
	}

	@Override
	public ExecutionContextKind getKind() {
		return kind;
	}
	
	@Override
	public String getTraceIdentifier() {
		return traceId;
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit identifier into an int by XOR of its high and low halves, e.g.
		// 0x100000002 gives 1 ^ 2 = 3, consistent with equals comparing identifiers only.
		return ((int) (identifier ^ (identifier >>> 32)));
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean equals;
		if (obj == this) {
			equals = true;
		} else if (obj instanceof IThread) {
			// Any IThread with the same identifier counts as equal, not only ThreadAdapter
			// instances.
			equals = (identifier == ((IThread) obj).getIdentifier());
		} else {
			equals = false;
		}
		return equals;
	}
	
	@Override
	public String toString() {
		// Gives e.g. "42 [main]", or just "42" when the name is null.
		String value = String.valueOf(identifier);
		if(getName() != null) {
			value += " [" + getName() + "]";
		}
		return value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public Integer getSubIdentifier() {
		return subIdentifier;
	}
}
