/*
 * Ends a DEFINE block: when the outermost END closes it, the lines saved in the current scope
 * state become the body of a new user command, stored under the name DEFINE was given and
 * registered with the command factory.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.DefinedCommandHandle;

import java.util.List;

/**
 * Defined command definition implementation.
 */
public class DefineCommandEndAction implements ScopeEndAction
{
    private final String defineCommandName;

    public DefineCommandEndAction(String defineCommandName)
    {
        this.defineCommandName = defineCommandName;
    }

    @Override
    public void performScopeEndAction(DSInterpreter interpreter, IConnection context,
            IExecutionContext executionContext) throws DSException
    {
        DSInternalState state = interpreter.getState();
        DSScopeState scopeState = state.getCurrentScopeState();
        // Taking the lines empties the scope state's buffer, so the next block starts with none.
        List<String> commands = scopeState.removeCommands();

        DefinedCommandHandle defined = new DefinedCommandHandle(defineCommandName, commands, null);
        interpreter.getCommandFactory().addCommand(defined);
        interpreter.setCommandListDirty();
    }

    /**
     * Returns without rethrowing, so an ELSE, break or continue that reaches this action while a
     * definition is recorded is dropped rather than passed on.
     */
    @Override
    public void handleConditionalActionException(ConditionalActionException ce,
            DSInterpreter interpreter) throws ConditionalActionException
    {
        // No conditional actions supported inside defined command definitions
        return;
    }
}
