package com.belbelio.debug.core.interfaces.symbols;

/**
 * Namemangler interface.<br>
 * Used to transform mangled names into pretty text.<br>
 *
 */

public interface INameMangler 
{
    String unmangle(String mangledName);
    /**
     * Tells whether a name is mangled, so unmangle can be skipped for plain names.
     */
    boolean isMangled(String mangledName);
}
