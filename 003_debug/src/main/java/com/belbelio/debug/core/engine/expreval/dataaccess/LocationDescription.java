/*
 * Holds one fixed location, and evaluate binds it to the given context and type as a new
 * ExpressionValue with no secondary type. Each call returns a fresh value, but all of them share
 * the same location object.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;

public class LocationDescription implements ILocationDescription {

    private final ILocation loc;
    
    public LocationDescription(ILocation loc){
        this.loc = loc;
    }

    
    public IExpressionValue evaluate(final ISymbolContext context, final ITypeSymbol type) throws DebugException, TargetException {
 
        return new ExpressionValue(context, type, loc);
        
    }
}
