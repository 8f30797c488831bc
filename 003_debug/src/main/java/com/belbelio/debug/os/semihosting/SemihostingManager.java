/*
 * Manages ARM semihosting for one debug connection, acting as the front end over an
 * ISemihostingControl that does the target work. initialise must run first: only when the
 * connection allows ARM semihosting and reports no operating system does it register the
 * semihosting settings group, set the available flag and install reset observers. Most later calls
 * check that flag, and the info, breakpoint and suppression calls pass straight to the controller.
 * A shared AtomicBoolean is set by execution-state events and cleared by connect and reset events,
 * and it drives the reset warnings. Optional auto-detection enables semihosting when a loaded
 * image carries a marker symbol, and cleanup removes the observers and semihosting.
 */
package com.belbelio.debug.os.semihosting;

import com.belbelio.debug.core.engine.settings.OnOffAutoSetting;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.breakpoints.BreakpointConditions;
import com.belbelio.debug.core.interfaces.breakpoints.IBreakpoint;
import com.belbelio.debug.core.interfaces.connection.ConnectionCapabilities;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.ConnectEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.ResetEvent;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingClientInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingControl;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingHeapInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingInfo;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingServerInfo;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMBreakpointConditions;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.Messages;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.os.semihosting.settings.OutputStreamSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingArgsSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingEnabledSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingFileBaseSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingHeapBaseSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingHeapLimitSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingSettingsGroup;
import com.belbelio.debug.os.semihosting.settings.SemihostingStackBaseSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStackLimitSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStdErrSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStdInSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingStdOutSetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingTopOfMemorySetting;
import com.belbelio.debug.os.semihosting.settings.SemihostingVectorSetting;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Platform;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps two boolean states: available, which fixes for the connection's lifetime whether any
 * semihosting work is allowed, and enabled, which tracks whether the controller currently has
 * semihosting set up.
 */
public class SemihostingManager implements ISemihostingManager
{
    private static Log LOG = LogFactory.getLog(SemihostingManager.class);

    /**
     * Image-load observer used for auto-detection; it sets up semihosting when the first
     * image-symbols child of a newly loaded image contains either marker symbol.
     */
    private static class SemihostingImageEventObserver implements IEventObserver<ImageLoadedEvent>
    {
        private final ISemihostingState state;
        private final ISemihostingControl controller;
        /**
         * Searched only when DS5_SYMBOL_NAME is not found; either name alone is enough to trigger
         * setup.
         */
        private static final String ARMCC_SYMBOL_NAME = "__semihosting_library_function";
        private static final String DS5_SYMBOL_NAME = "__auto_semihosting";

        public SemihostingImageEventObserver(ISemihostingState state, ISemihostingControl controller)
        {
            this.state = state;
            this.controller = controller;
        }

        /**
         * The manager passes itself as both state and controller, so setupSemihosting here runs
         * the manager's own checks and settings validation and sets its enabled flag.
         */
        @Override
        public void observeEvent(ImageLoadedEvent event)
        {
            try
            {
                ISymbol image = event.getImageSymbol();

                // Skips the search when semihosting is already on, so repeated image loads do not
                // set it up twice, and when the event carries no image symbol.
                if (state.isEnabled() || image == null)
                {
                    return;
                }

                // Only the first matching child is searched; an image with no such child ends the
                // check without enabling.
                List<ISymbol> symbols = image.findChildSymbols(SymbolFilterFactory.IMAGE_SYMBOLS_FILTER);

                if (symbols.size() < 1)
                {
                    return;
                }

                ISymbol elfSymbols = symbols.get(0);

                // The DS5 name is tried first, and only on an empty result is the second search
                // done, so an image with both names triggers setup and logging once.
                symbols = elfSymbols.findChildSymbols(new NameFilter(DS5_SYMBOL_NAME, null));

                if (symbols.size() > 0)
                {
                    controller.setupSemihosting(event.getExecutionContext());
                    LOG.info(Messages.SEMIHOSTING_ENABLED_AUTOMATICALLY,
                             new Object[] { event.getImageFile().getName() });
                }
                else
                {
                    symbols = elfSymbols.findChildSymbols(new NameFilter(ARMCC_SYMBOL_NAME, null));

                    if (symbols.size() > 0)
                    {
                        controller.setupSemihosting(event.getExecutionContext());
                        LOG.info(Messages.SEMIHOSTING_ENABLED_AUTOMATICALLY,
                                 new Object[] { event.getImageFile().getName() });
                    }
                }
            }
            catch (DebugException exc)
            {
                // Failures such as invalid stack/heap settings are logged, not rethrown, so a
                // failed auto-setup does not propagate out of the event dispatch.
                LOG.error(exc);
            }
        }
    }

    /**
     * Sets the shared flag to a fixed value on every event, whatever its type; the manager uses it
     * with false for connect and reset events.
     */
    private static class SemihostingStateEventObserver implements IEventObserver<IEvent>
    {

        private final AtomicBoolean flag;
        private final boolean value;

        public SemihostingStateEventObserver(AtomicBoolean flag, boolean value)
        {
            this.flag = flag;
            this.value = value;
        }

        @Override
        public void observeEvent(IEvent event)
        {
            flag.set(value);
        }

    }

    /**
     * Marks the reset flag as soon as one execution context is seen running, held in reset,
     * powered down or paused.
     */
    private static class SemihostingRunningObserver implements IEventObserver<ExecutionStateChangedEvent>
    {
        private final AtomicBoolean flag;

        public SemihostingRunningObserver(AtomicBoolean flag)
        {
            this.flag = flag;
        }

        @Override
        public void observeEvent(ExecutionStateChangedEvent event)
        {
            // Events with an inconsistent state are ignored, and a status matching none of the
            // four checks leaves the flag as it was.
            if (event.isConsistentState())
            {
                for (IExecutionStatus state : event.getExecutionContextExecutionStatuses())
                {
                    if (state.isRunning())
                    {
                        // running
                        flag.set(true);
                        return;
                    }
                    else if (state.isHeldInReset())
                    {
                        // held in reset
                        flag.set(true);
                        return;
                    }
                    else if (state.isPoweredDown())
                    {
                        // powered down
                        flag.set(true);
                        return;
                    }
                    else if (state.isPaused())
                    {
                        // paused
                        flag.set(true);
                        return;
                    }
                }
            }
        }
    }

    private final IConnection connection;
    private final ISemihostingControl controller;
    /**
     * Kept in a field so that cleanup can remove the same instance that initialise added.
     */
    private IEventObserver<ExecutionStateChangedEvent> setObserver;
    /**
     * One instance is registered for both ConnectEvent and ResetEvent.
     */
    private IEventObserver<IEvent> clearObserver;
    /**
     * True only after the controller's setupSemihosting succeeded, and false again after
     * removeSemihosting.
     */
    private boolean enabled;
    /**
     * Written only in initialise; when it stays false, setup and info calls throw, and cleanup,
     * removal and populateSettings do nothing.
     */
    private boolean available;
    /**
     * True once the target has been seen in a running, reset, powered-down or paused state since
     * the last connect or reset.
     */
    private final AtomicBoolean resetFlag;
    /**
     * Non-null exactly while auto-detection is on; enable and disable use this to stay idempotent.
     */
    private IEventObserver<ImageLoadedEvent> imageObserver;

    /**
     * Constructor.
     * 
     * @param connection The parent connection
     * @param controller Controller that controls the interaction with target
     */
    public SemihostingManager(IConnection connection, ISemihostingControl controller)
    {
        this.connection = connection;
        this.controller = controller;
        // Starts false, so no reset warning is issued before any execution-state event arrives.
        this.resetFlag = new AtomicBoolean(false);
    }

    /**
     * The execution context is not used here; settings are created against the connection's
     * registry.
     */
    @Override
    public void initialise(IExecutionContext execContext) throws DebugException
    {
        // Connections that report an operating system get no settings group, no observers and no
        // available flag.
        if (connection.getCapabilities().checkIf(ConnectionCapabilities.ALLOW_ARM_SEMIHOSTING)
            && !connection.getProperties().contains(ConnectionProperties.OPERATING_SYSTEM))
        {
            ISettingsRegistry registry = connection.getSettingsRegistry();
            ISettingsGroup root = registry.getRootGroup();
            // Each child setting is given this manager so that it can act on semihosting through
            // it.
            ISettingsGroup semihostingGroup = new SemihostingSettingsGroup(registry);

            // set up default settings
            semihostingGroup.addChildSetting(new SemihostingStdInSetting(this));
            semihostingGroup.addChildSetting(new SemihostingStdOutSetting(this));
            semihostingGroup.addChildSetting(new SemihostingStdErrSetting(this));
            semihostingGroup.addChildSetting(new SemihostingArgsSetting(this, ""));
            semihostingGroup.addChildSetting(new SemihostingTopOfMemorySetting(this));
            semihostingGroup.addChildSetting(new SemihostingStackBaseSetting(this));
            semihostingGroup.addChildSetting(new SemihostingStackLimitSetting(this));
            semihostingGroup.addChildSetting(new SemihostingHeapBaseSetting(this));
            semihostingGroup.addChildSetting(new SemihostingHeapLimitSetting(this));
            semihostingGroup.addChildSetting(new SemihostingFileBaseSetting(this));
            semihostingGroup.addChildSetting(new SemihostingVectorSetting(connection, this));
            semihostingGroup.addChildSetting(new SemihostingEnabledSetting(this));

            // The group is attached only after all children are added, so it becomes visible in
            // the root group complete.
            root.addChildGroup(semihostingGroup);

            available = true;

            // Installed only here, so reset tracking exists only for connections where semihosting
            // is available.
            installRequiredResetObservers();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#cleanup()
     */
    @Override
    public void cleanup() throws DebugException
    {
        // Does nothing on unavailable connections, where initialise installed no observers.
        if (available)
        {
            uninstallRequiredResetObservers();
            disableAutoDetection();

            if (isEnabled())
            {
                // Passes a null context, so the controller must accept null for a connection-wide
                // removal.
                removeSemihosting(null);
            }
        }
    }

    /**
     * Copies semihosting values from connection properties into the registered settings. Numeric
     * values are turned into strings and parsed by the setting, streams are stored directly, and
     * all warnings are logged rather than thrown.
     */
    public void populateSettings(IExecutionContext execContext, ConnectionProperties properties) throws DebugException
    {
        ISettingsRegistry registry = connection.getSettingsRegistry();

        if (available)
        {
            // Each property is copied only when present, so absent ones keep the setting's current
            // value.
            if (properties.contains(ARMConnectionProperties.SEMIHOSTING_FILEBASE))
            {
                String filebase = properties.getProperty(ARMConnectionProperties.SEMIHOSTING_FILEBASE);
                ISetting setting = registry.findSetting(SemihostingFileBaseSetting.KEY);
                logWarnings(setting.setParseFromString(execContext, filebase));
            }

            if (properties.contains(ARMConnectionProperties.STACK_BASE))
            {
                Long stackBase = properties.getProperty(ARMConnectionProperties.STACK_BASE);
                ISetting setting = registry.findSetting(SemihostingStackBaseSetting.KEY);
                logWarnings(setting.setParseFromString(execContext, stackBase.toString()));
            }

            if (properties.contains(ARMConnectionProperties.STACK_LIMIT))
            {
                Long stackLimit = properties.getProperty(ARMConnectionProperties.STACK_LIMIT);
                ISetting setting = registry.findSetting(SemihostingStackLimitSetting.KEY);
                logWarnings(setting.setParseFromString(execContext, stackLimit.toString()));
            }

            if (properties.contains(ARMConnectionProperties.HEAP_BASE))
            {
                Long heapBase = properties.getProperty(ARMConnectionProperties.HEAP_BASE);
                ISetting setting = registry.findSetting(SemihostingHeapBaseSetting.KEY);
                logWarnings(setting.setParseFromString(execContext, heapBase.toString()));
            }

            if (properties.contains(ARMConnectionProperties.HEAP_LIMIT))
            {
                Long heapLimit = properties.getProperty(ARMConnectionProperties.HEAP_LIMIT);
                ISetting setting = registry.findSetting(SemihostingHeapLimitSetting.KEY);
                logWarnings(setting.setParseFromString(execContext, heapLimit.toString()));
            }

            if (properties.contains(ARMConnectionProperties.TOP_OF_MEMORY))
            {
                Long topOfMem = properties.getProperty(ARMConnectionProperties.TOP_OF_MEMORY);
                ISetting setting = registry.findSetting(SemihostingTopOfMemorySetting.KEY);
                logWarnings(setting.setParseFromString(execContext, topOfMem.toString()));
            }

            if (properties.contains(ARMConnectionProperties.STDIN))
            {
                InputStream input = properties.getProperty(ARMConnectionProperties.STDIN);
                SemihostingStdInSetting setting = registry.findSetting(SemihostingStdInSetting.KEY);
                logWarnings(setting.setValue(input));
            }

            if (properties.contains(ARMConnectionProperties.STDOUT))
            {
                OutputStream output = properties.getProperty(ARMConnectionProperties.STDOUT);
                OutputStreamSetting setting = registry.findSetting(SemihostingStdOutSetting.KEY);
                logWarnings(setting.setValue(output));
            }

            if (properties.contains(ARMConnectionProperties.STDERR))
            {
                OutputStream error = properties.getProperty(ARMConnectionProperties.STDERR);
                OutputStreamSetting setting = registry.findSetting(SemihostingStdErrSetting.KEY);
                logWarnings(setting.setValue(error));
            }

            if (properties.contains(ARMConnectionProperties.SEMIHOSTING_ARGS))
            {
                String args = properties.getProperty(ARMConnectionProperties.SEMIHOSTING_ARGS);
                ISetting setting = registry.findSetting(SemihostingArgsSetting.KEY);
                logWarnings(setting.setParseFromString(execContext, args));
            }

            // The boolean maps only to ON or OFF; this path never selects AUTO.
            if (properties.contains(ARMConnectionProperties.ENABLE_SEMI_HOSTING))
            {
                boolean enable = properties.getProperty(ARMConnectionProperties.ENABLE_SEMI_HOSTING);
                OnOffAutoSetting setting = registry.findSetting(SemihostingEnabledSetting.KEY);
                logWarnings(setting.setValue(execContext,
                                             enable ? OnOffAutoSetting.OnOffAuto.ON : OnOffAutoSetting.OnOffAuto.OFF));
            }
        }
    }

    /**
     * Unlike setupSemihosting, an unavailable connection here raises FeatureNotSupportedException,
     * so callers can tell it apart from other debug failures.
     */
    public ISemihostingInfo getSemihostingInfo() throws DebugException
    {
        if (!available)
        {
            throw new FeatureNotSupportedException(Messages.SEMIHOSTING_NOT_SUPPORTED_ON_CONNECTION);
        }

        // Server, client and heap details are fetched from the controller at call time and bundled
        // into a new info object.
        return new SemihostingInfo(this, getSemihostingServerInfo(), getSemihostingClientInfos(), getSemihostingHeapInfo());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#enableAutoDetection()
     */
    @Override
    public void enableAutoDetection() throws DebugException
    {
        // A second call while the observer is installed does nothing, so the observer is never
        // registered twice.
        if (imageObserver == null)
        {
            installImageObservers();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#disableAutoDetection()
     */
    @Override
    public void disableAutoDetection() throws DebugException
    {
        if (imageObserver != null)
        {
            uninstallImageObservers();
            // Cleared after removal so a later enableAutoDetection installs a fresh observer.
            imageObserver = null;
        }
    }

    /**
     * Validates the manual stack/heap settings before asking the controller to set up semihosting,
     * and warns when the target may need a reset for the change to take effect.
     */
    @Override
    public void setupSemihosting(IExecutionContext execContext) throws DebugException
    {
        if (!available)
        {
            throw new DebugException(Messages.SEMIHOSTING_NOT_SUPPORTED_ON_CONNECTION);
        }

        // A repeat call only logs a warning and returns without error.
        if (enabled)
        {
            LOG.warn(Messages.SEMIHOSTING_ALREADY_ENABLED, new Object[0]);
            return;
        }

        try
        {
            validateSettings();
        }
        catch (DebugException de)
        {
            ISettingsRegistry registry = connection.getSettingsRegistry();
            OnOffAutoSetting enabledSetting = registry.findSetting(SemihostingEnabledSetting.KEY);

            // When validation fails and the enabled setting is ON, it is switched to OFF so the
            // setting matches the fact that semihosting stays off; AUTO or OFF is left untouched.
            // The original exception is still rethrown.
            if (enabledSetting.getValue(execContext) == OnOffAutoSetting.OnOffAuto.ON)
            {
                enabledSetting.setValue(execContext, OnOffAutoSetting.OnOffAuto.OFF);
            }

            throw de;
        }

        controller.setupSemihosting(execContext);
        // Set only after the controller returns; if it throws, enabled stays false.
        enabled = true;

        // A true flag means the target has run or changed power/reset state since the last connect
        // or reset.
        if (resetFlag.get())
        {
            LOG.warn(Messages.SEMIHOSTING_MIGHT_REQUIRE_RESET, new Object[0]);
        }
    }

    @Override
    public void removeSemihosting(IExecutionContext execContext) throws DebugException
    {
        // A no-op when unavailable, so cleanup and callers need not check availability first.
        if (available)
        {
            controller.removeSemihosting(execContext);
            enabled = false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#getSemihostingClientInfos()
     */
    @Override
    public List<ISemihostingClientInfo> getSemihostingClientInfos() throws DebugException
    {
        return controller.getSemihostingClientInfos();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#getSemihostingServerInfo()
     */
    @Override
    public ISemihostingServerInfo getSemihostingServerInfo() throws DebugException
    {
        return controller.getSemihostingServerInfo();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#getSemihostingHeapInfo()
     */
    @Override
    public ISemihostingHeapInfo getSemihostingHeapInfo()
    {
        return controller.getSemihostingHeapInfo();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#cancelOutstandingCommands()
     */
    @Override
    public void cancelOutstandingCommands()
    {
        controller.cancelOutstandingCommands();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#getConnection()
     */
    @Override
    public IConnection getConnection()
    {
        return connection;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#isEnabled()
     */
    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#getSemihostingImplementationString()
     */
    @Override
    public IFormattedMessage getSemihostingImplementationString() throws DebugException
    {
        // Builds one line per semihosting breakpoint describing how it is implemented, joined with
        // the platform line separator; returns null when disabled or when the controller reports
        // no breakpoints.
        if (!enabled)
        {
            return null;
        }

        List<IBreakpoint> bps = controller.getSemihostingBreakpoints();

        if (bps.size() == 0)
        {
            return null;
        }

        StringBuilder b = new StringBuilder();
        String separator = "";

        // Conditions are checked in this order and only the first match is written; e.g. a
        // vector-SVC breakpoint followed by a software-address breakpoint gives the vector text, a
        // line separator, then the software text with its address.
        for (IBreakpoint bp : bps)
        {
            b.append(separator);

            if (bp.findSelectedCondition(ARMBreakpointConditions.ARM_VECTOR_SVC) != null)
            {
                b.append(Messages.SEMIHOSTING_IMPLEMENTED_USING_VECTOR.getLocalisedValue());
            }
            else if (bp.findSelectedCondition(ARMBreakpointConditions.ARM_VECTOR_SVC_NS) != null)
            {
                b.append(Messages.SEMIHOSTING_IMPLEMENTED_USING_VECTOR_NON_SECURE.getLocalisedValue());
            }
            else if (bp.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS) != null)
            {
                IAddress address = bp.findSelectedCondition(BreakpointConditions.SOFTWARE_EXECUTION_ADDRESS)
                    .getValue();
                b.append(Messages.SEMIHOSTING_SOFTWARE.format(address).getLocalisedValue());
            }
            else if (bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS) != null)
            {
                IAddress address = bp.findSelectedCondition(BreakpointConditions.HARDWARE_EXECUTION_ADDRESS)
                    .getValue();
                b.append(Messages.SEMIHOSTING_HARDWARE.format(address).getLocalisedValue());
            }

            // Set after the first pass, so the separator goes before every line except the first;
            // a breakpoint matching no condition still adds a separator but no text.
            separator = Platform.LS;
        }

        // The text is already localised piece by piece, so it is wrapped as an unlocalised
        // message.
        return new UnlocalisedMessage(b.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#resetRequired()
     */
    @Override
    public boolean resetRequired()
    {
        return resetFlag.get();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belbelio.debug.os.semihosting.ISemihostingManager#stackHeapConfigured()
     */
    @Override
    public boolean stackHeapConfigured()
    {
        // True only when heap info exists and has a stack base; other heap and stack fields are
        // not checked.
        ISemihostingHeapInfo info = getSemihostingHeapInfo();

        if (info != null && info.getStackBase() != null)
        {
            return true;
        }
        return false;
    }

    private void installImageObservers() throws DebugException
    {
        // The manager itself serves as state and controller, so auto-setup goes through
        // setupSemihosting's validation.
        imageObserver = new SemihostingImageEventObserver(this, this);
        connection.getEventManager().addEventObserver(ImageLoadedEvent.class, this.imageObserver);
    }

    private void installRequiredResetObservers() throws DebugException
    {
        setObserver = new SemihostingRunningObserver(resetFlag);
        // The running observer only ever sets the flag to true, and only the connect/reset
        // observer clears it.
        clearObserver = new SemihostingStateEventObserver(resetFlag, false);

        IEventManager manager = connection.getEventManager();

        manager.addEventObserver(ExecutionStateChangedEvent.class, setObserver);
        manager.addEventObserver(ConnectEvent.class, clearObserver);
        manager.addEventObserver(ResetEvent.class, clearObserver);
    }

    /**
     * Removes the instance in imageObserver, so the field must still hold it when this is called.
     */
    private void uninstallImageObservers() throws DebugException
    {
        connection.getEventManager().removeEventObserver(ImageLoadedEvent.class, this.imageObserver);
    }

    /**
     * Must run before the observer fields are replaced, since removal matches the installed
     * instances.
     */
    private void uninstallRequiredResetObservers() throws DebugException
    {
        IEventManager manager = connection.getEventManager();

        manager.removeEventObserver(ExecutionStateChangedEvent.class, setObserver);
        manager.removeEventObserver(ConnectEvent.class, clearObserver);
        manager.removeEventObserver(ResetEvent.class, clearObserver);
    }

    private void logWarnings(List<IFormattedMessage> warnings)
    {
        for (IFormattedMessage warning : warnings)
        {
            LOG.warn(warning);
        }
    }

    /**
     * Requires the four manual stack/heap settings to be either all set or all unset; each set
     * value adds its own bit (1, 2, 4, 8) to a mask.
     */
    private void validateSettings() throws DebugException
    {
        ISettingsRegistry registry = connection.getSettingsRegistry();

        int settings = 0;

        if (registry.findSetting(SemihostingStackBaseSetting.KEY).isSet())
        {
            ++settings;
        }

        if (registry.findSetting(SemihostingStackLimitSetting.KEY).isSet())
        {
            settings += 2;
        }

        if (registry.findSetting(SemihostingHeapLimitSetting.KEY).isSet())
        {
            settings += 4;
        }

        if (registry.findSetting(SemihostingHeapBaseSetting.KEY).isSet())
        {
            settings += 8;
        }

        // Only 0 (none) and 15 (all four) pass; for example stack base and stack limit alone give
        // 1 + 2 = 3, which throws.
        if (!(settings == 0 || settings == 15))
        {
            // at least some of them are set but not all 
            throw new DebugException(Messages.INVALID_MANUAL_STACK_HEAP_SETUP.format());
        }
    }

    @Override
    public List<IBreakpoint> getSemihostingBreakpoints() throws DebugException
    {
        return controller.getSemihostingBreakpoints();
    }

    @Override
    public void suppressSemihostingCommandProcessing(boolean suppress)
    {
        controller.suppressSemihostingCommandProcessing(suppress);
    }
}
