/*
 * Extends Value with the expression the bytes came from, so scripts can render it through
 * OutputFormatter. Signedness is taken from the expression's type symbol.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.output.OutputFormatter;

import org.python.core.PyString;

/**
 * This derivative provides the variable formatting capabilities, namely the
 * format() method.
 *
 */
public class VariableValue extends Value {

	private IExpressionValue expressionValue;
	
	VariableValue(byte[] value, int size, IExpressionValue expressionValue) throws DebugException {
		super(value, size, expressionValue.getTypeSymbol());
		this.expressionValue = expressionValue;
	}
	
	public PyString toJSON() throws DebugException
	{
		return new PyString(
				OutputFormatter.create(OutputFormatter.Kind.JSON).
				format(expressionValue.getSymbolContext().getExecutionContext(), expressionValue, null));		
	}

	/**
	 * formatName must match an OutputFormatter.Kind constant name exactly, because Enum.valueOf
	 * throws IllegalArgumentException for any other string.
	 */
	public PyString format(String formatName) throws DebugException 
	{
		return new PyString(
				OutputFormatter.create(OutputFormatter.Kind.valueOf(formatName)).
				format(expressionValue.getSymbolContext().getExecutionContext(), expressionValue, null));
	}



}
