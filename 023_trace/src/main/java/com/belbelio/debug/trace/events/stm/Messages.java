/*
 * Maps each STM trace message to a key in a properties bundle and turns it into English or
 * localised text. The English bundle is loaded once with the root locale. The localised bundle
 * follows the default locale and is reloaded by refreshLocalized. Both lookups strip parameter
 * names from placeholders, resolve any nested message arguments in the same language, and run
 * MessageFormat only when arguments are given. The numeric code is ordinal plus one, so the order
 * of the constants is part of the contract.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

public enum Messages implements IMessage {
    // Headings
    MASTER_TEXT("001_MASTER_TEXT"),

    MASTER_TOOLTIP("002_MASTER_TOOLTIP"),

    CHANNEL_TEXT("003_CHANNEL_TEXT"),

    CHANNEL_TOOLTIP("004_CHANNEL_TOOLTIP"),

    TIMESTAMP_TEXT("005_TIMESTAMP_TEXT"),

    TIMESTAMP_TOOLTIP("006_TIMESTAMP_TOOLTIP"),

    ICON_TOOLTIP("007_ICON_TOOLTIP"),

    DATA_TEXT("008_DATA_TEXT"),

    DATA_TOOLTIP("009_DATA_TOOLTIP"),

    TEXT_TEXT("010_TEXT_TEXT"),

    TEXT_TOOLTIP("011_TEXT_TOOLTIP"),

    SIZE_TEXT("012_SIZE_TEXT"),

    SIZE_TOOLTIP("013_SIZE_TOOLTIP"),

    // STM object types

    SYNC("014_SYNC"),

    USER("015_USER"),

    SYNC_1("016_SYNC_1"),

    USER_1("017_USER_1"),

    STM_DECODE_FAILED("018_STM_DECODE_FAILED"),

    ;

    private final String key;

    /**
     * Locale.ROOT makes lookup ignore the default locale, so the base bundle is always used for
     * English text.
     */
    private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
            "com/belbelio/debug/trace/events/stm/messages", Locale.ROOT);
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
    static {
        // Static initialisers in an enum run after every constant is built, so this first load
        // happens before any lookup from outside the class.
        refreshLocalized();
    }

    /**
     * Call this after the default locale changes. STMColumn reads its headings once when it
     * initialises, so a later refresh does not change them.
     */
    public static void refreshLocalized() {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/trace/events/stm/messages");
    }

    private final int code;

    private Messages(String key) {
        this.key = key;
        // Example: MASTER_TEXT is ordinal 0 and gets code 1. Inserting or reordering constants
        // renumbers every code after that point.
        code = this.ordinal() + 1;
    }

    public ILayer getLayer() {
        return null;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        // ResourceBundle.getString throws MissingResourceException when the key is absent from the
        // bundle.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        args = removeNesting(args, false);
        // With no arguments the pattern is returned unformatted, so doubled apostrophes and
        // placeholders stay literal.
        if (args != null && args.length > 0) {
            // Locale.ENGLISH fixes number and date formatting, while the localised path uses the
            // default locale.
            return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
        }
        return englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        args = removeNesting(args, true);
        if (args != null && args.length > 0) {
            return MessageFormat.format(localMessage, args);
        }
        return localMessage;
    }

    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        if (args == null) {
            return args;
        }

        // Copy on first write: the caller's array is cloned only when the first nested message is
        // found, so it is never modified.
        boolean isCopy = false;
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof IFormattedMessage || arg instanceof IMessage) {
                if (!isCopy) {
                    isCopy = true;
                    args = Arrays.copyOf(args, args.length);
                }

                // An argument implementing both interfaces is resolved as an IFormattedMessage.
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
    }

    private static String removeParameterNames(String message) {
        // Strips the name in front of the index, e.g. "{n:1} items" becomes "{1} items". At '{'
        // strip is set, the chars up to ':' are dropped, and the ':' itself ends stripping.
        if (message.indexOf('{') < 0) {
            return message;
        }

        StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            char current = message.charAt(i);
            switch (current) {
                case '\'': {
                    builder.append(current);

                    // quoted is true only right after an odd apostrophe, because every other
                    // character clears it. A '{' right after it therefore counts as quoted text,
                    // and "''" toggles back.
                    if (quoted) {
                        quoted = false;
                    }
                    else {
                        quoted = true;
                    }
                }
                    break;
                case ':': {
                    if (!strip) {
                        builder.append(current);
                    }

                    strip = false;
                    quoted = false;
                }
                    break;
                case '{': {
                    builder.append(current);

                    if (!quoted) {
                        int end = message.indexOf('}', i);
                        int colon = message.indexOf(':', i);

                        // A colon after the closing brace, or a brace that never closes (end is
                        // -1), leaves the placeholder untouched.
                        if (colon > 0 && colon < end) {
                            strip = true;
                        }
                    }

                    quoted = false;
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
        // Defers rendering by pairing this message with its arguments.
        return new FormattedMessage(this, args);
    }
}
