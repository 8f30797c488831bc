package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.connection.runcontrol.IExecutionStateController;
import com.belbelio.debug.core.engine.registers.RegisterSetStateController;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;

/**
 * This extends IConnection with engine-internal access to the target abstraction, the target
 * connection, the operating system abstraction and the per-connection state controllers. The
 * target and operating system accessors throw DebugException when the resource is not currently
 * available, so callers need not test for null. checkConnected, checkedStopped and
 * checkOperationCancelled act as guards: they return normally on success and report failure only
 * by throwing. internalDeleteBreakpoint works on a physical execution context rather than a
 * logical one. Execution context numbering is assigned one context at a time and can be reset as a
 * whole, after which numbers are assigned afresh.
 */
public interface IConnectionPrivateImplementation extends IConnection
{
    /**
     * Test whether this connection is connected or not.
     *
     * @throws DebugException if the connection is not connected.
     */
    public void checkConnected() throws DebugException;

    /**
     * Obtain the underlying target abstraction layer for the connection, provided the connection is currently available.
     *
     * @return the underlying target abstraction layer object
     * @throws DebugException if the target abstraction layer cannot be obtained.
     */
    public ITargetAbstraction getTargetAbstraction() throws DebugException;

    /**
     * Obtain the underlying target connection for the abstraction layer for the underlying connection,
     * provided the connection is currently available.
     *
     * @return the underlying target connection
     * @throws DebugException if the target connection cannot be obtained.
     */
    public ITargetConnection getTargetConnection() throws DebugException;

    /**
     * Obtain the operating system abstraction object for this connection, provided the
     * operating system is currently available.
     *
     * @return the IOperatingSystemAbstraction object
     * @throws DebugException if the operating system abstraction cannot be obtained.
     */
    public IOperatingSystemAbstraction getOperatingSystemAbstraction()
        throws DebugException;

    /**
     * Get the IExecutionStateController object
     * @return the IExecutionStateController object
     */
    public IExecutionStateController getExecutionStateController();

    /**
     * Get the ConnectionStateController object
     * @return the ConnectionStateController object
     */
    public ConnectionStateController getConnectionStateController();

    /**
     * Get the RegisterSetStateController object
     * @return the RegisterSetStateController object
     */
    public RegisterSetStateController getRegisterSetStateController();

    /**
     * Delete a breakpoint for the given physical execution context.
     *
     * @param breakpoint The IBreakpoint object to delete.
     * @param context The physical execution context.
     * @throws DebugException General debug exception.
     * @throws BreakpointException Breakpoint specific exception.
     */
    public void internalDeleteBreakpoint(IBreakpoint breakpoint, IExecutionContext context)
        throws DebugException, BreakpointException;

    /**
     * Perform a stopped check for the given execution context.
     *
     * @param executionContext The IExecutionContext object for which a stopped check should be performed.
     * @exception DebugException Check failed, executionContext is not stopped.
     */
    public void checkedStopped(IExecutionContext executionContext) throws DebugException;

    /**
     * Checks if the current operation has been cancelled.
     *
     * @throws OperationCancelledException if the operation was cancelled.
     */
    public void checkOperationCancelled() throws OperationCancelledException, DebugException;

    /**
     * Assign an execution context number.
     *
     * @param execContext the execution context to number
     */
    public void assignExecutionContextNumber(IExecutionContext execContext);

    /**
     * Reset the execution context numbering.
     */
    public void resetExecutionContextNumbering();
}
