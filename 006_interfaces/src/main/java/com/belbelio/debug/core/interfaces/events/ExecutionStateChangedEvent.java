package com.belbelio.debug.core.interfaces.events;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This event is triggered when a set of Execution Contexts changed state at the
 * same time
 *
 */
public class ExecutionStateChangedEvent extends AbstractEvent
{
    private final List<IExecutionStatus> execContextexecStatuses;
    private final boolean isConsistentState;
    private final boolean expectingConsistentState;
    
    public ExecutionStateChangedEvent(@NonNull IConnection connection,
                                      @NonNull List<IExecutionStatus> execContextexecStatuses,
                                      boolean isConsistentState,
                                      boolean expectingConsistentState)
    {
        super(connection);    
        // Copying means later changes to the caller's list do not show up here. The getter hands
        // out this copy itself.
        this.execContextexecStatuses = new ArrayList<IExecutionStatus>(execContextexecStatuses);
        this.isConsistentState = isConsistentState;
        this.expectingConsistentState = expectingConsistentState;
    }
    
    /**
     * Callers get the internal list, so any change they make alters this event.
     */
    @NonNull public List<IExecutionStatus> getExecutionContextExecutionStatuses()
    {
        return execContextexecStatuses;
    }
    
    /**
     * Returns whether the list supplied is for a consistent state or not where 
     * a consistent state means all contexts are stopped or at least suspect, 
     * and an inconsistent state means that this isn't possible
     */
    public boolean isConsistentState()
    {
        return isConsistentState;
    }
    
    /**
     * Indicates whether it is expected that the state is consistent from now 
     * on. 
     */
    public boolean expectingConsistentState()
    {
        return expectingConsistentState;
    }
    
    /**
     * Orders statuses by ascending execution context identifier; only toString uses it.
     */
    private static final Comparator<IExecutionStatus> COMP = new Comparator<IExecutionStatus>()
    {
        @Override
        public int compare(IExecutionStatus o1, IExecutionStatus o2)
        {
            // As compare is based on negative, zero and positive numbers it
            // isn't safe to use some trick optimisations
            return Long.compare(o1.getExecutionContext().getIdentifier(), o2.getExecutionContext().getIdentifier());
        }    
    };
    
    @Override
    public String toString()
    {
        // Sorting a copy leaves the list returned by getExecutionContextExecutionStatuses
        // in its original order.
        List<IExecutionStatus> sorted = new ArrayList<IExecutionStatus>(execContextexecStatuses);
        Collections.sort(sorted, COMP);
        return super.toString()+": "+isConsistentState+","+sorted;  //$NON-NLS-1$//$NON-NLS-2$
    }
}
