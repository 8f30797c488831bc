/*
 * Variable symbol with a definitions property and a boolean this flag, read and written through a
 * getter and setter pair.
 */
package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.properties.IDefinitionsProperty;

public interface IParameterSymbol extends IVariableSymbol, IDefinitionsProperty
{
    boolean getThis() throws DebugException;
    void setThis(boolean value)  throws DebugException;
}
