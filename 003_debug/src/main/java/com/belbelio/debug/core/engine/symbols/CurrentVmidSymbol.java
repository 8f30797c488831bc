/*
 * Provides a named symbol for the current VMID as a plain scoped symbol, adding only its kind code
 * and the checks that narrow it to ICurrentVmidSymbol.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ICurrentVmidSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;

public class CurrentVmidSymbol extends Symbol implements ICurrentVmidSymbol {

	CurrentVmidSymbol(IScopeSymbol parent, String name) throws DebugException {
		super(parent, name);
	}

	/**
	 * Variable searches through DwarfVariableFilter accept this kind.
	 */
	@Override
	public int getKind() throws SymbolException {
		return SymbolKinds.CURRENT_VMID;
	}

	@Override
	public ICurrentVmidSymbol asCurrentVmidSymbol() {
		return this;
	}

	@Override
	public boolean isCurrentVmidSymbol() {
		return true;
	}
}
