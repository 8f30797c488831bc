/*
 * Message catalogue for this package. Each constant pairs a resource key with a numeric code, and
 * its text comes from a root-locale bundle for English or a default-locale bundle for the
 * localised form. Both paths strip parameter names from the resource string and replace nested
 * message arguments with their text in the same language before MessageFormat runs. The static
 * initialiser loads both bundles and makes sure the layer singleton exists; refreshLocalized
 * reloads the localised bundle.
 */
package com.belbelio.debug.os.extension;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public enum Messages implements IMessage {
    ERROR_LOADING_OS_PROVIDER("001_errorLoadingOsProvider", 1),
    CLASS_NOT_FOUND("002_classNotFound", 2),
    CANNOT_ACCESS_CONSTRUCTOR("003_cannotAccessConstructor", 3),
    CANNOT_CREATE_INSTANCE("004_cannotCreateInstance", 4),
    DOES_NOT_IMPLEMENT_INTERFACE("005_doesNotImplementInterface", 5),
    OS_ENABLED_SUPPORT("006_OsEnabledSupport", 6),
    OS_DISABLE_SUPPORT("007_OsDisableSupport", 7),
    OS_SUPPORT_NOT_ACTIVE("008_OsSupportNotActive", 8),
    UNEXPECTED_ERROR_IN_OSEXTENSION("009_UnexpectedErrorInOSExtension", 9),
    FILE_DOES_NOT_EXIST("010_FileDoesNotExist", 10),
    OSEXTENSION_DOESNT_IMPLEMENT("011_OSExtensionDoesntImplement", 11),;

    /**
     * Fixed to Locale.ROOT, so the English text never follows the default locale.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;

    /**
     * Not final, so that refreshLocalized can replace it.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    static {
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/os/extension/messages", Locale.ROOT);
        // Force load the OSExtensionLayer in here
        OSExtensionLayer.getInstance();
        refreshLocalized();
    }

    public static void refreshLocalized() {
        // Without a locale argument the bundle follows Locale.getDefault() at the time of this
        // call, so it must be called again after the default locale changes for new text to apply.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/os/extension/messages");
    }

    private final String key;

    private final int code;

    private Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);

        // Strip all the parameters names
        englishMessage = removeParameterNames(englishMessage);

        // Remove any nested IFormattedMessage and IMessage
        args = removeNesting(args, false);

        // With no arguments the raw text is returned, so quotes and braces are not processed by
        // MessageFormat. With arguments, Locale.ENGLISH keeps number and date formatting in
        // English.
        return ((args != null) && (args.length > 0)) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);

        // Strip all the parameters names
        localMessage = removeParameterNames(localMessage);

        // Remove any nested IFormattedMessage and IMessage
        args = removeNesting(args, true);

        // The static MessageFormat.format uses the default locale.
        return ((args != null) && (args.length > 0)) ? MessageFormat.format(localMessage, args) : localMessage;
    }

    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        if (args != null) {
            // The caller's array is copied at most once, on the first nested message, so it is
            // never modified. If nothing is nested, the same array is returned.
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage)) {

                    if (!isCopy) {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length);
                    }
                    if (arg instanceof IFormattedMessage) {
                        if (localise) {
                            args[i] = ((IFormattedMessage) arg).getLocalisedValue();
                        } else {
                            args[i] = ((IFormattedMessage) arg).getEnglishValue();
                        }
                    } else {
                        if (localise) {
                            args[i] = ((IMessage) arg).getLocalisedValue();
                        } else {
                            args[i] = ((IMessage) arg).getEnglishValue();
                        }
                    }
                }
            }
            return args;
        } else {
            return args;
        }
    }

    /** Method to remove all the parameter names that may be contained in a resource string. */
    // [Naive implementation] It does not handle formattable and is unclear for the first " : " that is not in a curly brace.
    private static String removeParameterNames(String message) {
        // Without a brace there are no parameters, so the text is returned untouched.
        if (message.indexOf('{') < 0) {
            return message;
        }
        StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;
        for (int i = 0; i < message.length(); i++) {
            char current = message.charAt(i);
            switch (current) {
            case '{':
                builder.append(current);
                // If the first ":" is before the next "}" then strip the parameter name
                if (!quoted) {
                    // If no '}' follows, end is -1 and nothing is stripped. For "{count:0}", the
                    // colon at 6 comes before the '}' at 8, so "count" is dropped and ':' ends the
                    // stripping, giving "{0}".
                    int end = message.indexOf('}', i);
                    int colon = message.indexOf(':', i);
                    if ((colon > 0) && (colon < end)) {
                        strip = true;
                    }
                }
                quoted = false;
                break;
            // The first colon ends stripping; the text after it, such as the argument index, is
            // kept.
            case ':':
                if (!strip) {
                    builder.append(current);
                }
                // Note: we should move i forward to the next '}', but we do not keep much in the stripped parameter so don't bother
                strip = false;
                quoted = false;
                break;
            // Two quotes in a row switch quoted on and back off, and any other character resets
            // it, so a '{' directly after a single quote is not checked for a name.
            case '\'':
                // Handle Quoted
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
        return builder.toString();
    }

    @Override
    public IFormattedMessage format(Object... args) {
        // Returns a FormattedMessage holding this constant and the arguments, from which the
        // English or localised text is read.
        return new FormattedMessage(this, args);
    }

    @Override
    public ILayer getLayer() {
        // The same singleton that the static initialiser forces to exist.
        return OSExtensionLayer.getInstance();
    }
}
