package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.UnEscaper;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;

/**
 * DS-5 command that allows commands to be sent to the debuggee via stdin.
 */
public class StdinCommand extends EchoCommand
{
    /**
     * Constructor
     * 
     * @param pe The data string that form this command
     * @param handle information to allow us to remove ourself from the command list
     */
    public StdinCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    /**
     * Send the string to the debuggee's stdin
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DSException, DebugException
    {
        ICommandResult result = getCommandResult();

        // get the stdin pipe from the properties
        if(context.getProperties().contains(ARMConnectionProperties.STDIN_PIPE))
        {
            // The property stored under STDIN_PIPE must be a PipedOutputStream, or this cast
            // fails.
            PipedOutputStream out = context.getProperties().getProperty(ARMConnectionProperties.STDIN_PIPE);
            try
            {
                // Escape sequences in the argument are converted before sending, so an escaped
                // newline reaches the debuggee as a real newline.
                String string = UnEscaper.unEscape(expression);
                // getBytes uses the platform default charset.
                out.write(string.getBytes());
            }
            catch (IOException e)
            {
                // Write failures are recorded on the result, not thrown.
                result.addError(new DSException(Messages.STDIN_ERROR.format(expression), e));
            }
        }
        else
        {
            // Connections that expose no stdin pipe report an error instead of failing.
            result.addError(new DSException(Messages.STDIN_NOT_AVAILABLE));
        }

        return result;
    }

    /**
     * Validate the command
     */
    @Override
    public void validate(IConnection context) throws DSException
    {
       List<Parameter> params = getParameters();

       // At least one argument is required before EchoCommand's own validation runs.
       if(params.size() == 0)
       {
           throw new DSException(Messages.TOO_FEW_PARAMETERS);
       }
       
       super.validate(context);
    }

}
