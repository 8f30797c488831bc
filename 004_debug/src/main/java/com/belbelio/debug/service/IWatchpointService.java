package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.breakpoints.Watchpoint;
import com.belbelio.debug.service.breakpoints.WatchpointProperties;
import com.belbelio.debug.service.breakpoints.WatchpointType;
import com.belbelio.debug.service.variables.IValue;

import java.util.List;

/**
 * The DS debug service watchpoint service,
 * <br> which provide methods for watchpoints.
 */
public interface IWatchpointService extends IDebugServiceProvider{

    /**
     * Add a watch point at the specified address.
     *
     * @param address the watch point address
     * @param type    the type of watch point
     * @return the newly added watch point.
     * @throws DebugException
     */
    Watchpoint addWatchpoint(IAddress address, WatchpointType type, boolean length) throws DebugException;

    /**
     * Add a watch point for the supplied variable name.
     *
     * @param value   the variable value
     * @param type    the type of watch point
     * @return the newly added watch point.
     * @throws DebugException
     */
    Watchpoint addWatchpoint(IValue value, WatchpointType type, boolean length) throws DebugException;

    /**
     * Add a watch point for the supplied expression.
     *
     * @param expr    String representation of the variable
     * @param type    the type of watch point
     * @return the newly added watch point.
     * @throws DebugException
     */
    Watchpoint addWatchpoint(String expr, WatchpointType type, boolean length) throws DebugException;

    /**
     * Add a watch point at the supplied address (remove if it already exists).
     *
     * @param address the watch point address
     * @param type    the type of watch point
     * @return        the added watch point or null if there was a watch point removed
     * @throws DebugException
     */
    Watchpoint toggleWatchpoint(IAddress address, WatchpointType type) throws DebugException;

    /**
     * Add a watch point for the supplied variable name (remove if it already exists).
     *
     * @param value   the variable value
     * @param type    the type of watch point
     * @return        the added watch point or null if there was a watch point removed
     * @throws DebugException
     */
    Watchpoint toggleWatchpoint(IValue value, WatchpointType type) throws DebugException;

    /**
     * Add a watch point for the supplied expression (remove if it already exists).
     *
     * @param expr    String representation of the variable
     * @param type    the type of watch point
     * @return        the added watch point or null if there was a watch point removed
     * @throws DebugException
     */
    Watchpoint toggleWatchpoint(String expr, WatchpointType type) throws DebugException;

    /**
     * Get the list of watch points.
     *
     * @return  the watch point list
     * @throws DebugException
     */
    List<Watchpoint> listWatchpoints() throws DebugException;

    /**
     * Remove the given watch point from the watch point list.
     *
     * @param wp  the watch point to remove
     * @throws DebugException
     */
    void removeWatchpoint(Watchpoint wp) throws DebugException;

    /**
     * Enable the given watch point.
     *
     * @param wp  the watch point to enable
     * @throws DebugException
     */
    void enableWatchpoint(Watchpoint wp) throws DebugException;

    /**
     * Disable the given watch point.
     *
     * @param wp  the watch point to disable
     * @throws DebugException
     */
    void disableWatchpoint(Watchpoint wp) throws DebugException;

    /**
     * Enable the watchpoint to stop only if targeting the given vmid.
     *
     * @param wp          the watch point to modify
     * @param vmid        the vmid for the watch point to stop on
     * @throws DebugException
     */
    void setStopOnVMID(Watchpoint wp, Integer vmid) throws DebugException;

    /**
     * Set the watch point properties.
     *
     * @param wp            the watch point to modify
     * @param properties    the new properties
     * @throws DebugException
     */
    void setWatchpointProperties(Watchpoint wp, WatchpointProperties properties) throws DebugException;
}
