/*
 * Root scope: an address-range scope with an address map property. It offers three listings:
 * register sets, images together with interpreter units, and interpreter frame scopes.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IAddressMapProperty;

import java.util.List;

public interface IRootSymbol extends IAddressRangeScopeSymbol, IAddressMapProperty 
{
    List<ISymbol> listRegisterSets() throws DebugException;
    List<ISymbol> listImageAndInterpretUnitSymbols() throws DebugException;
    List<ISymbol> listInterpreterFrameScopes() throws DebugException;
}
