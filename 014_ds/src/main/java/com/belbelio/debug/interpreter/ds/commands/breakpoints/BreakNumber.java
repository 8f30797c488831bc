package com.belbelio.debug.interpreter.ds.commands.breakpoints;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSIntParser;
import com.belbelio.debug.interpreter.ds.Messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a hierarchical breakpoint number, for example 3.1 (user breakpoint
 * three target breakpoint one). If the sub-number is not required then the
 * internal representation is as (3, -1).
 */
public class BreakNumber implements Comparable<BreakNumber> {
    /**
     * Matches the whole string only. A leading minus is allowed on the user number but not on the
     * sub-number. "3", "3.1" and "-2" match. "3.-1" and "x" do not, so they go to expression
     * evaluation.
     */
    private static final Pattern BREAK_NUM_PATTERN = Pattern.compile("(-?[0-9]+)(?:\\.([0-9]+))?");
    // needed because the compiler wants to flag up the same variables that are
    // the same.
    @SuppressWarnings("hiding")
    public final int userBpNum;
    // needed because the compiler wants to flag up the same variables that are
    // the same.
    @SuppressWarnings("hiding")
    public final int underlyingBpNum;
    
    /**
     * Construct the break number using the supplied expression. Will try to
     * interpret the break number as a hierarchy, e.g. 1.1 (two levels). If this
     * fails, will use the symbol context to evaluate the expression.
     *
     * @param connection The connection through which to perform the
     *            evaluation.
     * @param execContext The execution context to use for the evaluation.
     * @param expr The expression to evaluate to give a break number.
     * @param allowSubBreakpoints Whether the sub-breakpoint number can be
     *            parsed or whether an exception should be thrown.
     * @throws interpreter.ds.DSException Will be thrown if the expression is
     *             invalid, or if sub-breakpoint numbers are not allowed but a
     *             hierarchical number is used.
     */
    public BreakNumber(IConnection connection, IExecutionContext execContext, String expr,
                       boolean allowSubBreakpoints) throws DSException {
        
        Matcher matcher = BREAK_NUM_PATTERN.matcher(expr);
        if (matcher.matches()) {
            // parse ok, so it must be an int.int expression
            String first = matcher.group(1);
            String second = matcher.group(2);
            
            int userBpNum = DSIntParser.parseInt(first);
            // -1 marks "no sub-number", the same form the two-argument constructor expects.
            int underlyingBpNum = -1;
            
            // A sub-number is rejected rather than dropped when not allowed, so "3.1" never
            // quietly becomes 3.
            if (allowSubBreakpoints && second != null) {
                underlyingBpNum = DSIntParser.parseInt(second);
            } else if (second != null) {
                throw new DSException(Messages.COMMAND_DOES_NOT_SUPPORT_CHILD_BREAKPOINTS);
            }
            
            this.userBpNum = userBpNum;
            this.underlyingBpNum = underlyingBpNum;
        } else {
            // not able to parse this expression locally
            
            try {
                // Non-literal input such as a variable name is evaluated on the target, and the
                // result is taken as a user breakpoint number only.
                ISymbolContext symbolContext = connection.getSymbolContext(execContext);
                
                ExpressionEvaluator evaluator = new ExpressionEvaluator();
                
                IExpressionValue exprValue = evaluator.evaluate(expr, symbolContext);
                
                long bpNum = exprValue.readTypedAsLong(execContext);
                
                // The narrowing cast keeps only the low 32 bits of the evaluated value. For
                // example, 4294967301 (2^32 + 5) becomes 5.
                this.userBpNum = (int) bpNum;
                this.underlyingBpNum = -1;
            } catch (DebugException de) {
                // Any evaluation or symbol lookup failure is reported as an invalid integer
                // parameter, with the cause kept.
                throw new DSException(Messages.INVALID_INT_PARAMETER.format(expr), de);
            }
        }
    }
    
    /**
     * Construct this object with the user breakpoint number and underlying
     * breakpoint number explicitly.
     *
     * @param userBpNum the user number.
     * @param underlyingBpNum -1 if no underlying number is available.
     */
    public BreakNumber(int userBpNum, int underlyingBpNum) {
        this.userBpNum = userBpNum;
        this.underlyingBpNum = underlyingBpNum;
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof BreakNumber)) {
            return false;
        }
        
        BreakNumber otherBp = (BreakNumber) o;
        if (this.userBpNum != otherBp.userBpNum || this.underlyingBpNum != otherBp.underlyingBpNum) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {
        // Mixes both fields, matching equals, which compares both. For example, (3, -1) and (3, 1)
        // hash differently.
        return (Integer.valueOf(this.userBpNum).hashCode()) ^ (31 * Integer.valueOf(this.underlyingBpNum).hashCode());
    }

    /**
     * Orders by user number, then by sub-number. Because -1 is the sub-number for "none", 3 sorts
     * before 3.0 and 3.1.
     */
    @Override
    public int compareTo(BreakNumber o) {
        if (this.userBpNum < o.userBpNum) {
            return -1;
        }
        if (this.userBpNum > o.userBpNum) {
            return 1;
        }
        if (this.underlyingBpNum < o.underlyingBpNum) {
            return -1;
        }
        if (this.underlyingBpNum == o.underlyingBpNum) {
            return 0;
        }

        return 1;
    }
    
    @Override
    public String toString() {
        String breakNumberName;
        // A sub-number of 0 or below is omitted, so both (3, -1) and (3, 0) print as "3".
        if (this.underlyingBpNum <= 0) {
            breakNumberName = "" + this.userBpNum;
        } else {
            breakNumberName = "" + this.userBpNum + "." + this.underlyingBpNum;
        }
        
        return breakNumberName;
    }
}
