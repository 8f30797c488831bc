package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.text.IFormattedMessage;

/**
 * Thrown by ELSE and by the loop break and continue commands to signal a flow action to the
 * enclosing scope's end action. The kind says which action it is.
 */
public class ConditionalActionException extends DSException
{
    public enum ActionKind
    {
        /**
         * An "else" statement was found.
         */
        ELSE,
        /**
         * A loop break statement was found
         */
        LOOP_BREAK,
        /**
         * A loop continue statement was found
         */
        LOOP_CONTINUE
    }

    /**
     * May be null, as for the misplaced ELSE error raised by IfEndAction.
     */
    private final ActionKind action;

    public ConditionalActionException(IFormattedMessage message, ActionKind action)
    {
        super(message);
        this.action = action;
    }

    public ActionKind getAction()
    {
        return action;
    }
}
