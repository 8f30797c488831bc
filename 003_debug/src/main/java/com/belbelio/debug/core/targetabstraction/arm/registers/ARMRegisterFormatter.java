package com.belbelio.debug.core.targetabstraction.arm.registers;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IOutputValueStyler;
import com.belbelio.debug.core.interfaces.registers.AbstractRegisterFormatter;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterFormatter;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

/**
 * Formats a register value as the given type using an output value styler
 */
public class ARMRegisterFormatter extends AbstractRegisterFormatter implements IRegisterFormatter
{
	/**
	 * Both are fixed at construction, so every register this formatter handles is rendered as the
	 * same type.
	 */
	private final ITypeSymbol		type;
	private final IOutputValueStyler	styler;

	/**
	 * @param type the type to format register values as
	 * @param styler the styler used to render the value
	 */
	public ARMRegisterFormatter(ITypeSymbol type, IOutputValueStyler styler)
	{
		this.type = type;
		this.styler = styler;
	}

	/**
	 * Format the given register
	 * 
	 * @return the formatted register
	 */
	public String formatRegister(IRegister register, IConnection context, IExecutionContext execContext) throws DebugException
	{
		byte[] value = register.getValue(execContext);
		// The raw register bytes go to the styler. Type rendering uses the symbol context of the
		// given execution context.
		return styler.formatValue(value, type, context.getSymbolContext(execContext), null);
	}

}
