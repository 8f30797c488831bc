/*
 * Provides one debugger-facing API over a DS command interpreter and its target connection. Most
 * operations that change state are turned into CLI command strings, logged, and run through
 * execute, which re-throws any error the shared ThreadSafeListener recorded for the calling
 * thread. Most queries instead run as IEngineTask objects on the connection and read the
 * interpreter's current execution context. Sub-services are built once in the constructor over a
 * shared DebugServiceProxy and handed out inside dynamic proxies paired with the SingleThreader.
 * Global-variable lists are cached per source file until an image, dynamic-object or
 * execution-context event empties the cache.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.cli.DisconnectEventObserver;
import com.belbelio.debug.cli.Messages;
import com.belbelio.debug.cli.version.ProductVersion;
import com.belbelio.debug.core.engine.VersionSetting;
import com.belbelio.debug.core.engine.connection.ConnectionBase;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.engine.sources.SourceFileName;
import com.belbelio.debug.core.engine.sources.SourcePosition;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.addresses.NonLazyAddress;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointAddedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointChangedEvent;
import com.belbelio.debug.core.interfaces.breakpoints.UserBreakpointRemovedEvent;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.events.DisconnectEvent;
import com.belbelio.debug.core.interfaces.events.DynamicObjectLoadedEvent;
import com.belbelio.debug.core.interfaces.events.DynamicObjectUnloadedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionContextChangedEvent;
import com.belbelio.debug.core.interfaces.events.ExecutionStateChangedEvent;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.execution.ExecutionStatusFactory;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.files.IPathStringContainer;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.image.ImageFormat;
import com.belbelio.debug.core.interfaces.image.ImageLoadedEvent;
import com.belbelio.debug.core.interfaces.image.ImageUnloadedEvent;
import com.belbelio.debug.core.interfaces.interpreter.ICommandMessage;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.signals.ISignal;
import com.belbelio.debug.core.interfaces.signals.SignalProperties;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.sources.ISourceLocationSearch;
import com.belbelio.debug.core.interfaces.sources.ISourcePosition;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.IAddressRangeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ICompilationUnitSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.IExecutionContextCluster;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMessageListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.ExecutionContextKind;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObjectControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInterpreter;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;
import com.belbelio.debug.interpreter.ds.commands.info.InfoClassesCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoLocalsCommand;
import com.belbelio.debug.interpreter.ds.commands.signals.InfoSignalsCommand;
import com.belbelio.debug.interpreter.ds.settings.BacktraceLimitSetting;
import com.belbelio.debug.interpreter.ds.settings.PathListSetting;
import com.belbelio.debug.interpreter.ds.settings.SearchDirectoriesSetting;
import com.belbelio.debug.interpreter.ds.settings.SolibSearchPathSetting;
import com.belbelio.debug.interpreter.ds.settings.SubstitutePathSetting;
import com.belbelio.debug.interpreter.ds.settings.SysRootSetting;
import com.belbelio.debug.interpreter.jython.interpreter.JythonInterpreter;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.interpreters.listeners.CLIInterpreterListener;
import com.belbelio.debug.logging.IConsole;
import com.belbelio.debug.logging.ILogContext;
import com.belbelio.debug.service.address.descriptions.AddressDescriptionAdapter;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;
import com.belbelio.debug.service.breakpoints.BreakpointAddedEventObserver;
import com.belbelio.debug.service.breakpoints.BreakpointChangedEventObserver;
import com.belbelio.debug.service.breakpoints.BreakpointRemovedEventObserver;
import com.belbelio.debug.service.breakpoints.BreakpointService;
import com.belbelio.debug.service.breakpoints.WatchpointService;
import com.belbelio.debug.service.datamodel.DataModelService;
import com.belbelio.debug.service.datamodel.IDataModelService;
import com.belbelio.debug.service.decode.DecodeService;
import com.belbelio.debug.service.decode.IDecodeService;
import com.belbelio.debug.service.disassembly.DisassembleService;
import com.belbelio.debug.service.disassembly.IDisassembleService;
import com.belbelio.debug.service.dynamicobjects.DynamicObjectService;
import com.belbelio.debug.service.dynamicobjects.IDynamicObject;
import com.belbelio.debug.service.dynamicobjects.IDynamicObjectService;
import com.belbelio.debug.service.memory.IMemoryBlock;
import com.belbelio.debug.service.memory.MemoryService;
import com.belbelio.debug.service.memorymap.IMemoryMapService;
import com.belbelio.debug.service.memorymap.MemoryMapService;
import com.belbelio.debug.service.registers.IRegisterValueService;
import com.belbelio.debug.service.registers.RegisterValueService;
import com.belbelio.debug.service.settings.ISettingsService;
import com.belbelio.debug.service.settings.SettingsService;
import com.belbelio.debug.service.symbols.ISymbolService;
import com.belbelio.debug.service.symbols.SymbolService;
import com.belbelio.debug.service.threads.IThread;
import com.belbelio.debug.service.threads.ThreadAdapter;
import com.belbelio.debug.service.types.CTypeFactory;
import com.belbelio.debug.service.types.CTypeStructure;
import com.belbelio.debug.service.types.ITypeService;
import com.belbelio.debug.service.types.ITypeStructure;
import com.belbelio.debug.service.types.TypeService;
import com.belbelio.debug.service.variables.IValueService;
import com.belbelio.debug.service.variables.IVariable;
import com.belbelio.debug.service.variables.Value;
import com.belbelio.debug.service.variables.ValueService;
import com.belbelio.debug.service.variables.Variable;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.util.Tuple;
import com.belbelio.util.TupleList;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * This consolidates all the services relating to debug into a single service. Also, this acts as a façade for the
 * lower-level interfaces, performing special handling when necessary.
 */
public class DebugService implements IDebugService {

    /**
     * Shared by every DebugServiceWrapper this class creates, including the one built around this
     * instance in getDebugService, so the main service and all sub-service wrappers pair with the
     * same SingleThreader.
     */
    private final SingleThreader singleThreader;
    /**
     * Must already be initialised when the constructor runs; its connection and state back nearly
     * every query below.
     */
    private final DSInterpreter interpreter;
    /**
     * Receives each command string before the interpreter runs it, so a command is logged even
     * when it then fails.
     */
    private final CommandLogger logger;
    /**
     * Built in the constructor over this instance, the interpreter, the logger and the listener.
     * Every sub-service and every Value and Variable created here receives this same object.
     */
    private final DebugServiceProxy proxy;
    /**
     * Registered on the DS, CMM and Jython interpreters. It holds the last command error per
     * thread, which execute re-throws after each command.
     */
    private final ThreadSafeListener listener = new ThreadSafeListener();
    /**
     * A single C-language evaluator reused by every evaluateExpression call, whatever execution
     * context is current.
     */
    private final IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C"); //$NON-NLS-1$

    private final IConnectionHolder connectionHolder;
    /**
     * The null key holds the listGlobals result and each source-file key holds a
     * listFileScopedGlobals result. synchronizedMap makes single get, put and clear calls atomic,
     * and FileEventListener clears every entry whenever images, dynamic objects or the execution
     * context change.
     */
    private final Map<ISourceFile, List<IVariable>> globalsCache = Collections.synchronizedMap(new HashMap<ISourceFile, List<IVariable>>());

    private final IValueService valueService;
    private final ITypeService typeService;
    private final IBreakpointService breakpointService;
    private final IWatchpointService watchpointService;
    private final IRegisterValueService registerValueService;
    private final ISettingsService settingsService;
    private final IDisassembleService disassembleService;
    private final IDecodeService decodeService;
    private final IMemoryService memoryService;
    /**
     * Null when the connection offers neither shared-library nor kernel-module control;
     * getDynamicObjectService then returns null as well.
     */
    private final IDynamicObjectService dynamicObjectService;
    private final ISymbolService symbolService;
    private final IMemoryMapService memoryMapService;
    /**
     * Set to true by the first addEventObserver call after it has broadcast the initial execution
     * states. It is never reset, so that broadcast happens at most once per instance.
     */
    private boolean connectionEventSent = false;
    /**
     * Handed out by getDataModelService inside a wrapper, like the other sub-services.
     */
    private final IDataModelService rtosService;

    /**
     * Selects variable symbols that are not marked external. A variable passes when it has no
     * external property or when that property is false; any other symbol kind is rejected.
     * listFileScopedGlobals uses it to gather the file-static variables of a compilation unit.
     */
    private static final ISymbolFilter NON_EXTERN_VARIABLE_FILTER = new ISymbolFilter() {
        @Override
        public boolean returnSymbol(ISymbol symbol) throws DebugException {
            if (symbol.getKind() == SymbolKinds.VARIABLE) {
                if (symbol.getProperties().hasExternal() && symbol.getProperties().getExternal()) {
                    return false;
                }
                return true;
            }
            return false;

        }

        // Supplies the children to descend into during a search. They are obtained with a null
        // filter rather than with a restriction by kind.
        @Override
        public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException {
            return symbol.findChildSymbols(null);
        }
    };

    /**
     * Creates a fresh SingleThreader and builds the service by running a DebugService$2 task
     * through it, so construction happens inside that execute call. A DebugException raised by the
     * task reaches the caller.
     */
    public static IDebugService createDebugService(ConnectionProperties props, String deviceFilter, IConsole console) throws DebugException {
        final SingleThreader singleThreader = new SingleThreader();
        return singleThreader.execute(new DebugService$2(singleThreader, console, props, deviceFilter));
    }

    /**
     * Initialises the DS interpreter with the dummy connection and that connection's own
     * properties first, because the constructor rejects an interpreter that is not yet
     * initialised. Logged commands are written to the given stream.
     */
    public static IDebugService createDebugService(DummyConnection connection, PrintStream out) throws DebugException {
        CommandLogger cmdLogger = new CommandLogger(out);
        DSInterpreter interpreter = new DSInterpreter(new CLIInterpreterListener());
        interpreter.initialise(connection, connection.getProperties());
        return getDebugService(interpreter, cmdLogger, new SingleThreader(), new DebugServiceDisposables());
    }

    /**
     * The caller must supply an interpreter that is already initialised. A fresh SingleThreader
     * and a new disposables set are created for the service.
     */
    public static IDebugService createDebugService(DSInterpreter interpreter, CommandLogger cmdLogger) throws DebugException {
        return getDebugService(interpreter, cmdLogger, new SingleThreader(), new DebugServiceDisposables());
    }

    /**
     * Creates a {@link DebugService} and returns it wrapped in a proxy that routes calls through the given
     * {@link SingleThreader}.
     */
    static IDebugService getDebugService(DSInterpreter interpreter, CommandLogger logger, SingleThreader singleThreader, DebugServiceDisposables disposables) throws DebugException {
        IDebugServiceProvider service = new DebugService(interpreter, logger, singleThreader, disposables);
        // The proxy is created with IDebugService's class loader for that single interface. The
        // returned object can therefore be cast to IDebugService but not to DebugService.
        IDebugService wrapper = (IDebugService) Proxy.newProxyInstance(IDebugService.class.getClassLoader(), new Class<?>[]{IDebugService.class}, new DebugServiceWrapper(service, singleThreader));
        return wrapper;
    }

    /**
     * Checks logger, singleThreader and interpreter for null in that order, then requires the
     * interpreter to be initialised and otherwise throws DebugException with
     * INTERPRETER_NOT_CONNECTED. Only after these checks does it wire listeners, sub-services, the
     * optional dynamic-object service, the version setting and the event observers, so a failed
     * check registers nothing.
     */
    private DebugService(DSInterpreter interpreter, CommandLogger logger, SingleThreader singleThreader, DebugServiceDisposables disposables) throws DebugException {
        if (logger == null) {
            throw new NullPointerException("logger can't be null"); //$NON-NLS-1$
        }
        if (singleThreader == null) {
            throw new NullPointerException("singleThreader can't be null"); //$NON-NLS-1$
        }
        if (interpreter == null) {
            throw new NullPointerException("interpreter can't be null"); //$NON-NLS-1$
        }
        if (!interpreter.isInitialised()) {
            throw new DebugException(Messages.INTERPRETER_NOT_CONNECTED);
        }
        this.singleThreader = singleThreader;
        this.interpreter = interpreter;
        this.connectionEventSent = false;
        // Creates CMM and Jython interpreters on the DS interpreter's registry and adds the same
        // listener to all three. A failing command in any of them therefore records its error for
        // the thread that ran it.
        InterpreterRegistry interpreterRegistry = this.interpreter.getInterpreterRegistry();
        CMMInterpreter cmmInterpreter = new CMMInterpreter(interpreterRegistry);
        JythonInterpreter jythonInterpreter = new JythonInterpreter(interpreterRegistry);
        interpreter.addListener(listener);
        cmmInterpreter.addListener(listener);
        jythonInterpreter.addListener(listener);
        // The proxy must exist before the sub-services, because each sub-service constructor takes
        // it. It receives the logger directly, before the logger field is assigned.
        this.proxy = new DebugServiceProxy(this, interpreter, logger, this.listener);
        this.logger = logger;
        this.valueService = new ValueService(this.proxy);
        this.typeService = new TypeService(this.proxy);
        this.breakpointService = new BreakpointService(this.proxy);
        this.watchpointService = new WatchpointService(this.proxy);
        this.registerValueService = new RegisterValueService(this.proxy);
        this.disassembleService = new DisassembleService(this.proxy);
        this.decodeService = new DecodeService(this.proxy);
        this.settingsService = new SettingsService(this.proxy);
        this.memoryService = new MemoryService(this.proxy);
        this.symbolService = new SymbolService(this.proxy);
        this.memoryMapService = new MemoryMapService(this.proxy);
        this.rtosService = new DataModelService(this.proxy);

        IConnection connection = this.interpreter.getConnection();
        this.connectionHolder = new ConnectionHolder(connection);
        // Prefers the shared-library control. The kernel-module control is queried only when the
        // first lookup throws FeatureNotSupportedException or returns null. Either exception
        // counts as absence, and the kind passed on always matches the control that was actually
        // found.
        Object dynamicControl = null;
        IDynamicObject.ObjectKind kind = null;
        try {
            dynamicControl = connection.getDynamicLibraryControl();
            kind = IDynamicObject.ObjectKind.LINUX_SHARED_LIBRARY;
        } catch (FeatureNotSupportedException e) {
            // Do nothing
        }
        if (dynamicControl == null) {
            try {
                dynamicControl = connection.getOSModuleControl();
                kind = IDynamicObject.ObjectKind.LINUX_KERNEL_MODULE;
            } catch (FeatureNotSupportedException e) {
                // Do nothing
            }
        }
        if (dynamicControl != null) {
            this.dynamicObjectService = new DynamicObjectService(this.proxy, (IDynamicObjectControl) dynamicControl, kind);
        } else {
            this.dynamicObjectService = null;
        }
        // The registry must hold a VersionSetting under VersionSetting.KEY for construction to
        // succeed. The product version is stored in that setting.
        ISettingsRegistry settingsRegistry = connection.getSettingsRegistry();
        VersionSetting versionSetting = (VersionSetting) settingsRegistry.findSetting(VersionSetting.KEY);
        versionSetting.setVersion(ProductVersion.getInstance());

        // A single FileEventListener is registered for five event types. Each of them empties the
        // whole globals cache, because loading or unloading images or dynamic objects, or
        // switching execution context, can change which globals exist.
        IEventObserver<IEvent> fileEventObserver = new FileEventListener();
        IEventManager eventManager = connection.getEventManager();
        eventManager.addEventObserver(ImageLoadedEvent.class, fileEventObserver);
        eventManager.addEventObserver(ImageUnloadedEvent.class, fileEventObserver);
        eventManager.addEventObserver(DynamicObjectLoadedEvent.class, fileEventObserver);
        eventManager.addEventObserver(DynamicObjectUnloadedEvent.class, fileEventObserver);
        eventManager.addEventObserver(ExecutionContextChangedEvent.class, fileEventObserver);

        // The breakpoint observers get the connection and the interpreter state from the proxy.
        // The watchpoint observers registered afterwards listen to the same three breakpoint event
        // classes.
        eventManager.addEventObserver(UserBreakpointAddedEvent.class, new BreakpointAddedEventObserver(connection, proxy.getInterpreterState()));
        eventManager.addEventObserver(UserBreakpointChangedEvent.class, new BreakpointChangedEventObserver(connection, proxy.getInterpreterState()));
        eventManager.addEventObserver(UserBreakpointRemovedEvent.class, new BreakpointRemovedEventObserver(connection, proxy.getInterpreterState()));

        eventManager.addEventObserver(ExecutionStateChangedEvent.class, new ExecutionStateChangedEventAdaptingObserver(connection, proxy.getInterpreterState()));
        // The base DisconnectEventObserver handles the event first. Only then are the disposables
        // passed to the constructor disposed, so cleanup follows the base handling.
        eventManager.addEventObserver(DisconnectEvent.class, new DisconnectEventObserver() {
            @Override
            public void observeEvent(DisconnectEvent event) {
                super.observeEvent(event);
                disposables.dispose();
            }
        });
        eventManager.addEventObserver(UserBreakpointAddedEvent.class, new WatchpointService.WatchpointAddedEventObserver(this.proxy));
        eventManager.addEventObserver(UserBreakpointChangedEvent.class, new WatchpointService.WatchpointChangedEventObserver(this.proxy));
        eventManager.addEventObserver(UserBreakpointRemovedEvent.class, new WatchpointService.WatchpointRemovedEventObserver(this.proxy));
    }

    /**
     * Returns this instance itself, not a wrapper.
     */
    @Override
    public IDebugService getDebugService() {
        return this;
    }

    /**
     * Reads the capabilities straight from the connection, without the IEngineTask that most
     * queries below use.
     */
    @Override
    public ICapabilitiesTree getCapabilities() throws DebugException {
        return interpreter.getConnection().getCapabilities();
    }

    /**
     * Ignores the contents of the event. Any delivered event clears both the null-keyed
     * listGlobals entry and every per-file entry.
     */
    private class FileEventListener implements IEventObserver<IEvent> {
        @Override
        public void observeEvent(IEvent event) {
            globalsCache.clear();
        }
    }

    /**
     * Keeps at most one pending DebugException per thread, so a command's failure is reported only
     * to the thread that ran it. The map holds its Thread keys weakly, letting entries of finished
     * threads be reclaimed. Every public method is synchronized because WeakHashMap has no
     * synchronization of its own.
     */
    public static final class ThreadSafeListener implements IInterpreterListener {
        private final Map<Thread, DebugException> thread2exception = new WeakHashMap<Thread, DebugException>();

        /**
         * Called only from synchronized methods, so it takes no lock of its own.
         */
        private void clearErrors() {
            thread2exception.remove(Thread.currentThread());
        }

        /**
         * A result with errors stores the exception of its last error message; for example, a
         * command with two errors stores the second one's exception. A clean result clears any
         * earlier error of the thread, so only the most recent command's outcome is kept.
         */
        @Override
        public synchronized void commandExecuted(ICommandResult result, ILogContext context) {
            if (result.hasErrors()) {
                List<ICommandMessage> errors = result.getErrors();
                DebugException de = errors.get(errors.size() - 1).getException();
                handleError(de, context);
            } else {
                clearErrors();
            }
        }

        @Override
        public synchronized void handleError(DebugException de, ILogContext context) {
            thread2exception.put(Thread.currentThread(), de);
        }

        public synchronized boolean isErrorFree() {
            return !thread2exception.containsKey(Thread.currentThread());
        }

        /**
         * The finally block removes the entry even while the exception propagates, so each
         * recorded error is thrown at most once. When nothing is stored, the call returns
         * normally.
         */
        public synchronized void rethrowException() throws DebugException {
            DebugException de = thread2exception.get(Thread.currentThread());
            try {
                if (de != null) {
                    throw de;
                }
            } finally {
                clearErrors();
            }
        }
    }

    /**
     * Every command-based method in this class goes through here. The command is logged and then
     * run by the DS interpreter, which reports failures to the listener instead of throwing.
     * rethrowException then turns an error recorded for this thread into a DebugException for the
     * caller.
     */
    @Override
    public void execute(String cmd) throws DebugException {
        logger.log(cmd);
        this.interpreter.executeLine(cmd, null, true);
        listener.rethrowException();
    }

    /**
     * Issues a command only when the requested set differs from the current forced mode; two
     * nulls, the same object, or equal sets count as no change. A null request maps to auto and
     * any other set to its lower-cased name, so a set named Thumb gives set arm force-mode thumb.
     * Returns the mode in force before the call, which a caller can pass back later to restore it.
     */
    @SuppressWarnings("nls")
    @Override
    public IInstructionSet setInstructionSet(IInstructionSet instructionSet) throws DebugException {
        DSInternalState state = this.interpreter.getState();
        IInstructionSet currentInstructionSet = state.getArmForceMode();
        if (currentInstructionSet != instructionSet && (currentInstructionSet == null || !currentInstructionSet.equals(instructionSet))) {
            String arg = "auto";
            if (instructionSet != null) {
                arg = instructionSet.getName().toLowerCase();
            }
            execute("set arm force-mode " + arg);
        }
        return currentInstructionSet;
    }

    /**
     * Converts the file's path to command-line form through the proxy. Callers capture the
     * escapes-in-filenames flag before calling this and restore it afterwards.
     */
    private String getFileName(File file) throws DebugException {
        return this.proxy.getFileName(file.getPath());
    }

    @Override
    @ThreadSafe
    public IConnectionHolder getConnectionHolder() {
        return this.connectionHolder;
    }

    public DSInterpreter getInterpreter() {
        return this.interpreter;
    }

    /**
     * Builds loadfile <name><offset>, adding -readnow when requested. The escapes-in-filenames
     * flag is read on entry and written back in finally, so the interpreter state leaves this call
     * with the value it had on entry, whether the command succeeds or throws.
     */
    @SuppressWarnings("nls")
    @Override
    public void loadfile(File imagePath, String loadOffsetExpression, boolean readNow) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        // Computed before the try block. It only concatenates strings and cannot throw, so it
        // needs no restore of the flag.
        String offset = getLoadOffset(loadOffsetExpression);
        try {
            String cmd = "loadfile " + getFileName(imagePath) + offset;
            if (readNow) {
                cmd += " -readnow";
            }
            execute(cmd);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Uses the load command with the same offset handling and flag save-and-restore as loadfile,
     * but without a -readnow option.
     */
    @SuppressWarnings("nls")
    @Override
    public void loadImage(File imagePath, String loadOffsetExpression) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        String offset = getLoadOffset(loadOffsetExpression);
        try {
            execute("load " + getFileName(imagePath) + offset);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Uses the file command and is otherwise built like loadfile; an offset of 0x8000 with readNow
     * gives file <name> 0x8000 -readnow.
     */
    @SuppressWarnings("nls")
    @Override
    public void loadSymbols(File imagePath, String loadOffsetExpression, boolean readNow) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        String offset = getLoadOffset(loadOffsetExpression);
        try {
            String cmd = "file " + getFileName(imagePath) + offset;
            if (readNow) {
                cmd += " -readnow";
            }
            execute(cmd);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Uses add-symbol-file, which takes the same optional offset and -readnow suffix as file.
     */
    @SuppressWarnings("nls")
    @Override
    public void addSymbolFile(File imagePath, String loadOffsetExpression, boolean readNow) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        String offset = getLoadOffset(loadOffsetExpression);
        try {
            String cmd = "add-symbol-file " + getFileName(imagePath) + offset;
            if (readNow) {
                cmd += " -readnow";
            }
            execute(cmd);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Matches any string that contains at least one whitespace character. matches requires the
     * whole input to fit, and the surrounding .* parts absorb the rest.
     */
    private static final Pattern WHITESPACE = Pattern.compile(".*\\s.*"); //$NON-NLS-1$

    /**
     * Returns the text placed after the file name, leading space included. Null or empty input
     * gives an empty string, and a single token such as 0x1000 gives a space followed by 0x1000.
     * An expression containing spaces, such as base + 0x100, is wrapped in parentheses as (base +
     * 0x100), which keeps the whole expression together after the file name.
     */
    @SuppressWarnings("nls")
    private String getLoadOffset(String loadOffsetExpression) {
        String offset = "";
        if (loadOffsetExpression != null && !loadOffsetExpression.isEmpty()) {
            if (WHITESPACE.matcher(loadOffsetExpression).matches()) {
                offset = " (" + loadOffsetExpression + ")";
            } else {
                offset = " " + loadOffsetExpression;
            }
        }
        return offset;
    }

    /**
     * Takes only the file name, with no offset or -readnow, and restores the escapes flag as
     * loadfile does.
     */
    @SuppressWarnings("nls")
    @Override
    public void discardSymbolsFile(File imagePath) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            String cmd = "discard-symbol-file " + getFileName(imagePath);
            execute(cmd);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Same shape as discardSymbolsFile, using reload-symbol-file.
     */
    @SuppressWarnings("nls")
    @Override
    public void reloadSymbolsFile(File imagePath) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            String cmd = "reload-symbol-file " + getFileName(imagePath);
            execute(cmd);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Runs a script through the source command, in verbose mode.
     *
     * @param script the script file to run
     * @param args String of arguments to be passed to the script.
     * @throws DebugException if the command fails
     */
    @Override
    public void runScript(File script, String args) throws DebugException {
        runScript(script, args, true);
    }

    /**
     * Runs a script through the source command.
     *
     * @param script the script file to run
     * @param args String of arguments to be passed to the script.
     * @param verbose whether the source command is given the /v option.
     * @throws DebugException if the command fails
     */
    @SuppressWarnings("nls")
    @Override
    public void runScript(File script, String args, boolean verbose) throws DebugException {
        // The parts are joined as source, an optional /v, the name, a space and the arguments, and
        // then trimmed. With verbose set and empty arguments the trailing space is dropped, giving
        // source /v <name>. The escapes flag is restored in finally after the command.
        StringBuilder command = new StringBuilder("source ");
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        if (verbose) {
            command.append("/v ");
        }
        command.append(getFileName(script));
        command.append(' ');
        command.append(args);
        try {
            execute(command.toString().trim());
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Runs a script through the source command, without arguments.
     *
     * @param script the script file to run
     * @param verbose whether the source command is given the /v option.
     * @throws DebugException if the command fails
     */
    @Override
    public void runScript(File script, boolean verbose) throws DebugException {
        runScript(script, "", verbose); //$NON-NLS-1$
    }

    /**
     * Runs a script through the source command, in verbose mode and without arguments.
     *
     * @param script the script file to run
     * @throws DebugException if the command fails
     */
    @Override
    public void runScript(File script) throws DebugException {
        runScript(script, "", true); //$NON-NLS-1$
    }

    /**
     * Trimming drops the trailing space when args is empty, so the command is plain start.
     */
    @SuppressWarnings("nls")
    @Override
    public void start(String args) throws DebugException {
        execute(("start " + args).trim());
    }

    /**
     * As in start, empty args produce plain run.
     */
    @SuppressWarnings("nls")
    @Override
    public void run(String args) throws DebugException {
        execute(("run " + args).trim());
    }

    @Override
    public void resume() throws DebugException {
        execute("continue"); //$NON-NLS-1$
    }

    /**
     * The location text comes from the breakpoint service, so advance receives a target in the
     * same form that breakpoints use.
     */
    @SuppressWarnings("nls")
    @Override
    public void resumeToHere(ISourceLocation sourceLocation) throws DebugException {
        execute("advance " + breakpointService.getBreakExpr(sourceLocation));
    }

    /**
     * Same as the source-location form, with the expression built from an address.
     */
    @SuppressWarnings("nls")
    @Override
    public void resumeToHere(IAddress address) throws DebugException {
        execute("advance " + breakpointService.getBreakExpr(address));
    }

    /**
     * Finds the element's index in the stack walked under the backtrace limit, counting the top
     * frame as 0, and runs finish with that count; index 2 gives finish 2. Index 0 is the current
     * frame, so nothing is executed. An element that is not among the listed frames, including one
     * beyond the backtrace limit, throws STACK_FRAME_NOT_FOUND. Matching relies on
     * IStackElement.equals.
     */
    @Override
    public void resumeToHere(IStackElement stackElement) throws DebugException {
        int count = 0;
        for (IStackElement element : getStack().getElements()) {
            if (element.equals(stackElement)) {
                if (count > 0) {
                    execute("finish " + count); //$NON-NLS-1$
                }
                return;
            }
            count++;
        }
        throw new DebugException(Messages.STACK_FRAME_NOT_FOUND);
    }

    /**
     * The step helpers below pass their counts to execute(String, int), so a count of 1 or less
     * runs a single step.
     */
    @Override
    public void stepInstruction(int numberOfInstructions) throws DebugException {
        execute("stepi", numberOfInstructions); //$NON-NLS-1$
    }

    @Override
    public void stepOver(int numberOfInstructions) throws DebugException {
        execute("nexti", numberOfInstructions); //$NON-NLS-1$
    }

    @Override
    public void stepSourceLine(int numberOfLines) throws DebugException {
        execute("step", numberOfLines); //$NON-NLS-1$
    }

    @Override
    public void stepSourceOver(int numberOfLines) throws DebugException {
        execute("next", numberOfLines); //$NON-NLS-1$
    }

    @Override
    public void stepOut(int numberOfFrames) throws DebugException {
        execute("finish", numberOfFrames); //$NON-NLS-1$
    }

    /**
     * Appends the count only when it is above 1. Counts of 0, negative numbers and 1 all produce
     * the bare command, meaning one step, while 3 with next gives next 3.
     */
    private void execute(String command, int number) throws DebugException {
        if (number > 1) {
            execute(command + " " + number); //$NON-NLS-1$
        } else {
            execute(command);
        }
    }

    /**
     * The stopped check and the interrupt run together inside one engine task on the connection.
     * interrupt is sent only when the current execution context is not already stopped, so a
     * halted target is not interrupted again.
     */
    @Override
    @Interrupt
    public void stop() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        cn.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                if (!cn.isStopped(proxy.getInterpreterState().getCurrentExecutionContext())) {
                    execute("interrupt"); //$NON-NLS-1$
                }
                return null;
            }
        });
    }

    @SuppressWarnings("nls")
    @Override
    @Interrupt
    public void terminate() throws DebugException {
        // Don't try to execute command when the connection is already lost
        try {
            this.interpreter.getConnection();
        } catch (DebugException e) {
            return;
        }
        // Reached only when getConnection succeeded. quit then goes through execute like any other
        // command, so its errors still reach the caller.
        execute("quit");
    }

    /**
     * Trimming removes the trailing space when the expression is empty.
     */
    @SuppressWarnings("nls")
    @Override
    public void setDebugFrom(String expression) throws DebugException {
        execute(("set debug-from " + expression).trim());
    }

    /**
     * Cancels through the connection's event manager instead of issuing a command, so nothing is
     * logged or routed through execute.
     */
    @SuppressWarnings("nls")
    @Override
    @Interrupt
    public void cancelExecution() throws DebugException {
        this.interpreter.getConnection().getEventManager().cancel();
    }

    /**
     * Parses the text with the connection's address factory in the interpreter's current execution
     * context, inside an engine task.
     */
    @Override
    public IAddress createAddress(final String stringRep) throws DebugException, AddressFormatException {
        final IConnection cn = this.interpreter.getConnection();
        IAddress result = cn.execute(new IEngineTask<DebugException, IAddress>() {
            @Override
            public IAddress run() throws DebugException {
                IExecutionContext execContext = interpreter.getState().getCurrentExecutionContext();
                return cn.getAddressFactory().createAddress(execContext, stringRep);
            }
        });
        return result;
    }

    @Override
    public Set<IAddressSpace> listAddressSpaces() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Set<IAddressSpace> result = cn.execute(new IEngineTask<DebugException, Set<IAddressSpace>>() {
            @Override
            public Set<IAddressSpace> run() throws DebugException {
                return cn.getAddressFactory().getAddressSpaces();
            }
        });
        return result;
    }

    /**
     * Reads the state once to get both the current execution context and that context's symbol
     * context. The address description is then adapted against that symbol context.
     */
    @Override
    public IAddressInformation getAddressInformation(final IAddress address) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        IAddressInformation result = cn.execute(new IEngineTask<DebugException, IAddressInformation>() {
            @Override
            public IAddressInformation run() throws DebugException {
                DSInternalState state = interpreter.getState();
                IExecutionContext execContext = state.getCurrentExecutionContext();
                return AddressDescriptionAdapter.adaptIAddressDescription(address, state.getSymbolContext(execContext));
            }
        });
        return result;
    }

    @Override
    @Deprecated
    public byte[] readMemory(IAddress address, int length, boolean useCache) throws DebugException {
        return getMemoryService().readMemory(address, length, useCache);
    }

    @Override
    @Deprecated
    public byte[] readMemory(IAddress address, int length, int accessWidth, boolean useCache) throws DebugException {
        return getMemoryService().readMemory(address, length, accessWidth, useCache);
    }

    @Override
    @Deprecated
    public void writeMemory(IAddress address, byte[] bytes) throws DebugException {
        getMemoryService().writeMemory(address, bytes);
    }

    @Override
    @Deprecated
    public void writeMemory(IAddress address, int accessWidth, byte[] bytes) throws DebugException {
        getMemoryService().writeMemory(address, accessWidth, bytes);
    }

    /**
     * Unlike most queries here, it captures the current execution context before the engine task
     * runs rather than inside it.
     */
    @Override
    public IAddress getExecutionAddress() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        final IExecutionContext execContext = this.proxy.getInterpreterState().getCurrentExecutionContext();
        IAddress result = cn.execute(new IEngineTask<DebugException, IAddress>() {
            @Override
            public IAddress run() throws DebugException {
                return cn.getExecutionState().getExecutionAddress(execContext);
            }
        });
        return result;
    }

    /**
     * Returns one entry per source location found at the address, in search order; an address
     * without line information gives an empty list. When an entry's file has no local path, the
     * source locator is asked to find the file before the position is wrapped.
     */
    @Override
    public List<ISourceStatement> getSourceLines(final IAddress address) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        List<ISourceStatement> result = cn.execute(new IEngineTask<DebugException, List<ISourceStatement>>() {
            @Override
            public List<ISourceStatement> run() throws DebugException {
                List<com.belbelio.debug.core.interfaces.sources.ISourceLocation> locations = cn.getSourceLocationSearch().findSourceLocationsByAddress(address, null);
                List<ISourceStatement> lines = new ArrayList<ISourceStatement>();
                for (com.belbelio.debug.core.interfaces.sources.ISourceLocation location : locations) {
                    ISourcePosition position = location.getSourcePosition();
                    ISourceFileName filename = position.getSourceFile();
                    if (filename.getLocalPathName() == null) {
                        cn.getSymbolController().getSourceLocate().findFile(filename);
                    }
                    lines.add(new SourcePositionAdapter(position));
                }
                return lines;
            }
        });
        return result;
    }

    /**
     * Wraps each file name from the debug information as a SourceFileNameAdapter without looking
     * for a local copy; locateSourceFile does that lookup.
     */
    @Override
    public List<ISourceFile> listSourceFiles() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        List<ISourceFile> result = cn.execute(new IEngineTask<DebugException, List<ISourceFile>>() {
            @Override
            public List<ISourceFile> run() throws DebugException {
                Collection<ISourceFileName> filenames = cn.getSourceLocationSearch().listSourceFiles();
                List<ISourceFile> files = new ArrayList<ISourceFile>();
                for (ISourceFileName filename : filenames) {
                    files.add(new SourceFileNameAdapter(filename));
                }
                return files;
            }
        });
        return result;
    }

    /**
     * Returns the argument unchanged when it already has a host file or when the locator finds
     * nothing; otherwise it returns a new adapter over the found name. A file without a host file
     * must be a SourceFileNameAdapter, because the locator searches for its underlying name.
     */
    @Override
    public ISourceFile locateSourceFile(final ISourceFile file) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        ISourceFile result = cn.execute(new IEngineTask<DebugException, ISourceFile>() {
            @Override
            public ISourceFile run() throws DebugException {
                ISourceFile sourceFile = file;
                if (sourceFile.getHostFile() == null) {
                    SourceFileNameAdapter adapterFile = ((SourceFileNameAdapter) sourceFile);
                    ISourceFileName foundFile = cn.getSymbolController().getSourceLocate().findFile(adapterFile.getUnderlyingSourceFile());
                    if (foundFile != null) {
                        sourceFile = new SourceFileNameAdapter(foundFile);
                    }
                }
                return sourceFile;
            }
        });
        return result;
    }

    /**
     * Maps a file, line and column to code address ranges across every loaded image. Each matching
     * source location contributes a range from its address up to one byte before the next source
     * location; a line at 0x8000 followed by a statement at 0x8010 gives 0x8000 to 0x800F. A match
     * with no following location contributes nothing, and with no images loaded the result is
     * empty.
     */
    @Override
    public List<IAddressRange> sourceToAddressRanges(final ISourceLocation location) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        List<IAddressRange> result = cn.execute(new IEngineTask<DebugException, List<IAddressRange>>() {
            @Override
            public List<IAddressRange> run() throws DebugException {
                List<IAddressRange> ranges = new ArrayList<IAddressRange>();
                final List<ISymbol> images = cn.getSymbolController().getSymbolTable().getRootSymbol().findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.IMAGE));
                if (images.isEmpty()) {
                    return ranges;
                }
                List<com.belbelio.debug.core.interfaces.sources.ISourceLocation> sourceLocs = null;
                ISourceFileName fileName;
                // An adapter already carries the engine's file name. Any other ISourceFile is
                // rebuilt from its debug-file path.
                if (location.getFileName() instanceof SourceFileNameAdapter) {
                    fileName = ((SourceFileNameAdapter) location.getFileName()).getUnderlyingSourceFile();
                } else {
                    ISourceFile fn = location.getFileName();
                    fileName = new SourceFileName(fn.getDebugFile());
                }
                ISourcePosition position = new SourcePosition(fileName, location.getLineNumber(), location.getColumnNumber());
                ISourceLocationSearch sourceLocSearch = cn.getSymbolController().getSourceLocationSearch();
                for (ISymbol image : images) {
                    sourceLocs = sourceLocSearch.findSourceLocationsBySourcePosition(image.asImageSymbol(), position, null);
                    for (com.belbelio.debug.core.interfaces.sources.ISourceLocation loc : sourceLocs) {
                        List<com.belbelio.debug.core.interfaces.sources.ISourceLocation> nextLocations = sourceLocSearch.findNextSourceLocationsByAddress(loc.getAddress(), null);
                        if (!nextLocations.isEmpty()) {
                            IAddressRange range = AddressRangeFactory.getAddressRange(loc.getAddress(), nextLocations.get(0).getAddress().addOffset(-1L));
                            ranges.add(range);
                        }
                    }
                }
                return ranges;
            }
        });
        return result;
    }

    /**
     * Walks down from the top frame and stops when the stack runs out or when limit frames have
     * been collected; a limit of 0 means no limit. The second Stack argument is true only when the
     * walk reached a null frame, not when it stopped at the limit.
     */
    private Stack getStackInternal(IConnection connection, int limit, IExecutionContext execContext) throws DebugException {
        List<IStackElement> elements = new ArrayList<IStackElement>();
        IStackWalker walker = connection.getStackContext().getStackWalker();
        IStackFrame frame = walker.getTopStackFrame(execContext);
        IStackElement element = new StackFrameAdapter(frame);
        // On the first pass previousElement is the extra adapter made above for the top frame and
        // element is a new adapter for the same frame, so no range is stored when their stack
        // addresses compare equal. On later passes the range between two consecutive listed frames
        // is stored on the one nearer the top, so the last listed frame never gets a range.
        while (frame != null && (limit == 0 || elements.size() < limit)) {
            IStackElement previousElement = element;
            if (frame != null) {
                element = new StackFrameAdapter(frame);
                elements.add(element);
            }
            // Determine stack address range
            IAddressRange range = determineStackAddressRange(previousElement, element);
            if (range != null) {
                ((StackFrameAdapter) previousElement).setStackAddressRange(range);
            }
            frame = walker.nextStackFrame(frame);
        }
        return new Stack(elements, frame == null);
    }

    /**
     * Returns the address range lying between the stack addresses of two stack elements.
     *
     * @return IAddressRange, or null if either element is null or both have the same stack address
     * @throws DebugException
     */
    private IAddressRange determineStackAddressRange(IStackElement previousElement, IStackElement element) throws DebugException {
        IAddressRange range = null;
        if (previousElement == null) {
            return null;
        }
        if (element == null) {
            return null;
        }
        IAddress previousAddress = previousElement.getStackAddress();
        IAddress address = element.getStackAddress();
        // The range runs from the lower stack address to one byte below the higher one, whichever
        // element holds it. 0x1000 and 0x1040 give 0x1000 to 0x103F in either order.
        if (previousAddress.compareTo(address) != 0) {
            if (previousAddress.compareTo(address) < 0) {
                range = AddressRangeFactory.getAddressRange(previousAddress, address.addOffset(-1L));
            } else {
                range = AddressRangeFactory.getAddressRange(address, previousAddress.addOffset(-1L));
            }
        }
        return range;
    }

    /**
     * Uses the given limit, with 0 meaning unlimited, instead of the backtrace-limit setting.
     */
    @Override
    public Stack getStack(final int limit) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Stack result = cn.execute(new IEngineTask<DebugException, Stack>() {
            @Override
            public Stack run() throws DebugException {
                IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                return getStackInternal(cn, limit, execContext);
            }
        });
        return result;
    }

    /**
     * Reads the backtrace-limit setting in the same engine task as the walk, so the limit in force
     * at walk time applies.
     */
    @Override
    public Stack getStack() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Stack result = cn.execute(new IEngineTask<DebugException, Stack>() {
            @Override
            public Stack run() throws DebugException {
                int limit = cn.getSettingsRegistry().findSetting(BacktraceLimitSetting.KEY).getValue();
                IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                return getStackInternal(cn, limit, execContext);
            }
        });
        return result;
    }

    @Override
    public int getStackLimit() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Integer result = cn.execute(new IEngineTask<DebugException, Integer>() {
            @Override
            public Integer run() throws DebugException {
                return cn.getSettingsRegistry().findSetting(BacktraceLimitSetting.KEY).getValue();
            }
        });
        return result;
    }

    /**
     * Changes the setting through a command, so getStackLimit and getStack() see the new value
     * afterwards.
     */
    @SuppressWarnings("nls")
    @Override
    public void setStackLimit(int limit) throws DebugException {
        execute("set backtrace limit " + limit);
    }

    @SuppressWarnings("nls")
    @Override
    public void setCurrentStackLevel(int level) throws DebugException {
        execute("select-frame " + level);
    }

    @Override
    public Value evaluateExpression(IExecutionContext execContext, String expression) throws DebugException {
        return evaluateExpression(execContext, expression, true);
    }

    @Override
    public Value evaluateExpression(String expression) throws DebugException {
        return evaluateExpression(null, expression, true);
    }

    /**
     * Evaluates the text in the symbol context of the interpreter's current execution context. The
     * result is wrapped in a Value that keeps the proxy, that context and the original expression
     * text. allowSideEffects goes straight to the evaluator, and the shorter overloads pass true.
     */
    @Override
    public Value evaluateExpression(IExecutionContext execContext, final String expression, final boolean allowSideEffects) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Value result = cn.execute(new IEngineTask<DebugException, Value>() {
            @Override
            public Value run() throws DebugException {
                DSInternalState state = interpreter.getState();
                IExecutionContext execContext = state.getCurrentExecutionContext();
                IExpressionValue value = evaluator.evaluate(expression, state.getSymbolContext(execContext), allowSideEffects);
                return new Value(getProxy(), execContext, value, expression, null);
            }
        });
        return result;
    }

    @Override
    public Value evaluateExpression(String expression, boolean allowSideEffects) throws DebugException {
        return evaluateExpression(null, expression, allowSideEffects);
    }

    /**
     * Registers the observer for its own event class. On the first registration through this
     * service, it also builds a status for each active execution context and sends one
     * ExecutionStateChangedEvent through the connection's event source, so observers present at
     * that point learn the current state without waiting for a change. Later registrations skip
     * this step because connectionEventSent stays true.
     */
    @Override
    public <T extends IEvent> void addEventObserver(final ISingleEventObserver<T> observer) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        cn.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                cn.getEventManager().addEventObserver(observer.getEventClass(), observer);
                if (!connectionEventSent) {
                    List<IExecutionStatus> contexts = new ArrayList<IExecutionStatus>();
                    // Checks each state in the order powered down, held in reset, paused, running.
                    // A context in none of these states is reported as stopped, with its current
                    // execution address and its register set keys.
                    for (IExecutionContext execContext : cn.listActiveExecutionContexts()) {
                        if (cn.isPoweredDown(execContext)) {
                            contexts.add(ExecutionStatusFactory.createPoweredDownStatus(cn, execContext));
                        } else if (cn.isHeldInReset(execContext)) {
                            contexts.add(ExecutionStatusFactory.createHeldInResetStatus(cn, execContext));
                        } else if (cn.isPaused(execContext)) {
                            contexts.add(ExecutionStatusFactory.createPausedStatus(cn, execContext));
                        } else if (cn.isRunning(execContext)) {
                            contexts.add(ExecutionStatusFactory.createRunningStatus(cn, execContext));
                        } else {
                            contexts.add(ExecutionStatusFactory.createStoppedStatus(cn, execContext, new NonLazyAddress(cn.getExecutionState().getExecutionAddress(execContext)), cn.getRegisterContext(execContext)
                                    .getRegisterSetKeys()));
                        }
                    }
                    cn.getEventSource().sendEvent(new ExecutionStateChangedEvent(cn, contexts, true, true));
                    connectionEventSent = true;
                }
                return null;
            }
        });
    }

    /**
     * Removes the observer under its own event class, so it must report the same class it had when
     * it was added.
     */
    @Override
    public <T extends IEvent> void removeEventObserver(final ISingleEventObserver<T> observer) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        cn.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                cn.getEventManager().removeEventObserver(observer.getEventClass(), observer);
                return null;
            }
        });
    }

    @Override
    public Set<String> listCommands() {
        return this.interpreter.getCommandList();
    }

    /**
     * First looks for function or inlined-function symbols that cover the address, and falls back
     * to code objects only when none are found. The first match of the chosen search is used, and
     * null means no symbol covers the address. Ranges are copied into a new list, or left empty
     * when the symbol has none, and the last argument marks inlined functions.
     */
    @Override
    public IFunction findFunction(final IAddress address) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        IFunction result = cn.execute(new IEngineTask<DebugException, IFunction>() {
            @Override
            public IFunction run() throws DebugException {
                IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                ISymbolContext context = cn.getSymbolContext(execContext);
                List<IAddressRangeSymbol> functions = context.getSymbolTable().findSymbolsByAddress(address, SymbolFilterFactory.FUNCTION_AND_INLINE_FILTER);
                if (functions.isEmpty()) {
                    functions = context.getSymbolTable().findSymbolsByAddress(address, SymbolFilterFactory.CODE_OBJECT_FILTER);
                }
                if (functions.isEmpty()) {
                    return null;
                }
                IAddressRangeSymbol function = functions.get(0);
                List<IAddressRange> ranges;
                if (function.hasRanges()) {
                    ranges = new ArrayList<IAddressRange>(function.getRanges());
                } else {
                    ranges = Collections.emptyList();
                }
                return new Function(function.getName(), FunctionHelper.getFullyQualifiedName(function), FunctionHelper.getTypedName(function, context), FunctionHelper.getDefinitionLocation(function, context),
                        SymbolUtil.getAddress(function, context), ranges, function.getKind() == SymbolKinds.INLINED_FUNCTION);
            }
        });
        return result;
    }

    /**
     * Each call creates a new proxy around the same ValueService. Two returned objects are
     * therefore never ==, although both reach the same underlying service; the other service
     * getters behave the same way.
     */
    @Override
    public IValueService getValueService() {
        IValueService wrapper = (IValueService) Proxy.newProxyInstance(IValueService.class.getClassLoader(), new Class<?>[]{IValueService.class}, new DebugServiceWrapper(this.valueService,
                this.singleThreader));
        return wrapper;
    }

    @Override
    public ITypeService getTypeService() {
        ITypeService wrapper = (ITypeService) Proxy.newProxyInstance(ITypeService.class.getClassLoader(), new Class<?>[]{ITypeService.class}, new DebugServiceWrapper(this.typeService,
                this.singleThreader));
        return wrapper;
    }

    /**
     * Locals come from the frame that InfoLocalsCommand picks for the interpreter's current
     * execution context and state. Each one is wrapped as a Variable bound to that context.
     */
    @Override
    public List<IVariable> listLocals(final IExecutionContext execContext) throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        List<IVariable> result = connection.execute(new IEngineTask<DebugException, List<IVariable>>() {
            @Override
            public List<IVariable> run() throws DebugException {
                List<IVariable> result = new ArrayList<IVariable>();
                DSInternalState state = interpreter.getState();
                IExecutionContext execContext = state.getCurrentExecutionContext();
                IStackFrame stackFrame = InfoLocalsCommand.getStackFrame(connection, execContext, state);
                List<ISymbol> variables = InfoLocalsCommand.getVariables(stackFrame, state);
                for (ISymbol variable : variables) {
                    result.add(new Variable(getProxy(), execContext, variable, true, true, null));
                }
                return result;
            }
        });
        return result;
    }

    @Override
    public List<IVariable> listLocals() throws DebugException {
        return listLocals(null);
    }

    /**
     * The result is cached under the null key of globalsCache. The same list object is returned
     * until an image, dynamic-object or context event clears the cache.
     */
    @Override
    public List<IVariable> listGlobals(final IExecutionContext execContext) throws DebugException {
        List<IVariable> cached = this.globalsCache.get(null);
        if (cached == null) {
            final IConnection connection = this.interpreter.getConnection();
            List<IVariable> result = connection.execute(new IEngineTask<DebugException, List<IVariable>>() {
                @Override
                public List<IVariable> run() throws DebugException {
                    IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                    ISymbolContext context = connection.getSymbolContext(execContext);
                    List<IVariable> result = new ArrayList<IVariable>();
                    Map<String, ISymbol> unique = new HashMap<String, ISymbol>();
                    Map<String, Set<IAddress>> addresses = new HashMap<String, Set<IAddress>>();
                    for (ISymbol s : SymbolUtil.listGlobals(execContext, context)) {
                        // Keeps symbols that are not data objects, objects or code objects, that
                        // are marked external, and that are not declarations, meaning the
                        // declaration property is absent or false.
                        if (s.getKind() != SymbolKinds.DATA_OBJECT && s.getKind() != SymbolKinds.OBJECT && s.getKind() != SymbolKinds.CODE_OBJECT) {
                            if (s.getProperties().hasExternal() && s.getProperties().getExternal() && (!s.getProperties().hasDeclaration() || !s.getProperties().getDeclaration())) {
                                String name = s.getName();
                                // Skip a same-named symbol whose address has already been listed
                                if (unique.containsKey(name)) {
                                    // The address set for a name is created on the name's second
                                    // appearance and seeded with the first symbol's address. For
                                    // example, counter at 0x2000 and then counter at 0x3000 are
                                    // both listed, while a later counter at 0x2000 fails the set
                                    // add and is skipped.
                                    if (!addresses.containsKey(name)) {
                                        Set<IAddress> set = new HashSet<IAddress>();
                                        set.add(SymbolUtil.getAddress(unique.get(name), context));
                                        addresses.put(name, set);
                                    }
                                    IAddress address = SymbolUtil.getAddress(s, context);
                                    if (!addresses.get(name).add(address)) {
                                        continue;
                                    }
                                }
                                unique.put(name, s);
                                result.add(new Variable(getProxy(), execContext, s, true, true, null));
                            }
                        }
                    }
                    return result;
                }
            });
            this.globalsCache.put(null, result);
            cached = result;
        }
        return cached;
    }

    @Override
    public List<IVariable> listGlobals() throws DebugException {
        return listGlobals(null);
    }

    /**
     * Each class symbol becomes a type built by CTypeFactory and cast to CTypeStructure. This
     * requires the factory to return that type for every class symbol.
     */
    @Override
    public List<ITypeStructure> listClasses() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        List<ITypeStructure> result = connection.execute(new IEngineTask<DebugException, List<ITypeStructure>>() {
            @Override
            public List<ITypeStructure> run() throws DebugException {
                List<ITypeStructure> result = new ArrayList<ITypeStructure>();
                IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                ISymbolContext symbolContext = connection.getSymbolContext(execContext);
                for (ISymbol s : InfoClassesCommand.listClasses(execContext, symbolContext)) {
                    result.add((CTypeStructure) CTypeFactory.createType(getProxy(), symbolContext, s));
                }
                return result;
            }
        });
        return result;
    }

    /**
     * Collects the file-static variables of every compilation unit whose path equals the file's
     * debug path, searching the debug symbols of every image. Results are cached under the
     * ISourceFile key, so cache hits depend on that type's equals and hashCode.
     */
    @Override
    public List<IVariable> listFileScopedGlobals(final IExecutionContext execContext, final ISourceFile file) throws DebugException {
        List<IVariable> cached = this.globalsCache.get(file);
        if (cached == null) {
            final IConnection connection = this.interpreter.getConnection();
            List<IVariable> result = connection.execute(new IEngineTask<DebugException, List<IVariable>>() {
                @Override
                public List<IVariable> run() throws DebugException {
                    List<IVariable> result = new ArrayList<IVariable>();
                    ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
                    List<ISymbol> fileStatic = new ArrayList<ISymbol>();
                    PathString filePath = new PathString(file.getDebugFile());
                    for (ISymbol image : root.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.IMAGE))) {
                        for (ISymbol debugSymbols : image.findChildSymbols(SymbolFilterFactory.DEBUG_SYMBOLS_FILTER)) {
                            for (ISymbol compUnit : debugSymbols.findChildSymbols(SymbolFilterFactory.getFilter(new int[]{SymbolKinds.COMPILATION_UNIT, SymbolKinds.PARTIAL_UNIT}))) {
                                PathString unitPath;
                                // A unit's path is a two-part PathString of compilation directory
                                // and name. When the directory is absent or empty, the name alone
                                // is used.
                                if (compUnit.asCompilationUnitSymbol().hasCompilationDirectory() && !compUnit.asCompilationUnitSymbol().getCompilationDirectory().equals("")) //$NON-NLS-1$
                                {
                                    String compDirPath = compUnit.asCompilationUnitSymbol().getCompilationDirectory();
                                    unitPath = new PathString(new String[]{compDirPath, compUnit.getName()});
                                } else {
                                    unitPath = new PathString(compUnit.getName());
                                }
                                // Matching uses PathString equality, so every matching unit
                                // contributes, including both a compilation unit and a partial
                                // unit that resolve to the same file.
                                if (!unitPath.equals(filePath)) {
                                    continue;
                                }
                                fileStatic.addAll(compUnit.findChildSymbols(NON_EXTERN_VARIABLE_FILTER));
                            }
                        }
                    }
                    for (ISymbol s : fileStatic) {
                        result.add(new Variable(getProxy(), execContext, s, true, true, null));
                    }
                    return result;
                }
            });
            this.globalsCache.put(file, result);
            cached = result;
        }
        return cached;
    }

    @Override
    public List<IVariable> listFileScopedGlobals(ISourceFile file) throws DebugException {
        return listFileScopedGlobals(null, file);
    }

    /**
     * A LinkedHashSet removes units that compare equal while keeping the order in which they were
     * first seen across images, and the set is then copied into a list. Producer and language are
     * set only when the symbol carries them.
     */
    @Override
    public List<ICompilationUnit> listCompilationUnits() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        List<ICompilationUnit> result = connection.execute(new IEngineTask<DebugException, List<ICompilationUnit>>() {
            @Override
            public List<ICompilationUnit> run() throws DebugException {
                LinkedHashSet<ICompilationUnit> result = new LinkedHashSet<ICompilationUnit>();
                ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
                for (ISymbol image : root.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.IMAGE))) {
                    for (ISymbol debugSymbols : image.findChildSymbols(SymbolFilterFactory.DEBUG_SYMBOLS_FILTER)) {
                        for (ISymbol sym : debugSymbols.findChildSymbols(SymbolFilterFactory.getFilter(new int[]{SymbolKinds.COMPILATION_UNIT, SymbolKinds.PARTIAL_UNIT}))) {
                            ICompilationUnitSymbol compUnit = sym.asCompilationUnitSymbol();
                            SourceFileName sf = new SourceFileName(compUnit.getName());
                            if (compUnit.hasCompilationDirectory()) {
                                sf.add(compUnit.getCompilationDirectory());
                            }
                            SourceFileNameAdapter sfna = new SourceFileNameAdapter(sf);
                            CompilationUnit cu = new CompilationUnit(sfna);
                            if (compUnit.hasProducer()) {
                                cu.setProducer(compUnit.getProducer());
                            }
                            if (compUnit.hasLanguage()) {
                                cu.setLanguage(compUnit.getLanguage());
                            }
                            result.add(cu);
                        }
                    }
                }
                return new ArrayList<ICompilationUnit>(result);
            }
        });
        return result;
    }

    /**
     * A missing print or used-by-debugger property counts as false, and a missing description as
     * null. Values that are present are cast to Boolean and IFormattedMessage.
     */
    @Override
    public List<Signal> listSignals() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        List<Signal> result = connection.execute(new IEngineTask<DebugException, List<Signal>>() {
            @Override
            public List<Signal> run() throws DebugException {
                List<Signal> result = new ArrayList<Signal>();
                for (ISignal s : InfoSignalsCommand.listSignals(connection, null)) {
                    SignalProperties props = s.getProperties();
                    boolean print = false;
                    if (props.contains(SignalProperties.PRINT_MESSAGE)) {
                        print = (Boolean) s.getProperties().getProperty(SignalProperties.PRINT_MESSAGE);
                    }
                    boolean isUsed = false;
                    if (props.contains(SignalProperties.USED_BY_DEBUGGER)) {
                        isUsed = (Boolean) props.getProperty(SignalProperties.USED_BY_DEBUGGER);
                    }
                    IFormattedMessage isUsedMessage = null;
                    if (props.contains(SignalProperties.USED_BY_DEBUGGER_DESCRIPTION)) {
                        isUsedMessage = (IFormattedMessage) props.getProperty(SignalProperties.USED_BY_DEBUGGER_DESCRIPTION);
                    }
                    result.add(new Signal(s.getId(), s.stopOnSignal(), print, s.getDescription(), isUsed, isUsedMessage));
                }
                return result;
            }
        });
        return result;
    }

    /**
     * Builds handle <id> followed by stop or nostop and print or noprint. For example, SIGINT with
     * stop true and print false gives handle SIGINT stop noprint.
     */
    @Override
    public void handleSignal(String id, boolean stop, boolean print) throws DebugException {
        String stopStr = "nostop"; //$NON-NLS-1$
        if (stop) {
            stopStr = "stop"; //$NON-NLS-1$
        }
        String printStr = "noprint"; //$NON-NLS-1$
        if (print) {
            printStr = "print"; //$NON-NLS-1$
        }
        execute(new StringBuilder("handle ").append(id).append(" ").append(stopStr).append(" ").append(printStr) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                .toString().trim());
    }

    @Override
    public void setSysroot(File sysroot) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            execute("set sysroot " + getFileName(sysroot)); //$NON-NLS-1$
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * A null or empty setting gives null rather than a File for an empty path.
     */
    @Override
    public File getSysroot() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        File result = connection.execute(new IEngineTask<DebugException, File>() {
            @Override
            public File run() throws DebugException {
                final IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                String sysRoot = connection.getSettingsRegistry().findSetting(SysRootSetting.KEY).getStringValue(execContext);
                if (sysRoot == null || sysRoot.length() == 0) {
                    return null;
                }
                return new File(sysRoot);
            }
        });
        return result;
    }

    /**
     * Splits the list on the platform path separator, converts each entry through the proxy, and
     * joins the results with the same separator. On a system that uses a colon, a:b becomes set
     * solib-search-path A:B, where A and B are the converted forms. The escapes flag is restored
     * afterwards, as in loadfile.
     */
    @Override
    public void setSoLibSearchPath(String searchPathList) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            StringBuilder searchPath = new StringBuilder();
            for (String path : searchPathList.split(File.pathSeparator)) {
                if (searchPath.length() > 0) {
                    searchPath.append(File.pathSeparator);
                }
                searchPath.append(this.proxy.getFileName(path));
            }
            execute("set solib-search-path " + searchPath.toString()); //$NON-NLS-1$
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Returns null when the setting holds no paths; otherwise it returns the setting's own string
     * form for the current execution context.
     */
    @Override
    public String getSoLibSearchPath() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        String result = connection.execute(new IEngineTask<DebugException, String>() {
            @Override
            public String run() throws DebugException {
                final IExecutionContext executionContext = proxy.getInterpreterState().getCurrentExecutionContext();

                PathListSetting setting = connection.getSettingsRegistry().findSetting(SolibSearchPathSetting.KEY);
                List<IPathStringContainer> value = setting.getValue(executionContext);
                if (value == null || value.size() == 0) {
                    return null;
                }

                return setting.getStringValue(executionContext);

            }
        });
        return result;
    }

    /**
     * Replaces the mappings rather than adding to them: existing ones are removed with unset
     * substitute-path first, then each pair is set in list order. The unset runs before the flag
     * is captured, since it involves no file names.
     */
    @Override
    public void setSubstitutePaths(TupleList<String, String> paths) throws DebugException {
        if (!getSubstitutePaths().isEmpty()) {
            execute("unset substitute-path"); //$NON-NLS-1$
        }
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();

        try {
            for (Tuple<String, String> path : paths) {
                execute("set substitute-path " + this.proxy.getFileName(path.ta) + " " + this.proxy.getFileName(path.tb)); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Reports each mapping in its original string form, source first and target second.
     */
    @Override
    public TupleList<String, String> getSubstitutePaths() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        return connection.execute(new IEngineTask<DebugException, TupleList<String, String>>() {
            @Override
            public TupleList<String, String> run() throws DebugException {
                SubstitutePathSetting setting = connection.getSettingsRegistry().findSetting(SubstitutePathSetting.KEY);
                TupleList<IPathStringContainer, IPathStringContainer> mappings = setting.listMappings();
                TupleList<String, String> result = new TupleList<String, String>();
                for (Tuple<IPathStringContainer, IPathStringContainer> mapping : mappings) {
                    result.add(mapping.ta.toOriginalString(), mapping.tb.toOriginalString());
                }
                return result;
            }
        });
    }

    /**
     * An empty list issues no command and leaves the escapes flag untouched.
     */
    @Override
    public void addSourceSearchDirectories(List<File> directories) throws DebugException {
        if (directories.size() > 0) {
            boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
            try {
                StringBuilder dirs = new StringBuilder();
                for (File dir : directories) {
                    if (dirs.length() > 0) {
                        dirs.append(" "); //$NON-NLS-1$
                    }
                    dirs.append(getFileName(dir));
                    execute("directory " + dirs.toString()); //$NON-NLS-1$
                }
            } finally {
                this.proxy.setEscapesInFilenames(escapesInFilenames);
            }
        }
    }

    /**
     * The task declares SettingsException as its checked exception. Each stored path becomes a
     * File built from its PathString text.
     */
    @Override
    public List<File> getSourceSearchDirectories() throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        return connection.execute(new IEngineTask<SettingsException, List<File>>() {
            @Override
            public List<File> run() throws SettingsException {
                final IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                PathListSetting setting = connection.getSettingsRegistry().findSetting(SearchDirectoriesSetting.KEY);
                List<IPathStringContainer> paths = setting.getValue(execContext);
                List<File> searchDirs = new ArrayList<File>();
                for (IPathStringContainer f : paths) {
                    searchDirs.add(new File(f.getPathString().toString()));
                }
                return searchDirs;
            }

        });
    }

    /**
     * Requires the connection to be a ConnectionBase, because the listener is removed from that
     * connection's target connection.
     */
    @Override
    public void removeTargetMessageListener(final ITargetMessageListener listener) throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        connection.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                ((ConnectionBase) connection).getTargetConnection().removeTargetMessageListener(listener);
                return null;
            }
        });

    }

    /**
     * Requires a ConnectionBase for the same reason as removeTargetMessageListener.
     */
    @Override
    public void addTargetMessageListener(final ITargetMessageListener listener) throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        connection.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                ((ConnectionBase) connection).getTargetConnection().addTargetMessageListener(listener);
                return null;
            }
        });
    }

    /**
     * Asks the interpreter directly, without an engine task.
     */
    @Override
    @ThreadSafe
    public String getCommandHelp(String command) {
        return this.interpreter.getCommandHelp(command);
    }

    @Override
    public File getCurrentWorkingDirectory() throws DebugException {
        return this.interpreter.getState().getCurrentWorkingDirectory();
    }

    /**
     * Uses the absolute form of the directory, so a relative File is resolved against the JVM's
     * working directory, not the interpreter's.
     */
    @SuppressWarnings("nls")
    @Override
    public void setCurrentWorkingDirectory(File cwd) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            execute("cd " + getFileName(cwd.getAbsoluteFile()));
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    /**
     * Passes the capability's id as the argument to reset.
     */
    @SuppressWarnings("nls")
    @Override
    public void resetTarget(ICapabilityKey<?> resetCapability) throws DebugException {
        execute("reset " + resetCapability.getId());
    }

    /**
     * Wraps the current execution context together with its debugger identifier, the same wrapping
     * that listThreads uses.
     */
    @Override
    public IThread getCurrentThread() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, IThread>() {
            @Override
            public IThread run() throws DebugException {
                DSInternalState state = proxy.getInterpreterState();
                IExecutionContext execContext = state.getCurrentExecutionContext();
                return new ThreadAdapter(execContext, execContext.getDebuggerIdentifier());
            }
        });
    }

    /**
     * Walks the given context's stack rather than the current one, with maxStackElements as the
     * limit and 0 meaning unlimited.
     */
    @Override
    public Stack getStack(final IExecutionContext execContext, final int maxStackElements) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Stack>() {
            @Override
            public Stack run() throws DebugException {
                return getStackInternal(cn, maxStackElements, execContext);
            }
        });
    }

    /**
     * The LinkedHashSet keeps the connection's order and drops adapters that compare equal.
     */
    @Override
    public Set<IThread> listThreads() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Set<IThread>>() {
            @Override
            public Set<IThread> run() throws DebugException {
                Set<IThread> threads = new LinkedHashSet<IThread>();
                for (IExecutionContext execContext : cn.listActiveExecutionContexts()) {
                    threads.add(new ThreadAdapter(execContext, execContext.getDebuggerIdentifier()));
                }
                return threads;
            }
        });
    }

    /**
     * Copies into a new LinkedHashSet, so the returned set is separate from the connection's
     * collection.
     */
    @Override
    public Set<IExecutionContext> listActiveExecutionContexts() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Set<IExecutionContext>>() {
            @Override
            public Set<IExecutionContext> run() throws DebugException {
                Set<IExecutionContext> threads = new LinkedHashSet<IExecutionContext>();
                threads.addAll(cn.listActiveExecutionContexts());
                return threads;
            }
        });
    }

    @Override
    public Set<IExecutionContext> listAllExecutionContexts() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Set<IExecutionContext>>() {
            @Override
            public Set<IExecutionContext> run() throws DebugException {
                Set<IExecutionContext> threads = new LinkedHashSet<IExecutionContext>();
                threads.addAll(cn.listAllExecutionContexts());
                return threads;
            }
        });
    }

    /**
     * Unlike the two listing methods above, it returns the connection's list as it is, without
     * copying.
     */
    @Override
    public List<IExecutionContextCluster> listAllClusters() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, List<IExecutionContextCluster>>() {
            @Override
            public List<IExecutionContextCluster> run() throws DebugException {
                return cn.listAllClusters();
            }
        });
    }

    @Override
    public IExecutionContext getCurrentExecutionContext() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, IExecutionContext>() {
            @Override
            public IExecutionContext run() throws DebugException {
                DSInternalState state = proxy.getInterpreterState();
                return state.getCurrentExecutionContext();
            }
        });
    }

    /**
     * Maps each requested context to its debugger identifier, reading the identifiers inside an
     * engine task.
     */
    @Override
    public Map<IExecutionContext, Integer> getExecContextNumbers(final Set<IExecutionContext> toRetrieve) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Map<IExecutionContext, Integer>>() {
            @Override
            public Map<IExecutionContext, Integer> run() throws DebugException {
                Map<IExecutionContext, Integer> result = new HashMap<IExecutionContext, Integer>();
                for (IExecutionContext execContext : toRetrieve) {
                    result.put(execContext, execContext.getDebuggerIdentifier());
                }
                return result;
            }
        });
    }

    @Override
    public Integer getExecContextNumbers(final IExecutionContext toRetrieve) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Integer>() {
            @Override
            public Integer run() throws DebugException {
                return toRetrieve.getDebuggerIdentifier();
            }
        });
    }

    /**
     * Chooses core for CORE contexts and thread for any other kind, then selects the context by
     * debugger identifier, for example thread 3. The identifier is read in an engine task, but the
     * selection command runs afterwards through execute.
     */
    @SuppressWarnings("nls")
    @Override
    public void setCurrentExecutionContext(final IExecutionContext execContext) throws DebugException {
        String command;
        if (ExecutionContextKind.CORE.equals(execContext.getKind())) {
            command = "core";
        } else {
            command = "thread";
        }
        final IConnection cn = this.interpreter.getConnection();
        int execContextNumber = cn.execute(new IEngineTask<DebugException, Integer>() {
            @Override
            public Integer run() throws DebugException {
                return execContext.getDebuggerIdentifier();
            }
        });
        execute(command + " " + execContextNumber);
    }

    /**
     * Follows the same core-or-thread rule as setCurrentExecutionContext, using the thread's own
     * kind and number.
     */
    @SuppressWarnings("nls")
    @Override
    public void setCurrentThread(final IThread thread) throws DebugException {
        String command;
        if (ExecutionContextKind.CORE.equals(thread.getKind())) {
            command = "core";
        } else {
            command = "thread";
        }
        execute(command + " " + thread.getNumber());
    }

    /**
     * Like the other getters, this builds a new wrapper around the single breakpoint service on
     * every call.
     */
    @Override
    public IBreakpointService getBreakpointService() {
        IBreakpointService wrapper = (IBreakpointService) Proxy.newProxyInstance(ITypeService.class.getClassLoader(), new Class<?>[]{IBreakpointService.class}, new DebugServiceWrapper(
                this.breakpointService, this.singleThreader));
        return wrapper;
    }

    @Override
    public IWatchpointService getWatchpointService() {
        IWatchpointService wrapper = (IWatchpointService) Proxy.newProxyInstance(IWatchpointService.class.getClassLoader(), new Class<?>[]{IWatchpointService.class}, new DebugServiceWrapper(
                this.watchpointService, this.singleThreader));
        return wrapper;
    }

    @Override
    public IMemoryMapService getMemoryMapService() {
        IMemoryMapService wrapper = (IMemoryMapService) Proxy.newProxyInstance(IMemoryMapService.class.getClassLoader(), new Class<?>[]{IMemoryMapService.class}, new DebugServiceWrapper(
                this.memoryMapService, this.singleThreader));
        return wrapper;
    }

    @Override
    public IRegisterValueService getRegisterValueService() {
        IRegisterValueService wrapper = (IRegisterValueService) Proxy.newProxyInstance(IRegisterValueService.class.getClassLoader(), new Class<?>[]{IRegisterValueService.class},
                new DebugServiceWrapper(this.registerValueService, this.singleThreader));
        return wrapper;
    }

    /**
     * Exposes the shared DebugServiceProxy; values and variables created by this class hold this
     * same object.
     */
    public DebugServiceProxy getProxy() {
        return this.proxy;
    }

    @Override
    public ISettingsService getSettingsService() {
        ISettingsService wrapper = (ISettingsService) Proxy.newProxyInstance(ISettingsService.class.getClassLoader(), new Class<?>[]{ISettingsService.class}, new DebugServiceWrapper(
                this.settingsService, this.singleThreader));
        return wrapper;
    }

    /**
     * Returns null rather than a wrapper when the constructor found no dynamic-object control.
     */
    @Override
    public IDynamicObjectService getDynamicObjectService() {
        if (this.dynamicObjectService == null) {
            return null;
        }
        IDynamicObjectService wrapper = (IDynamicObjectService) Proxy.newProxyInstance(ISettingsService.class.getClassLoader(), new Class<?>[]{IDynamicObjectService.class},
                new DebugServiceWrapper(this.dynamicObjectService, this.singleThreader));
        return wrapper;
    }

    /**
     * Finds local variables stored inside the given address range by walking frames down from the
     * top of the current execution context's stack, up to the backtrace limit, with 0 meaning
     * unlimited. Each frame's stack span reaches up to the next frame's stack address, and only a
     * frame whose span overlaps the range has its locals examined. A frame with no following frame
     * gets no span, so its locals are not examined.
     */
    @Override
    public List<Variable> getVariablesInRange(final IExecutionContext execContext, final IAddressRange range) throws DebugException {
        final IConnection connection = this.interpreter.getConnection();
        List<Variable> result = connection.execute(new IEngineTask<DebugException, List<Variable>>() {
            @Override
            public List<Variable> run() throws DebugException {
                List<Variable> result = new ArrayList<Variable>();
                ISettingsRegistry settingsRegistry = connection.getSettingsRegistry();
                int limit = settingsRegistry.findSetting(BacktraceLimitSetting.KEY).getValue();
                IStackWalker walker = connection.getStackContext().getStackWalker();
                IExecutionContext execContext = proxy.getInterpreterState().getCurrentExecutionContext();
                IStackFrame frame = walker.getTopStackFrame(execContext);
                StackFrameAdapter element = new StackFrameAdapter(frame);
                int count = 0;
                // count counts only frames beyond the top one, so a limit of 2 stops once two
                // further frames have been reached.
                do {
                    StackFrameAdapter previousElement = element;
                    IStackFrame previousFrame = frame;
                    frame = walker.nextStackFrame(frame);
                    if (frame != null) {
                        element = new StackFrameAdapter(frame);
                        count++;
                    }
                    IAddressRange frameRange = determineStackAddressRange(previousElement, element);
                    if (frameRange != null && range.overlaps(frameRange)) {
                        List<ISymbol> variables = InfoLocalsCommand.getVariables(previousFrame, interpreter.getState());
                        ISymbolContext symbolContext = previousFrame.getSymbolContext();
                        for (ISymbol variable : variables) {
                            // Each variable's location is computed from its declared type in that
                            // frame's symbol context before it is tested against the range.
                            ITypeSymbol type = variable.getProperties().getType();
                            IExpressionValue value = variable.getProperties().getLocation(symbolContext, type);
                            addVariableToMap(range, result, symbolContext, variable, value.getLocation());
                        }
                    }
                } while (frame != null && (limit == 0 || count < limit));
                return result;
            }

            // Adds the variable when a memory-address part of its location lies inside the range.
            // Piece and list locations are searched recursively through their parts, and any other
            // location kind, such as a register, is ignored.
            private void addVariableToMap(IAddressRange range, List<Variable> variableList, ISymbolContext symbolContext, ISymbol variable, ILocation location) throws IllegalStateException, DebugException {
                switch (location.getKind()) {
                    case LOCATION_ADDRESS:
                        IAddress address = location.getAddress();
                        if (range.contains(address)) {
                            variableList.add(new Variable(proxy, execContext, variable, true, true, null));
                        }
                        break;
                    case LOCATION_PIECE:
                    case LOCATION_LIST:
                        for (ILocation piece : location.listLocations()) {
                            addVariableToMap(range, variableList, symbolContext, variable, piece);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        return result;
    }

    @Override
    public List<Variable> getVariablesInRange(IAddressRange range) throws DebugException {
        return getVariablesInRange(null, range);
    }

    @Override
    public void waitForTargetToStop() throws DebugException {
        execute("wait"); //$NON-NLS-1$
    }

    @Override
    public IDisassembleService getDisassembleService() {
        IDisassembleService wrapper = (IDisassembleService) Proxy.newProxyInstance(IDisassembleService.class.getClassLoader(), new Class<?>[]{IDisassembleService.class},
                new DebugServiceWrapper(this.disassembleService, this.singleThreader));
        return wrapper;
    }

    @Override
    public IDecodeService getDecodeService() {
        IDecodeService wrapper = (IDecodeService) Proxy.newProxyInstance(IDecodeService.class.getClassLoader(), new Class<?>[]{IDecodeService.class}, new DebugServiceWrapper(this.decodeService,
                this.singleThreader));
        return wrapper;
    }

    /**
     * The deprecated forms and the explicit-context forms further down all delegate to a new
     * memory-service wrapper obtained from getMemoryService.
     */
    @Override
    @Deprecated
    public ByteOrder getByteOrder(IAddress address) {
        return getMemoryService().getByteOrder(address);
    }

    @Override
    @Deprecated
    public IInstructionSet getInstructionSet(IAddress address) {
        return getMemoryService().getInstructionSet(address);
    }

    @Override
    public IMemoryService getMemoryService() {
        IMemoryService wrapper = (IMemoryService) Proxy.newProxyInstance(IMemoryService.class.getClassLoader(), new Class<?>[]{IMemoryService.class}, new DebugServiceWrapper(this.memoryService,
                this.singleThreader));
        return wrapper;
    }

    @Override
    @Deprecated
    public List<IMemoryBlock> readMemoryBlocks(IAddress address, int length, int accessWidth, boolean useCache) throws DebugException {
        return getMemoryService().readMemoryBlocks(address, length, accessWidth, useCache);
    }

    /**
     * A connection without semihosting support reports false instead of throwing.
     */
    @Override
    public boolean isSemihostingActive() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        return cn.execute(new IEngineTask<DebugException, Boolean>() {
            @Override
            public Boolean run() throws DebugException {
                try {
                    return cn.getSemihostingInfo().isSemihostingActive();
                } catch (FeatureNotSupportedException e) {
                    return Boolean.FALSE;
                }
            }
        });
    }

    @Override
    public ISymbolService getSymbolService() throws DebugException {
        ISymbolService wrapper = (ISymbolService) Proxy.newProxyInstance(ISymbolService.class.getClassLoader(), new Class<?>[]{ISymbolService.class}, new DebugServiceWrapper(this.symbolService,
                this.singleThreader));
        return wrapper;
    }

    @SuppressWarnings("nls")
    @Override
    public void restoreImage(File imagePath, ImageFormat format, IAddress loadAddress, IAddress startAddress, IAddress endAddress) throws DebugException {
        String formatArgument = "";
        String startAddressArgument = "";
        String endAddressArgument = "";
        if (format != null) {
            formatArgument = " " + format.getCliName();
        }
        if (startAddress != null) {
            startAddressArgument = " " + startAddress;
        }
        if (endAddress != null) {
            if (startAddress == null) {
                startAddressArgument = " " + endAddress.getAddressSpace().getZeroAddress();
            }
            endAddressArgument = " " + endAddress;
        }

        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            execute("restore " + getFileName(imagePath) + formatArgument + " " + loadAddress + startAddressArgument + endAddressArgument);
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    @SuppressWarnings("nls")
    @Override
    public void dumpImage(File imagePath, ImageFormat format, IAddress startAddress, IAddress endAddress) throws DebugException {
        boolean escapesInFilenames = this.interpreter.getState().isEscapesInFilenames();
        try {
            execute("dump " + format.getCliName() + " memory " + getFileName(imagePath) + " " + startAddress.toString() + " " + endAddress.toString());
        } finally {
            this.proxy.setEscapesInFilenames(escapesInFilenames);
        }
    }

    @Override
    public IArchitecture getTargetArchitecture() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        IArchitecture result = cn.execute(new IEngineTask<DebugException, IArchitecture>() {
            @Override
            public IArchitecture run() throws DebugException {
                return cn.getTargetDetails().getArchitecture();
            }
        });
        return result;
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int length, boolean useCache) throws DebugException {
        return getMemoryService().readMemory(execContext, address, length, useCache);
    }

    @Override
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int length, int accessWidth, boolean useCache) throws DebugException {
        return getMemoryService().readMemory(execContext, address, length, accessWidth, useCache);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] bytes) throws DebugException {
        getMemoryService().writeMemory(execContext, address, bytes);
    }

    @Override
    public void writeMemory(IExecutionContext execContext, IAddress address, int accessWidth, byte[] bytes) throws DebugException {
        getMemoryService().writeMemory(execContext, address, accessWidth, bytes);
    }

    @Override
    public void fillMemory(final IExecutionContext execContext, final IAddress startAddress, final IAddress endAddress, final int size, final String expression) throws DebugException {
        getMemoryService().fillMemory(execContext, startAddress, endAddress, size, expression);
    }

    @Override
    public ByteOrder getByteOrder(IExecutionContext execContext, IAddress address) {
        return getMemoryService().getByteOrder(execContext, address);
    }

    @Override
    public IInstructionSet getInstructionSet(IExecutionContext execContext, IAddress address) {
        return getMemoryService().getInstructionSet(execContext, address);
    }

    @Override
    public List<IMemoryBlock> readMemoryBlocks(IExecutionContext execContext, IAddress address, int length, int accessWidth, boolean useCache) throws DebugException {
        return getMemoryService().readMemoryBlocks(execContext, address, length, accessWidth, useCache);
    }

    /**
     * Tests the states in the order running, held in reset, paused, powered down, terminated,
     * suspended, stopped, and the first that holds decides. A suspended context is reported with a
     * running status, a stopped one carries no execution address, and a context in none of these
     * states is left out. This order differs from the one addEventObserver uses for its first
     * event.
     */
    @Override
    public Collection<IExecutionStatus> listExecutionStatuses() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Collection<IExecutionStatus> result = cn.execute(new IEngineTask<DebugException, Collection<IExecutionStatus>>() {
            @Override
            public Collection<IExecutionStatus> run() throws DebugException {
                List<IExecutionStatus> statuses = new ArrayList<IExecutionStatus>();
                for (IExecutionContext execContext : cn.listActiveExecutionContexts()) {
                    if (cn.isRunning(execContext)) {
                        statuses.add(ExecutionStatusFactory.createRunningStatus(cn, execContext));
                    } else if (cn.isHeldInReset(execContext)) {
                        statuses.add(ExecutionStatusFactory.createHeldInResetStatus(cn, execContext));
                    } else if (cn.isPaused(execContext)) {
                        statuses.add(ExecutionStatusFactory.createPausedStatus(cn, execContext));
                    } else if (cn.isPoweredDown(execContext)) {
                        statuses.add(ExecutionStatusFactory.createPoweredDownStatus(cn, execContext));
                    } else if (cn.isTerminated(execContext)) {
                        statuses.add(ExecutionStatusFactory.createTerminatedStatus(cn, execContext));
                    } else if (cn.isSuspended(execContext)) {
                        statuses.add(ExecutionStatusFactory.createRunningStatus(cn, execContext));
                    } else if (cn.isStopped(execContext)) {
                        statuses.add(ExecutionStatusFactory.createStoppedStatus(cn, execContext, null, cn.getRegisterContext(execContext).getRegisterSetKeys()));
                    }

                }
                return statuses;
            }
        });
        return result;
    }

    /**
     * Searches the image-symbol children of every image for an object named symbolName. Only when
     * none is found does it look one level deeper, under file symbols. The first match's base
     * address is returned, or null when nothing matches.
     */
    @Override
    public IAddress lookupELFSymbolAddress(final String symbolName) throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        IAddress result = cn.execute(new IEngineTask<DebugException, IAddress>() {
            @Override
            public IAddress run() throws DebugException {
                ISymbol rootSymbol = cn.getSymbolController().getSymbolTable().getRootSymbol();

                List<ISymbol> images = searchChildren(Collections.singletonList(rootSymbol), SymbolFilterFactory.IMAGE_FILTER);
                List<ISymbol> elfSymbols = searchChildren(images, SymbolFilterFactory.IMAGE_SYMBOLS_FILTER);

                NameFilter nameFilter = new NameFilter(symbolName, SymbolFilterFactory.ANY_OBJECT_FILTER);
                List<ISymbol> result = searchChildren(elfSymbols, nameFilter);
                if (result.isEmpty()) {
                    List<ISymbol> fileSymbols = searchChildren(elfSymbols, SymbolFilterFactory.FILE_FILTER);
                    result.addAll(searchChildren(fileSymbols, nameFilter));
                }

                if (result.isEmpty()) {
                    return null;
                }

                return result.get(0).asObjectSymbol().getBaseAddress();

            }

            // Concatenates the matching direct children of each candidate, one level deep, keeping
            // candidate order.
            private List<ISymbol> searchChildren(Collection<ISymbol> toSearch, ISymbolFilter filter) throws DebugException {
                List<ISymbol> result = new ArrayList<ISymbol>();
                for (ISymbol candidate : toSearch) {
                    result.addAll(candidate.findChildSymbols(filter));
                }
                return result;
            }
        });
        return result;
    }

    @Override
    @Deprecated
    public void flushDebuggerMemoryCache() throws DebugException {
        getMemoryService().flushDebuggerMemoryCache();
    }

    /**
     * Flushes every cached region held by the connection's memory manager, not only those of the
     * current context.
     */
    @Override
    public void flushMemoryCaches() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        cn.execute(new IEngineTask<DebugException, Void>() {

            @Override
            public Void run() throws DebugException {
                cn.getMemoryContext().getMemoryManager().flushAllCachedRegions();
                return null;
            }
        });
    }

    /**
     * The current context is fetched first, in its own engine task, and only that context's
     * register cache is cleared.
     */
    @Override
    public void flushRegisterCaches() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        final IExecutionContext context = getCurrentExecutionContext();

        cn.execute(new IEngineTask<DebugException, Void>() {

            @Override
            public Void run() throws DebugException {
                cn.getRegisterCacheControl().clear(context);
                return null;
            }
        });
    }

    @Override
    public Collection<IImageInformation> listImages() throws DebugException {
        final IConnection cn = this.interpreter.getConnection();
        Collection<IImageInformation> result = cn.execute(new IEngineTask<DebugException, Collection<IImageInformation>>() {

            @Override
            public Collection<IImageInformation> run() throws DebugException {
                return cn.getImageControl().getImages();
            }
        });
        return result;
    }

    @Override
    public IDataModelService getDataModelService() {
        IDataModelService wrapper = (IDataModelService) Proxy.newProxyInstance(IDataModelService.class.getClassLoader(), new Class<?>[]{IDataModelService.class}, new DebugServiceWrapper(
                this.rtosService, this.singleThreader));
        return wrapper;
    }

    /**
     * Registration with the DS interpreter runs as an engine task on the connection, like the
     * queries above.
     */
    @Override
    public void addDSCommandGroup(final List<String> commandName, final String helpText) throws DebugException {
        IConnection cn = this.interpreter.getConnection();
        cn.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                interpreter.addExternalGroup(commandName, helpText);
                return null;
            }
        });
    }

    /**
     * Attaches the callback to a new command under the given name and help text, also inside an
     * engine task.
     */
    @Override
    public void addLeafDSCommand(final List<String> commandName, final IExternalDSCommandCallback callback, final String helpText) throws DebugException {
        IConnection cn = this.interpreter.getConnection();
        cn.execute(new IEngineTask<DebugException, Void>() {
            @Override
            public Void run() throws DebugException {
                interpreter.addExternalCommand(callback, commandName, helpText);
                return null;
            }
        });
    }

}
