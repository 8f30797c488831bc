/*
 * Enumerates trace-event messages, each tied to a resource bundle key and a numeric code, and
 * renders them in English or in the current locale. Both rendering paths read the pattern from a
 * bundle and strip parameter names out of its placeholders. They then replace any message-typed
 * arguments with their own rendered text, and apply MessageFormat only if arguments remain. The
 * localised bundle is loaded once at class initialisation and again whenever refreshLocalized is
 * called.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

@SuppressWarnings("all")
public enum Messages implements IMessage {

    /**
     * Codes run from 1 to 19 in declaration order and match the numeric prefix of each key.
     */
    ERROR_INVALID_CHANNEL("001_ERROR_INVALID_CHANNEL", 1),

    NO_MASTERS("002_NO_MASTERS", 2),

    ONE_MASTER_NO_CHANNELS("003_ONE_MASTER_NO_CHANNELS", 3),

    ONE_MASTER_ONE_CHANNEL("004_ONE_MASTER_ONE_CHANNEL", 4),

    ONE_MASTER_SOME_CHANNELS("005_ONE_MASTER_SOME_CHANNELS", 5),

    ONE_MASTER_MANY_CHANNELS("006_ONE_MASTER_MANY_CHANNELS", 6),

    ONE_MASTER_ALL_CHANNELS("007_ONE_MASTER_ALL_CHANNELS", 7),

    SOME_MASTERS_MANY_CHANNELS("008_SOME_MASTERS_MANY_CHANNELS", 8),

    MANY_MASTERS_MANY_CHANNELS("009_MANY_MASTERS_MANY_CHANNELS", 9),

    ALL_MASTERS_MANY_CHANNELS("010_ALL_MASTERS_MANY_CHANNELS", 10),

    ALL_MASTERS_ALL_CHANNELS("011_ALL_MASTERS_ALL_CHANNELS", 11),

    SOME_MASTERS_ALL_CHANNELS("012_SOME_MASTERS_ALL_CHANNELS", 12),

    MANY_MASTERS_ALL_CHANNELS("013_MANY_MASTERS_ALL_CHANNELS", 13),

    NO_TRACE_SOURCE("014_NO_TRACE_SOURCE", 14),

    NO_PORTS("015_NO_PORTS", 15),

    ONE_PORT("016_ONE_PORT", 16),

    ALL_PORTS("017_ALL_PORTS", 17),

    SOME_PORTS("018_SOME_PORTS", 18),

    MANY_PORTS("019_MANY_PORTS", 19);

    /**
     * The resource bundle in English.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/trace/events/messages", Locale.ROOT);

    /**
     * The resource bundle localized.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /**
     * The given key.
     */
    private final String key;

    /**
     * The given code.
     */
    private final int code;

    static {
        refreshLocalized();
    }

    /**
     * Method to refresh whenever the Locale configuration is changed.
     */
    public static void refreshLocalized() {
        // Uses the JVM default Locale at the time of the call, so getLocalisedValue follows a
        // changed default only after this runs again; the English bundle stays fixed to
        // Locale.ROOT.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/trace/events/messages");
    }

    /**
     * The main constructor of this object.
     * 
     * @param key
     * @param code
     */
    private Messages(final String key, final int code) {
        this.key = key;
        this.code = code;
    }

    /**
     * Get the code of the message.
     * 
     * @return the code of the message.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * This function overrides {@link IMessage#getEnglishValue(Object...)}.
     * {@inheritDoc}
     */
    @Override
    public String getEnglishValue(Object... args) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(this.key);
        englishMessage = removeParameterNames(englishMessage);
        args = removeNesting(args, false);
        // With null or no arguments the pattern is returned without MessageFormat, so
        // quote-escaped text and placeholders stay literal.
        if ((null != args) && (0 < args.length)) {
            // Locale.ENGLISH keeps number and date formatting independent of the default locale.
            return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
        }
        return (englishMessage);
    }

    /**
     * This function overrides {@link IMessage#getLocalisedValue(Object...)}.
     * {@inheritDoc}
     */
    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(this.key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        if ((null != args) && (0 < args.length)) {
            // The static MessageFormat.format formats numbers and dates with the default locale.
            return MessageFormat.format(localMessage, args);
        }
        return (localMessage);
    }

    /**
     * Method remove nesting.
     * 
     * @param arguments
     * @param isTranslated
     * @return array of {@link Object}
     */
    private static Object[] removeNesting(final @Nullable Object[] arguments, final boolean isTranslated) {
        Object[] args = arguments;
        if (null == args) {
            return (args);
        }
        // The array is copied once, at the first nested message, so the caller's array is left
        // unchanged and an array with no nested messages is returned as is.
        boolean copied = false;
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            // Nested messages are rendered in the same language as the outer one, chosen by
            // isTranslated.
            if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage)) {
                if (!copied) {
                    copied = true;
                    args = Arrays.copyOf(args, args.length);
                }
                // An argument implementing both interfaces is rendered through IFormattedMessage,
                // which is checked first.
                if (arg instanceof IFormattedMessage) {
                    if (isTranslated) {
                        args[i] = ((IFormattedMessage) arg).getLocalisedValue();
                    } else {
                        args[i] = ((IFormattedMessage) arg).getEnglishValue();
                    }
                } else {
                    if (isTranslated) {
                        args[i] = ((IMessage) arg).getLocalisedValue();
                    } else {
                        args[i] = ((IMessage) arg).getEnglishValue();
                    }
                }
            }
        }
        return (args);
    }

    /**
     * Method to remove parameter names.
     * 
     * @param message
     * @return message {@link String}
     */
    private static String removeParameterNames(final String message) {
        // A pattern without any '{' skips the scan.
        if (0 > message.indexOf('{')) {
            return (message);
        }
        // Drops the name before a colon inside a placeholder: for "{count:0} items" the '{' is
        // kept and sets strip, "count" is dropped, the ':' ends stripping without being kept, and
        // the result is "{0} items".
        final StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            final char current = message.charAt(i);
            switch (current) {
            // A colon outside a placeholder name is copied unchanged.
            case ':':
                if (!strip) {
                    builder.append(current);
                }
                strip = false;
                quoted = false;
                break;
            case '{':
                builder.append(current);
                if (!quoted) {
                    final int end = message.indexOf('}', i);
                    final int colon = message.indexOf(':', i);
                    // A colon only counts when it comes before the next '}' and is not at index 0;
                    // with no closing brace end is -1 and nothing is stripped.
                    if ((0 < colon) && (colon < end)) {
                        strip = true;
                    }
                }
                quoted = false;
                break;
            // A single quote marks the next character as quoted, so a '{' right after it is copied
            // without looking for a name; any other character clears the flag, and a doubled quote
            // toggles it back off.
            case '\'':
                builder.append(current);
                if (quoted) {
                    quoted = false;
                } else {
                    quoted = true;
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
        return (builder.toString());
    }

    /**
     * Format the request message.
     * 
     * @param args
     * @return return the message {@link FormattedMessage}.
     */
    public IFormattedMessage format(final Object... args) {
        return new FormattedMessage(this, args);
    }

    /**
     * Returns the {@link ILayer} to which this message belongs.
     * 
     * @return the layer (maybe {@code null})
     */
    public ILayer getLayer() {
        // No layer is assigned to any of these messages.
        return null;
    }
}
