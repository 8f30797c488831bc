package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.io.Writer;

/**
 * Build a print-able / use-able type
 */
public interface ITypeFormatter {
    /**
     * Formats the type as a type name, for example to print a custom struct type,
     * or also to be inserted into a cast operation.
     *
     * @param type    to format
     * @param context for resolving aspects of the returned type name.
     * @param isCast  is this for cast use, in which case forward declarations are not legal.
     * @return type name as string
     */
    String formatType(ITypeSymbol type, ISymbolContext context, boolean isCast) throws DebugException;


    /**
     * Write a printable output of the type.
     *
     * @param writer  to write to
     * @param type    to format
     * @param indent  to apply at begin of line
     * @param context for resolving aspects of the returned type name.
     * @param isCast  is this for cast use, in which case forward declarations are not legal.
     * @param preferTypeName true if we prefer to print a type name instead of all it's members.
     */
    void write(
            Writer writer,
            ITypeSymbol type,
            String indent,
            ISymbolContext context,
            boolean isCast, boolean preferTypeName
    ) throws DebugException;


    /**
     * Format the type into a printable string.
     *
     * @param type    to format
     * @param indent  indentation to use between line breaks
     * @param context for resolving aspects of the returned type name.
     * @param isCast  are we using this in a cast expression
     * @param preferTypeName true if we prefer to print a type name instead of all it's members.
     * @return printable string
     */
    String formatType(ITypeSymbol type, String indent, ISymbolContext context, boolean isCast, boolean preferTypeName)
            throws DebugException;
}
