package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Provides the return value of a function call made in a program hosted by the agent.
 */
public interface IFunctionReturnValue
{

 /**
  * Returns an {@link IExpressionValue} of specified scope symbol type.
  * 
  * @param context
  * @param retScopeSymbol
  *           return type which is supposed to be valid in current scope
  * 
  * @return the return value of this function that is returned to the caller.
  */
 IExpressionValue functionCallReturnValue(IExecutionContext context, IScopeSymbol retScopeSymbol) throws DebugException;
}
