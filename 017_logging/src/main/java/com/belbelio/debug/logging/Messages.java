/*
 * Maps each message constant to a key in the logging messages resource bundle and a numeric code,
 * and renders it in English or in the current default locale. A static initialiser loads the
 * root-locale bundle once and the localised bundle through refreshLocalized, which can be called
 * again after the default locale changes. getEnglishValue and getLocalisedValue both look up the
 * pattern, strip parameter names from placeholders with removeParameterNames, and flatten nested
 * message arguments with removeNesting. They run MessageFormat only when arguments remain. format
 * defers rendering by wrapping the constant and its arguments in a FormattedMessage.
 */
package com.belbelio.debug.logging;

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
 * Object representation of messages raised from a code location. Each message has:
 * <ul>
 * <li>English formatted string</li>
 * <li>Localised formatted string</li>
 * <li>Code constant: An integer value which can be used to uniquely identify the message within a
 * layer</li>
 * <li>Layer: Each message is associated with a single layer</li>
 * </ul>
 *
 */
public enum Messages implements IMessage {
    // /CHECKSTYLE:OFF

    ERROR_CODE("001_errorCode", 1),

    ERROR("002_error", 2),

    WARNING("003_warning", 3),

    INFO("004_info", 4),

    DEBUG("005_debug", 5),

    TRACE("006_trace", 6),

    CHAINED_ERROR_CODE("007_chainedErrorCode", 7),

    CHAINED_ERROR_MESSAGE("008_chainedErrorMessage", 8),

    CONTEXT_INFORMATION_FIRST("009_contextInformationFirst", 9),

    CONTEXT_INFORMATION("010_contextInformation", 10),

    LOG_FILE_DOES_NOT_EXIST("011_LogFileDoesNotExist", 11),

    UNABLE_TO_FIND_DEFAULT_LOG_FILE("012_UnableToFindDefaultLogFile", 12),

    LOG_FILE_ERROR("014_LogFileError", 14),

    INCLUDE_LOG_FILE_COPY("015_IncludeLogFileCopy", 15),

    CONTEXT_INFORMATION_FIRST_WITH_LINE("015_contextInformationFirstWithLine", 15),

    CONTEXT_INFORMATION_WITH_LINE("016_contextInformationWithLine", 16);

    // /CHECKSTYLE:ON

    private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH;
    /**
     * Not final because refreshLocalized replaces it. The bundle follows the default locale at the
     * moment of that call, so a later locale change has no effect until it is refreshed.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /**
     * Bundle key looked up by both value methods; a key absent from the bundle makes
     * ResourceBundle.getString throw MissingResourceException.
     */
    private final String key;
    private final int code;

    static {
        // Locale.ROOT selects the base bundle, so the English text does not follow the default
        // locale.
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/logging/messages", Locale.ROOT); //$NON-NLS-1$
        LoggingLayer.getInstance(); // Force the layer class to be loaded
        refreshLocalized();
    }

    /**
     * Update the localised version of messages. {@link LoggingLayer#refreshLocalized()} should be
     * called before this method for consistent behaviour
     */
    public static void refreshLocalized() {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/logging/messages"); //$NON-NLS-1$
    }

    private Messages(final String key, final int code) {
        this.key = key;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... param) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        param = removeNesting(param, false);
        // With no arguments the pattern is returned as is, without MessageFormat parsing, so
        // escapes such as doubled apostrophes stay in the text. With arguments, Locale.ENGLISH
        // fixes how numbers and dates are formatted.
        return (param != null && param.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(param) : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... param) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        param = removeNesting(param, true);
        // MessageFormat.format formats numbers and dates with the default locale, matching the
        // bundle chosen by refreshLocalized.
        return (param != null && param.length > 0) ? MessageFormat.format(localMessage, param) : localMessage;
    }

    /**
     * Returns the same array when no element is a message. Otherwise it copies the array once, at
     * the first message found, so the caller's varargs array is never changed. Each
     * IFormattedMessage or IMessage element is replaced by its English or localised string, so
     * MessageFormat later sees plain text for it.
     */
    private static Object[] removeNesting(@Nullable Object[] param, final boolean localise) {
        if (param != null) {
            boolean isCopy = false;
            for (int i = 0; i < param.length; i++) {
                final Object arg = param[i];
                if (arg instanceof IFormattedMessage || arg instanceof IMessage) {

                    if (!isCopy) {
                        isCopy = true;
                        param = Arrays.copyOf(param, param.length);
                    }

                    if (arg instanceof IFormattedMessage) {
                        if (localise) {
                            param[i] = ((IFormattedMessage) arg).getLocalisedValue();
                        } else {
                            param[i] = ((IFormattedMessage) arg).getEnglishValue();
                        }
                    } else {
                        if (localise) {
                            param[i] = ((IMessage) arg).getLocalisedValue();
                        } else {
                            param[i] = ((IMessage) arg).getEnglishValue();
                        }
                    }
                }
            }
        }
        return param;
    }

    /**
     * Turns named placeholders into plain MessageFormat ones by dropping everything after a '{' up
     * to and including the first ':', when that colon comes before the next '}'. For example "Open
     * {file:0} now" becomes "Open {0} now", while "{0}" and "{0,number}" pass through. Quote
     * tracking only protects a '{' that directly follows an unpaired apostrophe, because any other
     * character clears the flag.
     */
    private static String removeParameterNames(final String message) {
        if (message.indexOf('{') < 0) {
            return message;
        }
        final StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            final char current = message.charAt(i);
            switch (current) {
                case '\'':
                    builder.append(current);
                    if (quoted) {
                        quoted = false;
                    } else {
                        quoted = true;
                    }
                    break;
                case '{':
                    builder.append(current);
                    if (!quoted) {
                        final int end = message.indexOf('}', i);
                        final int colon = message.indexOf(':', i);
                        // end is -1 when no '}' follows, which makes colon < end false so nothing
                        // is stripped. A colon in a later placeholder is also ignored because it
                        // lies beyond end.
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
                    strip = false;
                    quoted = false;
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

    /**
     * Format the message with the passed in arguments
     *
     * @param params to be used in the message formatting
     */
    @Override
    public IFormattedMessage format(final Object... params) {
        return new FormattedMessage(this, params);
    }

    public ILayer getLayer() {
        // Every constant reports the same LoggingLayer singleton.
        return LoggingLayer.getInstance();
    }
}
