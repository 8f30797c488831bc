/*
 * Serves flash queries for one execution context, wrapped in an EngineTaskSubmitter proxy like the
 * other services. getFlashDevices gets a flash programmer from the connection, passing it a client
 * that never reports cancellation, ignores messages and declines every confirmation, and returns
 * that programmer's device list.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashDeviceInfo;
import com.belbelio.debug.flashprogrammer.IProgress;

import java.lang.reflect.Proxy;
import java.util.List;

public class FlashService extends PerExecutionContext implements IFlashService {
	private FlashService(ExecutionContext executionContextObject) {
		super(executionContextObject);
	}
	
	static IFlashService create(ExecutionContext executionContextObject) {
		FlashService fs = new FlashService(executionContextObject);
		return (IFlashService)Proxy.newProxyInstance(Debugger.class.getClassLoader(), new Class[]{IFlashService.class},
				new EngineTaskSubmitter(fs));
	}

	@Override
	public void flashLoad() throws DebugException {
		
	}

	/**
	 * Lets the device query run without user interaction: operationStarted returns null instead of
	 * a progress object.
	 */
	private static class NullFlashClient implements IFlashClient {
		public boolean isCancelled() {
			return false;
		}
		public IProgress operationStarted(String name, long maximum) {
			return null;
		}
		public void message(MessageLevel type, String message) {}
		public boolean confirmOperation(String message) {
			return false;
		}		
	}

	@Override
	public List<IFlashDeviceInfo> getFlashDevices() throws DebugException {
		return getConnection().getFlashProgrammer(new NullFlashClient()).getDevices();
	}
}
