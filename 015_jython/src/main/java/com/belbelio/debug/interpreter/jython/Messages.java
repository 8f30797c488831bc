/*
 * Enum of the Jython interpreter's user messages, each pairing a resource-bundle key with a
 * numeric code. Text comes from two bundles with the same base name: a root-locale one that is
 * read as English, and one for the default locale that refreshLocalized reloads. Rendering strips
 * translator hints of the form {name:index} from the pattern, then swaps any IMessage or
 * IFormattedMessage arguments for their own text in the same language, and only then applies
 * MessageFormat. format packages a message with its arguments for later rendering.
 */
package com.belbelio.debug.interpreter.jython;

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
    // @formatter:off
    BATCH_NOT_SUPPORTED("001_batchNotSupported", 1), //$NON-NLS-1$
    LINE_NOT_SUPPORTED("002_lineNotSupported", 2), //$NON-NLS-1$
    SERVICE_DUMMY_GET_REG("003_serviceDummyGetReg", 3), //$NON-NLS-1$
    SERVICE_DUMMY_SET_REG("004_serviceDummySetReg", 4), //$NON-NLS-1$
    NO_CONNECTION_CREATED("005_noConnectionCreated", 5), //$NON-NLS-1$

    /**
     * Codes need not be contiguous; 7, 14, 15, 51, 52 and 68 are unused. Each key shown begins
     * with its code written as three digits.
     */
    COULD_NOT_CREATE_CACHE("006_couldNotCreateCache", 6),

    COULD_NOT_OBTAIN_CANONICAL("008_couldNotObtainCanonical", 8),

    COULD_NOT_SET_JYTHON_PATH("009_couldNotSetJythonPath", 9),
    COULD_NOT_SET_CACHE_DIR("010_couldNotSetCacheDir", 10),
    COULD_NOT_OBTAIN_USER_DIR("011_couldNotObtainUserDir", 11),
    USER_DIR_DOES_NOT_EXIST("012_userDirDoesNotExist", 12),
    COULD_NOT_OBTAIN_JYTHON_HOME("013_couldNotObtainJythonHome", 13),
    METHOD_NOT_IMPLEMENTED("016_methodNotImplemented", 16),

    NO_INTERNAL_EXCEPTION_SET("017_noInternalExceptionSet", 17),
    UNSUPPORTED_FILE_FORMAT("018_unsupportedFileFormat", 18),
    NO_IDENTIFIER_FOR_THREAD("019_noIdentifierForThread", 19),
    NO_STATE_FOR_THREAD("020_noStateForThread", 20),
    DS_INTERPRETER_NOT_AVAILABLE("021_dsInterpreterNotAvailable", 21),
    INVALID_ADDRESS("022_invalidAddress", 22),
    JYTHON_INTERPRETER_NOT_AVAILABLE("023_jythonInterpreterNotAvailable", 23),

    APPEND_FILE_NOT_EXIST("024_appendFileNotExist", 24),
    FILE_ALREADY_EXIST("025_fileAlreadyExist", 25),
    END_ADDRESS_BEFORE_START_ADDRESS("026_endAddressBeforeStartAddress", 26),
    FILE_DUMP_FAILED("027_fileDumpFailed", 27),
    FILE_APPEND_FAILED("028_fileAppendFailed", 28),
    REG_NOT_FOUND("029_regNotFound", 29),
    REG_NAME_AMBIG("030_regNameAmbig", 30),
    WAIT_FOR_STOP_TIMED_OUT("031_waitForStopTimedOut", 31),
    WAIT_FOR_STOP_INTERRUPTED("032_waitForStopInterrupted", 32),
    NEGATIVE_TIMEOUT_VALUE("033_negativeTimeoutValue", 33),
    NO_BREAKPOINT_WITH_ID("034_noBreakpointWithId", 34),
    INSTR_SET_NA("035_instrSetNA", 35),
    BYTE_ORDER_NA("036_byteOrderNA", 36),
    NO_LINE_TABLE_LOADED("037_noLineTableLoaded", 37),
    FILE_NOT_EXIST("038_fileNotExist", 38),
    LOADED_IMAGE_SECTION("039_loadedImageSection", 39),
    IMAGE_START_ADDRESS("040_imageStartAddress", 40),
    FILE_NOT_READABLE("041_fileNotReadable", 41),
    UNSUPPORTED_BREAKPOINT_KIND("042_unsupportedBreakpointKind", 42),
    BAD_PATH_SUBST_FORMAT("043_badPathSubstFormat", 43),
    UNABLE_TO_FIND_IMAGE("044_unableToFindImage", 44),
    VAR_NOT_FOUND("045_varNotFound", 45),
    VAR_AMBIG("046_varAmbig", 46),
    REGISTER_TOO_LARGE_TO_PRINT_VALUE("047_registerTooLargeToPrintValue", 47),
    UNSUPPORTED_LOCATION_TYPE_OF_VARIABLE("048_unsupportedLocationTypeOfVariable", 48),
    REGISTER_SIZE_TOO_LARGE_FOR_INT("049_registerSizeTooLargeForInt", 49),
    WRONG_ADDRESS_TYPE("050_wrongAddressType", 50),

    MALFORMED_REGISTER_OR_FIELD_NAME("053_malformedRegisterOrFieldName", 53),
    FIELD_NOT_FOUND("054_fieldNotFound", 54),

    REG_NAME_EXPECTED("055_regNameExpected", 55),
    ERROR_ACCESSING_REGISTER_FIELD("056_errorAccessingRegisterField", 56),
    REG_HAS_NO_FIELDS("057_regHasNoFields", 57),
    INDEX_MUST_BE_AN_INTEGER("058_indexMustBeAnInteger", 58),
    START_INIT_OF_JYTHON_INTERPRETER("059_startInitOfJythonInterpreter", 59),
    END_INIT_OF_JYTHON_INTERPRETER("060_endInitOfJythonInterpreter", 60),
    SETTING_OF_ENTRY_POINT_NOT_ALLOWED("061_settingOfEntryPointNotAllowed", 61),
    EXPRESSION_DOES_NOT_DESCRIBE_AVARIABLE("062_expressionDoesNotDescribeAVariable", 62),
    PARSING_OF_VARIABLE_EXPRESSION_FAILED("063_parsingOfVariableExpressionFailed", 63),

    TOO_LARGE_VALUE_FOR_SIZE("064_tooLargeValueForSize", 64),
    UNSUPPORTED_ARGUMENT_TYPE_TO_BYTE_ARRAY("065_unsupportedArgumentTypeToByteArray", 65),
    TOO_SMALL_FOR_DOUBLE_PRECISION_FLOAT("066_tooSmallForDoublePrecisionFloat", 66),
    ERROR_CREATING_THE_DEBUGGER_OBJECT("067_errorCreatingTheDebuggerObject", 67),

    SCRIPT_EXECUTION_PROGRESS_MONITOR_NAME("069_scriptExecutionProgressMonitorName",69),
    ERROR_CANCELLING_SCRIPT("070_errorCancellingScript", 70),
    ;
    // @formatter:on

    private final String key;
    private final int code;

    /**
     * Locale.ROOT limits lookup to the base bundle without a locale suffix, so this text does not
     * follow the default locale; it is loaded once, at class initialisation.
     */
    private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle
            .getBundle("com/belbelio/debug/interpreter/jython/messages", Locale.ROOT); //$NON-NLS-1$
    /**
     * Not final because refreshLocalized replaces it; it is null until the static block below
     * runs.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
    static
    {
        // initialise the layer before loading the localised bundle
        JythonInterpreterLayer.getInstance();
        // getLocalisedValue dereferences this field, so it must be loaded during class
        // initialisation.
        refreshLocalized();
    }

    /**
     * Reloads using the default locale at the moment of the call, so calling it after the default
     * locale changes switches later getLocalisedValue output to the new language; the English
     * bundle stays as loaded.
     */
    public static void refreshLocalized()
    {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle
                .getBundle("com/belbelio/debug/interpreter/jython/messages"); //$NON-NLS-1$
    }

    private Messages(String key, int code)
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
        // getString throws MissingResourceException if the key is absent from the root bundle.
        String str = RESOURCE_BUNDLE_ENGLISH.getString(key);
        str = removeParameterNames(str);
        args = removeNesting(args, false);
        // MessageFormat runs only when at least one argument is given; otherwise the stripped
        // pattern is returned raw, so quoting such as doubled apostrophes stays as written.
        // Locale.ENGLISH fixes number formatting regardless of the default locale.
        return args != null && args.length > 0 ? new MessageFormat(str, Locale.ENGLISH).format(args) : str;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args)
    {
        String str = RESOURCE_BUNDLE_LOCALISED.getString(key);
        str = removeParameterNames(str);
        args = removeNesting(args, true);
        // Same steps as getEnglishValue, but with the localised bundle, localised nested messages,
        // and MessageFormat.format, which formats in the default locale.
        return args != null && args.length > 0 ? MessageFormat.format(str, args) : str;
    }

    /**
     * <p>Returns args with no interface nesting - i.e. if any of the elements of the passed {@code args} array are of
     * type {@link IFormattedMessage} or {@link IMessage}, then these themselves are replaced by their
     * (English or localised) message strings.</p>
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise)
    {
        // A null array comes back as null, and both callers then return the pattern unformatted.
        if (args == null)
            return args;
        boolean copyMade = false;
        for (int i=0; i<args.length; i++)
        {
            Object o = args[i];
            if ((o instanceof IFormattedMessage) || (o instanceof IMessage))
            {
                if (!copyMade)
                {
                    copyMade = true;
                    // Copies only on the first nested message, so the caller's varargs array is
                    // never modified and calls without nested messages allocate nothing.
                    args = Arrays.copyOf(args, args.length);
                }
                // An object implementing both interfaces is treated as an IFormattedMessage;
                // nested messages are rendered through their no-argument value methods.
                if (o instanceof IFormattedMessage)
                {
                    if (localise)
                        args[i] = ((IFormattedMessage)o).getLocalisedValue();
                    else
                        args[i] = ((IFormattedMessage)o).getEnglishValue();
                } else
                {
                    if (localise)
                        args[i] = ((IMessage)o).getLocalisedValue();
                    else
                        args[i] = ((IMessage)o).getEnglishValue();
                }
            }
        }
        return args;
    }

    /**
     * <p>Removes any parameter names from {@code message}.
     * Parameter names are those found within an unquoted curly bracket, up to and including the first
     * occurrence of a colon.</p>
     * <p>This method allows messages in the message resource bundles to include hints to translators regarding the
     * meaning of the various parameters.</p>
     */
    private static String removeParameterNames(String str)
    {
        // With no '{' there can be no parameter names, so the string is returned as it is.
        if (str.indexOf('{')<0)
            return str;
        StringBuilder out = new StringBuilder();
        // removing is set at an unquoted '{' whose first following colon comes before the next
        // '}', and cleared at that colon; inQuotes holds only for the character right after an
        // apostrophe, since every other character clears it.
        boolean removing = false;
        boolean inQuotes = false;

        for (int i=0; i<str.length(); i++)
        {
            char c = str.charAt(i);

            switch (c)
            {
            case '\'':
                out.append(c);
                inQuotes = !inQuotes;
                break;
            // The colon ending a parameter name is dropped; any other colon, as in "Time: {0}", is
            // kept.
            case ':' :
                if (!removing)
                    out.append(c);
                removing = false;
                inQuotes = false;
                break;
            case '{':
                out.append(c);
                if (!inQuotes)
                {
                    // Example: in "Open {fileName:0}" the brace is kept and the colon precedes the
                    // closing brace, so "fileName:" is dropped, giving "Open {0}". If no '}'
                    // follows, next is -1 and nothing is removed.
                    int next = str.indexOf('}', i);
                    int colon = str.indexOf(':', i);
                    if ((colon>0) && (colon<next))
                        removing = true;     // strip everything up to and including the colon
                }
                inQuotes = false;
                break;
            default :
                if (!removing)
                    out.append(c);
                inQuotes = false;
                break;
            }
        }

        return out.toString();
    }

    /**
     * Binds this message to args in a FormattedMessage so the text can be rendered later in either
     * language.
     */
    public IFormattedMessage format(Object... args)
    {
        return new FormattedMessage(this, args);
    }

    /**
     * Every constant reports the same shared JythonInterpreterLayer singleton.
     */
    public ILayer getLayer()
    {
        return JythonInterpreterLayer.getInstance();
    }
}
