package com.belbelio.debug.targetaccess.gdbserver;

import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * This helper class is used to build the XML configuration for GDBServer and
 * also for UndoDB connection.
 */
public class GDBServerHelper
{
    /** Log for messages */
    private static Log       m_log           = LogFactory.getLog(GDBServerHelper.class);

    /**
     * Utility function to hide a lot of the complication of generating the
     * GDBServer configuration. The file is written to a temporary location
     * which is deleted on exit.
     * 
     * @param host host
     * @param port port
     * @param useNativeStep whether to use native step or not
     * @return the file generated
     * @throws IOException if the file generation fails
     */
    public static File generateGDBServerFile(String host, int port, boolean useNativeStep) throws IOException
    {
        //Create temporary file for configuration
        File tempFile = Files.getTempFile("gdbserver", "xml");   //$NON-NLS-1$ //$NON-NLS-2$
        // The content is written before deleteOnExit is registered. If writing throws, the
        // temporary file is not scheduled for deletion.
        generateGDBServerFile(host, port, tempFile, useNativeStep);
        tempFile.deleteOnExit();
        return tempFile;
    }

    /**
     * Create the configuration in a file with a specific name. The file is not
     * cleaned up afterwards.
     * 
     * @param host host
     * @param port port
     * @param path path
     * @param useNativeStep whether to use native step
     * @throws IOException if the file could not be created
     */
    public static void generateGDBServerFile(String host, int port, File path, boolean useNativeStep) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
        sb.append("<?RVConfigUtility MajorVersion = \"0\" MinorVersion = \"0\" PatchVersion = \"0\"?>\n"); //$NON-NLS-1$
        sb.append("<RVConfigUtility>\n"); //$NON-NLS-1$
        sb.append("    <rddi type=\"rddi-debug-gdb\"/>\n"); //$NON-NLS-1$
        sb.append("    <rddigdb>\n"); //$NON-NLS-1$
        sb.append("        <connection Number=\"1\">\n"); //$NON-NLS-1$
        sb.append("            <tcp>\n"); //$NON-NLS-1$
        // The host is written as given and is not passed through DeQuote.
        sb.append("                <host>").append(host).append("</host>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("                <port>").append(port).append("</port>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("            </tcp>\n"); //$NON-NLS-1$
        // This form always stops the server on close. Only the map-based variant can choose
        // dontStopServerOnClose.
        sb.append("            <stopServerOnClose/>\n"); //$NON-NLS-1$
        
        // Set the native step preference if we are asked to
        if (useNativeStep)
        {
            sb.append("            <useNativeStep/>\n"); //$NON-NLS-1$
        }
        
        // Closing
        sb.append("        </connection>\n"); //$NON-NLS-1$
        sb.append("    </rddigdb>\n"); //$NON-NLS-1$
        sb.append("</RVConfigUtility>\n"); //$NON-NLS-1$
        Files.writeContent(path, sb.toString(), "UTF-8"); //$NON-NLS-1$
    }
    
    /**
     * Double quotes, &, < and > are escaped. A null value throws
     * NullPointerException, so map values must not be null.
     */
    private static String DeQuote(final String raw)
    {
        // we need to replace any quotes in the raw data with their escaped variants
        //\" ==> &quot;
        String results = raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        results = results.replaceAll("\"","&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
        return results;
    }

    /**
     * Utility function to expose the rest of the parameters. The caller should
     * have generated a list of the specially handled parameters. The remaining
     * ones in {@code otherValues} are written out as plain elements. The XML
     * output is very much less efficient than the special function calls but is
     * used for non standard parameters such as {@code rddi-log-level}.
     * 
     * @param platformValues Platform parameters
     * @param connectionValues Connection parameters
     * @param otherValues The values to be tested and inserted if non-empty. All
     *        parameters translate into elements in the output, so 
     *        the names of the parameters have to be XML compliant.
     * @param disableExtendedMode disable GDB extended mode
     * @return A correctly formatted GDBServer XML file
     * @throws IOException On failure to create the output file
     */
    public static File generateGDBServerFile(Map<String, String> platformValues,
                    Map<String, String> connectionValues, Map<String, String> otherValues, boolean disableExtendedMode) throws IOException
    {
        // The defaults are: stop the server on close, no symbols element, low-level acks on, no
        // native step, and the gdb rddi type.
        return generateGDBServerFile(platformValues,
                                    connectionValues,
                                    otherValues,
                                    disableExtendedMode, 
                                    true, /*killServerOnExit*/
                                    null, /*symbols*/
                                    false, /*disableLowLevelAcks*/
                                    false /*nativeStep*/);
    }

    /**
     * Full version of generate, also creates the gdbserver style launch file. 
     *
     * @param platformValues Platform parameters
     * @param connectionValues Connection parameters
     * @param otherValues The values to be tested and inserted if non-empty. All
     *        parameters translate into elements in the output, so 
     *        the names of the parameters have to be XML compliant.
     * @param disableExtendedMode disable GDB extended mode
     * @param killServerOnExit           Whether it is appropriate to exit the server on close  
     * @param symbols if non-null outputs a "symbols" tag.
     * @param disableLowLevelAcks whether to switch off low level acknowledgements
     * @param nativeStep whether to use native step or not
     * @return A correctly formatted GDBServer XML file
     * @throws IOException On failure to create the output file
     */
    public static File generateGDBServerFile(Map<String, String> platformValues,
                    Map<String, String> connectionValues, Map<String, String> otherValues, boolean disableExtendedMode,
                    boolean killServerOnExit, Iterable<String> symbols, boolean disableLowLevelAcks, boolean nativeStep) throws IOException
    {
       // This differs from generateUndoDbFile only in the rddi type line.
       return generateFile(platformValues,
            connectionValues,
            otherValues,
            disableExtendedMode,
            killServerOnExit,
            symbols,
            disableLowLevelAcks,
            nativeStep,
            getGDBType());
    }    

    /**
     * Full version of generate, also creates the UndoDB style config file. 
     *
     * @param platformValues Platform parameters
     * @param connectionValues Connection parameters
     * @param otherValues The values to be tested and inserted if non-empty. All
     *        parameters translate into elements in the output, so 
     *        the names of the parameters have to be XML compliant.
     * @param disableExtendedMode disable GDB extended mode
     * @param killServerOnExit           Whether it is appropriate to exit the server on close  
     * @param symbols if non-null outputs a "symbols" tag.
     * @param disableLowLevelAcks whether to switch off low level acknowledgements
     * @param nativeStep whether to use native step or not
     * @return A correctly formatted GDBServer XML file
     * @throws IOException On failure to create the output file
     */
    public static File generateUndoDbFile(Map<String, String> platformValues,
                    Map<String, String> connectionValues, Map<String, String> otherValues, boolean disableExtendedMode,
                    boolean killServerOnExit, Iterable<String> symbols, boolean disableLowLevelAcks, boolean nativeStep) throws IOException
    {
       // This differs from the GDB variant only in the rddi type line.
       return generateFile(platformValues,
            connectionValues,
            otherValues,
            disableExtendedMode,
            killServerOnExit,
            symbols,
            disableLowLevelAcks,
            nativeStep,
            getUndoType());
    }
    
    /**
     * The string carries its indentation and newline because it is appended verbatim into the
     * document.
     */
    private static String getGDBType() 
    {
        return "    <rddi type=\"rddi-debug-gdb\"/>\n"; //$NON-NLS-1$
    }
 
    private static String getUndoType() 
    {
        return "    <rddi type=\"rddi-debug-undodb\"/>\n"; //$NON-NLS-1$
    }
    
    /**
     * Generic function to convert a set of name value pairs to an XML document
     * 
     * The caller should have generated a list of the specially handled
     * parameters. The remaining ones in {@code otherValues} are written out as
     * plain elements. The XML output is very much less efficient than the
     * special function calls but is used for non standard parameters such as
     * {@code rddi-log-level}.
     * 
     * @param platformValues Platform parameters
     * @param connectionValues Connection parameters
     * @param otherValues The values to be tested and inserted if non-empty. All
     *        parameters translate into elements in the output, so 
     *        the names of the parameters have to be XML compliant.
     * @param disableExtendedMode disable GDB extended mode
     * @param killServerOnExit           Whether it is appropriate to exit the server on close  
     * @param symbols if non-null outputs a "symbols" tag.
     * @param disableLowLevelAcks whether to switch off low level acknowledgements
     * @param nativeStep whether to use native step or not
     * @param serverType string of the server type
     * @return A correctly formatted GDBServer XML file
     * @throws IOException On failure to create the output file
     */
    protected static File generateFile(Map<String, String> platformValues,
                    Map<String, String> connectionValues, Map<String, String> otherValues, boolean disableExtendedMode,
                    boolean killServerOnExit, Iterable<String> symbols, boolean disableLowLevelAcks, boolean nativeStep, String serverType) throws IOException
    {
        //Create temporary file for configuration
        File tempFile = Files.getTempFile("gdbserver", "xml");   //$NON-NLS-1$ //$NON-NLS-2$
        
        // Map keys become element names without escaping, so they must be valid XML names.
        StringBuilder sb = new StringBuilder();
        
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
        sb.append("<?RVConfigUtility MajorVersion = \"0\" MinorVersion = \"0\" PatchVersion = \"0\"?>\n"); //$NON-NLS-1$
        sb.append("<RVConfigUtility>\n"); //$NON-NLS-1$
        
        String val;
        // Platform values are written at top level, before the rddi type element, in the map's
        // iteration order.
        for(Map.Entry<String, String> entry : platformValues.entrySet())
        {
            sb.append("    <");  //$NON-NLS-1$
            sb.append(entry.getKey());
            sb.append(">"); //$NON-NLS-1$
            sb.append(DeQuote(entry.getValue()));
            sb.append("</");               //$NON-NLS-1$
            sb.append(entry.getKey());
            sb.append(">\n");             //$NON-NLS-1$
        }

        // select the correct type from the settings
        sb.append(serverType);
        
        sb.append("    <rddigdb>\n");             //$NON-NLS-1$
        sb.append("        <connection Number=\"1\">\n");            //$NON-NLS-1$

        // A host key takes precedence over speed. If neither is present, the element is named
        // "unknown". Every connection entry, host and speed included, goes inside that element.
        String connectionElement = "unknown";
        // Inspect the contents to work out what kind of connection this is
        if (connectionValues.get("host") != null) //$NON-NLS-1$
        {
            connectionElement = "tcp"; //$NON-NLS-1$
        }
        else if(connectionValues.get("speed") != null) //$NON-NLS-1$
        {
            connectionElement = "serial"; //$NON-NLS-1$
        }
        sb.append("            <").append(connectionElement).append(">\n");  //$NON-NLS-1$ //$NON-NLS-2$
        for(Map.Entry<String, String> entry : connectionValues.entrySet())
        {
            String key = entry.getKey();
            String value = DeQuote(entry.getValue());
            sb.append("                <");   //$NON-NLS-1$
            sb.append(key); 
            sb.append(">");                         //$NON-NLS-1$
            sb.append(value);
            sb.append("</");                        //$NON-NLS-1$
            sb.append(key);
            sb.append(">\n");                      //$NON-NLS-1$
        }
        sb.append("            </").append(connectionElement).append(">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        
        if(disableExtendedMode)
        {
            sb.append("            <dontUseExtendedMode/>\n");             //$NON-NLS-1$
        }
        
        if(disableLowLevelAcks)
        {
            sb.append("            <disableLowLevelAcks/>\n");             //$NON-NLS-1$
        }
        
        // Set the native step preference if we are asked to
        if (nativeStep)
        {
            sb.append("            <useNativeStep/>\n"); //$NON-NLS-1$
        }
        
        // Entries whose value is empty are skipped. Null values throw in DeQuote.
        for(Map.Entry<String, String> entry : otherValues.entrySet())
        {
            //don't add if empty
            val = DeQuote(entry.getValue());
            if(!val.isEmpty())
            {
                String key = entry.getKey();            
                sb.append("            <");                    //$NON-NLS-1$
                sb.append(key);
                sb.append(">");                         //$NON-NLS-1$
                sb.append(val);
                sb.append("</");                        //$NON-NLS-1$
                sb.append(key);
                sb.append(">\n");                      //$NON-NLS-1$
            }
        }
        
        // Exactly one of the two close elements is always written.
        if(killServerOnExit)
        {
            sb.append("            <stopServerOnClose/>\n");             //$NON-NLS-1$
        }
        else
        {
            sb.append("            <dontStopServerOnClose/>\n");             //$NON-NLS-1$
        }
        // Only set the symbols parameter if a symbol list was given
        if(symbols != null)
        {
            sb.append("            <symbols>");             //$NON-NLS-1$
            // Each non-null symbol is followed by a comma, so ["a", null, "b"] gives "a,b,". An
            // empty iterable gives an empty symbols element.
            for(String symbol : symbols)
            {
                if(symbol != null)
                {
                    sb.append(symbol);
                    sb.append(',');
                }
            }
            sb.append("</symbols>\n"); //$NON-NLS-1$
        }
        
        // Closing
        sb.append("        </connection>\n");         //$NON-NLS-1$
        sb.append("    </rddigdb>\n");                //$NON-NLS-1$
        sb.append("</RVConfigUtility>\n");            //$NON-NLS-1$
        // The file is written as UTF-8 to match the XML declaration.
        Files.writeContent(tempFile, sb.toString(), "UTF-8"); //$NON-NLS-1$
        
        // This is registered only after the write succeeds. If writing throws, the temporary file
        // is kept.
        tempFile.deleteOnExit();  
        
        // The whole document, including every value passed in, goes to the debug log.
        m_log.debug("XML output is - \n\n"+sb.toString());            //$NON-NLS-1$
        return tempFile;
    }
}
