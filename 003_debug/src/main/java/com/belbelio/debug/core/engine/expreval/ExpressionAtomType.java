package com.belbelio.debug.core.engine.expreval;

/**
 * Atom type enumeration
 */
public enum ExpressionAtomType {
    /**
     * Constants are not declared in id order, so ordinal() never matches the id given to the
     * constructor. Token text is set only for tokens with one fixed spelling. Literals,
     * identifiers, whitespace and tree nodes such as CAST, DEREF or FUNCTION carry null.
     */
    DIVIDE("DIVIDE", 51, "/"), //$NON-NLS-1$ //$NON-NLS-2$
    INTEGER128("INTEGER128", 91, null), //$NON-NLS-1$
    LSHIFT("LSHIFT", 46, "<<"), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Token names keep their mixed casing, so getTokenName() can differ from name(). Here it
     * returns "HexadecimalEscapeSequence".
     */
    HEXADECIMALESCAPESEQUENCE("HexadecimalEscapeSequence", 104, null), //$NON-NLS-1$
    MULTIPLY("MULTIPLY", 50, "*"), //$NON-NLS-1$ //$NON-NLS-2$
    FRACTIONALCONSTANT("FractionalConstant", 107, null), //$NON-NLS-1$
    ASSIGNAND("ASSIGNAND", 28, "&="), //$NON-NLS-1$ //$NON-NLS-2$
    OCTALESCAPESEQUENCE("OctalEscapeSequence", 103, null), //$NON-NLS-1$
    BOUNDS_CHECK("BOUNDS_CHECK", 18, null), //$NON-NLS-1$
    LONG("LONG", 90, "long"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGNXOR("ASSIGNXOR", 30, "^="), //$NON-NLS-1$ //$NON-NLS-2$
    SUBTRACT("SUBTRACT", 49, "-"), //$NON-NLS-1$ //$NON-NLS-2$
    STRUCT("STRUCT", 96, "struct"), //$NON-NLS-1$ //$NON-NLS-2$
    OCTAL_CONSTANT("OCTAL_CONSTANT", 77, null), //$NON-NLS-1$
    LAND("LAND", 36, "&&"), //$NON-NLS-1$ //$NON-NLS-2$
    WS("WS", 111, null), //$NON-NLS-1$
    ASSIGNADD("ASSIGNADD", 23, "+="), //$NON-NLS-1$ //$NON-NLS-2$
    MODULUS("MODULUS", 52, "%"), //$NON-NLS-1$ //$NON-NLS-2$
    SQUARE_RIGHT("SQUARE_RIGHT", 66, "]"), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * MINUS has no text while SUBTRACT has "-", so a lookup by the text "-" finds only SUBTRACT.
     * In the same way, "*" finds MULTIPLY and never DEREF.
     */
    MINUS("MINUS", 7, null), //$NON-NLS-1$
    DEC("DEC", 63, "--"), //$NON-NLS-1$ //$NON-NLS-2$
    CHAR("CHAR", 87, "char"), //$NON-NLS-1$ //$NON-NLS-2$
    MATCH_LITERAL("MATCH_LITERAL", 15, null), //$NON-NLS-1$
    COLON("COLON", 34, ":"), //$NON-NLS-1$ //$NON-NLS-2$
    BRACKET_LEFT("BRACKET_LEFT", 57, "("), //$NON-NLS-1$ //$NON-NLS-2$
    DECIMALFLOATINGCONSTANT("DecimalFloatingConstant", 101, null), //$NON-NLS-1$
    DOESNTMATCH("DOESNTMATCH", 54, "!~"), //$NON-NLS-1$ //$NON-NLS-2$
    UNION("UNION", 97, "union"), //$NON-NLS-1$ //$NON-NLS-2$
    BRACE_RIGHT("BRACE_RIGHT", 70, "}"), //$NON-NLS-1$ //$NON-NLS-2$
    FUNCTION("FUNCTION", 13, null), //$NON-NLS-1$
    AGGREGATE("AGGREGATE", 9, null), //$NON-NLS-1$
    POSTINC("POSTINC", 11, null), //$NON-NLS-1$
    FLOAT("FLOAT", 92, "float"), //$NON-NLS-1$ //$NON-NLS-2$
    MATCH("MATCH", 53, "=~"), //$NON-NLS-1$ //$NON-NLS-2$
    EQ("EQ", 40, "=="), //$NON-NLS-1$ //$NON-NLS-2$
    DOUBLE("DOUBLE", 93, "double"), //$NON-NLS-1$ //$NON-NLS-2$
    POSTDEC("POSTDEC", 12, null), //$NON-NLS-1$
    LOR("LOR", 35, "||"), //$NON-NLS-1$ //$NON-NLS-2$
    DECIMAL_CONSTANT("DECIMAL_CONSTANT", 76, null), //$NON-NLS-1$
    ADD("ADD", 48, "+"), //$NON-NLS-1$ //$NON-NLS-2$
    MEMBER("MEMBER", 67, "."), //$NON-NLS-1$ //$NON-NLS-2$
    CONST("CONST", 82, "const"), //$NON-NLS-1$ //$NON-NLS-2$
    LE("LE", 44, "<="), //$NON-NLS-1$ //$NON-NLS-2$
    PTRTOMEMBER("PTRTOMEMBER", 55, ".*"), //$NON-NLS-1$ //$NON-NLS-2$
    HEXADECIMALDIGIT("HexadecimalDigit", 99, null), //$NON-NLS-1$
    STRING_LITERAL("STRING_LITERAL", 72, null), //$NON-NLS-1$
    BINARY_CONSTANT("BINARY_CONSTANT", 78, null), //$NON-NLS-1$
    SCOPED_IDENTIFIER("SCOPED_IDENTIFIER", 20, null), //$NON-NLS-1$
    RESTRICT("RESTRICT", 84, "restrict"), //$NON-NLS-1$ //$NON-NLS-2$
    SIGNED("SIGNED", 94, "signed"), //$NON-NLS-1$ //$NON-NLS-2$
    NEGATE("NEGATE", 61, "~"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGNOR("ASSIGNOR", 29, "|="), //$NON-NLS-1$ //$NON-NLS-2$
    NOT("NOT", 60, "!"), //$NON-NLS-1$ //$NON-NLS-2$
    FLOATINGSUFFIX("FloatingSuffix", 109, null), //$NON-NLS-1$
    XOR("XOR", 38, "^"), //$NON-NLS-1$ //$NON-NLS-2$
    MATCH_MODIFIERS("MATCH_MODIFIERS", 17, null), //$NON-NLS-1$
    HEXADECIMAL_CONSTANT("HEXADECIMAL_CONSTANT", 75, null), //$NON-NLS-1$
    DIGITSEQUENCE("DigitSequence", 110, null), //$NON-NLS-1$
    ADDRESS_SPACE_CAST("ADDRESS_SPACE_CAST", 59, null), //$NON-NLS-1$
    SIZEOF("SIZEOF", 64, "sizeof"), //$NON-NLS-1$ //$NON-NLS-2$
    INTEGERSUFFIX("IntegerSuffix", 100, null), //$NON-NLS-1$
    UNSIGNED("UNSIGNED", 95, "unsigned"), //$NON-NLS-1$ //$NON-NLS-2$
    NE("NE", 41, "!="), //$NON-NLS-1$ //$NON-NLS-2$
    UNIVERSALCHARACTERNAME("UniversalCharacterName", 105, null), //$NON-NLS-1$
    IMPLICIT_REFERENCE("IMPLICIT_REFERENCE", 19, null), //$NON-NLS-1$
    IDENTIFIER("IDENTIFIER", 74, null), //$NON-NLS-1$
    ASSIGNLSHIFT("ASSIGNLSHIFT", 31, "<<="), //$NON-NLS-1$ //$NON-NLS-2$
    INC("INC", 62, "++"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGNRSHIFT("ASSIGNRSHIFT", 32, ">>="), //$NON-NLS-1$ //$NON-NLS-2$
    RSHIFT("RSHIFT", 47, ">>"), //$NON-NLS-1$ //$NON-NLS-2$
    AND("AND", 39, "&"), //$NON-NLS-1$ //$NON-NLS-2$
    MEMBERPOINTER("MEMBERPOINTER", 68, "->"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGN("ASSIGN", 22, "="), //$NON-NLS-1$ //$NON-NLS-2$
    VOID("VOID", 85, "void"), //$NON-NLS-1$ //$NON-NLS-2$
    SCOPERESOLUTION("SCOPERESOLUTION", 73, "::"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGNMULTIPLY("ASSIGNMULTIPLY", 27, "*="), //$NON-NLS-1$ //$NON-NLS-2$
    FLOATING_CONSTANT("FLOATING_CONSTANT", 79, null), //$NON-NLS-1$
    OR("OR", 37, "|"), //$NON-NLS-1$ //$NON-NLS-2$
    POINTERGROUP("POINTERGROUP", 10, null), //$NON-NLS-1$
    VOLATILE("VOLATILE", 83, "volatile"), //$NON-NLS-1$ //$NON-NLS-2$
    SYMBOL_QUERY("SYMBOL_QUERY", 71, null), //$NON-NLS-1$
    BRACE_LEFT("BRACE_LEFT", 69, "{"), //$NON-NLS-1$ //$NON-NLS-2$
    ENUM("ENUM", 98, "enum"), //$NON-NLS-1$ //$NON-NLS-2$
    BOOL("BOOL", 86, "bool"), //$NON-NLS-1$ //$NON-NLS-2$
    GE("GE", 45, ">="), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * CAST, TYPE, DEREF, MINUS and ADDRESSOF have low ids and no text. They cannot be matched by
     * spelling.
     */
    CAST("CAST", 4, null), //$NON-NLS-1$
    ESCAPESEQUENCE("EscapeSequence", 102, null), //$NON-NLS-1$
    DEREF("DEREF", 6, null), //$NON-NLS-1$
    GT("GT", 43, ">"), //$NON-NLS-1$ //$NON-NLS-2$
    ADDRESSOF("ADDRESSOF", 8, null), //$NON-NLS-1$
    SHORT("SHORT", 88, "short"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGNDIVIDE("ASSIGNDIVIDE", 25, "/="), //$NON-NLS-1$ //$NON-NLS-2$
    MATCH_PATTERN("MATCH_PATTERN", 16, null), //$NON-NLS-1$
    INT("INT", 89, "int"), //$NON-NLS-1$ //$NON-NLS-2$
    ASSIGNMODULUS("ASSIGNMODULUS", 26, "%="), //$NON-NLS-1$ //$NON-NLS-2$
    BRACKET_RIGHT("BRACKET_RIGHT", 58, ")"), //$NON-NLS-1$ //$NON-NLS-2$
    COMMA("COMMA", 21, ","), //$NON-NLS-1$ //$NON-NLS-2$
    TYPE("TYPE", 5, null), //$NON-NLS-1$
    LT("LT", 42, "<"), //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The Java literal is a single backslash character.
     */
    BACKSLASH("BACKSLASH", 81, "\\"), //$NON-NLS-1$ //$NON-NLS-2$
    HOOK("HOOK", 33, "?"), //$NON-NLS-1$ //$NON-NLS-2$
    PARAMETERS("PARAMETERS", 14, null), //$NON-NLS-1$
    HEXQUAD("HexQuad", 106, null), //$NON-NLS-1$
    ASSIGNSUBTRACT("ASSIGNSUBTRACT", 24, "-="), //$NON-NLS-1$ //$NON-NLS-2$
    PTRTOMEMBERPOINTER("PTRTOMEMBERPOINTER", 56, "->*"), //$NON-NLS-1$ //$NON-NLS-2$
    CHARACTER_CONSTANT("CHARACTER_CONSTANT", 80, null), //$NON-NLS-1$
    SQUARE_LEFT("SQUARE_LEFT", 65, "["), //$NON-NLS-1$ //$NON-NLS-2$
    EXPONENTPART("ExponentPart", 108, null); //$NON-NLS-1$

    private final String tokenText;
    private final String tokenName;

    /**
     * Expression token with atom
     *
     * @param tokenName
     * @param tokenId
     * @param tokenText
     */
    ExpressionAtomType(String tokenName, int tokenId, String tokenText) {
        this.tokenText = tokenText;
        this.tokenName = tokenName;

    }

    /**
     * @return token name
     */
    public String getTokenName() {
        return tokenName;
    }

    /** Return token text if there is one associated with the token */
    public String getTokenText() {
        return tokenText;
    }

}
