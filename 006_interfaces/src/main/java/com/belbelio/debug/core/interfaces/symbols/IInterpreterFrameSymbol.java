package com.belbelio.debug.core.interfaces.symbols;

import com.belbelio.debug.core.interfaces.engine.DebugException;

import java.util.List;

/**
 * The InterpreterFrame represents an individual invocation (frame) of a
 * script.  During the invocation of the script, any symbol values can typically
 * change.  The frame is created by the debugger itself and destroyed in much
 * the same way, when the debugger knows that a script is finished.
 */ 
public interface IInterpreterFrameSymbol extends IScopeSymbol 
{
    /**
     * Looks in the most local scope of this frame; the filter narrows which variables are
     * returned.
     */
    List<ISymbol> findVariablesInMostLocalScope(ISymbolFilter filter) throws DebugException;
}
