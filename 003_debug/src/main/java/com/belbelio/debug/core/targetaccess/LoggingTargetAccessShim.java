/*
 * Wraps another target connection and counts how often a debugger drives it: runs, steps, memory
 * reads and writes, and breakpoints set. Most methods forward straight to the child. The run,
 * step, memory-access and breakpoint-support getters instead return this shim, so callers that get
 * those controls from it go through the counting methods. Each counting method bumps a counter,
 * then fetches the same control from the child on every call. Stop, reset, reverse and register
 * controls come straight from the child and are not counted. The counters are plain ints with no
 * locking; the getters read them and resetLoggingCounts zeroes them.
 */
package com.belbelio.debug.core.targetaccess;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointOption;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointSupport;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.registers.IRegisterCacheControl;
import com.belbelio.debug.core.interfaces.registers.IRegisterProvider;
import com.belbelio.debug.core.interfaces.signals.IVectorSupport;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.connection.IConfig;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextSupport;
import com.belbelio.debug.core.interfaces.target.connection.IReset;
import com.belbelio.debug.core.interfaces.target.connection.IReverseRun;
import com.belbelio.debug.core.interfaces.target.connection.IReverseStep;
import com.belbelio.debug.core.interfaces.target.connection.IRun;
import com.belbelio.debug.core.interfaces.target.connection.IStep;
import com.belbelio.debug.core.interfaces.target.connection.IStop;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMessageListener;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Suppresses compiler warnings about using APIs marked for removal; it has no effect at run time.
 */
@SuppressWarnings("removal")
public class LoggingTargetAccessShim implements ITargetConnection, IStep, IRun, ITargetMemoryAccess, IBreakpointSupport {

    /**
     * The wrapped connection that receives every forwarded call; it is stored as given with no
     * null check, so a null child fails with a NullPointerException on first use.
     */
    protected ITargetConnection childTargetConnection;

    public LoggingTargetAccessShim(ITargetConnection childTargetConnection) {
        this.childTargetConnection = childTargetConnection;
    }

    /* connection pass throughs */

    @Override
    public void connect(ConnectionProperties properties, IConnection connectable) throws DebugException, TargetException {
        childTargetConnection.connect(properties, connectable);
    }

    @Override
    public void disconnect() throws DebugException, TargetException {
        childTargetConnection.disconnect();
    }

    @Override
    public String getID() {
        // Identity, name and architecture all come from the child, so by ID the shim cannot be
        // told apart from the connection it wraps.
        return childTargetConnection.getID();
    }

    @Override
    public String getName() throws DebugException {
        return childTargetConnection.getName();
    }

    @Override
    public IArchitecture getArchitecture() throws DebugException {
        return childTargetConnection.getArchitecture();
    }

    @Override
    public IRun getRunControl() throws FeatureNotSupportedException {
        // Returning this rather than the child's run control sends run calls through run() below,
        // where they are counted; the step, memory-access and breakpoint-support getters do the
        // same for their counters.
        return this;
    }

    @Override
    public IStop getStopControl() throws FeatureNotSupportedException {
        // Stop control is the child's own object, so stops issued through it bypass the shim and
        // are not counted.
        return childTargetConnection.getStopControl();
    }

    @Override
    public IStep getStepControl() throws FeatureNotSupportedException {
        return this;
    }

    @Override
    public IReverseRun getReverseRunControl() throws FeatureNotSupportedException {
        return childTargetConnection.getReverseRunControl();
    }

    @Override
    public IReverseStep getReverseStepControl() throws FeatureNotSupportedException {
        return childTargetConnection.getReverseStepControl();
    }

    @Override
    public IReset getResetControl() throws FeatureNotSupportedException {
        return childTargetConnection.getResetControl();
    }

    @Override
    public ITargetMemoryAccess getMemoryAccess() throws DebugException {
        // Memory I/O done through this handle reaches the counting read and write methods;
        // fillMemory is the one memory call passed on uncounted.
        return this;
    }

    @Override
    public IRegisterProvider getRegisterProvider() throws FeatureNotSupportedException {
        return childTargetConnection.getRegisterProvider();
    }

    @Override
    public IBreakpointSupport getBreakpointSupport() throws FeatureNotSupportedException {
        return this;
    }

    @Override
    public IExecutionContextSupport getExecutionContextSupport() throws FeatureNotSupportedException {
        return childTargetConnection.getExecutionContextSupport();
    }

    @Override
    public ICapabilitiesTree getCapabilities() throws DebugException {
        return childTargetConnection.getCapabilities();
    }

    @Override
    public void addTargetMessageListener(ITargetMessageListener listener) {
        childTargetConnection.addTargetMessageListener(listener);
    }

    @Override
    public void removeTargetMessageListener(ITargetMessageListener listener) {
        childTargetConnection.removeTargetMessageListener(listener);
    }

    @Override
    public boolean isConnected() {
        return childTargetConnection.isConnected();
    }

    @Override
    public IConfig getConfig() throws FeatureNotSupportedException {
        return childTargetConnection.getConfig();
    }

    @Override
    public void notifyOfSymbolResolution(Map<String, IAddress> result) {
        // Symbol resolution results go straight to the child; the shim keeps no symbol state of
        // its own.
        childTargetConnection.notifyOfSymbolResolution(result);
    }

    @Override
    public void getSymbols() {
        childTargetConnection.getSymbols();
    }

    @Override
    public IFlashProgrammer getFlashProgrammer(IFlashClient client) throws DebugException {
        return childTargetConnection.getFlashProgrammer(client);
    }

    /* logging portion*/

    private int runs = 0,
                steps = 0,
                reads = 0,
                writes= 0,
                bpsSet= 0,
                mostBpsSetConcurrently=0;

    /**
     * Number of run() calls since construction or since the last resetLoggingCounts.
     */
    public int getRuns(){
        return this.runs;
    }

    public int getSteps(){
        return this.steps;
    }

    public int getReads(){
        return this.reads;
    }

    public int getWrites(){
        return this.writes;
    }

    /**
     * Breakpoints set minus breakpoints cleared through this shim, not a running total of sets.
     */
    public int getBpsSet(){
        return this.bpsSet;
    }

    /**
     * Highest value bpsSet has reached, updated in set(); clear() never lowers it.
     */
    public int getMostBpsSetConcurrently() {
        return mostBpsSetConcurrently;
    }

    /**
     * Zeroes every counter, including the current breakpoint count, whether or not breakpoints
     * remain set in the child.
     */
    public void resetLoggingCounts(){
        this.runs = 0;
        this.steps = 0;
        this.reads = 0;
        this.writes = 0;
        this.bpsSet = 0;
        this.mostBpsSetConcurrently=0;
    }

    @Override
    public void run(IExecutionContext execContext) throws DebugException {
        // The count is bumped before delegating, so a run that throws DebugException is still
        // counted.
        this.runs++;
        // The child's run control is looked up on every call rather than cached, so the shim
        // follows whatever object the child returns at that moment.
        childTargetConnection.getRunControl().run(execContext);
    }

    @Override
    public void step(List<IExecutionContext> execContexts, int numberOfInstructions) throws DebugException {
        this.steps++;
        childTargetConnection.getStepControl().step(execContexts, numberOfInstructions);
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth,
            boolean useImageIfAvailable) throws DebugException {
        // Each call counts as one read whatever its size or access width; the shorter overload
        // below counts the same way.
        this.reads++;
        return childTargetConnection.getMemoryAccess().readMemory(execContext, address, size, accessWidth, useImageIfAvailable);
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException {
        this.reads++;
        return childTargetConnection.getMemoryAccess().readMemory(execContext, address, size);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify)
            throws DebugException, MemoryException {
        // One write per call regardless of data length; all three writeMemory overloads count
        // alike.
        this.writes++;
        childTargetConnection.getMemoryAccess().writeMemory(execContext, address, data, accessWidth, verify);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, boolean verify)
            throws DebugException, MemoryException {
        this.writes++;
        childTargetConnection.getMemoryAccess().writeMemory(execContext, address, data, verify);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth,
            boolean verify, IWriteMemoryListener mwl) throws DebugException {
        this.writes++;
        childTargetConnection.getMemoryAccess().writeMemory(execContext, address, data, accessWidth, verify, mwl);
    }

    @Override
    public void addCapabilities(IExecutionContext execContext, IBreakpoint breakPoint) throws DebugException {
        // Not counted; only set and clear change the breakpoint counters.
        childTargetConnection.getBreakpointSupport().addCapabilities(execContext, breakPoint);
    }

    @Override
    public void set(IBreakpoint breakPoint, IExecutionContext execContext) throws DebugException {
        // Tracks the breakpoints currently set and their high-water mark: set, set, clear, set
        // gives bpsSet 1, 2, 1, 2 and mostBpsSetConcurrently 2.
        this.bpsSet++;
        if(this.bpsSet>this.mostBpsSetConcurrently)
            this.mostBpsSetConcurrently=this.bpsSet;

        childTargetConnection.getBreakpointSupport().set(breakPoint, execContext);
    }

    @Override
    public void clear(IBreakpoint breakPoint) throws DebugException {
        // Lowers only the current count; the high-water mark keeps its peak.
        this.bpsSet--;
        childTargetConnection.getBreakpointSupport().clear(breakPoint);
    }

    @Override
    public IRegisterCacheControl getRegisterCacheControl() throws FeatureNotSupportedException {
        return childTargetConnection.getRegisterCacheControl();
    }

    @Override
    public void fillMemory(IExecutionContext execContext, IAddress address, long pattern, int iterations,
            int patternWidth, boolean verify, IWriteMemoryListener mwl) throws DebugException, MemoryException {
        // Passed on without counting, so fills do not show up in getWrites.
        childTargetConnection.getMemoryAccess().fillMemory(execContext, address, pattern, iterations, patternWidth, verify, mwl);
    }

    @Override
    public IVectorSupport getSignalSupport() throws FeatureNotSupportedException {
        return childTargetConnection.getSignalSupport();
    }

    @Override
    public String getConfigurationKey() throws DebugException {
        return childTargetConnection.getConfigurationKey();
    }

    @Override
    public List<IBreakpointOption<?>> listCommandLineOptions() {
        // listCommandLineOptions declares no checked exception, so a DebugException from fetching
        // the child's breakpoint support is swallowed and yields an empty, immutable list.
        try {
            return childTargetConnection.getBreakpointSupport().listCommandLineOptions();
        }
        catch (DebugException e) {
            return Collections.emptyList();
        }
    }
}
