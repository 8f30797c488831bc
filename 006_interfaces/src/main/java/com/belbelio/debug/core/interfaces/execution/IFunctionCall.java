package com.belbelio.debug.core.interfaces.execution;

import com.belbelio.debug.core.interfaces.ICancelChecker;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

/**
 * Provides the ability to make function calls in a program hosted by the agent. 
 */
public interface IFunctionCall
{

 /**
  * Calls a function with given parameters and a function address.
  * 
  * @param context
  * @param startAddress
  * @param resumeAddress
  * @param returnType
  * @param paramTypes
  * @param timeout
  * 
  * @return
  * @throws TimeOutException
  * @throws OperationCancelledException
  * @throws ExecutionException
  * @throws DebugException
  */
 IExpressionValue call(@NonNull final IExecutionContext context, final IAddress startAddress, final IAddress resumeAddress,
                       final ITypeSymbol returnType, final List<IExpressionValue> paramTypes, long timeout)
           throws TimeOutException, OperationCancelledException, ExecutionException, DebugException;

 /**
  * Calls a function with given parameters and a function address.
  * 
  * @param context
  * @param startAddress
  * @param resumeAddress
  * @param firstParameters
  * @param timeout
  * @param cancelChecker
  * 
  * @return
  * @throws TimeOutException
  * @throws OperationCancelledException
  * @throws ExecutionException
  * @throws DebugException
  */
 long call(@NonNull final IExecutionContext context, final IAddress startAddress, final IAddress resumeAddress,
           final List<Long> firstParameters, long timeout, ICancelChecker cancelChecker)
           throws TimeOutException, OperationCancelledException, ExecutionException, DebugException;
}
