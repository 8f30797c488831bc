package com.belbelio.debug.icodec.asm;

import com.belbelio.text.FormattedException;

/**
 * Evaluates the label expressions of the lines that the {@link Assembler} assembles.
 */
public interface IAsmSymbolResolver
{
	/**
	 * @param expression an expression such as a label, or an offset from {PC}
	 * @return its value
	 */
	long evaluateExpression(String expression) throws FormattedException;
}
