package com.belbelio.debug.interpreter.ds;

import com.belbelio.debug.core.engine.breakpoints.BreakpointGroup;
import com.belbelio.debug.core.engine.expreval.ExpressionLocationFactory;
import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.engine.symbols.filters.NameFilter;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ExecutionContextChangedEvent;
import com.belbelio.debug.core.interfaces.events.StackChangedEvent;
import com.belbelio.debug.core.interfaces.execution.IRunControl;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.files.IFileFactory;
import com.belbelio.debug.core.interfaces.files.ILocateVariableResolver;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterListener;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.IScript;
import com.belbelio.debug.core.interfaces.interpreter.IScriptStack;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISetting;
import com.belbelio.debug.core.interfaces.settings.ISettingsGroup;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingKey;
import com.belbelio.debug.core.interfaces.settings.SettingsException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.ILocationDescription;
import com.belbelio.debug.core.interfaces.symbols.IRootSymbol;
import com.belbelio.debug.core.interfaces.symbols.IScopeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFilter;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.IVariableSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.conditional.DSScopeState;
import com.belbelio.debug.interpreter.ds.commands.list.ListFileDetails;
import com.belbelio.debug.interpreter.ds.settings.ARMGroup;
import com.belbelio.debug.interpreter.ds.settings.AbstractInstSetSetting;
import com.belbelio.debug.interpreter.ds.settings.ArchitectureSetting;
import com.belbelio.debug.interpreter.ds.settings.ArmFallBackModeSetting;
import com.belbelio.debug.interpreter.ds.settings.ArmForceModeSetting;
import com.belbelio.debug.interpreter.ds.settings.AutoSolibSetting;
import com.belbelio.debug.interpreter.ds.settings.BacktraceGroup;
import com.belbelio.debug.interpreter.ds.settings.BacktraceLimitSetting;
import com.belbelio.debug.interpreter.ds.settings.BlockingRunControlSetting;
import com.belbelio.debug.interpreter.ds.settings.BreakpointAutoHwSetting;
import com.belbelio.debug.interpreter.ds.settings.BreakpointSkipModeSetting;
import com.belbelio.debug.interpreter.ds.settings.DebugFromSetting;
import com.belbelio.debug.interpreter.ds.settings.EndianSetting;
import com.belbelio.debug.interpreter.ds.settings.EscapeInFilesNamesSetting;
import com.belbelio.debug.interpreter.ds.settings.ListSizeSetting;
import com.belbelio.debug.interpreter.ds.settings.PrintCurrentVMIDSetting;
import com.belbelio.debug.interpreter.ds.settings.PrintFullSourcePathSetting;
import com.belbelio.debug.interpreter.ds.settings.PrintLibraryNotFoundWarning;
import com.belbelio.debug.interpreter.ds.settings.PrintStopInfoSetting;
import com.belbelio.debug.interpreter.ds.settings.SearchDirectoriesSetting;
import com.belbelio.debug.interpreter.ds.settings.SolibSearchPathSetting;
import com.belbelio.debug.interpreter.ds.settings.StepModeSetting;
import com.belbelio.debug.interpreter.ds.settings.StopOnSolibEventSetting;
import com.belbelio.debug.interpreter.ds.settings.SubstitutePathSetting;
import com.belbelio.debug.interpreter.ds.settings.SysRootSetting;
import com.belbelio.debug.interpreter.ds.settings.WildCardStyleSetting;
import com.belbelio.debug.interpreters.Filenames;
import com.belbelio.debug.output.PrintGroup;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * A class that represents the internal state of the interpreter. The commands
 * will get and set variables in this class in order to change/update the
 * interpreter's state.
 * </p>
 * @see DSInterpreter
 */
public class DSInternalState implements ILocateVariableResolver, IFileFactory, IInterpreterState
{
	/**
	 * Current working directory
	 */
	public static final String VAR_CWD = "$cwd";
	/**
	 * Compilation directory of the current scope
	 */
	public static final String VAR_CDIR = "$cdir";
	/**
	 * Directory of current macro script
	 */
	public static final String VAR_SDIR = "$sdir";
	/**
	 * Directory of the current symbols file
	 */
	public static final String VAR_IDIR = "$idir";
	/**
	 * Image entry point.
	 */
	public static final String VAR_ENTRYPOINT = "$entrypoint";
	
	
	//
	// Default search directories built from the special variables above
	//
	public static final String DEFAULT_DIRECTORY_VALUE = VAR_CDIR + File.pathSeparator + VAR_CWD + File.pathSeparator
	        + VAR_IDIR;
	public static final String DEFAULT_LINES_VALUE = "10";
	
	/**
	 * A pattern used to identify parts of an expression that match internal interpreter variables.
	 */
	private static final Pattern internalHistoryVars = Pattern.compile("\\$\\$?([0-9]+)"); //$NON-NLS-1$

	private final Deque<DSScopeState> scopeState = new ArrayDeque<DSScopeState>();
	private final DSInterpreter interpreter;
	
	private final IConnection connection;

	// Last printed address and output style, used to repeat the "x" command.

	private IExpressionValue lastPrintedAddress = null;

	/**
	 * Boxed so it can be returned as an Integer. The setter only accepts an int, so it is never
	 * set to null through it.
	 */
	private Integer memoryDumpWidth = 4;

	private int memoryDumpCount = 1;

	/**
	 * The "/x" style is used for "x" repeats until a command supplies another style.
	 */
	private OutputStylerConfiguration stylerConfig = new OutputStylerConfiguration(new String[] { "/x" }); //$NON-NLS-1$

	/**
	 * Sets the working directory used by newly created interpreter states.
	 */
	public static void setDefaultCurrentWorkingDirectory(File newDir)
	{
		// Only affects states created afterwards. Each instance copies the static value once, when
		// its fields are initialised.
		defaultCWD = newDir;
	}

	/** The directory where the interpreter was started. */
	private static File defaultCWD = new File(System.getProperty("user.dir")); //$NON-NLS-1$

	/**
	 * Current interpreter working directory.
	 */
	private File currentWorkingDirectory = defaultCWD;
	
	/** The current symbols file. */
	private File currentSymbolsFile = null;
	
	private int stackLevel = 0;

	private boolean fullSourcePath = false;

	private int internalVarCount = 0;
	private IScopeSymbol historyVarContainer;
	private IVariableSymbol lastInternalVar;
	private ISymbol penultimateInternalVar;
	private int maxHistorySize = 256;
	private IAddress lastStoppedAddress;

	private boolean running = false;

	private boolean executionFinished = false;

	public DSInternalState(DSInterpreter interpreter, IConnection conn) throws DebugException
	{
		this.interpreter = interpreter;
		this.connection = conn;
		// The constructor pushes one base scope entry, so getCurrentScopeState has something to
		// return before any if, while or define scope is entered.
		pushScopeState();
		resetState();
	}

	public DSInterpreter getInterpreter()
	{
		return interpreter;
	}

	public void resetState()
	{
		lastPrintedSource = null;
	}

	// ***************************************************************************
	// State for repeating the "x" command with the same output style.

	public IExpressionValue getLastPrintedAddress()
	{
		return this.lastPrintedAddress;
	}

	public void setLastPrintedAddress(IExpressionValue lastPrintedAddress)
	{
		this.lastPrintedAddress = lastPrintedAddress;
	}

	public Integer getLastMemoryDumpWidth()
	{
		return this.memoryDumpWidth;
	}

	public void setLastMemoryDumpWidth(int memoryDumpWidth)
	{
		this.memoryDumpWidth = memoryDumpWidth;
	}

	public void setOutputStyleConfig(OutputStylerConfiguration stylerConfig)
	{
		this.stylerConfig = stylerConfig;
	}

	public OutputStylerConfiguration getOutputStyleConfig()
	{
		return this.stylerConfig;
	}

	//
	// END Repeat "x" command.
	// ***************************************************************************

	/**
	 * Changes the internal running state. Resets the stack level if the target is now running.
	 * 
	 * @param running true if running.
	 */
	public void setRunning(boolean running)
	{
		// A run invalidates the selected frame, so selection restarts from the top frame once the
		// target stops.
		if (running)
		{
			// Reset stack when we start running.
			stackLevel = 0;
		}
		this.running = running;
	}
	
	/**
	 * Sets the current execution state of the target.
	 * 
	 * @param executionFinished true to indicate that execution has terminated.
	 */
	public void setExecutionFinished(boolean executionFinished)
	{
		this.executionFinished = executionFinished;
	}
	
	/**
	 * Returns the current execution state.
	 * 
	 * @see setExecutionFinished()
	 * 
	 * @return true if execution has terminated.
	 */
	public boolean isExecutionFinished()
	{
		return executionFinished;
	}
	
	/**
	 * Whether the target is running or not. The highest level state.
	 */
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Sets the last printed address as an int pointer to the given address.
	 */
	public void setLastPrintedAddress(IConnection connection, IAddress address) throws TargetException, PropertyException, DebugException
	{
		ISymbol root = connection.getSymbolController().getSymbolTable().getRootSymbol();
		List<ISymbol> symbols = root.findChildSymbols(new NameFilter("int", SymbolFilterFactory.BASE_TYPE_FILTER));
		// Takes the first base type named int in the root symbol. If there is none, get(0) throws
		// IndexOutOfBoundsException.
		ITypeSymbol intType = symbols.get(0).asTypeSymbol();
		IExecutionContext execContext = getCurrentExecutionContext();
		ISymbolContext symbolContext = connection.getSymbolContext(execContext);
		ITypeSymbol ptrType = SymbolUtil.getPointer(intType, symbolContext);
		ExpressionLocationFactory factory = new ExpressionLocationFactory();
		// The address is wrapped as an int pointer so a repeated "x" command has a typed value to
		// continue from.
		IExpressionValue nextAddr = factory.createAddressValueLocation(symbolContext, ptrType, address);
		setLastPrintedAddress(nextAddr);
	}

	//
	// Initialize the interpreter default settings.
	//
	public void initSettings() throws SettingsException
	{
		
		// ======================
		// prepare the arm group
		// ======================

		final ISettingsRegistry registry = this.connection.getSettingsRegistry();
		// Every add goes through addIfNecessary, so calling this again, or against a registry that
		// already holds these entries, leaves existing groups, settings and their values
		// untouched.
		final ISettingsGroup rootGroup = registry.getRootGroup();
		final ISettingsGroup armGroup = this.addIfNecessary(rootGroup, new ARMGroup(registry, "arm"));

		this.addIfNecessary(registry, armGroup, new ArmFallBackModeSetting(this.connection));
		this.addIfNecessary(registry, armGroup, new ArmForceModeSetting(this.connection));

		// =========================
		// prepare the break group
		// =========================

		final ISettingsGroup bpGroup = this.addIfNecessary(rootGroup, new BreakpointGroup(registry));

		this.addIfNecessary(registry, bpGroup, new BreakpointAutoHwSetting());
		this.addIfNecessary(registry, bpGroup, new BreakpointSkipModeSetting(this.connection));
		

		// =========================
		// prepare the print group
		// =========================

		final ISettingsGroup printGroup = this.addIfNecessary(rootGroup, new PrintGroup(registry));

		this.addIfNecessary(registry, printGroup, new PrintLibraryNotFoundWarning());
		this.addIfNecessary(registry, printGroup, new PrintFullSourcePathSetting());
		this.addIfNecessary(registry, printGroup, new PrintStopInfoSetting());
		this.addIfNecessary(registry, printGroup, new PrintCurrentVMIDSetting());
		

		// =========================
		// prepare the back trace group
		// =========================

		final ISettingsGroup backtraceGroup = this.addIfNecessary(rootGroup, new BacktraceGroup(registry));

		// Starts with a backtrace limit of 100 frames when the setting is not already registered.
		this.addIfNecessary(registry, backtraceGroup, new BacktraceLimitSetting(100));		

		IArchitecture arch;

		try
		{
			// A failure to read target details is not fatal. The architecture setting is then
			// created with null.
			arch = this.connection.getTargetDetails().getArchitecture();
		}

		catch (DebugException ignore)
		{
			arch = null;
		}

		// Get and set the default values for each setting

		this.addIfNecessary(registry, rootGroup, new ArchitectureSetting(arch));
		this.addIfNecessary(registry, rootGroup, new EndianSetting(this.connection));
		this.addIfNecessary(registry, rootGroup, new SolibSearchPathSetting(this.connection, this));
		this.addIfNecessary(registry, rootGroup, new SubstitutePathSetting(this.connection));
		this.addIfNecessary(registry, rootGroup, new DebugFromSetting("main"));
		this.addIfNecessary(registry, rootGroup, new SearchDirectoriesSetting(this.connection, this.getCurrentExecutionContext(), this, DEFAULT_DIRECTORY_VALUE));
		this.addIfNecessary(registry, rootGroup, new WildCardStyleSetting());
		this.addIfNecessary(registry, rootGroup, new ListSizeSetting(10));
		this.addIfNecessary(registry, rootGroup, new AutoSolibSetting(this.connection));
		this.addIfNecessary(registry, rootGroup, new StopOnSolibEventSetting(this.connection));
		this.addIfNecessary(registry, rootGroup, new StepModeSetting(IRunControl.StepOption.STEP_OVER));
		this.addIfNecessary(registry, rootGroup, new EscapeInFilesNamesSetting());
		this.addIfNecessary(registry, rootGroup, new SysRootSetting(this.connection, this));
		this.addIfNecessary(registry, rootGroup, new BlockingRunControlSetting(BlockingRunControlSetting.BlockingRunControl.SCRIPT_ONLY));
	}
	
	// Only attempts to add a setting if the setting is not already present in the registry.
	// If exists, then does not error or replace the setting.
	private void addIfNecessary(ISettingsRegistry registry, ISettingsGroup group, ISetting setting) throws SettingsException {
		// The key is looked up across the whole registry, not just in this group. A setting with
		// the same key anywhere blocks the add, and its current value is kept.
		if(registry.containsSetting(setting.getKey())) {
			return;
		}
		
		group.addChildSetting(setting);
	}
	
	// Returns the existing child group with the same name, otherwise adds the given group.
	private ISettingsGroup addIfNecessary(ISettingsGroup parentGroup, ISettingsGroup childGroup) throws SettingsException {
		// Groups match by name only. An existing group with the same name is returned and the
		// supplied group object is discarded, so its children must be added through the returned
		// group.
		final List<ISettingsGroup> childGroups = parentGroup.listSettingGroups();

		for (ISettingsGroup group : childGroups) {
			if (group.getName().equals(childGroup.getName())) {
				return group;
			}
		}

		parentGroup.addChildGroup(childGroup);
		
		return childGroup;
	}

	public void setMemoryDumpCount(int memoryDumpCount)
	{
		this.memoryDumpCount = memoryDumpCount;
	}

	public int getMemoryDumpCount()
	{
		return this.memoryDumpCount;
	}

	private ListFileDetails lastPrintedSource;

	/**
	 * Must be called after a 'list' command.
	 */
	public void setLastPrintedSource(ListFileDetails fileDetails)
	{
		this.lastPrintedSource = fileDetails;
	}

	/**
	 * Get the value set by the last "LIST" command.
	 */
	public ListFileDetails getLastPrintedSource()
	{
		return this.lastPrintedSource;
	}

	/**
	 * Gets the current interpreter working directory.
	 * 
	 * @return The current working directory object.
	 */
	public File getCurrentWorkingDirectory()
	{
		return currentWorkingDirectory;
	}
	
	/**
	 * Sets a new working directory for the interpreter.
	 * 
	 * @param newDir The new working directory for the interpreter.
	 */
	public void setCurrentWorkingDirectory(File newDir)
	{
		currentWorkingDirectory = newDir;
	}
	
	/**
	 * Parses a filename into a File, resolving escapes according to the 'escapes-in-filenames' setting, relative to the current
	 * working directory.
	 * 
	 * @param path The filename to be parsed.
	 * @return The resolved filename, relative to the current working directory.
	 */
	@Override
	public File parsePath(String path)
	{
		return canonicaliseFile(path, currentWorkingDirectory);
	}
	
	/**
	 * Parses a filename into a File, resolving escapes according to the 'escapes-in-filenames' setting, without a base directory.
	 * 
	 * @param path The filename to be parsed.
	 * @return The resolved filename.
	 */
	public File parsePathRelative(String path)
	{
		return canonicaliseFile(path, null);
	}
	
	public void popScopeState()
	{
		// ArrayDeque.pop throws NoSuchElementException when empty, so pops must pair with pushes
		// and the base entry must not be popped.
		scopeState.pop();
	}
	
	public void pushScopeState()
	{
		scopeState.push(new DSScopeState());
	}
	
	/**
	 * Gets the Scope State for the current scoped command.
	 * 
	 * At the time that this method is called the top of the stack will be for the current scope. This could be for "if", "while", or "define".
	 * 
	 * @return The current scoped command's state.
	 */
	public DSScopeState getCurrentScopeState()
	{
		// ArrayDeque.peek returns null if the deque has been emptied.
		return scopeState.peek();
	}
	
	private Map<String, String> getIdirSdirMap()
	{
		final Map<String, String> result = new HashMap<String, String>();
		
		// sdir is the script file parent directory or the current working directory.
		String sdir = getValue("sdir");
		// Keys are stored without the "$" prefix. sdir falls back to the working directory in
		// getValue, while idir is left out when there is no absolute symbols directory.
		if (sdir != null)
		{
			result.put("sdir", sdir);
		}

		// idir is only set if the symbols file directory is known.
		String idir = getValue("idir");
		if (idir != null)
		{
			result.put("idir", idir);
		}
		
		return result;
	}
	
	private File canonicaliseFile(String path, File base)
	{
		// The base is null for parsePathRelative, so the result is not anchored to the working
		// directory.
		return Filenames.resolveFilename(base, path, isEscapesInFilenames(), getIdirSdirMap());
	}
	
	public void setEscapesInFilenames(boolean escapesInFilenames) throws SettingsException
	{
		getSetting(EscapeInFilesNamesSetting.KEY).setValue(getCurrentExecutionContext(), escapesInFilenames);
	}
	
	public boolean isEscapesInFilenames()
	{	
		// If the setting cannot be read, escapes are treated as off.
		try
		{
			return getSetting(EscapeInFilesNamesSetting.KEY).getValue(getCurrentExecutionContext());
		}
		catch (SettingsException e)
		{
			return false;
		}
	}
	
	public void setFullSourcePath(boolean fullSourcePath)
	{
		this.fullSourcePath = fullSourcePath;
	}
	
	public boolean isFullSourcePath()
	{
		return fullSourcePath;
	}
	
	/**
	 * Get the short form or long form of the file depending on whether full source paths are enabled.
	 * 
	 * @return the path to the file
	 */
	public String getSourcePath(final String file)
	{
		if (fullSourcePath)
		{
			return file;
		}
		else
		{
			// Both "/" and "\\" count as separators regardless of platform. For example,
			// "src/a\\b.c" becomes "b.c". A trailing separator gives an empty string.
			final int lio = Math.max(file.lastIndexOf("/"), file.lastIndexOf("\\"));
			if (lio == -1)
			{
				return file;
			}
			else
			{
				return file.substring(lio + 1);
			}
		}
	}
	
	/**
	 * Gets the value for the given variable name without the $.
	 * 
	 * The following special variables are supported:
	 * 	$cwd - Gets the current working directory of the interpreter.
	 *  $cdir - Gets the compilation directory of the innermost compilation unit of the current scope, or an empty
	 *          string if none is found.
	 *  $sdir - Gets the directory of the current script, or the current working directory if there is no script file.
	 *  $idir - Gets the directory of the current symbols file if it is an absolute path, otherwise null.
	 *  $entrypoint - Gives the image entry point address, or null if unavailable.
	 *        
	 * @param variableName The name of the variable without a $ on the front. e.g. can pass in "cwd" to get the current working directory.
	 * @return Returns the value of the given variable.
	 */
	public String getValue(String variableName)
	{
		// The name is passed without the "$" prefix and compared after prepending it. For example,
		// "cwd" matches VAR_CWD, but "$cwd" would not match anything.
		if ((VAR_CWD).equals("$" + variableName)){
			return getCurrentWorkingDirectory().getAbsolutePath();
		}
		else if ((VAR_CDIR).equals("$" + variableName)){
			// Navigate up the symbols to find the compilation unit (symbol kind 3) of the current scope.
			try
			{
				ISymbol scope = getSymbolContext(getCurrentExecutionContext()).getMostLocalScopeSymbol(null);
				// Climbs from the innermost scope until it reaches a compilation-unit symbol that
				// records a compilation directory. Units without one are skipped, so an outer
				// unit's directory can be used.
				while(scope != null && 
						!(scope.getKind() == SymbolKinds.COMPILATION_UNIT && scope.asCompilationUnitSymbol().hasCompilationDirectory())) 
				{
					scope = scope.getParentSymbol();
				}
				
				if(scope != null){
					return scope.asCompilationUnitSymbol().getCompilationDirectory();
				}
			}
			catch (DebugException ex)
			{
				// Fall through to return an empty string.
			}

			// No file/directory found - just return an empty string.
			return "";
		}
		else if ((VAR_SDIR).equals("$" + variableName)){
			IScript currentScript = getScriptStack().getCurrentScript();
			if (currentScript != null && currentScript.getFile() != null)
			{
				return currentScript.getFile().getParentFile().getPath();
			}
			else
			{
				// No current script - return the interpreter current working directory
				return getCurrentWorkingDirectory().getAbsolutePath();
			}
		}
		else if ((VAR_IDIR).equals("$" + variableName) && getCurrentSymbolsFile() != null){
			File file = getCurrentSymbolsFile().getParentFile();
			// A relative symbols-file directory yields no value here. Execution falls through to
			// the final null, so $idir only ever expands to an absolute path.
			if (file.isAbsolute())
			{
				return file.toString();
			}
		}
		else if ((VAR_ENTRYPOINT).equals("$" + variableName)) {
			try
			{
				// A null entry point and a DebugException both give null, so callers cannot tell
				// them apart.
				IAddress entryPoint = connection.getImageControl().getEntryPoint();
				if (entryPoint == null)
				{
					return null;
				}
				
				return entryPoint.toString();
			} catch (DebugException e) {
				//Eat the exception and simply return null.
			}
		}
		
		return null;
	}
	
	/**
	 * <p>Stores the address at which execution last stopped.</p>
	 * @param lastStoppedAddress The address at which execution stopped
	 */
	public void setLastStoppedLocation(IAddress lastStoppedAddress)
	{
		this.lastStoppedAddress = lastStoppedAddress;
	}
	
	/**
	 * <p>Gets the address at which execution last stopped.</p>
	 * @return The address at which execution stopped
	 */
	public IAddress getLastStoppedLocation()
	{
		return this.lastStoppedAddress;
	}
	
	/**
	 * Stores the supplied value in the history of previous variables so that it can be recalled later.
	 * 
	 * @param value The value to be remembered.
	 * @return The 1 based integer index which the variable can be used under in future.
	 */
	public int addInternalVariable(IExpressionValue value) throws DebugException
	{
		// Order matters in this method. The numbered "$N" entry is created first. Then the
		// outgoing "$" value is copied into "$$" before the old "$" symbol is erased. Only after
		// that is "$" rebound to the new value. Erasing "$" first would leave nothing to copy into
		// "$$".
		++internalVarCount;
		
		createInternalVar(connection.getSymbolController(), "$" + internalVarCount, value); //$NON-NLS-1$
		
		ITypeSymbol type;

		IExecutionContext execContext = getCurrentExecutionContext();
		ISymbolContext context = connection.getSymbolContext(execContext);
		if (lastInternalVar != null)
		{
			type = null;
			if (lastInternalVar.hasType())
			{
				type = lastInternalVar.getType();
			}
			if (penultimateInternalVar != null)
			{
				// Only one "$$" symbol exists at a time. The previous one is erased before its
				// replacement is created under the same name.
				penultimateInternalVar.erase();
			}
			// The type is null when the previous "$" symbol has none. The location ignores the
			// type and returns the stored value anyway.
			IExpressionValue lastValue = lastInternalVar.getLocation(context, type);
			penultimateInternalVar = createInternalVar(connection.getSymbolController(), "$$", lastValue); //$NON-NLS-1$
		}
		
		if (lastInternalVar != null)
		{
			lastInternalVar.erase();
		}
		
		lastInternalVar = createInternalVar(context, "$", value); //$NON-NLS-1$
		
		// Pruning keeps at most maxHistorySize numbered entries. For example, with a limit of 256
		// and internalVarCount at 300, limit is 44, so "$1" to "$44" are erased. The returned
		// index stays 300, so numbers are never reused.
		if (internalVarCount > maxHistorySize)
		{
			final int limit = internalVarCount - maxHistorySize;
			
			ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
			ISymbol container = getInterpreterVarContainer(symtab.getSymbolFactory(), symtab.getRootSymbol());
			
			List<ISymbol> deadChildren = container.findChildSymbols(new ISymbolFilter()
			{
				@Override
				public boolean returnSymbol(ISymbol symbol) throws DebugException
				{
					String name = symbol.getName();
					// The history pattern needs at least one digit, so it matches "$12" and "$$12"
					// but not the bare "$" or "$$" entries. Those two are never pruned here.
					final Matcher m = internalHistoryVars.matcher(name);
					if (!m.matches())
					{
						return false;
					}
					
					// Names here come only from the pattern's digit group, so parseInt sees
					// decimal digits only. A run of digits too long for an int would still throw
					// NumberFormatException.
					int i = Integer.parseInt(m.group(1));
					if (i <= limit)
					{
						return true;
					}
					else
					{
						return false;
					}
				}

				@Override
				public List<ISymbol> childrenToSearch(ISymbol symbol) throws DebugException
				{
					return symbol.findChildSymbols(null);
				}
			});

			for (ISymbol child : deadChildren)
			{
				child.erase();
			}
		}

		return internalVarCount;
	}
	
	/**
	 * Gets the previous variable stored in the history.
	 * 
	 * @return An IExpressionValue object representing the previous variable or null if the object doesn't exist.
	 */
	public IExpressionValue getPreviousVariable() throws TargetException, PropertyException, DebugException
	{
		if (lastInternalVar != null)
		{
			IExecutionContext execContext = getCurrentExecutionContext();
			return lastInternalVar.getLocation(connection.getSymbolContext(execContext), lastInternalVar.getType());
		}
		else return null;
	}
	
	/**
	 * Create an internal variable with the specified name and value.
	 * 
	 * @param controller The symbol controller which provides the symbol table.
	 * @param varName The name of the variable.
	 * @param value The value of the variable.
	 * @return The created variable symbol.
	 */
	private IVariableSymbol createInternalVar(ISymbolController controller, final String varName, final IExpressionValue value) throws DebugException
	{
		ISymbolTable symtab = controller.getSymbolTable();
		IRootSymbol rootSymbol = symtab.getRootSymbol();
		
		IScopeSymbol interpreterVarContainer = getInterpreterVarContainer(symtab.getSymbolFactory(), rootSymbol);
		
		// The variable's location always evaluates to the stored value.
		ILocationDescription location = new ILocationDescription()
		{
			@Override
			public IExpressionValue evaluate(ISymbolContext context, ITypeSymbol type) throws DebugException, TargetException
			{
				// The stored value is captured at creation, so the variable always evaluates to
				// that value, not to a fresh read of the target.
				return value;
			}
		};
		
		IVariableSymbol symbol = symtab.getSymbolFactory().createVariableSymbol(interpreterVarContainer, varName, value.getTypeSymbol(),
				location);
		
		symbol.setExternal(true);
		
		return symbol;
	}

	public IScopeSymbol getInterpreterVarContainer(ISymbolFactory symbolFactory, IScopeSymbol rootSymbol) throws DebugException
	{
		// The container is created once per state, on first use. Later calls ignore the factory
		// and root arguments.
		if(historyVarContainer == null){
			historyVarContainer = symbolFactory.createInterpreterUnitSymbol(rootSymbol, "DS internal var container");
		}
		return historyVarContainer;
	}

	public void setCurrentSymbolsFile(File currentSymbolsFile)
	{
		this.currentSymbolsFile = currentSymbolsFile;
	}

	/**
	 * Gets the current symbols file.
	 * 
	 * @return the current symbols file or null if no symbols has been loaded.
	 */
	public File getCurrentSymbolsFile()
	{
		return currentSymbolsFile;
	}
	
	public void setMaxHistorySize(int maxHistorySize)
	{
		this.maxHistorySize = maxHistorySize;
	}
	
	public int getMaxHistorySize()
	{
		return maxHistorySize;
	}
	
	/**
	 * Retrieves the active symbol context for evaluation.
	 * 
	 * @param execContext The execution context within the OS. Must not be null.
	 * @return The symbol context for the current frame. If the target is running, a context on the root symbol whose
	 * program address cannot be read.
	 * @throws DebugException If there is a problem fetching the symbol context.
	 */
	public @NonNull ISymbolContext getSymbolContext(final IExecutionContext execContext) throws DebugException
	{
		ISymbolContext symbolContext = null;
		
		// While the target runs, frames cannot be walked. A root-scope context is returned
		// instead, and any caller asking it for the program address gets a DebugException.
		if (connection.isRunning(execContext))
		{
			IRootSymbol rootSymbol = connection.getSymbolController().getSymbolTable().getRootSymbol();
			return new ScopedSymbolContext(connection, execContext, rootSymbol) {
				@Override
				public IAddress getProgramAddress() throws DebugException
				{
					throw new DebugException(Messages.UNABLE_TO_READ_PROGRAM_ADDRESS);
				}
			};
		}
		IStackWalker stackWalker = connection.getStackContext().getStackWalker();
		int level = stackLevel;
		
		IStackFrame stackFrame = stackWalker.getTopStackFrame(execContext);
		symbolContext = stackFrame.getSymbolContext();
		// Walks stackLevel frames down from the top frame. If the stack runs out first, the
		// context of the deepest frame reached is returned rather than an error. For example, a
		// level of 5 with only 3 frames yields the third frame's context.
		while (level > 0)
		{
			stackFrame = stackWalker.nextStackFrame(stackFrame);
			if (stackFrame == null)
			{
				return symbolContext;
			}
			symbolContext = stackFrame.getSymbolContext();
			--level;
		}
		return symbolContext;
	}
	
	public int getCurrentStackLevel()
	{
		return stackLevel;
	}
	
	public void setStackLevel(int level)
	{
		// The level is not checked against the stack depth here; getSymbolContext clamps to the
		// deepest frame. Clearing the last listed source makes the next list start from the new
		// frame, not from the previous listing.
		stackLevel = level;
		setLastPrintedSource(null);
		try
		{
			// Failure to send the event is ignored. The level has already been stored.
			connection.getEventSource().sendEvent(new StackChangedEvent(connection, getCurrentExecutionContext(), level));
		}
		catch (DebugException ex)
		{
		}
	}
	
	/**
	 * Whether hardware breakpoints are used automatically or not.
	 * 
	 * @return true if they are using hw breakpoints automatically.
	 * @throws SettingsException 
	 */
	public boolean getBreakpointAutoHw() throws SettingsException
	{	
		return getSetting(BreakpointAutoHwSetting.KEY).getValue(getCurrentExecutionContext());
	}
	
	public IInstructionSet getArmMode(final IAddress address) throws SettingsException
	{
		// Precedence is: the force mode if set, then the instruction set recorded in the region
		// table for the address, then the fallback mode. A null address skips the region table. A
		// DebugException ends the lookup with whatever was found so far, which can be null.
		IInstructionSet instructionSet = getArmForceMode();
		if (instructionSet == null)
		{
			try 
			{
				if (address != null)
				{
					final RegionTableProperties properties = connection.getMemoryContext()
							.getRegionTable()
							.find(address);
					if (properties != null && properties.contains(RegionTableProperties.INSTRUCTION_SET))
					{
						instructionSet = properties.getProperty(RegionTableProperties.INSTRUCTION_SET);
					}
				}
				if (instructionSet == null)
				{
					instructionSet = getArmFallbackMode();
				}
			}
			catch (DebugException ignore)
			{
			}
		}
		
		return instructionSet;
	}
	
	public IInstructionSet getArmFallbackMode() throws SettingsException
	{
		AbstractInstSetSetting setting = connection.getSettingsRegistry().findSetting(ArmFallBackModeSetting.KEY);
		return setting.getValue();
	}
	
	public void setArmFallbackMode(IInstructionSet instructionSet) throws SettingsException
	{
		AbstractInstSetSetting setting = connection.getSettingsRegistry().findSetting(ArmFallBackModeSetting.KEY);
		setting.setValue(instructionSet);
	}
	
	public IInstructionSet getArmForceMode() throws SettingsException
	{
		AbstractInstSetSetting setting = connection.getSettingsRegistry().findSetting(ArmForceModeSetting.KEY);
		return setting.getValue();
	}
	
	public void setArmForceMode(IInstructionSet instruction) throws SettingsException
	{
		AbstractInstSetSetting setting = connection.getSettingsRegistry().findSetting(ArmForceModeSetting.KEY);
		setting.setValue(instruction);
	}

	
	/**
	 * Shared by the static checks below. Tokens stop at the first non-word character, so a path
	 * separator ends a variable name.
	 */
	private static final Pattern VAR_PATTERN = Pattern.compile("(\\$\\w+)");

	/**
	 * Finds the variable tokens in s, and checks if they are resolved.
	 * 
	 * The special variables $cdir, $cwd, $idir and $sdir are not considered unresolved. This function checks for
	 * unresolved variables that may represent user input.
	 * 
	 * @param s The string to check.
	 * @return True if an unresolved variable is found, false otherwise.
	 */
	public static boolean containsUnresolvedNonSpecialVariables(String s)
	{
		// A token is "$" followed by word characters, so "$cwdx" is one token and counts as
		// unresolved. $entrypoint is not exempt either. For example, "$cdir:$foo" returns true
		// because of $foo, while "$cdir:$cwd" returns false.
		Matcher m = VAR_PATTERN.matcher(s);
		while (m.find())
		{
			if(m.group(1).equals(VAR_CDIR)
					|| m.group(1).equals(VAR_CWD)
					|| m.group(1).equals(VAR_IDIR)
					|| m.group(1).equals(VAR_SDIR)) continue;
				return true;
			}
		return false;
	}
	
	/**
	 * Finds the variable tokens in s.
	 * 
	 * @param s The string to check.
	 * @return True if a variable is found, false otherwise.
	 */
	public static boolean containsVariables(String s)
	{
		Matcher m = VAR_PATTERN.matcher(s);
		if (m.find())
		{
				return true;
		}
		return false;
	}
	
	
	private IScriptStack getScriptStack()
	{
		return interpreter.getSharedState().getScriptStack();
	}
	
	
	private <T extends ISetting> T getSetting(SettingKey<T> key) throws SettingsException
	{
		ISettingsRegistry registry = connection.getSettingsRegistry();
		// Unchecked cast. It relies on the registry holding a setting of the key's type under that
		// key.
		return registry.findSetting(key);
	}
	
	//
	// Some settings or global states
	//
	
	public String getDebugFromExpression(IExecutionContext execContext) throws SettingsException
	{
		return getSetting(DebugFromSetting.KEY).getStringValue(execContext);
	}
	
	public WildcardStyle getWildcardStyle() throws SettingsException
	{
		WildCardStyleSetting setting = getSetting(WildCardStyleSetting.KEY);
		return setting.getValue();
	}
	
	
	public IExecutionContext getCurrentExecutionContext()
	{
		ISharedInterpreterState sharedState = interpreter.getSharedState();
		
		return sharedState.getCurrentExecutionContext();
	}
	public void setCurrentExecutionContext(IExecutionContext execContext) throws DebugException
	{
		ISharedInterpreterState sharedState = interpreter.getSharedState();
		IExecutionContext current = sharedState.getCurrentExecutionContext();
		// Setting the same context again sends no event. Setting null while the current context is
		// null still stores null and sends an event.
		if (current != null && current.equals(execContext))
		{
			return;
		}
		
		sharedState.setCurrentExecutionContext(execContext);
		connection.getEventSource().sendEvent(new ExecutionContextChangedEvent(connection, execContext));
	}
	
	private IInterpreterListener sourceCommandListener = null;
	public synchronized IInterpreterListener getSourceCommandListener(IInterpreterListener defaultValue) {
		// The first call fixes the listener, even if the default passed is null. Later calls
		// ignore their argument. The method is synchronized so concurrent first callers see the
		// same listener.
		if (this.sourceCommandListener == null) {
			this.sourceCommandListener = defaultValue;
		}
		return this.sourceCommandListener;
	}
	
	private boolean recomputeExecContext = true;
	
	public boolean recomputeExecContext() {
		return recomputeExecContext;
	}
	
	/**
	 * Returns the value just passed in, not the previous value.
	 */
	public boolean recomputeExecContext(boolean recomputeExecContext) {
		this.recomputeExecContext = recomputeExecContext;
		
		return recomputeExecContext;
	}
	
	/**
	 * Looks in the active contexts first and then in all the contexts.
	 * 
	 * @param id the debugger identifier
	 * @return the matching execution context, or null if none is found
	 * @throws DebugException
	 */
	public IExecutionContext findExecutionContext(long id) throws DebugException
	{
		// Active contexts are searched before all contexts, so an active match wins. Within each
		// list, the first context with the identifier is returned.
		IExecutionContext context = findExecutionContext(connection.listActiveExecutionContexts(), id);
		if (context == null)
		{
			context = findExecutionContext(connection.listAllExecutionContexts(), id);
		}
		
		return context;
	}
	private IExecutionContext findExecutionContext(List<IExecutionContext> contexts, long id) throws DebugException
	{
		for (IExecutionContext t : contexts)
		{
			if (t.getDebuggerIdentifier() == id)
			{
				return t;
			}
		}
		
		return null;//context can't be found
	}
}
