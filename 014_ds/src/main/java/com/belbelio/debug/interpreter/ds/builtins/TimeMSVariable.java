/*
 * Defines the read-only $timems variable, typed as the base type "long long", whose value is the
 * current time in milliseconds, turned into bytes by ByteManipulator on every read.
 */
package com.belbelio.debug.interpreter.ds.builtins;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.util.ByteManipulator;

public class TimeMSVariable extends AbstractVariable
{

    public static void addToSymbolContext(ISymbolController context) throws DebugException
    {
        // The instance is not stored; creating it runs the AbstractVariable constructor, which
        // creates the symbol.
        new TimeMSVariable(context);
    }

    private TimeMSVariable(ISymbolController context) throws DebugException
    {
        super(context,"$timems",SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "long long"),false);
    }

    @Override
    public byte[] readTyped() throws DebugException
    {
        return ByteManipulator.bytesFromLong(System.currentTimeMillis());
    }

}
