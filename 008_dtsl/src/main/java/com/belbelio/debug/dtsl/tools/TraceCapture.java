/*
 * Opens a debug connection, picks a trace capture interface, and captures trace for a set time or
 * until Ctrl-C. It then reads the captured data back in chunks and writes it as hex text or raw
 * bytes to a file or stdout. main parses the options with Apache Commons CLI and builds a
 * TraceCapture, which connects and defaults to the first capture interface. It may then reselect
 * the interface and run a setup method, and always calls captureTrace, one dump method and
 * disconnect in that order. The conn and trace fields are shared state, so every capture and dump
 * call acts on whichever interface trace holds at that moment.
 */
package com.belbelio.debug.dtsl.tools;

import com.belbelio.debug.dtsl.ConnectionManager;
import com.belbelio.debug.dtsl.ConnectionParameters;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.RDDIException;
import com.belbelio.util.HexNumberHelper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Simple utility to capture trace data and dump to a trace file in hex or binary format
 */
public class TraceCapture
{
    private static final Log s_Log = LogFactory.getLog(TraceCapture.class);

    /**
     * Opened and connected in the constructor, and stays open until disconnect is called.
     */
    IConnection conn;
    /**
     * Selected capture interface, first set by the constructor and replaced by setTraceCapture;
     * all capture and dump methods use it.
     */
    ITraceCapture trace;
    
    /**
     * Sentinel meaning no time limit; captureTrace treats any value not above zero the same way,
     * so a time of 0 also waits for Ctrl-C.
     */
    static final double CAPTURE_FOREVER = -1.0;

    /**
     * Signal handler to capture interrupt event
     */
    static class InterruptHandler implements SignalHandler
    {
        /**
         * Set only by handle and never reset, so once SIGINT arrives every later wait returns at
         * once; reads and writes happen under this object's monitor.
         */
        boolean interrupted = false;
        
        /* (non-Javadoc)
         * @see sun.misc.SignalHandler#handle(sun.misc.Signal)
         */
        @Override
        public synchronized void handle(Signal arg0)
        {
            // Runs on the signal thread; being synchronized lets notify wake a thread blocked in
            // wait on this same object.
            interrupted = true;
            notify();
        }
        
        public void install()
        {
            // Registering replaces the JVM's default SIGINT action, so Ctrl-C no longer ends the
            // process and instead wakes the capture wait.
            Signal.handle(new Signal("INT"), this);
        }
        
        public synchronized void waitForInterrupt()
        {
            // The loop re-checks the flag to absorb spurious wakeups; an InterruptedException is
            // swallowed and simply ends the wait early.
            try
            {
                while (!interrupted)
                {
                    this.wait();
                }
            }
            catch (InterruptedException e)
            {
                /* ignore */
            }
        }
        
        public synchronized void waitForInterrupt(long timeout)
        {
            try
            {
                // The remaining time is recomputed on every pass, so a spurious wakeup does not
                // restart the full wait: with timeout 2500, a wakeup at 1000 ms waits only 1500
                // more.
                long deadline = System.currentTimeMillis() + timeout;
                while (!interrupted)
                {
                    long timeLeft = deadline - System.currentTimeMillis();
                    // This check is needed because wait(0) would block with no limit; a timeout of
                    // 0 returns immediately.
                    if (timeLeft <= 0)
                        break;
                    this.wait(timeLeft);
                }
            }
            catch (InterruptedException e)
            {
                /* ignore */
            }
        }
    }

    /**
     * Opens and connects using the given files, address and configuration name; throws if the
     * configuration offers no trace capture interface, so a constructed object always holds a
     * non-null trace.
     */
    public TraceCapture(String rvcFile, String addr, String scriptFile, String config, String optsFile) throws Exception
    {
        ConnectionParameters params = new ConnectionParameters(addr,rvcFile,scriptFile,config);
        params.optionsFile = optsFile;
        conn = ConnectionManager.openConnection(params);
        
        conn.connect();

        if (conn.getTraceCaptureInterfaces().size()==0)
            throw new RuntimeException("Trace capture is not supported by this configuration");

        /* default to first trace capture instance available */
        trace = conn.getTraceCaptureInterfaces().values().iterator().next();
    }
    
    public IConnection getConnection()
    {
        return conn;
    }
    
    public void setTraceCapture(String name)
    {
        // The lookup result is assigned before the check, so when the name is unknown the
        // exception leaves trace null instead of the earlier interface.
        trace = conn.getTraceCaptureInterfaces().get(name);
        if (trace==null)
        {
            throw new RuntimeException("Trace capture " + name + " does not exist in this configuration");
        }
    }

    public void setTraceCaptureFromOption(String optionName)
    {
        // Indirect selection: the named configuration option holds the interface name, so an
        // option whose value is "X" ends up calling setTraceCapture("X").
        String optionValue = conn.getConfiguration().getOptionValues().get(optionName);
        if (optionValue==null)
        {
            throw new RuntimeException("Option " + optionName + " is not set");
        }

        setTraceCapture(optionValue);
    }
    
    public void disconnect() throws RDDIException
    {
        conn.disconnect();
    }
    
    /**
     * Run a specific method on the configuration
     * @param setupMethod
     */
    public void runSetupMethod(String setupMethod) throws Exception
    {
        // Delegates to DTSLInvoker with the open connection; any exception it raises propagates to
        // the caller.
        DTSLInvoker.invoke(conn, setupMethod);
    }
    
    /**
     * capture trace until interrupt received or the capture time has elapsed.
     * @throws DTSLException
     */
    public void captureTrace(double captureTime, long captureSize) throws DTSLException
    {
        // Logs the interface name and its maximum capture size before any override below.
        s_Log.debug(Messages.TRACE_CAPTURE_CONNECTED.format(trace.getName(), trace.getMaxCaptureSize()));
        
        // Install a signal handler to catch ctrl-c
        InterruptHandler intHandler = new InterruptHandler();
        // Installed before trace.start so Ctrl-C during capture is caught. A positive captureTime
        // is waited on as milliseconds, e.g. 1.5 s gives 1500 ms; otherwise the wait is untimed.
        intHandler.install();

        // override max capture size if specified
        if (captureSize!=-1)
        {
            // -1 is the value main passes when no size was given; any other value, including 0, is
            // forwarded to the interface.
            trace.setMaxCaptureSize(captureSize);
        }
        
        // ensure trace buffers are enabled/started
        trace.start();

        // wait until signal received
        if (captureTime > 0.0)
        {
            // wait for specified time
            intHandler.waitForInterrupt((long)(captureTime*1000));
        }
        else
        {
            // wait for Ctrl-C
            intHandler.waitForInterrupt();
        }
        
        // stop trace capture and put in safe state
        trace.stop();
        
        // Runs after trace.stop, so the logged size is the final captured amount that dumpTrace
        // later reads.
        s_Log.debug(Messages.TRACE_CAPTURE_CAPTURED.format(trace.getCaptureSize()));
    }
    
    /**
     * Dump 16 bytes per line as space-separated hex values
     * @param out
     * @param data
     * @param size
     */
    public void outputHex(PrintStream out, byte[] data, int size)
    {
        // Clamps the requested size to the array: size 40 with a 32-byte array prints only 32
        // bytes.
        if (size > data.length)
            size = data.length;

        // Each row prints up to 16 values, each followed by a space: 40 bytes give rows at 0, 16
        // and 32, the last holding 8 values; size 0 prints nothing.
        for (int i=0; i<size; i+=16)
        {
            for (int j=0; j<16 && i + j < size; j++)
            {
                out.print(HexNumberHelper.toHexString(data[i+j]) + " ");
            }
            out.println();
        }
    }
    
    /**
     * Dump raw captured data as binary
     * @param out
     * @param data
     * @param size
     */
    public void outputBin(OutputStream out, byte[] data, int size) throws IOException
    {
        // Same clamping as outputHex, so a size larger than the array never reads past its end.
        if (size > data.length)
            size = data.length;

        out.write(data,0,size);
    }

    /**
     * Receives each chunk read by dumpTrace; the same array is reused for every call, so an
     * implementation must consume the first size bytes before returning.
     */
    public interface IOutput
    {
        void dump(byte[] data, int size) throws IOException;
    }
    
    /**
     * Dump trace contents
     * @param stream
     * @param out
     * @throws DTSLException
     * @throws IOException
     */
    public void dumpTrace(int stream, IOutput out) throws DTSLException, IOException
    {
        // Chunks are at most 2 MiB, and one buffer of that size is allocated once for the whole
        // dump.
        final int bufsize = 2 * 1024 * 1024;
        // Total bytes held after capture stopped; 0 skips the loop and writes nothing.
        long bytesLeft = trace.getCaptureSize();

        s_Log.debug(Messages.TRACE_CAPTURE_COLLECTING.format(bytesLeft));
        
        byte[] captureBuf = new byte[bufsize];
        long pos = 0;
        // One-element array used as an out-parameter through which getSourceData reports where the
        // next read starts.
        long[] nextPos = new long[1];
        int bytesThisChunk;
        while (bytesLeft > 0)
        {
            // With 5 MiB captured the requests are 2, 2 and 1 MiB; taking the minimum also keeps
            // the cast to int in range.
            bytesThisChunk = (int)Math.min(bytesLeft, bufsize);
            // The count actually extracted, not the requested size, decides how many bytes reach
            // the output.
            long extractedBytes = trace.getSourceData(stream, pos, bytesThisChunk, captureBuf, nextPos);
            out.dump(captureBuf, (int)extractedBytes);
            // The read offset continues from the next position reported by the source.
            pos = nextPos[0];
            // The loop count is fixed by the capture size alone: bytesLeft drops by the requested
            // chunk size, not by extractedBytes.
            bytesLeft -= bytesThisChunk;
        }
    }
    
    /**
     * Capture data to a file as hex text (or output to stdout)
     * @param outputFile
     * @param stream
     * @throws DTSLException
     * @throws IOException
     */
    public void dumpTraceHex(String outputFile, int stream) throws DTSLException, IOException
    {
        // A null file name means System.out, so the close below also closes standard output.
        final PrintStream out = outputFile==null ? System.out : new PrintStream(new FileOutputStream(outputFile));
        dumpTrace(stream, new IOutput() {
            @Override
            public void dump(byte[] data, int size)
            {
                outputHex(out, data, size);
            }
        });
        out.close();
    }
    
    /**
     * Capture data to a file (or output to stdout)
     * @param outputFile
     * @param stream
     * @throws DTSLException
     * @throws IOException
     */
    public void dumpTraceBin(String outputFile, int stream) throws DTSLException, IOException
    {
        // Only file output is wrapped in a buffer; closing it flushes the buffered bytes to the
        // file.
        final OutputStream out = outputFile==null ? System.out : new BufferedOutputStream(new FileOutputStream(outputFile));
        dumpTrace(stream, new IOutput() {
            @Override
            public void dump(byte[] data, int size) throws IOException
            {
                outputBin(out, data, size);
            }
        });
        out.close();
    }

    /**
     * Shared by the parser and the help text. OptionBuilder keeps static state that each withX
     * call adds to and create() resets, so each option's calls must stay together before its
     * create().
     */
    private static Options options = new Options();
    static
    {
        Options opts = options;
        
        // Short option -h with no long form and no argument.
        opts.addOption("h",null,false,"Show this help");
        
        OptionBuilder.withLongOpt("rvcFile");
        OptionBuilder.withDescription(".rvc file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("address");
        OptionBuilder.withDescription("Target address");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("TCP:hostname");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("dtslScript");
        OptionBuilder.withDescription("DTSL script file (.py)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("dtslConfig");
        OptionBuilder.withDescription("DTSL configuration name");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        opts.addOption(OptionBuilder.create());

        OptionBuilder.withLongOpt("dtslOptions");
        OptionBuilder.withDescription("DTSL options file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("traceCapture");
        OptionBuilder.withDescription("Trace capture interface");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("interface");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("traceCaptureOption");
        OptionBuilder.withDescription("Option name specifying trace capture interface");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("option name");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("stream");
        // main maps "raw" to -1, "captured" to 0 and any other text to an integer stream number.
        OptionBuilder.withDescription("Trace stream ID: raw = raw buffer contents, captured = data captured from target (default), N = ATB stream number" );
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ATB ID");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("captureTime");
        OptionBuilder.withDescription("Capture time (s). Forever if not specified");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("time");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("captureSize");
        OptionBuilder.withDescription("Limit capture size (bytes). Full buffer if not specified");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("size");
        opts.addOption(OptionBuilder.create());
        
        // hex and bin take no argument; main gives bin priority when both are present.
        OptionBuilder.withLongOpt("hex");
        OptionBuilder.withDescription("Hex output (default)");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("bin");
        OptionBuilder.withDescription("Binary output");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("output");
        OptionBuilder.withDescription("Output file. stdout if not specified.");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("file");
        opts.addOption(OptionBuilder.create());
        
        OptionBuilder.withLongOpt("setupMethod");
        OptionBuilder.withDescription("Method to invoke on configuration before capture");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("method");
        opts.addOption(OptionBuilder.create());        
    }

    /**
     * Prints every registered option under the name tracecapture.
     */
    private static void usage()
    {
        HelpFormatter help = new HelpFormatter();
        help.printHelp("tracecapture", options);
    }
    
    /**
     * Exit status 2 marks a usage error, distinct from 1 for runtime failures and 0 after help.
     */
    private static void usageError()
    {
        usage();
        System.exit(2);
    }

    public static void main(String[] args)
    {
        // Stays null only when parsing fails, and usageError exits in that case, so later uses see
        // a parsed command line.
        CommandLine commandLine = null;
        try {
            Parser parser = new PosixParser();
            commandLine = parser.parse(options, args);
        } catch (ParseException e) {
            usageError();
        }

        if (commandLine.hasOption("h"))
        {
            usage();
            System.exit(0);
        }

        // These three are required; address, options file and interface choice may be absent and
        // are passed on as null.
        if (!commandLine.hasOption("rvcFile") ||
            !commandLine.hasOption("dtslScript") ||
            !commandLine.hasOption("dtslConfig"))
        {
            usageError();
        }
        
        String rvcFile = commandLine.getOptionValue("rvcFile");
        String address = commandLine.getOptionValue("address");
        String cfgFile = commandLine.getOptionValue("dtslScript");
        String cfgName = commandLine.getOptionValue("dtslConfig");
        String optsFile = commandLine.getOptionValue("dtslOptions");
        String traceOptionName = commandLine.getOptionValue("traceCaptureOption");
        String traceName = commandLine.getOptionValue("traceCapture");

        // Default 0 selects captured data; for example --stream 3 gives 3 and --stream RAW gives
        // -1, as the match ignores case.
        int stream=0;
        if (commandLine.hasOption("stream"))
        {
            String val = commandLine.getOptionValue("stream");
            if (val.equalsIgnoreCase("raw"))
                stream = -1;
            else if (val.equalsIgnoreCase("captured"))
                stream = 0;
            else
                stream = Integer.parseInt(val);
        }

        double captureTime = CAPTURE_FOREVER;
        if (commandLine.hasOption("captureTime"))
        {
            // Fractional seconds are accepted, e.g. 0.5 becomes a 500 ms wait inside captureTrace.
            captureTime = Double.parseDouble(commandLine.getOptionValue("captureTime"));
        }

        long captureSize = -1;
        if (commandLine.hasOption("captureSize"))
        {
            String sizeStr = commandLine.getOptionValue("captureSize");
            // One trailing suffix sets a binary multiplier and is stripped: "4M" gives 4 × 1048576
            // = 4194304 bytes, "512" stays 512.
            long factor=1;
            if (sizeStr.endsWith("k") || sizeStr.endsWith("K"))
            {
                factor = 1024L;
                sizeStr = sizeStr.substring(0,sizeStr.length() - 1);
            }
            else if (sizeStr.endsWith("m") || sizeStr.endsWith("M"))
            {
                factor = 1024L*1024L;
                sizeStr = sizeStr.substring(0,sizeStr.length() - 1);
            }
            else if (sizeStr.endsWith("g") || sizeStr.endsWith("G"))
            {
                factor = 1024L*1024L*1024L;
                sizeStr = sizeStr.substring(0,sizeStr.length() - 1);
            }
            
            captureSize = Long.parseLong(sizeStr) * factor;
        }
        
        // Hex is the default; bin is checked first, so it wins when both flags appear.
        boolean hexOut=true;
        if (commandLine.hasOption("bin"))
            hexOut = false;
        else if (commandLine.hasOption("hex"))
            hexOut = true;
        
        String outFile = commandLine.getOptionValue("output");

        String setupMethod = null;
        if (commandLine.hasOption("setupMethod"))
            setupMethod = commandLine.getOptionValue("setupMethod");
        
        try
        {
            // Order matters: the interface is chosen before setup and capture, and traceCapture
            // takes precedence over traceCaptureOption.
            TraceCapture trace = new TraceCapture(rvcFile, address, cfgFile, cfgName, optsFile);
            
            if (traceName!=null)
                trace.setTraceCapture(traceName);
            else if (traceOptionName!=null)
                trace.setTraceCaptureFromOption(traceOptionName);
            
            if (setupMethod!=null)
                trace.runSetupMethod(setupMethod);
            
            // Capture must finish before dumping, since the dump reads the size recorded after
            // stop.
            trace.captureTrace(captureTime, captureSize);
            if (hexOut)
                trace.dumpTraceHex(outFile, stream);
            else
                trace.dumpTraceBin(outFile, stream);
            // Reached only on success; any exception above is printed and the process exits with
            // status 1 without disconnecting.
            trace.disconnect();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
