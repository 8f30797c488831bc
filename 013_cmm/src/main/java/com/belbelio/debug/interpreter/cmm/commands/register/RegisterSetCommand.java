/*
 * Implements the CMM register-set command: the first parameter names a register, and the second is
 * an expression whose value is written into it. The register is resolved before the expression is
 * evaluated, so an unknown register fails before anything is evaluated. After the write, it
 * reports the register's canonical name and the value, in a radix chosen from how the expression
 * was written.
 */
package com.belbelio.debug.interpreter.cmm.commands.register;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValueFormatter;
import com.belbelio.debug.core.interfaces.expressions.OutputStylerConfiguration;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterTable;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.interpreter.CMMInternalState;
import com.belbelio.debug.output.OutputFormatter;

public class RegisterSetCommand extends AbstractRegisterCommand
{
	private IExpressionValueFormatter formatter = OutputFormatter.create(OutputFormatter.Kind.CMM);
	
	public RegisterSetCommand()
	{
	}

	@Override
	protected void doInitialize()
	{
		
	}	
	
	@Override
	protected ICommandResult executeImpl(IConnection connection, CMMInternalState state) throws CMMException, DebugException
	{
		IRegisterTable regTable = connection.getRegisterTable();
		
		// Registers count as unavailable when the connection has no register table.
		if (regTable == null)
			throw new CMMException(Messages.DEVICE_DOESNT_DO_REGISTERS);
		
		// At least two parameters are expected: index 0 holds the register name and index 1 the
		// expression.
		String expr = getParameters()[1].getContent();
		String regName = getParameters()[0].getContent();
		IExecutionContext ctxt = state.getInterpreter().getSharedState().getCurrentExecutionContext();
				
		IRegister register = connection.getRegisterContext(ctxt).findRegister(new BaseRegisterName(regName));
				
		if (register == null)
			throw new CMMException(Messages.UNKNOWN_REGISTER.format(regName));
		
		IExpressionValue value = getRegistervalue(connection, ctxt, expr);
		
		try
		{
			// The typed value of the evaluated expression is written, and write failures are
			// wrapped with the register name and the expression.
			register.setValue(ctxt, value.readTyped(ctxt));
		}
		catch (RegisterException e)
		{
			throw new CMMException(Messages.FAILED_SET_REGISTER.format(register.getName(), expr), e);
		} 
		catch (DebugException e)
		{
			throw new CMMException(Messages.FAILED_SET_REGISTER.format(register.getName(), expr), e);
		}
		
		getRegistervalue(connection, ctxt, expr);
		
		// The radix follows the expression's spelling, and binary is tested first: "101" and even
		// "10" show as binary, "42" as decimal, and anything else, such as "PC+4", as hex.
		if (expr.matches("[01]+")) //$NON-NLS-1$
			formatter.setStyle(OutputStylerConfiguration.BINARY);
		else if (expr.matches("\\d+")) //$NON-NLS-1$
			formatter.setStyle(OutputStylerConfiguration.DECIMAL);
		else
			formatter.setStyle(OutputStylerConfiguration.HEX);

		
		getCommandResult().addInfo(Messages.REGISTER_SET.format(register.getName().getCanonicalName(), formatter.format(ctxt, value, expr)));
		
		return getCommandResult();
	}
}
