/*
 * Holds a connection and an ordered list of named execution-context filters. The constructor
 * registers four built-in filters, "all", "cores", "threads" and "processes", in that order. It
 * keeps the last three as the defaults that the getters return. Lookup by name walks the list in
 * insertion order and ignores case. Checking whether a context has terminated, and listing the
 * active contexts, are both passed on to the connection.
 */
package com.belbelio.debug.core.engine.execution;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContextFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for execution control. This base class handles the
 * generic functionality of such a class.
 *
 */
public abstract class AbstractExecutionContextControl implements IExecutionContextControl {

    /**
     * Insertion order is the search order for getFilter. getFilters returns this same list object,
     * so a change a caller makes to it changes what later lookups see.
     */
    private List<IExecutionContextFilter> filters = new ArrayList<IExecutionContextFilter>();
    private IExecutionContextFilter coresFilter;
    private ThreadExecutionContextFilter threadsFilter;
    private IExecutionContextFilter processFilter;

    private final IConnection connection;

    /**
     * Create an ExecutionContextControl instance on the specified connection
     *
     * @param connection
     */
    public AbstractExecutionContextControl(IConnection connection) {
        this.connection = connection;

        // The catch-all filter is registered first, so it comes first in both getFilters and the
        // name search.
        addFilter(new AllExecutionContextFilter());

        coresFilter = new CoreExecutionContextFilter();
        addFilter(coresFilter);

        threadsFilter = new ThreadExecutionContextFilter();
        addFilter(threadsFilter);

        processFilter = new ProcessExecutionContextFilter();
        addFilter(processFilter);
    }

    public List<IExecutionContextFilter> getFilters() {
        return filters;
    }

    /**
     * Names are compared without regard to case, so "Threads" finds the "threads" filter. With no
     * match, or a null name, the loop ends and null is returned.
     */
    public IExecutionContextFilter getFilter(String filterName) {
        for (IExecutionContextFilter filter : filters) {
            if (filter.getName().equalsIgnoreCase(filterName)) {
                return filter;
            }
        }

        return null;
    }

    /**
     * Subclasses use this to add their own filters after the built-in ones. A filter whose name
     * repeats an earlier one is never returned by getFilter, because the earlier one matches
     * first.
     */
    protected void addFilter(IExecutionContextFilter filter) {
        filters.add(filter);
    }

    public IExecutionContextFilter getDefaultThreadFilter() {
        return threadsFilter;
    }

    public IExecutionContextFilter getDefaultCoreFilter() {
        return coresFilter;
    }

    public IExecutionContextFilter getDefaultProcessFilter() {
        return processFilter;
    }

    @Override
    public boolean isExecutionContextTerminated(IExecutionContext execContext) throws DebugException {
        // A context counts as terminated when it is no longer in the connection's list of all
        // contexts, not only the active ones. Membership is decided by the context's equals
        // method.
        return !getConnection().listAllExecutionContexts().contains(execContext);
    }

    /**
     * Lists the ExecutionContexts that are currently active according to the connection
     *
     * @return ExecutionContexts for all active OS threads, processes, and cores.
     *
     * @throws DebugException
     */
    protected List<IExecutionContext> listActiveExecutionContexts() throws DebugException {
        return connection.listActiveExecutionContexts();

    }

    public IConnection getConnection() {
        return connection;
    }

}
