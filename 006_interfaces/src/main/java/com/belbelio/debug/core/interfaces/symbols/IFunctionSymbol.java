/*
 * Function symbol contract that joins an address-range scope with a function type and nine
 * property interfaces, among them declaration, definitions, frame base, inlined, object pointer
 * and visibility. IFunctionTypeSymbol brings in ITypeSymbol and IScopeSymbol, so a function symbol
 * is usable both as a scope and as a type.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IDeclarationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IDefinitionsProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IExternalProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IFrameBaseProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IInlinedProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IObjectPointerProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ISourcePositionProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ISpecificationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IVisibilityProperty;

import java.util.List;

public interface IFunctionSymbol extends
    IAddressRangeScopeSymbol,
    IFunctionTypeSymbol,
    IDeclarationProperty,
    IDefinitionsProperty,
    IExternalProperty,
    IFrameBaseProperty,
    IInlinedProperty,
    IObjectPointerProperty,
    ISourcePositionProperty,
    ISpecificationProperty,
    IVisibilityProperty
{
    /**
     * Compilation unit, lexical block and namespace symbols declare this same signature, so
     * imported modules are listed the same way on each.
     */
    List<ISymbol> listImportedModuleSymbols() throws DebugException;
}
