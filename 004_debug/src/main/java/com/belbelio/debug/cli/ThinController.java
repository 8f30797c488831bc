package com.belbelio.debug.cli;

import com.belbelio.debug.cli.jline.DebuggerConsole;
import com.belbelio.debug.cli.version.ProductVersion;
import com.belbelio.debug.config.ConfigDBConfigurationProvider;
import com.belbelio.debug.config.IConfigurationProvider;
import com.belbelio.debug.configdatabase.ConfigDatabase;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.engine.LauncherSettings;
import com.belbelio.debug.core.engine.VersionSetting;
import com.belbelio.debug.core.engine.connection.Connection;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.engine.connection.dummy.runnable.DummyRunnableConnection;
import com.belbelio.debug.core.engine.connection.dummy.runnable.DummyTargetRunControl;
import com.belbelio.debug.core.engine.connection.dummy.DummyConnectionProperties;
import com.belbelio.debug.core.engine.connection.dummy.DummyDemandTargetMemoryAccess;
import com.belbelio.debug.core.engine.connection.dummy.DummyRootConnection;
import com.belbelio.debug.core.interfaces.connection.ConnectionException;
import com.belbelio.debug.core.interfaces.connection.ConnectionProperties;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.events.ApplicationExitValueEvent;
import com.belbelio.debug.core.interfaces.events.ConnectEvent;
import com.belbelio.debug.core.interfaces.events.DisconnectEvent;
import com.belbelio.debug.core.interfaces.events.IEventManager;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.interpreter.ICommand;
import com.belbelio.debug.core.interfaces.interpreter.IInterpreter;
import com.belbelio.debug.core.interfaces.interpreter.IPromptSupplier;
import com.belbelio.debug.core.interfaces.interpreter.ISharedInterpreterState;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.ARMConnectionProperties;
import com.belbelio.debug.core.interfaces.target.connection.IRootTargetConnection;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInterpreter;
import com.belbelio.debug.interpreter.ds.DSInterpreter;
import com.belbelio.debug.interpreter.jython.interpreter.JythonInterpreter;
import com.belbelio.debug.interpreters.IProductVersion;
import com.belbelio.debug.interpreters.InterpreterRegistry;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.os.extension.ExtensionOSAbstraction;
import com.belbelio.debug.os.linux.LinuxOSAbstraction;
import com.belbelio.debug.os.linuxkernel.LinuxKernelOSAbstraction;
import com.belbelio.debug.os.semihosting.io.SemihostingOutputStreamLogger;
import com.belbelio.debug.targetaccess.device.DTSLConnection;
import com.belbelio.debug.targetaccess.device.IRootConnection;
import com.belbelio.debug.targetaccess.device.TargetConnectionFactory;
import com.belbelio.debug.trace.commands.TraceCommandManager;
import com.belbelio.debug.trace.interfaces.ITraceCommandCallbacks;
import com.belbelio.io.Files;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * <p>Command line controller that connects to a target and runs a script and/or an interactive session.
 */
public class ThinController {
	
	/**
	 * This is the name of an environment variable, read only in connectionless mode.
	 */
	private static final String ROOT_CONNECTION_CLASS = "ROOT_CONNECTION_CLASS";

	/**
	 * This is read first as an environment variable and then as a system property.
	 */
	public static final String PROPERTY_USE_CONNECTIONLESS_CONNECTION = "USE_CONNECTIONLESS_CONNECTION";

	private static final Log log = LogFactory.getLog(ThinController.class);
	private static final Log semihostingLog = LogFactory.getLog(SemihostingOutputStreamLogger.class);

	/**
	 * The command line settings.
	 */
	private LauncherSettings settings;

	/**
	 * Observes the progress of active tasks and reflects them in the console progress indicator
	 */
	private ProgressObserver progressObserver;

	/**
	 * A single registry is shared by the DS, CMM and Jython interpreters. It holds the quit and
	 * error state that perform and doInteractive read.
	 */
	private InterpreterRegistry intReg = new InterpreterRegistry();

	/**
	 * Mapping of names of supported operating systems onto the actual OS abstraction classes
	 */
	private Map<String, Class<? extends IOperatingSystemAbstraction>> supportedOperatingSystems = new HashMap<String, Class<? extends IOperatingSystemAbstraction>>();

	/**
	 * Legacy ".rvc" file extension
	 */
	public static final String LEGACY_RVI_FILE_EXTENSION = ".rvc";

	/**
	 * Dummy execution environment ".ini" file extension
	 */
	public static final String DUMMY_EXEC_ENV_FILE_EXTENSION = ".ini";

	/**
	 * RDDI configuration ".xml" file extension
	 */
	public static final String VERSATILE_RDDI_FILE_EXTENSION = ".xml";

	/**
	 * Constructor
	 * @param settings the configuration settings
	 * @throws DebugException 
	 */
	public ThinController(LauncherSettings settings) throws DebugException {
		this.settings = settings;

		// Each abstraction is created once here only to read its identifier. The map stores the
		// class, so every lookup in createOSAbstraction creates a fresh instance.
		this.supportedOperatingSystems.put(new LinuxOSAbstraction().getIdentifier(), LinuxOSAbstraction.class);
		this.supportedOperatingSystems.put(new LinuxKernelOSAbstraction().getIdentifier(), LinuxKernelOSAbstraction.class);
	}

	/**
	 * Executes the script, and then if specified, the interactive session
	 *
	 * @return true if no errors, false otherwise
	 * @throws DebugException 
	 */
	public boolean perform() throws DebugException, CommandLineException {
        // With neither a script nor interactive mode there is nothing to run, so no connection is
        // opened.
        if (this.settings.getScript() == null && ! this.settings.isInteractive()) {
            return false;
        }

        IRootTargetConnection rddi = this.getRootConnection();
        IConnection connection = null;

        try {
            final ConnectionProperties properties = this.getConnectionProperties(this.settings);
            // The root connection must be connected before getDevice can select a device from it.
            rddi.connect(properties);
            final ITargetConnection deviceConnection = this.getDevice(rddi);
            connection = this.getConnection(deviceConnection, properties);

            final IProductVersion pv = ProductVersion.getInstance();

            VersionSetting vSetting = connection.getSettingsRegistry().findSetting(VersionSetting.KEY);
            vSetting.setVersion(pv);
            
            connection.getEventManager().addEventObserver(ApplicationExitValueEvent.class, new ApplicationExitObserver());
            connection.getEventManager().addEventObserver(ConnectEvent.class, new ConnectEventObserver());
            // A disconnect sets the shared quit flag, which makes doInteractive leave its read
            // loop after the current line.
            connection.getEventManager().addEventObserver(DisconnectEvent.class, new DisconnectEventObserver() {
            	@Override
            	public void observeEvent(DisconnectEvent event) {
            		super.observeEvent(event);
            		intReg.getState().setToQuit();
            	}
            });
            
            DSInterpreter dsInterpreter = new DSInterpreter(this.intReg);
			CMMInterpreter cmmInterpreter = new CMMInterpreter(this.intReg);
            JythonInterpreter jythonInterpreter = new JythonInterpreter(this.intReg);

            boolean continueOnError = this.settings.getContinueOnError();
            dsInterpreter.setContinueOnError(continueOnError);
            cmmInterpreter.setContinueOnError(continueOnError);
            jythonInterpreter.setContinueOnError(continueOnError);

            boolean result = true;
            DebuggerConsole console = DebuggerConsole.getConsole();
            this.progressObserver = new ProgressObserver(connection, console.getProgressIndicator());
            
            // The order matters. The interpreters are initialised before the connection connects,
            // and the Ctrl-C handler is installed only after progressObserver has been assigned,
            // because the handler reads that field. The finally block always releases the console
            // and the interpreters, even when the script throws.
            try {
            	// perform the interpreters set-up
            	this.intReg.initialise(connection, properties);
            	
            	connection.connect(properties);
            	// Wait until the connect and stop events are handled (the dummy target has no event
            	// thread of its own: this dispatches them).
            	connection.getEventManager().join();
            	// The trace commands work on the DTSL connection of a real target.
            	if (rddi instanceof IRootConnection) {
            		// Interpreters are initialised on first use: getting the DS interpreter initialises
            		// it, so that it has the command factory that the trace commands join and the state
            		// that their callbacks read.
            		intReg.getInterpreter(ScriptingLanguage.DS);
            		new TraceCommandManager(((IRootConnection) rddi).getDTSLConnection(), null, null, new ITraceCommandCallbacks() {
            			@Override
            			public IExecutionContext getExecutionContext() {
            				return dsInterpreter.getState().getCurrentExecutionContext();
            			}

            			@Override
            			public File getCurrentWorkingDirectoy() {
            				return dsInterpreter.getState().getCurrentWorkingDirectory();
            			}
            		}).addCommandsToInterpreter(dsInterpreter);
            	}
            	installInterruptSignalHandler(connection.getEventManager(), intReg.getState());
            	progressObserver.initialise();
            	
            	if (this.settings.getScript() != null) {
            		result = this.doScript();
            	}
            	
            	// The script can end the session, for example through a disconnect event, so
            	// interactive mode starts only if the connection is still up. doInteractive always
            	// returns true, so when both run, the script's result is overwritten.
            	if (connection.isConnected() && this.settings.isInteractive()) {
            		result = this.doInteractive(connection, console);
            	}
            }
            finally {
            	progressObserver.cleanup();
            	DebuggerConsole.destroyConsole();
            	intReg.terminate();
            }

            return result;
        }
        catch (ScriptException e) {
			log.error(new DebugException(Messages.SCRIPT_ERROR, e));
		}
        catch (IOException e) {
			log.error(new DebugException(Messages.UNABLE_TO_READ_FROM_CONSOLE, e));
		}
        finally {
            try {            
            	if (connection != null) {
                    connection.disconnect();
                    connection.destroy();
                }
            	
                if (rddi != null) {
                    rddi.disconnect();
                }
            }
            catch (DebugException e) {
                // A failure while closing is thrown from this finally block, so it replaces both
                // the value returned at 199 and any exception still on its way out of the try.
                throw new CommandLineException(Messages.BAD_CLOSE_CONNECTION, e);
            }
        }

        return false;
    }

	/**
	 * Get the RVC config file from a settings object.  This may be a .rvc file or .ini file.  If the latter,
	 * the RDDI config file is generated.
	 * @return the RVC config file
	 * @throws ConnectionException 
	 */
	private File getConfigFile() throws ConnectionException {
		File configurationFile = null;
		
		if (this.settings.getRvcfile() != null) {
			// Only a name ending in ".ini" is converted. Any other file, whatever its extension,
			// is passed through unchanged. The result is null when no file was given.
			if (this.settings.getRvcfile().getName().endsWith(DUMMY_EXEC_ENV_FILE_EXTENSION)) {                        
				try {
					// This changes the shared settings object, so getDevice later selects core "1"
					// when no filter was given for a .ini file.
					if (this.settings.getDeviceFilter() == null) {
						// if .ini format, use core '1' as the default                        
						this.settings.setDeviceFilter("1");
					}            	
					configurationFile = ThinController.generateRDDIConfigurationFile(this.settings.getRvcfile());
				}
				catch (IOException ioe)  {
					throw new ConnectionException(com.belbelio.debug.core.engine.Messages.FAILED_TO_GENERATE_CONFIGURATION_FILE.format(this.settings.getRvcfile()), ioe);	
				}			
			}
			else {
				configurationFile = this.settings.getRvcfile();
			}
		}		
		return configurationFile;
	}

	/**
	 *  Generates a RDDI configuration XML file from an .ini file
	 *  @param iniFile the .ini file path
	 *  @return the XML file path
	 *  @throws IOException
	 */
	public static File generateRDDIConfigurationFile(File iniFile) throws IOException {
		// The "tmp-" prefix keeps the prefix at the three characters createTempFile requires, even
		// for a file named just ".ini". replace removes every ".ini" in the name, not only the
		// suffix. For example, "core.ini" gives a file such as "tmp-core1234.xml".
		File tmpFile = File.createTempFile("tmp-" + iniFile.getName().replace(DUMMY_EXEC_ENV_FILE_EXTENSION, ""), VERSATILE_RDDI_FILE_EXTENSION);
		log.info(com.belbelio.debug.core.engine.Messages.GENERATING_CONFIGURATION_FILE.format(tmpFile, iniFile));
		// The generated file is only kept for the life of this JVM.
		tmpFile.deleteOnExit();
        
        Writer writer = new FileWriter(tmpFile);
        
        try {
	        writer.write("<?xml version=\"1.0\" ?>");
	        writer.write("<?RVConfigUtility MajorVersion=\"0\" MinorVersion=\"0\" PatchVersion=\"0\"?>");
	        writer.write("<RVConfigUtility>");
	        writer.write("<rddi type=\"rddi-debug-coredump\"/>");
	        writer.write("<coredump_ini>");
	        // The canonical path is written so that the generated XML does not depend on the
	        // working directory of whoever reads it.
	        writer.write(iniFile.getCanonicalFile().getPath());
	        writer.write("</coredump_ini>");    
	        writer.write("</RVConfigUtility>");
        }
        finally {
        	writer.close();
        }
        return tmpFile;
	}	
	
    /**
     * Executes the script.
     * @return true if no errors, false otherwise
     * @throws ScriptException 
     * @throws DebugException 
     */
    private boolean doScript() throws ScriptException, DebugException {
        File scriptFile = this.settings.getScript();        

        try {
        	// execute the script
        	this.intReg.getInterpreter(scriptFile).executeScript(scriptFile, null, true);
        }
        catch (Exception e) {
        	// Any script failure, including ScriptException, is reported as a CommandLineException
        	// naming the script file.
        	throw new CommandLineException(Messages.FAILED_TO_EXECUTE_SCRIPT.format(scriptFile), e);
        }
        
        // A script that runs to the end can still report false if the interpreters recorded errors
        // during the run.
        return this.intReg.isErrorFree();
    }

    /**
     * Interactively controls the session.
     * 
     * @param connection the connection
     * @param console the console
     * @return <code>true</code>.
     * @throws IOException
     * @throws DebugException
     */
    private boolean doInteractive(IConnection connection, final DebuggerConsole console)  throws IOException, DebugException {
    	IInterpreter<? extends ICommand<?>> interpreter = this.intReg.getInterpreter(this.settings.getScriptingLanguage());
    	IPromptSupplier supplier = interpreter.getPromptSupplier();
    	
    	String line;
    
    	// add to suppress Ctrl-C from showing in output
    	suppressCtrlCOutput(console);    
		
    	// A null line means console input has ended, which ends the session as well as the quit
    	// flag does.
    	while ((line = console.readLine(supplier.getPrompt())) != null) {
    		// skip execution if already asked to quit
    		if (!intReg.hasToQuit()) {
    			try {
    				// if last command interrupted execution then need to reset to allow new command to be executed
    				interpreter.getSharedState().setToStop(false);
					interpreter.executeLine(line, null, true);
				} catch (Exception e) {
					throw new CommandLineException(Messages.FAILED_TO_EXECUTE_SCRIPT.format(line), e);
				}
    		}
    		
    		// This is checked again after the command so that a quit issued by the command itself
    		// ends the loop before the next prompt.
    		if (intReg.hasToQuit()) {
    			break;
    		}
		}
    	
        return true;
    }

	/**
	 * Install a signal handler to cancel any event manager and interpreter executions in response to a user interrupt.
	 * Progressive interrupts are applied, either cancelling any activities being controlled by the progress observer,
	 * or if not; event manager cancel and setting to stop the interpreter.
	 * @param eventManager the event manager
	 * @param interpreterState the global interpreter state
	 */
	private <T extends ICommand<?>> void installInterruptSignalHandler(final IEventManager eventManager, final ISharedInterpreterState interpreterState) {				
		Signal.handle(new Signal("INT"), new SignalHandler() {

		    @Override
		    public void handle(Signal signal) {
		    	// check for active tasks first
		    	if (ThinController.this.progressObserver.areActiveTasks()) {
		    		ThinController.this.progressObserver.cancelActiveTasks();
		    	}
		    	else {
		    		eventManager.cancel();
		    		interpreterState.setToStop(true);
		    	}
		    }
		});
	}

	/**
	 * Read Ctrl-C from the console like any other character (and ignore it) causing the JLine library to not echo it.
	 * @param console the debugger console
	 */
	private void suppressCtrlCOutput(DebuggerConsole console) {
		// Character 3 is the Ctrl-C control code. The empty action takes the place of the
		// console's default handling, so the key is not echoed.
		console.addConsoleTriggeredAction((char)3, new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				// nothing to do -> do not want to trigger the default
			}
		});
	}
    
	private ITargetConnection getDevice(final IRootTargetConnection topLevelConnection) throws DebugException, ConnectionException {
        final String deviceFilter = this.settings.getDeviceFilter();
        return com.belbelio.debug.cli.ConnectionCreatorHelper.getDevice(deviceFilter, topLevelConnection);
    }

    /**
     * Get the connection properties specified from the settings passed
     * in (generally from command line).
     * 
     * @param settings
     *            the settings properties
     * @return a list of connection properties. Will not be <code>null</code>.
     * @throws DebugException
     * @throws PropertyException
     * @throws FileNotFoundException  
     */
	private ConnectionProperties getConnectionProperties(final LauncherSettings settings)
			throws DebugException, PropertyException, FileNotFoundException {
        final ConnectionProperties properties = new ConnectionProperties();
        final Boolean disableSemihosting = settings.getDisableSemihosting();
        if (disableSemihosting != null) {
            // The setting is a "disable" flag and the property an "enable" flag, hence the
            // negation. A null setting leaves the connection default.
            properties.setProperty(ARMConnectionProperties.ENABLE_SEMI_HOSTING, ! disableSemihosting);
        }

        final InputStream stdin = settings.getStdin();

        if (stdin != null) {
            properties.setProperty(ARMConnectionProperties.STDIN, stdin);
        }

        final OutputStream fosStdOut = settings.getStdout();

        // A stream that is not a FileOutputStream is not passed through. Output then goes to the
        // debugger console only if that option is set, and otherwise no STDOUT property is set at
        // all.
        if (fosStdOut != null && fosStdOut instanceof FileOutputStream) {
            properties.setProperty(ARMConnectionProperties.STDOUT, fosStdOut);
        }
        else if (settings.getSemihostingOutputToDebuggerConsole()) {

			/*
			 * use the debugger console to output but respecting max characters sent,
			 * to 20,000 characters
			 */
			properties.setProperty(ARMConnectionProperties.STDOUT, new SemihostingOutputStreamLogger(semihostingLog, 20000));
		}

        final OutputStream fosStdErr = settings.getStderr();
		if (fosStdErr != null && fosStdErr instanceof FileOutputStream) {
			properties.setProperty(ARMConnectionProperties.STDERR, fosStdErr);
        }
        else if (settings.getSemihostingOutputToDebuggerConsole()) {

			/*
			 * use the debugger console to output but respecting max characters sent,
			 * to 20,000 characters
			 */
			properties.setProperty(ARMConnectionProperties.STDERR, new SemihostingOutputStreamLogger(semihostingLog, 20000));
		}

        // -1 marks each of these memory values as not given, so the connection's own default
        // applies.
        if (settings.getTopMem() != -1) {
            Long topOfMemory = settings.getTopMem();
            properties.setProperty(ARMConnectionProperties.TOP_OF_MEMORY, topOfMemory);
        }

        if (settings.getStackBase() != -1) {
            properties.setProperty(ARMConnectionProperties.STACK_BASE, settings.getStackBase());
        }

        if (settings.getStackLimit() != -1) {
            properties.setProperty(ARMConnectionProperties.STACK_LIMIT, settings.getStackLimit());
        }

        if (settings.getHeapBase() != -1) {
            properties.setProperty(ARMConnectionProperties.HEAP_BASE, settings.getHeapBase());
        }

        if (settings.getHeapLimit() != -1) {
            properties.setProperty(ARMConnectionProperties.HEAP_LIMIT, settings.getHeapLimit());
        }

        if (settings.getImage() != null) {
            properties.setProperty(ARMConnectionProperties.IMAGE, settings.getImage());
        }

		if (settings.getTargetDBRootDirs() != null) {
			StringBuilder paths = new StringBuilder();
			
			for (File dir : settings.getTargetDBRootDirs()) {
				// The separator goes only between entries. For example, "/a" and "/b" give "/a:/b"
				// on Unix and "/a;/b" on Windows; createConfigurationProvider splits on the same
				// character.
				if (paths.length() > 0) {
					/*
					 * Use the same path separator as the File class for consistency with
					 * simple system properties, e.g. JAVA_HOME and PATH.
					 */
					paths.append(File.pathSeparator);
				}
				
				paths.append(dir.getAbsolutePath());
			}
			
			properties.setProperty(ConnectionProperties.CDB_XML_FILE, paths.toString());
		}
		if (settings.getTargetDBCompiledDir() != null) {
			properties.setProperty(ConnectionProperties.CDB_COMPILED_FILE, settings.getTargetDBCompiledDir().getAbsolutePath());
		}
		if (settings.getTargetDBPlatform() != null) {
			properties.setProperty(ConnectionProperties.CDB_PLATFORM_KEY, settings.getTargetDBPlatform());
		}
		if (settings.getTargetDBProject() != null) {
			properties.setProperty(ConnectionProperties.CDB_PROJECT_TYPE_KEY, settings.getTargetDBProject());
		}
		if (settings.getTargetDBActivity() != null) {
			properties.setProperty(ConnectionProperties.CDB_DEBUG_ACTIVITY_KEY, settings.getTargetDBActivity());
		}
		if (settings.getTargetAddress() != null) {
			properties.setProperty(ConnectionProperties.ADDRESS, settings.getTargetAddress());
		}
		if (settings.getDTSLOptionsFile() != null) {
			properties.setProperty(DTSLConnection.DTSL_CONFIGURATION_OPTIONS_FILE, settings.getDTSLOptionsFile());
		}

		// This is set even when not given on the command line, so the settings value always
		// overrides any configuration database default.
		properties.setProperty(ConnectionProperties.STOP_ON_CONNECT, settings.getStopOnConnect());

		// The configuration path must be in place before the configuration database adds its
		// defaults below.
		File rvcFile = this.getConfigFile();
		if (rvcFile != null) {
			properties.setProperty(ConnectionProperties.CONFIGURATION, rvcFile.getPath());
		}
		
        // Retrieve the DB paths, if required, to initialise further connection properties
		IConfigurationProvider configuration = null;

        // The database is used only when the XML roots, platform, project and activity are all
        // set. Otherwise configuration stays null, and createOSAbstraction then matches only files
        // and built-in names.
        if (hasConfigurationDatabase(properties)) {
            configuration = createConfigurationProvider(properties);
            
            configuration.addDefaultConnectionProperties(properties);
        }

		// This comes after the database step because a named OS extension is looked up through
		// that configuration.
		if (settings.getTargetOperatingSystem() != null) {
            // Create the OS - either customised, or base. This method may throw CommandLineException.
			properties.setProperty(ARMConnectionProperties.OPERATING_SYSTEM, createOSAbstraction(configuration, settings.getTargetOperatingSystem()));

        }

        return properties;
    }
    
    /**
	 * Get the root connection.
	 * @return the connection
	 * @throws DebugException 
	 */
	private IRootTargetConnection getRootConnection() throws DebugException {
		IRootTargetConnection rootConnection;
		if(useConnectionless()) {
			// The environment variable is read only in connectionless mode. It must name a class
			// with an accessible no-argument constructor that implements IRootTargetConnection;
			// without it, the built-in dummy root is used.
			if (System.getenv().containsKey(ROOT_CONNECTION_CLASS)) {
				try {
					Class<?> rootClass = Class.forName(System.getenv().get(ROOT_CONNECTION_CLASS));
					return (IRootTargetConnection) rootClass.newInstance();
				} catch (ClassCastException ce) {
					throw new DebugException(new UnlocalisedMessage("Not an IRootTargetConnection: \"" + System.getenv().get(ROOT_CONNECTION_CLASS) + "\""), ce);
				} catch (ClassNotFoundException e) {
					throw new DebugException(new UnlocalisedMessage("Could not find \"" + System.getenv().get(ROOT_CONNECTION_CLASS) + "\""), e);
				} catch (InstantiationException e) {
					throw new DebugException(new UnlocalisedMessage("Could not instantiate \"" + System.getenv().get(ROOT_CONNECTION_CLASS) + "\""), e);
				} catch (IllegalAccessException e) {
					throw new DebugException(new UnlocalisedMessage("Could not instantiate \"" + System.getenv().get(ROOT_CONNECTION_CLASS) + "\""), e);
				}
			}
			rootConnection = new DummyRootConnection();
		} else {
			rootConnection = TargetConnectionFactory.createTargetConnection();
		}
		
		return rootConnection;
	}

	/**
	 * Get the debugger connection.
	 * @param deviceConnection the device on which to connect
	 * @param properties the connection properties
	 * @return the debugger connection
	 * @throws DebugException 
	 */
	private IConnection getConnection(ITargetConnection deviceConnection, ConnectionProperties properties) throws DebugException {
		IConnection connection;
		if (useConnectionless()) {
			// This writes into the same properties object that was already given to rddi.connect.
			// The interpreters and connection.connect later receive it with this entry included.
			properties.setProperty(DummyConnectionProperties.MEM_ACCESS, new DummyDemandTargetMemoryAccess());
			connection = new DummyRunnableConnection(ByteOrder.LE, properties, deviceConnection, false);
			// The dummy target runs, steps and stops through its own run control.
			properties.setProperty(DummyConnectionProperties.RUN_CONTROL, new DummyTargetRunControl((DummyConnection) connection));
		} else {
			connection = new Connection(deviceConnection);
		}
		
		return connection;
	}

	/**
	 * Returns whether to use the connectionless connection rather
	 * than the proper connection
	 * @return boolean
	 */
	private boolean useConnectionless() {
		// The environment variable takes precedence over the system property. If it is set to
		// anything but "true" (any case), connectionless mode is off, even when the system
		// property says true.
		String result = System.getenv(PROPERTY_USE_CONNECTIONLESS_CONNECTION);
		if (result == null) {
			result = System.getProperty(PROPERTY_USE_CONNECTIONLESS_CONNECTION);
		}

		return Boolean.parseBoolean(result);
	}
    
    /**
     * Check if the properties given contain the relevant information needed to use the configuration database.
     * 
     * @param properties Map of connection properties
     * @return True if all the required properties are present, otherwise false.
     */
    private boolean hasConfigurationDatabase(ConnectionProperties properties) {
        // Check for the presence of the required properties
        if (! properties.contains(ConnectionProperties.CDB_XML_FILE)) return false;
        if (! properties.contains(ConnectionProperties.CDB_DEBUG_ACTIVITY_KEY)) return false;
        if (! properties.contains(ConnectionProperties.CDB_PLATFORM_KEY)) return false;
        if (! properties.contains(ConnectionProperties.CDB_PROJECT_TYPE_KEY)) return false;
        
        return true;
    }    
    
    /**
     * Generates configuration provider to extract OSs information.
     * 
     * @param properties the connection properties required to set up the CDB query mechanism 
     * @return An object containing the required methods for querying CDB information.
     * @throws DebugException
     */
    private IConfigurationProvider createConfigurationProvider(ConnectionProperties properties)  throws DebugException {
        final String configDb = properties.getProperty(ConnectionProperties.CDB_XML_FILE);
        final String compiledDb = properties.getProperty(ConnectionProperties.CDB_COMPILED_FILE);
		List<File> dbRoots = null;

		/*
		 * Split the multiple paths before attempting to validate the paths,
		 * and cope with multiple occurrences of the path separator.
		 */
		if (configDb.contains(File.pathSeparator)) {
			// Empty segments from doubled or trailing separators are dropped. For example,
			// "/a::/b:" gives the two roots /a and /b.
			String[] paths = configDb.split(File.pathSeparator);
			dbRoots = new ArrayList<File>(paths.length);
			
			for (String path : paths) {
				if (!path.isEmpty()) {
					dbRoots.add(new File(path));
				}
			}
		}
		else {
			// The single-root list is immutable.
			dbRoots = Collections.singletonList(new File(configDb));
		}
		
        return new ConfigDBConfigurationProvider(dbRoots, compiledDb != null ? new File(compiledDb) : null);
    }
    
    /**
     * Try to create the OS abstraction
     * 
     * @param configuration CDB object
     * @param os The OS to create
     * @return An instance of the OS abstraction requested
     * @exception CommandLineException 
     * @exception DebugException 
     */
    private IOperatingSystemAbstraction createOSAbstraction(IConfigurationProvider configuration, String os) throws CommandLineException, DebugException {
        File f = new File(os);
        
        IOSExtension extension = null;
        
        // First check if it is a file
        if (f.exists()) {
            // An existing path is tried as an extension file first. If it holds no extension, the
            // name is still looked up in the database and then among the built-in OSes.
            extension = loadOSExtension(f);
        }
        
        // If not a file, check in the ConfigDB for named OS
        if (extension == null && configuration != null) {
            extension = configuration.findOSExtension(os);
        }
        
        if (extension != null) {
            // Incompatible and deprecated extensions stop the launch. Any other compatibility
            // value falls through to the built-in OS names.
            switch(extension.getCompatibility()) {
            case INCOMPATIBLE:
            case DEPRECATED:
                throw new CommandLineException(Messages.INCOMPATIBLE_OS_EXTENSION.format(extension.getName(), extension.getVersion()));
            case COMPATIBLE:
                return new ExtensionOSAbstraction(extension);
            default:
                break;
            }
        }
        

        // Onto known operating systems
        String osName = os.toLowerCase();

        // if not recognized then report specific problem
        if (!this.supportedOperatingSystems.containsKey(osName)) {
            throw new CommandLineException(Messages.UNKNOWN_OS.format(osName));
        }
        
        try {
            // This needs a public no-argument constructor, which is why both reflective failures
            // are reported as an illegal state.
            return this.supportedOperatingSystems.get(osName).newInstance();
        } catch (InstantiationException ex) {
            throw new IllegalStateException("OS abstraction has no default constructor");
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("OS abstraction has no public default constructor");
        }
    }
    
    /**
     * Loads an OSExtension from a path.
     * 
     * @param path A path to get the extension
     * @return An existing extension, or null if none
     */
    private IOSExtension loadOSExtension(File path) throws CommandLineException {
        try {
            // Load the file somewhere sensible and get necessary data
            File tmp = Files.createTempDir("osext");
            // The file is copied into an "OS" directory beside an empty "Boards" directory, so
            // that ConfigDatabase can read the temporary directory as a database root.
            File osDir = new File(tmp, "OS");
            Files.mkdirs(osDir);
            Files.mkdirs(new File(tmp, "Boards"));
            Files.copy(path, osDir);
            ConfigDatabase db = new ConfigDatabase(tmp.getAbsolutePath());
            List<IOSExtension> extensions = db.getOSExtensions();
            if (extensions.isEmpty()) {
                // Not an OS extension
                return null;
            }
            // Only the first extension found is used. An empty result means the file is not an OS
            // extension, and the caller falls back to the name lookup.
            return extensions.get(0);
            
        } catch (IOException ex) {
            throw new CommandLineException(Messages.UNABLE_TO_LOAD_OSEXTENSION.format(path, ex.getMessage()), ex);
        } catch (ConfigDatabaseException ex) {
            throw new CommandLineException(Messages.UNABLE_TO_LOAD_OSEXTENSION.format(path, ex.getMessage()), ex);
        }
    }
}
