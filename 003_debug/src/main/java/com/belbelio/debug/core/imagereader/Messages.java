package com.belbelio.debug.core.imagereader;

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
 * Messages of the image reader layer, looked up by key in the image reader resource bundle.
 */
public enum Messages implements IMessage
{
	/**
	 * Each code repeats the numeric prefix of its key, so keep the two in step when adding an
	 * entry. Codes skip numbers, so a code is not the ordinal.
	 */
	INVALID_HEX_STRING("001_invalidHexString", 1),
	INVALID_HEX_BYTE("002_invalidHexByte", 2),
	NO_DATA("003_noData", 3),
	DUPE_ADDRESS("004_dupeAddress", 4),
	UNABLE_TO_FIND_RECORD("005_unableToFindRecord", 5),
	PARSE_ERROR("006_parseError", 6),
	INVALID_REC_START("007_invalidRecStart", 7),
	REC_TO_SHORT("008_recToShort", 8),
	INVALID_REC_TYPE("009_invalidRecType", 9),
	WRONG_LENGTH_REC("010_wrongLengthRec", 10),
	INVALID_CHECKSUM("011_invalidChecksum", 11),
	INVALID_ADDRESS("012_invalidAddress", 12),
	UNABLE_FIND_EOF("013_unableFindEOF", 13),
	INTEL_DISPLAY_NAME("014_intelDisplayName", 14),
	MOTOROLA_DISPLAY_NAME("015_motorolaDisplayName", 15),
	WRONG_START("016_wrongStart", 16),
	WRONG_REC_TYPE("018_wrongRecType", 18),
	DISPLAY_NAME_ELF("021_displayNameElf", 21),
	UNABLE_TO_FIND_FILE("022_unableToFindFile", 22),
	INDEXING("023_indexing", 23),
	VERILOG_DISPLAY_NAME("024_verilogDisplayName", 24),
	REC_WRONG_SIZE("025_recWrongSize", 25),
	DISPLAY_NAME_BINARY_IMAGE("027_displayNameBinaryImage", 27),
	INDEXING_ERROR("028_indexingError", 28),
	NOT_ELFFILE("029_notELFFile", 29),
	INVALID_ADDRESS_SIZE("030_invalidAddressSize", 30),
	DWARF_PARSING_ERROR("031_dwarfParsingError", 31),
	DWARF_INVALID_FRAME_VERSION("032_dwarfInvalidFrameVersion", 32),
	DWARF_INVALID_LINE_TABLE_VERSION("033_dwarfInvalidLineTableVersion", 33),
	DWARF_INVALID_INFO_VERSION("034_dwarfInvalidInfoVersion", 34),
	DWARF_INVALID_MACRO_CODE("035_dwarfInvalidMacroCode", 35),
	DWARF_INVALID_FORM("036_dwarfInvalidForm", 36),
	DWARF_UNABLE_EVAL_EXPR("037_dwarfUnableEvalExpr", 37),
	DWARF_EVAL_EXPR_OP_DEREF_INVALID_SIZE("038_dwarfEvalExprOpDerefInvalidSize", 38),
	DWARF_INVALID_EXPR_OP("040_dwarfInvalidExprOp", 40),
	DWARF_INVALID_CALL_OP("041_dwarfInvalidCallOp", 41),
	DWARF_INVALID_CALL_FRAME_INFORMATION("042_dwarfInvalidCallFrameInformation", 42),
	DWARF_UNDEFINED_REGISTER_VALUE("043_dwarfUndefinedRegisterValue", 43),
	UNKNOWN_BYTE_ORDER("046_unknownByteOrder", 46),
	DWARF_CANT_FIND_REGISTER("047_dwarfCantFindRegister", 47),
	DWARF_OVERLAPPING_FRAME("050_dwarfOverlappingFrame", 50),
	ONLY_EXEC_AND_SHARED_OBJS_SUPPORTED("051_onlyExecAndSharedObjsSupported", 51),
	IMAGE_HAS_DIFFERENT_BYTE_ORDER_TO_TARGET("052_imageHasDifferentByteOrderToTarget", 52),
	NO_LINE_DEBUG_INFO("053_noLineDebugInfo", 53),
	DWARF_DEMAND_LOADING_ERROR("054_dwarfDemandLoadingError", 54),
	FAILED_READING_FROM_FILE("055_failedReadingFromFile", 55),
	FILE_MODIFIED("056_fileModified", 56),
	MEMORY_READ_FAILED("058_memoryReadFailed", 58),
	MEMORY_WRITE_FAILED("059_memoryWriteFailed", 59),
	OPEN_FAILED("060_openFailed", 60),
	NOT_READABLE("061_notReadable", 61),
	NOT_AFILE("062_notAFile", 62),
	NOT_ARM_ELF_FILE("063_notArmElfFile", 63),
	DWARF_ABBR_NOT_FOUND("064_dwarfAbbrNotFound", 64),
	IS_AN_ARCHIVE("065_isAnArchive", 65),
	UNABLE_TO_CHECK_ENDIANNESS("066_unableToCheckEndianness", 66),
	UNABLE_TO_MAP_REGISTER_ID("067_unableToMapRegisterID", 67),
	SECTION_NOT_FOUND("068_sectionNotFound", 68),
	SECTION_NOT_PRESENT_ON_TARGET("069_sectionNotPresentOnTarget", 69),
	FILENAME_IS_DIRECTORY("070_filenameIsDirectory", 70),
	MEMORY_FILL_FAILED("071_memoryFillFailed", 71),
	IMAGE_DIFFERENT_SIZE_TO_OFFSET("072_imageDifferentSizeToOffset", 72),
	NO_ENTRY_POINT_FOUND("073_noEntryPointFound", 73),
	NOT_ELF_FILE("074_notElfFile", 74),
	NO_SECTION_INFORMATION_PROVIDED("075_noSectionInformationProvided", 75),
	SECTION_INFORMATION_NOT_SUPPORTED("076_sectionInformationNotSupported", 76),
	NO_STACK_FRAME_DEFINED("077_noStackFrameDefined", 77),
	DEBUG_TYPES_UNSUPPORTED("078_debugTypesUnsupported", 78),
	EH_FRAME_UNSUPPORTED_ENCODING("079_ehFrameUnsupportedEncoding", 79),
	UNKNOWN_DEBUG_TYPES_SIGNATURE("080_unknownDebugTypesSignature", 80),
	UNKNOWN_DEBUG_TYPES_VERSION("081_unknownDebugTypesVersion", 81);


	/**
	 * Reload the localised resource bundle.
	 */
	public static void refreshLocalized()
	{
		// Uses the current default locale, so calling this again after the default changes picks
		// up the new language. English text is not affected.
		RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
	}


	/**
	 * Get the layer in which these messages are defined.
	 */
	public ILayer getLayer()
	{
		return ImageReaderLayer.getInstance();
	}


	/**
	 * Get the message code.
	 *
	 * @return message code
	 */
	public int getCode()
	{
		return code;
	}


	/**
	 * The error code.
	 */
	private final int code;


	/**
	 * Full path of the resource bundle.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "com/belbelio/debug/core/imagereader/messages";


	/**
	 * Locale.ROOT selects the base bundle, so English text does not follow the default locale.
	 */
	private final static ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, Locale.ROOT);


	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;


	/**
	 * Static initialisers run in textual order, so the English bundle above is already loaded
	 * here. The layer instance is fetched only for its side effect, before the localised bundle is
	 * loaded.
	 */
	static
	{
		ImageReaderLayer.getInstance();
		refreshLocalized();
	}


	/**
	 * The message resource key.
	 */
	private final String key;


	/**
	 * Constructor specifying the message key and the message code.
	 *
	 * @param key the associated resource bundle key
	 * @param code the code id of message
	 */
	Messages(String key, int code)
	{
		this.key = key;
		this.code = code;
	}


	/**
	 * Returns the English format string associated with this message and with the specified arguments
	 * inserted.
	 *
	 * @param arg the optional message arguments
	 * @return the English message
	 */
	@Override
	public String getEnglishValue(Object...arg)
	{
		// getString throws MissingResourceException if the key is absent from the bundle.
		String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
		englishMessage = removeParameterNames(englishMessage);
		// Nested messages are rendered in English too, so the whole text stays in one language.
		arg = removeNesting(arg, false);
		// Without arguments the text skips MessageFormat, so quote escapes such as '' come back
		// unchanged.
		if (arg != null && arg.length > 0)
		{
			return new MessageFormat(englishMessage, Locale.ENGLISH).format(arg);
		}
		else
			return englishMessage;
	}



	/**
	 * Returns the localised message string associated with this message's identifier and the specified
	 * arguments inserted.
	 *
	 * @param arg the optional message arguments; may be null
	 * @return the localized message text
	 */
	@Override
	public String getLocalisedValue(@Nullable Object...arg)
	{


		// Set by the static initialiser and replaced by refreshLocalized.
		String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
		localMessage = removeParameterNames(localMessage);


		// Nested messages take their localised text to match the outer message.
		arg = removeNesting(arg, true);


		if (arg != null && arg.length > 0)
		{
			return MessageFormat.format(localMessage, arg);
		}
		else
			return localMessage;
	}



	/**
	 * Replace nested messages in the parameters by their text.
	 * @param arg the message arguments; may be null
	 * @param localise whether nested messages are resolved to their localised text
	 */
	private static Object[] removeNesting(@Nullable Object []arg, boolean localise)
	{
		// The result aliases the caller's array until a nested message is found. The copy is made
		// once, at the first one, so the caller's array is never modified. Null input returns
		// null.
		Object [] result = arg;

		if (arg != null)
		{
			boolean isCopy = false;

			for (int i = 0; i < arg.length; i++)
			{
				Object current = arg[i];

				if (current instanceof IFormattedMessage || current instanceof IMessage)
				{
					if (isCopy == false)
					{
						isCopy = true;
						result = Arrays.copyOf(arg, arg.length);
					}

					// The IFormattedMessage test comes first, so an object implementing both
					// interfaces is rendered with its own arguments.
					if (current instanceof IFormattedMessage)
					{
						if (localise)
							result[i] = ((IFormattedMessage) current).getLocalisedValue();
						else
							result[i] = ((IFormattedMessage) current).getEnglishValue();
					}
					else if (localise)
						result[i] = ((IMessage) current).getLocalisedValue();
					else
						result[i] = ((IMessage) current).getEnglishValue();
				}
			}
		}
		return result;
	}


	/**
	 * Remove parameter names, e.g. turn {1:octstring} into {1}
	 */
	private static String removeParameterNames(String message)
	{
		// Turn {1:octstring} into {1

		if (message.indexOf('{') < 0)
			return message;

		// Inside a brace whose ':' comes before its '}', the characters after '{' are dropped up
		// to and including the colon. For example "{count:0}" becomes "{0}".
		StringBuilder builder = new StringBuilder();

		boolean strip = false;
		boolean quoted = false;

		for (int i = 0; i < message.length(); i++)
		{
			char current = message.charAt(i);

			switch(current)
			{
			case ':':
				if (strip == false)
					builder.append(current);

				// Stripping ends at the first colon, so any later colons in the same brace are
				// kept.
				strip = false;
				quoted = false;
				break;

			// A single quote makes the next '{' literal, as in MessageFormat. A second quote
			// cancels it, so "''{" is still processed.
			case '\'':
				builder.append(current);

				if (quoted)
					quoted = false;
				else
					quoted = true;
				break;

			case '{':
				builder.append(current);

				if (quoted == false)
				{
					// Both searches start at this '{', so a colon found here is always past index
					// 0. With no closing '}', end is -1 and nothing is stripped.
					int end = message.indexOf('}', i);
					int colon = message.indexOf(':', i);

					if (colon > 0 && colon < end)
					{
						strip = true;
					}
				}

				quoted = false;
				break;

			default:
				if (strip == false)
					builder.append(current);

				quoted = false;
				break;
			}
		}

		return builder.toString();
	}


	/**
	 * Returns a new wrapper on every call. No text is looked up here.
	 */
	@Override
	public IFormattedMessage format(Object...arg)
	{
		return new FormattedMessage(this, arg);
	}
}
