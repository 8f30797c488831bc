package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

/**
 * The <code>InfoProcesses</code> class implements the "info processes" command
 * which lists information about all the processes on the target.
 */
public class InfoProcesses extends InfoThreads
{

    public InfoProcesses(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    /**
     * Only the filter differs from InfoThreads, which supplies all the listing and validation.
     * Here it is the connection's default process filter.
     */
    @Override
    protected IExecutionContextFilter getExecutionContextFilter(IExecutionContextControl tc)
    {
        return tc.getDefaultProcessFilter();
    }
}
