package com.belbelio.debug.trace.events.itm;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

/**
 * Localised message catalogue (Messages.java)
 */
public enum Messages implements IMessage {
        // TRANS Messages.java
        // TRANS: Text to show as the column width for the type column
        SIZE_TEXT("001_SIZE_TEXT", 1),
        // TRANS: Tool tip to show over the type column
        SIZE_TOOLTIP("002_SIZE_TOOLTIP", 2),
        // TRANS: Text to show above the port column
        PORT_TEXT("003_PORT_TEXT", 3),
        // TRANS: Tool tip to show over the port column
        PORT_TOOLTIP("004_PORT_TOOLTIP", 4),
        // TRANS: Text to show above the timestamp column
        TIMESTAMP_TEXT("005_TIMESTAMP_TEXT", 5),
        // TRANS: Tool tip to show over the timestamp column
        TIMESTAMP_TOOLTIP("006_TIMESTAMP_TOOLTIP", 6),
        // TRANS: Text to show above the data column
        DATA_TEXT("007_DATA_TEXT", 7),
        // TRANS: Tool tip to show over the data column
        DATA_TOOLTIP("008_DATA_TOOLTIP", 8),
        // TRANS: Text to show above the COMP column
        COMP_TEXT("009_COMP_TEXT", 9),
        // TRANS: Tool tip to show over the COMP column
        COMP_TOOLTIP("010_COMP_TOOLTIP", 10),
        // TRANS: Text to show above the local timestamp column
        LOCAL_TIMESTAMP_TEXT("011_LOCAL_TIMESTAMP_TEXT", 11),
        // TRANS: Tool tip to show over the local timestamp column
        LOCAL_TIMESTAMP_TOOLTIP("012_LOCAL_TIMESTAMP_TOOLTIP", 12),
        // TRANS: Generic error message shown if packet corrupt/doesn't decode
        ITM_DECODE_FAILED("013_ITM_DECODE_FAILED", 13),
		;

/**
 * English text always comes from the root locale. The localised bundle follows the default locale
 * as of the last refreshLocalized call.
 */
private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;
private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

static {
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(
                "com/belbelio/debug/trace/events/itm/messages", Locale.ROOT);
        refreshLocalized();
}

/**
 * Reloads the localised resource bundle for the current default locale.
 */
public static void refreshLocalized() {
        // Call this after changing the default locale. ITMColumn reads its names when it loads, so
        // those do not change.
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle
                        .getBundle("com/belbelio/debug/trace/events/itm/messages");
}

private final String key;
private final int code;

Messages(String keyr, int codec) {
        key = keyr;
        code = codec;
}

public int getCode() {
        return code;
}

@Override
public String getEnglishValue(Object... arguments) {
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);

        // Strip the {#:name} parameter names, which MessageFormat does not accept
        englishMessage = removeParameterNames(englishMessage);

        // Nested messages are expanded in English too, so one result never mixes languages.
        arguments = removeNesting(arguments, false);
        // With no arguments the text is returned without MessageFormat, so doubled quotes such as
        // '' stay as written.
        if (arguments != null && arguments.length > 0) {
                return new MessageFormat(englishMessage, Locale.ENGLISH).format(arguments);
        }
        return englishMessage;
}

@Override
public String getLocalisedValue(@Nullable Object... arguments) {
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);

        // Strip the {#:name} parameter names, which MessageFormat does not accept
        localMessage = removeParameterNames(localMessage);

        arguments = removeNesting(arguments, true);
        if (arguments != null && arguments.length > 0) {
                return MessageFormat.format(localMessage, arguments);
        }
        return localMessage;
}

/**
 * Replaces any IMessage or IFormattedMessage argument with its text. A null array comes back null;
 * otherwise the caller's array is never modified.
 */
private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {

        if (args != null) {
                boolean changed = false;
                for (int i = 0; i < args.length; i++) {
                        Object in = args[i];
                        if ((in instanceof IFormattedMessage)
                                        || (in instanceof IMessage)) {
                                if (!changed) {
                                        changed = true;
                                        // Copy on the first replacement only, so an array without
                                        // messages is returned as is.
                                        args = Arrays.copyOf(args, args.length);
                                }
                                if (in instanceof IFormattedMessage) {
                                        if (localise) {
                                                args[i] = ((IFormattedMessage) in)
                                                                .getLocalisedValue();
                                        }
                                        else {
                                                args[i] = ((IFormattedMessage) in)
                                                                .getEnglishValue();
                                        }
                                }
                                else { // IMessage
                                        if (localise) {
                                                args[i] = ((IMessage) in)
                                                                .getLocalisedValue(new Object[0]);
                                        }
                                        else {
                                                args[i] = ((IMessage) in)
                                                                .getEnglishValue(new Object[0]);
                                        }
                                }

                        }
                }
        }
        return args;
}

/**
 * Remove the parameter names (the {@code :name} part of {@code {#:name}}) from a message so that it can be
 * formatted by {@link java.text.MessageFormat}.
 *
 * @param message
 *            the message given by {@link ResourceBundle#getString(String)}
 * @return the message that can be used by {@link java.text.MessageFormat}.
 */
private static String removeParameterNames(String message)
{
	// No brace means no placeholders, so the text is returned unchanged.
	if (message.indexOf('{') < 0)
	{
		return message;
	}

	StringBuilder sb = new StringBuilder();
	boolean ignoreName = false;
	boolean inSingleQuotes = false;
	for (int i = 0; i < message.length(); i++)
	{
		char ch = message.charAt(i);
		switch (ch)
		{
		case '{':
			sb.append(ch);
			// A '{' directly after a single quote is literal text, so nothing after it is
			// stripped.
			if (!inSingleQuotes)
			{
				// Only strip a name whose ':' appears before the closing bracket.
				int end = message.indexOf('}', i);
				int index = message.indexOf(':', i);
				// After an unquoted '{', text up to and including the next ':' is dropped, but
				// only when that colon comes before the next '}'. With no '}' at all, end is -1
				// and nothing is dropped.
				if (index > 0 && index < end)
				{
					ignoreName = true;
				}
			}
			// Quoting is tracked only one character deep: any character except a quote clears it.
			inSingleQuotes = false;
			break;
		case '\'':
			sb.append(ch);
			inSingleQuotes = !inSingleQuotes; // Toggle
			break;
		case ':':
			if (!ignoreName)
			{
				sb.append(ch);
			}
			ignoreName = false;
			inSingleQuotes = false;
			break;
		default:
			if (!ignoreName)
			{
				sb.append(ch);
			}
			inSingleQuotes = false;
			break;
		}
	}
	return sb.toString();
}

public IFormattedMessage format(Object... arguments)
{
	return new FormattedMessage(this, arguments);
}

public ILayer getLayer() {
	return null;
}

}
