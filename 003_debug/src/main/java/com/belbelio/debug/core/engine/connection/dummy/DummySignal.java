/*
 * A signal for the dummy connection that holds an id, a description and a stop flag. The flag
 * starts from the constructor value and can be changed later; each instance gets its own default
 * SignalProperties.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

public class DummySignal implements ISignal {
	private final SignalProperties props = new SignalProperties();
	private final String id;
	private final IFormattedMessage desc;
	private boolean stop;
	
	public DummySignal(boolean stop, String id, IFormattedMessage desc) {
		this.stop = stop;
		this.id = id;
		this.desc = desc;
	}
	
	public IFormattedMessage getDescription() {
		return desc;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public SignalProperties getProperties() {
		return props;
	}

	public void setStopOnSignal(boolean stop, IExecutionContext execContext) throws DebugException {
		// The execution context is ignored, so one flag applies to every context that uses this
		// signal.
		this.stop = stop;		
	}

	@Override
	public boolean stopOnSignal() {
		return stop;
	}

	public boolean canModify() {
		return true;
	}

}
