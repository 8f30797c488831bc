package com.belbelio.debug.service.symbols;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.service.DebugServiceProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents an image in debuggable memory.
 * An image is defined as anything that has debug symbols. This includes libraries and executables.
 * <p>
 * The image will be the root node of the symbol context. It can contain compilation units.
 * </p>
 */
public class ImageSymbol extends AbstractSymbol implements IImageSymbol {

	ImageSymbol(DebugServiceProxy proxy, ISymbolContext context,
			com.belbelio.debug.core.interfaces.symbols.IScopeSymbol symbol) throws DebugException {
		super(proxy, context, symbol);
	}

	@Override
	public boolean isImageSymbol() {
		return true;
	}

	@Override
	public IImageSymbol asImageSymbol() {
		return this;
	}

	Collection<ICompilationUnitSymbol> listCompilationUnitSymbols() throws DebugException {
		List<ICompilationUnitSymbol> symbols = new ArrayList<>();
		// Compilation units are searched for only beneath children that pass the debug-symbols
		// filter, not directly under the image. Each call builds a new list, so the caller may
		// modify it, and an image with no debug symbols gives an empty list.
		for (ISymbol debugSymbol : getSymbol().findChildSymbols(SymbolFilterFactory.DEBUG_SYMBOLS_FILTER)) {
			for (ISymbol compUnit : debugSymbol.findChildSymbols(SymbolFilterFactory.COMPILATION_UNIT_FILTER)) {
				symbols.add(SymbolFactory.createCompilationUnitSymbol(getProxy(), getSymbolContext(), compUnit.asCompilationUnitSymbol()));
			}
		}
		return symbols;
	}

}
