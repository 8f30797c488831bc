/*
 * Combines several breakpoint stop filters into one stop decision. Filters are held in a private
 * set ordered by priority, then by insertion, and shouldStop walks them in that order, ANDing
 * their answers. At most one conditional filter is kept, because adding a new one first removes
 * whichever is present. Callers read the filters back only as an unmodifiable snapshot.
 */
package com.belbelio.debug.core.interfaces.breakpoints;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is used to collect and combined a set of IBreakpointStopFilter's
 */
public class AggregateBreakpointStopFilter
{

	private static class PrioritisedSet implements Iterable<IBreakpointStopFilter>
	{
		static class PriorityOrder implements Comparator<PriorityKey>, Serializable
		{
			@Override
			public int compare(PriorityKey key1, PriorityKey key2)// NOSONAR
			{
				// Lower priority values sort first, and equal priorities fall back to insertion
				// order; for example, priorities 2, 1, 1 inserted as 0, 1, 2 iterate as (1,1),
				// (1,2), (2,0).
				int result = key1.priority.getPriority() - key2.priority.getPriority();
				if (result == 0) {
					result = key1.insertion - key2.insertion;
				}
				return result;
			}
		}

		private final TreeMap<PriorityKey, IBreakpointStopFilter> filters = new TreeMap<>(new PriorityOrder());
		private int insertions = 0;

		public void add(IBreakpointStopFilter filter, IStopFilterPriority priority)
		{
			// A filter already present, judged by equals, is ignored and keeps its old priority;
			// each insertion number is unique, so keys never collide.
			if (!filters.containsValue(filter)) {
				filters.put(new PriorityKey(priority, this.insertions++), filter);
			}
		}

		public void remove(IBreakpointStopFilter filter)
		{
			Iterator<IBreakpointStopFilter> i = iterator();

			while (i.hasNext()) {
				if (i.next().equals(filter)) {
					// Removing through the values iterator drops the whole map entry, and only the
					// first match is removed.
					i.remove();
					break;
				}
			}
		}

		public Set<IBreakpointStopFilter> asUnmodifiableSet()
		{
			Set<IBreakpointStopFilter> set = new LinkedHashSet<>();
			for (Iterator<IBreakpointStopFilter> i = iterator(); i.hasNext();) {
				set.add(i.next());
			}
			return Collections.unmodifiableSet(set);
		}

		@Override
		public Iterator<IBreakpointStopFilter> iterator()// NOSONAR
		{
			return this.filters.values().iterator();
		}

		static class PriorityKey
		{
			final IStopFilterPriority priority;
			final int insertion;

			public PriorityKey(IStopFilterPriority priority, int insertion)
			{
				this.priority = priority;
				this.insertion = insertion;
			}
		}
	}

	private final PrioritisedSet filters = new PrioritisedSet();

	public boolean shouldStop(IConnection connection, IExecutionContext execContext, IBreakpoint bp) throws DebugException
	{
		boolean shouldStop = true;

		for (IBreakpointStopFilter filter : this.filters) {
			// Once the result is false, only filters with side effects still run, so their effects
			// still happen, but nothing can turn the result back to true; with no filters the
			// result is true.
			if (filter.hasSideEffects() || shouldStop) {
				final boolean res = filter.shouldStop(connection, execContext, bp);
				shouldStop &= res;
			}
		}

		return shouldStop;
	}

	/**
	 * Add BreakpointStopFilter to be used for this breakpoint with the given priority. This is used
	 * to combine the breakpoint stop filter set via IBreakpointStopFilter.BREAKPOINT_STOP_FILTER
	 * so that it behaves correctly with the breakpoint stop filter set by the user.
	 * 
	 * @param filter Breakpoint stop filter to add
	 * @param priority Priority of the filter
	 */
	public void add(IBreakpointStopFilter filter, IStopFilterPriority priority)
	{
		if (filter instanceof IConditionalBreakpointStopFilter) {
			IConditionalBreakpointStopFilter previous = getCondition();
			if (previous != null) {
				remove(previous);
			}
		}
		this.filters.add(filter, priority);
	}

	public void remove(IBreakpointStopFilter filter)
	{
		this.filters.remove(filter);
	}

	public IConditionalBreakpointStopFilter getCondition()
	{
		for (Iterator<IBreakpointStopFilter> i = this.filters.iterator(); i.hasNext();) {
			IBreakpointStopFilter filter = i.next();
			// Returns the first conditional filter in priority order, or null if there is none.
			if (filter instanceof IConditionalBreakpointStopFilter) {
				return (IConditionalBreakpointStopFilter) filter;
			}
		}
		return null;
	}

	public Set<IBreakpointStopFilter> getFilters()
	{
		return this.filters.asUnmodifiableSet();
	}
}
