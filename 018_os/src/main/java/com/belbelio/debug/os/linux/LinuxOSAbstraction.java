/*
 * Plugs Linux application debugging into the debugger's OS abstraction. connect wires up, in
 * order: shared library tracking, signal observers, optional thread control, a stop-on-signal
 * object for each signal the target can filter on, and a symbol-query event observer. The
 * SymbolQueryState made in connect is shared by the library control and that observer, and it
 * captures whatever shim getTargetAccessShim last built, so that call must come first for the
 * state to see a shim. cleanup undoes the wiring, while destroy only drops the library control.
 * That control's presence decides both getOSState and whether shared-library support is offered.
 * Most other OS features are reported as unsupported.
 */
package com.belbelio.debug.os.linux;

import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointCondition;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IRuntimeParametersControl;
import com.belbelio.debug.core.interfaces.connection.OSState;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.SymbolQueryEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.signals.ISignalControl;
import com.belbelio.debug.core.interfaces.signals.ISignalPrinter;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IOSVersion;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicLibraryControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextLocalStorageControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSLogControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.interfaces.target.operatingsystem.SignalConditions;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.linux.shared.SharedLibraryControl;
import com.belbelio.debug.os.linux.shim.LinuxApplicationTargetAccessShim;
import com.belbelio.debug.os.linux.signals.LinuxSignal;
import com.belbelio.debug.os.linux.signals.LinuxSignalObservers;
import com.belbelio.debug.os.linux.signals.SignalPrinter;
import com.belbelio.debug.os.linux.symbolquery.SymbolQueryObserver;
import com.belbelio.debug.os.linux.symbolquery.SymbolQueryState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Support for debugging an application running in an OS
 * that is using Linux Shared Libraries.
 * 
 */
public class LinuxOSAbstraction implements IOperatingSystemAbstraction
{
    /**
     * The fixed identifier returned by getIdentifier.
     */
    private static final String ID = "linux";
    
    /**
     * Null before connect and after destroy; whether it is set decides getOSState and
     * getDynamicLibraryControl.
     */
    private SharedLibraryControl        libraryControl          = null;
    private LinuxSignalObservers        signalObservers         = null;
    /**
     * Stays null when thread support is unavailable, in which case getExecutionContextControl
     * throws.
     */
    private IExecutionContextControl    threadControl;
    /**
     * One instance, created with this object and reused for every caller.
     */
    private final IBreakpointSupport    breakpointSupport       = new LinuxBreakpointSupport();
    /**
     * Replaced on every getTargetAccessShim call and read once, in connect.
     */
    private LinuxApplicationTargetAccessShim                       shim;
    private static Log log = LogFactory.getLog(LinuxOSAbstraction.class);
    private SymbolQueryObserver symbolQueryObserver;
    private SymbolQueryState state;
    /**
     * Kept with symbolQueryObserver so cleanup removes the observer from the same event manager it
     * was added to.
     */
    private IConnection symbolQueryConnection;

    @Override
    public String getIdentifier()
    {
        return ID;
    }

    @Override
    public void connect(final ConnectionProperties connectionProperties, final IConnection connectable,
                     final ITargetAbstraction targetAbstraction) throws DebugException
    {
        // Captures the shim field as it is now; if getTargetAccessShim has not run yet, null is
        // passed in.
        state = new SymbolQueryState(shim, connectable);
        
        libraryControl = new SharedLibraryControl(connectable, state);
        libraryControl.connect();
        
        // The observers must be initialised before registerLinuxSignals, which walks their
        // sigIntToName table.
        signalObservers = new LinuxSignalObservers();
        signalObservers.initialise(connectable);
        
        // Only FeatureNotSupportedException is tolerated, leaving threadControl null. Any other
        // DebugException ends connect with the library control and observers already created,
        // which cleanup can still undo.
        try{
            threadControl           = new LinuxThreadControl(connectable);
        }catch(FeatureNotSupportedException e){
            log.warn(Messages.THREAD_SUPPORT_NOT_AVAILABLE);
        }

        registerLinuxSignals(connectable);
        
        symbolQueryObserver = new SymbolQueryObserver ( state );
        // The connection is stored only after registration succeeds, so cleanup deregisters just
        // what was actually registered.
        connectable.getEventManager().addEventObserver(SymbolQueryEvent.class, symbolQueryObserver);
        symbolQueryConnection = connectable;
    }
    
    /**
     * Registers each signal in the observers' table whose breakpoint can be built. Each becomes a
     * LinuxSignal set to stop and print its message, with a SignalPrinter attached. Numbers for
     * which getSignalBp returns null are skipped without error.
     */
    private void registerLinuxSignals(IConnection connectable) throws DebugException
    {
        final ISignalControl signalControl = connectable.getSignalControl();
        
        for (Map.Entry<Integer, LinuxSignalObservers.SignalInfo> entry : signalObservers.sigIntToName.entrySet())
        {
            IBreakpoint signalBp = getSignalBp(connectable, entry.getKey());
            if(null == signalBp)
            {
                continue;
            }
            
            LinuxSignalObservers.SignalInfo sigInfo = entry.getValue();
            LinuxSignal signal = new LinuxSignal(signalBp, sigInfo.signame, sigInfo.message,
                                                 entry.getKey(), sigInfo.canModify);
            
            // Takes the first listed execution context, which is queried afresh on each pass. An
            // empty list makes get(0) throw IndexOutOfBoundsException.
            IExecutionContext execContext = connectable.getExecutionContextSupport().listExecutionContexts().get(0);
            
            signal.setStopOnSignal(true, execContext);
            signal.getProperties().setProperty(SignalProperties.PRINT_MESSAGE, true);
            
            final ISignalPrinter signalPrinter = new SignalPrinter(signal);
            signal.getProperties().setProperty(SignalProperties.SIGNAL_PRINTER, signalPrinter);
            
            signalControl.registerSignal(signal);
        }
    }

    /**
     * Creates a breakpoint whose only selected condition is the signal condition for sigNum, or
     * returns null. Null comes back when no matching condition is available or when a
     * DebugException occurs on the way. Such errors are swallowed here, so one failing signal does
     * not stop the others. In both failure cases the finally block deletes a breakpoint that was
     * already created, so no half-built breakpoint is left on the target.
     */
    private IBreakpoint getSignalBp(final IConnection connectable, final int sigNum) throws DebugException
    {
        IBreakpoint signalBp = null;
        boolean failed = false;
        try
        {
            signalBp = connectable.getBreakpointControl().createBreakpoint(null);
            IBreakpointCondition<Integer> cond;
            cond = signalBp.findAvailableCondition(SignalConditions.SIGNAL_CONDS.get(sigNum));
            if(null == cond)
            { 
                failed = true;
                // The finally block still runs after this return and deletes the breakpoint
                // created above.
                return null;
            }
            List<IBreakpointCondition<?>> conds = new ArrayList<>();
            conds.add(cond);
            signalBp.selectConditions(null, conds);
        }
        catch(DebugException e)
        {
            failed = true;
        }
        finally
        {
            if(failed && null != signalBp)
            {
                // Deletion goes through the first execution context; an exception from it is not
                // caught and leaves this method.
                IExecutionContext context = connectable.getExecutionContextSupport().listExecutionContexts().get(0);
                connectable.getBreakpointControl().deleteBreakpoint(signalBp, context);
                signalBp = null;
            }
        }

        return signalBp;
    }

    /**
     * Each step is guarded by a null check, so cleanup can follow a connect that stopped partway.
     * libraryControl is not cleared here, so getOSState stays ACTIVE until destroy.
     */
    @Override
    public void cleanup() throws DebugException
    {
        if (libraryControl != null)
        {
            libraryControl.disconnect(null);
        }
        
        if(null != signalObservers)
        {
            signalObservers.cleanup();
        }
        
        if(null != symbolQueryObserver && null != symbolQueryConnection)
        {
            symbolQueryConnection.getEventManager().removeEventObserver(SymbolQueryEvent.class, symbolQueryObserver);
            // Clearing both fields makes a second cleanup skip deregistration.
            symbolQueryObserver = null;
            symbolQueryConnection = null;
        }
    }

    /**
     * Drops only the library control; signal observers, thread control and the shim keep their
     * references.
     */
    @Override
    public void destroy() throws DebugException
    {
        libraryControl = null;
    }

    @Override
    public IDynamicLibraryControl getDynamicLibraryControl() throws FeatureNotSupportedException, DebugException
    {
        if (libraryControl == null)
        {
            throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_SHARED_LIBRARIES);
        }
        return libraryControl;
    }

    @Override
    public IExecutionContextControl getExecutionContextControl() throws FeatureNotSupportedException, DebugException
    {
        if(threadControl == null)
        {
            throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_THREADS);
        }
        return threadControl;
    }

    @Override
    public IExecutionContextLocalStorageControl getExecutionContextLocalStorageSupport() throws FeatureNotSupportedException, DebugException
    {
        // Unsupported even when thread control is available.
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_THREADS);
    }

    @Override
    public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException, DebugException
    {
        return breakpointSupport;
    }

    @Override
    public IOSModuleControl getOSModuleControl() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_MODULES);
    }

    @Override
    public IOSVersion getVersion() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_VERSION);
    }

    @Override
    public IOSLogControl getOSLogControl() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_LOGS);
    }

    @Override
    public ITargetConnection getTargetAccessShim(final ITargetConnection connection) throws DebugException
    {
        // A new shim for every call; only the latest is kept, for connect to read.
        shim = new LinuxApplicationTargetAccessShim(connection);
        return shim;
    }

    @Override
    public OSState getOSState()
    {
        if(libraryControl != null)
        {
            return OSState.ACTIVE;
        }
        
        return OSState.INACTIVE;
    }

    @Override
    public ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException, DebugException
    {
        throw new FeatureNotSupportedException(ISemihostingInfo.class, this.getClass());
    }

    @Override
    public IRuntimeParametersControl getRuntimeParametersControl() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(IRuntimeParametersControl.class, this.getClass());
    }

    /**
     * Always null, whatever previousStackFrame is.
     */
    @Override
    public IStackFrameDecoder getStackFrameDecoder(final IStackFrame previousStackFrame)
    {
        return null;
    }

    @Override
    public IDataModelControl getDataModelControl() throws FeatureNotSupportedException
    {
        throw new FeatureNotSupportedException(IDataModelControl.class, this.getClass());
    }

    @Override
    public IExecutionState getExecutionState()
    {
        return null;
    }
    
    @Override
    public IMemoryContext getMemoryContextShim(final IMemoryContext memoryContext)
    {
        // The memory context is passed back unchanged, with no Linux-specific wrapping.
        return memoryContext;
    }

}
