package com.belbelio.debug.interpreter.ds.commands.append;

import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.interpreter.ds.commands.dump.AbstractDumpMemoryCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 *
 *         Implements
 *
 *         append binary
 *
 */
public class AppendBinaryMemoryCommand extends AbstractDumpMemoryCommand
{
    /**
     * Construct an 'append binary memory' operation.
     * @param parsedCommand parsed command from console.
     * @param handle handle to the command factory.
     */
    public AppendBinaryMemoryCommand(ParsedCommand parsedCommand, ICommandHandle handle)
        throws ExpressionEvalException
    {
        // Writes memory as ImageFormat.BINARY. The trailing true is also passed by
        // AppendBinaryValueCommand, the other append variant built on the dump base classes.
        super(parsedCommand,handle,ImageFormat.BINARY, true);
    }
}
