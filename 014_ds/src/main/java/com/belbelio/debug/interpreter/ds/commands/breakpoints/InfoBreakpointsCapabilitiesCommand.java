/*
 * Builds one info message listing the breakpoint qualifiers the current connection can use.
 * execute takes the shared command result, appends a localised header, then fills a two-column
 * table. The thread and core rows are added only when BreakpointHelper reports support, the
 * condition row is always added, and the vmid row is added only when the connection reports
 * virtualization. After those come one row per option the breakpoint control lists. The rendered
 * table follows the header, and the whole text goes into the result as a single unlocalised info
 * message.
 */
package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.text.IFormattedMessage;

/**
 * 'info break capabilities' command implementation.
 */
public class InfoBreakpointsCapabilitiesCommand extends AbstractDSCommand
{
    // Capability names.
    private static final String THREAD_CAP = "thread";
    private static final String CORE_CAP = "core";
    private static final String VMID_CAP = "vmid";
    /**
     * Because its row is added without any capability check, "if" appears on every connection.
     */
    private static final String CONDITION_CAP = "if";

    public InfoBreakpointsCapabilitiesCommand(ParsedCommand pe, ICommandHandle handle) 
    {
        super(pe, handle);
    }
   
    /**
     * Rows come in a fixed order: thread, core, if, vmid, then the listed options in the order
     * listBreakpointOptions returns them. A listed option that shares a fixed name gets a second
     * row, since names are not checked against each other.
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        // Create the command result.
        ICommandResult result = getCommandResult();
       
        // The header and table are appended with nothing between them, so any line break must come
        // from the header text or the table rendering.
        StringBuilder builder = new StringBuilder();
        
        // Add header.
        builder.append(Messages.BP_CAPABILITIES.getLocalisedValue());
        
        // Create table.
        TableRenderer table = new TableRenderer(false, new String[] { "", "" });
        
        // Thread Cap
        if (BreakpointHelper.threadSpecificBreakpointsSupported(context))
        {
            // For example, this row reads "thread" in the first column and "- " followed by the
            // localised thread description in the second.
            table.addRow(THREAD_CAP, getDescription(Messages.BP_THREAD_CAP_DESCRIPTION.format()));
        }
       
        // Core Cap
        if (BreakpointHelper.coreSpecificBreakpointsSupported(context))
        {
            // Like thread, the core row depends on a BreakpointHelper check against the
            // connection.
            table.addRow(CORE_CAP, getDescription(Messages.BP_CORE_CAP_DESCRIPTION.format()));
        }
        
        // Condition Cap
        table.addRow(CONDITION_CAP, getDescription(Messages.BP_CONDITION_CAP_DESCRIPTION.format()));
        
        // The VMID cap.
        if (context.getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION)){
            // Unlike thread and core, this support is read from the connection's capability set
            // rather than from BreakpointHelper.
            table.addRow(VMID_CAP, getDescription(Messages.BP_VMID_CAP_DESCRIPTION.format()));
        }
        
        // Add remaining breakpoint options.
        for (IBreakpointOption<?> option : context.getBreakpointControl().listBreakpointOptions())
        {
            // Option descriptions are formatted messages too, so they get the same localisation
            // and "- " prefix as the fixed rows.
            table.addRow(option.getOptionName(), getDescription(option.getOptionDescription()));
        }
       
        // Add the table.
        builder.append(table.toString());
        
        // Add a single info message.
        result.addInfo(new UnlocalisedMessage(builder.toString()));
               
        // The returned object is the one from getCommandResult, now holding the info message.
        return result;
    }
    
    /**
     * Localises the message when called and prefixes "- ", so a description "Stop on core" becomes
     * "- Stop on core".
     */
    private String getDescription(IFormattedMessage message)
    {
        return String.format("- %s", message.getLocalisedValue());
    }
}
