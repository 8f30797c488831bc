/*
 * Enumerates the configuration database messages, each pairing a resource bundle key with a
 * numeric code. Text comes from two bundles with the same base name, one loaded for Locale.ROOT
 * for English output and one for the default locale for localized output. Both getters look up the
 * key, strip parameter names from the pattern, replace nested message arguments with their text in
 * the same language, and then format with MessageFormat. format defers that work by wrapping the
 * constant and its arguments in a FormattedMessage.
 */
package com.belbelio.debug.configdatabase;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public enum Messages implements IMessage
{
    /**
     * The number prefixed to each key equals the constant's code. Codes are not contiguous; 7, 8,
     * 18, 19 and 22, among others, are absent.
     */
    XML_PARSER_CONFIG_ERROR("001_xmlParserConfigError", 1), SAX_PARSER_ERROR("002_saxParserError", 2),
    XML_IO_ERROR("003_xmlIoError", 3), DATABASE_MISSING_ERROR("004_databaseMissingError", 4),
    DATABASE_COMPILATION_ERROR("005_databaseCompilationError", 5),
    DATABASE_WRITE_ERROR("006_databaseWriteError", 6), NO_PROJECT_TYPE_DEFINED_ERROR(
            "009_noProjectTypeDefinedError", 9), NO_SUCH_PROJECT_ERROR("010_noSuchProjectError", 10),
    NO_MEM_MAP_ERROR("011_noMemMapError", 11), NO_EXEC_ENV_ERROR("012_noExecEnvError", 12),
    STRING_CHOICE_NO_VALUE_ERROR("013_stringChoiceNoValueError", 13), UNABLE_TO_FIND_DB(
            "014_unableToFindDB", 14), UNABLE_TO_CREATE_COMPILED_DB_FOLDER("015_unableToCreateCompiledDbFolder", 15), //$NON-NLS-1$
    DESTINATION_DIRECTORY_RO("016_destinationDirectoryRO", 16), DESTINATION_DIRECTORY_INVALID(
            "017_destinationDirectoryInvalid", 17), //$NON-NLS-1$
    FAILED_TO_DELETE_COMPILED_DB("020_failedToDeleteCompiledDb", 20),
    PLATFORM_NOT_FOUND_IN_DB("021_platformNotFoundInDb", 21), MALFORMED_BIT_RANGE_STRING("023_malformedBitRangeString", 23), //$NON-NLS-1$
    PRE_INCLUDED_PLATFORMS_NOT_SUPPORTED("025_preIncludedPlatformsNotSupported", 25), //$NON-NLS-1$
    MISSING_ELEMENT("026_missingElement", 26), INVALID_ROOT_ELEMENT("027_invalidRootElement", 27),
    MISSING_ATTRIBUTE("028_missingAttribute", 28), INVALID_REGSITER_WIDTH("030_invalidRegsiterWidth", 30), //$NON-NLS-1$
    MISSING_CORE_DEFINITION("031_missingCoreDefinition", 31),
    XML_INCLUSIONS_FAILED("032_xmlInclusionsFailed", 32),
    BAD_CORE_DEFINITION("033_badCoreDefinition", 33),
    BAD_DEVICE_REGISTER_ATTRIBUTES("034_badDeviceRegisterAttributes", 34),
    CURRENT_OPERATING_SYSTEM_NOT_SUPPORTED("037_currentOperatingSystemNotSupported", 37), INVALID_ADDRESS(
            "038_invalidAddress", 38), FAILED_TO_EXTRACT_REGISTER_LISTS(
            "039_failedToExtractRegisterLists", 39), WARN_MEMORY_MAPS_NOT_ALLOWED(
            "040_warnMemoryMapsNotAllowed", 40), MISSING_PERIPHERAL_DEFINITIONS(
            "041_missingPeripheralDefinitions", 41), //$NON-NLS-1$
    FAILED_TO_READ_SOC("042_failedToReadSoc", 42), FAILED_TO_CREATE_CORE_INSTANCE(
            "043_failedToCreateCoreInstance", 43), SOC_DEFINTION_MISSING("044_socDefintionMissing", 44),
    SOC_PARSING_FAILED("045_socParsingFailed", 45), FAILED_TO_PARSE_ENUM("046_failedToParseEnum", 46),
    INFO_TCF_PARSER_STATE_CHANGE("047_infoTcfParserStateChange", 47), FAIL_TCF_PARSE("048_failTcfParse", 48), //$NON-NLS-1$
    PERIPHERALS_GROUP_DESCRIPTION(
            "050_peripheralsGroupDescription", 50), UNKNOWN_ACCESS_TYPE_IGNORED("051_unknownAccessTypeIgnored", 51), //$NON-NLS-1$
    MULTIPLE_BOARD_DEFINITIONS_NOT_SUPPORTED(
            "052_multipleBoardDefinitionsNotSupported", 52), ATTEMPT_TO_EXTEND_READ_ONLY_MEMORY_REGION(
            "053_attemptToExtendReadOnlyMemoryRegion", 53),
    UNSPECIFIED_REGISTER_SIZE("054_unspecifiedRegisterSize", 54), BAD_SFR_BASE_ADDRESS("055_badSfrBaseAddress", 55), //$NON-NLS-1$
    PLATFORM_NOT_PART_OF_TOOLKIT("056_platformNotPartOfToolkit", 56),
    FEATURE_DECODE_ERROR("057_featureDecodeError", 57), FEATURE_BAD_CHAR("058_featureBadChar", 58), //$NON-NLS-1$
    FEATURE_CRYPTO_ERROR("059_featureCryptoError", 59),
    FEATURE_BAD_FORMAT("060_featureBadFormat", 60), FEATURE_MISMATCH("061_featureMismatch", 61), UNABLE_PARSE_URL(
            "062_UnableParseURL", 62), UNABLE_RETRIEVE_FILE("063_UnableRetrieveFile", 63), UNABLE_FIND_FILE(
            "064_UnableFindFile", 64), UNABLE_RETRIEVE_FILE_UNEXPECTED_CODE(
            "065_UnableRetrieveFileUnexpectedCode", 65), UNABLE_CALC_COMPILE_DIR(
            "066_UnableCalcCompileDir", 66), UNABLE_TO_EXECUTE_APICALL("067_UnableToExecuteAPICall", 67), UNABLE_RETRIEVE_FLASH_ALGO(
            "068_UnableRetrieveFlashAlgo", 68), ID_CANNONT_BE_NULL("069_IdCannontBeNull", 69), UNKNOWN_PARAMETER_TYPE(
            "070_UnknownParameterType", 70), UNKNOWN_VALIDATOR_ID("071_UnknownValidatorId", 71), UNABLE_TO_CREATE_URL(
            "072_UnableToCreateURL", 72), NO_PROJECT_TYPE_SELECTED("073_NoProjectTypeSelected", 73), VENDOR_CANNOT_BE_NULL(
            "074_VendorCannotBeNull", 74), UNABLE_TO_FIND_CORE_OF_CHIP("075_UnableToFindCoreOfChip", 75), //$NON-NLS-1$
    DUPLICATE_OS_EXTENSION("076_duplicateOsExtension", 76), INVALID_OS_EXTENSION("077_invalidOsExtension", 77), ERROR_READING_OS_EXTENSION_XML(
            "078_errorReadingOsExtensionXml", 78), ERROR_DISCOVERING_OS_EXTENSIONS(
            "079_errorDiscoveringOsExtensions", 79), UNABEL_FETCH_DATA("080_unabelFetchData", 80), UNABLE_EXECUTE_REMOTE_FUNCTION(
            "081_unableExecuteRemoteFunction", 81), MALFORMED_OS_EXTENSION_REGEXP(
            "082_malformedOsExtensionRegexp", 82), EMPTY_DB_ROOT("083_emptyDbRoot", 83), UNSUPPORTED_URL_PROTOCOL(
            "084_unsupportedUrlProtocol", 84), ILLEGAL_ROOT_PATH("085_illegalRootPath", 85), INVALID_ROOT_PATH(
            "086_invalidRootPath", 86), FAILED_TO_LOCATE_FILE("087_failedToLocateFile", 87), //$NON-NLS-1$
    NO_MATCHING_ADDRESS_SPACE("088_noMatchingAddressSpace", 88), //$NON-NLS-1$
    INVALID_ADDRESS_SPACE_PREFIX("089_invalidAddressSpacePrefix", 89); //$NON-NLS-1$

    /**
     * Loaded once at class initialization and never replaced; getEnglishValue always reads from
     * it.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
            "com/belbelio/debug/configdatabase/messages", Locale.ROOT);
    /**
     * Non-final so that refreshLocalized can swap it for a bundle matching a new default locale.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    private final String key;

    private final int code;

    /**
     * Enum constants are built before this block runs, so the layer singleton and localized bundle
     * exist before outside code can call any getter.
     */
    static
    {
        ConfigDatabaseLayer.getInstance();
        refreshLocalized();
    }

    /**
     * Call this after changing the default locale so that getLocalisedValue uses the matching
     * bundle.
     */
    public static void refreshLocalized()
    {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/configdatabase/messages");
    }

    Messages(String key, int code)
    {
        this.key = key;
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args)
    {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        args = removeNesting(args, false);
        // Locale.ENGLISH fixes how numbers and dates are formatted. With no arguments the pattern
        // is returned unformatted, so its MessageFormat quoting stays as written.
        return (args != null) && (args.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args)
    {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        // MessageFormat.format uses the default locale, which matches the localized bundle.
        return (args != null) && (args.length > 0) ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /**
     * Replaces message-typed arguments with their rendered text so that MessageFormat receives
     * plain strings. localise picks the same language as the outer message.
     */
    private static Object[] removeNesting(@Nullable Object args[], boolean localise)
    {
        if (args != null)
        {
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage))
                {
                    // The array is copied on the first nested message only, so the caller's array
                    // is never changed. Arrays without nested messages are returned as they are.
                    if (!isCopy)
                    {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length);
                    }
                    // IFormattedMessage is tested first, so an argument implementing both
                    // interfaces is rendered with its own stored arguments.
                    if (arg instanceof IFormattedMessage)
                    {
                        if (localise)
                        {
                            args[i] = ((IFormattedMessage) arg).getLocalisedValue();
                        }
                        else
                        {
                            args[i] = ((IFormattedMessage) arg).getEnglishValue();
                        }
                    }
                    else
                    {
                        if (localise)
                        {
                            args[i] = ((IMessage) arg).getLocalisedValue();
                        }
                        else
                        {
                            args[i] = ((IMessage) arg).getEnglishValue();
                        }
                    }
                }
            }
        }
        return args;
    }

    /**
     * Returns the resource bundle message with all parameter names are removed. e.g:
     * "blah {parameter_name:type[, sub]} blah" -> "blah {type} blah"
     *
     * @param message the resource bundle string
     * @return the message without parameter names
     */
    private static String removeParameterNames(String message)
    {
        // A pattern without braces has no parameters, so it is returned as is.
        if (message.indexOf('{') < 0)
        {
            return message;
        }

        StringBuilder builder = new StringBuilder();

        // strip drops characters from the start of a named parameter up to its colon. quoted
        // records that the previous character was a single quote.
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++)
        {
            char current = message.charAt(i);
            switch (current)
            {
            // The colon is dropped only when it ends a parameter name; colons anywhere else are
            // kept.
            case ':':
                if (!strip)
                    builder.append(current);
                strip = false;
                quoted = false;
                break;
            case '{':
                builder.append(current);
                // Only when not inside a quote
                if (!quoted)
                {
                    // Trace "size {count:number}": at '{', end points to '}' and colon comes
                    // before it, so strip starts, then "count" and ':' are dropped, giving "size
                    // {number}". Without a closing brace, end is -1 and nothing is stripped.
                    int end = message.indexOf('}', i);
                    int colon = message.indexOf(':', i);
                    // if inside a parameter check to see if this is a parameter name indicator
                    // if colon is before } then it's a parameter name
                    if ((colon > 0) && (colon < end))
                    {
                        strip = true;
                    }
                }
                quoted = false;
                break;
            case '\'':
                builder.append(current);
                if (quoted)
                {
                    quoted = false;
                }
                else
                {
                    quoted = true;
                }
                break;
            default:
                if (!strip)
                    builder.append(current);
                // Any other character clears quoted, so a quote affects only the character that
                // directly follows it.
                quoted = false;
            }
        }
        return builder.toString();
    }

    @Override
    public IFormattedMessage format(Object... args)
    {
        // No text is resolved here; the FormattedMessage renders it later, in either language.
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer()
    {
        return ConfigDatabaseLayer.getInstance();
    }
}
