/*
 * Ends a DOCUMENT block by taking the lines saved in the current scope state and setting them,
 * joined, as the text help of the command that DOCUMENT looked up.
 */
package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.util.Platform;

import java.util.List;

/**
 * Implementation of the DOCUMENT command, works like the defined command, but instead
 * of saving the commands it stores them as the help text of the command.
 */
public class DocumentCommandEndAction implements ScopeEndAction
{
    private final ICommandHandle commandToDocument;

    public DocumentCommandEndAction(ICommandHandle commandToDocument)
    {
        this.commandToDocument = commandToDocument;
    }

    @Override
    public void performScopeEndAction(DSInterpreter interpreter, IConnection context,
            IExecutionContext executionContext) throws DSException
    {
        DSInternalState state = interpreter.getState();
        DSScopeState scopeState = state.getCurrentScopeState();
        List<String> commands = scopeState.removeCommands();
        StringBuilder b = new StringBuilder();
        // Each line is followed by the platform line separator, so ["a", "b"] gives "a" LS "b" LS,
        // and an empty block gives an empty help text.
        for (String s : commands)
        {
            b.append(s);
            b.append(Platform.LS);
        }

        commandToDocument.setTextHelp(b.toString());
    }

    /**
     * The empty body drops any ELSE, break or continue exception instead of rethrowing it, so such
     * lines inside a DOCUMENT block go no further from here.
     */
    @Override
    public void handleConditionalActionException(ConditionalActionException ce,
            DSInterpreter interpreter) throws ConditionalActionException
    {
    }
}
