/*
 * Implements IStackExpression for a DWARF expression buffer but keeps nothing from it, since the
 * constructor ignores its argument.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.stack.IStackExpression;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

/**
 * Stack expression for Dwarf Stack Code; evaluation currently yields no address.
 *
 */
public class DwarfStackExpression implements IStackExpression
{

    public DwarfStackExpression(DwarfBuffer expression)
    {
    }

    @Override
    public IAddress evaluate(ISymbolContext symbolContext) throws DebugException
    {
        // Returns null for any symbol context, so a caller never gets an address from this
        // expression.
        return null;
    }
}
