package com.belbelio.debug.dtsl.tools;

import com.belbelio.debug.dtsl.ConnectionManager;
import com.belbelio.debug.dtsl.ConnectionParameters;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IConnection;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceCapture;
import com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener;
import com.belbelio.debug.dtsl.interfaces.ITraceCapture;
import com.belbelio.rddi.RDDIException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.cli.PosixParser;

/**
 * Demo code for setting up SWO trace capture.
 *
 */
public class SWOTraceCapture {
	
	private static String DS5_DIR;
	private static String SERVER_LOCATION="\\sw\\debughw\\debug_server\\";
	/**
	 * The ULINKpro config path is appended to this string in quotes in main.
	 */
	private static String DBG_SRV_EXE_PARAM="rddidap_serverd.exe -rddi_dap_dll rddi-dap_ulp_2.dll  -rddi_dap_cfg ";
	/**
	 * This is in seconds and means listenTime was not given. SWOListener then uses 5 s.
	 */
	private static final long LISTEN_FOREVER = -1;
	private static Options m_options = new Options();

	IConnection m_conn;
	IStreamingTraceCapture m_streamTrace;
	private SWOTraceCapture m_swoTrace;
	private DbgServer m_dbgServer;
	private boolean serverStartFlag=false;
	
	/**
	 * Initialize the trace capture.
	 * 
	 * @param rvcFile .rvc file
	 * @param addr target address
	 * @param scriptFile DTSL script file
	 * @param config DTSL configuration name
	 * @param optsFile DTSL options file
	 * @throws Exception on error
	 */
	public void initTraceCapture(String rvcFile, String addr, String scriptFile, String config, String optsFile) throws Exception
    {
    	    	
    	// create the connection parameters
    	ConnectionParameters params = new ConnectionParameters(addr, rvcFile, scriptFile, config);
    	
    	// if specified pass the path to the options file in the connection parameters
    	params.optionsFile = optsFile;

    	// open a connection to the target
    	m_conn = ConnectionManager.openConnection(params);
    	m_conn.connect();
    	
    	// make sure that this configuration supports trace capture
    	if (m_conn.getStreamTraceCaptureInterfaces().size()==0)
    	{
    		// The connection is already open here. main's finally disconnects it.
    		throw (new RuntimeException("Streaming Trace capture is not supported by this configuration")); //$NON-NLS-1$
    	}

    	// get the object to control trace capture, using the first one
    	m_streamTrace = m_conn.getStreamTraceCaptureInterfaces().values().iterator().next();
    } 
	
	/**
	 * Output usage information
	 */
	private static void usage()
	{
		HelpFormatter help = new HelpFormatter();
		help.printHelp("swotracecapture", m_options);
	}

	private static void usageError()
	{
		usage();
		System.exit(2);
	}

	/**
	 * Main demo application
	 * 
	 * @param args command-line arguments
	 * @throws Exception on error
	 */
	public static void main(String[] args) throws Exception 
	{
		String address;
		String cfgFile;
		String cfgName;
		String optsFile;
		long listenTime;

		CommandLine commandLine = null;
		try
		{
			Parser parser = new PosixParser();
			commandLine = parser.parse( m_options, args);
		}
		catch (ParseException e)
		{
			// usageError exits the JVM, so commandLine is never null past this point.
			usageError();
		}

		if (commandLine.hasOption("h")) 
		{
			usage();
			System.exit(0);
		}
		
		// Only these three options are required. address, dtslOptions and listenTime may be absent
		// and are passed on as null or the default.
		if (!commandLine.hasOption("rvcFile") || !commandLine.hasOption("dtslScript") || !commandLine.hasOption("dtslConfig"))
		{
			usageError();
		}
		String rvcFile = commandLine.getOptionValue("rvcFile");
		address  = commandLine.getOptionValue("address");
		cfgFile  = commandLine.getOptionValue("dtslScript");
		cfgName  = commandLine.getOptionValue("dtslConfig");
		optsFile = commandLine.getOptionValue("dtslOptions");
		listenTime = LISTEN_FOREVER;
		
		if(commandLine.hasOption("listenTime"))
			listenTime = Long.parseLong(commandLine.getOptionValue("listenTime"));
		
		DS5_DIR = commandLine.getOptionValue("ds5_dir");
		String cwd=DS5_DIR + SERVER_LOCATION;
		String unlinkProCfgFile = commandLine.getOptionValue("ulinkproConfig");
		String cmd = DBG_SRV_EXE_PARAM + '\"' + unlinkProCfgFile + '\"';
		System.out.println(cwd+cmd);
		
	    SWOTraceCapture swoTrace = new SWOTraceCapture();
		
		if(commandLine.hasOption("svr")) 
		{	
			swoTrace.serverStartFlag=true;
		}
		
		swoTrace.startDebugServer(cwd+cmd);
		
		try {
			
			swoTrace.initTraceCapture(rvcFile, address, cfgFile, cfgName, optsFile);	
			// The inner listener's message() stops and disconnects through m_swoTrace, so this
			// must be set before trace starts delivering messages.
			swoTrace.m_swoTrace=swoTrace;
			System.out.println("Started listening to SWO Stream");
			// listenTime is in seconds, so it is converted to ms here. For example, 10 becomes
			// 10000 and LISTEN_FOREVER becomes -1000.
			swoTrace.listenSWOStream(listenTime*1000);	
		}
		
		catch (Exception e) {
			swoTrace.stopDebugServer();
			throw (e);
		}
		
		finally {
			// This runs on success and on failure. stopTrace and disconnect do nothing when init
			// failed before setting their fields. A failed stop still disconnects, so the probe's
			// threads end with main.
			try {
				swoTrace.stopTrace();
			} finally {
				swoTrace.disconnect();
				swoTrace.stopDebugServer();
			}
		}
		
        System.out.println("\nStopped listening to SWO Stream");
        
	}
	
	static class DbgServer implements Runnable{

		private Process serverProcess;
		private String command;
		
		public void startServer()
		{	
			 // The server runs on its own thread because run() blocks reading the server's output
			 // until the process ends.
			 Thread t = new Thread(this,"Debug Server Thread"); //$NON-NLS-1$
		     t.start();  
		}
		
		public DbgServer(String cmd)
		{	
			this.command=cmd;
		}
		
		public void stopServer()
		{
			// the process is missing if it has not started or failed to start
			if (serverProcess!=null)
				serverProcess.destroy();
		    // Without a started process there is nothing to destroy, yet the message still prints.
		    System.out.println("Server Stopped");
		}
		
		public void run() {
			
			System.out.println("Entered Server Start Thread "+command);
			try {
				// The working directory reads the static DS5_DIR, so main must set it before the
				// server thread starts.
				serverProcess = Runtime.getRuntime().exec(command,null,new File(DS5_DIR+SERVER_LOCATION));
			} catch (IOException e2) 
			{
				e2.printStackTrace();
				return;
			}
			final BufferedReader errReader = new BufferedReader(new InputStreamReader(serverProcess.getErrorStream()));
			new Thread(new Runnable() {
				public void run() {
					try {
						String errLine;
						while ((errLine = errReader.readLine()) != null)
						{
							System.err.println(errLine);
						}
						errReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}, "Debug Server Error Thread").start(); //$NON-NLS-1$
			InputStream in = serverProcess.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;

			try {
				// This echoes server stdout until the process closes the stream, then the thread
				// ends.
				while ((line = br.readLine()) != null) 
				{
					System.out.println(line);
				}
			} catch (IOException e1) 
			{
				e1.printStackTrace();
			}
			try {
				br.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	} 
	
    
    // Following static block initializes the command line options
    static {
	    m_options.addOption("h",null,false,"Show this help");
	    m_options.addOption("svr",null,false,"Starts Debug Server");
	    m_options.addOption(OptionBuilder.withLongOpt("ds5_dir").withDescription(
		    "DS-5 Installation Directory").hasArg().withArgName("dirPath").create());	    
	    m_options.addOption(OptionBuilder.withLongOpt("ulinkproConfig").withDescription(
	    		"Unlink Pro Config file to pass to Debug Server").hasArg().withArgName("dirPath").create());
	    m_options.addOption(OptionBuilder.withLongOpt("rvcFile").withDescription(
	    		".rvc file").hasArg().withArgName("file").create());
	    m_options.addOption(OptionBuilder.withLongOpt("address").withDescription(
	    		"Target address").hasArg().withArgName("hostname").create());
	    m_options.addOption(OptionBuilder.withLongOpt("dtslScript").withDescription(
	    		"DTSL script file (.py)").hasArg().withArgName("file").create());
	    m_options.addOption(OptionBuilder.withLongOpt("dtslConfig").withDescription(
	    		"DTSL configuration name").hasArg().withArgName("file").create());
	    m_options.addOption(OptionBuilder.withLongOpt("dtslOptions").withDescription(
	    		"DTSL options file").hasArg().withArgName("file").create());
	    m_options.addOption(OptionBuilder.withLongOpt("listenTime").withDescription(
	    		"Listen time (s). Listen 5 seconds if not specified").hasArg().withArgName("time").create());
    }
    


	
	public void startDebugServer(String cmd) throws InterruptedException 
	{
		if(serverStartFlag)
			{
			  m_dbgServer = new DbgServer(cmd);
			  m_dbgServer.startServer();
			  // initTraceCapture connects right after this returns, and this fixed 5 s pause is
			  // the only wait for the server process to come up.
			  Thread.sleep(5*1000);
			}
	}
	
	public void stopDebugServer()
	{
		if(m_dbgServer!=null)
		m_dbgServer.stopServer();
	}
	
	public void disconnect() throws RDDIException
	{
		if (m_conn!=null)
    	{
    	m_conn.disconnect();
    	}

	}
	
	public void startTrace() throws DTSLException
	{
    	if (m_streamTrace!=null)
    	{
    		m_streamTrace.start();
    	}
	}
	
	public void stopTrace() throws DTSLException
	{
    	if (m_streamTrace!=null)
    	{
    		m_streamTrace.stop();
    	}
	}
	
	
    /**
     * Listen for the specified amount of time
     */
    public void listenSWOStream(long listenTime) throws DTSLException
    {
        // create a thread to monitor the stream
    	SWOListener swoListener =  new SWOListener(listenTime);
    	// The listener is registered before trace starts and before its timing thread starts, so
    	// data can arrive as soon as trace is running.
    	m_streamTrace.addStreamingTraceListener(swoListener);
    	startTrace();
    	
        Thread t = new Thread(swoListener);
        t.start();       	
        //wait for the thread to finish
        try
        {
            t.join();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        } 
    }
    
    
    /**
     * Utility class to capture and display streamed trace data
     */
    class SWOListener extends Thread implements IStreamingTraceListener
    {
    	private long m_ListenTime;
    	
    	public SWOListener(long listenTime)
    	{
    		
    		// main passes LISTEN_FOREVER already multiplied by 1000, so the "not given" sentinel
    		// arrives here as -1000 ms, not -1. Any other negative value is kept and ends the
    		// listen loop on its first check.
    		if (listenTime!=-1*1000)
    		{
    			m_ListenTime= listenTime;
    		}
    		else { 			
    			m_ListenTime=5*1000;   // if not specified listen for 5 seconds.
    		}
    	}
    	
        /* (non-Javadoc)
         * @see com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener#traceData(com.belbelio.debug.dtsl.interfaces.ITraceCapture, int, java.nio.ByteBuffer)
         */
        public void traceData(ITraceCapture source, int streamID, ByteBuffer data)
        {          
        	StringBuffer sb = new StringBuffer();
            while (data.remaining()>0)
            {
                // data.get() advances the buffer, so each byte is consumed once, printed as two
                // hex digits and a space. For example, 0x0A becomes "0A ".
                sb.append(String.format("%02X", data.get()) + " "); //$NON-NLS-1$
            }
        	System.out.println(sb);
        }       
        
        /* (non-Javadoc)
         * @see com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener#triggerRunLengthDone()
         */
        public void triggerRunLengthDone() throws DTSLException
        {
            // nothing
        }

		public void run() 
		{
			boolean listen = true;
			long startTime = System.currentTimeMillis();
			
			while (listen)
			{
				long currentTime = System.currentTimeMillis();
				long timeElap = currentTime - startTime;
				System.out.print("* "); //$NON-NLS-1$
				try {
					sleep(1000);
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				// timeElap is taken before the sleep, so the loop runs about one second past the
				// limit. For example, 5000 ms stops on the sixth pass, after roughly 6 s.
				if (timeElap>=m_ListenTime)
				{
					listen = false;
				}			
			}		
		}
		
	    /* (non-Javadoc)
	     * @see com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener#message(com.belbelio.debug.dtsl.interfaces.ITraceCapture, com.belbelio.debug.dtsl.interfaces.IStreamingTraceListener.StreamingTraceMessage)
	     */
		public void message(ITraceCapture source, StreamingTraceMessage message) {			
			System.err.println("Received message: " + message.message); //$NON-NLS-1$
			
			if(message.message.contains("Lost connection")) //$NON-NLS-1$
			{
				try {
					m_swoTrace.stopTrace();
					m_swoTrace.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
}
