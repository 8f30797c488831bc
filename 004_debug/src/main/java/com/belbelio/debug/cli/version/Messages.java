package com.belbelio.debug.cli.version;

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
 * The messages in this layer.
 */
public enum Messages implements IMessage
{
    /** Product version */
    VERSION("1_version", 1),
    /** Build number */
    BUILD("2_build", 2),
    /** Date */
    DATE("3_date", 3);

    /** English values */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/cli/version/messages", Locale.ROOT);

    /** Localised values */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /** Message key. */
    private final String key;

    /** Message code unique per message within a layer. */
    private final int code;

    /**
     * Runs once, on first use of the enum. The layer is created first, then the localised bundle
     * is chosen for whatever default locale is in force at that moment.
     */
    static
    {
        // Initialise the layer before loading the messages
        VersionLayer.getInstance();

        // load localised messages
        refreshLocalized();
    }

    /**
     * Reload {@link #RESOURCE_BUNDLE_LOCALISED} when new default locale is set.
     */
    public static void refreshLocalized()
    {
        // Picks the bundle for the current default locale. Call this again after changing the
        // default locale, or the earlier choice stays. The English bundle above is fixed to the
        // root locale and is never reloaded.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/cli/version/messages");
    }

    /**
     * Constructor.
     *
     * @param key The key for the message as used in the resource bundle.
     * @param code The integer code for the message.
     */
    private Messages(final String key, final int code)
    {
        this.key = key;
        this.code = code;
    }

    /**
     * Retrieve the message code. It will be the same in all languages.
     *
     * @return the integer code for the message.
     */
	public int getCode()
    {
        return code;
    }

    /**
     * Retrieve the message in the root locale.
     *
     * @param args the optional arguments for the message format.
     * @return the message as a String.
     */
    @Override
	public String getEnglishValue(final Object... args)
    {
        // getString throws MissingResourceException if the key is absent from the bundle.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        // Nested messages are rendered in English too, so the whole result stays in one language.
        final Object[] arguments = removeNesting(args, false);
        // With null or no arguments the text bypasses MessageFormat. Doubled apostrophes and
        // quoted braces then come back exactly as written in the bundle.
        if (arguments != null && arguments.length > 0)
        {
            return new MessageFormat(englishMessage, Locale.ENGLISH).format(arguments);
        }
        return englishMessage;
    }

    /**
     * Retrieve the localized message.
     *
     * @param args the optional arguments for the message format.
     * @return the message as a String.
     */
    @Override
	public String getLocalisedValue(@Nullable final Object... args)
    {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        // Nested messages are rendered localised to match the outer text.
        final Object[] arguments = removeNesting(args, true);
        if (arguments != null && arguments.length > 0)
        {
            return MessageFormat.format(localMessage, arguments);
        }
        return localMessage;
    }

    /**
     * Scan the argument list for the nesting of objects.
     *
     * @param args object arguments
     * @param localise whether to use the localised message.
     *
     * @return a transformed copy if there are any nested messages otherwise return the arguments.
     */
    private static Object[] removeNesting(@Nullable final Object[] args, final boolean localise)
    {
        // A null array is passed straight back; the callers then return the raw text.
        if (args == null)
        {
            return args;
        }

        Object[] result = args;
        boolean isCopy = false;
        for (int i = 0; i < args.length; i++)
        {
            final Object arg = args[i];
            if (arg instanceof IFormattedMessage || arg instanceof IMessage)
            {
                // The array is copied only when the first nested message is found. The caller's
                // array is never written to, and it is returned as is when nothing is nested.
                if (!isCopy)
                {
                    isCopy = true;
                    result = Arrays.copyOf(args, args.length);
                }

                // IFormattedMessage is tested first, so an object implementing both interfaces is
                // rendered with its own arguments. A plain IMessage is rendered with no arguments.
                if (arg instanceof IFormattedMessage)
                {
                    if (localise)
                    {
                        result[i] = ((IFormattedMessage) arg).getLocalisedValue();
                    }
                    else
                    {
                        result[i] = ((IFormattedMessage) arg).getEnglishValue();
                    }
                }
                else
                {
                    if (localise)
                    {
                        result[i] = ((IMessage) arg).getLocalisedValue(new Object[0]);
                    }
                    else
                    {
                        result[i] = ((IMessage) arg).getEnglishValue(new Object[0]);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Removes the parameter names from a message string.
     * <p>
     * "{1:name}" => "{1}"
     *
     * @param message a message string to be processed.
     *
     * @return the resulting message string
     */
    private static String removeParameterNames(final String message)
    {
        // Text without any '{' cannot hold a named parameter and is returned unchanged.
        if (message.indexOf('{') < 0)
        {
            return message;
        }

        final StringBuilder builder = new StringBuilder();
        boolean strip = false;
        boolean quoted = false;

        for (int i = 0; i < message.length(); i++)
        {
            final char current = message.charAt(i);
            switch (current)
            {
            // quoted stays set only for the one character after an apostrophe, because every other
            // character clears it. So only a '{' directly after an apostrophe is left alone.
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

            // After such a '{', if a ':' comes before the next '}', the text between the brace and
            // the colon is dropped, along with the colon. For example, "{count:0}" becomes "{0}".
            case '{':
                builder.append(current);
                if (!quoted)
                {
                    final int end = message.indexOf('}', i);
                    final int colon = message.indexOf(':', i);
                    // If no '}' follows, end is -1 and nothing is stripped.
                    if (colon > 0 && colon < end)
                    {
                        strip = true;
                    }
                }
                quoted = false;
                break;

            case ':':
                if (!strip)
                {
                    builder.append(current);
                }
                strip = false;
                quoted = false;
                break;

            default:
                if (!strip)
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
     * Format the message with the appropriate argument list to return an IFormattedMessage.
     *
     * @param args the optional arguments for the message format.
     * @return the message as an IFormattedMessage.
     */
    @Override
	public IFormattedMessage format(final Object... args)
    {
        return new FormattedMessage(this, args);
    }

    /**
     * Retrieve the layer for this message.
     *
     * @return the layer to which this message belongs.
     */
	public ILayer getLayer()
    {
        return VersionLayer.getInstance();
    }
}
