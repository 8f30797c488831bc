/*
 * Enumerates the error messages of the expression evaluation layer, each tied to a resource-bundle
 * key and a numeric code. Text is read from two bundles loaded in the static initializer: a
 * root-locale one for English output and one for the default locale, which refreshLocalized can
 * reload. Both getEnglishValue and getLocalisedValue strip parameter names out of the pattern and
 * expand nested message arguments into strings. Only when arguments remain do they run
 * MessageFormat. format defers rendering by wrapping the constant and its arguments in a
 * FormattedMessage, and getLayer ties every constant to the single ExpressionEvalLayer instance.
 */
package com.belbelio.debug.core.engine.expreval;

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
 * Message enum for the expression eval layer
 */
public enum Messages implements IMessage {

    /**
     * Each key starts with its code padded to three digits, and the codes rise in order with gaps;
     * getCode reports the number.
     */
    FAILED_PARSE("001_failedParse",                                                               1),//$NON-NLS-1$
    UNSUPPORTED_OPERATION("002_unsupportedOperation",                                             2),//$NON-NLS-1$
    ONLY_CSUPPORTED("003_onlyCSupported",                                                         3),//$NON-NLS-1$
    SYMBOL_NOT_FOUND("004_SymbolNotFound",                                                        4),//$NON-NLS-1$
    NO_BASE_TYPE("005_NoBaseType",                                                                5),//$NON-NLS-1$
    TYPES_DONT_MATCH("006_TypesDontMatch",                                                        6),//$NON-NLS-1$
    DIVIDE_BY_ZERO("007_DivideByZero",                                                            7),//$NON-NLS-1$
    CANT_FIND_SYMBOL("008_CantFindSymbol",                                                        8),//$NON-NLS-1$

    // code 9 - 11 not supported
    UNSUPPORTED_TYPE("012_UnsupportedType",                                                       12),//$NON-NLS-1$
    UNEXPECTED_TOKEN("013_UnexpectedToken",                                                       13),//$NON-NLS-1$
    COULD_NOT_PARSE_EXPRESSION("014_CouldNotParseExpression",                                     14),//$NON-NLS-1$
    WRITE_TO_VALUE("015_WriteToValue",                                                            15),//$NON-NLS-1$
    MEMBER_NOT_FOUND("016_MemberNotFound",                                                        16),//$NON-NLS-1$
    ILLEGAL_ADDRESS_OF("017_IllegalAddressOf",                                                    17),//$NON-NLS-1$

    // code 18 not supported
    EXPR_EVAL_NOT_FLOAT_OR_DOUBLE("019_ExprEvalNotFloatOrDouble",                                19),//$NON-NLS-1$
    EXPR_EVAL_UNSUPPORTED_SIZE("020_ExprEvalUnsupportedSize",                                     20),//$NON-NLS-1$

    // code 21 not supported
    ARITHMETIC_TYPE_EXPECTED("022_ArithmeticTypeExpected",                                        22),//$NON-NLS-1$
    SCALAR_TYPE_EXPECTED("023_ScalarTypeExpected",                                                23),//$NON-NLS-1$
    POINTER_TYPE_EXPECTED("024_PointerTypeExpected",                                              24),//$NON-NLS-1$
    MODIFIABLE_LVALUE_EXPECTED("025_ModifiableLValueExpected",                                    25),//$NON-NLS-1$

    // code 26 not supported
    MODULO_BY_ZERO("027_ModuloByZero",                                                            27),//$NON-NLS-1$
    NOT_IN_SCOPE("028_NotInScope",                                                                28),//$NON-NLS-1$
    CANNOT_RESOLVE_TYPE("029_CannotResolveType",                                                  29),//$NON-NLS-1$
    LOCATION_TOO_SMALL("030_LocationTooSmall",                                                    30),//$NON-NLS-1$
    STRUCTURE_TYPE_EXPECTED("031_StructureTypeExpected",                                          31),//$NON-NLS-1$

    // code 32 not supported
    UNSUPPORTED_CAST("033_UnsupportedCast",                                                       33),//$NON-NLS-1$
    CANT_READ_UNALIGNED_STRUCT_MEMBER("034_CantReadUnalignedStructMember",                        34),//$NON-NLS-1$
    CANT_WRITE_UNALIGNED_STRUCT_MEMBER("035_CantWriteUnalignedStructMember",                      35),//$NON-NLS-1$

    // code 36 not supported
    OPERATOR_UNSUPPORTED_WITH_TYPE("037_OperatorUnsupportedWithType",                             37),//$NON-NLS-1$
    LOCATION_NOT_PRESENT("038_LocationNotPresent",                                                38),//$NON-NLS-1$
    INVALID_REGISTER_FORMAT("039_invalidRegisterFormat",                                          39),//$NON-NLS-1$

    NOT_LVALUE("040_notLvalue",                                                                   40),//$NON-NLS-1$
    ASSIGN_DOES_NOT_FIT("041_assignDoesNotFit",                                                   41),//$NON-NLS-1$
    BAD_CHAR_STRING("042_badCharString",                                                          42),//$NON-NLS-1$
    ARRAY_OR_POINTER_EXPECTED("043_arrayOrPointerExpected",                                       43),//$NON-NLS-1$
    NOT_STRING_TYPE("044_notStringType",                                                          44),//$NON-NLS-1$
    BAD_MATCH_PATTERN("045_badMatchPattern",                                                      45),//$NON-NLS-1$
    CANT_EXECUTE_FUNCTION_ON_TARGET("046_cantExecuteFunctionOnTarget",                            46),//$NON-NLS-1$
    POINTER_TO_MEMBER_TYPE_EXPECTED("047_pointerToMemberTypeExpected",                              47),//$NON-NLS-1$
    POINTER_TO_MEMBER_EXPECTED("048_pointerToMemberExpected",                                     48),//$NON-NLS-1$
    // code 49 not supported.
    CANNOT_DEREFERENCE_VOID("050_cannotDereferenceVoid",                                          50),//$NON-NLS-1$
    INVALID_BASE_TYPE("051_invalidBaseType",                                                      51),//$NON-NLS-1$
    INVALID_POINTER_TYPE("052_invalidPointerType",                                                52),//$NON-NLS-1$
    NOT_POS_INT("053_notPosInt",                                                                  53),//$NON-NLS-1$
    UNABLE_TO_CALCULATE_EXPRESSION_ADDRESS("054_unableToCalculateExpressionAddress",              54),//$NON-NLS-1$
    NO_KNOWN_REG("055_noKnownReg",                                                                55),//$NON-NLS-1$
    NON_SCALAR_VALUE("056_nonScalarValue",                                                        56),//$NON-NLS-1$
    AMBIGUOUS_MEMBER("057_ambiguousMember",                                                       57),//$NON-NLS-1$
    NO_SUCH_MEMBER("058_noSuchMember",                                                            58),//$NON-NLS-1$
    NO_SUCH_COMPILATION_UNIT("059_noSuchCompilationUnit",                                         59),//$NON-NLS-1$
    REGISTER_VALUE_DIFFERENT_FROM_SPECIFIED("060_registerValueDifferentFromSpecified",            60),//$NON-NLS-1$
    ADDRESS_ARITHMETIC_FOR_ZERO("061_addressArithmeticForZero",                                   61),//$NON-NLS-1$
    // code 62 not supported.
    EXPRESSION_CONTAINS_SIDE_EFFECTS("063_expressionContainsSideEffects",                         63),//$NON-NLS-1$
    // code 64 - 66 not supported.
    LOCATION_NOT_ALIVE("067_LocationNotAlive",                                                    67),//$NON-NLS-1$
    NO_ADDRESS_FOR_ARRAY("068_noAddressForArray",                                                 68),//$NON-NLS-1$
    NO_ADDRESS_FOR_AGGREGATE("069_noAddressForAggregate",                                         69),//$NON-NLS-1$
    READING_BEYOND_END_OF_AGGREGATE("070_readingBeyondEndOfAggregate",                            70),//$NON-NLS-1$
    WRITING_BEYOND_END_OF_AGGREGATE("071_writingBeyondEndOfAggregate",                            71),//$NON-NLS-1$
    INVALID_PARAMETER("072_invalidParameter",                                                     72),//$NON-NLS-1$
    INVALID_PARAMETERS("073_invalidParameters",                                                   73),//$NON-NLS-1$
    CANNOT_TAKE_ADDRESS_OF_SYMBOL("074_cannotTakeAddressOfSymbol",                                74),//$NON-NLS-1$
    CANNOT_TAKE_ADDRESS_OF_REGISTER("075_cannotTakeAddressOfRegister",                            75),//$NON-NLS-1$
    AMBIGUOUS_REGISTER_GROUP("077_ambiguousRegisterGroup",                                        77);

    /**
     * Loaded with Locale.ROOT so English output comes from the base bundle whatever the default
     * locale is.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH;

    static {
        // the single English fallback
        RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/core/engine/expreval/messages", Locale.ROOT);//$NON-NLS-1$

        // Enum constants are created before this block runs, so the layer singleton is obtained
        // with every constant already available.
        ExpressionEvalLayer.getInstance();
        refreshLocalized();
    }

    /**
     * This declaration has no initializer, so the value stored by refreshLocalized in the static
     * block above is not overwritten.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED;

    /**
     * Looks the bundle up with the JVM default locale at call time; calling it again after the
     * default locale changes makes later getLocalisedValue calls use the new locale's text.
     */
    public static void refreshLocalized() {
        RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/core/engine/expreval/messages"); //$NON-NLS-1$
    }

    private final String key;

    private final int code;

    Messages(String key, int code) {
        this.key = key;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getEnglishValue(Object... args) {
        // ResourceBundle.getString throws MissingResourceException when the key is absent from the
        // bundle.
        String englishMessage = RESOURCE_BUNDLE_ENGLISH.getString(key);

        // strip off any parameter names to just leave the numbers
        englishMessage = removeParameterNames(englishMessage);

        // Passing false makes nested messages render in English too, so one output never mixes
        // languages.
        args = removeNesting(args, false);
        // MessageFormat runs only when arguments remain; with null or empty arguments the pattern
        // text is returned unprocessed. Locale.ENGLISH fixes number formatting regardless of the
        // default locale.
        return (args != null && args.length > 0) ? new MessageFormat(englishMessage, Locale.ENGLISH).format(args) : englishMessage;
    }

    @Override
    public String getLocalisedValue(@Nullable Object... args) {
        // strip off any parameter names to just leave the numbers
        String localMessage = RESOURCE_BUNDLE_LOCALISED.getString(key);
        // Reads the key from the bundle picked by the latest refreshLocalized call.
        localMessage = removeParameterNames(localMessage);

        args = removeNesting(args, true);
        // The static MessageFormat.format formats with the default locale.
        return (args != null && args.length > 0) ? MessageFormat.format(localMessage, args) : localMessage;
    }

    /*
     * expand out any IFormattedMessage or IMessage arguments into their translated strings
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        // Copies the array on the first nested message found, so the caller's array is never
        // changed. It returns the same array when nothing is nested, and null when given null.
        // Nested messages are rendered with no further arguments.
        if (args != null) {
            boolean isCopy = false;
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                if ((a instanceof IFormattedMessage) || (a instanceof IMessage)) {
                    if (!isCopy) {
                        isCopy = true;
                        args = Arrays.copyOf(args, args.length);
                    }

                    // IFormattedMessage is tested first, so an object that is both kinds uses its
                    // own stored arguments.
                    if (a instanceof IFormattedMessage) {
                        if (localise) {
                            args[i] = ((IFormattedMessage) a).getLocalisedValue();
                        } else {
                            args[i] = ((IFormattedMessage) a).getEnglishValue();
                        }
                    } else {
                        if (localise) {
                            args[i] = ((IMessage) a).getLocalisedValue();
                        } else {
                            args[i] = ((IMessage) a).getEnglishValue();
                        }
                    }
                }
            }

        }
        return args;
    }

    private static String removeParameterNames(String message) {
        // most cases will have no parameters to be prefixed by names
        if (message.indexOf('{') < 0) {
            return message;
        }

        // eg. if the parameter is {2} then it's unquoted
        // eg. but if it's '{1}{2}' then its quoted so don't alter
        // eg.        '{}' should stay as is
        StringBuilder b = new StringBuilder();
        // Trace of "{count:0} items": at '{' a colon comes before the next '}', so removeChars is
        // set. The letters of count are dropped, the colon is dropped and clears removeChars, and
        // "{0} items" is returned.
        boolean removeChars = false;
        // single is true only for the character right after an opening quote; every other branch
        // except the quote toggle clears it.
        boolean single = false;

        int len = message.length();
        for (int i = 0; i < len; i++) {
            char qq = message.charAt(i);
            switch (qq) {
                case '{':
                    b.append(qq);
                    // A brace straight after a quote is literal text in MessageFormat, so no name
                    // is stripped there.
                    if (!single) {
                        int close = message.indexOf('}', i);
                        int leftOfColon = message.indexOf(':', i);

                        // The colon must come before the next closing brace. In "{0} at {1}:5" the
                        // first brace sees its '}' before any colon, and at the second brace the
                        // colon comes after its '}', so nothing is stripped.
                        if (leftOfColon > 0 && leftOfColon < close) {
                            // after an unquoted open {, so skip everything up to and including the colon
                            removeChars = true;
                        }
                    }
                    single = false;
                    break;
                case ':':
                    if (!removeChars) {
                        b.append(qq);
                    }
                    // Clearing removeChars here means only the first colon inside a brace ends the
                    // name; later colons are kept.
                    removeChars = false;
                    single = false;
                    break;
                case '\'':
                    b.append(qq);
                    // Two quotes in a row toggle single on and then off, so an escaped quote
                    // leaves the next brace unquoted.
                    if (single) {
                        // close quote. print them all
                        single = false;
                    } else {
                        single = true;
                    }
                    break;
                default:
                    if (!removeChars) {
                        b.append(qq);
                    }
                    single = false;
                    break;
            }
        }

        return b.toString();
    }

    @Override
    public IFormattedMessage format(Object... args) {
        // Keeps this constant and the raw arguments so the text can be rendered later in either
        // language.
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer() {
        // Each constant reports the same layer singleton that the static initializer obtained.
        return ExpressionEvalLayer.getInstance();
    }

}
