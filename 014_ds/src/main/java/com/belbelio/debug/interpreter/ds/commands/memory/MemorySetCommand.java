/*
 * Writes the value of a C expression into target memory at a given address. validate splits the
 * raw parameters into an address expression, an access width and the remaining parameters, which
 * it joins back into one expression string. execute then evaluates the address and the expression,
 * and takes the alignment of the expression's type at that address. It passes the value's bytes,
 * that alignment and the target byte order to byteSwapIfNecessary, writes the bytes with the given
 * width and records the address as the last printed one. validate must run first because execute
 * reads only the fields it sets.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluatorFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.expressions.IExpressionEvaluator;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.HexNumberHelper;

import java.util.List;

/**
 * Command handler for the command <code>memory set</code>.
 */
public class MemorySetCommand extends BaseMemorySetCommand
{
    private String addressExpr;
    /**
     * Parsed by HexNumberHelper and handed to writeMemory as the access width.
     */
    private int width;
    private String expression;

    public MemorySetCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }
    
    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state) throws DebugException
    {
        ISymbolContext context = connection.getSymbolContext(execContext);
        IAddress address = parseAddress(context, addressExpr);

        IExpressionEvaluator evaluator = ExpressionEvaluatorFactory.createExpressionEvaluator("C");
        IExpressionValue value = evaluator.evaluate(expression, context);
        byte bytes[] = value.readTyped(execContext);
        // An expression that yields no bytes writes nothing, but the address is still recorded
        // below.
        if (bytes.length > 0)
        {
            // alignment of the expression's type at the target address
            ITypeSymbol type = value.getTypeSymbol();
            int exprMinAlignment = getAlignment(type, address, context);

            // swap the bytes to the target's byte order where needed
            ByteOrder targetByteOrder = connection.getMemoryContext().getMemoryByteOrder(execContext, address);
            byteSwapIfNecessary(targetByteOrder, bytes, exprMinAlignment, address);
            
            connection.getDataMemoryAccess().writeMemory(execContext, address, bytes, width);
        }
                
        state.setLastPrintedAddress(connection, address);
        return getCommandResult();
    }

    @Override
    public void validate(IConnection connection) throws DSException
    {
        List<Parameter> params = getRawParameters();
        // At least an address, a width and one value parameter are required.
        if (params.size() < 3)
        {
            throw new DSException(Messages.MISSING_PARAMETERS);
        }
        
        int consumedIndex = 0;
        addressExpr = params.get(consumedIndex++).getValue();
        
        String value = params.get(consumedIndex++).getValue();
        try
        {
            // A width that cannot be parsed is reported as INVALID_ADDRESS_WIDTH, keeping the
            // NumberFormatException as the cause.
            width = HexNumberHelper.parseAddressToInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new DSException(Messages.INVALID_ADDRESS_WIDTH.format(value), e);
        }
        
        StringBuilder b = new StringBuilder();
        String separator = "";
        // Every parameter from the third on is joined with single spaces using its quoted value,
        // so quoted strings keep their quotes. For example, the parameters "0x1000", "4", "x",
        // "+", "1" give address "0x1000", width 4 and expression "x + 1".
        while (consumedIndex < params.size())
        {
            Parameter param = params.get(consumedIndex);
            b.append(separator);
            b.append(param.getQuotedValue());
            separator = " ";
            consumedIndex++;
        }
        expression = b.toString();  
    }
}
