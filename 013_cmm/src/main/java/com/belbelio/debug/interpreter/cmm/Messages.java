package com.belbelio.debug.interpreter.cmm;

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
 * An enumeration for the log messages in this component.
 * <br>
 * Each enumerator encapsulates the code and key for a message.
 * This information can be used for documentation generation, message composition and retrieval.
 */
public enum Messages implements IMessage
{
    /**
     * The numeric prefix of each key matches its code. Codes are not unique, since all three
     * WRONG_ARGS entries use 53. Every key must exist in the messages bundle, or getString throws
     * MissingResourceException.
     */
    SUPPLIED_CONTEXT_DOES_NOT_SUPPORT_BREAKPOINTS("001_suppliedContextDoesNotSupportBreakpoints", 1), //$NON-NLS-1$

    CANNOT_FIND_SYMBOL("002_cannotFindSymbol", 2), //$NON-NLS-1$

    CANNOT_SET_ON_LINE("003_cannotSetOnLine", 3), //$NON-NLS-1$

    FILE_DOES_NOT_EXIST("004_fileDoesNotExist", 4), //$NON-NLS-1$

    FILE_IS_DIR("005_fileIsDir", 5), //$NON-NLS-1$

    UNKNOWN_COMMAND("006_unknownCommand", 6), //$NON-NLS-1$

    UNSUPPORTED_COMMAND("007_unsupportedCommand", 7), //$NON-NLS-1$

    FAILED_DISCONNECT("008_failedDisconnect", 8), //$NON-NLS-1$

    FAILED_CONNECT("009_failedConnect", 9), //$NON-NLS-1$

    FAILED_LOAD("010_failedLoad", 10), //$NON-NLS-1$

    BAD_NEW_VAR_COMMAND("011_badNewVarCommand", 11), //$NON-NLS-1$

    FAILED_TO_STOP("012_failedToStop", 12), //$NON-NLS-1$

    NO_BREAK_POINT_AT_ADDRESS("013_noBreakPointAtAddress", 13), //$NON-NLS-1$

    FAILED_BREAK_SET("014_failedBreakSet", 14), //$NON-NLS-1$

    FAILED_BREAK_DELETE("015_failedBreakDelete", 15), //$NON-NLS-1$

    FAILED_BREAK_ENABLE("016_failedBreakEnable", 16), //$NON-NLS-1$

    FAILED_BREAK_DISABLE("017_failedBreakDisable", 17), //$NON-NLS-1$

    GO_FAILED("018_GoFailed", 18), //$NON-NLS-1$

    FAILED_LINE_PARSE("019_failedLineParse", 19), //$NON-NLS-1$

    LINE_STRING("020_lineString", 20), //$NON-NLS-1$

    NO_LINE_INFORMATION("021_noLineInformation", 21), //$NON-NLS-1$

    COMMAND_UNSUPPORTED("022_commandUnsupported", 22), //$NON-NLS-1$

    UNKNOWN_REGISTER("023_unknownRegister", 23), //$NON-NLS-1$

    DEVICE_DOESNT_DO_REGISTERS("024_deviceDoesntDoRegisters", 24), //$NON-NLS-1$

    BAD_REG_VALUE_STRING("025_badRegValueString", 25), //$NON-NLS-1$

    FAILED_SET_REGISTER("026_failedSetRegister", 26), //$NON-NLS-1$

    FAILED_READ_REGISTER("027_failedReadRegister", 27), //$NON-NLS-1$

    FAILED_TO_EVAL_EXPRESSION("028_failedToEvalExpression", 28), //$NON-NLS-1$

    NON_LOCALISABLE_MESSAGE("030_nonLocalisableMessage", 30), //$NON-NLS-1$

    NO_IMAGE_LOADER("031_noImageLoader", 31), //$NON-NLS-1$

    INVALID_ADDRESS("032_invalidAddress", 32), //$NON-NLS-1$

    TYPE_DEF_SELF_REFERENCE("033_typeDefSelfReference", 33), //$NON-NLS-1$

    INTERNAL_ERROR("035_internalError", 35), //$NON-NLS-1$

    UNSPPORTED_KIND("036_unspportedKind", 36), //$NON-NLS-1$

    NOT_IN_SCOPE("037_notInScope", 37), //$NON-NLS-1$

    CONNECTION_DOESNT_SUPPORT_SOFTWARE_BREAKPOINTS("039_connectionDoesntSupportSoftwareBreakpoints", 39), //$NON-NLS-1$

    FAILED_UNLOAD("040_failedUnload", 40), //$NON-NLS-1$

    UNABLE_TO_PRINT_SYMBOLS("041_unableToPrintSymbols", 41), //$NON-NLS-1$

    NO_SYMBOL_INFO("042_noSymbolInfo", 42), //$NON-NLS-1$

    COULD_NOT_READ_VARIABLE("043_couldNotReadVariable", 43), //$NON-NLS-1$

    UN_CLOSED_EXPANSION("044_unClosedExpansion", 44), //$NON-NLS-1$

    UNSUPPORTED_DATA_FORMAT("045_unsupportedDataFormat", 45), //$NON-NLS-1$

    INVALID_DATA_FORMAT("046_invalidDataFormat", 46), //$NON-NLS-1$

    UNSUPPORTED_PARAMETER("047_unsupportedParameter", 47), //$NON-NLS-1$

    INVALID_NUMBER_OF_PARAMETERS("048_invalidNumberOfParameters", 48), //$NON-NLS-1$

    EXPRESSION_NOT_INTEGRAL("049_expressionNotIntegral", 49), //$NON-NLS-1$

    MEMORY_COMPARE_FAILED("050_memoryCompareFailed", 50), //$NON-NLS-1$

    SCALAR_OR_FLOAT_TYPE_EXPECTED("051_scalarOrFloatTypeExpected", 51), //$NON-NLS-1$

    INVALID_ADDRESS_RANGE("052_invalidAddressRange", 52), //$NON-NLS-1$

    WRONG_ARGS_EXACT_NEEDED("053_wrongArgsExactNeeded", 53), //$NON-NLS-1$

    WRONG_ARGS_AT_LEAST_NEEDED("053_wrongArgsAtLeastNeeded", 53), //$NON-NLS-1$

    WRONG_ARGS_BETWEEN_NEEDED("053_wrongArgsBetweenNeeded", 53), //$NON-NLS-1$

    SUCCESSFULLY_CONNECTED("054_successfullyConnected", 54), //$NON-NLS-1$

    SUCCESSFULLY_DISCONNECTED("055_successfullyDisconnected", 55), //$NON-NLS-1$

    BREAKPOINT_DISABLED("056_breakpointDisabled", 56), //$NON-NLS-1$

    BREAKPOINT_ENABLED("057_breakpointEnabled", 57), //$NON-NLS-1$

    BREAKPOINT_SET("058_breakpointSet", 58), //$NON-NLS-1$

    UNSUPPORTED_OPTION("059_unsupportedOption", 59), //$NON-NLS-1$

    EXECUTION_STOPPED_AT_BREAKPOINT("061_executionStoppedAtBreakpoint", 61), //$NON-NLS-1$

    BREAKPOINT_DELETED("064_breakpointDeleted", 64), //$NON-NLS-1$

    REGISTER_SET("065_registerSet", 65), //$NON-NLS-1$

    FILE_LOADED("066_fileLoaded", 66), //$NON-NLS-1$

    MULTI_LINE_COMMAND("067_multiLineCommand", 67), //$NON-NLS-1$

    INVALID_WAIT("068_invalidWait", 68), //$NON-NLS-1$

    NO_CONNECTION_CREATED("069_noConnectionCreated", 69), //$NON-NLS-1$

    HELP_PARSE_ERROR("070_helpParseError", 70), //$NON-NLS-1$

    NO_HELP("071_noHelp", 71), //$NON-NLS-1$

    MULTIPLE_UNSUPPORTED_PARAMETERS("072_multipleUnsupportedParameters", 72), //$NON-NLS-1$

    SCRIPT_VERBOSE_MESSAGE("073_scriptVerboseMessage", 73), //$NON-NLS-1$

    LOADING_IMAGE("074_loadingImage", 74), //$NON-NLS-1$

    UNABLE_TO_READ_STOPPED_ADDRESS("075_unableToReadStoppedAddress", 75), //$NON-NLS-1$

    UNABLE_TO_PARSE_LINE("076_unableToParseLine", 76);

    /** Reference to the English resources. */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;

    /** Reference to the variant resources. */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    static
    {
        // Locale.ROOT always loads the base bundle, whatever the default locale is.
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/interpreter/cmm/messages", Locale.ROOT); //$NON-NLS-1$

        // Force the static definition of the Layer to cause static-init/static-block to run.
        CMMInterpreterLayer.getInstance();

        // This must run after the layer exists, because the localized bundle is first resolved
        // here.
        refreshLocalized();
    }

    /**
     * Refreshes the localised resources.
     */
    public static void refreshLocalized()
    {
        // Resolved against the default locale at call time. Call this again after that locale
        // changes. Keys missing from a variant are found through the bundle's parent chain.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/interpreter/cmm/messages"); //$NON-NLS-1$
    }

    /** The key for this enumerated message. */
    private final String key;

    /** The code for this enumerated message. */
    private final int code;

    /**
     * Enumerated constructor.
     *
     * @param key The key for this message in the properties files.
     * @param code The code for this message within this component.
     */
    Messages(String key, int code)
    {
        this.key = key;
        this.code = code;
    }

    /**
     * Gets this messages code.
     * @return The message code.
     */
    public int getCode()
    {
        return this.code;
    }

    /**
     * Gets the message in English with a number of optional parameters. The English resources are
     * used; which is the base of all other languages. The message may have a number of arguments
     * that must be formatted. They are formatted in accordance to {@link MessageFormat}.
     *
     * @param args Optional message arguments.
     * @return The formatted message.
     */
    @Override
    public String getEnglishValue(final Object... args)
    {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(this.key);
        // Parameter names are removed before formatting, because MessageFormat rejects a
        // placeholder such as "{count:0}".
        englishMessage = removeParameterNames(englishMessage);
        Object[] nestedArgs = removeNesting(args, false);

        // With no arguments the text skips MessageFormat, so any doubled quotes are returned as
        // written.
        return ((nestedArgs == null) || (nestedArgs.length <= 0))
            ? englishMessage
            : new MessageFormat(englishMessage, Locale.ENGLISH).format(nestedArgs);
    }

    /**
     * Gets the localised message with a number of optional parameters. Any localisations are used UNLESS
     * they do not exist in which case we fall back to English. The message may have a number of
     * arguments that must be formatted. They are formatted in accordance to {@link MessageFormat}.
     *
     * @param args Optional message arguments.
     * @return The formatted message.
     */
    @Override
    public String getLocalisedValue(@Nullable final Object... args)
    {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(this.key);
        localMessage = removeParameterNames(localMessage);
        Object[] nestedArgs = removeNesting(args, true);

        return ((nestedArgs == null) || (nestedArgs.length <= 0))
            ? localMessage
            : MessageFormat.format(localMessage, nestedArgs);
    }

    /**
    * Returns a new array with any IMessage or IFormattedMessage members of the input array translated
    * into their message strings.
    *
    * @param args Array of arguments that may contain IMessage and IFormattedMessage objects.
    * @param localise true if the message is to be localised
    * @return An array that internalises any IMessage or IFormattedMessage objects from the input array.
    */
    private static Object[] removeNesting(final @Nullable Object[] args, final boolean localise)
    {
        // The caller's array is never changed. It is copied only when the first nested message is
        // found. If there are none, the same array is returned.
        Object[] array = args;

        if (array != null)
        {
            boolean isCopy = false;

            for (int i = 0; i < array.length; i++)
            {
                final Object arg = array[i];

                if (arg instanceof IFormattedMessage || arg instanceof IMessage)
                {
                    if (!isCopy)
                    {
                        isCopy = true;
                        array = Arrays.copyOf(array, array.length);
                    }

                    // This is checked before IMessage, so an object that implements both is
                    // rendered through its formatted value.
                    if (arg instanceof IFormattedMessage)
                    {
                        if (localise)
                        {
                            array[i] = ((IFormattedMessage)arg).getLocalisedValue();
                        }
                        else
                        {
                            array[i] = ((IFormattedMessage)arg).getEnglishValue();
                        }
                    }
                    else
                    {
                        if (localise)
                        {
                            // A plain nested IMessage is rendered without arguments.
                            array[i] = ((IMessage)arg).getLocalisedValue();
                        }
                        else
                        {
                            array[i] = ((IMessage)arg).getEnglishValue();
                        }
                    }
                }
            }

        }

        return array;
    }

    /**
     * Removes the parameter names from the message text. The message is parsed for parameter names
     * embedded in the parameter placeholder text, e.g. '{numAddresses:' The characters between the {
     * and the : are skipped and not added to the formatted message being assembled. The unmodified
     * contents of any quoted strings in the message are preserved.
     *
     * @param message The message to be parsed for parameter names
     * @return The cleaned message
     */
    private static String removeParameterNames(final String message)
    {
        // Text without a brace cannot contain parameter names.
        if (message.indexOf('{') < 0)
        {
            return message;
        }

        final StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;

        // Example: "{count:0} items" becomes "{0} items". The name and its colon are dropped, and
        // the index and brace are kept.
        for (int i = 0; i < message.length(); i++)
        {
            final char current = message.charAt(i);

            switch (current)
            {
                case ':':
                {
                    // A colon outside a named placeholder is kept. Inside one, it ends the name
                    // and is dropped.
                    if (!strip)
                    {
                        builder.append(current);
                    }

                    strip = false;
                    quoted = false;
                    break;
                }

                case '\'':
                {
                    builder.append(current);

                    // Here, quoted means only that the previous character was a single quote,
                    // because every other character clears the flag.
                    if (quoted)
                    {
                        quoted = false;
                    }
                    else
                    {
                        quoted = true;
                    }

                    break;
                }

                case '{':
                {
                    builder.append(current);

                    // Only a brace that directly follows a quote is protected from stripping.
                    if (!quoted)
                    {
                        final int end = message.indexOf('}', i);
                        final int colon = message.indexOf(':', i);

                        // The colon must come before the closing brace. If there is no closing
                        // brace, end is -1 and nothing is stripped.
                        if ((colon > 0) && (colon < end))
                        {
                            strip = true;
                        }
                    }

                    quoted = false;
                    break;
                }

                default:
                {
                    if (!strip)
                    {
                        builder.append(current);
                    }

                    quoted = false;
                    break;
                }
            }
        }

        return builder.toString();
    }

    public IFormattedMessage format(final Object... args)
    {
        // Formatting is deferred: the arguments are kept and rendered only when the English or
        // localized value is requested.
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer()
    {
        return CMMInterpreterLayer.getInstance();
    }
}
