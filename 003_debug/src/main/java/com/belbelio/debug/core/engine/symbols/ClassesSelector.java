/*
 * Chooses class and structure types for class listings. For a full scan it collects them from a
 * compilation unit through ClassSymbolFilter. For name-resolved results it keeps the same kinds
 * with the same artificial exclusion.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ClassesSelector implements InfoRegexSymbolSelector {
	
	@Override
	public List<ISymbol> getElfChildren(ISymbol image) throws DebugException {
		// Classes have no ELF-level counterpart, so the image's null-key entry in getVars is
		// always empty for this selector.
		return Collections.emptyList();
	}

	@Override
	public List<ISymbol> getDwarfChildSymbols(ISymbol compUnit, ISymbolContext context, ISymbolFilter scopeFilter) throws DebugException {
		return compUnit.findChildSymbols(new ClassSymbolFilter(this));
	}
	
	@Override
	public List<ISymbol> select(List<ISymbol> symbols, ISymbolContext context) throws DebugException {
		List<ISymbol> selected = new ArrayList<>();
		
		for (ISymbol symbol : symbols) {
			int kind = symbol.getKind();
			
			if (kind == SymbolKinds.CLASS_TYPE || kind == SymbolKinds.STRUCTURE_TYPE) {
				ISymbolProperties props = symbol.getProperties();
				// A symbol is kept when the artificial property is absent or false, the same rule
				// ClassSymbolFilter applies.
				if (! props.hasArtificial() || ! props.getArtificial()) {
					selected.add(symbol);
				}
			}
		}
		
		return selected;
	}
	
	
	
}
