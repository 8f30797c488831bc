package com.belbelio.debug.core.engine;

import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Contains settings to be used when launching the debug engine.
 *
 */
public class LauncherSettings {
    /** Target stdin */
    private InputStream stdin;
    /** Target stdout */
    private OutputStream stdout;
    /** Target stderr */
    private OutputStream stderr;
    /** Script to execute */
    private File script;
    /** RVC commands to execute */
    private File rvcfile;
    /** RVD Utilities interactive prompt */
    private boolean interactive;
    /** Filter for the device list */
    private String deviceFilter;
    /** Default to DS scripting language */
    private ScriptingLanguage scriptingLanguage;
    /** Path to an image */
    private File image;
    /** Boolean representing the decision to disable semihosting, overriding the imagePath */
    private Boolean disableSemihosting = null;
    /** Arguments if semihosting is required */
    private String semihostingArgs = null;
    /** Argument specifying the operating system to be used */
    private String operatingSystem = null;
    /** Whether to stop on connect */
    private boolean stopOnConnect = true;
    /** Whether to continue on error or not */
    private boolean continueOnError = false;
    /** Tells the engine to direct semihosting streams to the debugger console streams */
    private boolean semihostingOutputToDebuggerConsole = true;
    /** The Build Date */
    private Date buildDate;
    /** RVD Target Database root directories */
    private List<File> targetDBRootDirs;
    /** Compiled target database directory */
    private File targetDBCompiledDir;
    /** RVD Target Database platform parameter */
    private String targetDBPlatform;
    /** RVD Target Database target project selection */
    private String targetDBProject;
    /** RVD Target Database target activity selection */
    private String targetDBActivity;
    /** DTSL Address of the target to be connected */
    private String targetAddress;
    /** DTSL Options parameter */
    private String dtslOptionsFile;

    /**
     * Constructs a LauncherSettings object
     */
    public LauncherSettings() {
        // Each memory layout value starts at -1, the default the getters document. The setters
        // store any long as given, so setting -1 cannot be told apart from never setting it.
        topMem    = -1;
        stackBase = -1;
        stackLimit= -1;
        heapBase  = -1;
        heapLimit = -1;
        // DS is the default language. A later setScriptingLanguage call replaces it, including
        // with null.
        scriptingLanguage = ScriptingLanguage.DS;
    }

    /** The topMem option will place the top of memory at the top address. */
    private long   topMem;
    /** The base of the stack. */
    private long   stackBase;
    /** The limit of the stack. */
    private long   stackLimit;
    /** The base of the heap. */
    private long   heapBase;
    /** The limit of the heap. */
    private long   heapLimit;

    /**
     * Gets the top of memory, default is -1
     *
     * @return The top of memory
     */
    public long getTopMem() {
        return topMem;
    }

    /**
     * Sets the top of memory
     *
     * @param topMem Top of memory
     */
    public void setTopMem(long topMem) {
        // The value is not checked against the stack or heap values.
        this.topMem = topMem;
    }

    /**
     * Gets the stack base, default is -1
     *
     * @return The stack base
     */
    public long getStackBase() {
        return stackBase;
    }

    /**
     * Sets the stack base
     *
     * @param stackBase  The stack base
     */
    public void setStackBase(long stackBase) {
        // Stack base and limit are set independently, and nothing here checks that they form a
        // valid range.
        this.stackBase = stackBase;
    }

    /**
     * Gets the stack limit, default is -1
     *
     * @return The stack limit
     */
    public long getStackLimit() {
        return stackLimit;
    }

    /**
     * Sets the stack limit
     *
     * @param stackLimit The stack limit
     */
    public void setStackLimit(long stackLimit) {
        this.stackLimit = stackLimit;
    }

    /**
     * Gets the heap base, default is -1
     *
     * @return The heap base
     */
    public long getHeapBase() {
        return heapBase;
    }

    /**
     * Sets the heap base
     *
     * @param heapBase The heap base
     */
    public void setHeapBase(long heapBase) {
        // As with the stack, heap base and limit are not checked against each other.
        this.heapBase = heapBase;
    }

    /**
     * Gets the heap limit, default is -1
     *
     * @return The heap limit
     */
    public long getHeapLimit() {
        return heapLimit;
    }

    /**
     * Sets the heap limit
     *
     * @param heapLimit The heap limit
     */
    public void setHeapLimit(long heapLimit) {
        this.heapLimit = heapLimit;
    }

    /**
     * Gets the target stdin
     *
     * @return The stdin
     */
    public InputStream getStdin() {
        // Null until setStdin is called. The stream is held by reference and never closed by this
        // class.
        return stdin;
    }

    /**
     * Sets the target stdin
     *
     * @param stdin The stdin
     */
    public void setStdin(InputStream stdin) {
        this.stdin = stdin;
    }

    /**
     * Gets the target stdout
     *
     * @return The stdout
     */
    public OutputStream getStdout() {
        return stdout;
    }

    /**
     * Sets the target stdout
     *
     * @param stdout The stdout
     */
    public void setStdout(OutputStream stdout) {
        this.stdout = stdout;
    }

    /**
     * Gets the target stderr
     *
     * @return The stderr
     */
    public OutputStream getStderr() {
        return stderr;
    }

    /**
     * Gets the interactive flag
     *
     * @return The interactive flag
     */
    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Sets the target stderr
     *
     * @param stderr The stderr
     */
    public void setStderr(OutputStream stderr) {
        this.stderr = stderr;
    }

    /**
     * Gets the RVD Utilities script to execute
     *
     * @return The RVD Utilities script to execute
     */
    public File getScript() {
        // Null unless setScript was called. The file is not checked for existence here.
        return script;
    }

    /**
     * Sets the RVD Utilities script to execute
     *
     * @param script The RVD Utilities script to execute
     */
    public void setScript(File script) {
        this.script = script;
    }

    /**
     * Gets the RVC commands
     *
     * @return The RVC commands
     */
    public File getRvcfile() {
        return rvcfile;
    }

    /**
     * Sets the RVC commands
     *
     * @param rvcfile The RVC commands file to execute
     */
    public void setRvcfile(File rvcfile) {
        this.rvcfile = rvcfile;
    }

    /**
     * Sets the interactive mode for the debugger
     *
     * @param interactive The interactive mode.
     */
    public void setInteractive(boolean interactive) {
        // Defaults to false when never set.
        this.interactive = interactive;
    }

    /**
     * Sets the device filter
     *
     * @param filter the device filter to set
     */
    public void setDeviceFilter(String filter) {
        this.deviceFilter = filter;
    }

    /**
     * Gets the device filter if any
     *
     * @return the device filter
     */
    public String getDeviceFilter() {
        return deviceFilter;
    }

    /**
     * Sets the debugger extension language
     *
     * @param language The extension language
     */
    public void setScriptingLanguage(ScriptingLanguage language) {
        this.scriptingLanguage = language;
    }

    /**
     * Gets the debugger extension language
     *
     * @return The extension language
     */
    public ScriptingLanguage getScriptingLanguage() {
        return scriptingLanguage;
    }

    /**
     * Set the path to an image for load before connect and semihosting detection.
     *
     * @param image The image file
     */
    public void setImage(File image) {
        this.image = image;
    }

    /**
     * Get the path to an image for load before connect and semihosting detection.
     *
     * @return File
     */
    public File getImage() {
        // Null until setImage is called. The file is not read or checked here.
        return this.image;
    }

    /**
     * Whether to disable semihosting even if the image provides semihosting info
     *
     * @return true if we wish to disable
     */
    public Boolean getDisableSemihosting() {
        // There are three states: TRUE disables, FALSE enables, and null (the default) leaves the
        // choice to auto detection. Check for null before unboxing.
        return disableSemihosting;
    }

    /**
     * Set this to true to disable semihosting, or false to enable it, else
     * set it to null to auto detect.
     *
     * @param disableSemihosting The semihosting decision, or null
     */
    public void setDisableSemihosting(Boolean disableSemihosting) {
        // Null is a valid setting here, not a missing one.
        this.disableSemihosting = disableSemihosting;
    }

    /**
     * Gets the semihosting arguments passed into the target application
     *
     * @return A String containing the semihosting arguments
     */
    public String getSemihostingArgs() {
        // Null by default. The arguments are kept as one string, not split.
        return semihostingArgs;
    }

    /**
     * Sets the the semihosting arguments passed into the target application
     *
     * @param semihostingArgs A Sting containing the semihostig arguments
     */
    public void setSemihostingArgs(String semihostingArgs) {
        this.semihostingArgs = semihostingArgs;
    }


    /**
     * Retrieve the operating system specified at launch
     *
     * @return A String containing the name of the specified operating system
     */
    public String getTargetOperatingSystem() {
        // Backed by the operatingSystem field, and null until set.
        return operatingSystem;
    }

    /**
     * Sets the name of the operating system to use
     *
     * @param operatingSystem A String containing the name of the operating system to use
     */
    public void setTargetOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    /**
     * Gets the stopOnConnect flag
     *
     * @return True iff the connect is to stop after connecting
     */
    public boolean getStopOnConnect() {
        // Defaults to true, unlike continueOnError, which defaults to false.
        return stopOnConnect;
    }

    /**
     * Sets the stopOnConnect flag
     *
     * @param stopOnConnect Connection stops as soon as possible if true
     */
    public void setStopOnConnect(boolean stopOnConnect) {
        this.stopOnConnect = stopOnConnect;
    }

    /**
     * Gets the continueOnError flag
     *
     * @return  True iff debugger continues on error
     */
    public boolean getContinueOnError() {
        return continueOnError;
    }

    /**
     * Set the continueOnError flag
     *
     * @param value The required value, true if debugger should continue on error
     */
    public void setContinueOnError(boolean value) {
        continueOnError = value;
    }

    /**
     * Gets the semihostingOutputToDebuggerConsole flag
     *
     * @return True if semihosting streams should be redirected to
     * the debugger console output and input, if possible.
     */
    public boolean getSemihostingOutputToDebuggerConsole() {
        return semihostingOutputToDebuggerConsole;
    }

    /**
     * Sets the semihostingOutputToDebuggerConsole flag
     *
     * @param value true if semihosting streams should be set to the debugger console
     * output and input. Defaults to true;
     */
    public void setSemihostingOutputToDebuggerConsole(boolean value) {
        semihostingOutputToDebuggerConsole = value;
    }

    /**
     * Sets the build date
     *
     * @param buildDate The build date of the debugger
     */
    public void setBuildDate(Date buildDate) {
        // The date is copied, so later changes to the caller's Date do not alter the stored value.
        // A null argument throws NullPointerException from getTime.
        this.buildDate = new Date(buildDate.getTime());
    }

    /**
     * Gets the build date
     *
     * @return The build date of the debugger
     */
    public Date getBuildDate() {
        // Returns null until setBuildDate is called. Otherwise it returns a fresh copy, so callers
        // cannot change the stored date.
        if (buildDate != null) {
            return new Date(buildDate.getTime());
        }
        return null;
    }

    public void setTargetDBRootDirs(List<File> dir) {
        // Unlike the build date, the list is kept by reference, so later changes made by the
        // caller show through getTargetDBRootDirs.
        targetDBRootDirs = dir;
    }

    public void setTargetDBCompiledDir(File dir) {
        targetDBCompiledDir = dir;
    }

    public void setTargetDBPlatform(String platform) {
        targetDBPlatform = platform;
    }

    public void setTargetDBProject(String project) {
        targetDBProject = project;
    }

    public void setTargetDBActivity(String activity) {
        targetDBActivity = activity;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<File> getTargetDBRootDirs() {
        return targetDBRootDirs;
    }

    public File getTargetDBCompiledDir() {
        return targetDBCompiledDir;
    }

    public String getTargetDBPlatform() {
        return targetDBPlatform;
    }

    public String getTargetDBProject() {
        return targetDBProject;
    }

    public String getTargetDBActivity() {
        return targetDBActivity;
    }

    /**
     * Stored as given. The address format is not checked here.
     */
    public void setTargetAddress(String address) {
        targetAddress = address;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    /**
     * The options file is kept as a String path, unlike the File-typed settings, and it is not
     * resolved here.
     */
    public void setDTSLOptionsFile(String optionsFile) {
        dtslOptionsFile = optionsFile;
    }

    public String getDTSLOptionsFile() {
        return dtslOptionsFile;
    }

}
