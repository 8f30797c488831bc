/*
 * Builds one info message listing the watchpoint qualifiers for the current connection. The layout
 * matches the breakpoint capabilities report: a localised header, then a two-column table. Only
 * two kinds of row go in the table: a vmid row when the connection reports virtualization, and one
 * row per option from the same breakpoint control list. The rendered text is added to the command
 * result as a single unlocalised info message.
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
 * 'info watch capabilities' command implementation.
 */
public class InfoWatchpointsCapabilitiesCommand extends AbstractDSCommand
{
	private static final String VMID_CAP = "vmid";

    public InfoWatchpointsCapabilitiesCommand(ParsedCommand pe, ICommandHandle handle) 
    {
        super(pe, handle);
    }
   
    /**
     * No thread, core or condition rows are added here. Because the options come from the
     * breakpoint control, both capability reports list the same target options.
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext state_context, DSInternalState state) throws DebugException
    {
    	ICommandResult result = getCommandResult();
       
        // The header is appended directly before the table with no separator.
        StringBuilder builder = new StringBuilder();
        
        // Add header.
        builder.append(Messages.WATCHPOINT_CAPABILITIES.getLocalisedValue());
        
        // Create table.
        TableRenderer table = new TableRenderer(false, new String[] { "", "" });
        
        // VMID Cap
        if (context.getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION))
        {
            // Reuses the breakpoint vmid description, so both reports describe vmid with identical
            // wording.
            table.addRow(VMID_CAP, getDescription(Messages.BP_VMID_CAP_DESCRIPTION.format()));
        }
        
        // Add remaining breakpoint options.
        for (IBreakpointOption<?> option : context.getBreakpointControl().listBreakpointOptions())
        {
            // Each option is shown by its name, with its localised description prefixed by "- ".
            table.addRow(option.getOptionName(), getDescription(option.getOptionDescription()));
        }
       
        // Add the table.
        builder.append(table.toString());
        
        // Add a single info message.
        result.addInfo(new UnlocalisedMessage(builder.toString()));
               
        return result;
    }
    
    private String getDescription(IFormattedMessage message)
    {
        // Uses the same "- %s" layout as the breakpoint report, so descriptions line up the same
        // way in both tables.
        return String.format("- %s", message.getLocalisedValue());
    }
}
