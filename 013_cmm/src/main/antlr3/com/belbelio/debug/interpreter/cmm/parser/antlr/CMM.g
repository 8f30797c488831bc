/*
 * Grammar of one CMM command line, after Parser has cut off its comment:
 *   [device::] [WinPrint.] Command.Sub parameter... /Option.Sub argument... /Option ...
 * The tree is ^(LINE device precommand ^(COMMAND keyword+) ^(PARAMS parameter*) ^(OPTIONS option*)),
 * each option ^(OPTION ^(OPTION keyword+) ^(PARAMS argument*)), with NONE for a missing device
 * or precommand. Parser reads the node types by their CMMParser names, and CMM.tokens fixes
 * their numbers. A keyword may be shortened down to its leading capitals,
 * in any case ("sys.u" is SYStem.Up); parameters and arguments are split at white space.
 */
grammar CMM;

options {
    output = AST;
    ASTLabelType = CommonTree;
    tokenVocab = CMM;
}

@header {
package com.belbelio.debug.interpreter.cmm.parser.antlr;
}

@lexer::header {
package com.belbelio.debug.interpreter.cmm.parser.antlr;
}

@members {
/** The commands that a line may name, as keyword paths. */
private static final int[][] COMMANDS = {
    {SYSTEM, UP_KEYWORD}, {SYSTEM, DOWN_KEYWORD},
    {DATA, DUMP}, {DATA, LOAD}, {DATA, LOAD, ELF}, {DATA, LOAD, BINARY}, {DATA, SET},
    {GO}, {BREAK}, {BREAK, SET}, {BREAK, DELETE}, {BREAK, ENABLE}, {BREAK, DISABLE},
    {VAR}, {VAR, FRAME}, {VAR, GLOBAL}, {VAR, LOCAL}, {VAR, NEW}, {VAR, PRINT}, {VAR, SET},
    {REGISTER, SET}, {PRINT}, {ARM, PRINTSYMBOLS}, {QUIT}, {WAIT}, {HELP}
};

/** The CMM spelling of a keyword type, from the Parser.Token of that name (UP and DOWN, which ANTLR reserves, end in _KEYWORD here). */
private String keywordName(int type) {
    return com.belbelio.debug.interpreter.cmm.parser.Parser.Token.valueOf(tokenNames[type].replace("_KEYWORD", "")).getCMMName();
}

/** True when word is the keyword of this type, in any case, whole or cut short no further than its leading capitals. */
private boolean isKeyword(String word, int type) {
    String name = keywordName(type);
    int capitals = 0;
    while (capitals < name.length() && Character.isUpperCase(name.charAt(capitals))) {
        capitals++;
    }
    return word.length() >= Math.max(capitals, 1) && name.regionMatches(true, 0, word, 0, word.length())
        && word.length() <= name.length();
}

/** Gives the words the keyword types of the first command that they name; false if they name none. */
private boolean isCommand(List<?> words) {
    for (int[] command : COMMANDS) {
        if (setTypes(words, command)) {
            return true;
        }
    }
    return false;
}

/**
 * Gives each word of an option name the keyword that it names: the one it spells out, else the
 * only one it shortens. False if a word names no keyword, or shortens several.
 */
private boolean isOption(List<?> words) {
    int[] types = new int[words.size()];
    for (int i = 0; i < types.length; i++) {
        String word = ((Token) words.get(i)).getText();
        for (int type = WINPRINT; type <= HELP; type++) {
            if (isKeyword(word, type)) {
                if (word.length() == keywordName(type).length()) {
                    types[i] = type;
                    break;
                }
                types[i] = types[i] == 0 ? type : -1;
            }
        }
    }
    return setTypes(words, types);
}

private boolean setTypes(List<?> words, int[] types) {
    if (words.size() != types.length) {
        return false;
    }
    for (int i = 0; i < types.length; i++) {
        if (types[i] <= 0 || !isKeyword(((Token) words.get(i)).getText(), types[i])) {
            return false;
        }
    }
    for (int i = 0; i < types.length; i++) {
        ((Token) words.get(i)).setType(types[i]);
    }
    return true;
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

line
    : device precommand command parameters optionList EOF
      -> ^(LINE device precommand command parameters optionList)
    ;

device
    : ID COLON COLON -> DEVICE[$ID]
    | -> NONE
    ;

precommand
    : {input.LA(2) == DOT && isKeyword(input.LT(1).getText(), WINPRINT)}? ID DOT
      {$ID.setType(WINPRINT);} -> ^(PRECOMMAND ID)
    | -> NONE
    ;

command
    : w+=ID (DOT w+=ID)* {isCommand($w)}? -> ^(COMMAND $w+)
    ;

parameters
    : (WS parameter)* -> ^(PARAMS parameter*)
    ;

parameter
    : STRING -> QUOTED_PARAM[$STRING, $STRING.text.substring(1, $STRING.text.length() - 1)]
    | word -> PARAM[$word.start, $word.text]
    ;

optionList
    : (WS option)* -> ^(OPTIONS option*)
    ;

option
    : SLASH w+=ID (DOT w+=ID)* {isOption($w)}? arguments -> ^(OPTION ^(OPTION $w+) arguments)
    ;

// An option's arguments are plain strings: a quoted one keeps its quotes.
arguments
    : (WS argument)* -> ^(PARAMS argument*)
    ;

argument
    : STRING -> PARAM[$STRING]
    | word -> PARAM[$word.start, $word.text]
    ;

// Unquoted text up to white space, such as 0x100--0x200, %Long, main\3 or a/b; '/' only starts an option.
word
    : ~(WS | SLASH | STRING | UNCLOSED_STRING) ~(WS | STRING | UNCLOSED_STRING)*
    ;

ID
    : ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '0'..'9' | '_')*
    ;

DOT : '.' ;

COLON : ':' ;

SLASH : '/' ;

// A quote after '/' does not end the string, as in Parser's comment stripping.
STRING
    : '"' (options {greedy = true;} : '/' '"' | ~'"')* ('"' | {$type = UNCLOSED_STRING;})
    ;

// The type of a string that the line ends before closing.
fragment UNCLOSED_STRING : '"' ;

WS
    : (' ' | '\t' | '\r' | '\n')+
    ;

CHAR
    : ~('a'..'z' | 'A'..'Z' | '_' | '.' | ':' | '/' | '"' | ' ' | '\t' | '\r' | '\n')
    ;
