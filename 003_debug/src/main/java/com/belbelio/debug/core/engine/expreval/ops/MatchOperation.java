/*
 * Evaluates a regular-expression match of a string-typed value against a pattern written as
 * /regex/flags with an optional leading m, and yields an int expression of 1 or 0. The constructor
 * checks the operand type and the pattern's outer form and flag letters, so apply can split and
 * compile the pattern without checking again. positive decides whether a match or a non-match
 * yields 1.
 */
package com.belbelio.debug.core.engine.expreval.ops;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.engine.expreval.Messages;
import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFactory;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchOperation extends NumericOperation {

    private IExpressionValue lhs;
    private String rhs;
    private boolean positive;
    /**
     * The greedy first group runs to the last slash, so "m/a/b/i" splits into regex "a/b" and
     * modifiers "i".
     */
    private static final Pattern matchExtractor = Pattern.compile("^m?/(.*)/(.*)$"); //$NON-NLS-1$
    /**
     * Maps each allowed modifier letter to its Pattern flag; isValidPattern rejects any letter
     * outside i, m, s and x.
     */
    private static final Map<Character, Integer> MODIFIERS = new HashMap<>();

    static {
        MODIFIERS.put('i', Pattern.CASE_INSENSITIVE);
        MODIFIERS.put('m', Pattern.MULTILINE);
        MODIFIERS.put('s', Pattern.DOTALL);
        MODIFIERS.put('x', Pattern.COMMENTS);
    }

    public MatchOperation(IExpressionValue lhs, String rhs, boolean positive) throws DebugException {
        if (!SymbolUtil.isStringType(lhs.getSymbolContext(), lhs.getTypeSymbol())) {
            throw new DebugException(Messages.NOT_STRING_TYPE);
        }

        if (!isValidPattern(rhs)) {
            throw new DebugException(Messages.BAD_MATCH_PATTERN.format(rhs));
        }

        this.positive = positive;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public IExpressionValue apply(IExpressionValueFactory factory, ISymbolContext context) throws DebugException {
        Matcher m = matchExtractor.matcher(rhs);
        // matches() must run before group() can be read; it succeeds here because the constructor
        // already validated rhs.
        m.matches();
        String pattern = m.group(1);
        String modifiers = m.group(2);

        int flags = 0;
        for (char modifier : modifiers.toCharArray()) {
            // Flags are OR-ed together, so "is" gives CASE_INSENSITIVE | DOTALL, and a repeated
            // letter changes nothing.
            flags |= MODIFIERS.get(modifier);
        }

        // Only the outer form is validated earlier, so a malformed regex body makes
        // Pattern.compile throw PatternSyntaxException here.
        Pattern regex = Pattern.compile(pattern, flags);
        String target = lhs.readTypedAsString(context.getExecutionContext());
        m = regex.matcher(target);
        // find() succeeds on a match anywhere in the string, not only on the whole string.
        boolean found = m.find();

        // With positive false the test is inverted, so no match yields 1.
        int result = (found == positive) ? 1 : 0;
        return ExpressionEvaluatorFactory.createIntExpressionDescription(result).evaluate(context);
    }

    public static boolean isValidPattern(String pattern) {
        Matcher m = matchExtractor.matcher(pattern);
        if (!m.matches()) {
            return false;
        }

        for (char modifier : m.group(2).toCharArray()) {
            if (!MODIFIERS.containsKey(modifier)) {
                return false;
            }
        }

        return true;
    }
}
