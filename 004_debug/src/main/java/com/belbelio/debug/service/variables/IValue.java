package com.belbelio.debug.service.variables;

import com.belbelio.debug.service.symbols.IVariableSymbol;

/**
 * Base interface for values. These apply to variables, registers and expressions
 * 
 */
public interface IValue extends IVariableSymbol {

}
