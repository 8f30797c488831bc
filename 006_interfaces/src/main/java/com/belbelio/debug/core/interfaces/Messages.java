package com.belbelio.debug.core.interfaces;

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
 * Messages for the Core/Interface layer. 
 * 
 */
public enum Messages implements IMessage
{
    /*@formatter:off*/
    PROPERTY_HASNT_BEEN_SET(                            "001_propertyHasntBeenSet",                 1),
    PROPERTY_CANNOT_BE_SET(                             "002_propertyCannotBeSet",                  2),
    IMAGE_FORMAT_NAME_IHEX(                             "003_imageFormatNameIhex",                  3),
    IMAGE_FORMAT_NAME_SREC(                             "004_imageFormatNameSrec",                  4),
    IMAGE_FORMAT_NAME_VHX(                              "005_imageFormatNameVHX",                   5),
    IMAGE_FORMAT_NAME_BINARY(                           "006_imageFormatNameBinary",                6),
    BAD_HEX_VALUE(                                      "007_badHexValue",                          7),
    BAD_DECIMAL_VALUE(                                  "008_badDecimalValue",                      8),
    BAD_ADDRESS(                                        "009_badAddress",                           9),
    BAD_WORLD_SPECIFIER(                                "010_badWorldSpecifier",                    10),
    UNMATCHED_WORLDS(                                   "011_unmatchedWorlds",                      11),
    INTERFACE_NOT_IMPLEMENTED(                          "012_interfaceNotImplemented",              12),
    ARMV4(                                              "013_ARMv4",                                13),
    ARMV4T(                                             "014_ARMv4T",                               14),
    ARMV5T(                                             "015_ARMv5T",                               15),
    ARMV5TE(                                            "016_ARMv5TE",                              16),
    ARMV5TEJ(                                           "017_ARMv5TEJ",                             17),
    ARMV6(                                              "018_ARMv6",                                18),
    ARMV6K(                                             "019_ARMv6K",                               19),
    ARMV6KZ(                                            "020_ARMv6KZ",                              20),
    ARMV6M(                                             "021_ARMv6M",                               21),
    ARMV6T2(                                            "022_ARMv6T2",                              22),
    ARMV7A(                                             "023_ARMv7A",                               23),
    ARMV7R(                                             "024_ARMv7R",                               24),
    ARMV7M(                                             "025_ARMv7M",                               25),
    OPERATION_CANCELLED_BY_USER(                        "026_operationCancelledByUser",             26),
    CONNECTION_HAS_BEEN_CLOSED(                         "027_connectionHasBeenClosed",              27),
    CANT_SET_PROPERTY_WITH_NULL_VALUE(                  "028_cantSetPropertyWithNullValue",         28),
    UNRECOVERABLE_ERROR(                                "029_unrecoverableError",                   29),
    OUT_OF_MEMORY_ERROR(                                "030_outOfMemoryError",                     30),
    UNEXPECTED_ERROR(                                   "031_unexpectedError",                      31),

    // 32 is unused

    BAD_ADDRESS_PREFIX(                                 "033_badAddressPrefix",                     33),
    INCOMPATIBLE_ADDRESSES(                             "034_incompatibleAddresses",                34),
    IMAGE_FORMAT_NAME_ELF(                              "035_imageFormatNameElf",                   35),
    BAD_BINARY_VALUE(                                   "036_badBinaryValue",                       36),
    BAD_OCTAL_VALUE(                                    "037_badOctalValue",                        37),

    UNSUPPORTED_FILE_FORMAT(                            "038_unsupportedFileFormat",                38),

    START_ADDRESS_AFTER_END_ADDRESS(                    "039_startAddressAfterEndAddress",          39),
    ARMV7AV(                                            "040_ARMv7AV",                              40),
    ARMV8(                                              "041_ARMv8",                                41),
    
    ADDRESS_SPACE_UNKNOWN(                              "042_AddressSpaceUnknown",                  42),
    UNKNOWN_CPU_MODE(                                   "043_unknownCpuMode",                       43),

    
    IMAGE_FORMAT_NAME_ELF64(                            "044_imageFormatNameElf64",                 44),
    
    // Memory space interface
    
    VIRTUAL_ADDRESS_SPACE(                              "045_virtualAddressSpace",                  45),
    PHYSICAL_ADDRESS_SPACE(                             "046_physicalAddressSpace",                 46),
    HYPERVISOR_ADDRESS_SPACE(                           "047_hypervisorAddressSpace",               47),
    NORMAL_ADDRESS_SPACE(                               "048_normalAddressSpace",                   48),
    NORMAL_PHYSICAL_ADDRESS_SPACE(                      "049_normalPhysicalAddressSpace",           49),
    SECURE_ADDRESS_SPACE(                               "050_secureAddressSpace",                   50),
    SECURE_PHYSICAL_ADDRESS_SPACE(                      "051_securePhysicalAddressSpace",           51),
    UNKNOWN_ADDRESS_SPACE(                              "052_unknownAddressSpace",                  52),
    

    
    EXPRESSION_NOT_BOOLEAN(                             "053_expressionNotBoolean",                 53),

    NO_PARAMETER_SPECIFIED(                             "054_noParameterSpecified",                 54),
    CANNOT_INTERPRET_AS_INTEGER(                        "055_cannotInterpretAsInteger",             55),

    SETTING_CANNOT_BE_UNSET(                            "056_settingCannotBeUnset",                 56),
    
    ATTEMPT_TO_ADD_DUPLICATE_SETTING_TO_GROUP(          "057_attemptToAddDuplicateSettingToGroup",  57),
    ATTEMPT_TO_ADD_DUPLICATE_SETTING_GROUP_TO_GROUP(    "058_attemptToAddDuplicateSettingGroupToGroup",58),
    IO_EXCEPTION(                                       "059_ioException",                          59),

    EL1NORMAL_ADDRESS_SPACE(                            "060_El1NormalAddressSpace",                60),
    EL1SECURE_ADDRESS_SPACE(                            "061_El1SecureAddressSpace",                61),
    EL2ADDRESS_SPACE(                                   "062_El2AddressSpace",                      62),
    EL3ADDRESS_SPACE(                                   "063_El3AddressSpace",                      63),
    
    DISABLED(                                           "064_disabled",                             64),
    WAITING_FOR_SYMBOLS(                                "065_waitingForSymbols",                    65),
    WAITING_FOR_STOP(                                   "066_waitingForStop",                       66),
    WAITING_FOR_OS(                                     "067_waitingForOS",                         67),
    ENABLED(                                            "068_enabled",                              68),
    /**
     * Every constant ends with a comma, so a new one can be added just above this semicolon.
     */
    ;
    /*@formatter:on*/

    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/core/interfaces/messages", Locale.ROOT); //$NON-NLS-1$
    /**
     * Not final: refreshLocalized replaces it with the bundle for the default locale current at
     * that call.
     */
    private static ResourceBundle         RESOURCE_BUNDLE_LOCALISED;

    /**
     * Key in the messages bundles; getString throws MissingResourceException if a bundle lacks it.
     * The code repeats the key's numeric prefix.
     */
    private final String             key;
    private final int                code;

    /**
     * Runs after the constants and RESOURCE_BUNDLE_ENGLISH are created; the constructor only
     * stores key and code, so it needs neither bundle.
     */
    static
    {
        // Ensure the interface layer has been created.
        InterfaceLayer.getInstance();

        // Initialise RESOURCE_BUNDLE_LOCALISED with the localised text (used by
        // getLocalisedValue()).
        refreshLocalized();
    }
    
    /**
     * Call after changing the default Locale so getLocalisedValue picks up the new language;
     * getEnglishValue always reads the root bundle.
     */
    public static void refreshLocalized()
    {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/core/interfaces/messages"); //$NON-NLS-1$
    }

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
    public String getEnglishValue(Object ... args)
    {
        // Always the root-locale bundle, whatever the default locale.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);
        englishMessage = removeParameterNames(englishMessage);
        
        // Nested messages are rendered in English too, so the whole text uses one language.
        args = removeNesting(args, false);
        
        // With no arguments MessageFormat is skipped, so quote pairs and braces in the text appear
        // exactly as stored; with arguments, '' becomes '.
        return (args == null || args.length <= 0) ? englishMessage : new MessageFormat(englishMessage, Locale.ENGLISH).format(args);
    }
    
    @Override
    public String getLocalisedValue(@Nullable Object ... args)
    {
        // Reads whichever bundle refreshLocalized last loaded.
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        localMessage = removeParameterNames(localMessage);
        
        // args may be null when the caller passes a null array; removeNesting then returns null
        // and the plain text is used.
        args = removeNesting(args, true);
        
        return (args == null || args.length <= 0) ? localMessage : MessageFormat.format(localMessage, args);
    }
    
    /**
     * Go through the given set of parameters and check for those which are themselves messages. If
     * we find a message, replace it with its string value. This allows us to implement IMessages,
     * while still using the basic MessageFormat formatting.
     * 
     * Note: this method ONLY handles the parameter substitution aspect of messages. If the component
     * message requires translation then this must have been done when creating the component
     * (IFormattedMessage) wrapped message.
     * 
     * @param args The set of arguments for MessageFormat format() call.
     * @param localise Whether to use localised string(s).
     * 
     * @return the input array of parameters, possibly copied to expand nested messages.
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise)
    {
        // Returns the caller's array itself when it holds no messages; otherwise a copy, so the
        // caller's varargs array is never altered.
        if (args != null)
        {
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++)
            {
                Object arg = args[i];
                
                // If we find a message in the args list then expand into a string.
                if (arg instanceof IFormattedMessage || arg instanceof IMessage)
                {
                    // Make a copy of the array, if it hasn't already been done.
                    if (isCopy == false)
                    {
                        isCopy = true;
                        // Copied once, on the first message found; later replacements write into
                        // the same copy.
                        args = Arrays.copyOf(args, args.length);
                    }
                    
                    // An argument implementing both interfaces takes the IFormattedMessage path.
                    // Nested messages are rendered with no arguments of their own.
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
        return args;
    }
    
    /**
     * Go through the given message and strip out any names associated with parameters,
     * i.e. text following a ':' inside a '{}' parameter, which is not intended to be rendered.
     * 
     * @param message     The message to process.
     * 
     * @return String     The message with parameter names removed.
     */
    private static String removeParameterNames(String message)
    {
        // Quick test for any possible parameters:
        if (message.indexOf('{') < 0)
        {
            // No brace means no parameter, so the text is returned unchanged without building a
            // new string.
            return message;
        }
        
        // The stripping removes the text before the colon: "Size {count:0} bytes" becomes "Size
        // {0} bytes", since the name and the colon are dropped and the index is kept.
        StringBuilder messageBuilder = new StringBuilder();
        
        // If set then the rest of the current parameter name is stripped.
        boolean stripParameterNames     = false;
        
        // The previously processed character is quoted (i.e. a ' was seen.) which is used for a literal.
        boolean lastCharacterWasQuoted  = false;
        
        // Go through the message characters.
        for (int i = 0; i < message.length(); i++)
        {
            // Get the current character and optionally pass through to the builder.
            char character = message.charAt(i);
            
            // Process the current character.
            switch (character)
            {
                // Only the one character straight after a lone quote counts as quoted, and a
                // second quote cancels the first, so '' never quotes what follows.
                case '\'':
                {
                    // A quoting character.
                    
                    // Always pass this through.
                    messageBuilder.append(character);
                    
                    // If the last character was a single quote then note that this current one isn't quoted..
                    if (lastCharacterWasQuoted)
                    {
                        // There was a quote already, note that it isn't (just) quoted and process below.
                        lastCharacterWasQuoted = false;
                    }
                    else
                    {
                        // Not quoted for the moment, but the next character may be the quoted one.
                        lastCharacterWasQuoted = true;
                    }
                    break;
                }
                
                // Ends stripping; the colon itself is dropped only when it closed a name, and
                // colons outside parameters are kept.
                case ':':
                {
                    // A separator character.
                    
                    // If not stripping then pass on.
                    if (stripParameterNames == false)
                    {
                        messageBuilder.append(character);
                    }
                    
                    // Turn off name filtering.
                    stripParameterNames = false;
                    
                    // If the last character was a single quote then we are ok now.
                    lastCharacterWasQuoted = false;
                    break;
                }
                
                case '{':
                {
                    // Start of a parameter.
                    
                    // Always pass this through.
                    messageBuilder.append(character);
                    
                    // If the character is quoted (i.e. previous was a single quote), then don't look.
                    if (lastCharacterWasQuoted == false)
                    {
                        // Found opening of parameter. Look ahead to see if there is a substitution type
                        int parameterEndIndex    = message.indexOf('}',  i);
                        // Only a colon before the next closing brace counts; with no closing brace
                        // at all, parameterEndIndex is -1 and nothing is stripped.
                        int substitutionTypeIndex    = message.indexOf(':',  i);
                        
                        // The > 0 test rejects -1 (no colon); a colon that is found always lies
                        // after this brace.
                        if (substitutionTypeIndex > 0 && substitutionTypeIndex < parameterEndIndex)
                        {
                            // Found a parameter with a type, presumably one that includes names/
                            stripParameterNames = true;
                        }
                    }
                    lastCharacterWasQuoted = false;
                    break;
                }
                
                default:
                {
                    // All other characters.
                    
                    // When not stripping names then pass characters through.
                    if (stripParameterNames == false)
                    {
                        // Characters of a parameter name, between '{' and its colon, are dropped
                        // here.
                        messageBuilder.append(character);
                    }
                    lastCharacterWasQuoted = false;
                    break;
                }
            }
        }
        
        return messageBuilder.toString();
    }
    
    public IFormattedMessage format(Object ... args)
    {
        return new FormattedMessage(this, args);
    }

    /**
     * Same instance that the static initialiser created.
     */
    public ILayer getLayer()
    {
        return InterfaceLayer.getInstance();
    }
}
