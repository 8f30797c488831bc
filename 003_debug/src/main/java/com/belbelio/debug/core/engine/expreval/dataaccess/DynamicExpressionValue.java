/*
 * Expression value that always reports itself as dynamically typed and, on every write, first
 * copies its own type symbol onto the backing variable symbol before handing the data to
 * ExpressionValue's write.
 */
package com.belbelio.debug.core.engine.expreval.dataaccess;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * A {@link DynamicExpressionValue} symbol that is marked as dynamically typed.
 */
@SuppressWarnings("nls")
public class DynamicExpressionValue extends ExpressionValue implements IExpressionValue
{
    /**
     * Variable whose type is overwritten on each write; set once in the constructor.
     */
    private final IVariableSymbol varSym;


    public DynamicExpressionValue(ISymbolContext context, 
                                  IVariableSymbol varSym, 
                                  ITypeSymbol type, 
                                  ITypeSymbol secondaryType, 
                                  ILocation location)
    {
        super(context, type, null, location);
        this.varSym = varSym;
    }

    @Override
    public void writeTyped(IExecutionContext execContext, byte[] data) throws DebugException
    {
        // The type is set before the superclass write, so the variable already carries this
        // value's type when the data is stored.
        varSym.setType(getTypeSymbol());
        super.writeTyped(execContext, data);
    }

    @Override
    public boolean isDynamicallyTyped() throws DebugException
    {
        return true;
    }
}
