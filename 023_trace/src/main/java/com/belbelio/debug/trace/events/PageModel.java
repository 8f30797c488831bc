package com.belbelio.debug.trace.events;

import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.progress.NullProgressMonitor;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.events.trace.TraceDecodeBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * A paging model for an {@link ProductIterator}.
 * <p>
 * Next/previous page commands navigate from the current page to the products immediately after/before it.
 *
 * @param <Product>
 */
public class PageModel<Product> {

    /**
     * Initialize a new instance of the {@link PageModel} class.
     *
     * @param piter the iterator to page over.
     * @param monitor a progress monitor.
     * 
     * @throws DTSLException
     * @throws TraceDecodeBufferException
     * @throws OperationCancelledException
     */
    public PageModel(ProductIterator<Product> piter, IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        m_piter = piter;
        // Computed once here; nextPage recomputes it for each new page.
        m_at_start = !piter.hasPrevious(monitor);
    }

    /**
     * Is the current page at the start of the trace?
     */
    public boolean atStart() throws DTSLException, TraceDecodeBufferException {
        return m_at_start;
    }

    /**
     * Are you at the end of the trace?
     *
     * @return {@code true} if there is no next
     */
    public boolean atEnd() throws DTSLException, TraceDecodeBufferException {
        return !m_piter.hasNext();
    }

    /**
     * Navigate to the next page.
     * <p>
     * Whilst there is a next, navigate and fetch.
     *
     * @param pageSize the maximum number of products to fetch
     * @param monitor
     * @return the list of products fetched
     * 
     * @throws DTSLException
     * @throws TraceDecodeBufferException
     * @throws OperationCancelledException
     */
    public List<Product> nextPage(int pageSize, IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        // Read before fetching, so it describes where the new page begins.
        m_at_start = !m_piter.hasPrevious(monitor);

        // The positions read before and after the fetch bound the page.
        m_start_approx_buffer_pos = m_piter.approxBufferPosition();

        List<Product> result = new ArrayList<>();

        // A pageSize of zero or less gives an empty page but still records both positions.
        while ((pageSize-- > 0) && m_piter.hasNext()) {
            result.add(m_piter.next());
        }

        m_num_on_current_page = result.size();
        m_end_approx_buffer_pos = m_piter.approxBufferPosition();

        return result;
    }

    // Steps the iterator back by up to pageSize products; returns how many steps were taken.
    private int backUp(int pageSize, IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        final IUpdatableProgressMonitor subMonitor = monitor.newSubMonitor(100);

        long previousCompleted = 0;

        int i = 0; // the scope of this needs to live out if the loop terminates normally
        for (i = 0; i < pageSize; i++) {
            final long monitorDone = subMonitor.completed() - previousCompleted;
            // Each step tops the sub monitor up to 100 units, less what the nested hasPrevious
            // monitor already reported.
            subMonitor.increment(Math.max(100 - monitorDone, 0));
            previousCompleted += monitorDone;

            final boolean hasPrev = m_piter.hasPrevious(subMonitor.newSubMonitor(33));

            if (!hasPrev) {
                break;
            }

            // hasPrevious has already rebuilt the buffer if that was needed, so no further
            // progress is reported.
            m_piter.previous(new NullProgressMonitor());
        }

        subMonitor.done();
        monitor.done();

        // Less than pageSize when the start of the trace was reached.
        return (i);
    }

    /**
     * Navigate to the previous page.
     * <p>
     * Back up over the current page and the wanted number of products, then fetch forward.
     *
     * @param numWanted the number of products to fetch
     * @param monitor
     * @return the list of products fetched
     * 
     * @throws DTSLException
     * @throws TraceDecodeBufferException
     * @throws OperationCancelledException
     */
    public List<Product> previousPage(int numWanted, IUpdatableProgressMonitor monitor)
            throws DTSLException, TraceDecodeBufferException, OperationCancelledException {
        // Example: a 20-product page and 20 wanted backs up 40 steps. If only 30 steps were
        // possible, the 10 products before the current page are shown.
        int amountToBackUp = m_num_on_current_page + numWanted;

        int numAvailable = backUp(amountToBackUp, monitor);

        int numToShow = Math.max(numAvailable - m_num_on_current_page, 0);

        // nextPage replaces the current-page fields with the new page.
        return nextPage(numToShow, new NullProgressMonitor());
    }

    /**
     * Get the actual size of the current page.
     *
     * @return the size
     */
    public int currentPageSize() {
        return m_num_on_current_page;
    }

    /**
     * Get the buffer position of the current page start.
     *
     * @return the buffer position
     */
    public long getCurrentPageStart() {
        return m_start_approx_buffer_pos;
    }

    /**
     * Get the buffer position of the current page end.
     *
     * @return the buffer position.
     */
    public long getCurrentPageEnd() {
        return m_end_approx_buffer_pos;
    }

    // current page
    private long m_start_approx_buffer_pos;
    private long m_end_approx_buffer_pos;
    private int m_num_on_current_page;

    private ProductIterator<Product> m_piter;

    // true -> you can't navigate further back.
    private boolean m_at_start;
}
