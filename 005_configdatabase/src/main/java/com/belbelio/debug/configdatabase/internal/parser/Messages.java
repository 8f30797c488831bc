/*
 * Maps each parser-layer message constant to a key in a messages resource bundle and renders it as
 * text, either from the root bundle or from the bundle for the default locale. Both
 * getEnglishValue and getLocalisedValue follow the same steps: look up the pattern, strip {name:N}
 * parameter labels with removeParameterNames, and turn nested message arguments into strings with
 * removeNesting. Only then is MessageFormat applied. The localised bundle is a shared mutable
 * static, set during class initialisation and replaced by refreshLocalized. format defers
 * rendering by wrapping the constant and its arguments in a FormattedMessage.
 */
package com.belbelio.debug.configdatabase.internal.parser;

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
 * Resources for the Parser layer of the Platform Database.
 * 
 */
public enum Messages implements IMessage
{
	/**
	 * Each constant pairs the key looked up in both bundles with the numeric code returned by
	 * getCode; the key must exist in the bundle or getString throws MissingResourceException at
	 * render time.
	 */
	WARN_UNKNOWN_ELEMENT("001_warnUnknownElement", 1), //$NON-NLS-1$
	WARN_UNKNOWN_ATTRIBUTE("002_warnUnknownAttribute", 2), //$NON-NLS-1$
	FAILED_PARSE_XML_TO_END("003_failedParseXmlToEnd", 3), //$NON-NLS-1$
	FAILED_TO_COMPUTE_CHECKSUM("004_failedToComputeChecksum", 4), //$NON-NLS-1$
	ENUM_MAP_FORMAT_ERROR("005_enumMapFormatError", 5), //$NON-NLS-1$
	MISSING_ATTRIBUTE("006_missingAttribute", 6), //$NON-NLS-1$
	CORRUPTED_DATABASE_FILE("007_corruptedDatabaseFile", 7), //$NON-NLS-1$
	UNRECOGNISED_SYSTEM_ID("008_unrecognisedSystemID", 8), //$NON-NLS-1$
	MISSING_HREF_ATTRIBUTE("009_missingHrefAttribute", 9), //$NON-NLS-1$
	UNSUPPORTED_XPOINTER_STATEMENT("010_unsupportedXPointerStatement", 10), //$NON-NLS-1$
	UNSUPPORTED_PARSE_ATTRIBUTE_VALUE("011_unsupportedParseAttributeValue", 11), //$NON-NLS-1$
	XINCLUDE_LOCATION_MESSAGE("012_xincludeLocationMessage", 12), //$NON-NLS-1$
	XINCLUDE_MALFORMED_URL("013_xincludeMalformedURL", 13), //$NON-NLS-1$
	XINCLUDE_PARSER_NOT_FOUND("014_xincludeParserNotFound", 14), //$NON-NLS-1$
	XINCLUDE_DOCUMENT_NOT_FOUND("015_xincludeDocumentNotFound", 15), //$NON-NLS-1$
	XINCLUDE_FLUSH_FAILED("016_xincludeFlushFailed", 16), //$NON-NLS-1$
	XINCLUDE_WRITE_FAILED("017_xincludeWriteFailed", 17), //$NON-NLS-1$
	FAILED_TO_DELETE_COMPILED_PLATFORM("018_failedToDeleteCompiledPlatform", 18), //$NON-NLS-1$
	XINCLUDE_NAMESPACE_MISMATCH("019_xincludeNamespaceMismatch", 19), //$NON-NLS-1$
	MISSING_PARENT_ELEMENT("020_missingParentElement", 20), //$NON-NLS-1$
	MISSING_ELEMENT("021_missingElement", 21), //$NON-NLS-1$
	BAD_TRUST_ZONE_WORLD("022_badTrustZoneWorld", 22), //$NON-NLS-1$
	BAD_MEMORY_TYPE("023_badMemoryType", 23), //$NON-NLS-1$
	INVALID_ADDRESS("024_invalidAddress", 24), //$NON-NLS-1$
	FAILED_TO_CREATE_FOLDER_STRUCTURE("025_failedToCreateFolderStructure", 25), //$NON-NLS-1$
	SAX_PARSE_LOG_STRING("026_saxParseLogString", 26), //$NON-NLS-1$
	BAD_URI("027_badURI", 27), //$NON-NLS-1$
	NULL_URI("028_nullURI", 28), //$NON-NLS-1$
	PARAMETER_EXPECTS_SINGLE_PAIR("029_parameterExpectsSinglePair", 29), //$NON-NLS-1$
	SCHEMA_VERSION("030_schemaVersion", 30), //$NON-NLS-1$
	SCHEMA_VERSION_FOUND("031_schemaVersionFound", 31), //$NON-NLS-1$
	SCHEMA_VERSION_NOT_FOUND("032_schemaVersionNotFound", 32), //$NON-NLS-1$
	NO_PARSER_FOUND_THAT_MATCHES_DATA("033_noParserFoundThatMatchesData", 33), //$NON-NLS-1$
	MISSING_CORE_DEFINITION("034_missingCoreDefinition", 34), //$NON-NLS-1$
	FAILED_CORE_DEFINITION_PARSE("035_failedCoreDefinitionParse", 35), //$NON-NLS-1$
	PLATFORM_EXTENSIONS_NOT_SUPPORTED("036_platformExtensionsNotSupported", 36), //$NON-NLS-1$
	FAILED_TO_FIND_OR_CREATE_PROJECT_TYPE("037_failedToFindOrCreateProjectType", 37), //$NON-NLS-1$
	NO_SOC_TCF_FILES("038_noSocTcfFiles", 38), //$NON-NLS-1$
	NO_SOC_CORE_NAME("039_noSocCoreName", 39), //$NON-NLS-1$
	NO_SOC_CORE_DEFINITION("040_noSocCoreDefinition", 40), //$NON-NLS-1$
	SOC_CONTAINS_NO_CORES("041_socContainsNoCores", 41), //$NON-NLS-1$
	FILE_CONTAINS_NO_SOC("042_fileContainsNoSoc", 42), //$NON-NLS-1$
	SOC_HAS_NO_NAME("043_socHasNoName", 43), //$NON-NLS-1$
	FAILED_TO_LOAD_DEBUG_ACTIVITY("044_failedToLoadDebugActivity", 44), //$NON-NLS-1$
	TCF_MISSING_SCHEMA("045_tcfMissingSchema", 45), //$NON-NLS-1$
	TCF_SCHEMA_IS_MISSING_XSDEXTENSION("046_tcfSchemaIsMissingXSDExtension", 46), //$NON-NLS-1$
	BASE_ADDRESS_MISSING("047_baseAddressMissing", 47), //$NON-NLS-1$
	SAX_PARSE_ERROR_DETAIL_STRING("048_saxParseErrorDetailString", 48), //$NON-NLS-1$
	UNABLE_PARSE_URL("049_unableParseURL", 49), //$NON-NLS-1$
	UNABLE_PROCESS_RESULT("050_unableProcessResult", 50); //$NON-NLS-1$

	/**
	 * Requesting Locale.ROOT resolves to the base messages bundle, whatever the default locale is,
	 * so getEnglishValue does not follow the user's language.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/configdatabase/internal/parser/messages", Locale.ROOT); //$NON-NLS-1$
	/**
	 * Not final: assigned by the static block through refreshLocalized and reassigned on every
	 * later refreshLocalized call, so readers see whichever bundle was loaded last.
	 */
	private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

	private final int code;
	private final String key;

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
    public String getEnglishValue(Object... arguments)
	{
		// The pattern may contain labelled parameters such as {count:0}, which MessageFormat would
		// reject, so they are reduced to {0} before formatting.
		String english = RESOURCE_BUNDLE_ENGLISH.getString(key);

		english = removeParameterNames(english);

		arguments = removeNesting(arguments, false);

		// With no arguments the pattern is returned without passing through MessageFormat, so
		// quote escapes such as '' stay exactly as written in the bundle.
		if ((arguments != null) && (arguments.length > 0))
		{
			// Formats with Locale.ENGLISH so numbers and dates in the arguments use English
			// conventions, matching the root-bundle text.
			return (new MessageFormat(english, Locale.ENGLISH).format(arguments));
		}
		else
		{
			return (english);
		}
	}

	@Override
    public String getLocalisedValue(@Nullable Object... arguments)
	{
		String localised = RESOURCE_BUNDLE_LOCALISED.getString(key);

		localised = removeParameterNames(localised);

		arguments = removeNesting(arguments, true);

		if ((arguments != null) && (arguments.length > 0))
		{
			// The static MessageFormat.format uses the default locale for number and date
			// formatting.
			return (MessageFormat.format(localised, arguments));
		}
		else
		{
			return (localised);
		}
	}

	/**
	 * Returns the same array when no element is a message, and null unchanged when given null.
	 */
	private static Object[] removeNesting(@Nullable Object[] arguments, boolean localise)
	{
		if (arguments != null)
		{
			boolean isCopy = false;

			for (int i = 0, length = arguments.length; i < length; i++)
			{
				Object o = arguments[i];

				// if instanceof IFormattedMessage/IMessage
				// then full message - we do not know what the parameters are at
				// this point
				if ((o instanceof IFormattedMessage) || (o instanceof IMessage))
				{
					// Copy-on-write: the caller's varargs array is copied once, on the first
					// nested message found, so the caller's own array is never altered.
					if (!isCopy)
					{
						isCopy = true;
						arguments = Arrays.copyOf(arguments, arguments.length);
					}

					// IFormattedMessage is tested first, so an object implementing both interfaces
					// renders its own stored arguments rather than the argument-less IMessage
					// form.
					if (o instanceof IFormattedMessage)
					{
						if (localise)
						{
							arguments[i] = ((IFormattedMessage) o)
									.getLocalisedValue();
						}
						else
						{
							arguments[i] = ((IFormattedMessage) o)
									.getEnglishValue();
						}
					}
					else
					{
						if (localise)
						{
							arguments[i] = ((IMessage) o).getLocalisedValue();
						}
						else
						{
							arguments[i] = ((IMessage) o).getEnglishValue();
						}
					}
				}
			}

			return arguments;
		}
		else
		{
			return arguments;
		}
	}

	// remove the "name:" prefix of parameters written as {name:...}
	// e.g. {name:0} -> {0}
	// taking care of quotes
	private static String removeParameterNames(String original)
	{
		// Fast path: without any '{' there can be no parameter, so the string is returned as is.
		if (original.indexOf('{') < 0)
		{
			return original;
		}

		StringBuilder result = new StringBuilder();
		boolean removeName = false;
		boolean inQuote = false;

		for (int i = 0; i < original.length(); i++)
		{
			char c = original.charAt(i);

			switch (c)
			{
			case '{':
				result.append(c);

				// On an unquoted '{', a name is present only if the next ':' comes before the next
				// '}'; with no '}' at all firstBracket is -1 and nothing is removed.
				if (!inQuote)
				{
					// parameter start detection only if not in quoted
					// character string, reset it to no quote
					int firstBracket = original.indexOf('}', i);
					int firstColon = original.indexOf(':', i);
					// make sure that the colon is inside the bracket
					if ((firstColon > 0) && (firstColon < firstBracket))
					{
						// From here every character is dropped until the next ':', which is
						// dropped too. For example, "{count:0} items" becomes "{0} items".
						removeName = true;
					}

				}

				// inQuote only stays true for the single character right after an odd quote, since
				// every other branch clears it. So "'{a:b}'" keeps its name, because the '{'
				// directly follows a quote.
				inQuote = false;
				break;

			case '\'':
				result.append(c);
				// toggle quotation state
				// for ' ''' '
				if (inQuote)
				{
					inQuote = false;
				}
				else
				{
					inQuote = true;
				}
				break;

			case ':':
				if (!removeName)
				{
					result.append(c);
				}

				removeName = false;

				// reset to no quote
				inQuote = false;

				break;

			default:
				if (!removeName)
				{
					result.append(c);
				}

				inQuote = false;
				break;
			}
		}

		return result.toString();
	}

	/**
	 * The arguments are not rendered here; the returned FormattedMessage can later produce English
	 * or localised text from this constant.
	 */
	@Override
    public IFormattedMessage format(Object... arguments)
	{
		return new FormattedMessage(this, arguments);
	}

	/**
	 * Runs after the enum constants and RESOURCE_BUNDLE_ENGLISH are initialised, so
	 * RESOURCE_BUNDLE_LOCALISED is non-null once the class is ready. The parser layer singleton is
	 * obtained before the bundle is loaded.
	 */
	static
	{
		ConfigDatabaseParserLayer.getInstance();
		refreshLocalized();
	}

    public ILayer getLayer()
	{
		return ConfigDatabaseParserLayer.getInstance();
	}

	/**
	 * Reloads the bundle for the current default locale. Call it after changing Locale's default
	 * so that later getLocalisedValue calls use the new language.
	 */
	public static void refreshLocalized()
	{

		RESOURCE_BUNDLE_LOCALISED =
				ResourceBundle.getBundle("com/belbelio/debug/configdatabase/internal/parser/messages"); //$NON-NLS-1$

	}
}
