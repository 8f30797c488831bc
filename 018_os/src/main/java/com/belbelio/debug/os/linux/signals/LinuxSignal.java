/*
 * Holds one Linux signal's name, number, description and property set, and ties whether execution
 * stops on the signal to a breakpoint that is enabled or disabled to match.
 */
package com.belbelio.debug.os.linux.signals;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.text.IFormattedMessage;

public class LinuxSignal implements ISignal {
	private String id;
	
	private int sigNum;
	
	private IFormattedMessage desc;
	
	private final SignalProperties properties;
	
	private final IBreakpoint signalBp;
	
	private boolean stopOnSignal = false;
	
	private final boolean canModify;
	
	/**
	 * Each signal gets its own new SignalProperties; getProperties hands out that same instance,
	 * so settings callers put on it stay with this signal.
	 */
	public LinuxSignal(IBreakpoint signalBp, String id, IFormattedMessage desc, int sigNum, boolean canModify) {
		this.id = id;
		this.sigNum = sigNum;
		this.properties = new SignalProperties();
		this.desc = desc;
		this.signalBp = signalBp;
		this.canModify = canModify;
	}
	
	public IFormattedMessage getDescription() {
		return desc;
	}

	public String getId() {
		return id;
	}

	public int getSigNum() {
		return sigNum;
	}
	
	@Override
	public SignalProperties getProperties() {
		return properties;
	}

	@Override
	public void setStopOnSignal(boolean stop, IExecutionContext execContext) throws DebugException {
		if (stop) {
			signalBp.enable(execContext);
		} else {
			signalBp.disable(execContext);
		}
		stopOnSignal = stop;
	}

	public boolean stopOnSignal() {
		return stopOnSignal;
	}

	public boolean canModify() {
		return canModify;
	}

}
