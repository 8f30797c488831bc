/*
 * Defines the trace decoder's messages as enum constants, each tied to a key in the messages
 * resource bundle and to a numeric code equal to its ordinal plus one. getEnglishValue and
 * getLocalisedValue share one pipeline: look up the pattern in the root-locale or default-locale
 * bundle, turn placeholders such as {name:0} into {0}, replace any argument that is itself a
 * message with its text, then run MessageFormat only when arguments remain. The localised bundle
 * is a static field shared by every constant; it is loaded once when the class initialises and can
 * be reloaded with refreshLocalized after the default locale changes.
 */
package com.belbelio.debug.trace.decode;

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
 * Trace decode messages.<br>
 * <br>
 * Each entry is looked up by its key in the com/belbelio/debug/trace/decode/messages resource bundle, in English and in the current locale.<br>
 */
public enum Messages implements IMessage
{
	/**
	 * The three-digit prefix of each key matches the code the constructor gives the constant (here
	 * 0 + 1 = 1, up to 150 for the last), so inserting or reordering constants shifts the codes of
	 * all later entries while their keys stay the same.
	 */
	DISCONTINUITY("001_DISCONTINUITY"),
	UNSUPPORTED_TRACE_VERSION("002_UNSUPPORTED_TRACE_VERSION"),
	CONTEXT_ID("003_CONTEXT_ID"),
	VMID("004_VMID"),
	UNKNOWN_INSTRUCTION_ADDRESS("005_UNKNOWN_INSTRUCTION_ADDRESS"),
	N_ATOM_ON_NON_CONDITIONAL_INSTRUCTION("006_N_ATOM_ON_NON_CONDITIONAL_INSTRUCTION"),
	EXC_RETURN_TO_HANDLER_MAIN_STACK_MESSAGE("007_EXC_RETURN_TO_HANDLER_MAIN_STACK_MESSAGE"),
	EXC_RETURN_TO_THREAD_MAIN_STACK_MESSAGE("008_EXC_RETURN_TO_THREAD_MAIN_STACK_MESSAGE"),
	EXC_RETURN_TO_THREAD_PROCESS_STACK_MESSAGE("009_EXC_RETURN_TO_THREAD_PROCESS_STACK_MESSAGE"),
	PC_MODIFIED("010_PC_MODIFIED"),
	EXCEPTION("011_EXCEPTION"),
	CORRUPTION("012_CORRUPTION"),
	SEMIHOST("013_SEMIHOST"),
	NON_BRANCH_INSTRUCTIONS("014_NON_BRANCH_INSTRUCTIONS"),
	RETURN_FROM_EXCEPTION("015_RETURN_FROM_EXCEPTION"),
	EXCEPTION_ENTRY("016_EXCEPTION_ENTRY"),
	TRACING_ENABLED("017_TRACING_ENABLED"),
	FIFO_OVERRUN("018_FIFO_OVERRUN"),
	EXIT_FROM_DEBUG("019_EXIT_FROM_DEBUG"),
	DATA_SUPPRESSED("020_DATA_SUPPRESSED"),
	DATA_STORE_FAILED("021_DATA_STORE_FAILED"),
	RESERVED_INSTRUCTION_SET_ENCODING("022_RESERVED_INSTRUCTION_SET_ENCODING"),
	JAZELLE_TRACE_NOT_SUPPORTED("023_JAZELLE_TRACE_NOT_SUPPORTED"),
	UNEXPECTED_I_SYNC_INFO_BIT_0("024_UNEXPECTED_I_SYNC_INFO_BIT_0"),
	UNEXPECTED_PROCESSOR_STATE("025_UNEXPECTED_PROCESSOR_STATE"),
	RESERVED_ENCODING_IN_EXCEPTION_INFO_FIELD("026_RESERVED_ENCODING_IN_EXCEPTION_INFO_FIELD"),
	JAZELLE_TRACE_NOT_SUPPORTED_BY_DECODER("027_JAZELLE_TRACE_NOT_SUPPORTED_BY_DECODER"),
	RESERVED_EEE_FIELD_IN_BRANCH_PACKET("028_RESERVED_EEE_FIELD_IN_BRANCH_PACKET"),
	ETM_V3_UNKNOWN_PACKET_ENCOUNTERED("029_ETM_V3_UNKNOWN_PACKET_ENCOUNTERED"),
	ETM_V3_RESERVED_PACKET_ENCOUNTERED("030_ETM_V3_RESERVED_PACKET_ENCOUNTERED"),
	CORRUPTION_1("031_CORRUPTION_1"),
	FAIL_ON_NON_CONDITIONAL("032_FAIL_ON_NON_CONDITIONAL"),
	RETURN_FROM_EXCEPTION_1("033_RETURN_FROM_EXCEPTION_1"),
	TRACING_DISABLED("034_TRACING_DISABLED"),
	TRACING_ENABLED_1("035_TRACING_ENABLED_1"),
	OVERFLOW("036_OVERFLOW"),
	EXCEPTION_1("037_EXCEPTION_1"),
	ENCODING_TYPE("038_ENCODING_TYPE"),
	CANCEL_COUNT_D("039_CANCEL_COUNT_D"),
	RESERVED_PACKET("040_RESERVED_PACKET"),
	EMPTY_RETURN_ADDRESS_STACK("041_EMPTY_RETURN_ADDRESS_STACK"),
	UNINITIALIZED_ADDRESS_REGISTER("042_UNINITIALIZED_ADDRESS_REGISTER"),
	EXPECTING_ADDRESS_FIELD_IN_EXCEPTION_PACKET("043_EXPECTING_ADDRESS_FIELD_IN_EXCEPTION_PACKET"),
	RESERVED_EXCEPTION_ENCODING("044_RESERVED_EXCEPTION_ENCODING"),
	RESERVED_ADDRESS_HEADER("045_RESERVED_ADDRESS_HEADER"),
	MALFORMED_A_SYNC_PACKET("046_MALFORMED_A_SYNC_PACKET"),
	RESERVED_INSTRUCTION_SET_ENCODING_1("047_RESERVED_INSTRUCTION_SET_ENCODING_1"),
	I_SYNC_PACKET("048_I_SYNC_PACKET"),
	BRANCH_PACKET("049_BRANCH_PACKET"),
	TIMESTAMP_PACKET("050_TIMESTAMP_PACKET"),
	ATOM_PACKET("051_ATOM_PACKET"),
	TRACING_ENABLED_2("052_TRACING_ENABLED_2"),
	FIFO_OVERRUN_1("053_FIFO_OVERRUN_1"),
	THUMBEE_CHECK_FAILED("054_THUMBEE_CHECK_FAILED"),
	EXIT_FROM_DEBUG_1("055_EXIT_FROM_DEBUG_1"),
	RETURN_FROM_EXCEPTION_2("056_RETURN_FROM_EXCEPTION_2"),
	CORRUPTION_2("057_CORRUPTION_2"),
	FAIL_ON_NON_CONDITIONAL_1("058_FAIL_ON_NON_CONDITIONAL_1"),
	TRACE_OUT_OF_SYNC("059_TRACE_OUT_OF_SYNC"),
	UNKNOWN_EXCEPTION_TYPE("060_UNKNOWN_EXCEPTION_TYPE"),
	RESERVED_EXCEPTION_INFO_FIELD("061_RESERVED_EXCEPTION_INFO_FIELD"),
	UNEXPECTED_CONTINUATION_BIT("062_UNEXPECTED_CONTINUATION_BIT"),
	UNEXPECTED_PROCESSOR_STATE_1("063_UNEXPECTED_PROCESSOR_STATE_1"),
	RESERVED_PACKET_1("064_RESERVED_PACKET_1"),
	RETURN_STACK_IS_EMPTY("065_RETURN_STACK_IS_EMPTY"),
	CORRUPTION_3("066_CORRUPTION_3"),
	RETURN_FROM_EXCEPTION_3("067_RETURN_FROM_EXCEPTION_3"),
	TRACING_DISABLED_1("068_TRACING_DISABLED_1"),
	OVERFLOW_1("069_OVERFLOW_1"),
	EXCEPTION_2("070_EXCEPTION_2"),
	ENCODING_TYPE_1("071_ENCODING_TYPE_1"),
	RECORD_TYPE_TITLE("072_RECORD_TYPE_TITLE"),
	PROCESSOR_EXCEPTION("073_PROCESSOR_EXCEPTION"),
	TRACE_RECORD_EXCEPTION("074_TRACE_RECORD_EXCEPTION"),
	CANCELED("075_CANCELED"),
	RECORD_TYPE_TITLE_1("076_RECORD_TYPE_TITLE_1"),
	INSTRUCTIONS_TITLE("077_INSTRUCTIONS_TITLE"),
	CANCELLED_INSTRUCTIONS_TITLE("078_CANCELLED_INSTRUCTIONS_TITLE"),
	UNKNOWN_INSTRUCTIONS_TITLE("079_UNKNOWN_INSTRUCTIONS_TITLE"),
	FUNCTIONS_TITLE("080_FUNCTIONS_TITLE"),
	DATA_TRACE_TITLE("081_DATA_TRACE_TITLE"),
	DATA_TRACE_ADDRESS_TITLE("082_DATA_TRACE_ADDRESS_TITLE"),
	DATA_TRACE_ADDRESS_PARTIAL_TITLE("083_DATA_TRACE_ADDRESS_PARTIAL_TITLE"),
	DATA_TRACE_VALUE_TITLE("084_DATA_TRACE_VALUE_TITLE"),
	DATA_TRACE_EMPTY_TITLE("085_DATA_TRACE_EMPTY_TITLE"),
	ERRORS_TITLE("086_ERRORS_TITLE"),
	WARNINGS_TITLE("087_WARNINGS_TITLE"),
	INFO_TITLE("088_INFO_TITLE"),
	INFO_DEBUG_STOP_TITLE("089_INFO_DEBUG_STOP_TITLE"),
	TIMESTAMPS_TITLE("090_TIMESTAMPS_TITLE"),
	CYCLE_COUNTS_TITLE("091_CYCLE_COUNTS_TITLE"),
	CONTEXT_IDS_TITLE("092_CONTEXT_IDS_TITLE"),
	VMIDS_TITLE("093_VMIDS_TITLE"),
	EXCEPTIONS_TITLE("094_EXCEPTIONS_TITLE"),
	TRIGGER_PACKETS_TITLE("095_TRIGGER_PACKETS_TITLE"),
	UNKNOWN_TITLE("096_UNKNOWN_TITLE"),
	RECORD_TYPE_TITLE_2("097_RECORD_TYPE_TITLE_2"),
	RECORD_TYPE_TITLE_3("098_RECORD_TYPE_TITLE_3"),
	NOT_TAKEN("099_NOT_TAKEN"),
	CANCELED_1("100_CANCELED_1"),
	EXCEPTION_3("101_EXCEPTION_3"),
	INLINED("102_INLINED"),
	INTERNAL_BRANCH_FORWARD_TITLE("103_INTERNAL_BRANCH_FORWARD_TITLE"),
	INTERNAL_BRANCH_BACKWARD_TITLE("104_INTERNAL_BRANCH_BACKWARD_TITLE"),
	BRANCH_TO_FUNCTION_TITLE("105_BRANCH_TO_FUNCTION_TITLE"),
	MISPREDICTED("106_MISPREDICTED"),
	RECORD_TYPE_TITLE_4("107_RECORD_TYPE_TITLE_4"),
	RECORD_TYPE_TITLE2("108_RECORD_TYPE_TITLE2"),
	READ_CHUNK_SIZE_MUST_BE_A_POWER_OF_2("109_READ_CHUNK_SIZE_MUST_BE_A_POWER_OF_2"),
	READING_FROM_TRACE_CAPTURE_DEVICE("110_READING_FROM_TRACE_CAPTURE_DEVICE"),
	CAPTURE_DEVICE_SIZE("111_CAPTURE_DEVICE_SIZE"),
	NEARBY_BYTES_IN_STREAM_STARTING_FROM_POSITION_D("112_NEARBY_BYTES_IN_STREAM_STARTING_FROM_POSITION_D"),
	APPROXIMATE_BUFFER_POSITION("113_APPROXIMATE_BUFFER_POSITION"),
	POSITION_IN_STREAM("114_POSITION_IN_STREAM"),
	TRACE_STREAM_ID("115_TRACE_STREAM_ID"),
	BUFFER_POSITION_OF_START_OF_TRACE_DECODE("116_BUFFER_POSITION_OF_START_OF_TRACE_DECODE"),
	TRACE_CAPTURE_STARTED_DURING_READ("117_TRACE_CAPTURE_STARTED_DURING_READ"),
	TRACE_BUFFER_UNEXPECTEDLY_MODIFIED("118_TRACE_BUFFER_UNEXPECTEDLY_MODIFIED"),
	TRACE_DECODE_CANCELLED("119_TRACE_DECODE_CANCELLED"),
	RECORD_TYPE_TITLE_5("120_RECORD_TYPE_TITLE_5"),
	RECORD_TYPE_TITLE_6("121_RECORD_TYPE_TITLE_6"),
	RECORD_TYPE_TITLE_7("122_RECORD_TYPE_TITLE_7"),
	CYCLE_COUNT("123_CYCLE_COUNT"),
	RECORD_TYPE_TITLE_8("124_RECORD_TYPE_TITLE_8"),
	DATA_SYNC_MARKER("125_DATA_SYNC_MARKER"),
	DATA_ADDRESS("126_DATA_ADDRESS"),
	DATA_ADDRESS_PARTIAL("127_DATA_ADDRESS_PARTIAL"),
	DATA_VALUE("128_DATA_VALUE"),
	NOT_TRACED("129_NOT_TRACED"),
	NO_ADDRESS("130_NO_ADDRESS"),
	RECORD_TYPE_TITLE_9("131_RECORD_TYPE_TITLE_9"),
	P0KEY_TEXT("132_P0KEY_TEXT"),
	CANCELED_2("133_CANCELED_2"),
	RECORD_TYPE_TITLE_10("134_RECORD_TYPE_TITLE_10"),
	TIMESTAMP("135_TIMESTAMP"),
	RECORD_TYPE_TITLE_11("136_RECORD_TYPE_TITLE_11"),
	RECORD_TYPE_TITLE_12("137_RECORD_TYPE_TITLE_12"),
	TIMESTAMP_1("138_TIMESTAMP_1"),
	TRIGGER("139_TRIGGER"),
	TRIGGER_TOOLTIP("140_TRIGGER_TOOLTIP"),
	RECORD_TYPE_TITLE_13("141_RECORD_TYPE_TITLE_13"),
	RECORD_TYPE_TITLE_14("142_RECORD_TYPE_TITLE_14"),
	RECORD_TYPE_TITLE_15("143_RECORD_TYPE_TITLE_15"),
	FAILED_TO_CREATE_ADDRESS("144_FAILED_TO_CREATE_ADDRESS"),
	UNABLE_TO_DECODE("145_UNABLE_TO_DECODE"),
	TRACE_INFO_NOT_FOUND("146_TRACE_INFO_NOT_FOUND"),
	FMTV1_1_SYNC_PACKET_CORRRUPTED("147_FMTv1_1_SYNC_PACKET_CORRRUPTED"),
	FMTV1_1_UNKNOWN_PACKET_HEADER("148_FMTv1_1_UNKNOWN_PACKET_HEADER"),
	FMTV1_1_NO_CONTEXT_FOR_CONTINUATION_PACKET("149_FMTv1_1_NO_CONTEXT_FOR_CONTINUATION_PACKET"),
	FMTV1_1_NO_EXCEPTION_LEVEL_KNOWN_FOR_MODE("150_FMTv1_1_NO_EXCEPTION_LEVEL_KNOWN_FOR_MODE")
	;

	/** The English (root locale) bundle */
	private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/trace/decode/messages", Locale.ROOT);
	/** The translated value (loaded using the locale) */
	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED = null;

	/** The key to look up this entry in the .properties bundle */
	private final String key;
	/** The numeric code of this message */
	private final int code;

	/**
	 * This block runs after the static field initialisers above it, so it overwrites the null
	 * given to the localised bundle; placed above that declaration, its result would be reset to
	 * null.
	 */
	static
	{
		refreshLocalized();
	}

	/**
	 * Reloads the localised bundle using the current default locale
	 */
	public static void refreshLocalized()
	{
		// Getting a bundle without a locale uses the JVM default locale at the time of the call,
		// so text from getLocalisedValue follows the locale in force when this last ran.
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/trace/decode/messages");
	}

	private Messages(String key)
	{
		this.key=key;
		// Codes are 1-based and come from declaration order, not from the key text.
		this.code=(ordinal()+1);
	}

	public int getCode()
	{
		return code;
	}

	@Override
	public String getEnglishValue(Object... args)
	{
		// ResourceBundle.getString throws MissingResourceException when the key is absent from the
		// properties file.
		String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
		englishMessage = removeParameterNames(englishMessage);
		// Passing false makes nested message arguments render in English too, so the whole string
		// is in one language.
		args = removeNesting(args,false);
		// With no arguments the pattern is returned without going through MessageFormat, so quote
		// escapes stay as written; for example a doubled '' is not reduced to a single quote,
		// though it would be if any argument were given.
		if ((args != null) && (args.length > 0))
		{
			// Locale.ENGLISH fixes number and date formatting of arguments, so the English text
			// does not vary with the default locale.
			return new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
		}
		return englishMessage;
	}

	@Override
	public String getLocalisedValue(@Nullable Object... args)
	{
		String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
		localMessage = removeParameterNames(localMessage);
		// Passing true makes nested messages render in the current locale, matching the outer
		// text.
		args = removeNesting(args,true);
		if ((args != null) && (args.length > 0))
		{
			// The static MessageFormat.format formats arguments with the default locale.
			return MessageFormat.format(localMessage,args);
		}
		return localMessage;
	}

	/**
	 * Replaces any message arguments with their own English or localised text
	 *
	 * @param args
	 * @param localise <code>true</code> if we want the localised version
	 */
	private static Object[] removeNesting(@Nullable Object[] args, boolean localise)
	{
		if (args != null)
		{
			// The array is copied lazily, only once the first message argument is found, so the
			// caller's array is never written to and the original is returned as-is when nothing
			// needs replacing.
			boolean isCopy = false;
			for (int i = 0; i < args.length; i++)
			{
				Object arg = args[i];
				if ((arg instanceof IFormattedMessage) || (arg instanceof IMessage))
				{
					if (!isCopy)
					{
						isCopy = true;
						args = Arrays.copyOf(args, args.length); // don't overwrite original
					}

					// IFormattedMessage is tested first, so an object implementing both interfaces
					// takes this branch; it renders with the arguments it already holds.
					if (arg instanceof IFormattedMessage)
					{
						if (localise)
						{
							args[i] = ((IFormattedMessage)arg).getLocalisedValue();
						}
						else
						{
							args[i] = ((IFormattedMessage)arg).getEnglishValue();
						}
					}
					else
					{
						if (localise)
						{
							// A nested IMessage is rendered with no arguments, so its own
							// placeholders are handled through the no-argument path of its value
							// methods.
							args[i] = ((IMessage)arg).getLocalisedValue();
						}
						else
						{
							args[i] = ((IMessage)arg).getEnglishValue();
						}
					}
				}
			}
		}

		// Returns null for null input, the original array when no argument was a message, or the
		// patched copy.
		return args;
	}

	/**
	 * Remove named part of a format placeholder<br>
	 * <br>
	 * {name:0} -> {0}
	 *
	 * @param message
	 * @return
	 */
	private static String removeParameterNames(String message)
	{
		// Fast path: a pattern with no opening brace has no placeholders to rewrite.
		if (message.indexOf('{') < 0)
		{
			return message;
		}

		StringBuilder builder = new StringBuilder();
		boolean strip = false;
		boolean quoted = false;
		for (int i = 0; i < message.length(); i++)
		{
			char current = message.charAt(i);
			switch (current)
			{
				// Opening curly bracket; could turn on strip
				case '{' :
					builder.append(current);
					if (!quoted)
					{
						// Both searches start at this brace; indexOf returns -1 when nothing is
						// found, so a brace with no closing brace never turns stripping on because
						// colon < -1 is false.
						final int end = message.indexOf('}', i);
						final int colon = message.indexOf(':', i);
						// Any colon found lies after the brace at i, so colon > 0 amounts to "a
						// colon exists"; the next test limits it to this placeholder, so "{0} at
						// a:b" is left alone.
						if (colon > 0)
						{
							// Only true if it inside this curly bracket
							if (colon < end)
							{
								// Trace of "{name:0}": the brace is written, end = 7 and colon = 5
								// so stripping starts; n, a, m, e are dropped, the colon is
								// dropped and ends stripping, then 0 and } are written, giving
								// "{0}".
								strip = true;
							}
						}
					}
					// A quote only protects the single character right after it; each non-quote
					// character clears the flag.
					quoted = false;
					break;

				// Toggle quoted flag
				case '\'' :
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

				// Turn off stripping if we were in it - don't write the colon
				case ':' :
					if (!strip)
					{
						builder.append(current);
					}
					// The first colon ends stripping, so in "{a:b:c}" the name a and the first
					// colon are dropped and the second colon is kept, giving "{b:c}".
					strip = false;
					quoted = false;
					break;

				// Default behaviour - reset quoted after this special case
				default :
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
		// Formatting is deferred: the returned object holds this message and the arguments, and
		// produces text only when its value methods are called.
		return new FormattedMessage(this, args);
	}

	/**
	 * No layer is attached to any of these messages.
	 */
	public ILayer getLayer()
	{
		return null;
	}
}
