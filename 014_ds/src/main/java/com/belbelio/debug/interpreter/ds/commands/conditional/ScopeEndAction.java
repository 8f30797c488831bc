package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInterpreter;

/**
 * Many scope modifiers are implemented by buffering the commands inside the scope and then executing them
 * when the nested scope returns to zero. When scope depth has reached zero then the {@code ScopeEndAction}
 * is called to perform the special action required by the scope modifier, e.g. the {@code WHILE} scope modifier
 * has to test the conditional and execute the loop body if the conditional is true and the {@code IF} scope
 * modifier has to find the matching {@code ELSE} clause, if any.
 *
 */
public interface ScopeEndAction
{
    /**
     * Called by EndCommand after the depth has dropped to zero and the action has been removed.
     * Implementations read and clear the saved commands from the current scope state themselves.
     */
    void performScopeEndAction(DSInterpreter interpreter, IConnection context, IExecutionContext executionContext)
            throws DebugException;

    /**
     * Many scope modifiers are implemented by buffering the commands inside the scope and then executing them when
     * the nested scope returns to zero. One of the commands executed when the scope returns to zero can be a special
     * command like {@code ELSE} which needs to update the state of the current {@code IF ScopeEndAction}.
     * <p>
     * This method is called when an {@code ELSE} is detected in the current scope. The {@code ScopeEndAction} for an
     * {@code IF} command should look at the saved commands and tack them on as an alternative action.
     */
    void handleConditionalActionException(ConditionalActionException ce, DSInterpreter interpreter)
            throws ConditionalActionException;
}
