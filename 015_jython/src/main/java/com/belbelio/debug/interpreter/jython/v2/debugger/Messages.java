/*
 * Defines the Jython v2 debugger's message catalogue, pairing each constant with a resource-bundle
 * key and a numeric code. Text is looked up in one of two bundles loaded when the enum is
 * initialised: a root-locale bundle for English and a default-locale bundle that refreshLocalized
 * reloads. On lookup, a "{name:index}" placeholder loses its name part and arguments that are
 * themselves messages are rendered first; MessageFormat then fills in the values. format() wraps a
 * constant and its arguments so the text can be rendered later in either language.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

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
 * Messages for the Jython v2 interpreter layer.
 */
public enum Messages implements IMessage {

    /**
     * Each key starts with the constant's code as three digits, and that same number is passed as
     * the code, so a key and its code stay matched.
     */
    BATCH_NOT_SUPPORTED("001_batchNotSupported",1),

    LINE_NOT_SUPPORTED("002_lineNotSupported",2),

    SERVICE_DUMMY_GET_REG("003_serviceDummyGetReg",3),

    SERVICE_DUMMY_SET_REG("004_serviceDummySetReg",4),

    NO_CONNECTION_CREATED("005_noConnectionCreated",5),

    COULD_NOT_CREATE_CACHE("006_couldNotCreateCache",6),

    COULD_NOT_OBTAIN_CANONICAL("008_couldNotObtainCanonical",8),

    COULD_NOT_SET_JYTHON_PATH("009_couldNotSetJythonPath",9),

    COULD_NOT_SET_CACHE_DIR("010_couldNotSetCacheDir",10),

    COULD_NOT_OBTAIN_USER_DIR("011_couldNotObtainUserDir",11),

    USER_DIR_DOES_NOT_EXIST("012_userDirDoesNotExist",12),

    COULD_NOT_OBTAIN_JYTHON_HOME("013_couldNotObtainJythonHome",13),

    METHOD_NOT_IMPLEMENTED("016_methodNotImplemented",16),

    NO_INTERNAL_EXCEPTION_SET("017_noInternalExceptionSet",17),

    UNSUPPORTED_FILE_FORMAT("018_unsupportedFileFormat",18),

    NO_IDENTIFIER_FOR_THREAD("019_noIdentifierForThread",19),

    NO_STATE_FOR_THREAD("020_noStateForThread",20),

    DS_INTERPRETER_NOT_AVAILABLE("021_dsInterpreterNotAvailable",21),

    INVALID_ADDRESS("022_invalidAddress",22),

    JYTHON_INTERPRETER_NOT_AVAILABLE("023_jythonInterpreterNotAvailable",23),

    APPEND_FILE_NOT_EXIST("024_appendFileNotExist",24),

    FILE_ALREADY_EXIST("025_fileAlreadyExist",25),

    END_ADDRESS_BEFORE_START_ADDRESS("026_endAddressBeforeStartAddress",26),

    FILE_DUMP_FAILED("027_fileDumpFailed",27),

    FILE_APPEND_FAILED("028_fileAppendFailed",28),

    REG_NOT_FOUND("029_regNotFound",29),

    REG_NAME_AMBIG("030_regNameAmbig",30),

    WAIT_FOR_STOP_TIMED_OUT("031_waitForStopTimedOut",31),

    WAIT_FOR_STOP_INTERRUPTED("032_waitForStopInterrupted",32),

    NEGATIVE_TIMEOUT_VALUE("033_negativeTimeoutValue",33),

    NO_BREAKPOINT_WITH_ID("034_noBreakpointWithId",34),

    INSTR_SET_NA("035_instrSetNA",35),

    BYTE_ORDER_NA("036_byteOrderNA",36),

    NO_LINE_TABLE_LOADED("037_noLineTableLoaded",37),

    FILE_NOT_EXIST("038_fileNotExist",38),

    LOADED_IMAGE_SECTION("039_loadedImageSection",39),

    IMAGE_START_ADDRESS("040_imageStartAddress",40),

    FILE_NOT_READABLE("041_fileNotReadable",41),

    UNSUPPORTED_BREAKPOINT_KIND("042_unsupportedBreakpointKind",42),

    BAD_PATH_SUBST_FORMAT("043_badPathSubstFormat",43),

    UNABLE_TO_FIND_IMAGE("044_unableToFindImage",44),

    VAR_NOT_FOUND("045_varNotFound",45),

    VAR_AMBIG("046_varAmbig",46),

    REGISTER_TOO_LARGE_TO_PRINT_VALUE("047_registerTooLargeToPrintValue",47),

    UNSUPPORTED_LOCATION_TYPE_OF_VARIABLE("048_unsupportedLocationTypeOfVariable",48),

    REGISTER_SIZE_TOO_LARGE_FOR_INT("049_registerSizeTooLargeForInt",49),

    WRONG_ADDRESS_TYPE("050_wrongAddressType",50),

    MALFORMED_REGISTER_OR_FIELD_NAME("053_malformedRegisterOrFieldName",53),

    FIELD_NOT_FOUND("054_fieldNotFound",54),

    REG_NAME_EXPECTED("055_regNameExpected",55),

    ERROR_ACCESSING_REGISTER_FIELD("056_errorAccessingRegisterField",56),

    REG_HAS_NO_FIELDS("057_regHasNoFields",57),

    INDEX_MUST_BE_AN_INTEGER("058_indexMustBeAnInteger",58),

    START_INIT_OF_JYTHON_INTERPRETER("059_startInitOfJythonInterpreter",59),

    END_INIT_OF_JYTHON_INTERPRETER("060_endInitOfJythonInterpreter",60),

    SETTING_OF_ENTRY_POINT_NOT_ALLOWED("061_settingOfEntryPointNotAllowed",61),

    EXPRESSION_DOES_NOT_DESCRIBE_AVARIABLE("062_expressionDoesNotDescribeAVariable",62),

    PARSING_OF_VARIABLE_EXPRESSION_FAILED("063_parsingOfVariableExpressionFailed",63),

    TOO_LARGE_VALUE_FOR_SIZE("064_tooLargeValueForSize",64),

    UNSUPPORTED_ARGUMENT_TYPE_TO_BYTE_ARRAY("065_unsupportedArgumentTypeToByteArray",65),

    TOO_SMALL_FOR_DOUBLE_PRECISION_FLOAT("066_tooSmallForDoublePrecisionFloat",66),

    ERROR_CREATING_THE_DEBUGGER_OBJECT("067_errorCreatingTheDebuggerObject",67),

    SCRIPT_EXECUTION_PROGRESS_MONITOR_NAME("069_scriptExecutionProgressMonitorName",69),

    ERROR_CANCELLING_SCRIPT("070_errorCancellingScript",70),

    ERROR_WATCHPOINT_READ_WRITE_NOT_SET("071_errorWatchpointReadWriteNotSet",71),

    UNSUPPORTED_FLOAT_LENGTH("072_unsupportedFloatLength",72)
;

    /** resource bundle - English */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/interpreter/jython/v2/debugger/messages", Locale.ROOT);

    /** resource bundle - usually localised */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
    /**
     * Enum constants and the English bundle are initialised before this block, so both exist when
     * it runs; the layer singleton is obtained before the localised bundle is loaded.
     */
    static
    {
        // Ensure Layer is initialized
        JythonV2InterpreterLayer.getInstance();
        refreshLocalized();
    }
    /**
     * Refresh the value returned by getLocalisedValue to reflect changes in locale.
     */
    public static void refreshLocalized()
    {
        // Uses the default locale at the moment of the call, so text returned afterwards follows
        // any locale change made before this call.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/interpreter/jython/v2/debugger/messages");
    }

    /** key into the resource bundles. */
    private final String key;

    /** The unique (locally) integer code for the message. */
    private final int code;

    /**
     * Construct message.
     * @param key - key into resource bundles
     * @param code - The unique (locally) integer code for the message.
     */
    private Messages(final String key, final int code)
    {
        this.key = key;
        this.code = code;
    }

    /* (non-Javadoc)
     * @see com.belbelio.text.IMessage#getCode()
     */
    public int getCode()
    {
        return code;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public String getEnglishValue(Object... args)
    {
        // A key missing from the English bundle makes getString throw MissingResourceException.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        // remove parameter names
        englishMessage = removeParameterNames(englishMessage);
        // Nested messages are rendered in English too, so a single English string never holds
        // localised pieces.
        args = removeNesting(args,false);
        // With no arguments, MessageFormat is skipped and the stripped text is returned as
        // written, with no quote or brace processing.
        return (args != null && args.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalisedValue(@Nullable Object... args)
    {
        // Reads whichever bundle the last refreshLocalized call loaded.
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        // remove parameter names
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args,true);
        // MessageFormat.format applies the default format locale to numbers and dates, whereas the
        // English path fixes Locale.ENGLISH.
        return (args != null && args.length > 0) ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /**
     * Replaces each argument that is an IFormattedMessage or IMessage with its rendered text. The
     * array is copied only when the first such argument is found, so the caller's array is never
     * changed; a null array, or one with no messages, is returned as it is.
     */
    private static @Nullable Object[] removeNesting(final @Nullable Object[] args, final boolean localise)
    {
        Object[] result = args;
        if (args != null)
        {
            boolean isCopy = false;
            for(int i=0;i<args.length;i++)
            {
                Object arg = args[i];
                if ((arg instanceof IFormattedMessage || arg instanceof IMessage))
                {
                    if (!isCopy)
                    {
                        isCopy = true;
                        result = Arrays.copyOf(args, args.length);
                    }
                    // An object that implements both interfaces is rendered through
                    // IFormattedMessage, because that check comes first.
                    if (arg instanceof IFormattedMessage)
                    {
                        if (localise)
                        {
                            result[i] = ((IFormattedMessage)arg).getLocalisedValue();
                        }
                        else
                        {
                            result[i] = ((IFormattedMessage)arg).getEnglishValue();
                        }
                    }
                    else
                    {
                        if (localise)
                        {
                            // A bare IMessage is rendered with no arguments of its own.
                            result[i] = ((IMessage)arg).getLocalisedValue();
                        }
                        else
                        {
                            result[i] = ((IMessage)arg).getEnglishValue();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns "{name:index}" into "{index}". For "{file:0} missing", '{' is kept and stripping
     * begins, so "file" is dropped; ':' is dropped and ends stripping, and "0} missing" is kept,
     * giving "{0} missing". A placeholder with no colon before its closing brace is copied
     * unchanged.
     */
    private static String removeParameterNames(final String message)
    {
        // skip if no parameters
        if(message.indexOf('{') < 0)
        {
            return message;
        }

        StringBuilder builder = new StringBuilder();
        // true if we are stripping chars as is the case from '{' to ':'
        boolean strip = false;
        // true if we are after the singled quote char '
        boolean quoted = false;
        for(int i = 0; i < message.length(); ++i)
        {
            char current = message.charAt(i);
            switch(current)
            {
                case '\'':
                    builder.append(current);
                    // toggle quoted mode on ' char
                    quoted = !quoted;
                    break;

                case '{':
                    builder.append(current);
                    if(!quoted)
                    {
                        // Only a colon found before the first closing brace counts. When no '}'
                        // follows, end is -1 and stripping never starts.
                        int end = message.indexOf('}', i);
                        int colon = message.indexOf(':', i);
                        if(colon > 0 && colon < end)
                        {
                            // then start stripping
                            strip = true;
                        }
                    }
                    quoted = false;
                    break;

                case ':':
                    if(!strip)
                    {
                        builder.append(current);
                    }
                    // Stripping ends at the first colon, so a second colon inside the braces is
                    // kept.
                    strip = false;
                    quoted = false;
                    break;

                default:
                    if(!strip)
                    {
                        builder.append(current);
                    }
                    quoted = false;
                    break;
            }
        }

        return builder.toString();
    }

    /**
     * Rendering waits until the returned object is asked for English or localised text, so one
     * instance can produce either.
     */
    public IFormattedMessage format(final Object... args)
    {
        return new FormattedMessage(this, args);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.belbelio.text.IMessage#getLayer()
     */
    public ILayer getLayer()
    {
        // Always the shared layer singleton, the same one whose initialisation the static block
        // ensures.
        return JythonV2InterpreterLayer.getInstance();
    }
}
