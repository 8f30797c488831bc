/*
 * Defines the message keys and numeric codes for the ToolsLayer and turns them into text from the
 * messages resource bundle. getEnglishValue and getLocalisedValue each look up the key and strip
 * translator-only parameter names. They then resolve any nested messages among the arguments in
 * the same language, and apply MessageFormat only when arguments are present. The English bundle
 * is fixed when the class loads. The localised one is loaded by refreshLocalized, which the static
 * initialiser calls once after ToolsLayer is loaded.
 */
package com.belbelio.debug.dtsl.tools;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Messages associated with the {@link ToolsLayer}
 */
public enum Messages implements IMessage {
    
    /**
     * The first value is the key looked up in both bundles, and the second is the number getCode
     * returns.
     */
    TRACE_CAPTURE_CONNECTED("001_traceCaptureConnected", 1),
    TRACE_CAPTURE_CAPTURED("002_traceCaptureCaptured", 2),
    TRACE_CAPTURE_COLLECTING("003_traceCaptureCollecting", 3);

    /**
     * Loaded for Locale.ROOT, giving the text getEnglishValue uses whatever the default locale is.
     */
    @SuppressWarnings("null")
    @Nonnull
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
            "com/belbelio/debug/dtsl/tools/messages", Locale.ROOT);

    /**
     * Reassigned by each refreshLocalized call, so getLocalisedValue always reads the most
     * recently loaded bundle.
     */
    @Nullable
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    static {
        ToolsLayer.getInstance(); // Force loading of the ToolsLayer
        refreshLocalized();
    }
    
    /**
     * Uses the JVM default locale at the time of the call, so it must be called again after that
     * locale changes for localised text to follow.
     */
    public static void refreshLocalized() {
        // Load the resource bundle for current locale
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle(
                "com/belbelio/debug/dtsl/tools/messages");
    }

    private final String key;
    private final int code;

    private Messages(String key, final int code) {
        this.key = key;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public @Nonnull
    String getEnglishValue(@Nullable Object... args) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        args = removeNesting(args, false);                          
        // With no arguments, the raw text is returned without MessageFormat processing, so doubled
        // apostrophes in such entries are not collapsed.
        return args != null && args.length > 0 ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    @Override
    public @Nonnull
    String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        // Unlike the English path, this formats with the default locale, so numbers and dates
        // follow the user's conventions.
        return args != null && args.length > 0 ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /**
     * Where parameters are nested messages, we need to resolve into final text
     * before attempting to insert them into the outer message
     */
    private static @Nullable
    Object[] removeNesting(@Nullable Object[] args, boolean localise) {        
        if (args != null) {
            // The array is copied only on the first nested message, so the caller's varargs array
            // is never altered. Arguments that are not messages keep their objects.
            boolean isCopy = false;
            for (int i=0; i < args.length; ++i) {
                Object arg = args[i];
                if (arg instanceof IFormattedMessage || arg instanceof IMessage) {
                    if (!isCopy) {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length);
                    }
                    if (arg instanceof IFormattedMessage) {
                        if (localise)
                            args[i] = ((IFormattedMessage)arg).getLocalisedValue();
                        else
                            args[i] = ((IFormattedMessage)arg).getEnglishValue();
                    } else {
                        if (localise)
                            args[i] = ((IMessage)arg).getLocalisedValue();
                        else
                            args[i] = ((IMessage)arg).getEnglishValue();
                    }
                }
            }
            return args;
        } else {
            return args;
        }
    }

    /**
     * Remove named parameters. In some places {0} is used with the term
     * designating the parameter type. This tag makes the message more
     * understandable for the translators.
     * 
     * It can also be used to document the comparison to be done when a
     * parameter is compared to something. This is useful for a {2,choice}
     * where a = b, a < b, a > b etc obscures intent.
     * 
     */
    private static String removeParameterNames(String message) {
        if (message.indexOf('{') < 0)
            return message;

        // strip is set when a '{' opens a macro whose ':' comes before its '}'. Characters are
        // then dropped until that ':'.
        boolean strip = false;
        StringBuilder b = new StringBuilder();
        char current;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            current = message.charAt(i);
            switch (current) {
            case '{':
                b.append(current);
                if (!quoted) {
                    // Start of macro
                    int end = message.indexOf('}', i);
                    int colon = message.indexOf(':', i);
                    // For example, "{count:0} items" drops "count" and the colon, giving "{0}
                    // items". A '{' with no ':' before its '}' is copied unchanged.
                    if (colon > 0 && colon < end) {
                        strip = true;
                    }
                }
                quoted = false;
                break;

            // A colon outside a named macro is kept, and any colon ends stripping.
            case ':':
                if (!strip) {
                    b.append(current);
                }
                strip = false;
                quoted = false;
                break;

            // Each apostrophe toggles quoted, and any other character clears it. Only a '{'
            // directly after a single apostrophe is therefore treated as literal text rather than
            // a macro start.
            case '\'':
                b.append(current);
                if (quoted) {
                    quoted = false;
                } else {
                    quoted = true;
                }
                break;

            default:
                if (!strip) {
                    b.append(current);
                }
                quoted = false;
                break;
            }
        }
        return b.toString();
    }

    /**
     * Formatting is deferred: the FormattedMessage keeps this key and the arguments, and resolves
     * them to text when it is asked.
     */
    public @Nonnull
    IFormattedMessage format(Object... args) {
        return new FormattedMessage(this, args);
    }

    public @Nonnull
    ILayer getLayer() {
        return ToolsLayer.getInstance();
    }
}
