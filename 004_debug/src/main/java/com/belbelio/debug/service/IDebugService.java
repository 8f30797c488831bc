package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.AddressFormatException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.IEvent;
import com.belbelio.debug.core.interfaces.events.ISingleEventObserver;
import com.belbelio.debug.core.interfaces.execution.IExecutionStatus;
import com.belbelio.debug.core.interfaces.image.IImageInformation;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityKey;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMessageListener;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.external.IExternalDSCommandCallback;
import com.belbelio.debug.service.address.descriptions.IAddressInformation;
import com.belbelio.debug.service.datamodel.IDataModelService;
import com.belbelio.debug.service.decode.IDecodeService;
import com.belbelio.debug.service.disassembly.IDisassembleService;
import com.belbelio.debug.service.dynamicobjects.IDynamicObjectService;
import com.belbelio.debug.service.memorymap.IMemoryMapService;
import com.belbelio.debug.service.registers.IRegisterValueService;
import com.belbelio.debug.service.settings.ISettingsService;
import com.belbelio.debug.service.symbols.ISymbolService;
import com.belbelio.debug.service.threads.IThreadService;
import com.belbelio.debug.service.types.ITypeService;
import com.belbelio.debug.service.types.ITypeStructure;
import com.belbelio.debug.service.variables.IValueService;
import com.belbelio.debug.service.variables.IVariable;
import com.belbelio.debug.service.variables.Value;
import com.belbelio.debug.service.variables.Variable;
import com.belbelio.util.TupleList;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The primary DS debug service, combining the image, run, step, memory,
 * source, stack and thread services.
 */
public interface IDebugService extends IDebugServiceProvider,
    IImageService,
    IRunService,
    IStepService,
    IMemoryService,
    ISourceService,
    IStackService,
    IThreadService
    {

    @ThreadSafe
    public IConnectionHolder getConnectionHolder();

    /**
     * Execute the given DS command.
     *
     * @param command  the command
     * @throws DebugException
     */
    void execute(String command) throws DebugException;

    /**
     * Get information about what the device can do.
     *
     * @return the capability tree
     * @throws DebugException
     */
    ICapabilitiesTree getCapabilities() throws DebugException;

    /**
     * Run the given script file.
     *
     * @param script      the debugger script to run
     * @throws DebugException
     */
    void runScript(File script) throws DebugException;

    /**
     * Run the given script file.
     *
     * @param script      the debugger script to run
     * @param encrypted   if the file is encrypted
     * @throws DebugException
     */
    void runScript(File script, boolean encrypted) throws DebugException;

    /**
     * Run the given script file.
     *
     * @param script      the debugger script to run
     * @param arguments   arguments to pass to the script
     * @throws DebugException
     */
    void runScript(File script, String arguments) throws DebugException;

    /**
     * Run the given script file.
     *
     * @param script      the debugger script to run
     * @param args  arguments to pass to the script
     * @param encrypted   if the file is encrypted
     * @throws DebugException
     */
    void runScript(File script, String args, boolean encrypted) throws DebugException;

    /**
     * Terminate the current job. This may disconnect from targets.
     *
     * @throws DebugException
     */
    @Interrupt
    void terminate() throws DebugException;

    /**
     * Cancel the currently running command.
     *
     * @throws DebugException
     */
    @Interrupt
    void cancelExecution() throws DebugException;

    /**
     * Create an address from a string and current processor
     * instruction set.
     *
     * @param address  the address string
     * @return the address value
     * @throws DebugException
     * @throws AddressFormatException
     */
    IAddress createAddress(String address) throws DebugException, AddressFormatException;

    /**
     * Get the list of mapped address spaces.
     *
     * @return the address space list
     * @throws DebugException
     */
    Set<IAddressSpace> listAddressSpaces() throws DebugException;

    /**
     * Get a description of the given address.
     *
     * @param address  the address value
     * @return the address information
     * @throws DebugException
     */
    IAddressInformation getAddressInformation(IAddress address) throws DebugException;

    /**
     * Evaluate a expression in the current execution context.
     *
     * @param context
     * @param expression
     * @return the result
     * @throws DebugException
     */
    Value evaluateExpression(IExecutionContext context, String expression) throws DebugException;

    /**
     * Evaluate a expression in the current execution context.
     *
     * @param expression
     * @return the result
     * @throws DebugException
     * @deprecated use evaluateExpression(IExecutionContext, ...)
     * Note that the current contexts for thread and stack may change
     * nearly anytime an application stops or and soft interrupt occurs.
     */
    @Deprecated
    Value evaluateExpression(String expression) throws DebugException;

    /**
     * Evaluate a expression in the current execution context.
     *
     * @param context
     * @param expression
     * @param pointersupported
     * @return the result.
     * @throws DebugException
     */
    Value evaluateExpression(IExecutionContext context, String expression, boolean pointersupported)
            throws DebugException;

    /**
     * Evaluate a expression in the current execution context.
     *
     * @param expression
     * @param pointersupported
     * @return the result
     * @throws DebugException
     */
    Value evaluateExpression(String expression, boolean pointersupported)
            throws DebugException;

    /**
     * Register an observer for a single event.
     * The observer will be called once and must listen again for further events.
     * The methods on the listener interface will be called from the client side service thread.
     *
     * @param <T>
     * @param listener
     * @throws DebugException
     */
    <T extends IEvent> void addEventObserver(ISingleEventObserver<T> listener) throws DebugException;

    /**
     * Remove an existing event observer.
     *
     * @param <T>
     * @param observer
     * @throws DebugException
     */
    <T extends IEvent> void removeEventObserver(ISingleEventObserver<T> observer) throws DebugException;

    /**
     * List all supported commands.
     *
     * @return the command list
     */
    Set<String> listCommands();

    /**
     * Attempt to find a function for the supplied address.
     *
     * @param programaddress  the program address to look up
     * @return the function info for the address, null on failure to find
     * @throws DebugException
     */
    IFunction findFunction(IAddress programaddress) throws DebugException;

    /**
     * Get the value service object to manipulate
     * Value objects
     *
     * @return the value service
     */
    IValueService getValueService();

    /**
     * Get the type service object to obtain type and structure information
     *
     * @return the type service
     */
    ITypeService getTypeService();

    /**
     * Get the local variables in the current context.
     *
     * @param context
     * @return the local list
     * @throws DebugException
     */
    List<IVariable> listLocals(IExecutionContext context) throws DebugException;

    /**
     * Get the local variables in the current context.
     *
     * @return the local list
     * @throws DebugException
     * @deprecated use listLocals(IExecutionContext)
      // Note that the current stack frame and thread can change nearly anytime an application stops
      // or and soft interrupt occurs.
    */
    @Deprecated
    List<IVariable> listLocals() throws DebugException;

    /**
     * Get the global variables in the current context.
     *
     * @param context
     * @return the global list
     * @throws DebugException
     */
    List<IVariable> listGlobals(IExecutionContext context) throws DebugException;

    /**
     * Get the global variables in the current context.
     *
     * @return the global list
     * @throws DebugException
     * @deprecated use listGlobals(IExecutionContext)
      // Note that the current thread can change nearly anytime an application stops
      // or and soft interrupt occurs.
    */
    @Deprecated
    List<IVariable> listGlobals() throws DebugException;

    /**
     * Get the C++ classes loaded in the image.
     *
     * @return the class list
     * @throws DebugException
     */
    List<ITypeStructure> listClasses() throws DebugException;

    /**
     * Get the file scoped variables in the current context.
     *
     * @param context
     * @param sourceFile
     * @return the variable list
     * @throws DebugException
     */
    List<IVariable> listFileScopedGlobals(IExecutionContext context, ISourceFile sourceFile) throws DebugException;

    /**
     * Get the file scoped variables in the current context.
     *
     * @param sourceFile
     * @return the variable list
     * @throws DebugException
     * @deprecated use listFileScopedGlobals(IExecutionContext,ISourceFile)
      // Note that the current thread can change nearly anytime an application stops
      // or and soft interrupt occurs.
    */
    @Deprecated
    List<IVariable> listFileScopedGlobals(ISourceFile sourceFile) throws DebugException;

    /**
     * Get the list of compilation units loaded in the image.
     *
     * @return the compilation units list
     * @throws DebugException
     */
    List<ICompilationUnit> listCompilationUnits() throws DebugException;

    /**
     * List supported signal handlers.
     *
     * @return the signal handler list
     * @throws DebugException
     */
    List<Signal> listSignals() throws DebugException;

    /**
     * Update debug control settings for the given Posix signal.
     *
     * @param signal  the signal name
     * @param stop    true to stop on signal
     * @param print   true to print to stdout
     * @throws DebugException
     */
    void handleSignal(String signal, boolean stop, boolean print) throws DebugException;

    /**
     * Set the system root to search for libraries.
     *
     * @param sysroot  the new system root
     * @throws DebugException
     */
    void setSysroot(File sysroot) throws DebugException;

    /**
     * Get the system root to search for libraries.
     *
     * @return the current system root
     * @throws DebugException
     */
    File getSysroot() throws DebugException;

    /**
     * Set the path to search for libraries.
     * This may be a colon separated list of directories to search.
     *
     * @param path  the new search path
     * @throws DebugException
     */
    void setSoLibSearchPath(String path) throws DebugException;

    /**
     * Get the path to search for libraries.
     *
     * @return the current search path
     * @throws DebugException
     */
    String getSoLibSearchPath() throws DebugException;

    /**
     * Set the system substitute prefixes.
     *
     * @param substitutefrom  the list of substitutable prefixes
     * @throws DebugException
     */
    void setSubstitutePaths(TupleList<String, String> substitutefrom) throws DebugException;

    /**
     * Get the list of directories that are searched for source files.
     *
     * @return the list of search directories
     * @throws DebugException
     */
    List<File> getSourceSearchDirectories() throws DebugException;

    /**
     * Adds more source search folders in the end of the existing list
     *
     * @param folders - list of folders
     * @throws DebugException
     */
    void addSourceSearchDirectories(List<File> folders) throws DebugException;

    /**
     * Get the system substitute prefixes.
     *
     * @return the list of substitutable prefixes
     * @throws DebugException
     */
    TupleList<String, String> getSubstitutePaths() throws DebugException;

    /**
     * Remove a target message listener.
     *
     * @param listener  the target message listener the user wants to remove
     * @throws DebugException
     */
    void removeTargetMessageListener(ITargetMessageListener listener) throws DebugException;

    /**
     * Add a target message listener.
     *
     * @param listener  the target message listener the user wants to add
     * @throws DebugException
     */
    void addTargetMessageListener(ITargetMessageListener listener) throws DebugException;

    /**
     * Get the help string for a command.
     *
     * @param command  the command name
     * @return the command help
     */
    String getCommandHelp(String command);


    /**
     * Get the current working directory.
     *
     * @return the current working directory
     * @throws DebugException
     */
    File getCurrentWorkingDirectory() throws DebugException;

    /**
     * Set the current working directory.
     *
     * @param cwd  the new working directory
     * @throws DebugException
     */
    void setCurrentWorkingDirectory(File cwd) throws DebugException;

    /**
     * Resets the specified target components (Eg: SOC, CORE etc.).
     * If the parameter is null
     * the whole target is reset.
     *
     * @param componentid
     * @throws DebugException
     */
    void resetTarget(ICapabilityKey<?> componentid) throws DebugException ;

    /**
     * Get the Memory Map Service for accessing memory mapped IO
     * and memory map information
     *
     * @return the memory map service
     */
    IMemoryMapService getMemoryMapService();

    /**
     * Get the breakpoint service for accessing breakpoints
     *
     * @return the breakpoint service
     */
    IBreakpointService getBreakpointService();

    /**
     * Get the Watch Point service for accessing break on data access
     *
     * @return the watchpoint service
     */
    IWatchpointService getWatchpointService();

    /**
     * Get the Register Service for accessing register values and register definitions
     *
     * @return the register value service
     */
    IRegisterValueService getRegisterValueService();

    /**
     * Get the Memory Service for accessing memory and transforming to Memory Blocks.
     *
     * @return the memory service
     */
    IMemoryService getMemoryService();

    /**
     * Sets the current instruction set of the selected core represented by the InstructionSet object
     * Returns an object of InstructionSet with the previous status of the current thread of execution
     *
     * @param instr - object representing instruction set
     */
    IInstructionSet setInstructionSet(IInstructionSet instr) throws DebugException;

    /**
     * Get a list of variables that are in the given address range
     *
     * @param context - the execution context
     * @param range - the address range
     */
    List<Variable> getVariablesInRange(IExecutionContext context, IAddressRange range) throws DebugException;

    /**
     * Get a list of variables that are in the given address range
     *
     * @param range - the address range
     * @deprecated use getVariablesInRange(IExecutionContext,...)
     * Note that the current thread can change nearly anytime an application stops
     * or and soft interrupt occurs.
     */
    @Deprecated
    List<Variable> getVariablesInRange(IAddressRange range) throws DebugException;

    /**
     * Do not return until something attached to the debug service
     * notices that the target has stopped execution.
     *
     * Note if there already is a {@link com.belbelio.debug.dtsl.interfaces.IRemoteExecutionStatusService.ExecutionState.EXECUTION_STOPPED}
     * event waiting in the queue this function will return that event immediately.

     * @throws DebugException
     */
    void waitForTargetToStop() throws DebugException;

    /**
     * Disassembler Service to get instruction information in an array of mnemonic objects
     * */
    IDisassembleService getDisassembleService();

    /**
     * Decode Service to get instruction information in a table representation
     * */
    IDecodeService getDecodeService();

    /**
     * Get the settings service for obtaining verbosity settings
     */
    ISettingsService getSettingsService();

    /**
     * Get the dynamic object service for managing dynamic objects
     *
     * @return the dynamic object service
     */
    IDynamicObjectService getDynamicObjectService();

    /**
     * Return whether semihosting is enabled or not
     * @throws DebugException
     */
    boolean isSemihostingActive() throws DebugException;

    /**
     * Get the symbol service for querying low level symbols
     *
     * @throws DebugException
     */
    @NonNull ISymbolService getSymbolService() throws DebugException;

    /**
     * Get the architecture information of the current item under debug.
     *
     * @throws DebugException
     */
    @NonNull IArchitecture getTargetArchitecture() throws DebugException;

    /**
     * Returns a valid snapshot of the current execution status of the target item.
     * @return a collection of status objects.
     */
    Collection<IExecutionStatus> listExecutionStatuses() throws DebugException;

    /**
     * Returns a valid snapshot of the images current loaded.
     * @return a collection of image information objects.
     */
    Collection<IImageInformation> listImages() throws DebugException;

    /**
     * Return the symbol address for a given symbol name in an ELF file.
     * @throws DebugException
     */
    public IAddress lookupELFSymbolAddress(String symbolName) throws DebugException;

    /**
    * flush all register caches
    * @throws DebugException
    */
    void flushRegisterCaches() throws DebugException;

    /**
     * flush all memory caches
     * @throws DebugException
     */
    void flushMemoryCaches() throws DebugException;

    /**
     * Get the data model service for managing data models
     *
     * @return the data model service
     */
    IDataModelService getDataModelService();

    /**
     * Add a new command group to DS-CLI
     * @param cmdPath  the list of command names to extend, less the last part
     * @throws DebugException
     */
    void addDSCommandGroup(final List<String> cmdPath,
                           final String help) throws DebugException;

    /**
     * Add a new leaf command to DS-CLI
     * @param cmdPath  the list of command names to extend, including the new last part
     * @param callback  the callback object, can be null if there are no subcommands
     * @param help
     * @throws DebugException
     */
    void addLeafDSCommand(final List<String> cmdPath,
                      final IExternalDSCommandCallback callback,
                      final String help) throws DebugException;
}
