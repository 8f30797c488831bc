/*
 * Defines the CLI's message catalogue, in which each constant pairs a resource key with a numeric
 * code. Text is looked up in the messages bundle, from a root-locale copy for English output and a
 * default-locale copy for localised output. Before formatting, the part of a placeholder between
 * '{' and a ':' is removed. Any message arguments are replaced by their own English or localised
 * text, so nested messages come out in the same language as the outer one. format wraps the
 * constant and its arguments in a FormattedMessage, and the static initialiser creates the CLI
 * layer before loading the localised bundle.
 */
package com.belbelio.debug.cli;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *  The internationalized resources for CLI.
 */
public enum Messages implements IMessage {

    /**
     * In each constant the number that prefixes the key equals the code passed with it, for
     * example "053_UnknownDevice" with 53; the codes skip some values.
     */
    CMD_STRING("001_cmdString", 1),
    CMM_SCRIPT("002_cmmScript", 2),
    DEF_TOP_MEM("003_Def.Top.Mem", 3),
    FILE_DOES_NOT_EXIST("005_FileDoesNotExist", 5),
    HELP_DESC("007_HelpDesc", 7),
    INVALID_ADDRESS("009_invalidAddress", 9),
    NO_CREATE("010_No_Create", 10),
    NO_DELETE("011_No_Delete", 11),
    NO_ARG("012_NoArg", 12),
    NO_FILE_SPECIFIED("013_NoFileSpecified", 13),
    NO_LOG("014_NoLog", 14),
    NO_RVC("015_NoRVC", 15),
    NO_SCRIPT("016_NoScript", 16),
    NO_STD_ERR("017_NoStdErr", 17),
    NO_STDIN("018_NoStdin", 18),
    NO_STDOUT("019_NoStdout", 19),
    NO_LOG_LEVEL("020_NoLogLevel", 20),
    TARGET("021_target", 21),
    STDERR("022_stderr", 22),
    STDIN("023_stdin", 23),
    STDOUT("024_stdout", 24),
    LOG_CONFIG("025_log_config", 25),
    LOG_FILE("026_log_file", 26),
    NO_TOP_OF_MEM_ARG("027_NoTopOfMemArg", 27),
    UNABLE_TO_ADD_APPENDER("033_UnableToAddAppender", 33),
    UNRECOGNISED_OPTION("037_UnrecognisedOption", 37),
    FAILED_TO_EXECUTE_SCRIPT("039_FailedToExecuteScript", 39),
    BAD_CLOSE_CONNECTION("040_BadCloseConnection", 40),
    FAILED_TO_PARSE_COMMAND_LINE_OPTS("041_FailedToParseCommandLineOpts", 41),
    HELP_OUTPUT_CONTAINER("044_HelpOutputContainer", 44),
    VERSION("046_Version", 46),
    COPYRIGHT("047_Copyright", 47),
    MISSING_VALUE_ON_PARAM("049_MissingValueOnParam", 49),
    DEVICE("051_Device", 51),
    UNKNOWN_DEVICE("053_UnknownDevice", 53),
    NO_DEVICE_ARG("054_NoDeviceArg", 54),
    SCRIPT_ERROR("057_scriptError", 57),
    UNABLE_TO_READ_FROM_CONSOLE("058_unableToReadFromConsole", 58),
    NO_TARGET("062_NoTarget", 62),
    IMAGE("063_Image", 63),
    NO_IMAGE("064_NoImage", 64),
    DISABLE_SEMIHOSTING("065_DisableSemihosting", 65),
    CANNOT_WRITE_TEMP_RVCFILE("066_CannotWriteTempRVCFile", 66),
    NO_DEVICE_SPECIFIED("067_NoDeviceSpecified", 67),
    NO_DEVICES_AVAILABLE("068_NoDevicesAvailable", 68),
    MALFORMED_HOST_PORT("069_malformedHostPort", 69),
    HOST_PORT_TOO_HIGH("070_hostPortTooHigh", 70),
    OPERATING_SYSTEM("071_OperatingSystem", 71),
    AMBIGUOUS_DEVICE_SPECIFIED("072_AmbiguousDeviceSpecified", 72),
    INVALID_DEVICE_STRING("073_InvalidDeviceString", 73),
    NO_OS("074_NoOS", 74),
    STOP_ON_CONNECT("076_StopOnConnect", 76),
    UNKNOWN_OS("077_UnknownOS", 77),
    PROGRAM_EXIT("078_programExit", 78),
    INTERACTIVE("079_interactive", 79),
    IMAGE_WITH_CMM_NOT_SUPPORTED("080_imageWithCmmNotSupported", 80),
    CONTINUE_ON_ERROR("082_continueOnError", 82),
    UNABLE_TO_DETECT_JAVA_VERSION("084_unableToDetectJavaVersion", 84),
    UNABLE_TO_PARSE_JAVA_VERSION("085_unableToParseJavaVersion", 85),
    UNSUPPORTED_JAVA_VERSION("086_unsupportedJavaVersion", 86),
    CONNECTED_TO_RUNNING_TARGET("087_connectedToRunningTarget", 87),
    SUCCESSFULLY_DISCONNECTED_FROM_RUNNING_TARGET("088_successfullyDisconnectedFromRunningTarget", 88),
    CONNECTED_TO_STOPPED_TARGET("089_connectedToStoppedTarget", 89),
    SUCCESSFULLY_DISCONNECTED_FROM_STOPPED_TARGET("090_successfullyDisconnectedFromStoppedTarget", 90),
    INTERPRETER_NOT_CONNECTED("091_interpreterNotConnected", 91),
    ANONYMOUS_EXPRESSION("092_anonymousExpression", 92),
    NO_DEBUG_INFO_FOR_VAR("093_noDebugInfoForVar", 93),
    STACK_FRAME_NOT_FOUND("094_stackFrameNotFound", 94),
    BREAKPOINT_ERROR("095_breakpointError", 95),
    CANNOT_FIND_IMAGE_FOR_LIBRARY("096_cannotFindImageForLibrary", 96),
    IMAGE_NOT_LOADED("097_imageNotLoaded", 97),
    INDEX_OUT_OF_BOUNDS("100_indexOutOfBounds", 100),
    CANT_WRITE_FLOAT_TO_INTEGRAL_TYPE("101_cantWriteFloatToIntegralType", 101),
    CANNOT_WRITE_TO_NON_ATOMIC_VALUE("103_cannotWriteToNonAtomicValue", 103),
    NON_WRITEABLE_VALUE("104_nonWriteableValue", 104),
    NOT_ADERIVED_TYPE("105_notADerivedType", 105),
    NOT_AN_ARRAY_TYPE("106_notAnArrayType", 106),
    NOT_STRUCT_TYPE("107_notStructType", 107),
    UNSUCCESSFULLY_DISCONNECTED_FROM_RUNNING_TARGET("108_unsuccessfullyDisconnectedFromRunningTarget", 108),
    UNSUCCESSFULLY_DISCONNECTED_FROM_STOPPED_TARGET("109_unsuccessfullyDisconnectedFromStoppedTarget", 109),
    FAILED_TO_READ_TARGET_NAME("110_failedToReadTargetName", 110),
    NO_ENCODING("111_noEncoding", 111),
    BAD_WRITE_TARGET("112_badWriteTarget", 112),
    ENABLE_SEMIHOSTING("117_enableSemihosting", 117),
    COULD_NOT_COMPILE_CONFIG_DB("118_couldNotCompileConfigDB", 118),
    MISSING_PARAMS_FOR_CONFIG_DB_CONNECTION("119_missingParamsForConfigDbConnection", 119),
    PROGRESS_STARTED("120_progressStarted", 120),
    PROGRESS_FINISHED("121_progressFinished", 121),
    UNSUPPORTED_OS("122_unsupportedOS", 122),
    UNSUPPORTED_ARCH("123_unsupportedArch", 123),
    UNSUPPORTED32BIT_JVMON_MAC("124_Unsupported32BitJVMOnMac",124),
    UNABLE_TO_LOAD_OSEXTENSION("125_unableToLoadOSExtension", 125),
    INCOMPATIBLE_OS_EXTENSION("127_incompatibleOsExtension", 127);
    
    /** Resource bundle English */
    private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle
            .getBundle("com/belbelio/debug/cli/messages", Locale.ROOT);

    /** Resource bundle localisation */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
    
    /* Ensure layer is registered */
    static {
    	// The CLI layer is obtained before any localised lookup; getInstance creates it on first
    	// call and returns the same instance afterwards.
    	CLILayer.getInstance();
    	
        refreshLocalized();
    }
    
    /** Refresh localized resources. */
    public static void refreshLocalized() {
        // getBundle without a locale uses the current default locale; the field is reassigned
        // here, so later localised lookups use whichever bundle was loaded last.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/cli/messages");
    }

    /** Message key */
    private final String key;
    /** Message code */
    private final int code;
    
    Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        // getString throws MissingResourceException if the key is not in the bundle.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        args = removeNesting(args, false);
        // Arguments go through a MessageFormat fixed to English; with no arguments the stripped
        // text is returned without MessageFormat, so its quote and brace escapes stay as written.
        return args != null && args.length > 0 ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        // The static MessageFormat.format uses the default locale, so numbers and dates follow the
        // user's locale, unlike the English path.
        return args != null && args.length > 0 ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /* Replaces nested messages in the arguments with their formatted values */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        // A null array is passed back as is, and the callers then return the unformatted text.
        if (args != null) {
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++) {
                final Object arg = args[i];
                if (arg instanceof IFormattedMessage || arg instanceof IMessage) {
                    if (!isCopy) {
                        isCopy = true;
                        // The caller's array is copied once, at the first nested message, so the
                        // varargs array passed in is never written to; arrays without nested
                        // messages are returned unchanged.
                        args = Arrays.copyOf(args, args.length);
                    }
                    // IFormattedMessage is tested first, so an argument that implements both
                    // interfaces is rendered through its formatted-message methods.
                    if (arg instanceof IFormattedMessage) {
                        if (localise) {
                            args[i] = ((IFormattedMessage)arg).getLocalisedValue();
                        } else {
                            args[i] = ((IFormattedMessage)arg).getEnglishValue();
                        }                        
                    } else {
                        if (localise) {
                            args[i] = ((IMessage)arg).getLocalisedValue();
                        } else {
                            args[i] = ((IMessage)arg).getEnglishValue();
                        }                        
                    }
                }
            }
            return args;
        } else {
            return args;
        }
    }
    /**
     * Removes parameter names from a message.
     * 
     * Example: "Value of variable {0:test}"
     * becomes "Value of variable {0}"
     * 
     * @param message the message
     * @return a copy of the message with parameter names removed. If there are no parameter names then the original
     * message will be simply returned. In other words the passed message instance will not be copied if its contents
     * are not modified by this method.
     */
    private static String removeParameterNames(String message) {
        // With no '{' there are no placeholders, so the same string instance is returned without
        // building a copy.
        if (message.indexOf('{') < 0) {
            return message;
        } else {
            final StringBuilder builder = new StringBuilder();
            // True - If a parameter name must be stripped
            boolean strip = false;
            // True - If currently within a quoted block
            boolean quoted = false;
            for (int i = 0; i < message.length(); i++) {
                final char current = message.charAt(i);
                switch(current) {
                // A quote toggles the quoted state, but every other character clears it, so only a
                // '{' that directly follows an opening quote is skipped for stripping.
                case '\'' :
                    builder.append(current);
                    if (quoted) {
                        quoted = false;
                    } else {
                        quoted = true;
                    }
                    break;
                case '{' :
                    builder.append(current);
                    if (quoted == false) {
                        // Stripping starts only when a ':' comes after this '{' and before the
                        // next '}'; if there is no closing '}', end is -1 and nothing is stripped.
                        // Example: "{name:1}" becomes "{1}".
                        final int end = message.indexOf('}', i);
                        final int colon = message.indexOf(':', i);
                        if (colon > 0 && colon < end) {
                            strip = true;
                        }
                    }
                    quoted = false;
                    break;
                // The first ':' after a stripping '{' ends the dropped run and is dropped itself;
                // any later colons are copied.
                case ':' :
                    if (strip == false) {
                        builder.append(current);
                    } else {
                        // Skip characters when stripping ':' and all preceded characters.
                    }
                    // Always reset the strip flag on character ':'
                    strip = false;
                    quoted = false;
                    break;
                default:
                    // Characters between a stripping '{' and its ':' are dropped here; all others
                    // are copied.
                    if (strip == false) {
                        builder.append(current);
                    } else {
                        // Skip characters when stripping ':' and all preceded characters.
                    }
                    quoted = false;
                    break;
                }
            }
            return builder.toString();
        }
        
    }   
    
    @Override
    public IFormattedMessage format(Object... args) {
    	// Arguments are stored with the constant rather than formatted now, so English or
    	// localised text can be produced from them later.
    	return new FormattedMessage(this, args);
    }

	public ILayer getLayer() {
		// Returns the same CLI layer instance that the static initialiser created.
		return CLILayer.getInstance();
	}    
    
}
