/*
 * Gives each trace-command message a bundle key and a numeric code, and turns it into text using
 * two resource bundles: one fixed to the root locale for English and one for the default locale,
 * which refreshLocalized reloads. getEnglishValue and getLocalisedValue follow the same path. Each
 * looks up the key, strips parameter names from the pattern, replaces nested message arguments
 * with their text in the same language, and runs MessageFormat only when arguments remain. format
 * defers all of this by handing the constant and its arguments to a new FormattedMessage.
 */
package com.belbelio.debug.trace.commands;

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
 * Messages of the trace commands, looked up by key in the English and the localised resource bundle.
 */
@SuppressWarnings({"javadoc", "nls"})
public enum Messages implements com.belbelio.text.IMessage
{
	// Each constant pairs a bundle key with a code equal to the key's numeric prefix; the key must
	// exist in both bundles, since getString throws MissingResourceException for an absent key.
	TRACE_REPORT_READER_NAME("001_TRACE_REPORT_READER_NAME", 1),
	INST_OUT("002_INST_OUT", 2),
	INST_OUT_REMAIN("003_INST_OUT_REMAIN", 3),
	EXPORT_TASK("004_EXPORT_TASK", 4),
	IO_ERROR_TITLE("005_IO_ERROR_TITLE", 5),
	UNABLE_TO_CREATE_FILE("006_UNABLE_TO_CREATE_FILE", 6),
	ACTIVE("007_ACTIVE", 7),
	S_CLEARED("008_S_CLEARED", 8),
	TRACE_CAPTURE_DEVICE_S("009_TRACE_CAPTURE_DEVICE_S", 9),
	ERROR_ATEMPTING_TO_CLEAR_S("010_ERROR_ATEMPTING_TO_CLEAR_S", 10),
	TRACE_CAPTURE_DEVICE_0_IS_NOT_ENABLED("011_TRACE_CAPTURE_DEVICE_0_IS_NOT_ENABLED", 11),
	NO_TRACE_CAPTURE_DEVICE_FOUND_S("012_NO_TRACE_CAPTURE_DEVICE_FOUND_S", 12),
	REQUIRES_0_OR_1_ARGUMENTS("013_REQUIRES_0_OR_1_ARGUMENTS", 13),
	TRACE_ACTIVE("014_TRACE_ACTIVE", 14),
	TRACE_STARTED("015_TRACE_STARTED", 15),
	TRACE_START_ERROR("016_TRACE_START_ERROR", 16),
	TRACE_CAPTURE_DEVICE("017_TRACE_CAPTURE_DEVICE", 17),
	NOT_ACTIVE("018_NOT_ACTIVE", 18),
	S_STOPPED("019_S_STOPPED", 19),
	TRACE_CAPTURE_DEVICE_S_1("020_TRACE_CAPTURE_DEVICE_S_1", 20),
	ERROR_ATEMPTING_TO_STOP_S("021_ERROR_ATEMPTING_TO_STOP_S", 21),
	WRITING_TRACE_DUMP_FROM_TRACE_SOURCE_0_ON_TRACE_CAPTURE_DEVICE_1("022_WRITING_TRACE_DUMP_FROM_TRACE_SOURCE_0_ON_TRACE_CAPTURE_DEVICE_1", 22),
	NO_VALID_TRACE_CAPTURE_DEVICE_OR_TRACE_SOURCE_SPECIFIED_NO_TRACE_DUMP_GENERATED("023_NO_VALID_TRACE_CAPTURE_DEVICE_OR_TRACE_SOURCE_SPECIFIED_NO_TRACE_DUMP_GENERATED", 23),
	WRITING_TRACE_DUMP_FROM_TRACE_CAPTURE_DEVICE_0("024_WRITING_TRACE_DUMP_FROM_TRACE_CAPTURE_DEVICE_0", 24),
	NO_TRACE_CAPTURE_DEVICE_FOUND("025_NO_TRACE_CAPTURE_DEVICE_FOUND", 25),
	FAILED_TO_CREATE_DIRECTORY_0("026_FAILED_TO_CREATE_DIRECTORY_0", 26),
	FAILED_TO_CREATE_DIRECTORY_1("027_FAILED_TO_CREATE_DIRECTORY_1", 27),
	CANNOT_CREATE_FILE("028_CANNOT_CREATE_FILE", 28),
	BEGINING_TRACE_DUMP_TO_0("029_BEGINING_TRACE_DUMP_TO_0", 29),
	TRACE_DUMP_COMPLETE("030_TRACE_DUMP_COMPLETE", 30),
	TRACE_DUMP_CANCELED("031_TRACE_DUMP_CANCELED", 31),
	TRACE_SOURCE_0_IS_NOT_CONNECTED_TO_A_TRACE_CAPTURE_DEVICE("032_TRACE_SOURCE_0_IS_NOT_CONNECTED_TO_A_TRACE_CAPTURE_DEVICE", 32),
	CANNOT_DUMP_TRACE_FROM_CAPTURE_DEVICE_0_WHILE_ACTIVE("033_CANNOT_DUMP_TRACE_FROM_CAPTURE_DEVICE_0_WHILE_ACTIVE", 33),
	PROCESSING_0_1_BYTES_WRITTEN("034_PROCESSING_0_1_BYTES_WRITTEN", 34),
	SPLIT_FILE_SIZE_OPTION_TOO_SMALL("035_SPLIT_FILE_SIZE_OPTION_TOO_SMALL", 35),
	BAD_SPLIT_FILE_SIZE_OPTION("036_BAD_SPLIT_FILE_SIZE_OPTION", 36),
	UNKNOWN_OPTION("037_UNKNOWN_OPTION", 37),
	EXPECTING_TRACE_DUMP_OUTPUT_PATH("038_EXPECTING_TRACE_DUMP_OUTPUT_PATH", 38),
	NO_CAPTURES("039_NO_CAPTURES", 39),
	NO_SOURCES("040_NO_SOURCES", 40),
	NO_TRACE_CAPTURE_DEVICE_FOUND_1("041_NO_TRACE_CAPTURE_DEVICE_FOUND_1", 41),
	UNKNOWN_OPTION_1("042_UNKNOWN_OPTION_1", 42),
	TRACE_CAPTURE_INFO_NAME("043_TRACE_CAPTURE_INFO_NAME", 43),
	STATUS("044_STATUS", 44),
	BUFFER_SIZE("045_BUFFER_SIZE", 45),
	BUFFER_USED("046_BUFFER_USED", 46),
	BUFFER_WRAPPED("047_BUFFER_WRAPPED", 47),
	SOURCE_NAME("048_SOURCE_NAME", 48),
	SOURCE_ID("049_SOURCE_ID", 49),
	SOURCE_ENCODING("050_SOURCE_ENCODING", 50),
	SOURCE_VERSION("051_SOURCE_VERSION", 51),
	TRACE_CAPTURE_DEVICE_1("052_TRACE_CAPTURE_DEVICE_1", 52),
	START("053_START", 53),
	STOP("054_STOP", 54),
	STOPPED("055_STOPPED", 55),
	ACTIVE_1("056_ACTIVE_1", 56),
	TITLE_8_BIT("057_TITLE_8_BIT", 57),
	TITLE_32_BIT("058_TITLE_32_BIT", 58),
	TITLE_16_BIT("059_TITLE_16_BIT", 59),
	DISABLED("060_DISABLED", 60),
	ENABLED("061_ENABLED", 61),
	NOT_AVAILABLE("062_NOT_AVAILABLE", 62),
	CONTEXT_IDS("063_CONTEXT_IDS", 63),
	CYCLE_ACCURATE_TRACE("064_CYCLE_ACCURATE_TRACE", 64),
	VIRTUALIZATION_EXTENSIONS("065_VIRTUALIZATION_EXTENSIONS", 65),
	TIME_STAMPS("066_TIME_STAMPS", 66),
	TRIGGERS("067_TRIGGERS", 67),
	TRIGGER("068_TRIGGER", 68),
	START_POINTS("069_START_POINTS", 69),
	START_POINT("070_START_POINT", 70),
	STOP_POINTS("071_STOP_POINTS", 71),
	STOP_POINT("072_STOP_POINT", 72),
	TRACE_RANGES("073_TRACE_RANGES", 73),
	TRACE_RANGE("074_TRACE_RANGE", 74),
	YES("075_YES", 75),
	NO("076_NO", 76),
	DISABLED2("077_DISABLED2", 77),
	TRACE_CAPTURE_LIST_HEADER("078_TRACE_CAPTURE_LIST_HEADER", 78),
	TRACE_SOURCE_LIST_HEADER("079_TRACE_SOURCE_LIST_HEADER", 79),
	NONE("080_NONE", 80),
	DISABLED_1("081_DISABLED_1", 81),
	BAD_PARAM_FORMAT("082_BAD_PARAM_FORMAT", 82),
	NO_TRACE_SOURCE_SPECIFIED("083_NO_TRACE_SOURCE_SPECIFIED", 83),
	INSTRUCTION_TRACE_SOURCE_REQUIRED("084_INSTRUCTION_TRACE_SOURCE_REQUIRED", 84),
	FAILED_TO_CREATE_REPORT_FILE("085_FAILED_TO_CREATE_REPORT_FILE", 85),
	FAILED_TO_CREATE_DIRECTORY_0_1("086_FAILED_TO_CREATE_DIRECTORY_0_1", 86),
	GENERATING_TRACE_REPORT_0("087_GENERATING_TRACE_REPORT_0", 87),
	DONE("088_DONE", 88),
	TRACE_REPORT_CANCELED_BY_USER("089_TRACE_REPORT_CANCELED_BY_USER", 89),
	BUFFER_RANGE_END_START_IS_ZERO("090_BUFFER_RANGE_END_START_IS_ZERO", 90),
	CANNOT_CREATE_TRACE_REPORT_FROM_CAPTURE_DEVICE_0_WHILE_ACTIVE("091_CANNOT_CREATE_TRACE_REPORT_FROM_CAPTURE_DEVICE_0_WHILE_ACTIVE", 91),
	INVALID_TRACE_SOURCE("092_INVALID_TRACE_SOURCE", 92),
	NO_TRACE_SOURCE_FOR_CORE("093_NO_TRACE_SOURCE_FOR_CORE", 93),
	CANNOT_USE_SOURCE_AND_CORE("094_CANNOT_USE_SOURCE_AND_CORE", 94),
	NO_TRACE_SOURCE_AVAILABLE("095_NO_TRACE_SOURCE_AVAILABLE", 95),
	INVALID_CONFIG("096_INVALID_CONFIG", 96),
	CONFIG_FILE_NOT_FOUND("097_CONFIG_FILE_NOT_FOUND", 97),
	CANNOT_ACCESS_TARGET_MEMORY("098_CANNOT_ACCESS_TARGET_MEMORY", 98),
	DISASSEMBLY_NOT_PERMITTED_BY_MEMORY_MAP("099_DISASSEMBLY_NOT_PERMITTED_BY_MEMORY_MAP", 99),
	DISASSEMBLY_FAILED("100_DISASSEMBLY_FAILED", 100),
	WRITING_TRACE_DUMP_FROM_DATA_TRACE_SOURCE_0_ON_TRACE_CAPTURE_DEVICE_1("101_WRITING_TRACE_DUMP_FROM_DATA_TRACE_SOURCE_0_ON_TRACE_CAPTURE_DEVICE_1", 101),
	FILE_NOT_CREATED_NO_TRACE("102_FILE_NOT_CREATED_NO_TRACE", 102),
	NOT_AVAILABLE_WHILE_CAPTURING_TRACE("103_NOT_AVAILABLE_WHILE_CAPTURING_TRACE", 103),
	NO_ENABLED_TRACE_CAPTURE_DEVICES("104_NO_ENABLED_TRACE_CAPTURE_DEVICES", 104),
	;

	// Looked up with Locale.ROOT, so English text does not change when the default locale does.
	private static final java.util.ResourceBundle RESOURCE_BUNDLE_ENGLISH = java.util.ResourceBundle.getBundle("com/belbelio/debug/trace/commands/messages", Locale.ROOT); //$NON-NLS-1$
	// Not final because refreshLocalized replaces it; the static block below fills it before any
	// lookup can run.
	private static java.util.ResourceBundle RESOURCE_BUNDLE_LOCALISED;
	static
	{
		refreshLocalized();
	}

	// Reloads the localised bundle for the default locale at the time of the call; call it after
	// changing the default locale so later getLocalisedValue calls pick up the new language.
	public static void refreshLocalized()
	{
		RESOURCE_BUNDLE_LOCALISED = java.util.ResourceBundle.getBundle("com/belbelio/debug/trace/commands/messages"); //$NON-NLS-1$
	}

	private final String key;
	private final int code;

	Messages(String key, int code)
	{
		this.key = key;
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String getEnglishValue(Object... args)
	{
		String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
		englishMessage = removeParameterNames(englishMessage);
		// Nested messages are rendered in English too, so an English result never contains
		// localised fragments from its arguments.
		args = removeNesting(args, false);
		// With no arguments the pattern skips MessageFormat, so quotes and placeholders such as
		// {0} come back as written; with arguments, numbers and dates are formatted for
		// Locale.ENGLISH.
		return (args != null && args.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
	}

	@Override
	public String getLocalisedValue(@Nullable Object... args)
	{
		String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
		localMessage = removeParameterNames(localMessage);
		args = removeNesting(args, true);
		// The static MessageFormat.format formats numbers and dates for the default locale,
		// matching the localised text.
		return (args != null && args.length > 0) ? MessageFormat.format(localMessage, args) : localMessage;
	}

	/** Replaces nested message arguments by their text, copying the array before the first change. */
	private static Object[] removeNesting(@Nullable Object[] args, boolean localise)
	{
		if (args != null)
		{
			// isCopy limits this to one copy, so this method never writes into the caller's array,
			// and an array with no nested messages is returned unchanged.
			boolean isCopy = false;
			for (int i = 0; i < args.length; i++)
			{
				Object arg = args[i];
				if (arg instanceof IFormattedMessage || arg instanceof IMessage)
				{
					if (!isCopy)
					{
						isCopy = true;
						args = Arrays.copyOf(args, args.length);
					}
					// IFormattedMessage is tested first, so an argument implementing both
					// interfaces is rendered with its own stored arguments.
					if (arg instanceof IFormattedMessage)
					{
						if (localise)
						{
							args[i] = ((IFormattedMessage) arg).getLocalisedValue();
						}
						else
						{
							args[i] = ((IFormattedMessage) arg).getEnglishValue();
						}
					}
					else
					{
						if (localise)
						{
							// A bare IMessage is rendered with an empty argument array of its own.
							args[i] = ((IMessage) arg).getLocalisedValue(new Object[0]);
						}
						else
						{
							args[i] = ((IMessage) arg).getEnglishValue(new Object[0]);
						}
					}
				}
			}
		}
		// A null args stays null, which both callers treat like an empty array by returning the
		// unformatted pattern.
		return args;
	}

	/** Strips parameter names written as {name:0}, leaving {0}. */
	private static String removeParameterNames(String message)
	{
		// Without any brace there is no parameter name to strip, so the string is returned as is.
		if (message.indexOf('{') < 0)
		{
			return message;
		}
		StringBuilder builder = new StringBuilder();
		// strip runs from a brace to the colon ending its name; quoted is true only for the
		// character right after an apostrophe, so only a brace directly after one, as in '{',
		// skips the name check.
		boolean strip = false;
		boolean quoted = false;
		for (int i = 0; i < message.length(); i++)
		{
			char current = message.charAt(i);
			switch (current)
			{
				case '{':
					builder.append(current);
					if (!quoted)
					{
						// The colon must come before the first closing brace after this one, so
						// {0} and {0,number} stay unchanged while {count:0} is stripped; colon > 0
						// also rejects -1 when no colon follows, and end is -1 when no closing
						// brace follows, so nothing is stripped then.
						int end = message.indexOf('}', i);
						int colon = message.indexOf(':', i);
						if (colon > 0 && colon < end)
						{
							strip = true;
						}
					}
					quoted = false;
					break;
				// Dropping the colon that ends a name and clearing strip turns {count:0} into {0};
				// a colon outside any name is kept.
				case ':':
					if (!strip)
					{
						builder.append(current);
					}
					strip = false;
					quoted = false;
					break;
				// The apostrophe is kept for MessageFormat and toggles quoted, so after a doubled
				// '' quoted is false again.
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
				// Name characters are skipped while strip is set; for example Copied {count:0} of
				// {total:1} becomes Copied {0} of {1}.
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

	public IFormattedMessage format(Object... args)
	{
		// No lookup or formatting happens here; the constant and the arguments go to a new
		// FormattedMessage, which can render the text later.
		return new FormattedMessage(this, args);
	}

	public ILayer getLayer()
	{
		// These messages report no layer, so callers always receive null.
		return null;
	}
}
