/*
 * Writes one or more values, all cast to a given type, into target memory starting at an address.
 * validate splits the parameters into address text, type text and value expressions. execute
 * evaluates the address and then each value as a cast expression. It takes the element size from
 * getAlignment using the first value's type and writes the values back to back, byte-swapped for
 * the target order. The start address then becomes the last printed address.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.IMemoryAccess;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolTable;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.ArrayList;
import java.util.List;

public class MemTypedSetCommand extends BaseMemorySetCommand
{

	private String addressParam;

	private String typeParam;

	/**
	 * Holds the value expressions from the third parameter on; addressParam and typeParam hold the
	 * first two.
	 */
	private List<String> exprs;

	public MemTypedSetCommand(ParsedCommand pe, ICommandHandle handle)
	{
		super(pe, handle);
	}

	@Override
	public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
	{
		IExpressionEvaluator eval = new ExpressionEvaluator();
		ISymbolTable symtab = connection.getSymbolController().getSymbolTable();
		ISymbolContext symbolContext = new ScopedSymbolContext(connection, execContext, symtab.getRootSymbol());

		IAddress addr;
		try
		{
			addr = eval.evaluate(addressParam, symbolContext).readTypedAsAddress(execContext);
		}
		catch (DebugException e)
		{
			// Any evaluation failure is reported as an invalid address naming the address text.
			throw new DebugException(Messages.INVALID_ADDRESS.format(addressParam));
		}

		List<IExpressionValue> vals = new ArrayList<IExpressionValue>();

		String cast = typeParam;
		// The type text is wrapped in parentheses unless it already holds a parenthesised part, so
		// int becomes (int) while (int) is kept.
		if (!cast.matches(".*\\(.*\\).*"))
			cast = "(" + cast + ")";

		StringBuilder b = new StringBuilder();
		b.append(cast);

		for (String expr : exprs)
		{
			b.append("(");
			b.append(expr);
			b.append(") ");

			vals.add(eval.evaluate(b.toString(), symbolContext));
			// Cuts the builder back to just the cast, so with cast (int) and values 5 and x+1 the
			// texts evaluated are (int)(5) and then (int)(x+1).
			b.delete(cast.length(), b.length());
		}

		// Only the first value's type sets the size and alignment; validate requires at least one
		// value expression.
		ITypeSymbol type = vals.get(0).getTypeSymbol();
		int size = getAlignment(type, addr, symbolContext);

		IMemoryAccess memAccess = connection.getDataMemoryAccess();

		ByteOrder targetByteOrder = connection.getMemoryContext().getMemoryByteOrder(execContext, addr);
		IAddress writeAddr = addr;

		for (int i = 0; i < vals.size(); i++)
		{
			IExpressionValue val = vals.get(i);
			byte bytes[] = val.readTyped(execContext);
			byteSwapIfNecessary(targetByteOrder, bytes, size, writeAddr);
			memAccess.writeMemory(execContext, writeAddr, bytes);
			// Each write advances by the element size: with int values 1 and 2 at 0x1000, the
			// writes land at 0x1000 and 0x1004.
			writeAddr = writeAddr.addOffset(size);
		}

		state.setLastPrintedAddress(connection, addr);

		return getCommandResult();
	}

	@Override
	public void validate(IConnection context, DSInternalState state) throws DSException
	{
		List<Parameter> params = getParameters();

		// Address, type and at least one value are needed; address and type take the plain value,
		// while values keep their quoting.
		if (params.size() < 3)
			throw new DSException(Messages.TOO_FEW_PARAMETERS);

		addressParam = null;
		typeParam = null;
		this.exprs = new ArrayList<String>();

		for (int i = 0; i < params.size(); i++)
		{
			String stringValue = params.get(i).getValue();
			switch (i)
			{
			case 0:
				addressParam = stringValue;
				break;
			case 1:
				typeParam = stringValue;
				break;
			default:
				exprs.add(params.get(i).getQuotedValue());
			}
		}
	}

}
