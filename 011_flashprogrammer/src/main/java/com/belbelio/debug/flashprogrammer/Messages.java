package com.belbelio.debug.flashprogrammer;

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
 * Centralised repository for messages, exceptions and log output.<br>
 * 
 * As this class is localised, client do not access via an id but via the
 * enum.
 */
public enum Messages implements IMessage {
    
// @formatter:off (the following should be kept as a single line)
    
    SCRIPT_NOT_FILE("001_scriptNotFile", 1),
    SCRIPT_NOT_READABLE("002_scriptNotReadable", 2),
    SCRIPT_SYNTAX_ERROR("003_scriptSyntaxError", 3),
    SCRIPT_RUNTIME_ERROR("004_scriptRuntimeError", 4),
    NO_SUCH_METHOD("005_noSuchMethod", 5),
    GENERIC_EXCEPTION("006_genericException", 6),
    INVALID_OFFSET("007_invalidOffset", 7),
    FILE_READ_FAILED("008_fileReadFailed", 8),
    FILE_NOT_FOUND("009_fileNotFound", 9),
    FILE_NOT_READABLE("010_fileNotReadable", 10),
    FILE_IO_FAILED("011_fileIoFailed", 11),
    FILE_SLICE_INVALID("012_fileSliceInvalid", 12),
    UNSUPPORTED_IMAGE("013_unsupportedImage", 13),
    NOT_AN_ELF_FILE("014_notAnElfFile", 14),
    SEEK_FAILED("015_seekFailed", 15),
    DATA_SOURCE_SLICE_INVALID("016_dataSourceSliceInvalid", 16),
    UNKNOWN_FLASH_DEVICE("020_unknownFlashDevice", 20),
    METHOD_NOT_FOUND("021_methodNotFound", 21),
    SAX_PARSE_ERROR("022_saxParseError", 22),
    XML_PARSE_ERROR("023_xmlParseError", 23),
    FLASH_CONFIGURATION_FAILED("024_flashConfigurationFailed", 24),
    FLASH_METHOD_SETUP_FAILED("025_flashMethodSetupFailed", 25),
    FLASH_METHOD_PROGRAM_FAILED("026_flashMethodProgramFailed", 26),
    FLASH_METHOD_TEARDOWN_FAILED("027_flashMethodTeardownFailed", 27),
    FATAL_TARGET_STATE("028_fatalTargetState", 28),

    /**
     * Codes 17-19 and 29 are unused. A new entry needs a code used nowhere else and a key present
     * in the messages bundle, or getString throws MissingResourceException.
     */
    TARGET_STATE_RETAINED("030_targetStateRetained", 30),
    TARGET_STATE_LOST("031_targetStateLost", 31),
    TARGET_STATE_HAS_RESET("032_targetStateHasReset", 32),
    TARGET_STATE_POWER_CYCLE_REQUIRED("033_targetStatePowerCycleRequired", 33),
    TARGET_STATE_UNKNOWN("034_targetStateUnknown", 34),
    FLASH_METHOD_REGIONS_FAILED("035_flashMethodRegionsFailed", 35),
    FLASH_METHOD_PARAMETERS_FAILED("036_flashMethodParametersFailed", 36),
    SKIPPED_REGION("037_skippedRegion", 37),
    PARTIAL_REGION("038_partialRegion", 38),
    WRITTEN_REGION("039_writtenRegion", 39),
    INVALID_REGION("040_invalidRegion", 40),
    INVALID_RAW_LOAD("041_invalidRawLoad", 41),
    SAX_PARSE_ERROR_CONTEXT("042_saxParseErrorContext", 42);

// @formatter:on
    
    private final int code;
    private final String key;

    /** English version resource bundle */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/flashprogrammer/messages", Locale.ROOT); //$NON-NLS-1$

    /** Localised resource bundle */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /**
     * Static initialisation. Note that the code below initialises the layer
     * and the local resource bundle.
     */
    static {
        // Forces FlashProgrammerLayer to load before any message is formatted; refreshLocalized
        // must run here so the localised bundle is never null.
        FlashProgrammerLayer.getInstance();
        refreshLocalized();
    }

    /**
     * Called when the locale changes.
     */
    public static void refreshLocalized() {
        // The bundle follows the default locale at call time, so this must be called again after
        // Locale.setDefault.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/flashprogrammer/messages"); //$NON-NLS-1$
    }

    /**
     * Constructor for internal use only. This initialises the mappings from code and key name
     * to the English resource.
     * 
     * @param key the localised string key in the properties
     * @param code the globally unique ID of the exception/message.
     */
    private Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        // Nested messages are rendered in the same language as the outer one.
        args = removeNesting(args, false);
        // MessageFormat runs only when there are arguments, so quotes and braces in an
        // argument-free text appear exactly as written.
        return (args != null && args.length > 0)
            ?  new MessageFormat(englishMessage, Locale.ENGLISH).format(args)
            : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        return (args != null && args.length > 0)
            ? MessageFormat.format(localMessage, args)
            : localMessage;
    }
    
    
    /**
     * If there are any IFormattedMessages embedded in this message, then
     * replace them with their value as per localise.
     * @param localise flag to determine whether to encode english or localised
     * @return the original arguments possibly with substitutions
     */
    @Nullable
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        
        // Copied on the first nested message only, so the caller's array is never modified.
        if (args != null) { // delay copy until required
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++) {
                
                Object arg = args[i];
                if (arg instanceof IFormattedMessage || arg instanceof IMessage) 
                {
                    if (!isCopy) 
                    {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length); // make copy and override
                    }
                    
                    // An object implementing both interfaces is treated as an IFormattedMessage.
                    if (arg instanceof IFormattedMessage) 
                    {
                        if (localise) 
                        {
                            args[i] = ((IFormattedMessage)arg).getLocalisedValue();
                        }
                        else 
                        {
                            args[i] = ((IFormattedMessage)arg).getEnglishValue();
                        }
                    } 
                    else if (arg instanceof IMessage) 
                    {
                        if (localise) 
                        {
                            args[i] = ((IMessage)arg).getLocalisedValue();
                        }
                        else 
                        {
                            args[i] = ((IMessage)arg).getEnglishValue();
                        }
                    }
                }
            }
        }
        return args;
    }


    /** 
     * Strip out parameter names from original string
     * Handles cases such as
     *  MessageFormat.format("Are you sure that you want to stop {device_name:s}?", deviceName)
     * 
     * @param message the message to process
     * @return a copy of the input string with parameter names removed
     */
    private static String removeParameterNames(String message) {
        
        if (message.indexOf('{') < 0) {
            return message; // nothing to do
        }
        
        // Turns "stop {device_name:0}?" into "stop {0}?": text between a brace and the first colon
        // before the closing brace is dropped.
        StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++ ) {
            char current = message.charAt(i);
            switch (current) {
            case '{':
                builder.append(current);
                
                // A brace directly after a single quote is literal in MessageFormat, so it is left
                // alone; any other character clears the quoted flag, and "''" toggles it back off,
                // matching an escaped quote.
                if (!quoted) {
                    int end = message.indexOf('}', i);
                    int colon = message.indexOf(':', i);
                    // With no closing brace, end is -1 and nothing is stripped.
                    if (colon > 0 && colon < end) {
                        strip = true;
                    }
                }
                quoted = false;
                break;
            case ':':
                if (!strip) {
                    builder.append(current);
                }
                // Only the first colon ends stripping; later colons are kept.
                strip = false;
                quoted = false;
                break;
            case '\'':
                builder.append(current);
                if (quoted) {
                    quoted = false;
                } else {
                    quoted =  true;
                }
                break;
            default:
                if (!strip) {
                    builder.append(current);
                }
                quoted = false;
                break;
            }
        }
        return builder.toString();
    }

    public IFormattedMessage format(Object... args) {
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer() {
        return FlashProgrammerLayer.getInstance();
    }
}
