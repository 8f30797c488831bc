/*
 * Gives the interpreter MMU access for a single execution context. Each method forwards to the
 * connection's MMU control with that context, after address parsing where needed. As with the
 * other services, callers use a proxy whose handler is an EngineTaskSubmitter wrapping the
 * instance.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;

import java.lang.reflect.Proxy;
import java.util.List;

public class MMUService extends PerExecutionContext implements IMMUService {


	private MMUService(ExecutionContext executionContextObject) {
		super(executionContextObject);
	}
	
	/**
	 * The only way to build an instance, since the constructor is private. Callers receive the
	 * IMMUService proxy.
	 */
	static IMMUService create(ExecutionContext executionContextObject) {
		MMUService mmus = new MMUService(executionContextObject);		
		return (IMMUService) Proxy.newProxyInstance(Debugger.class.getClassLoader(),
				new Class[] { IMMUService.class }, new EngineTaskSubmitter(mmus));
	}
	
 
	/**
	 * The virtual address is parsed from the interpreter value first. The physical IAddress that
	 * comes back is wrapped in this package's Address type for the script side.
	 */
	public Address resolvePhysicalAddress(Object virtualAddress) throws DebugException {
		return new Address(
				getConnection().getMMUControl().resolvePhysicalAddress(executionContext, parseAddress(virtualAddress))
				);
	}


	public List<TranslationTable> dumpTranslationTables() throws DebugException {
		return getConnection().getMMUControl().dumpTranslationTables(executionContext);
	}


	public boolean isMMUEnabled() throws DebugException {
		return getConnection().getMMUControl().isMMUEnabled(executionContext);
	}


	public void enableMMU() throws DebugException {
		getConnection().getMMUControl().enableMMU(executionContext);
	}


	public void disableMMU() throws DebugException {
		getConnection().getMMUControl().disableMMU(executionContext);
	}


}
