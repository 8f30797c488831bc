package com.belbelio.debug.trace.events;

import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;
import com.belbelio.debug.trace.events.bytes.LocatedByte;
import com.belbelio.debug.trace.events.bytes.SourceStreamIterator;
import com.belbelio.debug.trace.events.itm.ITMSyncFinder;
import com.belbelio.debug.trace.events.itm.WorkCounter;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Bidirectional iterator over decoded products. It keeps a window of cached products tagged with
 * input positions. Forward moves pull from m_leading; backward moves rebuild the window from an
 * earlier point in the input.
 */
public class ProductIterator<Product> implements Comparable<ProductIterator<Product>> {
    public ProductIterator(Function<Consumer<Product>, Pipe<LocatedByte>> pipeFactory, SourceStreamIterator iter,
            int maxBuf)
            throws DTSLException, TraceDecodeBufferException {
        // we need to cache at least one product always, hence max>0
        assert maxBuf > 0;
        m_pipe_factory = pipeFactory;
        m_max_buf = maxBuf;
        resetBuffer(iter);
    }

    private void add(Product product) {
        // Products gain the position read before the advance that produced them, so several can
        // share one position.
        m_buf.add(new CacheRecord<>(product, m_next_pos));
    }

    // ................................................................................................................
    // Set the 'current' iterator to the end of a new empty list.
    private void resetBuffer(SourceStreamIterator iter) throws DTSLException, TraceDecodeBufferException {
        m_buf = new LinkedList<CacheRecord<Product>>();
        m_leading = new AttachedPipe(iter.copy(), m_pipe_factory.apply(this::add));
        m_current = m_buf.listIterator();
        m_has_discarded = false;
        m_next_pos = iter.approxBufferPosition();
    }

    // ................................................................................................................
    public boolean hasNext() throws DTSLException, TraceDecodeBufferException {
        // Caching the result reduces the frequency of produce/consume intervals during 'next' page formation.
        if (m_has_next_cache != null) {
            return m_has_next_cache;
        }
        try {
            cacheNext();
            // cacheNext has already stored the product, so the following next() finds it without
            // decoding again.
            m_has_next_cache = true;
            return true;
        } catch (NoSuchElementException e) {
            m_has_next_cache = false;
            return false;
        }
    }

    // ................................................................................................................
    // Finding a previous synchronization point may take a long time, so the result is cached.
    public boolean hasPrevious(IUpdatableProgressMonitor subMonitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        try {
            if (m_has_previous_cache != null) {
                return m_has_previous_cache;
            }

            cachePrevious(subMonitor);
            m_has_previous_cache = true;
        } catch (NoSuchElementException e) {
            m_has_previous_cache = false;
            return false;
        } finally {
            // Runs even on a cached answer or an exception, so the monitor always completes.
            subMonitor.done();
        }

        return true;
    }

    // ................................................................................................................
    public Product next() throws DTSLException, TraceDecodeBufferException {
        // Both caches are stale once the position moves; afterwards only the side just passed is
        // set again.
        m_has_next_cache = null;
        m_has_previous_cache = null;

        cacheNext();

        // it's now sensible to assume there is a previous
        m_has_previous_cache = true;

        return m_current.next().product;
    }

    // ................................................................................................................
    public Product previous(IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        m_has_next_cache = null;
        m_has_previous_cache = null;

        // N.B. may take time.
        cachePrevious(monitor);

        monitor.done();

        // it's now sensible to assume there is a next
        m_has_next_cache = true;

        return m_current.previous().product;
    }

    // ================================================================================================================
    // private

    // ................................................................................................................
    // Advance the input until at least one product is added; returns the number added.
    private int eat() throws DTSLException, TraceDecodeBufferException {
        final int oldSize = m_buf.size();
        // One advance can yield no products or several. The loop ends on an exhausted input only
        // by an exception.
        while (m_buf.size() == oldSize) {
            m_leading.advance();
        }

        // This becomes the position of the products from the next eat.
        m_next_pos = m_leading.m_iter.approxBufferPosition();

        // recreate current: adding to the list invalidates the iterator
        m_current = m_buf.listIterator(m_current.nextIndex());
        return m_buf.size() - oldSize;
    }

    // ................................................................................................................
    // Remove the oldest products sharing one position; returns the number removed (at least one).
    private int discardOldest() throws DTSLException, TraceDecodeBufferException {
        final int oldSize = m_buf.size();
        assert oldSize != 0;

        // Removing whole groups keeps every cached position boundary a full set of products.
        final long firstpos = m_buf.get(0).pos;
        final int currentIndex = m_current.nextIndex();
        do {
            m_buf.removeFirst();
        } while (m_buf.get(0).pos == firstpos);

        m_has_discarded = true;
        final int n = oldSize - m_buf.size();

        m_current = m_buf.listIterator(currentIndex - n);

        return n;
    }

    // ................................................................................................................
    // Consume next element. This implementation always consumes greedily from the input.
    private void cacheNext() throws DTSLException, TraceDecodeBufferException {

        if (!m_current.hasNext()) {
            final int extra = eat();
            assert extra > 0;
            // Example: m_max_buf 100 and an eat adding 3 to 100 records trims oldest groups back
            // to 100. An eat adding 150 keeps all 150 so the new products survive.
            while (m_buf.size() > Math.max(extra, m_max_buf)) {
                discardOldest();
            }
        }
        assert m_current.hasNext();
    }

    // ................................................................................................................
    // Continuously advance until we reach 'end' or exhaust.
    // The iid's don't need to match; the position has to.
    private static void runTo(AttachedPipe ap, SourceStreamIterator end, WorkCounter workCounter,
            IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        final long total = end.approxBufferPosition();
        // Stops once ap reaches end's position or the input runs out.
        while ((end.compareTo(ap.m_iter) > 0) && ap.m_iter.hasNext()) {
            workCounter.notifyWorkRemaining(monitor, total - ap.m_iter.approxBufferPosition());
            ap.advance();
        }
    }

    // ................................................................................................................
    private int countProductsBetween(final SourceStreamIterator lhs, final SourceStreamIterator rhs,
            final IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        final IUpdatableProgressMonitor subMonitor = monitor.newSubMonitor(100);

        // Progress is scaled to the byte distance being decoded.
        WorkCounter workCounter = new WorkCounter(rhs.approxBufferPosition() - lhs.approxBufferPosition(), 100);

        SourceStreamIterator lcopy = lhs.copy();
        final int[] n = new int[1];
        // The products are counted and then dropped.
        AttachedPipe ap = new AttachedPipe(lcopy, m_pipe_factory.apply(new Consumer<Product>() {
            @Override
            public void accept(Product t) {
                n[0]++;
            }
        }));
        runTo(ap, rhs, workCounter, subMonitor);

        subMonitor.done();
        monitor.done();

        return n[0];
    }

    // ................................................................................................................
    private static long bufferDistanceBetween(final SourceStreamIterator lhs, final SourceStreamIterator rhs) {
        return rhs.approxBufferPosition() - lhs.approxBufferPosition();
    }

    // ................................................................................................................
    private static void backupBufferDistance(final SourceStreamIterator it, long distance)
            throws DTSLException, TraceDecodeBufferException {
        // Clamped so the seek never goes before the input start.
        final long destination = Math.max(0, it.approxBufferPosition() - distance);
        it.seek(destination);
    }

    // ................................................................................................................
    // Move 'it' backwards, doubling the distance each time, until at least 'count' products lie between it and its
    // starting point or the start of the input is reached; returns the number of products found.
    private int tryToCreatePrecedingProducts(final SourceStreamIterator it, final int count,
            IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        final IUpdatableProgressMonitor subMonitor = monitor.newSubMonitor(100);
        final SourceStreamIterator end = it.copy();

        long previousCompleted = 0;

        int n;
        while (true) {
            final long monitorDone = subMonitor.completed() - previousCompleted;
            subMonitor.increment(Math.max(100 - monitorDone, 0));
            previousCompleted += monitorDone;

            // Realigns to a sync point before counting.
            ITMSyncFinder.findBackward(it, subMonitor.newSubMonitor(5));
            n = countProductsBetween(it, end, subMonitor.newSubMonitor(5));
            if (n >= count) {
                break;
            }
            // At the input start, the search stops with fewer than count products.
            if (!it.hasPrevious()) {
                break;
            }
            // Backing up by the current span doubles it each round, for example 1000, then 2000,
            // then 4000 bytes.
            final long d = bufferDistanceBetween(it, end);
            backupBufferDistance(it, d);
        }

        subMonitor.done();
        return n;
    }

    // ................................................................................................................
    // Run until the pipe produces something.
    private int runUntilProducesSomething(final SourceStreamIterator it)
            throws DTSLException, TraceDecodeBufferException {
        final int n[] = new int[1]; // lambda everything final :-(
        final AttachedPipe ap = new AttachedPipe(it, m_pipe_factory.apply(x -> n[0]++));
        while (n[0] == 0) {
            ap.advance();
        }
        return n[0];
    }

    // ................................................................................................................
    // Returns 0 if the input is exhausted before anything is produced.
    private int advanceUntilProduces(final SourceStreamIterator it)
            throws DTSLException, TraceDecodeBufferException {
        try {
            return runUntilProducesSomething(it);
        } catch (final NoSuchElementException e) {
            return 0;
        }
    }

    // ................................................................................................................
    // Consume previous elements: rebuild the buffer from an earlier point in the input so that it holds products
    // preceding the current one.
    private void cachePrevious(IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        if (!m_current.hasPrevious()) {
            final SourceStreamIterator it = m_leading.m_iter.copy();
            // Rebuild from the oldest cached product; an empty buffer starts from the leading
            // position.
            if (!m_buf.isEmpty()) {
                it.seek(m_buf.get(0).pos);
            }
            // Without discards, the products at the oldest position are stepped over here and
            // counted again below as overlap.
            final int overlap = m_has_discarded ? 0 : advanceUntilProduces(it);

            // produce the goods (synchronously)
            final int n = tryToCreatePrecedingProducts(it, 2 + overlap, monitor);
            // No product precedes the cached ones.
            if (n < (overlap + 1)) {
                throw new NoSuchElementException();
            }

            // Example: n 5 with overlap 1 means 4 products precede the old oldest one, and next()
            // is called 4 times.
            final int Extra = n - overlap;

            // Raised so cacheNext does not discard the preceding products while stepping forward
            // over them.
            m_max_buf = Math.max(Extra, m_max_buf);

            resetBuffer(it);
            for (int j = 0; j < Extra; j++) {
                next();
            }
        }

        assert m_current.hasPrevious();
    }

    // ................................................................................................................
    public long approxBufferPosition() {
        if (m_current.hasNext()) {
            return m_buf.get(m_current.nextIndex()).pos;
        } else {
            // With nothing cached ahead, the leading input's position stands in.
            return m_leading.m_iter.approxBufferPosition();
        }
    }

    private final Function<Consumer<Product>, Pipe<LocatedByte>> m_pipe_factory;

    // ================================================================================================================
    // class

    private static class CacheRecord<Product> {
        public CacheRecord(Product product, long pos) {
            this.product = product;
            this.pos = pos;
        }

        public final Product product;

        public final long pos;
    }

    // ================================================================================================================
    // a list with an iterator into it
    private int m_max_buf;

    private LinkedList<CacheRecord<Product>> m_buf;

    // true once the oldest products have been discarded from the buffer since the last reset.
    private boolean m_has_discarded;

    private ListIterator<CacheRecord<Product>> m_current;

    // The pipe feeding products from the input into the buffer.
    private AttachedPipe m_leading;

    /**
     * The position given to the products added by the next eat.
     */
    private long m_next_pos;

    // ................................................................................................................
    // Caching the result of hasX reduces the frequency of produce/consume intervals during 'page' formation.
    // The caches should be cleared whenever you do something interesting.

    private Boolean m_has_next_cache;

    private Boolean m_has_previous_cache;

    @Override
    public int compareTo(ProductIterator<Product> o) {
        // Ordered by approximate position only, so iterators on different products at one position
        // compare equal.
        return Long.valueOf(approxBufferPosition()).compareTo(Long.valueOf(o.approxBufferPosition()));
    }
}
