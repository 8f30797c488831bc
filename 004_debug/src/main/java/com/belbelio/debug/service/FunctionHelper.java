/*
 * Static helpers that derive three things from a debug symbol and its properties: the function's
 * definition location, a typed name string and a fully qualified name. The typed name is written
 * through one shared C type formatter.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.engine.expreval.CTypeFormatter;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ITypeFormatter;
import com.belbelio.debug.core.interfaces.sources.ISourceFileName;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFormatter;
import com.belbelio.debug.output.SymbolFormatter;

import java.io.CharArrayWriter;

/**
 * Helps with function related entities.
 */
public class FunctionHelper {

    private static final ITypeFormatter TYPE_FORMATTER = new CTypeFormatter();

    public static ISourceLocation getDefinitionLocation(final ISymbol function,
                                                        final ISymbolContext context) throws DebugException {

        ISourceLocation location = null;

        if (function.getProperties().hasSourceFile()) {
            ISourceFileName file = function.getProperties().getSourceFile();
            long line = 0;
            long column = 0;
            if (function.getProperties().hasSourceLine()) {
                line = function.getProperties().getSourceLine();

                if (function.getProperties().hasSourceColumn()) {
                    column = function.getProperties().getSourceColumn();
                } else {
                    column = 0;
                }
            } else {
                line = 0;
            }

            // The cast narrows line and column from long to int.
            location = new SourceLocation(file, (int) line, (int) column);
        }

        return location;
    }

    public static String getTypedName(final ISymbol function, final ISymbolContext context) throws DebugException {
        CharArrayWriter caw = new CharArrayWriter();
        typeName(caw, function, context);
        return caw.toString();
    }

    /**
     * Writes the return type, a space, the name and empty parentheses, so a symbol named main with
     * no type gives "void main()"; parameters are never written.
     */
    private static void typeName(final CharArrayWriter caw, final ISymbol scope, final ISymbolContext context) throws DebugException {
        if (!scope.getProperties().hasType()) {
            caw.append("void");
        } else {
            // The formatter writes the symbol's type with an empty name string and both flags
            // false.
            TYPE_FORMATTER.write(caw, scope.getProperties().getType(), "", context, false, false);
        }

        caw.append(" ");
        caw.append(scope.getName());
        caw.append("()");
    }

    public static String getFullyQualifiedName(final ISymbol function) throws DebugException {
        // A new formatter is created for each call.
        ISymbolFormatter formatter = SymbolFormatter.create();
        return formatter.getFullyQualifiedName(function);
    }
}
