/*
 * Answers MMU queries for an Oban target with fixed values and ignores requests to change it:
 * virtual addresses resolve to null, the MMU reads as disabled, table dumps return null, and the
 * enable and disable calls have no effect.
 */
package com.belbelio.debug.core.targetabstraction.oban;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.memory.mmu.IMMUControl;
import com.belbelio.debug.core.interfaces.memory.mmu.TranslationTable;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.List;

public class ObanMMUControl implements IMMUControl
{

	@Override
	public IAddress resolvePhysicalAddress(IExecutionContext execContext, IAddress virtualAddress)
			throws DebugException
	{
		// stub
		return null;
	}


	/**
	 * The execution context is not consulted, so every context is reported as having translation
	 * off.
	 */
	@Override
	public boolean isMMUEnabled(IExecutionContext execContext) throws DebugException
	{
		// stub
		return false;
	}


	@Override
	public void enableMMU(IExecutionContext execContext) throws DebugException
	{
		// stub
	}


	@Override
	public List<TranslationTable> dumpTranslationTables(IExecutionContext execContext) throws DebugException
	{
		// stub
		return null;
	}


	@Override
	public void disableMMU(IExecutionContext execContext) throws DebugException
	{
		// stub

	}

}
