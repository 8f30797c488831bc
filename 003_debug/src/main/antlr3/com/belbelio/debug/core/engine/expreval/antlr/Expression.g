/*
 * C expression grammar of the expression evaluator. The parser builds the tree that
 * ExpressionTreeFactory converts. Expression.tokens fixes the token types, which the factory
 * switches on by their ExpressionParser names and ExpressionAtomType names.
 */
grammar Expression;

options {
    output = AST;
    ASTLabelType = CommonTree;
    tokenVocab = Expression;
}

@header {
package com.belbelio.debug.core.engine.expreval.antlr;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
}

@lexer::header {
package com.belbelio.debug.core.engine.expreval.antlr;
}

@members {
private ISymbolContext symbolContext;

public void setSymbolContext(ISymbolContext symbolContext) {
    this.symbolContext = symbolContext;
}

/** True when the next tokens are "name :" and name is a prefix of one of the connection's address spaces. */
private boolean isAddressSpacePrefix() {
    if (symbolContext == null || input.LA(2) != COLON) {
        return false;
    }
    try {
        for (IAddressSpace space : symbolContext.getConnection().getAddressFactory().getAddressSpaces()) {
            if (space.getAddressPrefixes().contains(input.LT(1).getText())) {
                return true;
            }
        }
    } catch (DebugException e) {
        // no address factory, so no address spaces
    }
    return false;
}

/** The pattern (between the first and the last slash) or the modifiers (after the last slash) of m/pattern/modifiers. */
private static String matchPart(String text, boolean modifiers) {
    int end = text.lastIndexOf('/');
    return modifiers ? text.substring(end + 1) : text.substring(text.indexOf('/') + 1, end);
}

// Syntax errors end the parse instead of being reported and recovered from.
@Override
protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
    throw new MismatchedTokenException(ttype, input);
}

@Override
public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
    throw e;
}
}

@rulecatch {
catch (RecognitionException re) {
    throw re;
}
}

@lexer::members {
// Set by =~ and !~, so that the next "m/pattern/modifiers" is read as one literal.
private boolean matchLiteralExpected;

// ExpressionTreeFactory unwraps the cause and reports it as a parsing error.
@Override
public void reportError(RecognitionException e) {
    throw new RuntimeException(e);
}
}

startExpression
    : expression EOF -> expression
    ;

expression
    : assignmentExpression (COMMA^ assignmentExpression)*
    ;

assignmentExpression
    : conditionalExpression
      ( (ASSIGN^ | ASSIGNADD^ | ASSIGNSUBTRACT^ | ASSIGNDIVIDE^ | ASSIGNMODULUS^ | ASSIGNMULTIPLY^
        | ASSIGNAND^ | ASSIGNOR^ | ASSIGNXOR^ | ASSIGNLSHIFT^ | ASSIGNRSHIFT^) assignmentExpression
      )?
    ;

conditionalExpression
    : logicalOrExpression (HOOK^ expression COLON! conditionalExpression)?
    ;

logicalOrExpression
    : logicalAndExpression (LOR^ logicalAndExpression)*
    ;

logicalAndExpression
    : inclusiveOrExpression (LAND^ inclusiveOrExpression)*
    ;

inclusiveOrExpression
    : exclusiveOrExpression (OR^ exclusiveOrExpression)*
    ;

exclusiveOrExpression
    : andExpression (XOR^ andExpression)*
    ;

andExpression
    : equalityExpression (AND^ equalityExpression)*
    ;

equalityExpression
    : relationalExpression
      ( (EQ^ | NE^) relationalExpression
      | (MATCH^ | DOESNTMATCH^) matchLiteral
      )*
    ;

matchLiteral
    : MATCH_LITERAL
      -> ^(MATCH_LITERAL MATCH_PATTERN[$MATCH_LITERAL, matchPart($MATCH_LITERAL.text, false)]
                        MATCH_MODIFIERS[$MATCH_LITERAL, matchPart($MATCH_LITERAL.text, true)])
    ;

relationalExpression
    : shiftExpression ((LT^ | GT^ | LE^ | GE^) shiftExpression)*
    ;

shiftExpression
    : additiveExpression ((LSHIFT^ | RSHIFT^) additiveExpression)*
    ;

additiveExpression
    : multiplicativeExpression ((ADD^ | SUBTRACT^) multiplicativeExpression)*
    ;

multiplicativeExpression
    : pointerToMemberExpression ((MULTIPLY^ | DIVIDE^ | MODULUS^) pointerToMemberExpression)*
    ;

pointerToMemberExpression
    : castExpression ((PTRTOMEMBER^ | PTRTOMEMBERPOINTER^) castExpression)*
    ;

castExpression
    : (BRACKET_LEFT typeName BRACKET_RIGHT) => BRACKET_LEFT typeName BRACKET_RIGHT castExpression
      -> ^(CAST typeName castExpression)
    | unaryExpression
    ;

typeName
    : typeSpecifier+ pointerGroup? -> ^(TYPE typeSpecifier+ pointerGroup?)
    ;

typeSpecifier
    : CONST | VOLATILE | RESTRICT | VOID | BOOL | CHAR | SHORT | INT | LONG | INTEGER128
    | FLOAT | DOUBLE | SIGNED | UNSIGNED
    | (STRUCT | UNION | ENUM) IDENTIFIER
    | {ExpressionHelper.isType(symbolContext, input.LT(1).getText(), input.LT(2).getText())}? IDENTIFIER
    ;

pointerGroup
    : MULTIPLY+ -> ^(POINTERGROUP MULTIPLY+)
    ;

unaryExpression
    : postfixExpression
    | INC^ unaryExpression
    | DEC^ unaryExpression
    | MULTIPLY castExpression -> ^(DEREF castExpression)
    | AND castExpression -> ^(ADDRESSOF castExpression)
    | SUBTRACT castExpression -> ^(MINUS castExpression)
    | ADD! castExpression
    | NOT^ castExpression
    | NEGATE^ castExpression
    | SIZEOF
      ( (BRACKET_LEFT typeName BRACKET_RIGHT) => BRACKET_LEFT typeName BRACKET_RIGHT -> ^(SIZEOF typeName)
      | unaryExpression -> ^(SIZEOF unaryExpression)
      )
    ;

postfixExpression
    : (primaryExpression -> primaryExpression)
      ( options { greedy = true; }
      : SQUARE_LEFT expression SQUARE_RIGHT -> ^(SQUARE_LEFT $postfixExpression expression)
      | MEMBER scopedIdentifier -> ^(MEMBER $postfixExpression scopedIdentifier)
      | MEMBERPOINTER scopedIdentifier -> ^(MEMBERPOINTER $postfixExpression scopedIdentifier)
      | INC -> ^(POSTINC $postfixExpression)
      | DEC -> ^(POSTDEC $postfixExpression)
      )*
    ;

primaryExpression
    : {isAddressSpacePrefix()}?=> IDENTIFIER COLON castExpression
      -> ^(ADDRESS_SPACE_CAST[$IDENTIFIER] castExpression)
    | (scopedIdentifier BRACKET_LEFT) => scopedIdentifier BRACKET_LEFT argumentList? BRACKET_RIGHT
      -> ^(FUNCTION scopedIdentifier ^(PARAMETERS argumentList?))
    | scopedIdentifier
    // "file.c"::name keeps the quoted file name as its first child, the file scope that NameResolver takes.
    | (STRING_LITERAL SCOPERESOLUTION) => STRING_LITERAL SCOPERESOLUTION IDENTIFIER (SCOPERESOLUTION scopeName)*
      -> ^(SCOPED_IDENTIFIER STRING_LITERAL IDENTIFIER scopeName*)
    | constant
    | STRING_LITERAL
    | SYMBOL_QUERY
    | BRACKET_LEFT expression BRACKET_RIGHT -> expression
    | BRACE_LEFT (assignmentExpression (COMMA assignmentExpression)*)? BRACE_RIGHT
      -> ^(AGGREGATE assignmentExpression*)
    ;

argumentList
    : assignmentExpression (COMMA! assignmentExpression)*
    ;

// A::B::~B gives the children A, B, ~ and B; a leading :: gives an empty first child.
scopedIdentifier
    : globalScope? IDENTIFIER (SCOPERESOLUTION scopeName)* -> ^(SCOPED_IDENTIFIER globalScope? IDENTIFIER scopeName*)
    ;

globalScope
    : SCOPERESOLUTION -> IDENTIFIER[$SCOPERESOLUTION, ""]
    ;

scopeName
    : IDENTIFIER
    | NEGATE IDENTIFIER
    ;

constant
    : HEXADECIMAL_CONSTANT
    | DECIMAL_CONSTANT
    | OCTAL_CONSTANT
    | BINARY_CONSTANT
    | FLOATING_CONSTANT
    | CHARACTER_CONSTANT
    ;

COMMA : ',' ;
ASSIGN : '=' ;
ASSIGNADD : '+=' ;
ASSIGNSUBTRACT : '-=' ;
ASSIGNDIVIDE : '/=' ;
ASSIGNMODULUS : '%=' ;
ASSIGNMULTIPLY : '*=' ;
ASSIGNAND : '&=' ;
ASSIGNOR : '|=' ;
ASSIGNXOR : '^=' ;
ASSIGNLSHIFT : '<<=' ;
ASSIGNRSHIFT : '>>=' ;
HOOK : '?' ;
COLON : ':' ;
LOR : '||' ;
LAND : '&&' ;
OR : '|' ;
XOR : '^' ;
AND : '&' ;
EQ : '==' ;
NE : '!=' ;
LT : '<' ;
GT : '>' ;
LE : '<=' ;
GE : '>=' ;
LSHIFT : '<<' ;
RSHIFT : '>>' ;
ADD : '+' ;
SUBTRACT : '-' ;
MULTIPLY : '*' ;
DIVIDE : '/' ;
MODULUS : '%' ;
PTRTOMEMBER : '.*' ;
PTRTOMEMBERPOINTER : '->*' ;
BRACKET_LEFT : '(' ;
BRACKET_RIGHT : ')' ;
NOT : '!' ;
NEGATE : '~' ;
INC : '++' ;
DEC : '--' ;
SIZEOF : 'sizeof' ;
SQUARE_LEFT : '[' ;
SQUARE_RIGHT : ']' ;
MEMBER : '.' ;
MEMBERPOINTER : '->' ;
BRACE_LEFT : '{' ;
BRACE_RIGHT : '}' ;
SCOPERESOLUTION : '::' ;
CONST : 'const' ;
VOLATILE : 'volatile' ;
RESTRICT : 'restrict' ;
VOID : 'void' ;
BOOL : 'bool' ;
CHAR : 'char' ;
SHORT : 'short' ;
INT : 'int' ;
LONG : 'long' ;
INTEGER128 : '__int128' ;
FLOAT : 'float' ;
DOUBLE : 'double' ;
SIGNED : 'signed' ;
UNSIGNED : 'unsigned' ;
STRUCT : 'struct' ;
UNION : 'union' ;
ENUM : 'enum' ;

MATCH
    : '=~' { matchLiteralExpected = true; }
    ;

DOESNTMATCH
    : '!~' { matchLiteralExpected = true; }
    ;

MATCH_LITERAL
    : {matchLiteralExpected}?=> 'm'? '/' ('\\' . | ~('/' | '\\'))* '/' ('a'..'z')* { matchLiteralExpected = false; }
    ;

SYMBOL_QUERY
    : '`' (~'`')+ '`'
    ;

STRING_LITERAL
    : '"' (EscapeSequence | ~('\\' | '"'))* '"'
    ;

CHARACTER_CONSTANT
    : '\'' (EscapeSequence | ~('\\' | '\''))+ '\''
    ;

IDENTIFIER
    : ('a'..'z' | 'A'..'Z' | '_' | '$') ('a'..'z' | 'A'..'Z' | '_' | '$' | '0'..'9')*
    ;

HEXADECIMAL_CONSTANT
    : '0' ('x' | 'X') HexadecimalDigit+ IntegerSuffix?
    ;

BINARY_CONSTANT
    : '0' ('b' | 'B') ('0' | '1')+ IntegerSuffix?
    ;

OCTAL_CONSTANT
    : '0' ('0'..'7')* IntegerSuffix?
    ;

DECIMAL_CONSTANT
    : '1'..'9' ('0'..'9')* IntegerSuffix?
    ;

FLOATING_CONSTANT
    : DecimalFloatingConstant
    ;

fragment HexadecimalDigit
    : '0'..'9' | 'a'..'f' | 'A'..'F'
    ;

fragment IntegerSuffix
    : ('u' | 'U') ('l' | 'L' | 'll' | 'LL')?
    | ('l' | 'L' | 'll' | 'LL') ('u' | 'U')?
    ;

fragment DecimalFloatingConstant
    : FractionalConstant ExponentPart? FloatingSuffix?
    | DigitSequence ExponentPart FloatingSuffix?
    ;

fragment EscapeSequence
    : '\\' ('\'' | '"' | '?' | '\\' | 'a' | 'b' | 'f' | 'n' | 'r' | 't' | 'v')
    | OctalEscapeSequence
    | HexadecimalEscapeSequence
    | UniversalCharacterName
    ;

fragment OctalEscapeSequence
    : '\\' '0'..'7' ('0'..'7' ('0'..'7')?)?
    ;

fragment HexadecimalEscapeSequence
    : '\\x' HexadecimalDigit+
    ;

fragment UniversalCharacterName
    : '\\u' HexQuad
    | '\\U' HexQuad HexQuad
    ;

fragment HexQuad
    : HexadecimalDigit HexadecimalDigit HexadecimalDigit HexadecimalDigit
    ;

fragment FractionalConstant
    : DigitSequence? '.' DigitSequence
    | DigitSequence '.'
    ;

fragment ExponentPart
    : ('e' | 'E') ('+' | '-')? DigitSequence
    ;

fragment FloatingSuffix
    : 'f' | 'F' | 'l' | 'L'
    ;

fragment DigitSequence
    : ('0'..'9')+
    ;

WS
    : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; }
    ;
