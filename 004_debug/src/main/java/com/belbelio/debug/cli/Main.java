package com.belbelio.debug.cli;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The {@code Main} is the main entry point for the
 * command-line interface (CLI).
 */
public class Main {

    /** Messages */
    private final static ResourceBundle messages = ResourceBundle.getBundle("com/belbelio/debug/cli/messages");
    
    /** Error code */
    private final static String UNABLE_TO_DETECT_JAVA_VERSION = "084_unableToDetectJavaVersion";
    /**
     * Each key must begin with digits followed by '_'; reportErrorAndExit parses that prefix as
     * the error number.
     */
    private final static String UNABLE_TO_PARSE_JAVA_VERSION = "085_unableToParseJavaVersion";
    private final static String UNSUPPORTED_JAVA_VERSION = "086_unsupportedJavaVersion";
    
    /** Version */
    private final static int MIN_JAVA_VERSION1 = 1;
    private final static int MIN_JAVA_VERSION2 = 6;
    
    /** Testing mode */
    private static boolean testingMode = false;
    
    /**
     * Sets the testing mode to {@code true} if 
     * any exception messages are to be thrown
     * rather than just printed at exit.
     * 
     * @param testingMode Whether testing is performed
     */
    protected static void setTestingMode(boolean testingMode) {
        Main.testingMode = testingMode;
    }
    
    /**
     * Report the error message and exit with error code -1
     */
    private static void reportErrorAndExit(String key,
                                           Object[] args) throws Exception {
        String message = messages.getString(key);

        // Example: "084_unableToDetectJavaVersion" gives 84, and the printed text starts
        // "ERROR(CLI84): ".
        int errorNum = Integer.parseInt(key.substring(0, key.indexOf('_')));

        if (args != null && args.length > 0) {
            // MessageFormat runs only when there are arguments, so a message used without
            // arguments is printed exactly as stored.
            message = MessageFormat.format(message, args);
        }
        
        message = "ERROR(" + "CLI" + errorNum + "): " + message;

        System.err.println(message); //report error before exit

        // The message is already on stderr. Testing mode throws instead of ending the JVM so a
        // caller can observe the failure.
        if (testingMode) {
            throw new Exception(message);
        }

        System.exit(-1);
    }
    
    /*
     * Checks the version of the Java being used.
     */
    private static void checkJavaVersion() throws Exception {
        String version = System.getProperty("java.version");
        
        // Check java version
        if(version == null) {
            reportErrorAndExit(UNABLE_TO_DETECT_JAVA_VERSION, null);
        }
        
        // Read version strings
        String[] versionDigits = version.split("\\.");
        int num1,num2;
        
        // Check length of string
        if (versionDigits.length < 1) {
            // At least one dot-separated part is needed to read the major version.
            reportErrorAndExit(UNABLE_TO_PARSE_JAVA_VERSION, 
                               new Object[] {version});
        }
        
        try { 
            // Examples: "1.5.0_22" gives 1 and 5 and is rejected; "1.8.0_292" gives 1 and 8 and
            // passes; "11.0.2" passes because the first part exceeds 1.
            num1 = Integer.parseInt(versionDigits[0]);
            num2 = versionDigits.length > 1 ? Integer.parseInt(versionDigits[1]) : 0;

            // Check version
            if( num1 < MIN_JAVA_VERSION1 || 
                (num1 == MIN_JAVA_VERSION1 && num2 < MIN_JAVA_VERSION2) ) {
                reportErrorAndExit(UNSUPPORTED_JAVA_VERSION,
                                   new Object[] {version, "1.6"});
            }
        } catch ( NumberFormatException exception ) {
            reportErrorAndExit(UNABLE_TO_PARSE_JAVA_VERSION, 
                               new Object[] {version});
        }
    }
    
    /**
     * Checks the Java version and runs the CLI.
     * 
     * @param args The command line arguments
     * @throws Exception If any errors occur
     */
    public static void main(String[] args) throws Exception {
        checkJavaVersion();
        
        // Run CLI
        String [] argsToParse = args;
        // The CLI runs only after the version check, which ends the JVM, or throws in testing
        // mode, on failure.
        Launcher.main(argsToParse);
    }
    
    
}
