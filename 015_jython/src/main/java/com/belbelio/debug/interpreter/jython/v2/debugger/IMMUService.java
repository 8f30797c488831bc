/*
 * Declares memory-management-unit access for an execution context: translating an address to a
 * physical Address, dumping translation tables, and reading or switching whether the MMU is
 * enabled.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;

import java.util.List;

public interface IMMUService
{
	Address resolvePhysicalAddress(Object address) throws DebugException;
	List<TranslationTable> dumpTranslationTables() throws DebugException;
	boolean isMMUEnabled() throws DebugException;
	void enableMMU() throws DebugException;
	void disableMMU() throws DebugException;
}
