/*
 * Converts an engine-side user breakpoint, with its underlying per-address breakpoints, into the
 * service-layer Breakpoint and its BreakpointProperties. A static table maps address condition
 * keys to BreakpointType values. getType and getAddress scan that table and stop at the first
 * condition the internal breakpoint has selected. adaptBreakpoint reads the user-level properties,
 * then walks each underlying address breakpoint to collect its condition, ignore counts,
 * instruction set, type and source-resolved locations, with address information from
 * AddressDescriptionAdapter. It then fills a new Breakpoint. The creation-location string is
 * derived from the description held by the constructed Breakpoint, so that step has to follow the
 * constructor.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.engine.breakpoints.ConditionStopFilter;
import com.belbelio.debug.core.engine.breakpoints.IgnoreCountFilter;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointStopFilter;
import com.belbelio.debug.core.interfaces.breakpoints.IUserAddressBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.sources.ISourceLocation;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.service.SourceLocation;
import com.belbelio.debug.service.address.descriptions.AddressDescriptionAdapter;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapts a breakpoint from an internal representation (IUserBreakpoint) to an external representation (Breakpoint).
 */
public class BreakpointAdapter
{
    // Contains the list of types to breakpoint conditions.
    static final TupleList<PropertyKey<IAddress>, BreakpointType> conditionTypes = new TupleList<PropertyKey<IAddress>, BreakpointType>();
   
    /**
     * Entries are added in this order, and getType and getAddress return at the first selected
     * condition they meet while iterating. Iteration order therefore decides which condition wins
     * when more than one is selected.
     */
    static
    {
        conditionTypes.add(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS, BreakpointType.SOFTWARE);
        conditionTypes.add(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS, BreakpointType.HARDWARE);
        conditionTypes.add(BreakpointConditions.DATA_ACCESS_ADDRESS, BreakpointType.WATCHPOINT_HARDWARE_RW);
        conditionTypes.add(BreakpointConditions.DATA_READ_ADDRESS, BreakpointType.WATCHPOINT_HARDWARE_R);
        conditionTypes.add(BreakpointConditions.DATA_WRITE_ADDRESS, BreakpointType.WATCHPOINT_HARDWARE_W);
    }
    
    // static class.
    private BreakpointAdapter()
    {   
    }
    
    /**
     * Adapts the IUserBreakpoint that was asked for into a representative breakpoint.
     * 
     * @param connection The current connection to the client.
     * @param state The internal debugger state.
     * @param userBreakpoint The user breakpoint to adapt.
     * @param execContext The execution context where this is located.
     * @return The new breakpoint that was created.
     * @throws DebugException Thrown if there is an issue creating this adapter.
     */
    public static Breakpoint adaptBreakpoint(IConnection connection, DSInternalState state, 
                                             IUserBreakpoint userBreakpoint, IExecutionContext execContext) throws DebugException
    {
        UserBreakpointProperties props = userBreakpoint.getUserBreakpointProperties();
        // Both checks are needed: an absent property means not temporary.
        boolean temporary = props.contains(UserBreakpointProperties.TEMP_BREAK_PROPERTY) && props.getProperty(UserBreakpointProperties.TEMP_BREAK_PROPERTY);
        // -1 marks a breakpoint whose properties carry no ID.
        int id = -1;
        if (props.contains(UserBreakpointProperties.ID_PROPERTY))
        {
            id = props.getProperty(UserBreakpointProperties.ID_PROPERTY);
        }

        List<IExecutionContext> threads = userBreakpoint.getExecutionContexts();

        // Locations are ordered and de-duplicated by address alone.
        Comparator<BreakpointLocation> comparator = new Comparator<BreakpointLocation>()
        {

            @Override
            public int compare(BreakpointLocation o1, BreakpointLocation o2)
            {
                return o1.getAddress().compareTo(o2.getAddress());
            }

        };

        // TreeSet.add keeps the first element for an equal key. For example, if address 0x100
        // resolves to two source lines, only the location built from the first line survives.
        Set<BreakpointLocation> locations = new TreeSet<BreakpointLocation>(comparator);
        // The hit count, description and silenced flag default to 0, null and false when the
        // property is absent.
        int hitCount = 0;
        if (props.contains(UserBreakpointProperties.UBP_HIT_COUNT))
        {
            hitCount = props.getProperty(UserBreakpointProperties.UBP_HIT_COUNT);
        }

        String description = null;

        if (props.contains(UserBreakpointProperties.DESCRIPTION))
        {
            description = props.getProperty(UserBreakpointProperties.DESCRIPTION).getLocalisedValue();
        }

        // These are overwritten for each underlying breakpoint and filter, so values from the last
        // underlying breakpoint carrying such a filter are what the result reports.
        String cond = null;
        int currentIgnoreCount = 0;
        int intitialIgnoreCount = 0;

        for (IUserAddressBreakpoint bp : userBreakpoint.listUnderlyingBreakpoints())
        {
            com.belbelio.debug.core.interfaces.breakpoints.BreakpointProperties bpProps = bp.getInternalBreakpoint().getBreakpointProperties();
            if (bpProps.contains(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER))
            {
                for (IBreakpointStopFilter filter : bpProps.getProperty(IBreakpointStopFilter.BREAKPOINT_STOP_FILTER).getFilters())
                {
                    if (filter instanceof ConditionStopFilter)
                    {
                        ConditionStopFilter stopFilter = (ConditionStopFilter) filter;
                        cond = stopFilter.getCondition();
                    }
                    
                    if (filter instanceof IgnoreCountFilter)
                    {
                        IgnoreCountFilter stopFilter = (IgnoreCountFilter) filter;
                        currentIgnoreCount = stopFilter.getIgnoreCount();
                        // Keeps both the remaining ignore count and the count originally set, so
                        // the result can show progress against the initial value.
                        intitialIgnoreCount = stopFilter.getSetIgnoreCount();
                    }
                }
            }

            // The instruction set stays null when no instruction-set condition is selected for
            // this underlying breakpoint.
            IBreakpointCondition<IInstructionSet> instCond = bp.getInternalBreakpoint().findSelectedCondition(BreakpointConditions.INSTRUCTION_SET);

            IInstructionSet instSet = (instCond == null ? null : instCond.getValue());
            IAddress address = bp.getAddress();

            // Falls back to AUTO when no address condition from the static table is selected.
            BreakpointType type = getType(bp.getInternalBreakpoint());

            List<ISourceLocation> sourceLocations = connection.getSymbolController().getSourceLocationSearch().findSourceLocationsByAddress(address, null);
            // The info may be null when the function covering the address has no address of its
            // own; it is stored as-is.
            IAddressInformation info = AddressDescriptionAdapter.adaptIAddressDescription(address, connection.getSymbolContext(execContext));
            // With no source match, the address still gets a location, just without a source
            // position.
            if (null == sourceLocations || sourceLocations.size() == 0)
            {
                BreakpointLocation bl = new BreakpointLocation(type, address, null, bp.isEnabled(), instSet, info);
                locations.add(bl);
            }
            else

                for (ISourceLocation sl : sourceLocations)
                {
                    // Each source match yields its own location object, but the address-keyed set
                    // keeps only the first.
                    SourceLocation sourceLocation = new SourceLocation(sl);
                    BreakpointLocation bl = new BreakpointLocation(type, address, sourceLocation, bp.isEnabled(), instSet, info);
                    locations.add(bl);
                }
        }

        boolean silenced = props.contains(UserBreakpointProperties.SILENCED) && props.getProperty(UserBreakpointProperties.SILENCED);

        // Extract the interesting properties from the UBP.
        HighLevelBreakpointDescription desc = UserBreakpointLocationAdapter.adaptUserBreakpointDescription(userBreakpoint.getBreakLocation());

        // The Breakpoint must exist before setCreateLocation, which reads the description back
        // from it.
        Breakpoint bp = new Breakpoint(desc);
        bp.setId(id);
        // Hardness must be set before the VMID check below, which reads it back.
        bp.getProperties().setHardness(getHardness(userBreakpoint));
        bp.getProperties().setInstructionType(getInstructionType(userBreakpoint));
        bp.getProperties().setCreateLocation(getBreakpointLocation(bp));
        bp.getProperties().setTemporary(temporary);
        bp.getProperties().setLocations(locations);
        bp.getProperties().setEnabled(userBreakpoint.isEnabled());
        bp.getProperties().setDescription(description);
        bp.getProperties().setHitCount(hitCount);
        bp.getProperties().setSilenced(silenced);
        bp.getProperties().setInitialIgnoreCount(intitialIgnoreCount);
        bp.getProperties().setCurrentIgnoreCount(currentIgnoreCount);
        bp.getProperties().setStopOnThreads(threads);
        if (cond != null)
        {
            bp.getProperties().setCondition(cond);
        }

        // An empty script string means no script is attached, and null is stored instead.
        if (!userBreakpoint.getScript().equals(""))
        {
            bp.getProperties().setScript(userBreakpoint.getScript());
            StringBuilder builder = new StringBuilder();
            for (String arg : userBreakpoint.getScriptArgs())
            {
                builder.append(arg);
                builder.append(' ');
            }
            // Arguments are joined with single spaces and the trailing space is trimmed; for
            // example, ["a", "b"] becomes "a b".
            bp.getProperties().setScriptArgs(builder.toString().trim());
        }
        else
        {
            bp.getProperties().setScript(null);
        }

        bp.getProperties().setPending(userBreakpoint.isDeferred());

        // VMID support requires both a virtualization-capable connection and HARDWARE hardness, so
        // AUTO or SOFTWARE breakpoints report no support. The VMID value is still copied either
        // way.
        boolean supportsVmid = connection.getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION) && bp.getProperties().getHardness() == BreakpointProperties.BreakpointHardness.HARDWARE;
        bp.getProperties().setSupportsVMID(supportsVmid);
        bp.getProperties().setVMID(userBreakpoint.getVMID());

        bp.getProperties().setSkipped(userBreakpoint.isSkipped());
        return bp;
    }

    /**
     * Get the hardness of the given IUserBreakpoint.
     * 
     * @param userBreakpoint The breakpoint to check.
     * @return The breakpoint hardness.
     */
    private static BreakpointProperties.BreakpointHardness getHardness(IUserBreakpoint userBreakpoint)
    {
        // A hardware address condition takes precedence over a software one.
        List<PropertyKey<IAddress>> conds = userBreakpoint.getAddressConditionsForBreakpoint();

        // A null or empty condition list falls straight through to AUTO.
        if (conds != null && conds.size() > 0)
        {

            for (PropertyKey<IAddress> c : conds)
            {
                if (c.equals(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS))
                {
                    return BreakpointProperties.BreakpointHardness.HARDWARE;
                }
            }

            // This second pass is only reached when no hardware execution condition exists.
            for (PropertyKey<IAddress> c : conds)
            {
                if (c.equals(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS))
                {
                    return BreakpointProperties.BreakpointHardness.SOFTWARE;
                }
            }
        }

        // AUTO is also returned when the list holds only data-access conditions and neither
        // execution kind.
        return BreakpointProperties.BreakpointHardness.AUTO;
    }

    /**
     * Gets the instruction type of the breakpoint.
     * 
     * @param userBreakpoint The user breakpoint to check.
     * @return The user breakpoint type.
     */
    private static BreakpointProperties.InstructionType getInstructionType(IUserBreakpoint userBreakpoint)
    {
        // AUTO is kept for a null instruction set and for any set other than ARM or THUMB.
        BreakpointProperties.InstructionType type = BreakpointProperties.InstructionType.AUTO;

        IInstructionSet instructionSet = userBreakpoint.getSpecificInstructionSet();

        if (instructionSet != null)
        {
            if (instructionSet.equals(ARMInstructionSets.ARM))
            {
                type = BreakpointProperties.InstructionType.ARM;
            }
            else if (instructionSet.equals(ARMInstructionSets.THUMB))
            {
                type = BreakpointProperties.InstructionType.THUMB;
            }
        }

        return type;
    }

    /**
     * Extracts the user breakpoint location.
     * 
     * @param bp The breakpoint to extract a breakpoint location for.
     * @return The containing string for the location.
     */
    private static String getBreakpointLocation(Breakpoint bp)
    {
        StringBuilder expr = null;
        HighLevelBreakpointDescription hlprops = bp.getHighLevelBreakpointLocation();

        switch (hlprops.getKind())
        {
            case EXPRESSION:
                expr = new StringBuilder();
                expr.append(hlprops.getExpression());
                break;

            // Produces "file::function" when a source file is known, otherwise just the function
            // name.
            case FUNCTION:
                expr = new StringBuilder();
                if (hlprops.getFunctionSourceFile() != null)
                {
                    expr.append(hlprops.getFunctionSourceFile()).append("::"); //$NON-NLS-1$
                }
                expr.append(hlprops.getFunctionName());
                break;

            case RAW_ADDRESS:
                expr = new StringBuilder();
                expr.append('*'); //$NON-NLS-1$
                // Only the first address the collection yields appears after the '*' prefix.
                expr.append(hlprops.getAddresses().iterator().next().toString());
                break;

            case SOURCEPOSITION:
                expr = new StringBuilder();
                SourceLocation sourceLoc = hlprops.getSourceLocation();
                // Produces "file:line:column", for example main.c:42:5.
                expr.append(sourceLoc.getFileName()).append(":").append(sourceLoc.getLineNumber()).append(":").append(sourceLoc.getColumnNumber()); //$NON-NLS-1$ //$NON-NLS-2$
                break;

            // Other description kinds leave expr null, so the method returns null for them.
            default:
                break;
        }
        if (expr != null)
        {
            return expr.toString();
        }
        return null;
    }

    /**
     * Get one of the addresses from this breakpoint.
     * 
     * @param bp The breakpoint to get the address for.
     * @return The address for the breakpoint. If it cannot be found returns null.
     * @throws DebugException Indicates that there was an error retrieving the debugger interface.
     */
    static IAddress getAddress(IBreakpoint bp) throws DebugException
    {
        // Scans in the same order as getType, so for one breakpoint the returned address and type
        // come from the same condition.
        for (Tuple<PropertyKey<IAddress>, BreakpointType> type : conditionTypes)
        {
            IBreakpointCondition<IAddress> selectedCondition = bp.findSelectedCondition(type.ta);
            if (selectedCondition != null)
            {
                return selectedCondition.getValue();
            }
        }

        // Null when none of the table's address conditions is selected.
        return null;
    }

    /**
     * Gets the representative type for a breakpoint.
     * 
     * @param bp The breakpoint to check.
     * @return The representative type for this breakpoint.
     * @throws DebugException Indicates the adapter has experienced a problem and cannot recover.
     */
    static BreakpointType getType(IBreakpoint bp) throws DebugException
    {
        for (Tuple<PropertyKey<IAddress>, BreakpointType> type : conditionTypes)
        {
            IBreakpointCondition<IAddress> selectedCondition = bp.findSelectedCondition(type.ta);
            if (selectedCondition != null)
            {
                // The key (ta) is the condition looked up, and the paired value (tb) is the type
                // reported for it.
                return type.tb;
            }
        }

        return BreakpointType.AUTO;
    }
}
