/*
 * Parent command of the diagnostic package; it passes the parsed command and handle unchanged to
 * AbstractParentCommand and adds no behaviour of its own.
 */
package com.belbelio.debug.interpreter.ds.commands.diagnostic;

import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class DiagnosticCommand extends AbstractParentCommand
{
    public DiagnosticCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

}
