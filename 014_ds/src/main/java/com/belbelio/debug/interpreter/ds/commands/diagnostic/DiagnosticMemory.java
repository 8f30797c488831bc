/*
 * Reports heap figures of the JVM running the interpreter. It forces garbage collection until heap
 * use stops falling, then returns the initial, used, committed and maximum heap sizes as info
 * lines.
 */
package com.belbelio.debug.interpreter.ds.commands.diagnostic;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.interpreters.commands.CommandResult;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class DiagnosticMemory extends AbstractDSCommand
{
    public DiagnosticMemory(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    /**
     * DM_GC is suppressed because the System.gc() calls below are deliberate.
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("DM_GC")
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        MemoryMXBean bean = ManagementFactory.getMemoryMXBean();
        // Starting at Long.MAX_VALUE makes the first reading always lower, so the loop runs at
        // least twice. For example, readings of 50 MB, 40 MB and 40 MB stop on the third pass
        // because 40 is not below 40.
        long used = Long.MAX_VALUE;
        long lastUsed;

        // first ask for GC reclaim objects from the old heap. Repeat until no more can be collected.
        // then we know we won't have short lived objects lying around to skew our results.
        do
        {
            System.gc();
            Thread.yield();

            lastUsed = used;
            used = bean.getHeapMemoryUsage().getUsed();

        } while (used < lastUsed);

        // Read again after the loop rather than reusing used, so all four figures come from one
        // snapshot.
        MemoryUsage memoryUsage = bean.getHeapMemoryUsage();

        ICommandResult result = new CommandResult();
        result.addInfo(Messages.HEAP_INITIAL.format(memoryUsage.getInit()));
        result.addInfo(Messages.HEAP_USED.format(memoryUsage.getUsed()));
        result.addInfo(Messages.HEAP_COMMITTED.format(memoryUsage.getCommitted()));
        // MemoryUsage reports -1 for a maximum that is undefined.
        result.addInfo(Messages.HEAP_MAXIMUM.format(memoryUsage.getMax()));

        return result;
    }
}
