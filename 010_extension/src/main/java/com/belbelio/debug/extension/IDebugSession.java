package com.belbelio.debug.extension;

import com.belbelio.debug.extension.expressions.IExpressionResult;
import com.belbelio.debug.extension.target.ITargetInformation;

/**
  * An IDebugSession is a connection to the target system.
  */
public interface IDebugSession {
    /**
      * Evaluates an expression against the target.
      * 
      * @param expression the expression
      * @return an IExpressionResult sourced by the target memory
      * @throws DebugSessionException if the expression cannot be evaluated
      */
    IExpressionResult evaluateExpression(String expression) throws DebugSessionException;

    /**
      * Determines if a symbol exists in this debug session.
      * 
      * @param name the symbol name
      * @return true if the symbol can be resolved
      */
    boolean symbolExists(String name);

    /**
      * Returns the target information for this debug session.
      * 
      * @return a read-only ITargetInformation for this debug session
      */
    ITargetInformation getTargetInformation();
} // interface IDebugSession
