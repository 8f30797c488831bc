/*
 * Reads and writes a core register for threads presented by a stop-mode OS layer, choosing where
 * the value lives from the execution context's properties. A context not flagged as stop-mode goes
 * straight to the wrapped register. A stop-mode context that carries an underlying context is
 * running on a core, so the wrapped register is used with that underlying context. Otherwise the
 * thread is unscheduled, and the value is read or written through an expression value that
 * subclasses build in getExpressionValue, evaluated against the creating context. findRegisterType
 * helps subclasses pick a symbol type for such an expression from the register's properties and
 * size.
 */
package com.belbelio.debug.os.stopmode.registers;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.properties.IProperties;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.os.stopmode.Messages;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.debug.os.stopmode.threads.StopModeThread;

@SuppressWarnings("restriction")
public abstract class StopModeCoreRegister extends AbstractStopModeRegister
{

	protected StopModeCoreRegister(IRegister underlyingRegister, StopModeOSAbstraction osAbstraction)
	{
		super(underlyingRegister, osAbstraction);
	}

	/**
	 * Subclasses return the expression through which this register's saved contents for an
	 * unscheduled thread are read and written; it is consulted only for a stop-mode context that
	 * has no underlying context.
	 */
	protected abstract IExpressionValue getExpressionValue(IExecutionContext execContext) throws DebugException;


	@Override
	public byte[] getValue(IExecutionContext execContext) throws DebugException, RegisterException
	{
		IProperties props = execContext.getContextProperties();
		// The property must both exist and be true; a context without the flag, or with it set
		// false, falls through to the plain read at the end.
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT))
		{
			// An underlying context means the stop-mode thread is currently scheduled, so the live
			// register is read in that context rather than in execContext.
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
			{
				IExecutionContext underlyingContext = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
				return getUnderlyingRegister().getValue( underlyingContext );
			}
			else
			{ // stop-mode thread not currently running - get the unscheduled state of the register
				try
				{
                    final IExpressionValue lv = getExpressionValue(execContext);
				    // readTyped is evaluated in the context that created the stop-mode thread, not
				    // in execContext itself.
				    return lv.readTyped(props.getProperty(StopModeThread.CREATING_EXEC_CONTEXT));
				}
				catch (DebugException ex)
				{
					// A failed saved-state read is rethrown as a RegisterException carrying the
					// register's canonical name and the context's name, with the original
					// exception as cause; a null context name is replaced before formatting so the
					// message still gets a string argument.
					final IRegisterName registerName = getUnderlyingRegister().getName();
					String name = execContext.getName();
					if (name == null)
					{
						name = ""; //$NON-NLS-1$
					}
					throw new RegisterException( Messages.UNABLE_TO_READ_UNSCHEDULED_THREAD_REGISTER.format( registerName.getCanonicalName(), name ), ex );

				}

			}
		}

		// Contexts not flagged as stop-mode read the register directly in the given context.
		return getUnderlyingRegister().getValue( execContext );
	}

	@Override
	public void setValue(IExecutionContext execContext, byte[] value) throws DebugException, RegisterException
	{
		IProperties props = execContext.getContextProperties();
		if (props.contains(StopModeThread.IS_STOP_MODE_CONTEXT) && props.getProperty(StopModeThread.IS_STOP_MODE_CONTEXT))
		{
			if (props.contains(StopModeThread.UNDERLYING_EXEC_CONTEXT))
			{
				IExecutionContext underlyingContext = props.getProperty(StopModeThread.UNDERLYING_EXEC_CONTEXT);
				getUnderlyingRegister().setValue( underlyingContext, value );
			}
			else
			{ // stop-mode thread not currently running - write the unscheduled state of the register via expression
                // Unlike getValue, a DebugException from getExpressionValue or writeTyped
                // propagates as is rather than being rewrapped with the register and context
                // names.
                final IExpressionValue lv = getExpressionValue(execContext);
                lv.writeTyped(props.getProperty(StopModeThread.CREATING_EXEC_CONTEXT), value);
			}
		}
		else
		{ // not a stop-mode context
			getUnderlyingRegister().setValue( execContext, value );
		}
	}

	/**
	 * An explicit type in the register's properties wins; otherwise the preferred display format
	 * (HEX when none is set) and the size pick a base type by name from the symbol table. Size
	 * thresholds are inclusive upper bounds: for example, an INT register of size 24 gets "int", a
	 * FLOAT of size 64 gets "double", and a default-format register of size 128 gets "unsigned
	 * __int128".
	 */
	protected ITypeSymbol findRegisterType(IRegister register, ISymbolTable symbolTable) throws DebugException
	{
		ITypeSymbol type = null;

		// If the platform has directly specified a type, use it.
		if (register.getProperties().hasType())
		{
			type = register.getProperties().getType();
		}
		else
		{ // Otherwise deduce the type from the preferred display format and size.
			// HEX is only the fallback; any format other than FLOAT and INT reaches the default
			// branch below.
			DisplayFormat displayFormat = DisplayFormat.HEX;
			if (register.getProperties().hasPreferredDisplayFormat())
			{
				displayFormat = register.getProperties().getPreferredDisplayFormat();
			}

			int size = register.getSize();
			switch (displayFormat)
			{

			case FLOAT:
				// FLOAT sizes up to 16 give __fp16 and up to 32 give float; anything larger, such
				// as 80 or 128, still gives double.
				if (size <= 16)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "__fp16"); //$NON-NLS-1$
				}
				else if (size <= 32)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "float"); //$NON-NLS-1$
				}
				else
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "double"); //$NON-NLS-1$
				}
				break;

			// INT uses signed names in the same 8/16/32/64 steps, and anything above 64 gives
			// __int128.
			case INT:
				if (size <= 8)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "signed char"); //$NON-NLS-1$
				}
				else if (size <= 16)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "short"); //$NON-NLS-1$
				}
				else if (size <= 32)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "int"); //$NON-NLS-1$
				}
				else if (size <= 64)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "long long"); //$NON-NLS-1$
				}
				else
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "__int128"); //$NON-NLS-1$
				}
				break;

			// HEX and every other format not listed get unsigned types, in the same size steps as
			// INT.
			default:
				if (size <= 8)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned char"); //$NON-NLS-1$
				}
				else if (size <= 16)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned short"); //$NON-NLS-1$
				}
				else if (size <= 32)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned int"); //$NON-NLS-1$
				}
				else if (size <= 64)
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned long long"); //$NON-NLS-1$
				}
				else
				{
					type = SymbolUtil.findBaseTypeSymbol(symbolTable, "unsigned __int128"); //$NON-NLS-1$
				}
				break;

			}

		}
		return type;
	}

}
