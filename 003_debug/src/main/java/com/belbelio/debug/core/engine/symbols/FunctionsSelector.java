/*
 * Chooses function symbols for function listings. A full scan takes functions from a compilation
 * unit and, recursively, from nested scopes, putting the definitions of inlined functions in their
 * place. The ELF side takes the code objects of the image's first image-symbols child. For
 * name-resolved results, select keeps non-inlined functions that have an address and gathers
 * inlined ones by abstract instance, then triggers symbol lookups at their call locations before
 * reading their definitions.
 */
package com.belbelio.debug.core.engine.symbols;

import com.belbelio.debug.core.engine.symbols.SymbolUtil.GetVarsHelper.InfoRegexSymbolSelector;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolProperties;
import com.belbelio.debug.core.interfaces.symbols.Inlined;

import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FunctionsSelector implements InfoRegexSymbolSelector {
	
	@Override
	public List<ISymbol> getElfChildren(ISymbol image) throws DebugException {
		// Only the first image-symbols child is used; with none, the image contributes no ELF
		// functions.
		List<ISymbol> imageSymbols = image.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER);
		if (imageSymbols.isEmpty()) {
			return Collections.emptyList();
		}
		return imageSymbols.get(0).findChildSymbols(SymbolFilterFactory.CODE_OBJECT_FILTER);
	}
	
	@Override
	public List<ISymbol> getDwarfChildSymbols(ISymbol compUnit, ISymbolContext context, ISymbolFilter scopeFilter) throws DebugException {
		List<ISymbol> result = new ArrayList<>();
		List<ISymbol> functions = compUnit.findChildSymbols(SymbolFilterFactory.ALL_FUNCTION_TYPES_FILTER);
		for (ISymbol function : functions) {
			ISymbolProperties props = function.getProperties();
			
			// An inlined function contributes its definition symbols rather than itself. A
			// function whose inlined property holds any other value contributes nothing. Only
			// functions without the property are kept directly, and only when they resolve to an
			// address.
			if (props.hasInlined()) {
				Inlined inlined = props.getInlined();
				
				switch (inlined) {
				case INLINED:
				case DECLARED_INLINED:
					if (props.hasDefinitions()) {
						List<ISymbol> definitions = props.getDefinitions();
						for (ISymbol def : definitions) {
							result.add(def);
						}
					}
					break;
				default:
					break;
				}
			}
			else if (SymbolUtil.getAddress(function, context) != null) {
				result.add(function);
			}
		}
		// Recurses into nested scope children chosen by scopeFilter, which getVars sets to
		// namespaces for C units and to any scope otherwise.
		for (ISymbol scopeSymbol : compUnit.findChildSymbols(scopeFilter)) {
			result.addAll(getDwarfChildSymbols(scopeSymbol, context, scopeFilter));
		}
		return result;
	}
	
	@Override
	public List<ISymbol> select(List<ISymbol> symbols, ISymbolContext context) throws DebugException {
		List<ISymbol> selected = new ArrayList<>();
		// A set, so an abstract instance shared by several inlined copies is processed once.
		Set<ISymbol> inlined = new HashSet<>();
		
		for (ISymbol symbol : symbols) {
			switch (symbol.getKind()) {
			case SymbolKinds.FUNCTION:
			case SymbolKinds.INLINED_FUNCTION:
			case SymbolKinds.CODE_OBJECT:
				if (SymbolUtil.isInlined(symbol)) {
					ISymbolProperties props = symbol.getProperties();
					// Inlined copies are keyed by their abstract instance when they have one, so
					// definitions are read from the shared origin.
					if (props.hasAbstractInstance()) {
						inlined.add(props.getAbstractInstance());
					}
					else {
						inlined.add(symbol);
					}
				}
				else if (SymbolUtil.getAddress(symbol, context) != null) {
					selected.add(symbol);
				}
				break;
			}
		}
		
		selectInlined(inlined, context, selected);
		
		return selected;
	}
	
	private void selectInlined(Set<ISymbol> inlined, ISymbolContext context, List<ISymbol> selected)
			throws DebugException
	{
		for (ISymbol symbol : inlined) {
		
			ISymbolProperties props = symbol.getProperties();
			
			// Called before the definitions are read, so that the symbol lookups at the inlined
			// call addresses have already run.
			demandLoadInlineSymbols(symbol, context);
			
			if (props.hasDefinitions()) {
				selected.addAll(props.getDefinitions());
			}
		}
	}
	
	private void demandLoadInlineSymbols(ISymbol symbol, final ISymbolContext symbolContext)
			throws DebugException
	{
		// Finds the owning image, then searches source locations from the function's declared
		// position, keeping those whose addresses hold inlined-function symbols.
		// findSymbolsByAddress is then called for each one, and its result is discarded.
		IImageSymbol image = SymbolUtil.findParentSymbol(symbol, SymbolFilterFactory.getFilter(SymbolKinds.IMAGE)).asImageSymbol();
		ISourcePosition position = SymbolUtil.getSourcePosition(symbol);
		
		List<ISourceLocation> locations =
			symbolContext.getSourceLocationSearch().findNextSourceLocationsBySourcePosition(image, position, new FunctionLocationFilter(this, symbolContext));
		
		for (ISourceLocation location : locations) {
			symbolContext.getSymbolTable().findSymbolsByAddress(location.getAddress(), null);
		}
	}
}
