package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The connection object's monitor guards the state and the listener list, and waiters block on it.
 */
public class ConnectionStateController
{
    private final List<DiscreteConnectionStateListener> discreteConnectionStateListeners =
            new ArrayList<DiscreteConnectionStateListener>();
    private final IConnectionPrivateImplementation connection;
    private ConnectionState connectionState;

    public ConnectionStateController(IConnectionPrivateImplementation connection)
    {
        this.connection = connection;
        this.connectionState = ConnectionState.DISCONNECTED;
    }

    public ConnectionState getConnectionState() {
        synchronized (connection) {
            return connectionState;
        }
    }

    public void setConnectionState(ConnectionState newState)
    {
        synchronized (connection)
        {
            this.connectionState = newState;

            // Listeners record each state while the monitor is held, then waiters are woken, so
            // every active waiter sees every change in order.
            for (DiscreteConnectionStateListener listener : discreteConnectionStateListeners)
                listener.stateChanged(newState);

            connection.notifyAll();
        }
    }

    /**
     * Blocks until the connection state has changed away from the given
     * state, completing any outstanding events first.
     */
    public void waitForStateToChangeFrom(ConnectionState inValidState) throws DebugException
    {
        synchronized (connection)
        {
            checkOperationCancelled();

            // ensure any done in the event engine thread are completed
            connection.getEventManager().join();

            // The listener will hold onto all of the new states until this
            // method asks for them. It is removed once this method is done
            // with them.
            DiscreteConnectionStateListener listener = new DiscreteConnectionStateListener();
            // Registered before the first check, so no later change can be missed between wakeups.
            addDiscreteConnectionStateListener(listener);

            try
            {
                // With nothing recorded, the current state is read, so this returns at once if the
                // state already differs. For example, a change to DISCONNECTED and back to
                // CONNECTED between wakeups still ends a wait to leave CONNECTED.
                while (listener.getConnectionState() == inValidState)
                {
                    if (!listener.queue.isEmpty())
                        continue;

                    try
                    {
                        // wait() releases the monitor so that setConnectionState can run from
                        // another thread.
                        connection.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        throw new OperationCancelledException(ie);
                    }

                    // Cancellation is rechecked after every wakeup.
                    checkOperationCancelled();

                    // ensure any done in the event engine thread are completed
                    connection.getEventManager().join();
                }
            }
            finally
            {
                // Removed even on cancellation or failure, so it stops recording states.
                removeDiscreteConnectionStateListener(listener);
            }
        }
    }

    /**
     * Blocks until the connection state has changed to the given state,
     * completing any outstanding events first.
     */
    public void waitForStateToChangeTo(final ConnectionState validState) throws DebugException
    {
        // Wraps the state in a one-element list, so the wait ends only at exactly this state.
        waitForStateToChangeTo(Arrays.asList(validState));
    }

    /**
     * Blocks until the connection state has changed to one of the given
     * states, completing any outstanding events first.
     */
    private void waitForStateToChangeTo(final List<ConnectionState> connectionStates)
            throws DebugException
    {
        synchronized (connection)
        {
            checkOperationCancelled();

            // ensure any done in the event engine thread are completed
            connection.getEventManager().join();

            // The listener will hold onto all of the new states until this
            // method asks for them. It is removed once this method is done
            // with them.
            final DiscreteConnectionStateListener listener = new DiscreteConnectionStateListener();
            addDiscreteConnectionStateListener(listener);

            try
            {
                // Recorded states are checked in arrival order, then the current state.
                while (!connectionStates.contains(listener.getConnectionState()))
                {
                    if (!listener.queue.isEmpty())
                        continue;

                    try
                    {
                        connection.wait();
                    }
                    catch (InterruptedException ie)
                    {
                        throw new OperationCancelledException(ie);
                    }

                    checkOperationCancelled();

                    // ensure any done in the event engine thread are completed
                    connection.getEventManager().join();
                }
            }
            finally
            {
                removeDiscreteConnectionStateListener(listener);
            }
        }
    }

    /**
     * Records every connection state reported after it was added, so that
     * they can be read back in the order they happened. When no recorded
     * state is left, the current connection state is reported.
     * <p>
     * The listener needs to be removed once it has done being used.
     */
    private class DiscreteConnectionStateListener
    {
        /**
         * States in arrival order; an empty queue means the reader has seen every change.
         */
        private final Queue<ConnectionState> queue = new LinkedList<ConnectionState>();

        public ConnectionState getConnectionState()
        {
            synchronized (connection)
            {
                if (queue.isEmpty())
                {
                    // just report the current connection state
                    return connectionState;
                }

                return queue.poll();
            }
        }

        public void stateChanged(ConnectionState newState)
        {
            synchronized (connection)
            {
                // save the state
                queue.add(newState);
            }
        }
    }

    /**
     * Not synchronized itself; both waiting methods call it while holding the connection monitor.
     */
    private void addDiscreteConnectionStateListener(DiscreteConnectionStateListener listener) {
        discreteConnectionStateListeners.add(listener);
    }

    private void removeDiscreteConnectionStateListener(DiscreteConnectionStateListener listener) {
        discreteConnectionStateListeners.remove(listener);
    }

    /**
     * Throws an {@link OperationCancelledException} if the current operation has been cancelled.
     */
    public void checkOperationCancelled() throws OperationCancelledException, FeatureNotSupportedException
    {
        if (connection.getEventManager().isCancelled())
            throw new OperationCancelledException();
    }
}
