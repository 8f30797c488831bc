/*
 * Message catalogue: each constant ties a resource-bundle key and a numeric code to text in the
 * messages bundle. The bundle is loaded once for Locale.ROOT (English) and once for the default
 * locale. The two getters look up the key and strip parameter names from placeholders. They then
 * resolve nested message arguments to strings in the same language, and run MessageFormat only
 * when arguments remain. format defers all of this by wrapping the constant and arguments in a
 * FormattedMessage.
 */
package com.belbelio.debug.trace.events.report;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

@SuppressWarnings("nls")
public enum Messages implements IMessage {

    RENAME_FAILED("001_RENAME_FAILED", 1),
    NO_TRACE_DATA("002_NO_TRACE_DATA", 2),
    PARSE_ERROR("003_PARSE_ERROR", 3),
    CANCEL_ERROR("004_CANCEL_ERROR", 4),
    ;

    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;
    /**
     * Not final because refreshLocalized replaces it.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /** The key from the properties file for this enum item */
    private final String key;

    /** The numerical code for this message */
    private final int code;

    /**
     * Reloads only the localised bundle, for use after the default locale changes; the English
     * bundle stays as loaded.
     */
    public static void refreshLocalized() {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/trace/events/report/messages", Locale.getDefault()); //$NON-NLS-1$
    }

    // static initialiser
    static {
        // If ResourceBundle.getBundle cannot find the bundle, it throws MissingResourceException
        // and class initialisation fails.
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/trace/events/report/messages", Locale.ROOT); //$NON-NLS-1$
        refreshLocalized();
    }

    /** Enum constructor. */
    Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }

    /** Return the numeric code for this error message. */
    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        // Nested messages are resolved in English here, so every part of the result is in the same
        // language.
        args = removeNesting(args, false);
        // With null or empty arguments the text is returned without MessageFormat, so apostrophe
        // escapes stay as written.
        if (args != null && args.length > 0) {
            return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
        }
        else {
            return englishMessage;
        }
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        if (args != null && args.length > 0) {
            // The static MessageFormat.format uses the default format locale, unlike the
            // Locale.ENGLISH formatter above.
            return MessageFormat.format(localMessage, args);
        }
        else {
            return localMessage;
        }
    }

    /**
     * The array is copied the first time a nested message is found, so the caller's array is never
     * modified. Other arguments are left as they are, and a null array comes back as null. An
     * IFormattedMessage is resolved with its own arguments, while a plain IMessage is resolved
     * with an empty argument array.
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        if (args != null) {
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++) {
                final Object arg = args[i];

                if (arg instanceof IFormattedMessage || arg instanceof IMessage) {
                    if (!isCopy) {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length);
                    }
                    if (arg instanceof IFormattedMessage) {
                        if (localise) {
                            args[i] = ((IFormattedMessage) arg).getLocalisedValue();
                        } 
                        else {
                            args[i] = ((IFormattedMessage) arg).getEnglishValue();
                        }
                    } 
                    else {
                        if (localise) {
                            args[i] = ((IMessage) arg).getLocalisedValue(new Object[0]);
                        } 
                        else {
                            args[i] = ((IMessage) arg).getEnglishValue(new Object[0]);
                        }
                    }
                }
            }
        }
        return args;
    }

    /**
     * Removes the name before a colon inside a placeholder. For example, "{path:0}" becomes "{0}":
     * the '{' sets strip, "path" and the ':' are dropped, and then "0}" is kept. A '{' right after
     * an apostrophe is left intact, and two apostrophes in a row toggle quoting back off.
     */
    private static String removeParameterNames(String message) {
        if (message.indexOf('{') < 0) {
            // Fast path optimisation for messages that do not use parameters
            return message;
        }
        final StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            final char current = message.charAt(i);
            switch (current) {
            case '{':
                builder.append(current);
                if (!quoted) {
                    final int end = message.indexOf('}', i);
                    final int colon = message.indexOf(':', i);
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
                strip = false;
                quoted = false;
                break;
            case '\'':
                builder.append(current);
                if (quoted) {
                    quoted = false;
                } 
                else {
                    quoted = true;
                }
                break;
            default:
                if (!strip) {
                    builder.append(current);
                } 
                quoted = false;
            }
        }
        return builder.toString();
    }

    /**
     * Nothing is formatted here; the text is built when the returned message's values are
     * requested.
     */
    public IFormattedMessage format(Object... args) {
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer() {
        return null;
    }
}
