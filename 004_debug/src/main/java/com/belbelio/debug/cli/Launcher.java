package com.belbelio.debug.cli;

import com.belbelio.debug.cli.jline.DebuggerConsole;
import com.belbelio.debug.cli.version.ProductVersion;
import com.belbelio.debug.configdatabase.ConfigDBHelper;
import com.belbelio.debug.core.engine.LauncherSettings;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.OutOfMemoryException;
import com.belbelio.debug.core.interfaces.engine.UnexpectedException;
import com.belbelio.debug.core.interfaces.engine.UnrecoverableException;
import com.belbelio.debug.core.interfaces.interpreter.ScriptingLanguage;
import com.belbelio.debug.logging.ConsoleFormatter;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.logging.log4j.LogOption;
import com.belbelio.debug.targetaccess.gdbserver.GDBServerHelper;
import com.belbelio.io.Paths;
import com.belbelio.text.FormattedException;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;
import com.belbelio.util.Platform;
import com.belbelio.util.Tuple;
import com.belbelio.util.URLResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingArgumentException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The Launcher is the initial class called when a user runs the CLI. The main function is in this class. The launcher is
 * also used to send messages to the users and set up loggers.
 *
 * The main function calls the ThinController to perform the debug session.
 *
 * The launcher process looks like this:
 *
 * <ol>
 * <li>process command line options and check for errors
 * <li>setup loggers
 * <li>send settings to ThinController
 * <li>exit CLI
 * </ol>
 *
 */
public class Launcher {

    private static final Log log = LogFactory.getLog(Launcher.class);

    /**
     * Digits and dots followed by a port, such as "10.0.1:80". It is consulted only after
     * hostPortMatcher has rejected the value, so a match means a badly formed IPv4 host:port.
     */
    private static final Pattern malformedHostPortMatcher = Pattern.compile("[\\d\\.]+:\\d+");

    /**
     * Values beginning exactly with "TCP:" or "USB:" (case-sensitive) are passed through as a
     * target address instead of being treated as an RVC file path.
     */
    private static final Pattern targetHostMatcher = Pattern.compile("(TCP:.*)|(USB:.*)");

    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_ERROR = 1;

    /**
     * Two option sets: `options` accepts every option, while `optionsHelp` holds only those with a
     * description and is the only set printed by printHelp.
     */
    private static Options options;
    private static Options optionsHelp;

    /**
     * When true, run() fills in the settings and builds the ThinController but skips perform(),
     * exiting with success.
     */
    private static boolean debug = false;
    private static boolean initLogging = true;

    private static IExitHandler exitHandler = null;

    /**
     * Guarantees the exit handler runs at most once per run. main() and setExitHandler() reset it.
     */
    private static boolean exitHandlerCalled = false;

    private static String loggingFile;

    /**
     * Largest valid TCP port. Ports parsed from --target above this are rejected.
     */
    private static long MAX_PORT = 65535L;

    private static LauncherSettings settings;

    // Command-line option definitions
    private static final String COMMAND_HELP = "help";
    private static final String COMMAND_SCRIPT = "script";
    private static final String COMMAND_SHIN = "semihosting-input";
    private static final String COMMAND_SHOUT = "semihosting-output";
    private static final String COMMAND_SHERR = "semihosting-error";
    private static final String COMMAND_IMAGE = "image";
    private static final String COMMAND_TARGET = "target";
    private static final String COMMAND_OPERATING_SYSTEM = "target-os";
    private static final String COMMAND_RVC_FILE = "rvc-file";
    private static final String COMMAND_DEVICE = "target-device";
    private static final String COMMAND_TOP_MEM = "top-mem";
    private static final String COMMAND_LOG_CONFIG = "log-config";
    private static final String COMMAND_LOG_FILE = "log-file";
    private static final String COMMAND_VERSION = "version";
    private static final String COMMAND_VSN = "vsn";
    private static final String COMMAND_INTERACTIVE = "interactive";
    private static final String COMMAND_ENABLE_SEMIHOSTING = "enable-semihosting";
    private static final String COMMAND_DISABLE_SEMIHOSTING = "disable-semihosting";
    private static final String COMMAND_STOP_ON_CONNECT = "stop-on-connect";
    private static final String COMMAND_CONTINUE_ON_ERROR = "continue-on-error";

    // Not shown in the help output
    private static final String COMMAND_DISABLE_CONSOLE_SEMIHOSTING = "disable-semihosting-console";

    // Root directories of the configuration database
    private static final String COMMAND_TARGET_DB_ROOT_DIR = "target-db-root-dir";

    // Platform to use from the configuration database
    private static final String COMMAND_TARGET_DB_PLATFORM = "target-db-platform";

    // Project to use from the configuration database
    private static final String COMMAND_TARGET_DB_PROJECT = "target-db-project";

    // Operation (activity) to use from the configuration database
    private static final String COMMAND_TARGET_DB_ACTIVITY = "target-db-operation";

    // File providing the DTSL options.
    private static final String COMMAND_DTSL_OPTIONS = "dtsl-options";

    private static final String NATIVE_LIBRARIES_DIR = "native-libs";

    // Used to choose the scripting language to execute.
    private static final String COMMAND_SCRIPT_LANGUAGE = "script-language";

    static {
        // `exitHandler` is still null at this point. setExitHandler can replace the default later.
        if (exitHandler == null) {
            exitHandler = new DefaultExitHandler();
        }

        // Lookups are normalised so that "--Stop_On_Connect" finds "stop-on-connect". Only
        // getOption and hasOption normalise; the keys stored by addOption do not.
        options = new Options() {
            @Override
            public Option getOption(String opt) {
                return super.getOption(normalise(opt));
            }

            @Override
            public boolean hasOption(String opt) {
                return super.hasOption(normalise(opt));
            }

            private String normalise(String opt) {
                // For example, "-S" becomes "-s" and "target_os" becomes "target-os".
                return opt.toLowerCase().replace('_', '-');
            }
        };
        optionsHelp = new Options();

        // Options without a description are accepted but not listed in the help output
        LauncherSettings defaultSettings = new LauncherSettings();
        addBooleanOption("h", COMMAND_HELP, false, Messages.HELP_DESC, null);
        addOption("s", COMMAND_SCRIPT, true, Messages.CMM_SCRIPT);
        addOption("i", COMMAND_SHIN, true, Messages.STDIN);
        addOption("o", COMMAND_SHOUT, true, Messages.STDOUT);
        addOption("e", COMMAND_SHERR, true, Messages.STDERR);
        addOption("b", COMMAND_IMAGE, true, Messages.IMAGE);
        addOption("t", COMMAND_TARGET, true, Messages.TARGET);
        addOption("c", COMMAND_RVC_FILE, true, null);
        addOption("d", COMMAND_DEVICE, true, Messages.DEVICE);
        addOption("m", COMMAND_TOP_MEM, true, Messages.DEF_TOP_MEM);
        addOption("l", COMMAND_LOG_CONFIG, true, Messages.LOG_CONFIG);
        addOption("f", COMMAND_LOG_FILE, true, Messages.LOG_FILE);
        addOption("v", COMMAND_VERSION, false, null);
        addOption("u", COMMAND_OPERATING_SYSTEM, true, Messages.OPERATING_SYSTEM);
        addOption(null, COMMAND_DISABLE_SEMIHOSTING, false, Messages.DISABLE_SEMIHOSTING);
        addOption(null, COMMAND_ENABLE_SEMIHOSTING, false, Messages.ENABLE_SEMIHOSTING);
        addOption(null, COMMAND_VSN, false, null);
        addOption(null, COMMAND_INTERACTIVE, false, Messages.INTERACTIVE);
        addOption(null, COMMAND_STOP_ON_CONNECT, true, Messages.STOP_ON_CONNECT, defaultSettings.getStopOnConnect());
        addOption(null, COMMAND_CONTINUE_ON_ERROR, true, Messages.CONTINUE_ON_ERROR, defaultSettings.getContinueOnError());

        addOption(null, COMMAND_DISABLE_CONSOLE_SEMIHOSTING, false, null);

        addOption(null, COMMAND_TARGET_DB_ROOT_DIR, true, null);
        addOption(null, COMMAND_TARGET_DB_PLATFORM, true, null);
        addOption(null, COMMAND_TARGET_DB_PROJECT, true, null);
        addOption(null, COMMAND_TARGET_DB_ACTIVITY, true, null);

        addOption(null, COMMAND_DTSL_OPTIONS, true, null);
        addOption(null, COMMAND_SCRIPT_LANGUAGE, true, null);
    }

    /**
     * Adds an option to the accepted options, and to the help options if there is description text
     *
     * @param shortOpt option's short name
     * @param longOpt option's long name
     * @param arg if the option takes an argument
     * @param desc option's description
     */
    private static void addOption(String shortOpt, String longOpt, boolean arg, IMessage desc) {
        String descStr = desc != null ? desc.format().getLocalisedValue() : "";
        // OptionBuilder holds its settings in static state until create() resets them, so these
        // calls must stay together and must not interleave with another option being built.
        OptionBuilder.withLongOpt(longOpt);
        OptionBuilder.withDescription(descStr);
        OptionBuilder.hasArg(arg);
        Option option = OptionBuilder.create(shortOpt);
        options.addOption(option);
        if (desc != null) {
            optionsHelp.addOption(option);
        }
    }

    private static void addOption(String shortOpt, String longOpt, boolean arg, IMessage desc, boolean defaultSetting) {
        // The description is formatted with the default value, so the help text shows the current
        // default of stop-on-connect or continue-on-error.
        String descStr = desc != null ? desc.format(defaultSetting).getLocalisedValue() : "";
        OptionBuilder.withLongOpt(longOpt);
        OptionBuilder.withDescription(descStr);
        OptionBuilder.hasArg(arg);
        Option option = OptionBuilder.create(shortOpt);
        options.addOption(option);
        if (desc != null) {
            optionsHelp.addOption(option);
        }
    }

    private static void addBooleanOption(String shortOpt, String longOpt, boolean arg, IMessage desc,
            IMessage negativeDesc) {
        String posDescStr = desc != null ? desc.format().getLocalisedValue() : "";
        addOption(shortOpt, longOpt, arg, desc);
        if (desc != null) {
            optionsHelp.addOption(shortOpt, longOpt, arg, posDescStr);
        }
        // The negated form "no-<long>" is registered with negativeDesc as its description; when
        // that is null it is accepted but kept out of the help output.
        addOption(null, "no-" + longOpt, arg, negativeDesc);
        Option option = options.getOption(shortOpt);
        // The arg name is set on the accepted option only, and only when a short name is given.
        option.setArgName(longOpt);
    }

    /**
     * Check if the Java VM is the 64 bit version.
     *
     * @return True if the JVM is the 64 bit version.
     */
    public static boolean is64BitJVM() {
        // "?" stands for the property being absent. Any value other than "64", including "32",
        // returns false without checking the VM name.
        String bits = System.getProperty("sun.arch.data.model", "?");
        if (bits.equals("64")) {
            return true;
        }
        if (bits.equals("?")) {
            // be more defensive - check 64 anywhere in the VM name
            if (System.getProperty("java.vm.name").toLowerCase().indexOf("64") >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check for supported host operating systems, outputting version info and an error message if necessary
     *
     * @throws DebugException if the user is using an unsupported operating system
     */
    private static void checkSupportedOS() throws DebugException {
        // Only Windows and Linux hosts are accepted. Version info is printed before the error so
        // the user can see what was run.
        if (Platform.isWindows() || Platform.isLinux()) {
            return;
        }
        // unsupported - print version info
        printVersion();

        throw new DebugException(Messages.UNSUPPORTED_OS.format(Platform.OS));
    }

    /**
     * Check for a supported host JVM
     *
     * @throws DebugException if the user is running a 32 bit JVM on Mac
     */
    private static void checkSupportedJVM() throws DebugException {
        if (Platform.isMac() && !is64BitJVM()) {
            // unsupported - print version info
            printVersion();

            throw new DebugException(Messages.UNSUPPORTED32BIT_JVMON_MAC);
        }
    }

    public static void main(String[] args) {
        // reset this for Junit tests
        exitHandlerCalled = false;
        try {
            checkSupportedOS();
            checkSupportedJVM();

            run(args);

            // Ignored if run() has already called exit, because only the first exit code reaches
            // the handler. An error exit from run() therefore is not overwritten by this success
            // code.
            exit(Launcher.EXIT_CODE_SUCCESS);
        } /*
           * We expect a DebugException if something went wrong. DebugExceptions are logged here to keep that all in one
           * place
           */
        catch (final DebugException de) {
            fail(de);
        } catch (final RuntimeException re) {
            fail(new UnexpectedException(re));
        } catch (final OutOfMemoryError err) {
            // OutOfMemoryError is a subclass of Error, so it must be caught ahead of the general
            // Error clause below.
            fail(new OutOfMemoryException(err));
        } catch (final Error err) {
            /*
             * bury all Errors here, so the CLI doesn't show a scary error
             */
            fail(new UnrecoverableException(err));
        }
    }

    private static void run(String[] args) {
        GnuParser parser = new GnuParser() {
            @Override
            protected String[] flatten(Options opts, String[] rawArguments, boolean stopAtNonOption) {
                Set<Option> foundOpts = new HashSet<Option>();

                // GnuParser's flatten splits forms such as "--script=a.ds" or "-sa.ds" into
                // separate option and value tokens. Deduplication below works on those tokens.
                String[] args = super.flatten(opts, rawArguments, stopAtNonOption);

                // remove duplicates, keeping the last occurrence
                List<String> newArgs = new ArrayList<String>(args.length);
                // The walk goes backwards and prepends, so the last occurrence of an option wins.
                // For example, [-s, a.ds, -s, b.ds] becomes [-s, b.ds]: when the earlier -s is
                // found to be a repeat, the value just prepended (a.ds) is removed.
                for (int i = args.length - 1; i >= 0; i--) {
                    String arg = args[i];
                    // see if the arg starts with - or --
                    if (arg.startsWith("-") || arg.startsWith("--")) {
                        Option opt = options.getOption(arg);
                        if (opt != null && foundOpts.contains(opt)) {
                            // duplicate option.. check if argument also present
                            if (opt.hasArg()) {
                                newArgs.remove(0);
                            }
                        } else {
                            // Unknown options give a null lookup but are still kept, so the parser
                            // can report them as unrecognised.
                            foundOpts.add(opt);
                            newArgs.add(0, arg);
                        }
                    } else {
                        newArgs.add(0, arg);
                    }
                }
                return newArgs.toArray(new String[newArgs.size()]);
            }
        };

        CommandLine commandLine;

        try {
            try {
                commandLine = parser.parse(options, args);

                // An option that takes a value but was given an empty one, such as -s "", is
                // reported the same way as a missing value. The short name is passed so the switch
                // below can pick a specific message.
                for (Option o : commandLine.getOptions()) {
                    if (o.hasArg()) {
                        String value = o.getValue();
                        if ((value == null)
                                || value.isEmpty()) {
                            throw new MissingArgumentException(o.getOpt());
                        }
                    }
                }
            } catch (RuntimeException e) {
                // A RuntimeException with exactly this message is treated as an empty value. Any
                // other RuntimeException is rethrown and reaches main() as an UnexpectedException.
                if (e.getMessage().equals("Bad parse, token of length 0 found")) {
                    for (String arg : args) {
                        // Looks for a "name=" token to name the option. For example, "--image="
                        // raises MissingArgumentException("--image"). Length must exceed 2, so
                        // "-=" is skipped.
                        if ((arg.length() > 2)
                                && arg.startsWith("-")
                                && arg.endsWith("=")) {
                            throw new MissingArgumentException(arg.substring(0, arg.length() - 1));
                        }
                    }

                    // if we get here, we couldn't deduce the missing argument name and value
                    // so just report a more plain message
                    fail(new DebugException(Messages.MISSING_VALUE_ON_PARAM));
                    exit(EXIT_CODE_ERROR);
                    return;
                }

                throw e;
            }
        } catch (MissingArgumentException e) {
            // the option name is only available in the exception message, so take it from there
            String message = e.getMessage();
            // Accepts either a bare one-character name such as "s" or text ending in ": " plus one
            // character. A long name such as "--image", or a null message (an option with no short
            // name), falls through to the generic NO_ARG message.
            if ((message != null) && (message.length() > 0) && message.matches("(.*?: .)|.")) {
                char c = message.charAt(message.length() - 1);
                // The last character is the option's short name from the static block. Short names
                // with no case here get NO_ARG.
                switch (c)
                {
                    case 's':
                        fail(new DebugException(Messages.NO_SCRIPT));
                        break;

                    case 'i':
                        fail(new DebugException(Messages.NO_STDIN));
                        break;

                    case 'o':
                        fail(new DebugException(Messages.NO_STDOUT));
                        break;

                    case 'e':
                        fail(new DebugException(Messages.NO_STD_ERR));
                        break;

                    case 'b':
                        fail(new DebugException(Messages.NO_IMAGE));
                        break;

                    case 't':
                        fail(new DebugException(Messages.NO_TARGET));
                        break;

                    case 'c':
                        fail(new DebugException(Messages.NO_RVC));
                        break;

                    case 'd':
                        fail(new DebugException(Messages.NO_DEVICE_ARG));
                        break;

                    case 'm':
                        fail(new DebugException(Messages.NO_TOP_OF_MEM_ARG));
                        break;

                    case 'l':
                        fail(new DebugException(Messages.NO_LOG_LEVEL));
                        break;

                    case 'f':
                        fail(new DebugException(Messages.NO_LOG));
                        break;

                    case 'u':
                        fail(new DebugException(Messages.NO_OS.format(COMMAND_OPERATING_SYSTEM)));
                        break;

                    default:
                        fail(new DebugException(Messages.NO_ARG));
                        break;
                }
            } else {
                fail(new DebugException(Messages.NO_ARG));
            }
            exit(EXIT_CODE_ERROR);
            return;
        } /*
           * throws UnrecognizedOptionException if option is wrong
           */
        catch (UnrecognizedOptionException e) {
            fail(new DebugException(Messages.UNRECOGNISED_OPTION.format(e.getOption())));
            exit(EXIT_CODE_ERROR);
            return;
        } /*
           * throws ParseException if command line options are invalid
           */
        catch (ParseException e) {
            // Reached only for ParseExceptions not handled above. MissingArgumentException and
            // UnrecognizedOptionException are subclasses of ParseException, so their clauses must
            // stay ahead of this one.
            fail(new CommandLineException(Messages.FAILED_TO_PARSE_COMMAND_LINE_OPTS, e));
            exit(EXIT_CODE_ERROR);
            return;
        }

        /* arguments left over after parsing are not recognised options */
        String[] leftovers = commandLine.getArgs();
        // Tokens that are not options, or are values of options that take none, are left over.
        // Only the first one is reported.
        if ((leftovers != null) && (commandLine.getArgs().length > 0)) {
            if (leftovers.length > 0) {
                fail(new DebugException(Messages.UNRECOGNISED_OPTION.format(leftovers[0])));
                exit(EXIT_CODE_ERROR);
                return;
            }
        }

        Option[] parserOptions = commandLine.getOptions();

        // if version or help was included in the command, print version number and help
        // and don't continue with the CLI run
        if (checkForHelpOrVersion(parserOptions)) {
            // return out of main method - i.e. halt program
            exit(EXIT_CODE_SUCCESS);
            return;
        }

        // Set up for standard in / standard out / standard error. This can be changed if a path to a file
        // is supplied in the command line.
        try {
            settings = new LauncherSettings();
            // Interactive by default. A script turns this off unless --interactive was given; when
            // --interactive comes after --script, its own branch turns it back on, so
            // --interactive wins in either order.
            settings.setInteractive(true);

            boolean interactiveSpecified = false;
            String logLevel = LogOption.INFO.getOptionName();
            boolean chosenLanguage = false;
            for (Option o : parserOptions) {
                String longOpt = o.getLongOpt();

                if (COMMAND_SCRIPT.equals(longOpt)) {
                    settings.setScript(convertFileOptionToFileAndCheckExists(o));

                    if (!interactiveSpecified) {
                        settings.setInteractive(false);
                    }

                    // An explicit --script-language wins over the extension in either order. If it
                    // came first it blocks this guess; if it comes later it overwrites it.
                    if (!chosenLanguage) {
                        String filename = settings.getScript().getName().toLowerCase();

                        // The extension check is case-insensitive, for example "INIT.PY" gives
                        // JYTHON. An unknown extension leaves the language as the LauncherSettings
                        // default.
                        if (filename.endsWith(".ds")) {
                            settings.setScriptingLanguage(ScriptingLanguage.DS);
                        } else if (filename.endsWith(".cmm")) {
                            settings.setScriptingLanguage(ScriptingLanguage.CMM);
                        } else if (filename.endsWith(".py")) {
                            settings.setScriptingLanguage(ScriptingLanguage.JYTHON);
                        }
                    }
                } else if (COMMAND_SHERR.equals(longOpt)) {
                    // Any stream held in the static field is closed before being replaced. The
                    // fields persist across calls to main() in one JVM.
                    closeOutputStream(fosStdErr);
                    // Output targets are recreated empty. Any existing file of that name is
                    // deleted first.
                    File file = checkAndCreateFileOption(o);
                    try {
                        fosStdErr = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new CommandLineException(Messages.FILE_DOES_NOT_EXIST.format(file.getName()));
                    }
                    settings.setStderr(fosStdErr);
                } else if (COMMAND_SHIN.equals(longOpt)) {
                    closeInputStream(fisStdIn);
                    // Input must already exist, unlike the output files.
                    File file = convertFileOptionToFileAndCheckExists(o);
                    try {
                        fisStdIn = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new CommandLineException(Messages.FILE_DOES_NOT_EXIST.format(file.getName()));
                    }
                    settings.setStdin(fisStdIn);
                } else if (COMMAND_SHOUT.equals(longOpt)) {
                    closeOutputStream(fosStdOut);
                    File file = checkAndCreateFileOption(o);
                    try {
                        fosStdOut = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new CommandLineException(Messages.FILE_DOES_NOT_EXIST.format(file.getName()));
                    }
                    settings.setStdout(fosStdOut);
                } else if (COMMAND_IMAGE.equals(longOpt)) {
                    settings.setImage(convertFileOptionToFileAndCheckExists(o));
                } else if (COMMAND_TARGET.equals(longOpt)) {
                    String targetVal = o.getValue();
                    Tuple<String, Integer> hostport = null;

                    /*
                     * exclude USB, allow host:port and TCP:host:port
                     */
                    if (targetVal.startsWith("TCP:")) {
                        targetVal = targetVal.substring(4);
                        hostport = parseHostPort(targetVal);
                        if (hostport == null) {
                            // If the part after "TCP:" is not host:port, the whole value is tried
                            // instead.
                            hostport = parseHostPort(o.getValue());
                        }
                    } else {
                        hostport = parseHostPort(o.getValue());
                        if ((hostport != null) && hostport.ta.equals("USB")) {
                            hostport = null;
                        }
                    }

                    if (hostport != null) {
                        // Unboxes the Integer port for the comparison. For example, "h:70000" is
                        // rejected here, while a port too large for an int fails earlier in
                        // parseHostPort with the same message.
                        if (hostport.tb > MAX_PORT) {
                            throw new CommandLineException(Messages.HOST_PORT_TOO_HIGH
                                                                                      .format(hostport.tb, MAX_PORT));
                        }
                        // connect through a generated GDB server configuration file
                        try {
                            // Defaults the device filter to "1" only if --target-device came
                            // earlier. A later --target-device overwrites it, since options are
                            // applied in command-line order.
                            if (settings.getDeviceFilter() == null) {
                                settings.setDeviceFilter("1");
                            }
                            settings.setRvcfile(GDBServerHelper.generateGDBServerFile(hostport.ta, hostport.tb, false));
                        } catch (IOException ioe) {
                            throw new CommandLineException(Messages.CANNOT_WRITE_TEMP_RVCFILE.format(ioe.getMessage()),
                                    ioe);
                        }
                    } else {
                        Matcher m = malformedHostPortMatcher.matcher(o.getValue());
                        // For example, "10.0.1:80" or "1234.0.0.1:80" is reported as a malformed
                        // host:port, not looked up as a file.
                        if (m.matches()) {
                            throw new CommandLineException(Messages.MALFORMED_HOST_PORT.format(o.getValue()));
                        }

                        m = targetHostMatcher.matcher(o.getValue());

                        if (m.matches()) {
                            // the argument is a target address that should be passed through now
                            settings.setTargetAddress(o.getValue());
                        } else {
                            // this is probably an RVC file, check if it exists. If it's not there, then user typo
                            settings.setRvcfile(convertFileOptionToFileAndCheckExists(o));
                        }
                    }
                } else if (COMMAND_RVC_FILE.equals(longOpt)) {
                    settings.setRvcfile(convertFileOptionToFileAndCheckExists(o));
                } else if (COMMAND_DEVICE.equals(longOpt)) {
                    settings.setDeviceFilter(o.getValue());
                } else if (COMMAND_TOP_MEM.equals(longOpt)) {
                    settings.setTopMem(getTopMem(o));
                } else if (COMMAND_LOG_CONFIG.equals(longOpt)) {
                    // Only the level string is stored here. It is applied by setupLogging after
                    // every option has been read.
                    logLevel = o.getValue(0);
                } else if (COMMAND_LOG_FILE.equals(longOpt)) {
                    // The path is taken as given. It is not checked or created here.
                    loggingFile = getLogFile(o);
                } else if (COMMAND_INTERACTIVE.equals(longOpt)) {
                    settings.setInteractive(true);
                    interactiveSpecified = true;
                } else if (COMMAND_ENABLE_SEMIHOSTING.equals(longOpt)) {
                    settings.setDisableSemihosting(false);
                } else if (COMMAND_DISABLE_SEMIHOSTING.equals(longOpt)) {
                    settings.setDisableSemihosting(true);
                } else if (COMMAND_OPERATING_SYSTEM.equals(longOpt)) {
                    settings.setTargetOperatingSystem(o.getValue());
                } else if (COMMAND_STOP_ON_CONNECT.equals(longOpt)) {
                    settings.setStopOnConnect(parseBooleanOption(o.getValue()));
                } else if (COMMAND_CONTINUE_ON_ERROR.equals(longOpt)) {
                    settings.setContinueOnError(parseBooleanOption(o.getValue()));
                } else if (COMMAND_DISABLE_CONSOLE_SEMIHOSTING.equals(longOpt)) {
                    settings.setSemihostingOutputToDebuggerConsole(false);
                } else if (COMMAND_TARGET_DB_ROOT_DIR.equals(longOpt)) {
                    // The compiled-database directory is set with the root dirs, and is created if
                    // it does not exist.
                    settings.setTargetDBCompiledDir(getCompiledConfigDBPath());
                    settings.setTargetDBRootDirs(getConfigDBPaths(o.getValue()));
                } else if (COMMAND_TARGET_DB_PLATFORM.equals(longOpt)) {
                    settings.setTargetDBPlatform(o.getValue());
                } else if (COMMAND_TARGET_DB_PROJECT.equals(longOpt)) {
                    settings.setTargetDBProject(o.getValue());
                } else if (COMMAND_TARGET_DB_ACTIVITY.equals(longOpt)) {
                    settings.setTargetDBActivity(o.getValue());
                } else if (COMMAND_DTSL_OPTIONS.equals(longOpt)) {
                    settings.setDTSLOptionsFile(o.getValue());
                } else if (COMMAND_SCRIPT_LANGUAGE.equals(longOpt)) {
                    // Matching is case-insensitive. An unrecognised value leaves the language
                    // unchanged but still stops the extension guess.
                    if ("ds".equals(o.getValue().toLowerCase())) {
                        settings.setScriptingLanguage(ScriptingLanguage.DS);
                    } else if ("cmm".equals(o.getValue().toLowerCase())) {
                        settings.setScriptingLanguage(ScriptingLanguage.CMM);
                    } else if ("jython".equals(o.getValue().toLowerCase())) {
                        settings.setScriptingLanguage(ScriptingLanguage.JYTHON);
                    }

                    chosenLanguage = true;
                }
            }

            settings.setBuildDate(ProductVersion.getInstance().getDate());

            try {
                // initialise the console before we setup any loggers that might write to it
                DebuggerConsole.initConsole();

                setupLogging(logLevel, loggingFile);

                /*
                 * check we have valid options before handing them to the ThinController
                 */
                validate(settings);
            } catch (FormattedException e) {
                // Rewrapped so the outer DebugException clause reports it. CommandLineException is
                // a DebugException, as its use with fail(DebugException) shows.
                throw new CommandLineException(e.getFormattedMessage());
            }

            /*
             * register native library extraction path. This needs to be done before
             * we call into anything that could attempt to extract a library file.
             */
            try {
                // A failure here is only logged at debug level, and the launch carries on.
                URLResolver.addFileSource(getNativeLibsDir());
            } catch (Exception ex) {
                log.debug("failed to register native libraries folder", ex);
            }

            ThinController controller = new ThinController(settings);

            boolean success = true;

            // if the CLI is set to run in debug mode just exit now
            if (!debug) {
                success = controller.perform();
            }

            // all interactions with the target are done at this point
            exit(success
                    ? EXIT_CODE_SUCCESS
                    : EXIT_CODE_ERROR);
            return;
        } catch (DebugException e) {
            // This reports and exits with an error code. In main(), fail(DebugException) only
            // reports.
            fail(e.getFormattedMessage(), e);
            return;
        } finally {
            // Runs only if the exit handler returns; a handler that ends the JVM skips this block.
            // Closing an already closed file stream has no effect.
            closeInputStream(fisStdIn);
            closeOutputStream(fosStdOut);
            closeOutputStream(fosStdErr);
        }
    }

    private static File getCompiledConfigDBPath() throws CommandLineException {
        File writeableConfigDbPath = ConfigDBHelper.getCompiledDBPath();

        // Created on demand. It fails only if the directory is missing and cannot be made.
        if (!writeableConfigDbPath.exists() && !writeableConfigDbPath.mkdirs()) {
            throw new CommandLineException(Messages.COULD_NOT_COMPILE_CONFIG_DB.format(writeableConfigDbPath.getAbsolutePath()));
        }

        return writeableConfigDbPath;
    }

    private static List<File> getConfigDBPaths(String optionValue) throws CommandLineException {
        // remove quotes on paths..
        if (optionValue.startsWith("'") && optionValue.endsWith("'") ||
                optionValue.startsWith("\"") && optionValue.endsWith("\"")) {
            // One pair of quotes around the whole list is removed before splitting.
            optionValue = optionValue.substring(1, optionValue.length() - 1);
        }
        // Splits on the host path separator, ";" on Windows and ":" elsewhere. For example,
        // "'/a:/b'" on Linux gives [/a, /b]. Every entry must exist.
        String[] paths = optionValue.split(File.pathSeparator);

        List<File> files = new ArrayList<File>(paths.length);
        for (String path : paths) {
            files.add(convertFileNameToFileAndCheckExists(path));
        }

        return files;
    }

    /**
     * Gets the directory that may contain any native libraries to be used. This is
     * relative to the jar file that is executing.
     *
     * @return the directory that may contain native libraries.
     *
     * @throws IOException if there were issues finding the location of the jar file.
     * @throws URISyntaxException if the location of the jar file could not be determined.
     */
    static File getNativeLibsDir() throws IOException, URISyntaxException {
        // find the location of the jar file containing this package, or if in development,
        // the root directory for classes on the class path.
        File root = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Running from a jar, the code source is the jar file itself, so its directory is used.
        // For example, /opt/x/lib/cli.jar gives /opt/x/lib/native-libs. A classes directory is
        // used directly.
        if (root.isFile()) {
            root = root.getParentFile();
        }
        return new File(root, NATIVE_LIBRARIES_DIR);
    }

    /**
     * Convert a string passed as the argument of a command line option to a boolean value. If it is not recognized as a
     * boolean, throw an exception to indicate that the value was not recognized.
     *
     * @param value String value of the option.
     * @return Boolean equivalent of the string value.
     * @throws CommandLineException if the option is not recognized as a boolean value.
     */
    private static boolean parseBooleanOption(String value) throws CommandLineException {
        // Only "true" or "false" in any case is accepted. "yes" or "1" is rejected instead of
        // silently becoming false, which Boolean.parseBoolean alone would do.
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            throw new CommandLineException(Messages.UNRECOGNISED_OPTION.format(value));
        }
        return Boolean.parseBoolean(value);
    }

    // Passed a string "host:port"
    // Return a tuple of host and port, or null if the string does not match
    static Tuple<String, Integer> parseHostPort(String s) throws CommandLineException {
        Matcher m = hostPortMatcher.matcher(s);
        if (m.matches()) {
            try {
                // Group 1 is a host name and group 2 a dotted IPv4 address; exactly one of them is
                // set. Group 3 is the port digits.
                return new Tuple<String, Integer>((m.group(1) == null) ? m.group(2) : m.group(1),
                        Integer.parseInt(m.group(3)));
            } catch (NumberFormatException e) {
                // The port is all digits, so the only failure is overflow, for example
                // "h:99999999999". That is reported as a port above MAX_PORT.
                throw new CommandLineException(Messages.HOST_PORT_TOO_HIGH.format(m.group(3), MAX_PORT), e);
            }
        }

        return null;
    }

    /**
     * close the inputstream, catch IOException
     *
     * @param is Input Stream
     */
    private static void closeInputStream(InputStream is) {
        if (null != is) {
            try {
                is.close();
            } catch (final IOException ioe) {
                log.debug(ioe);
            }
        }
    }

    private static void closeOutputStream(OutputStream os) {
        if (null != os) {
            try {
                os.close();
            } catch (final IOException ioe) {
                log.debug(ioe);
            }
        }
    }

    /**
     * Used to call the exit handler with just an exit code
     *
     * @param code exit code
     */
    private static void exit(int code) {
        exit(code, null, null);
    }

    /**
     * Used to call the exit handler, whether that is an extended handler or not.
     *
     * @param code exit code
     * @param message exit message
     * @param t exit exception
     */
    private static void exit(int code, IFormattedMessage message, Throwable t) {
        // The flag is set before the handler is called, so an exit call made while the handler
        // runs is ignored.
        if (!exitHandlerCalled)
        {
            exitHandlerCalled = true;
            // An ExtendedExitHandler also gets the message and throwable; a plain handler gets
            // only the code.
            if (exitHandler instanceof ExtendedExitHandler) {
                ((ExtendedExitHandler)exitHandler).exit(code, message, t);
            } else {
                exitHandler.exit(code);
            }
        }
    }

    /**
     * Get the log file path given on the command line
     *
     * @param o the log file option
     * @return the log file path
     */
    private static String getLogFile(Option o)
    {
        return o.getValue();
    }

    /**
     * sets up logger with level and log file location, which can be default or user specified
     *
     * @param logLevel log level
     * @param targetFile path to log file
     * @throws FormattedException
     */
    private static void setupLogging(String logLevel, String targetFile) throws FormattedException
    {
        // Called whether or not initLogging is set.
        LogFactory.getConfigFile(logLevel);

        // only check the init static flag here so JUNITs are able to reset the logging where needed
        if (initLogging) {
            // Skipped when tests turn off initLogging. The existing logging setup is then kept.
            LogFactory.resetLogging();
            try {
                LogFactory.addConsoleAppender(System.out, System.err);
                LogFactory.changeLogTargetFile(targetFile);
                LogFactory.changeLogLevel(logLevel);
            } catch (IOException e) {
                log.error(new DebugException(Messages.UNABLE_TO_ADD_APPENDER, e));
            }
        }
    }

    /**
     * Do basic validation on the given command line options. This does not exhaustively validate any of the options, but
     * should catch trivially configured option sets, such as unspecified target address.
     *
     * @param settings - the settings to validate.
     * @throws CommandLineException if the configuration is not valid.
     */
    private static void validate(LauncherSettings settings) throws CommandLineException {
        // A host:port --target counts here, because it has already been turned into a generated
        // RVC file.
        if ((settings.getRvcfile() == null) && (settings.getTargetAddress() == null)) {
            throw new CommandLineException(Messages.NO_TARGET);
        }

        if ((settings.getScript() == null) && !settings.isInteractive()) {
            // Automatically choose interactive mode if no script has been provided.
            settings.setInteractive(true);
        }

        // A CMM script cannot be combined with --image. This also applies when CMM was inferred
        // from a ".cmm" extension.
        if ((settings.getScriptingLanguage() == ScriptingLanguage.CMM) && (settings.getImage() != null)) {
            throw new CommandLineException(Messages.IMAGE_WITH_CMM_NOT_SUPPORTED);
        }

        // A pass-through TCP: or USB: address needs all four configuration database options.
        if (settings.getTargetAddress() != null) {
            if ((settings.getTargetDBActivity() == null) || (settings.getTargetDBPlatform() == null) || (settings.getTargetDBProject() == null)
                    || (settings.getTargetDBRootDirs() == null)) {
                throw new CommandLineException(Messages.MISSING_PARAMS_FOR_CONFIG_DB_CONNECTION);
            }
        }
    }

    /**
     * Retrieve the top of memory address.
     *
     * @param o - the command line option to parse.
     * @return the parsed top of memory address.
     * @throws CommandLineException if the address was not valid.
     */
    private static long getTopMem(Option o) throws CommandLineException {
        String argument = o.getValue();

        try {
            // Long.decode accepts decimal, "0x", "0X" or "#" hex, and leading-zero octal. For
            // example, "0x80000000" gives 2147483648 and "010" gives 8. A value outside the long
            // range is reported as an invalid address.
            return Long.decode(argument);
        } catch (NumberFormatException e) {
            throw new CommandLineException(Messages.INVALID_ADDRESS.format(argument));
        }
    }

    /**
     * Reports an error without exiting
     *
     * @param de debug exception
     */
    private static void fail(DebugException de) {
        error(de);
    }

    private static void fail(IFormattedMessage formattedMessage, DebugException de) {
        error(de);
        exit(EXIT_CODE_ERROR, formattedMessage, de);
    }

    private static void error(DebugException de) {
        // Before logging is ready, messages go straight to the console so that early errors, such
        // as an unsupported OS, are still seen.
        if (!LogFactory.isReady()) {
            System.err.println(ConsoleFormatter.getInstance().error(de));
        } else {
            log.error(de);
        }
    }

    private static void info(IFormattedMessage message) {
        if (!LogFactory.isReady()) {
            System.out.print(ConsoleFormatter.getInstance().info(message));
        } else
            log.info(message);
    }

    private static void info(IMessage message, Object... parameters) {
        if (!LogFactory.isReady()) {
            System.out.print(ConsoleFormatter.getInstance().info(message.format(parameters)));
        } else {
            log.info(message, parameters);
        }
    }

    /**
     * Take a file object from the command line, get the arguments and check the file exists
     *
     * @param o command line option (script / image / target)
     * @return the absolute file
     * @throws CommandLineException this is thrown if the file does not exist
     */
    private static File convertFileOptionToFileAndCheckExists(Option o) throws CommandLineException {
        String fileName = o.getValue();

        // remove quotes on paths..
        if (fileName.startsWith("'") && fileName.endsWith("'") || fileName.startsWith("\"") && fileName.endsWith("\"")) {
            // Outer single or double quotes are stripped once. For example, "'my file.ds'" becomes
            // my file.ds.
            fileName = fileName.substring(1, fileName.length() - 1);
        }

        return convertFileNameToFileAndCheckExists(fileName);
    }

    private static File convertFileNameToFileAndCheckExists(String fileName) throws CommandLineException {
        // The error message shows the name as the user typed it, not the expanded absolute path.
        File file = Paths.expandFilename(fileName).getAbsoluteFile();
        if (!file.exists()) {
            throw new CommandLineException(Messages.FILE_DOES_NOT_EXIST.format(fileName));
        }
        return file;
    }

    /**
     * Much like convertFileOption, except this one creates the file. An existing file is deleted first.
     *
     * @param o command line option (standard in / standard out / standard error)
     * @return the newly created file
     * @throws CommandLineException if no file is given or it could not be deleted or created
     */
    private static File checkAndCreateFileOption(Option o) throws CommandLineException {
        String fileName = o.getValue();
        if ((fileName == null) || (fileName.length() == 0)) {
            String optionName = o.getArgName();
            throw new CommandLineException(Messages.NO_FILE_SPECIFIED.format(optionName));
        }

        File file = Paths.expandFilename(fileName);
        if (file.exists()) {
            // Deleting first means the file is always created new and empty. A file that cannot be
            // deleted aborts the launch.
            boolean deleteSuccess = file.delete();
            if (!deleteSuccess) {
                throw new CommandLineException(Messages.NO_DELETE.format(file.getName()));
            }
        }

        try {
            boolean fileCreated = file.createNewFile();
            // createNewFile returns false if the file exists again by this point.
            if (!fileCreated) {
                throw new CommandLineException(Messages.NO_CREATE.format(file.getName()));
            }
        } catch (IOException e) {
            throw new CommandLineException(Messages.NO_CREATE.format(file.getName()), e);
        }

        return file;
    }

    /**
     * Check if the user typed in "-help" or "-version" into the command line. If they are found then it will modify the
     * state of the booleans printHelp and printVersion Then it will print a message to standard output containing the
     * version of the CLI, and then a help statement if required
     *
     * @param options is the options taken from the command line
     * @return true if "-help" or "-version" exists, false otherwise
     */
    private static boolean checkForHelpOrVersion(Option[] options) {
        boolean printHelp = false;
        boolean printVersion = false;

        // A command line with no options shows help and stops the launch.
        if (options.length == 0) {
            printHelp = true;
        }

        for (Option opt : options) {
            String optName = (opt.getLongOpt() == null) ? opt.getOpt() : opt.getLongOpt();
            if (optName.equals(COMMAND_HELP)) {
                printHelp = true;
            } else if (optName.equals("no_" + COMMAND_HELP) || (optName.equals("no-" + COMMAND_HELP))) {
                printHelp = false;
            } else if (optName.equals(COMMAND_VERSION) || optName.equals(COMMAND_VSN)) {
                printVersion = true;
            }
        }

        printVersion();

        if (printHelp) {
            printHelp();
        }

        // Returning true makes run() exit with success without launching a session.
        if (printHelp || printVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prints the product version and copyright.
     */
    private static void printVersion() {
        ProductVersion pv = ProductVersion.getInstance();
        info(Messages.VERSION, pv.getMessage());
        info(Messages.COPYRIGHT);
    }

    /**
     * If -help or -h is in the command, this method will be called. It will call the options formatter and give some
     * formatting before returning the help message containing all the valid command line options.
     */
    private static void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        String cmd = Messages.CMD_STRING.getLocalisedValue();
        StringWriter stringWriter = new StringWriter();
        formatter.setOptionComparator(new Comparator<Option>()
        {
            @Override
            public int compare(Option o1, Option o2)
            {
                String o1Opt = o1.getOpt();
                String o2Opt = o2.getOpt();

                int result;

                // Options with no short name sort first, ordered by long name. The rest are
                // ordered by short name.
                if ((o1Opt == null) && (o2Opt == null)) {
                    result = o1.getLongOpt().compareTo(o2.getLongOpt());
                } else if (o1Opt == null) {
                    result = -1;
                } else if (o2Opt == null) {
                    result = 1;
                } else
                {
                    result = o1Opt.compareTo(o2Opt);
                }

                return result;
            }
        });
        formatter.printHelp(new PrintWriter(stringWriter), HelpFormatter.DEFAULT_WIDTH, cmd, null, optionsHelp,
                 HelpFormatter.DEFAULT_LEFT_PAD, HelpFormatter.DEFAULT_DESC_PAD, null, false);
        // The help is rendered into a string first so it goes through info(), reaching the logger
        // once logging is ready.
        IFormattedMessage formattedMessage = Messages.HELP_OUTPUT_CONTAINER.format(stringWriter.toString());
        info(formattedMessage);
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static IExitHandler getExitHandler() {
        return exitHandler;
    }

    public static void setExitHandler(IExitHandler exitHandler) {
        // Re-arms exit so the new handler is called even if an earlier handler already ran.
        exitHandlerCalled = false;
        Launcher.exitHandler = exitHandler;
    }

    public static boolean isLoggingInitOn() {
        return initLogging;
    }

    public static void setInitLogging(boolean initLogging) {
        Launcher.initLogging = initLogging;
    }

    /**
     * Used to allow the JUNITs to access the populated settings object.
     *
     * @return currently populated settings
     */
    static LauncherSettings getLaunchSettings() {
        // This is null until run() has reached option processing at least once.
        return settings;
    }

    /**
     * Regular expression pattern to match command line host:port entries for the remote GDB Server port.
     */
    private static final Pattern hostPortMatcher = Pattern
                                                          .compile("(?:(?:(\\p{Alpha}[\\p{Alnum}-]*(?<!-)(?:\\.\\p{Alpha}[\\p{Alnum}-]*(?<!-))*))|(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})):(\\d+)");

    /**
     * Streams opened for semihosting redirection. They are closed in run()'s finally block and
     * again before being replaced.
     */
    private static FileInputStream fisStdIn = null;
    private static FileOutputStream fosStdOut = null;
    private static FileOutputStream fosStdErr = null;
}
