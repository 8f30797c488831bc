/*
 * Holds the message catalogue for the trace report; each constant pairs a resource key with a
 * numeric code. Text comes from one bundle loaded twice: once for the root locale as English and
 * once for the default locale. Both lookups strip parameter names from the pattern and replace
 * message arguments with their text in the same language. MessageFormat runs only when arguments
 * are given.
 */
package com.belbelio.debug.trace.report;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.annotation.Nullable;

public enum Messages implements IMessage
{
	RECORD_TYPE_TITLE("001_RECORD_TYPE_TITLE", 1),
	OPCODE_WITH_PREFIX_TITLE("002_OPCODE_WITH_PREFIX_TITLE", 2),
	INDEX_TITLE("003_INDEX_TITLE", 3),
	ADDRESS_TITLE("004_ADDRESS_TITLE", 4),
	OPCODE_TITLE("005_OPCODE_TITLE", 5),
	CYCLES_TITLE("006_CYCLES_TITLE", 6),
	DETAIL_TITLE("007_DETAIL_TITLE", 7),
	FUNCTION_TITLE("008_FUNCTION_TITLE", 8),
	SHOW_IN_DISASSEMBLY("009_SHOW_IN_DISASSEMBLY", 9),
	BRANCH_TITLE("010_BRANCH_TITLE", 10),
	CONDITION_FAILURE_TITLE("011_CONDITION_FAILURE_TITLE", 11),
	CONDITION_FAIL("012_CONDITION_FAIL", 12),
	MASTER_TITLE("013_MASTER_TITLE", 13),
	PORT_TITLE("014_PORT_TITLE", 14),
	CHANNEL_TITLE("015_CHANNEL_TITLE", 15),
	TIMESTAMP_TITLE("016_TIMESTAMP_TITLE", 16),
	SIZE_TITLE("017_SIZE_TITLE", 17),
	DATA_TITLE("018_DATA_TITLE", 18),
	TOOLTIP("019_TOOLTIP", 19),
	UNRECOGNISED_COLUMN("020_UNRECOGNISED_COLUMN", 20),
	CSV_TITLE("021_CSV_TITLE", 21),
	TSV_TITLE("022_TSV_TITLE", 22),
	DEFAULT_TRACE_FILE_NAME("023_DEFAULT_TRACE_FILE_NAME", 23),
	UNRECOGNISED_PARAMETER("024_UNRECOGNISED_PARAMETER", 24),
	UNRECOGNISED_FORMAT("025_UNRECOGNISED_FORMAT", 25),
	UNRECOGNISED_START("026_UNRECOGNISED_START", 26),
	UNRECOGNISED_END("027_UNRECOGNISED_END", 27),
	UNRECOGNISED_SPLIT_FILE_SIZE("028_UNRECOGNISED_SPLIT_FILE_SIZE", 28),
	RENAME_FAILED("029_RENAME_FAILED", 29),
	COMP_TITLE("030_COMP_TITLE", 30),
	BAD_PORT_LIST("031_BAD_PORT_LIST", 31),
	BAD_DECODER_MAP("032_BAD_DECODER_MAP", 32),
	LTS_TITLE("033_LTS_TITLE", 33),
	GTS_TITLE("034_GTS_TITLE", 34);

    private final String key;
    private final int code;
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;
    static {
    	// The root-locale bundle is loaded once and never reloaded; only the localised bundle can
    	// be refreshed.
    	RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/trace/report/messages", Locale.ROOT); //$NON-NLS-1$
		refreshLocalized();
    }

	/**
	 * Reloads the bundle for the current default locale, so call it after changing the default
	 * Locale; text already captured elsewhere, such as column titles, stays in the old language.
	 */
	public static void refreshLocalized() {
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/trace/report/messages"); //$NON-NLS-1$
	}

    Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }
    
    public int getCode() {
    	return code;
    }

    public String getEnglishValue(Object... args)
    {
    	String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
    	englishMessage = removeParameterNames(englishMessage);
		args = removeNesting(args, false);
    	// With no arguments the pattern is returned without MessageFormat, so its quote escapes
    	// are left unprocessed in that case.
    	return args != null && args.length > 0 ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    public String getLocalisedValue(@Nullable Object... args)
    {
    	String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
    	localMessage = removeParameterNames(localMessage);
		args = removeNesting(args, true);
    	// MessageFormat.format formats with the default locale, unlike the English path, which
    	// fixes Locale.ENGLISH.
    	return args != null && args.length > 0 ? MessageFormat.format(localMessage, args) : localMessage;
    }

	/**
	 * Copies the array before the first replacement, so the caller's array is not modified; an
	 * array holding no message arguments, or null, is returned unchanged.
	 */
	private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
		if (args != null) {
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
		}
		return args;
	}

	/**
	 * Drops the text between an unquoted { and the first colon before its closing brace, together
	 * with that colon; e.g. "{path:0} missing" becomes "{0} missing". Braces without a colon, and
	 * patterns with no { at all, come back unchanged.
	 */
	private static String removeParameterNames(String message) {
		if (message.indexOf('{') >= 0) {
			StringBuilder builder = new StringBuilder();
			boolean strip = false;
			boolean quoted = false;
			for (int i=0; i<message.length(); i++) {
				char current = message.charAt(i);
				switch (current) {
					case '{':
						// Parameter format: {number:name} - the name part
						// after the colon is stripped up to the closing brace

						builder.append(current);
						// A { straight after a single quote is quoted literal text for
						// MessageFormat, so it is never treated as a parameter; any other
						// character clears the quoted flag.
						if (!quoted) {
							int end = message.indexOf('}', i);
							int colon = message.indexOf(':', i);
							if ((colon > 0) && (colon < end)) {
								strip = true;
							}
						}
						quoted = false;
						break;
					case ':':
						if (!strip) builder.append(current);
						strip = false;
						quoted = false;
						break;
					case '\'':
						builder.append(current);
						if (quoted) {
							// Likely to be a ''
							quoted = false;
						} else {
							quoted = true;
						}
						break;
					default:
						if (!strip) builder.append(current);
						quoted = false;
				}
			}
			message = builder.toString();
		}
		return message;
	}
    
    /**
     * A FormattedMessage used as an argument to another message is rendered by removeNesting in
     * that outer message's language.
     */
    public IFormattedMessage format(Object... args)
    {
    	return new FormattedMessage(this, args);
    }

    public ILayer getLayer() {
		return null;
	}

}
