package com.belbelio.debug.flashprogrammer.tools;

import com.belbelio.debug.dtsl.ConnectionManager;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.FlashProgrammerFactory;
import com.belbelio.debug.flashprogrammer.IFlashClient;
import com.belbelio.debug.flashprogrammer.IFlashClientServices;
import com.belbelio.debug.flashprogrammer.IFlashProgrammer;
import com.belbelio.debug.flashprogrammer.IProgress;
import com.belbelio.debug.flashprogrammer.TargetStatus;
import com.belbelio.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;

/**
 * Command-line interface to flash function
 */
public class FlashProgrammerCLI implements IFlashClient, IFlashClientServices
{
    /** Command-line options */
    private static Options options = new Options();
    static
    {
        options.addOption("h", null, false, "Show this help");
        options.addOption(OptionBuilder.withLongOpt("flashConfig").withDescription("Flash device configuration file").hasArg().withArgName("file").create());
        options.addOption(OptionBuilder.withLongOpt("flashDir").withDescription("Flash script file locations").hasArg().withArgName("dirs").create());
        options.addOption(OptionBuilder.withLongOpt("flashDevice").withDescription("Restrict programming to a single device").hasArg().withArgName("device").create());
        options.addOption(OptionBuilder.withLongOpt("parameters").withDescription("Parameters to flash methods: device:key=value,key=value,...").hasArg().withArgName("parameters").create());
        // Arguments for connecting to target
        options.addOption(OptionBuilder.withLongOpt("rvcFile").withDescription(".rvc file").hasArg().withArgName("file").create());
        options.addOption(OptionBuilder.withLongOpt("address").withDescription("Target address").hasArg().withArgName("TCP:hostname").create());
        options.addOption(OptionBuilder.withLongOpt("dtslScript").withDescription("DTSL script file (.py)").hasArg().withArgName("file").create());
        options.addOption(OptionBuilder.withLongOpt("dtslConfig").withDescription("DTSL configuration name").hasArg().withArgName("file").create());
        options.addOption(OptionBuilder.withLongOpt("dtslOptions").withDescription("DTSL options file").hasArg().withArgName("file").create());
        // debug is a flag and takes no argument.
        options.addOption(OptionBuilder.withLongOpt("debug").withDescription("Show debug output").create());
    }

    /** Show usage */
    private static void usage()
    {
        HelpFormatter help = new HelpFormatter();
        String cmd = String.format("flashprogram --flashConfig file [options...] image...");
        help.printHelp(cmd, options);
    }

    /** Error during usage of command-line */
    private static void usageError(String message)
    {
        System.err.println(message);
        usage();
    }

    /** Get the flash directories specified using the flashDir option */
    private static List<File> getSearchDirs(CommandLine commandLine)
    {
        List<File> dirs = new ArrayList<File>();
        // This returns every occurrence of the option. It is only called when the option is
        // present.
        for (String p : commandLine.getOptionValues("flashDir"))
        {
            dirs.add(new File(p));
        }
        return dirs;
    }

    /** Parse values of --parameters switch */
    private static Map<String, Map<String, String>> parseParameters(String[] paramSpecs)
    {
        Map<String, Map<String, String>> parameterOverrides = new HashMap<String, Map<String, String>>();
        for (String paramSpec : paramSpecs)
        {
            // Parameter override specification is device:<parameterpairs>
            String[] splitParam = paramSpec.split(":", 2);
            if (splitParam.length != 2)
            {
                throw new RuntimeException("Invalid parameter specification: " + paramSpec);
            }
            String dev = splitParam[0];
            Map<String, String> params = parseParameterValues(splitParam[1]);
            // A device named twice keeps only its last spec, because put replaces the earlier map.
            parameterOverrides.put(dev, params);
        }

        return parameterOverrides;
    }

    /** Parse a list of parameter values in the form key=value,key=value,... */
    private static Map<String, String> parseParameterValues(String paramStr)
    {
        // Parameters are comma separated
        String[] pairs = paramStr.split(",");
        Map<String, String> params = new HashMap<String, String>();
        for (String p : pairs)
        {
            // The limit of 2 keeps any further '=' in the value, so "k=a=b" gives key "k" and
            // value "a=b". A repeated key keeps its last value.
            String[] keyValue = p.split("=", 2);
            if (keyValue.length != 2)
            {
                throw new RuntimeException("Invalid parameter " + p);
            }
            params.put(keyValue[0], keyValue[1]);
        }
        return params;
    }

    /**
     * Flash program from command line
     * @param args command-line arguments
     */
    public static void main(String[] args)
    {
        int res = mainWithResult(args);
        // The JVM only exits on failure. mainWithResult lets callers get the code without exiting.
        if (res != 0)
        {
            System.exit(res);
        }
    }

    /**
     * Flash program from command line
     * @param args command-line arguments
     * @return zero for success, non-zero for failure
     */
    public static int mainWithResult(String[] args)
    {
        // Exit codes: 2 for command-line errors, 1 when the programmer fails, 0 on success or
        // help.
        CommandLine commandLine = null;
        try
        {
            Parser parser = new PosixParser();
            // Arguments that are not options are left for getArgs and treated as image files.
            commandLine = parser.parse(options, args);
        }
        catch (ParseException e)
        {
            usageError(e.getLocalizedMessage());
            return 2;
        }

        if (commandLine.hasOption("h"))
        {
            usage();
            return 0;
        }

        if (!commandLine.hasOption("flashConfig"))
        {
            usageError("Required option flashConfig not specified");
            return 2;
        }

        File configFile = new File(commandLine.getOptionValue("flashConfig"));
        // The search dirs, device and connection settings must all be set before open, because
        // open reads them.
        FlashProgrammerCLI cli = new FlashProgrammerCLI(configFile);

        List<File> searchDirs;
        if (commandLine.hasOption("flashDir"))
        {
            searchDirs = getSearchDirs(commandLine);
        }
        else
        {
            // With no flashDir option, flash scripts are looked up next to the configuration file.
            searchDirs = Collections.singletonList(configFile.getAbsoluteFile().getParentFile());
        }
        cli.setSearchDirs(searchDirs);

        if (commandLine.hasOption("flashDevice"))
        {
            cli.setFlashDevice(commandLine.getOptionValue("flashDevice"));
        }

        if (commandLine.hasOption("rvcFile"))
        {
            cli.setRVCFile(new File(commandLine.getOptionValue("rvcFile")));
        }
        if (commandLine.hasOption("address"))
        {
            cli.setTargetAddr(commandLine.getOptionValue("address"));
        }
        if (commandLine.hasOption("dtslScript"))
        {
            cli.setDTSLScriptFile(new File(commandLine.getOptionValue("dtslScript")));
        }
        if (commandLine.hasOption("dtslConfig"))
        {
            cli.setDTSLConfig(commandLine.getOptionValue("dtslConfig"));
        }
        if (commandLine.hasOption("dtslOptions"))
        {
            cli.setDTSLOptions(new File(commandLine.getOptionValue("dtslOptions")));
        }

        if (commandLine.hasOption("debug"))
        {
            cli.setDebugOuput(true);
        }

        // Configuration parameters
        Map<String, Map<String, String>> parameterOverrides = Collections.emptyMap();
        if (commandLine.hasOption("parameters"))
        {
            try
            {
                // Malformed parameter specs become a usage error with exit code 2, like other
                // command-line mistakes.
                parameterOverrides = parseParameters(commandLine.getOptionValues("parameters"));
            }
            catch (RuntimeException e)
            {
                usageError(e.getLocalizedMessage());
                return 2;
            }
        }

        // Image files
        List<File> images = new ArrayList<File>();
        for (String p : commandLine.getArgs())
        {
            images.add(new File(p));
        }

        int res = 0;
        try
        {
            cli.open();
            try
            {
                // Images are programmed in command-line order, and the first failure skips the
                // rest. With no images this still reports completion.
                for (File image : images)
                {
                    cli.program(image, parameterOverrides);
                }
                System.out.println("Flash programming completed.");
            }
            catch (FlashProgrammerException e)
            {
                System.err.println("Error runing flash programmer");
                e.printStackTrace();
                res = 1;
            }
            finally
            {
                // This runs in finally so the connection and programmer are closed even when
                // programming fails. The status is printed either way.
                TargetStatus status = cli.close();
                System.out.println("Target status is "+status.toString());
            }
        }
        catch (FlashProgrammerException e)
        {
            System.err.println("Error creating flash programmer");
            e.printStackTrace();
            res = 1;
        }
        return res;
    }

    /** Flash programmer API interface */
    private IFlashProgrammer mProgrammer;
    /** Flash device configuration file */
    private File mConfigFile;
    /** Flash method search directories */
    private List<File> mSearchDirs;
    /** If non-null then restrict flashing to the specific device */
    private String mFlashDevice;
    /** .rvc file for connecting to target */
    private File mRVCFile;
    /** Target address */
    private String mTargetAddr;
    /** DTSL script file */
    private File mDTSLScriptFile;
    /** DTSL config name */
    private String mDTSLConfig;
    /** DTSL options file */
    private File mDTSLOptions;
    /** If a connection has been opened by this class keep a reference to it */
    private IConnection mDTSLConnection;
    /** Whether to show debug output */
    private boolean mDebugEnabled;
    /** Reader for standard input, shared by all confirmations */
    private static BufferedReader sInput;

    /** Set up class with configuration file */
    FlashProgrammerCLI(File configFile)
    {
        mConfigFile = configFile;
    }

    /** Set the directories in which to search for flash scripts */
    public void setSearchDirs(List<File> searchDirs)
    {
        mSearchDirs = searchDirs;
    }

    /**
     * If a single flash device is specified, then only that device
     * is programmed.
     */
    public void setFlashDevice(String device)
    {
        mFlashDevice = device;
    }

    /** Set rvc file for connecting to target */
    public void setRVCFile(File RVCFile)
    {
        mRVCFile = RVCFile;
    }

    /** Set target address */
    public void setTargetAddr(String targetAddr)
    {
        mTargetAddr = targetAddr;
    }

    /** Set DTSL script file */
    public void setDTSLScriptFile(File dtslScriptFile)
    {
        mDTSLScriptFile = dtslScriptFile;
    }

    /** Set DTSL configuration name */
    public void setDTSLConfig(String dtslConfig)
    {
        mDTSLConfig = dtslConfig;
    }

    /** Set DTSL options file */
    public void setDTSLOptions(File dtslOptions)
    {
        mDTSLOptions = dtslOptions;
    }

    /** If set to true will enable debug message output */
    public void setDebugOuput(boolean enable)
    {
        mDebugEnabled = enable;
    }

    /**
     * Open the flash programmer with a configuration file.
     * @throws FlashProgrammerException if an error occurs processing the configuration file
     */
    public void open() throws FlashProgrammerException
    {
        // This object acts as both client and services, so the programmer can call back into
        // getConnection, message, progress and confirmation.
        mProgrammer = FlashProgrammerFactory.getProgrammer(mConfigFile, mSearchDirs, this, this);
    }

    /**
     * Close the flash programmer. Note that if a connection has been opened
     * to the target then this will be closed too.
     * @return the target status on close
     */
    public TargetStatus close()
    {
        // The DTSL connection is disconnected before the programmer is closed. It is set to null
        // so a second close does not disconnect it again.
        if (mDTSLConnection != null)
        {
            mDTSLConnection.disconnect();
            mDTSLConnection = null;
        }

        if (mProgrammer != null)
        {
            return mProgrammer.close();
        }
        // This is reached when open never created a programmer, for example when the factory
        // threw.
        return TargetStatus.STATE_RETAINED;
    }

    /** Program an image, possibly overriding some configuration parameters */
    public void program(File image,
            Map<String, Map<String, String>> parameterOverrides)
        throws FlashProgrammerException
        {
        if (mFlashDevice != null)
        {
            // Only the chosen device's overrides are passed. Map.get returns null when no spec
            // named that device.
            mProgrammer.program(mFlashDevice, image, parameterOverrides.get(mFlashDevice));
        }
        else
        {
            mProgrammer.program(image, parameterOverrides);
        }

    }

    /**
     * Get or create a DTSL connection for flashing to use.
     */
    @Override
    public IConnection getConnection() throws DTSLException
    {
        // The connection is created on first request and reused after that. It stays open until
        // close.
        if (mDTSLConnection == null)
        {
            if (mRVCFile == null)
            {
                // This is thrown as a RuntimeException, not a DTSLException, so callers catching
                // only DTSLException do not see it.
                throw new RuntimeException("RVC file must be specified to create DTSL connection");
            }
            // The script and options files are optional and are passed as null when not set.
            mDTSLConnection = openDTSLConnection(mRVCFile.getAbsolutePath(), mTargetAddr,
                  mDTSLScriptFile != null ? mDTSLScriptFile.getAbsolutePath() : null, mDTSLConfig,
                          mDTSLOptions != null ? mDTSLOptions.getAbsolutePath() : null);
        }
        return mDTSLConnection;
    }

    /**
     * Create a new connection using the DTSL ConnectionManager
     * @param rvcFile the rvc file to use
     * @param addr the target address
     * @param optsFile the options file to use, may be null
     * @return an open connection
     */
    static IConnection openDTSLConnection(String rvcFile, String addr,
            String scriptFile, String config, String optsFile)
        throws DTSLException
    {
        ConnectionManager.ConnectionParameters params = new ConnectionManager.ConnectionParameters(addr, rvcFile,
                scriptFile, config);
        params.optionsFile = optsFile;
        IConnection conn = ConnectionManager.openConnection(params);
        // The connection is connected before it is returned, so callers get a live connection.
        boolean connected = false;
        try
        {
            conn.connect();
            connected = true;
        }
        finally
        {
            if (!connected)
            {
                conn.disconnect();
            }
        }

        return conn;
    }

    @Override
    public boolean isCancelled()
    {
        // This client doesn't support cancellation, always return false
        return false;
    }

    @Override
    public IProgress operationStarted(String message, long size)
    {
        System.out.println(message);
        // Top-level operations start at level 0, with no indent.
        return new TextProgress(0, size);
    }

    @Override
    public void message(MessageLevel level, String message)
    {
        // Debug messages need debug output enabled. Warnings go to stderr. Levels not listed here
        // print nothing.
        switch (level)
        {
        case DEBUG:
            if (mDebugEnabled)
            {
                System.out.println("D: " + message);
                System.out.flush();
            }
            break;
        case INFO:
            System.out.println(message);
            System.out.flush();
            break;
        case WARNING:
            System.err.println(message);
            break;
        }
    }

    @Override
    public boolean confirmOperation(String message)
    {
        System.out.println(message);

        // System.in is wrapped once and the reader is reused by later calls.
        if (sInput == null)
        {
            sInput = new BufferedReader(new InputStreamReader(System.in));
        }
        BufferedReader input = sInput;
        try
        {
            while (true)
            {
                System.out.println("Press y or n to continue");
                String reply = input.readLine();
                // At end of input readLine returns null, which is taken as "no". Any reply other
                // than y or n prompts again.
                if (reply == null)
                {
                    return false;
                }
                else if ("Y".equalsIgnoreCase(reply)) 
                {
                    return true;
                }
                else if ("N".equalsIgnoreCase(reply))
                {
                    return false;
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * A simple implementation of the  {@link IProgress} interface for
     * outputting text messages.
     */
    static class TextProgress implements IProgress
    {
        /** Nesting level for generating indent */
        final int level;
        /** Progress target */
        final long size;
        /** Initial time */
        final long tStart;

        /**
         * Construct a progress object at a certain nesting level 
         */
        TextProgress(int level, long size)
        {
            this.level = level;
            this.size = size;
            this.tStart = System.currentTimeMillis();
        }

        @Override
        public void progress(String message, long completed)
        {
            if (size > 0)
            {
                // Rounds to the nearest percent and caps at 100 when completed exceeds size, e.g.
                // 50 of 200 gives 25 and 250 of 200 gives 100. The size check above keeps this
                // from dividing by zero.
                int pcDone = Math.min(100, (int)Math.round(completed * 100.0 / size));
                System.out.format("%s[%3d%%]: %s\n", getIndent(), pcDone, message);
            }
            else
            {
                System.out.format("%s[....]: %s\n", getIndent(), message);
            }
        }

        @Override
        public IProgress subOperation(String message, long size, long parentSize)
        {
            // parent size is ignored
            System.out.println(message);
            // The child is one nesting level deeper, so it is indented two more spaces. parentSize
            // plays no part.
            return new TextProgress(level + 1, size);
        }

        @Override
        public void completed(OperationResult result, String message)
        {
            long tEnd = System.currentTimeMillis();
            // Elapsed time since construction in seconds, e.g. 1500 ms prints as 1.50s.
            double elapsed = (tEnd - tStart) / 1000.0;
            System.out.format("%s%s: %s, (%.2fs)\n", getIndent(), result.toString(), message, elapsed);
        }

        /**
         * Get a string to indent the current operation by the correct
         * number of levels.
         */
        String getIndent()
        {
            // Two spaces per level, so level 2 gives four spaces.
            return Strings.repeat(" ", level * 2);
        }
    }
}
