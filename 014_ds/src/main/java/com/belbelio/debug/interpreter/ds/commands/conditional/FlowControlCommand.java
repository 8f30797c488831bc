package com.belbelio.debug.interpreter.ds.commands.conditional;

import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * Base class for flow control commands, these always have to be sent back to
 * the Interpreter rather than dispatched off to other components.
 *
 */
public abstract class FlowControlCommand extends AbstractDSCommand
{

    public FlowControlCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    /**
     * Flow control commands change the shared scope depth and buffer, so they stay with the
     * interpreter.
     */
    @Override
    public boolean isFlowControlCommand()
    {
        return true;
    }

    @Override
    public boolean isThreadSafe()
    {
        return true;
    }
}
