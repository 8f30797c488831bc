package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.util.List;

/**
 * Describes a native function in the expression language of the debugger.
 */
public interface INativeFunction {


    /**
     * Returns the name of the function.
     *
     * @return name of the function
     */
    String getName();


    /**
     * Returns a list of parameter types of the function.
     *
     * @return list of types
     */
    List<ITypeSymbol> getParameterTypes();


    /**
     * Checks if the given list of types are matching input parameters of this function.
     *
     * @param actualParameters list of parameters to pass to the function
     * @param context in which the expression types will be resolved
     * @return true if the types match
     */
    boolean checkArgumentTypes(List<ITypeSymbol> actualParameters, ISymbolContext context)
            throws DebugException;

    /**
     * Computes the result IExpressionValue from given arguments.
     *
     * @param context debug information context
     * @param arguments to pass to the function
     * @return IExpressionValue resulting of applying the function
     * @throws DebugException if the function could not be applied successfully.
     */
    IExpressionValue apply(ISymbolContext context, List<IExpressionValue> arguments)
            throws DebugException;


    /**
     * Returns the type of the result of this function when applied.
     *
     * @param context debug information symbol context used to resolve the return type
     * @return type of the result
     */
    ITypeSymbol getReturnType(ISymbolContext context) throws DebugException;
}
