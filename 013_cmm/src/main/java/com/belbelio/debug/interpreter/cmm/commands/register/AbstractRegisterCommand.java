/*
 * Expands register and variable references embedded in CMM command text and then evaluates the
 * result as an expression, for register commands to build on. substituteRegValues scans the text
 * once with a three-state machine. It replaces each register(...) or r(...) span with that
 * register's value and each v.value(...) span with a variable's value, both written as decimal
 * long strings. getRegistervalue runs that substitution first and then hands the rewritten text to
 * an ExpressionEvaluator with the connection's symbol context. Read failures become CMMExceptions
 * whose message names the register, variable or expression.
 */
package com.belbelio.debug.interpreter.cmm.commands.register;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.cmm.CMMException;
import com.belbelio.debug.interpreter.cmm.CMMVariableResolver;
import com.belbelio.debug.interpreter.cmm.Messages;
import com.belbelio.debug.interpreter.cmm.commands.AbstractCMMCommand;

import java.math.BigInteger;

abstract public class AbstractRegisterCommand extends AbstractCMMCommand
{

	public AbstractRegisterCommand()
	{
	}

	@Override
	protected void doInitialize()
	{
	}

	/**
	 * Substitutes register and variable values in a parameter.
	 * 
	 * @param paramValue
	 *            the parameter being substituted.
	 * @return the parameter with register and variables values inserted.
	 * @exception DebugException
	 *                is thrown if a register or variable cannot be read, or an expansion is not closed.
	 */
	protected String substituteRegValues(String paramValue, IConnection connection, IExecutionContext ctxt)
			throws DebugException
	{
		// simpler to do this with a tiny state machine

		int level = 0;

		// level counts open parentheses inside the current expansion: it is set to 1 once a
		// keyword's opening parenthesis is consumed, and the expansion ends when it drops back to
		// 0.
		State state = State.OUTSIDE;

		// stringBuilder holds finished output; stateContent holds pending text, which is plain
		// text while OUTSIDE (so keywords can be spotted at its tail) or the expansion's argument
		// while INREG or INVAR.
		StringBuilder stringBuilder = new StringBuilder();
		StringBuilder stateContent = new StringBuilder();

		for (int i=0; i<paramValue.length(); i++) {
			char c = paramValue.charAt(i);

			switch (state) {
				case OUTSIDE:
					stateContent.append(c);

					// Keywords are matched case-insensitively at the tail of the pending text.
					// register( is tested before r( because register( itself ends in r(. Example:
					// "x=R(PC)" commits "x=" and then enters INREG with an empty argument.
					if (stringBuilderEndsWith(stateContent, "register(")) {
						stateContent.delete(stateContent.length() - ("register(").length(), stateContent.length());
						stringBuilder.append(stateContent);
						stateContent = new StringBuilder();

						state = State.INREG;
						level = 1;
					} else if (stringBuilderEndsWith(stateContent, "r(")) {
						stateContent.delete(stateContent.length() - ("r(").length(), stateContent.length());
						stringBuilder.append(stateContent);
						stateContent = new StringBuilder();

						state = State.INREG;
						level = 1;
					} else if (stringBuilderEndsWith(stateContent, "v.value(")) {
						stateContent.delete(stateContent.length() - ("v.value(").length(), stateContent.length());
						stringBuilder.append(stateContent);
						stateContent = new StringBuilder();

						state = State.INVAR;
						level = 1;
					}
					break;

				case INREG:
				case INVAR:
					// A parenthesis wrapped in single quotes, as in '(' , is taken as a character
					// literal and leaves the level unchanged. Example: register(f(a)) reaches
					// level 2 at the inner '(' and closes only at the last ')', with argument
					// f(a).
					if ((c == '(') && !((i > 0) && (paramValue.charAt(i-1) == '\'') && (paramValue.length() > i+1) && (paramValue.charAt(i+1) == '\''))) {
						level++;
					} else if ((c == ')') && !((i > 0) && (paramValue.charAt(i-1) == '\'') && (paramValue.length() > i+1) && (paramValue.charAt(i+1) == '\''))) {
						level--;
					}

					// At level 0 the closing parenthesis has just been read; the continue below
					// drops it, and the collected argument is replaced by its value.
					if (level == 0) {
						String content = stateContent.toString();

						String toAppend;
						if (state == State.INREG) {
							// The whole argument text is used as the register name, with no
							// trimming or evaluation.
							toAppend = getRegisterValue(ctxt, connection.getRegisterContext(ctxt), new BaseRegisterName(content));
						} else if (state == State.INVAR) {
							toAppend = getVariableValue(connection, ctxt, content);
						} else {
							throw new IllegalStateException("Print expression expander was in the illegal state " + state);
						}

						stringBuilder.append(toAppend);

						stateContent = new StringBuilder();
						state = State.OUTSIDE;
						continue;
					}


					stateContent.append(c);
					break;
			}
		}

		switch (state) {
			case OUTSIDE:
				// for OUTSIDE state, the stateContent retains any non-keyword text: this will also retain any text if no keywords were present
				stringBuilder.append(stateContent);
				break;

			case INREG:
			case INVAR:
				// properly keyword delineated text should not reach the end in these states
				throw new CMMException(Messages.UN_CLOSED_EXPANSION.format(stateContent));
		}

		return stringBuilder.toString();
	}

	private enum State
	{
		OUTSIDE, // parsing text not in an expansion
		INVAR,   // in variable expansion
		INREG,   // in register expansion
	}

	/**
	 * Compares from the last character backwards and lower-cases only the builder side, so string
	 * must be given in lower case; an empty string always matches.
	 */
	private boolean stringBuilderEndsWith(StringBuilder stringBuilder, String string)
	{
		int stateContentLength = stringBuilder.length();
		int targetLength = string.length();

		for (int i=0; i<targetLength; i++) {
			if (stateContentLength - i <= 0) {
				// target longer than input so can't match
				return false;
			}

			char targetChar = string.charAt(targetLength - i - 1);
			// CMM is case-insensitive: Register(PC) and R(PC) are register(PC) and r(PC).
			char realChar = Character.toLowerCase(stringBuilder.charAt(stateContentLength - i - 1));

			if (targetChar != realChar) {
				return false;
			}
		}

		// have match
		return true;
	}



	/**
	 * @param name
	 * @return the value
	 * @throws DebugException
	 */
	private String getVariableValue(IConnection connection, IExecutionContext ctxt, String name)
		throws DebugException
	{
		// try as a variable name
		ISymbolContext symContext = connection.getSymbolContext(ctxt);
		
		if (symContext == null)
		{
			throw new CMMException(Messages.NO_SYMBOL_INFO.format(name));
		}
		
		IExpressionEvaluator evaluator = new ExpressionEvaluator(new CMMVariableResolver());

		// The argument is passed to the evaluator as is; an evaluation failure propagates
		// unchanged, and only reading the result as a long is wrapped below.
		IExpressionValue value = evaluator.evaluate(name, symContext);
		
		try
		{
			return String.valueOf(value.readTypedAsLong(ctxt));
		}
		catch (Exception e)
		{
			throw new CMMException(Messages.COULD_NOT_READ_VARIABLE.format(name), e);
		}
	}

	/**
	 * @param registerName
	 * @return the value
	 * @throws CMMException
	 */
	private String getRegisterValue(IExecutionContext ctxt, IRegisterContext regContext, IRegisterName registerName) throws CMMException
	{
		// A null register context means the target offers no registers.
		if (regContext == null)
		{
			throw new CMMException(Messages.DEVICE_DOESNT_DO_REGISTERS);
		}

		try
		{
			IRegister register = regContext.findRegister(registerName);
			byte[] regValue = register.getValue(ctxt);			
			
			// BigInteger reads the bytes as big-endian two's complement, and longValue keeps the
			// low 64 bits. Example: bytes 0x01 0x00 give 256, and a single byte 0xFF gives -1.
			BigInteger value = new BigInteger(regValue);

			return Long.toString(value.longValue());
		}
		catch (RegisterNotFoundException e)
		{
			// An unknown register is reported as a read failure whose cause names it as unknown;
			// the original exception is not attached.
			throw new CMMException(Messages.FAILED_READ_REGISTER.format(registerName
					.getName()), new CMMException(Messages.UNKNOWN_REGISTER.format(registerName
					.getName())));
		}
		catch (RegisterException e)
		{
			throw new CMMException(Messages.FAILED_READ_REGISTER.format(registerName
					.getName()), e);
		}
		catch (DebugException e)
		{
			throw new CMMException(Messages.FAILED_READ_REGISTER.format(registerName
					.getName()), e);
		}
	}

	/**
	 * @param context
	 * @param expression
	 * @return the result
	 * @throws CMMException
	 */
	protected IExpressionValue getRegistervalue(IConnection context, IExecutionContext ctxt, String expression)
			throws CMMException
	{
		try
		{
			IExpressionEvaluator evaluator = new ExpressionEvaluator(new CMMVariableResolver());
			// References are replaced before evaluation, so the evaluator sees decimal numbers in
			// their place.
			String substedExpression = substituteRegValues(expression, context, ctxt);
			return evaluator.evaluate(substedExpression, context
					.getSymbolContext(ctxt));
		}
		catch (TargetException e)
		{
			// Failures from substitution or evaluation are both reported against the original,
			// unsubstituted expression.
			throw new CMMException(Messages.FAILED_TO_EVAL_EXPRESSION.format(expression), e);
		}
		catch (DebugException e)
		{
			throw new CMMException(Messages.FAILED_TO_EVAL_EXPRESSION.format(expression), e);
		}
	}
}
