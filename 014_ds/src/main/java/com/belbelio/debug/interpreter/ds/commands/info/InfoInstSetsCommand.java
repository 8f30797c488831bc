/*
 * Lists the instruction sets that the disassembler reports for the execution context, leaving out
 * DATA, with one info message per name in sorted order. validate is overridden with an empty body,
 * so this command raises no validation failure.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InfoInstSetsCommand extends AbstractDSCommand
{
    public InfoInstSetsCommand(ParsedCommand pc, ICommandHandle handle)
    {
        super(pc, handle);
    }
    
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        // Names are collected first so they can be sorted before any message is added.
        List<String> filtered = new ArrayList<>();
        for(IInstructionSet instSet : context.getDisassembler().listInstructionSets(execContext))
        {
            // We don't show the DATA option in info instsets.
            if( instSet.equals(InstructionSets.DATA))
                continue;

            filtered.add(instSet.getName());
        }

        // Sorting uses natural String order, which is case sensitive, so uppercase names come
        // before lowercase ones.
        Collections.sort(filtered);

        ICommandResult result = getCommandResult();
        // Each name becomes a separate message; with no names the result carries no messages.
        for(String instSetName : filtered)
            result.addInfo(new UnlocalisedMessage(instSetName));

        return result;
    }
    
    @Override
    protected void validate(IConnection context) throws DSException
    {
        // do not validate context.  Empty results are ok for info instsets
    }

}
