package com.belbelio.debug.service.variables;

/** 
 * A value representing a variable.
 * 
 */
public interface IVariable extends IValue {
}
