package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IDefinitionsProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IExternalProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ILocationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IStartScopeProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.ITypeProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IVisibilityProperty;

/**
 * Variable DWARF entry symbol. Covers all variants currently use.
 * 
 * Representation of DW_TAG_variable, DW_TAG_formal_parameter, DW_TAG_constant, derivatives of DW_AT_call_parameter
 */
public interface IVariableSymbol extends ISymbol, IDefinitionsProperty, IExternalProperty, ILocationProperty, IStartScopeProperty, ITypeProperty, IVisibilityProperty {

}
