/*
 * Derived type symbol that also carries containing type, member location and use location
 * properties. The interface itself declares no methods.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.symbols.properties.IContainingTypeProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IMemberLocationProperty;
import com.belbelio.debug.core.interfaces.symbols.properties.IUseLocationProperty;

public interface IPointerToMemberTypeSymbol extends IDerivedTypeSymbol, IContainingTypeProperty, IMemberLocationProperty, IUseLocationProperty
{
}
