/*
 * Reports the type of an expression. validate joins all parameters into one expression string and
 * asks for type-only output. printOutput receives the evaluated value, formats its type in C
 * declaration syntax with CTypeFormatter, and adds the result as info. If the value has no type
 * symbol, it adds an error instead.
 */
package com.belbelio.debug.interpreter.ds.commands;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class WhatisCommand extends AbstractPrintCommand
{
    public WhatisCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public void validate(IConnection context)
    {
        StringBuilder sb = new StringBuilder();

        for (Parameter p : getParameters())
        {
            // Quoted values keep each parameter's quoting, and a space follows every one, so
            // parameters a and b give "a b " with a trailing space.
            sb.append(p.getQuotedValue());
            sb.append(" ");
        }

        expression = sb.toString();
        // A single evaluation is enough, because only the type is reported.
        repetition = 1;
        printType = PrintType.TYPE;
    }

    @Override
    protected void printOutput(ICommandResult result, IExpressionValue value, String name, ISymbolContext context, int internalPosition)
            throws DebugException
    {
        ITypeSymbol type = value.getTypeSymbol();

        if (type != null)
        {
            CTypeFormatter formatter = new CTypeFormatter();

            if (type.getKind() == SymbolKinds.FUNCTION)
            {
                // for this symbol kind, format using the type's own name
                name = type.getName();
            }
            // trim strips any whitespace around the formatted declaration before it goes into the
            // message.
            String typeString = formatter.formatVariableType(type, name, context).trim();
            result.addInfo(Messages.TYPE_OF_VARIABLE_IS.format(typeString));
        }
        else
        {
            // A missing type is recorded on the result rather than thrown.
            result.addError(new DebugException(Messages.CANNOT_DETERMINE_TYPE.format()));
        }
    }
}
