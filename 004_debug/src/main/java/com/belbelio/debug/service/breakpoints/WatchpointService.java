/*
 * Manages watchpoints as user breakpoints that carry a data read, write or access address
 * condition. Add, enable, disable, delete and stop-on-VMID requests are built as command strings
 * and run through the service proxy. Listing reads the connection's user breakpoints, keeps those
 * that pass the predicate, adapts them to Watchpoint objects and sorts them by id. Toggling first
 * resolves the target to an address, then either adds a watchpoint or removes every non-pended one
 * found there. Three nested observers use the same predicate to turn user breakpoint added,
 * changed and removed events into watchpoint events on the event's own connection.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.engine.expreval.ExpressionAddressResolver;
import com.belbelio.debug.core.engine.expreval.VariableAddressResolver;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointAddedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointRemovedEvent;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.expressions.IAddressResolver;
import com.belbelio.debug.core.interfaces.properties.PropertyKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.service.IWatchpointService;
import com.belbelio.debug.service.variables.IValue;
import com.belbelio.debug.service.variables.Value;
import com.belbelio.util.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This implementation provides support for watchpoint management.
 */
public class WatchpointService implements IWatchpointService {

    /**
     * Event observer.
     */
    public static class WatchpointAddedEventObserver implements IEventObserver<UserBreakpointAddedEvent> {
        
        private static final Log log = LogFactory.getLog(WatchpointAddedEventObserver.class);
        
        private final DebugServiceProxy proxy;
        
        public WatchpointAddedEventObserver(DebugServiceProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void observeEvent(UserBreakpointAddedEvent event) {
            try {
                IUserBreakpoint breakpoint = event.getBp();
                IConnection connection = event.getConnection();
                IExecutionContext execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
                // Only breakpoints with a data address condition are republished as watchpoint
                // events; all others are ignored silently.
                if(WATCHPOINT_PREDICATE.accept(breakpoint)) {
                    Watchpoint watchpoint = WatchpointAdapter.adapt(connection, breakpoint, execContext);
                    connection.getEventSource().sendEvent(new WatchpointAddedEvent(connection, watchpoint));
                }
            } catch (DebugException exc) {
                // A DebugException from the lookup or the adapter is logged and not rethrown, so
                // only this one event is lost and the event source goes on.
                log.error(exc);
            }
        }
        
    }
    
    /**
     * Event observer.
     */
    public static class WatchpointChangedEventObserver implements IEventObserver<UserBreakpointChangedEvent> {
        
        private static final Log log = LogFactory.getLog(WatchpointChangedEventObserver.class);
        
        private final DebugServiceProxy proxy;
        
        public WatchpointChangedEventObserver(DebugServiceProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void observeEvent(UserBreakpointChangedEvent event) {
            try {
                IUserBreakpoint breakpoint = event.getBp();
                IConnection connection = event.getConnection();
                // Unlike the added observer, this one reads the execution context only after the
                // predicate passes.
                if(WATCHPOINT_PREDICATE.accept(breakpoint)) {
                    IExecutionContext execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
                    Watchpoint watchpoint = WatchpointAdapter.adapt(connection, breakpoint, execContext);
                    connection.getEventSource().sendEvent(new WatchpointChangedEvent(connection, watchpoint));
                }
            } catch (DebugException exc) {
                log.error(exc);
            }
        }
        
    }
    
    /**
     * Event observer.
     */
    public static class WatchpointRemovedEventObserver implements IEventObserver<UserBreakpointRemovedEvent> {
        
        private static final Log log = LogFactory.getLog(WatchpointRemovedEventObserver.class);
        
        private final DebugServiceProxy proxy;
        
        public WatchpointRemovedEventObserver(DebugServiceProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void observeEvent(UserBreakpointRemovedEvent event) {
            try {
                IUserBreakpoint breakpoint = event.getBp();
                IConnection connection = event.getConnection();
                // The watchpoint is adapted from the breakpoint carried by the removal event, with
                // the same predicate and context as the other observers.
                if(WATCHPOINT_PREDICATE.accept(breakpoint)) {
                    IExecutionContext execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
                    Watchpoint watchpoint = WatchpointAdapter.adapt(connection, breakpoint, execContext);
                    connection.getEventSource().sendEvent(new WatchpointRemovedEvent(connection, watchpoint));
                }
            } catch (DebugException exc) {
                log.error(exc);
            }
        }
        
    }
    
    /**
     * Supplies the connection, command execution, logging, the held exception and the interpreter
     * state for every operation here.
     */
    private final DebugServiceProxy serviceProxy;
    
    public WatchpointService(DebugServiceProxy proxy) {
        this.serviceProxy = proxy;
    }
    
    @Override
    public Watchpoint addWatchpoint(IAddress address, WatchpointType type, boolean enabled) throws DebugException {
        // The address becomes a dereference expression, "*" followed by the address text, and is
        // then added like any other expression.
        return addWatchpoint(asExpression(address), type, enabled);
    }

    @Override
    public Watchpoint addWatchpoint(IValue variable, WatchpointType type, boolean enabled) throws DebugException {
        // The variable's long name is used as the expression, after its first quoted scope
        // qualifier has been rewritten by asExpression.
        return addWatchpoint(asExpression(variable), type, enabled);
    }

    @Override
    public Watchpoint addWatchpoint(String expression, WatchpointType type, boolean enabled) throws DebugException {
        String commandStr;
        // The type picks the command word, and "-d" is added for a disabled watchpoint. For
        // example, WRITE with expression x gives "watch -p x" when enabled and "watch -d -p x"
        // when disabled.
        if(enabled) {
            commandStr = createCommandString(type.getCommand(), "-p", expression);
        } else {
            commandStr = createCommandString(type.getCommand(), "-d", "-p", expression);
        }
        IConnection connection = this.serviceProxy.getConnection();
        // The command and the listing that follows run as a single engine task on the connection.
        return connection.execute(new IEngineTask<DebugException, Watchpoint>() {
            @Override
            public Watchpoint run() throws DebugException {
                serviceProxy.log(commandStr);
                try {
                    serviceProxy.executeAndHandleErrors(commandStr);
                }
                finally {
                    // rethrowException runs whether or not the command threw; if it throws, the
                    // list is never read and no watchpoint is returned.
                    serviceProxy.rethrowException();
                }
                List<Watchpoint> watchpoints = listWatchpoints();
                // The new watchpoint is taken to be the last entry of the id-sorted list, which is
                // the highest id. With ids 1, 3 and 4 this returns id 4, and an empty list throws
                // IndexOutOfBoundsException.
                return watchpoints.get(watchpoints.size()-1);
            }
        });
    }
    

    @Override
    public Watchpoint toggleWatchpoint(IAddress address, WatchpointType type) throws DebugException {
        return toggle(address, asExpression(address), type);
    }

    @Override
    public Watchpoint toggleWatchpoint(IValue variable, WatchpointType type) throws DebugException {
        // The variable's address is resolved by its long name through VariableAddressResolver in
        // the current execution context.
        return toggle(evaluateToAddress(variable), asExpression(variable), type);
    }

    @Override
    public Watchpoint toggleWatchpoint(String expression, WatchpointType type) throws DebugException {
        // The expression is resolved to an address before the toggle, so the lookup compares
        // addresses, not expression text.
        return toggle(evaluateToAddress(expression), expression, type);
    }

    @Override
    public void disableWatchpoint(Watchpoint watchpoint) throws DebugException {
        // Sends the command with the watchpoint's id, for example "disable 7"; enableWatchpoint
        // and removeWatchpoint build "enable 7" and "delete 7" the same way.
        String commandStr = createCommandString("disable", Integer.toString(watchpoint.getId()));
        this.serviceProxy.execute(commandStr);
    }

    @Override
    public void enableWatchpoint(Watchpoint watchpoint) throws DebugException {
        String commandStr = createCommandString("enable", Integer.toString(watchpoint.getId()));
        this.serviceProxy.execute(commandStr);
    }

    @Override
    public List<Watchpoint> listWatchpoints() throws DebugException {
        IConnection connection = this.serviceProxy.getConnection();
        return connection.execute(new IEngineTask<DebugException, List<Watchpoint>>() {
            @Override
            public List<Watchpoint> run() throws DebugException {
                List<Watchpoint> watchpoints = new ArrayList<Watchpoint>();
                IUserBreakpointControl breakControl = connection.getUserBreakpointControl();
                List<IUserBreakpoint> breakpoints = breakControl.listUserBreakpoints();
                // Keeps only the user breakpoints that WATCHPOINT_PREDICATE accepts; all others
                // are skipped.
                Filter<IUserBreakpoint> filter = new Filter<IUserBreakpoint>(breakpoints, WATCHPOINT_PREDICATE);
                for(IUserBreakpoint breakpoint : filter) {
                    // The current execution context is fetched again for each breakpoint as it is
                    // adapted.
                    watchpoints.add(WatchpointAdapter.adapt(connection, breakpoint, serviceProxy.getInterpreterState().getCurrentExecutionContext()));
                }
                // Sorts by ascending id. addWatchpoint relies on this order to pick out the
                // watchpoint it just created.
                Collections.sort(watchpoints, ID_SORT_ORDER);
                return watchpoints;
            }
        });
    }

    @Override
    public void removeWatchpoint(Watchpoint watchpoint) throws DebugException {
        String commandStr = createCommandString("delete", Integer.toString(watchpoint.getId()));
        this.serviceProxy.execute(commandStr);
    }
    
    @Override
    public IDebugService getDebugService() {
        return this.serviceProxy.getService();
    }
    
    @Override
    public void setStopOnVMID(Watchpoint watchpoint, Integer vmid) throws DebugException {
        // A null VMID drops the second argument. For id 5, null gives "break-stop-on-vmid 5" and
        // VMID 2 gives "break-stop-on-vmid 5 2".
        String[] args = vmid == null ? new String[] {Integer.toString(watchpoint.getId())} :
                                       new String[] {Integer.toString(watchpoint.getId()), vmid.toString()};
        String commandStr = createCommandString("break-stop-on-vmid", args);
        this.serviceProxy.execute(commandStr);
    }
    
    @Override
    public void setWatchpointProperties(Watchpoint watchpoint, WatchpointProperties properties) throws DebugException {       
        // Only the VMID from the properties is sent, and only when the connection reports
        // virtualization. Otherwise the call does nothing.
        if (this.serviceProxy.getConnection().getCapabilities().checkIf(ConnectionCapabilities.HAS_VIRTUALIZATION)) {
            setStopOnVMID(watchpoint, properties.getVMID());
        }
    }
             
    /**
     * Joins the command and its arguments with single spaces. A null or empty argument array
     * returns the command alone.
     */
    private String createCommandString(String command, String ... args) {
        final StringBuilder builder = new StringBuilder(command);
        if(args != null) {
            for(String arg : args) {
                builder.append(" ").append(arg);
            }
        }
        return builder.toString();
    }
    
    private String asExpression(IAddress address) {
        // An address whose text is 0x8000 gives the expression *0x8000.
        return new StringBuilder("*").append(address.toString()).toString();
    }
    
    private String asExpression(IValue variable) throws DebugException {
        // For example, "file.c"::count becomes "file.c":count. Only the first such match changes,
        // and a name with no quoted prefix is returned as it is.
        String name = getValue(variable).getNamer().getLongName();
        // replace the first :: scope qualifier following a quoted name with :
        return name.replaceFirst("(\\\"[^\\\"]*\\\")::", "$1:");
    }
    
    private IAddress evaluateToAddress(String expression) throws DebugException {
        final IConnection connection = this.serviceProxy.getConnection();
        return connection.execute(new IEngineTask<DebugException, IAddress>() {
            @Override
            public IAddress run() throws DebugException {
                // The expression is resolved against the execution context that is current when
                // the task runs.
                final IAddressResolver resolver = new ExpressionAddressResolver(connection);
                final IExecutionContext execContext = serviceProxy.getInterpreterState().getCurrentExecutionContext();
                return resolver.resolveAddress(execContext, expression);
            }
        });
    }
    
    private IAddress evaluateToAddress(IValue variable) throws DebugException {
        final IConnection connection = this.serviceProxy.getConnection();
        return connection.execute(new IEngineTask<DebugException, IAddress>() {
            @Override
            public IAddress run() throws DebugException {
                final IAddressResolver resolver = new VariableAddressResolver(connection);
                final IExecutionContext execContext = serviceProxy.getInterpreterState().getCurrentExecutionContext();
                return resolver.resolveAddress(execContext, getValue(variable).getNamer().getLongName());
            }
        });
    }

    /**
     * With no live watchpoint at the address, an enabled watchpoint of the given type is added and
     * returned. Otherwise all watchpoints there are deleted, whatever their type, and null is
     * returned.
     */
    private Watchpoint toggle(IAddress address, String expression, WatchpointType type)
        throws DebugException {
        List<Watchpoint> existing = findWatchPointsAtAddress(address);
        if(existing.isEmpty()) {
             return addWatchpoint(expression, type, true);
        }
        else {
            for(Watchpoint watchpoint : existing) {
                removeWatchpoint(watchpoint);
            }
            return null;
        }
    }
    
    private List<Watchpoint> findWatchPointsAtAddress(IAddress address) throws DebugException {
        List<Watchpoint> found = new ArrayList<Watchpoint>();
        for(Watchpoint watchpoint : listWatchpoints()) {
            // Pended watchpoints are skipped, so they never count as present for a toggle. The
            // addresses are compared with equals.
            if(!watchpoint.getProperties().isPended() && watchpoint.getLocation().getAddress().equals(address)) {
                found.add(watchpoint);
            }
        }
        return found;
    }
    
    private static final Comparator<Watchpoint> ID_SORT_ORDER = new Comparator<Watchpoint>() {
        @Override
        public int compare(Watchpoint o1, Watchpoint o2) {
            // Compares the boxed ids with compareTo, so large ids of opposite sign cannot overflow
            // the way subtracting them could.
            return Integer.valueOf(o1.getId()).compareTo(Integer.valueOf(o2.getId()));
        }
    };
    
    private static final Filter.Predicate<IUserBreakpoint> WATCHPOINT_PREDICATE = new Filter.Predicate<IUserBreakpoint>() {
        
        @Override
        public boolean accept(IUserBreakpoint item) {
            // A null condition list counts as not a watchpoint. Any one of the three data address
            // conditions is enough to accept the breakpoint.
            List<PropertyKey<IAddress>>conditions = item.getAddressConditionsForBreakpoint();
            if(conditions != null && (conditions.contains(BreakpointConditions.DATA_READ_ADDRESS) || 
                                      conditions.contains(BreakpointConditions.DATA_WRITE_ADDRESS) || 
                                      conditions.contains(BreakpointConditions.DATA_ACCESS_ADDRESS))) {
                return true;
            }
            return false;
        }
        
    };
    
    static Value getValue(IValue value) {
        // An IValue that is not a Value fails here with a ClassCastException.
        return (Value)value;
    }
}
