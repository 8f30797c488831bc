package com.belbelio.debug.interpreter.ds.commands.exec;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Exits the debugger
 * <pre>
 * (gdb) |quit|
 * quit
 * q
 * 
 * Terminate the debugger.
 * </pre>
 */
public class QuitCommand extends AbstractDSCommand
{

    /**
     * @param pe the parsed command info
     * @param handle the command handle
     */
    public QuitCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }



    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
    {
        ICommandResult result = getCommandResult();
        // The quit flag is set before terminate, so it stays set even when terminate fails.
        state.getInterpreter().getSharedState().setToQuit();
        try
        {
            state.getInterpreter().terminate();
        }
        catch(DebugException de)
        {
            // A failed terminate is reported in the result instead of being thrown, so quit always
            // returns a result.
            result.addError(de);
        }
        
        return result;
    }

    
    
    /**
     * No-op
     */
    @Override
    public void validate(IConnection context) throws DSException
    {
        // Quit does not validate on context
    }

}
