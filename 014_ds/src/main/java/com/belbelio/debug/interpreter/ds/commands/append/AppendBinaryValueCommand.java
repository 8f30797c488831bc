package com.belbelio.debug.interpreter.ds.commands.append;

import com.belbelio.debug.core.interfaces.expressions.ExpressionEvalException;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.interpreter.ds.commands.dump.AbstractDumpValueCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 *         Implements append binary {value}
 *        This function writes the display value of the expression
 *         specified as a binary image to file. The image will have a
 *         format of ImageFormat.BINARY.
 */
public class AppendBinaryValueCommand  extends AbstractDumpValueCommand
{
    /**
     * Construct an 'append binary value' operation.
     * @param pe parsed command as supplied by console.
     * @param handle handle which interfaces with the command factory.
     */
    public AppendBinaryValueCommand (ParsedCommand pe,ICommandHandle handle)
        throws ExpressionEvalException
    {
        // Same arguments as AppendBinaryMemoryCommand: BINARY format and true last. Only the base
        // class differs, writing an expression's display value rather than a memory range.
        super(pe, handle,ImageFormat.BINARY, true);
    }

}
