/*
 * Turns breakpoint requests given as addresses, source locations, function names or property
 * bundles into debugger command strings such as "break", "hbreak", "tbreak", "clear", "ignore" and
 * "delete", and runs them on the proxy's connection inside engine tasks. Reads go the other way:
 * user breakpoints are listed from the connection, data breakpoints are filtered out, and each one
 * is adapted into a Breakpoint sorted by id. To find a newly added breakpoint, the code relists
 * and takes the highest id. Toggling first runs a test task that reports whether a breakpoint
 * already sits at the resolved location, then either clears or adds. Methods that take a source
 * location save the proxy's escapes-in-filenames setting and restore it in a finally block after
 * building the expression.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.engine.breakpoints.BreakpointResolver;
import com.belbelio.debug.core.engine.breakpoints.BreakpointUtil;
import com.belbelio.debug.core.engine.breakpoints.UserBreakpointLocation;
import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointResolutionException;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointProperties;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMInstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IBreakpointService;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.ISourceFile;
import com.belbelio.debug.service.ISourceLocation;
import com.belbelio.debug.cli.Messages;
import com.belbelio.util.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Implements the breakpoint service on top of one DebugServiceProxy, which supplies the
 * connection, interpreter state, logging, command execution and the instruction-set and
 * filename-escaping settings; the class keeps no other per-instance state.
 */
public class BreakpointService implements IBreakpointService
{
    private final DebugServiceProxy serviceProxy;

    /**
     * Filters out data breakpoints.
     */
    static final Filter.Predicate<IUserBreakpoint> BREAKPOINT_PREDICATE =
        new Filter.Predicate<IUserBreakpoint>()
        {
            // Returns true to keep a breakpoint, either when it has no address-condition list or
            // when that list contains none of the read, write or access data conditions. For
            // example, a breakpoint whose list holds DATA_WRITE_ADDRESS is rejected and never
            // appears in listBreakpoints.
            @Override
            public boolean accept(final IUserBreakpoint item)
            {
                List<PropertyKey<IAddress>> conditions = item.getAddressConditionsForBreakpoint();
                if(conditions == null ||
                    !(conditions.contains(BreakpointConditions.DATA_READ_ADDRESS) ||
                      conditions.contains(BreakpointConditions.DATA_WRITE_ADDRESS) ||
                      conditions.contains(BreakpointConditions.DATA_ACCESS_ADDRESS)))
                {
                    return true;
                }

                return false;
            }
        };

    public BreakpointService(DebugServiceProxy serviceProxy)
    {
        this.serviceProxy = serviceProxy;
    }

    @Override
    public Breakpoint addBreakpoint(IInstructionSet instructionSet, IAddress address,
                                    boolean enabled) throws DebugException
    {
        // The address becomes a "*"-prefixed expression, so the command sent is "break -p *"
        // followed by the address text, with " -d" inserted before "-p" when enabled is false.
        return addBreakpoint(instructionSet, getBreakExpr(address), enabled);
    }

    @Override
    public Breakpoint addBreakpoint(IInstructionSet instructionSet, ISourceLocation sourceLocation,
                                    boolean enabled) throws DebugException
    {
        // The setting is captured before getBreakExpr runs and is put back in the finally block,
        // so it is restored even when building the expression or adding the breakpoint throws.
        final boolean escapesInFilenames = serviceProxy.isEscapesInFileNames();
        try
        {
            return addBreakpoint(instructionSet, getBreakExpr(sourceLocation), enabled);
        }
        finally
        {
            serviceProxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Quotes the compilation unit and joins it to the function with a single colon: function main
     * with unit app.c gives "app.c":main in quotes, and a null unit gives just main. The function
     * test task builds its own lookup string with "::" instead.
     */
    public String getBreakExpr(String func, String compilationUnit) throws DebugException
    {
        StringBuilder b = new StringBuilder();
        if (compilationUnit != null)
        {
            b.append("\"");
            b.append(compilationUnit);
            b.append("\"");
            b.append(":");
        }
        b.append(func);
        return b.toString();
    }

    @Override
    public String getBreakExpr(ISourceLocation sourceLocation) throws DebugException
    {
        return new StringBuilder().append(
            serviceProxy.getFileName(getFile(sourceLocation.getFileName()))).
            append(':').append(sourceLocation.getLineNumber()).toString();
    }

    @Override
    public String getBreakExpr(IAddress address)
    {
        // Address expressions are the address text with a leading '*', for example "*" followed by
        // whatever address.toString() yields.
        return new StringBuilder().append('*').append(address.toString()).toString();
    }

    @Override
    public Breakpoint addBreakpoint(IInstructionSet instructionSet, String expression,
                                    boolean enabled) throws DebugException
    {
        // A plain string expression always uses the "break" command, so its hardness is left to
        // the debugger.
        return addBreakpoint(instructionSet, "break", expression, enabled);
    }

    @Override
    public Breakpoint addBreakpoint(BreakpointProperties props) throws DebugException
    {
        // A create location is mandatory and SOFTWARE hardness is refused with
        // IllegalArgumentException before any command is built. Null hardness passes both checks
        // and behaves like auto.
        String createLoc = props.getCreateLocation();
        if(createLoc == null)
            throw new IllegalArgumentException("create location not specified");

        BreakpointProperties.BreakpointHardness hardness = props.getHardness();
        if((hardness != null) && (hardness.equals(BreakpointProperties.BreakpointHardness.SOFTWARE)))
            throw new IllegalArgumentException("can only create auto or hw breakpoints");

        StringBuilder cmd = new StringBuilder();

        // Builds the command word from prefixes: temporary adds "t" and hardware adds "h", so a
        // temporary hardware request becomes "thbreak", a temporary auto one "tbreak", and a plain
        // one "break".
        if(props.isTemporary())
            cmd.append("t");

        if((hardness != null) && (props.getHardness().equals(BreakpointProperties.BreakpointHardness.HARDWARE)))
            cmd.append("h");

        cmd.append("break");

        StringBuilder args = new StringBuilder();

        /* break location */
        args.append(createLoc);

        /* optional condition */
        String cond = props.getCondition();
        // A null or empty condition adds nothing. Location main with condition x>1 gives the
        // arguments "main if x>1".
        if((cond != null) && (cond.length() > 0))
        {
            args.append(" if ");
            args.append(props.getCondition());
        }

        /* instruction type */
        IInstructionSet isa = null;
        // Only ARM and THUMB select a specific instruction set. A null or AUTO type leaves isa
        // null, and that null is what the private addBreakpoint passes to setInstructionSet.
        BreakpointProperties.InstructionType instructionType = props.getInstructionType();
        if((instructionType != null) && !instructionType.equals(BreakpointProperties.InstructionType.AUTO))
        {
            switch(props.getInstructionType())
            {
            case ARM:
                isa = ARMInstructionSets.ARM;
                break;
            case THUMB:
                isa = ARMInstructionSets.THUMB;
                break;
            case AUTO:
                isa = null;
                break;
            }
        }

        // The private overload appends " -d" when disabled and " -p " before the arguments, so a
        // disabled temporary breakpoint at main is sent as "tbreak -d -p main".
        Breakpoint bp = addBreakpoint(isa, cmd.toString(), args.toString(), props.isEnabled());

        // The ignore count can only be sent once the new breakpoint's id exists. A count of 0 is
        // skipped here, and any non-zero count, including a negative one, is sent. The count is
        // also copied onto the returned breakpoint's properties.
        if(props.getInitialIgnoreCount() != 0)
        {
            executeCommand("ignore " + bp.getId() + " " + props.getInitialIgnoreCount());

            bp.getProperties().setInitialIgnoreCount(props.getInitialIgnoreCount());
        }

        String script = props.getScript();
        if(script != null)
        {
            setBreakpointScript(bp, script);
        }

        return bp;
    }

    /**
     * Applies each property with its own command, in this order: condition, script, ignore count,
     * stop-on threads, silence, and then VMID when supportsVMID allows it.
     */
    @Override
    public void setBreakpointProperties(Breakpoint breakpoint,
            BreakpointProperties properties) throws DebugException
    {
        String cond = properties.getCondition();
        // A null condition or script leaves that property untouched, while an empty condition
        // string is still sent.
        if(cond != null)
        {
            setBreakpointCondition(breakpoint, properties.getCondition());
        }

        String script = properties.getScript();
        if(script != null)
        {
            setBreakpointScript(breakpoint, script);
        }

        int ignore = properties.getInitialIgnoreCount();
        // Unlike addBreakpoint, a zero count is sent here, so "ignore <id> 0" goes out. Only
        // negative counts are skipped.
        if(ignore >= 0)
        {
            executeCommand("ignore " + breakpoint.getId() + " " + ignore);
        }

        // Called even for a null list; setStopOnThreads does nothing in that case.
        setStopOnThreads(breakpoint, properties.listStopOnThreads());

        setSilenceBreakpoint(breakpoint, properties.isSilenced());

        if(supportsVMID(breakpoint))
        {
            setStopOnVMID(breakpoint, properties.getVMID());
        }
    }

    @Override
    public BreakpointProperties getBreakpointProperties(Breakpoint breakpoint)
            throws DebugException
    {
        // Searches every user breakpoint, with no data-breakpoint filter, for the one whose
        // ID_PROPERTY equals the breakpoint's id. It adapts that one against the current execution
        // context and returns its properties. When nothing matches, it throws DebugException with
        // BREAKPOINT_ERROR.
        final IConnection connection = serviceProxy.getConnection();

        return connection.execute(
            new IEngineTask<DebugException, BreakpointProperties>()
            {
                @Override
                public BreakpointProperties run() throws DebugException
                {
                    IUserBreakpointControl breakControl =
                        connection.getUserBreakpointControl();

                    DSInternalState state = serviceProxy.getInterpreterState();

                    for (IUserBreakpoint ubp : breakControl.listUserBreakpoints())
                    {
                        if (ubp.getUserBreakpointProperties().contains(UserBreakpointProperties.ID_PROPERTY) &&
                            ubp.getUserBreakpointProperties().getProperty(UserBreakpointProperties.ID_PROPERTY)
                                                        .equals(breakpoint.getId()))
                        {
                            Breakpoint bp =
                                BreakpointAdapter.adaptBreakpoint(
                                    connection, state, ubp, state.getCurrentExecutionContext());
                            return bp.getProperties();
                        }
                    }

                    throw new DebugException(Messages.BREAKPOINT_ERROR);
                }
            });
    }

    @Override
    public Breakpoint addHardwareBreakpoint(IAddress address, boolean enabled)
                                               throws DebugException
    {
        // Hardware breakpoints at an address use the same "*address" expression with the "hbreak"
        // command.
        return addHardwareBreakpoint(getBreakExpr(address), enabled);
    }

    @Override
    public Breakpoint addHardwareBreakpoint(ISourceLocation sourceLocation, boolean enabled)
                                               throws DebugException
    {
        final boolean escapesInFilenames = serviceProxy.isEscapesInFileNames();
        try
        {
            return addHardwareBreakpoint(getBreakExpr(sourceLocation), enabled);
        }
        finally
        {
            serviceProxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Prefers the host-side file's absolute path and falls back to the debug file name when there
     * is no host file.
     */
    private String getFile(ISourceFile file)
    {
        if (file.getHostFile() != null)
        {
            return file.getHostFile().getAbsolutePath();
        }
        else
        {
            return file.getDebugFile();
        }
    }

    @Override
    public Breakpoint addHardwareBreakpoint(String expression, boolean enabled)
                                               throws DebugException
    {
        // Hardware breakpoints always pass a null instruction set to the shared add path.
        return addBreakpoint(null, "hbreak", expression, enabled);
    }

    /**
     * Builds "<cmd>[ -d] -p <expression>". For example, "break" with enabled false and expression
     * *0x8000 gives "break -d -p *0x8000". It runs the command in an engine task under the
     * requested instruction set and returns the breakpoint found by relisting.
     */
    private Breakpoint
        addBreakpoint(final IInstructionSet instructionSet,
                      final String cmd, final String expression, final boolean enabled) throws DebugException
    {
        final StringBuilder fullCmd = new StringBuilder();
        fullCmd.append(cmd);

        if (!enabled)
        {
            fullCmd.append(" -d");
        }

        fullCmd.append(" -p ");
        fullCmd.append(expression);

        final IConnection cn = serviceProxy.getConnection();

        Breakpoint result =
            cn.execute(
                new IEngineTask<DebugException, Breakpoint>()
                {
                    @Override
                    public Breakpoint run() throws DebugException
                    {
                        // setInstructionSet returns the set that was active before, and the
                        // finally block below restores that set.
                        IInstructionSet currentInstructionSet =
                            serviceProxy.setInstructionSet(instructionSet);

                        // The full command text is logged before it runs, so it is recorded even
                        // when execution fails.
                        serviceProxy.log(fullCmd.toString());
                        try
                        {
                            serviceProxy.executeAndHandleErrors(fullCmd.toString());
                        }
                        finally
                        {
                            // Called in the finally block so it runs whether or not
                            // executeAndHandleErrors threw. The instruction set is put back even
                            // when it raises an exception.
                            try
                            {
                                serviceProxy.rethrowException();
                            }
                            finally
                            {
                                serviceProxy.setInstructionSet(currentInstructionSet);
                            }
                        }

                        // Reached only when no exception escaped. The new breakpoint is identified
                        // by relisting rather than from the command's output.
                        return getLastBreakpointToBeSet();
                    }
                });

        return result;
    }

    /**
     * @return The last breakpoint we set.
     * @throws DebugException
     */
    private Breakpoint getLastBreakpointToBeSet() throws DebugException
    {
        // Relies on listBreakpoints being sorted by ascending numeric id, so the last entry has
        // the highest id. Data breakpoints are filtered out of that list, and an empty list makes
        // get(-1) throw IndexOutOfBoundsException.
        List<Breakpoint> breakpoints = listBreakpoints();
        return breakpoints.get(breakpoints.size()-1);
    }

    @Override
    public Breakpoint toggleBreakpoint(IInstructionSet instructionSet,
                                       ISourceLocation sourceLocation)
        throws BreakpointResolutionException, DebugException
    {
        final boolean escapesInFilenames = serviceProxy.isEscapesInFileNames();
        try
        {
            // Toggles a software-or-auto breakpoint at a file:line expression. The test task
            // resolves the same location to addresses to decide between clear and add.
            return toggleBreakpoint(instructionSet, "break", getBreakExpr(sourceLocation),
                                       getClearOrCreateTest(sourceLocation));
        }
        finally
        {
            serviceProxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    @Override
    public Breakpoint toggleBreakpoint(IInstructionSet instructionSet,
                                       IAddress address) throws DebugException
    {
        // The test checks for any user breakpoint at exactly this one address.
        return toggleBreakpoint(instructionSet, "break", getBreakExpr(address),
                                getClearOrCreateTest(address));
    }

    @Override
    public Breakpoint toggleBreakpoint(IInstructionSet instructionSet,
                                       final String func, final String compilationUnit)
        throws DebugException
    {
        // The test is built before the break expression. Its lookup uses the "::" form, while the
        // command uses the single-colon form from getBreakExpr.
        IEngineTask<DebugException, Boolean> test =
            getClearOrCreateTest(func, compilationUnit);

        return toggleBreakpoint(instructionSet, "break", getBreakExpr(func, compilationUnit), test);
    }

    @Override
    public Breakpoint toggleHardwareBreakpoint(ISourceLocation sourceLocation)
        throws BreakpointResolutionException, DebugException
    {
        final boolean escapesInFilenames = serviceProxy.isEscapesInFileNames();
        try
        {
            // Hardware toggles use "hbreak" only when adding. Removal goes through the same
            // "clear" command as software toggles.
            return toggleBreakpoint(null, "hbreak", getBreakExpr(sourceLocation),
                                    getClearOrCreateTest(sourceLocation));
        }
        finally
        {
            serviceProxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    @Override
    public Breakpoint toggleHardwareBreakpoint(IAddress address)
        throws BreakpointResolutionException, DebugException
    {
        return toggleBreakpoint(null, "hbreak", getBreakExpr(address),
                                        getClearOrCreateTest(address));
    }

    @Override
    public Breakpoint toggleHardwareBreakpoint(IInstructionSet instructionSet,
                                               final String func, final String compilationUnit)
        throws DebugException
    {
        IEngineTask<DebugException, Boolean> test =
            getClearOrCreateTest(func, compilationUnit);

        // The instructionSet parameter is not used here; null is passed, as in the other hardware
        // paths.
        return toggleBreakpoint(null, "hbreak", getBreakExpr(func, compilationUnit), test);
    }

    private IEngineTask<DebugException, Boolean>
        getClearOrCreateTest(final IAddress addr) throws DebugException
    {
        final IConnection cn = serviceProxy.getConnection();

        return new IEngineTask<DebugException, Boolean>()
           {
               @Override
               public Boolean run() throws DebugException
               {
                   // Wraps the single address in a set so it can go through the same
                   // BreakpointUtil lookup used for resolved functions and lines. Any match at all
                   // means the breakpoint is cleared.
                   Set<IAddress> addrs = Collections.singleton(addr);

                   // clear
                   if(BreakpointUtil.getUserBpsAtAddress(cn, addrs).size() > 0)
                       return true;

                   // create
                   else
                       return false;
               }
           };
    }

    /**
     * Tries to resolve the function to addresses and reports true if any user breakpoint exists at
     * them. If resolution fails, it instead looks for a deferred user breakpoint recorded at the
     * same function and unit location.
     */
    private IEngineTask<DebugException, Boolean>
        getClearOrCreateTest(final String func,
                             final String compUnit) throws DebugException
    {
        final IConnection cn = serviceProxy.getConnection();

        return new IEngineTask<DebugException, Boolean>()
               {
                @Override
                public Boolean run() throws DebugException
                {
                    try
                    {
                        // try clear by address
                        ISymbolContext symbolContext = serviceProxy.getSymbolContext();

                        String function = func;

                        if(compUnit != null)
                        {
                            StringBuilder builder = new StringBuilder();
                            // Function main in unit app.c becomes "app.c"::main with quotes, the
                            // scoped form passed to resolveFunction.
                            builder.append("\"").append(compUnit).append("\"").append("::").append(func);
                            function = builder.toString();
                        }

                        Set<IAddress> addrs = BreakpointResolver.resolveFunction(function, cn, symbolContext);

                        if(BreakpointUtil.getUserBpsAtAddress(cn, addrs).size() > 0)
                            return true;
                        else
                            return false;
                    }
                    catch(BreakpointResolutionException e)
                    {
                        // The location is rebuilt from the raw func and compUnit, not from the
                        // scoped string. The fallback only matches breakpoints that are deferred;
                        // a non-deferred breakpoint with an equal location does not count.
                        UserBreakpointLocation loc = new UserBreakpointLocation(func, compUnit);

                        List<IUserBreakpoint> ubps = cn.getUserBreakpointControl().listUserBreakpoints();

                        for(IUserBreakpoint ubp : ubps)
                        {
                            if(ubp.isDeferred() && (ubp.getBreakLocation().equals(loc)))
                                return true;
                        }

                        return false;
                    }
                }
            };
    }

    /**
     * Same clear-or-create test as for functions, but resolves a source position to addresses,
     * with a deferred-breakpoint location match as the fallback.
     */
    private IEngineTask<DebugException, Boolean>
        getClearOrCreateTest(final ISourceLocation loc) throws DebugException
    {
        final IConnection cn = serviceProxy.getConnection();

        return new IEngineTask<DebugException, Boolean>()
               {
                @Override
                public Boolean run() throws DebugException
                {
                    // The position is built outside the try so the catch block can reuse it for
                    // the deferred-location comparison.
                    ISourcePosition sourcePosition = getSourcePosition(loc);

                    try
                    {
                        // try clear by address
                        ISymbolContext symbolContext = serviceProxy.getSymbolContext();

                        Set<IAddress> addrs = BreakpointResolver.resolvePositionToAddresses(
                                        sourcePosition, cn, symbolContext);

                        if(BreakpointUtil.getUserBpsAtAddress(cn, addrs).size() > 0)
                            return true;
                        else
                            return false;
                    }
                    catch(BreakpointResolutionException e)
                    {
                        UserBreakpointLocation bpLoc = new UserBreakpointLocation(sourcePosition);

                        List<IUserBreakpoint> ubps = cn.getUserBreakpointControl().listUserBreakpoints();

                        for(IUserBreakpoint ubp : ubps)
                        {
                            if(ubp.isDeferred() && (ubp.getBreakLocation().equals(bpLoc)))
                                return true;
                        }

                        return false;
                    }
                }
               };
    }

    private Breakpoint toggleBreakpoint(IInstructionSet instructionSet,
                                        String addCmd,
                                        String breakExpr,
                                        IEngineTask<DebugException, Boolean> task)
        throws BreakpointResolutionException, DebugException
    {
        final IConnection cn = serviceProxy.getConnection();

        // The test runs as its own engine task. A true result clears by the same expression and
        // returns null, and false adds a new enabled breakpoint with the given command.
        Boolean bpsAtLoc = cn.execute(task);

        if(bpsAtLoc)
        {
            clearBreakpoint(breakExpr);
            return null;
        }
        else
        {
            return addBreakpoint(instructionSet, addCmd, breakExpr, true);
        }
    }

    private ISourcePosition getSourcePosition(ISourceLocation sourceLocation)
    {
        // Uses the same host-file-first path choice as getBreakExpr, but also carries the column
        // number, which the break expression leaves out.
        final String fileName = getFile(sourceLocation.getFileName());
        ISourceFileName name = new SourceFileName(fileName);
        int line = sourceLocation.getLineNumber();
        int column = sourceLocation.getColumnNumber();
        return new SourcePosition(name, line, column);
    }

    @Override
    public List<Breakpoint> listBreakpoints() throws DebugException
    {
        final IConnection cn = serviceProxy.getConnection();

        List<Breakpoint> result = cn.execute(
            new IEngineTask<DebugException, List<Breakpoint>>()
            {
                @Override
                public List<Breakpoint> run() throws DebugException
                {
                    List<Breakpoint> breakpoints = new ArrayList<Breakpoint>();

                    IUserBreakpointControl breakControl =
                        cn.getUserBreakpointControl();

                    // Applies BREAKPOINT_PREDICATE so data breakpoints never appear in the result,
                    // and therefore never become the "last breakpoint" after an add.
                    Filter<IUserBreakpoint> filter = new Filter<IUserBreakpoint>(
                                                        breakControl.listUserBreakpoints(),
                                                        BREAKPOINT_PREDICATE);
                    DSInternalState state = serviceProxy.getInterpreterState();

                    for(IUserBreakpoint ubp : filter)
                    {
                        // Each breakpoint is adapted against the execution context that is current
                        // while this task runs.
                        breakpoints.add(BreakpointAdapter.adaptBreakpoint(cn, state, ubp,
                                state.getCurrentExecutionContext()));
                    }

                    Collections.sort(breakpoints, new Comparator<Breakpoint>()
                    {
                        @Override
                        public int compare(Breakpoint o1,
                                           Breakpoint o2)
                        {
                            // Compares ids as integers so ordering is numeric. Ids 2 and 10 sort
                            // as 2 then 10, which getLastBreakpointToBeSet depends on.
                            return (Integer.valueOf(o1.getId()).compareTo(Integer.valueOf(o2.getId())));
                        }
                    });

                    return breakpoints;
                }
            });

        return result;
    }

    @Override
    public void removeBreakpoint(Breakpoint breakpoint) throws DebugException
    {
        executeCommand("delete " + breakpoint.getId());
    }

    @Override
    public void removeAllBreakpoints() throws DebugException
    {
        // With no id, "delete" is sent with nothing after it.
        executeCommand("delete");
    }

    /**
     * Sends "clear <expr>" inside an engine task, for example "clear *0x8000". Unlike adding, it
     * logs and executes without changing the instruction set.
     */
    public void clearBreakpoint(String breakExpr) throws DebugException
    {
        final String fullCmd = "clear " + breakExpr;
        final IConnection cn = serviceProxy.getConnection();

        cn.execute(
            new IEngineTask<DebugException, Void>()
            {
                @Override
                public Void run() throws DebugException
                {
                    serviceProxy.log(fullCmd);
                    try
                    {
                        serviceProxy.executeAndHandleErrors(fullCmd);
                    }
                    finally
                    {
                        // Runs in finally so rethrowException is reached whether or not
                        // executeAndHandleErrors threw.
                        serviceProxy.rethrowException();
                    }

                    return null;
                }
            });
    }

    @Override
    public void enableBreakpoint(Breakpoint breakpoint, BreakpointLocation location) throws DebugException
    {
        // A null location targets the whole breakpoint by id. Otherwise the target is "id.n",
        // where n is the location's position in address order.
        executeCommand("enable " + getBreakpointNumber(breakpoint, location));
    }

    @Override
    public void disableBreakpoint(Breakpoint breakpoint, BreakpointLocation location) throws DebugException
    {
        executeCommand("disable " + getBreakpointNumber(breakpoint, location));
    }

    @Override
    public void resolveBreakpoint(Breakpoint breakpoint) throws DebugException
    {
        executeCommand("resolve " + breakpoint.getId());
    }

    @Override
    public void ignoreBreakpoint(Breakpoint breakpoint, int numberOfTimes) throws DebugException
    {
        executeCommand("ignore " + breakpoint.getId() + " " + numberOfTimes);
    }

    @Override
    public void setBreakpointCondition(Breakpoint breakpoint, String condition)
        throws DebugException
    {
        // A null condition is sent as empty text, giving "condition <id> " rather than the word
        // null.
        if (condition == null)
        {
            condition = "";
        }
        executeCommand("condition " + breakpoint.getId() + " " + condition);
    }

    @Override
    public void setSilenceBreakpoint(Breakpoint breakpoint, boolean silence)
            throws DebugException
    {
        // Silencing is a two-state switch: true sends "silence <id>" and false sends "unsilence
        // <id>".
        String command = silence ? "silence" : "unsilence";
        executeCommand(command + " " + breakpoint.getId());
    }

    @Override
    public void setBreakpointScript(Breakpoint breakpoint, String scriptName)
        throws DebugException
    {
        // The script name is passed through the same getFileName conversion used for source file
        // paths.
        executeCommand("break-script " + breakpoint.getId() + " " +
                       serviceProxy.getFileName(scriptName));
    }

    @Override
    public void setStopOnThreads(Breakpoint breakpoint, List<IExecutionContext> contexts)
        throws DebugException
    {
        // A null list sends nothing. Each context is sorted by kind: CORE contexts go to the core
        // list and every other kind goes to the thread list.
        if (contexts != null)
        {
            List<IExecutionContext> threads = new ArrayList<IExecutionContext>();
            List<IExecutionContext> cores = new ArrayList<IExecutionContext>();

            for (IExecutionContext context : contexts)
            {
                if (context.getKind() == ExecutionContextKind.CORE)
                {
                    cores.add(context);
                }
                else
                {
                    threads.add(context);
                }
            }

            // Each command is sent only if the connection has at least one context of that kind.
            // In that case it is sent even when the matching list is empty, giving a command with
            // no identifiers.
            if (outputThreadCommand(serviceProxy.getConnection()))
            {
                setStopOnContexts(breakpoint, threads, "break-stop-on-threads");
            }

            if(outputCoreCommand(serviceProxy.getConnection()))
            {
                setStopOnContexts(breakpoint, cores, "break-stop-on-cores");
            }
        }
    }

    /**
     * Scans the connection's contexts directly and returns true as soon as one of them is a CORE.
     */
    private boolean outputCoreCommand(IConnection connection) throws DebugException
    {
        for (IExecutionContext context : connection.listAllExecutionContexts())
        {
            if(context.getKind() == ExecutionContextKind.CORE)
                return true;
        }
        return false;
    }

    private boolean outputThreadCommand(IConnection connection) throws DebugException
    {
        // The thread check runs its scan inside an engine task and returns true at the first
        // non-CORE context.
        return connection.execute(new IEngineTask<DebugException, Boolean>()
        {
            @Override
            public Boolean run() throws DebugException
            {
                for (IExecutionContext context : connection.listAllExecutionContexts())
                {
                    if(context.getKind() != ExecutionContextKind.CORE)
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Appends each context's debugger identifier after the breakpoint id. For id 3 with
     * identifiers 1 and 2, the trailing space and the per-item space give "break-stop-on-threads 3
     * 1 2".
     */
    private void setStopOnContexts(Breakpoint breakpoint,
                                   List<IExecutionContext> contexts,
                                   String command)
        throws DebugException
    {
        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append(command);
        commandBuilder.append(" ");
        commandBuilder.append(breakpoint.getId());
        commandBuilder.append(" ");

        for (final IExecutionContext context : contexts)
        {
            commandBuilder.append(" ");
            int number = context.getDebuggerIdentifier();
            commandBuilder.append(number);
        }
        executeCommand(commandBuilder.toString());
    }

    @Override
    public void setStopOnVMID(Breakpoint breakpoint, Integer vmid)
            throws DebugException
    {
        StringBuilder command = new StringBuilder("break-stop-on-vmid");

        command.append(' ');
        command.append(breakpoint.getId());

        // A null vmid sends just "break-stop-on-vmid <id>". Id 4 with vmid 2 gives
        // "break-stop-on-vmid 4 2".
        if(vmid != null)
        {
            command.append(' ');
            command.append(vmid);
        }

        executeCommand(command.toString());
    }

    /**
     * Runs a single command on the connection through serviceProxy.execute. Unlike the add and
     * clear paths, there is no log call and no rethrowException step.
     */
    private void executeCommand(final String command) throws DebugException
    {
        serviceProxy.getConnection().execute(new IEngineTask<DebugException,Void>()
        {
            @Override
            public Void run() throws DebugException
            {
                serviceProxy.execute(command.toString());
                return null;
            }});
    }

    @Override
    public void disableBreakpointsGlobally() throws DebugException
    {
        // Skip mode "on" turns all breakpoints off at once, and "off" turns them back on, without
        // changing each breakpoint's own enabled state.
        executeCommand("set breakpoint skipmode on");
    }

    @Override
    public void enableBreakpointsGlobally() throws DebugException
    {
        executeCommand("set breakpoint skipmode off");
    }

    /**
     * Sorts a copy of the locations by address so the breakpoint's own list is left unchanged,
     * then counts from 1 to the matching location. With addresses 0x100, 0x200 and 0x300 and loc
     * 0x200, breakpoint 5 gives "5.2". If no location matches, the index ends at size plus 1.
     */
    private String getBreakpointNumber(Breakpoint bp, BreakpointLocation loc) throws DebugException
    {
        int index = 1;
        if(loc != null)
        {
            List<BreakpointLocation> locations = new ArrayList<BreakpointLocation>(bp.getProperties().getLocations());
            Collections.sort(locations, new Comparator<BreakpointLocation>()
            {
                @Override
                public int compare(BreakpointLocation o1,
                                   BreakpointLocation o2)
                {
                    return (o1.getAddress().compareTo(o2.getAddress()));
                }
            });

            for (BreakpointLocation bpLoc : locations)
            {
                if (bpLoc.equals(loc))
                {
                    break;
                }
                index++;
            }

            return new StringBuilder().append(bp.getId()).append('.').append(index).toString();
        }
        else
        {
            return Integer.toString(bp.getId());
        }
    }

    @Override
    public IDebugService getDebugService()
    {
        return serviceProxy.getDebugService();
    }

    /**
     * Tells us whether we should attempt to set a vmid on this breakpoint
     *
     * @param bp
     *
     * @return true if we should attempt to set a vmid.  false otherwise.
     *
     * @throws DebugException
     */

    private boolean supportsVMID(Breakpoint bp)
            throws DebugException
    {
        // Returns true only when the connection reports HAS_VIRTUALIZATION and the breakpoint's
        // own properties give HARDWARE hardness. Auto or null hardness returns false, so
        // setBreakpointProperties skips the VMID command.
        if (serviceProxy.getConnection().getCapabilities().checkIf(
                                        ConnectionCapabilities.HAS_VIRTUALIZATION) &&
            bp.getProperties().getHardness() == BreakpointProperties.BreakpointHardness.HARDWARE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
