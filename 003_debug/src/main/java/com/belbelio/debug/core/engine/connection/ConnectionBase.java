/*
 * Provides a base debug connection that holds one target connection, a settings registry, a map
 * from architectures to target-abstraction generators and a numbering of execution contexts. The
 * constructor creates the registry, registers an ARM generator for each standard ARM architecture
 * and seeds default settings. Most capability getters throw FeatureNotSupportedException, so a
 * subclass overrides only what it supports. connect resets the register-group map and may pick up
 * a name; disconnect closes the target and detaches register groups; destroy calls disconnect and
 * logs instead of throwing. Execution contexts get debugger numbers that persist until
 * resetExecutionContextNumbering clears them.
 */
package com.belbelio.debug.core.engine.connection;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.engine.VersionSetting;
import com.belbelio.debug.core.engine.breakpoints.AutoRemoveBreakpointsSetting;
import com.belbelio.debug.core.engine.breakpoints.BreakpointGroup;
import com.belbelio.debug.core.engine.settings.SettingsRegistry;
import com.belbelio.debug.core.engine.symbols.namelookup.ShortCircuitSearch;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointException;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpointControl;
import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointControl;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventSource;
import com.belbelio.debug.core.interfaces.execution.IExecutionState;
import com.belbelio.debug.core.interfaces.execution.IFunctionCall;
import com.belbelio.debug.core.interfaces.execution.IFunctionReturnValue;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.image.IImageControl;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDisassembler;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.memory.IMemoryContext;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.stack.IStackContext;
import com.belbelio.debug.core.interfaces.symbols.IRegisterGroupSymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressFactory;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstractionGenerator;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMArchitectures;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.output.DoubleFormatSetting;
import com.belbelio.debug.output.EscapeStringsSetting;
import com.belbelio.debug.output.FloatFormatSetting;
import com.belbelio.debug.output.PrintGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base implementation of the connection core.
 *
 */
public abstract class ConnectionBase implements IConnectionPrivateImplementation {
    /**
     * Used only by destroy, to report a failed disconnect without rethrowing it.
     */
    private static final Log log = LogFactory.getLog(ConnectionBase.class);

    /// The underlying target connection for this debug connection.
    private ITargetConnection targetConnection;

    /// The set of additional register groups created by this debug connection.
    private Map<String, IRegisterGroupSymbol> registerGroups;

    /// The settings registry containing all settings.
    private ISettingsRegistry settings;

    /// Mapping from architecture definitions to target abstraction generators
    protected final Map<IArchitecture, ITargetAbstractionGenerator> targetAbstractionGeneratorMap;

    /// Mapping from execution context to assigned number
    private Map<IExecutionContext, Integer> contextMap = new HashMap<IExecutionContext, Integer>();

    /// The counter for the next required number
    private int contextNumber = 1;

    /** The connection name. */
    private String connectionName;

    /**
     * Constructs a new debug connection using the specified target connection.
     *
     * @param targetConnection The underlying target connection that this debug connection
     *  provides access to.
     * @throws SettingsException
     */
    public ConnectionBase(ITargetConnection targetConnection) throws SettingsException {
        // The order matters: the registry and the generator map must exist before
        // registerARMTargetAbstraction and addSettings run, because both write into them through
        // registerTargetAbstraction and getSettingsRegistry.
        this.targetConnection = targetConnection;
        this.registerGroups = new HashMap<String, IRegisterGroupSymbol>();

        this.settings = new SettingsRegistry();
        this.targetAbstractionGeneratorMap = new HashMap<IArchitecture, ITargetAbstractionGenerator>();
        registerARMTargetAbstraction();
        addSettings();
    }

    public void connect(ConnectionProperties properties) throws DebugException, ConnectionException {
        // Each connect starts with an empty register-group map, so groups recorded by an earlier
        // session are no longer tracked for removal on the next disconnect.
        this.registerGroups = new HashMap<String, IRegisterGroupSymbol>();
        if (settings == null) {
            settings = new SettingsRegistry();
        }

        // The name is only replaced when the property is present, so a name from an earlier
        // connect survives; if none was ever given, getName falls back to the target connection's
        // own name.
        if (properties.contains(ConnectionProperties.NAME)) {
            connectionName = properties.getProperty(ConnectionProperties.NAME);
        }
    }

    @Override
    public <E extends DebugException, T> T execute(IEngineTask<E, T> runner) throws DebugException, E {
        // Runs the task synchronously on the calling thread and lets any exception of type E or
        // DebugException propagate unchanged.
        return runner.run();
    }

    public void disconnect() throws DebugException, ConnectionException {
        // The target reference is kept after disconnecting, so getTargetConnection still returns
        // it; if targetConnection.disconnect throws, the register groups below are not detached.
        if (targetConnection != null) {
            targetConnection.disconnect();
        }

        if (registerGroups != null) {
            // Each tracked group is removed from its parent symbol, then the map is nulled so a
            // second disconnect skips this loop until connect creates a new map.
            for (IRegisterGroupSymbol s : registerGroups.values()) {
                s.getParentSymbol().removeChildSymbol(s);
            }
        }

        registerGroups = null;
    }

    /**
     * Uses the same not-connected check as getTargetConnection, throwing ConnectionException when
     * no target connection is held.
     */
    public String getConfigurationKey() throws DebugException {
        if (targetConnection == null) {
            throw new ConnectionException(Messages.TARGET_NOT_CONNECTED);
        }

        return targetConnection.getConfigurationKey();
    }

    /**
     * Adapts the target connection of this debug connection to the specified
     * operating system abstraction.
     *
     * @param os The operating system abstraction with which to adapt this
     *  debug connection.
     * @throws DebugException If the target connection cannot be adapted to the
     *  specified operating system.
     */

    protected void adaptTargetConnection(IOperatingSystemAbstraction os) throws DebugException {
        // The current connection is handed to the operating system abstraction and replaced by
        // what it returns, so calling this twice passes the already adapted connection in again.
        targetConnection = os.getTargetAccessShim(targetConnection);
    }

    protected void adaptTargetConnection(ITargetConnection targetConnection) throws DebugException {
        // This overload swaps in the given connection outright, with no adaptation of the previous
        // one.
        this.targetConnection = targetConnection;
    }

    @Override
    @SuppressWarnings("deprecation")
    public String getName() throws DebugException, ConnectionException {
        // Going through getTargetConnection means a ConnectionException is thrown when there is no
        // target connection, even if a name was supplied at connect.
        ITargetConnection tc = getTargetConnection();
        return connectionName == null ? tc.getName() : connectionName;
    }

    @Override
    public ConnectionProperties getProperties() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(ConnectionProperties.class, getClass());
    }

    /**
     * Reads the field directly rather than through getTargetConnection, so the not-connected check
     * used elsewhere is not applied here.
     */
    @Override
    public ICapabilitiesTree getCapabilities() throws DebugException, ConnectionException {
        /*
         * By default, just return the underlying target's capabilities. Allow
         * sub-classes to override behavior for their specific needs.
         */
        return targetConnection.getCapabilities();
    }

    /** {@inheritDoc} */
    @Override
    public ITargetConnection getTargetConnection() throws DebugException {
        if (targetConnection == null) {
            throw new ConnectionException(Messages.TARGET_NOT_CONNECTED);
        }

        return targetConnection;
    }

    /**
     * These getters name the requested interface and the concrete class in the exception, so
     * callers can tell which capability a subclass lacks.
     */
    @Override
    public IBreakpointControl getBreakpointControl() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IBreakpointControl.class, getClass());
    }

    @Override
    public IUserBreakpointControl getUserBreakpointControl() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IUserBreakpointControl.class, getClass());
    }

    @Override
    public IImageControl getImageControl() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IImageControl.class, getClass());
    }

    @Override
    public IMemoryAccess getDataMemoryAccess() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IMemoryAccess.class, getClass());
    }

    @Override
    public IRegisterTable getRegisterTable() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IRegisterTable.class, getClass());
    }

    @Override
    public IRunControl getRunControl() throws FeatureNotSupportedException {
        // Unlike its neighbours, this getter reports the missing support through a message
        // constant instead of the interface and class pair.
        throw new FeatureNotSupportedException(Messages.NO_SUPPORT_FOR_RUN_CONTROL);
    }

    @Override
    public IExecutionState getExecutionState() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IExecutionState.class, getClass());
    }

    @Override
    public IMemoryContext getMemoryContext() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IMemoryContext.class, getClass());
    }

    @Override
    public IStackContext getStackContext() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IStackContext.class, getClass());
    }

    public IInstructionDisassembler getDisassembler() throws FeatureNotSupportedException, DebugException {
        throw new FeatureNotSupportedException(IInstructionDisassembler.class, getClass());
    }

    public IInstructionDecoder getDecoder() throws FeatureNotSupportedException, DebugException {
        throw new FeatureNotSupportedException(IInstructionDecoder.class, getClass());
    }

    @Override
    public String toString() {
        // Shows the target connection's name, not connectionName; if there is no target connection
        // or the name lookup throws DebugException, it falls back to Object.toString and never
        // propagates an error.
        if (targetConnection != null) {
            try {
                return targetConnection.getName();
            } catch (DebugException e) {
            }
        }

        return super.toString();
    }

    @Override
    public IAddressFactory getAddressFactory() throws FeatureNotSupportedException, DebugException {
        throw new FeatureNotSupportedException(IAddressFactory.class, getClass());
    }

    @Override
    public IEventManager getEventManager() throws FeatureNotSupportedException {
        // A new ConnectionEventManager is built on every call, so nothing is cached in this class
        // between calls such as the one in checkOperationCancelled.
        return new ConnectionEventManager(this);
    }

    @Override
    public IEventSource getEventSource() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IEventSource.class, getClass());
    }

    public IFunctionCall getFunctionCall() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IFunctionCall.class, getClass());
    }

    public IFunctionReturnValue getFunctionReturnValue() throws FeatureNotSupportedException {
        throw new FeatureNotSupportedException(IFunctionReturnValue.class, getClass());
    }

    @Override
    public ISourceLocationSearch getSourceLocationSearch() throws FeatureNotSupportedException, DebugException {
        throw new FeatureNotSupportedException(ISourceLocationSearch.class, getClass());
    }

    public ISemihostingInfo getSemihostingInfo() throws FeatureNotSupportedException, DebugException {
        throw new FeatureNotSupportedException(ISemihostingInfo.class, getClass());
    }

    @Override
    public void destroy() {
        // Catches every Throwable, including Errors, so destroy itself never fails; the problem is
        // only logged as a warning.
        try {
            disconnect();
        } catch (Throwable th) {
            log.warn(Messages.DISCONNET_WITH_ERRORS.format(), th);
        }
    }

    @Override
    public ISettingsRegistry getSettingsRegistry() {
        return settings;
    }

    @Override
    public void registerTargetAbstraction(IArchitecture arch, ITargetAbstractionGenerator generator) {
        // A later registration for the same architecture replaces the earlier generator, so a
        // subclass can override the ARM defaults registered by the constructor.
        targetAbstractionGeneratorMap.put(arch, generator);
    }

    private ISettingsGroup addIfNecessary(ISettingsGroup parentGroup, ISettingsGroup childGroup)
        throws SettingsException {
        // Groups are matched by name only; when one already exists, it is returned and the new
        // instance is discarded, so settings are added to the existing group.
        List<ISettingsGroup> childGroups = parentGroup.listSettingGroups();
        for (ISettingsGroup group : childGroups) {
            if (group.getName().equals(childGroup.getName())) {
                return group;
            }
        }

        parentGroup.addChildGroup(childGroup);
        return childGroup;
    }

    private void addIfNecessary(ISettingsRegistry registry, ISettingsGroup group, ISetting setting)
        throws SettingsException {

        // The key is checked against the whole registry, not just this group, so a setting whose
        // key already exists anywhere is not added a second time.
        if (registry.containsSetting(setting.getKey())) {
            return;
        }

        group.addChildSetting(setting);
    }

    private void addSettings() throws SettingsException {
        // Called from the constructor; each group is resolved through addIfNecessary before its
        // settings are added, so the settings land in whichever group instance the registry
        // actually holds.
        ISettingsRegistry registry = getSettingsRegistry();
        ISettingsGroup rootGroup = registry.getRootGroup();

        addIfNecessary(registry, rootGroup, new VersionSetting());
        addIfNecessary(registry, rootGroup, new ShortCircuitSearch());
        addIfNecessary(registry, rootGroup, new EscapeStringsSetting());

        // Breakpoint Settings.
        ISettingsGroup breakpointGroup = addIfNecessary(rootGroup, new BreakpointGroup(registry));
        addIfNecessary(registry, breakpointGroup, new AutoRemoveBreakpointsSetting());

        // Print settings.
        ISettingsGroup printGroup = addIfNecessary(rootGroup, new PrintGroup(registry));
        addIfNecessary(registry, printGroup, new FloatFormatSetting());
        addIfNecessary(registry, printGroup, new DoubleFormatSetting());
    }

    protected void registerARMTargetAbstraction() {
        // A single generator instance serves every standard ARM architecture; it ignores its
        // connection argument and builds a new ARMTargetAbstraction bound to this connection on
        // each call.
        ITargetAbstractionGenerator generator = new ITargetAbstractionGenerator() {
            @Override
            public ITargetAbstraction getTargetAbstraction(IConnection connection) throws DebugException {
                return new ARMTargetAbstraction(ConnectionBase.this);
            }
        };

        for (IArchitecture arch : ARMArchitectures.standardArchitectures) {
            registerTargetAbstraction(arch, generator);
        }
    }

    @Override
    public void checkedStopped(IExecutionContext context) throws DebugException {
        // Checks run in order and the first failure wins: not connected, then terminated, which
        // throws a plain DebugException, then running, then powered down, which throw
        // ConnectionException.
        checkConnected();

        // no point suspending a terminated application
        if (isTerminated(context)) {
            throw new DebugException(Messages.APPLICATION_TERMINATED);
        }

        // check if target is running, if so, throw an exception
        if (isRunning(context)) {
            throw new ConnectionException(Messages.TARGET_RUNNING);
        }

        // throw an error if the target is powered down
        if (isPoweredDown(context)) {
            throw new ConnectionException(Messages.TARGET_POWERED_DOWN);
        }
    }

    /**
     * The cancellation flag is read from the event manager, so long-running operations can call
     * this between steps to stop early.
     */
    @Override
    public void checkOperationCancelled() throws DebugException, OperationCancelledException {
        // Throw an exception if the current operation was cancelled from the UI or in a command line shell.
        if (getEventManager().isCancelled()) {
            throw new OperationCancelledException();
        }
    }

    @Override
    public void internalDeleteBreakpoint(IBreakpoint breakpoint, IExecutionContext execContext) throws DebugException,
        BreakpointException {
        // Delegates to getBreakpointControl, so in this base class the call throws
        // FeatureNotSupportedException unless a subclass supplies breakpoint control.
        getBreakpointControl().deleteBreakpoint(breakpoint, execContext);
    }

    @Override
    public void assignExecutionContextNumber(IExecutionContext execContext) {
        // Already-numbered contexts keep their number. A CORE context uses its own identifier, and
        // the counter moves past it; any other kind takes the counter. Example: counter 1, core
        // with identifier 3 gets 3 and the counter becomes 4; a following non-core context gets 4
        // and the counter becomes 5. A core with identifier 0 gets 0 and leaves the counter at 1.
        Integer number = contextMap.get(execContext);
        if (number == null) {
            // Context not already assigned a number
            if (ExecutionContextKind.CORE.equals(execContext.getKind())) {
                number = (int) execContext.getIdentifier();
                if (contextNumber <= number) {
                    contextNumber = (number + 1);
                }
            } else {
                number = contextNumber++;
            }

            contextMap.put(execContext, number);
        }

        try {
            // The number is written to the context properties on every call, including repeat
            // calls for an already-numbered context; a PropertyException becomes an unchecked
            // IllegalStateException without the original exception attached as its cause.
            execContext.getContextProperties().setDebuggerIdentifier(number);
        } catch (PropertyException e) {
            throw new IllegalStateException("Failed to set execution context property"); //$NON-NLS-1$
        }
    }

    @Override
    public void resetExecutionContextNumbering() {
        // Only the mapping and the counter are reset; debugger identifiers already written into
        // context properties stay as they were until the contexts are numbered again.
        contextMap.clear();
        contextNumber = 1;
    }
}
