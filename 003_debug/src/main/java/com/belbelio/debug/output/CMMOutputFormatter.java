/*
 * Configures the generic output formatter for a CMM-style notation, paired with a CMMOutputStyler
 * for single values. Arrays, structs and hashes are all wrapped in parentheses. Elements are
 * separated by " , ", and hash entries are written as key:value pairs joined by commas.
 */
package com.belbelio.debug.output;

import com.belbelio.debug.core.interfaces.symbols.IFieldSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;

import java.io.Writer;

public class CMMOutputFormatter extends OutputFormatter {

    /**
     * Package-private, so instances are created only from within this package.
     */
    CMMOutputFormatter() {
        super(new CMMOutputStyler());
    }

    @Override
    protected String getArrayStartDelimiter() {
        return "("; //$NON-NLS-1$
    }

    @Override
    protected String getArrayEndDelimiter() {
        return ")"; //$NON-NLS-1$
    }

    @Override
    protected String getArrayElementSeparator() {
        return " , "; //$NON-NLS-1$
    }

    @Override
    protected String getStructStartDelimiter() {
        return "("; //$NON-NLS-1$
    }

    @Override
    protected String getStructEndDelimiter() {
        return ")"; //$NON-NLS-1$
    }

    @Override
    protected String getStructElementSeparator() {
        return " , "; //$NON-NLS-1$
    }

    /**
     * Writes nothing, so no text precedes each struct member's value.
     */
    @Override
    protected void printMemberPrefix(Writer writer, IFieldSymbol memberSymbol) throws SymbolException {
        // Do nothing
    }

    @Override
    protected String getHashStartDelimiter() {
        return "("; //$NON-NLS-1$
    }

    @Override
    protected String getHashEndDelimiter() {
        return ")"; //$NON-NLS-1$
    }

    @Override
    protected String getHashKeyValueSeparator() {
        return ":"; //$NON-NLS-1$
    }

    @Override
    protected String getHashPairSeparator() {
        return ","; //$NON-NLS-1$
    }

    @Override
    protected boolean printNakedAtomicValues() {
        return true;
    }
}
