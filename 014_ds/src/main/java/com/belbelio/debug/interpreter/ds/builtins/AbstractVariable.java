/*
 * Base for interpreter-defined variables whose values come from Java code rather than target
 * memory. The constructor creates a case-insensitive variable symbol under the symbol table's root
 * and gives it a location description that wraps a value location around this object on each
 * evaluation. Reads on that location call readTyped, and writes call writeTyped, which refuses by
 * default. The lvalue flag comes from the constructor.
 */
package com.belbelio.debug.interpreter.ds.builtins;

import com.belbelio.debug.core.engine.expreval.dataaccess.AbstractLocation;
import com.belbelio.debug.core.engine.expreval.dataaccess.ExpressionValue;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.Messages;

/**
 * Abstract Base class for all variables supported in the interpreter.
 */
public abstract class AbstractVariable
{

    private final String varName;
    /**
     * Reported through the location's isLvalue; it does not enable writes by itself, because those
     * still depend on writeTyped being overridden.
     */
    private final boolean isLvalue;

    protected AbstractVariable(ISymbolController context, String varName, ITypeSymbol typeSymbol, boolean isLvalue) throws DebugException
    {
        this.varName = varName;
        this.isLvalue=isLvalue;

        // the variable's value is produced by readTyped() rather than read from target memory
        ILocationDescription location = new ILocationDescription(){

            @Override
            public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type) throws DebugException, TargetException
            {
                // Size is taken fresh on every evaluation, so a value whose byte length changes
                // between reads gets a matching size each time.
                long sizeInBits = getSizeInBits();
                ILocation loc = new AbstractLocation(sizeInBits,sizeInBits,0){

                    @Override
                    public void writeTyped(IExecutionContext execContext, byte[] data, int wordSize) throws DebugException, TargetException
                    {
                        AbstractVariable.this.writeTyped(data);
                    }

                    @Override
                    public byte[] readTyped(IExecutionContext execContext, int wordSize) throws DebugException
                    {                        
                        return AbstractVariable.this.readTyped();
                    }

                    @Override
                    public LocationKind getKind()
                    {
                        return LocationKind.LOCATION_VALUE;
                    }

                    @Override
                    public boolean isLvalue()
                    {
                        return AbstractVariable.this.isLvalue;
                    }};
                return new ExpressionValue(context,type,loc);

            }};

        IRootSymbol rootSymbol = context.getSymbolTable().getRootSymbol();
        IVariableSymbol var = context.getSymbolTable().getSymbolFactory().createVariableSymbol(rootSymbol, varName, typeSymbol, location);
        var.setCaseInsensitiveName(Boolean.TRUE);

    }

    protected long getSizeInBits() throws DebugException
    {
        byte[] bytes = readTyped();
        // readTyped runs once here just to measure the value; e.g. an 8-byte result gives 64 bits.
        return bytes.length*8;
    }

    public void writeTyped(byte[] data) throws DebugException, TargetException
    {
        // Default for read-only variables: any write fails with INAPPROPRIATE_SYMBOL_WRITE naming
        // the variable; subclasses override this to accept data.
        throw new DebugException(Messages.INAPPROPRIATE_SYMBOL_WRITE.format(varName));
    }

    public abstract byte[]  readTyped() throws DebugException;
}
