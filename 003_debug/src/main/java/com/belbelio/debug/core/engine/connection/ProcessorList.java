package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IFilterPriority;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of processors registered for event classes, kept sorted by priority.
 *
 * @param <T> the processor type
 */
public class ProcessorList<T> {
	/**
	 * A processor registered for an event class at a priority.
	 *
	 * @param <T> the processor type
	 */
	static class ProcessorEntry<T> implements Comparable<ProcessorEntry<T>> {
		
		/** The processor. */
		private final T t;

		/** the class of the event being processed by this object. */
		final Class<? extends IEvent> eventClass;

		/** the priority level at which the event will be processed. */
		private final IFilterPriority priority;

		/**
		 * Instantiates a new processor entry.
		 *
		 * @param eventClass the event class
		 * @param t the processor
		 * @param priority the priority
		 */
		public ProcessorEntry(Class<? extends IEvent> eventClass, T t,
				IFilterPriority priority) {
			// A null event class is rejected because getNext calls isInstance on it for every
			// dispatched event.
			this.t = t;
			this.eventClass = eventClass;
			if (eventClass == null) {
				throw new NullPointerException();
			}
			this.priority = priority;
		}

		/**
		 * Gets the processor.
		 *
		 * @return the processor
		 */
		public T getT() {
			return t;
		}

		/**
		 * Gets the event class.
		 *
		 * @return the event class
		 */
		public Class<? extends IEvent> getEventClass() {
			return eventClass;
		}

		/**
		 * Gets the priority.
		 *
		 * @return the priority
		 */
		public IFilterPriority getPriority() {
			return priority;
		}

		@Override
		public int compareTo(ProcessorEntry<T> o) {
			// Entries sort in ascending numeric priority, so lower numbers are dispatched first,
			// and entries with equal priority compare as 0.
			return Integer.valueOf(priority.getPriority()).compareTo(
					Integer.valueOf(o.getPriority().getPriority()));
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof ProcessorEntry) {
                ProcessorEntry<T> p = (ProcessorEntry<T>) o;
				if (this.compareTo(p) == 0) {
					return true;
				}
			}
			return false;
		}

		@Override
		public int hashCode() {
			return ( priority.hashCode() ^ (t.hashCode() << 7) & (eventClass.hashCode() << 7) );
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			b.append("( ");
			b.append(eventClass.getSimpleName()).append(" ")
					.append(t.getClass().getSimpleName());
			b.append(" Priority :").append(priority.getPriority());
			b.append(") ");
			return b.toString();
		}
	}

	/** CopyOnWriteArrayList does not iterate over changes. */
	final List<ProcessorEntry<T>> processors1 = new CopyOnWriteArrayList<ProcessorEntry<T>>();

	public Iterable<T> forEvent(final IEvent event) {
		// Each iterator() call makes a new ProcessorIterator. It works on the copy-on-write list's
		// snapshot, so entries added or removed during a dispatch are not seen by that dispatch.
		return new Iterable<T>() {
			@Override
			public Iterator<T> iterator() {
				return new ProcessorIterator<T>(processors1, event);
			}
		};
	}

	/**
	 * Removes the processor registered for the given event class.
	 *
	 * @param eventClass the event class
	 * @param t the processor
	 */
	public void remove(Class<? extends IEvent> eventClass, T t) {
		for (int i = 0; i < processors1.size(); i++) {
		    ProcessorEntry<T> candidateProcessor = processors1.get(i);
			// Both the event class and the processor must match, so the same processor registered
			// for another event class stays.
			if (eventClass.equals(candidateProcessor.eventClass)
					&& t.equals(candidateProcessor.getT())) {
				processors1.remove(i--);
			}
		}
	}

	/**
	 * Adds a processor for the given event class at the given priority.
	 *
	 * @param eventClass the event class
	 * @param t the processor
	 * @param priority the priority
	 */
	public void add(Class<? extends IEvent> eventClass, T t,
			IFilterPriority priority) {
	    // The copy is taken before insertion so that it can be used to compute the expected
	    // position.
	    List<ProcessorEntry<T>> listCopy = new ArrayList<>(processors1);
		ProcessorEntry<T> entry = new ProcessorEntry<T>(eventClass, t, priority);

		// get the insertion point from the existing list
		int i = Collections.binarySearch(processors1, entry);

		// generate the expected result offline so we can validate that
		// insertion of the entry worked as expected
		listCopy.add(entry);
		// Collections.sort is stable, so the new entry lands after the existing entries of equal
		// priority, matching the insertion loop below.
		Collections.sort(listCopy);
		int expected = findEntry(listCopy, entry);

		if (i < 0) {
			// A negative binarySearch result encodes the insertion point as -(point) - 1; for
			// example, -3 gives index 2.
			i = -(i + 1);
		}
		else {
		    // running in order of add
			for (; i < processors1.size()
			    &&  (processors1.get(i).getPriority().getPriority()==entry.getPriority().getPriority());
					i++);
		}

		// When binarySearch finds an equal priority, it may hit any entry in that run. The loop
		// above walks to the end of the run, so entries of equal priority keep the order in which
		// they were added.
		processors1.add(i, entry);
		int actual = findEntry(processors1, entry);

		// A mismatch means the live list was not in sorted order before the insertion.
		if (expected!=actual) {
		    throw new RuntimeException("List out of order");
		}
	}

	private int findEntry(List<ProcessorEntry<T>> list, ProcessorEntry<T> entry) {
		int found = -1;
		for (int j = 0; j < list.size(); j++) {
			// Identity is compared because ProcessorEntry.equals matches any entry with the same
			// priority.
			if (System.identityHashCode(list.get(j))==System.identityHashCode(entry)) {
				found = j;
				break;
			}
		}
		return found;
	}

	public void clear() {
		processors1.clear();
	}

	@Override
	public String toString() {
		return processors1.toString();
	}

	static class ProcessorIterator<T> implements Iterator<T> {
		/** The processors. */
		private List<ProcessorEntry<T>> processors;

		/** The event. */
		private IEvent event;

		/** The iterator. */
		private Iterator<ProcessorEntry<T>> iterator;

		/** The next. */
		private T next;

		/**
		 * Instantiates a new processor iterator.
		 *
		 * @param processors the processors
		 * @param event the event
		 */
		public ProcessorIterator(List<ProcessorEntry<T>> processors,
				IEvent event) {
			this.processors = processors;
			this.event = event;
			iterator = this.processors.iterator();
			// The next match is computed in advance so that hasNext is only a null check.
			next = getNext();
		}

		/**
		 * Gets the next processor whose event class matches the event.
		 *
		 * @return the next processor, or null if there is none
		 */
		private T getNext() {
			while (iterator.hasNext()) {
			    ProcessorEntry<T> entry = iterator.next();
				Class<? extends IEvent> c = entry.getEventClass();

				// isInstance also matches subclasses of the registered event class, so a processor
				// registered for a base event class receives every subtype.
				if (c.isInstance(event)) {
					return entry.getT();
				}
			}

			return null;
		}

		@Override
		public boolean hasNext() {
			if (next != null) {
				return true;
			}

			return false;
		}

		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			T result = next;
			next = getNext();

			return result;
		}

		@Override
		public void remove() {
			// Removal through dispatch is not supported; use ProcessorList.remove.
			throw new UnsupportedOperationException();
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			String separator = "";

			for (int i = 0; i < processors.size(); i++) {
			    ProcessorEntry<T> entry = processors.get(i);

				if (entry.getEventClass().isInstance(event)) {
					b.append(separator);
					// The entry whose processor is returned next is marked with "> ", found by
					// reference comparison.
					if (next == entry.getT()) {
						b.append("> ");
					}
					b.append(processors.get(i).toString());
					separator = Platform.LS;
				}
			}

			return b.toString();
		}
	}

}
